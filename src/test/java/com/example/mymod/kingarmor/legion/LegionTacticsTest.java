/*
 * Exercises how a summoned legion takes orders and chooses targets. Both helpers run the summon
 * and clear commands at permission level 2. squad returns the owner's first listed leader, so each
 * test clears before the owner summons again. The first test cycles orders by sneak-interacting
 * with the leader, then checks that escorting members path close to the owner and that some member
 * targets a nearby creeper. The second test places two kings side by side and checks that target
 * filtering and damage between foreign guards hold until one king provokes the other's legion.
 */
package com.example.mymod.kingarmor.legion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingWorld;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** J65: legion command cycling, formation, target brain, allegiance and diplomacy. */
class LegionTacticsTest {
    /**
     * Summons a squad of the named type for the owner and returns the first leader that
     * KingGuardTracker lists for him.
     */
    static Skeleton squad(ServerPlayer owner, String type) {
        Game.LOADER.commands.m_230957_(CommandSourceStack.forPlayer(owner, 2), "fantasyweapons legion summon " + type + " squad");
        return KingGuardTracker.ownedLeaders(owner.m_20148_()).get(0);
    }

    static void clear(ServerPlayer owner) {
        Game.LOADER.commands.m_230957_(CommandSourceStack.forPlayer(owner, 2), "fantasyweapons legion clear");
    }

    @Test
    void sneakClickCyclesCommandsAndTheLegionFollowsAndPicksTargets() {
        ServerPlayer owner = KingWorld.player("legion_cmd", 7000);
        ServerPlayer stranger = KingWorld.player("legion_stranger", 7000);
        Skeleton leader = squad(owner, "jinjun");
        stranger.m_20260_(true);
        // A sneaking stranger's interaction fails and leaves the order at its default, ESCORT.
        assertEquals(InteractionResult.FAIL, stranger.m_36157_(leader, InteractionHand.MAIN_HAND));
        assertEquals(LegionCommand.ESCORT, LegionCommand.read(leader.getPersistentData()));
        owner.m_20260_(true);
        // Each sneaking interaction by the owner advances the order: one step takes ESCORT to
        // ASSAULT, and two more wrap back to ESCORT, so the cycle has three entries.
        owner.m_36157_(leader, InteractionHand.MAIN_HAND);
        assertEquals(LegionCommand.ASSAULT, LegionCommand.read(leader.getPersistentData()));
        owner.m_36157_(leader, InteractionHand.MAIN_HAND);
        owner.m_36157_(leader, InteractionHand.MAIN_HAND);
        assertEquals(LegionCommand.ESCORT, LegionCommand.read(leader.getPersistentData()));
        owner.m_20260_(false);
        // The stranger is moved 2000 blocks away so he plays no part in the rest of the test.
        stranger.m_6034_(9000, 64, 0);

        // The owner steps 12.5 blocks along x, and after 25 ticks each member's path goal must lie
        // within 9.2 blocks of his new position.
        owner.m_6034_(7012.5, 64, 0.5);
        Game.tick(25);
        List<Skeleton> members = KingGuardTracker.ownedGuards(owner.m_20148_());
        for (Skeleton member : members) {
            Vec3 goal = member.m_21573_().getTarget();
            assertTrue(goal != null && goal.m_82554_(owner.m_20182_()) <= 9.2, member.m_20182_() + " -> " + goal);
        }

        Mob creeper = KingWorld.spawn(EntityType.f_20558_, 7016, 2);
        Game.tick(20);
        // At least one member must have the creeper as its target within 20 ticks.
        assertTrue(members.stream().anyMatch(m -> m.m_5448_() == creeper));
        creeper.m_146870_();
        clear(owner);
    }

    @Test
    void guardsSpareTheirKingAndFriendsAndForeignKingdomsFightOnlyAfterProvocation() {
        ServerPlayer kingA = KingWorld.player("kingdom_a", 7100);
        ServerPlayer kingB = KingWorld.player("kingdom_b", 7100);
        Skeleton guardA = squad(kingA, "huguan");
        Skeleton guardB = squad(kingB, "yueshen");
        Mob bee = KingWorld.spawn(EntityType.f_20550_, 7102, 0);
        // Targeting the guard's own king, a neutral bee, or a guard of another kingdom that has
        // not been provoked is refused each time, and the target stays null.
        guardA.m_6710_(kingA);
        assertNull(guardA.m_5448_());
        guardA.m_6710_(bee);
        assertNull(guardA.m_5448_());
        guardA.m_6710_(guardB);
        assertNull(guardA.m_5448_());

        float health = guardB.m_21223_();
        // Before any provocation, a mob attack from guardA leaves guardB's health unchanged.
        guardB.m_6469_(guardB.m_269291_().m_269333_(guardA), 2.0F);
        assertEquals(health, guardB.m_21223_());
        // The invulnerability timer is reset before each hit so the hit is applied instead of
        // being absorbed by the hurt cooldown.
        guardB.f_19802_ = 0;
        // King A striking guard B counts as provocation; afterwards guardA's attacks hurt guardB
        // and guardA may target him.
        guardB.m_6469_(guardB.m_269291_().m_269075_(kingA), 1.0F);
        guardB.f_19802_ = 0;
        health = guardB.m_21223_();
        guardB.m_6469_(guardB.m_269291_().m_269333_(guardA), 2.0F);
        assertTrue(guardB.m_21223_() < health);
        guardA.m_6710_(guardB);
        assertSame(guardB, guardA.m_5448_());
        bee.m_146870_();
        clear(kingA);
        clear(kingB);
    }
}
