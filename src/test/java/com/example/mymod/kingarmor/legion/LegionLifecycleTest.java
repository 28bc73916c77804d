/*
 * Drives the legion lifecycle through the command dispatcher and LegionSpawner, then checks the
 * NBT tags on the spawned skeletons as KingGuardTracker reports them. The first test summons an
 * untimed squad and kills its leader. It then expects a surviving vanguard to take over with the
 * leader role, the standing HOLD order and every member's leader UUID pointing at him, and clear
 * must leave the owner with no guards. The second test spawns a timed squad and checks that its
 * members are removed once 800 ticks of game time have passed.
 */
package com.example.mymod.kingarmor.legion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingWorld;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Skeleton;
import org.junit.jupiter.api.Test;

/** J64: legion spawning, lifecycle (timed expiry, untimed test legions, clear) and succession. */
class LegionLifecycleTest {
    @Test
    void summonedSquadHasALeaderAndTheBestRankedMemberSucceedsHim() {
        ServerPlayer player = KingWorld.player("legion_life", 6000);
        CommandSourceStack source = CommandSourceStack.forPlayer(player, 2);
        Game.LOADER.commands.m_230957_(source, "fantasyweapons legion summon huguan squad");
        List<Skeleton> members = KingGuardTracker.ownedGuards(player.m_20148_());
        // A squad must hold three to six skeletons, leader included, and the failure message
        // reports the actual size.
        assertTrue(members.size() >= 3 && members.size() <= 6, "squad of " + members.size());
        Skeleton leader = KingGuardTracker.ownedLeaders(player.m_20148_()).get(0);
        UUID legionId = leader.getPersistentData().m_128342_(LegionManager.LEGION_ID_KEY);
        assertTrue(members.stream().allMatch(m -> legionId.equals(m.getPersistentData().m_128342_(LegionManager.LEGION_ID_KEY))));
        assertTrue(LegionManager.isHighRank(leader));
        // A command-summoned legion carries no expiry tag, so it never times out on its own.
        assertFalse(leader.getPersistentData().m_128441_("fantasyweapons:legion_expires_at"));

        // HOLD is set before the leader dies, so the checks below can show that the standing order
        // passes to the successor instead of resetting.
        LegionManager.setCommand(leader, LegionCommand.HOLD);
        leader.m_6469_(leader.m_269291_().m_287172_(), Float.MAX_VALUE);
        // The successor is looked up after the death as the first living member tagged vanguard or
        // already flagged as guard leader, because succession may already have rewritten the
        // vanguard's role.
        Skeleton vanguard = members.stream().filter(m -> "vanguard".equals(m.getPersistentData().m_128461_(LegionManager.ROLE_KEY))
                || m.getPersistentData().m_128471_("IsGuardLeader")).filter(Skeleton::m_6084_).findFirst().orElseThrow();
        assertTrue(vanguard.getPersistentData().m_128471_("IsGuardLeader"));
        assertEquals("leader", vanguard.getPersistentData().m_128461_(LegionManager.ROLE_KEY));
        assertEquals(LegionCommand.HOLD, LegionCommand.read(vanguard.getPersistentData()));
        assertTrue(KingGuardTracker.legionMembers(legionId).stream()
                .allMatch(m -> vanguard.m_20148_().equals(m.getPersistentData().m_128342_(LegionManager.LEADER_UUID_KEY))));

        // Forty ticks later the successor must still be alive and not removed from the world.
        Game.tick(40);
        assertTrue(vanguard.m_6084_() && !vanguard.m_213877_());
        Game.LOADER.commands.m_230957_(source, "fantasyweapons legion clear");
        assertTrue(KingGuardTracker.ownedGuards(player.m_20148_()).isEmpty());
    }

    @Test
    void timedSquadExpiresAfterItsLifetime() {
        ServerPlayer player = KingWorld.player("legion_timed", 6100);
        LegionSpawner.SpawnResult result = LegionSpawner.spawn(LegionSpawnRequest.timedSquad(player, LegionType.YUESHEN));
        assertTrue(result.succeeded());
        List<Skeleton> members = KingGuardTracker.legionMembers(result.legionId());
        assertEquals(result.memberCount(), members.size());
        long expires = members.get(0).getPersistentData().m_128454_("fantasyweapons:legion_expires_at");
        // Expiry is stamped as spawn game time plus 800, and no tick has run since the spawn, so
        // the current time still equals the spawn time.
        assertEquals(Game.server().m_129783_().m_46467_() + 800L, expires);

        // 780 ticks stays short of the 800-tick lifetime, so no member may be removed yet; 45 more
        // ticks reach 825, past expiry with room for a periodic check.
        Game.tick(780);
        assertTrue(members.stream().noneMatch(Skeleton::m_213877_));
        Game.tick(45);
        assertTrue(members.stream().allMatch(Skeleton::m_213877_));
    }
}
