/*
 * Shows a two-page book screen for one concept deconstruction entry. The left page lists
 * attunement levels 1 to the definition's maximum as star nodes with invisible-labelled buttons
 * over them. The right page shows the selected level's state, title, scrollable body text,
 * material count and two action buttons. Progress is re-read from ConceptDeconstructionService on
 * each draw, and updateState resets the selection when the level changes. Toggle and fuse presses
 * only send a ConceptDeconstructionActionPacket to the server, and fuse needs two presses. Button
 * placement and drawing compute left/top with the same formulas, so both must change together.
 */
package com.example.mymod.codex.client;

import com.example.mymod.YingJie.ClientSideYingJieData;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionRegistry;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.networking.ConceptDeconstructionActionPacket;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class ConceptDeconstructionScreen extends Screen {
    private static final ResourceLocation BOOK_TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/gui/codex/book_spread.png");
    /**
     * Width of the texture sheet; drawBook scales the texture horizontally by layoutWidth over
     * this value, so a narrower layout squeezes the full sheet rather than cropping it.
     */
    private static final int TEXTURE_WIDTH = 356;
    private static final int BOOK_WIDTH = 356;
    private static final int BOOK_HEIGHT = 220;
    private static final int INK = -13621473;
    private static final int MUTED_INK = -9742007;
    private static final int GOLD_INK = -6526184;
    private static final int DISABLED_INK = -7720920;
    private static final int BODY_LINE_HEIGHT = 11;
    private static final int BODY_BOTTOM_OFFSET = 142;
    private static final int MATERIAL_Y_OFFSET = 145;
    private static final int ACTION_Y_OFFSET = 158;
    private final Screen parent;
    private final ConceptDeconstructionDefinition definition;
    private final String iconItemId;
    private final List<Button> nodeButtons = new ArrayList<>();
    /**
     * Book width actually used, capped at BOOK_WIDTH and recomputed whenever the buttons are
     * rebuilt; half of it is one page.
     */
    private int layoutWidth = BOOK_WIDTH;
    /**
     * One-based index of the level shown on the right page; updateState keeps it within 1 to
     * maxAttunement when the level changes.
     */
    private int selectedAttunement = 1;
    /**
     * Last level seen by updateState; starting at -1 makes the first call that reads a different
     * level pick a default selection.
     */
    private int observedLevel = -1;
    /**
     * Body scroll offset in wrapped lines, clamped to 0..bodyMaxScroll by drawWrappedBody and the
     * scroll handler.
     */
    private int bodyScroll;
    private int bodyMaxScroll;
    /**
     * Body bounds recorded by drawWrappedBody so the scroll handler can hit-test the mouse; they
     * stay 0 until the first draw.
     */
    private int bodyTop;
    private int bodyLeft;
    private int bodyRight;
    /**
     * True after the first press on the fuse button; cleared by selection changes, level changes,
     * toggling and the second press.
     */
    private boolean fusionConfirmation;
    private Button backButton;
    private Button toggleButton;
    private Button fuseButton;
    public ConceptDeconstructionScreen(
            Screen parent,
            String entryId,
            String iconItemId
    ) {
        super(Component.m_237115_("codex.fantasyweapons.concept.title"));
        this.parent = parent;
        // Unknown entry ids fail here with IllegalArgumentException, so callers must pass an id
        // the registry knows.
        this.definition = ConceptDeconstructionRegistry.get(entryId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Unsupported concept deconstruction entry: " + entryId));
        this.iconItemId = iconItemId;
    }
    @Override
    protected void m_7856_() {
        // Widgets are rebuilt from scratch here, so the old node list is dropped before new
        // buttons are added.
        nodeButtons.clear();
        // Leaves a 24-pixel margin each side on narrow screens, never below 1. Example: screen
        // width 300 gives min(356, 252) = 252, left = 24 and pageWidth = 126.
        layoutWidth = Math.min(BOOK_WIDTH, Math.max(1, this.f_96543_ - 48));
        int left = (this.f_96543_ - layoutWidth) / 2;
        int top = (this.f_96544_ - BOOK_HEIGHT) / 2;
        int pageWidth = layoutWidth / 2;
        backButton = emptyButton(left + 12, top + BOOK_HEIGHT - 28, 20, 20, ignored -> m_7379_());
        backButton.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                "codex.fantasyweapons.concept.back")));
        // One button per level, placed 10 pixels above the star row drawn at top + 49 + (n - 1) *
        // 25 and 20 tall, so each button sits over its star. Each captures its own level in a
        // final copy for the lambda.
        for (int attunement = 1; attunement <= definition.maxAttunement(); attunement++) {
            int selected = attunement;
            Button button = emptyButton(
                    left + 21,
                    top + 39 + (attunement - 1) * 25,
                    Math.max(56, pageWidth - 40),
                    20,
                    ignored -> selectAttunement(selected)
            );
            button.m_93650_(0.0F);
            button.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                    definition.levelTitleKey(attunement))));
            nodeButtons.add(button);
        }
        // Both action buttons share the right page's text column; the fuse button starts 68 pixels
        // after the 62-wide toggle button, leaving a 6-pixel gap.
        int rightX = left + pageWidth + 18;
        toggleButton = emptyButton(
                rightX,
                top + ACTION_Y_OFFSET,
                62,
                18,
                ignored -> toggleSelectedAttunement()
        );
        fuseButton = emptyButton(
                rightX + 68,
                top + ACTION_Y_OFFSET,
                Math.max(58, pageWidth - 104),
                18,
                ignored -> fuseNextAttunement()
        );
        // Sets the initial selection and the active flags of the new buttons before the first
        // draw.
        updateState();
    }
    /**
     * Buttons carry an empty message because their labels and frames are painted by drawControls;
     * the result is registered with the screen, so clicks and drawing go through it.
     */
    private Button emptyButton(
            int x,
            int y,
            int width,
            int height,
            Button.OnPress onPress
    ) {
        return this.m_142416_(Button.m_253074_(Component.m_237119_(), onPress)
                .m_252987_(x, y, width, height)
                .m_253136_());
    }
    @Override
    public void m_88315_(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        this.m_280273_(graphics);
        // Runs before drawing so the button active flags and selection match the current level in
        // this draw.
        updateState();
        int left = (this.f_96543_ - layoutWidth) / 2;
        int top = (this.f_96544_ - BOOK_HEIGHT) / 2;
        drawBook(graphics, left, top);
        drawConstellationWatermark(graphics, left, top);
        drawAttunements(graphics, left, top);
        drawSelectedDetails(graphics, left, top);
        // Widgets are drawn after the book and text, and drawControls then paints the parchment
        // frames and labels over them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        drawControls(graphics);
    }
    private void drawBook(GuiGraphics graphics, int left, int top) {
        // The push/pop pair keeps the translate and horizontal scale local to the book texture.
        // Example: layoutWidth 252 scales x by 252/356 while y stays at full height.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, top, 0.0F);
        graphics.m_280168_().m_85841_(layoutWidth / (float) TEXTURE_WIDTH, 1.0F, 1.0F);
        graphics.m_280163_(
                BOOK_TEXTURE,
                0,
                0,
                0.0F,
                0.0F,
                TEXTURE_WIDTH,
                BOOK_HEIGHT,
                TEXTURE_WIDTH,
                BOOK_HEIGHT
        );
        graphics.m_280168_().m_85849_();
    }
    /**
     * Centres the watermark on the right page; the loop draws diamonds of radius 28, 43 and 58
     * plus one horizontal and one vertical line through the centre.
     */
    private void drawConstellationWatermark(GuiGraphics graphics, int left, int top) {
        int pageWidth = layoutWidth / 2;
        int centerX = left + pageWidth + pageWidth / 2;
        int centerY = top + 102;
        int color = 361787192;
        for (int radius = 28; radius <= 58; radius += 15) {
            drawDiamond(graphics, centerX, centerY, radius, color);
        }
        graphics.m_280509_(centerX - 62, centerY, centerX + 63, centerY + 1, 308509296);
        graphics.m_280509_(centerX, centerY - 69, centerX + 1, centerY + 70, 310139466);
    }
    /**
     * Four Bresenham edges joining the top, right, bottom and left points, each at distance radius
     * from the centre.
     */
    private void drawDiamond(
            GuiGraphics graphics,
            int centerX,
            int centerY,
            int radius,
            int color
    ) {
        drawLine(graphics, centerX, centerY - radius, centerX + radius, centerY, color);
        drawLine(graphics, centerX + radius, centerY, centerX, centerY + radius, color);
        drawLine(graphics, centerX, centerY + radius, centerX - radius, centerY, color);
        drawLine(graphics, centerX - radius, centerY, centerX, centerY - radius, color);
    }
    private void drawAttunements(GuiGraphics graphics, int left, int top) {
        int pageWidth = layoutWidth / 2;
        int centerX = left + pageWidth / 2;
        ItemStack icon = itemStack(iconItemId);
        graphics.m_280480_(icon, left + 17, top + 15);
        graphics.m_280653_(
                this.f_96547_,
                Component.m_237115_("codex.fantasyweapons.concept.title"),
                centerX + 8,
                top + 19,
                GOLD_INK
        );
        int currentLevel = currentLevel();
        boolean prerequisiteMissing = isAscensionPrerequisiteMissing();
        // The spine runs from the first star row (top + 49) to top + 174, which is the sixth row
        // at 25-pixel spacing.
        int spineX = left + 32;
        drawLine(graphics, spineX, top + 49, spineX, top + 174, 1720741688);
        for (int attunement = 1; attunement <= definition.maxAttunement(); attunement++) {
            int y = top + 49 + (attunement - 1) * 25;
            boolean unlocked = attunement <= currentLevel;
            // A level counts as enabled only when unlocked, switched on for the player and not
            // blocked by the ascension check; locked levels use their own colour regardless.
            boolean enabled = unlocked && isEnabled(attunement) && !prerequisiteMissing;
            // Highlight band behind the selected row, from just left of the spine to 18 pixels
            // before the page's right edge.
            if (attunement == selectedAttunement) {
                graphics.m_280509_(
                        spineX - 6,
                        y - 6,
                        left + pageWidth - 18,
                        y + 7,
                        580676376
                );
            }
            int nodeColor = !unlocked
                    ? -7570587
                    : (enabled ? -1718934 : DISABLED_INK);
            drawStar(graphics, spineX, y, nodeColor, unlocked);
            Component title = Component.m_237113_(roman(attunement) + "  ")
                    .m_7220_(Component.m_237115_(definition.levelTitleKey(attunement)));
            // Titles are shortened with fitText to the space left of the page after the star and
            // margins, at least 32 pixels.
            graphics.m_280614_(
                    this.f_96547_,
                    fitText(title, Math.max(32, pageWidth - 63)),
                    spineX + 11,
                    y - 4,
                    !unlocked ? MUTED_INK : (enabled ? INK : DISABLED_INK),
                    false
            );
        }
    }
    private void drawSelectedDetails(GuiGraphics graphics, int left, int top) {
        int pageWidth = layoutWidth / 2;
        int rightX = left + pageWidth + 18;
        int rightCenter = left + pageWidth + pageWidth / 2;
        int currentLevel = currentLevel();
        // Unlike the left page, the ascension check only applies once the selected level is
        // unlocked, and the state line checks it before enabled.
        boolean unlocked = selectedAttunement <= currentLevel;
        boolean enabled = unlocked && isEnabled(selectedAttunement);
        boolean prerequisiteMissing = unlocked && isAscensionPrerequisiteMissing();
        graphics.m_280653_(
                this.f_96547_,
                Component.m_237110_(
                        "codex.fantasyweapons.concept.attunement",
                        currentLevel,
                        definition.maxAttunement()
                ),
                rightCenter,
                top + 18,
                GOLD_INK
        );
        // Chooses the state text in order: locked, ascension required, enabled, disabled.
        String stateKey = !unlocked
                ? "codex.fantasyweapons.concept.state.locked"
                : (prerequisiteMissing
                ? "codex.fantasyweapons.concept.state.ascension_required"
                : (enabled
                ? "codex.fantasyweapons.concept.state.level_enabled"
                : "codex.fantasyweapons.concept.state.level_disabled"));
        graphics.m_280653_(
                this.f_96547_,
                Component.m_237115_(stateKey),
                rightCenter,
                top + 32,
                !unlocked || prerequisiteMissing ? MUTED_INK : (enabled ? -11175339 : DISABLED_INK)
        );
        Component title = Component.m_237113_(roman(selectedAttunement) + "  ")
                .m_7220_(Component.m_237115_(definition.levelTitleKey(selectedAttunement)));
        int textWidth = Math.max(64, pageWidth - 36);
        List<net.minecraft.util.FormattedCharSequence> titleLines =
                this.f_96547_.m_92923_(title, textWidth);
        // Title wraps to the body width but shows at most two lines; the body then starts 3 pixels
        // below the last shown title line.
        int titleLineCount = Math.min(2, titleLines.size());
        for (int index = 0; index < titleLineCount; index++) {
            graphics.m_280649_(
                    this.f_96547_,
                    titleLines.get(index),
                    rightX,
                    top + 51 + index * BODY_LINE_HEIGHT,
                    unlocked ? GOLD_INK : MUTED_INK,
                    false
            );
        }
        // Example: with top 0 and a one-line title the body starts at 65 and may run to 142.
        int bodyY = top + 54 + titleLineCount * BODY_LINE_HEIGHT;
        drawWrappedBody(
                graphics,
                Component.m_237115_(definition.levelBodyKey(selectedAttunement)),
                rightX,
                bodyY,
                textWidth,
                top + BODY_BOTTOM_OFFSET
        );
        // Without a client or player the count is 0, which shows the material line in the disabled
        // colour and keeps fuse inactive.
        int ingredients = this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? ConceptDeconstructionService.ingredientCount(
                this.f_96541_.f_91074_,
                definition
        )
                : 0;
        // At the maximum level the material line is replaced by the completed text.
        Component material = currentLevel >= definition.maxAttunement()
                ? Component.m_237115_("codex.fantasyweapons.concept.completed")
                : Component.m_237110_(
                "codex.fantasyweapons.concept.material",
                ingredients
        );
        graphics.m_280614_(
                this.f_96547_,
                fitText(material, Math.max(64, pageWidth - 36)),
                rightX,
                top + MATERIAL_Y_OFFSET,
                currentLevel >= definition.maxAttunement() || ingredients > 0
                        ? MUTED_INK
                        : DISABLED_INK,
                false
        );
    }
    /**
     * Draws after the widgets, so these frames and labels are what the player sees for the three
     * buttons.
     */
    private void drawControls(GuiGraphics graphics) {
        drawParchmentButton(graphics, backButton);
        graphics.m_280653_(
                this.f_96547_,
                Component.m_237113_("<"),
                backButton.m_252754_() + backButton.m_5711_() / 2,
                backButton.m_252907_() + 6,
                INK
        );
        // The toggle label follows the selected level's current enabled flag, so it reads enable
        // when the level is off or still locked.
        String toggleKey = isEnabled(selectedAttunement)
                ? "codex.fantasyweapons.concept.disable"
                : "codex.fantasyweapons.concept.enable";
        drawActionButton(graphics, toggleButton, toggleKey);
        drawActionButton(
                graphics,
                fuseButton,
                fusionConfirmation
                        ? "codex.fantasyweapons.concept.confirm"
                        : "codex.fantasyweapons.concept.fuse"
        );
    }
    private void drawActionButton(
            GuiGraphics graphics,
            Button button,
            String key
    ) {
        drawParchmentButton(graphics, button);
        graphics.m_280653_(
                this.f_96547_,
                fitText(Component.m_237115_(key), button.m_5711_() - 6),
                button.m_252754_() + button.m_5711_() / 2,
                button.m_252907_() + 5,
                button.f_93623_ ? INK : -6451850
        );
    }
    /**
     * Invisible buttons are skipped; hover only changes the border when the button is active, and
     * inactive buttons get a different fill.
     */
    private void drawParchmentButton(GuiGraphics graphics, Button button) {
        if (button == null || !button.f_93624_) {
            return;
        }
        int border = button.m_274382_() && button.f_93623_
                ? -3761338
                : -6588077;
        int fill = button.f_93623_ ? -992856 : -2702175;
        graphics.m_280509_(
                button.m_252754_(),
                button.m_252907_(),
                button.m_252754_() + button.m_5711_(),
                button.m_252907_() + button.m_93694_(),
                border
        );
        graphics.m_280509_(
                button.m_252754_() + 1,
                button.m_252907_() + 1,
                button.m_252754_() + button.m_5711_() - 1,
                button.m_252907_() + button.m_93694_() - 1,
                fill
        );
    }
    /**
     * Draws a plus sign of the given radius, 4 when unlocked and 3 when locked, with a 5-by-5
     * square at its centre; locked stars use a fixed centre colour.
     */
    private void drawStar(
            GuiGraphics graphics,
            int x,
            int y,
            int color,
            boolean unlocked
    ) {
        int radius = unlocked ? 4 : 3;
        graphics.m_280509_(x - radius, y, x + radius + 1, y + 1, color);
        graphics.m_280509_(x, y - radius, x + 1, y + radius + 1, color);
        graphics.m_280509_(x - 2, y - 2, x + 3, y + 3, unlocked ? color : -5004147);
    }
    private void drawWrappedBody(
            GuiGraphics graphics,
            Component body,
            int x,
            int y,
            int textWidth,
            int maxY
    ) {
        // Reserves 5 pixels on the right for the scrollbar, with at least 16 pixels for text.
        int contentWidth = Math.max(16, textWidth - 5);
        List<net.minecraft.util.FormattedCharSequence> lines =
                this.f_96547_.m_92923_(body, contentWidth);
        // Counts rows that start at or above maxY. Example: y 65 and maxY 142 give 77 / 11 + 1 = 8
        // visible lines; 12 wrapped lines then give bodyMaxScroll 4.
        int visibleLines = Math.max(
                1,
                ((maxY - y) / BODY_LINE_HEIGHT) + 1
        );
        bodyMaxScroll = Math.max(0, lines.size() - visibleLines);
        // Re-clamps the stored offset because the line count can shrink between draws, for example
        // after a narrower layout.
        bodyScroll = Mth.m_14045_(bodyScroll, 0, bodyMaxScroll);
        bodyLeft = x;
        bodyRight = x + textWidth;
        bodyTop = y;
        // Clips to the body box, whose bottom includes one font line below maxY so the last row is
        // not cut; the scissor is removed right after the rows.
        graphics.m_280588_(x, y, x + textWidth, maxY + this.f_96547_.f_92710_);
        for (int row = 0; row < visibleLines && bodyScroll + row < lines.size(); row++) {
            graphics.m_280649_(
                    this.f_96547_,
                    lines.get(bodyScroll + row),
                    x,
                    y + row * BODY_LINE_HEIGHT,
                    INK,
                    false
            );
        }
        graphics.m_280618_();
        if (bodyMaxScroll > 0) {
            // Scrollbar track with a thumb sized to the visible share of the text
            int trackX = x + textWidth - 2;
            int trackHeight = Math.max(8, maxY + this.f_96547_.f_92710_ - y);
            graphics.m_280509_(trackX, y, trackX + 1, y + trackHeight, 1431256108);
            // Example: trackHeight 80 with 8 of 12 lines visible gives thumb round(53.3) = 53,
            // travel 27; at scroll 2 of 4 the thumb sits at y + 14. The thumb is never shorter
            // than 6.
            int thumbHeight = Math.max(
                    6,
                    Math.round(trackHeight * (visibleLines / (float) lines.size()))
            );
            int thumbTravel = trackHeight - thumbHeight;
            int thumbY = y + Math.round(thumbTravel * (bodyScroll / (float) bodyMaxScroll));
            graphics.m_280509_(trackX - 1, thumbY, trackX + 2, thumbY + thumbHeight, GOLD_INK);
        }
    }
    // Bresenham line, drawn one pixel at a time
    private void drawLine(
            GuiGraphics graphics,
            int x0,
            int y0,
            int x1,
            int y1,
            int color
    ) {
        // Error term tracks both axes: dx is positive and dy negative, and each step moves x, y or
        // both. Example: (0,0) to (3,1) plots (0,0), (1,0), (2,1), (3,1).
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        while (true) {
            graphics.m_280509_(x0, y0, x0 + 1, y0 + 1, color);
            // The endpoint is plotted before the check, so a zero-length line still draws one
            // pixel.
            if (x0 == x1 && y0 == y1) {
                return;
            }
            int twice = 2 * error;
            if (twice >= dy) {
                error += dy;
                x0 += sx;
            }
            if (twice <= dx) {
                error += dx;
                y0 += sy;
            }
        }
    }
    private void updateState() {
        int currentLevel = currentLevel();
        // Runs only when the level changes: selects the next level to gain, or the last at the
        // maximum, and resets confirmation and scroll. Example with max 5: level 2 selects 3,
        // level 5 selects 5, level 0 selects 1.
        if (observedLevel != currentLevel) {
            observedLevel = currentLevel;
            selectedAttunement = Mth.m_14045_(
                    currentLevel >= definition.maxAttunement()
                            ? definition.maxAttunement()
                            : currentLevel + 1,
                    1,
                    definition.maxAttunement()
            );
            fusionConfirmation = false;
            bodyScroll = 0;
        }
        if (toggleButton != null) {
            // Toggle works only on unlocked levels; fuse needs the level below the maximum and at
            // least one ingredient.
            toggleButton.f_93623_ = selectedAttunement <= currentLevel;
        }
        if (fuseButton != null) {
            int ingredients = this.f_96541_ != null && this.f_96541_.f_91074_ != null
                    ? ConceptDeconstructionService.ingredientCount(
                    this.f_96541_.f_91074_,
                    definition
            )
                    : 0;
            fuseButton.f_93623_ = currentLevel < definition.maxAttunement() && ingredients > 0;
        }
    }
    /**
     * Picking a level cancels any armed fuse confirmation and scrolls the new body back to its
     * top.
     */
    private void selectAttunement(int attunement) {
        selectedAttunement = attunement;
        fusionConfirmation = false;
        bodyScroll = 0;
        updateState();
    }
    @Override
    public boolean m_6050_(
            double mouseX,
            double mouseY,
            double delta
    ) {
        // The hit box bottom matches the body clip bottom in drawWrappedBody, BODY_BOTTOM_OFFSET
        // plus one font line.
        int bodyY = (this.f_96544_ - BOOK_HEIGHT) / 2 + BODY_BOTTOM_OFFSET;
        int bodyBottom = bodyY + this.f_96547_.f_92710_;
        // Scrolling is taken only over the body and only when it overflows; before the first draw
        // bodyMaxScroll is 0, so events pass to the superclass.
        if (bodyMaxScroll > 0
                && mouseX >= bodyLeft
                && mouseX <= bodyRight
                && mouseY >= bodyTop
                && mouseY <= bodyBottom) {
            // Each scroll event moves one line, upward for positive delta, whatever its size.
            int direction = delta > 0.0D ? -1 : 1;
            bodyScroll = Mth.m_14045_(
                    bodyScroll + direction,
                    0,
                    bodyMaxScroll
            );
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }
    private void toggleSelectedAttunement() {
        // Repeats the unlocked check from the button's active flag, so a locked level never sends
        // a toggle.
        if (selectedAttunement > currentLevel()) {
            return;
        }
        fusionConfirmation = false;
        // The server receives the entry id, the action and the one-based level to toggle.
        ModMessages.sendToServer(new ConceptDeconstructionActionPacket(
                definition.entryId(),
                ConceptDeconstructionService.Action.TOGGLE,
                selectedAttunement
        ));
    }
    // First press arms the confirmation, second press sends the fuse request
    private void fuseNextAttunement() {
        if (!fusionConfirmation) {
            fusionConfirmation = true;
            return;
        }
        fusionConfirmation = false;
        // Fuse always targets the next level, so the level argument is 0.
        ModMessages.sendToServer(new ConceptDeconstructionActionPacket(
                definition.entryId(),
                ConceptDeconstructionService.Action.FUSE,
                0
        ));
    }
    /**
     * Returns 0 when there is no client or player, which treats every level as locked.
     */
    private int currentLevel() {
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? ConceptDeconstructionService.level(
                this.f_96541_.f_91074_,
                definition.entryId()
        )
                : 0;
    }
    private boolean isEnabled(int attunement) {
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null
                && ConceptDeconstructionService.enabled(
                this.f_96541_.f_91074_,
                definition.entryId(),
                attunement
        );
    }
    /**
     * Only the ying_jie entry has this check; it reads ascension from client-side data, not from
     * the service.
     */
    private boolean isAscensionPrerequisiteMissing() {
        return definition.entryId().equals("fantasyweapons:ying_jie")
                && !ClientSideYingJieData.isAscended();
    }
    /**
     * Falls back to one fixed item when the id does not parse or is not registered, so the icon
     * draw always gets a stack.
     */
    private ItemStack itemStack(String itemId) {
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        Item item = id == null ? net.minecraft.world.item.Items.f_42127_ : ForgeRegistries.ITEMS.getValue(id);
        return new ItemStack(item == null ? net.minecraft.world.item.Items.f_42127_ : item);
    }
    /**
     * Shortened text becomes a plain literal built from getString, so any styling is dropped. The
     * width left for text is maxWidth minus the width of "...", at least 1.
     */
    private Component fitText(Component component, int maxWidth) {
        if (this.f_96547_.m_92852_(component) <= maxWidth) {
            return component;
        }
        String suffix = "...";
        return Component.m_237113_(
                this.f_96547_.m_92834_(
                        component.getString(),
                        Math.max(1, maxWidth - this.f_96547_.m_92895_(suffix))
                ) + suffix
        );
    }
    /**
     * Numerals are written out for 1 to 5; any other value, including 6, shows VI.
     */
    private String roman(int value) {
        return switch (value) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> "VI";
        };
    }
    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
            if (this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_5496_(SoundEvents.f_11713_, 0.55F, 0.90F);
            }
        }
    }
    @Override
    public boolean m_7043_() {
        return false;
    }
}
