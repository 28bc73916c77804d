/*
 * Names the persistent-data keys that the legion code reads and writes on entities, so the command
 * handler, formation goal and sync handler agree on where each value lives. Plain keys such as
 * OwnerUUID sit beside namespaced fantasyweapons: keys and one mymod: key. If any value changes,
 * data saved under the old key is no longer found through these constants.
 */
package com.example.mymod.kingarmor.legion;

public final class LegionDataKeys {
    public static final String IS_KING_GUARD = "IsKingGuard";
    public static final String OWNER_UUID = "OwnerUUID";
    public static final String IS_SUMMONED = "IsSummonedKingGuard";
    public static final String NO_DROPS = "NoDrops";
    public static final String IS_LEADER = "IsGuardLeader";
    public static final String IS_ROYAL_PATROL = "IsRoyalPatrol";
    public static final String LEGION_TYPE = "LegionType";

    public static final String LEGION_ID = "fantasyweapons:legion_id";
    public static final String LEADER_UUID = "fantasyweapons:legion_leader";
    public static final String COMMAND = "fantasyweapons:legion_command";
    public static final String ROLE = "fantasyweapons:legion_role";
    public static final String HIGH_RANK = "fantasyweapons:legion_high_rank";
    public static final String FORMATION_SLOT = "fantasyweapons:formation_slot";
    /**
     * FORMATION_YAW and the two anchor keys are kept together on the leader; the anchor is the
     * owner's horizontal position when the heading was last set.
     */
    public static final String FORMATION_YAW = "fantasyweapons:formation_yaw";
    public static final String FORMATION_ANCHOR_X = "fantasyweapons:formation_anchor_x";
    public static final String FORMATION_ANCHOR_Z = "fantasyweapons:formation_anchor_z";
    public static final String HOLD_X = "fantasyweapons:legion_hold_x";
    public static final String HOLD_Y = "fantasyweapons:legion_hold_y";
    public static final String HOLD_Z = "fantasyweapons:legion_hold_z";
    public static final String TEST_LEGION = "fantasyweapons:test_legion";
    public static final String ARMY_STANDARD_LEGION = "fantasyweapons:army_standard_legion";
    public static final String ARMY_STANDARD_CHAMPION = "fantasyweapons:army_standard_champion";
    public static final String SERVER_SESSION = "fantasyweapons:server_session";
    public static final String EXPIRES_AT_GAME_TIME = "fantasyweapons:legion_expires_at";
    public static final String LEGACY_SPAWN_TICK = "mymod:summoned_guard_spawn_tick";

    private LegionDataKeys() {
    }
}
