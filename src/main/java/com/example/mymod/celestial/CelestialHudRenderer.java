/*
 * Draws a spinning, tinted reticle at the screen centre after the crosshair overlay renders, but
 * only while the player holds a CelestialDownfallBowItem used for at least 5. Draw progress sets
 * the reticle's size and opacity, and a pulsing inner copy appears at full progress.
 */
package com.example.mymod.celestial;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class CelestialHudRenderer {

    private static final ResourceLocation RETICLE_TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/gui/celestial_reticle.png");

    @SubscribeEvent
    public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
        // Events for other overlays are ignored, so the reticle is drawn only after the crosshair.
        if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;

        if (player == null || !player.m_6117_()) {
            return;
        }

        if (!(player.m_21211_().m_41720_() instanceof CelestialDownfallBowItem)) {
            return;
        }

        int useDuration = player.m_21211_().m_41779_() - player.m_21212_();
        if (useDuration < 5) return;

        GuiGraphics gui = event.getGuiGraphics();
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();
        float partialTick = event.getPartialTick();
        float time = mc.f_91073_.m_46467_() + partialTick;

        // At a useDuration of 5, progress is 0.5, giving scale 1.5 and alpha 0.55. At 10 or more
        // it clamps to 1, giving scale 1 and alpha 0.8.
        float progress = Mth.m_14036_(useDuration / 10.0f, 0.0f, 1.0f);

        gui.m_280168_().m_85836_();
        // Translating first makes the later scale and rotation pivot on the screen centre, so the
        // texture drawn at -32,-32 stays centred.
        gui.m_280168_().m_252880_(width / 2.0f, height / 2.0f, 0.0f);

        // The reticle shrinks from double size as the bow is drawn
        float scale = 2.0f - progress * 1.0f;
        gui.m_280168_().m_85841_(scale, scale, 1.0f);

        gui.m_280168_().m_252781_(Axis.f_252403_.m_252977_(time * 2.0f));

        float alpha = 0.3f + progress * 0.5f;
        RenderSystem.setShaderColor(0.4f, 0.9f, 1.0f, alpha);

        gui.m_280163_(RETICLE_TEXTURE, -32, -32, 0.0f, 0.0f, 64, 64, 64, 64);

        // Once fully drawn, a half-size copy is overlaid in white, with alpha swinging between 0.6
        // and 1.0.
        if (progress >= 1.0f) {
            float pulse = (float) Math.sin(time * 0.5f) * 0.2f + 0.8f;
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, pulse);
            gui.m_280163_(RETICLE_TEXTURE, -16, -16, 0.0f, 0.0f, 32, 32, 32, 32);
        }

        // Resetting the colour and popping the pose pushed above keeps later GUI rendering
        // untinted and untransformed.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        gui.m_280168_().m_85849_();
    }
}
