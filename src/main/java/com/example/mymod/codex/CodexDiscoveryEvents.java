/*
 * Reports every item a server player holds to CodexDiscoveryService: crafting events credit
 * CRAFTING directly, and periodic player ticks scan the inventory. Opening a chest, shulker box,
 * hopper or dispenser menu stores a per-player LootContext with a baseline of item counts. While
 * that menu is open, and for 40 game-time units after it closes, each scan credits an item whose
 * count rose above the baseline to LOOT_CHEST and everything else to INVENTORY. Logout and server
 * stop drop stored contexts.
 */
package com.example.mymod.codex;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CodexDiscoveryEvents {
    /**
     * Keyed by player UUID, holding at most one context per player, replaced whenever another loot
     * container opens.
     */
    private static final Map<UUID, LootContext> LOOT_CONTEXTS = new HashMap<>();

    private CodexDiscoveryEvents() {
    }

    @SubscribeEvent
    public static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CodexDiscoveryService.discover(player, event.getCrafting(), CodexDiscoverySource.CRAFTING);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Returns early unless this is the END phase for a ServerPlayer whose f_19797_ is a
        // multiple of 20, so the scan runs only on those ticks.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0) {
            return;
        }
        long gameTime = player.m_284548_().m_46467_();
        LootContext lootContext = LOOT_CONTEXTS.get(player.m_20148_());
        // Contexts never expire while the container is open and expire shortly after it closes.
        if (lootContext != null && lootContext.until() != Long.MAX_VALUE && lootContext.until() < gameTime) {
            LOOT_CONTEXTS.remove(player.m_20148_());
            lootContext = null;
        }

        // Counts are taken only while a context is live; with none, sourceFor ignores the empty
        // map and reports INVENTORY.
        Map<Item, Integer> currentCounts = lootContext == null ? Map.of() : inventoryCounts(player);
        // The same three lists of m_150109_ used to build the baseline are scanned here, so the
        // counts compare like with like.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            CodexDiscoveryService.discover(player, stack, sourceFor(stack, lootContext, currentCounts));
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            CodexDiscoveryService.discover(player, stack, sourceFor(stack, lootContext, currentCounts));
        }
        for (ItemStack stack : player.m_150109_().f_35975_) {
            CodexDiscoveryService.discover(player, stack, sourceFor(stack, lootContext, currentCounts));
        }
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer player && isLootContainer(event.getContainer())) {
            // The baseline is captured at open time; until stays Long.MAX_VALUE, so the context
            // cannot expire while the menu is open.
            LOOT_CONTEXTS.put(player.m_20148_(), new LootContext(Long.MAX_VALUE, inventoryCounts(player)));
        }
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        // Only players with a stored context are touched, so closing other menus has no effect.
        if (event.getEntity() instanceof ServerPlayer player && LOOT_CONTEXTS.containsKey(player.m_20148_())) {
            LootContext context = LOOT_CONTEXTS.get(player.m_20148_());
            // Keeps the open-time baseline but sets expiry 40 past the current gameTime, so scans
            // shortly after closing still credit loot.
            LOOT_CONTEXTS.put(player.m_20148_(),
                    new LootContext(player.m_284548_().m_46467_() + 40L, context.baseline()));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LOOT_CONTEXTS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LOOT_CONTEXTS.clear();
    }

    private static boolean isLootContainer(AbstractContainerMenu menu) {
        return menu instanceof ChestMenu
                || menu instanceof ShulkerBoxMenu
                || menu instanceof HopperMenu
                || menu instanceof DispenserMenu;
    }

    /**
     * Judged per item, not per stack: with 3 arrows at open and 5 now, every arrow stack reports
     * LOOT_CHEST, while an equal or lower count reports INVENTORY.
     */
    private static CodexDiscoverySource sourceFor(ItemStack stack, LootContext context,
            Map<Item, Integer> currentCounts) {
        if (context != null && !stack.m_41619_()) {
            int beforeOpen = currentCounts.getOrDefault(stack.m_41720_(), 0);
            int baseline = context.baseline().getOrDefault(stack.m_41720_(), 0);
            if (beforeOpen > baseline) {
                return CodexDiscoverySource.LOOT_CHEST;
            }
        }
        return CodexDiscoverySource.INVENTORY;
    }

    /**
     * Sums m_41613_ by m_41720_ over the three lists and returns an unmodifiable copy, so a stored
     * baseline cannot change later.
     */
    private static Map<Item, Integer> inventoryCounts(ServerPlayer player) {
        Map<Item, Integer> counts = new HashMap<>();
        player.m_150109_().f_35974_.forEach(stack -> addCount(counts, stack));
        player.m_150109_().f_35976_.forEach(stack -> addCount(counts, stack));
        player.m_150109_().f_35975_.forEach(stack -> addCount(counts, stack));
        return Map.copyOf(counts);
    }

    private static void addCount(Map<Item, Integer> counts, ItemStack stack) {
        if (!stack.m_41619_()) {
            counts.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
        }
    }

    /**
     * until is the gameTime after which onPlayerTick discards the context, or Long.MAX_VALUE while
     * the container is open.
     */
    private record LootContext(long until, Map<Item, Integer> baseline) {
    }
}
