/*
 * Scales incoming damage by 1.4 for any living entity carrying the effect registered as
 * MyMod.LIGHT_BLESSING_CURSE, by rewriting the amount on each LivingHurtEvent the Forge bus
 * delivers.
 */
package com.example.mymod.effect;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 光之祝福诅咒效果事件监听器。
 * 负责处理增伤逻辑。
 */
@Mod.EventBusSubscriber(
        modid = "fantasyweapons",
        // 事件总线在 Forge 事件中通常是 FORGE
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class LightBlessingCurseEffectHandler {

    // ------------------------------------------------------------------------
    // 增伤效果（Damage Multiplier）
    // ------------------------------------------------------------------------

    /**
     * 当有实体（包括玩家）受到伤害时触发。
     * 检查目标实体是否处于效果期内，如果是，则增加伤害。
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();

        // 1. 检查目标实体是否带有此 Debuff
        if (entity.m_21023_(MyMod.LIGHT_BLESSING_CURSE.get())) {

            // 2. 增加 40% 伤害
            // 计算方式：基础伤害 * (1 + 0.40)
            float increaseFactor = 1.40F;
            // Multiplies whatever amount the event holds at this point, so the result depends on
            // the order of listeners; for example 10 damage becomes 14, and the factor is the same
            // at every amplifier.
            event.setAmount(event.getAmount() * increaseFactor);
        }
    }
}
