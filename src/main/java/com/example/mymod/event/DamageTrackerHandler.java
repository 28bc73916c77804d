/*
 * Flags any living entity hurt in a LivingHurtEvent whose source m_7639_ is a Player, storing a
 * boolean true in its persistent data under PLAYER_DAMAGE_TAG; this handler only sets the flag.
 */
package com.example.mymod.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 玩家伤害追踪器事件处理器
 * 监听 LivingHurtEvent，如果伤害源是玩家，则标记被攻击的实体并存储持久化 NBT 数据。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class DamageTrackerHandler {

    // 用于在实体的 ForgeData 中存储标记的键
    private static final String PLAYER_DAMAGE_TAG = "mymod:was_hurt_by_player";

    @SubscribeEvent
    public static void onMobHurt(LivingHurtEvent event) {
        // 1. 检查伤害源是否是玩家
        if (!(event.getSource().m_7639_() instanceof Player)) {
            return;
        }

        // 2. 获取被攻击的目标实体
        LivingEntity target = event.getEntity();

        // 3. 标记实体：
        // - 如果实体当前没有标记，进行标记，确保数据持久化。
        if (!target.getPersistentData().m_128471_(PLAYER_DAMAGE_TAG)) {
            // Because of the check first, repeat hits leave the tag untouched; a null or
            // non-player m_7639_ has already returned, since instanceof fails on both.
            target.getPersistentData().m_128379_(PLAYER_DAMAGE_TAG, true);
        }
    }
}
