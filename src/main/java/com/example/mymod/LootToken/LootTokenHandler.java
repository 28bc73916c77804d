/*
 * Server-side logic for spending loot tokens and managing each player's loot warehouse. The
 * weighted reward table is built once in the static block, and a per-player pity counter is kept
 * in persistent data. A draw removes tokens and rolls each result: a forced legendary at the pity
 * threshold, a bonus legendary roll, or otherwise the weighted table, with a featured-reward swap
 * in non-normal pools. The results become the warehouse's active batch and are sent in a
 * SendLootResultPacket. Other warehouse actions claim, store, dissolve or reroll that batch, or
 * withdraw archived entries, and most of them end with forceSave, a feedback packet and a fresh
 * SyncLootPoolsPacket.
 */
package com.example.mymod.LootToken;

import com.example.mymod.MyMod;
import com.example.mymod.codex.CodexDiscoveryService;
import com.example.mymod.codex.CodexDiscoverySource;
import com.example.mymod.networking.LootWarehouseActionPacket;
import com.example.mymod.networking.LootWarehouseFeedbackPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SendLootResultPacket;
import com.example.mymod.networking.SyncLootPoolsPacket;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.registries.ForgeRegistries;

public final class LootTokenHandler {

    /**
     * Persistent-data key for the count of pulls since the last legendary; getPity clamps whatever
     * is stored to 0..PITY_THRESHOLD.
     */
    private static final String PITY_COUNTER_KEY = "mymod:loot_token_pity_counter";
    /**
     * draw increments pity before comparing, so the 180th consecutive pull without a legendary is
     * forced to be legendary.
     */
    public static final int PITY_THRESHOLD = 180;
    private static final float LEGENDARY_RATE_BONUS = 0.01f;
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    private static final List<LootEntry> LOOT_POOL = new ArrayList<>();
    private static final List<LootTokenPools.FeaturedReward> LEGENDARY_REWARDS =
            LootTokenPools.allLegendaryRewards();
    /**
     * Sum of the legendary rewards' normal weights. The static block enters these same weights
     * into the table, so this is the legendary share of totalWeight that rollLegendaryRateBonus
     * uses.
     */
    private static final int LEGENDARY_WEIGHT = LEGENDARY_REWARDS.stream()
            .mapToInt(LootTokenPools.FeaturedReward::normalWeight)
            .sum();
    /**
     * Running sum of every entry weight, filled in by addLoot. This declaration must stay above
     * the static block, because static initializers run in source order and a later "= 0" would
     * wipe the sum.
     */
    private static int totalWeight = 0;

    /**
     * Candidates for the music disc entry; getRandomMusicDisc picks one of these 16 with equal
     * chance.
     */
    private static final List<Item> MUSIC_DISCS = List.of(
            Items.f_42752_, Items.f_42701_, Items.f_42702_, Items.f_42703_,
            Items.f_42704_, Items.f_42705_, Items.f_42706_, Items.f_42707_,
            Items.f_42708_, Items.f_42709_, Items.f_42710_, Items.f_42711_,
            Items.f_186363_, Items.f_220217_, Items.f_42712_, Items.f_283830_);

    static {
        // Legendary rewards are added first with their normalWeight, so the weighted table can
        // yield them too; rollWeightedEntry scans entries in this insertion order.
        for (LootTokenPools.FeaturedReward reward : LEGENDARY_REWARDS) {
            addLoot(reward::createStack, reward.normalWeight(), Rarity.EPIC);
        }

        addLoot(() -> new ItemStack(Items.f_42437_), 30, Rarity.EPIC);
        addLoot(() -> new ItemStack(Items.f_42104_), 1, Rarity.EPIC);
        addLoot(() -> new ItemStack(Items.f_42686_), 4, Rarity.EPIC);
        addLoot(() -> new ItemStack(Items.f_42679_), 10, Rarity.EPIC);

        addLoot(() -> new ItemStack(Items.f_265918_), 10, Rarity.RARE);
        addLoot(() -> new ItemStack(Items.f_42792_), 30, Rarity.RARE);
        addLoot(() -> new ItemStack(Items.f_254737_), 30, Rarity.RARE);
        addLoot(() -> new ItemStack(Items.f_42606_), 30, Rarity.RARE);
        addLoot(() -> new ItemStack(Items.f_42436_), 50, Rarity.RARE);
        // Each refined reward gets its own entry of weight 5. The supplier's item is resolved when
        // the entry is rolled, not when the table is built.
        for (Supplier<Item> refinedReward : LootTokenPools.refinedRewards()) {
            addLoot(() -> new ItemStack(refinedReward.get()), 5, Rarity.RARE);
        }
        addLoot(LootTokenHandler::createRandomEnchantedBook, 150, Rarity.RARE);
        addLoot(LootTokenHandler::getRandomMusicDisc, 40, Rarity.RARE);

        // The count is computed inside the supplier, so each roll of this entry gets a fresh
        // random stack size.
        addLoot(() -> new ItemStack(Items.f_42415_, 1 + RANDOM.m_188503_(6)), 50, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42584_, 1 + RANDOM.m_188503_(6)), 30, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42616_, 1 + RANDOM.m_188503_(6)), 50, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42417_, 1 + RANDOM.m_188503_(6)), 50, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42612_, 1 + RANDOM.m_188503_(5)), 70, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42534_, 1 + RANDOM.m_188503_(8)), 50, Rarity.UNCOMMON);

        addLoot(() -> new ItemStack(Items.f_42412_, 1 + RANDOM.m_188503_(18)), 60, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42737_, 1 + RANDOM.m_188503_(10)), 60, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_151049_, 1 + RANDOM.m_188503_(2)), 50, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42517_, 1 + RANDOM.m_188503_(6)), 50, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_41999_, 1 + RANDOM.m_188503_(2)), 70, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42416_, 1 + RANDOM.m_188503_(10)), 120, Rarity.COMMON);

        addLoot(() -> new ItemStack(Items.f_42580_, 16), 50, Rarity.COMMON);
        addLoot(() -> new ItemStack(Items.f_42486_, 16), 50, Rarity.COMMON);
        addLoot(() -> new ItemStack(Items.f_42582_, 16), 50, Rarity.COMMON);
        addLoot(() -> new ItemStack(Items.f_42659_, 16), 50, Rarity.COMMON);
        addLoot(() -> new ItemStack(Items.f_42530_, 16), 50, Rarity.COMMON);
        addLoot(() -> new ItemStack(Items.f_42698_, 16), 50, Rarity.COMMON);
        addLoot(() -> new ItemStack(Items.f_42677_, 8), 50, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(MyMod.LOOT_TOKEN.get(), 1 + RANDOM.m_188503_(10)), 50, Rarity.RARE);
        // The largest single weight; rollWeightedEntry's fallback returns this same item and
        // count.
        addLoot(() -> new ItemStack(Items.f_42594_, 16), 300, Rarity.COMMON);
    }

    private LootTokenHandler() {}

    /**
     * Passing false means a pending active batch blocks the draw instead of being archived.
     */
    public static void generateLootForPlayer(ServerPlayer player, int requestedCount, ResourceLocation poolId) {
        draw(player, requestedCount, poolId, false);
    }

    /**
     * Archived entries are sent as id, template and count views, and active entries are expanded
     * into stacks. With no warehouse, both lists are empty and the normal pool id is reported.
     */
    public static void sendPoolSync(ServerPlayer player) {
        LootWarehouseData warehouse = warehouse(player);
        List<LootWarehouseViewEntry> archived = warehouse == null ? List.of() :
                warehouse.archivedEntries().stream()
                        .map(entry -> new LootWarehouseViewEntry(entry.id(), entry.template(), entry.count()))
                        .toList();
        List<ItemStack> active = warehouse == null ? List.of() :
                warehouse.activeEntries().stream()
                        .map(entry -> entry.createStack(entry.count()))
                        .toList();
        ModMessages.sendToPlayer(new SyncLootPoolsPacket(
                LootTokenPools.createPoolInfos(player),
                getPity(player),
                countTokens(player),
                archived,
                active,
                warehouse == null ? LootTokenPools.NORMAL_POOL_ID : warehouse.activePoolId()), player);
    }

    /**
     * With no warehouse the action is dropped and no sync is sent. entryId is read only by
     * WITHDRAW_ENTRY.
     */
    public static void handleWarehouseAction(ServerPlayer player,
                                             LootWarehouseActionPacket.Action action,
                                             long entryId) {
        LootWarehouseData warehouse = warehouse(player);
        if (warehouse == null) {
            return;
        }
        switch (action) {
            case DISSOLVE_CURRENT -> dissolveCurrent(player, warehouse);
            case CLAIM_CURRENT -> claimCurrent(player, warehouse);
            case STORE_CURRENT -> storeCurrent(player, warehouse);
            case REROLL_TEN -> rerollTen(player, warehouse);
            case WITHDRAW_ENTRY -> withdrawEntry(player, warehouse, entryId);
            case CLAIM_WAREHOUSE -> claimWarehouse(player, warehouse);
        }
    }

    /**
     * Shared by fresh draws and rerolls. The checks run before anything changes, so a refusal
     * leaves the batch, tokens and pity as they were: the count must be 1 or 10, a warehouse must
     * exist, no batch may be pending unless rerolling, the pool must be unlocked and the player
     * must hold enough tokens. A bad count returns silently, without feedback or sync.
     */
    private static void draw(ServerPlayer player,
                             int requestedCount,
                             ResourceLocation poolId,
                             boolean rerollFromUnclaimed) {
        if (requestedCount != 1 && requestedCount != 10) {
            return;
        }
        LootWarehouseData warehouse = warehouse(player);
        if (warehouse == null) {
            return;
        }
        if (warehouse.hasActiveBatch() && !rerollFromUnclaimed) {
            feedback(player, "gui.fantasyweapons.loot_token.feedback.pending", false);
            sendPoolSync(player);
            return;
        }

        LootTokenPools.PoolDefinition pool = LootTokenPools.findUnlocked(player, poolId).orElse(null);
        if (pool == null || countTokens(player) < requestedCount) {
            if (pool == null) {
                feedback(player, "gui.fantasyweapons.loot_token.feedback.locked_pool", false);
            } else {
                feedback(player, "gui.fantasyweapons.loot_token.feedback.not_enough_tokens", false);
            }
            sendPoolSync(player);
            return;
        }

        // Archiving happens only after every check has passed, so a refused reroll keeps the
        // pending batch in place.
        if (rerollFromUnclaimed) {
            warehouse.archiveActiveBatch();
        }
        player.m_150109_().m_36022_(
                stack -> stack.m_150930_(MyMod.LOOT_TOKEN.get()), requestedCount, player.f_36095_.m_39730_());

        int pity = getPity(player);
        List<ItemStack> generatedItems = new ArrayList<>(requestedCount);
        // Pity rises before each roll. Example: with stored pity 175, a 10-pull reaches 176 to 180
        // on the first five pulls. The fifth pull is forced legendary and resets pity to 0, and if
        // none of the last five is legendary, pity ends at 5.
        for (int i = 0; i < requestedCount; i++) {
            ItemStack result;
            pity++;
            if (pity >= PITY_THRESHOLD) {
                result = rollLegendary(pool);
            } else if (rollLegendaryRateBonus()) {
                result = rollLegendary(pool);
            } else {
                result = rollWeightedEntry();
                // In a non-normal pool, a legendary from the weighted table is swapped for a
                // featured reward when the extra random boolean is true, the same test
                // rollLegendary applies.
                if (!pool.isNormalPool() && LootTokenPools.isLegendary(result) && RANDOM.m_188499_()) {
                    result = rollFeatured(pool);
                }
            }
            generatedItems.add(result);
            // A legendary result resets pity whichever branch produced it, so the counter always
            // tracks pulls since the last legendary.
            if (LootTokenPools.isLegendary(result)) {
                pity = 0;
            }
        }

        // Pity is written once, after the loop, so the saved value reflects every pull in this
        // draw.
        player.getPersistentData().m_128405_(PITY_COUNTER_KEY, pity);
        warehouse.beginBatch(pool.id(), generatedItems);
        for (ItemStack generatedItem : generatedItems) {
            CodexDiscoveryService.discover(player, generatedItem, CodexDiscoverySource.LOOT_TOKEN);
        }
        forceSave(player);
        // The token count is read again here so the client sees the total after spending.
        ModMessages.sendToPlayer(new SendLootResultPacket(generatedItems, pool.id(), pity, countTokens(player)), player);
    }

    private static void dissolveCurrent(ServerPlayer player, LootWarehouseData warehouse) {
        // Each dissolved refined reward pays 3 tokens; for example, 4 dissolved gives 12 tokens.
        int dissolved = warehouse.dissolveActiveRefinedRewards();
        if (dissolved <= 0) {
            feedback(player, "gui.fantasyweapons.loot_token.feedback.nothing_to_dissolve", false);
            sendPoolSync(player);
            return;
        }
        int tokenReward = dissolved * 3;
        ItemStack reward = new ItemStack(MyMod.LOOT_TOKEN.get(), tokenReward);
        player.m_150109_().m_36054_(reward);
        // Tokens that did not fit into the inventory go to the warehouse
        if (!reward.m_41619_()) {
            warehouse.addArchived(reward);
        }
        forceSave(player);
        ModMessages.sendToPlayer(new LootWarehouseFeedbackPacket(
                Component.m_237110_("gui.fantasyweapons.loot_token.feedback.dissolved", dissolved, tokenReward),
                true), player);
        sendPoolSync(player);
    }

    private static void claimCurrent(ServerPlayer player, LootWarehouseData warehouse) {
        int moved = transferEntries(player, warehouse, warehouse.activeEntries(), true);
        // Counts what is still in the active batch after the transfer. Archiving below moves these
        // leftovers to the warehouse, so nothing from the batch is lost. Example: 10 items with
        // room for 7 gives moved 7, remaining 3 and the claim_partial message.
        int remaining = warehouse.activeEntries().stream().mapToInt(LootWarehouseData.EntryView::count).sum();
        warehouse.archiveActiveBatch();
        forceSave(player);

        ModMessages.sendToPlayer(new LootWarehouseFeedbackPacket(
                Component.m_237110_(
                        remaining > 0
                                ? "gui.fantasyweapons.loot_token.feedback.claim_partial"
                                : "gui.fantasyweapons.loot_token.feedback.claimed",
                        moved,
                        remaining),
                moved > 0 || remaining > 0), player);
        sendPoolSync(player);
    }

    private static void rerollTen(ServerPlayer player, LootWarehouseData warehouse) {
        // Checks for 10 tokens first so it can refuse without touching the batch; draw repeats
        // this check and then archives the current batch before drawing from the same pool.
        if (countTokens(player) < 10) {
            feedback(player, "gui.fantasyweapons.loot_token.feedback.not_enough_tokens", false);
            sendPoolSync(player);
            return;
        }
        ResourceLocation poolId = warehouse.activePoolId();
        draw(player, 10, poolId, true);
    }

    private static void storeCurrent(ServerPlayer player, LootWarehouseData warehouse) {
        if (!warehouse.hasActiveBatch()) {
            feedback(player, "gui.fantasyweapons.loot_token.feedback.no_active_results", false);
            sendPoolSync(player);
            return;
        }
        // stored is the total item count across all active entries, not the number of entries; the
        // inventory is not touched.
        int stored = warehouse.activeEntries().stream().mapToInt(LootWarehouseData.EntryView::count).sum();
        warehouse.archiveActiveBatch();
        forceSave(player);
        ModMessages.sendToPlayer(new LootWarehouseFeedbackPacket(
                Component.m_237110_("gui.fantasyweapons.loot_token.feedback.stored", stored),
                true), player);
        sendPoolSync(player);
    }

    private static void withdrawEntry(ServerPlayer player, LootWarehouseData warehouse, long entryId) {
        LootWarehouseData.EntryView entry = warehouse.find(entryId);
        // Only entries whose batchId is 0 can be withdrawn; unknown ids and entries with a batch
        // id just trigger a resync.
        if (entry == null || entry.batchId() != 0L) {
            sendPoolSync(player);
            return;
        }
        // Moves at most one capped stack per request, so a large entry needs several withdrawals.
        int moved = transferEntry(player, warehouse, entry);
        forceSave(player);
        feedback(player,
                moved > 0 ? "gui.fantasyweapons.loot_token.feedback.withdrawn"
                        : "gui.fantasyweapons.loot_token.feedback.inventory_full",
                moved > 0);
        sendPoolSync(player);
    }

    private static void claimWarehouse(ServerPlayer player, LootWarehouseData warehouse) {
        // Drains each archived entry as far as the inventory allows; whatever does not fit stays
        // archived.
        int moved = transferEntries(player, warehouse, warehouse.archivedEntries(), true);
        forceSave(player);
        feedback(player,
                moved > 0 ? "gui.fantasyweapons.loot_token.feedback.warehouse_claimed"
                        : "gui.fantasyweapons.loot_token.feedback.inventory_full",
                moved > 0);
        sendPoolSync(player);
    }

    /**
     * Each entry is looked up again by id before every transfer because removeAmount changes the
     * stored entry between passes. The loop for an entry ends when it is gone or a transfer moves
     * nothing, meaning no more fits. With exhaustEntry false each entry gets one transfer; every
     * caller here passes true.
     */
    private static int transferEntries(ServerPlayer player,
                                       LootWarehouseData warehouse,
                                       List<LootWarehouseData.EntryView> entries,
                                       boolean exhaustEntry) {
        int moved = 0;
        for (LootWarehouseData.EntryView entry : entries) {
            while (warehouse.find(entry.id()) != null) {
                int transferred = transferEntry(player, warehouse, warehouse.find(entry.id()));
                if (transferred <= 0) {
                    break;
                }
                moved += transferred;
                if (!exhaustEntry) {
                    break;
                }
            }
        }
        return moved;
    }

    private static int transferEntry(ServerPlayer player, LootWarehouseData warehouse, LootWarehouseData.EntryView entry) {
        if (entry == null || entry.count() <= 0) {
            return 0;
        }
        // Caps one transfer at entry.template().m_41741_(). Example: a count of 100 with a cap of
        // 64 moves 64 now and 36 on the next call, if there is room.
        int requested = Math.min(entry.count(), entry.template().m_41741_());
        ItemStack toGive = entry.createStack(requested);
        int before = toGive.m_41613_();
        player.m_150109_().m_36054_(toGive);
        // What fit is measured by how much toGive shrank, and only that amount is removed from the
        // warehouse.
        int moved = before - toGive.m_41613_();
        if (moved > 0) {
            warehouse.removeAmount(entry.id(), moved);
        }
        return moved;
    }

    /**
     * Returns null when the player's data holder resolves to nothing; every caller checks for null
     * before using the result.
     */
    private static LootWarehouseData warehouse(ServerPlayer player) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.getLootWarehouse())
                .orElse(null);
    }

    private static void feedback(ServerPlayer player, String translationKey, boolean success) {
        ModMessages.sendToPlayer(new LootWarehouseFeedbackPacket(
                Component.m_237115_(translationKey), success), player);
    }

    private static void forceSave(ServerPlayer player) {
        // Saving is skipped when the player has no server reference or that server returns no
        // player list.
        if (player.f_8924_ != null && player.f_8924_.m_6846_() != null) {
            player.f_8924_.m_6846_().m_11302_();
        }
    }

    /**
     * Cumulative scan: each entry claims the roll values just below its running total. With
     * weights 30, 1 and 4 at the head of the table, a roll of 30 passes the first cursor (30) and
     * stops at the second (31).
     */
    private static ItemStack rollWeightedEntry() {
        int roll = RANDOM.m_188503_(totalWeight);
        int cursor = 0;
        for (LootEntry entry : LOOT_POOL) {
            cursor += entry.weight();
            if (roll < cursor) {
                return entry.itemSupplier().get();
            }
        }
        // Mirrors the last entry in the table and is reached only if the scan ends without a
        // match.
        return new ItemStack(Items.f_42594_, 16);
    }

    // Chance is scaled so the overall legendary rate rises by exactly LEGENDARY_RATE_BONUS
    private static boolean rollLegendaryRateBonus() {
        // The bonus branch fires with p = 0.01 / (1 - b), where b is the legendary share of the
        // table. Otherwise the weighted roll still gives a legendary at rate b, so the total is p
        // + (1 - p)b = b + 0.01. Example: b = 0.05 gives p ≈ 0.0105 and about 6% overall. The max
        // guards against b = 1, and the min caps p at 1.
        float baseRate = (float) LEGENDARY_WEIGHT / totalWeight;
        float bonusBranchRate = LEGENDARY_RATE_BONUS / Math.max(0.0001f, 1.0f - baseRate);
        return RANDOM.m_188501_() < Math.min(1.0f, bonusBranchRate);
    }

    private static ItemStack rollLegendary(LootTokenPools.PoolDefinition pool) {
        // In non-normal pools, a true random boolean routes to the pool's featured rewards.
        // Otherwise one legendary reward is picked with equal chance, ignoring normalWeight.
        if (!pool.isNormalPool() && RANDOM.m_188499_()) {
            return rollFeatured(pool);
        }
        LootTokenPools.FeaturedReward reward = LEGENDARY_REWARDS.get(RANDOM.m_188503_(LEGENDARY_REWARDS.size()));
        return reward.createStack();
    }

    private static ItemStack rollFeatured(LootTokenPools.PoolDefinition pool) {
        List<LootTokenPools.FeaturedReward> rewards = pool.featuredRewards();
        // An empty featured list falls back to rollLegendary with the normal pool, which takes the
        // equal-chance legendary path when that pool reports itself as normal.
        if (rewards.isEmpty()) {
            return rollLegendary(LootTokenPools.normalPool());
        }
        return rewards.get(RANDOM.m_188503_(rewards.size())).createStack();
    }

    private static int getPity(ServerPlayer player) {
        // Clamping means a negative or oversized stored value cannot push the counter out of
        // range.
        return Math.min(PITY_THRESHOLD, Math.max(0, player.getPersistentData().m_128451_(PITY_COUNTER_KEY)));
    }

    private static int countTokens(ServerPlayer player) {
        return player.m_150109_().m_18947_(MyMod.LOOT_TOKEN.get());
    }

    /**
     * Only the static block calls this, so the table and totalWeight are fixed once the class has
     * been initialized.
     */
    private static void addLoot(Supplier<ItemStack> supplier, int weight, Rarity rarity) {
        LOOT_POOL.add(new LootEntry(supplier, weight, rarity));
        totalWeight += weight;
    }

    /**
     * Picks with equal chance among the registered enchantments that pass both filters. The level
     * is 1 when the max level is 1 or less, and otherwise 1 plus a random value bounded by the max
     * level. With no eligible enchantment, a plain f_42517_ stack is returned instead.
     */
    private static ItemStack createRandomEnchantedBook() {
        List<Enchantment> availableEnchantments = ForgeRegistries.ENCHANTMENTS.getValues().stream()
                .filter(ench -> ench.m_6592_() && !ench.m_6589_())
                .toList();
        if (availableEnchantments.isEmpty()) {
            return new ItemStack(Items.f_42517_);
        }
        Enchantment enchantment = availableEnchantments.get(RANDOM.m_188503_(availableEnchantments.size()));
        int maxLevel = enchantment.m_6586_();
        int level = maxLevel <= 1 ? 1 : 1 + RANDOM.m_188503_(maxLevel);
        ItemStack book = new ItemStack(Items.f_42690_);
        EnchantedBookItem.m_41153_(book, new EnchantmentInstance(enchantment, level));
        return book;
    }

    private static ItemStack getRandomMusicDisc() {
        return new ItemStack(MUSIC_DISCS.get(RANDOM.m_188503_(MUSIC_DISCS.size())));
    }

    /**
     * One weighted table entry; its supplier runs on every roll, so counts and random picks are
     * fresh each time.
     */
    private record LootEntry(Supplier<ItemStack> itemSupplier, int weight, Rarity rarity) {}
}
