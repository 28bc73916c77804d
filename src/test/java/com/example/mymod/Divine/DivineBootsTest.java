/*
 * Checks the Divine Boots worn in the feet slot. The passives are no fall damage, a calming effect
 * and extra health for a nearby horse, and refusal of the f_19615_ effect. An aura over 400 ticks
 * keeps nearby farmland at moisture 7 and lets a young horse grow up. A lethal hit is absorbed by
 * giving up nearby stone, until none is left. Walking on ground sends LeylineFootfallPacket blooms
 * to the client through Game.channel(). Each test places its own blocks and mobs and removes or
 * resets them at the end, and the footfall test also restores the shared Game.player().
 */
package com.example.mymod.Divine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.networking.LeylineFootfallPacket;
import net.minecraft.core.BlockPos;
import net.minecraftforge.network.NetworkDirection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J42: Divine Boots: passives (no fall damage, calmed animals, wither immunity), fertility aura, Leyline Footfall. */
class DivineBootsTest {
    @Test
    void passivesAndFertilityAura() {
        ServerPlayer p = Game.newPlayer("divine-boots");
        ServerLevel level = p.m_284548_();
        p.m_6034_(3500.5, 100, 0.5);
        p.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        Horse horse = EntityType.f_20457_.m_20615_(level);
        horse.m_6034_(3502, 100, 0);
        level.m_7967_(horse);
        // The horse starts at 5 health; the check below expects 10 once the boots wearer's fall
        // call has run.
        horse.m_21153_(5.0F);
        BlockPos farm = new BlockPos(3503, 98, 0);
        level.m_46597_(farm, Blocks.f_50093_.m_49966_());

        float health = p.m_21223_();
        // A 20-block fall returns false and leaves health unchanged.
        assertFalse(p.m_142535_(20.0F, 1.0F, p.m_269291_().m_268989_()));
        assertEquals(health, p.m_21223_());
        assertEquals(10.0F, horse.m_21223_(), 1.0E-4F);
        assertTrue(horse.m_21023_(MobEffects.f_19617_));

        // m_7292_ returns false for the refused effect, and the effect is not present afterwards
        // either.
        assertFalse(p.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100)));
        assertFalse(p.m_21023_(MobEffects.f_19615_));

        Horse foal = EntityType.f_20457_.m_20615_(level);
        // The foal is given an age of -24000; the assertion after 400 ticks expects it to no
        // longer count as young.
        foal.m_146762_(-24000);
        foal.m_6034_(3498, 100, 0);
        level.m_7967_(foal);

        Game.tick(100);
        // After 100 ticks the farmland 3 blocks away must be at moisture 7.
        assertEquals(7, level.m_8055_(farm).m_61143_(FarmBlock.f_53243_), "farmland around is kept moist");
        Game.tick(300);
        assertFalse(foal.m_6162_(), "young animals around grow up");
        level.m_46597_(farm, Blocks.f_50016_.m_49966_());
        horse.m_146870_();
        foal.m_146870_();
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void lethalHitAmongNaturalBlocksIsAbsorbedByTheLand() {
        ServerPlayer p = Game.newPlayer("divine-boots-land");
        ServerLevel level = p.m_284548_();
        p.m_6034_(3550.5, 100, 0.5);
        p.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        BlockPos base = new BlockPos(3550, 98, 0);
        // Places six f_50069_ blocks in a row at x offsets -2 to 3, one block over in z from base,
        // to give the boots natural blocks to use up.
        for (int i = 0; i < 6; i++) level.m_46597_(base.m_7918_(i - 2, 0, 1), Blocks.f_50069_.m_49966_());
        p.m_21153_(2.0F);
        // From 2 health, a 10-damage hit would kill; instead health stays at 2 and the block at
        // offset 0 turns into f_50062_.
        p.m_6469_(p.m_269291_().m_269264_(), 10.0F);
        assertTrue(p.m_6084_());
        assertEquals(2.0F, p.m_21223_());
        assertTrue(level.m_8055_(base.m_7918_(0, 0, 1)).m_60713_(Blocks.f_50062_), "the land gives itself up");

        // f_19802_ is cleared so the second hit is not ignored; with no natural blocks left it
        // kills.
        p.f_19802_ = 0;
        p.m_6469_(p.m_269291_().m_269264_(), 10.0F); // no natural blocks left: the hit lands
        assertFalse(p.m_6084_());
        for (int i = 0; i < 6; i++) level.m_46597_(base.m_7918_(i - 2, 0, 1), Blocks.f_50016_.m_49966_());
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void walkingOnGroundSendsLeylineFootfallBlooms() {
        SimpleChannel channel = Game.channel();
        ServerPlayer p = Game.player();
        ServerLevel level = p.m_284548_();
        // Game.player() is shared with other tests, so its position is saved here and restored in
        // finally.
        double x0 = p.m_20185_(), y0 = p.m_20186_(), z0 = p.m_20189_();
        BlockPos ground = new BlockPos(-2000, 63, 0);
        for (int i = 0; i < 8; i++) level.m_46597_(ground.m_7918_(i, 0, 0), Blocks.f_50069_.m_49966_());
        p.m_6034_(-1999.5, 64, 0.5);
        p.m_6853_(true);
        p.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        // Old packet deliveries are cleared so that only this walk's packets are counted.
        channel.clearDeliveries();
        try {
            Game.tick(1);
            for (int i = 1; i <= 6; i++) {
                // Six moves of 0.7 from x -1999.5 end at -1995.3. They cross into a new block
                // column four times (-2000 to -1999, -1998, -1997 and -1996), which is the lower
                // bound checked below.
                p.m_6034_(-1999.5 + i * 0.7, 64, 0.5);
                Game.tick(1);
            }
            var blooms = channel.deliveries().stream().filter(d -> d.type() == LeylineFootfallPacket.class).toList();
            assertTrue(blooms.size() >= 4, "one bloom per step: " + blooms.size());
            blooms.forEach(d -> {
                // Each bloom must have been handled without failure and sent from server to
                // client.
                assertTrue(d.handled());
                assertNull(d.failure());
                assertEquals(NetworkDirection.PLAY_TO_CLIENT, d.direction());
            });
        } finally {
            p.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
            for (int i = 0; i < 8; i++) level.m_46597_(ground.m_7918_(i, 0, 0), Blocks.f_50016_.m_49966_());
            p.m_6034_(x0, y0, z0);
            p.m_6853_(false);
            Game.tick(1);
        }
    }
}
