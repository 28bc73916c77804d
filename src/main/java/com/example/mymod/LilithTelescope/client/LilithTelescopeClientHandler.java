/*
 * Client-side zoom animation for the Lilith telescope: each client tick moves a zoom value toward
 * 1 while isScoping holds for the local player and toward 0 otherwise, and render events blend the
 * previous and current tick values by partial tick. The blended value, shaped by a smoothstep
 * curve, narrows the field of view, fades in the spyglass scope texture and darkens the screen
 * around it, while the hand is hidden during scoping. All state is static and resets whenever the
 * client level object changes.
 */
package com.example.mymod.LilithTelescope.client;

import com.example.mymod.MyMod;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LilithTelescopeClientHandler {
    private static final ResourceLocation SPYGLASS_SCOPE =
            new ResourceLocation("minecraft", "textures/misc/spyglass_scope.png");
    /**
     * Far end of the FOV multiplier in onComputeFov, paired with 1.0 at zero zoom.
     */
    private static final double ZOOM_FACTOR = 0.10D;
    /**
     * Per-tick blend fractions; zooming out uses the larger one, so it settles faster than zooming
     * in.
     */
    private static final float ZOOM_IN_SPEED = 0.28F;
    private static final float ZOOM_OUT_SPEED = 0.38F;

    private static float previousZoom;
    private static float zoom;
    private static ClientLevel lastLevel;

    private LilithTelescopeClientHandler() {
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        float frameZoom = frameZoom((float) event.getPartialTick());
        // Near-zero zoom leaves the FOV untouched, so the event does nothing when not scoping.
        if (frameZoom <= 0.001F) {
            return;
        }

        event.setFOV(event.getFOV() * Mth.m_14139_(smooth(frameZoom), 1.0D, ZOOM_FACTOR));
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The same m_90612_() check gates the scope overlay, so the hand is hidden exactly when
        // the scope may be drawn.
        if (minecraft.f_91066_.m_92176_().m_90612_() && isScoping(minecraft.f_91074_)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderScope(RenderGuiOverlayEvent.Post event) {
        // Draws only after the vanilla SPYGLASS overlay layer; every other overlay is ignored.
        if (event.getOverlay() != VanillaGuiOverlay.SPYGLASS.type()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        float frameZoom = frameZoom(minecraft.m_91296_());
        if (!minecraft.f_91066_.m_92176_().m_90612_() || frameZoom <= 0.001F) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();
        float smoothZoom = smooth(frameZoom);
        float opening = Mth.m_14179_(smoothZoom, 0.66F, 1.0F);
        // Fits the 256-pixel texture to the shorter screen side, then shrinks it by opening; with
        // opening 1.0 on 1920x1080, scale is min(7.5, 4.21875) = 4.21875, size 1080, x 420, y 0.
        float scale = Math.min(screenWidth / 256.0F, screenHeight / 256.0F) * opening;
        // Math.max keeps size at least 1 on very small windows.
        int size = Math.max(1, (int) (256.0F * scale));
        int x = (screenWidth - size) / 2;
        int y = (screenHeight - size) / 2;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Shader alpha fades the texture with the smoothed zoom; the colour is reset afterwards so
        // later GUI drawing is unaffected.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, smoothZoom);
        graphics.m_280398_(SPYGLASS_SCOPE, x, y, -90, 0.0F, 0.0F, size, size, size, size);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();

        // Alpha goes in the top byte of a black ARGB colour; smoothZoom 0.15625 gives 39, colour
        // 0x27000000.
        int alpha = (int) (255.0F * smoothZoom);
        int dimColor = alpha << 24;
        // Top band, bottom band and the strips left and right of the texture cover the rest of the
        // screen without overlapping.
        graphics.m_280509_(0, 0, screenWidth, y, dimColor);
        graphics.m_280509_(0, y + size, screenWidth, screenHeight, dimColor);
        graphics.m_280509_(0, y, x, y + size, dimColor);
        graphics.m_280509_(x + size, y, screenWidth, y + size, dimColor);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // A new level object zeroes both values so no zoom carries over between levels.
        if (minecraft.f_91073_ != lastLevel) {
            previousZoom = 0.0F;
            zoom = 0.0F;
            lastLevel = minecraft.f_91073_;
        }

        // previousZoom keeps last tick's value for per-frame blending in frameZoom.
        previousZoom = zoom;
        float target = isScoping(minecraft.f_91074_) ? 1.0F : 0.0F;
        float speed = target > zoom ? ZOOM_IN_SPEED : ZOOM_OUT_SPEED;
        zoom = Mth.m_14179_(speed, zoom, target);
        // Snapping within 0.001 lets zoom settle exactly at 0 or 1, which the 0.001 checks in the
        // render handlers rely on.
        if (Math.abs(target - zoom) < 0.001F) {
            zoom = target;
        }
    }

    private static boolean isScoping(Player player) {
        return player != null
                && player.m_6117_()
                && player.m_21211_().m_150930_(MyMod.LILITH_TELESCOPE.get());
    }

    private static float frameZoom(float partialTick) {
        // partialTick is clamped to 0..1 before blending previousZoom and zoom.
        return Mth.m_14179_(Mth.m_14036_(partialTick, 0.0F, 1.0F), previousZoom, zoom);
    }

    private static float smooth(float value) {
        // Smoothstep 3v²−2v³, flat at both ends: 0.25 maps to 0.15625, 0.5 stays 0.5.
        return value * value * (3.0F - 2.0F * value);
    }
}
