/*
 * Sends a tracking player's client a SyncLegionIdentityPacket carrying a guard's m_19879_() value
 * and its OWNER_UUID, with the last argument false when tracking starts and true when it stops.
 * Both listeners accept only a ServerPlayer observer and a Skeleton that LegionRelations.isGuard
 * accepts and whose data holds an OWNER_UUID. The packet goes to that observer alone through
 * ModMessages.sendToPlayer.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncLegionIdentityPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Sends a guard's owner identity to clients that start or stop tracking it. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionIdentitySyncHandler {
    private LegionIdentitySyncHandler() {
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof Skeleton guard)
                || !LegionRelations.isGuard(guard)
                || !guard.getPersistentData().m_128403_(LegionDataKeys.OWNER_UUID)) {
            return;
        }
        ModMessages.sendToPlayer(new SyncLegionIdentityPacket(
                guard.m_19879_(), guard.getPersistentData().m_128342_(LegionDataKeys.OWNER_UUID), false), observer);
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        // If the OWNER_UUID entry disappears while the guard is tracked, this filter sends no stop
        // packet for it.
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof Skeleton guard)
                || !LegionRelations.isGuard(guard)
                || !guard.getPersistentData().m_128403_(LegionDataKeys.OWNER_UUID)) {
            return;
        }
        ModMessages.sendToPlayer(new SyncLegionIdentityPacket(
                guard.m_19879_(), guard.getPersistentData().m_128342_(LegionDataKeys.OWNER_UUID), true), observer);
    }
}
