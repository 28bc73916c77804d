/*
 * On the server, works out for each player whether a godform flight pose should show: godified,
 * with either f_35935_ or m_21255_ true. At the end of each tick PlayerSyncTracker.changed gates
 * the send under the "godform_flight" key, so the packet to the player and their trackers goes out
 * only on change. When an observer starts tracking a player, the current value goes straight to
 * that observer, so it needn't wait for a change.
 */
package com.example.mymod.Divine;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerSyncTracker;
import com.example.mymod.networking.SyncGodformFlightPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GodformVisualSyncHandler {
    private static final String FLIGHT_CHANNEL = "godform_flight";

    private GodformVisualSyncHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        boolean showFlightPose = visualFlightState(player);
        if (PlayerSyncTracker.changed(player.m_20148_(), FLIGHT_CHANNEL, showFlightPose)) {
            ModMessages.sendToTrackingAndSelf(
                    new SyncGodformFlightPacket(player.m_19879_(), player.m_20148_(), showFlightPose),
                    player);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Both observer and target must be server players; tracking of any other entity sends
        // nothing.
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof ServerPlayer target)) {
            return;
        }

        ModMessages.sendToPlayer(
                new SyncGodformFlightPacket(target.m_19879_(), target.m_20148_(), visualFlightState(target)),
                observer);
    }

    private static boolean visualFlightState(ServerPlayer player) {
        return GodformHandler.isGodified(player) && (player.m_150110_().f_35935_ || player.m_21255_());
    }
}
