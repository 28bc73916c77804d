/*
 * Connects Ying Jie to combat events through Forge event listeners, each of which acts only for a
 * server player who may use abilities. Death events count qualifying kills in the player's
 * persistent data and return one dao body layer to the Ying Jie stack in the inventory on every
 * second kill. A high-priority hurt listener scales direct Ying Jie damage by the player's
 * familiarity multiplier. A high-priority damage listener scales damage the holder takes by a
 * reduction multiplier.
 */
package com.example.mymod.YingJie;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieDamage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class YingJieCombatHandler {

    /**
     * Kept on the player rather than on a stack, so the count carries over between Ying Jie
     * stacks.
     */
    private static final String KILL_COUNTER_KEY = "mymod:ying_jie_kill_counter";

    /**
     * 監聽實體死亡事件，用於道體層數的恢復機制。
     * 每擊殺 2 名敵人，恢復 1 層。
     */
    @SubscribeEvent
    public static void onEntityKilledByYingJie(LivingDeathEvent event) {
        DamageSource source = event.getSource();
        Entity killer = source.m_7639_();

        // 過濾掉非玩家造成的傷害 (如環境傷害)
        if (killer instanceof ServerPlayer player) {
            if (!YingJieAscension.canUseAbilities(player)) return;
            // A kill qualifies through any of three routes: Ying Jie damage, a direct source
            // entity marked "mymod:from_ying_jie", or Bing Jie damage.
            boolean isYingJieKill = YingJieDamage.isYingJie(source);
            if (YingJieDamage.isYingJie(source)) {
                isYingJieKill = true;
            }
            Entity directSource = source.m_7640_();
            if (directSource != null && directSource.getPersistentData().m_128471_("mymod:from_ying_jie")) {
                isYingJieKill = true;
            }
            if (source.m_276093_(ModDamageSources.BING_JIE)) {
                isYingJieKill = true;
            }
            if (!isYingJieKill) return;
            
            // 擊殺計數：每 2 次恢復 1 層
            int killCount = player.getPersistentData().m_128451_(KILL_COUNTER_KEY);
            killCount++;
            
            // On the second qualifying kill the counter resets even when no Ying Jie stack is
            // found, so that pair of kills grants nothing.
            if (killCount >= 2) {
                ItemStack yingJieStack = YingJieAscension.inventoryStack(player);
                if (!yingJieStack.m_41619_()) {
                    YingJieHelper.addDaoBodyLayers(yingJieStack, 1, player);
                }
                player.getPersistentData().m_128405_(KILL_COUNTER_KEY, 0);
            } else {
                player.getPersistentData().m_128405_(KILL_COUNTER_KEY, killCount);
            }
        }
    }

    private static boolean isHoldingYingJie(Player player) {
        // True when either hand holds Ying Jie.
        return player.m_21205_().m_150930_((Item) MyMod.YING_JIE.get()) 
            || player.m_21206_().m_150930_((Item) MyMod.YING_JIE.get());
    }

    /**
     * 監聽傷害事件，實作熟悉度傷害加成。
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerAttack(LivingHurtEvent event) {
        // Running at high priority means normal-priority listeners see the scaled amount.
        if (event.getSource().m_7639_() instanceof ServerPlayer player && isHoldingYingJie(player) && YingJieDamage.isYingJie(event.getSource()) && YingJieAscension.canUseAbilities(player)) {
            // Projectile and Bing Jie hits keep their base damage; only direct hits are scaled.
            if (event.getSource().m_7640_() instanceof Projectile || event.getSource().m_276093_(ModDamageSources.BING_JIE)) return; 

            float multiplier = YingJieHelper.getYuhuaDamageMultiplier(player);
            event.setAmount(event.getAmount() * multiplier);
        }
    }

    /**
     * 監聽傷害事件，實作熟悉度減傷。
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerDamaged(LivingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isHoldingYingJie(player) && YingJieAscension.canUseAbilities(player)) {
            // Celestial judgment damage skips the reduction and is taken in full.
            if (event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) return;

            float multiplier = YingJieHelper.getYuhuaDamageReductionMultiplier(player);
            event.setAmount(event.getAmount() * multiplier);
        }
    }
}
