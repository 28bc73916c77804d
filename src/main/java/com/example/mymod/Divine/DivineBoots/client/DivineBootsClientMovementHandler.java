/*
 * Client-side Forge listener that runs on each movement input update. When the input's f_108573_
 * flag is set and the player's FEET slot item passes m_150930_ against MyMod.DIVINE_BOOTS, it
 * calls m_274367_ with 0.6F on that player.
 */
package com.example.mymod.Divine.DivineBoots.client;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DivineBootsClientMovementHandler {
    private DivineBootsClientMovementHandler() {
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        Player player = event.getEntity();
        // If either check fails, the method returns early and the player is left as it is for that
        // update.
        if (!event.getInput().f_108573_ || !player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.DIVINE_BOOTS.get())) {
            return;
        }

        // While sneaking in Divine Boots, the step height is set back to 0.6.
        player.m_274367_(0.6F);
    }
}
