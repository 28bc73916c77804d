/*
 * Routes player events to PlayerTitleService so that a player's title is recomputed on login,
 * respawn, equipment change, advancement earned and periodically on tick. Through the name-format
 * events, it puts the current title in front of both the chat display name and the tab-list name.
 * Every handler acts only for ServerPlayer instances except logout, which clears the service's
 * runtime state keyed by the entity's m_20148_ value.
 */
package com.example.mymod.event;

import com.example.mymod.title.PlayerTitleService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class PlayerTitleHandler {
    private PlayerTitleHandler() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerTitleService.refresh(player, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Respawn is the only refresh that passes false as the second argument; the login,
            // equipment, advancement and tick refreshes all pass true.
            PlayerTitleService.refresh(player, false);
        }
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerTitleService.refresh(player, true);
        }
    }

    @SubscribeEvent
    public static void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerTitleService.refresh(player, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Refreshes only on END-phase ticks where f_19797_ is a multiple of 100, for example 0,
        // 100 and 200, so at most one refresh per 100 counter steps.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % 100 == 0) {
            PlayerTitleService.refresh(player, true);
        }
    }

    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // With a title present, the new name is the title's m_6881_ result, then a single
            // space, then the previous display name; with no title the name is left unchanged.
            PlayerTitleService.decoratedTitle(player).ifPresent(title -> event.setDisplayname(title.m_6881_().m_130946_(" ").m_7220_(event.getDisplayname())));
        }
    }

    @SubscribeEvent
    public static void onTabListNameFormat(PlayerEvent.TabListNameFormat event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Builds the tab-list name the same way as the chat name above, so both show the same
            // prefix.
            PlayerTitleService.decoratedTitle(player).ifPresent(title -> event.setDisplayName(title.m_6881_().m_130946_(" ").m_7220_(event.getDisplayName())));
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // There is no ServerPlayer check here, so state is cleared for any entity that logs out.
        PlayerTitleService.clearRuntimeState(event.getEntity().m_20148_());
    }
}
