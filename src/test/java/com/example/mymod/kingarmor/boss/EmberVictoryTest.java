/*
 * Runs a started Ember Throne fight to victory with one overwhelming hit on the boss once the
 * intro is over, then checks what each player takes away. The first test is solo in the four
 * King's armour pieces. It expects the seal, a crown tagged with party size and names, coins, four
 * advancements, the victory message and the title, then the trip home with the experience. The
 * second pairs a killer with a member who withdraws first and expects rewards for the killer only.
 * cleanUp stops every encounter so no fight carries into the next test.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.title.PlayerTitleService;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J76: a solo victory in the King's regalia: seal, dated crown, coins, experience, boss_battles advancements and the Black Emperor title. */
class EmberVictoryTest {
    @AfterEach
    void cleanUp() {
        NewKingEncounterManager.stopAll(Game.server());
    }

    @Test
    void killingTheKingRewardsSealCrownAdvancementsAndTitle() {
        ServerPlayer player = Game.newPlayer("victor");
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
        NewKingEncounter encounter = EmberParty.start(player);
        // 141 ticks carry the encounter past the intro, after which the boss accepts damage.
        Game.tick(141);
        NewKingBossEntity boss = encounter.boss();
        boss.f_19802_ = 0;
        // 1.0E7 damage ends the fight in one hit. Two ticks then let the victory phase and the
        // rewards run.
        boss.m_6469_(player.m_269291_().m_269075_(player), 1.0E7F);
        Game.tick(2);
        assertEquals(NewKingEncounterPhase.VICTORY, encounter.phase());

        assertEquals(1, count(player, MyMod.EMBER_THRONE_SEAL.get()));
        assertEquals(1, count(player, MyMod.BROKEN_KINGS_CROWN.get()), "first clear gives the broken crown");
        ItemStack crown = player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(MyMod.BROKEN_KINGS_CROWN.get())).findFirst().orElseThrow();
        // A solo clear tags the crown with party size 1 and the player's name alone.
        assertEquals(1, crown.m_41783_().m_128451_("EmberPartySize"));
        assertEquals("victor", crown.m_41783_().m_128461_("EmberPartyNames"));
        assertTrue(count(player, MyMod.OLD_KINGDOM_COIN.get()) > 0);
        assertTrue(done(player, "boss_battles/ember_throne_first_clear"));
        assertTrue(done(player, "boss_battles/capture_the_king"), "killed while all three champions lived");
        assertTrue(done(player, "boss_battles/king_meets_king"), "solo in the full regalia");
        assertTrue(done(player, "legendary/unworthy_throne"));
        assertTrue(player.getReceivedMessages().stream().anyMatch(m -> m.getString().equals("message.fantasyweapons.new_king.victory")));
        // The title is refreshed before it is read, so the title earned from the new advancements
        // is picked up.
        PlayerTitleService.refresh(player, false);
        assertEquals("black_emperor", PlayerTitleService.effectiveTitle(player).orElseThrow().id());

        // 125 more ticks pass the victory hold. By then the encounter is released, and the player
        // is back in the home level with 10,000 experience.
        Game.tick(125);
        assertTrue(NewKingEncounterManager.encounter(encounter.id()).isEmpty(), "the finished encounter is released");
        assertEquals(Game.server().m_129783_(), player.m_9236_(), "victors are sent home");
        assertEquals(10_000, player.f_36079_, "the first clear's experience comes home with them");
    }

    @Test
    void withdrawnMemberGetsNothingAndOnlySoloClearsMeetTheKing() {
        ServerPlayer killer = Game.newPlayer("victor_pair");
        ServerPlayer deserter = Game.newPlayer("deserter");
        NewKingEncounter encounter = EmberParty.start(killer, deserter);
        Game.tick(141);
        // The deserter withdraws after the intro but before the kill. At victory they get no seal,
        // no crown and no first-clear advancement.
        EmberThroneRoomManager.handleAction(deserter, EmberThroneRoomAction.WITHDRAW, null);
        NewKingBossEntity boss = encounter.boss();
        boss.f_19802_ = 0;
        boss.m_6469_(killer.m_269291_().m_269075_(killer), 1.0E7F);
        Game.tick(2);
        assertEquals(NewKingEncounterPhase.VICTORY, encounter.phase());
        assertEquals(1, count(killer, MyMod.EMBER_THRONE_SEAL.get()));
        assertEquals(0, count(deserter, MyMod.EMBER_THRONE_SEAL.get()) + count(deserter, MyMod.BROKEN_KINGS_CROWN.get()));
        assertTrue(done(killer, "boss_battles/ember_throne_first_clear"));
        assertTrue(!done(deserter, "boss_battles/ember_throne_first_clear"));
        // The party started with two players, so king_meets_king is withheld even from the killer.
        assertTrue(!done(killer, "boss_battles/king_meets_king"), "a party clear does not meet the king");
    }

    private static int count(ServerPlayer player, Item item) {
        return player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }

    /**
     * Returns false when no advancement has that id, so a wrong path fails the assertion instead
     * of throwing.
     */
    private static boolean done(ServerPlayer player, String path) {
        var advancement = Game.server().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", path));
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }
}
