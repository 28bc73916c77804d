// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.GameRenderer: owns the main camera; shaders are named placeholders.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private final Camera mainCamera = new Camera();

    public Camera m_109153_() {
        return mainCamera;
    }

    public static ShaderInstance m_172817_() {
        return POSITION_TEX;
    }
}
