/*
 * Plays a sound once, on the client, when the local player's thunder trident charge reaches its
 * threshold. The threshold is 40 ticks in godform and 100 otherwise, matching the throw rule. A
 * UUID-keyed map records that the sound has played. The entry is removed on any tick the player is
 * not using the trident, so each new charge can play it again.
 */
package com.example.mymod.trident;

import com.example.mymod.Divine.GodformHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 在客户端监听蓄力时间并播放音效
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class ThunderTridentChargeHandler {
    private static final int CHARGE_THRESHOLD = 100; // 充能阈值
    private static final Map<UUID, Boolean> hasTriggered = new HashMap<>(); // 记录玩家是否已触发音效

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        
        Player player = mc.f_91074_;
        UUID playerId = player.m_20148_();
        
        // 检查是否正在使用雷矛
        if (player.m_6117_() && player.m_21211_().m_41720_() instanceof ThunderTrident) {
            ItemStack stack = player.m_21211_();
            // With the 72000 use time and 71900 ticks remaining, this gives 100 ticks, enough for
            // the sound outside godform.
            int chargeTicks = stack.m_41779_() - player.m_21212_(); // 总时间 - 剩余时间 = 已使用时间

            int chargeThreshold = GodformHandler.isGodified(player) ? 40 : 100;

            // 如果达到阈值且尚未触发
            if (chargeTicks >= chargeThreshold && !hasTriggered.getOrDefault(playerId, false)) {
                // 播放蓄力完成音效
                player.m_5496_(SoundEvents.f_11880_, 0.3F, 1.0F);
                // Marking the player stops the sound from repeating on later ticks of the same
                // charge.
                hasTriggered.put(playerId, true);
            }
        } else {
            // 重置状态
            hasTriggered.remove(playerId);
        }
    }
}
