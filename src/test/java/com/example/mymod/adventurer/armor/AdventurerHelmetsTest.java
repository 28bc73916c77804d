/*
 * Checks each adventurer helmet's effect in a live game. The first test runs on a fresh player,
 * and each step depends on the health and state the earlier steps left behind. The second test
 * borrows a shared player and a client view, so it undoes everything it changed in a finally
 * block.
 */
package com.example.mymod.adventurer.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** J25: helmets: Pathfinder marks the nearest monster, Eagle Eye (precision shot, bow zoom), Strong Sailor (air, strength), Berserker. */
class AdventurerHelmetsTest {

    /**
     * Sets up a main-hand item, puts 16 of a second item in inventory slot 9, and starts using the
     * held item; callers then tick to set the draw length and release it.
     */
    private static void drawBow(Player player) {
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
        player.m_150109_().m_6836_(9, new ItemStack(Items.f_42412_, 16));
        player.m_21205_().m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
    }

    @Test
    void helmetsDoTheirWork() {
        ServerPlayer player = Game.newPlayer("helmets");
        player.m_6034_(22600, 64, 0);
        ServerLevel level = (ServerLevel) player.m_9236_();
        // The skeletons stand 5 and 15 blocks east of the player; they are reused through several
        // sections, so each one's health carries forward.
        Skeleton near = Game.skeleton(level, 22605, 64, 0), far = Game.skeleton(level, 22615, 64, 0);

        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.PATHFINDER_HELMET.get()));
        // Only the closer skeleton may gain the effect, which shows the helmet picks a single
        // nearest target.
        Game.tick(81);
        assertTrue(near.m_21023_(MobEffects.f_19619_));
        assertFalse(far.m_21023_(MobEffects.f_19619_));

        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.EAGLE_EYE_HELMET.get()));
        drawBow(player);
        Game.tick(41);
        player.m_21253_();
        // Finds the arrow just released within 4 blocks of the player's position, before it can
        // fly off.
        AbstractArrow arrow = level.m_45976_(AbstractArrow.class, new AABB(player.m_20183_()).m_82400_(4)).get(0);
        near.m_6469_(player.m_269291_().m_269418_(arrow, player), 5f);
        // A 41-tick draw counts as a precision shot: 5 × 1.3 = 6.5 damage, leaving 20 − 6.5 =
        // 13.5.
        assertEquals(20f - 6.5f, near.m_21223_(), 1e-4); // the precision shot: +30%
        far.m_6469_(player.m_269291_().m_269418_(arrow, player), 5f);
        // The same arrow hitting again deals plain damage (20 − 5), so the bonus is used up by its
        // first hit.
        assertEquals(15f, far.m_21223_(), 1e-4); // spent
        arrow.m_146870_();
        drawBow(player);
        Game.tick(41);
        player.m_21253_();
        // Removing the arrow uses up a charged shot without a hit, which sets up the next check.
        level.m_45976_(AbstractArrow.class, new AABB(player.m_20183_()).m_82400_(4)).get(0).m_146870_(); // the precision shot misses
        Game.tick(1);
        drawBow(player);
        Game.tick(10);
        player.m_21253_();
        arrow = level.m_45976_(AbstractArrow.class, new AABB(player.m_20183_()).m_82400_(4)).get(0);
        far.m_6469_(player.m_269291_().m_269418_(arrow, player), 5f);
        // 15 − 5 = 10: a 10-tick draw after a wasted precision shot gets no leftover bonus.
        assertEquals(10f, far.m_21223_(), 1e-4); // a short draw after it: plain damage
        arrow.m_146870_();

        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.BERSERKER_HELMET.get()));
        // Clears the main hand so the next hits are plain attacks from the player, not arrows.
        player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        Game.tick(11);
        near.m_6469_(player.m_269291_().m_269075_(player), 2f);
        // The near skeleton starts at the 13.5 left by the precision shot.
        assertEquals(13.5f - 2f, near.m_21223_(), 1e-4); // healthy: plain damage
        // Drops the player to 4 health so the Berserker's low-health bonus applies to the next
        // hit.
        player.m_21153_(4f);
        Game.tick(11);
        near.m_6469_(player.m_269291_().m_269075_(player), 2f);
        // 2 × 1.5 = 3 extra damage, taking the skeleton from 11.5 to 8.5.
        assertEquals(11.5f - 3f, near.m_21223_(), 1e-4); // under a quarter of health: +50%
        near.m_146870_();
        far.m_146870_();

        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.STRONG_SAILOR_HELMET.get()));
        BlockPos feet = player.m_20183_();
        // Fills both the feet block and the block above with water so the player is fully
        // submerged.
        level.m_46597_(feet, Blocks.f_49990_.m_49966_());
        level.m_46597_(feet.m_7494_(), Blocks.f_49990_.m_49966_());
        Game.tick(90);
        assertEquals(player.m_6062_(), player.m_20146_()); // the helmet's reserve of air is used first
        MobEffectInstance strength = player.m_21124_(MobEffects.f_19600_);
        assertNotNull(strength);
        assertEquals(1, strength.m_19564_());
        Game.tick(30);
        // Air has started to drop after 120 ticks, but by fewer than 30 units, so the reserve
        // slowed the loss.
        assertTrue(player.m_20146_() < player.m_6062_() && player.m_20146_() > player.m_6062_() - 30);
        // Clears the water so later tests don't start submerged.
        level.m_46597_(feet, Blocks.f_50016_.m_49966_());
        level.m_46597_(feet.m_7494_(), Blocks.f_50016_.m_49966_());
    }

    @Test
    void eagleEyeZoomsTheDrawnBowOnTheClient() {
        ServerPlayer player = Game.player();
        Minecraft mc = Minecraft.m_91087_();
        try {
            player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.EAGLE_EYE_HELMET.get()));
            drawBow(player);
            Game.tick(1);
            mc.f_91074_.m_21205_().m_41720_().m_7203_(mc.f_91073_, mc.f_91074_, InteractionHand.MAIN_HAND);
            Game.tick(5);
            mc.renderFrame(0f);
            assertEquals(70.0, mc.lastFov(), 1e-4); // a short draw: no zoom yet
            Game.tick(25);
            mc.renderFrame(0f);
            // 30 ticks is below the 40-tick two-second mark at 20 ticks per second.
            assertEquals(70.0, mc.lastFov(), 1e-4); // 30 ticks drawn: still under two seconds
            Game.tick(15);
            mc.renderFrame(0f);
            // After 45 ticks of drawing, the field of view narrows to 70 × 0.8 = 56.
            assertEquals(56.0, mc.lastFov(), 1e-4);
        } finally {
            // Stops the item use on both player handles and empties the changed slots, since other
            // tests share this player.
            player.m_5810_();
            mc.f_91074_.m_5810_();
            player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            player.m_150109_().m_6836_(9, ItemStack.f_41583_);
            Game.tick(1);
        }
    }
}
