/*
 * Allows one ward per owner and enforces a shared cooldown. ACTIVE_COMMANDERS maps an owner's UUID
 * to the commander running its ward, and READY_AT_KEY in the owner's persistent data holds the
 * next allowed game time. tryBegin claims the slot and sets the cooldown, and finish releases the
 * slot.
 */
package com.example.mymod.kingarmor.legion.ability;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YueshenUltimateCoordinator {
    private static final String READY_AT_KEY = "fantasyweapons:yueshen_ultimate_ready_at";
    /**
     * Gives 600 ticks counted from the start of a ward, so after a full 200-tick ward 400 ticks
     * remain.
     */
    private static final long SHARED_COOLDOWN_TICKS = 30L * 20L;

    private static final Map<UUID, UUID> ACTIVE_COMMANDERS = new HashMap<>();

    private YueshenUltimateCoordinator() {
    }

    public static boolean isReady(ServerPlayer owner) {
        long now = owner.m_20194_().m_129783_().m_46467_();
        return !ACTIVE_COMMANDERS.containsKey(owner.m_20148_())
                && now >= owner.getPersistentData().m_128454_(READY_AT_KEY);
    }

    public static boolean tryBegin(ServerPlayer owner, Skeleton commander) {
        if (!isReady(owner)) {
            return false;
        }
        ACTIVE_COMMANDERS.put(owner.m_20148_(), commander.m_20148_());
        owner.getPersistentData().m_128356_(READY_AT_KEY,
                owner.m_20194_().m_129783_().m_46467_() + SHARED_COOLDOWN_TICKS);
        return true;
    }

    public static void finish(UUID ownerId, UUID commanderId) {
        // Removes the entry only if the owner still maps to this commander.
        ACTIVE_COMMANDERS.remove(ownerId, commanderId);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_COMMANDERS.clear();
    }
}
