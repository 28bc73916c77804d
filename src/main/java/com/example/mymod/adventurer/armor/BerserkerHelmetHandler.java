/*
 * Multiplies damage by 1.5 for hits from a player wearing the berserker helmet while that player's
 * m_21223_ is below a quarter of m_21233_.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BerserkerHelmetHandler {
    private static final float HEALTH_THRESHOLD = 0.25F;
    private static final float DAMAGE_MULTIPLIER = 1.5F;

    private BerserkerHelmetHandler() {}

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Any one of these leaves the amount unchanged: a non-player source, the attacker's level
        // having f_46443_ set, the attacker hitting itself, another head item, or m_21223_ at or
        // above the cutoff. With m_21233_ at 20 the cutoff is 5, so 4 qualifies.
        if (!(event.getSource().m_7639_() instanceof Player attacker)
                || attacker.m_9236_().f_46443_
                || event.getEntity() == attacker
                || !attacker.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.BERSERKER_HELMET.get())
                || attacker.m_21223_() >= attacker.m_21233_() * HEALTH_THRESHOLD) {
            return;
        }
        // Example: 6 damage becomes 9.
        event.setAmount(event.getAmount() * DAMAGE_MULTIPLIER);
    }
}
