/*
 * Holds a cooldown shared by every caller as an absolute level-time tick in the entity's
 * persistent data. markFinished stores the current time plus 100, and isReady becomes true once
 * the time reaches that tick.
 */
package com.example.mymod.kingarmor.relic;

import net.minecraft.world.entity.LivingEntity;

public final class MountedUltimateLock {
    private static final String READY_AT_KEY = "fantasyweapons:mounted_ultimate_shared_ready_at";
    private static final long SHARED_COOLDOWN_TICKS = 100L;

    private MountedUltimateLock() {
    }

    public static boolean isReady(LivingEntity actor) {
        return actor.m_9236_().m_46467_() >= actor.getPersistentData().m_128454_(READY_AT_KEY);
    }

    public static void markFinished(LivingEntity actor) {
        actor.getPersistentData().m_128356_(READY_AT_KEY, actor.m_9236_().m_46467_() + SHARED_COOLDOWN_TICKS);
    }
}
