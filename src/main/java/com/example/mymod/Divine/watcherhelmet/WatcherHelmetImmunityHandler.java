/*
 * Stops two effects, MobEffects.f_19610_ and f_216964_, from applying to any player whose
 * head-slot item is a WatcherHelmet instance, subclasses included; other entities and other
 * effects pass through unchanged.
 */
package com.example.mymod.Divine.watcherhelmet;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WatcherHelmetImmunityHandler {
    private WatcherHelmetImmunityHandler() {
    }

    /**
     * HIGH priority sets the result before normal-priority listeners see the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!(player.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof WatcherHelmet)) {
            return;
        }

        MobEffect effect = event.getEffectInstance().m_19544_();
        if (effect == MobEffects.f_19610_ || effect == MobEffects.f_216964_) {
            // DENY keeps the effect from being added at all.
            event.setResult(Event.Result.DENY);
        }
    }
}
