/*
 * Draws a radiance bar just below the screen centre on the client, but only when the stack read
 * from the player matches the GOLDEN_RUSH item. It reads current and maximum radiance from
 * RadianceHelper and draws a translucent backing, a gold-to-orange fill scaled by their ratio, and
 * a blinking outline once full.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.MyMod;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GoldenRushHudRenderer {

    @SubscribeEvent
    public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
        // Post fires for every overlay, so this limits drawing to once per frame, after the
        // crosshair.
        if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;

        if (player == null) return;
        ItemStack stack = player.m_21205_();
        if (!stack.m_150930_(MyMod.GOLDEN_RUSH.get())) return;

        int radiance = RadianceHelper.getRadiance(stack);
        int capacity = RadianceHelper.getMaxRadiance(stack);
        GuiGraphics guiGraphics = event.getGuiGraphics();
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();
        int barWidth = 100;
        int barHeight = 4;
        // Centres horizontally; a width of 320 gives x = 110.
        int x = (width - barWidth) / 2;
        int y = height / 2 + 20;

        RenderSystem.enableBlend();
        guiGraphics.m_280509_(x - 1, y - 1, x + barWidth + 1, y + barHeight + 1, 0x88000000);
        // Float division keeps the fraction: 30 of 120 radiance fills 25 of 100 pixels.
        int fillWidth = (int) ((float) radiance / capacity * barWidth);
        if (fillWidth > 0) {
            guiGraphics.m_280024_(x, y, x + fillWidth, y + barHeight, 0xFFFFD700, 0xFFFFA500);
        }
        // Blink a white outline while the bar is full
        if (radiance >= capacity && (player.f_19797_ % 20 < 10)) {
            // Unlike the fills, this call takes width and height rather than corners, so the
            // outline spans barWidth + 2.
            guiGraphics.m_280637_(x - 1, y - 1, barWidth + 2, barHeight + 2, 0xFFFFFFFF);
        }
        // Restores blend state so later overlays render unaffected.
        RenderSystem.disableBlend();
    }
}
