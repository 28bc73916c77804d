// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.projectile.Projectile: owner, shooting, the impact event and the hit hooks.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.m_20148_();
    }

    public Entity m_19749_() {
        if (this.cachedOwner != null && !this.cachedOwner.m_213877_()) {
            return this.cachedOwner;
        }
        if (this.ownerUUID != null && this.m_9236_() instanceof ServerLevel server) {
            this.cachedOwner = server.m_8791_(this.ownerUUID);
            return this.cachedOwner;
        }
        return null;
    }

    @Override
    public void m_8119_() {
        if (!this.leftOwner) {
            Entity owner = this.m_19749_();
            this.leftOwner = owner == null || !owner.m_20191_().m_82400_(1.0D).m_82381_(this.m_20191_());
        }
        super.m_8119_();
    }

    /** Sets the motion towards a direction with the given speed and spread, and faces it. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).m_82541_();
        double spread = 0.0075D * inaccuracy;
        // Spread here is uniform within plus or minus 0.0075 times the inaccuracy, whereas
        // Minecraft adds a triangular random offset scaled by 0.0172275 times the inaccuracy on
        // each axis.
        Vec3 motion = dir.m_82520_(this.f_19796_.m_188500_() * 2.0D * spread - spread,
                this.f_19796_.m_188500_() * 2.0D * spread - spread,
                this.f_19796_.m_188500_() * 2.0D * spread - spread).m_82490_(velocity);
        this.m_20256_(motion);
        this.faceMotion(motion);
    }

    /** Shoots along the shooter's look angles, inheriting the shooter's own motion. */
    public void m_37251_(Entity shooter, float xRot, float yRot, float zRot, float velocity, float inaccuracy) {
        Vec3 dir = Vec3.m_82498_(xRot + zRot, yRot);
        this.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, velocity, inaccuracy);
        Vec3 shooterMotion = shooter.m_20184_();
        this.m_20256_(this.m_20184_().m_82520_(shooterMotion.f_82479_, shooter.m_20096_() ? 0.0D : shooterMotion.f_82480_,
                shooterMotion.f_82481_));
    }

    protected void faceMotion(Vec3 motion) {
        double horizontal = Math.sqrt(motion.m_165925_());
        this.m_146922_((float) Math.toDegrees(Math.atan2(motion.f_82479_, motion.f_82481_)));
        this.m_146926_((float) Math.toDegrees(Math.atan2(motion.f_82480_, horizontal)));
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
    }

    /** Posts ProjectileImpactEvent for a hit and answers what the listeners decided. */
    protected ProjectileImpactEvent.ImpactResult postImpact(HitResult hit) {
        ProjectileImpactEvent event = new ProjectileImpactEvent(this, hit);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getImpactResult();
    }

    protected void m_6532_(HitResult hit) {
        if (hit.m_6662_() == HitResult.Type.ENTITY) {
            this.m_5790_((EntityHitResult) hit);
        } else if (hit.m_6662_() == HitResult.Type.BLOCK) {
            this.m_8060_((BlockHitResult) hit);
        }
    }

    protected void m_5790_(EntityHitResult hit) {
    }

    protected void m_8060_(BlockHitResult hit) {
    }

    protected boolean m_5603_(Entity target) {
        // Minecraft requires the target to be alive and pickable, and until the projectile has
        // left its owner it also excludes entities on the owner's vehicle; this stub also accepts
        // any living entity and excludes only the owner itself.
        if (target.m_5833_() || !target.m_6084_() || !(target.m_6087_() || target instanceof net.minecraft.world.entity.LivingEntity)) {
            return false;
        }
        Entity owner = this.m_19749_();
        return owner == null || this.leftOwner || target != owner;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.ownerUUID != null) tag.m_128362_("Owner", this.ownerUUID);
        if (this.leftOwner) tag.m_128379_("LeftOwner", true);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) {
            this.ownerUUID = tag.m_128342_("Owner");
            this.cachedOwner = null;
        }
        this.leftOwner = tag.m_128471_("LeftOwner");
    }
}
