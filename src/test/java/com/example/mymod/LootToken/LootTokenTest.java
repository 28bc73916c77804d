/*
 * Tests the loot token from item use through summons to the warehouse actions. The first test
 * plays the shared client player through the menu and LootTokenScreen, pressing buttons and
 * ticking so packets travel both ways. The other tests call LootTokenHandler directly on fresh
 * players. Token counts come from the inventory, the pity counter from the player's persistent
 * data under PITY, and the batch state from the LootWarehouseData in the player's data. Active
 * entries are the current batch and archived entries are the warehouse.
 */
package com.example.mymod.LootToken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.SavedPlayerData;
import com.example.mymod.LootToken.LootWarehouseData.EntryView;
import com.example.mymod.networking.LootWarehouseActionPacket.Action;
import com.example.mymod.playerdata.PlayerDataAccess;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J13: the loot token opens its menu and LootTokenScreen; summons of 1/10 with pity; the warehouse's dissolve, claim, store, reroll and withdraw. */
class LootTokenTest {
    /**
     * Key of the pity counter in the player's persistent data; the first test removes it in
     * finally.
     */
    private static final String PITY = "mymod:loot_token_pity_counter";

    private static LootWarehouseData warehouse(ServerPlayer p) {
        // orElseThrow fails the test if the player has no data.
        return PlayerDataAccess.get(p).resolve().orElseThrow().getLootWarehouse();
    }

    private static int tokens(ServerPlayer p) {
        return p.m_150109_().m_18947_(MyMod.LOOT_TOKEN.get());
    }

    @Test
    void usingATokenOpensTheScreenAndASummonAtFullPityGivesALegendary() {
        ServerPlayer p = Game.player();
        Minecraft mc = Minecraft.m_91087_();
        // Copies of the main inventory stacks, put back slot by slot in finally after the test
        // empties the inventory.
        List<ItemStack> oldItems = p.m_150109_().f_35974_.stream().map(ItemStack::m_41777_).toList();
        var channel = Game.channel();
        SavedPlayerData saved = SavedPlayerData.of(p);
        try {
            p.m_150109_().f_35974_.replaceAll(s -> ItemStack.f_41583_);
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.LOOT_TOKEN.get(), 3));
            // With pity one below the threshold, this summon is the one that reaches it and must
            // be legendary, after which the counter reads 0.
            p.getPersistentData().m_128405_(PITY, LootTokenHandler.PITY_THRESHOLD - 1);
            Game.tick(1);
            // Cleared after the settling tick, so only the screen's traffic is checked for
            // failures.
            channel.clearDeliveries();
            MyMod.LOOT_TOKEN.get().m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND);
            assertInstanceOf(LootTokenMenu.class, p.f_36096_);
            LootTokenScreen screen = assertInstanceOf(LootTokenScreen.class, mc.f_91080_);
            Game.tick(1); // the screen asks for the pools and the server answers

            assertTrue(screen.pressButton("gui.fantasyweapons.loot_token.summon_once"), "summon once is offered with 3 tokens");
            Game.tick(1);
            // 3 tokens − 1 for the single summon = 2.
            assertEquals(2, tokens(p));
            assertEquals(0, p.getPersistentData().m_128451_(PITY), "the legendary resets the pity counter");
            List<EntryView> active = warehouse(p).activeEntries();
            assertEquals(1, active.size());
            assertTrue(LootTokenPools.isLegendary(active.get(0).template()), active.get(0).template().toString());
            assertTrue(channel.deliveries().stream().allMatch(d -> d.failure() == null));

            // 40 single ticks let the reveal finish before the results text is drawn.
            for (int i = 0; i < 40; i++) Game.tick(1); // the client reveals the result, then offers the warehouse actions
            mc.renderFrame(0);
            assertTrue(mc.lastFrame().drawnText().contains("gui.fantasyweapons.loot_token.results"));
            assertTrue(screen.pressButton("gui.fantasyweapons.loot_token.claim_all_compact"));
            Game.tick(1);
            // The claimed item lands in the inventory as a single item, and nothing is left active
            // or archived.
            assertEquals(1, p.m_150109_().m_18947_(active.get(0).template().m_41720_()));
            assertFalse(warehouse(p).hasActiveBatch());
            assertTrue(warehouse(p).archivedEntries().isEmpty());
            mc.renderFrame(0);
            assertTrue(mc.lastFrame().drawnText().stream().anyMatch(t -> t.startsWith("gui.fantasyweapons.loot_token.feedback.claimed 1")));
        } finally {
            // Closing the screen here lets the checks after the try see that both the client
            // screen and the server menu are closed.
            if (mc.f_91080_ instanceof LootTokenScreen s) s.m_7379_();
            p.getPersistentData().m_128473_(PITY);
            saved.close();
            for (int i = 0; i < oldItems.size(); i++) p.m_150109_().f_35974_.set(i, oldItems.get(i));
        }
        assertNull(mc.f_91080_);
        assertFalse(p.f_36096_ instanceof LootTokenMenu, "closing the screen closes the server's menu");
    }

    @Test
    void summonsNeedTokensAnUnlockedPoolAndNoPendingBatch() {
        ServerPlayer p = Game.newPlayer("loot_rules");
        ResourceLocation normal = LootTokenPools.NORMAL_POOL_ID;
        p.m_150109_().m_6836_(0, new ItemStack(MyMod.LOOT_TOKEN.get(), 9));
        // With 9 tokens, 10 is too many, the paladin pool is refused, and 5 is refused although 9
        // would pay for it; none of these costs a token or starts a batch.
        LootTokenHandler.generateLootForPlayer(p, 10, normal);
        LootTokenHandler.generateLootForPlayer(p, 1, new ResourceLocation("fantasyweapons", "paladin"));
        LootTokenHandler.generateLootForPlayer(p, 5, normal);
        assertEquals(9, tokens(p));
        assertFalse(warehouse(p).hasActiveBatch());

        LootTokenHandler.generateLootForPlayer(p, 1, normal);
        assertEquals(8, tokens(p));
        // A non-legendary result leaves pity at 1 and a legendary one resets it to 0, so adding 1
        // in the legendary case makes the sum 1 either way.
        assertEquals(1, p.getPersistentData().m_128451_(PITY) + (LootTokenPools.isLegendary(warehouse(p).activeEntries().get(0).template()) ? 1 : 0));
        LootTokenHandler.generateLootForPlayer(p, 1, normal);
        assertEquals(8, tokens(p), "a second summon waits for the pending results");
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void warehouseStoresWithdrawsDissolvesRerollsAndClaims() {
        ServerPlayer p = Game.newPlayer("loot_warehouse");
        LootWarehouseData w = warehouse(p);
        // The batch holds two mod items and a stack of 5 of a vanilla item.
        w.beginBatch(LootTokenPools.NORMAL_POOL_ID, List.of(new ItemStack(MyMod.PATHFINDER_HELMET.get()),
                new ItemStack(MyMod.TRAVELER_BOOTS.get()), new ItemStack(Items.f_42415_, 5)));
        LootTokenHandler.handleWarehouseAction(p, Action.DISSOLVE_CURRENT, 0L);
        // Starting from 0 tokens, 2 refined rewards × 3 = 6, and the vanilla stack of 5 stays as
        // the only active entry.
        assertEquals(6, tokens(p), "3 tokens for each refined reward");
        assertEquals(1, w.activeEntries().size());

        // Storing moves the remaining entry to the archive with its count of 5 and ends the active
        // batch.
        LootTokenHandler.handleWarehouseAction(p, Action.STORE_CURRENT, 0L);
        assertFalse(w.hasActiveBatch());
        EntryView stored = w.archivedEntries().get(0);
        assertEquals(5, stored.count());
        // WITHDRAW_ENTRY takes the entry's id, while the other actions pass 0L.
        LootTokenHandler.handleWarehouseAction(p, Action.WITHDRAW_ENTRY, stored.id());
        assertEquals(5, p.m_150109_().m_18947_(Items.f_42415_));
        assertTrue(w.archivedEntries().isEmpty());

        w.beginBatch(LootTokenPools.NORMAL_POOL_ID, List.of(new ItemStack(Items.f_42416_, 3)));
        // With 6 tokens the reroll is refused and the batch of 3 stays active.
        LootTokenHandler.handleWarehouseAction(p, Action.REROLL_TEN, 0L);
        assertEquals(6, tokens(p), "a reroll needs 10 tokens");
        assertEquals(3, w.activeEntries().get(0).count());
        // 14 more makes 20 tokens; the reroll costs 10, leaving 10, and draws 10 new entries while
        // the old batch of 3 is archived.
        p.m_150109_().m_6836_(8, new ItemStack(MyMod.LOOT_TOKEN.get(), 14));
        LootTokenHandler.handleWarehouseAction(p, Action.REROLL_TEN, 0L);
        assertEquals(10, tokens(p));
        assertEquals(10, w.activeEntries().size());
        assertEquals(3, countIn(w.archivedEntries(), Items.f_42416_), "the rerolled batch goes to the warehouse");

        LootTokenHandler.handleWarehouseAction(p, Action.CLAIM_WAREHOUSE, 0L);
        assertTrue(w.archivedEntries().isEmpty());
        // At least 3, from the archived batch claimed here.
        assertTrue(p.m_150109_().m_18947_(Items.f_42416_) >= 3);
        Game.server().m_6846_().m_11286_(p);
    }

    /**
     * Sums the counts of the entries whose template is that item.
     */
    private static int countIn(List<EntryView> entries, net.minecraft.world.item.Item item) {
        return entries.stream().filter(e -> e.template().m_41720_() == item).mapToInt(EntryView::count).sum();
    }
}
