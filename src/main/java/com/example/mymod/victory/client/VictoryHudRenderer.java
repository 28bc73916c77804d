/*
 * Draws a fire-themed charge meter near the hotbar whenever the item returned by player.m_21205_
 * is MyMod.VICTORY. onRenderGui reads the charge from VictoryResourceHelper and turns it into a
 * progress fraction and a ready flag. It also computes one sine pulse. It then calls drawFrame,
 * drawEmblem and drawSegments in that order, so later parts lie over earlier ones, and adds the
 * text label last. blendColor supplies the pulsing colors used once the meter is full.
 */
package com.example.mymod.victory.client;

import com.example.mymod.MyMod;
import com.example.mymod.victory.VictoryResourceHelper;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryHudRenderer {
    /**
     * The segment row fits this width exactly: it starts 34 pixels in and spans 10 × 9 + 9 × 2 =
     * 108 pixels, so it ends at 34 + 108 = 142.
     */
    private static final int METER_WIDTH = 142;
    private static final int METER_HEIGHT = 14;
    private static final int SEGMENT_COUNT = 10;
    private static final int SEGMENT_WIDTH = 9;
    private static final int SEGMENT_GAP = 2;

    private VictoryHudRenderer() {
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
        // Only the post event of the hotbar overlay passes, so the meter is drawn once per frame
        // rather than once for every overlay.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        if (player == null) {
            return;
        }

        ItemStack heldItem = player.m_21205_();
        // Nothing is drawn unless the held stack is the Victory item, so every value below comes
        // from that stack.
        if (!heldItem.m_150930_(MyMod.VICTORY.get())) {
            return;
        }

        GuiGraphics guiGraphics = event.getGuiGraphics();
        int centerX = minecraft.m_91268_().m_85445_() / 2;
        int bottomY = minecraft.m_91268_().m_85446_();
        // Centers the meter horizontally; for a centerX of 240, meterX is 240 − 71 = 169.
        int meterX = centerX - (METER_WIDTH / 2);
        int meterY = bottomY / 2 + 24;
        int halfPoints = VictoryResourceHelper.getHalfPoints(heldItem);
        // 200 half points map to progress 1.0, so 110 gives 0.55. The value is not clamped here:
        // drawSegments clamps it per segment, and drawEmblem's flame height grows with it.
        float progress = halfPoints / 200.0F;
        boolean ultimateReady = VictoryResourceHelper.isFull(heldItem);
        // pulse swings between 0 and 1 with player.f_19797_. It is computed once and passed to
        // every draw step so all parts pulse in step.
        float pulse = 0.5F + 0.5F * (float) Math.sin((player.f_19797_ + 0.5F) * 0.18F);

        // Blending stays on for the whole meter, since most colors below have alpha under 0xFF,
        // and it is switched off only after the label.
        RenderSystem.enableBlend();
        drawFrame(guiGraphics, meterX, meterY, ultimateReady, pulse);
        // The emblem is centered 17 pixels in, inside the 34-pixel strip left free before the
        // first segment.
        drawEmblem(guiGraphics, meterX + 17, meterY + 10, progress, ultimateReady, pulse, player.f_19797_);
        drawSegments(guiGraphics, meterX + 34, meterY + 6, progress, ultimateReady, pulse, player.f_19797_);

        // When ready, the label moves up to 35% of the way toward the deeper gold as pulse rises;
        // otherwise it keeps a fixed color.
        int labelColor = ultimateReady ? blendColor(0xFFFFF3BF, 0xFFFFB52E, pulse * 0.35F) : 0xFFFFD98B;
        guiGraphics.m_280653_(
            minecraft.f_91062_,
            Component.m_237110_(
                "hud.fantasyweapons.victory",
                VictoryResourceHelper.getDisplayValue(heldItem),
                100
            ),
            centerX,
            meterY - 12,
            labelColor
        );
        RenderSystem.disableBlend();
    }

    private static void drawFrame(GuiGraphics guiGraphics, int meterX, int meterY, boolean ultimateReady, float pulse) {
        int right = meterX + METER_WIDTH;
        int bottom = meterY + METER_HEIGHT;
        // Accent color used by the frame body; its alpha is replaced two steps later.
        int accentColor = ultimateReady ? blendColor(0xFF8F4C17, 0xFFFFD96A, pulse * 0.45F) : 0xFF70401E;

        guiGraphics.m_280509_(meterX - 2, meterY - 1, right + 2, bottom + 1, 0x66120B0B);
        // Keeps the accent's RGB but forces alpha 0xA0, so even the pulsing accent has a fixed
        // translucency.
        guiGraphics.m_280509_(meterX, meterY, right, bottom, (accentColor & 0x00FFFFFF) | 0xA0000000);
        guiGraphics.m_280509_(meterX + 1, meterY + 1, right - 1, bottom - 1, 0x78271411);

        int trimColor = ultimateReady ? blendColor(0xFFE7A832, 0xFFFFF0A4, pulse * 0.38F) : 0xFFB8782E;
        guiGraphics.m_280509_(meterX + 4, meterY - 1, right - 4, meterY, trimColor);
        guiGraphics.m_280509_(meterX + 4, bottom, right - 4, bottom + 1, 0x9A6F3C1B);
        guiGraphics.m_280509_(meterX - 1, meterY + 3, meterX, bottom - 3, trimColor);
        guiGraphics.m_280509_(right, meterY + 3, right + 1, bottom - 3, trimColor);
        guiGraphics.m_280509_(meterX + 1, meterY + 1, meterX + 3, meterY + 2, 0x995C321B);
        guiGraphics.m_280509_(right - 3, meterY + 1, right - 1, meterY + 2, 0x995C321B);
        guiGraphics.m_280509_(meterX + 1, bottom - 2, meterX + 3, bottom - 1, 0x995C321B);
        guiGraphics.m_280509_(right - 3, bottom - 2, right - 1, bottom - 1, 0x995C321B);

        // The pulsing outline around the whole frame appears only when the meter is full.
        if (ultimateReady) {
            guiGraphics.m_280637_(meterX - 2, meterY - 1, METER_WIDTH + 4, METER_HEIGHT + 2, blendColor(0xB0B76B1B, 0xFFFFF1A8, pulse * 0.55F));
        }
    }

    private static void drawSegments(GuiGraphics guiGraphics, int left, int top, float progress, boolean ultimateReady, float pulse, int ticks) {
        // Progress 0.55 gives 5.5 active segments: segments 0–4 get fill 1, segment 5 gets fill
        // 0.5, and the rest get 0.
        float activeSegments = progress * SEGMENT_COUNT;
        for (int index = 0; index < SEGMENT_COUNT; index++) {
            int segmentLeft = left + index * (SEGMENT_WIDTH + SEGMENT_GAP);
            int segmentRight = segmentLeft + SEGMENT_WIDTH;
            // Clamped so segments past the progress read 0 and earlier ones never exceed 1, even
            // if progress is above 1.
            float fill = Math.max(0.0F, Math.min(1.0F, activeSegments - index));
            guiGraphics.m_280509_(segmentLeft, top + 2, segmentRight, top + 9, 0x723B1D18);
            guiGraphics.m_280509_(segmentLeft, top + 9, segmentRight, top + 10, 0x6221120F);

            // Empty segments keep only their dark background and base line.
            if (fill <= 0.0F) {
                continue;
            }

            // Sets a minimum of 2 pixels so a tiny charge stays visible; fill 0.5 gives round(4.5)
            // = 5.
            int fillHeight = Math.max(2, Math.round(9 * fill));
            int fillBottom = top + 10;
            int fillTop = fillBottom - fillHeight;
            int fillColor = ultimateReady ? blendColor(0xFFFFB52A, 0xFFFFF0A0, pulse * 0.25F) : 0xFFE08A21;
            int coreColor = ultimateReady ? 0xFFFFF4B2 : 0xFFFFC95B;
            guiGraphics.m_280024_(segmentLeft + 1, fillTop, segmentRight - 1, fillBottom, coreColor, fillColor);
            // The cap takes the bright core color only when the segment is at least 82% full.
            guiGraphics.m_280509_(segmentLeft + 2, fillTop - 1, segmentRight - 2, fillTop + 1, fill >= 0.82F ? coreColor : 0xFF9A4B19);

            // Offsetting the phase by index × 3 makes neighbouring segments flicker out of step.
            float flicker = 0.5F + 0.5F * (float) Math.sin((ticks + index * 3) * 0.26F);
            if (fill > 0.18F) {
                // Flame tongues are 1 to 3 pixels tall and appear only when a segment is more than
                // 18% full.
                int flameHeight = 1 + Math.round(flicker * 2.0F);
                guiGraphics.m_280509_(segmentLeft + 3, fillTop - flameHeight, segmentRight - 3, fillTop + 1, ultimateReady ? blendColor(0xFFEFA02B, 0xFFFFF4C4, flicker * 0.45F) : 0xFFB9581A);
            }
        }
    }

    private static void drawEmblem(GuiGraphics guiGraphics, int centerX, int centerY, float progress, boolean ultimateReady, float pulse, int ticks) {
        int trimColor = ultimateReady ? blendColor(0xFFE7A832, 0xFFFFF0A4, pulse * 0.5F) : 0xFFB8782E;
        int coreColor = ultimateReady ? 0xFF9D5416 : 0xFF6A3518;
        guiGraphics.m_280509_(centerX - 8, centerY - 7, centerX + 8, centerY + 7, 0x8A1C100E);
        guiGraphics.m_280637_(centerX - 8, centerY - 7, 16, 14, trimColor);
        guiGraphics.m_280509_(centerX - 5, centerY - 6, centerX + 5, centerY + 6, coreColor);

        int flameBottom = centerY + 5;
        // Grows from 2 pixels at progress 0 to 9 at progress 1.
        int flameHeight = 2 + Math.round(progress * 7.0F);
        float flicker = 0.5F + 0.5F * (float) Math.sin((ticks + 1.0F) * 0.24F);
        int flameTop = flameBottom - flameHeight;
        guiGraphics.m_280509_(centerX - 3, flameTop + 2, centerX + 4, flameBottom, ultimateReady ? 0xFFFFB52A : 0xFFD9771D);
        guiGraphics.m_280509_(centerX - 1, flameTop, centerX + 2, flameBottom - 2, ultimateReady ? blendColor(0xFFFFC43D, 0xFFFFF1A5, flicker * 0.4F) : 0xFFE89428);
        // The side licks need flameHeight above 4, which means round(progress × 7) ≥ 3, that is,
        // progress of about 0.36 or more.
        if (flameHeight > 4) {
            guiGraphics.m_280509_(centerX + 2, flameTop + 2, centerX + 4, flameTop + 5, 0xFFFFD15C);
            guiGraphics.m_280509_(centerX - 4, flameTop + 4, centerX - 2, flameTop + 7, 0xFFC65D18);
        }
        guiGraphics.m_280509_(centerX, flameBottom - 5, centerX + 1, flameBottom - 2, 0xFFFFF4C4);

        if (ultimateReady) {
            // ray is 1 or 2, so the three gold rays lengthen by a pixel at the peak of each pulse.
            int ray = 1 + Math.round(pulse);
            guiGraphics.m_280509_(centerX, centerY - 9 - ray, centerX + 1, centerY - 7, trimColor);
            guiGraphics.m_280509_(centerX - 10 - ray, centerY, centerX - 8, centerY + 1, trimColor);
            guiGraphics.m_280509_(centerX + 8, centerY, centerX + 10 + ray, centerY + 1, trimColor);
        }
    }

    /**
     * Only the RGB channels are interpolated; the result always keeps from's alpha, and progress
     * is clamped to 0..1.
     */
    private static int blendColor(int from, int to, float progress) {
        float clamped = Math.max(0.0F, Math.min(1.0F, progress));
        int alpha = (from >>> 24) & 0xFF;
        int red = lerpChannel((from >>> 16) & 0xFF, (to >>> 16) & 0xFF, clamped);
        int green = lerpChannel((from >>> 8) & 0xFF, (to >>> 8) & 0xFF, clamped);
        int blue = lerpChannel(from & 0xFF, to & 0xFF, clamped);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    private static int lerpChannel(int from, int to, float progress) {
        // Rounded linear step; from 143 to 255 at 0.5 gives 143 + 56 = 199.
        return Math.round(from + (to - from) * progress);
    }
}
