// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.ai.navigation.PathNavigation: records where a mob was told to go (no pathfinding here).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    private Vec3 target;
    private Entity targetEntity;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.targetEntity = null;
        this.speedModifier = speed;
        return true;
    }

    public boolean m_5624_(Entity entity, double speed) {
        this.target = entity.m_20182_();
        this.targetEntity = entity;
        this.speedModifier = speed;
        return true;
    }

    /**
     * Only a stop or a removed target entity clears the goal here, so moving never reports done on
     * arrival; vanilla is done once its path is finished or missing.
     */
    public boolean m_26571_() {
        return target == null;
    }

    public void m_26573_() {
        target = null;
        targetEntity = null;
    }

    public Vec3 getTarget() {
        return target;
    }

    public Entity getTargetEntity() {
        return targetEntity;
    }

    public double getSpeedModifier() {
        return speedModifier;
    }

    public void m_7638_() {
        if (targetEntity != null) {
            if (targetEntity.m_213877_()) m_26573_();
            else target = targetEntity.m_20182_();
        }
    }
}
