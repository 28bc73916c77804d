/*
 * Declares a harmful effect that carries only a colour and a translation key; MarkOfGanelonHandler
 * applies the armour reduction and blocks healing, keying both on MyMod.MARK_OF_GANELON.
 */
package com.example.mymod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 纯净负面状态：甘芒伦刻印
 * 效果：
 * 1. 无法恢复生命值。
 * 2. 护甲值降低 6 点。
 */
public class MarkOfGanelon extends MobEffect {

    public MarkOfGanelon() {
        // 负面效果，暗红色 (0x550000)
        super(MobEffectCategory.HARMFUL, 5570560);
    }

    /**
     * 效果的翻译键。
     */
    @Override
    public String m_19481_() {
        return "effect.fantasyweapons.mark_of_ganelon";
    }

}
