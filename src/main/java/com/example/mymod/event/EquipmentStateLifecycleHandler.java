/*
 * Re-syncs several equipment-driven states for a server player whenever they change dimension, log
 * in or respawn. Each event funnels into reconcileTwice, which runs reconcile at once and again
 * two ticks later through DelayedTaskScheduler. reconcile calls the godform, starlight armour,
 * stasis armour and aerial flight refreshers in a fixed order, then m_6885_ on the player.
 */
package com.example.mymod.event;

import com.example.mymod.Divine.Azure.AerialCommandEffectHandler;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.armor.StarlightArmorHandler;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.stasisarmor.StasisArmorHandler;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EquipmentStateLifecycleHandler {

    private EquipmentStateLifecycleHandler() {
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reconcileTwice(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reconcileTwice(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reconcileTwice(player);
        }
    }

    // 立即同步一次装备状态，并在 2 tick 后按 UUID 重新查找玩家再同步一次
    private static void reconcileTwice(ServerPlayer player) {
        reconcile(player);

        MinecraftServer server = player.m_20194_();
        // With no server there is nothing to schedule, so only the immediate pass happens.
        if (server == null) {
            return;
        }
        // The delayed task captures the UUID and the server, not the player object, and looks the
        // player up again when it runs; a respawn replaces the ServerPlayer instance, and a player
        // who has left yields null and is skipped.
        UUID playerId = player.m_20148_();
        DelayedTaskScheduler.scheduleTask(2L, () -> {
            ServerPlayer current = server.m_6846_().m_11259_(playerId);
            if (current != null) {
                reconcile(current);
            }
        });
    }

    private static void reconcile(ServerPlayer player) {
        GodformHandler.refreshGodformState(player);
        StarlightArmorHandler.refreshAttunement(player);
        StasisArmorHandler.refreshAttunement(player);
        AerialCommandEffectHandler.reconcileFlight(player);
        player.m_6885_();
    }
}
