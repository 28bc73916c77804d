/*
 * Homing projectile that steers at one living target every server tick and applies its hit by hand
 * rather than through the parent's impact callbacks. The bow configures it through setup, which
 * stores the target, damage, true-damage ratio, speed and two attunement flags. Each tick re-finds
 * the target by UUID when needed, then either registers a hit if the last movement segment passed
 * close enough, or re-aims the velocity at the target. A hit goes through performManualHit, then
 * applyDamageToEntity, which deals ordinary damage followed by true damage scaled from the
 * target's health before the hit. The stored fields round-trip through the save and load methods.
 */
package com.example.mymod.celestial;

import com.example.mymod.Divine.GodformSuppressionHandler;
import com.example.mymod.ModDamageSources;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CelestialArrowEntity extends AbstractArrow {

    /**
     * Default speed, and also the floor that loading raises a saved speed to.
     */
    private static final float BASE_FLIGHT_SPEED = 2.5F;
    /**
     * Length handed to the godform suppression, in ticks; at 20 ticks per second this is ten
     * seconds.
     */
    private static final int GODFORM_SUPPRESSION_TICKS = 200;

    /**
     * Live reference that does not survive saving; tick rebuilds it from targetId.
     */
    @Nullable
    private LivingEntity target;
    @Nullable
    private UUID targetId;
    /**
     * Instance id of the firing bow, used to find that exact stack again for the ammo refund.
     */
    @Nullable
    private UUID sourceBowId;
    private float storedDamage;
    /**
     * Fraction of the target's pre-hit health dealt as true damage; for example 0.25 against 40
     * health adds 10.
     */
    private float storedTrueDamageRatio;
    private float flightSpeed = BASE_FLIGHT_SPEED;
    /**
     * Set together with suppressGodform from the same attunementSix argument.
     */
    private boolean restoreAmmoOnKill;
    private boolean suppressGodform;

    public CelestialArrowEntity(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.m_36790_(true);
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        Entity owner = this.m_19749_();
        // A player owner never collides with living entities that LegionRelations counts as their
        // owned legion members; every other case falls through to the parent rule.
        if (owner instanceof Player shooter && entity instanceof LivingEntity living && LegionRelations.isOwnedLegionMember(shooter, living)) {
            return false;
        }
        return super.m_5603_(entity);
    }

    @Override
    public void m_6123_(Player entity) {
    }

    /**
     * Needs to run before the first server tick: with no target and no targetId, tick takes the
     * m_146870_ branch at once. blackArrowVelocity doubles the speed from 2.5 to 5.0.
     */
    public void setup(
            LivingEntity target,
            float damage,
            float trueDamageRatio,
            boolean blackArrowVelocity,
            boolean attunementSix,
            UUID sourceBowId
    ) {
        this.target = target;
        this.targetId = target.m_20148_();
        this.storedDamage = damage;
        this.storedTrueDamageRatio = trueDamageRatio;
        this.flightSpeed = blackArrowVelocity ? 5.0F : BASE_FLIGHT_SPEED;
        this.restoreAmmoOnKill = attunementSix;
        this.suppressGodform = attunementSix;
        this.sourceBowId = sourceBowId;
    }

    protected void m_6532_(HitResult result) {
        // Impacts are detected manually in tick().
    }

    @Override
    protected void m_8060_(BlockHitResult result) {

    }


    @Override
    public void m_8119_() {
        // Captured before the parent tick moves the arrow, so the path from here to the new
        // position can be swept for a pass-through hit.
        Vec3 previousPosition = this.m_20182_();
        this.m_36790_(true);
        // f_36703_ is forced false before and after the parent tick, and again after re-aiming and
        // particles, so no value set during the tick carries over.
        this.f_36703_ = false;

        super.m_8119_();
        this.f_36703_ = false;

        // Clients stop here, so the same check just below is always true and everything after it
        // runs on the server only.
        if (this.m_9236_().f_46443_) {
            return;
        }


        if (!this.m_9236_().f_46443_) {
            // After a reload only targetId remains; the entity is looked up again and kept only if
            // it is a LivingEntity.
            if (this.target == null && this.targetId != null && this.m_9236_() instanceof ServerLevel sl) {
                Entity resolved = sl.m_8791_(this.targetId);
                if (resolved instanceof LivingEntity living) {
                    this.target = living;
                }
            }

            if (this.target != null && this.target.m_6084_()) {
                Vec3 targetPoint;
                // For an EnderDragon the aim point is the position of its f_31080_ part instead of
                // the body.
                if (this.target instanceof EnderDragon dragon) {
                    targetPoint = dragon.f_31080_.m_20182_();
                } else {
                    // Other targets are aimed at mid-height: their position raised by half of
                    // m_20206_.
                    targetPoint = this.target.m_20182_().m_82520_(0, this.target.m_20206_() / 2.0F, 0);
                }
                Vec3 toTarget = targetPoint.m_82546_(this.m_20182_());
                // Radius is 2.0 for a dragon; otherwise half of m_20205_ plus 0.3, floored at
                // 0.65. Width 0.6 gives 0.6, so 0.65 is used; width 2.0 gives 1.3.
                double hitRadius = this.target instanceof EnderDragon
                        ? 2.0D
                        : Math.max(0.65D, (this.target.m_20205_() * 0.5D) + 0.3D);
                // Tests the whole segment travelled this tick, because at speed 5.0 one step is
                // far longer than a 0.65 radius and could jump past the aim point.
                boolean sweptPointHit = distanceToSegmentSqr(targetPoint, previousPosition, this.m_20182_()) <= hitRadius * hitRadius;
                // Non-dragon targets also count as hit when their bounds grown by 0.35 contain the
                // new position or are crossed by the segment.
                boolean sweptBoundsHit = !(this.target instanceof EnderDragon)
                        && (this.target.m_20191_().m_82400_(0.35D).m_82390_(this.m_20182_())
                        || this.target.m_20191_().m_82400_(0.35D).m_82371_(previousPosition, this.m_20182_()).isPresent());
                if (sweptPointHit || sweptBoundsHit) {
                    // Returning here skips re-aiming and the particle trail for this tick.
                    performManualHit(this.target);
                    return;
                }

                Vec3 direction = toTarget.m_82541_();
                // Velocity is replaced outright each tick with the unit direction times
                // flightSpeed, so the arrow turns with no inertia.
                this.m_20256_(direction.m_82490_(this.flightSpeed));
                this.f_36703_ = false;
            } else {
                this.m_146870_();
            }

            if (this.m_9236_() instanceof ServerLevel sl) {
                double x = this.m_20185_();
                double y = this.m_20186_();
                double z = this.m_20189_();

                // Particle vectors
                Vec3 motion = this.m_20184_();
                // Builds two unit vectors perpendicular to the flight axis so that rings can be
                // drawn across the direction of travel.
                Vec3 axis = motion.m_82541_();
                Vec3 perp1 = axis.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                // When flight is nearly vertical, the cross product with up is almost zero, so the
                // x axis is used instead.
                if (perp1.m_82556_() < 0.01) perp1 = axis.m_82537_(new Vec3(1, 0, 0)).m_82541_();
                Vec3 perp2 = axis.m_82537_(perp1).m_82541_();

                // Trail particles, sent to each player within 128 blocks
                for (ServerPlayer player : sl.m_6907_()) {
                    double dist = player.m_20280_(this);
                    // Compares squared distances against 128 squared, so no square root is needed.
                    if (dist > 128 * 128) continue;

                    // Every fourth tick, 12 points at 30 degree steps cover a full ring of radius
                    // 0.5, passed as the offset arguments.
                    if (this.f_19797_ % 4 == 0) {
                        for (int j = 0; j < 12; j++) {
                            double ringAngle = Math.toRadians(j * 30);
                            double rx = (perp1.f_82479_ * Math.cos(ringAngle) + perp2.f_82479_ * Math.sin(ringAngle)) * 0.5;
                            double ry = (perp1.f_82480_ * Math.cos(ringAngle) + perp2.f_82480_ * Math.sin(ringAngle)) * 0.5;
                            double rz = (perp1.f_82481_ * Math.cos(ringAngle) + perp2.f_82481_ * Math.sin(ringAngle)) * 0.5;
                            sl.m_8624_(player, ParticleTypes.f_123796_, true, x, y, z, 1, rx, ry, rz, 0.05);
                        }
                    }

                    // Core engine particles (Singularity effect)
                    for (int i = 0; i < 3; i++) {
                        // Three points 120 degrees apart spin at 20, 25 and 30 degrees per tick.
                        // Their radius pulses between 0.2 and 0.4.
                        double rotationOffset = this.f_19797_ * (20 + i * 5);
                        double angle = Math.toRadians(rotationOffset + i * 120);
                        double pulse = 0.3 + Math.sin(this.f_19797_ * 0.5) * 0.1;
                        double ox = (perp1.f_82479_ * Math.cos(angle) + perp2.f_82479_ * Math.sin(angle)) * pulse;
                        double oy = (perp1.f_82480_ * Math.cos(angle) + perp2.f_82480_ * Math.sin(angle)) * pulse;
                        double oz = (perp1.f_82481_ * Math.cos(angle) + perp2.f_82481_ * Math.sin(angle)) * pulse;
                        
                        sl.m_8624_(player, ParticleTypes.f_123810_, true, x + ox, y + oy, z + oz, 1, 0, 0, 0, 0);
                        if (this.f_19797_ % 2 == 0) {
                            sl.m_8624_(player, ParticleTypes.f_175827_, true, x + ox, y + oy, z + oz, 1, 0, 0, 0, 0.02);
                        }
                    }

                    // Ambient void energy
                    if (this.f_19797_ % 2 == 0) {
                        // Every other tick, one point on a 1.5 radius ring is sent with count 0
                        // and the negated offset as its motion arguments.
                        double randAngle = this.f_19796_.m_188500_() * Math.PI * 2;
                        double randRadius = 1.5;
                        double ax = (perp1.f_82479_ * Math.cos(randAngle) + perp2.f_82479_ * Math.sin(randAngle)) * randRadius;
                        double ay = (perp1.f_82480_ * Math.cos(randAngle) + perp2.f_82480_ * Math.sin(randAngle)) * randRadius;
                        double az = (perp1.f_82481_ * Math.cos(randAngle) + perp2.f_82481_ * Math.sin(randAngle)) * randRadius;
                        sl.m_8624_(player, ParticleTypes.f_123789_, true, x + ax, y + ay, z + az, 0, -ax, -ay, -az, 0.1);
                    }

                    // Head glow
                    sl.m_8624_(player, ParticleTypes.f_175830_, true, x, y, z, 1, 0.01, 0.01, 0.01, 0.05);
                    // Only after tick 10, and then every third tick.
                    if (this.f_19797_ > 10 && this.f_19797_ % 3 == 0) {
                        sl.m_8624_(player, ParticleTypes.f_123747_, true, x, y, z, 1, 0, 0, 0, 0);
                    }
                }
                this.f_36703_ = false;
            } else {
                this.m_146870_();
            }
        }
    }

    /**
     * Projects the point onto the segment, clamps the fraction to 0..1 and measures to that
     * closest point. Start (0,0,0), end (4,0,0) and point (2,1,0) give fraction 0.5, closest point
     * (2,0,0) and result 1. A segment shorter than about 1e-4 falls back to the distance to start.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double segmentLengthSqr = segment.m_82556_();
        if (segmentLengthSqr < 1.0E-8D) {
            return point.m_82557_(start);
        }

        double progress = Mth.m_14008_(point.m_82546_(start).m_82526_(segment) / segmentLengthSqr, 0.0D, 1.0D);
        return point.m_82557_(start.m_82549_(segment.m_82490_(progress)));
    }

    /**
     * A non-player owner or an owned legion member ends the arrow without any damage or effects.
     */
    private void performManualHit(LivingEntity target) {
        Entity owner = this.m_19749_();
        if (!(owner instanceof Player player)) {
            this.m_146870_();
            return;
        }

        if (LegionRelations.isOwnedLegionMember(player, target)) {
            this.m_146870_();
            return;
        }

        if (this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123812_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 1, 0, 0, 0, 0);
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.0F, 2.0F);
        }

        // Against a dragon, damage goes to its f_31080_ part when present and otherwise to the
        // dragon itself. f_19802_ is zeroed on the dragon first.
        if (target instanceof EnderDragon dragon) {
            dragon.f_19802_ = 0;
            applyDamageToEntity(player, dragon.f_31080_ != null ? dragon.f_31080_ : dragon);
        } else {
            target.f_19802_ = 0;
            applyDamageToEntity(player, target);
        }

        // The arrow ends after every hit, so one arrow strikes at most once.
        this.m_146870_();
    }

    private void applyDamageToEntity(Player player, Entity hitTarget) {
        // A dragon part resolves to its parent f_31010_ for health, the kill check and true
        // damage, while the ordinary hit still lands on the part itself.
        LivingEntity livingTarget = hitTarget instanceof LivingEntity living
                ? living
                : (hitTarget instanceof EnderDragonPart part ? part.f_31010_ : null);
        if (livingTarget != null) {
            livingTarget.f_19802_ = 0;
        }
        // Captured before either damage step, so the kill check and the true-damage amount use
        // pre-hit values. At 40 health and ratio 0.25, the true damage is 10 even if ordinary
        // damage already took 30.
        boolean wasAlive = livingTarget != null && livingTarget.m_6084_();
        float healthBeforeHit = livingTarget == null ? 0.0F : livingTarget.m_21223_();
        if (suppressGodform && livingTarget != null) {
            GodformSuppressionHandler.suppressIfGodform(livingTarget, GODFORM_SUPPRESSION_TICKS);
        }

        // Ordinary damage comes first; the true damage then uses the CELESTIAL_JUDGMENT type with
        // the player as both direct and causing entity.
        hitTarget.m_6469_(player.m_269291_().m_269418_(this, player), this.storedDamage);
        DamageSource judgmentSource = new DamageSource(
                player.m_9236_().m_9598_()
                        .m_175515_(Registries.f_268580_)
                        .m_246971_(ModDamageSources.CELESTIAL_JUDGMENT),
                player,
                player
        );
        if (livingTarget != null) {
            // Zeroed again between the two damage steps.
            livingTarget.f_19802_ = 0;
            TrueDamageService.deal(livingTarget, judgmentSource, healthBeforeHit * this.storedTrueDamageRatio);
        }

        // Refunds 3 ammo only when the flag is on, the target was alive before and not after, and
        // the firing bow is still in the player's inventory; an empty stack from findOwnedStack
        // means no refund.
        if (this.restoreAmmoOnKill && wasAlive && livingTarget != null && !livingTarget.m_6084_() && this.sourceBowId != null) {
            ItemStack sourceBow = CelestialDownfallBowItem.findOwnedStack(player, this.sourceBowId);
            if (!sourceBow.m_41619_()) {
                CelestialAmmoHandler.addAmmo(sourceBow, player, 3);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Both UUIDs are written only when set; loading mirrors this with null for a missing key.
        if (this.targetId != null) {
            tag.m_128362_("Target", this.targetId);
        }
        if (this.sourceBowId != null) {
            tag.m_128362_("SourceBow", this.sourceBowId);
        }
        tag.m_128350_("StoredDamage", this.storedDamage);
        tag.m_128350_("StoredTrueDamageRatio", this.storedTrueDamageRatio);
        tag.m_128350_("FlightSpeed", this.flightSpeed);
        tag.m_128379_("RestoreAmmoOnKill", this.restoreAmmoOnKill);
        tag.m_128379_("SuppressGodform", this.suppressGodform);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.targetId = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
        this.sourceBowId = tag.m_128403_("SourceBow") ? tag.m_128342_("SourceBow") : null;
        this.storedDamage = tag.m_128457_("StoredDamage");
        this.storedTrueDamageRatio = tag.m_128457_("StoredTrueDamageRatio");
        // A missing speed falls back to 2.5, and a saved value below 2.5 is raised to 2.5.
        this.flightSpeed = tag.m_128441_("FlightSpeed") ? Math.max(BASE_FLIGHT_SPEED, tag.m_128457_("FlightSpeed")) : BASE_FLIGHT_SPEED;
        this.restoreAmmoOnKill = tag.m_128471_("RestoreAmmoOnKill");
        this.suppressGodform = tag.m_128471_("SuppressGodform");
    }

    @Override
    protected ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }
}
