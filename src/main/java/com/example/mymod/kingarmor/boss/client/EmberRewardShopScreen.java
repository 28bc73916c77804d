/*
 * Shows a reward shop built from a server snapshot: a centred panel with a header badge holding
 * the seal count, a scrollable two-column grid of offer cards chosen by the snapshot's shopkeeper,
 * and a footer. Drawing, clicking and wheel scrolling each recompute the same layout from the
 * screen size and the shared scrollRow, so their formulas must stay in step. A left click on a
 * fully visible, unclaimed card sends one purchase packet with the offer id. applySnapshot swaps
 * in newer data, which the next draw and click read.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.EmberRewardOffer;
import com.example.mymod.networking.EmberRewardPurchasePacket;
import com.example.mymod.networking.EmberRewardShopSnapshotPacket;
import com.example.mymod.networking.ModMessages;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class EmberRewardShopScreen extends Screen {
    private static final int PANEL_WIDTH = 554;
    private static final int PANEL_HEIGHT = 326;
    private static final int HEADER_HEIGHT = 50;
    private static final int CARD_WIDTH = 250;
    private static final int CARD_HEIGHT = 44;
    private static final int GOLD = -2512306;
    private static final int TEXT = -1449775;
    private static final int MUTED = -6318968;
    private static final int RED = -4700097;
    /**
     * Vertical step between card rows: a 44-pixel card plus a 6-pixel gap. Scrolling, visible row
     * counts and click targets all move by this amount.
     */
    private static final int ROW_PITCH = 50;

    /**
     * Replaced whole by applySnapshot; every seal count, unavailable set and shopkeeper read while
     * drawing or clicking comes from whichever snapshot is current.
     */
    private EmberRewardShopSnapshotPacket snapshot;
    /**
     * Index of the first card row shown. Each draw clamps it between zero and maximumScroll, and
     * so does the wheel handler.
     */
    private int scrollRow;

    public EmberRewardShopScreen(EmberRewardShopSnapshotPacket snapshot) {
        super(Component.m_237115_("gui.fantasyweapons.ember_reward.title"));
        this.snapshot = snapshot;
    }

    /**
     * Swapping the snapshot leaves scrollRow as it is; the next draw clamps it if the new
     * shopkeeper has fewer rows.
     */
    public void applySnapshot(EmberRewardShopSnapshotPacket updated) {
        this.snapshot = updated;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int panelHeight = this.panelHeight();
        int left = (this.f_96543_ - PANEL_WIDTH) / 2;
        int top = (this.f_96544_ - panelHeight) / 2;
        graphics.m_280509_(left, top, left + PANEL_WIDTH, top + panelHeight, -233368812);
        graphics.m_280637_(left, top, PANEL_WIDTH, panelHeight, -7390159);
        graphics.m_280637_(left + 3, top + 3, PANEL_WIDTH - 6, panelHeight - 6, -11847886);

        this.renderHeader(graphics, left, top);
        List<EmberRewardOffer> offers = this.visibleOffers();
        // Clamping before the cards are placed keeps scrollRow valid after a resize or a smaller
        // offer list.
        this.clampScroll(offers, panelHeight);
        int listTop = top + HEADER_HEIGHT + 10;
        // The list area runs from 10 pixels under the header to 31 above the panel bottom, leaving
        // room for the footer. The click and wheel handlers recompute these same bounds.
        int listBottom = top + panelHeight - 31;
        graphics.m_280588_(left + 10, listTop, left + PANEL_WIDTH - 10, listBottom);
        // Offers are laid out in two columns; only rows overlapping the list area are drawn.
        for (int index = 0; index < offers.size(); index++) {
            int column = index % 2;
            int row = index / 2;
            // Columns are 264 apart and cards are 250 wide, leaving a 14-pixel gap. Index 3 lands
            // in column 1, row 1, so with scrollRow 1 it is drawn at listTop + 4.
            int x = left + 20 + column * 264;
            int y = listTop + 4 + (row - this.scrollRow) * ROW_PITCH;
            // Cards that only partly overlap the list area are still drawn here, while clicks need
            // the whole card inside.
            if (y + CARD_HEIGHT > listTop && y < listBottom) {
                this.renderOffer(graphics, mouseX, mouseY, x, y, offers.get(index));
            }
        }
        graphics.m_280618_();
        this.renderScrollBar(graphics, left, listTop, listBottom, offers, visibleRows(panelHeight));
        graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.ember_reward.footer"),
                left + PANEL_WIDTH / 2, top + panelHeight - 18, MUTED);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void renderHeader(GuiGraphics graphics, int left, int top) {
        graphics.m_280509_(left + 1, top + 1, left + PANEL_WIDTH - 1, top + HEADER_HEIGHT, -14018537);
        graphics.m_280509_(left + 16, top + HEADER_HEIGHT - 3, left + PANEL_WIDTH - 16, top + HEADER_HEIGHT - 1, -4765391);
        graphics.m_280614_(this.f_96547_, this.f_96539_, left + 18, top + 11, -928877, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.ember_reward.subtitle"),
                left + 18, top + 28, MUTED, false);
        int badgeRight = left + PANEL_WIDTH - 18;
        int badgeLeft = badgeRight - 96;
        graphics.m_280509_(badgeLeft, top + 10, badgeRight, top + 39, -15264746);
        graphics.m_280637_(badgeLeft, top + 10, 96, 29, -8890570);
        graphics.m_280480_(new ItemStack(MyMod.EMBER_THRONE_SEAL.get()), badgeLeft + 8, top + 16);
        // A negative seal count shows as 0. The number is right-aligned 10 pixels inside the
        // 96-wide badge.
        String count = Integer.toString(Math.max(0, this.snapshot.sealCount()));
        graphics.m_280056_(this.f_96547_, count, badgeRight - this.f_96547_.m_92895_(count) - 10, top + 20, -796278, false);
    }

    private void renderOffer(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, EmberRewardOffer offer) {
        boolean unavailable = this.snapshot.unavailableOffers().contains(offer.id());
        // Affordability only picks the cost colour; the click handler tests the unavailable set,
        // not the seal count.
        boolean affordable = this.snapshot.sealCount() >= offer.cost();
        boolean hovered = inside(mouseX, mouseY, x, y, CARD_WIDTH, CARD_HEIGHT);
        // Unavailable wins over hover, so a claimed card keeps its dim look under the cursor.
        int background = unavailable ? -14935525 : hovered ? -13097177 : -14147294;
        graphics.m_280509_(x, y, x + CARD_WIDTH, y + CARD_HEIGHT, background);
        graphics.m_280637_(x, y, CARD_WIDTH, CARD_HEIGHT, unavailable ? -12304836 : hovered ? -4691394 : -10334139);
        graphics.m_280480_(new ItemStack(offer.icon()), x + 9, y + 14);
        graphics.m_280614_(this.f_96547_, Component.m_237115_(offer.titleKey()), x + 34, y + 7,
                unavailable ? MUTED : TEXT, false);
        // The description wraps at 154 pixels and at most two lines are drawn, 9 pixels apart; any
        // further lines are dropped.
        List<FormattedCharSequence> description = this.f_96547_.m_92923_(Component.m_237115_(offer.descriptionKey()), 154);
        for (int line = 0; line < Math.min(2, description.size()); line++) {
            graphics.m_280649_(this.f_96547_, description.get(line), x + 34, y + 22 + line * 9, MUTED, false);
        }
        // Claimed cards show a claimed label instead of the price. Otherwise the cost is passed as
        // the argument of the cost translation.
        Component cost = unavailable
                ? Component.m_237115_("gui.fantasyweapons.ember_reward.claimed")
                : Component.m_237110_("gui.fantasyweapons.ember_reward.cost", offer.cost());
        int costColor = unavailable ? MUTED : affordable ? GOLD : RED;
        graphics.m_280614_(this.f_96547_, cost, x + CARD_WIDTH - this.f_96547_.m_92852_(cost) - 10, y + 17, costColor, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int left = (this.f_96543_ - PANEL_WIDTH) / 2;
            int panelHeight = this.panelHeight();
            int top = (this.f_96544_ - panelHeight) / 2;
            List<EmberRewardOffer> offers = this.visibleOffers();
            // This repeats the draw loop's position formula: HEADER_HEIGHT + 14 equals listTop +
            // 4, so hit areas match the drawn cards only while both stay aligned.
            for (int index = 0; index < offers.size(); index++) {
                int x = left + 20 + (index % 2) * 264;
                int y = top + HEADER_HEIGHT + 14 + ((index / 2) - this.scrollRow) * ROW_PITCH;
                int listTop = top + HEADER_HEIGHT + 10;
                int listBottom = top + panelHeight - 31;
                EmberRewardOffer offer = offers.get(index);
                // Only fully visible, still available cards can be bought.
                if (y >= listTop && y + CARD_HEIGHT <= listBottom && inside(mouseX, mouseY, x, y, CARD_WIDTH, CARD_HEIGHT)
                        && !this.snapshot.unavailableOffers().contains(offer.id())) {
                    // Returning on the first match means one click sends at most one packet. The
                    // card's look changes only when a new snapshot is applied.
                    ModMessages.sendToServer(new EmberRewardPurchasePacket(offer.id()));
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int left = (this.f_96543_ - PANEL_WIDTH) / 2;
        int panelHeight = this.panelHeight();
        int top = (this.f_96544_ - panelHeight) / 2;
        int listTop = top + HEADER_HEIGHT + 10;
        int listBottom = top + panelHeight - 31;
        if (!inside(mouseX, mouseY, left + 10, listTop, PANEL_WIDTH - 20, listBottom - listTop)) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        int previous = this.scrollRow;
        // Each wheel event moves exactly one row, whatever its size: a negative delta moves down,
        // a positive one up, clamped to 0..maximumScroll.
        this.scrollRow = Mth.m_14045_(this.scrollRow + (delta < 0.0 ? 1 : -1), 0,
                maximumScroll(this.visibleOffers(), panelHeight));
        // The event counts as handled only when the row actually moved; at either end it falls
        // back to the base screen.
        return previous != this.scrollRow || super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Each known shopkeeper id selects a fixed list, and its order sets grid positions. Any other
     * id shows every offer value.
     */
    private List<EmberRewardOffer> visibleOffers() {
        return switch (this.snapshot.shopkeeper()) {
            case "jinjun" -> List.of(EmberRewardOffer.BLAZING_SUN, EmberRewardOffer.JINJUN_BANNER);
            case "yueshen" -> List.of(EmberRewardOffer.MOON_RITE, EmberRewardOffer.YUESHEN_BANNER);
            case "huguan" -> List.of(EmberRewardOffer.SPIRIT_FOX, EmberRewardOffer.HUGUAN_BANNER);
            case "king" -> List.of(
                    EmberRewardOffer.TEMPERED_STEEL,
                    EmberRewardOffer.ARMY_STANDARD,
                    EmberRewardOffer.LONE_KING_PROOF,
                    EmberRewardOffer.KING_SLAYER_TITLE,
                    EmberRewardOffer.BANNER_APPEARANCE,
                    EmberRewardOffer.VICTORY);
            default -> List.of(EmberRewardOffer.values());
        };
    }

    private void clampScroll(List<EmberRewardOffer> offers, int panelHeight) {
        this.scrollRow = Mth.m_14045_(this.scrollRow, 0, maximumScroll(offers, panelHeight));
    }

    private static int maximumScroll(List<EmberRewardOffer> offers, int panelHeight) {
        // An odd count rounds up: six offers give 3 rows. With 2 visible rows the maximum scroll
        // is 1, and it is zero when everything fits.
        int rows = (offers.size() + 1) / 2;
        return Math.max(0, rows - visibleRows(panelHeight));
    }

    private void renderScrollBar(GuiGraphics graphics, int left, int listTop, int listBottom,
            List<EmberRewardOffer> offers, int visibleRows) {
        // Same calculation as maximumScroll; nothing is drawn when the list fits.
        int maximum = Math.max(0, (offers.size() + 1) / 2 - visibleRows);
        if (maximum <= 0) return;
        int x = left + PANEL_WIDTH - 8;
        int height = listBottom - listTop;
        graphics.m_280509_(x, listTop, x + 2, listBottom, -13555929);
        // The thumb's share of the track is the visible share of all rows, at least 18 pixels. A
        // 129-pixel track with 2 visible rows and maximum 1 gives 86, leaving 43 of travel, so
        // scrollRow 1 puts the thumb at listTop + 43.
        int thumbHeight = Math.max(18, height * visibleRows / (visibleRows + maximum));
        int travel = height - thumbHeight;
        int thumbTop = listTop + Math.round(travel * (this.scrollRow / (float) maximum));
        graphics.m_280509_(x - 1, thumbTop, x + 3, thumbTop + thumbHeight, -2973106);
    }

    private int panelHeight() {
        // Screen height minus 20, kept between 190 and 326: a 240-high screen gives 220.
        return Math.min(PANEL_HEIGHT, Math.max(190, this.f_96544_ - 20));
    }

    private static int visibleRows(int panelHeight) {
        // Subtracts the header and the list's 10-pixel top and 31-pixel bottom margins. A panel
        // height of 220 gives 129 / 50 = 2 rows, and at least one row is reported even if none
        // fits.
        int listHeight = panelHeight - HEADER_HEIGHT - 41;
        return Math.max(1, listHeight / ROW_PITCH);
    }
}
