/*
 * A beneficial effect whose m_6742_ calls m_5634_ with 1.0 where m_5776_ is false, whenever the
 * entity's f_19797_ counter is a multiple of 20; m_6584_ returns true unconditionally.
 */
package com.example.mymod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/**
 * 增益效果：月神祭祀 (Yueshen Ji Si)
 * 特点：缓慢持续治疗
 */
public class YueshenJiSiEffect extends MobEffect {

    public YueshenJiSiEffect() {
        // BENEFICIAL, 颜色 11393254 (淡紫色/月光色)
        super(MobEffectCategory.BENEFICIAL, 11393254);
    }

    @Override
    public String m_19481_() {
        // 效果的翻译键
        return "effect.fantasyweapons.yueshen_ji_si";
    }

    @Override
    public void m_6742_(LivingEntity livingEntity, int amplifier) {
        if (livingEntity.m_9236_().m_5776_()) {
            return;
        }

        // 每 20 tick (1 秒) 恢复 1 点生命值
        if (livingEntity.f_19797_ % 20 == 0) {
            // The amount is fixed at 1.0 and ignores amplifier, so higher levels heal no faster.
            livingEntity.m_5634_(1.0F);
        }
    }

    @Override
    public boolean m_6584_(int pDuration, int pAmplifier) {
        return true;
    }
}
