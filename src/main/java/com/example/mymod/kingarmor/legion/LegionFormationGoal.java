/*
 * Moves an idle legion skeleton to its slot in a formation that trails the owner, or that
 * surrounds the leader's hold position when the leader's command is HOLD. destination() finds the
 * leader through KingGuardTracker, takes an anchor and heading from resolveContext and
 * formationYaw, and offsets the guard's FORMATION_SLOT from them. m_8036_ needs that point more
 * than 3 blocks away and m_8045_ holds while it is beyond 1.75 blocks. m_8037_ tries a teleport
 * when the guard is far, otherwise calling m_26519_ toward the point on a cooldown. Each first
 * gives way to arena legion battle mode and LegionSocialManager.suspendsFormation.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.legion.social.LegionSocialManager;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Keeps idle legion members in formation around their owner or hold point. */
public final class LegionFormationGoal extends Goal {
    /**
     * Start and stop radii differ (3 versus 1.75 blocks): a guard already moving keeps going until
     * within 1.75, while an idle guard between the two radii stays put, so small drifts don't
     * restart it.
     */
    private static final double START_DISTANCE_SQR = 9.0D;
    private static final double STOP_DISTANCE_SQR = 1.75D * 1.75D;
    /**
     * The owner must move at least 2 blocks horizontally from the stored anchor before the heading
     * is recomputed.
     */
    private static final double FORMATION_HEADING_DISTANCE_SQR = 2.0D * 2.0D;
    private static final double TELEPORT_DISTANCE_SQR = 32.0D * 32.0D;

    private final Skeleton guard;
    private int pathCooldown;

    public LegionFormationGoal(Skeleton guard) {
        this.guard = guard;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (isArenaBattleMode() || LegionSocialManager.suspendsFormation(guard)) {
            return false;
        }
        return guard.m_5448_() == null && destination().filter(this::isFarEnough).isPresent();
    }

    @Override
    public boolean m_8045_() {
        if (isArenaBattleMode() || LegionSocialManager.suspendsFormation(guard)) {
            return false;
        }
        return guard.m_5448_() == null
                && destination().map(destination -> guard.m_20238_(destination) > STOP_DISTANCE_SQR).orElse(false);
    }

    @Override
    public void m_8056_() {
        // Zeroing makes the first tick decrement to -1 and act at once rather than inheriting a
        // cooldown from an earlier run.
        pathCooldown = 0;
    }

    @Override
    public void m_8041_() {
        guard.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (isArenaBattleMode() || LegionSocialManager.suspendsFormation(guard)) {
            guard.m_21573_().m_26573_();
            return;
        }
        Optional<Vec3> destinationOptional = destination();
        if (destinationOptional.isEmpty()) {
            return;
        }
        Vec3 destination = destinationOptional.get();
        if (guard.m_20238_(destination) <= STOP_DISTANCE_SQR) {
            guard.m_21573_().m_26573_();
            return;
        }
        if (--pathCooldown > 0) {
            return;
        }
        pathCooldown = m_183277_(10);
        double teleportDistance = guard.getPersistentData().m_128471_(LegionDataKeys.ARMY_STANDARD_LEGION)
                ? 128.0D * 128.0D
                : TELEPORT_DISTANCE_SQR;
        // Teleporting is tried only at or beyond the threshold, 32 blocks for an ordinary member;
        // if trySafeTeleport finds no spot, the guard falls through to the m_26519_ call.
        if (guard.m_20238_(destination) >= teleportDistance && trySafeTeleport(destination)) {
            return;
        }
        guard.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.25D);
    }

    private boolean isFarEnough(Vec3 destination) {
        return guard.m_20238_(destination) > START_DISTANCE_SQR;
    }

    private boolean isArenaBattleMode() {
        // Battle mode needs the owner, found by OWNER_UUID, online and in the guard's level, and
        // NewKingArena.isLegionBattleMode must accept them; otherwise formation carries on.
        if (!(guard.m_9236_() instanceof ServerLevel level) || !guard.getPersistentData().m_128403_(LegionDataKeys.OWNER_UUID)) {
            return false;
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(
                guard.getPersistentData().m_128342_(LegionDataKeys.OWNER_UUID));
        return owner != null && owner.m_9236_() == level && NewKingArena.isLegionBattleMode(owner);
    }

    private Optional<Vec3> destination() {
        if (!(guard.m_9236_() instanceof ServerLevel level)) {
            return Optional.empty();
        }
        if (!guard.getPersistentData().m_128403_(LegionDataKeys.LEGION_ID)
                || !guard.getPersistentData().m_128403_(LegionDataKeys.OWNER_UUID)) {
            return Optional.empty();
        }

        UUIDContext context = resolveContext(level);
        if (context == null) {
            return Optional.empty();
        }

        int slot = guard.getPersistentData().m_128451_(LegionDataKeys.FORMATION_SLOT);
        // Under HOLD, slot 0 stands exactly on the hold point while other slots keep their
        // offsets; when following, slot 0 sits 5 blocks behind the owner.
        if (context.command() == LegionCommand.HOLD && slot == 0) {
            return Optional.of(context.anchor());
        }
        double[] offset = formationOffset(slot);
        double yaw = Math.toRadians(context.yaw());
        // Yaw 0 gives forward (0,0,1) and side (1,0,0), so slot 1's offset (-3,-6) lands at anchor
        // plus (-3,0,-6); every fixed slot has a negative forward value, placing it behind the
        // anchor.
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 side = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        return Optional.of(context.anchor().m_82549_(side.m_82490_(offset[0])).m_82549_(forward.m_82490_(offset[1])));
    }

    /**
     * Under HOLD the anchor is the leader's hold block and the owner need not be online or nearby;
     * any other command needs the owner in this level and anchors on their position. A missing
     * leader id, or a leader not found in this level, yields null and so no destination.
     */
    private UUIDContext resolveContext(ServerLevel level) {
        CompoundTag data = guard.getPersistentData();
        if (!data.m_128403_(LegionDataKeys.LEADER_UUID)) {
            return null;
        }
        Skeleton leader = (Skeleton) KingGuardTracker.find(data.m_128342_(LegionDataKeys.LEADER_UUID)).orElse(null);
        if (leader == null || leader.m_9236_() != level) {
            return null;
        }

        LegionCommand command = LegionCommand.read(leader.getPersistentData());
        if (command == LegionCommand.HOLD) {
            BlockPos hold = LegionManager.holdPosition(leader);
            return new UUIDContext(Vec3.m_82539_(hold), formationYaw(leader, null), command);
        }

        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(data.m_128342_(LegionDataKeys.OWNER_UUID));
        if (owner == null || owner.m_9236_() != level) {
            return null;
        }
        return new UUIDContext(owner.m_20182_(), formationYaw(leader, owner), command);
    }

    /**
     * The heading lives on the leader's data, so every member pointing at that leader shares it.
     * The first call stores the owner's yaw, or the leader's when owner is null as under HOLD, and
     * records the owner's position as anchor when there is one.
     */
    private static float formationYaw(Skeleton leader, ServerPlayer owner) {
        CompoundTag data = leader.getPersistentData();
        if (!data.m_128441_(LegionDataKeys.FORMATION_YAW)) {
            float initialYaw = owner != null ? owner.m_146908_() : leader.m_146908_();
            data.m_128350_(LegionDataKeys.FORMATION_YAW, initialYaw);
            if (owner != null) {
                data.m_128347_(LegionDataKeys.FORMATION_ANCHOR_X, owner.m_20185_());
                data.m_128347_(LegionDataKeys.FORMATION_ANCHOR_Z, owner.m_20189_());
            }
            return initialYaw;
        }
        if (owner != null) {
            boolean hasAnchor = data.m_128441_(LegionDataKeys.FORMATION_ANCHOR_X)
                    && data.m_128441_(LegionDataKeys.FORMATION_ANCHOR_Z);
            double anchorX = hasAnchor ? data.m_128459_(LegionDataKeys.FORMATION_ANCHOR_X) : owner.m_20185_();
            double anchorZ = hasAnchor ? data.m_128459_(LegionDataKeys.FORMATION_ANCHOR_Z) : owner.m_20189_();
            double dx = owner.m_20185_() - anchorX;
            double dz = owner.m_20189_() - anchorZ;
            // Example: a move of dx 0, dz 3 gives atan2(0, 3) = 0 degrees, whose forward vector is
            // (0,0,1), the direction walked; dx 3, dz 0 gives -90, forward (1,0,0).
            if (hasAnchor && dx * dx + dz * dz >= FORMATION_HEADING_DISTANCE_SQR) {
                // Update by player movement rather than player yaw so screen-only camera motion cannot rotate
                // the formation.
                data.m_128350_(LegionDataKeys.FORMATION_YAW,
                        (float) Math.toDegrees(Math.atan2(-dx, dz)));
                data.m_128347_(LegionDataKeys.FORMATION_ANCHOR_X, owner.m_20185_());
                data.m_128347_(LegionDataKeys.FORMATION_ANCHOR_Z, owner.m_20189_());
            } else if (!hasAnchor) {
                data.m_128347_(LegionDataKeys.FORMATION_ANCHOR_X, owner.m_20185_());
                data.m_128347_(LegionDataKeys.FORMATION_ANCHOR_Z, owner.m_20189_());
            }
        }
        return data.m_128457_(LegionDataKeys.FORMATION_YAW);
    }

    /**
     * Slots 1–3 form a row 6 back at 3-block spacing, 4–7 a row 8 back, and 8–9 a pair 10 back.
     * Slots from 10 up form a single file every 2 blocks, e.g. slot 10 at (0,-12). A negative slot
     * also takes the default, so -1 gives (0,10), ahead of the anchor.
     */
    private static double[] formationOffset(int slot) {
        return switch (slot) {
            case 0 -> new double[]{0.0D, -5.0D};
            case 1 -> new double[]{-3.0D, -6.0D};
            case 2 -> new double[]{0.0D, -6.0D};
            case 3 -> new double[]{3.0D, -6.0D};
            case 4 -> new double[]{-4.5D, -8.0D};
            case 5 -> new double[]{-1.5D, -8.0D};
            case 6 -> new double[]{1.5D, -8.0D};
            case 7 -> new double[]{4.5D, -8.0D};
            case 8 -> new double[]{-2.0D, -10.0D};
            case 9 -> new double[]{2.0D, -10.0D};
            default -> new double[]{0.0D, -10.0D - (slot - 9) * 2.0D};
        };
    }

    /**
     * Scans heights 1, 0, then -1 around the destination block, each as squares of radius 0 to 2,
     * for up to 105 cells. The guard is moved to the first cell whose block at pos.m_7495_()
     * passes m_60804_ and whose shifted box passes m_45756_. Because height is the outer loop, a
     * spot one block up anywhere within 2 blocks wins over the destination's own level.
     */
    private boolean trySafeTeleport(Vec3 destination) {
        BlockPos center = BlockPos.m_274446_(destination);
        for (int yOffset = 1; yOffset >= -1; yOffset--) {
            for (int radius = 0; radius <= 2; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        BlockPos pos = center.m_7918_(dx, yOffset, dz);
                        AABB target = guard.m_20191_().m_82386_(
                                pos.m_123341_() + 0.5D - guard.m_20185_(),
                                pos.m_123342_() - guard.m_20186_(),
                                pos.m_123343_() + 0.5D - guard.m_20189_());
                        if (guard.m_9236_().m_8055_(pos.m_7495_()).m_60804_(guard.m_9236_(), pos.m_7495_())
                                && guard.m_9236_().m_45756_(guard, target)) {
                            guard.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D,
                                    guard.m_146908_(), guard.m_146909_());
                            guard.m_21573_().m_26573_();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private record UUIDContext(Vec3 anchor, float yaw, LegionCommand command) {
    }
}
