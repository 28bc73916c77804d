package com.example.mymod.MirrorShield;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class MirrorEffectHandler {

    // Apply/remove a "confusion" marker based on whether the player is holding Mirror Shield in the off hand.
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent evt) {
        if (evt.phase != TickEvent.Phase.END) return;
        Player player = evt.player;
        if (player.m_20193_().m_5776_()) return;

        // Check if player has Watcher's Helmet equipped - if so, clear any confusion and return
        ItemStack headItem = player.m_6844_(EquipmentSlot.HEAD);
        boolean hasWatcherHelmet = headItem.m_41720_() == MyMod.WATCHER_HELMET.get();
        
        if (hasWatcherHelmet) {
            // Watcher's Helmet prevents confusion - ensure it's removed and return
            player.getPersistentData().m_128473_("CognitiveDisorder");
            return;
        }

        // Check if player is holding Mirror Shield in the off hand
        boolean holdingMirrorShield = player.m_21206_().m_41720_() == MyMod.MIRROR_SHIELD.get();

        if (holdingMirrorShield) {
            // Apply/refresh confusion marker
            player.getPersistentData().m_128379_("CognitiveDisorder", true);
        } else {
            // Remove confusion marker when not holding Mirror Shield (and no Watcher's Helmet)
            player.getPersistentData().m_128473_("CognitiveDisorder");
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent evt) {
    }
}
