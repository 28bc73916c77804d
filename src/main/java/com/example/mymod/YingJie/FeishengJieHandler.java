/*
 * Turns a qualifying player death into a timed trial. onPlayerDeath cancels the death of a server
 * player who holds the YING_JIE item, has no trial running and lacks the ascension advancement. It
 * then restores the player and stores an immunity end tick, a trial end tick 460 ticks ahead and a
 * strike count of 9. onPlayerTickDuringTribulation reads those keys each tick to schedule
 * lightning damage. If the player is alive at the end tick, it awards the advancement and tells
 * the client. onPlayerHurtDuringInitialImmunity cancels damage events until the immunity tick has
 * passed.
 */
package com.example.mymod.YingJie;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncAscendedStatePacket;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class FeishengJieHandler {

    /**
     * Holds the absolute world tick at which the trial ends. The tick handler derives the start as
     * this value minus 460.
     */
    private static final String TRIBULATION_ACTIVE_KEY = "mymod:tribulation_active_until";
    private static final String TRIBULATION_COUNT_KEY = "mymod:tribulation_count";

    private static final String IMMORTAL_ACHIEVEMENT_ID = "ascension_to_immortality";

    private static final String INITIAL_IMMUNITY_KEY = "mymod:tribulation_initial_immunity_until";


    /**
     * LOW priority lets other death handlers run first. A Forge subscriber without receiveCanceled
     * is not called for an event that is already cancelled, so a death cancelled earlier never
     * starts a trial.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A death caused by the trial's own lightning is let through. The active-key check
            // below keeps a second trial from starting over a running one.
            if (event.getSource().m_276093_(ModDamageSources.TRIBULATION_LIGHTNING)) {
                return;
            }
            CompoundTag data = player.getPersistentData();


            if (data.m_128441_(TRIBULATION_ACTIVE_KEY)) {
                return;
            }

            // 1. 检查玩家背包是否有赢劫
            if (!hasYingJieInInventory(player)) {
                return;
            }


            // 4. 检查玩家是否已经完成渡劫
            if (AdvancementHelper.hasAdvancement(player, IMMORTAL_ACHIEVEMENT_ID)) {
                return;
            }

            // --- 触发渡劫 ---
            event.setCanceled(true); // 取消死亡事件

            // Before the trial starts, health is set to its maximum and the food level to 20.
            player.m_21153_(player.m_21233_());
            player.m_36324_().m_38705_(20);
            player.m_21219_();


            // 设置渡劫状态 (9道天雷，每40 ticks一道)
            long currentTime = player.m_9236_().m_46467_();

            // 1. 设置初始免疫时间 (5秒，即100 ticks)
            long immuneUntil = currentTime + 100;
            player.getPersistentData().m_128356_(INITIAL_IMMUNITY_KEY, immuneUntil);

            // 2. 设置渡劫主状态 (总计 ~23秒，即460 ticks)
            long endTime = currentTime + 460;
            // This 460 must equal the 460 subtracted in onPlayerTickDuringTribulation, or the
            // strike schedule shifts.
            player.getPersistentData().m_128356_(TRIBULATION_ACTIVE_KEY, endTime);
            player.getPersistentData().m_128405_(TRIBULATION_COUNT_KEY, 9);

            // 开场特效和消息
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12521_, SoundSource.PLAYERS, 2.0F, 0.5F);
            player.m_213846_(Component.m_237115_("chat.fantasyweapons.tribulation_start"));
        }
    }

    @SubscribeEvent
    public static void onPlayerTickDuringTribulation(TickEvent.PlayerTickEvent event) {
        // Only the server END phase is handled, which is what makes the cast to ServerPlayer below
        // hold.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.player;
        CompoundTag data = player.getPersistentData();

        // 1. 检查渡劫状态是否激活
        if (!data.m_128441_(TRIBULATION_ACTIVE_KEY)) {
            return;
        }

        // 2. 检查玩家是否存活
        if (!player.m_6084_()) {
            data.m_128473_(TRIBULATION_ACTIVE_KEY);
            data.m_128473_(TRIBULATION_COUNT_KEY);
            return;
        }

        long currentTime = player.m_9236_().m_46467_();
        long endTime = data.m_128454_(TRIBULATION_ACTIVE_KEY);
        long startTime = endTime - 460;

        // 3. 检查渡劫是否结束
        if (currentTime >= endTime) {
            player.getPersistentData().m_128473_(TRIBULATION_ACTIVE_KEY);
            player.getPersistentData().m_128473_(TRIBULATION_COUNT_KEY);

            // --- 成功渡劫，成仙！ ---
            // 授予成就，并且只授予这一项
            AdvancementHelper.awardAdvancement(player, IMMORTAL_ACHIEVEMENT_ID);
            ModMessages.sendToPlayer(new SyncAscendedStatePacket(true), player);
            // 成功特效
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11891_, SoundSource.PLAYERS, 0.5F, 1.2F);
            player.m_21153_(player.m_21233_());
            player.m_36324_().m_38705_(20);
            return;
        }

        // 4. 检查是否应该劈下天雷
        long timeSinceStart = currentTime - startTime;

        // 5秒 = 100 ticks。在此之前不做任何事。
        if (timeSinceStart < 100) {
            if (timeSinceStart % 20 == 0) {
            }
            return;
        }

        // 从第100 ticks开始，每隔40 ticks劈下一道天雷
        if ((timeSinceStart - 100) % 40 == 0) {
            int remainingStrikes = data.m_128451_(TRIBULATION_COUNT_KEY);
            if (remainingStrikes > 0) {
                // 4a. 生成视觉闪电
                LightningBolt visualLightning = EntityType.f_20465_.m_20615_(player.m_284548_());
                if (visualLightning != null) {
                    visualLightning.m_20874_(true);
                    visualLightning.m_146884_(player.m_20182_());
                    player.m_284548_().m_7967_(visualLightning);
                }

                // 4b. 造成高额伤害
                DamageSource tribulationDamage = createTribulationDamage(player);
                player.m_6469_(tribulationDamage, 2.1474836E9F);

                // 4c. 递减计数器
                data.m_128405_(TRIBULATION_COUNT_KEY, remainingStrikes - 1);
            }
        }
    }

    /**
     * HIGHEST priority puts this ahead of other LivingDamageEvent listeners. While it is active,
     * it cancels damage of any type.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerHurtDuringInitialImmunity(LivingDamageEvent event) {
        // 检查是否是玩家
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag data = player.getPersistentData();

        // 检查初始免疫是否激活
        if (!data.m_128441_(INITIAL_IMMUNITY_KEY)) {
            return;
        }

        long immuneUntil = data.m_128454_(INITIAL_IMMUNITY_KEY);
        long currentTime = player.m_9236_().m_46467_();

        // 检查免疫期是否已过
        if (currentTime > immuneUntil) {
            // 过期后移除标签，后续伤害正常生效
            data.m_128473_(INITIAL_IMMUNITY_KEY);
            return;
        }

        // --- 初始免疫正在激活中，取消所有伤害 ---
        event.setCanceled(true);

        // 播放一个“免疫”音效，给玩家反馈
        player.m_9236_().m_5594_(null, player.m_20183_(), (SoundEvent) SoundEvents.f_12216_.get(), SoundSource.PLAYERS, 0.5F, 2.0F);
    }

    // 创建渡劫天雷的伤害源
    private static DamageSource createTribulationDamage(Player player) {

        // Built without an entity argument, so the strike has no causing entity. Its type is the
        // one that onPlayerDeath and BingJieHandler both exempt.
        return new DamageSource(player.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(ModDamageSources.TRIBULATION_LIGHTNING));
    }


    // 检查背包是否有赢劫武器
    private static boolean hasYingJieInInventory(Player player) {
        // 检查主物品栏、护甲槽、副手
        for (ItemStack itemStack : player.m_150109_().f_35974_) {
            // Returns true on the first matching stack; empty lists simply fall through to false.
            if (itemStack.m_150930_((Item) MyMod.YING_JIE.get())) return true;
        }
        for (ItemStack itemStack : player.m_150109_().f_35975_) {
            if (itemStack.m_150930_((Item) MyMod.YING_JIE.get())) return true;
        }
        for (ItemStack itemStack : player.m_150109_().f_35976_) {
            if (itemStack.m_150930_((Item) MyMod.YING_JIE.get())) return true;
        }
        return false;
    }
}
