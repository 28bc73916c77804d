/*
 * Halves damage of type DamageTypes.f_268671_ taken by a player who wears the cat king boots.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CatKingBootsHandler {
    private CatKingBootsHandler() {}

    /**
     * LOWEST priority runs this after handlers of higher priority, so it halves whatever amount
     * they leave, e.g. 8 becomes 4.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Non-players and players whose level has f_46443_ set are ignored.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) {
            return;
        }
        if (!event.getSource().m_276093_(DamageTypes.f_268671_)) {
            return;
        }
        if (!player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.CAT_KING_BOOTS.get())) {
            return;
        }
        event.setAmount(event.getAmount() * 0.5F);
    }
}
