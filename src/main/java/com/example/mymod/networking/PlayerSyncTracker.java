/*
 * Remembers the last value synced for each player and key, so callers can skip sending unchanged
 * data. The per-player map is dropped on logout, and the whole map is cleared when the server
 * stops.
 */
package com.example.mymod.networking;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerSyncTracker {

    private static final Map<UUID, Map<String, Object>> LAST_VALUES = new HashMap<>();

    private PlayerSyncTracker() {
    }

    /**
     * Stores the value and returns true when it differs from the previous one: a first call with
     * 20 gives true, a repeat of 20 gives false, then 19 gives true. A null value on the first
     * call returns false, because the missing entry also counts as null.
     */
    public static boolean changed(UUID playerId, String key, Object value) {
        Map<String, Object> tracked = LAST_VALUES.computeIfAbsent(playerId, ignored -> new HashMap<>());
        return !Objects.equals(tracked.put(key, value), value);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_VALUES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST_VALUES.clear();
    }
}
