/*
 * Covers attuning a discovered Codex entry through ConceptDeconstructionService. The first test
 * drives the UI: using the Codex opens CodexScreen, and a page key plus the page's concept
 * bookmark open ConceptDeconstructionScreen. That screen's fuse and toggle widgets send actions
 * the server applies on the next tick. The second test calls handle directly on a fresh player to
 * check each refusal in turn: no carried Codex, undiscovered entry, unknown id, locked attunement,
 * missing ingredient and maximum level. Results are read back through level, enabled and the last
 * chat message.
 */
package com.example.mymod.codex.concept;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.SavedPlayerData;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexDiscoveryService;
import com.example.mymod.codex.CodexDiscoverySource;
import com.example.mymod.codex.client.CodexScreen;
import com.example.mymod.codex.client.ConceptDeconstructionScreen;
import com.example.mymod.codex.concept.ConceptDeconstructionService.Action;
import com.example.mymod.playerdata.PlayerDataAccess;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J12: concept attunement: the Codex's concept bookmark opens ConceptDeconstructionScreen; fuse (confirmed) and toggle go to the server as packets. */
class ConceptAttunementTest {
    private static final String ENTRY = "fantasyweapons:ochokochi";

    /**
     * Builds a discovery already marked revealed (last argument true), so attunement is tested
     * apart from the reveal step.
     */
    private static CodexDiscovery discovery(String id) {
        return new CodexDiscovery(id, 1, "minecraft:overworld", "minecraft:plains", CodexDiscoverySource.INVENTORY, true);
    }

    /**
     * Returns the text of the newest received message, or the empty string when none has arrived,
     * so the equality checks fail instead of indexing an empty list.
     */
    private static String lastMessage(ServerPlayer p) {
        List<?> m = p.getReceivedMessages();
        return m.isEmpty() ? "" : ((net.minecraft.network.chat.Component) m.get(m.size() - 1)).getString();
    }

    @Test
    void fuseFromTheScreenConsumesTheIngredientAndLevelsUpThenToggleDisables() {
        ServerPlayer p = Game.player();
        Minecraft mc = Minecraft.m_91087_();
        // Every inventory slot is copied before the test empties them, and the finally block
        // writes each copy back by index.
        List<ItemStack> oldItems = p.m_150109_().f_35974_.stream().map(ItemStack::m_41777_).toList();
        SavedPlayerData saved = SavedPlayerData.of(p);
        List<CodexDiscovery> kept = CodexDiscoveryService.discoveries(p);
        PlayerDataAccess.update(p, d -> {
            kept.forEach(k -> d.removeCodexDiscovery(k.itemId()));
            d.addCodexDiscovery(discovery(ENTRY));
        }, true);
        try {
            // Emptying every slot makes the Ochokochi put in slot 5 the only ingredient, so a
            // count of 0 after fusing proves that one was consumed.
            p.m_150109_().f_35974_.replaceAll(s -> ItemStack.f_41583_);
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.CODEX.get()));
            p.m_150109_().m_6836_(5, new ItemStack(MyMod.Ochokochi.get()));
            Game.tick(1);
            MyMod.CODEX.get().m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND);
            Game.tick(1);
            CodexScreen codex = assertInstanceOf(CodexScreen.class, mc.f_91080_);
            mc.pressKey(262);
            codex.clickWidget(codex.widgets().get(11)); // the concept bookmark of the entry's page
            Screen concept = assertInstanceOf(ConceptDeconstructionScreen.class, mc.f_91080_);
            mc.renderFrame(0);

            concept.clickWidget(concept.widgets().get(8)); // fuse: the first press only arms the confirmation
            // The level is still 0 after the arming press, so a single click never fuses.
            assertEquals(0, ConceptDeconstructionService.level(p, ENTRY));
            concept.clickWidget(concept.widgets().get(8));
            Game.tick(1);
            assertEquals(1, ConceptDeconstructionService.level(p, ENTRY));
            assertTrue(ConceptDeconstructionService.enabled(p, ENTRY, 1));
            assertEquals(0, p.m_150109_().m_18947_(MyMod.Ochokochi.get()));
            assertEquals("message.fantasyweapons.concept.fused 1", lastMessage(p));
            assertEquals(1, ConceptDeconstructionService.level(mc.f_91074_, ENTRY), "the level is synced to the client");

            mc.renderFrame(0);
            concept.clickWidget(concept.widgets().get(1)); // select attunement I, then toggle it off
            concept.clickWidget(concept.widgets().get(7));
            Game.tick(1);
            // Toggling flips only the enabled flag; the level already earned stays at 1.
            assertFalse(ConceptDeconstructionService.enabled(p, ENTRY, 1));
            assertEquals(1, ConceptDeconstructionService.level(p, ENTRY));
            // Closing the concept screen returns to the same CodexScreen instance, and the last
            // key press sends the Codex back to its directory.
            mc.pressKey(256);
            assertTrue(mc.f_91080_ == codex, "closing the concept screen goes back to the Codex");
            mc.pressKey(268);
        } finally {
            mc.m_91152_(null);
            saved.close();
            // Slots are restored one by one after saved.close(), putting back the copies taken at
            // the start.
            for (int i = 0; i < oldItems.size(); i++) p.m_150109_().f_35974_.set(i, oldItems.get(i));
        }
    }

    @Test
    void fuseAndToggleRules() {
        // A fresh player starts with no Codex, level 0 and one Ochokochi in slot 1, so each step
        // below changes one condition at a time.
        ServerPlayer p = Game.newPlayer("concept_rules");
        p.m_150109_().m_6836_(1, new ItemStack(MyMod.Ochokochi.get(), 1));
        PlayerDataAccess.update(p, d -> d.addCodexDiscovery(discovery(ENTRY)), false);
        ConceptDeconstructionService.handle(p, ENTRY, Action.FUSE, 0);
        assertEquals(0, ConceptDeconstructionService.level(p, ENTRY), "no Codex carried");

        // With a Codex now carried in slot 0, removing the discovery isolates the discovered-entry
        // rule. The ingredient count staying 1 shows a refused fuse consumes nothing.
        p.m_150109_().m_6836_(0, new ItemStack(MyMod.CODEX.get()));
        PlayerDataAccess.update(p, d -> d.removeCodexDiscovery(ENTRY), false);
        ConceptDeconstructionService.handle(p, ENTRY, Action.FUSE, 0);
        assertEquals(0, ConceptDeconstructionService.level(p, ENTRY), "the entry is not discovered");
        assertEquals(1, p.m_150109_().m_18947_(MyMod.Ochokochi.get()));

        PlayerDataAccess.update(p, d -> d.addCodexDiscovery(discovery(ENTRY)), false);
        // This fuse for an id that is no entry asserts nothing directly. Had it consumed the lone
        // Ochokochi, though, the fuse two steps on could not reach level 1.
        ConceptDeconstructionService.handle(p, "fantasyweapons:unknown_entry", Action.FUSE, 0);
        // TOGGLE takes the attunement number as its last argument; at level 0, attunement 1 is
        // still locked.
        ConceptDeconstructionService.handle(p, ENTRY, Action.TOGGLE, 1);
        assertFalse(ConceptDeconstructionService.enabled(p, ENTRY, 1), "a locked attunement can't be toggled");

        // The first fuse uses the only ingredient and reaches level 1. The second has nothing to
        // consume, stays at 1 and replies missing_ingredient.
        ConceptDeconstructionService.handle(p, ENTRY, Action.FUSE, 0);
        assertEquals(1, ConceptDeconstructionService.level(p, ENTRY));
        ConceptDeconstructionService.handle(p, ENTRY, Action.FUSE, 0);
        assertEquals(1, ConceptDeconstructionService.level(p, ENTRY));
        assertEquals("message.fantasyweapons.concept.missing_ingredient", lastMessage(p));

        p.m_150109_().m_6836_(1, new ItemStack(MyMod.Ochokochi.get(), 1));
        // Setting the level to 6 directly, with an ingredient back in slot 1, shows 6 is the cap:
        // fusing replies maximum, leaves the level at 6 and keeps the item.
        PlayerDataAccess.update(p, d -> d.setConceptAttunementLevel(ENTRY, 6), false);
        ConceptDeconstructionService.handle(p, ENTRY, Action.FUSE, 0);
        assertEquals(6, ConceptDeconstructionService.level(p, ENTRY));
        assertEquals("message.fantasyweapons.concept.maximum", lastMessage(p));
        assertEquals(1, p.m_150109_().m_18947_(MyMod.Ochokochi.get()), "nothing is consumed at the maximum");
        // Logs the extra player out of the shared server.
        Game.server().m_6846_().m_11286_(p);
    }
}
