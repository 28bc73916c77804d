/*
 * When a server player picks up an item, the item is first passed to CodexDiscoveryService, then
 * items with the DISCOVERABLE tag trigger a celebration. Items also tagged MYTHIC get a lightning
 * bolt, an immediate sound and five more sounds passed to DelayedTaskScheduler; other discoverable
 * items get only the lightning and first sound.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.codex.CodexDiscoveryService;
import com.example.mymod.codex.CodexDiscoverySource;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.server.DelayedTaskScheduler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegendaryItemPickupHandler {
    private LegendaryItemPickupHandler() {
    }

    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent event) {
        // Non-server players return here, so neither discovery nor effects run for them.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        ItemStack stack = event.getItem().m_32055_();
        // Discovery is called for every picked-up stack, before the tag filter below.
        CodexDiscoveryService.discover(player, stack, CodexDiscoverySource.PICKUP);
        if (!stack.m_204117_(CodexEntries.DISCOVERABLE)) {
            return;
        }

        if (stack.m_204117_(CodexEntries.MYTHIC)) {
            triggerMythicPickupEffects(player);
        } else {
            triggerLegendaryPickupEffects(player);
        }
    }

    /**
     * Delays of 10 to 90 go to DelayedTaskScheduler; each lambda reads the player's position when
     * it runs, so later sounds play where the player is by then.
     */
    private static void triggerMythicPickupEffects(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        createLightning(level, player);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 3.0F, 0.5F);
        DelayedTaskScheduler.scheduleTask(10L, () ->
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 1.5F, 0.3F));
        DelayedTaskScheduler.scheduleTask(20L, () ->
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12089_, SoundSource.PLAYERS, 1.0F, 1.0F));
        DelayedTaskScheduler.scheduleTask(30L, () ->
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 2.8F, 0.5F));
        DelayedTaskScheduler.scheduleTask(60L, () ->
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 1.0F, 0.3F));
        DelayedTaskScheduler.scheduleTask(90L, () ->
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.2F, 0.1F));
    }

    private static void triggerLegendaryPickupEffects(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        createLightning(level, player);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 3.0F, 0.5F);
    }

    private static void createLightning(ServerLevel level, ServerPlayer player) {
        LightningBolt lightningbolt = EntityType.f_20465_.m_20615_(level);
        // When creation yields null the bolt is skipped, but the caller still plays its sounds.
        if (lightningbolt == null) {
            return;
        }
        lightningbolt.m_6027_(
                player.m_20185_(),
                player.m_20186_() + 50.0,
                player.m_20189_());
        level.m_7967_(lightningbolt);
    }
}
