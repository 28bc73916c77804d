/*
 * Defines a beneficial mob effect with the color value 16766720 and a fixed translation key, and
 * adds no behavior beyond what MobEffect itself provides.
 */
package com.example.mymod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 禁军枢微 (Jinjun Shu Wei) 自定义效果，本类不包含效果逻辑。
 */
public class JinjunShuWeiEffect extends MobEffect {

    public JinjunShuWeiEffect() {
        // BENEFICIAL (增益), 16766720 (金色)
        super(MobEffectCategory.BENEFICIAL, 16766720);
    }

    @Override
    public String m_19481_() {
        // 效果的翻译键
        return "effect.fantasyweapons.jinjun_shu_wei";
    }
}
