/*
 * Shows the player's codex discoveries as an open book: spread 0 is a directory, and each spread
 * after it is one page pair of a discovered entry. The constructor sorts the discoveries by
 * category, turns each entry's definition into a flat list of SpreadView records, and restores the
 * last viewed spread from a static per-player map. Widget setup builds the buttons, and
 * updateButtons recomputes their enabled and visible flags after every navigation. Each frame
 * draws the book, seeded watermarks, the current spread, a page-turn overlay, the registered
 * widgets, and then custom-painted controls over those widgets. Unrevealed entries ink their text
 * in over time; when that finishes, the entry is marked locally, the server is notified and a
 * sound plays.
 */
package com.example.mymod.codex.client;

import com.example.mymod.codex.CodexCategory;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.concept.ConceptDeconstructionRegistry;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.RevealCodexEntryPacket;
import com.example.mymod.networking.TitleActionPacket;
import com.example.mymod.title.TitleScreenAction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Navigation and reveal state lives on the instance, so it starts fresh each time the screen is
 * built. LAST_CURSOR_BY_PLAYER is static, so it outlives the screen and lets a reopened codex
 * return to the page last navigated to.
 */
public final class CodexScreen extends Screen {
    private static final ResourceLocation BOOK_TEXTURE = new ResourceLocation("fantasyweapons",
            "textures/gui/codex/book_spread.png");
    private static final ResourceLocation CATEGORY_TEXTURE = new ResourceLocation("fantasyweapons",
            "textures/gui/codex/category_icons.png");
    /**
     * Pixel width of the spread inside BOOK_TEXTURE. drawBook scales the texture horizontally by
     * layoutWidth / TEXTURE_WIDTH, so a narrower layout squeezes the art instead of cropping it.
     */
    private static final int TEXTURE_WIDTH = 356;
    private static final int BOOK_WIDTH = 356;
    private static final int BOOK_HEIGHT = 220;
    /**
     * A full text reveal takes 3.2 seconds. revealProgress reaches 1.0 only after this much time
     * has passed since revealStartedAt.
     */
    private static final long REVEAL_DURATION_MS = 3200L;
    private static final long PAGE_TURN_DURATION_MS = 260L;
    /**
     * Colours are ARGB with a full alpha byte, so text and fills draw opaque.
     */
    private static final int INK = 0xFF30271F;
    private static final int MUTED_INK = 0xFF6B5949;
    private static final int GOLD_INK = 0xFF9C6B18;
    private static final int UNREAD_INK = 0xFF8A3028;
    /**
     * The watermark colours keep a small alpha byte (0x14 to 0x18), so the shapes stay faint
     * behind the page text.
     */
    private static final int WATERMARK_GOLD = 0x18906F38;
    private static final int WATERMARK_COOL = 0x14637A70;
    private static final int WATERMARK_RUNE = 0x167C5A4A;
    /**
     * Keyed by player UUID and holding an entry id plus a spread index within that entry, not a
     * spread number. A reopened screen can therefore find the same page even if the set of
     * discoveries before it has changed.
     */
    private static final Map<UUID, CodexCursor> LAST_CURSOR_BY_PLAYER = new HashMap<>();

    private final int totalEntries;
    /**
     * An immutable copy sorted by category, which fixes the order of entrySpreads and the unread
     * scan.
     */
    private final List<CodexDiscovery> discoveries;
    /**
     * One element per spread after the directory, so spread n shows entrySpreads.get(n - 1). Valid
     * spread numbers run from 0 to entrySpreads.size() inclusive.
     */
    private final List<SpreadView> entrySpreads;
    /**
     * Item ids whose reveal finished while this screen was open. The discovery records are not
     * changed here, so revealProgress, unreadCount and beginRevealIfNeeded check this set as well
     * as discovery.revealed().
     */
    private final Set<String> revealedThisSession = new HashSet<>();
    /**
     * Number of discovered entries per category, shown as the first number on each directory
     * button.
     */
    private final Map<CodexCategory, Integer> categoryCounts = new EnumMap<>(CodexCategory.class);
    /**
     * Number of expected entries per category, whether discovered or not, shown as the second
     * number on each directory button.
     */
    private final Map<CodexCategory, Integer> categoryTotals = new EnumMap<>(CodexCategory.class);
    /**
     * Spread number of the first page of each category that has at least one discovery. A category
     * missing from this map has its directory and bookmark buttons disabled.
     */
    private final Map<CodexCategory, Integer> firstCategorySpreads = new EnumMap<>(CodexCategory.class);
    private final Map<CodexCategory, Button> directoryButtons = new EnumMap<>(CodexCategory.class);
    private final Map<CodexCategory, Button> bookmarkButtons = new EnumMap<>(CodexCategory.class);
    /**
     * Wrapped lines keyed by the resolved string and wrap width, so the font wraps a given body
     * only once per screen instance.
     */
    private final Map<TextCacheKey, List<FormattedCharSequence>> textCache = new HashMap<>();
    // Spread 0 is the directory; entry spreads start at 1.
    private int spread;
    /**
     * Current book width, set during layout. Every draw call derives the left edge and page widths
     * from it.
     */
    private int layoutWidth = BOOK_WIDTH;
    private NavigationMode navigationMode = NavigationMode.PAGE;
    /**
     * With revealingEntry, this identifies the single entry whose reveal animation is running and
     * when it began.
     */
    private long revealStartedAt;
    private String revealingEntry = "";
    /**
     * Zero means no page turn is animating. drawPageTurn resets it to zero once the animation
     * ends.
     */
    private long pageTurnStartedAt;
    /**
     * The sign of the last move: +1 forward, -1 back. It mirrors the page-turn strip and shifts
     * the page sound pitch.
     */
    private int pageTurnDirection;
    private Button previousButton;
    private Button nextButton;
    private Button indexButton;
    private Button pageModeButton;
    private Button entryModeButton;
    private Button conceptBookmarkButton;
    private Button titleBookmarkButton;

    public CodexScreen(int totalEntries, List<CodexDiscovery> discoveries) {
        super(Component.m_237115_("item.fantasyweapons.codex"));
        this.totalEntries = totalEntries;
        // List.sort is stable, so discoveries in the same category keep their incoming order.
        // Sorting by category ordinal keeps each category's spreads in one run, starting at the
        // spread recorded in firstCategorySpreads.
        List<CodexDiscovery> sorted = new ArrayList<>(discoveries);
        sorted.sort(Comparator.comparingInt(discovery -> CodexEntries.categoryForEntry(discovery.itemId()).ordinal()));
        this.discoveries = List.copyOf(sorted);

        // Definitions are loaded from the client resource manager every time the screen is
        // constructed. Entries with no loaded definition get a fallback below.
        Map<String, CodexEntryDefinition> definitions = CodexDefinitionLoader.load(Minecraft.m_91087_()
                .m_91098_());
        List<SpreadView> flattened = new ArrayList<>();
        for (CodexDiscovery discovery : this.discoveries) {
            CodexCategory category = CodexEntries.categoryForEntry(discovery.itemId());
            categoryCounts.merge(category, 1, Integer::sum);
            // Read before this discovery's spreads are appended, so size() + 1 is the spread
            // number of its first page. For example, with two spreads already flattened, the
            // category starts at spread 3. putIfAbsent keeps only the first discovery seen per
            // category.
            firstCategorySpreads.putIfAbsent(category, flattened.size() + 1);
            // A grouped entry uses its group's icon item; an ungrouped entry uses its own item id
            // as the icon.
            String iconId = CodexEntries.groupForEntry(discovery.itemId())
                    .map(CodexEntries.EntryGroup::iconItemId)
                    .orElse(discovery.itemId());
            CodexEntryDefinition definition = definitions.getOrDefault(discovery.itemId(),
                    CodexEntryDefinition.fallback(discovery.itemId(), iconId));
            // Each spread of the definition becomes its own SpreadView, carrying its zero-based
            // index and the entry's spread count. An entry with three spreads adds three
            // consecutive elements.
            for (int index = 0; index < definition.spreads().size(); index++) {
                flattened.add(new SpreadView(discovery, definition, definition.spreads().get(index), index,
                        definition.spreads().size()));
            }
        }
        this.entrySpreads = List.copyOf(flattened);
        // This must run after entrySpreads is assigned, because it searches that list for the
        // remembered entry and index.
        this.spread = restoreLastSpread();
        // Totals count every expected entry id, discovered or not, so each directory label reads
        // as found out of possible per category.
        CodexEntries.expectedEntryIds().forEach(entryId ->
                categoryTotals.merge(CodexEntries.categoryForEntry(entryId), 1, Integer::sum));
    }

    /**
     * Rebuilds every widget from the current screen size. Each category's entry in the directory
     * and bookmark maps is replaced with a new button. updateButtons and beginRevealIfNeeded run
     * last because the restored spread decides which buttons show and may itself need a reveal
     * started.
     */
    @Override
    protected void m_7856_() {
        // Leaves at least 24 pixels either side on narrow screens. A 300 pixel wide screen gives
        // layoutWidth 252 and left 24, while any width of 404 or more keeps the full 356. The
        // max(1, ...) keeps the width positive on tiny screens.
        layoutWidth = Math.min(BOOK_WIDTH, Math.max(1, f_96543_ - 48));
        int left = (f_96543_ - layoutWidth) / 2;
        int top = (f_96544_ - BOOK_HEIGHT) / 2;
        previousButton = emptyButton(left + 12, top + BOOK_HEIGHT - 28, 20, 20, button -> navigateRelative(-1));
        nextButton = emptyButton(left + layoutWidth - 32, top + BOOK_HEIGHT - 28, 20, 20, button -> navigateRelative(1));
        indexButton = emptyButton(left + layoutWidth / 2 - 10, top + BOOK_HEIGHT - 30, 20, 20, button -> navigateTo(0));
        indexButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("codex.fantasyweapons.directory.title")));
        int modeButtonWidth = 32;
        int modeGap = 2;
        int modeGroupWidth = modeButtonWidth * 2 + modeGap;
        int desiredModeX = left + layoutWidth * 3 / 4 - modeGroupWidth / 2;
        // The mode pair wants to sit centred under the right page but must stay 4 pixels left of
        // the next button. At full width with left 0, the desired x is 267 - 33 = 234, and the
        // limit is 324 - 4 - 66 = 254, so 234 is used.
        int modeX = Math.min(desiredModeX, nextButton.m_252754_() - 4 - modeGroupWidth);
        int modeY = top + BOOK_HEIGHT - 28;
        pageModeButton = emptyButton(modeX, modeY, modeButtonWidth, 20,
                button -> setNavigationMode(NavigationMode.PAGE));
        entryModeButton = emptyButton(modeX + modeButtonWidth + modeGap, modeY, modeButtonWidth, 20,
                button -> setNavigationMode(NavigationMode.ENTRY));
        pageModeButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("codex.fantasyweapons.navigation.page.tooltip")));
        entryModeButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("codex.fantasyweapons.navigation.entry.tooltip")));

        // The directory buttons stack down the right page from top + 86 in steps of 30, one per
        // category in enum order.
        int directoryX = left + layoutWidth / 2 + 18;
        int directoryWidth = Math.max(44, layoutWidth / 2 - 36);
        int directoryY = top + 86;
        for (CodexCategory category : CodexCategory.values()) {
            Button button = emptyButton(directoryX, directoryY, directoryWidth, 24,
                    pressed -> jumpToCategory(category));
            button.m_257544_(Tooltip.m_257550_(Component.m_237115_(category.labelTranslationKey())));
            directoryButtons.put(category, button);
            directoryY += 30;
        }

        // Bookmark tabs hang just past the right edge of the book, clamped so a 24 pixel strip
        // always stays on screen.
        int bookmarkX = Math.min(f_96543_ - 24, left + layoutWidth + 2);
        int bookmarkY = top + 28;
        for (CodexCategory category : CodexCategory.values()) {
            Button button = emptyButton(bookmarkX, bookmarkY, 22, 26,
                    pressed -> jumpToCategory(category));
            button.m_257544_(Tooltip.m_257550_(Component.m_237115_(category.labelTranslationKey())));
            bookmarkButtons.put(category, button);
            bookmarkY += 31;
        }
        // The concept and title tabs hang past the left edge, clamped at x = 0 when the book
        // nearly fills the screen.
        conceptBookmarkButton = emptyButton(Math.max(0, left - 24), top + 28, 22, 26,
                pressed -> openConceptScreen());
        conceptBookmarkButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("codex.fantasyweapons.concept.bookmark.tooltip")));
        titleBookmarkButton = emptyButton(Math.max(0, left - 24), top + 60, 22, 26,
                pressed -> openTitleCatalog());
        titleBookmarkButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("codex.fantasyweapons.title.bookmark.tooltip")));
        updateButtons();
        beginRevealIfNeeded();
    }

    /**
     * Creates a button with an empty label at the given bounds and registers it with the screen so
     * it receives input. Its visible face is painted later by drawStyledControls.
     */
    private Button emptyButton(int x, int y, int width, int height, Button.OnPress onPress) {
        return m_142416_(Button.m_253074_(Component.m_237119_(), onPress)
                .m_252987_(x, y, width, height)
                .m_253136_());
    }

    /**
     * Draws back to front: background, book texture, watermarks, then either the directory or the
     * current entry spread, then the page-turn strip. The super call draws the registered widgets,
     * and drawStyledControls runs after it so its painted faces cover the blank buttons.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int left = (f_96543_ - layoutWidth) / 2;
        int top = (f_96544_ - BOOK_HEIGHT) / 2;
        drawBook(graphics, left, top);
        drawPageWatermarks(graphics, left, top);
        if (spread == 0) {
            drawDirectory(graphics, left, top);
        } else if (spread - 1 < entrySpreads.size()) {
            drawEntrySpread(graphics, left, top, entrySpreads.get(spread - 1));
        }
        drawPageTurn(graphics, left, top);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        drawStyledControls(graphics);
    }

    /**
     * Only the x axis is scaled, so the texture always keeps BOOK_HEIGHT rows. The pose push and
     * pop keep the scale from leaking into later drawing.
     */
    private void drawBook(GuiGraphics graphics, int left, int top) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, top, 0.0F);
        graphics.m_280168_().m_85841_(layoutWidth / (float) TEXTURE_WIDTH, 1.0F, 1.0F);
        graphics.m_280163_(BOOK_TEXTURE, 0, 0, 0.0F, 0.0F, TEXTURE_WIDTH, BOOK_HEIGHT, TEXTURE_WIDTH, BOOK_HEIGHT);
        graphics.m_280168_().m_85849_();
    }

    private void drawPageWatermarks(GuiGraphics graphics, int left, int top) {
        int pageWidth = layoutWidth / 2;
        int seed;
        if (spread != 0 && spread - 1 < entrySpreads.size()) {
            SpreadView view = entrySpreads.get(spread - 1);
            // Mixing in the spread index gives each page pair of one entry a different watermark,
            // while the same page always redraws the same pattern.
            seed = view.discovery().itemId().hashCode() * 31 + view.entrySpreadIndex();
        } else {
            seed = "fantasyweapons:codex_directory".hashCode();
        }
        // XOR with two different constants gives the left and right pages distinct seeds from one
        // spread seed.
        drawPageWatermark(graphics, left, top, pageWidth, seed ^ 0x5A17C9E3);
        drawPageWatermark(graphics, left + pageWidth, top, pageWidth, seed ^ 0x2C8F31B7);
    }

    /**
     * Draws one decorative pattern plus rune fragments inside a page's margins, with every
     * position derived from the seed. A given page therefore looks identical every frame.
     */
    private void drawPageWatermark(GuiGraphics graphics, int pageX, int top, int pageWidth, int seed) {
        int innerLeft = pageX + 13;
        int innerTop = top + 14;
        int innerWidth = pageWidth - 26;
        int innerHeight = BOOK_HEIGHT - 32;
        // innerWidth below 48 means pageWidth below 74, i.e. a layoutWidth under 148; the page is
        // then too narrow and stays blank.
        if (innerWidth < 48) {
            return;
        }
        // Clips drawing to the page's inner area so shapes pushed off-centre cannot spill onto the
        // other page. The clip is removed after the rune fragments are drawn.
        graphics.m_280588_(pageX + 8, top + 9, pageX + pageWidth - 8, top + BOOK_HEIGHT - 11);
        // The centre shifts by -13 to 12 pixels horizontally and -17 to 16 vertically, based on
        // the seed.
        int centerX = innerLeft + innerWidth / 2 + seededRange(seed, -13, 13);
        int centerY = innerTop + innerHeight / 2 + seededRange(seed * 31, -17, 17);
        // Half the inner width minus 7, held between 28 and 57. A full 178 pixel page gives
        // innerWidth 152 and raw 69, so 57 is used.
        int radiusX = Math.max(28, Math.min(57, innerWidth / 2 - 7));
        int radiusY = 43 + seededRange(seed * 17, -7, 8);
        // floorMod keeps the result in 0 to 3 even for negative seeds, choosing one of four
        // patterns.
        int variant = Math.floorMod(seed, 4);
        switch (variant) {
            case 0 -> drawAstrolabe(graphics, centerX, centerY, radiusX, radiusY, seed);
            case 1 -> drawMeridianGrid(graphics, centerX, centerY, radiusX, radiusY, seed);
            case 2 -> drawBrokenRuneWheel(graphics, centerX, centerY, radiusX, radiusY, seed);
            default -> drawConstellationChart(graphics, innerLeft, innerTop, innerWidth, innerHeight, seed);
        }
        drawRuneFragments(graphics, innerLeft, innerTop, innerWidth, innerHeight, seed ^ 0x6B4D2A19);
        graphics.m_280618_();
    }

    /**
     * Two concentric ellipses (the inner one dashed), horizontal and vertical axes, a seeded
     * tilted diagonal and a six-star constellation inside the rim.
     */
    private void drawAstrolabe(GuiGraphics graphics, int centerX, int centerY, int radiusX, int radiusY, int seed) {
        drawEllipse(graphics, centerX, centerY, radiusX, radiusY, seed, WATERMARK_GOLD, 0);
        drawEllipse(graphics, centerX, centerY, radiusX - 10, radiusY - 8, seed ^ 0x137A, WATERMARK_COOL, 2);
        drawProgressLine(graphics, centerX - radiusX, centerY, centerX + radiusX, centerY, 1.0F, WATERMARK_COOL);
        drawProgressLine(graphics, centerX, centerY - radiusY, centerX, centerY + radiusY, 1.0F, WATERMARK_GOLD);
        int tilt = seededRange(seed, -18, 19);
        drawProgressLine(graphics, centerX - radiusX + 7, centerY + tilt, centerX + radiusX - 5, centerY - tilt,
                1.0F, WATERMARK_RUNE);
        drawConstellation(graphics, centerX - radiusX + 13, centerY - radiusY + 11,
                radiusX * 2 - 26, radiusY * 2 - 22, seed ^ 0x55A1, 6);
    }

    /**
     * An outer ring, two narrower vertical ellipses forming meridians, two flat ellipses a third
     * of the radius above and below centre, and a horizontal axis.
     */
    private void drawMeridianGrid(GuiGraphics graphics, int centerX, int centerY, int radiusX, int radiusY, int seed) {
        drawEllipse(graphics, centerX, centerY, radiusX, radiusY, seed, WATERMARK_GOLD, 0);
        drawEllipse(graphics, centerX, centerY, Math.max(10, radiusX / 3), radiusY, seed ^ 0x21A5, WATERMARK_COOL, 1);
        drawEllipse(graphics, centerX, centerY, Math.max(18, radiusX * 2 / 3), radiusY, seed ^ 0x46B3, WATERMARK_COOL, 3);
        drawEllipse(graphics, centerX, centerY - radiusY / 3, radiusX - 5, Math.max(7, radiusY / 5), seed ^ 0x7129, WATERMARK_RUNE, 2);
        drawEllipse(graphics, centerX, centerY + radiusY / 3, radiusX - 5, Math.max(7, radiusY / 5), seed ^ 0x19D7, WATERMARK_RUNE, 2);
        drawProgressLine(graphics, centerX - radiusX, centerY, centerX + radiusX, centerY, 1.0F, WATERMARK_GOLD);
    }

    /**
     * Two dashed rings joined by six spokes that all share the same seeded angle offset, plus a
     * five-star constellation in the middle.
     */
    private void drawBrokenRuneWheel(GuiGraphics graphics, int centerX, int centerY, int radiusX, int radiusY, int seed) {
        drawEllipse(graphics, centerX, centerY, radiusX, radiusY, seed, WATERMARK_RUNE, 3);
        drawEllipse(graphics, centerX, centerY, radiusX - 13, radiusY - 10, seed ^ 0x6631, WATERMARK_GOLD, 4);
        for (int index = 0; index < 6; index++) {
            double angle = Math.PI * 2.0D * index / 6.0D + seededRange(seed, -8, 9) * 0.01D;
            int innerX = centerX + (int) (Math.cos(angle) * (radiusX - 17));
            int innerY = centerY + (int) (Math.sin(angle) * (radiusY - 14));
            int outerX = centerX + (int) (Math.cos(angle) * radiusX);
            int outerY = centerY + (int) (Math.sin(angle) * radiusY);
            // Six consecutive values of seed + index always include one or two multiples of 4, so
            // one or two spokes are always missing.
            if (Math.floorMod(seed + index, 4) != 0) {
                drawProgressLine(graphics, innerX, innerY, outerX, outerY, 1.0F, WATERMARK_COOL);
            }
        }
        drawConstellation(graphics, centerX - radiusX / 2, centerY - radiusY / 2,
                radiusX, radiusY, seed ^ 0x2A91, 5);
    }

    /**
     * Works from the page's inner rectangle rather than the shared centre: a dashed ellipse, a
     * seeded sloping line across the page, and an eight-star constellation.
     */
    private void drawConstellationChart(GuiGraphics graphics, int x, int y, int width, int height, int seed) {
        int centerX = x + width / 2 + seededRange(seed, -12, 13);
        int centerY = y + height / 2 + seededRange(seed * 13, -14, 15);
        drawEllipse(graphics, centerX, centerY, Math.max(30, width / 2 - 10), Math.max(32, height / 3),
                seed, WATERMARK_COOL, 4);
        drawProgressLine(graphics, x + 8, centerY + seededRange(seed, -22, 23),
                x + width - 7, centerY + seededRange(seed * 7, -22, 23), 1.0F, WATERMARK_GOLD);
        drawConstellation(graphics, x + 8, y + 16, width - 16, height - 34, seed ^ 0x7D31, 8);
    }

    /**
     * Places pointCount stars, each from two successive seed steps, and joins each star to the
     * previous one with a line. Line colours alternate between gold and cool.
     */
    private void drawConstellation(GuiGraphics graphics, int x, int y, int width, int height, int seed, int pointCount) {
        int currentSeed = seed;
        int previousX = 0;
        int previousY = 0;
        for (int index = 0; index < pointCount; index++) {
            currentSeed = nextSeed(currentSeed);
            // floorMod keeps offsets non-negative within the box, and Math.max(1, ...) avoids a
            // modulo by zero when the box has no width.
            int pointX = x + Math.floorMod(currentSeed, Math.max(1, width));
            currentSeed = nextSeed(currentSeed);
            int pointY = y + Math.floorMod(currentSeed, Math.max(1, height));
            if (index > 0) {
                drawProgressLine(graphics, previousX, previousY, pointX, pointY, 1.0F,
                        index % 2 == 0 ? WATERMARK_GOLD : WATERMARK_COOL);
            }
            // Stars 0, 3, 6 and so on get the larger cross.
            drawWatermarkStar(graphics, pointX, pointY, index % 3 == 0);
            previousX = pointX;
            previousY = pointY;
        }
    }

    /**
     * A one-pixel dot, plus a five-pixel gold cross when prominent.
     */
    private void drawWatermarkStar(GuiGraphics graphics, int x, int y, boolean prominent) {
        graphics.m_280509_(x, y, x + 1, y + 1, WATERMARK_RUNE);
        if (prominent) {
            graphics.m_280509_(x - 2, y, x + 3, y + 1, WATERMARK_GOLD);
            graphics.m_280509_(x, y - 2, x + 1, y + 3, WATERMARK_GOLD);
        }
    }

    /**
     * Seven small two-stroke glyphs at seeded positions inside the page, alternating rune and gold
     * colours. The width and height are reduced by 8 and 10 so each glyph's strokes stay inside
     * the box.
     */
    private void drawRuneFragments(GuiGraphics graphics, int x, int y, int width, int height, int seed) {
        int currentSeed = seed;
        for (int index = 0; index < 7; index++) {
            currentSeed = nextSeed(currentSeed);
            int runeX = x + Math.floorMod(currentSeed, Math.max(1, width - 8));
            currentSeed = nextSeed(currentSeed);
            int runeY = y + Math.floorMod(currentSeed, Math.max(1, height - 10));
            // The glyph shape comes from higher bits of the same seed that placed the glyph
            // vertically, so shape and y position are not simply equal modulo 4.
            int rune = Math.floorMod(currentSeed >>> 5, 4);
            int color = index % 2 == 0 ? WATERMARK_RUNE : WATERMARK_GOLD;
            if (rune == 0) {
                drawProgressLine(graphics, runeX, runeY, runeX + 5, runeY + 6, 1.0F, color);
                drawProgressLine(graphics, runeX + 5, runeY + 6, runeX + 1, runeY + 6, 1.0F, color);
            } else if (rune == 1) {
                drawProgressLine(graphics, runeX + 3, runeY, runeX + 3, runeY + 7, 1.0F, color);
                drawProgressLine(graphics, runeX, runeY + 2, runeX + 6, runeY + 4, 1.0F, color);
            } else if (rune == 2) {
                drawProgressLine(graphics, runeX, runeY, runeX + 6, runeY, 1.0F, color);
                drawProgressLine(graphics, runeX + 6, runeY, runeX + 2, runeY + 7, 1.0F, color);
            } else {
                drawProgressLine(graphics, runeX + 1, runeY, runeX + 5, runeY + 3, 1.0F, color);
                drawProgressLine(graphics, runeX + 5, runeY + 3, runeX, runeY + 7, 1.0F, color);
            }
        }
    }

    /**
     * Approximates the ellipse with 48 straight segments, starting at the rightmost point and
     * going round once. gapFrequency 0 draws it solid.
     */
    private void drawEllipse(GuiGraphics graphics, int centerX, int centerY, int radiusX, int radiusY,
                             int seed, int color, int gapFrequency) {
        int segments = 48;
        int previousX = centerX + radiusX;
        int previousY = centerY;
        for (int index = 1; index <= segments; index++) {
            double angle = Math.PI * 2.0D * index / segments;
            int currentX = centerX + (int) Math.round(Math.cos(angle) * radiusX);
            int currentY = centerY + (int) Math.round(Math.sin(angle) * radiusY);
            // Any positive frequency skips every (gapFrequency + 5)th segment. For example,
            // frequency 2 leaves a gap at every seventh segment, offset by the seed.
            boolean gap = gapFrequency > 0 && Math.floorMod(index + seed, gapFrequency + 5) == 0;
            if (!gap) {
                drawProgressLine(graphics, previousX, previousY, currentX, currentY, 1.0F, color);
            }
            previousX = currentX;
            previousY = currentY;
        }
    }

    /**
     * Returns a value from minimum up to maximumExclusive - 1; for example, (seed, -13, 13) yields
     * -13 to 12. The seed is stepped once first, so nearby seeds do not give nearby results.
     */
    private int seededRange(int seed, int minimum, int maximumExclusive) {
        return minimum + Math.floorMod(nextSeed(seed), Math.max(1, maximumExclusive - minimum));
    }

    /**
     * One linear congruential step; int overflow wraps, which is part of the mixing.
     */
    private int nextSeed(int seed) {
        return seed * 1664525 + 1013904223;
    }

    /**
     * The left page shows the observer title and intro text; the right page shows the directory
     * title, discovered-of-total count and a divider. The category buttons drawn later complete
     * the right page.
     */
    private void drawDirectory(GuiGraphics graphics, int left, int top) {
        int pageWidth = layoutWidth / 2;
        int leftCenter = left + pageWidth / 2;
        int rightCenter = left + pageWidth + pageWidth / 2;
        graphics.m_280653_(f_96547_, Component.m_237115_("codex.fantasyweapons.observer.title"),
                leftCenter, top + 19, GOLD_INK);
        drawStaticBody(graphics, Component.m_237115_("codex.fantasyweapons.observer.body"), left + 18, top + 43,
                Math.max(64, pageWidth - 36), 10, top + 190, INK);

        graphics.m_280653_(f_96547_, Component.m_237115_("codex.fantasyweapons.directory.title"),
                rightCenter, top + 20, GOLD_INK);
        graphics.m_280653_(f_96547_, Component.m_237110_("codex.fantasyweapons.recorded",
                discoveries.size(), totalEntries), rightCenter, top + 48, MUTED_INK);
        graphics.m_280653_(f_96547_, Component.m_237113_("*  *  *"), rightCenter, top + 68, 0xFFB18A45);
    }

    /**
     * The layout from the spread definition picks the drawing routine, and then the entry's page
     * counter goes at the foot of the left page. The second spread of a three-spread entry shows 2
     * and 3.
     */
    private void drawEntrySpread(GuiGraphics graphics, int left, int top, SpreadView view) {
        switch (view.spreadDefinition().layout()) {
            case ARTIFACT -> drawArtifactSpread(graphics, left, top, view);
            case TEXT -> drawTextSpread(graphics, left, top, view);
            case SET_CONSTELLATION -> drawSetSpread(graphics, left, top, view);
        }
        int leftCenter = left + layoutWidth / 4;
        Component pages = Component.m_237110_("codex.fantasyweapons.entry_pages",
                view.entrySpreadIndex() + 1, view.entrySpreadCount());
        graphics.m_280653_(f_96547_, pages, leftCenter, top + BOOK_HEIGHT - 17, MUTED_INK);
    }

    private void drawArtifactSpread(GuiGraphics graphics, int left, int top, SpreadView view) {
        int pageWidth = layoutWidth / 2;
        int leftCenter = left + pageWidth / 2;
        // Unknown or unregistered icon ids become a fixed default item via itemStack, so an entry
        // without a valid icon does not fail to draw.
        ItemStack stack = itemStack(view.definition().iconItemId());
        graphics.m_280168_().m_85836_();
        // Translating by 16 before a 2x scale centres the 32 pixel icon on the left page.
        graphics.m_280168_().m_252880_(leftCenter - 16, top + 24, 0.0F);
        graphics.m_280168_().m_85841_(2.0F, 2.0F, 1.0F);
        graphics.m_280480_(stack, 0, 0);
        graphics.m_280168_().m_85849_();
        graphics.m_280653_(f_96547_, entryName(view.discovery()), leftCenter, top + 67, GOLD_INK);
        Component classification = Component.m_237110_("codex.fantasyweapons.entry_classification",
                Component.m_237115_(CodexEntries.categoryForEntry(view.discovery().itemId()).labelTranslationKey()),
                Component.m_237115_("codex.fantasyweapons.rarity." + view.definition().rarity()));
        graphics.m_280653_(f_96547_, classification, leftCenter, top + 81, rarityColor(view.definition().rarity()));
        // The rarity seal sits near the top right corner of the left page, in the same colour as
        // the classification line.
        drawRaritySeal(graphics, left + pageWidth - 28, top + 27, view.definition().rarity());
        drawAcquisitionRecord(graphics, leftCenter, top, view.discovery());
        int rightX = left + pageWidth + 18;
        int textWidth = Math.max(64, pageWidth - 36);
        // Only the right page carries body text on this layout; the left page holds the icon,
        // name, classification and acquisition record.
        drawRevealedBlocks(graphics, view, view.spreadDefinition().rightBodyKeys(), rightX, top + 28,
                textWidth, top + 188);
    }

    /**
     * Both pages get a heading, falling back to the entry name, and their own revealed body blocks
     * with the same width and bottom limit.
     */
    private void drawTextSpread(GuiGraphics graphics, int left, int top, SpreadView view) {
        int pageWidth = layoutWidth / 2;
        drawPageHeading(graphics, view.spreadDefinition().leftTitleKey(), entryName(view.discovery()),
                left + pageWidth / 2, top + 20);
        drawPageHeading(graphics, view.spreadDefinition().rightTitleKey(), entryName(view.discovery()),
                left + pageWidth + pageWidth / 2, top + 20);
        drawRevealedBlocks(graphics, view, view.spreadDefinition().leftBodyKeys(), left + 18, top + 43,
                Math.max(64, pageWidth - 36), top + 188);
        drawRevealedBlocks(graphics, view, view.spreadDefinition().rightBodyKeys(), left + pageWidth + 18,
                top + 43, Math.max(64, pageWidth - 36), top + 188);
    }

    /**
     * Draws up to four set pieces around a star seal on the left page, each joined to the centre
     * by a line that grows with reveal progress. The right page holds the heading and body.
     */
    private void drawSetSpread(GuiGraphics graphics, int left, int top, SpreadView view) {
        int pageWidth = layoutWidth / 2;
        int centerX = left + pageWidth / 2;
        int centerY = top + 105;
        graphics.m_280653_(f_96547_, entryName(view.discovery()), centerX, top + 19, GOLD_INK);
        List<String> pieces = CodexEntries.groupForEntry(view.discovery().itemId())
                .map(CodexEntries.EntryGroup::pieceIds)
                .orElse(List.of());
        // Fixed corners for the first four pieces. Any pieces past the fourth are not drawn.
        int[][] positions = {
                {centerX - 54, centerY - 48},
                {centerX + 38, centerY - 48},
                {centerX - 54, centerY + 30},
                {centerX + 38, centerY + 30}
        };
        float progress = revealProgress(view.discovery());
        for (int index = 0; index < Math.min(4, pieces.size()); index++) {
            // The +8 aims each line at the middle of the 16 pixel item icon rather than its
            // corner.
            int lineTargetX = positions[index][0] + 8;
            int lineTargetY = positions[index][1] + 8;
            drawProgressLine(graphics, centerX, centerY, lineTargetX, lineTargetY, progress, 0xFFB58A39);
            graphics.m_280480_(itemStack(pieces.get(index)), positions[index][0], positions[index][1]);
        }
        drawStarSeal(graphics, centerX, centerY, progress);
        int rightX = left + pageWidth + 18;
        int rightCenter = left + pageWidth + pageWidth / 2;
        drawPageHeading(graphics, view.spreadDefinition().rightTitleKey(), entryName(view.discovery()), rightCenter, top + 20);
        drawRevealedBlocks(graphics, view, view.spreadDefinition().rightBodyKeys(), rightX, top + 43,
                Math.max(64, pageWidth - 36), top + 188);
    }

    /**
     * A plus-shaped star: a four-pixel arm radius when unlocked, three when not, and a lighter
     * centre square when unlocked.
     */
    private void drawConceptStar(GuiGraphics graphics, int x, int y, int color, boolean unlocked) {
        int radius = unlocked ? 4 : 3;
        graphics.m_280509_(x - radius, y, x + radius + 1, y + 1, color);
        graphics.m_280509_(x, y - radius, x + 1, y + radius + 1, color);
        graphics.m_280509_(x - 2, y - 2, x + 3, y + 3, unlocked ? 0xFFEEDC9A : 0xFFB3A48D);
    }

    /**
     * Shows the day, dimension, biome and source recorded for the discovery, centred on the left
     * page. The source key is built from the enum name in lower case.
     */
    private void drawAcquisitionRecord(GuiGraphics graphics, int centerX, int top, CodexDiscovery discovery) {
        graphics.m_280653_(f_96547_, Component.m_237110_("codex.fantasyweapons.day", discovery.day()),
                centerX, top + 99, MUTED_INK);
        graphics.m_280653_(f_96547_, translatedLocation("dimension", discovery.dimensionId()),
                centerX, top + 115, MUTED_INK);
        graphics.m_280653_(f_96547_, translatedLocation("biome", discovery.biomeId()),
                centerX, top + 130, MUTED_INK);
        graphics.m_280653_(f_96547_, Component.m_237115_("codex.fantasyweapons.source."
                + discovery.source().name().toLowerCase(Locale.ROOT)), centerX, top + 154, MUTED_INK);
    }

    private void drawPageHeading(GuiGraphics graphics, String key, Component fallback, int centerX, int y) {
        // The key is used only when it is non-blank and has a translation; otherwise the entry
        // name is shown, so a missing title key still yields a heading.
        Component heading = !key.isBlank() && I18n.m_118936_(key) ? Component.m_237115_(key) : fallback;
        graphics.m_280653_(f_96547_, heading, centerX, y, GOLD_INK);
    }

    /**
     * Draws wrapped text without any reveal effect, stopping at the first line whose top would
     * pass maxY.
     */
    private void drawStaticBody(GuiGraphics graphics, Component text, int x, int y, int textWidth, int lineHeight,
                                int maxY, int color) {
        List<FormattedCharSequence> lines = cachedLines(text, textWidth);
        for (int index = 0; index < lines.size() && y + index * lineHeight <= maxY; index++) {
            graphics.m_280649_(f_96547_, lines.get(index), x, y + index * lineHeight, color, false);
        }
    }

    /**
     * Joins the wrapped lines of every body key, with one blank line between blocks, and reveals
     * them top to bottom as the entry's progress rises. Each partly revealed line is clipped to a
     * growing width with an ink bloom at its edge.
     */
    private void drawRevealedBlocks(GuiGraphics graphics, SpreadView view, List<String> keys, int x, int y,
                                    int textWidth, int maxY) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String key : keys) {
            Component body = translatedBody(key);
            if (!lines.isEmpty()) {
                // The blank line is added only between blocks, never before the first.
                lines.add(FormattedCharSequence.f_13691_);
            }
            lines.addAll(cachedLines(body, textWidth));
        }
        float globalProgress = revealProgress(view.discovery());
        float revealPosition = globalProgress * (lines.size() + 1.5F);
        int lineHeight = 12;
        for (int index = 0; index < lines.size() && y + index * lineHeight <= maxY; index++) {
            float lineProgress = Mth.m_14036_(revealPosition - index, 0.0F, 1.0F);
            if (lineProgress <= 0.0F) {
                continue;
            }
            // smoothStep eases the reveal front, and at least one pixel is always shown once a
            // line has started.
            int visibleWidth = Math.max(1, Mth.m_14167_(textWidth * smoothStep(lineProgress)));
            if (lineProgress < 1.0F) {
                drawInkBloom(graphics, view.discovery().itemId().hashCode() ^ index, x + visibleWidth,
                        y + index * lineHeight, lineProgress);
            }
            // The clip exposes only the revealed part of the line; it is removed after the line is
            // drawn so the next line gets its own clip.
            graphics.m_280588_(x, y + index * lineHeight - 1, x + visibleWidth, y + index * lineHeight + lineHeight);
            // Alpha rises 1.8 times faster than the reveal, with a floor of 72. At line progress
            // 0.25 it is 114, and from about 0.56 it is fully opaque.
            int alpha = Math.max(72, (int) (255.0F * Math.min(1.0F, lineProgress * 1.8F)));
            graphics.m_280649_(f_96547_, lines.get(index), x, y + index * lineHeight,
                    (alpha << 24) | 0x30271F, false);
            graphics.m_280618_();
        }
    }

    /**
     * Missing translations fall back to one of two generic texts, chosen by whether the key ends
     * in ".lore".
     */
    private Component translatedBody(String key) {
        if (I18n.m_118936_(key)) {
            return Component.m_237115_(key);
        }
        String fallback = key.endsWith(".lore")
                ? "codex.fantasyweapons.generic.lore"
                : "codex.fantasyweapons.generic.mechanics";
        return Component.m_237115_(fallback);
    }

    private List<FormattedCharSequence> cachedLines(Component component, int width) {
        // The key uses the resolved string, not the component, so equal text at equal width shares
        // an entry, and a language change produces new keys.
        TextCacheKey key = new TextCacheKey(component.getString(), width);
        return textCache.computeIfAbsent(key, ignored -> List.copyOf(f_96547_.m_92923_(component, width)));
    }

    /**
     * Returns 1 for revealed entries, 0 for entries that are not the current reveal, and otherwise
     * the elapsed fraction of REVEAL_DURATION_MS. It is called during drawing, and it is also
     * where a finished reveal is committed.
     */
    private float revealProgress(CodexDiscovery discovery) {
        if (discovery.revealed() || revealedThisSession.contains(discovery.itemId())) {
            return 1.0F;
        }
        if (!revealingEntry.equals(discovery.itemId())) {
            return 0.0F;
        }
        float progress = Mth.m_14036_((Util.m_137550_() - revealStartedAt) / (float) REVEAL_DURATION_MS, 0.0F, 1.0F);
        // On the first call that reaches 1, the id goes into revealedThisSession. Later calls
        // return early at the first check, so the packet and sound happen once per entry. A set
        // spread calls this twice per frame, and the second call takes that early return.
        if (progress >= 1.0F) {
            revealedThisSession.add(discovery.itemId());
            ModMessages.sendToServer(new RevealCodexEntryPacket(discovery.itemId()));
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_5496_(SoundEvents.f_11887_, 0.35F, 1.35F);
            }
        }
        return progress;
    }

    /**
     * The cubic 3v² - 2v³: it maps 0, 0.5 and 1 to themselves, with zero slope at both ends, so
     * the reveal front starts and stops gently.
     */
    private float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Three translucent rectangles at the reveal front, whose alpha pulses to its maximum at
     * mid-reveal. At progress 0.5 the pulse is 18, giving a main alpha of 34. The reach varies
     * from 5 to 8 pixels per line seed.
     */
    private void drawInkBloom(GuiGraphics graphics, int seed, int frontX, int y, float progress) {
        int reach = 5 + Math.floorMod(seed, 4);
        int pulse = (int) (18.0F * (1.0F - Math.abs(progress * 2.0F - 1.0F)));
        graphics.m_280509_(frontX - reach, y - 1, frontX + 2, y + 10, (16 + pulse) << 24 | 0x9C6B18);
        graphics.m_280509_(frontX - reach - 3, y + 2, frontX + 4, y + 7, (10 + pulse / 2) << 24 | 0x7C5A4A);
        graphics.m_280509_(frontX - 1, y, frontX + 1, y + 9, (24 + pulse) << 24 | 0x9C6B18);
    }

    /**
     * Draws a pixel line from the start point to the point interpolated by progress along the way
     * to the end, using integer Bresenham stepping. Progress 0 draws only the starting pixel. The
     * loop ends because each step moves at least one coordinate toward the target.
     */
    private void drawProgressLine(GuiGraphics graphics, int x0, int y0, int x1, int y1,
                                  float progress, int color) {
        int targetX = Mth.m_14143_(Mth.m_14179_(progress, x0, x1));
        int targetY = Mth.m_14143_(Mth.m_14179_(progress, y0, y1));
        int dx = Math.abs(targetX - x0);
        int sx = x0 < targetX ? 1 : -1;
        int dy = -Math.abs(targetY - y0);
        int sy = y0 < targetY ? 1 : -1;
        int error = dx + dy;
        while (true) {
            graphics.m_280509_(x0, y0, x0 + 1, y0 + 1, color);
            if (x0 == targetX && y0 == targetY) {
                break;
            }
            int twice = 2 * error;
            // Stepping x when twice the error is at least dy, and y when it is at most dx, allows
            // a diagonal step when both hold. This keeps the line connected without doubling
            // pixels.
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

    /**
     * The star arms grow from radius 3 at progress 0 to 7 at progress 1.
     */
    private void drawStarSeal(GuiGraphics graphics, int centerX, int centerY, float progress) {
        int radius = 3 + (int) (progress * 4.0F);
        graphics.m_280509_(centerX - radius, centerY, centerX + radius + 1, centerY + 1, GOLD_INK);
        graphics.m_280509_(centerX, centerY - radius, centerX + 1, centerY + radius + 1, GOLD_INK);
        graphics.m_280509_(centerX - 2, centerY - 2, centerX + 3, centerY + 3, 0xFFEEE0A8);
    }

    private void drawRaritySeal(GuiGraphics graphics, int centerX, int centerY, String rarity) {
        int color = rarityColor(rarity);
        graphics.m_280509_(centerX - 3, centerY, centerX + 4, centerY + 1, color);
        graphics.m_280509_(centerX, centerY - 3, centerX + 1, centerY + 4, color);
        // ANDing with 0x88FFFFFF lowers a full 0xFF alpha byte to 0x88, giving the centre a
        // translucent tint of the same colour.
        graphics.m_280509_(centerX - 2, centerY - 2, centerX + 3, centerY + 3, color & 0x88FFFFFF);
    }

    private int rarityColor(String rarity) {
        // Only "mythic", matched without regard to case, gets the red tone; every other rarity
        // string uses the gold ink.
        return "mythic".equalsIgnoreCase(rarity) ? 0xFF8E3F49 : GOLD_INK;
    }

    /**
     * Animates a parchment strip over the spine. In the first half it shrinks from a full page
     * width toward the spine on the side it came from; in the second half it grows out on the
     * other side. At progress 0.25 with a 178 pixel half page the strip is 89 wide.
     */
    private void drawPageTurn(GuiGraphics graphics, int left, int top) {
        if (pageTurnStartedAt == 0L) {
            return;
        }
        float progress = (Util.m_137550_() - pageTurnStartedAt) / (float) PAGE_TURN_DURATION_MS;
        // Reaching the duration clears the start time, so the overlay stops drawing until the next
        // navigation.
        if (progress >= 1.0F) {
            pageTurnStartedAt = 0L;
            return;
        }
        int half = layoutWidth / 2;
        int width;
        int x;
        if (progress < 0.5F) {
            width = Math.max(1, (int) (half * (1.0F - progress * 2.0F)));
            x = pageTurnDirection >= 0 ? left + half : left + half - width;
        } else {
            width = Math.max(1, (int) (half * ((progress - 0.5F) * 2.0F)));
            x = pageTurnDirection >= 0 ? left + half - width : left + half;
        }
        graphics.m_280509_(x, top + 5, x + width, top + BOOK_HEIGHT - 6, 0xFFF2E0B7);
        int shadowX = pageTurnDirection >= 0 ? x + width - 2 : x;
        graphics.m_280509_(shadowX, top + 7, shadowX + 2, top + BOOK_HEIGHT - 8, 0x66906D49);
    }

    /**
     * Paints faces for the blank buttons according to their current visible and enabled flags.
     * Hidden buttons are skipped, so this follows whatever updateButtons last set.
     */
    private void drawStyledControls(GuiGraphics graphics) {
        drawNavControl(graphics, previousButton, "<");
        drawNavControl(graphics, nextButton, ">");
        // The index control is checked here because drawNavControl is also used for the
        // always-present previous and next buttons.
        if (indexButton.f_93624_) {
            drawNavControl(graphics, indexButton, "\u2261");
        }
        drawModeControl(graphics, pageModeButton, "codex.fantasyweapons.navigation.page",
                navigationMode == NavigationMode.PAGE);
        drawModeControl(graphics, entryModeButton, "codex.fantasyweapons.navigation.entry",
                navigationMode == NavigationMode.ENTRY);
        directoryButtons.forEach((category, button) -> {
            if (!button.f_93624_) {
                return;
            }
            drawParchmentButton(graphics, button);
            drawCategoryIcon(graphics, category, button.m_252754_() + 5, button.m_252907_() + 4);
            Component label = Component.m_237110_(category.translationKey(),
                    categoryCounts.getOrDefault(category, 0), categoryTotals.getOrDefault(category, 0));
            graphics.m_280653_(f_96547_, label, button.m_252754_() + button.m_5711_() / 2 + 7,
                    button.m_252907_() + 8, button.f_93623_ ? INK : 0xFF9D8D76);
            // A red cross marks a category that still has an entry with no finished reveal.
            if (unreadCount(category) > 0) {
                drawUnreadDot(graphics, button.m_252754_() + button.m_5711_() - 9, button.m_252907_() + 6);
            }
        });
        bookmarkButtons.forEach((category, button) -> {
            if (!button.f_93624_) {
                return;
            }
            drawParchmentButton(graphics, button);
            drawCategoryIcon(graphics, category, button.m_252754_() + 3, button.m_252907_() + 5);
            if (unreadCount(category) > 0) {
                drawUnreadDot(graphics, button.m_252754_() + 16, button.m_252907_() + 4);
            }
        });
        if (conceptBookmarkButton != null && conceptBookmarkButton.f_93624_) {
            drawParchmentButton(graphics, conceptBookmarkButton);
            int centerX = conceptBookmarkButton.m_252754_() + conceptBookmarkButton.m_5711_() / 2;
            int centerY = conceptBookmarkButton.m_252907_() + conceptBookmarkButton.m_93694_() / 2;
            drawConceptStar(graphics, centerX, centerY, GOLD_INK, true);
        }
        if (titleBookmarkButton != null && titleBookmarkButton.f_93624_) {
            drawParchmentButton(graphics, titleBookmarkButton);
            int centerX = titleBookmarkButton.m_252754_() + titleBookmarkButton.m_5711_() / 2;
            int centerY = titleBookmarkButton.m_252907_() + titleBookmarkButton.m_93694_() / 2;
            drawTitleMedallion(graphics, centerX, centerY);
        }
    }

    /**
     * Draws a parchment face with a centred symbol, skipping null or hidden buttons.
     */
    private void drawNavControl(GuiGraphics graphics, Button button, String symbol) {
        if (button == null || !button.f_93624_) {
            return;
        }
        drawParchmentButton(graphics, button);
        graphics.m_280653_(f_96547_, Component.m_237113_(symbol), button.m_252754_() + button.m_5711_() / 2,
                button.m_252907_() + 6, button.f_93623_ ? INK : 0xFF9D8D76);
    }

    /**
     * The selected mode gets a gold fill and underline on top of the plain parchment face.
     */
    private void drawModeControl(GuiGraphics graphics, Button button, String labelKey, boolean selected) {
        if (button == null || !button.f_93624_) {
            return;
        }
        drawParchmentButton(graphics, button);
        if (selected) {
            graphics.m_280509_(button.m_252754_() + 1, button.m_252907_() + 1,
                    button.m_252754_() + button.m_5711_() - 1,
                    button.m_252907_() + button.m_93694_() - 1, 0xFFE2BE75);
            graphics.m_280509_(button.m_252754_() + 3, button.m_252907_() + button.m_93694_() - 3,
                    button.m_252754_() + button.m_5711_() - 3,
                    button.m_252907_() + button.m_93694_() - 2, GOLD_INK);
        }
        graphics.m_280653_(f_96547_, Component.m_237115_(labelKey), button.m_252754_() + button.m_5711_() / 2,
                button.m_252907_() + 6, button.f_93623_ ? INK : 0xFF9D8D76);
    }

    private void drawParchmentButton(GuiGraphics graphics, Button button) {
        // The border brightens only when the button is hovered or focused and also enabled.
        int border = button.m_274382_() && button.f_93623_ ? 0xFFC69B46 : 0xFF9B7953;
        int fill = button.f_93623_ ? 0xFFF0D9A8 : 0xFFD6C4A1;
        graphics.m_280509_(button.m_252754_(), button.m_252907_(), button.m_252754_() + button.m_5711_(),
                button.m_252907_() + button.m_93694_(), border);
        graphics.m_280509_(button.m_252754_() + 1, button.m_252907_() + 1,
                button.m_252754_() + button.m_5711_() - 1, button.m_252907_() + button.m_93694_() - 1, fill);
    }

    private void drawCategoryIcon(GuiGraphics graphics, CodexCategory category, int x, int y) {
        // Picks a 16 by 16 cell from a 48 pixel wide icon sheet, with the horizontal offset set by
        // the category's ordinal.
        graphics.m_280163_(CATEGORY_TEXTURE, x, y, category.ordinal() * 16, 0.0F, 16, 16, 48, 16);
    }

    private void drawUnreadDot(GuiGraphics graphics, int x, int y) {
        graphics.m_280509_(x - 1, y, x + 2, y + 1, UNREAD_INK);
        graphics.m_280509_(x, y - 1, x + 1, y + 2, UNREAD_INK);
    }

    /**
     * Counts this category's discoveries that are neither revealed nor finished this session. It
     * scans the full list on each call, and drawing calls it for every visible category button
     * each frame.
     */
    private int unreadCount(CodexCategory category) {
        int count = 0;
        for (CodexDiscovery discovery : discoveries) {
            if (CodexEntries.categoryForEntry(discovery.itemId()) == category
                    && !discovery.revealed() && !revealedThisSession.contains(discovery.itemId())) {
                count++;
            }
        }
        return count;
    }

    private Component translatedLocation(String type, String id) {
        // An id that does not parse is shown as raw text.
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) {
            return Component.m_237113_(id);
        }
        String key = Util.m_137492_(type, location);
        // When the built key has no translation, the parsed location's string is shown instead.
        return I18n.m_118936_(key) ? Component.m_237115_(key) : Component.m_237113_(location.toString());
    }

    private ItemStack itemStack(String itemId) {
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        // Both an unparseable id and an id missing from the item registry fall back to the same
        // default item, so callers always get a usable stack.
        Item item = id == null ? Items.f_42127_ : ForgeRegistries.ITEMS.getValue(id);
        return new ItemStack(item == null ? Items.f_42127_ : item);
    }

    private Component entryName(CodexDiscovery discovery) {
        // Grouped entries show the group's translated name; other entries show the item stack's
        // display name.
        return CodexEntries.groupForEntry(discovery.itemId())
                .map(group -> (Component) Component.m_237115_(group.nameKey()))
                .orElseGet(() -> itemStack(discovery.itemId()).m_41786_());
    }

    /**
     * Clamps the target to 0 to entrySpreads.size() and does nothing when it equals the current
     * spread. The order matters: the new spread must be set before it is remembered, buttons are
     * updated and a reveal is started.
     */
    private void navigateTo(int targetSpread) {
        int clamped = Mth.m_14045_(targetSpread, 0, entrySpreads.size());
        if (clamped == spread) {
            return;
        }
        // Gives +1 or -1 here, since equal spreads have already returned.
        pageTurnDirection = Integer.compare(clamped, spread);
        spread = clamped;
        rememberCurrentSpread();
        pageTurnStartedAt = Util.m_137550_();
        updateButtons();
        beginRevealIfNeeded();
        playPageTurn();
    }

    /**
     * Page mode moves one spread at a time; entry mode jumps to the first spread of the
     * neighbouring entry.
     */
    private void navigateRelative(int direction) {
        int target = navigationMode == NavigationMode.PAGE
                ? spread + direction
                : adjacentEntrySpread(direction);
        navigateTo(target);
    }

    /**
     * Returns the target spread for entry mode. Forward goes to the next entry's first spread, and
     * backward goes to the previous entry's first spread. Example: entry A has two spreads
     * (spreads 1 and 2) and B has three (3 to 5). From spread 2 forward gives 3, and from spread 5
     * backward gives 1.
     */
    private int adjacentEntrySpread(int direction) {
        if (entrySpreads.isEmpty()) {
            return 0;
        }
        if (direction > 0) {
            if (spread == 0) {
                return 1;
            }
            int currentIndex = spread - 1;
            String currentEntry = entrySpreads.get(currentIndex).discovery().itemId();
            for (int index = currentIndex + 1; index < entrySpreads.size(); index++) {
                if (!entrySpreads.get(index).discovery().itemId().equals(currentEntry)) {
                    return index + 1;
                }
            }
            // Forward from the last entry returns the current spread, which navigateTo ignores and
            // updateButtons treats as a disabled next button.
            return spread;
        }
        if (spread <= 0) {
            return 0;
        }
        int currentIndex = spread - 1;
        String currentEntry = entrySpreads.get(currentIndex).discovery().itemId();
        int previousIndex = currentIndex - 1;
        // Steps back over the rest of the current entry's spreads to find the last spread of the
        // entry before it.
        while (previousIndex >= 0 && entrySpreads.get(previousIndex).discovery().itemId().equals(currentEntry)) {
            previousIndex--;
        }
        if (previousIndex < 0) {
            // The current entry is the first one, so going back leads to the directory.
            return 0;
        }
        String previousEntry = entrySpreads.get(previousIndex).discovery().itemId();
        // Walks back to the first spread of that previous entry, so entry mode always lands on an
        // entry's opening page.
        while (previousIndex > 0 && entrySpreads.get(previousIndex - 1).discovery().itemId().equals(previousEntry)) {
            previousIndex--;
        }
        return previousIndex + 1;
    }

    /**
     * Switching mode only changes what previous and next do, so the buttons are updated without
     * any navigation.
     */
    private void setNavigationMode(NavigationMode mode) {
        if (navigationMode == mode) {
            return;
        }
        navigationMode = mode;
        updateButtons();
    }

    private void jumpToCategory(CodexCategory category) {
        // A category without discoveries has no first spread, so its button does nothing even when
        // clicked.
        Integer firstSpread = firstCategorySpreads.get(category);
        if (firstSpread != null) {
            navigateTo(firstSpread);
        }
    }

    /**
     * Finds the spread holding the remembered entry and spread index for the current player.
     * Without a player, without a cursor, with a blank cursor, or with an entry no longer present,
     * it returns the directory.
     */
    private int restoreLastSpread() {
        if (Minecraft.m_91087_().f_91074_ == null) {
            return 0;
        }
        CodexCursor cursor = LAST_CURSOR_BY_PLAYER.get(Minecraft.m_91087_().f_91074_.m_20148_());
        if (cursor == null || cursor.entryId().isBlank()) {
            return 0;
        }
        for (int index = 0; index < entrySpreads.size(); index++) {
            SpreadView view = entrySpreads.get(index);
            if (view.discovery().itemId().equals(cursor.entryId())
                    && view.entrySpreadIndex() == cursor.entrySpreadIndex()) {
                return index + 1;
            }
        }
        return 0;
    }

    /**
     * Stores the current spread under the player's UUID. Navigating to the directory stores a
     * blank cursor, so the next opening starts at the directory.
     */
    private void rememberCurrentSpread() {
        if (Minecraft.m_91087_().f_91074_ == null) {
            return;
        }
        UUID playerId = Minecraft.m_91087_().f_91074_.m_20148_();
        if (spread <= 0 || spread - 1 >= entrySpreads.size()) {
            LAST_CURSOR_BY_PLAYER.put(playerId, new CodexCursor("", -1));
            return;
        }
        SpreadView view = entrySpreads.get(spread - 1);
        LAST_CURSOR_BY_PLAYER.put(playerId, new CodexCursor(view.discovery().itemId(),
                view.entrySpreadIndex()));
    }

    /**
     * Opens the concept screen only on an entry spread whose entry is supported, passing this
     * screen as the one to return to and the definition's icon item.
     */
    private void openConceptScreen() {
        String entryId = currentConceptEntryId();
        // These checks repeat the bounds guard, so a click on this tab with no valid spread has no
        // effect.
        if (entryId.isBlank() || f_96541_ == null || spread <= 0 || spread - 1 >= entrySpreads.size()) {
            return;
        }
        SpreadView view = entrySpreads.get(spread - 1);
        f_96541_.m_91152_(new ConceptDeconstructionScreen(this, entryId,
                view.definition().iconItemId()));
    }

    private void openTitleCatalog() {
        // The codex screen does not open the title catalogue itself; it asks the server with an
        // OPEN action and an empty argument.
        ModMessages.sendToServer(new TitleActionPacket(TitleScreenAction.OPEN, ""));
    }

    private void drawTitleMedallion(GuiGraphics graphics, int centerX, int centerY) {
        graphics.m_280509_(centerX - 4, centerY - 5, centerX + 5, centerY + 4, 0xFFC99B42);
        graphics.m_280509_(centerX - 2, centerY - 3, centerX + 3, centerY + 2, 0xFFF1D68C);
        graphics.m_280509_(centerX - 4, centerY + 4, centerX - 1, centerY + 8, 0xFF8A3028);
        graphics.m_280509_(centerX + 2, centerY + 4, centerX + 5, centerY + 8, 0xFF8A3028);
        graphics.m_280509_(centerX - 1, centerY - 1, centerX + 2, centerY + 1, 0xFF6B4A1D);
    }

    /**
     * Returns the current entry's id only when it is an entry spread and the concept registry
     * supports that id; otherwise it returns an empty string, which hides the concept tab.
     */
    private String currentConceptEntryId() {
        if (spread <= 0 || spread - 1 >= entrySpreads.size()) {
            return "";
        }
        String entryId = entrySpreads.get(spread - 1).discovery().itemId();
        return ConceptDeconstructionRegistry.supports(entryId) ? entryId : "";
    }

    private void playPageTurn() {
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_5496_(SoundEvents.f_11713_, 0.65F,
                    0.92F + pageTurnDirection * 0.05F);
        }
    }

    /**
     * Starts the reveal for the shown entry if it is not yet revealed and not already running.
     * Starting a new reveal replaces revealingEntry, so leaving an entry mid-reveal drops its
     * progress, and it restarts from zero when revisited.
     */
    private void beginRevealIfNeeded() {
        if (spread == 0 || spread - 1 >= entrySpreads.size()) {
            return;
        }
        CodexDiscovery discovery = entrySpreads.get(spread - 1).discovery();
        if (!discovery.revealed() && !revealedThisSession.contains(discovery.itemId())
                && !revealingEntry.equals(discovery.itemId())) {
            revealingEntry = discovery.itemId();
            revealStartedAt = Util.m_137550_();
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_5496_(SoundEvents.f_11713_, 0.4F, 0.68F);
            }
        }
    }

    /**
     * Recomputes every button flag from the spread, the navigation mode and the discovered
     * categories. Each field is null-checked because navigateTo can call this before any widgets
     * exist.
     */
    private void updateButtons() {
        if (previousButton != null) {
            // In entry mode a direction is enabled only when adjacentEntrySpread would actually
            // move, which also covers the first and last entries.
            previousButton.f_93623_ = navigationMode == NavigationMode.PAGE
                    ? spread > 0
                    : adjacentEntrySpread(-1) != spread;
        }
        if (nextButton != null) {
            nextButton.f_93623_ = navigationMode == NavigationMode.PAGE
                    ? spread < entrySpreads.size()
                    : adjacentEntrySpread(1) != spread;
        }
        if (indexButton != null) {
            // The index and mode controls are hidden on the directory, since they only apply to
            // entry spreads.
            indexButton.f_93624_ = spread > 0;
        }
        if (pageModeButton != null) {
            pageModeButton.f_93624_ = spread > 0;
        }
        if (entryModeButton != null) {
            entryModeButton.f_93624_ = spread > 0;
        }
        directoryButtons.forEach((category, button) -> {
            // Directory buttons show only on spread 0, and bookmark tabs show only elsewhere, so
            // exactly one set of category controls is visible.
            button.f_93624_ = spread == 0;
            button.f_93623_ = firstCategorySpreads.containsKey(category);
        });
        bookmarkButtons.forEach((category, button) -> {
            button.f_93624_ = spread > 0;
            button.f_93623_ = firstCategorySpreads.containsKey(category);
        });
        String conceptEntryId = currentConceptEntryId();
        if (conceptBookmarkButton != null) {
            // The concept tab is shown and enabled only when the current entry supports concepts.
            // The title tab is not touched here and stays visible.
            conceptBookmarkButton.f_93624_ = !conceptEntryId.isBlank();
            conceptBookmarkButton.f_93623_ = conceptBookmarkButton.f_93624_;
        }
    }

    /**
     * Arrow keys follow the current navigation mode, and Home returns to the directory. Any other
     * key goes to the default handling.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Left arrow
        if (keyCode == 263) {
            navigateRelative(-1);
            return true;
        }
        // Right arrow
        if (keyCode == 262) {
            navigateRelative(1);
            return true;
        }
        // Home
        if (keyCode == 268) {
            navigateTo(0);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (delta != 0.0D) {
            // Scrolling down (negative delta) moves forward and scrolling up moves back, following
            // the current navigation mode.
            navigateRelative(delta < 0.0D ? 1 : -1);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private enum NavigationMode {
        PAGE,
        ENTRY
    }

    /**
     * One displayed spread: its discovery, the entry's definition, the spread's own layout, and
     * its zero-based position among the entry's entrySpreadCount spreads.
     */
    private record SpreadView(CodexDiscovery discovery, CodexEntryDefinition definition,
                              CodexEntryDefinition.SpreadDefinition spreadDefinition,
                              int entrySpreadIndex, int entrySpreadCount) {
    }

    /**
     * Cache key for wrapped lines; record equality compares both the text and the width.
     */
    private record TextCacheKey(String text, int width) {
    }

    /**
     * Remembered position: an entry id and a spread index within that entry. A blank id with index
     * -1 means the directory.
     */
    private record CodexCursor(String entryId, int entrySpreadIndex) {
    }
}
