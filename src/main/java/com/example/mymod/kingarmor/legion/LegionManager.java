/*
 * Defines the persistent-data key names shared by the legion code, plus helpers that read and
 * write legion state on guard entities. initializeMember stamps each guard's membership when it
 * spawns. setCommand and holdPosition store and read orders on the leader, whose data is where a
 * legion's command and hold point live. resolve builds a GuardLegion snapshot from the tracker's
 * current members, taking owner and type from the leader when one exists.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingGuardTracker;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.monster.Skeleton;

public final class LegionManager {
    public static final String LEGION_ID_KEY = "fantasyweapons:legion_id";
    public static final String LEADER_UUID_KEY = "fantasyweapons:legion_leader";
    public static final String COMMAND_KEY = "fantasyweapons:legion_command";
    public static final String ROLE_KEY = "fantasyweapons:legion_role";
    public static final String HIGH_RANK_KEY = "fantasyweapons:legion_high_rank";
    public static final String FORMATION_SLOT_KEY = "fantasyweapons:formation_slot";
    public static final String HOLD_X_KEY = "fantasyweapons:legion_hold_x";
    public static final String HOLD_Y_KEY = "fantasyweapons:legion_hold_y";
    public static final String HOLD_Z_KEY = "fantasyweapons:legion_hold_z";

    public static final int FULL_RATE_LEGION_SOFT_LIMIT = 40;

    private LegionManager() {
    }

    public static void initializeMember(Skeleton guard,
                                        UUID ownerId,
                                        UUID legionId,
                                        UUID leaderUuid,
                                        String legionType,
                                        LegionRole role,
                                        int slot) {
        CompoundTag data = guard.getPersistentData();
        data.m_128362_("OwnerUUID", ownerId);
        data.m_128362_(LEGION_ID_KEY, legionId);
        data.m_128362_(LEADER_UUID_KEY, leaderUuid);
        data.m_128359_("LegionType", legionType);
        data.m_128359_(ROLE_KEY, role.id());
        data.m_128405_(FORMATION_SLOT_KEY, slot);

        // Only the leader stores a command, the high-rank flag and a formation yaw taken from its
        // current rotation; other members refer to it through LEADER_UUID_KEY.
        if (role == LegionRole.LEADER) {
            data.m_128379_("IsGuardLeader", true);
            data.m_128379_(HIGH_RANK_KEY, true);
            data.m_128359_(COMMAND_KEY, LegionCommand.ESCORT.id());
            data.m_128350_("fantasyweapons:formation_yaw", guard.m_146908_());
        }
    }

    // Leaders that carry no legion id also count as high rank.
    public static boolean isHighRank(Skeleton guard) {
        CompoundTag data = guard.getPersistentData();
        // Because && binds tighter than ||, a leader with no legion id is high rank, while a
        // promoted successor that has a legion id but no high-rank key is not.
        return data.m_128471_(HIGH_RANK_KEY)
                || data.m_128471_("IsGuardLeader") && !data.m_128403_(LEGION_ID_KEY);
    }

    public static Optional<GuardLegion> resolve(UUID legionId) {
        List<Skeleton> members = KingGuardTracker.legionMembers(legionId);
        // A legion with no tracked members resolves to empty, even if its id is still stored
        // somewhere.
        if (members.isEmpty()) {
            return Optional.empty();
        }
        Skeleton leader = KingGuardTracker.legionLeader(legionId).orElse(null);
        // Without a leader, the first member supplies the owner and legion type.
        CompoundTag identity = leader != null ? leader.getPersistentData() : members.get(0).getPersistentData();
        // If the chosen identity tag has no owner UUID, the legion resolves to empty rather than
        // to one with no owner.
        if (!identity.m_128403_("OwnerUUID")) {
            return Optional.empty();
        }
        String type = identity.m_128461_("LegionType");
        return Optional.of(new GuardLegion(
                legionId,
                identity.m_128342_("OwnerUUID"),
                type,
                leader,
                List.copyOf(members)
        ));
    }

    // Stores the command on the leader and clears every member's target and path.
    public static void setCommand(Skeleton leader, LegionCommand command) {
        CompoundTag leaderData = leader.getPersistentData();
        leaderData.m_128359_(COMMAND_KEY, command.id());
        // HOLD pins the leader's current block position and yaw as the anchor; other commands
        // leave any earlier hold values in place.
        if (command == LegionCommand.HOLD) {
            BlockPos origin = leader.m_20183_();
            leaderData.m_128405_(HOLD_X_KEY, origin.m_123341_());
            leaderData.m_128405_(HOLD_Y_KEY, origin.m_123342_());
            leaderData.m_128405_(HOLD_Z_KEY, origin.m_123343_());
            leaderData.m_128350_("fantasyweapons:formation_yaw", leader.m_146908_());
        }
        // A leader without a legion id only has the command stored, because there are no members
        // to look up.
        if (leaderData.m_128403_(LEGION_ID_KEY)) {
            for (Skeleton member : KingGuardTracker.legionMembers(leaderData.m_128342_(LEGION_ID_KEY))) {
                // Every member is reset on each command change, even when the same command is set
                // again.
                if (member.m_5448_() != null) {
                    member.m_6710_(null);
                }
                member.m_21573_().m_26573_();
            }
        }
    }

    public static BlockPos holdPosition(Skeleton leader) {
        CompoundTag data = leader.getPersistentData();
        // Only the Y key is checked: a leader never given HOLD, for example one still on ESCORT,
        // gets its own current block position.
        if (!data.m_128441_(HOLD_Y_KEY)) {
            return leader.m_20183_();
        }
        return new BlockPos(
                data.m_128451_(HOLD_X_KEY),
                data.m_128451_(HOLD_Y_KEY),
                data.m_128451_(HOLD_Z_KEY)
        );
    }
}
