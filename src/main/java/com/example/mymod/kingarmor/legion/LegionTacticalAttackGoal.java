/*
 * Runs a legion skeleton's melee while its current target passes LegionRelations.canTarget: in
 * reach it stops and strikes on a cooldown, and otherwise it walks to a formation slot around the
 * target. The slot direction starts from the target toward the owning player, or toward the guard
 * itself, and is then turned by the legion type, the stored role and formation slot, and a
 * per-legion offset from the legion id's hash. Start and stop switch m_21561_ on and off, and stop
 * also halts navigation; the goal claims the MOVE and LOOK flags.
 */
package com.example.mymod.kingarmor.legion;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.Vec3;

/** Limits contact frequency and assigns each skeleton a readable role around the target. */
final class LegionTacticalAttackGoal extends Goal {
    /**
     * Within 1.15 blocks of its slot, compared as a squared distance, the guard stops instead of
     * moving.
     */
    private static final double SLOT_STOP_DISTANCE_SQR = 1.15 * 1.15;

    private final Skeleton guard;
    private int repathDelay;
    private int attackCooldown;

    LegionTacticalAttackGoal(Skeleton guard) {
        this.guard = guard;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return this.validTarget();
    }

    @Override
    public boolean m_8045_() {
        return this.validTarget();
    }

    @Override
    public void m_8056_() {
        this.repathDelay = 0;
        this.attackCooldown = 0;
        this.guard.m_21561_(true);
    }

    @Override
    public void m_8041_() {
        this.guard.m_21561_(false);
        this.guard.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.guard.m_5448_();
        if (target == null) {
            return;
        }
        this.guard.m_21563_().m_24960_(target, 35.0F, 35.0F);

        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }

        double distanceSqr = this.guard.m_20280_(target);
        // Reach grows with both entities' widths: two bodies 0.6 wide give 2.35 + 0.3 + 0.3 =
        // 2.95, about 8.70 when squared.
        double attackReach = 2.35 + this.guard.m_20205_() * 0.5 + target.m_20205_() * 0.5;
        if (distanceSqr <= attackReach * attackReach && this.guard.m_21574_().m_148306_(target)) {
            this.guard.m_21573_().m_26573_();
            if (this.attackCooldown <= 0) {
                this.guard.m_6674_(InteractionHand.MAIN_HAND);
                this.guard.m_7327_(target);
                LegionRole role = this.role();
                // Leaders and vanguards use a base cooldown of 17 and the other roles 20, passed
                // through m_183277_.
                this.attackCooldown = this.m_183277_(role == LegionRole.LEADER || role == LegionRole.VANGUARD ? 17 : 20);
            }
            return;
        }

        // The repath delay only counts down while the target is out of reach, because the in-reach
        // branch returns before this point.
        if (--this.repathDelay > 0) {
            return;
        }
        // Each repath waits a base of 6 plus a random part drawn from the guard's own random
        // source.
        this.repathDelay = this.m_183277_(6 + this.guard.m_217043_().m_188503_(5));

        Vec3 destination = this.engagementPosition(target);
        if (this.guard.m_20238_(destination) <= SLOT_STOP_DISTANCE_SQR) {
            this.guard.m_21573_().m_26573_();
            return;
        }
        double speed = switch (this.role()) {
            case LEADER -> 1.24;
            case VANGUARD -> 1.28;
            case GUARD -> 1.18;
            case SUPPORT -> 1.10;
        };
        // When pathing to the slot fails and the target is more than 5 blocks away (25 squared),
        // the guard paths straight at the target; closer failures leave navigation as it is.
        if (!this.guard.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, speed)
                && distanceSqr > 25.0) {
            this.guard.m_21573_().m_5624_(target, speed);
        }
    }

    private boolean validTarget() {
        LivingEntity target = this.guard.m_5448_();
        return target != null && target.m_6084_()
                && target.m_9236_() == this.guard.m_9236_()
                && LegionRelations.canTarget(this.guard, target);
    }

    private Vec3 engagementPosition(LivingEntity target) {
        Vec3 fromKing = this.resolveKingDirection(target);

        // A missing type id falls back to JINJUN, and role() falls back to GUARD.
        LegionType legionType = LegionType.fromId(this.guard.getPersistentData().m_128461_("LegionType"));
        LegionRole role = this.role();
        int formationSlot = this.guard.getPersistentData().m_128451_("fantasyweapons:formation_slot");
        // All members of one legion share the legion id's hash and therefore the same emblem
        // offset; a guard without a legion id uses its own UUID's hash.
        int legionSeed = this.guard.getPersistentData().m_128403_("fantasyweapons:legion_id")
                ? this.guard.getPersistentData().m_128342_("fantasyweapons:legion_id").hashCode()
                : this.guard.m_20148_().hashCode();
        double branchAngle = switch (legionType) {
            case JINJUN -> 0.0;
            case YUESHEN -> Math.toRadians(105.0);
            case HUGUAN -> Math.toRadians(-105.0);
        };
        double roleAngle = switch (role) {
            case LEADER -> 0.0;
            case VANGUARD -> Math.toRadians((formationSlot & 1) == 0 ? -18.0 : 18.0);
            case GUARD -> Math.toRadians(alternatingIndex(formationSlot) * 17.0);
            case SUPPORT -> Math.toRadians((formationSlot & 1) == 0 ? -34.0 : 34.0);
        };
        // floorMod keeps the offset in −15..15 degrees even for negative hashes: a seed of −40
        // gives floorMod 22, so 7 degrees.
        double emblemOffset = Math.toRadians(Math.floorMod(legionSeed, 31) - 15);
        Vec3 direction = rotate(fromKing, branchAngle + roleAngle + emblemOffset);
        double radius = switch (role) {
            case LEADER -> 2.65;
            case VANGUARD -> 2.20;
            // Guard radius cycles with the slot: slot 0 gives 2.45, slot 1 gives 2.73, slot 2
            // gives 3.01, and slot 3 starts again at 2.45.
            case GUARD -> 2.45 + Math.floorMod(formationSlot, 3) * 0.28;
            case SUPPORT -> 3.45;
        };
        return target.m_20182_().m_82549_(direction.m_82490_(radius));
    }

    private Vec3 resolveKingDirection(LivingEntity target) {
        if (this.guard.m_9236_() instanceof ServerLevel level && this.guard.getPersistentData().m_128403_("OwnerUUID")) {
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(this.guard.getPersistentData().m_128342_("OwnerUUID"));
            if (owner != null && owner.m_9236_() == level) {
                // The owner is used only if the server finds them by OwnerUUID and they share this
                // level; the vector is flattened to the horizontal plane and rejected if its
                // squared length is 0.01 or less.
                Vec3 direction = owner.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (direction.m_82556_() > 0.01) {
                    return direction.m_82541_();
                }
            }
        }
        Vec3 direction = this.guard.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // With the guard standing on the target's column too, the direction falls back to +z, so
        // engagementPosition always has a unit vector to rotate.
        return direction.m_82556_() > 0.01 ? direction.m_82541_() : new Vec3(0.0, 0.0, 1.0);
    }

    private LegionRole role() {
        return LegionRole.fromId(this.guard.getPersistentData().m_128461_("fantasyweapons:legion_role"));
    }

    /**
     * Spreads guards to alternating sides: slots 0, 1, 2, 3, 4 give 0, −1, 1, −2, 2, which become
     * 17-degree steps.
     */
    private static int alternatingIndex(int slot) {
        int magnitude = (slot + 1) / 2;
        return (slot & 1) == 0 ? magnitude : -magnitude;
    }

    /**
     * Rotates in the horizontal x–z plane and drops any vertical part.
     */
    private static Vec3 rotate(Vec3 vector, double radians) {
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        return new Vec3(
                vector.f_82479_ * cos - vector.f_82481_ * sin,
                0.0,
                vector.f_82479_ * sin + vector.f_82481_ * cos);
    }
}
