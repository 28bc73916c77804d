/*
 * Boosts arrow damage by 30% when the arrow's owner is a player and
 * EagleEyeEffectHandler.consumePrecisionShot returns true for that player, so every boosted hit
 * uses up whatever that call tracks.
 */
package com.example.mymod.EffectHandler;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EagleEyeArrowDamageHandler {
    /**
     * Multiplies the hurt amount, so 10 damage becomes 13.
     */
    private static final float DAMAGE_BOOST = 1.3f; // +30% 伤害

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getSource().m_7640_() instanceof AbstractArrow arrow) {
            Entity shooter = arrow.m_19749_();
            // The && short-circuits, so consumePrecisionShot is reached only for player-owned
            // arrows.
            if (shooter instanceof Player player
                && EagleEyeEffectHandler.consumePrecisionShot(player)) {
                event.setAmount(event.getAmount() * DAMAGE_BOOST);
            }
        }
    }

}
