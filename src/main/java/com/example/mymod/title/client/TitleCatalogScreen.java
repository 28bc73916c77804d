/*
 * Shows a client-side title catalogue built from a `TitleCatalogPacket` snapshot: a clipped,
 * scrollable list of entries, a detail panel for the focused entry, and three action buttons that
 * send `TitleActionPacket`s to the server. The constructor or `applySnapshot` sets the snapshot,
 * `m_7856_` builds the buttons from it, and `m_88315_` redraws every frame from the snapshot plus
 * `focusedTitleId` and `scroll`. All layout comes from `panelWidth`/`panelHeight`, so the drawing
 * in `renderList` and the hit tests in `m_6375_` and `m_6050_` must stay in step with each other.
 * After any change that affects button states, the widgets are cleared and `m_7856_` is run again.
 */
package com.example.mymod.title.client;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TitleActionPacket;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.title.TitleScreenAction;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Title codex screen: a scrollable list of catalogue entries on the left and a
 * detail panel with preview, description and unlock condition for the focused
 * title on the right.
 */
public final class TitleCatalogScreen extends Screen {
    private static final int PANEL_WIDTH = 520;
    private static final int PANEL_HEIGHT = 322;
    private static final int HEADER_HEIGHT = 48;
    private static final int FOOTER_HEIGHT = 42;
    private static final int ROW_HEIGHT = 30;
    private static final int GOLD = 0xFFD7B66A;
    private static final int PALE_GOLD = 0xFFF0DCA4;
    private static final int TEXT = 0xFFE8E2D4;
    private static final int MUTED = 0xFF9A978F;
    private static final int GREEN = 0xFF79C69A;

    private final Screen parent;
    /**
     * Replaced wholesale by `applySnapshot`; every render and button rule reads from it, so
     * nothing is cached between snapshots.
     */
    private TitleCatalogPacket snapshot;
    /**
     * Id of the entry shown in the detail panel; may be blank or no longer present, in which case
     * `entry` returns null and the panel shows the empty message.
     */
    private String focusedTitleId;
    /**
     * Index of the first visible list row, kept within 0..`maxScroll()`.
     */
    private int scroll;

    public TitleCatalogScreen(TitleCatalogPacket snapshot, Screen parent) {
        super(Component.m_237115_("gui.fantasyweapons.title_catalog.title"));
        this.snapshot = snapshot;
        this.parent = parent;
        // Focus is chosen before any layout exists because `initialFocus` only reads the snapshot.
        this.focusedTitleId = initialFocus(snapshot);
    }

    /**
     * Swaps in a newer snapshot while keeping the user's focus whenever that id still exists in
     * it.
     */
    public void applySnapshot(TitleCatalogPacket updated) {
        this.snapshot = updated;
        if (entry(this.focusedTitleId) == null) {
            this.focusedTitleId = initialFocus(updated);
        }
        // The entry count may have shrunk, so scroll is clamped again; for example, with 6 visible
        // rows, scroll 4 and a new list of 7 entries gives max 1, so scroll becomes 1.
        this.scroll = Mth.m_14045_(this.scroll, 0, maxScroll());
        // Widgets are rebuilt only once `f_96541_` is set, so a snapshot arriving before the
        // screen is shown just updates state, and `m_7856_` later builds from it.
        if (this.f_96541_ != null) {
            this.m_169413_();
            this.m_7856_();
        }
    }

    @Override
    protected void m_7856_() {
        int left = left();
        int top = top();
        int footerY = top + panelHeight() - 30;
        int listWidth = listWidth();
        int actionLeft = left + listWidth + 24;
        // Buttons share the strip right of the list; with a 520-wide panel and a 197-wide list,
        // actionWidth is 279 and each button is (279-12)/3 = 89 wide, never less than 48.
        int actionWidth = panelWidth() - listWidth - 44;
        int gap = 6;
        int buttonWidth = Math.max(48, (actionWidth - gap * 2) / 3);
        TitleCatalogPacket.Entry selected = entry(this.focusedTitleId);

        Button back = Button.m_253074_(Component.m_237113_("<"), button -> m_7379_())
                .m_252987_(left + 10, top + 9, 22, 20).m_253136_();
        back.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.fantasyweapons.title_catalog.back_to_codex")));
        this.m_142416_(back);

        Button auto = Button.m_253074_(Component.m_237115_("gui.fantasyweapons.title_catalog.auto"),
                button -> send(TitleScreenAction.ENABLE_AUTO, ""))
                .m_252987_(actionLeft, footerY, buttonWidth, 20).m_253136_();
        // Auto is clickable only while auto mode is off.
        auto.f_93623_ = !this.snapshot.autoMode();
        auto.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.fantasyweapons.title_catalog.auto.tooltip")));
        this.m_142416_(auto);

        Button equip = Button.m_253074_(Component.m_237115_("gui.fantasyweapons.title_catalog.equip"),
                button -> send(TitleScreenAction.EQUIP, this.focusedTitleId))
                .m_252987_(actionLeft + buttonWidth + gap, footerY, buttonWidth, 20).m_253136_();
        // Equip needs an unlocked focused entry that is not already the manual selection; in auto
        // mode even the selected title can be equipped, which leaves auto mode.
        equip.f_93623_ = selected != null && selected.unlocked()
                && (this.snapshot.autoMode() || !selected.id().equals(this.snapshot.selectedTitleId()));
        this.m_142416_(equip);

        Button hide = Button.m_253074_(Component.m_237115_("gui.fantasyweapons.title_catalog.hide"),
                button -> send(TitleScreenAction.HIDE, ""))
                .m_252987_(actionLeft + (buttonWidth + gap) * 2, footerY, buttonWidth, 20).m_253136_();
        // Hide is offered while something could be shown: auto mode, or a non-blank manual
        // selection.
        hide.f_93623_ = this.snapshot.autoMode() || !this.snapshot.selectedTitleId().isBlank();
        hide.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.fantasyweapons.title_catalog.hide.tooltip")));
        this.m_142416_(hide);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order matters: background, panel frame, header, list and details first, then
        // `super.m_88315_` paints the buttons on top.
        this.m_280273_(graphics);
        int left = left();
        int top = top();
        int width = panelWidth();
        int height = panelHeight();
        graphics.m_280509_(left, top, left + width, top + height, 0xF2161719);
        graphics.m_280637_(left, top, width, height, 0xFF8B7448);
        graphics.m_280637_(left + 3, top + 3, width - 6, height - 6, 0xFF34363B);
        this.renderHeader(graphics, left, top, width);
        this.renderList(graphics, mouseX, mouseY, left, top);
        this.renderDetails(graphics, left, top, width);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void renderHeader(GuiGraphics graphics, int left, int top, int width) {
        graphics.m_280509_(left + 1, top + 1, left + width - 1, top + HEADER_HEIGHT, 0xFF202227);
        graphics.m_280509_(left + 18, top + HEADER_HEIGHT - 3, left + width - 18, top + HEADER_HEIGHT - 1, 0xFF9B7B3D);
        graphics.m_280614_(this.f_96547_, this.f_96539_, left + 40, top + 12, PALE_GOLD, false);
        // Progress counts only entries flagged `countsTowardCollection`, so entries without that
        // flag never affect either number.
        long unlocked = this.snapshot.entries().stream()
                .filter(TitleCatalogPacket.Entry::countsTowardCollection)
                .filter(TitleCatalogPacket.Entry::unlocked)
                .count();
        long total = this.snapshot.entries().stream().filter(TitleCatalogPacket.Entry::countsTowardCollection).count();
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
                "gui.fantasyweapons.title_catalog.progress", unlocked, total), left + 18, top + 28, MUTED, false);

        // Mode label: auto mode wins; otherwise a blank effective title means hidden, and anything
        // else means manual.
        Component status = Component.m_237115_(this.snapshot.autoMode()
                ? "gui.fantasyweapons.title_catalog.mode.auto"
                : this.snapshot.effectiveTitleId().isBlank()
                ? "gui.fantasyweapons.title_catalog.mode.hidden"
                : "gui.fantasyweapons.title_catalog.mode.manual");
        int statusWidth = this.f_96547_.m_92852_(status);
        // Right-aligned by subtracting the measured text width from the panel's right edge, minus
        // an 18-pixel margin.
        graphics.m_280614_(this.f_96547_, status, left + width - statusWidth - 18, top + 20,
                this.snapshot.autoMode() ? GREEN : GOLD, false);
    }

    private void renderList(GuiGraphics graphics, int mouseX, int mouseY, int panelLeft, int panelTop) {
        int listLeft = panelLeft + 12;
        int listTop = panelTop + HEADER_HEIGHT + 10;
        int listWidth = listWidth();
        // At full panel height this is 322-48-42-14 = 218 pixels.
        int listHeight = panelHeight() - HEADER_HEIGHT - FOOTER_HEIGHT - 14;
        graphics.m_280509_(listLeft, listTop, listLeft + listWidth, listTop + listHeight, 0xFF111316);
        graphics.m_280637_(listLeft, listTop, listWidth, listHeight, 0xFF36393F);
        // Rows are clipped to the list box so that a partly overflowing last row cannot spill over
        // the footer; the clip is lifted again after the loop.
        graphics.m_280588_(listLeft, listTop, listLeft + listWidth, listTop + listHeight);

        int y = listTop + 5;
        int first = scroll;
        // Draws at most `visibleRows()` entries starting at `scroll`, stopping early at the end of
        // the list.
        int last = Math.min(snapshot.entries().size(), scroll + visibleRows());
        for (int index = first; index < last; index++) {
            TitleCatalogPacket.Entry entry = snapshot.entries().get(index);
            renderRow(graphics, mouseX, mouseY, listLeft + 5, y, listWidth - 10, entry);
            // Each row step is 33 pixels (30 for the row plus a 3-pixel gap); `m_6375_` uses the
            // same stride.
            y += ROW_HEIGHT + 3;
        }
        graphics.m_280618_();

        if (maxScroll() > 0) {
            int trackTop = listTop + 4;
            int trackHeight = listHeight - 8;
            // Thumb size is proportional to the visible share, with a minimum of 18; for example,
            // 10 entries with 6 visible on a 210 track give 126, and at scroll 2 of max 4 it
            // starts (210-126)*2/4 = 42 below the track top.
            int thumbHeight = Math.max(18, trackHeight * visibleRows() / snapshot.entries().size());
            int thumbTop = trackTop + (trackHeight - thumbHeight) * scroll / maxScroll();
            graphics.m_280509_(listLeft + listWidth - 3, trackTop, listLeft + listWidth - 1,
                    trackTop + trackHeight, 0xFF282B30);
            graphics.m_280509_(listLeft + listWidth - 3, thumbTop, listLeft + listWidth - 1,
                    thumbTop + thumbHeight, GOLD);
        }
    }

    private void renderRow(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int width,
                           TitleCatalogPacket.Entry entry) {
        // Highlights the focused entry, not the equipped one; the equipped state is the small
        // square drawn at the end.
        boolean selected = entry.id().equals(focusedTitleId);
        boolean hovered = inside(mouseX, mouseY, x, y, width, ROW_HEIGHT);
        int fill = selected ? 0xFF31302B : hovered ? 0xFF24272B : 0xFF1A1C20;
        graphics.m_280509_(x, y, x + width, y + ROW_HEIGHT, fill);
        if (selected) graphics.m_280509_(x, y, x + 3, y + ROW_HEIGHT, GOLD);

        // Entry colours are forced fully opaque by OR-ing in the alpha byte; locked entries use
        // the muted grey.
        int color = entry.unlocked() ? (0xFF000000 | entry.color()) : MUTED;
        Component name = entry.name()
                .m_6881_()
                .m_130938_(style -> style.m_178520_(color).m_131136_(entry.bold()));
        graphics.m_280614_(this.f_96547_, name, x + 10, y + 6, color, false);

        Component status = Component.m_237115_(entry.unlocked()
                ? entry.active() ? "gui.fantasyweapons.title_catalog.active" : "gui.fantasyweapons.title_catalog.unlocked"
                : "gui.fantasyweapons.title_catalog.locked");
        // An active entry shows green even if the unlocked check would pick gold.
        int statusColor = entry.active() ? GREEN : entry.unlocked() ? GOLD : MUTED;
        graphics.m_280614_(this.f_96547_, status, x + 10, y + 18, statusColor, false);

        // Marks the title currently in effect, which may differ from the focused row.
        if (entry.id().equals(this.snapshot.effectiveTitleId())) {
            graphics.m_280509_(x + width - 12, y + 12, x + width - 7, y + 17, GOLD);
        }
    }

    private void renderDetails(GuiGraphics graphics, int left, int top, int width) {
        int listWidth = listWidth();
        int x = left + listWidth + 32;
        int y = top + HEADER_HEIGHT + 18;
        // The detail column starts 32 pixels right of the list and leaves a 22-pixel right margin.
        int detailWidth = width - listWidth - 54;
        TitleCatalogPacket.Entry entry = entry(this.focusedTitleId);
        if (entry == null) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.title_catalog.empty"),
                    x + detailWidth / 2, y + 70, MUTED);
            return;
        }

        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.title_catalog.preview"),
                x, y, MUTED, false);
        Component preview = Component.m_237113_("【")
                .m_7220_(entry.name())
                .m_130946_("】")
                .m_130938_(style -> style.m_178520_(entry.color()).m_131136_(entry.bold()));
        // The centred preview repeats the entry colour with alpha forced, while the style colour
        // applies the same colour to the styled text.
        graphics.m_280653_(this.f_96547_, preview, x + detailWidth / 2, y + 25,
                0xFF000000 | entry.color());
        graphics.m_280509_(x, y + 45, x + detailWidth, y + 46, 0xFF4A4539);

        int textY = y + 61;
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.title_catalog.description"),
                x, textY, PALE_GOLD, false);
        textY += 14;
        // The next label is placed from the returned y, so a long description pushes the
        // unlock-condition block down by up to 7 lines.
        textY = drawWrapped(graphics, entry.description(), x, textY, detailWidth,
                entry.unlocked() ? TEXT : MUTED);
        textY += 13;
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.title_catalog.unlock_condition"),
                x, textY, PALE_GOLD, false);
        textY += 14;
        drawWrapped(graphics, entry.unlockHint(), x, textY, detailWidth, MUTED);
    }

    private int drawWrapped(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(text, width);
        int maxLines = 7;
        for (int index = 0; index < Math.min(lines.size(), maxLines); index++) {
            graphics.m_280649_(this.f_96547_, lines.get(index), x, y, color, false);
            y += 11;
        }
        return y;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // These bounds match the rows drawn by `renderList`: 5 pixels inside the list box on
            // the left and top, and 10 pixels narrower.
            int listLeft = left() + 17;
            int listTop = top() + HEADER_HEIGHT + 15;
            int listWidth = listWidth();
            int relative = (int) Math.floor(mouseY - listTop);
            // `floorDiv` keeps clicks above the first row negative, where plain division would
            // round them to row 0; the 3-pixel gap below a row counts as that row, so relative 31
            // still selects row 0 and 70 selects row 2.
            int row = Math.floorDiv(relative, ROW_HEIGHT + 3);
            int index = scroll + row;
            if (mouseX >= listLeft && mouseX < listLeft + listWidth - 10 && row >= 0
                    && row < visibleRows() && index >= 0 && index < snapshot.entries().size()) {
                this.focusedTitleId = snapshot.entries().get(index).id();
                // Rebuilding the widgets updates the equip button for the newly focused entry.
                this.m_169413_();
                this.m_7856_();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int listLeft = left() + 12;
        int listTop = top() + HEADER_HEIGHT + 10;
        int listWidth = listWidth();
        int listHeight = panelHeight() - HEADER_HEIGHT - FOOTER_HEIGHT - 14;
        if (inside(mouseX, mouseY, listLeft, listTop, listWidth, listHeight)) {
            // Moves exactly one row per event using only the sign of delta, so positive delta
            // scrolls up; the result is clamped so the list cannot scroll past either end.
            this.scroll = Mth.m_14045_(this.scroll - (int) Math.signum(delta), 0, maxScroll());
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // Goes back to the screen this one was opened from; the back button reaches this method
        // too.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }

    private void send(TitleScreenAction action, String titleId) {
        // Actions that target no title send an empty id, and a null id is also sent as empty.
        ModMessages.sendToServer(new TitleActionPacket(action, titleId == null ? "" : titleId));
    }

    private TitleCatalogPacket.Entry entry(String id) {
        // A blank id means nothing is focused, which keeps `""` from matching any entry.
        if (id == null || id.isBlank()) return null;
        return snapshot.entries().stream().filter(entry -> entry.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Picks the effective title if one is set, else the first unlocked entry, else the first
     * entry, else `""` for an empty catalogue.
     */
    private static String initialFocus(TitleCatalogPacket snapshot) {
        if (!snapshot.effectiveTitleId().isBlank()) return snapshot.effectiveTitleId();
        return snapshot.entries().stream()
                .filter(TitleCatalogPacket.Entry::unlocked)
                .findFirst()
                .or(() -> snapshot.entries().stream().findFirst())
                .map(TitleCatalogPacket.Entry::id)
                .orElse("");
    }

    private int visibleRows() {
        int listHeight = panelHeight() - HEADER_HEIGHT - FOOTER_HEIGHT - 14;
        // Number of whole 33-pixel rows in the list, less 8 pixels of padding: 210/33 = 6 at full
        // height and 98/33 = 2 at the minimum of 210, never below 1.
        return Math.max(1, (listHeight - 8) / (ROW_HEIGHT + 3));
    }

    private int maxScroll() {
        // Zero when every entry fits, which also turns off the scrollbar.
        return Math.max(0, snapshot.entries().size() - visibleRows());
    }

    private int panelWidth() {
        // Leaves an 8-pixel margin on each side, capped at 520; it never drops below 300, so on a
        // narrower window `left()` goes negative and the panel overflows both edges.
        return Math.min(PANEL_WIDTH, Math.max(300, this.f_96543_ - 16));
    }

    private int panelHeight() {
        return Math.min(PANEL_HEIGHT, Math.max(210, this.f_96544_ - 16));
    }

    private int listWidth() {
        // 38% of the panel width, clamped to 120..204; for example, 520 gives 197, while 300 gives
        // 114, which is raised to 120.
        return Mth.m_14045_(panelWidth() * 38 / 100, 120, 204);
    }

    private int left() {
        return (this.f_96543_ - panelWidth()) / 2;
    }

    private int top() {
        return (this.f_96544_ - panelHeight()) / 2;
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open test: the left and top edges are inside, the right and bottom edges are not.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
