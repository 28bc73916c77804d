package com.example.mymod.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Owns client-side lifecycle hooks for player data synchronization.
 *
 * Packet handlers can receive server data before the local player entity and capability are ready.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerDataClientSyncHandler {
    private PlayerDataClientSyncHandler() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            ClientPacketHandler.flushPendingPlayerData();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientPacketHandler.clearPendingPlayerData();
    }
}
