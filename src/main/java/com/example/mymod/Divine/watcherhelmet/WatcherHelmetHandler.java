/*
 * Server-side rules for wearers of the WATCHER_HELMET item, each gated by isWearingWatcherHelmet.
 * At night the wearer's night vision is kept topped up. When a wearer is hurt, layers kept in the
 * player's persistent NBT under KEY_CRUMBLING can cancel the hit, raise erosion and kill a weak
 * attacking mob. Non-godified wearers cannot sleep. On the overworld tick at cycle time 23000, a
 * coin flip may rewind the clock to 18000, and wearers who see three rewinds without a failed roll
 * between them earn endless_nightfall. Godified status from GodformHandler raises the layer
 * chance, lifts the sleep ban, skips the block conversion and, when every wearer is godified,
 * skips the rewind.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

//三星徽章 凝视
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class WatcherHelmetHandler {
    //记录原始伤害值的Map
    public static final Map<UUID, Float> originalDamageMap = new HashMap<>();

    //玩家Tick事件处理
    //夜间给予佩戴者夜视效果
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, and only when the level's m_5776_ flag is false; the
        // ServerPlayer and ServerLevel casts below rely on this guard.
        if (event.phase != TickEvent.Phase.END || event.player.m_20193_().m_5776_()) return;
        ServerPlayer player = (ServerPlayer) event.player;
        if (!isWearingWatcherHelmet(player)) return;

        ServerLevel level = (ServerLevel) player.m_20193_();
        // Reduces the level time to its place in the 24000-tick cycle; e.g. 37500 gives 13500,
        // which the inclusive 13000–23000 window below counts as night.
        long time = level.m_46468_() % 24000L;
        boolean isNight = time >= 13000L && time <= 23000L;
        if (isNight) {
            MobEffectInstance nightVision = player.m_21124_(MobEffects.f_19611_);
            // A new 400-tick, amplifier 0 instance with no ambient flag and no particles is added
            // when none is present or the current one's m_19557_ value is below 300, so it is not
            // re-added on every tick.
            if (nightVision == null || nightVision.m_19557_() < 300) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 400, 0, false, false));
            }
        }
    }

    //玩家受伤事件处理 凝时之层
    @SubscribeEvent
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20193_().m_5776_())
            return;
        if (!isWearingWatcherHelmet(player)) return;

        float originalDamage = event.getAmount();
        // Keyed by player UUID, so each hit replaces the value stored for the previous hit.
        originalDamageMap.put(player.m_20148_(), originalDamage);

        CompoundTag data = player.getPersistentData();
        // Layers live in the player's persistent NBT, so they carry over from one hit to the next;
        // an absent key reads as 0.
        int crumblingLayers = data.m_128451_(KEY_CRUMBLING);
        // 神化后33%概率增加层数，非神化25%概率增加层数
        float increaseChance = GodformHandler.isGodified(player) ? 0.33F : 0.25F;
        // A layer can be gained and spent on the same hit: with 0 layers and a successful roll the
        // count becomes 1 and is consumed below, so a wearer with no layers still has a 25% (33%
        // godified) chance to negate a hit. At MAX_CRUMBLING (2) no more are gained.
        if (crumblingLayers < MAX_CRUMBLING && player.m_217043_().m_188501_() < increaseChance) {
            crumblingLayers++;
            data.m_128405_(KEY_CRUMBLING, crumblingLayers);
        }
        // Any stored layer cancels the whole hit and costs one layer; e.g. 2 layers and a failed
        // roll leaves the hit cancelled and 1 layer.
        if (crumblingLayers > 0) {
            float currentHealth = player.m_21223_();
            float newHealth = currentHealth - originalDamage;
            if (newHealth <= 0) {
                // Set when the cancelled hit would have brought health to 0 or below, e.g. 6
                // health against 8 damage.
                data.m_128379_("CrumblingFutureUsed", true);
            }
            event.setCanceled(true);
            crumblingLayers--;
            data.m_128405_(KEY_CRUMBLING, crumblingLayers);

            // Each negated hit has a separate 20% chance to add one erosion point.
            if (player.m_217043_().m_188501_() < 0.2F) {
                ErosionSystemHandler.increaseErosion(player, 1);
            }

            // 秒杀血量不高于21的攻击者
            Entity attacker = event.getSource().m_7639_();
            // Falls back to the direct source entity when m_7639_ gives none, so a mob is found
            // through either.
            if (attacker == null) attacker = event.getSource().m_7640_();
            if (attacker instanceof Mob mob) {
                // Only Mob instances at 21 health or less qualify, and NewKingCombatRules can
                // exempt them; attacking players are never affected.
                if (mob.m_21223_() <= 21.0F && !NewKingCombatRules.isExecutionImmune(mob)) {
                    // m_188503_(5) yields 0 to 4, so the final else handles 4 and each of the five
                    // sounds is equally likely.
                    int soundIdx = player.m_217043_().m_188503_(5);
                    if (soundIdx == 0) {
                        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_12554_, SoundSource.HOSTILE, 1.0F, 1.0F);
                    } else if (soundIdx == 1) {
                        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_11689_.get(), SoundSource.AMBIENT, 1.5F, 1.0F);
                    } else if (soundIdx == 2) {
                        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_12649_, SoundSource.AMBIENT, 2.0F, 1.0F);
                    } else if (soundIdx == 3) {
                        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_12650_, SoundSource.AMBIENT, 2.0F, 1.0F);
                    } else {
                        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_215750_, SoundSource.AMBIENT, 1.0F, 1.0F);
                    }
                    // This kill adds erosion on top of the 20% roll above, so one hit can add 2
                    // points.
                    mob.m_6074_();
                    ErosionSystemHandler.increaseErosion(player, 1);

                    // 非神化时替换生物脚下的自然方块
                    if (!GodformHandler.isGodified(player)) {
                        // Takes the block directly below the mob; only blocks passing
                        // isNaturalBlock change, and a coin flip picks one of two replacements.
                        BlockPos pos = mob.m_20183_().m_7495_();
                        Block block = mob.m_20193_().m_8055_(pos).m_60734_();
                        if (isNaturalBlock(block)) {
                            if (player.m_217043_().m_188499_()) {
                                mob.m_20193_().m_7731_(pos, Blocks.f_220855_.m_49966_(), 3);
                            } else {
                                mob.m_20193_().m_7731_(pos, Blocks.f_220857_.m_49966_(), 3);
                            }
                        }
                    }
                }
            }
        }
    }

    // 判断是否是自然方块
    private static boolean isNaturalBlock(Block block) {
        // Identity checks against nine block constants; every other block returns false.
        return block == Blocks.f_50440_ ||
               block == Blocks.f_50493_ ||
               block == Blocks.f_50069_ ||
               block == Blocks.f_50334_ ||
               block == Blocks.f_50228_ ||
               block == Blocks.f_49992_ ||
               block == Blocks.f_50062_ ||
               block == Blocks.f_49994_ ||
               block == Blocks.f_50122_;
    }

    //玩家睡觉事件处理
    //三星徽章不允许睡觉
    @SubscribeEvent
    public static void onPlayerSleep(PlayerSleepInBedEvent event) {
        if (event.getEntity().m_20193_().m_5776_()) return;

        // OTHER_PROBLEM denies the sleep attempt for non-godified wearers; godified wearers and
        // non-wearers sleep normally.
        if (isWearingWatcherHelmet(event.getEntity()) && !GodformHandler.isGodified(event.getEntity())) {
            event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
        }
    }

    // 记录玩家凝视时间
    private static final Map<UUID, GazeData> gazeMap = new HashMap<>();
    private static class GazeData {
        public UUID targetUUID;
        public int ticksGazed;
        public GazeData(UUID targetUUID, int ticksGazed) {
            this.targetUUID = targetUUID;
            this.ticksGazed = ticksGazed;
        }
    }

    // 授予成就
    private static void award(ServerPlayer player, String id) {
        // Looks up fantasyweapons:legendary/<id> and grants its "impossible" criterion; an unknown
        // id is skipped without error.
        Advancement adv = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + id));
        if (adv != null) {
            player.m_8960_().m_135988_(adv, "impossible");
        }
    }

    // 日出时顺便处理彻夜不眠成就
    @SubscribeEvent
    public static void onServerTickDawn(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            // Other dimensions are skipped by comparing the dimension's location with
            // minecraft:overworld.
            if (!level.m_46472_().m_135782_().equals(new ResourceLocation("minecraft", "overworld"))) continue;
            long time = level.m_46468_() % 24000L;
            // Exact equality, so this runs only on a tick whose cycle time is exactly 23000; a
            // time jump past it skips that cycle.
            if (time == 23000L) {
                // 检查是否有人佩戴三星徽章
                boolean hasWatcher = false;
                // Nothing happens unless at least one player in this level wears the helmet.
                for (ServerPlayer player : level.m_6907_()) {
                    if (isWearingWatcherHelmet(player)) {
                        hasWatcher = true;
                        break;
                    }
                }
                if (hasWatcher) {
                    // 检查佩戴者是否全部神化，如果是则禁用彻夜不眠效果
                    boolean allGodified = true;
                    // If every wearer is godified, the whole step is skipped, including the count
                    // reset in the else branch below.
                    for (ServerPlayer player : level.m_6907_()) {
                        if (isWearingWatcherHelmet(player) && !GodformHandler.isGodified(player)) {
                            allGodified = false;
                            break;
                        }
                    }
                    if (!allGodified) {
                        // On success the time becomes level.m_46468_() - time + 18000, keeping the
                        // day count and moving the cycle to 18000; e.g. 71000 becomes 66000.
                        // Because the clock goes back, 23000 comes round again and another roll
                        // follows.
                        if (level.m_213780_().m_188501_() < 0.5f) {
                            // 跳到18000
                            level.m_8615_(level.m_46468_() - time + 18000L);
                            // 播放音效并且处理彻夜不眠成就
                            for (ServerPlayer player : level.m_6907_()) {
                                // Only wearers get the sounds and a count increment.
                                if (!isWearingWatcherHelmet(player)) continue;
                                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11689_.get(), SoundSource.AMBIENT, 1.0F, 1.0F);
                                // The second sound plays 40 ticks later, and only if by then the
                                // captured player's m_213877_ is false and m_6084_ is true.
                                DelayedTaskScheduler.scheduleTask(40L, () -> {
                                    if (!player.m_213877_() && player.m_6084_()) {
                                        player.m_9236_().m_5594_(null, player.m_20183_(), MyMod.ASCENDWITH_SOUND.get(), SoundSource.AMBIENT, 0.2F, 1.0F);
                                    }
                                });
                                // 处理彻夜不眠成就计数
                                int count = player.getPersistentData().m_128451_("MidnightAdjustmentCount");
                                // The third success in a row awards endless_nightfall, sets
                                // EndlessNightfallAchieved so it is never granted again, and
                                // clears the count.
                                count++;
                                player.getPersistentData().m_128405_("MidnightAdjustmentCount", count);
                                if (count >= 3 && !player.getPersistentData().m_128471_("EndlessNightfallAchieved")) {
                                    award(player, "endless_nightfall");
                                    player.getPersistentData().m_128379_("EndlessNightfallAchieved", true);
                                    player.getPersistentData().m_128473_("MidnightAdjustmentCount");
                                }
                            }
                        } else {
                            // 未触发则所有佩戴三星徽章者计数归零
                            for (ServerPlayer player : level.m_6907_()) {
                                // A failed roll resets the streak for current wearers only;
                                // non-wearers keep their counts.
                                if (isWearingWatcherHelmet(player)) {
                                    player.getPersistentData().m_128473_("MidnightAdjustmentCount");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //判断玩家是否佩戴三星徽章
    private static boolean isWearingWatcherHelmet(Player player) {
        // Compares the head-slot item by identity with the registered WATCHER_HELMET.
        return player.m_6844_(EquipmentSlot.HEAD).m_41720_() == MyMod.WATCHER_HELMET.get();
    }

    //三星徽章凝视盔甲持有者的keyNBT
    private static final String KEY_CRUMBLING = "CrumblingFutureLayers";
    /**
     * Upper bound on stored layers; onPlayerHurt never raises the count past it.
     */
    private static final int MAX_CRUMBLING = 2;
}
