/*
 * On the client, turns the use-item key into a return request while a manual return is possible:
 * normal use is cancelled and a VoidWalkerReturnPacket is sent instead. canManuallyReturn reads
 * the client's copy of the player data, so this relies on begin syncing the active state.
 */
package com.example.mymod.VoidWalker;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.VoidWalkerReturnPacket;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VoidWalkerClientInputHandler {
    private VoidWalkerClientInputHandler() {
    }

    @SubscribeEvent
    public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // When there is no local player or f_91080_ is set, the key is left to behave normally.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null
                || !VoidWalkerStateHandler.canManuallyReturn(minecraft.f_91074_)) {
            return;
        }

        event.setCanceled(true);
        ModMessages.sendToServer(new VoidWalkerReturnPacket());
    }
}
