/*
 * Draws a stasis shield bar, with an item icon, just above the left end of the hotbar after the
 * hotbar overlay renders. It reads client values from ClientStasisData: current stasis, maximum
 * stasis and a broken-timer tick count. Nothing is drawn unless the local player is alive, wears
 * at least one stasis piece and the maximum is positive. While the broken timer runs, the bar
 * shows a countdown. Otherwise it fills in proportion to current over maximum, with a colour
 * chosen by that ratio and a numeric label.
 */
package com.example.mymod.stasisarmor;

import com.example.mymod.client.ClientStasisData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class StasisHudRenderer {

    /**
     * Built once and reused for every frame's icon draw.
     */
    private static final ItemStack ICON_ITEM = new ItemStack(Items.f_220224_);

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // The event fires for each overlay; filtering on the hotbar makes the bar draw once per
        // frame, layered after the hotbar.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null || !player.m_6084_())
            return;
        if (StasisArmorHandler.getStasisArmorCount(player) == 0)
            return;
        float maxShield = ClientStasisData.getMaxStasis();
        // Guards the ratio division below, since a zero maximum would give an infinite or NaN fill
        // width.
        if (maxShield <= 0)
            return;
        float currentShield = ClientStasisData.getCurrentStasis();
        int brokenTimer = ClientStasisData.getBrokenTimerTicks();
        GuiGraphics guiGraphics = event.getGuiGraphics();
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();
        int barWidth = 80;
        int barHeight = 8;
        // Anchors the bar 91 left of centre and 63 above the bottom; on a 480x270 screen this
        // gives x = 149 and y = 207.
        int x = screenWidth / 2 - 91;
        int y = screenHeight - 49 - 14;
        guiGraphics.m_280168_().m_85836_();
        // The icon's offset (x - 12, y - 4) and its 0.8 scale apply only between this pair of
        // stack calls, so the bar and text that follow are not affected.
        guiGraphics.m_280168_().m_252880_(x - 12, y - 4, 0.0F);
        guiGraphics.m_280168_().m_85841_(0.8F, 0.8F, 1.0F);
        guiGraphics.m_280480_(ICON_ITEM, 0, 0);
        guiGraphics.m_280168_().m_85849_();
        // The background is filled first, so either the broken overlay or the partial fill is
        // drawn on top of it.
        guiGraphics.m_280509_(x, y, x + barWidth, y + barHeight, -2011028958);
        if (brokenTimer > 0) {
            guiGraphics.m_280509_(x, y, x + barWidth, y + barHeight, -1437248171);
            // Ticks are converted at 20 per second, so 50 remaining ticks display as 2.5s with one
            // decimal.
            float secondsLeft = brokenTimer / 20.0f;
            String text = String.format("\u91cd\u5851\u4e2d... %.1fs", secondsLeft);
            int textWidth = mc.f_91062_.m_92895_(text);
            guiGraphics.m_280168_().m_85836_();
            // Centres the 0.7-scaled text: a 30-pixel-wide string scales to 21, so it starts (80 -
            // 21) / 2 = 29.5 right of x, and the 1.5 drop keeps it inside the 8-pixel bar.
            guiGraphics.m_280168_().m_252880_(x + ((float) barWidth - (float) textWidth * 0.7f) / 2.0f, (float) y + 1.5f, 0.0F);
            guiGraphics.m_280168_().m_85841_(0.7f, 0.7f, 1.0f);
            guiGraphics.m_280056_(mc.f_91062_, text, 0, 0, 16733525, true);
            guiGraphics.m_280168_().m_85849_();
        } else {
            // For 35 of 50 the ratio is 0.7, giving a 56-pixel fill and the first colour;
            // thresholds are checked from highest down, so each ratio picks exactly one band.
            float ratio = currentShield / maxShield;
            int fillWidth = (int) ((float) barWidth * ratio);
            int color;
            if (ratio >= 0.7f) {
                color = -587137025;
            } else if (ratio >= 0.4f) {
                color = -570435840;
            } else if (ratio >= 0.2f) {
                color = -570448640;
            } else {
                long time = player.m_9236_().m_46467_();
                // Below 0.2 the colour alternates in blocks of five of the value from m_46467_,
                // which makes the bar blink.
                color = (time % 10 < 5) ? -570490880 : -578289664;
            }
            // Skips the fill when truncation yields zero width, for example any ratio under 1/80.
            if (fillWidth > 0) {
                guiGraphics.m_280509_(x, y, x + fillWidth, y + barHeight, color);
            }
            // Values are truncated rather than rounded, so 49.9 of 50 reads 49/50.
            String text = (int) currentShield + "/" + (int) maxShield;
            int textWidth = mc.f_91062_.m_92895_(text);
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(x + ((float) barWidth - (float) textWidth * 0.7f) / 2.0f, (float) y + 1.5f, 0.0F);
            guiGraphics.m_280168_().m_85841_(0.7f, 0.7f, 1.0f);
            guiGraphics.m_280056_(mc.f_91062_, text, 0, 0, 16777215, true);
            guiGraphics.m_280168_().m_85849_();
        }
    }

}
