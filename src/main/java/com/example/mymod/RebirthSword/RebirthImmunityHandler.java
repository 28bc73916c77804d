/*
 * Blocks the f_19612_ effect from being applied to any player carrying a Rebirth Sword in either
 * of the two inventory lists checked. It does this by setting DENY on the Applicable event at HIGH
 * priority.
 */
package com.example.mymod.RebirthSword;

import com.example.mymod.MyMod;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RebirthImmunityHandler {
    private RebirthImmunityHandler() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)
                || event.getEffectInstance().m_19544_() != MobEffects.f_19612_) {
            return;
        }
        // Uses the same scan as RebirthHandler.hasRebirthSword, so the effect removal on eating
        // and this immunity apply to the same players.
        boolean hasRebirth = player.m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_150930_(MyMod.REBIRTH_SWORD.get()))
                || player.m_150109_().f_35976_.stream().anyMatch(stack -> stack.m_150930_(MyMod.REBIRTH_SWORD.get()));
        if (hasRebirth) {
            event.setResult(Event.Result.DENY);
        }
    }
}
