/*
 * Checks the mod's effects through their visible results on players. damageTaken measures one hit
 * from full health. The first test compares hits with and without the curse, and checks that the
 * mark's armour penalty and healing block last only as long as the effect. The second compares a
 * blessed player with an unblessed one over 40 ticks, and checks that the tiger-pass effect keeps
 * two vanilla effects applied.
 */
package com.example.mymod.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J18: the mod's mob effects: Light Blessing Curse, Mark of Ganelon, Yueshen Ji Si, Huguan Gui Ce (Jinjun Shu Wei carries no logic of its own). */
class ModEffectsTest {
    /**
     * Resets health to max first, so the result is only what this one hit removed; the baseline
     * call with no effect must give back the full 5.
     */
    private static float damageTaken(ServerPlayer p, float amount) {
        p.m_21153_(p.m_21233_());
        p.f_19802_ = 0;
        p.m_6469_(p.m_269291_().m_269264_(), amount);
        return p.m_21233_() - p.m_21223_();
    }

    @Test
    void curseRaisesDamageAndTheMarkBlocksHealingAndArmour() {
        ServerPlayer p = Game.newPlayer("cursed");
        assertEquals(5.0F, damageTaken(p, 5.0F), 1e-4);
        p.m_7292_(new MobEffectInstance(MyMod.LIGHT_BLESSING_CURSE.get(), 200));
        // 5 * 1.4 = 7, so the curse adds 40% to damage taken.
        assertEquals(7.0F, damageTaken(p, 5.0F), 1e-4, "40% more damage taken");
        p.m_21195_(MyMod.LIGHT_BLESSING_CURSE.get());

        p.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42473_));
        Game.tick(1);
        double armour = p.m_21051_(Attributes.f_22284_).m_22135_();
        // Armour is measured with the chestplate on before the mark is applied, so the expected
        // value under the 3-tick mark is that armour minus 6.
        p.m_7292_(new MobEffectInstance(MyMod.MARK_OF_GANELON.get(), 3));
        Game.tick(1);
        assertEquals(armour - 6.0, p.m_21051_(Attributes.f_22284_).m_22135_(), 1e-9);
        p.m_21153_(10.0F);
        p.m_5634_(5.0F);
        assertEquals(10.0F, p.m_21223_(), "no healing under the mark");
        // Four ticks outlast the 3-tick mark. Afterwards the armour returns and 10 + 5 heals to
        // 15.
        Game.tick(4);
        assertTrue(!p.m_21023_(MyMod.MARK_OF_GANELON.get()));
        assertEquals(armour, p.m_21051_(Attributes.f_22284_).m_22135_(), 1e-9, "the armour comes back when the mark expires");
        p.m_5634_(5.0F);
        assertEquals(15.0F, p.m_21223_());
        Game.server().m_6846_().m_11286_(p);
    }

    @Test
    void moonRiteHealsEverySecondAndTheTigerPassGivesLuckAndAbsorption() {
        ServerPlayer p = Game.newPlayer("blessed");
        ServerPlayer plain = Game.newPlayer("unblessed");
        p.m_21153_(5.0F);
        plain.m_21153_(5.0F);
        p.m_7292_(new MobEffectInstance(MyMod.YUESHEN_JI_SI_EFFECT.get(), 200));
        Game.tick(40);
        // Over 40 ticks the blessed player gains 2 more than the unblessed one, one extra point
        // per 20 ticks.
        assertEquals(2.0F, p.m_21223_() - plain.m_21223_(), 1e-4, "one point more each 20 ticks");
        Game.server().m_6846_().m_11286_(plain);

        p.m_7292_(new MobEffectInstance(MyMod.HUGUAN_GUI_CE_EFFECT.get(), 200));
        Game.tick(5);
        assertTrue(p.m_21023_(MobEffects.f_19621_));
        assertTrue(p.m_21023_(MobEffects.f_19617_));
        // Removing one of the two effects and ticking again shows the effect puts it back while it
        // lasts.
        p.m_21195_(MobEffects.f_19621_);
        Game.tick(5);
        assertTrue(p.m_21023_(MobEffects.f_19621_), "a missing buff is given again while the effect lasts");
        Game.server().m_6846_().m_11286_(p);
    }
}
