/*
 * Multiplies damage by 1.45 when the target passes the check on the target below and the player
 * credited with the hit holds the Incendiary Axe in the main hand.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class IncendiaryAxeDamageBoostHandler {
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_6060_() && event.getSource().m_7639_() instanceof Player attacker) {
            if (!attacker.m_21205_().m_41619_() && attacker.m_21205_().m_41720_() == MyMod.INCENDIARY_AXE.get()) {
                // 10 damage becomes 14.5; the check reads the hand at hurt time, so switching
                // items beforehand changes the outcome.
                float newDamage = event.getAmount() * 1.45f;
                event.setAmount(newDamage);
            }
        }
    }
}
