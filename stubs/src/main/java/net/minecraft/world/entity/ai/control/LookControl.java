// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.ai.control.LookControl: where a mob wants to look; turns its head there on tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob f_24937_;
    protected double f_24940_, f_24941_, f_24942_;
    protected int f_186068_;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    public void m_24960_(Entity entity, float yMax, float xMax) {
        double y = entity instanceof LivingEntity ? entity.m_20188_() : (entity.m_20191_().f_82289_ + entity.m_20191_().f_82292_) / 2.0;
        m_24950_(entity.m_20185_(), y, entity.m_20189_(), yMax, xMax);
    }

    public void m_24946_(double x, double y, double z) {
        m_24950_(x, y, z, 10.0f, 40.0f);
    }

    /**
     * yMax and xMax are ignored here and tick snaps the head straight to the point; vanilla turns
     * it by at most those degrees per tick.
     */
    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        f_24940_ = x;
        f_24941_ = y;
        f_24942_ = z;
        f_186068_ = 2;
    }

    public void m_8128_() {
        if (f_186068_ <= 0) return;
        f_186068_--;
        double dx = f_24940_ - f_24937_.m_20185_(), dy = f_24941_ - f_24937_.m_20188_(), dz = f_24942_ - f_24937_.m_20189_();
        double h = Math.sqrt(dx * dx + dz * dz);
        f_24937_.m_5616_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        f_24937_.m_146926_((float) -Math.toDegrees(Math.atan2(dy, h)));
    }
}
