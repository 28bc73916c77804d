/*
 * Gates a skeleton's ultimate with a ready-at value kept in its persistent data; tryBegin both
 * checks and arms the cooldown, and rollback clears the key again.
 */
package com.example.mymod.kingarmor.legion.ability;

import net.minecraft.world.entity.monster.Skeleton;

final class LegionCommanderUltimateCooldown {
    private static final String READY_AT_KEY = "fantasyweapons:legion_active_ready_at";
    /**
     * 30 seconds at 20 ticks per second, giving 600 ticks.
     */
    private static final long COOLDOWN_TICKS = 30L * 20L;

    private LegionCommanderUltimateCooldown() {
    }

    static boolean isReady(Skeleton commander) {
        return commander.m_9236_().m_46467_()
                >= commander.getPersistentData().m_128454_(READY_AT_KEY);
    }

    static boolean tryBegin(Skeleton commander) {
        if (!isReady(commander)) {
            return false;
        }
        // Stores the current value plus 600, so starting at 1000 keeps isReady false until the
        // value reaches 1600.
        commander.getPersistentData().m_128356_(READY_AT_KEY,
                commander.m_9236_().m_46467_() + COOLDOWN_TICKS);
        return true;
    }

    static void rollback(Skeleton commander) {
        commander.getPersistentData().m_128473_(READY_AT_KEY);
    }
}
