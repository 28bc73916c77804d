/*
 * Client screen for a token-based summon: a left rail lists pools, and the player picks one and
 * sends RequestLootPacket for one or ten pulls. The server answers through the static receive
 * methods, which forward to the screen only while it is the one open. Returned items are revealed
 * card by card on the tick, then result actions and warehouse actions go out as
 * LootWarehouseActionPacket. The flow is driven by the State enum and the warehouseOpen flag:
 * IDLE, then REVEALING, then FINISHED, and back to IDLE only when a pool sync reports no active
 * results. updateButtons must run after any change to these, and the layout numbers in the render
 * methods are repeated in the click and scroll hit tests, so both sides must change together.
 */
package com.example.mymod.LootToken;

import com.example.mymod.MyMod;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.networking.LootWarehouseActionPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.RequestLootPacket;
import com.example.mymod.networking.RequestLootPoolSyncPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;

public class LootTokenScreen extends AbstractContainerScreen<LootTokenMenu> {
    /**
     * Drives which panel is drawn and which buttons show. REVEALING lasts while the tick hands out
     * cards, and FINISHED holds the result actions until a sync clears the results.
     */
    private enum State {
        IDLE,
        REVEALING,
        FINISHED
    }

    private static final ResourceLocation RUNE_TEXTURE = new ResourceLocation("fantasyweapons", "textures/gui/mystic_rune.png");
    private static final ResourceLocation HALO_TEXTURE = new ResourceLocation("fantasyweapons", "textures/particle/halo04.png");

    private static final int BACKGROUND = -216655845;
    private static final int RAIL_BACKGROUND = -266263255;
    private static final int PANEL_BACKGROUND = -668258252;
    private static final int PANEL_LIGHT = -482721467;
    private static final int TEXT = -856090;
    private static final int MUTED_TEXT = -6444632;
    private static final int CYAN = -10164257;
    private static final int GOLD = -14232;
    private static final int BORDER = -11774118;

    /**
     * Static, so it outlives this screen instance; a newly opened screen starts with the pool the
     * player last selected or received loot from.
     */
    private static ResourceLocation lastSelectedPool = LootTokenPools.NORMAL_POOL_ID;

    /**
     * Replaced wholesale on each pool sync; index 0 is drawn as the fixed top tab and the rest
     * form the scrollable directional list.
     */
    private final List<LootTokenPoolInfo> pools = new ArrayList<>();
    /**
     * Holds copies of the stacks received, so the reveal animation and dissolve counting never
     * touch the caller's stacks.
     */
    private final List<ItemStack> resultItems = new ArrayList<>();
    /**
     * Warehouse grid contents from the latest sync; the grid maps a clicked cell back to an entry
     * by its index here.
     */
    private final List<LootWarehouseViewEntry> warehouseEntries = new ArrayList<>();

    private Button pullOnceButton;
    private Button pullTenButton;
    private Button detailsButton;
    private Button skipButton;
    private Button dissolveButton;
    private Button claimButton;
    private Button rerollButton;
    private Button storeButton;
    private Button warehouseButton;
    private Button warehouseBackButton;
    private Button claimWarehouseButton;

    private State state = State.IDLE;
    private ResourceLocation selectedPoolId = lastSelectedPool;
    private int pity;
    private int tokenCount;
    private int railScroll;
    private int warehouseScroll;
    /**
     * Count of leading result cards already shown; cards at index visibleResults and above draw as
     * runes.
     */
    private int visibleResults;
    /**
     * Ticks left before the next card is revealed; set per rarity so rarer cards hold the screen
     * longer.
     */
    private int revealCooldown;
    /**
     * One age per result card: -1 means not yet revealed, otherwise ticks since reveal, capped at
     * 80 by the tick. Ages below 12 drive the pop-in scale.
     */
    private int[] revealAges = new int[0];
    /**
     * Full-screen tint strength set by a legendary reveal and faded by the tick; 0.42 fades out in
     * about 17 ticks at 0.025 per tick.
     */
    private float screenFlashAlpha;
    private boolean detailsOpen;
    private boolean warehouseOpen;
    private Component feedbackMessage = Component.m_237119_();
    /**
     * Ticks the feedback banner stays visible; set to 80 on each message and counted down in the
     * tick.
     */
    private int feedbackTicks;
    private boolean feedbackSuccess;
    /**
     * Cleared at the start of every frame and set by whichever item cell or artwork the cursor is
     * over, so the item tooltip follows the current frame only.
     */
    private ItemStack hoveredStack = ItemStack.f_41583_;

    public LootTokenScreen(LootTokenMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Default size; m_7856_ shrinks it to fit the window. The vanilla labels are moved off-screen.
        this.f_97726_ = 960;
        this.f_97727_ = 540;
        this.f_97731_ = 10000;
        this.f_97729_ = 10000;
    }

    /**
     * Entry point for a pool sync from the network side. If another screen is open the data is
     * dropped, and the next sync is only requested when m_7856_ runs again.
     */
    public static void receivePoolSync(
            List<LootTokenPoolInfo> poolInfos,
            int pity,
            int tokenCount,
            List<LootWarehouseViewEntry> warehouseEntries,
            List<ItemStack> activeResults,
            ResourceLocation activePoolId
    ) {
        if (Minecraft.m_91087_().f_91080_ instanceof LootTokenScreen screen) {
            screen.applyPoolSync(poolInfos, pity, tokenCount, warehouseEntries, activeResults, activePoolId);
        }
    }

    /**
     * Shows a server reply to a warehouse action as a banner for 80 ticks, with a different sound,
     * volume and pitch for success and failure.
     */
    public static void receiveWarehouseFeedback(Component message, boolean success) {
        if (Minecraft.m_91087_().f_91080_ instanceof LootTokenScreen screen) {
            screen.feedbackMessage = message;
            screen.feedbackSuccess = success;
            screen.feedbackTicks = 80;
            screen.playLocalSound(success ? SoundEvents.f_11871_ : SoundEvents.f_12507_, success ? 0.55F : 0.7F, success ? 1.25F : 1.0F);
        }
    }

    /**
     * Starts the card reveal for loot the server has rolled; ignored unless this screen is open.
     */
    public static void receiveLoot(List<ItemStack> loot, ResourceLocation poolId, int pity, int tokenCount) {
        if (Minecraft.m_91087_().f_91080_ instanceof LootTokenScreen screen) {
            screen.startReveal(loot, poolId, pity, tokenCount);
        }
    }

    @Override
    protected void m_7856_() {
        // Fits the panel into the window with a 10-pixel margin each side, within 300..960 by
        // 240..540. For example, an 800x480 window gives 780x460, which is above the 620 compact
        // threshold used throughout.
        this.f_97726_ = Math.max(300, Math.min(960, this.f_96543_ - 20));
        this.f_97727_ = Math.max(240, Math.min(540, this.f_96544_ - 20));
        super.m_7856_();
        // Buttons are rebuilt from scratch on every call, so all button fields are reassigned here
        // and state is reapplied by updateButtons at the end.
        this.m_169413_();
        int buttonWidth = this.f_97726_ < 620 ? 94 : 138;
        int buttonY = this.f_97736_ + this.f_97727_ - 38;
        int buttonRight = this.f_97735_ + this.f_97726_ - 16;
        this.pullTenButton = this.m_142416_(new Button.Builder(Component.m_237115_("gui.fantasyweapons.loot_token.summon_ten"), button -> requestLoot(10))
                .m_252987_(buttonRight - buttonWidth, buttonY, buttonWidth, 22)
                .m_253136_());
        this.pullOnceButton = this.m_142416_(new Button.Builder(Component.m_237115_("gui.fantasyweapons.loot_token.summon_once"), button -> requestLoot(1))
                .m_252987_(buttonRight - buttonWidth * 2 - 8, buttonY, buttonWidth, 22)
                .m_253136_());
        this.detailsButton = this.m_142416_(new Button.Builder(Component.m_237113_("i"), button -> detailsOpen = !detailsOpen)
                .m_252987_(contentLeft() + 14, buttonY, 22, 22)
                .m_253136_());
        this.warehouseButton = this.m_142416_(new Button.Builder(Component.m_237115_("gui.fantasyweapons.loot_token.warehouse"), button -> openWarehouse())
                .m_252987_(buttonRight - (this.f_97726_ < 620 ? 78 : 112), this.f_97736_ + 11, this.f_97726_ < 620 ? 78 : 112, 22)
                .m_253136_());
        // Occupies the same bottom-right spot as the pull buttons; updateButtons shows only one of
        // the two groups at a time.
        this.skipButton = this.m_142416_(new Button.Builder(Component.m_237115_("gui.fantasyweapons.loot_token.skip"), button -> revealAll())
                .m_252987_(buttonRight - 92, buttonY, 92, 22)
                .m_253136_());

        int buttonGap = 7;
        int contentWidth = this.f_97726_ - railWidth();
        int sideMargin = this.f_97726_ < 620 ? 8 : 16;
        int usableWidth = contentWidth - sideMargin * 2;
        // Splits the content width into four equal buttons of 40..170 pixels. With a panel width
        // of 780: content 674, margin 16, usable 642, so (642 - 21) / 4 = 155 each, a group of 641
        // wide, centred 16 pixels from contentLeft.
        int actionWidth = Math.max(40, Math.min(170, (usableWidth - buttonGap * 3) / 4));
        int groupWidth = actionWidth * 4 + buttonGap * 3;
        int actionX = contentLeft() + (contentWidth - groupWidth) / 2;
        this.dissolveButton = this.m_142416_(new Button.Builder(Component.m_237115_("gui.fantasyweapons.loot_token.dissolve"), button -> sendWarehouseAction(LootWarehouseActionPacket.Action.DISSOLVE_CURRENT))
                .m_252987_(actionX, buttonY, actionWidth, 22)
                .m_253136_());
        this.claimButton = this.m_142416_(new Button.Builder(Component.m_237115_("gui.fantasyweapons.loot_token.claim_all"), button -> sendWarehouseAction(LootWarehouseActionPacket.Action.CLAIM_CURRENT))
                .m_252987_(actionX + actionWidth + buttonGap, buttonY, actionWidth, 22)
                .m_253136_());
        this.rerollButton = this.m_142416_(new Button.Builder(Component.m_237115_("gui.fantasyweapons.loot_token.reroll_ten"), button -> sendWarehouseAction(LootWarehouseActionPacket.Action.REROLL_TEN))
                .m_252987_(actionX + (actionWidth + buttonGap) * 2, buttonY, actionWidth, 22)
                .m_253136_());
        this.storeButton = this.m_142416_(new Button.Builder(Component.m_237115_("gui.fantasyweapons.loot_token.store_current"), button -> sendWarehouseAction(LootWarehouseActionPacket.Action.STORE_CURRENT))
                .m_252987_(actionX + (actionWidth + buttonGap) * 3, buttonY, actionWidth, 22)
                .m_253136_());

        this.warehouseBackButton = this.m_142416_(new Button.Builder(Component.m_237115_("gui.fantasyweapons.loot_token.back_to_summon"), button -> closeWarehouse())
                .m_252987_(contentLeft() + 16, buttonY, this.f_97726_ < 620 ? 92 : 120, 22)
                .m_253136_());
        this.claimWarehouseButton = this.m_142416_(new Button.Builder(Component.m_237115_("gui.fantasyweapons.loot_token.claim_warehouse"), button -> sendWarehouseAction(LootWarehouseActionPacket.Action.CLAIM_WAREHOUSE))
                .m_252987_(buttonRight - (this.f_97726_ < 620 ? 118 : 152), buttonY, this.f_97726_ < 620 ? 118 : 152, 22)
                .m_253136_());
        // Visibility is set before the sync request goes out, so the screen is already consistent
        // while the answer is pending.
        updateButtons();
        ModMessages.sendToServer(new RequestLootPoolSyncPacket());
    }

    /**
     * Replaces pools, warehouse entries, pity and balance from the server, then reconciles the
     * local result view with the server's active results, the selected pool and the scroll
     * positions.
     */
    private void applyPoolSync(
            List<LootTokenPoolInfo> poolInfos,
            int pity,
            int tokenCount,
            List<LootWarehouseViewEntry> warehouseEntries,
            List<ItemStack> activeResults,
            ResourceLocation activePoolId
    ) {
        this.pools.clear();
        this.pools.addAll(poolInfos);
        this.warehouseEntries.clear();
        this.warehouseEntries.addAll(warehouseEntries);
        this.pity = pity;
        this.tokenCount = tokenCount;
        // Warehouse size may have shrunk, so the scroll offset is clamped before the grid is drawn
        // again.
        clampWarehouseScroll();
        // Results the server still holds are shown at once as finished, with all ages at 80 so no
        // pop animation replays. A reveal in progress is left alone so the animation is not cut
        // short.
        if (!activeResults.isEmpty() && this.state != State.REVEALING) {
            this.resultItems.clear();
            activeResults.forEach(stack -> this.resultItems.add(stack.m_41777_()));
            this.selectedPoolId = activePoolId;
            lastSelectedPool = activePoolId;
            this.visibleResults = this.resultItems.size();
            this.revealAges = new int[this.resultItems.size()];
            Arrays.fill(this.revealAges, 80);
            this.state = State.FINISHED;
            this.warehouseOpen = false;
            this.detailsOpen = false;
        } else if (activeResults.isEmpty() && this.state == State.FINISHED) {
            clearResults();
        }
        // Falls back to NORMAL_POOL_ID if the selected pool is no longer offered, and stores it as
        // the remembered pool too.
        if (this.pools.stream().noneMatch(pool -> pool.id().equals(this.selectedPoolId))) {
            this.selectedPoolId = LootTokenPools.NORMAL_POOL_ID;
            lastSelectedPool = this.selectedPoolId;
        }
        clampRailScroll();
        updateButtons();
    }

    /**
     * Copies the loot, adopts the pool it was rolled from and resets every card to hidden (-1).
     * The first card appears 10 ticks later, when the tick's cooldown runs out.
     */
    private void startReveal(List<ItemStack> loot, ResourceLocation poolId, int pity, int tokenCount) {
        this.resultItems.clear();
        loot.forEach(stack -> this.resultItems.add(stack.m_41777_()));
        this.selectedPoolId = poolId;
        lastSelectedPool = poolId;
        this.pity = pity;
        this.tokenCount = tokenCount;
        this.visibleResults = 0;
        this.revealCooldown = 10;
        this.revealAges = new int[this.resultItems.size()];
        Arrays.fill(this.revealAges, -1);
        this.detailsOpen = false;
        this.state = State.REVEALING;
        updateButtons();
        playLocalSound(SoundEvents.f_12288_, 0.45F, 1.6F);
    }

    private void requestLoot(int pulls) {
        // Pulls are sent only from IDLE, with enough tokens for the count and a pool available.
        // The button activity set by updateButtons is checked again here.
        if (this.state != State.IDLE || tokenCount < pulls || selectedPool() == null) {
            return;
        }
        ModMessages.sendToServer(new RequestLootPacket(pulls, this.selectedPoolId));
        // Both pull buttons stay inactive until the next updateButtons, which runs when the loot
        // or a sync arrives, so repeated clicks cannot send duplicate requests.
        this.pullOnceButton.f_93623_ = false;
        this.pullTenButton.f_93623_ = false;
    }

    /**
     * Disables every action button until a later updateButtons call re-enables them according to
     * the new state.
     */
    private void sendWarehouseAction(LootWarehouseActionPacket.Action action) {
        ModMessages.sendToServer(new LootWarehouseActionPacket(action));
        setActionButtonsActive(false);
    }

    private void sendWarehouseAction(LootWarehouseActionPacket.Action action, long entryId) {
        ModMessages.sendToServer(new LootWarehouseActionPacket(action, entryId));
        setActionButtonsActive(false);
    }

    /**
     * Opens only from IDLE, so the warehouse cannot cover a reveal or unclaimed results; the
     * details panel is closed so it does not draw over the grid.
     */
    private void openWarehouse() {
        if (this.state != State.IDLE) {
            return;
        }
        this.warehouseOpen = true;
        this.detailsOpen = false;
        updateButtons();
        playLocalSound(SoundEvents.f_11889_, 0.45F, 1.15F);
    }

    private void closeWarehouse() {
        this.warehouseOpen = false;
        updateButtons();
        playLocalSound(SoundEvents.f_11888_, 0.4F, 1.2F);
    }

    /**
     * Resets to an empty IDLE view; the zero-length age array keeps the tick's age loop a no-op.
     */
    private void clearResults() {
        this.resultItems.clear();
        this.revealAges = new int[0];
        this.visibleResults = 0;
        this.state = State.IDLE;
    }

    /**
     * Skips the animation: all cards count as shown. Hidden ages (-1) become 0, so they pop in
     * together, while cards already shown keep their age.
     */
    private void revealAll() {
        if (this.state != State.REVEALING) {
            return;
        }
        this.visibleResults = this.resultItems.size();
        for (int i = 0; i < this.revealAges.length; i++) {
            this.revealAges[i] = Math.max(0, this.revealAges[i]);
        }
        this.state = State.FINISHED;
        updateButtons();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        this.screenFlashAlpha = Math.max(0.0F, this.screenFlashAlpha - 0.025F);
        if (feedbackTicks > 0) {
            feedbackTicks--;
        }
        // Only revealed cards (age 0 or more) age, and they stop at 80; this runs before the
        // reveal below, so a card revealed this tick first shows at age 0.
        for (int i = 0; i < this.revealAges.length; i++) {
            if (this.revealAges[i] >= 0 && this.revealAges[i] < 80) {
                this.revealAges[i]++;
            }
        }
        if (this.state != State.REVEALING) {
            return;
        }
        // Pre-decrement: a cooldown of 4 reveals the next card on the fourth tick after it was
        // set.
        if (--this.revealCooldown > 0) {
            return;
        }
        // Covers loot that arrived empty, or a state left REVEALING with everything already shown,
        // by moving straight to FINISHED.
        if (this.visibleResults >= this.resultItems.size()) {
            this.state = State.FINISHED;
            updateButtons();
            return;
        }

        int index = this.visibleResults++;
        this.revealAges[index] = 0;
        ItemStack reward = this.resultItems.get(index);
        // Legendary is checked first, so a legendary stack gets the flash, two sounds and a
        // 15-tick pause whatever its Rarity. Epic waits 10 ticks, rare 7 and the rest 4.
        if (LootTokenPools.isLegendary(reward)) {
            this.screenFlashAlpha = 0.42F;
            playLocalSound(SoundEvents.f_12275_, 0.9F, 0.72F);
            playLocalSound(SoundEvents.f_144243_, 1.0F, 0.72F);
            this.revealCooldown = 15;
        } else if (reward.m_41791_() == Rarity.EPIC) {
            playLocalSound(SoundEvents.f_12275_, 0.55F, 1.35F);
            this.revealCooldown = 10;
        } else if (reward.m_41791_() == Rarity.RARE) {
            playLocalSound(SoundEvents.f_12210_.get(), 0.75F, 1.65F);
            this.revealCooldown = 7;
        } else {
            playLocalSound(SoundEvents.f_12215_.get(), 0.45F, 1.4F);
            this.revealCooldown = 4;
        }

        // Switches to FINISHED as soon as the last card appears, so the result buttons show
        // without waiting for another cooldown.
        if (this.visibleResults >= this.resultItems.size()) {
            this.state = State.FINISHED;
            updateButtons();
        }
    }

    /**
     * Derives visibility and activity of every button from state, warehouseOpen, the balance and
     * the results, and refreshes their labels.
     */
    private void updateButtons() {
        // Buttons exist only after m_7856_; a sync or loot arriving earlier skips this, and
        // m_7856_ calls it again at its end.
        if (this.pullOnceButton == null) {
            return;
        }
        // The pull, details and warehouse buttons share one condition: IDLE and not in the
        // warehouse view.
        boolean idle = this.state == State.IDLE && !this.warehouseOpen;
        this.pullOnceButton.f_93624_ = idle;
        this.pullTenButton.f_93624_ = idle;
        this.detailsButton.f_93624_ = idle;
        this.warehouseButton.f_93624_ = idle;
        this.skipButton.f_93624_ = this.state == State.REVEALING;
        this.dissolveButton.f_93624_ = this.state == State.FINISHED;
        this.claimButton.f_93624_ = this.state == State.FINISHED;
        this.rerollButton.f_93624_ = this.state == State.FINISHED;
        this.storeButton.f_93624_ = this.state == State.FINISHED;
        this.warehouseBackButton.f_93624_ = this.warehouseOpen;
        this.claimWarehouseButton.f_93624_ = this.warehouseOpen;

        // selectedPool falls back to the first pool when the id is unknown, so this is false only
        // while no pool list has arrived yet.
        boolean hasPool = idle && selectedPool() != null;
        this.pullOnceButton.f_93623_ = hasPool && tokenCount >= 1;
        this.pullTenButton.f_93623_ = hasPool && tokenCount >= 10;
        this.detailsButton.f_93623_ = hasPool;
        this.warehouseButton.f_93623_ = hasPool;

        this.dissolveButton.f_93623_ = this.state == State.FINISHED && countDissolvableResults() > 0;
        this.claimButton.f_93623_ = this.state == State.FINISHED && !this.resultItems.isEmpty();
        // Reroll is enabled only when the balance covers ten tokens.
        this.rerollButton.f_93623_ = this.state == State.FINISHED && tokenCount >= 10;
        this.storeButton.f_93623_ = this.state == State.FINISHED && !this.resultItems.isEmpty();
        this.claimWarehouseButton.f_93623_ = this.warehouseOpen && !this.warehouseEntries.isEmpty();

        int dissolvables = countDissolvableResults();
        // Each refined result counts as 3 for the label; for example, 4 refined stacks show a
        // value of 12, and with none the plain label is used.
        int dissolveValue = dissolvables * 3;
        boolean compactButtons = this.f_97726_ < 620;
        this.dissolveButton.m_93666_(dissolveValue > 0
                ? Component.m_237110_(compactButtons ? "gui.fantasyweapons.loot_token.dissolve_value_compact" : "gui.fantasyweapons.loot_token.dissolve_value", dissolveValue)
                : Component.m_237115_(compactButtons ? "gui.fantasyweapons.loot_token.dissolve_compact" : "gui.fantasyweapons.loot_token.dissolve"));
        this.claimButton.m_93666_(Component.m_237115_(compactButtons ? "gui.fantasyweapons.loot_token.claim_all_compact" : "gui.fantasyweapons.loot_token.claim_all"));
        this.rerollButton.m_93666_(Component.m_237115_(compactButtons ? "gui.fantasyweapons.loot_token.reroll_ten_compact" : "gui.fantasyweapons.loot_token.reroll_ten"));
        this.storeButton.m_93666_(Component.m_237115_(compactButtons ? "gui.fantasyweapons.loot_token.store_current_compact" : "gui.fantasyweapons.loot_token.store_current"));
        // The warehouse button label carries the number of distinct entries, not the total item
        // count.
        this.warehouseButton.m_93666_(Component.m_237110_("gui.fantasyweapons.loot_token.warehouse_count", this.warehouseEntries.size()));
    }

    /**
     * Each button is null-checked because this can run before m_7856_ has built them.
     */
    private void setActionButtonsActive(boolean active) {
        if (this.dissolveButton != null) this.dissolveButton.f_93623_ = active;
        if (this.claimButton != null) this.claimButton.f_93623_ = active;
        if (this.rerollButton != null) this.rerollButton.f_93623_ = active;
        if (this.storeButton != null) this.storeButton.f_93623_ = active;
        if (this.claimWarehouseButton != null) this.claimWarehouseButton.f_93623_ = active;
    }

    /**
     * Counts stacks, not items: a refined stack of 5 counts once.
     */
    private int countDissolvableResults() {
        int count = 0;
        for (ItemStack stack : this.resultItems) {
            if (LootTokenPools.isRefinedReward(stack)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Must be cleared before the panel draws, because the cell and artwork draws during the
        // superclass render are what set it.
        this.hoveredStack = ItemStack.f_41583_;
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (this.screenFlashAlpha > 0.0F) {
            int alpha = (int) (this.screenFlashAlpha * 255.0F);
            // The fade alpha goes into the top byte of a fixed RGB colour; at 0.42 the alpha is
            // 107.
            graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, (alpha << 24) | 0x00FFE6A0);
        }
        // An item tooltip takes priority; button tooltips are only drawn when no item is under the
        // cursor.
        if (!this.hoveredStack.m_41619_()) {
            graphics.m_280153_(this.f_96547_, this.hoveredStack, mouseX, mouseY);
        } else {
            renderControlTooltip(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = this.f_97735_;
        int top = this.f_97736_;
        int right = left + this.f_97726_;
        int bottom = top + this.f_97727_;
        int contentLeft = contentLeft();

        graphics.m_280509_(left, top, right, bottom, BACKGROUND);
        graphics.m_280509_(left, top, contentLeft, bottom, RAIL_BACKGROUND);
        graphics.m_280509_(contentLeft, top, contentLeft + 1, bottom, BORDER);
        renderBackdropGeometry(graphics, contentLeft, top, right, bottom);
        renderHeader(graphics, contentLeft, top, right);
        renderPersistentTokenBalance(graphics, right, top);

        if (this.warehouseOpen) {
            renderWarehouseRail(graphics);
            renderWarehouse(graphics, mouseX, mouseY);
        } else {
            renderPoolRail(graphics, mouseX, mouseY);
        }
        // Pool view and details only in IDLE outside the warehouse; REVEALING and FINISHED both
        // show the result grid.
        if (!this.warehouseOpen && this.state == State.IDLE) {
            renderSelectedPool(graphics, mouseX, mouseY);
            renderPityAndCurrency(graphics);
            if (this.detailsOpen) {
                renderDetails(graphics);
            }
        } else if (!this.warehouseOpen) {
            renderResults(graphics, mouseX, mouseY);
        }
        renderFeedback(graphics);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // All text is drawn in m_7286_.
    }

    /**
     * Decorative backdrop over the content area. The speck positions come only from the selected
     * pool id's hash, so each pool keeps a stable pattern that changes when another pool is
     * picked.
     */
    private void renderBackdropGeometry(GuiGraphics graphics, int left, int top, int right, int bottom) {
        int seed = this.selectedPoolId == null ? 0 : this.selectedPoolId.hashCode();
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < 34; i++) {
            // floorMod keeps positions inside the area even for a negative hash; Math.max(1, ...)
            // avoids a zero modulus on a degenerate size.
            int x = left + Math.floorMod(seed * 31 + i * 83, Math.max(1, width));
            int y = top + Math.floorMod(seed * 17 + i * 47, Math.max(1, height - 54));
            int alpha = i % 5 == 0 ? 1080354783 : 610233196;
            graphics.m_280509_(x, y, x + (i % 3 == 0 ? 3 : 1), y + 1, alpha);
        }
        for (int line = top + 58; line < bottom - 52; line += 32) {
            graphics.m_280509_(left, line, right, line + 1, 306137162);
        }
        // A vertical line that moves 2 pixels per unit of the counter read from f_91073_ and wraps
        // at the area width; it stays at the left edge when f_91073_ is null.
        int scan = left + (int) ((this.f_96541_.f_91073_ == null ? 0L : this.f_96541_.f_91073_.m_46467_() * 2L) % Math.max(1, width));
        graphics.m_280509_(scan, top + 44, scan + 1, bottom - 48, 1214572511);
        // The right-hand panel is a third of the width but never narrower than 180 pixels.
        int panelStart = right - Math.max(180, width / 3);
        graphics.m_280509_(panelStart, top + 44, right, bottom - 48, 640365624);
        graphics.m_280509_(panelStart + 18, top + 44, panelStart + 21, bottom - 48, 1308608616);
    }

    /**
     * Header bar over the content area; the title and subtitle are cut to the width left after
     * space is reserved for the warehouse button and the token balance.
     */
    private void renderHeader(GuiGraphics graphics, int left, int top, int right) {
        graphics.m_280509_(left, top, right, top + 44, -383111631);
        graphics.m_280509_(left, top + 43, right, top + 44, BORDER);
        // The reserve depends on whether the warehouse button is visible. For example, with a
        // 112-wide button it is 112 + 34 + 114 = 260 pixels.
        int rightReserve = warehouseButton != null && warehouseButton.f_93624_ ? warehouseButton.m_5711_() + 34 : 28;
        rightReserve += this.f_97726_ < 620 ? 92 : 114;
        int availableTitleWidth = Math.max(80, right - left - rightReserve);
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(Component.m_237115_("gui.fantasyweapons.loot_token.system_title").getString(), availableTitleWidth), left + 16, top + 11, TEXT, false);
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(Component.m_237115_("gui.fantasyweapons.loot_token.system_subtitle").getString(), availableTitleWidth), left + 16, top + 25, MUTED_TEXT, false);
    }

    /**
     * Token balance box in the header, placed just left of the warehouse button while that button
     * is visible, otherwise 8 pixels from the right edge.
     */
    private void renderPersistentTokenBalance(GuiGraphics graphics, int right, int top) {
        int warehouseReserve = warehouseButton != null && warehouseButton.f_93624_ ? warehouseButton.m_5711_() + 18 : 8;
        int width = this.f_97726_ < 620 ? 82 : 104;
        int x1 = right - warehouseReserve;
        int x0 = x1 - width;
        graphics.m_280509_(x0, top + 8, x1, top + 36, -1256447451);
        graphics.m_280637_(x0, top + 8, width, 28, -10919066);
        renderScaledItem(graphics, new ItemStack(MyMod.LOOT_TOKEN.get()), x0 + 7, top + 13, 1.05F);
        // A negative balance is shown as 0.
        String count = Integer.toString(Math.max(0, this.tokenCount));
        graphics.m_280056_(this.f_96547_, count, x1 - this.f_96547_.m_92895_(count) - 9, top + 18, TEXT, false);
    }

    /**
     * Pool list: the first pool is a fixed tab at the top, and the rest scroll below a divider in
     * 58-pixel rows, railScroll rows down. The positions here must match the hit tests in m_6375_.
     */
    private void renderPoolRail(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = this.f_97735_;
        int y = this.f_97736_;
        int width = railWidth();
        graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.pool_list"), x + width / 2, y + 14, MUTED_TEXT);
        // Until the first sync arrives, the list shows a loading label and nothing else.
        if (this.pools.isEmpty()) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.loading"), x + width / 2, y + 64, MUTED_TEXT);
            return;
        }

        renderPoolTab(graphics, this.pools.get(0), x + 8, y + 34, mouseX, mouseY, true);
        graphics.m_280509_(x + 12, y + 91, x + width - 12, y + 92, BORDER);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.directional"), x + 10, y + 99, MUTED_TEXT, false);

        int listTop = y + 113;
        int listBottom = y + this.f_97727_ - 16;
        int visible = visibleDirectionalTabs();
        graphics.m_280588_(x, listTop, x + width, listBottom);
        for (int row = 0; row < visible; row++) {
            // Offset by 1 because index 0 is the fixed tab; railScroll 2 puts pools 3, 4, ... in
            // the first rows.
            int poolIndex = row + 1 + this.railScroll;
            if (poolIndex >= this.pools.size()) {
                break;
            }
            int tabY = listTop + row * 58;
            renderPoolTab(graphics, this.pools.get(poolIndex), x + 8, tabY, mouseX, mouseY, false);
        }
        graphics.m_280618_();

        // The scrollbar appears only when directional pools outnumber the visible rows. Example:
        // 11 directional pools, 5 visible, a 331-pixel bar: thumb 331*5/11 = 150 tall, and at
        // scroll 3 of 6 it sits 181*3/6 = 90 pixels down.
        if (this.pools.size() - 1 > visible) {
            int barX = x + width - 4;
            int barHeight = Math.max(20, listBottom - listTop);
            int maxScroll = Math.max(1, this.pools.size() - 1 - visible);
            int thumbHeight = Math.max(16, barHeight * visible / Math.max(1, this.pools.size() - 1));
            int thumbY = listTop + (barHeight - thumbHeight) * this.railScroll / maxScroll;
            graphics.m_280509_(barX, listTop, barX + 2, listBottom, 1430210634);
            graphics.m_280509_(barX, thumbY, barX + 2, thumbY + thumbHeight, CYAN);
        }
    }

    /**
     * Warehouse summary for the rail: count of distinct entries, sum of all their counts, and a
     * wrapped note.
     */
    private void renderWarehouseRail(GuiGraphics graphics) {
        int x = this.f_97735_;
        int y = this.f_97736_;
        int width = railWidth();
        // Summed as long so large stored counts cannot overflow while adding.
        long totalUnits = this.warehouseEntries.stream().mapToLong(LootWarehouseViewEntry::count).sum();
        graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.warehouse"), x + width / 2, y + 16, GOLD);
        renderCenteredScaledItem(graphics, new ItemStack(Items.f_42108_), x + width / 2, y + 74, width < 100 ? 2.5F : 3.25F);
        graphics.m_280653_(this.f_96547_, Component.m_237110_("gui.fantasyweapons.loot_token.warehouse_types", this.warehouseEntries.size()), x + width / 2, y + 120, TEXT);
        graphics.m_280653_(this.f_96547_, Component.m_237110_("gui.fantasyweapons.loot_token.warehouse_units", totalUnits), x + width / 2, y + 136, MUTED_TEXT);

        int noteY = y + 168;
        Component note = Component.m_237115_("gui.fantasyweapons.loot_token.warehouse_safe");
        for (FormattedCharSequence line : this.f_96547_.m_92923_(note, Math.max(56, width - 18))) {
            graphics.m_280364_(this.f_96547_, line, x + width / 2, noteY, MUTED_TEXT);
            noteY += 11;
        }
    }

    /**
     * Warehouse grid: as many columns as fit (at least 2), rows of 77 pixels, scrolled by whole
     * rows via warehouseScroll. clampWarehouseScroll and warehouseEntryAt repeat this geometry.
     */
    private void renderWarehouse(GuiGraphics graphics, int mouseX, int mouseY) {
        int contentLeft = contentLeft();
        int top = this.f_97736_ + 44;
        int width = this.f_97726_ - railWidth();
        int listBottom = this.f_97736_ + this.f_97727_ - 46;
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.warehouse_title"), contentLeft + 18, top + 15, TEXT, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.warehouse_hint"), contentLeft + 18, top + 29, MUTED_TEXT, false);

        if (this.warehouseEntries.isEmpty()) {
            renderCenteredScaledItem(graphics, new ItemStack(Items.f_42009_), contentLeft + width / 2, top + 112, 3.5F);
            graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.warehouse_empty"), contentLeft + width / 2, top + 154, MUTED_TEXT);
            return;
        }

        int cellW = width < 520 ? 72 : 82;
        int cellH = 70;
        int gap = 7;
        // Example: a content width of 674 uses 82-wide cells, so (674 - 36 + 7) / 89 = 7 columns.
        int columns = Math.max(2, (width - 36 + gap) / (cellW + gap));
        int gridWidth = columns * cellW + (columns - 1) * gap;
        int startX = contentLeft + (width - gridWidth) / 2;
        int startY = top + 52;
        int visibleHeight = Math.max(cellH, listBottom - startY);
        int cellStep = cellH + gap;
        int rows = Math.max(1, visibleHeight / cellStep);
        graphics.m_280588_(contentLeft + 6, startY, contentLeft + width - 6, listBottom);
        int firstIndex = this.warehouseScroll * columns;
        // Covers one more row than fits fully, so a row cut by the bottom edge is still drawn.
        int maxVisibleCards = (rows + 1) * columns;
        for (int offset = 0; offset < maxVisibleCards; offset++) {
            int index = firstIndex + offset;
            if (index >= this.warehouseEntries.size()) {
                break;
            }
            int col = offset % columns;
            int row = offset / columns;
            int x = startX + col * (cellW + gap);
            int y = startY + row * cellStep;
            renderWarehouseCell(graphics, this.warehouseEntries.get(index), x, y, cellW, cellH, mouseX, mouseY);
        }
        graphics.m_280618_();
        // Rounds up. For example, 30 entries in 7 columns make 5 rows; with 4 visible rows the bar
        // shows and the maximum scroll is 1.
        int totalRows = (this.warehouseEntries.size() + columns - 1) / columns;
        if (totalRows > rows) {
            int barX = contentLeft + width - 9;
            int barHeight = listBottom - startY;
            int maxScroll = Math.max(1, totalRows - rows);
            int thumbHeight = Math.max(18, barHeight * rows / totalRows);
            int thumbY = startY + (barHeight - thumbHeight) * this.warehouseScroll / maxScroll;
            graphics.m_280509_(barX, startY, barX + 2, listBottom, 1430210634);
            graphics.m_280509_(barX, thumbY, barX + 2, thumbY + thumbHeight, CYAN);
        }
    }

    /**
     * One warehouse card. While hovered it takes the rarity colour for its border and records its
     * stack for the item tooltip.
     */
    private void renderWarehouseCell(GuiGraphics graphics, LootWarehouseViewEntry entry, int x, int y, int width, int height, int mouseX, int mouseY) {
        boolean hovered = inside(mouseX, mouseY, x, y, width, height);
        int color = rarityColor(entry.stack());
        graphics.m_280509_(x, y, x + width, y + height, hovered ? PANEL_LIGHT : PANEL_BACKGROUND);
        graphics.m_280637_(x, y, width, height, hovered ? color : BORDER);
        graphics.m_280509_(x, y, x + width, y + 2, color);
        renderCenteredScaledItem(graphics, entry.stack(), x + width / 2, y + 25, 2.4F);
        String name = this.f_96547_.m_92834_(entry.stack().m_41786_().getString(), width - 8);
        graphics.m_280137_(this.f_96547_, name, x + width / 2, y + 48, TEXT);
        String count = "x" + entry.count();
        graphics.m_280056_(this.f_96547_, count, x + width - 5 - this.f_96547_.m_92895_(count), y + 6, GOLD, false);
        if (hovered) {
            this.hoveredStack = entry.stack();
        }
    }

    /**
     * Banner with the last server reply, shown while feedbackTicks is positive and the message
     * text is non-empty.
     */
    private void renderFeedback(GuiGraphics graphics) {
        if (feedbackTicks <= 0 || feedbackMessage.getString().isEmpty()) {
            return;
        }
        int contentWidth = this.f_97726_ - railWidth();
        // Fits the text plus 28 pixels of padding, but never wider than the content area minus 32.
        int boxWidth = Math.min(contentWidth - 32, this.f_96547_.m_92852_(feedbackMessage) + 28);
        int x = contentLeft() + (contentWidth - boxWidth) / 2;
        int y = this.f_97736_ + 48;
        int fill = feedbackSuccess ? -265532861 : -262524876;
        int border = feedbackSuccess ? CYAN : -33402;
        graphics.m_280509_(x, y, x + boxWidth, y + 22, fill);
        graphics.m_280637_(x, y, boxWidth, 22, border);
        graphics.m_280653_(this.f_96547_, feedbackMessage, x + boxWidth / 2, y + 7, TEXT);
    }

    /**
     * Draws one rail tab; normal marks the fixed first tab, which is 50 tall against 52 for
     * directional tabs, and these heights are repeated in m_6375_.
     */
    private void renderPoolTab(GuiGraphics graphics, LootTokenPoolInfo pool, int x, int y, int mouseX, int mouseY, boolean normal) {
        int width = railWidth() - 16;
        int height = normal ? 50 : 52;
        boolean selected = pool.id().equals(this.selectedPoolId);
        boolean hovered = inside(mouseX, mouseY, x, y, width, height);
        int fill = selected ? -247840443 : hovered ? -449627843 : -987091150;
        graphics.m_280509_(x, y, x + width, y + height, fill);
        if (selected) {
            graphics.m_280509_(x, y, x + 3, y + height, poolAccent(pool));
        }
        graphics.m_280637_(x, y, width, height, selected ? poolAccent(pool) : -12169133);
        renderScaledItem(graphics, pool.icon(), x + 8, y + 9, normal ? 2.0F : 1.75F);
        // In the 82-pixel compact rail only the icon fits, so the name and tag line are skipped.
        if (railWidth() >= 100) {
            String poolName = this.f_96547_.m_92834_(pool.title().getString(), width - 43);
            graphics.m_280056_(this.f_96547_, poolName, x + 42, y + 10, TEXT, false);
            graphics.m_280614_(this.f_96547_, normal ? Component.m_237115_("gui.fantasyweapons.loot_token.permanent") : Component.m_237115_("gui.fantasyweapons.loot_token.rate_up"), x + 42, y + 27, selected ? poolAccent(pool) : MUTED_TEXT, false);
        }
    }

    /**
     * Pool view for IDLE: type label, enlarged title and wrapped description on the left, and
     * rotating artwork to the right.
     */
    private void renderSelectedPool(GuiGraphics graphics, int mouseX, int mouseY) {
        LootTokenPoolInfo pool = selectedPool();
        int x = contentLeft();
        int y = this.f_97736_ + 44;
        int width = this.f_97726_ - railWidth();
        int height = this.f_97727_ - 92;
        // Null only before any pool has been synced.
        if (pool == null) {
            return;
        }
        int accent = poolAccent(pool);
        // The text column takes 42% of the content width, kept within 190..340; for 674 that is
        // 283.
        int infoWidth = Math.min(340, Math.max(190, width * 42 / 100));
        int textX = x + 24;
        int textY = y + 32;
        graphics.m_280509_(textX, textY, textX + 4, textY + 54, accent);
        graphics.m_280614_(this.f_96547_, pool.isNormalPool() ? Component.m_237115_("gui.fantasyweapons.loot_token.pool.normal_type") : Component.m_237115_("gui.fantasyweapons.loot_token.pool.directional_type"), textX + 14, textY + 1, accent, false);

        // The title is drawn at 1.35 scale inside its own pose push/pop, so later draws keep the
        // normal scale.
        var pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(textX + 14, textY + 19, 0.0F);
        pose.m_85841_(1.35F, 1.35F, 1.0F);
        graphics.m_280614_(this.f_96547_, pool.title(), 0, 0, TEXT, false);
        pose.m_85849_();

        Component summary = pool.isNormalPool() ? Component.m_237115_("gui.fantasyweapons.loot_token.pool.normal_description") : Component.m_237115_("gui.fantasyweapons.loot_token.pool.directional_description");
        int textBottom = textY + 77;
        for (FormattedCharSequence line : this.f_96547_.m_92923_(summary, infoWidth - 10)) {
            graphics.m_280649_(this.f_96547_, line, textX, textBottom, MUTED_TEXT, false);
            textBottom += 12;
        }
        if (!pool.isNormalPool()) {
            graphics.m_280509_(textX, textBottom + 10, textX + infoWidth - 12, textBottom + 11, 1716279130);
            graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.featured_rule"), textX, textBottom + 20, GOLD, false);
        }

        // The art centre is placed in the middle of the space right of the text column, at least
        // 90 pixels past it.
        int artCenterX = x + infoWidth + Math.max(90, (width - infoWidth) / 2);
        int artCenterY = y + height / 2 + 4;
        renderPoolArtwork(graphics, pool, artCenterX, artCenterY, accent, mouseX, mouseY);
    }

    /**
     * Pool artwork: a halo tinted with the pool accent, turning with the f_91073_ counter, then
     * the featured items either as one large centre item or on a ring, each able to set the
     * hovered stack.
     */
    private void renderPoolArtwork(GuiGraphics graphics, LootTokenPoolInfo pool, int centerX, int centerY, int accent, int mouseX, int mouseY) {
        long time = this.f_96541_.f_91073_ == null ? 0L : this.f_96541_.f_91073_.m_46467_();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, centerY, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(time * 0.16F));
        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::m_172817_);
        // Splits the accent's RGB bytes into 0..1 channels; the halo alpha is fixed at 0.25
        // instead of the accent's own alpha.
        float red = ((accent >> 16) & 255) / 255.0F;
        float green = ((accent >> 8) & 255) / 255.0F;
        float blue = (accent & 255) / 255.0F;
        RenderSystem.setShaderColor(red, green, blue, 0.25F);
        graphics.m_280163_(HALO_TEXTURE, -112, -112, 0.0F, 0.0F, 224, 224, 224, 224);
        // The shader colour is reset right after the halo so later draws are not tinted.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
        graphics.m_280168_().m_85849_();

        List<ItemStack> items = pool.featuredItems();
        // A single featured item is drawn at scale 7 (112 pixels), with a hover box of the same
        // size.
        if (items.size() == 1) {
            renderCenteredScaledItem(graphics, items.get(0), centerX, centerY, 7.0F);
            if (inside(mouseX, mouseY, centerX - 56, centerY - 56, 112, 112)) {
                this.hoveredStack = items.get(0);
            }
            return;
        }

        int radius = pool.isNormalPool() ? 84 : 68;
        for (int i = 0; i < items.size(); i++) {
            // Items are evenly spaced starting from the top. With 4 items at radius 84: top,
            // right, bottom, left, each 84 pixels from the centre.
            double angle = -Math.PI / 2 + (Math.PI * 2 * i / items.size());
            int x = centerX + (int) (Math.cos(angle) * radius);
            int y = centerY + (int) (Math.sin(angle) * radius);
            float scale = pool.isNormalPool() ? 3.5F : 4.2F;
            renderCenteredScaledItem(graphics, items.get(i), x, y, scale);
            // The hover square matches the scaled item: 16 * 3.5 = 56 pixels for normal pools.
            int size = (int) (16.0F * scale);
            if (inside(mouseX, mouseY, x - size / 2, y - size / 2, size, size)) {
                this.hoveredStack = items.get(i);
            }
        }
        // Normal pools also put their own icon in the middle of the ring.
        if (pool.isNormalPool()) {
            renderCenteredScaledItem(graphics, pool.icon(), centerX, centerY, 4.6F);
        }
    }

    /**
     * Bottom strip in IDLE: pity text and progress bar against a cap of 180, plus the token
     * balance.
     */
    private void renderPityAndCurrency(GuiGraphics graphics) {
        int x = contentLeft();
        int y = this.f_97736_ + this.f_97727_;
        int right = this.f_97735_ + this.f_97726_;
        int barX = x + 50;
        int barY = y - 30;
        int barWidth = Math.max(80, Math.min(230, this.f_97726_ / 4));
        graphics.m_280614_(this.f_96547_, Component.m_237110_("gui.fantasyweapons.loot_token.pity", this.pity, 180), barX, barY - 12, MUTED_TEXT, false);
        graphics.m_280509_(barX, barY, barX + barWidth, barY + 3, -12300976);
        // The fill is clamped to the bar. With a 195-pixel bar and pity 90 it is 97 pixels, and
        // pity above 180 shows as full.
        int fill = Mth.m_14045_(barWidth * this.pity / 180, 0, barWidth);
        graphics.m_280509_(barX, barY, barX + fill, barY + 3, GOLD);

        int currencyX = right - (this.f_97726_ < 620 ? 228 : 300);
        renderScaledItem(graphics, new ItemStack(MyMod.LOOT_TOKEN.get()), currencyX, y - 34, 1.25F);
        graphics.m_280614_(this.f_96547_, Component.m_237110_("gui.fantasyweapons.loot_token.balance", this.tokenCount), currencyX + 22, y - 29, TEXT, false);
    }

    /**
     * Details overlay from the "i" button: three wrapped paragraphs in a box of at most 360x190.
     */
    private void renderDetails(GuiGraphics graphics) {
        int x = contentLeft() + 14;
        int y = this.f_97736_ + 58;
        int width = Math.min(360, this.f_97726_ - railWidth() - 28);
        int height = Math.min(190, this.f_97727_ - 118);
        graphics.m_280509_(x, y, x + width, y + height, -181784782);
        graphics.m_280637_(x, y, width, height, CYAN);
        graphics.m_280509_(x, y, x + width, y + 3, CYAN);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.details_title"), x + 14, y + 14, TEXT, false);

        int textY = y + 38;
        List<Component> paragraphs = List.of(
                Component.m_237115_("gui.fantasyweapons.loot_token.details_pity"),
                Component.m_237115_("gui.fantasyweapons.loot_token.details_directional"),
                Component.m_237115_("gui.fantasyweapons.loot_token.details_unlock")
        );
        for (Component paragraph : paragraphs) {
            for (FormattedCharSequence line : this.f_96547_.m_92923_(paragraph, width - 28)) {
                graphics.m_280649_(this.f_96547_, line, x + 14, textY, MUTED_TEXT, false);
                textY += 11;
            }
            // Extra 7-pixel gap after each paragraph.
            textY += 7;
        }
    }

    /**
     * Result grid for REVEALING and FINISHED: at most 5 columns, with cards sized to fill the area
     * between 52..116 wide and 76..116 tall.
     */
    private void renderResults(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = contentLeft();
        int y = this.f_97736_ + 44;
        int width = this.f_97726_ - railWidth();
        int height = this.f_97727_ - 92;
        graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.results"), x + width / 2, y + 18, TEXT);
        if (this.state == State.FINISHED) {
            int refinedCount = countDissolvableResults();
            Component summary = refinedCount > 0
                    ? Component.m_237110_("gui.fantasyweapons.loot_token.result_dissolve_summary", refinedCount, refinedCount * 3)
                    : Component.m_237115_("gui.fantasyweapons.loot_token.result_saved");
            graphics.m_280653_(this.f_96547_, summary, x + width / 2, y + 31, refinedCount > 0 ? MUTED_TEXT : GOLD);
        }

        int count = this.resultItems.size();
        if (count == 0) {
            return;
        }
        int columns = count == 1 ? 1 : Math.min(5, count);
        int rows = (count + columns - 1) / columns;
        int gap = this.f_97726_ < 620 ? 5 : 9;
        int maxCardWidth = 116;
        // Ten results on a content area of 674x368 give 5 columns by 2 rows, and both sizes reach
        // the 116 cap: (674 - 40 - 36) / 5 = 119 and (368 - 72 - 9) / 2 = 143.
        int cardWidth = Math.min(maxCardWidth, Math.max(52, (width - 40 - gap * (columns - 1)) / columns));
        int cardHeight = Math.min(maxCardWidth, Math.max(76, (height - 72 - gap * (rows - 1)) / rows));
        int gridWidth = columns * cardWidth + (columns - 1) * gap;
        int gridHeight = rows * cardHeight + (rows - 1) * gap;
        int startX = x + (width - gridWidth) / 2;
        // The grid is centred vertically below the heading, but never moved above 51 pixels from
        // the content top.
        int startY = y + 51 + Math.max(0, (height - 66 - gridHeight) / 2);

        for (int index = 0; index < count; index++) {
            int col = index % columns;
            int row = index / columns;
            int cardX = startX + col * (cardWidth + gap);
            int cardY = startY + row * (cardHeight + gap);
            renderResultCell(graphics, index, cardX, cardY, cardWidth, cardHeight, mouseX, mouseY);
        }
    }

    /**
     * One result card: a rune until revealed, then the item with a pop-in scale, its name (gold if
     * legendary) and its count.
     */
    private void renderResultCell(GuiGraphics graphics, int index, int x, int y, int width, int height, int mouseX, int mouseY) {
        boolean revealed = index < this.visibleResults;
        ItemStack stack = this.resultItems.get(index);
        int accent = revealed ? rarityColor(stack) : BORDER;
        graphics.m_280509_(x, y, x + width, y + height, PANEL_BACKGROUND);
        graphics.m_280637_(x, y, width, height, accent);
        graphics.m_280509_(x, y, x + width, y + 3, accent);

        if (!revealed) {
            // The rune is 32 pixels square, or smaller on cards narrower than 48.
            int rune = Math.min(32, Math.min(width, height) - 16);
            graphics.m_280163_(RUNE_TEXTURE, x + (width - rune) / 2, y + (height - rune) / 2, 0.0F, 0.0F, rune, rune, rune, rune);
            return;
        }

        int age = this.revealAges[index];
        // Cards start enlarged and settle to normal over 12 ticks: age 0 gives 1.67x, age 6 gives
        // 1.33x, and age 12 or more gives 1x.
        float pop = age >= 0 && age < 12 ? 1.0F + (12 - age) / 18.0F : 1.0F;
        float scale = (height >= 100 ? 3.1F : 2.3F) * pop;
        renderCenteredScaledItem(graphics, stack, x + width / 2, y + height / 2 - 8, scale);
        String name = this.f_96547_.m_92834_(stack.m_41786_().getString(), width - 10);
        graphics.m_280137_(this.f_96547_, name, x + width / 2, y + height - 18, LootTokenPools.isLegendary(stack) ? GOLD : TEXT);
        if (stack.m_41613_() > 1) {
            graphics.m_280056_(this.f_96547_, "x" + stack.m_41613_(), x + width - 22, y + 8, TEXT, false);
        }
        if (inside(mouseX, mouseY, x, y, width, height)) {
            this.hoveredStack = stack;
        }
    }

    /**
     * Tooltips for the visible buttons; the first match in this order wins.
     */
    private void renderControlTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.detailsButton != null && this.detailsButton.f_93624_ && inside(mouseX, mouseY, this.detailsButton.m_252754_(), this.detailsButton.m_252907_(), this.detailsButton.m_5711_(), this.detailsButton.m_93694_())) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.details_tooltip"), mouseX, mouseY);
        } else if (this.warehouseButton != null && this.warehouseButton.f_93624_ && inside(mouseX, mouseY, this.warehouseButton.m_252754_(), this.warehouseButton.m_252907_(), this.warehouseButton.m_5711_(), this.warehouseButton.m_93694_())) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.warehouse_tooltip"), mouseX, mouseY);
        } else if (this.dissolveButton != null && this.dissolveButton.f_93624_ && inside(mouseX, mouseY, this.dissolveButton.m_252754_(), this.dissolveButton.m_252907_(), this.dissolveButton.m_5711_(), this.dissolveButton.m_93694_())) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.dissolve_tooltip"), mouseX, mouseY);
        } else if (this.claimButton != null && this.claimButton.f_93624_ && inside(mouseX, mouseY, this.claimButton.m_252754_(), this.claimButton.m_252907_(), this.claimButton.m_5711_(), this.claimButton.m_93694_())) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.claim_tooltip"), mouseX, mouseY);
        } else if (this.rerollButton != null && this.rerollButton.f_93624_ && inside(mouseX, mouseY, this.rerollButton.m_252754_(), this.rerollButton.m_252907_(), this.rerollButton.m_5711_(), this.rerollButton.m_93694_())) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.reroll_tooltip"), mouseX, mouseY);
        } else if (this.storeButton != null && this.storeButton.f_93624_ && inside(mouseX, mouseY, this.storeButton.m_252754_(), this.storeButton.m_252907_(), this.storeButton.m_5711_(), this.storeButton.m_93694_())) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.loot_token.store_tooltip"), mouseX, mouseY);
        }
    }

    /**
     * Legendary is checked before Rarity, so a legendary stack is always gold whatever its Rarity
     * value.
     */
    private int rarityColor(ItemStack stack) {
        if (LootTokenPools.isLegendary(stack)) {
            return GOLD;
        }
        return switch (stack.m_41791_()) {
            case EPIC -> -1733377;
            case RARE -> -9385473;
            case UNCOMMON -> -8792694;
            default -> -4801091;
        };
    }

    /**
     * Normal pools are cyan; a directional pool with any featured stack matching
     * CodexEntries.MYTHIC gets its own colour, and other directional pools are gold.
     */
    private int poolAccent(LootTokenPoolInfo pool) {
        if (pool.isNormalPool()) {
            return CYAN;
        }
        if (pool.featuredItems().stream().anyMatch(stack -> stack.m_204117_(CodexEntries.MYTHIC))) {
            return -7481345;
        }
        return GOLD;
    }

    private void renderScaledItem(GuiGraphics graphics, ItemStack stack, int x, int y, float scale) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280480_(stack, 0, 0);
        graphics.m_280168_().m_85849_();
    }

    /**
     * The item is drawn at -8,-8 in the scaled space, so its 16-pixel square is centred on the
     * point at any scale.
     */
    private void renderCenteredScaledItem(GuiGraphics graphics, ItemStack stack, int centerX, int centerY, float scale) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, centerY, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280480_(stack, -8, -8);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Looks up the selected id and falls back to the first pool when it is not in the list; null
     * only when the list is empty.
     */
    private LootTokenPoolInfo selectedPool() {
        return this.pools.stream()
                .filter(pool -> pool.id().equals(this.selectedPoolId))
                .findFirst()
                .orElse(this.pools.isEmpty() ? null : this.pools.get(0));
    }

    private int contentLeft() {
        return this.f_97735_ + railWidth();
    }

    /**
     * The rail narrows from 106 to 82 pixels when the panel is under 620 wide.
     */
    private int railWidth() {
        return this.f_97726_ < 620 ? 82 : 106;
    }

    /**
     * Rows of 58 pixels that fit below the fixed tab, at least 1; a panel 460 tall fits (460 -
     * 129) / 58 = 5.
     */
    private int visibleDirectionalTabs() {
        return Math.max(1, (this.f_97727_ - 129) / 58);
    }

    /**
     * Keeps railScroll within 0 and the number of directional pools beyond the visible rows; 11
     * directional pools with 5 visible allow 0..6.
     */
    private void clampRailScroll() {
        int maxScroll = Math.max(0, this.pools.size() - 1 - visibleDirectionalTabs());
        this.railScroll = Mth.m_14045_(this.railScroll, 0, maxScroll);
    }

    /**
     * Repeats renderWarehouse's column and row maths: H - 142 equals listBottom minus startY, and
     * 77 is the cell plus gap. A panel 460 tall gives 318 / 77 = 4 rows.
     */
    private void clampWarehouseScroll() {
        int width = this.f_97726_ - railWidth();
        int cellW = width < 520 ? 72 : 82;
        int gap = 7;
        int columns = Math.max(2, (width - 36 + gap) / (cellW + gap));
        int visibleHeight = Math.max(70, this.f_97727_ - 142);
        int rows = Math.max(1, visibleHeight / 77);
        int totalRows = (this.warehouseEntries.size() + columns - 1) / columns;
        this.warehouseScroll = Mth.m_14045_(this.warehouseScroll, 0, Math.max(0, totalRows - rows));
    }

    /**
     * Half-open bounds: a point on the right or bottom edge is outside.
     */
    private boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (this.warehouseOpen && button == 0) {
            LootWarehouseViewEntry entry = warehouseEntryAt(mouseX, mouseY);
            if (entry != null) {
                sendWarehouseAction(LootWarehouseActionPacket.Action.WITHDRAW_ENTRY, entry.id());
                return true;
            }
        } else if (this.state == State.IDLE && button == 0 && !this.pools.isEmpty()) {
            int railX = this.f_97735_ + 8;
            int y = this.f_97736_;
            int width = railWidth() - 16;
            // Matches the fixed first tab drawn at y + 34, 50 pixels tall.
            if (inside(mouseX, mouseY, railX, y + 34, width, 50)) {
                selectPool(this.pools.get(0));
                return true;
            }
            int listTop = y + 113;
            int visible = visibleDirectionalTabs();
            for (int row = 0; row < visible; row++) {
                int poolIndex = row + 1 + this.railScroll;
                if (poolIndex >= this.pools.size()) {
                    break;
                }
                // Directional tab hit boxes are 52 tall on a 58-pixel pitch, so the 6-pixel gap
                // between tabs selects nothing.
                if (inside(mouseX, mouseY, railX, listTop + row * 58, width, 52)) {
                    selectPool(this.pools.get(poolIndex));
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.warehouseOpen && inside(mouseX, mouseY, contentLeft(), this.f_97736_ + 44, this.f_97726_ - railWidth(), this.f_97727_ - 90)) {
            this.warehouseScroll -= (int) Math.signum(delta);
            clampWarehouseScroll();
            return true;
        }
        if (inside(mouseX, mouseY, this.f_97735_, this.f_97736_, railWidth(), this.f_97727_)) {
            this.railScroll -= (int) Math.signum(delta);
            clampRailScroll();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Space or Enter skips the reveal animation.
        if (this.state == State.REVEALING && (keyCode == 32 || keyCode == 257)) {
            revealAll();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Selecting a pool also closes details and updates the pull buttons, since their activity
     * depends on the selected pool.
     */
    private void selectPool(LootTokenPoolInfo pool) {
        this.selectedPoolId = pool.id();
        lastSelectedPool = this.selectedPoolId;
        this.detailsOpen = false;
        updateButtons();
        playLocalSound(SoundEvents.f_12490_.get(), 0.45F, 1.15F);
    }

    /**
     * Maps a cursor point to a warehouse entry using renderWarehouse's geometry, or returns null
     * outside the grid, in a gap or past the last entry.
     */
    private LootWarehouseViewEntry warehouseEntryAt(double mouseX, double mouseY) {
        int contentLeft = contentLeft();
        int top = this.f_97736_ + 44;
        int width = this.f_97726_ - railWidth();
        int listBottom = this.f_97736_ + this.f_97727_ - 46;
        int cellW = width < 520 ? 72 : 82;
        int cellH = 70;
        int gap = 7;
        int columns = Math.max(2, (width - 36 + gap) / (cellW + gap));
        int gridWidth = columns * cellW + (columns - 1) * gap;
        int startX = contentLeft + (width - gridWidth) / 2;
        int startY = top + 52;
        if (!inside(mouseX, mouseY, startX, startY, gridWidth, (listBottom - startY))) {
            return null;
        }
        // Division by the 89-pixel pitch picks the column; the inside check below then rejects
        // points that fall in the 7-pixel gap.
        int column = (int) ((mouseX - startX) / (cellW + gap));
        int row = (int) ((mouseY - startY) / (cellH + gap));
        int x = startX + column * (cellW + gap);
        int y = startY + row * (cellH + gap);
        if (column < 0 || column >= columns || !inside(mouseX, mouseY, x, y, cellW, cellH)) {
            return null;
        }
        // Adds the scrolled rows. With scroll 1 and 7 columns, row 2, column 3 gives (1 + 2) * 7 +
        // 3 = 24.
        int index = (this.warehouseScroll + row) * columns + column;
        return index >= 0 && index < this.warehouseEntries.size() ? this.warehouseEntries.get(index) : null;
    }

    /**
     * Plays the sound only when f_91074_ is non-null; otherwise the call does nothing.
     */
    private void playLocalSound(SoundEvent sound, float volume, float pitch) {
        if (this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_5496_(sound, volume, pitch);
        }
    }

    @Override
    public void m_7379_() {
        super.m_7379_();
    }
}
