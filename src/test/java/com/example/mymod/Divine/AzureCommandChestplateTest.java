/*
 * Checks the Azure Command Chestplate worn in the chest slot. While worn it allows flight, and on
 * the ground it takes 10% off damage, measured with GodformTest.hurtAmount. While flying it lowers
 * armour by 8 and gives no damage cut. Taking it off removes flight and armour after one tick. A
 * creative player keeps flight when the chestplate comes off, and a godified wearer loses no
 * armour while flying.
 */
package com.example.mymod.Divine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** J44: Azure Command Chestplate: flight while worn, armour loss while flying, 10% less damage on the ground, revoked on removal. */
class AzureCommandChestplateTest {
    @Test
    void wearingGrantsFlightAndRemovingRevokesIt() {
        ServerPlayer p = Game.newPlayer("azure");
        p.m_6034_(3900, 100, 0);
        p.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        // The chestplate's effects take one server tick to apply after equipping.
        Game.tick(1);
        assertTrue(p.m_150110_().f_35936_, "may fly");
        int grounded = p.m_21230_();
        assertTrue(grounded > 0);
        // On the ground, 10 damage arrives as 9, which is 10% off.
        assertEquals(9.0F, GodformTest.hurtAmount(p, 10.0F), 1.0E-4F);

        p.m_150110_().f_35935_ = true;
        Game.tick(1);
        // With f_35935_ set, armour falls by 8 and never below 0: for example 12 becomes 4, and 5
        // becomes 0.
        assertEquals(Math.max(0, grounded - 8), p.m_21230_());
        assertEquals(10.0F, GodformTest.hurtAmount(p, 10.0F), 1.0E-4F);

        // Clearing the slot and ticking once must turn off both flight flags and leave 0 armour.
        p.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        Game.tick(1);
        assertFalse(p.m_150110_().f_35936_);
        assertFalse(p.m_150110_().f_35935_);
        assertEquals(0, p.m_21230_());
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void creativeModeAndGodformAreLeftAlone() {
        ServerPlayer creative = Game.newPlayer("azure-creative");
        creative.m_143403_(GameType.CREATIVE);
        creative.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        Game.tick(1);
        creative.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        Game.tick(1);
        assertTrue(creative.m_150110_().f_35936_, "creative flight is not the chestplate's to revoke");

        // A player in the full divine set from GodformTest, placed at x 3950 away from the
        // creative player.
        ServerPlayer god = GodformTest.godform("azure-god", 3950);
        int grounded = god.m_21230_();
        god.m_150110_().f_35935_ = true;
        Game.tick(1);
        assertEquals(grounded, god.m_21230_(), "no flying armour loss once godified");
        Game.server().m_6846_().m_11286_(creative);
        Game.server().m_6846_().m_11286_(god);
    }
}
