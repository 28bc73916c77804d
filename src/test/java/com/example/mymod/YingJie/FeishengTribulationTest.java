/*
 * Tests the tribulation that replaces a death while Ying Jie is held. The lethal hit is cancelled
 * with a start message, and strikes then fall every 40 ticks from tick 100 after it. The first
 * test parries each strike with combo attacks fired at fixed offsets before it. It expects the
 * ascension advancement, the active timer removed and exactly one ascended-state sync. The second
 * shows that an unparried strike kills the bearer, while an ascended bearer and a player without
 * the item die at once.
 */
package com.example.mymod.YingJie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.networking.SyncAscendedStatePacket;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** J56: Feisheng tribulation: a death with Ying Jie becomes nine lightning strikes; surviving them awards legendary/ascension_to_immortality. */
class FeishengTribulationTest {
    private static final String ASCENSION = "ascension_to_immortality";

    /**
     * Counts SyncAscendedStatePacket deliveries addressed to this player, so syncs sent to other
     * players are ignored.
     */
    private static long ascendedSyncs(ServerPlayer player) {
        return Game.channel().deliveries().stream()
                .filter(d -> d.type() == SyncAscendedStatePacket.class && d.player() == player).count();
    }

    @Test
    void deathWithYingJieStartsTheTribulationAndParriedStrikesEndInAscension() {
        ServerPlayer player = Game.newPlayer("tribulation");
        player.m_6034_(980.0, 80.0, 0.0);
        YingJieSetup.holdYingJie(player, 0);
        // The time of the lethal hit, which is the origin of the strike schedule computed in the
        // loop.
        long death = player.m_284548_().m_46467_();
        player.m_6469_(player.m_269291_().m_269264_(), 100.0F);
        assertTrue(player.m_6084_());
        assertEquals(20.0F, player.m_21223_(), 1.0E-3F);
        assertTrue(player.getReceivedMessages().stream().anyMatch(m -> m.m_214077_() instanceof TranslatableContents t
                && t.m_237508_().equals("chat.fantasyweapons.tribulation_start")));

        long syncsBefore = ascendedSyncs(player);
        // the player survives each strike (every 40 ticks from tick 100) inside the Gefa window of a combo finisher
        for (int tick = 0; tick <= 460; tick++) {
            // Ticks until the next strike. For 105 ticks elapsed, (105 - 100) % 40 = 5 and 40 - 5
            // = 35. On a strike tick the outer % 40 turns 40 into 0. Before tick 100 Java's signed
            // remainder keeps the same phase: elapsed 0 gives -20, then 60, then 20.
            long untilStrike = (40 - (player.m_284548_().m_46467_() - death - 100) % 40) % 40;
            // The four offsets spread the four combo steps before each strike. The last lands 2
            // ticks before it, so the finisher's Gefa window covers the strike.
            if (untilStrike == 22 || untilStrike == 17 || untilStrike == 11 || untilStrike == 2) {
                YingJieComboHandler.executeComboAttack(player);
            }
            Game.tick(1);
            assertTrue(player.m_6084_(), "dead at tick " + tick);
        }
        assertTrue(AdvancementHelper.hasAdvancement(player, ASCENSION));
        assertFalse(player.getPersistentData().m_128441_("mymod:tribulation_active_until"));
        // Ascending sends exactly one sync to the player.
        assertEquals(syncsBefore + 1, ascendedSyncs(player));
    }

    @Test
    void anUnparriedStrikeKillsAndOnlyUnascendedBearersAreSpared() {
        ServerPlayer bearer = Game.newPlayer("tribulation_unparried");
        bearer.m_6034_(1000.0, 80.0, 0.0);
        YingJieSetup.holdYingJie(bearer, 0);
        ServerPlayer ascended = Game.newPlayer("tribulation_ascended");
        ascended.m_6034_(1000.0, 80.0, 40.0);
        YingJieSetup.holdYingJie(ascended, 0);
        YingJieSetup.ascend(ascended);
        ServerPlayer empty = Game.newPlayer("tribulation_empty");
        empty.m_6034_(1000.0, 80.0, 80.0);

        // All three take the same hit of 100, and only the bearer who has not ascended survives
        // it.
        bearer.m_6469_(bearer.m_269291_().m_269264_(), 100.0F);
        ascended.m_6469_(ascended.m_269291_().m_269264_(), 100.0F);
        empty.m_6469_(empty.m_269291_().m_269264_(), 100.0F);
        assertTrue(bearer.m_6084_());
        assertFalse(ascended.m_6084_());
        assertFalse(empty.m_6084_());

        // the strike at tick 100 still falls in the opening immunity; the next one, at 140, kills
        Game.tick(141);
        // 141 ticks reach the second strike at 140, which kills the bearer without granting the
        // advancement.
        assertFalse(bearer.m_6084_());
        assertFalse(AdvancementHelper.hasAdvancement(bearer, ASCENSION));
    }
}
