/*
 * Tests the shield kept by the Stasis armour set in the player's persistent data: its maximum from
 * the pieces worn, how a hit is split between shield and health, regrowth after a safety window,
 * breaking and the 240-tick rebuild, the client HUD copy, and the related advancements. The first
 * test borrows the shared player and puts its armour back afterwards; the second uses fresh
 * players placed far apart. Values are read from the NBT keys that StasisArmorHandler exposes
 * after each tick or hit, so every step depends on the state the step before it left.
 */
package com.example.mymod.stasisarmor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.client.ClientStasisData;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J31: Stasis set: shield absorb/break/regen, HUD sync, full-set advancements. */
class StasisArmorTest {
    /**
     * Equips all four Stasis pieces; callers tick once after it before they read any shield value.
     */
    private static void wearFullSet(ServerPlayer player) {
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.STASIS_CROWN.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.STASIS_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.STASIS_LEGGINGSS.get()));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.STASIS_BOOTS.get()));
    }

    /**
     * Looks up the advancement under the fantasyweapons namespace and fails with the path as
     * message if it is not registered. Otherwise it returns whether the player has completed it.
     */
    private static boolean done(ServerPlayer player, String path) {
        var adv = Game.server().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", path));
        assertNotNull(adv, path);
        return player.m_8960_().m_135996_(adv).m_8193_();
    }

    @Test
    void fullSetShieldAbsorbsHitAndTheHudShowsIt() {
        ServerPlayer player = Game.player();
        // The shared player's armour is recorded slot by slot and put back after the finally
        // block, so the test leaves it as it found it.
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        ItemStack[] worn = new ItemStack[4];
        for (int i = 0; i < 4; i++) worn[i] = player.m_6844_(slots[i]);
        try {
            wearFullSet(player);
            Game.tick(1);
            assertTrue(done(player, "legendary/drawing_a_prison"));
            CompoundTag data = player.getPersistentData();
            assertEquals(100f, data.m_128457_(StasisArmorHandler.NBT_STASIS_MAX));

            // With 20 health and the 100 shield full, 10 damage sends 9 to the shield, leaving 91,
            // and 1 to health, leaving 19.
            player.m_21153_(20f);
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_269425_(), 10f); // 90% of it hits the shield
            assertEquals(91f, data.m_128457_(StasisArmorHandler.NBT_STASIS_CURRENT), 1e-4);
            assertEquals(19f, player.m_21223_(), 1e-4);

            // One tick carries the shield values to the client store, and the rendered HUD then
            // shows current over max as 91/100.
            Game.tick(1);
            assertEquals(91f, ClientStasisData.getCurrentStasis(), 1e-4);
            assertEquals(100f, ClientStasisData.getMaxStasis(), 1e-4);
            Minecraft.m_91087_().renderFrame(0f);
            assertTrue(Minecraft.m_91087_().lastFrame().drawnText().contains("91/100"));
        } finally {
            // Taking the set off must remove the max key and zero the client maximum; both are
            // checked after the finally block.
            for (EquipmentSlot slot : slots) player.m_8061_(slot, ItemStack.f_41583_);
            Game.tick(1);
            player.m_21153_(20f);
        }
        assertFalse(player.getPersistentData().m_128441_(StasisArmorHandler.NBT_STASIS_MAX)); // taken off: cleared
        assertEquals(0f, ClientStasisData.getMaxStasis());
        for (int i = 0; i < 4; i++) player.m_8061_(slots[i], worn[i]);
    }

    @Test
    void shieldRegrowsAfterSafetyWindowBreaksAndReshapes() {
        // A new player far from the others at x 42200, so nearby entities can't affect the
        // numbers.
        ServerPlayer player = Game.newPlayer("stasis_rules");
        player.m_6034_(42200, 64, 0);
        wearFullSet(player);
        Game.tick(1);
        CompoundTag data = player.getPersistentData();
        player.m_6469_(player.m_269291_().m_269425_(), 10f);
        Game.tick(99); // the 100-tick safety window: no regrowth yet
        assertEquals(91f, data.m_128457_(StasisArmorHandler.NBT_STASIS_CURRENT), 1e-4);
        // Eleven more ticks, 110 since the hit, bring the shield to 96.5, so 5.5 regrew after the
        // window ended.
        Game.tick(11);
        assertEquals(96.5f, data.m_128457_(StasisArmorHandler.NBT_STASIS_CURRENT), 1e-4);

        player.m_21153_(20f);
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269425_(), 100f); // 90 absorbed, 10 leaks
        // 96.5 - 90 = 6.5 remains in the shield, and 20 - 10 = 10 remains in health.
        assertEquals(6.5f, data.m_128457_(StasisArmorHandler.NBT_STASIS_CURRENT), 1e-4);
        assertEquals(10f, player.m_21223_(), 1e-4);
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269425_(), 14f); // below 20%: half (7) hits the shield, which breaks
        // The shield held only 6.5 of the 7, so it empties and a 240-tick broken timer starts; the
        // 0.5 it could not take is added to the leak.
        assertEquals(0f, data.m_128457_(StasisArmorHandler.NBT_STASIS_CURRENT));
        assertEquals(240, data.m_128451_(StasisArmorHandler.NBT_STASIS_BROKEN_TIMER));
        assertTrue(done(player, "legendary/knock_of_reality"));
        assertEquals(1, player.m_21124_(MobEffects.f_19617_).m_19564_());
        // the leak (7 + 0.5 overflow) lands on the 8 absorption the break grants
        assertEquals(0.5f, player.m_6103_(), 1e-4);
        assertEquals(10f, player.m_21223_(), 1e-4);

        // The skeleton is never added to the level and only serves as the attacker of the two hits
        // below.
        Skeleton skeleton = EntityType.f_20524_.m_20615_(player.m_9236_());
        skeleton.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269333_(skeleton), 10f); // the first hit while broken: only 20%
        // Before this hit the total is 10 health plus 0.5 absorption, or 10.5; taking 20% of 10 =
        // 2 leaves 8.5, and the next 5 then lands in full, leaving 3.5.
        assertEquals(8.5f, player.m_21223_() + player.m_6103_(), 1e-4);
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269333_(skeleton), 5f); // protection spent
        assertEquals(3.5f, player.m_21223_() + player.m_6103_(), 1e-4);

        // After 240 ticks the broken timer is down to 0 and the shield is back at a full 100.
        Game.tick(240);
        assertEquals(0, data.m_128451_(StasisArmorHandler.NBT_STASIS_BROKEN_TIMER));
        assertEquals(100f, data.m_128457_(StasisArmorHandler.NBT_STASIS_CURRENT), 1e-4);

        ServerPlayer pair = Game.newPlayer("stasis_pair");
        pair.m_6034_(42250, 64, 0);
        pair.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.STASIS_CROWN.get()));
        pair.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.STASIS_BOOTS.get()));
        Game.tick(1);
        assertEquals(50f, pair.getPersistentData().m_128457_(StasisArmorHandler.NBT_STASIS_MAX)); // 25 a piece
        assertTrue(pair.m_21023_(MobEffects.f_19607_)); // two pieces above 70%
        // Two pieces are not the full set, so the full-set advancement stays undone.
        assertFalse(done(pair, "legendary/drawing_a_prison"));
    }
}
