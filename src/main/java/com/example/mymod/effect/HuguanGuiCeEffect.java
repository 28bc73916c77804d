/*
 * A beneficial effect that, while active on a player, keeps two vanilla effects in place. Each
 * time m_6742_ runs where m_5776_ is false, it reads the player's f_19797_ counter, and on
 * multiples of 5 it grants MobEffects.f_19621_ for 220 ticks and MobEffects.f_19617_ for 200 ticks
 * to a player who lacks them. m_6584_ returns true whatever the duration or amplifier.
 */
package com.example.mymod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * 增益效果：虎关规策 (Huguan Gui Ce)
 * 效果：幸运、伤害吸收。
 */
public class HuguanGuiCeEffect extends MobEffect {

    public HuguanGuiCeEffect() {
        // BENEFICIAL (增益), 16729344 (橘红色)
        super(MobEffectCategory.BENEFICIAL, 16729344);
    }

    @Override
    public String m_19481_() {
        // 效果的翻译键
        return "effect.fantasyweapons.huguan_gui_ce";
    }

    /**
     * 每 Tick 触发一次的方法：在此处处理持续全程/周期性的效果。
     */
    @Override
    public void m_6742_(LivingEntity livingEntity, int amplifier) {
        // The early return keeps the grants to the side where m_5776_ is false; entities that are
        // not players pass the instanceof test below and get nothing.
        if (livingEntity.m_9236_().m_5776_()) {
            return; // 仅在服务器端执行
        }

        // 每 5 Tick (1/4 秒) 检查一次，缺失时补上 Buff
        if (livingEntity instanceof Player player && player.f_19797_ % 5 == 0) {

            // 幸运：持续时间 220 tick
            if (!player.m_21023_(MobEffects.f_19621_)) {
                // Only added when missing, so an existing f_19621_ instance is never replaced or
                // extended here; once the 220 ticks run out, the next multiple of 5 grants it
                // again.
                MobEffectInstance nightVision = new MobEffectInstance(
                        MobEffects.f_19621_,
                        220, // 持续时间（ticks）
                        0,
                        false, // 环境效果
                        true,  // 显示粒子
                        true   // 显示图标
                );
                player.m_7292_(nightVision);
            }

            // 伤害吸收
            if (!player.m_21023_(MobEffects.f_19617_)) {
                // Same rule as above, with 200 ticks and amplifier 0, so the gap before a re-grant
                // is at most 5 counter steps.
                MobEffectInstance poisonDebuff = new MobEffectInstance(
                        MobEffects.f_19617_,
                        200, // 持续时间（ticks）
                        0,
                        false,
                        true,
                        true   // 显示图标
                );
                player.m_7292_(poisonDebuff);
            }
        }
    }

    /**
     * 返回 true 表示每 Tick 都调用 m_6742_。
     */
    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Returns true for every duration and amplifier; the 5-tick spacing comes only from the
        // f_19797_ check in m_6742_.
        return true;
    }
}
