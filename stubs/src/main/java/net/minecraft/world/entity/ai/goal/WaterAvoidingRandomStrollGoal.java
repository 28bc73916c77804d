// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal: now and then walks to a random nearby spot.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {
    protected final PathfinderMob f_25725_;
    protected final double f_25730_;
    protected final float f_25985_;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this(mob, speedModifier, 0.001f);
    }

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier, float probability) {
        this.f_25725_ = mob;
        this.f_25730_ = speedModifier;
        this.f_25985_ = probability;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return !f_25725_.m_20160_() && f_25725_.m_217043_().m_188503_(120) == 0;
    }

    @Override
    public boolean m_8045_() {
        return !f_25725_.m_21573_().m_26571_() && !f_25725_.m_20160_();
    }

    @Override
    public void m_8056_() {
        // This stub picks any spot within 10 blocks at the mob's height and ignores the
        // probability; vanilla searches for a land position and avoids water.
        double x = f_25725_.m_20185_() + f_25725_.m_217043_().m_188503_(21) - 10;
        double z = f_25725_.m_20189_() + f_25725_.m_217043_().m_188503_(21) - 10;
        f_25725_.m_21573_().m_26519_(x, f_25725_.m_20186_(), z, f_25730_);
    }

    @Override
    public void m_8041_() {
        f_25725_.m_21573_().m_26573_();
    }
}
