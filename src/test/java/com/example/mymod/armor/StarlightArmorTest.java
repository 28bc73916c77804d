/*
 * Tests the Starlight set by equipping its pieces one at a time and checking, after a tick, the
 * health, speed and effects granted for each piece count. It also checks the full-set advancement
 * and that every bonus disappears once the slots are emptied. The second test wears all four
 * pieces and repeats a 6-point hit until one is dodged. It then checks the heal and that exactly
 * one StarlightDodgePacket delivery was handled without failure.
 */
package com.example.mymod.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.networking.StarlightDodgePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J30: Starlight set: bonuses by piece count, the full set's dodge (StarlightDodgePacket) and the starlight_armor_count trigger -> legendary/starlight_full. */
class StarlightArmorTest {
    /**
     * Asserting the lookup result is not null turns a missing advancement into a clear failure
     * instead of a null error in the progress check.
     */
    private static boolean fullSetAdvancement(ServerPlayer player) {
        var adv = Game.server().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/starlight_full"));
        assertNotNull(adv);
        return player.m_8960_().m_135996_(adv).m_8193_();
    }

    @Test
    void bonusesGrowWithPiecesAndTheFullSetEarnsItsAdvancement() {
        ServerPlayer player = Game.newPlayer("starlight");
        player.m_6034_(23300, 64, 0);
        // Read before any piece is worn, so later checks can scale it: one piece expects 1.1 times
        // this value.
        double baseSpeed = player.m_21133_(Attributes.f_22279_);
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.STARLIGHT_CROWN.get()));
        // Each equip is followed by one tick, so the assertions see the bonuses as that tick left
        // them.
        Game.tick(1);
        // A base of 20 raised by 10% for one piece gives 22.
        assertEquals(22.0, player.m_21233_(), 1e-4); // +10% health and speed a piece
        assertEquals(baseSpeed * 1.1, player.m_21133_(Attributes.f_22279_), 1e-9);
        assertFalse(player.m_21023_(MobEffects.f_19611_));

        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.STARLIGHT_CHESTPLATE.get()));
        Game.tick(1);
        assertTrue(player.m_21023_(MobEffects.f_19611_)); // two: night vision
        assertFalse(player.m_21023_(MobEffects.f_19606_));

        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.STARLIGHT_LEGGINGS.get()));
        Game.tick(1);
        assertTrue(player.m_21023_(MobEffects.f_19606_)); // three: resistance and fire resistance
        assertTrue(player.m_21023_(MobEffects.f_19607_));
        // Three pieces must not yet earn the full-set advancement.
        assertFalse(fullSetAdvancement(player));

        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.STARLIGHT_BOOTS.get()));
        Game.tick(1);
        // Four pieces give +40% on a base raised by the flat 8: (20 + 8) * 1.4 = 39.2.
        assertEquals((20.0 + 8.0) * 1.4, player.m_21233_(), 1e-4); // four: +8 health
        assertTrue(fullSetAdvancement(player));
        // 200 ticks is ten seconds at twenty ticks a second, so at least one absorption period has
        // passed.
        Game.tick(200);
        assertTrue(player.m_21023_(MobEffects.f_19617_)); // absorption every 10 s from two pieces on

        // Emptying all four slots must undo everything: health back to 20 and speed back to the
        // value read before the first piece.
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
            player.m_8061_(slot, ItemStack.f_41583_);
        Game.tick(1);
        assertEquals(20.0, player.m_21233_(), 1e-4);
        assertEquals(baseSpeed, player.m_21133_(Attributes.f_22279_), 1e-9);
        assertFalse(player.m_21023_(MobEffects.f_19611_) || player.m_21023_(MobEffects.f_19606_) || player.m_21023_(MobEffects.f_19607_));
    }

    @Test
    void fullSetDodgesHitsHealsAndFlashesForNearbyClients() {
        ServerPlayer player = Game.newPlayer("starlight_dodge");
        // The wearer is placed 2 from the default player, so that player is nearby when the dodge
        // packet goes out.
        ServerPlayer watcher = Game.player();
        player.m_6034_(watcher.m_20185_() + 2, watcher.m_20186_(), watcher.m_20189_());
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.STARLIGHT_CROWN.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.STARLIGHT_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.STARLIGHT_LEGGINGS.get()));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.STARLIGHT_BOOTS.get()));
        Game.tick(1);
        SimpleChannel channel = Game.channel();
        // Clearing earlier deliveries makes the later count cover only this test's dodge.
        channel.clearDeliveries();
        boolean dodged = false;
        // With a quarter of hits dodged, the chance of 80 tries with no dodge is 0.75 to the 80th,
        // about 1e-10.
        for (int i = 0; i < 80 && !dodged; i++) { // a quarter of the hits are dodged
            // Each try resets health to 10 and sets f_19802_ to 0, so every attempt starts from
            // the same state.
            player.m_21153_(10f);
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_269264_(), 6f);
            // A hit that lands leaves 6 less, namely 4, while a dodge heals, so any health above
            // 10 marks the dodge and ends the loop.
            dodged = player.m_21223_() > 10f;
        }
        assertTrue(dodged);
        // A third of 6 is 2, so the dodge takes health from 10 to 12.
        assertEquals(12f, player.m_21223_(), 1e-4); // a third of the dodged hit heals
        var flashes = channel.deliveries().stream().filter(d -> d.type() == StarlightDodgePacket.class).toList();
        // Exactly one flash is expected because the loop stops at the first dodge.
        assertEquals(1, flashes.size());
        assertTrue(flashes.get(0).handled());
        assertNull(flashes.get(0).failure());
        player.m_146870_();
    }
}
