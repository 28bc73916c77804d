/*
 * Answers the effect applicability check at high priority, ahead of normal and lower-priority
 * listeners, by setting a deny result rather than cancelling. It does nothing for non-players or
 * players without the leggings in the legs slot.
 */
package com.example.mymod.Divine.WhiteAsh;

import com.example.mymod.Divine.GodformHandler;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 纯白圣灰的状态效果免疫拦截器
 * <p>
 * 穿着白灰且已神格化时，拒绝所有非增益状态效果的施加。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WhiteAshImmunityHandler {

    private WhiteAshImmunityHandler() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh)) return;

        // 神格化之后，拦截所有非增益效果
        if (GodformHandler.isGodified(player)) {
            // 增益效果照常生效
            if (event.getEffectInstance().m_19544_().m_19486_()) return;

            // DENY keeps the new effect from being added; effects already active are not touched
            // here.
            event.setResult(Event.Result.DENY);
        }
    }
}
