/*
 * Tests titles: unlocking from worn armour and attunement, automatic choice of the
 * highest-priority title whose condition still holds, manual equip limited to unlocked and visible
 * titles, and the name prefix the effective title adds. The first test drives the client path from
 * the codex bookmark into the title catalog screen and its hide and equip buttons, then undoes its
 * changes on the shared player. The second calls PlayerTitleService.handleAction directly on a new
 * player.
 */
package com.example.mymod.title;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.SavedPlayerData;
import com.example.mymod.codex.client.CodexScreen;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.title.client.TitleCatalogScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J14: titles unlock from the player's state, the best matching one is picked automatically and prefixes the name; the title catalog screen hides and equips. */
class PlayerTitleTest {
    /**
     * The expected name prefix is the title's name key wrapped in 【】 with a trailing space, which
     * is the form the assertions compare against.
     */
    private static final String GALAXY = "【title.fantasyweapons.galaxy_shepherd.name】 ";

    /**
     * Puts all four Starlight pieces on, or empties those four slots when on is false.
     */
    private static void wearStarlight(ServerPlayer p, boolean on) {
        p.m_8061_(EquipmentSlot.HEAD, on ? new ItemStack(MyMod.STARLIGHT_CROWN.get()) : ItemStack.f_41583_);
        p.m_8061_(EquipmentSlot.CHEST, on ? new ItemStack(MyMod.STARLIGHT_CHESTPLATE.get()) : ItemStack.f_41583_);
        p.m_8061_(EquipmentSlot.LEGS, on ? new ItemStack(MyMod.STARLIGHT_LEGGINGS.get()) : ItemStack.f_41583_);
        p.m_8061_(EquipmentSlot.FEET, on ? new ItemStack(MyMod.STARLIGHT_BOOTS.get()) : ItemStack.f_41583_);
    }

    /**
     * Returns the id of the title currently shown, or an empty string when no title is shown.
     */
    private static String effective(ServerPlayer p) {
        return PlayerTitleService.effectiveTitle(p).map(PlayerTitleDefinition::id).orElse("");
    }

    @Test
    void wearingTheStarlightSetUnlocksAPrefixThatTheCatalogHidesAndEquips() {
        ServerPlayer p = Game.player();
        Minecraft mc = Minecraft.m_91087_();
        PlayerData data = SavedPlayerData.data(p);
        SavedPlayerData saved = SavedPlayerData.of(p);
        // A copy of the main-hand stack, put back in the finally block after the codex has
        // replaced it.
        ItemStack oldMain = p.m_21205_().m_41777_();
        try {
            wearStarlight(p, true);
            Game.tick(1);
            assertTrue(data.hasUnlockedTitle("galaxy_shepherd"));
            // The newest chat message must be the unlock message naming the title.
            Component last = p.getReceivedMessages().get(p.getReceivedMessages().size() - 1);
            assertEquals("message.fantasyweapons.title.unlocked " + GALAXY.strip(), last.getString());
            assertEquals(GALAXY + "Player", p.m_5446_().getString());

            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.CODEX.get()));
            MyMod.CODEX.get().m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND);
            Game.tick(1);
            CodexScreen codex = assertInstanceOf(CodexScreen.class, mc.f_91080_);
            // Clicking the bookmark must replace the codex with the title catalog after one tick.
            codex.clickWidget(codex.widgets().get(12)); // the title bookmark
            Game.tick(1);
            TitleCatalogScreen catalog = assertInstanceOf(TitleCatalogScreen.class, mc.f_91080_);

            // Hide removes the prefix from the name and switches auto mode off.
            assertTrue(catalog.pressButton("gui.fantasyweapons.title_catalog.hide"));
            Game.tick(1);
            assertEquals("Player", p.m_5446_().getString());
            assertFalse(data.isTitleAutoMode());
            // Equip selects the title by its id and brings the prefix back, and the next rendered
            // frame shows the manual-mode label.
            assertTrue(catalog.pressButton("gui.fantasyweapons.title_catalog.equip"));
            Game.tick(1);
            assertEquals("galaxy_shepherd", data.getSelectedTitle());
            assertEquals(GALAXY + "Player", p.m_5446_().getString());
            mc.renderFrame(0);
            assertTrue(mc.lastFrame().drawnText().contains("gui.fantasyweapons.title_catalog.mode.manual"));
        } finally {
            // Closes the screen, takes the set off and restores the held item, then ticks once
            // before closing saved and refreshing titles, so the shared player ends with its plain
            // name.
            mc.m_91152_(null);
            wearStarlight(p, false);
            p.m_21008_(InteractionHand.MAIN_HAND, oldMain);
            Game.tick(1);
            saved.close();
            PlayerTitleService.refresh(p, false);
        }
        assertEquals("Player", p.m_5446_().getString());
    }

    @Test
    void autoModePicksTheBestMatchingTitleAndManualEquipNeedsAnUnlockedVisibleOne() {
        ServerPlayer p = Game.newPlayer("titled");
        PlayerData data = PlayerDataAccess.get(p).resolve().orElseThrow();
        wearStarlight(p, true);
        // With attunement at 6 and the Starlight set on, both beast_god and galaxy_shepherd unlock
        // on the next tick.
        PlayerDataAccess.update(p, d -> d.setConceptAttunementLevel("fantasyweapons:ochokochi", 6), false);
        Game.tick(1);
        assertTrue(data.hasUnlockedTitle("beast_god") && data.hasUnlockedTitle("galaxy_shepherd"));
        assertEquals("galaxy_shepherd", effective(p), "priority 500 beats 490");

        wearStarlight(p, false);
        Game.tick(1);
        assertTrue(data.hasUnlockedTitle("galaxy_shepherd"), "an unlocked title stays unlocked");
        assertEquals("beast_god", effective(p), "auto mode only shows a title whose condition still holds");

        // A manual equip of the unlocked galaxy_shepherd shows it even though its condition no
        // longer holds.
        PlayerTitleService.handleAction(p, TitleScreenAction.EQUIP, "galaxy_shepherd");
        assertEquals("galaxy_shepherd", effective(p));
        // The three requests are for a locked, a hidden and an unknown title, and none of them
        // changes the selection; the author title is also absent from the visible list.
        PlayerTitleService.handleAction(p, TitleScreenAction.EQUIP, "king_slayer");
        PlayerTitleService.handleAction(p, TitleScreenAction.EQUIP, PlayerTitleRegistry.AUTHOR_ID);
        PlayerTitleService.handleAction(p, TitleScreenAction.EQUIP, "no_such_title");
        assertEquals("galaxy_shepherd", effective(p), "locked, hidden or unknown titles can't be equipped");
        assertFalse(PlayerTitleRegistry.visibleTo(p).stream().anyMatch(t -> t.id().equals(PlayerTitleRegistry.AUTHOR_ID)));

        // ENABLE_AUTO returns to the best title whose condition holds, beast_god, and HIDE then
        // shows none, so the name loses its prefix.
        PlayerTitleService.handleAction(p, TitleScreenAction.ENABLE_AUTO, "");
        assertEquals("beast_god", effective(p));
        PlayerTitleService.handleAction(p, TitleScreenAction.HIDE, "");
        assertEquals("", effective(p));
        assertEquals("titled", p.m_5446_().getString());
        Game.server().m_6846_().m_11286_(p);
    }
}
