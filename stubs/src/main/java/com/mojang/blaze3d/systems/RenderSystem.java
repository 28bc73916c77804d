// Stand-in for Minecraft 1.20.1 com.mojang.blaze3d.systems.RenderSystem: GL state calls are accepted and do nothing; it keeps the projection matrix the level render set.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public final class RenderSystem {
    private static final Matrix4f PROJECTION = new Matrix4f();

    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }

    public static void setProjectionMatrix(Matrix4f projection) {
        // Overwrites one shared matrix; Minecraft swaps in a new copy.
        PROJECTION.set(projection);
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }
}
