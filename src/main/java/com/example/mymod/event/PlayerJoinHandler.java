package com.example.mymod.event;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.OpenLegacyChoiceGuiPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PlayerJoinHandler {

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // A guard clause to make sure we're on the server side.
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();

        // Only continue in hardcore worlds.
        if (!player.m_9236_().m_6106_().m_5466_()) {
            return;
        }

        // The NBT key for our one-time GUI prompt.
        String hasChosenKey = "mymod:has_chosen_legacy";

        // If the player has NOT seen this prompt yet...
        if (!player.getPersistentData().m_128471_(hasChosenKey)) {
            // ...send them the packet to open the GUI.
            ModMessages.sendToPlayer(new OpenLegacyChoiceGuiPacket(), player);
        }
    }
}
