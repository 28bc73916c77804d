/*
 * Cancels knockback for any player whose persistent data holds the blast-immunity timer key, and
 * counts that timer down on the server. Only the presence of the key matters for cancelling, not
 * its value. The tick handler is what ends the immunity, by removing the key.
 */
package com.example.mymod.Divine;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Divine神化状態のプレイヤー効果を処理する
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class GodformEffectHandler {

    // ノックバック（物理的な仰け反り効果）をキャンセル
    @SubscribeEvent
    public static void onLivingKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        CompoundTag persistentData = player.getPersistentData();

        // 爆風免疫タイマーを確認
        if (persistentData.m_128441_("mymod:blast_immunity_timer")) {
            // タイマーが生きている場合のみ、ノックバックをキャンセル
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Counts down only once per tick (END phase) and only on the server side, so the client
        // never edits the timer.
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().m_5776_()) {
            Player player = event.player;
            CompoundTag persistentData = player.getPersistentData();
            String timerKey = "mymod:blast_immunity_timer";

            if (persistentData.m_128441_(timerKey)) {
                int timer = persistentData.m_128451_(timerKey);
                // A timer of 3 becomes 2, then 1, and is then removed. A value of 1 or less is
                // removed at once, which ends the knockback cancelling.
                if (timer <= 1) {
                    persistentData.m_128473_(timerKey);
                } else {
                    persistentData.m_128405_(timerKey, timer - 1);
                }
            }
        }
    }
}
