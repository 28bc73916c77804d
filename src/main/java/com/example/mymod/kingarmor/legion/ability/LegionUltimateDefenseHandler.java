/*
 * Makes a skeleton tougher while MeteorFallHandler or HuguanBlinkAssaultHandler reports it active:
 * incoming hurt damage is scaled down and knockback is cancelled. Both listeners run on the Forge
 * bus at HIGH priority, ahead of normal-priority listeners.
 */
package com.example.mymod.kingarmor.legion.ability;

import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "fantasyweapons",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class LegionUltimateDefenseHandler {
    /**
     * Scales the hurt amount, so a 10-point hit becomes 7.
     */
    private static final float ULTIMATE_DAMAGE_MULTIPLIER = 0.7F;

    private LegionUltimateDefenseHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void reduceUltimateDamage(LivingHurtEvent event) {
        // Any Skeleton passes the type test; only the active-ability check narrows it to one
        // mid-ultimate.
        if (event.getEntity() instanceof Skeleton commander && isUltimateActive(commander)) {
            event.setAmount(event.getAmount() * ULTIMATE_DAMAGE_MULTIPLIER);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void preventUltimateKnockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof Skeleton commander && isUltimateActive(commander)) {
            // Cancelling stops the push entirely rather than scaling it.
            event.setCanceled(true);
        }
    }

    private static boolean isUltimateActive(Skeleton commander) {
        return MeteorFallHandler.isActive(commander)
                || HuguanBlinkAssaultHandler.isActive(commander);
    }
}
