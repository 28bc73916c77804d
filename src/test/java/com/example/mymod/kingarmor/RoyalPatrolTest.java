package com.example.mymod.kingarmor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import org.junit.jupiter.api.Test;

/**
 * J62: Royal Patrol: a leader and 4-8 soldiers, 25 damage to creepers, dissolved away from players.
 * The spawn timer runs only on a hardcore server (fixed per JVM), so the patrol is raised through the handler's own spawnPatrol.
 */
class RoyalPatrolTest {
    @Test
    void patrolSpawnsFightsCreepersAndDissolvesFarFromPlayers() throws Exception {
        ServerLevel level = Game.server().m_129783_();
        Game.tick(1);
        Method spawn = RoyalPatrolHandler.class.getDeclaredMethod("spawnPatrol", ServerLevel.class, BlockPos.class, Random.class);
        spawn.setAccessible(true);
        spawn.invoke(null, level, new BlockPos(50000, 64, 0), new Random(7));
        List<Skeleton> patrol = KingGuardTracker.royalPatrols().stream().filter(s -> s.m_20185_() > 49990).toList();
        assertTrue(patrol.size() >= 5 && patrol.size() <= 9, "patrol of " + patrol.size());
        List<Skeleton> leaders = patrol.stream().filter(s -> s.getPersistentData().m_128471_("IsGuardLeader")).toList();
        assertEquals(1, leaders.size());
        assertEquals(60.0F, leaders.get(0).m_21233_());
        Skeleton soldier = patrol.stream().filter(s -> s != leaders.get(0)).findFirst().orElseThrow();
        assertEquals(30.0F, soldier.m_21233_());

        Mob creeper = KingWorld.spawn(EntityType.f_20558_, 50002, 0);
        Mob piglin = KingWorld.spawn(EntityType.f_20511_, 50002, 2);
        float piglinHealth = piglin.m_21223_();
        piglin.m_6469_(piglin.m_269291_().m_269333_(soldier), 2.0F);
        assertEquals(piglinHealth - 2.0F, piglin.m_21223_(), 1e-4);
        creeper.m_6469_(creeper.m_269291_().m_269333_(soldier), 2.0F);
        assertFalse(creeper.m_6084_());

        Game.tick(100);
        assertTrue(patrol.stream().allMatch(Skeleton::m_213877_));
        piglin.m_146870_();
    }
}
