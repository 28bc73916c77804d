/*
 * Runs expedition encounters started by EmberParty and checks the party rules inside the arena:
 * its blocks cannot be broken, members cannot hurt each other, a death in the arena becomes a
 * revive from a shared pool, withdrawing sends a player home with no way back, and outsiders
 * cannot teleport in. The first test also checks that, outside the party, a player's own TNT hurts
 * them. The second spends the whole revive pool across four players, so that the next fall sends a
 * player home as defeated. Time is driven with Game.tick, and cleanUp stops all encounters
 * afterwards.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J75: the expedition party: arena blocks protected, no friendly fire, shared revives, withdraw without rejoin, the arena closed to outsiders. */
class EmberExpeditionTest {
    @AfterEach
    void cleanUp() {
        NewKingEncounterManager.stopAll(Game.server());
    }

    @Test
    void partySharesRevivesCannotHurtItselfAndWithdrawsHome() {
        ServerPlayer owner = Game.newPlayer("exp_owner");
        ServerPlayer guest = Game.newPlayer("exp_guest");
        NewKingEncounter encounter = EmberParty.start(owner, guest);
        ServerLevel arena = Game.server().m_129880_(NewKingArena.DIMENSION);
        assertSame(arena, guest.m_9236_());
        assertTrue(EmberThroneTeamRules.areAllied(owner, guest));
        // 141 ticks bring the encounter to the three-armies phase; the 12 after it let the intro
        // protection end so the checks below are not shielded by it.
        Game.tick(141);
        assertEquals(NewKingEncounterPhase.THREE_ARMIES, encounter.phase());
        Game.tick(12); // the intro's protection wears off

        // An arena floor block, one below the center and 20 along z.
        BlockPos floor = encounter.center().m_7918_(3, -1, 20);
        assertFalse(owner.f_8941_.m_9280_(floor), "the arena's own blocks cannot be broken");
        assertFalse(arena.m_8055_(floor).m_60795_());
        guest.f_19802_ = 0;
        // The hurt call returns false and the guest's health stays full.
        assertFalse(guest.m_6469_(owner.m_269291_().m_269075_(owner), 6.0F), "no friendly fire inside the party");
        assertEquals(guest.m_21233_(), guest.m_21223_());

        // A lethal 1000 hit must leave the guest alive in spectator mode, awaiting a revive, with
        // one revive taken from the pool.
        guest.m_6469_(guest.m_269291_().m_287172_(), 1000.0F);
        assertTrue(guest.m_6084_(), "an arena death is taken over by the revive");
        assertTrue(encounter.isAwaitingRevive(guest.m_20148_()));
        assertEquals(GameType.SPECTATOR, guest.f_8941_.m_9290_());
        assertEquals(NewKingEncounter.MAX_SHARED_REVIVES - 1, encounter.remainingRevives());
        // After 101 ticks the revive is done: survival mode, still in the arena, full health.
        Game.tick(101);
        assertFalse(encounter.isAwaitingRevive(guest.m_20148_()));
        assertEquals(GameType.SURVIVAL, guest.f_8941_.m_9290_());
        assertSame(arena, guest.m_9236_());
        assertEquals(guest.m_21233_(), guest.m_21223_());

        EmberThroneRoomManager.handleAction(guest, EmberThroneRoomAction.WITHDRAW, null);
        assertSame(Game.server().m_129783_(), guest.m_9236_(), "withdrawing returns home");
        assertFalse(NewKingEncounterManager.canReturnToBattle(guest.m_20148_()));
        assertTrue(encounter.activeParticipantIds().contains(owner.m_20148_()));
        assertFalse(encounter.activeParticipantIds().contains(guest.m_20148_()));

        // Moved far from the arena before the TNT check.
        guest.m_6021_(52000.5, 64.0, 0.5);
        PrimedTnt tnt = new PrimedTnt(guest.m_9236_(), guest.m_20185_(), guest.m_20186_(), guest.m_20189_(), guest);
        guest.m_9236_().m_7967_(tnt);
        while (!tnt.m_213877_()) Game.tick(1);
        assertTrue(guest.m_21223_() < guest.m_21233_(), "outside the party a player's own TNT hurts them");

        ServerPlayer outsider = Game.newPlayer("exp_outsider");
        // A direct teleport into the arena dimension is refused, leaving the outsider in the
        // overworld.
        outsider.m_8999_(arena, 0.0D, 5.0D, 28.0D, 0.0F, 0.0F);
        assertSame(Game.server().m_129783_(), outsider.m_9236_(), "no one enters the arena without an admission");
    }

    @Test
    void sharedRevivePoolRunsOutAndTheNextFallenIsSentHomeForGood() {
        java.util.List<ServerPlayer> party = EmberParty.players("pool1", "pool2", "pool3", "pool4");
        NewKingEncounter encounter = EmberParty.start(party.get(0), party.subList(1, 4).toArray(ServerPlayer[]::new));
        // 153 ticks, the same 141 + 12 as the first test, reach the fighting phase with the intro
        // protection over.
        Game.tick(153);
        party.forEach(EmberExpeditionTest::fall);
        assertEquals(NewKingEncounter.MAX_SHARED_REVIVES - 4, encounter.remainingRevives());
        // Enough ticks for all four to come back from the first round of revives.
        Game.tick(101 + 61);
        assertTrue(party.stream().noneMatch(p -> encounter.isAwaitingRevive(p.m_20148_())));
        // The figures fit a pool of seven: four falls leave MAX - 4, three more bring it to 0, and
        // the fourth player's fall, the eighth, finds none.
        party.forEach(EmberExpeditionTest::fall);
        assertEquals(0, encounter.remainingRevives());
        assertTrue(party.subList(0, 3).stream().allMatch(p -> encounter.isAwaitingRevive(p.m_20148_())));
        ServerPlayer last = party.get(3);
        assertTrue(encounter.isDefeated(last.m_20148_()), "no revive left for the eighth fall");
        assertSame(Game.server().m_129783_(), last.m_9236_());
        assertFalse(NewKingEncounterManager.canReturnToBattle(last.m_20148_()));
        // The defeated player is sent home alive, not killed.
        assertTrue(last.m_6084_());
    }

    /**
     * f_19802_ is zeroed so each fall lands even right after an earlier hit; 1000 damage is
     * lethal.
     */
    private static void fall(ServerPlayer player) {
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_287172_(), 1000.0F);
    }
}
