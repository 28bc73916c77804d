/*
 * Declares a harmful effect with no tick behaviour of its own; LightBlessingCurseEffectHandler
 * applies its damage increase by looking it up through MyMod.LIGHT_BLESSING_CURSE.
 */
package com.example.mymod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class LightBlessingCurse extends MobEffect {
    public LightBlessingCurse() {
        // 负面效果，紫色 (0xA020F0)
        super(MobEffectCategory.HARMFUL, 0xA020F0);
    }

    // 效果的翻译键
    @Override
    public String m_19481_() {
        return "effect.fantasyweapons.light_blessing_curse";
    }
}
