/*
 * Bundles who spawns a legion, its branch, how many members come (SpawnMode) and how long they
 * last (LifetimePolicy). The compact constructor rejects any null part, and the factory methods
 * fix the usual pairings of mode and policy. The two army-standard factories share the
 * ARMY_STANDARD lifetime and differ only in spawn mode. Member counts for each mode are decided in
 * LegionSpawner.spawn.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.boss.NewKingArena;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Immutable command object accepted by {@link LegionSpawner}. */
public record LegionSpawnRequest(ServerPlayer owner,
                                 LegionType type,
                                 LegionSpawnRequest.SpawnMode mode,
                                 LegionSpawnRequest.LifetimePolicy lifetimePolicy) {
    public LegionSpawnRequest {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(lifetimePolicy, "lifetimePolicy");
    }

    public static LegionSpawnRequest timedSquad(ServerPlayer owner, LegionType type) {
        return new LegionSpawnRequest(owner, type, SpawnMode.SQUAD, LifetimePolicy.TIMED);
    }

    /**
     * Only this factory lets the caller choose the mode; the lifetime is always the untimed test
     * policy.
     */
    public static LegionSpawnRequest test(ServerPlayer owner, LegionType type, SpawnMode mode) {
        return new LegionSpawnRequest(owner, type, mode, LifetimePolicy.TEST_UNTIMED);
    }

    public static LegionSpawnRequest armyStandard(ServerPlayer owner, LegionType type) {
        return new LegionSpawnRequest(
                owner,
                type,
                SpawnMode.ARMY_STANDARD,
                LifetimePolicy.ARMY_STANDARD);
    }

    public static LegionSpawnRequest armyStandardCommander(ServerPlayer owner, LegionType type) {
        return new LegionSpawnRequest(
                owner,
                type,
                SpawnMode.ARMY_STANDARD_COMMANDER,
                LifetimePolicy.ARMY_STANDARD);
    }

    /**
     * ARMY_STANDARD and ARMY_STANDARD_COMMANDER are the fixed-size modes, for which LegionSpawner
     * fails the whole request if any member cannot be created.
     */
    public enum SpawnMode {
        COMMANDER,
        SQUAD,

        /** Fixed-size army-standard squad of ten members. */
        ARMY_STANDARD,

        /** Fixed-size army-standard captain spawned alone. */
        ARMY_STANDARD_COMMANDER
    }

    public enum LifetimePolicy {
        /**
         * TIMED keeps 800 ticks; the untimed policies store -1, and isUntimed is the flag that
         * marks them.
         */
        TIMED(false, false, 800L),
        TEST_UNTIMED(true, true, -1L),

        /** Untimed combat legion. */
        ARMY_STANDARD(false, true, -1L);

        private final boolean testLegion;
        private final boolean untimed;
        private final long durationTicks;

        LifetimePolicy(boolean testLegion, boolean untimed, long durationTicks) {
            this.testLegion = testLegion;
            this.untimed = untimed;
            this.durationTicks = durationTicks;
        }

        public boolean isTestLegion() {
            return testLegion;
        }

        public long durationTicks() {
            return durationTicks;
        }

        /**
         * Only TIMED inside NewKingArena.DIMENSION is stretched, to 20 × 60 × 5 = 6000 ticks
         * instead of 800; every other policy or dimension gets the stored value, -1 for untimed
         * ones.
         */
        public long durationTicks(ServerLevel level) {
            if (this == TIMED && level.m_46472_().equals(NewKingArena.DIMENSION)) {
                return 20L * 60L * 5L;
            }
            return durationTicks;
        }

        public boolean isUntimed() {
            return untimed;
        }
    }
}
