/*
 * Checks the guards that protect a player in the King's set. The first test hits the king until a
 * guard leader is registered and checks the emergency squad's size. It then sets a Huguan squad
 * leader beside the attacker to confirm a protective leap and its cooldown. The second checks that
 * a piglin will not target the king until he attacks it, that the attack brings a punishment squad
 * of eight, and that a second attack adds none. Both find the guards in KingGuardTracker by the
 * king's UUID and discard them at the end.
 */
package com.example.mymod.kingarmor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.ai.EliteGuardAiHandler;
import com.example.mymod.kingarmor.legion.LegionSpawnRequest;
import com.example.mymod.kingarmor.legion.LegionSpawner;
import com.example.mymod.kingarmor.legion.LegionType;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import org.junit.jupiter.api.Test;

/** J61: King's protection: emergency squad, protective leap, nether allegiance, punishment squad. */
class KingsProtectionTest {
    @Test
    void hurtKingGetsEmergencySquadAndItsLeaderLeapsAtTheAttacker() {
        ServerPlayer king = KingWorld.king("king_protect", 4000);
        Mob creeper = KingWorld.spawn(EntityType.f_20558_, 4004, 0);
        // Up to 300 hits, each at full health and with f_19802_ cleared so it counts; the loop
        // stops once a leader exists, since one hit may not be enough.
        for (int i = 0; i < 300 && KingGuardTracker.ownedLeaders(king.m_20148_()).isEmpty(); i++) {
            king.f_19802_ = 0;
            king.m_21153_(king.m_21233_());
            king.m_6469_(king.m_269291_().m_269333_(creeper), 1.0F);
        }
        List<Skeleton> squad = KingGuardTracker.ownedGuards(king.m_20148_());
        // The emergency squad must hold 3 to 6 guards.
        assertTrue(squad.size() >= 3 && squad.size() <= 6, "squad of " + squad.size());
        // The squad's type is random, and a Moon Rite or Blazing Sun commander may not be ready to leap:
        // the leader nearest the attacker leaps, so a Huguan squad's leader stands with it, off every squad's formation spots.
        UUID huguan = LegionSpawner.spawn(LegionSpawnRequest.timedSquad(king, LegionType.HUGUAN)).legionId();
        Skeleton leader = KingGuardTracker.legionLeader(huguan).orElseThrow();
        // The leader is set at (+2.3, -1.7) from the king and the creeper on top of it, so this
        // leader is the one nearest the attacker.
        leader.m_6034_(king.m_20185_() + 2.3, king.m_20186_(), king.m_20189_() - 1.7);
        creeper.m_6034_(leader.m_20185_(), leader.m_20186_(), leader.m_20189_());
        // Removing the cooldown key lets the next hit start a leap even if the loop above already
        // started one.
        king.getPersistentData().m_128473_("mymod:protective_leap_cooldown");
        king.f_19802_ = 0;
        king.m_6469_(king.m_269291_().m_269333_(creeper), 1.0F);
        long now = king.m_9236_().m_46467_();
        // The cooldown is stored as the game time 300 ticks ahead; no tick runs between the hit
        // and reading now, so the sum is exact.
        assertEquals(now + 300L, king.getPersistentData().m_128454_("mymod:protective_leap_cooldown"));
        assertTrue(EliteGuardAiHandler.isLeapActive(leader));
        KingGuardTracker.ownedGuards(king.m_20148_()).forEach(Skeleton::m_146870_);
        creeper.m_146870_();
    }

    @Test
    void netherMobsIgnoreTheKingUntilHeStrikesOneThenThePunishmentSquadComes() {
        ServerPlayer king = KingWorld.king("king_nether", 4100);
        Mob piglin = KingWorld.spawn(EntityType.f_20511_, 4102, 0);
        piglin.m_6710_(king);
        // While the nether peace holds, setting the king as target is refused and the target stays
        // null.
        assertNull(piglin.m_5448_());

        king.m_5706_(piglin);
        List<Skeleton> punishers = KingGuardTracker.ownedGuards(king.m_20148_()).stream()
                .filter(s -> s.getPersistentData().m_128471_("IsPunishmentSquad")).toList();
        assertEquals(8, punishers.size());
        // The broken-peace expiry lies in the future, which is what lets the same target call
        // succeed now.
        assertTrue(king.getPersistentData().m_128454_("mymod:nether_peace_broken_until") > king.m_9236_().m_46467_());
        piglin.m_6710_(king);
        assertSame(king, piglin.m_5448_());

        // A second strike while the peace is already broken adds no squad: the count stays at 8
        // and the first punisher is still present.
        king.m_5706_(piglin);
        assertEquals(8, KingGuardTracker.ownedGuards(king.m_20148_()).size());
        assertFalse(punishers.get(0).m_213877_());
        punishers.forEach(Skeleton::m_146870_);
        piglin.m_146870_();
    }
}
