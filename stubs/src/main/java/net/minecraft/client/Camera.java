// Stand-in for Minecraft 1.20.1 net.minecraft.client.Camera: position and rotation of the view, set from the camera entity each frame.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera (GameRenderer does this from the camera entity before each frame). */
    public void setup(Entity entity, Vec3 position, float xRot, float yRot) {
        this.position = position;
        this.yRot = yRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
    }

    public Vec3 m_90583_() {
        return position;
    }

    public float m_90590_() {
        return yRot;
    }

    public Quaternionf m_253121_() {
        return rotation;
    }

    public FogType m_167685_() {
        return FogType.NONE;
    }
}
