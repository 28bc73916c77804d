/*
 * Multiplies the experience of a picked-up orb for godified players who hold the watcher-path
 * advancement, on a 10% roll per pickup. When the roll passes, the pickup is cancelled, the orb is
 * removed, and one replacement orb carrying the boosted total is spawned at the same position so
 * that a later pickup collects it, with a sound cue. All other pickups are left to vanilla.
 */
package com.example.mymod.Divine;

import com.example.mymod.YingJie.AdvancementHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class DivineGraceHandler {

    @SubscribeEvent
    public static void onPlayerPickupXp(PlayerXpEvent.PickupXp event) {
        Player player = event.getEntity();

        // サーバーサイドのプレイヤーのみを処理
        if (player.m_9236_().m_5776_() || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // 全ての条件をブール値（true/false）で明示的に定義
        boolean isGodified = GodformHandler.isGodified(serverPlayer);

        // ウォッチャーの道の進捗を持っているか
        boolean hasDivinePath = AdvancementHelper.hasAdvancement(serverPlayer, "apotheosis_path_watcher");

        // 確率チェック (10% = 0.1f)
        // 全てtrueならイベントをキャンセル
        if (isGodified && hasDivinePath && serverPlayer.m_217043_().m_188501_() < 0.1f) {
            ExperienceOrb originalOrb = event.getOrb();
            int originalXp = originalOrb.m_20801_();
            // 合体したオーブの個数（残りの分も失わないように保持する）
            int orbCount = Math.max(1, originalOrb.m_20240_(new CompoundTag()).m_128451_("Count"));

            // バニラの処理をキャンセルし、オーブを強制的にスポーンさせる
            event.setCanceled(true);
            // Cancelling alone would leave the orb in the world, where it could be collected again
            // on top of the new orb.
            originalOrb.m_146870_(); // 元の経験値オーブを消す

            // ★経験値10倍のオーブを自分でワールドに追加★
            ExperienceOrb newOrb = new ExperienceOrb(serverPlayer.m_9236_(), originalOrb.m_20185_(), originalOrb.m_20186_(), originalOrb.m_20189_(), originalXp * 10 + originalXp * (orbCount - 1));
            serverPlayer.m_9236_().m_7967_(newOrb);

            // 吸い込み音を再生し、バニラに任せる
            serverPlayer.m_9236_().m_5594_(null, serverPlayer.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 2.0f);
        }
    }
}
