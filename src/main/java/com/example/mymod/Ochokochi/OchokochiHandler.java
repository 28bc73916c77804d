/*
 * Runs a timed two-phase player ability, War Stomp, and its aftermath, tracking everything through
 * keys in each entity's persistent data. beginWarStomp stamps the start time. Each player tick
 * then either drives the charge and stomp phases through applyChargeEffects and doShockwave, or,
 * once the total duration has passed, turns damage absorbed during the run into a damage-over-time
 * settlement and strips the temporary modifiers. While a run is active, incoming damage is
 * cancelled and banked, kills raise a rage count that later lowers the settled damage, and
 * shockwaves stack a timed armor break on the targets they hit. The client display is updated
 * through SyncDotToClientPacket on damage, kills, settlement end and resets.
 */
package com.example.mymod.Ochokochi;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.event.StepHeightHandler;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayEffectPacket;
import com.example.mymod.networking.SyncDotToClientPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class OchokochiHandler {
    /**
     * Keys in the player's persistent data. The presence of KEY_START is what marks a run as
     * active, and it holds the level time read in beginWarStomp.
     */
    private static final String KEY_START = "mymod.ochokochi_start";
    private static final String KEY_DOT = "mymod.ochokochi_dot";
    private static final String KEY_DOT_PENDING = "mymod.ochokochi_dot_pending";
    private static final String KEY_DOT_TICKS = "mymod.ochokochi_dot_ticks";
    private static final String KEY_DOT_RAGE_REDUCTION = "mymod.ochokochi_dot_rage_reduction";
    private static final String KEY_RAGE = "mymod.ochokochi_rage";
    private static final String KEY_KILLED = "mymod.ochokochi_killed";
    /**
     * Tick counts added to each phase by extendWarStomp.
     */
    private static final String KEY_CHARGE_EXTENSION = "mymod.ochokochi_charge_extension";
    private static final String KEY_STOMP_EXTENSION = "mymod.ochokochi_stomp_extension";
    /**
     * The cooldown total granted at start, kept so applyRageDispersal can turn the item's
     * remaining cooldown fraction back into ticks.
     */
    private static final String KEY_COOLDOWN_TICKS = "mymod.ochokochi_cooldown_ticks";
    private static final String KEY_ARMOR_REDUCED = "mymod.ochokochi_armor_reduced";
    /**
     * A flag and an expiry tick that let removeTidalAbsorption tell its own absorption effect from
     * one granted elsewhere.
     */
    private static final String KEY_TIDAL_ABSORPTION = "mymod.ochokochi_tidal_absorption";
    private static final String KEY_TIDAL_ABSORPTION_EXPIRES = "mymod.ochokochi_tidal_absorption_expires";
    /**
     * Stored on the damaged targets, not on the player.
     */
    private static final String KEY_TARGET_ARMOR_STACKS = "mymod.ochokochi_armor_break_stacks";
    private static final String KEY_TARGET_ARMOR_EXPIRES = "mymod.ochokochi_armor_break_expires";

    /**
     * Fixed ids let each modifier be found and removed again, and keep the same modifier from
     * being added twice.
     */
    private static final UUID ARMOR_REDUCTION_MODIFIER_ID = UUID.fromString("a8a2d7a8-1b4a-4b2e-a141-3b7c8e9b9c1d");
    private static final UUID KNOCKBACK_RESISTANCE_MODIFIER_ID = UUID.fromString("bed89b79-b120-4f18-97b7-7adf0a84ac75");
    private static final UUID TARGET_ARMOR_BREAK_MODIFIER_ID = UUID.fromString("e4b8c97a-38ed-4579-a13e-14365bc2fc27");

    /**
     * Phase lengths in ticks at 20 per second: charge 6 s and stomp 4 s, capped with extensions at
     * 12 s and 8 s.
     */
    private static final int CHARGE_PHASE_TICKS = 6 * 20;
    private static final int STOMP_PHASE_TICKS = 4 * 20;
    private static final int MAX_CHARGE_PHASE_TICKS = 12 * 20;
    private static final int MAX_STOMP_PHASE_TICKS = 8 * 20;
    /**
     * Base item cooldown, which cooldownTicks can lower.
     */
    private static final int BASE_COOLDOWN_TICKS = 400;
    private static final int TARGET_ARMOR_BREAK_DURATION_TICKS = 200;
    /**
     * Settlement window: 120 ticks gives twelve hits 10 ticks apart in onTickDOT.
     */
    private static final int DOT_DURATION_TICKS = 120;

    /**
     * Puts the item on cooldown, records the start time and resets the per-run counters. The
     * cooldown total is saved too, because the item's cooldown is later read back only as a
     * fraction. With attunement 4, absorption covers the whole base duration of 120 + 80 = 200
     * ticks, since no extension exists yet.
     */
    public static void beginWarStomp(Player player, Item item) {
        CompoundTag tag = player.getPersistentData();
        int cooldownTicks = cooldownTicks(player);
        player.m_36335_().m_41524_(item, cooldownTicks);
        tag.m_128356_(KEY_START, player.m_9236_().m_46467_());
        tag.m_128405_(KEY_DOT, 0);
        tag.m_128405_(KEY_RAGE, 0);
        tag.m_128405_(KEY_CHARGE_EXTENSION, 0);
        tag.m_128405_(KEY_STOMP_EXTENSION, 0);
        tag.m_128405_(KEY_COOLDOWN_TICKS, cooldownTicks);
        // A kill flag left from an earlier run would otherwise trigger rage dispersal at this
        // run's end.
        tag.m_128473_(KEY_KILLED);

        if (ochokochi.hasAttunement(player, 4)) {
            applyTidalAbsorption(player, totalDurationTicks(tag), true);
        }
    }

    /**
     * A run counts as active exactly while the start key exists; removing it in
     * cleanupChargeEffects is what ends the run.
     */
    public static boolean isWarStompActive(Player player) {
        return player.getPersistentData().m_128441_(KEY_START);
    }

    /**
     * Ends a run early with the same steps as the natural end in onPlayerTick. The kill flag must
     * be read first because cleanupChargeEffects removes it. The DOT must also be settled before
     * cleanup, because cleanup removes the banked total.
     */
    public static void cancelWarStompForDaluo(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128441_(KEY_START)) {
            return;
        }

        boolean killed = tag.m_128471_(KEY_KILLED);
        startDotSettlement(player);
        cleanupChargeEffects(player);

        if (killed && ochokochi.hasAttunement(player, 2)) {
            applyRageDispersal(player);
        } else {
            // Without dispersal, nothing needs the saved cooldown total any more.
            tag.m_128473_(KEY_COOLDOWN_TICKS);
        }
    }

    /**
     * Wipes all War Stomp state, including any pending settlement, then sends zeros so the client
     * display empties. Absorption, armor and step-height changes are only undone when a run is
     * still active, through cleanupChargeEffects, which also removes the start key.
     */
    public static void clearEncounterRuntime(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        if (tag.m_128441_(KEY_START)) {
            cleanupChargeEffects(player);
        }
        tag.m_128473_(KEY_DOT);
        tag.m_128473_(KEY_DOT_PENDING);
        tag.m_128473_(KEY_DOT_TICKS);
        tag.m_128473_(KEY_DOT_RAGE_REDUCTION);
        tag.m_128473_(KEY_RAGE);
        tag.m_128473_(KEY_KILLED);
        tag.m_128473_(KEY_CHARGE_EXTENSION);
        tag.m_128473_(KEY_STOMP_EXTENSION);
        tag.m_128473_(KEY_COOLDOWN_TICKS);
        ModMessages.sendToPlayer(new SyncDotToClientPacket(0, 0, 0f), player);
    }

    /**
     * Two attunements each take off 10 ticks: 400 with neither, 390 with one, 380 with both.
     */
    private static int cooldownTicks(Player player) {
        int ticks = BASE_COOLDOWN_TICKS;
        if (ochokochi.hasAttunement(player, 3)) ticks -= 10;
        if (ochokochi.hasAttunement(player, 5)) ticks -= 10;
        return ticks;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase, and is skipped when the level's m_5776_ check is true.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;

        Player player = event.player;
        CompoundTag tag = player.getPersistentData();

        if (tag.m_128441_(KEY_START)) {
            long startTime = tag.m_128454_(KEY_START);
            long currentTime = player.m_9236_().m_46467_();
            // Elapsed ticks since start. With no extensions, the run ends once this reaches 200.
            long timeSinceStart = currentTime - startTime;

            // The total is recomputed every tick because kills can lengthen either phase while the
            // run goes on.
            if (timeSinceStart >= totalDurationTicks(tag)) {
                boolean killed = tag.m_128471_(KEY_KILLED);
                // Same order as cancelWarStompForDaluo: the kill flag and banked DOT are read
                // before cleanupChargeEffects removes them.
                startDotSettlement(player);
                cleanupChargeEffects(player);

                if (killed && ochokochi.hasAttunement(player, 2)) {
                    applyRageDispersal(player);
                } else {
                    tag.m_128473_(KEY_COOLDOWN_TICKS);
                }
            } else {
                applyChargeEffects(player, timeSinceStart);
            }
        }
    }

    /**
     * Moves the banked damage into a pending pool spread over DOT_DURATION_TICKS. The rage
     * reduction is snapshotted here, so later changes to rage do not alter the settlement. With
     * nothing banked there is no settlement, and the rage count is simply dropped.
     */
    private static void startDotSettlement(Player player) {
        CompoundTag tag = player.getPersistentData();
        int totalDot = tag.m_128451_(KEY_DOT);
        if (totalDot > 0) {
            tag.m_128405_(KEY_DOT_PENDING, totalDot);
            tag.m_128405_(KEY_DOT_TICKS, DOT_DURATION_TICKS);
            tag.m_128350_(KEY_DOT_RAGE_REDUCTION, rageReduction(player, tag.m_128451_(KEY_RAGE)));
        } else {
            tag.m_128473_(KEY_RAGE);
        }
        if (player.m_9236_().m_5776_()) {
            player.m_9236_().m_5594_(player, player.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 0.7f, 1.0f);
        }
    }

    /**
     * Undoes what the active phase applied. It removes the start key, the banked DOT, the kill
     * flag and the extensions, along with the armor penalty, absorption, forced step height and
     * knockback resistance. KEY_RAGE and KEY_COOLDOWN_TICKS stay behind for the settlement and
     * dispersal steps.
     */
    private static void cleanupChargeEffects(Player player) {
        CompoundTag tag = player.getPersistentData();
        tag.m_128473_(KEY_START);
        tag.m_128473_(KEY_DOT);
        tag.m_128473_(KEY_KILLED);
        tag.m_128473_(KEY_CHARGE_EXTENSION);
        tag.m_128473_(KEY_STOMP_EXTENSION);
        // The flag mirrors whether the -6 armor modifier was added by applyChargeEffects or
        // refreshAttunement.
        if (tag.m_128471_(KEY_ARMOR_REDUCED)) {
            applyArmorReduction(player, false);
            tag.m_128473_(KEY_ARMOR_REDUCED);
        }
        removeTidalAbsorption(player);
        StepHeightHandler.clearForcedStepHeight(player);
        applyKnockbackResistance(player, false);
    }

    /**
     * Adds a flat -6 armor modifier or removes it. Adding is skipped when the id is already
     * present, so per-tick calls never stack it.
     */
    private static void applyArmorReduction(Player player, boolean add) {
        AttributeInstance armorAttr = player.m_21051_(Attributes.f_22284_);
        if (armorAttr == null) return;
        boolean hasModifier = armorAttr.m_22111_(ARMOR_REDUCTION_MODIFIER_ID) != null;
        if (add) {
            if (!hasModifier) {
                AttributeModifier armorReduction = new AttributeModifier(
                    ARMOR_REDUCTION_MODIFIER_ID,
                    "Ochokochi Charge Armor Reduction",
                    -6,
                    AttributeModifier.Operation.ADDITION
                );
                armorAttr.m_22118_(armorReduction);
            }
        } else if (hasModifier) {
            armorAttr.m_22120_(ARMOR_REDUCTION_MODIFIER_ID);
        }
    }

    /**
     * Always removes the modifier first and re-adds it only when asked, so the result is one +1.0
     * modifier or none, whatever state it started in.
     */
    private static void applyKnockbackResistance(Player player, boolean add) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22278_);
        if (attribute == null) return;
        attribute.m_22120_(KNOCKBACK_RESISTANCE_MODIFIER_ID);
        if (add) {
            attribute.m_22118_(new AttributeModifier(
                KNOCKBACK_RESISTANCE_MODIFIER_ID,
                "Ochokochi War Stomp Knockback Resistance",
                1.0,
                AttributeModifier.Operation.ADDITION
            ));
        }
    }

    /**
     * The reward for a run that ended with a kill under attunement 2: it takes 60 ticks off the
     * item's remaining cooldown and grants amplifier-1 absorption for 200 ticks. The tracker
     * reports a fraction, which is scaled by the saved total; with a total of 380 and 0.5 left,
     * 190 ticks remain and 130 are set. If no total was saved, 400 is used.
     */
    private static void applyRageDispersal(Player player) {
        Item ochokochiItem = MyMod.Ochokochi.get();
        ItemCooldowns cooldowns = player.m_36335_();
        if (cooldowns.m_41519_(ochokochiItem)) {
            float remainingPct = cooldowns.m_41521_(ochokochiItem, 0f);
            int total = player.getPersistentData().m_128451_(KEY_COOLDOWN_TICKS);
            if (total <= 0) total = BASE_COOLDOWN_TICKS;
            int remainingTicks = (int) (remainingPct * total);
            int newTicks = Math.max(0, remainingTicks - 60);
            // The cooldown is cleared and re-added because it is being replaced with a shorter
            // one. If the cut leaves zero or less, no new cooldown is set.
            cooldowns.m_41527_(ochokochiItem);
            if (newTicks > 0) {
                cooldowns.m_41524_(ochokochiItem, newTicks);
            }
        }
        refreshAbsorptionEffect(player, 1, 200);
        player.getPersistentData().m_128473_(KEY_COOLDOWN_TICKS);
    }

    /**
     * Returns false and changes nothing if a stronger absorption is present. Otherwise any
     * existing instance of equal or lower amplifier is removed first, so the new one is applied as
     * a fresh effect instead of being combined with the old one.
     */
    private static boolean refreshAbsorptionEffect(Player player, int amplifier, int durationTicks) {
        MobEffectInstance existing = player.m_21124_(MobEffects.f_19617_);
        if (existing != null && existing.m_19564_() > amplifier) return false;
        if (existing != null) player.m_21195_(MobEffects.f_19617_);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, durationTicks, amplifier, false, false, true));
        return true;
    }

    /**
     * Grants amplifier-1 absorption and records when it should lapse. The stronger-effect check is
     * repeated here because the non-refresh path adds the effect directly. Durations below 1 are
     * raised to 1. The flag and expiry are written only when the effect was actually applied, so
     * removeTidalAbsorption never claims an effect this code did not grant.
     */
    private static void applyTidalAbsorption(Player player, int durationTicks, boolean refreshHearts) {
        MobEffectInstance existing = player.m_21124_(MobEffects.f_19617_);
        if (existing != null && existing.m_19564_() > 1) return;

        int duration = Math.max(1, durationTicks);
        if (refreshHearts) {
            if (!refreshAbsorptionEffect(player, 1, duration)) return;
        } else {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, duration, 1, false, false, true));
        }

        player.getPersistentData().m_128379_(KEY_TIDAL_ABSORPTION, true);
        player.getPersistentData().m_128356_(KEY_TIDAL_ABSORPTION_EXPIRES, player.m_9236_().m_46467_() + duration);
    }

    /**
     * Removes absorption only while it still matches what this code granted: amplifier 1, with no
     * more than 5 ticks beyond the recorded remaining time. For example, with 100 ticks expected,
     * an effect with 103 left is removed, while one with 300 left is kept. The bookkeeping keys
     * are cleared either way.
     */
    private static void removeTidalAbsorption(Player player) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128471_(KEY_TIDAL_ABSORPTION)) return;

        MobEffectInstance existing = player.m_21124_(MobEffects.f_19617_);
        long expectedRemaining = Math.max(0L, tag.m_128454_(KEY_TIDAL_ABSORPTION_EXPIRES) - player.m_9236_().m_46467_());
        if (existing != null && existing.m_19564_() == 1 && existing.m_19557_() <= expectedRemaining + 5L) {
            player.m_21195_(MobEffects.f_19617_);
        }
        tag.m_128473_(KEY_TIDAL_ABSORPTION);
        tag.m_128473_(KEY_TIDAL_ABSORPTION_EXPIRES);
    }

    /**
     * 处理血潮蓄力期间无法承受伤害的问题，
     * 将任意数量的伤害直接转移到DOT系统中
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128441_(KEY_START)) return;

        float incoming = event.getAmount();

        // 直接取消伤害，并将完整的伤害添加到DOT中
        event.setCanceled(true);

        // 添加到DOT中
        int stored = tag.m_128451_(KEY_DOT);
        // Amounts are rounded to whole points, so 2.4 is stored as 2 and 2.5 as 3. A hit below 0.5
        // adds nothing, yet it is still cancelled.
        tag.m_128405_(KEY_DOT, stored + Math.round(incoming));

        // 同步发送给客户端
        if (player instanceof ServerPlayer serverPlayer) {
            // Sends the banked DOT, the current rage and the reduction that rage would give, so
            // the display shows what settlement would cost now.
            int rage = tag.m_128451_(KEY_RAGE);
            ModMessages.sendToPlayer(
                new SyncDotToClientPacket(
                    tag.m_128451_(KEY_DOT),
                    rage,
                    rageReduction(player, rage)
                ),
                serverPlayer
            );
        }
    }

    /**
     * Pays out the pending pool set by startDotSettlement. The tick counter is only lowered at the
     * bottom, so while isDaluoActive is true the settlement pauses instead of running down.
     */
    @SubscribeEvent
    public static void onTickDOT(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;

        Player player = event.player;
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128441_(KEY_DOT_TICKS)) return;

        // 检查是否在任何大罗形态中
        if (YingJieAscensionManager.isDaluoActive(player)) {
            // 如果处于任何大罗形态中，跳过血潮DOT伤害处理
            return;
        }

        int pending = tag.m_128451_(KEY_DOT_PENDING);
        int ticks = tag.m_128451_(KEY_DOT_TICKS);

        // 如果没有待处理伤害或已完成结算，清除相关数据
        if (pending <= 0 || ticks <= 0) {
            tag.m_128473_(KEY_DOT_PENDING);
            tag.m_128473_(KEY_DOT_TICKS);
            tag.m_128473_(KEY_DOT_RAGE_REDUCTION);
            // Rage is kept if a new run has started, since that run uses the count again.
            if (!tag.m_128441_(KEY_START)) {
                tag.m_128473_(KEY_RAGE);
            }

            // 更新客户端最终状态（血潮蓄力结束后只显示实际DOT值）
            if (player instanceof ServerPlayer serverPlayer) {
                // If a new run is active, the client gets its live DOT and rage; otherwise every
                // value reads zero.
                int activeDot = tag.m_128441_(KEY_START) ? tag.m_128451_(KEY_DOT) : 0;
                int activeRage = tag.m_128441_(KEY_START) ? tag.m_128451_(KEY_RAGE) : 0;
                ModMessages.sendToPlayer(new SyncDotToClientPacket(
                    activeDot,
                    activeRage,
                    tag.m_128441_(KEY_START) ? rageReduction(player, activeRage) : 0f
                ), serverPlayer);
            }
            return;
        }

        // 每10tick结算一次部分DOT伤害
        if (ticks % 10 == 0) {
            // Hits land at tick counts 120, 110, ..., 10, twelve in all, and each takes the
            // pending pool divided by the hits left. For example, 60 pending gives 5 at 120, then
            // 55 / 11 = 5 at 110.
            int remainingHits = ticks / 10;
            if (remainingHits <= 0) remainingHits = 1;

            // 计算本次需要结算的伤害量（按剩余结算次数平分）
            float damageThisTick = (float) pending / remainingHits;

            // 从累计DOT池中扣除
            tag.m_128405_(KEY_DOT_PENDING, (int) (pending - damageThisTick));

            // Uses the reduction snapshotted when settlement began, or one computed from the live
            // rage if none was stored.
            float rageReduction = tag.m_128441_(KEY_DOT_RAGE_REDUCTION)
                ? tag.m_128457_(KEY_DOT_RAGE_REDUCTION)
                : rageReduction(player, tag.m_128451_(KEY_RAGE));

            // 共鸣1：受到的DOT伤害减少30%，否则减少10%
            float chengJieReduction = ochokochi.hasAttunement(player, 1) ? 0.3f : 0.1f;
            // The two reductions multiply. Rage 10 without attunement 4 gives 0.075, and without
            // attunement 1 the other reduction is 0.1, so a 5-point hit becomes 5 × 0.925 × 0.9,
            // about 4.16.
            float totalReductionMultiplier = (1.0f - rageReduction) * (1.0f - chengJieReduction);
            damageThisTick *= totalReductionMultiplier;

            // 确保伤害不小于最小值
            damageThisTick = Math.max(0.1f, damageThisTick);

            // Dealt with the OCHOKOCHI_TOLL damage type, looked up through the level's registry
            // access. Unless a new run is active, onLivingDamage does not intercept this hit.
            player.m_6469_(new DamageSource(player.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.OCHOKOCHI_TOLL)),
                damageThisTick);
        }

        // 更新剩余时间
        tag.m_128405_(KEY_DOT_TICKS, ticks - 1);
    }

    /**
     * Grows linearly with rage up to a cap. Without attunement 4 it is 0.0075 per point up to
     * 0.80, reached at 107 points; with attunement 4 it is 0.02 per point up to 0.90, reached at
     * 45. Negative counts give 0.
     */
    private static float rageReduction(Player player, int rage) {
        // 血潮技法支持：当前怒气越高，受到的DOT伤害越低。
        boolean enhancedRage = ochokochi.hasAttunement(player, 4);
        float reductionPerStack = enhancedRage ? 0.02f : 0.0075f;
        float reductionCap = enhancedRage ? 0.90f : 0.80f;
        return Math.min(reductionCap, reductionPerStack * Math.max(0, rage));
    }

    /**
     * Each death whose source yields a player with an active run raises that player's rage by one
     * and sets the kill flag that enables dispersal at the end. It then syncs the client and calls
     * m_5634_ on the player with 1.0.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128441_(KEY_START)) return;
        tag.m_128379_(KEY_KILLED, true);
        int rage = tag.m_128451_(KEY_RAGE) + 1;
        tag.m_128405_(KEY_RAGE, rage);

        if (player instanceof ServerPlayer serverPlayer) {
            ModMessages.sendToPlayer(
                new SyncDotToClientPacket(
                    tag.m_128451_(KEY_DOT),
                    rage,
                    rageReduction(player, rage)
                ),
                serverPlayer
            );
        }
        player.m_5634_(1.0F);
    }

    /** 破城震荡：伤害并击退周围目标，并破坏附近符合标签的方块 */
    private static void doShockwave(Player player, boolean isEnhanced) {
        Level level = player.m_9236_();
        // Targets are living entities within 3.5 blocks of the player's bounding box, excluding
        // the player, any entity failing m_6084_, and the player's own legion members.
        AABB area = player.m_20191_().m_82400_(3.5);
        List<LivingEntity> targets = level.m_6443_(
            LivingEntity.class,
            area,
            e -> e != player
                && e.m_6084_()
                && !LegionRelations.isOwnedLegionMember(player, e)
        );

        // The bonus scales with the player's m_21223_ value. At 20 it is 4, giving 8 damage for a
        // normal wave and 1 + 2 = 3 for an enhanced stomp-phase wave, which fires twice as often.
        float bonus = player.m_21223_() * 0.2f;

        float damage;
        if (isEnhanced) {
            damage = 1.0f + bonus / 2.0f; // 增幅时生命加成减半
        } else {
            damage = 4.0f + bonus;
        }

        for (LivingEntity target : targets) {
            // Read before the hit, so a kill counts only when this hit took the target from alive
            // to not alive.
            boolean wasAlive = target.m_6084_();
            boolean damaged = target.m_6469_(player.m_269291_().m_269075_(player), damage);
            if (damaged && ochokochi.hasAttunement(player, 2)) {
                applyArmorBreak(target);
            }
            if (wasAlive && !target.m_6084_() && ochokochi.hasAttunement(player, 6)) {
                // isEnhanced doubles as the phase flag. Enhanced waves fire only in the stomp
                // phase, so their kills extend that phase, while kills from normal waves extend
                // the charge phase.
                extendWarStomp(player, isEnhanced);
            }
            // Knockback points horizontally from the player to the target at strength 0.6, with a
            // fixed upward part of 0.2.
            Vec3 knock = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(0.6);
            target.m_5997_(knock.f_82479_, 0.2, knock.f_82481_);
        }

        // 破坏周围符合标签的方块
        BlockPos center = player.m_20183_();
        // Scans a 7 × 4 × 7 box around the player's block, from one below to two above, and breaks
        // each block in BlockTags.f_13035_.
        for (BlockPos pos : BlockPos.m_121940_(
            center.m_7918_(-3, -1, -3),
            center.m_7918_(3, 2, 3))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_204336_(BlockTags.f_13035_)) {
                level.m_46961_(pos, false);
            }
        }
        // 发包给客户端播放特效
        Vec3 effectPos = player.m_20182_();
        // Sent to clients within 64 blocks of the player's position in this level.
        com.example.mymod.networking.ModMessages.sendToAllAround(
            new com.example.mymod.networking.PlayEffectPacket(PlayEffectPacket.EffectType.SUPERLIGHT_TELEPORT_IMPACT, effectPos),
            level.m_46472_(),
            effectPos.f_82479_, effectPos.f_82480_, effectPos.f_82481_,
            64.0
        );
    }

    /**
     * Each successful hit adds one stack, up to 5, at 1 armor per stack. It also moves the expiry
     * 200 ticks past now, so a target that keeps getting hit keeps its stacks.
     */
    private static void applyArmorBreak(LivingEntity target) {
        CompoundTag tag = target.getPersistentData();
        int stacks = Math.min(5, tag.m_128451_(KEY_TARGET_ARMOR_STACKS) + 1);
        tag.m_128405_(KEY_TARGET_ARMOR_STACKS, stacks);
        tag.m_128356_(KEY_TARGET_ARMOR_EXPIRES, target.m_9236_().m_46467_() + TARGET_ARMOR_BREAK_DURATION_TICKS);
        updateArmorBreakModifier(target, stacks);
    }

    /**
     * Removes the modifier and rebuilds it so its value always equals -stacks; 0 stacks leaves no
     * modifier.
     */
    private static void updateArmorBreakModifier(LivingEntity target, int stacks) {
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        if (armor == null) return;
        armor.m_22120_(TARGET_ARMOR_BREAK_MODIFIER_ID);
        if (stacks > 0) {
            armor.m_22118_(new AttributeModifier(
                TARGET_ARMOR_BREAK_MODIFIER_ID,
                "Ochokochi Shockwave Armor Break",
                -stacks,
                AttributeModifier.Operation.ADDITION
            ));
        }
    }

    /**
     * Ages out the armor break on every entity. At expiry the modifier and keys are removed.
     * Before that, if the modifier is missing while the expiry key exists, it is rebuilt from the
     * stored count, clamped to 0–5.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;
        CompoundTag tag = target.getPersistentData();
        if (!tag.m_128441_(KEY_TARGET_ARMOR_EXPIRES)) return;
        if (target.m_9236_().m_46467_() >= tag.m_128454_(KEY_TARGET_ARMOR_EXPIRES)) {
            updateArmorBreakModifier(target, 0);
            tag.m_128473_(KEY_TARGET_ARMOR_STACKS);
            tag.m_128473_(KEY_TARGET_ARMOR_EXPIRES);
            return;
        }
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        if (armor != null && armor.m_22111_(TARGET_ARMOR_BREAK_MODIFIER_ID) == null) {
            updateArmorBreakModifier(target, Mth.m_14045_(tag.m_128451_(KEY_TARGET_ARMOR_STACKS), 0, 5));
        }
    }

    /**
     * Adds 20 ticks to the chosen phase per call, up to its cap: 120 for the charge extension and
     * 80 for the stomp extension. At a charge extension of 110 a call sets 120, and later calls do
     * nothing. With attunement 4 and absorption already granted, absorption is reissued for the
     * new remaining time.
     */
    private static void extendWarStomp(Player player, boolean stompPhase) {
        CompoundTag tag = player.getPersistentData();
        String key = stompPhase ? KEY_STOMP_EXTENSION : KEY_CHARGE_EXTENSION;
        int baseTicks = stompPhase ? STOMP_PHASE_TICKS : CHARGE_PHASE_TICKS;
        int maxTicks = stompPhase ? MAX_STOMP_PHASE_TICKS : MAX_CHARGE_PHASE_TICKS;
        int extension = tag.m_128451_(key);
        if (baseTicks + extension >= maxTicks) return;

        tag.m_128405_(key, Math.min(maxTicks - baseTicks, extension + 20));
        if (ochokochi.hasAttunement(player, 4) && tag.m_128471_(KEY_TIDAL_ABSORPTION)) {
            long elapsed = player.m_9236_().m_46467_() - tag.m_128454_(KEY_START);
            applyTidalAbsorption(player, (int) Math.max(1L, totalDurationTicks(tag) - elapsed), false);
        }
    }

    /**
     * Charge length is 120 plus its extension clamped to 0..120, so between 120 and 240 ticks.
     */
    private static int chargeDurationTicks(CompoundTag tag) {
        return CHARGE_PHASE_TICKS + Mth.m_14045_(tag.m_128451_(KEY_CHARGE_EXTENSION), 0, MAX_CHARGE_PHASE_TICKS - CHARGE_PHASE_TICKS);
    }

    /**
     * Charge length plus 80 plus the stomp extension clamped to 0..80: 200 ticks with no
     * extensions, 400 at both caps.
     */
    private static int totalDurationTicks(CompoundTag tag) {
        int stompExtension = Mth.m_14045_(tag.m_128451_(KEY_STOMP_EXTENSION), 0, MAX_STOMP_PHASE_TICKS - STOMP_PHASE_TICKS);
        return chargeDurationTicks(tag) + STOMP_PHASE_TICKS + stompExtension;
    }

    /**
     * Re-checks attunement-dependent effects during a run: the armor penalty follows attunement 6,
     * and absorption follows attunement 4, reissued for the remaining time. Does nothing when no
     * run is active.
     */
    public static void refreshAttunement(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128441_(KEY_START)) return;

        boolean ignoresArmorPenalty = ochokochi.hasAttunement(player, 6);
        applyArmorReduction(player, !ignoresArmorPenalty);
        // The flag is set to match the penalty and then removed when attunement 6 is present, so
        // it exists only while the penalty applies.
        tag.m_128379_(KEY_ARMOR_REDUCED, !ignoresArmorPenalty);
        if (ignoresArmorPenalty) {
            tag.m_128473_(KEY_ARMOR_REDUCED);
        }

        if (ochokochi.hasAttunement(player, 4)) {
            long elapsed = player.m_9236_().m_46467_() - tag.m_128454_(KEY_START);
            applyTidalAbsorption(player, (int) Math.max(1L, totalDurationTicks(tag) - elapsed), true);
        } else {
            removeTidalAbsorption(player);
        }
    }

    /**
     * Scans the inventory lists f_35974_ and f_35976_ for any stack of the item; a null player
     * counts as not carrying it.
     */
    private static boolean hasItemInInventory(Player player, Item item) {
        if (player == null) return false;
        for (ItemStack stack : player.m_150109_().f_35974_) if (stack.m_150930_(item)) return true;
        for (ItemStack stack : player.m_150109_().f_35976_) if (stack.m_150930_(item)) return true;
        return false;
    }


    /**
     * Denies effect f_19612_ to any player carrying the item. HIGH priority runs this before
     * listeners at normal priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getEffectInstance().m_19544_() != MobEffects.f_19612_) return;
        if (hasItemInInventory(player, MyMod.Ochokochi.get())) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Eating food tagged fantasyweapons:raw_meats while carrying the item clears effect f_19612_
     * and grants effect f_19596_ for 2000 ticks at amplifier 0. The tag key is rebuilt on every
     * call.
     */
    @SubscribeEvent
    public static void onPlayerFinishEating(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;
        if (!hasItemInInventory(player, MyMod.Ochokochi.get())) return;
        ItemStack foodStack = event.getItem();

        ResourceLocation rawMeatsTag = new ResourceLocation("fantasyweapons", "raw_meats");
        TagKey<Item> rawMeatsTagKey = ItemTags.create(rawMeatsTag);

        // 检查食物物品是否属于raw_meats标签
        if (foodStack.m_204117_(rawMeatsTagKey)) {
            if (player.m_21023_(MobEffects.f_19612_)) {
                player.m_21195_(MobEffects.f_19612_);
            }
            int duration = 2000;  // 设置效果持续时间
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, 0));  // 添加速度效果
        }
    }

    /**
     * Runs on every tick of an active run. The armor and knockback steps check the existing state
     * first, so repeating them each tick never stacks modifiers.
     */
    private static void applyChargeEffects(Player player, long timeSinceStart) {
        CompoundTag tag = player.getPersistentData();

        // 检查是否已经应用了护甲惩罚
        // 共鸣6：蓄力期间不应用护甲惩罚
        if (!ochokochi.hasAttunement(player, 6) && !tag.m_128471_(KEY_ARMOR_REDUCED)) {
            applyArmorReduction(player, true);
            tag.m_128379_(KEY_ARMOR_REDUCED, true);
        } else if (ochokochi.hasAttunement(player, 6) && tag.m_128471_(KEY_ARMOR_REDUCED)) {
            // 如果已经应用了惩罚但获得了共鸣6，移除惩罚
            applyArmorReduction(player, false);
            tag.m_128473_(KEY_ARMOR_REDUCED);
        }

        // Step height is forced to 2.0 for the whole run and released by clearForcedStepHeight in
        // cleanup.
        StepHeightHandler.forceStepHeight(player, 2.0f);

        // 击退抗性
        AttributeInstance knockbackResistance = player.m_21051_(Attributes.f_22278_);
        // Added only when missing, so after the first tick this does nothing.
        if (knockbackResistance != null && knockbackResistance.m_22111_(KNOCKBACK_RESISTANCE_MODIFIER_ID) == null) {
            applyKnockbackResistance(player, true);
        }

        int chargeDuration = chargeDurationTicks(tag);
        // Charge ticks run from 0 to chargeDuration - 1; every later tick belongs to the stomp
        // phase until the total ends.
        if (timeSinceStart < chargeDuration) {
            // 蓄力阶段
            Vec3 forward = player.m_20154_().m_82490_(0.6);
            // Each tick, horizontal velocity is replaced by the look direction × 0.6 while
            // vertical speed is kept; f_19864_ is then set on the player.
            player.m_20334_(forward.f_82479_, player.m_20184_().f_82480_, forward.f_82481_);
            player.f_19864_ = true;

            // 每半秒释放一次破城震荡
            if (timeSinceStart > 0 && timeSinceStart % 10 == 0) {
                doShockwave(player, false);
            }
        } else {
            // 战压阶段
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 1, false, false));

            // 每秒播放一次音效
            if ((timeSinceStart - chargeDuration) % 20 == 0) {
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1.0f, 1.2f);
            }

            // 每0.25秒释放一次增幅破城震荡
            if ((timeSinceStart - chargeDuration) % 5 == 0) {
                doShockwave(player, true);
            }
        }
    }

}
