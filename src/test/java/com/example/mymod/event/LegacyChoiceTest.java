/*
 * Tests the one-time legacy choice in hardcore worlds using HardcoreWorld. A player joining as the
 * client gets LegacyChoiceScreen. Clicking an icon, waiting for the panel, confirming and waiting
 * out the closing frames sends PlayerChoseLegacyPacket. The server then gives the item with the
 * legacy tag and records the choice in the player's persistent data. Later choices and logins are
 * ignored, a refused item does not use up the choice, crafting grids push legacy-tagged items back
 * to the inventory, and outside hardcore nothing is offered or given.
 */
package com.example.mymod.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.LegacyChoice.LegacyChoiceScreen;
import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.OpenLegacyChoiceGuiPacket;
import com.example.mymod.networking.PlayerChoseLegacyPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J15: in a hardcore world the first login opens the legacy choice screen; the chosen legacy item is given, and crafting grids refuse legacy items. */
class LegacyChoiceTest {
    private static final String CHOSEN = "mymod:has_chosen_legacy";
    private static final String LEGACY = "mymod:is_legacy_item";

    /**
     * Fetched from Game on each call; the tests clear and count its recorded deliveries.
     */
    private static SimpleChannel channel() {
        return Game.channel();
    }

    /**
     * Counts only the recorded OpenLegacyChoiceGuiPacket deliveries addressed to this player.
     */
    private static long openPackets(ServerPlayer p) {
        return channel().deliveries().stream().filter(d -> d.type() == OpenLegacyChoiceGuiPacket.class && d.player() == p).count();
    }

    @Test
    void firstHardcoreLoginOffersTheChoiceAndTheChosenItemIsGiven() {
        Minecraft mc = Minecraft.m_91087_();
        // Joining as the client routes the login's packets to the in-process client, which is why
        // the screen is already open.
        ServerPlayer p = HardcoreWorld.join("heir", true);
        try {
            LegacyChoiceScreen screen = assertInstanceOf(LegacyChoiceScreen.class, mc.f_91080_);
            // Six 24-wide icons with five 20-wide gaps span 244 pixels, centred on f_96543_; for
            // example, an f_96543_ of 400 gives startX 78.
            int startX = (screen.f_96543_ - (6 * 24 + 5 * 20)) / 2;
            // Icon i starts at startX + 44 * i. For the sixth, i is 5, and the extra 12 lands near
            // its middle: 78 + 220 + 12 = 310 when f_96543_ is 400.
            mc.moveMouse(startX + 5 * 44 + 12, 82); // the sixth icon: Ying Jie
            mc.pressMouse(0);
            mc.releaseMouse(0);
            for (int i = 0; i < 30; i++) mc.renderFrame(0); // the detail panel fades in, then the confirm button shows
            // pressButton finds the button by its label and reports whether it pressed it.
            assertTrue(screen.pressButton("§l✦ 承載此份天命 ✦"));
            // Frames are rendered until the screen closes, capped at 95, so a screen that never
            // closes fails the null check instead of looping.
            for (int i = 0; i < 95 && mc.f_91080_ == screen; i++) mc.renderFrame(0); // the white-out, then the choice is sent
            assertNull(mc.f_91080_);
            HardcoreWorld.SERVER.tickServer();

            assertEquals(1, p.m_150109_().m_18947_(MyMod.YING_JIE.get()));
            ItemStack given = p.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(MyMod.YING_JIE.get())).findFirst().orElseThrow();
            // The given stack carries the legacy flag in its tag, the same flag the crafting test
            // sets by hand.
            assertTrue(given.m_41783_().m_128471_(LEGACY));
            assertTrue(p.getPersistentData().m_128471_(CHOSEN));
            assertTrue(p.getReceivedMessages().get(p.getReceivedMessages().size() - 1).getString().startsWith("chat.fantasyweapons.legacy_chosen"));

            // A second choice after one is recorded gives nothing.
            ModMessages.sendToServer(new PlayerChoseLegacyPacket(MyMod.PALADIN.getId()));
            HardcoreWorld.SERVER.tickServer();
            assertEquals(0, p.m_150109_().m_18947_(MyMod.PALADIN.get()), "only one choice");

            channel().clearDeliveries();
            // Posting the login event again after clearing deliveries shows that no open packet is
            // sent once CHOSEN is set.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p)); // logging in again
            assertEquals(0, openPackets(p));
        } finally {
            mc.m_91152_(null);
            HardcoreWorld.leave(p);
        }
    }

    @Test
    void craftingGridsEjectLegacyItems() {
        ServerPlayer p = HardcoreWorld.join("crafter", false);
        ItemStack legacy = new ItemStack(MyMod.PALADIN.get());
        legacy.m_41784_().m_128379_(LEGACY, true);
        // A copy of the tagged stack goes into slot 3 of the player's own menu. After one tick the
        // slot is empty, the item is back in the inventory and the refusal appears in chat.
        p.f_36095_.m_38853_(3).m_5852_(legacy.m_41777_());
        HardcoreWorld.SERVER.tickServer();
        assertTrue(p.f_36095_.m_38853_(3).m_7993_().m_41619_(), "the 2x2 grid refuses it");
        assertEquals(1, p.m_150109_().m_18947_(MyMod.PALADIN.get()));
        assertEquals("chat.fantasyweapons.legacy_cannot_craft", p.getReceivedMessages().get(p.getReceivedMessages().size() - 1).getString());

        CraftingMenu table = new CraftingMenu(7, p.m_150109_());
        p.f_36096_ = table; // a crafting table is open
        // The legacy stack is split out of the inventory into slot 9, and an untagged copy goes
        // into slot 5, so one tick shows the tagged one removed and the plain one kept.
        table.m_38853_(9).m_5852_(p.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(MyMod.PALADIN.get())).findFirst().orElseThrow().m_41620_(1));
        ItemStack plain = new ItemStack(MyMod.PALADIN.get());
        table.m_38853_(5).m_5852_(plain);
        HardcoreWorld.SERVER.tickServer();
        assertTrue(table.m_38853_(9).m_7993_().m_41619_(), "the crafting table refuses it");
        assertTrue(table.m_38853_(5).m_7993_().m_150930_(MyMod.PALADIN.get()), "an ordinary copy stays");
        // The count is 1 again because the ejected item went back to the inventory, while the
        // plain copy stays in the grid.
        assertEquals(1, p.m_150109_().m_18947_(MyMod.PALADIN.get()));
        HardcoreWorld.leave(p);
    }

    @Test
    void onlyTheSixLegacyItemsCanBeChosen() {
        ServerPlayer p = HardcoreWorld.join("greedy", true);
        try {
            Minecraft.m_91087_().m_91152_(null);
            // The helmet is not one of the six legacy items. Refusing it leaves CHOSEN unset, so
            // the valid choice that follows still succeeds.
            ModMessages.sendToServer(new PlayerChoseLegacyPacket(MyMod.WATCHER_HELMET.getId()));
            HardcoreWorld.SERVER.tickServer();
            assertEquals(0, p.m_150109_().m_18947_(MyMod.WATCHER_HELMET.get()));
            assertFalse(p.getPersistentData().m_128471_(CHOSEN), "a refused choice doesn't use up the one choice");
            ModMessages.sendToServer(new PlayerChoseLegacyPacket(MyMod.STASIS_CROWN.getId()));
            HardcoreWorld.SERVER.tickServer();
            assertEquals(1, p.m_150109_().m_18947_(MyMod.STASIS_CROWN.get()));
        } finally {
            HardcoreWorld.leave(p);
        }
    }

    @Test
    void noChoiceOutsideHardcore() {
        // Cleared before the player joins, so any open packet counted belongs to this login.
        channel().clearDeliveries();
        ServerPlayer p = Game.newPlayer("softcore");
        assertEquals(0, openPackets(p));
        // The packet from the client reaches the shared server's player, who must get nothing and
        // stay unmarked.
        ModMessages.sendToServer(new PlayerChoseLegacyPacket(MyMod.PALADIN.getId()));
        Game.tick(1);
        assertEquals(0, Game.player().m_150109_().m_18947_(MyMod.PALADIN.get()));
        assertFalse(Game.player().getPersistentData().m_128471_(CHOSEN));
        Game.server().m_6846_().m_11286_(p);
    }
}
