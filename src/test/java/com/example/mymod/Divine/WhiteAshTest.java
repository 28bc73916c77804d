/*
 * Checks the White Ash leggings worn in the legs slot. After one tick they give fire resistance,
 * refill air from 10 to full, and clear lava two blocks away. Damage of type f_268612_ does no
 * harm. The second test shows that a plain wearer still accepts a harmful effect, while a godified
 * wearer from GodformTest refuses harmful effects but not beneficial ones.
 */
package com.example.mymod.Divine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** J43: White Ash: purity (fire resistance, full air, lava cleared), no suffocation damage, godform harmful-effect immunity. */
class WhiteAshTest {
    @Test
    void purityClearsLavaAndGrantsFireResistance() {
        ServerPlayer p = Game.newPlayer("white-ash");
        ServerLevel level = p.m_284548_();
        p.m_6034_(3600.5, 100, 0.5);
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.WHITE_ASH.get()));
        BlockPos lava = new BlockPos(3602, 100, 0);
        level.m_46597_(lava, Blocks.f_49991_.m_49966_());
        // Air is lowered to 10, so the full-air check after one tick shows the leggings refilled
        // it.
        p.m_20301_(10);

        Game.tick(1);
        assertTrue(p.m_21023_(MobEffects.f_19607_));
        assertEquals(p.m_6062_(), p.m_20146_());
        // The lava block at x 3602 must have become air.
        assertTrue(level.m_8055_(lava).m_60795_());

        float health = p.m_21223_();
        p.m_6469_(p.m_269291_().m_269079_(DamageTypes.f_268612_), 4.0F);
        assertEquals(health, p.m_21223_());
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void godifiedWearerRefusesOnlyHarmfulEffects() {
        ServerPlayer plain = Game.newPlayer("white-ash-plain");
        plain.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.WHITE_ASH.get()));
        // Without godform, the leggings do not block f_19614_.
        assertTrue(plain.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100)));

        ServerPlayer god = GodformTest.godform("white-ash-god", 3700);
        assertFalse(god.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100)));
        assertFalse(god.m_21023_(MobEffects.f_19614_));
        // A beneficial effect is still accepted while godified.
        assertTrue(god.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100)));
        Game.server().m_6846_().m_11286_(plain);
        Game.server().m_6846_().m_11286_(god);
    }
}
