/*
 * Defines a fixed normal pool, a list of directional pools and a separate list of refined reward
 * items for loot tokens. Each directional pool carries a codex entry id and one or more weighted
 * featured rewards. A directional pool is offered to a player only once its entry id appears among
 * that player's codex discoveries, and the pools are ordered by when each entry was discovered.
 * createPoolInfos turns this into the display list: the normal pool first, then the unlocked
 * pools. isLegendary and isRefinedReward classify a stack by its item alone, and the warehouse
 * uses the refined check to pick entries to dissolve.
 */
package com.example.mymod.LootToken;

import com.example.mymod.MyMod;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexDiscoveryService;
import com.example.mymod.codex.CodexEntries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class LootTokenPools {
    public static final ResourceLocation NORMAL_POOL_ID = id("normal");

    /**
     * The normal pool is not in DIRECTIONAL_POOLS, so findUnlocked returns it by id without any
     * discovery check. Its featured list is empty, which is why createPoolInfos builds its preview
     * items by hand instead of calling toInfo.
     */
    private static final PoolDefinition NORMAL_POOL = new PoolDefinition(
            NORMAL_POOL_ID,
            "",
            () -> Component.m_237115_("gui.fantasyweapons.loot_token.pool.normal"),
            () -> new ItemStack((ItemLike) MyMod.CODEX.get()),
            List.of()
    );

    /**
     * List order only decides ties in the sort by discovery order. Every weight here is 1 except
     * mirror_shield and the four stasis pieces, which are 2.
     */
    private static final List<PoolDefinition> DIRECTIONAL_POOLS = List.of(
            single("golden_rush", MyMod.GOLDEN_RUSH::get, 1),
            single("ying_jie", MyMod.YING_JIE::get, 1),
            new PoolDefinition(
                    id("stasis_set"),
                    CodexEntries.STASIS_SET.entryId(),
                    () -> Component.m_237115_(CodexEntries.STASIS_SET.nameKey()),
                    () -> new ItemStack((ItemLike) MyMod.STASIS_CROWN.get()),
                    List.of(
                            reward(MyMod.STASIS_CROWN::get, 2),
                            reward(MyMod.STASIS_CHESTPLATE::get, 2),
                            reward(MyMod.STASIS_LEGGINGSS::get, 2),
                            reward(MyMod.STASIS_BOOTS::get, 2)
                    )
            ),
            single("celestial_downfall_bow", MyMod.CELESTIA_DOWNFALL::get, 1),
            single("super_light_bow", MyMod.SUPER_LIGHT::get, 1),
            single("phantom_cloak", MyMod.PHANTOM_CLOAK::get, 1),
            single("paladin", MyMod.PALADIN::get, 1),
            single("avalon_purification_matrix", MyMod.AVALON_PURIFICATION_MATRIX::get, 1),
            single("guardian_charm", MyMod.GUARDIAN_CHARM::get, 1),
            single("custom_sword", MyMod.CUSTOM_SWORD::get, 1),
            single("void_walker", MyMod.VOID_WALKER::get, 1),
            single("thunder_trident", MyMod.THUNDER_TRIDENT::get, 1),
            single("rebirth_sword", MyMod.REBIRTH_SWORD::get, 1),
            single("mirror_shield", MyMod.MIRROR_SHIELD::get, 2),
            single("ochokochi", MyMod.Ochokochi::get, 1)
    );

    /**
     * These items are not featured in any pool. isRefinedReward compares item identity against
     * this list.
     */
    private static final List<Supplier<Item>> REFINED_REWARDS = List.of(
            MyMod.PATHFINDER_HELMET::get,
            MyMod.TRAVELER_BOOTS::get,
            MyMod.MAMAS_DRY_FOOD_BAG::get,
            MyMod.UNYIELDING_CHESTPLATE::get,
            MyMod.EAGLE_EYE_HELMET::get,
            MyMod.STRONG_SAILOR_HELMET::get,
            MyMod.BERSERKER_HELMET::get,
            MyMod.LAVA_WALKER_BOOTS::get,
            MyMod.CAT_KING_BOOTS::get,
            MyMod.SAND_WYRM_BOOTS::get,
            MyMod.STAGGERING_LEGGINGS::get,
            MyMod.ZHOU_SHUREN_LEGGINGS::get,
            MyMod.STEADY_STEP_LEGGINGS::get,
            MyMod.SOUL_DRAIN_SWORD::get,
            MyMod.ARMOR_BREAKER_AXE::get,
            MyMod.IRON_PLATE_SHIELD::get,
            MyMod.LOST_RUNE_TABLET::get,
            MyMod.LAZING_LEGGINGS::get,
            MyMod.GIANT_BUTCHER_CHESTPLATE::get,
            MyMod.INTER_CHESTPLATE::get,
            MyMod.INCENDIARY_AXE::get
    );

    private LootTokenPools() {
    }

    public static PoolDefinition normalPool() {
        return NORMAL_POOL;
    }

    public static List<PoolDefinition> directionalPools() {
        return DIRECTIONAL_POOLS;
    }

    /**
     * Flattens the featured rewards in pool order. The 15 pools give 18 rewards, because the
     * stasis set contributes four.
     */
    public static List<FeaturedReward> allLegendaryRewards() {
        return DIRECTIONAL_POOLS.stream()
                .flatMap(pool -> pool.featuredRewards().stream())
                .toList();
    }

    public static List<Supplier<Item>> refinedRewards() {
        return REFINED_REWARDS;
    }

    /**
     * Only the item is compared, so tags and count do not matter. An empty stack returns false
     * before its item is read. Each check calls every supplier again and scans all 18 rewards.
     */
    public static boolean isLegendary(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        return DIRECTIONAL_POOLS.stream()
                .flatMap(pool -> pool.featuredRewards().stream())
                .anyMatch(reward -> reward.item().get() == item);
    }

    public static boolean isRefinedReward(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        return REFINED_REWARDS.stream().anyMatch(reward -> reward.get() == item);
    }

    /**
     * Maps each discovered entry id to its first index. putIfAbsent keeps the earliest position
     * when an id repeats. Pools whose entry id is absent are dropped, and the rest are sorted by
     * that index. For example, discoveries [paladin entry, golden_rush entry] yield the paladin
     * pool before the golden_rush pool, even though golden_rush comes first in the list.
     */
    public static List<PoolDefinition> unlockedDirectionalPools(ServerPlayer player) {
        List<CodexDiscovery> discoveries = CodexDiscoveryService.discoveries(player);
        Map<String, Integer> discoveryOrder = new HashMap<>();
        for (int index = 0; index < discoveries.size(); index++) {
            discoveryOrder.putIfAbsent(discoveries.get(index).itemId(), index);
        }

        return DIRECTIONAL_POOLS.stream()
                .filter(pool -> discoveryOrder.containsKey(pool.discoveryEntryId()))
                .sorted(Comparator.comparingInt(pool -> discoveryOrder.get(pool.discoveryEntryId())))
                .toList();
    }

    /**
     * The normal id always resolves. A locked or unknown directional id gives an empty Optional,
     * so a client cannot select a pool it has not unlocked. The unlocked list is rebuilt on every
     * call.
     */
    public static Optional<PoolDefinition> findUnlocked(ServerPlayer player, ResourceLocation poolId) {
        if (NORMAL_POOL_ID.equals(poolId)) {
            return Optional.of(NORMAL_POOL);
        }
        return unlockedDirectionalPools(player).stream()
                .filter(pool -> pool.id().equals(poolId))
                .findFirst();
    }

    public static List<LootTokenPoolInfo> createPoolInfos(ServerPlayer player) {
        List<LootTokenPoolInfo> infos = new ArrayList<>();
        // These four preview items are fixed here; they are not taken from any pool's rewards.
        infos.add(new LootTokenPoolInfo(
                NORMAL_POOL_ID,
                NORMAL_POOL.title().get(),
                NORMAL_POOL.icon().get(),
                List.of(
                        new ItemStack((ItemLike) MyMod.GOLDEN_RUSH.get()),
                        new ItemStack((ItemLike) MyMod.YING_JIE.get()),
                        new ItemStack((ItemLike) MyMod.CELESTIA_DOWNFALL.get()),
                        new ItemStack((ItemLike) MyMod.Ochokochi.get())
                )
        ));

        // Unlocked pools follow the normal entry, in discovery order.
        unlockedDirectionalPools(player).stream()
                .map(PoolDefinition::toInfo)
                .forEach(infos::add);
        return infos;
    }

    /**
     * The same path names both the pool id and the discovery entry. For example, "paladin" gives
     * pool id fantasyweapons:paladin and entry id "fantasyweapons:paladin". The title is the
     * item's display name, looked up only when the supplier is called.
     */
    private static PoolDefinition single(String path, Supplier<Item> item, int normalWeight) {
        return new PoolDefinition(
                id(path),
                "fantasyweapons:" + path,
                () -> new ItemStack(item.get()).m_41786_(),
                () -> new ItemStack(item.get()),
                List.of(reward(item, normalWeight))
        );
    }

    private static FeaturedReward reward(Supplier<Item> item, int normalWeight) {
        return new FeaturedReward(item, normalWeight);
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("fantasyweapons", path);
    }

    /**
     * Title, icon and rewards are suppliers, so item lookups are deferred until a pool is
     * displayed or rolled.
     */
    public record PoolDefinition(
            ResourceLocation id,
            String discoveryEntryId,
            Supplier<Component> title,
            Supplier<ItemStack> icon,
            List<FeaturedReward> featuredRewards
    ) {
        public PoolDefinition {
            // List.copyOf stores an unmodifiable copy and throws on a null list or a null element.
            featuredRewards = List.copyOf(featuredRewards);
        }

        public boolean isNormalPool() {
            return NORMAL_POOL_ID.equals(id);
        }

        /**
         * Resolves every supplier again, so each call returns fresh stacks that callers may
         * modify.
         */
        public LootTokenPoolInfo toInfo() {
            return new LootTokenPoolInfo(
                    id,
                    title.get(),
                    icon.get(),
                    featuredRewards.stream()
                            .map(FeaturedReward::createStack)
                            .toList()
            );
        }
    }

    /**
     * normalWeight is carried for callers and is not read in this file. createStack returns a
     * one-item stack.
     */
    public record FeaturedReward(Supplier<Item> item, int normalWeight) {
        public ItemStack createStack() {
            return new ItemStack(item.get());
        }
    }
}
