// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.projectile.ThrowableProjectile: a thrown projectile that flies by its motion with gravity and hits what is on its path.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        this.m_6034_(x, y, z);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_(), level);
        this.m_5602_(shooter);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() != HitResult.Type.MISS) {
            ProjectileImpactEvent.ImpactResult result = this.postImpact(hit);
            if (result == ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE) {
                this.m_146870_();
            } else if (result != ProjectileImpactEvent.ImpactResult.SKIP_ENTITY || hit.m_6662_() != HitResult.Type.ENTITY) {
                this.m_6532_(hit);
            }
        }
        if (this.m_213877_()) {
            return;
        }
        Vec3 motion = this.m_20184_();
        this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
        this.faceMotion(motion);
        // Drag is always 0.99 here, where Minecraft uses 0.8 while the projectile is in water.
        motion = motion.m_82490_(0.99D);
        if (!this.m_20068_()) {
            // Gravity is a fixed 0.03 here, not Minecraft's getGravity, which subclasses can
            // override.
            motion = motion.m_82520_(0.0D, -0.03D, 0.0D);
        }
        this.m_20256_(motion);
    }
}
