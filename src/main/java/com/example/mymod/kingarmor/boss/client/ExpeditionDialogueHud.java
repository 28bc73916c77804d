/*
 * Shows timed expedition text on the in-game HUD in two independent slots, narration and dialogue,
 * held as static state. show stamps a packet with start and end times and replaces whatever its
 * channel held. The overlay handler then drops expired displays, works out a fade alpha from the
 * packet's fade-in, stay and fade-out, and draws narration high on the screen and dialogue lower,
 * with a speaker name and flag. Text in both slots is wrapped to a width tied to the screen and
 * cut to two lines.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.networking.ExpeditionDialoguePacket;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ExpeditionDialogueHud {
    private static final int BODY_COLOR = -791592;
    private static final int NARRATION_COLOR = -2568000;
    private static final int CROWNLESS_COLOR = -5592673;
    private static final int CAPTAIN_COLOR = -3554130;
    private static final int KING_COLOR = -4746136;
    private static final float BODY_SCALE = 1.15F;
    private static final float SPEAKER_SCALE = 0.78F;

    /**
     * There is at most one display per channel: show replaces the slot, and the render handler
     * nulls it once its end time passes.
     */
    private static Display narration;
    private static Display dialogue;

    private ExpeditionDialogueHud() {
    }

    public static void show(ExpeditionDialoguePacket packet) {
        long now = Util.m_137550_();
        // Durations are in ticks; one tick is 50 ms.
        Display display = new Display(packet, now, now + Math.max(1L, packet.fadeIn() + packet.stay()
                + packet.fadeOut()) * 50L);
        // Any channel other than narration goes into the dialogue slot.
        if (packet.channel() == ExpeditionDialoguePacket.Channel.NARRATION) {
            narration = display;
        } else {
            dialogue = display;
        }
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // Only the post event for the player health overlay draws; events for other overlays do
        // nothing here.
        if (event.getOverlay() != VanillaGuiOverlay.PLAYER_HEALTH.type()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // If either client reference is null, both displays are discarded, so stale lines cannot
        // reappear later.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            narration = null;
            dialogue = null;
            return;
        }
        // While this option flag is set nothing is drawn, but the end times keep running and
        // expired displays are dropped on the next draw.
        if (minecraft.f_91066_.f_92062_) return;

        long now = Util.m_137550_();
        narration = keepActive(narration, now);
        dialogue = keepActive(dialogue, now);
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        GuiGraphics graphics = event.getGuiGraphics();
        if (narration != null) {
            renderNarration(graphics, minecraft.f_91062_, narration, width, height, now);
        }
        if (dialogue != null) {
            renderDialogue(graphics, minecraft.f_91062_, dialogue, width, height, now);
        }
    }

    private static Display keepActive(Display display, long now) {
        return display == null || now >= display.endMillis() ? null : display;
    }

    private static void renderNarration(GuiGraphics graphics, Font font, Display display, int screenWidth,
            int screenHeight, long now) {
        int alpha = alpha(display, now);
        if (alpha <= 0) return;

        List<FormattedCharSequence> lines = limitedLines(font, display.packet().text(),
                maxTextWidth(screenWidth), 2);
        int y = Math.max(42, Mth.m_14143_(screenHeight * 0.30F));
        for (FormattedCharSequence line : lines) {
            drawCentered(graphics, font, line, screenWidth / 2, y, withAlpha(NARRATION_COLOR, alpha), 1.0F);
            y += 11;
        }
    }

    private static void renderDialogue(GuiGraphics graphics, Font font, Display display, int screenWidth,
            int screenHeight, long now) {
        int alpha = alpha(display, now);
        if (alpha <= 0) return;

        ExpeditionDialoguePacket.Speaker speaker = display.packet().speaker();
        int centerX = screenWidth / 2;
        // The dialogue body sits at 66% of height, kept between 84 and 52 above the bottom; 240
        // gives 158. The speaker line goes 16 pixels above it.
        int bodyY = Math.min(screenHeight - 52, Math.max(84,
                Mth.m_14143_(screenHeight * 0.66F)));
        if (speaker != ExpeditionDialoguePacket.Speaker.NONE) {
            Component name = speakerName(speaker);
            int nameWidth = Mth.m_14167_(font.m_92852_(name) * SPEAKER_SCALE);
            // The new king's name has no flag. Other speakers get an 11-pixel flag, and the name
            // and flag are centred together.
            int iconWidth = speaker == ExpeditionDialoguePacket.Speaker.NEW_KING ? 0 : 11;
            int startX = centerX - (nameWidth + iconWidth) / 2;
            if (iconWidth > 0) {
                renderFlagIcon(graphics, startX, bodyY - 17, withAlpha(speakerColor(speaker), alpha));
                startX += iconWidth;
            }
            drawScaled(graphics, font, name, startX, bodyY - 16, withAlpha(speakerColor(speaker), alpha), SPEAKER_SCALE);
        }

        // The wrap width is divided by BODY_SCALE so the scaled lines still fit: 256 / 1.15 wraps
        // at 222.
        int wrapWidth = Mth.m_14143_(maxTextWidth(screenWidth) / BODY_SCALE);
        List<FormattedCharSequence> lines = limitedLines(font, display.packet().text(), wrapWidth, 2);
        int lineY = bodyY;
        for (FormattedCharSequence line : lines) {
            drawCentered(graphics, font, line, centerX, lineY, withAlpha(BODY_COLOR, alpha), BODY_SCALE);
            lineY += 13;
        }
    }

    private static List<FormattedCharSequence> limitedLines(Font font, Component text, int width, int maximum) {
        List<FormattedCharSequence> lines = font.m_92923_(text, width);
        return lines.size() <= maximum ? lines : lines.subList(0, maximum);
    }

    private static int maxTextWidth(int screenWidth) {
        // 60% of screen width, no wider than the width minus 24 and no narrower than 120: a
        // 427-wide screen gives 256.
        return Math.max(120, Math.min(screenWidth - 24, Mth.m_14143_(screenWidth * 0.60F)));
    }

    private static int alpha(Display display, long now) {
        ExpeditionDialoguePacket packet = display.packet();
        long elapsed = now - display.startMillis();
        long fadeIn = (long) packet.fadeIn() * 50L;
        long stayEnd = fadeIn + (long) packet.stay() * 50L;
        long fadeOut = (long) packet.fadeOut() * 50L;
        float fraction;
        // A zero fade-in goes straight to full opacity without dividing by zero. A 500 ms fade-in
        // with 250 ms elapsed gives 0.5, so alpha 127.
        if (fadeIn > 0L && elapsed < fadeIn) {
            fraction = (float) elapsed / (float) fadeIn;
        } else if (elapsed < stayEnd) {
            fraction = 1.0F;
        } else if (fadeOut > 0L) {
            fraction = 1.0F - (float) (elapsed - stayEnd) / (float) fadeOut;
        } else {
            // With no fade-out the text stays opaque until keepActive drops it.
            fraction = 1.0F;
        }
        return Mth.m_14045_(Mth.m_14143_(fraction * 255.0F), 0, 255);
    }

    private static Component speakerName(ExpeditionDialoguePacket.Speaker speaker) {
        return switch (speaker) {
            case CROWNLESS_EXPEDITION -> Component.m_237115_("message.fantasyweapons.expedition.speaker.crownless");
            case WHITE_BANNER_CAPTAIN -> Component.m_237115_("message.fantasyweapons.expedition.speaker.captain");
            case NEW_KING -> Component.m_237115_("message.fantasyweapons.expedition.speaker.king");
            // renderDialogue skips NONE, so this case is not reached from there; it keeps the
            // switch covering every speaker.
            case NONE -> Component.m_237115_("");
        };
    }

    private static int speakerColor(ExpeditionDialoguePacket.Speaker speaker) {
        return switch (speaker) {
            case CROWNLESS_EXPEDITION -> CROWNLESS_COLOR;
            case WHITE_BANNER_CAPTAIN -> CAPTAIN_COLOR;
            case NEW_KING -> KING_COLOR;
            case NONE -> CROWNLESS_COLOR;
        };
    }

    private static void renderFlagIcon(GuiGraphics graphics, int x, int y, int color) {
        // The pole and shade colours take the alpha byte of the passed colour, so the whole flag
        // fades together.
        int pole = withAlpha(-9608621, color >>> 24);
        graphics.m_280509_(x, y, x + 1, y + 9, pole);
        graphics.m_280509_(x + 1, y, x + 8, y + 1, color);
        graphics.m_280509_(x + 1, y + 1, x + 7, y + 5, color);
        graphics.m_280509_(x + 1, y + 5, x + 5, y + 6, color);
        graphics.m_280509_(x + 7, y + 1, x + 8, y + 4, withAlpha(-11909824, color >>> 24));
    }

    private static void drawCentered(GuiGraphics graphics, Font font, FormattedCharSequence text, int centerX,
            int y, int color, float scale) {
        // The width is measured unscaled and then multiplied by scale, so shifting left by half of
        // it centres the drawn line. Text is then drawn at the origin of the moved, scaled pose.
        float width = font.m_92724_(text) * scale;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX - width / 2.0F, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280649_(font, text, 0, 0, color, true);
        graphics.m_280168_().m_85849_();
    }

    private static void drawScaled(GuiGraphics graphics, Font font, Component text, int x, int y,
            int color, float scale) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(font, text, 0, 0, color, true);
        graphics.m_280168_().m_85849_();
    }

    private static int withAlpha(int color, int alpha) {
        // Keeps the low 24 colour bits and puts the clamped alpha in the top byte; alpha 128 puts
        // 0x80 there.
        return (color & 0x00FFFFFF) | (Mth.m_14045_(alpha, 0, 255) << 24);
    }

    private record Display(ExpeditionDialoguePacket packet, long startMillis, long endMillis) {
    }
}
