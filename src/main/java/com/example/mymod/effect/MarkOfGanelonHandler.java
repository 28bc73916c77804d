/*
 * Enforces the MyMod.MARK_OF_GANELON effect through two Forge listeners. A per-player tick handler
 * adds a -6 additive modifier on Attributes.f_22284_ while the effect is present and removes it
 * when it is absent. A heal listener cancels LivingHealEvent for any entity carrying the effect.
 * ARMOR_DEBUFF_UUID ties the two tick branches together, so the modifier added by one branch is
 * the one the other finds and removes.
 */
package com.example.mymod.effect;

import com.example.mymod.MyMod;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 处理 MarkOfGanelon 效果逻辑：
 * 1. 每 Tick 更新护甲值属性。
 * 2. 阻止所有形式的生命恢复。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class MarkOfGanelonHandler {

    // 用于护甲属性修改器的唯一 UUID
    private static final UUID ARMOR_DEBUFF_UUID = UUID.fromString("e325645e-28a4-11ee-be56-0242ac120002");

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;

        // The handler has no phase or side filter and runs on every player tick, so the lookups by
        // ARMOR_DEBUFF_UUID are what keep the modifier from being added more than once.
        if (player.m_21023_(MyMod.MARK_OF_GANELON.get())) {
            // 护甲修改器（-6 点护甲）
            if (player.m_21051_(Attributes.f_22284_) != null &&
                    player.m_21051_(Attributes.f_22284_).m_22111_(ARMOR_DEBUFF_UUID) == null) {

                // 应用护甲降低效果
                player.m_21051_(Attributes.f_22284_).m_22118_(new AttributeModifier(
                        ARMOR_DEBUFF_UUID,
                        "Mark of Ganelon Armor Debuff",
                        -6.0, // 盔甲值修改量：-6
                        AttributeModifier.Operation.ADDITION
                ));
            }

        } else {
            // 移除护甲修改器（如果效果停止，必须清除）
            if (player.m_21051_(Attributes.f_22284_) != null &&
                    player.m_21051_(Attributes.f_22284_).m_22111_(ARMOR_DEBUFF_UUID) != null) {
                // Removing by the same UUID undoes exactly the modifier added above; without this
                // branch the -6 would stay after the effect ends.
                player.m_21051_(Attributes.f_22284_).m_22120_(ARMOR_DEBUFF_UUID);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        // Unlike the armour part, which reaches only players, this cancels healing for every
        // LivingEntity with the effect.
        LivingEntity entity = event.getEntity();

        // 检查实体是否处于该 Debuff 状态。
        if (entity.m_21023_(MyMod.MARK_OF_GANELON.get())) {
            // 取消任何生命恢复事件。
            event.setCanceled(true);
        }
    }
}
