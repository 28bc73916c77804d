/*
 * Tags server-side arrows from players for whom EagleEyeEffectHandler.consumePrecisionShot returns
 * true, and scales the damage of a tagged arrow once by 1.3. onArrowJoin writes the tag into the
 * arrow's persistent data when it enters a level. onLivingHurt reads the tag, removes it and
 * boosts the amount, so the state travels with each arrow.
 */
package com.example.mymod.EffectHandler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EagleEyeArrowDamageHandler {
    private static final float DAMAGE_BOOST = 1.3f; // +30% 伤害
    private static final String PRECISION_SHOT_KEY = "fantasyweapons_eagle_eye_precision";

    // The ready precision shot goes with the arrow that is loosed, hit or miss
    @SubscribeEvent
    public static void onArrowJoin(EntityJoinLevelEvent event) {
        // The && chain short-circuits, so consumePrecisionShot is called only for server-level
        // arrows whose m_19749_ result is a Player.
        if (event.getEntity() instanceof AbstractArrow arrow && event.getLevel() instanceof ServerLevel
                && arrow.m_19749_() instanceof Player player
                && EagleEyeEffectHandler.consumePrecisionShot(player)) {
            arrow.getPersistentData().m_128379_(PRECISION_SHOT_KEY, true);
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getSource().m_7640_() instanceof AbstractArrow arrow) {
            if (arrow.getPersistentData().m_128471_(PRECISION_SHOT_KEY)) {
                // Removing the key before scaling limits the boost to one hit: 10 damage becomes
                // 13, and any later hurt from the same arrow finds no key and stays unchanged.
                arrow.getPersistentData().m_128473_(PRECISION_SHOT_KEY);
                event.setAmount(event.getAmount() * DAMAGE_BOOST);
            }
        }
    }

}
