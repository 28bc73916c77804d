package com.example.mymod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;

/**
 * Thin client tooltip helpers that keep Minecraft and Screen access out of ItemTooltipEvent listeners.
 */
public final class ClientTooltipContext {
    private ClientTooltipContext() {}

    public static Player getPlayer() {
        return Minecraft.m_91087_().f_91074_;
    }

    public static boolean hasShiftDown() {
        return Screen.m_96638_();
    }

    public static boolean hasAltDown() {
        return Screen.m_96639_();
    }
}
