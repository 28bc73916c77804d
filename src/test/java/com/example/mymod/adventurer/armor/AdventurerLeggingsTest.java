/*
 * Tests four leggings in one sequence: Lazing by comparing arrow speeds with and without it,
 * Staggering by hitting the player until the attacker is slowed, Steady Step by knockback and fall
 * damage inside and after its window, and Zhou Shuren by how damage splits between health and
 * food. One skeleton is the attacker for every damage step and is removed at the end. The bow and
 * arrows are equipped once and serve both shotSpeed calls.
 */
package com.example.mymod.adventurer.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** J27: leggings: Lazing (faster arrows), Staggering (slows attackers), Steady Step, Zhou Shuren (Mama's Dry Food Bag: MamasDryFoodBagTest). */
class AdventurerLeggingsTest {
    /**
     * Draws for 20 ticks, releases, takes the first arrow within 3 blocks of the player and
     * returns the length of its motion vector; the arrow is removed so the next call finds only
     * its own.
     */
    private static double shotSpeed(ServerPlayer player) {
        player.m_21205_().m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        Game.tick(20);
        player.m_21253_();
        AbstractArrow arrow = player.m_9236_().m_45976_(AbstractArrow.class, new AABB(player.m_20183_()).m_82400_(3)).get(0);
        double speed = arrow.m_20184_().m_82553_();
        arrow.m_146870_();
        return speed;
    }

    @Test
    void lazingStaggeringSteadyStepAndZhouShuren() {
        ServerPlayer player = Game.newPlayer("leggings");
        player.m_6034_(22900, 64, 0);
        ServerLevel level = (ServerLevel) player.m_9236_();
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
        player.m_150109_().m_6836_(9, new ItemStack(Items.f_42412_, 8));
        assertEquals(3.0, shotSpeed(player), 0.05);
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.LAZING_LEGGINGS.get()));
        // With the leggings the same full draw must give 1.3 times the plain 3.0.
        assertEquals(3.9, shotSpeed(player), 0.05);

        Skeleton attacker = EntityType.f_20524_.m_20615_(level);
        attacker.m_6034_(22900, 64, 3);
        level.m_7967_(attacker);
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.STAGGERING_LEGGINGS.get()));
        int hits = 0;
        // Hits of 1 damage repeat, each after restoring health, until the slow appears; the 60-hit
        // cap ends the loop if the 40% roll keeps missing.
        while (!attacker.m_21023_(MobEffects.f_19597_) && hits++ < 60) {
            player.f_19802_ = 0;
            player.m_21153_(20f);
            player.m_6469_(player.m_269291_().m_269333_(attacker), 1f);
        }
        assertEquals(40, attacker.m_21124_(MobEffects.f_19597_).m_19557_()); // 40% a hit: slowed for 2 s
        attacker.m_21195_(MobEffects.f_19597_);
        // The twenty hits come with no tick between them, so all of them fall inside that cooldown
        // and none may slow the attacker whatever the rolls.
        for (int i = 0; i < 20; i++) { // then 5 s of cooldown
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_269333_(attacker), 1f);
        }
        assertFalse(attacker.m_21023_(MobEffects.f_19597_));

        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.STEADY_STEP_LEGGINGS.get()));
        player.m_21153_(20f);
        player.f_19802_ = 0;
        // Motion is zeroed before the hit, so any knockback would show as nonzero speed below.
        player.m_20334_(0, 0, 0);
        player.m_6469_(player.m_269291_().m_269333_(attacker), 1f);
        assertTrue(player.m_21133_(Attributes.f_22278_) >= 1.0); // knocked-back-proof for 3 s
        assertEquals(0.0, player.m_20184_().m_82556_(), 1e-9);
        float before = player.m_21223_();
        player.f_19802_ = 0;
        player.m_142535_(13f, 1f, player.m_269291_().m_268989_()); // 10 fall damage, cut to 4 while steady
        float steadyLoss = before - player.m_21223_();
        // 61 ticks outlast the 3-second window.
        Game.tick(61);
        assertEquals(0.0, player.m_21133_(Attributes.f_22278_), 1e-9);
        before = player.m_21223_();
        player.f_19802_ = 0;
        // 7 blocks minus 3 gives 4 damage, which must equal the 10 that was cut to 4 above.
        player.m_142535_(7f, 1f, player.m_269291_().m_268989_()); // a plain 4-damage fall
        assertEquals(before - player.m_21223_(), steadyLoss, 1e-4);

        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.ZHOU_SHUREN_LEGGINGS.get()));
        player.m_21153_(20f);
        player.m_36324_().m_38705_(20);
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269333_(attacker), 9f);
        // For example, a health loss of 4.5 truncates to 4 and leaves food at 16.
        float halfLoss = 20f - player.m_21223_(); // half the damage is taken, the other half eats food
        assertEquals(20 - (int) halfLoss, player.m_36324_().m_38702_());
        player.m_21153_(20f);
        // At food 4 the same 9-damage hit is not converted, so health takes twice the earlier
        // loss.
        player.m_36324_().m_38705_(4);
        Game.tick(11);
        player.m_6469_(player.m_269291_().m_269333_(attacker), 9f);
        assertEquals(2 * halfLoss, 20f - player.m_21223_(), 1e-4); // starving: no conversion
        level.m_46597_(player.m_20183_().m_7495_(), Blocks.f_50493_.m_49966_());
        player.m_6853_(true);
        // Food was 4 before this second on dirt, so one second adds 2.
        Game.tick(20);
        assertEquals(6, player.m_36324_().m_38702_()); // natural dirt underfoot: +2 food a second
        level.m_46597_(player.m_20183_().m_7495_(), Blocks.f_50016_.m_49966_());
        attacker.m_146870_();
    }
}
