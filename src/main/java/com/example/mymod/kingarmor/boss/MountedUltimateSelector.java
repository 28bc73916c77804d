/*
 * Picks between the iron cavalry and meteor fall ultimates when both are ready, and falls back to
 * whichever one is ready. The coin flip is stored in the actor's persistent data, keyed by a
 * 10-step window, so every call in the same window gets the same answer.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/** Random choice between iron cavalry and meteor fall, held stable for each 10-tick window. */
final class MountedUltimateSelector {
    private static final String DECISION_WINDOW_KEY =
            "fantasyweapons:mounted_ultimate_decision_window";
    private static final String DECISION_IRON_KEY =
            "fantasyweapons:mounted_ultimate_decision_iron";
    private MountedUltimateSelector() {}

    static boolean selectsIron(LivingEntity actor, boolean ironReady, boolean meteorReady) {
        if (!ironReady) return false;
        if (!meteorReady) return true;
        long window = actor.m_9236_().m_46467_() / 10L;
        CompoundTag data = actor.getPersistentData();
        // A stored window that is missing or stale gets replaced by the current window and a fresh
        // random boolean; otherwise the earlier choice is reused.
        if (!data.m_128441_(DECISION_WINDOW_KEY)
                || data.m_128454_(DECISION_WINDOW_KEY) != window) {
            data.m_128356_(DECISION_WINDOW_KEY, window);
            data.m_128379_(DECISION_IRON_KEY, actor.m_217043_().m_188499_());
        }
        return data.m_128471_(DECISION_IRON_KEY);
    }
}
