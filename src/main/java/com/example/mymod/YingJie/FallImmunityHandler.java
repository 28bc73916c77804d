/*
 * Cancels one fall-damage hit for a player whose persistent data holds a fall-immunity end tick
 * that has not yet passed, and plays a sound. It then removes the key so that later falls hurt
 * again. A key that is never used stays stored until the next fall-damage event finds it expired
 * and removes it.
 */
package com.example.mymod.YingJie;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class FallImmunityHandler {

    @SubscribeEvent
    public static void onPlayerHurt(LivingHurtEvent event) {
        // 检查是否是玩家且伤害类型是摔落
        if (event.getEntity() instanceof Player player && event.getSource().m_276093_(DamageTypes.f_268671_)) {

            CompoundTag data = player.getPersistentData();
            String fallImmunityKey = "mymod:ying_jie_fall_immunity_until";

            // 1. 检查摔落免疫是否激活
            if (data.m_128441_(fallImmunityKey)) {
                long immuneUntil = data.m_128454_(fallImmunityKey);
                long currentTime = player.m_9236_().m_46467_();


                // 检查是否已过期 (这是一个安全措施，防止标签卡在NBT中)
                if (currentTime > immuneUntil) {
                    // 立即清除过期的标签
                    data.m_128473_(fallImmunityKey);
                    return; // 直接返回，让伤害正常发生
                }

                // 2. 如果摔落免疫正在激活中
                // 取消这次摔落伤害
                event.setCanceled(true);

                // 播放一个音效，给玩家反馈
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12276_, SoundSource.PLAYERS, 0.5F, 1.5F);

                // 立即清除摔落免疫状态
                // 这是实现“下一次”免疫效果的关键
                data.m_128473_(fallImmunityKey);
            }
        }
    }
}
