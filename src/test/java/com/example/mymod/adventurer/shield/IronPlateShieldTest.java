/*
 * Blocks one 4-damage hit from a skeleton, first with a plain shield and then with the Iron Plate
 * Shield, and compares what each leaves on the player. Both blocks go through one helper against
 * the same attacker three blocks away.
 */
package com.example.mymod.adventurer.shield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J23: Iron Plate Shield: a blocked hit grants Resistance I for 5 s (a plain shield does not). */
class IronPlateShieldTest {
    /**
     * Puts the shield in the offhand, turns the player's eyes toward the attacker, starts using
     * the shield and ticks 6 so the raise completes, checks that it is blocking, then lands a
     * 4-damage hit from the mob; facing matters because a shield blocks only from the front.
     */
    private static void raiseAndBlock(ServerPlayer player, ItemStack shield, Skeleton attacker) {
        player.m_8061_(EquipmentSlot.OFFHAND, shield);
        player.m_7618_(EntityAnchorArgument.Anchor.EYES, attacker.m_146892_());
        shield.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.OFF_HAND);
        Game.tick(6);
        assertTrue(player.m_21254_());
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269333_(attacker), 4f);
    }

    @Test
    void blockingWithIronPlateGrantsResistance() {
        ServerPlayer player = Game.newPlayer("iron_plate");
        player.m_6034_(22400, 64, 0);
        ServerLevel level = (ServerLevel) player.m_9236_();
        Skeleton attacker = EntityType.f_20524_.m_20615_(level);
        attacker.m_6034_(22400, 64, 3);
        level.m_7967_(attacker);

        raiseAndBlock(player, new ItemStack(Items.f_42740_), attacker);
        assertEquals(20f, player.m_21223_(), 1e-4);
        assertFalse(player.m_21023_(MobEffects.f_19606_)); // a plain shield blocks, nothing more
        // The player stops using the plain shield before the next one takes the same slot.
        player.m_5810_();

        raiseAndBlock(player, new ItemStack(MyMod.IRON_PLATE_SHIELD.get()), attacker);
        assertEquals(20f, player.m_21223_(), 1e-4);
        MobEffectInstance resistance = player.m_21124_(MobEffects.f_19606_);
        assertNotNull(resistance);
        assertEquals(0, resistance.m_19564_());
        // 100 ticks is the full 5 s, read right after the hit before any tick has passed.
        assertEquals(100, resistance.m_19557_());
        attacker.m_146870_();
    }
}
