/*
 * Runs the hardcore test server until a Royal Patrol forms near a player wearing the full King's
 * set, then checks the patrol's size, leader, health values and distance from the king. It then
 * checks that the patrol targets a silverfish, that a soldier's hit on a piglin is unchanged while
 * its hit on a creeper kills it, and that after the king leaves a hundred ticks remove every
 * member. The server is ticked directly rather than through Game. cleanUp puts the malice level
 * back to 0 after each test.
 */
package com.example.mymod.kingarmor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.event.HardcoreWorld;
import com.example.mymod.event.WorldMaliceHandler;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * J62: Royal Patrol: on a hardcore server, the ticks raise a leader and 4-8 soldiers 24-47 blocks from a king in the full set;
 * they take monsters as targets, deal 25 to creepers and dissolve away from players.
 */
class RoyalPatrolTest {
    /**
     * Base x for this test's floor and king, far from the x values the other tests use.
     */
    private static final int X = 50000;

    @AfterEach
    void cleanUp() {
        WorldMaliceHandler.setCurrentMaliceLevel(0); // recounted by the hardcore ticks, and shared by every server
        HardcoreWorld.overworld().m_8615_(0);
    }

    @Test
    void patrolSpawnsTargetsMonstersFightsCreepersAndDissolvesFarFromPlayers() {
        ServerLevel level = HardcoreWorld.overworld();
        // A 97 × 97 stone floor at y 63 covers the ring 24 to 47 blocks around the king where the
        // patrol may be raised.
        for (int x = -48; x <= 48; x++) for (int z = -48; z <= 48; z++)
            level.m_46597_(new BlockPos(X + x, 63, z), Blocks.f_50069_.m_49966_());
        ServerPlayer king = HardcoreWorld.join("patrol_king", false);
        king.m_6034_(X + 0.5, 64, 0.5);
        king.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
        king.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
        king.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
        king.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
        // Starts empty so the search loop below runs at least once.
        List<Skeleton> patrol = List.of();
        // a patrol is tried every 6000-13000 ticks and comes 4 times in 5
        for (int i = 0; i < 100_000 && patrol.isEmpty(); i++) {
            HardcoreWorld.SERVER.tickServer();
            // Only patrols in this level with x above X - 60 count, so patrols elsewhere in the
            // shared tracker are ignored.
            patrol = KingGuardTracker.royalPatrols().stream().filter(s -> s.m_9236_() == level && s.m_20185_() > X - 60).toList();
        }
        // 5 to 9 members: one leader plus 4 to 8 soldiers.
        assertTrue(patrol.size() >= 5 && patrol.size() <= 9, "patrol of " + patrol.size());
        List<Skeleton> leaders = patrol.stream().filter(s -> s.getPersistentData().m_128471_("IsGuardLeader")).toList();
        assertEquals(1, leaders.size());
        Skeleton leader = leaders.get(0);
        assertEquals(60.0F, leader.m_21233_());
        Skeleton soldier = patrol.stream().filter(s -> s != leader).findFirst().orElseThrow();
        assertEquals(30.0F, soldier.m_21233_());
        // The distance is horizontal: the leader's own y replaces the king's in the distance call.
        double distance = Math.sqrt(leader.m_20275_(king.m_20185_(), leader.m_20186_(), king.m_20189_()));
        assertTrue(distance >= 24 && distance < 68, "raised around the king: " + distance);

        spawn(EntityType.f_20523_, level, leader.m_20185_() + 2, leader.m_20189_()); // (a world's malice may bring a second one)
        List<Skeleton> members = patrol;
        // Up to 20 ticks for any member to take the silverfish as its target; members is the same
        // list as patrol.
        for (int i = 0; i < 20 && members.stream().noneMatch(s -> s.m_5448_() instanceof Silverfish); i++) HardcoreWorld.SERVER.tickServer();
        assertTrue(members.stream().anyMatch(s -> s.m_5448_() instanceof Silverfish), "the patrol takes the monster as its target");
        // Every silverfish within 16 blocks of the leader is discarded, including any second one.
        level.m_6443_(Silverfish.class, leader.m_20191_().m_82400_(16), e -> true).forEach(Silverfish::m_146870_);

        Mob creeper = spawn(EntityType.f_20558_, level, X + 2, 0);
        Mob piglin = spawn(EntityType.f_20511_, level, X + 2, 2);
        float piglinHealth = piglin.m_21223_();
        piglin.m_6469_(piglin.m_269291_().m_269333_(soldier), 2.0F);
        // A soldier's 2.0 hit on a piglin lands unchanged, while the same 2.0 on a creeper kills
        // it, in line with the fixed 25 creeper damage.
        assertEquals(piglinHealth - 2.0F, piglin.m_21223_(), 1e-4);
        creeper.m_6469_(creeper.m_269291_().m_269333_(soldier), 2.0F);
        assertFalse(creeper.m_6084_());
        piglin.m_146870_();

        HardcoreWorld.leave(king);
        for (int i = 0; i < 100; i++) HardcoreWorld.SERVER.tickServer();
        // Once the king has left, a hundred ticks must remove every patrol member.
        assertTrue(patrol.stream().allMatch(Skeleton::m_213877_));
    }

    /**
     * Same as KingWorld.spawn, but on the level passed in, here the hardcore overworld.
     */
    private static <T extends LivingEntity> T spawn(EntityType<T> type, ServerLevel level, double x, double z) {
        T entity = type.m_20615_(level);
        entity.m_6034_(x, 64, z);
        level.m_7967_(entity);
        return entity;
    }
}
