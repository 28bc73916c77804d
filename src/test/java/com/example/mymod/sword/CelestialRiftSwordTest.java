/*
 * Tests the Celestial Rift sword from the attack key, through the network, to the server-side
 * combo. It also checks the rift energy that the combo stores on the sword stack and the
 * Dimensional Slash that spends it. Each test places the player far from the others with a
 * skeleton ahead from YingJieSetup and reads the sword's attack attribute after a tick, so
 * expected damage follows whatever that attribute holds. The first test puts the shared player's
 * held item back at the end.
 */
package com.example.mymod.sword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.YingJieSetup;
import com.example.mymod.networking.CelestialRiftAttackPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J58: Celestial Rift sword: the attack key's combo (CelestialRiftAttackPacket) earns rift energy; Dimensional Slash spends it. */
class CelestialRiftSwordTest {

    @Test
    void attackKeyRunsTheFourStepComboAndTheFinisherChargesEnergy() {
        ServerPlayer player = Game.player();
        // Saves the shared player's main-hand item so it can be restored at the end.
        ItemStack previous = player.m_21205_();
        ItemStack sword = new ItemStack(MyMod.CUSTOM_SWORD.get());
        player.m_6034_(900.0, 80.0, 0.0);
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        Skeleton target = YingJieSetup.skeletonAhead(player, 2.5);
        Game.tick(1);
        // Read after a tick so it reflects the sword now in hand, and all damage below is
        // expressed in this value.
        float attack = (float) player.m_21133_(Attributes.f_22281_);
        SimpleChannel channel = Game.channel();
        channel.clearDeliveries();

        // One click of the left mouse button must produce exactly one CelestialRiftAttackPacket to
        // the server, and the 12 ticks give the server time to run the whole combo.
        Minecraft.m_91087_().pressMouse(0);
        Minecraft.m_91087_().releaseMouse(0);
        Game.tick(12);

        var sent = channel.deliveries().stream().filter(d -> d.type() == CelestialRiftAttackPacket.class).toList();
        assertEquals(1, sent.size());
        assertEquals(NetworkDirection.PLAY_TO_SERVER, sent.get(0).direction());
        assertNull(sent.get(0).failure());
        // Three steps at 0.33 of attack and a finisher at 1.0 total 1.99 times attack against the
        // skeleton's 20 health, and the combo leaves one unit of rift energy.
        assertEquals(20.0F - attack * (0.33F * 3 + 1.0F), target.m_21223_(), 1.0E-3F);
        assertEquals(1, CustomSword.getRiftEnergy(sword));

        target.m_146870_();
        player.m_21008_(InteractionHand.MAIN_HAND, previous);
    }

    @Test
    void eachDimensionalSlashStrikeDealsTheSwordsComputedDamage() {
        ServerPlayer player = Game.newPlayer("rift_slash");
        player.m_6034_(1000.0, 80.0, 0.0);
        ItemStack sword = new ItemStack(MyMod.CUSTOM_SWORD.get());
        // One unit is what one slash spends, so the energy must fall to 0 once the slash is
        // accepted.
        CustomSword.setRiftEnergy(sword, 1);
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        Skeleton target = YingJieSetup.skeletonAhead(player, 3.0);
        Game.tick(1);
        float attack = (float) player.m_21133_(Attributes.f_22281_);
        assertTrue(attack > 1.0F);

        // Using the sword with energy must return CONSUME.
        assertTrue(sword.m_41720_().m_7203_(player.m_284548_(), player, InteractionHand.MAIN_HAND).m_19089_() == net.minecraft.world.InteractionResult.CONSUME);
        assertEquals(0, CustomSword.getRiftEnergy(sword));
        Game.tick(6);
        // the first strike: a physical and a magic hit, each of the sword's damage
        assertEquals(20.0F - 2 * attack, target.m_21223_(), 1.0E-3F);

        target.m_146870_();
    }

    @Test
    void energyStopsAtTheMaximumAndAnEmptySwordCannotSlash() {
        ServerPlayer player = Game.newPlayer("rift_rules");
        player.m_6034_(1100.0, 80.0, 0.0);
        ItemStack sword = new ItemStack(MyMod.CUSTOM_SWORD.get());
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        // With no energy the slash request is refused outright.
        assertFalse(CelestialRiftComboHandler.requestDimensionalSlash(player, sword));

        Skeleton target = YingJieSetup.skeletonAhead(player, 2.5);
        // Raising the target's maximum and current health to 500 keeps it alive through four
        // combos, so each one can land.
        target.m_21051_(Attributes.f_22276_).m_22100_(500.0);
        target.m_21153_(500.0F);
        // Four attack requests, each followed by 18 ticks for the server's combo, must leave the
        // energy exactly at BASE_MAX_RIFT_ENERGY.
        for (int combo = 0; combo < 4; combo++) {
            CelestialRiftComboHandler.requestAttack(player);
            Game.tick(18);
        }
        assertEquals(CustomSword.BASE_MAX_RIFT_ENERGY, CustomSword.getRiftEnergy(sword));
        target.m_146870_();
    }
}
