/*
 * Tests codex discovery by putting items into players' inventories and reading back what
 * CodexDiscoveryService recorded. sources maps each discovered item id to how it was found,
 * codexCount counts Codex stacks, and clear empties every slot. A pickup must record the item and
 * deliver one Codex. A full inventory keeps the Codex floating until a slot frees, and items
 * gained while a chest menu is open are marked LOOT_CHEST while ordinary items are ignored.
 * Finding every entry must award sum_of_all_pasts.
 */
package com.example.mymod.codex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** J10: codex items seen or picked up are recorded; the first discovery delivers the Codex; all entries award sum_of_all_pasts. */
class CodexDiscoveryTest {
    /**
     * toMap throws on a duplicate key, so this also fails if the service lists one item twice.
     */
    private static Map<String, CodexDiscoverySource> sources(ServerPlayer player) {
        return CodexDiscoveryService.discoveries(player).stream()
                .collect(Collectors.toMap(CodexDiscovery::itemId, CodexDiscovery::source));
    }

    /**
     * Counts stacks, not items, and only in the list f_35974_.
     */
    private static long codexCount(ServerPlayer player) {
        return player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(MyMod.CODEX.get())).count();
    }

    /**
     * Walks every index up to the count the inventory reports, setting each to the empty stack.
     */
    private static void clear(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        }
    }

    @Test
    void pickingUpALegendaryRecordsItAndDeliversTheCodexOnce() {
        ServerPlayer player = Game.newPlayer("codex_finder");
        player.m_6034_(4000, 64, 0);
        ItemEntity bow = new ItemEntity(player.m_284548_(), 4000, 64, 0, new ItemStack(MyMod.SUPER_LIGHT.get()));
        bow.m_32010_(0);
        player.m_284548_().m_7967_(bow);
        // Two ticks are enough for the pickup to happen and be recorded as PICKUP.
        Game.tick(2);
        assertTrue(player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(MyMod.SUPER_LIGHT.get())));
        assertEquals(Map.of("fantasyweapons:super_light_bow", CodexDiscoverySource.PICKUP), sources(player));

        // The Codex is not given at once; after 90 more ticks exactly one is present.
        Game.tick(90);
        assertEquals(1, codexCount(player));

        // An item placed straight into the inventory is recorded as INVENTORY, and the Codex count
        // stays 1 since it was already given.
        player.m_150109_().m_36054_(new ItemStack(MyMod.VICTORY.get()));
        Game.tick(100);
        assertEquals(CodexDiscoverySource.INVENTORY, sources(player).get("fantasyweapons:victory"));
        assertEquals(1, codexCount(player));
    }

    @Test
    void aFullInventoryKeepsTheCodexFloatingUntilASlotFrees() {
        ServerPlayer player = Game.newPlayer("codex_hoarder");
        player.m_6034_(4100, 64, 0);
        // All 36 slots filled with stacks of 64 leave no room for the Codex.
        for (int slot = 0; slot < 36; slot++) {
            player.m_150109_().f_35974_.set(slot, new ItemStack(Items.f_42415_, 64));
        }
        // The paladin goes into slot 0 of f_35976_, outside the filled slots, and is still
        // recorded as INVENTORY.
        player.m_150109_().f_35976_.set(0, new ItemStack(MyMod.PALADIN.get()));
        // 6000 ticks is the five minutes after which a dropped item normally vanishes, so a Codex
        // still floating at 6100 shows it is kept.
        Game.tick(6100); // full for longer than a dropped item's five minutes
        assertEquals(CodexDiscoverySource.INVENTORY, sources(player).get("fantasyweapons:paladin"));
        assertEquals(0, codexCount(player));
        // The search box reaches from 2000 below to 100 on the second coordinate, so the floating
        // Codex is found wherever it sits.
        var floating = player.m_284548_().m_6443_(ItemEntity.class, new AABB(4090, -2000, -10, 4110, 100, 10),
                e -> e.m_32055_().m_150930_(MyMod.CODEX.get()));
        assertEquals(1, floating.size());

        // Freeing slot 5 must let the Codex in within 25 ticks, and the floating copy must then be
        // gone rather than duplicated.
        player.m_150109_().f_35974_.set(5, ItemStack.f_41583_);
        Game.tick(25);
        assertEquals(1, codexCount(player));
        assertFalse(floating.get(0).m_6084_());
        player.m_150109_().f_35976_.set(0, ItemStack.f_41583_);
    }

    @Test
    void chestLootIsMarkedAndOrdinaryItemsAreNotEntries() {
        ServerPlayer player = Game.newPlayer("codex_looter");
        // White ash goes in before the chest menu opens, so it is INVENTORY; golden rush goes in
        // while the menu is open, so it is LOOT_CHEST.
        player.m_150109_().m_36054_(new ItemStack(MyMod.WHITE_ASH.get()));
        // This vanilla item must not become an entry, which is why the map holds exactly 2.
        player.m_150109_().m_36054_(new ItemStack(Items.f_42415_));
        NetworkHooks.openScreen(player, new MenuProvider() {
            public Component m_5446_() { return Component.m_237113_("chest"); }
            public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player p) { return ChestMenu.m_39237_(id, inventory); }
        }, buf -> { });
        player.m_150109_().m_36054_(new ItemStack(MyMod.GOLDEN_RUSH.get()));
        Game.tick(20);
        Map<String, CodexDiscoverySource> found = sources(player);
        assertEquals(CodexDiscoverySource.INVENTORY, found.get("fantasyweapons:white_ash"));
        assertEquals(CodexDiscoverySource.LOOT_CHEST, found.get("fantasyweapons:golden_rush"));
        assertEquals(2, found.size());
        player.m_6915_();
        Game.tick(60); // the chest's loot context ends shortly after it is closed
        player.m_150109_().m_36054_(new ItemStack(MyMod.PALADIN.get()));
        Game.tick(20);
        // Paladin added after the close and the wait is INVENTORY, showing the chest no longer
        // marks new items.
        assertEquals(CodexDiscoverySource.INVENTORY, sources(player).get("fantasyweapons:paladin"));
    }

    @Test
    void everyEntryAwardsSumOfAllPasts() {
        ServerPlayer player = Game.newPlayer("codex_scholar");
        Advancement sum = Game.server().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/sum_of_all_pasts"));
        List<Item> entries = new ArrayList<>();
        ForgeRegistries.ITEMS.tags().getTag(CodexEntries.DISCOVERABLE).forEach(entries::add);
        // More than 30 entries guarantees the second batch, from index 20 on, holds at least 11.
        assertTrue(entries.size() > 30);
        for (List<Item> batch : List.of(entries.subList(0, 20), entries.subList(20, entries.size()))) {
            clear(player);
            batch.forEach(item -> player.m_150109_().m_36054_(new ItemStack(item)));
            // Checked before each batch's ticks, so the advancement must be absent before the
            // first batch is recorded and again before the second.
            assertFalse(player.m_8960_().m_135996_(sum).m_8193_());
            Game.tick(20);
        }
        clear(player);
        // After the final clear the recorded ids must equal CodexEntries.expectedEntryIds()
        // exactly, so discoveries persist once the items are gone.
        assertEquals(CodexEntries.expectedEntryIds(), sources(player).keySet());
        assertTrue(player.m_8960_().m_135996_(sum).m_8193_());
    }
}
