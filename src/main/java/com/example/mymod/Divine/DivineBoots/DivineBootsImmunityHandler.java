/*
 * When an effect is about to be put on a player whose feet slot holds DivineBoots, this denies it
 * if the effect is MobEffects.f_19615_. Other entities and other effects keep the event's default
 * result.
 */
package com.example.mymod.Divine.DivineBoots;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 全局生效，玩家穿戴神圣之靴时免疫凋零
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DivineBootsImmunityHandler {

    private DivineBootsImmunityHandler() {}

    /**
     * High priority runs this before normal-priority listeners, but they can still change the
     * result afterwards.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) return;
        boolean shouldDeny = player.m_6844_(EquipmentSlot.FEET).m_41720_() instanceof DivineBoots && event.getEffectInstance()
                .m_19544_() == MobEffects.f_19615_;
        if (shouldDeny) {
            event.setResult(Event.Result.DENY);
        }
    }
}
