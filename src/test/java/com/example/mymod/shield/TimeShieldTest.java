/*
 * Tests the Time Shield's effects on a bearer and on nearby skeletons, and the Mirror Shield's
 * persistent-data flag. shieldBearer gives each test a fresh player at its own x with both shield
 * cooldowns already run out. The first test raises the shield and then takes an unblocked hit from
 * behind and a blocked one from the front, tracing health, food, absorption and attacker health.
 * The second checks the 30% emergency threshold and its one-minute cooldown, armour mending while
 * blocking, and that the Mirror Shield flag is set while the shield is held, removed when the
 * Watcher Helmet is worn, and not restored once both are taken off.
 */
package com.example.mymod.shield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J40: Time Shield: block effects and emergency; Mirror Shield marker. */
class TimeShieldTest {
    /**
     * Facing +z means skeletons placed at a negative dz stand behind the bearer. The tick count
     * runs world time past 1200 and is never less than one tick; at time 300 that is 1201 - 300 =
     * 901 ticks.
     */
    private static ServerPlayer shieldBearer(String name, double x) {
        ServerPlayer player = Game.newPlayer(name);
        player.m_6034_(x, 64, 0);
        player.m_146922_(0f); // facing +z
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(MyMod.TIME_SHIELD.get()));
        long time = player.m_9236_().m_46467_(); // both cooldowns count from tick 0 of the world
        Game.tick((int) Math.max(1, 1201 - time));
        return player;
    }

    /**
     * Places the skeleton dz blocks along z from the player at the same x and y, then adds it to
     * the player's level so effects of the shield can reach it.
     */
    private static Skeleton skeleton(ServerPlayer near, double dz) {
        Skeleton skeleton = EntityType.f_20524_.m_20615_(near.m_9236_());
        skeleton.m_21557_(true);
        skeleton.m_6034_(near.m_20185_(), near.m_20186_(), near.m_20189_() + dz);
        near.m_9236_().m_7967_(skeleton);
        return skeleton;
    }

    @Test
    void blockingTimeShieldMendsStrikesBackAndGuardsALowHealthBearer() {
        ServerPlayer player = shieldBearer("time_shield", 42000);
        // Health 10 and food 10 make the results easy to trace: the 8 from behind leaves 10 + 2 -
        // 8 = 4 health, which is 20% of a 20 maximum and so under the 30% emergency line.
        player.m_21153_(10f);
        player.m_36324_().m_38705_(10);
        // Starts using the shield, and the five ticks let it come up before the next assertion
        // checks it.
        player.m_21120_(InteractionHand.OFF_HAND).m_41682_(player.m_9236_(), player, InteractionHand.OFF_HAND);
        Game.tick(5);
        assertTrue(player.m_21254_());

        Skeleton behind = skeleton(player, -1);
        Skeleton bystander = skeleton(player, 2);
        player.m_6469_(player.m_269291_().m_269333_(behind), 8f); // from behind: not blocked
        assertEquals(10f + 2f - 8f, player.m_21223_(), 1e-5);
        assertEquals(10 + 2 + 2, player.m_36324_().m_38702_()); // the block feeds 2, the emergency guard 2 more
        // The attacker behind takes back half of the 8, so 4 of its 20 health, and gains two
        // effects; the bystander 2 blocks in front takes 8 / 6, about 1.33.
        assertEquals(20f - 4f, behind.m_21223_(), 1e-5);
        assertTrue(behind.m_21023_(MobEffects.f_19619_));
        assertTrue(behind.m_21023_(MobEffects.f_19613_));
        assertEquals(20f - 8f / 6f, bystander.m_21223_(), 1e-5);
        // left under 30%: the emergency guard
        assertEquals(3, player.m_21124_(MobEffects.f_19606_).m_19564_());
        assertEquals(4, player.m_21124_(MobEffects.f_19617_).m_19564_());
        assertEquals(3, player.m_21124_(MobEffects.f_19605_).m_19564_());

        player.f_19802_ = 0;
        bystander.f_19802_ = 0;
        // Health and absorption are summed so the check catches damage taken from either pool.
        float before = player.m_21223_() + player.m_6103_();
        player.m_6469_(player.m_269291_().m_269333_(bystander), 8f); // from the front: the shield takes it
        assertEquals(before, player.m_21223_() + player.m_6103_(), 1e-5);
        assertEquals(20f - 8f / 6f - 4f, bystander.m_21223_(), 1e-5); // and strikes the blocked 8 back by half
        // The skeletons are removed so later tests that share the level don't meet them.
        behind.m_146870_();
        bystander.m_146870_();
    }

    @Test
    void emergencyCooldownAndThresholdsArmourMendingAndMirrorMarker() {
        // The fresh player has full 20 health: 10 damage leaves 50%, and the next 6 leaves 4,
        // which is 20% and triggers the guard.
        ServerPlayer player = shieldBearer("time_shield_rules", 42100);
        player.m_6469_(player.m_269291_().m_269425_(), 10f); // 50% left: no emergency
        assertNull(player.m_21124_(MobEffects.f_19606_));
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269425_(), 6f); // 20% left
        assertTrue(player.m_21023_(MobEffects.f_19606_));
        // Effects are cleared and health is set back to 10 so the third hit again ends at 4, or
        // 20%; the guard is missing only because of the cooldown.
        player.m_21219_();
        player.m_21153_(10f);
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269425_(), 6f); // again within a minute: no guard
        assertNull(player.m_21124_(MobEffects.f_19606_));

        ItemStack chestplate = new ItemStack(Items.f_42469_);
        // The chestplate starts at 10 damage, and after one blocked point it must be at 6, so
        // blocking repaired 4.
        chestplate.m_41721_(10);
        player.m_8061_(EquipmentSlot.CHEST, chestplate);
        player.m_21120_(InteractionHand.OFF_HAND).m_41682_(player.m_9236_(), player, InteractionHand.OFF_HAND);
        Game.tick(5);
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269425_(), 1f);
        assertEquals(6, chestplate.m_41773_()); // blocking mends worn armour
        player.m_5810_();

        ServerPlayer mirror = Game.newPlayer("mirror_shield");
        mirror.m_6034_(42150, 64, 0);
        mirror.m_21008_(InteractionHand.OFF_HAND, new ItemStack(MyMod.MIRROR_SHIELD.get()));
        Game.tick(1);
        assertTrue(mirror.getPersistentData().m_128471_("CognitiveDisorder"));
        mirror.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
        Game.tick(1);
        assertFalse(mirror.getPersistentData().m_128441_("CognitiveDisorder"));
        // Emptying both slots afterwards must not bring the flag back.
        mirror.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        mirror.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        Game.tick(1);
        assertFalse(mirror.getPersistentData().m_128441_("CognitiveDisorder"));
    }
}
