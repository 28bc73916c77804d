/*
 * Cuts the damage a player is about to take when the stack at index 2 is the azure command
 * chestplate, multiplying the amount by a factor chosen from the source's damage-type tag.
 */
package com.example.mymod.Divine.Azure;

import com.example.mymod.MyMod;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * アズール胸当て装備時に特定種類のダメージを軽減する処理。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class ThunderAdmonitionEffectHandler {

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only players are affected; other living entities pass through unchanged.
        if (event.getEntity() instanceof Player player) {

            // プレイヤーがAzureChestplateを装備しているかチェック
            if (!player.m_150109_().m_36052_(2).m_41619_() && player.m_150109_().m_36052_(2).m_41720_() == MyMod.AZURE_COMMAND_CHESTPLATE.get()) {

                // ダメージの種類をチェック
                if (event.getSource().m_269533_(DamageTypeTags.f_268725_)) {
                    // The first tag takes priority if a source carries both; 20 damage becomes 5.
                    event.setAmount(event.getAmount() * 0.25f); // ダメージ75%軽減
                } else if (event.getSource().m_269533_(DamageTypeTags.f_268415_)) {
                    // 20 damage becomes 8; sources matching neither tag keep their full amount.
                    event.setAmount(event.getAmount() * 0.4f); // ダメージ60%軽減
                }
            }
        }
    }
}
