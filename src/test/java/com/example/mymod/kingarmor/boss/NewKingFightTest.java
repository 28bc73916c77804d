/*
 * Drives the New King encounter through its phases for a solo party. Starting the room builds the
 * arena and raises the boss, which refuses damage in INTRO. The fight is in THREE_ARMIES after 141
 * ticks. Champion deaths lead to THRONE_UNSTEADY and then the lone-king transition, and LONE_KING
 * follows 191 ticks later. Two tests capture damage with a LivingHurtEvent listener that writes
 * the amount it sees into a one-element array, then compare that amount with the formula for the
 * current champion and soldier counts. slay and kingStrikes prepare the victim before each blow.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J74: New King fight: the arena built in new_king_arena, the intro and its armies, the three-armies phase and the boss's damage rules. */
class NewKingFightTest {
    @AfterEach
    void cleanUp() {
        NewKingEncounterManager.stopAll(Game.server());
    }

    @Test
    void startedRoomBuildsArenaRaisesBossAndArmiesThenScalesDamage() {
        ServerPlayer owner = Game.newPlayer("nk_solo");
        NewKingEncounter encounter = EmberParty.start(owner);
        NewKingBossEntity boss = encounter.boss();
        assertNotNull(boss, "the boss spawns once the party has arrived");
        assertSame(Game.server().m_129880_(NewKingArena.DIMENSION), owner.m_9236_());
        assertSame(owner.m_9236_(), boss.m_9236_());
        BlockPos center = encounter.center();
        // The block at the encounter center must be the dais block. The block 40 along x and one
        // below the center must form the battlefield floor.
        assertEquals(Blocks.f_50735_, owner.m_9236_().m_8055_(center).m_60734_(), "throne dais");
        assertFalse(owner.m_9236_().m_8055_(center.m_7918_(40, -1, 0)).m_60795_(), "battlefield floor");
        assertEquals(NewKingEncounterPhase.INTRO, encounter.phase());
        assertFalse(boss.m_6469_(owner.m_269291_().m_269075_(owner), 50.0F), "the intro protects the boss");

        Game.tick(141);
        assertEquals(NewKingEncounterPhase.THREE_ARMIES, encounter.phase());
        assertEquals(3, encounter.livingChampionCount());
        assertTrue(encounter.totalLivingSoldiers() > 0);
        assertEquals(boss.m_21233_(), boss.m_21223_(), 1.0E-3F);

        // A one-element array lets the lambda write the amount. The value -1 marks that no hit has
        // reached the listener yet.
        float[] afterRule = {-1.0F};
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, true, LivingHurtEvent.class, event -> {
            if (event.getEntity() == boss) afterRule[0] = event.getAmount();
        });
        boss.f_19802_ = 0;
        assertTrue(boss.m_6469_(owner.m_269291_().m_269075_(owner), 100.0F));
        // With zero conquest layers the reduction is 0.1, so expected is 100 × 0.9 × 0.512 =
        // 46.08. The reduction caps at 0.4 from 30 layers on. Meteor protection scales the result
        // by a further 0.3, which gives 13.824 in the zero-layer case.
        float reduction = Math.min(0.4F, 0.1F + boss.getConquestLayers() * 0.01F);
        float expected = 100.0F * (1.0F - reduction) * (float) Math.pow(0.8, 3);
        if (NewKingAbilityRuntime.hasMeteorProtection(boss)) expected *= 0.3F;
        assertEquals(expected, afterRule[0], 1.0E-3F, "each living champion shields the king by 20%");
        assertTrue(boss.m_21223_() < boss.m_21233_());
    }

    @Test
    void championDeathsShakeTheThroneThenTheLoneKingRises() {
        ServerPlayer owner = Game.newPlayer("nk_phases");
        NewKingEncounter encounter = EmberParty.start(owner);
        Game.tick(141);
        NewKingBossEntity boss = encounter.boss();
        // Killing the Jinjun champion first moves the fight to THRONE_UNSTEADY, with two champions
        // left and the Jinjun gate kept shut. The other two deaths then start the lone-king
        // transition.
        slay(encounter.champion(OldKingdomLegionKind.JINJUN), owner);
        assertEquals(NewKingEncounterPhase.THRONE_UNSTEADY, encounter.phase());
        assertEquals(2, encounter.livingChampionCount());
        assertFalse(encounter.isGateOpen(OldKingdomLegionKind.JINJUN));
        slay(encounter.champion(OldKingdomLegionKind.YUESHEN), owner);
        slay(encounter.champion(OldKingdomLegionKind.HUGUAN), owner);
        assertEquals(NewKingEncounterPhase.LONE_KING_TRANSITION, encounter.phase());
        boss.f_19802_ = 0;
        assertFalse(boss.m_6469_(owner.m_269291_().m_269075_(owner), 10.0F), "the transition protects the king");

        // After 191 more ticks the transition ends, and hits on the king land again.
        Game.tick(191);
        assertEquals(NewKingEncounterPhase.LONE_KING, encounter.phase());
        boss.f_19802_ = 0;
        assertTrue(boss.m_6469_(owner.m_269291_().m_269075_(owner), 10.0F));
    }

    @Test
    void jinjunSoldiersEmpowerTheKingAndTheEmptiestGateIsReinforced() {
        ServerPlayer owner = Game.newPlayer("nk_waves");
        NewKingEncounter encounter = EmberParty.start(owner);
        Game.tick(141);
        float[] hit = {-1.0F};
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, true, LivingHurtEvent.class, event -> {
            if (event.getEntity() == owner) hit[0] = event.getAmount();
        });
        // The king's 10-damage strike rises 20% per living champion and another 20% while Jinjun
        // soldiers live, giving 10 × 1.8 = 18. Once every Jinjun soldier is dead, the same strike
        // gives 10 × 1.6 = 16.
        kingStrikes(encounter.boss(), owner);
        assertEquals(10.0F * (1.0F + 3 * 0.2F + 0.2F), hit[0], 1.0E-3F, "three champions and Jinjun soldiers");
        owner.m_284548_().m_45976_(OldKingdomLegionEntity.class, encounter.arenaBounds()).stream()
                .filter(legion -> legion.getLegionKind() == OldKingdomLegionKind.JINJUN && !legion.isChampion())
                .forEach(soldier -> slay(soldier, owner));
        assertEquals(0, encounter.livingSoldierCount(OldKingdomLegionKind.JINJUN));
        kingStrikes(encounter.boss(), owner);
        assertEquals(10.0F * (1.0F + 3 * 0.2F), hit[0], 1.0E-3F);

        // 221 ticks later, an automatic wave has brought six Jinjun soldiers back, because their
        // gate is the emptiest open one.
        Game.tick(200 + 21);
        assertEquals(6, encounter.livingSoldierCount(OldKingdomLegionKind.JINJUN), "the automatic wave goes to the emptiest open gate");
    }

    /**
     * Resets the target before each 10-damage blow from the boss, so each call records one fresh
     * hit.
     */
    private static void kingStrikes(NewKingBossEntity boss, ServerPlayer target) {
        target.f_19802_ = 0;
        target.m_21153_(target.m_21233_());
        target.m_6469_(target.m_269291_().m_269333_(boss), 10.0F);
    }

    /**
     * Fails at once on a null entity. Otherwise it deals 1.0E7 damage from the player and asserts
     * that the entity has died.
     */
    private static void slay(OldKingdomLegionEntity champion, ServerPlayer by) {
        assertNotNull(champion);
        champion.f_19802_ = 0;
        champion.m_6469_(by.m_269291_().m_269075_(by), 1.0E7F);
        assertFalse(champion.m_6084_());
    }
}
