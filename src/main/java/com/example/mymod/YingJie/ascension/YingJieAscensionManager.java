/*
 * Keeps per-player server state for the YingJie ascension abilities in static maps keyed by player
 * UUID. Three timed flower marks, when all fresh together, open a flight-granting three-flowers
 * window. Charged spear throws are capped at five per owner, and five embedded spears can form a
 * FiveQiDomain. A Daluo mode dashes through those spears, attacks automatically for a while, then
 * sets the player down at a safe spot. Public entry points change a PlayerState, onPlayerTick
 * advances its timers and drops it once empty, and Forge handlers guard Daluo, clean up on death,
 * logout, dimension change or sealing, and undo an interrupted Daluo at login from persisted data.
 */
package com.example.mymod.YingJie.ascension;

import com.example.mymod.GoldenRush.GoldenRushDashHandler;
import com.example.mymod.GoldenRush.GoldenRushServerHandler;
import com.example.mymod.MyMod;
import com.example.mymod.Ochokochi.OchokochiHandler;
import com.example.mymod.YingJie.YingJie;
import com.example.mymod.YingJie.YingJieDebuffHandler;
import com.example.mymod.YingJie.YingJieHelper;
import com.example.mymod.YingJie.YingJieMovementHandler;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.networking.BingJieEffectPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SuperlightLockPacket;
import com.example.mymod.networking.SyncGlideStatePacket;
import com.example.mymod.networking.SyncMengZhaoStatePacket;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.YingJieAscensionVisualPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 影劫逆命六效果、玄渡战场、五气领域、大落模式与服务端断线恢复唯一权威。 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieAscensionManager {
    /**
     * Each single flower mark stays fresh for 2400 ticks; the three-flowers window has its own
     * constant with the same length.
     */
    private static final int FLOWER_DURATION_TICKS = 2_400;
    private static final int THREE_FLOWERS_DURATION_TICKS = 2_400;
    /**
     * Minimum ticks between beginXuanDuCharge and releaseXuanDuCharge; also exposed through
     * minimumXuanDuChargeTicks.
     */
    private static final int XUAN_DU_CHARGE_TICKS = 10;
    /**
     * Nominal dash segment length. traverseDuration replaces it per segment with a distance-based
     * value clamped to 4..13, and snapshot reports five times it (30) as the traverse phase
     * length.
     */
    private static final int DALUO_TRAVERSE_BASE_TICKS = 6;
    /**
     * Celestial form lasts 200 ticks plus bonusDurationTicks. Kills add 20 bonus ticks each, up to
     * 1200 - 200 = 1000, so the form never runs past 1200 ticks.
     */
    private static final int DALUO_FORM_TICKS = 200;
    private static final int DALUO_MAX_FORM_TICKS = 1_200;
    /**
     * requestDaluoEnd is ignored until the celestial form has run this many ticks.
     */
    private static final int DALUO_MANUAL_END_TICKS = 100;
    private static final int DALUO_RETURN_TICKS = 15;
    /**
     * Post-Daluo damage immunity, granted only on a normal finish; an aborted finish sets none.
     */
    private static final int DALUO_EXIT_IMMUNITY_TICKS = 10;
    /**
     * Shared cadence: the longest a player goes without a snapshot check, and how often the
     * celestial form persists its last safe position.
     */
    private static final int SNAPSHOT_SAFETY_INTERVAL = 20;
    /**
     * Amount by which the player's box is inflated when Daluo attacks look for targets.
     */
    private static final double DALUO_TARGET_RANGE = 32.0D;
    /**
     * Used twice: to inflate the dash path box and to inflate each target's box in the swept hit
     * test.
     */
    private static final double DALUO_TRAVERSE_HIT_RADIUS = 3.25D;
    /**
     * Per-player state, created lazily by state(...) and removed when PlayerState.empty holds or
     * during cleanup.
     */
    private static final Map<UUID, PlayerState> STATES = new HashMap<>();
    /**
     * Players already cleaned up for being sealed, so the sealed cleanup in onPlayerTick runs once
     * per sealing and not on every tick.
     */
    private static final Set<UUID> SEALED_PLAYERS = new HashSet<>();
    /**
     * Per-owner counter raised by invalidateSpearLifecycle; a spear whose stored epoch differs
     * from the current one is refused by registerSpear.
     */
    private static final Map<UUID, Long> SPEAR_EPOCHS = new HashMap<>();
    /**
     * Replaced at each server start, so spears carrying a session from an earlier run fail
     * isSpearLifecycleValid.
     */
    private static UUID spearSession = UUID.randomUUID();
    private static final Random RANDOM = new Random();

    private YingJieAscensionManager() {
    }

    /**
     * True only while a DaluoState exists; the event handlers below use it to block travel,
     * attacks, item use and interaction.
     */
    public static boolean isDaluoActive(Player player) {
        PlayerState state = STATES.get(player.m_20148_());
        return state != null && state.daluo != null;
    }

    /**
     * Covers the whole Daluo run plus the exit window. For example, a normal finish at game time
     * 5000 keeps the player invulnerable while the time is below 5010.
     */
    public static boolean isDaluoInvulnerable(Player player) {
        PlayerState state = STATES.get(player.m_20148_());
        return state != null && (state.daluo != null
                || state.daluoInvulnerableUntil > player.m_9236_().m_46467_());
    }

    /**
     * Either source counts: flight granted by the three flowers, or an active Daluo.
     */
    public static boolean isYingJieFlightActive(Player player) {
        PlayerState state = STATES.get(player.m_20148_());
        return state != null && (state.threeFlightGranted || state.daluo != null);
    }

    public static boolean isThreeFlowersActive(Player player) {
        PlayerState state = STATES.get(player.m_20148_());
        return state != null && state.threeFlowersActive(player.m_9236_().m_46467_());
    }

    /**
     * Server players also need attunement level 4; other players get only the state and
     * containment checks. The domain must contain the player's current position.
     */
    public static boolean isInsideFiveQiDomain(Player player) {
        if (player instanceof ServerPlayer serverPlayer && !YingJieAscension.hasAttunement(serverPlayer, 4)) {
            return false;
        }
        PlayerState state = STATES.get(player.m_20148_());
        return state != null && state.domain != null && state.domain.contains(player.m_20182_());
    }

    public static int minimumXuanDuChargeTicks() {
        return XUAN_DU_CHARGE_TICKS;
    }

    /**
     * Re-applies lost attunement, and each missing level tears down what it gates. Without level 2
     * the three flowers end. Without 3 the spear epoch is raised and the charge, spears and domain
     * are dropped. Without 4 the domain goes and spear colors reset. Without 6 an active Daluo
     * aborts. With no state, only the level-3 epoch raise and a null snapshot apply.
     */
    public static void refreshAttunement(ServerPlayer player) {
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null) {
            if (!YingJieAscension.hasAttunement(player, 3)) {
                invalidateSpearLifecycle(player.m_20148_());
            }
            sync(player, null);
            return;
        }
        if (!YingJieAscension.hasAttunement(player, 2)) {
            clearThreeFlowers(player, state);
        }
        if (!YingJieAscension.hasAttunement(player, 3)) {
            invalidateSpearLifecycle(player.m_20148_());
            state.xuanChargeStartedAt = -1L;
            removeAllSpears(state);
            state.domain = null;
        }
        if (!YingJieAscension.hasAttunement(player, 4)) {
            state.domain = null;
            state.spears.values().forEach(spear -> spear.setQiColor(-1));
        }
        if (!YingJieAscension.hasAttunement(player, 6) && state.daluo != null) {
            finishDaluo(player, state, true);
        }
        // forceSync makes syncIfChanged send even when both hashes are unchanged.
        state.forceSync = true;
        syncIfChanged(player, state);
    }

    public static void markEssenceFlower(ServerPlayer player) {
        markFlower(player, Flower.ESSENCE);
    }

    public static void markSpiritFlower(ServerPlayer player) {
        markFlower(player, Flower.SPIRIT);
    }

    /**
     * Always returns a fresh id, but records it only with attunement level 2, so recordLuoHit
     * ignores hits for an unrecorded id. A record expires 80 game ticks after the volley begins.
     */
    public static UUID beginLuoVolley(ServerPlayer player) {
        UUID volleyId = UUID.randomUUID();
        if (YingJieAscension.hasAttunement(player, 2)) {
            PlayerState state = state(player);
            state.volleys.put(volleyId, new VolleyRecord(player.m_284548_().m_46467_() + 80L));
        }
        return volleyId;
    }

    /**
     * Each of the three projectiles sets one bit, and the Qi flower is marked once, when all three
     * bits are set. For example, hits with indices 0, 2, 2, 1 give masks 0b001, 0b101, 0b101,
     * 0b111, and only the last one marks. Indices outside 0..2 and invalid targets are dropped.
     */
    public static void recordLuoHit(ServerPlayer player, UUID volleyId, int projectileIndex, LivingEntity target) {
        if (!YingJieAscension.hasAttunement(player, 2) || volleyId == null
                || projectileIndex < 0 || projectileIndex > 2
                || !YingJieTargeting.isValidTarget(player, target, true, false)) {
            return;
        }
        PlayerState state = state(player);
        VolleyRecord volley = state.volleys.get(volleyId);
        if (volley == null) {
            return;
        }
        volley.hitMask |= 1 << projectileIndex;
        if (volley.hitMask == 0b111 && !volley.completed) {
            volley.completed = true;
            markFlower(player, Flower.QI);
        }
    }

    /**
     * Counts casts only while three flowers are active. Every third cast (3rd, 6th, ...) adds one
     * Dao body layer to the stack from inventoryStack, if that stack is not empty. The counter
     * resets whenever the window starts or ends.
     */
    public static void recordLuoCast(ServerPlayer player) {
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null || !state.threeFlowersActive(player.m_284548_().m_46467_())) {
            return;
        }
        state.luoCastsDuringThree++;
        if (state.luoCastsDuringThree % 3 != 0) {
            return;
        }
        ItemStack stack = YingJieAscension.inventoryStack(player);
        if (!stack.m_41619_()) {
            YingJieHelper.addDaoBodyLayers(stack, 1, player);
        }
    }

    /**
     * Requires ability use, attunement 3 and a YingJie in the checked hand. The start tick is
     * stored only when no charge is running, so repeated begins keep the earliest start.
     */
    public static void beginXuanDuCharge(ServerPlayer player) {
        if (!YingJieAscension.canUseAbilities(player)
                || !YingJieAscension.hasAttunement(player, 3)
                || !(player.m_21205_().m_41720_() instanceof YingJie)) {
            return;
        }
        PlayerState state = state(player);
        if (state.xuanChargeStartedAt < 0L) {
            state.xuanChargeStartedAt = player.m_284548_().m_46467_();
        }
    }

    public static void cancelXuanDuCharge(ServerPlayer player) {
        PlayerState state = STATES.get(player.m_20148_());
        if (state != null) {
            state.xuanChargeStartedAt = -1L;
        }
    }

    /**
     * Charge length is now minus start. Under 10 ticks, or with the YingJie no longer held, the
     * release fails with a sound. For example, a start at 100 with release at 109 gives 9 and
     * fails, while release at 110 throws. The start is reset first, so a failed release cannot be
     * reused.
     */
    public static void releaseXuanDuCharge(ServerPlayer player) {
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null || state.xuanChargeStartedAt < 0L) {
            return;
        }
        long chargedTicks = player.m_284548_().m_46467_() - state.xuanChargeStartedAt;
        state.xuanChargeStartedAt = -1L;
        if (chargedTicks < XUAN_DU_CHARGE_TICKS || !(player.m_21205_().m_41720_() instanceof YingJie)) {
            failSound(player);
            return;
        }
        tryThrowXuanDu(player);
    }

    /**
     * Costs one Dao body layer from the held stack and fails with a sound when none is left. If
     * five spears are already tracked, the oldest in insertion order is discarded first, keeping
     * the cap at five.
     */
    private static void tryThrowXuanDu(ServerPlayer player) {
        if (!YingJieAscension.canUseAbilities(player)
                || !YingJieAscension.hasAttunement(player, 3)) {
            return;
        }
        ItemStack stack = YingJieAscension.heldStack(player);
        if (stack.m_41619_() || YingJieHelper.getDaoBodyLayers(stack) < 1) {
            failSound(player);
            return;
        }
        PlayerState state = state(player);
        // Pruning first drops removed spears, so the cap counts only live ones.
        pruneSpears(state);
        if (state.spears.size() >= 5) {
            discardOldestSpear(state);
        }
        YingJieHelper.consumeDaoBodyLayers(stack, 1);
        // The spear starts 1.25 blocks along the normalized look direction from m_146892_ and 0.18
        // lower; its launch velocity is that direction scaled by 3.8.
        Vec3 direction = player.m_20154_().m_82541_();
        Vec3 origin = player.m_146892_().m_82549_(direction.m_82490_(1.25D)).m_82520_(0.0D, -0.18D, 0.0D);
        XuanDuSpearEntity spear = new XuanDuSpearEntity(player.m_284548_(), player, stack, origin, direction.m_82490_(3.8D));
        // Registered before it is added to the level; registerSpear discards it instead if the
        // lifecycle check fails.
        registerSpear(player, spear);
        player.m_284548_().m_7967_(spear);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12520_,
                SoundSource.PLAYERS, 1.25F, 0.68F);
        state.forceSync = true;
        syncIfChanged(player, state);
    }

    /**
     * Gate for tracking: a spear is discarded if its owner lacks attunement 3 or if its session or
     * epoch is stale. A spear already tracked under its UUID is put again without evicting
     * anything; only a new spear triggers the oldest-spear eviction at five.
     */
    public static void registerSpear(ServerPlayer owner, XuanDuSpearEntity spear) {
        if (!YingJieAscension.hasAttunement(owner, 3) || !isSpearLifecycleValid(owner, spear)) {
            spear.m_146870_();
            return;
        }
        PlayerState state = state(owner);
        if (!state.spears.containsKey(spear.m_20148_()) && state.spears.size() >= 5) {
            discardOldestSpear(state);
        }
        state.spears.put(spear.m_20148_(), spear);
        state.forceSync = true;
    }

    /**
     * Called when a spear embeds. Re-registering is harmless for a known spear, and the domain is
     * then rebuilt from the current embedded set.
     */
    public static void onSpearEmbedded(ServerPlayer owner, XuanDuSpearEntity spear) {
        registerSpear(owner, spear);
        recalculateDomain(owner, state(owner));
    }

    /**
     * Sends a SPEAR_IMPACT visual to clients within 96 blocks of the impact, starting 3.5 blocks
     * above it, and plays a sound at that block.
     */
    public static void onSpearImpact(ServerPlayer owner, Vec3 center) {
        ModMessages.sendToAllAround(new YingJieAscensionVisualPacket(YingJieAscensionVisualPacket.Type.SPEAR_IMPACT,
                center.m_82520_(0.0D, 3.5D, 0.0D), center, 0xE8FFF4, owner.m_217043_().m_188505_()),
                owner.m_9236_().m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 96.0D);
        owner.m_284548_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_12521_,
                SoundSource.PLAYERS, 0.9F, 1.35F);
    }

    /**
     * The owner is found by the spear's stored owner id, since no player is passed in. Losing any
     * spear outside Daluo clears the domain at once, because a domain needs exactly five. During
     * Daluo the domain is already null while the route discards spears one by one.
     */
    public static void onSpearRemoved(XuanDuSpearEntity spear) {
        UUID ownerId = spear.ownerId();
        if (ownerId == null) {
            return;
        }
        PlayerState state = STATES.get(ownerId);
        if (state == null) {
            return;
        }
        state.spears.remove(spear.m_20148_());
        if (state.daluo == null) {
            clearDomain(state);
        }
        state.forceSync = true;
    }

    /**
     * All of these are required: attunement 6, a non-empty held stack, an active three-flowers
     * window, a formed domain and exactly five valid embedded spears. If the spear count is off,
     * the stale domain is dropped before failing.
     */
    public static void tryActivateDaluo(ServerPlayer player) {
        if (!YingJieAscension.canUseAbilities(player)
                || !YingJieAscension.hasAttunement(player, 6)) {
            return;
        }
        ItemStack stack = YingJieAscension.heldStack(player);
        PlayerState state = STATES.get(player.m_20148_());
        long now = player.m_284548_().m_46467_();
        if (stack.m_41619_() || state == null || !state.threeFlowersActive(now) || state.domain == null) {
            failSound(player);
            return;
        }
        List<XuanDuSpearEntity> embedded = validEmbeddedSpears(state);
        if (embedded.size() != 5) {
            state.domain = null;
            failSound(player);
            return;
        }
        // The route visits the spears farthest-first; see crossingRoute.
        List<XuanDuSpearEntity> route = crossingRoute(player.m_20182_(), embedded);
        // Other movement and stance abilities are stopped first, so they do not act alongside
        // Daluo movement.
        GoldenRushServerHandler.setHymning(player, false);
        GoldenRushDashHandler.cancelDash(player);
        OchokochiHandler.cancelWarStompForDaluo(player);
        SuperlightLockPacket.clearLockState(player);
        // When three flowers already granted flight, the stored pre-grant flags are the real
        // baseline. Reading the live flags would capture the granted flight and keep it after
        // Daluo ends.
        boolean baseMayfly = state.threeFlightGranted ? state.previousMayfly : player.m_150110_().f_35936_;
        boolean baseFlying = state.threeFlightGranted ? state.previousFlying : player.m_150110_().f_35935_;
        // The last spear on the route becomes the fallback spot for returning the player.
        Vec3 fallback = route.get(route.size() - 1).m_20182_();
        // Attack is fixed once per run: the Attributes.f_22281_ value plus the flat base bonus,
        // with the yuhua multiplier kept separately. Later equipment changes do not alter this
        // run's damage.
        DaluoState daluo = new DaluoState(route, stack.m_41777_(), (float) player.m_21133_(Attributes.f_22281_)
                + PlayerAttackDamageService.collectFlatBaseBonus(player, stack),
                YingJieHelper.getYuhuaDamageMultiplier(player), player.m_20182_(), fallback,
                baseMayfly, baseFlying, player.m_150109_().f_35977_);
        state.daluo = daluo;
        // Persists the start position, fallback and baseline flight flags before the run starts,
        // so recoverAfterInterruptedDaluo can undo Daluo if the session ends without finishDaluo.
        beginRecovery(player, daluo);
        enableDaluoMovement(player, daluo);
        player.m_5810_();
        player.m_6915_();
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 1.4F, 0.58F);
        state.forceSync = true;
        syncIfChanged(player, state);
    }

    /**
     * Manual exit works only in celestial form after 100 ticks. It jumps to the return phase,
     * which still deals its damage.
     */
    public static void requestDaluoEnd(ServerPlayer player) {
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null || state.daluo == null
                || state.daluo.phase != DaluoPhase.CELESTIAL_FORM
                || state.daluo.phaseTick < DALUO_MANUAL_END_TICKS) {
            return;
        }
        beginReturnToTruth(player, state, state.daluo);
    }

    /**
     * Marks one flower for 2400 ticks, and does nothing while three flowers are active. When all
     * three marks are fresh together, the window opens for 2400 ticks and the single marks are
     * cleared. For example, Essence at 1000 and Spirit at 2000 expire at 3400 and 4400, so Qi at
     * 3000 completes the set. Essence at 1000 with Qi at 3500 does not.
     */
    private static void markFlower(ServerPlayer player, Flower flower) {
        if (!YingJieAscension.hasAttunement(player, 2) || !YingJieAscension.canUseAbilities(player)) {
            return;
        }
        PlayerState state = state(player);
        long now = player.m_284548_().m_46467_();
        if (state.threeFlowersActive(now)) {
            return;
        }
        state.flowerExpires[flower.index] = now + FLOWER_DURATION_TICKS;
        if (state.flowerMask(now) == 0b111) {
            state.threeFlowersUntil = now + THREE_FLOWERS_DURATION_TICKS;
            state.luoCastsDuringThree = 0;
            for (int index = 0; index < state.flowerExpires.length; index++) {
                state.flowerExpires[index] = 0L;
            }
            grantThreeFlowersFlight(player, state);
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_,
                    SoundSource.PLAYERS, 1.2F, 1.42F);
        }
        state.forceSync = true;
        syncIfChanged(player, state);
    }

    /**
     * The baseline flags are stored only on the first grant, so per-tick calls keep the pre-grant
     * values. Only the mayfly flag is switched on, never flying, and an abilities update goes out
     * only when it changed.
     */
    private static void grantThreeFlowersFlight(ServerPlayer player, PlayerState state) {
        if (!state.threeFlightGranted) {
            state.previousMayfly = player.m_150110_().f_35936_;
            state.previousFlying = player.m_150110_().f_35935_;
            state.threeFlightGranted = true;
        }
        if (!player.m_150110_().f_35936_) {
            player.m_150110_().f_35936_ = true;
            player.m_6885_();
        }
    }

    private static void clearThreeFlowers(ServerPlayer player, PlayerState state) {
        state.threeFlowersUntil = 0L;
        state.luoCastsDuringThree = 0;
        for (int index = 0; index < state.flowerExpires.length; index++) {
            state.flowerExpires[index] = 0L;
        }
        restoreThreeFlowersFlight(player, state);
    }

    /**
     * Skipped while Daluo runs, because Daluo owns the flight flags then. Mayfly returns to its
     * baseline unless an external source still grants it. Flying stays on only with mayfly and
     * either the baseline or an external source while already flying. For example, a survival
     * player with no baseline flight ends with both false, while a creative player who is flying
     * keeps both true.
     */
    private static void restoreThreeFlowersFlight(ServerPlayer player, PlayerState state) {
        if (!state.threeFlightGranted || state.daluo != null) {
            return;
        }
        boolean currentExternalFlight = hasCurrentExternalFlightSource(player);
        boolean wasFlying = player.m_150110_().f_35935_;
        player.m_150110_().f_35936_ = state.previousMayfly || currentExternalFlight;
        player.m_150110_().f_35935_ = player.m_150110_().f_35936_
                && (state.previousFlying || (currentExternalFlight && wasFlying));
        player.m_6885_();
        state.threeFlightGranted = false;
    }

    /**
     * Rebuilds the domain from exactly five embedded spears. There is none during Daluo, and it is
     * cleared without attunement 4 or a full set. If FiveQiDomain.create rejects the layout, the
     * colors reset. On success each spear takes its point's Qi color, and a fresh formation resets
     * lifetimes and plays a visual and a sound at the mean spear position.
     */
    private static void recalculateDomain(ServerPlayer owner, PlayerState state) {
        if (state.daluo != null) {
            state.domain = null;
            return;
        }
        if (!YingJieAscension.hasAttunement(owner, 4)) {
            clearDomain(state);
            return;
        }
        List<XuanDuSpearEntity> spears = validEmbeddedSpears(state);
        if (spears.size() != 5) {
            clearDomain(state);
            return;
        }
        List<FiveQiDomain.RawSpear> points = spears.stream()
                .map(spear -> new FiveQiDomain.RawSpear(spear.m_20148_(), spear.m_19879_(), spear.m_20182_()))
                .toList();
        Optional<FiveQiDomain> domain = FiveQiDomain.create(points);
        // Read before the overwrite, so lifetime resets and effects happen only on the change from
        // no domain to a domain.
        boolean newlyFormed = state.domain == null && domain.isPresent();
        state.domain = domain.orElse(null);
        if (state.domain == null) {
            spears.forEach(spear -> spear.setQiColor(-1));
            return;
        }
        long now = owner.m_284548_().m_46467_();
        for (FiveQiDomain.SpearPoint point : state.domain.spears()) {
            XuanDuSpearEntity spear = state.spears.get(point.id());
            if (spear != null) {
                spear.setQiColor(point.qiColor());
                if (newlyFormed) {
                    spear.resetLifetime(now);
                }
            }
        }
        if (newlyFormed) {
            Vec3 center = averagePosition(state.domain.spears().stream()
                    .map(FiveQiDomain.SpearPoint::position).toList());
            // The visual reaches clients within 128 blocks and spans from 0.1 to 5 blocks above
            // the centre.
            ModMessages.sendToAllAround(new YingJieAscensionVisualPacket(YingJieAscensionVisualPacket.Type.DOMAIN_FORMED,
                    center.m_82520_(0.0D, 0.1D, 0.0D), center.m_82520_(0.0D, 5.0D, 0.0D), 0xFFF0A0,
                    owner.m_217043_().m_188505_()), owner.m_9236_().m_46472_(), center.f_82479_, center.f_82480_,
                    center.f_82481_, 128.0D);
            owner.m_284548_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11860_,
                    SoundSource.PLAYERS, 0.8F, 1.55F);
        }
        state.forceSync = true;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, and only for server players.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        UUID playerId = player.m_20148_();
        if (YingJieAscension.isSealed(player)) {
            // add returns true only on the first sealed tick, so the cleanup runs once per
            // sealing.
            if (SEALED_PLAYERS.add(playerId)) {
                cleanupPlayer(player, CleanupReason.SEALED);
                clearBaseAbilities(player);
            }
            return;
        }
        // Leaving the sealed set sends a fresh snapshot, so clients see the seal lifted.
        if (SEALED_PLAYERS.remove(playerId)) {
            sync(player, STATES.get(playerId));
        }
        PlayerState state = STATES.get(playerId);
        // Attunement 5 with a non-empty held stack is worth keeping a state for, because qingyun
        // is part of the synced snapshot.
        boolean needsQingyun = YingJieAscension.hasAttunement(player, 5)
                && !YingJieAscension.heldStack(player).m_41619_();
        if (state == null && !needsQingyun) {
            return;
        }
        if (state == null) {
            state = state(player);
        }
        long now = player.m_284548_().m_46467_();
        // A running charge is cancelled once the YingJie leaves the checked hand or attunement 3
        // is lost.
        if (state.xuanChargeStartedAt >= 0L && (!(player.m_21205_().m_41720_() instanceof YingJie)
                || !YingJieAscension.hasAttunement(player, 3))) {
            state.xuanChargeStartedAt = -1L;
        }
        pruneVolleys(state, now);
        pruneSpears(state);
        if (state.daluo != null) {
            tickDaluo(player, state);
        } else {
            // Expiry is checked before the active branch. At now == threeFlowersUntil this branch
            // ends the window, even though threeFlowersActive would still report true.
            if (state.threeFlowersUntil > 0L && now >= state.threeFlowersUntil) {
                state.threeFlowersUntil = 0L;
                restoreThreeFlowersFlight(player, state);
                state.forceSync = true;
            } else if (state.threeFlowersActive(now)) {
                // Flight is re-granted every tick so the mayfly flag stays on for the whole
                // window, and f_19789_ is zeroed each tick as well.
                grantThreeFlowersFlight(player, state);
                player.f_19789_ = 0.0F;
            }
            if (state.domain != null) {
                // The domain is revalidated every 5 ticks of the player's tick count.
                if (player.f_19797_ % 5 == 0) {
                    recalculateDomain(player, state);
                }
                // The 30-tick effect is refreshed every 20 ticks, so it never lapses while the
                // domain holds. The second null check skips this when the recalculation just
                // removed the domain.
                if (state.domain != null && player.f_19797_ % 20 == 0) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 30, 0, true, false, true));
                    player.m_5634_(1.0F);
                }
            } else if (state.spears.size() == 5 && player.f_19797_ % 5 == 0) {
                recalculateDomain(player, state);
            }
        }
        syncIfChanged(player, state);
        // The entry is dropped once nothing is left; PlayerState.empty lists what counts.
        if (state.empty(player, now)) {
            STATES.remove(player.m_20148_());
        }
    }

    private static void tickDaluo(ServerPlayer player, PlayerState state) {
        DaluoState daluo = state.daluo;
        if (daluo == null) {
            return;
        }
        // Aborts Daluo when the player stops being alive, passes m_5833_, becomes sealed, or is
        // outside the route's dimension.
        if (!player.m_6084_() || player.m_5833_() || YingJieAscension.isSealed(player)
                || player.m_284548_().m_46472_() != daluo.dimension) {
            finishDaluo(player, state, true);
            return;
        }
        // Movement, hotbar lock, m_5810_ and the f_19789_ reset are reapplied every tick before
        // the current phase runs.
        enableDaluoMovement(player, daluo);
        player.m_150109_().f_35977_ = daluo.lockedHotbarSlot;
        player.m_5810_();
        player.f_19789_ = 0.0F;
        if (daluo.phase == DaluoPhase.TRAVERSE) {
            tickTraverse(player, state, daluo);
        } else if (daluo.phase == DaluoPhase.CELESTIAL_FORM) {
            tickCelestialForm(player, state, daluo);
        } else if (daluo.phase == DaluoPhase.RETURN_TO_TRUTH) {
            tickReturnToTruth(player, state, daluo);
        }
    }

    /**
     * Moves along one route segment per call. On the segment's first tick its length is computed
     * from distance; the position then follows a smoothstep curve where progress p gives 3p² -
     * 2p³, e.g. p = 0.25 gives 0.15625 and p = 0.5 gives 0.5. At the end the spear spot is hit,
     * its Qi color bit is collected and the spear is discarded. The next segment starts there with
     * a cleared hit set.
     */
    private static void tickTraverse(ServerPlayer player, PlayerState state, DaluoState daluo) {
        if (daluo.routeIndex >= daluo.route.size()) {
            beginCelestialForm(player, state, daluo);
            return;
        }
        XuanDuSpearEntity destinationSpear = daluo.route.get(daluo.routeIndex);
        Vec3 destination = destinationSpear.m_20182_().m_82520_(0.0D, 0.35D, 0.0D);
        Vec3 previous = player.m_20182_();
        if (daluo.routeTick == 0) {
            daluo.segmentDurationTicks = traverseDuration(daluo.routeStart, destination);
        }
        daluo.routeTick++;
        if (daluo.routeTick == 1) {
            int color = FiveQiDomain.QiColor.byId(destinationSpear.getQiColor()).rgb();
            sendDaluoVisual(player, YingJieAscensionVisualPacket.Type.TRAVERSE_DASH,
                    daluo.routeStart, destination, color);
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12519_,
                    SoundSource.PLAYERS, 0.82F, 1.48F);
        }
        float progress = Mth.m_14036_((float) daluo.routeTick / daluo.segmentDurationTicks, 0.0F, 1.0F);
        float eased = progress * progress * (3.0F - 2.0F * progress);
        Vec3 next = daluo.routeStart.m_165921_(destination, eased);
        moveDaluoPlayer(player, next);
        // Damage sweeps only the stretch moved this tick, from previous to next.
        damageTraversePath(player, daluo, previous, next);
        if (daluo.routeTick < daluo.segmentDurationTicks) {
            return;
        }
        int qiColor = destinationSpear.getQiColor();
        damageTraverseArrival(player, daluo, destination, qiColor);
        // Only colors 0..4 set a bit, so an uncolored spear (-1) adds nothing, and all five colors
        // give 0b11111.
        if (qiColor >= 0 && qiColor < 5) {
            daluo.collectedQiMask |= 1 << qiColor;
        }
        destinationSpear.m_146870_();
        daluo.routeIndex++;
        daluo.routeTick = 0;
        daluo.segmentDurationTicks = DALUO_TRAVERSE_BASE_TICKS;
        daluo.routeStart = destination;
        daluo.segmentHits.clear();
        state.forceSync = true;
        // Checked again at once so the celestial form begins in the same tick the last spear is
        // reached.
        if (daluo.routeIndex >= daluo.route.size()) {
            beginCelestialForm(player, state, daluo);
        }
    }

    /**
     * Broad phase is one box spanning this tick's movement, inflated by 3.25. Narrow phase accepts
     * a target when its own box, inflated by 3.25, contains the start or is clipped by the
     * segment. segmentHits limits each target to one hit per segment, at 0.8 times base attack.
     */
    private static void damageTraversePath(ServerPlayer player, DaluoState daluo, Vec3 start, Vec3 end) {
        AABB path = new AABB(start, end).m_82400_(DALUO_TRAVERSE_HIT_RADIUS);
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, path,
                entity -> !daluo.segmentHits.contains(entity.m_20148_())
                        && YingJieTargeting.isValidTarget(player, entity, true, false))) {
            AABB sweptTarget = target.m_20191_().m_82400_(DALUO_TRAVERSE_HIT_RADIUS);
            if (!sweptTarget.m_82390_(start) && sweptTarget.m_82371_(start, end).isEmpty()) {
                continue;
            }
            daluo.segmentHits.add(target.m_20148_());
            dealPhysical(player, target, daluo, 0.8F);
        }
    }

    /**
     * Hits every valid target in a cube inflated by 3 around the spear with magic damage of base
     * attack × 1.2 × yuhua, e.g. 10 × 1.2 × 1.5 = 18. It also sends an uproot visual in the
     * spear's Qi color.
     */
    private static void damageTraverseArrival(ServerPlayer player, DaluoState daluo, Vec3 center, int qiColor) {
        AABB area = new AABB(center, center).m_82400_(3.0D);
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, area,
                entity -> YingJieTargeting.isValidTarget(player, entity, true, false))) {
            prepareDaluoHit(target);
            target.m_6469_(YingJieDamage.magic(player),
                    daluo.baseAttack * 1.2F * daluo.yuhuaMultiplier);
        }
        ModMessages.sendToAllAround(new YingJieAscensionVisualPacket(YingJieAscensionVisualPacket.Type.SPEAR_UPROOT,
                center, center.m_82520_(0.0D, 5.5D, 0.0D), FiveQiDomain.QiColor.byId(qiColor).rgb(),
                player.m_217043_().m_188505_()), player.m_9236_().m_46472_(), center.f_82479_, center.f_82480_,
                center.f_82481_, 96.0D);
        player.m_284548_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_12516_,
                SoundSource.PLAYERS, 0.95F, 1.18F);
        player.m_284548_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 0.82F, 1.42F);
    }

    /**
     * The route has used up the spears, so the map, domain and flower timers are cleared. The
     * three-flowers flight flags stay in place for finishDaluo to restore.
     */
    private static void beginCelestialForm(ServerPlayer player, PlayerState state, DaluoState daluo) {
        daluo.phase = DaluoPhase.CELESTIAL_FORM;
        daluo.phaseTick = 0;
        state.domain = null;
        state.spears.clear();
        state.threeFlowersUntil = 0L;
        state.luoCastsDuringThree = 0;
        for (int index = 0; index < state.flowerExpires.length; index++) {
            state.flowerExpires[index] = 0L;
        }
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11860_,
                SoundSource.PLAYERS, 1.25F, 0.72F);
        state.forceSync = true;
    }

    /**
     * Schedule by phaseTick: a direct strike every 5, cloud rain every 10 and tribulation every
     * 30, ending at 200 + bonus; at phaseTick 30 all three fire. The last safe position is
     * refreshed whenever the current one passes isSafePosition, and it is persisted every 20
     * ticks.
     */
    private static void tickCelestialForm(ServerPlayer player, PlayerState state, DaluoState daluo) {
        daluo.phaseTick++;
        if (isSafePosition(player.m_284548_(), player, player.m_20182_())) {
            daluo.lastSafe = player.m_20182_();
            if (daluo.phaseTick % SNAPSHOT_SAFETY_INTERVAL == 0) {
                updateRecoverySafe(player, daluo.lastSafe);
            }
        }
        if (daluo.phaseTick % 5 == 0) {
            fireDaluoDirect(player, daluo);
        }
        if (daluo.phaseTick % 10 == 0) {
            fireCloudRain(player, daluo);
        }
        if (daluo.phaseTick % 30 == 0) {
            callTribulation(player, 2);
        }
        if (daluo.phaseTick >= DALUO_FORM_TICKS + daluo.bonusDurationTicks) {
            beginReturnToTruth(player, state, daluo);
        }
    }

    /**
     * Targets need line of sight and come sorted nearest first. Those not picked within the last
     * 15 ticks are preferred; if all were picked, the nearest overall repeats. Each pick raises
     * directHits, which decides return-phase targets. The hit is a fixed 5 damage, and fatigue
     * applies only when the hurt call returns true.
     */
    private static void fireDaluoDirect(ServerPlayer player, DaluoState daluo) {
        List<LivingEntity> targets = findDaluoTargets(player, true);
        if (targets.isEmpty()) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        List<LivingEntity> fresh = targets.stream()
                .filter(candidate -> daluo.lastDirectSelection.getOrDefault(candidate.m_20148_(), Long.MIN_VALUE) <= now - 15L)
                .toList();
        LivingEntity target = (fresh.isEmpty() ? targets : fresh).get(0);
        daluo.lastDirectSelection.put(target.m_20148_(), now);
        daluo.directHits.merge(target.m_20148_(), 1, Integer::sum);
        Vec3 start = randomCloudOrigin(player.m_20182_(), daluo.phaseTick);
        Vec3 end = target.m_20191_().m_82399_();
        prepareDaluoHit(target);
        if (target.m_6469_(YingJieDamage.physical(player), 5.0F)) {
            YingJieDebuffHandler.applyFatigue(target);
        }
        sendDaluoVisual(player, YingJieAscensionVisualPacket.Type.DIRECT, start, end, 0xE8FFF4);
    }

    /**
     * Five clouds cycle through targets nearest first, so with two targets they land on 0, 1, 0,
     * 1, 0. Each impact deals 1 magic damage to every valid entity within a box inflated by 1
     * around the target's centre. The cloud index also selects the visual's Qi color.
     */
    private static void fireCloudRain(ServerPlayer player, DaluoState daluo) {
        List<LivingEntity> targets = findDaluoTargets(player, false);
        if (targets.isEmpty()) {
            return;
        }
        for (int cloud = 0; cloud < 5; cloud++) {
            LivingEntity target = targets.get(cloud % targets.size());
            // The salt cloud × 17 + phaseTick gives each cloud and tick its own origin, lifted a
            // further 1.8 blocks.
            Vec3 start = randomCloudOrigin(player.m_20182_(), cloud * 17 + daluo.phaseTick)
                    .m_82520_(0.0D, 1.8D, 0.0D);
            Vec3 end = target.m_20191_().m_82399_();
            AABB impact = new AABB(end, end).m_82400_(1.0D);
            for (LivingEntity nearby : player.m_284548_().m_6443_(LivingEntity.class, impact,
                    entity -> YingJieTargeting.isValidTarget(player, entity, true, false))) {
                prepareDaluoHit(nearby);
                nearby.m_6469_(YingJieDamage.magic(player), 1.0F);
            }
            sendDaluoVisual(player, YingJieAscensionVisualPacket.Type.CLOUD_RAIN, start, end,
                    FiveQiDomain.QiColor.byId(cloud).rgb());
        }
    }

    /**
     * Players are excluded, and up to maxStrikes distinct targets are drawn at random without
     * repeats. Damage is half of m_21233_, capped at 20 (30 gives 15, 60 gives 20), and goes
     * through TrueDamageService. A lightning bolt with m_20874_(true) is placed on each target.
     */
    private static void callTribulation(ServerPlayer player, int maxStrikes) {
        List<LivingEntity> candidates = new ArrayList<>(findDaluoTargets(player, false).stream()
                .filter(entity -> !(entity instanceof Player)).toList());
        int strikes = Math.min(maxStrikes, candidates.size());
        for (int strike = 0; strike < strikes; strike++) {
            LivingEntity target = candidates.remove(RANDOM.nextInt(candidates.size()));
            float damage = Math.min(20.0F, target.m_21233_() * 0.5F);
            prepareDaluoHit(target);
            TrueDamageService.deal(target, YingJieDamage.trueDamage(player), damage);
            Vec3 end = target.m_20191_().m_82399_();
            LightningBolt lightning = EntityType.f_20465_.m_20615_(player.m_284548_());
            if (lightning != null) {
                lightning.m_20219_(target.m_20182_());
                lightning.m_20874_(true);
                player.m_284548_().m_7967_(lightning);
            }
            sendDaluoVisual(player, YingJieAscensionVisualPacket.Type.TRIBULATION,
                    end.m_82520_(0.0D, 18.0D, 0.0D), end, 0xFFF4B0);
        }
    }

    /**
     * Marks only targets with at least three direct hits that can still be looked up and are
     * alive, each with a visual. They take their damage when the phase ends.
     */
    private static void beginReturnToTruth(ServerPlayer player, PlayerState state, DaluoState daluo) {
        daluo.phase = DaluoPhase.RETURN_TO_TRUTH;
        daluo.phaseTick = 0;
        daluo.returnTargets.clear();
        ServerLevel level = player.m_284548_();
        for (Map.Entry<UUID, Integer> entry : daluo.directHits.entrySet()) {
            if (entry.getValue() < 3) {
                continue;
            }
            Entity entity = level.m_8791_(entry.getKey());
            if (entity instanceof LivingEntity target && target.m_6084_()) {
                daluo.returnTargets.add(entry.getKey());
                Vec3 end = target.m_20191_().m_82399_();
                sendDaluoVisual(player, YingJieAscensionVisualPacket.Type.RETURN_TO_TRUTH,
                        end.m_82520_(0.0D, 12.0D, 0.0D), end, 0xDDFEF1);
            }
        }
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 1.4F, 0.55F);
        state.forceSync = true;
    }

    /**
     * After 15 ticks, each marked target still alive takes 15 magic damage, and then Daluo
     * finishes normally.
     */
    private static void tickReturnToTruth(ServerPlayer player, PlayerState state, DaluoState daluo) {
        daluo.phaseTick++;
        if (daluo.phaseTick < DALUO_RETURN_TICKS) {
            return;
        }
        for (UUID targetId : daluo.returnTargets) {
            Entity entity = player.m_284548_().m_8791_(targetId);
            if (entity instanceof LivingEntity target && target.m_6084_()) {
                prepareDaluoHit(target);
                target.m_6469_(YingJieDamage.magic(player), 15.0F);
            }
        }
        finishDaluo(player, state, false);
    }

    /**
     * All valid targets in the player's box inflated by 32, sorted by m_20280_ distance with the
     * nearest first.
     */
    private static List<LivingEntity> findDaluoTargets(ServerPlayer player, boolean requireLineOfSight) {
        AABB area = player.m_20191_().m_82400_(DALUO_TARGET_RANGE);
        return player.m_284548_().m_6443_(LivingEntity.class, area,
                        target -> YingJieTargeting.isValidTarget(player, target, true, requireLineOfSight)).stream()
                .sorted(Comparator.comparingDouble(player::m_20280_))
                .toList();
    }

    /**
     * Shared exit for both outcomes. A normal finish grants 10 ticks of immunity and an abort
     * grants none. daluo is nulled first, so the flight restore in clearThreeFlowers is no longer
     * skipped. Recovery data is then cleared, and only a normal finish plants the weapon as a
     * spear.
     */
    private static void finishDaluo(ServerPlayer player, PlayerState state, boolean aborted) {
        DaluoState daluo = state.daluo;
        if (daluo == null) {
            return;
        }
        state.daluoInvulnerableUntil = aborted
                ? 0L : player.m_284548_().m_46467_() + DALUO_EXIT_IMMUNITY_TICKS;
        state.daluo = null;
        restoreDaluoMovement(player, daluo);
        // If the stored dimension no longer resolves, the player's current level is used instead.
        ServerLevel storedLevel = player.m_20194_().m_129880_(daluo.dimension);
        ServerLevel restoreLevel = storedLevel == null ? player.m_284548_() : storedLevel;
        // The current position is kept only if it is safe and already in the restore level;
        // otherwise the search starts at the last safe spot and then at the fallback.
        Vec3 candidate = player.m_284548_() == restoreLevel && isSafePosition(restoreLevel, player, player.m_20182_())
                ? player.m_20182_() : daluo.lastSafe;
        Vec3 safe = findSafePosition(restoreLevel, player, candidate)
                .or(() -> findSafePosition(restoreLevel, player, daluo.fallback))
                .orElse(daluo.fallback);
        // Teleports within the level, or moves the player across dimensions when the levels
        // differ.
        if (player.m_284548_() == restoreLevel) {
            player.f_8906_.m_9774_(safe.f_82479_, safe.f_82480_, safe.f_82481_, player.m_146908_(), player.m_146909_());
        } else {
            player.m_8999_(restoreLevel, safe.f_82479_, safe.f_82480_, safe.f_82481_, player.m_146908_(),
                    player.m_146909_());
        }
        player.f_19789_ = 0.0F;
        clearRecovery(player);
        clearThreeFlowers(player, state);
        removeAllSpears(state);
        state.domain = null;
        if (!aborted) {
            plantReturnSpear(player, state, daluo.weapon, safe);
        }
        state.forceSync = true;
        syncIfChanged(player, state);
        player.m_284548_().m_5594_(null, player.m_20183_(), aborted
                ? SoundEvents.f_11738_ : SoundEvents.f_11736_, SoundSource.PLAYERS,
                1.0F, aborted ? 0.7F : 1.4F);
    }

    /**
     * Plants a spear from the stored weapon on the ground below the finishing spot. It is skipped
     * for an empty stack or without attunement 3, and it passes through registerSpear like any
     * other spear, so it counts toward the cap of five.
     */
    private static void plantReturnSpear(ServerPlayer player, PlayerState state, ItemStack weapon, Vec3 safePosition) {
        if (weapon.m_41619_() || !YingJieAscension.hasAttunement(player, 3)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        Vec3 plantPosition = findReturnSpearPosition(level, player, safePosition);
        XuanDuSpearEntity spear = new XuanDuSpearEntity(level, player, weapon, plantPosition,
                new Vec3(0.0D, -1.0D, 0.0D));
        spear.plant(player, plantPosition);
        level.m_7967_(spear);
        registerSpear(player, spear);
        onSpearImpact(player, plantPosition);
        state.forceSync = true;
    }

    /**
     * Casts a ray from max(1, m_20206_) above the safe spot down to 6 below it. On a block hit the
     * spear goes 0.08 above the hit point; on a miss it goes at the safe spot itself.
     */
    private static Vec3 findReturnSpearPosition(ServerLevel level, ServerPlayer player, Vec3 safePosition) {
        Vec3 start = safePosition.m_82520_(0.0D, Math.max(1.0D, player.m_20206_()), 0.0D);
        BlockHitResult hit = level.m_45547_(new ClipContext(start, safePosition.m_82520_(0.0D, -6.0D, 0.0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.MISS ? safePosition : hit.m_82450_().m_82520_(0.0D, 0.08D, 0.0D);
    }

    /**
     * Runs on every Daluo tick, so these flags are reapplied if anything else changes them
     * mid-run. The abilities update is sent only when a flight flag actually changed.
     */
    private static void enableDaluoMovement(ServerPlayer player, DaluoState daluo) {
        player.f_19794_ = true;
        player.m_20242_(true);
        boolean abilitiesChanged = !player.m_150110_().f_35936_ || !player.m_150110_().f_35935_;
        player.m_150110_().f_35936_ = true;
        player.m_150110_().f_35935_ = true;
        if (abilitiesChanged) {
            player.m_6885_();
        }
    }

    /**
     * Uses the same baseline rule as restoreThreeFlowersFlight, but with the flags stored at Daluo
     * start, and also zeroes motion.
     */
    private static void restoreDaluoMovement(ServerPlayer player, DaluoState daluo) {
        player.f_19794_ = false;
        player.m_20242_(false);
        boolean currentExternalFlight = hasCurrentExternalFlightSource(player);
        boolean wasFlying = player.m_150110_().f_35935_;
        player.m_150110_().f_35936_ = daluo.baseMayfly || currentExternalFlight;
        player.m_150110_().f_35935_ = player.m_150110_().f_35936_
                && (daluo.baseFlying || (currentExternalFlight && wasFlying));
        player.m_6885_();
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
    }

    /**
     * Moves the player through f_8906_ and zeroes velocity each step, so the position follows the
     * eased curve exactly.
     */
    private static void moveDaluoPlayer(ServerPlayer player, Vec3 position) {
        player.f_8906_.m_9774_(position.f_82479_, position.f_82480_, position.f_82481_, player.m_146908_(),
                player.m_146909_());
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
    }

    /**
     * The amount is (base × multiplier + EnchantmentHelper bonus for the target's m_6336_) ×
     * yuhua; e.g. base 10, multiplier 0.8, bonus 2 and yuhua 1.5 give (8 + 2) × 1.5 = 15.
     */
    private static void dealPhysical(ServerPlayer player, LivingEntity target, DaluoState daluo, float multiplier) {
        float enchantment = EnchantmentHelper.m_44833_(daluo.weapon, target.m_6336_());
        float amount = (daluo.baseAttack * multiplier + enchantment) * daluo.yuhuaMultiplier;
        prepareDaluoHit(target);
        PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, YingJieDamage.physical(player), amount);
    }

    /**
     * Zeroes f_19802_ on the target; every Daluo damage path calls this right before dealing its
     * damage.
     */
    private static void prepareDaluoHit(LivingEntity target) {
        target.f_19802_ = 0;
    }

    /**
     * Visuals reach clients within 96 blocks of the player, whatever the start and end points are.
     */
    private static void sendDaluoVisual(ServerPlayer player, YingJieAscensionVisualPacket.Type type,
                                        Vec3 start, Vec3 end, int color) {
        ModMessages.sendToAllAround(new YingJieAscensionVisualPacket(type, start, end, color,
                        player.m_217043_().m_188505_()), player.m_9236_().m_46472_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), 96.0D);
    }

    /**
     * Gives a fixed offset for each salt: angle = salt × 2.399963229728653 mod 2π, radius 1.8 +
     * (salt mod 5) × 0.38, height 1.2 + (7 × salt mod 6) × 0.28. For example, salt 3 gives an
     * angle of about 0.917 rad, radius 2.94 and height 2.04.
     */
    private static Vec3 randomCloudOrigin(Vec3 center, int salt) {
        double angle = (salt * 2.399963229728653D) % (Math.PI * 2.0D);
        double radius = 1.8D + Math.floorMod(salt, 5) * 0.38D;
        double height = 1.2D + Math.floorMod(salt * 7, 6) * 0.28D;
        return center.m_82520_(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
    }

    /**
     * Attack, hurt and damage events are each cancelled at HIGHEST priority while the player is
     * Daluo-invulnerable.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDaluoAttacked(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoInvulnerable(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDaluoHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoInvulnerable(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDaluoDamaged(LivingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoInvulnerable(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * At LOWEST priority, after other handlers have set the amount, damage to a player inside the
     * domain is capped at 5, so 12 becomes 5 and 3 stays 3. Events already cancelled are left
     * alone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void capFiveQiDamage(LivingDamageEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || !isInsideFiveQiDomain(player)) {
            return;
        }
        event.setAmount(Math.min(5.0F, event.getAmount()));
    }

    /**
     * Dimension travel is cancelled during Daluo; tickDaluo would otherwise abort on a dimension
     * mismatch.
     */
    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * This handler and the ones through onEntityInteract cancel the player's own entity attacks,
     * item tossing, item use, and block and entity interaction while Daluo is active.
     */
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Right-click cancellations also report FAIL as the interaction result.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Left-click denies both block use and item use as well as cancelling the event.
     */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
            event.setUseBlock(Event.Result.DENY);
            event.setUseItem(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Cleans up on death and drops the sealed mark, so a later sealing runs its cleanup again.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanupPlayer(player, CleanupReason.DEATH);
            SEALED_PLAYERS.remove(player.m_20148_());
        }
    }

    /**
     * Runs at LOWEST priority and only for uncancelled deaths credited to a server player in
     * celestial form. Each kill adds 20 bonus ticks, up to 1000: a bonus of 990 becomes 1000, and
     * at 1000 nothing changes and no sync is forced.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDaluoKill(LivingDeathEvent event) {
        if (event.isCanceled()
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null || state.daluo == null || state.daluo.phase != DaluoPhase.CELESTIAL_FORM) {
            return;
        }
        DaluoState daluo = state.daluo;
        int maximumBonus = DALUO_MAX_FORM_TICKS - DALUO_FORM_TICKS;
        int extended = Math.min(maximumBonus, daluo.bonusDurationTicks + 20);
        if (extended == daluo.bonusDurationTicks) {
            return;
        }
        daluo.bonusDurationTicks = extended;
        state.forceSync = true;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        STATES.remove(player.m_20148_());
        recoverAfterInterruptedDaluo(player);
        if (YingJieAscension.isSealed(player)) {
            SEALED_PLAYERS.add(player.m_20148_());
            clearBaseAbilities(player);
        } else {
            SEALED_PLAYERS.remove(player.m_20148_());
        }
        // The Meng Zhao key holds an expiry tick. If that tick is still ahead the client is told
        // the effect is active; otherwise the key is removed.
        boolean mengZhaoActive = player.getPersistentData().m_128441_("mymod:meng_zhao_active")
                && player.m_284548_().m_46467_() < player.getPersistentData().m_128454_("mymod:meng_zhao_active");
        if (!mengZhaoActive) {
            player.getPersistentData().m_128473_("mymod:meng_zhao_active");
        }
        ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(mengZhaoActive), player);
        sync(player, null);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanupPlayer(player, CleanupReason.LOGOUT);
            SEALED_PLAYERS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanupPlayer(player, CleanupReason.DIMENSION);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof ServerPlayer tracked)) {
            return;
        }
        PlayerState state = STATES.get(tracked.m_20148_());
        ModMessages.sendToPlayer(snapshot(tracked, state), observer);
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        spearSession = UUID.randomUUID();
        SPEAR_EPOCHS.clear();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            invalidateSpearLifecycle(player.m_20148_());
            PlayerState state = STATES.get(player.m_20148_());
            if (state != null && state.daluo != null) {
                finishDaluo(player, state, true);
            } else if (state != null) {
                restoreThreeFlowersFlight(player, state);
                removeAllSpears(state);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        STATES.clear();
        SEALED_PLAYERS.clear();
        SPEAR_EPOCHS.clear();
    }

    /**
     * Raises the epoch first, so spears that register later are refused. Without a state, only a
     * pending Daluo recovery is applied, and not when sealing. With a state, Daluo is aborted, or
     * flight is restored and the spears removed. A null snapshot is sent either way.
     */
    private static void cleanupPlayer(ServerPlayer player, CleanupReason reason) {
        invalidateSpearLifecycle(player.m_20148_());
        PlayerState state = STATES.remove(player.m_20148_());
        if (state == null) {
            if (reason != CleanupReason.SEALED) {
                recoverAfterInterruptedDaluo(player);
            }
            sync(player, null);
            return;
        }
        if (state.daluo != null) {
            finishDaluo(player, state, true);
        } else {
            restoreThreeFlowersFlight(player, state);
            removeAllSpears(state);
            state.domain = null;
        }
        STATES.remove(player.m_20148_());
        sync(player, null);
    }

    /**
     * Ends the base abilities kept in persistent data. If the Bing Jie key exists, an end packet
     * is broadcast within 64 blocks of its stored centre. All listed keys are removed, gliding
     * stops, and the client is told gliding and Meng Zhao are off.
     */
    private static void clearBaseAbilities(ServerPlayer player) {
        if (player.getPersistentData().m_128441_("mymod:bing_jie_active_until")) {
            Vec3 center = new Vec3(
                    player.getPersistentData().m_128459_("mymod:bing_jie_center_x"),
                    player.getPersistentData().m_128459_("mymod:bing_jie_center_y"),
                    player.getPersistentData().m_128459_("mymod:bing_jie_center_z"));
            ModMessages.sendToAllAround(new BingJieEffectPacket(player.m_20148_(), center, 0, false, 0L),
                    player.m_9236_().m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 64.0D);
        }
        player.getPersistentData().m_128473_("mymod:gefa_active_until");
        player.getPersistentData().m_128473_("mymod:meng_zhao_active");
        player.getPersistentData().m_128473_("mymod:bing_jie_active_until");
        player.getPersistentData().m_128473_("mymod:bing_jie_center_x");
        player.getPersistentData().m_128473_("mymod:bing_jie_center_y");
        player.getPersistentData().m_128473_("mymod:bing_jie_center_z");
        player.getPersistentData().m_128473_("mymod:bing_jie_dao_consumed");
        player.getPersistentData().m_128473_("mymod:can_glide_until");
        player.getPersistentData().m_128473_("mymod:ying_jie_fall_immunity_until");
        player.getPersistentData().m_128473_("mymod:gefa_reward_claimed");
        YingJieMovementHandler.setPlayerGliding(player, false);
        ModMessages.sendToPlayer(new SyncGlideStatePacket(false, 0L), player);
        ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(false), player);
    }

    /**
     * Stores the dimension id, the starting safe spot with the facing angles, the fallback and the
     * baseline flight flags in player data.
     */
    private static void beginRecovery(ServerPlayer player, DaluoState daluo) {
        String dimension = player.m_284548_().m_46472_().m_135782_().toString();
        PlayerDataAccess.update(player, data -> data.beginYingJieDaluoRecovery(dimension,
                daluo.lastSafe.f_82479_, daluo.lastSafe.f_82480_, daluo.lastSafe.f_82481_,
                player.m_146908_(), player.m_146909_(),
                daluo.fallback.f_82479_, daluo.fallback.f_82480_, daluo.fallback.f_82481_,
                daluo.baseMayfly, daluo.baseFlying), false);
    }

    /**
     * Replaces only the stored safe spot and facing angles; the dimension, fallback and flags stay
     * as stored by beginRecovery.
     */
    private static void updateRecoverySafe(ServerPlayer player, Vec3 position) {
        PlayerDataAccess.update(player, data -> data.updateYingJieDaluoSafePosition(
                position.f_82479_, position.f_82480_, position.f_82481_, player.m_146908_(), player.m_146909_()), false);
    }

    private static void clearRecovery(ServerPlayer player) {
        PlayerDataAccess.update(player, PlayerData::clearYingJieDaluoRecovery, false);
    }

    /**
     * Acts only when recovery is pending. Physics and gravity flags are reset, and flight is
     * rebuilt from the stored baseline; unlike restoreDaluoMovement, flying depends only on the
     * stored flag. A null dimension parse falls back to Level.f_46428_. If the level exists, the
     * player is moved near the stored safe spot, else near the fallback. Recovery is cleared even
     * when the level is missing.
     */
    private static void recoverAfterInterruptedDaluo(ServerPlayer player) {
        PlayerDataAccess.get(player).ifPresent(data -> {
            if (!data.isYingJieDaluoRecoveryPending()) {
                return;
            }
            player.f_19794_ = false;
            player.m_20242_(false);
            boolean currentExternalFlight = hasCurrentExternalFlightSource(player);
            player.m_150110_().f_35936_ = data.hadYingJieDaluoMayfly() || currentExternalFlight;
            player.m_150110_().f_35935_ = player.m_150110_().f_35936_ && data.hadYingJieDaluoFlying();
            player.m_6885_();

            ResourceLocation dimensionId = ResourceLocation.m_135820_(data.getYingJieDaluoDimension());
            ResourceKey<Level> dimension = dimensionId == null ? Level.f_46428_
                    : ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
            ServerLevel level = player.m_20194_().m_129880_(dimension);
            Vec3 safeCandidate = new Vec3(data.getYingJieDaluoSafeX(), data.getYingJieDaluoSafeY(),
                    data.getYingJieDaluoSafeZ());
            Vec3 fallback = new Vec3(data.getYingJieDaluoFallbackX(), data.getYingJieDaluoFallbackY(),
                    data.getYingJieDaluoFallbackZ());
            if (level != null) {
                Vec3 safe = findSafePosition(level, player, safeCandidate)
                        .or(() -> findSafePosition(level, player, fallback))
                        .orElse(fallback);
                player.m_8999_(level, safe.f_82479_, safe.f_82480_, safe.f_82481_,
                        data.getYingJieDaluoSafeYaw(), data.getYingJieDaluoSafePitch());
            }
            data.clearYingJieDaluoRecovery();
        });
    }

    /**
     * Returns the origin if it is safe; otherwise scans cube shells of radius 1 to 6 around its
     * block, testing only cells on each shell's surface, where the largest of |x|, |y| and |z|
     * equals the radius. Radius 1 tests 26 cells, and all six shells test 13³ - 1 = 2196. The
     * first safe cell in y, x, z loop order wins.
     */
    private static Optional<Vec3> findSafePosition(ServerLevel level, ServerPlayer player, Vec3 origin) {
        if (isSafePosition(level, player, origin)) {
            return Optional.of(origin);
        }
        BlockPos center = BlockPos.m_274446_(origin);
        for (int radius = 1; radius <= 6; radius++) {
            for (int y = -radius; y <= radius; y++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (Math.max(Math.max(Math.abs(x), Math.abs(y)), Math.abs(z)) != radius) {
                            continue;
                        }
                        Vec3 candidate = Vec3.m_82539_(center.m_7918_(x, y, z));
                        if (isSafePosition(level, player, candidate)) {
                            return Optional.of(candidate);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Counts creative and spectator game modes, and wearing MyMod.AZURE_COMMAND_CHESTPLATE in the
     * chest slot.
     */
    private static boolean hasCurrentExternalFlightSource(ServerPlayer player) {
        GameType gameType = player.f_8941_.m_9290_();
        return gameType == GameType.CREATIVE
                || gameType == GameType.SPECTATOR
                || player.m_6844_(EquipmentSlot.CHEST)
                .m_150930_(MyMod.AZURE_COMMAND_CHESTPLATE.get());
    }

    /**
     * Rejects non-finite coordinates and heights within 1 of the bottom limit or 2 of the top
     * limit. The standing box must be free of collisions and liquid. Scanning down from just below
     * the feet, the first block with a non-empty collision shape within 12 blocks must not be one
     * of the four excluded blocks; no such block within 12 means the spot is unsafe.
     */
    private static boolean isSafePosition(ServerLevel level, ServerPlayer player, Vec3 position) {
        if (!Double.isFinite(position.f_82479_) || !Double.isFinite(position.f_82480_)
                || !Double.isFinite(position.f_82481_)
                || position.f_82480_ <= level.m_141937_() + 1 || position.f_82480_ >= level.m_151558_() - 2) {
            return false;
        }
        AABB box = player.m_6972_(Pose.STANDING).m_20393_(position);
        if (!level.m_45756_(player, box) || level.m_46855_(box)) {
            return false;
        }
        BlockPos feet = BlockPos.m_274561_(position.f_82479_, position.f_82480_ - 0.01D, position.f_82481_);
        for (int depth = 0; depth < 12; depth++) {
            BlockPos support = feet.m_6625_(depth);
            BlockState state = level.m_8055_(support);
            if (state.m_60812_(level, support).m_83281_()) {
                continue;
            }
            return !state.m_60713_(Blocks.f_50450_) && !state.m_60713_(Blocks.f_50128_)
                    && !state.m_60713_(Blocks.f_50683_) && !state.m_60713_(Blocks.f_50684_);
        }
        return false;
    }

    /**
     * Creates the entry on first use; callers that must not create one use STATES.get directly.
     */
    private static PlayerState state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerState());
    }

    private static void pruneVolleys(PlayerState state, long now) {
        // A volley is dropped only once now is past expiresAt.
        state.volleys.values().removeIf(volley -> volley.expiresAt < now);
    }

    /**
     * Drops removed spears, and clears the domain whenever the count is not five and no Daluo is
     * running.
     */
    private static void pruneSpears(PlayerState state) {
        state.spears.values().removeIf(spear -> spear == null || spear.m_213877_());
        if (state.spears.size() != 5 && state.daluo == null) {
            clearDomain(state);
        }
    }

    /**
     * Resets the color only on live spears that still have one.
     */
    private static void clearDomain(PlayerState state) {
        state.domain = null;
        state.spears.values().forEach(spear -> {
            if (spear != null && !spear.m_213877_() && spear.getQiColor() != -1) {
                spear.setQiColor(-1);
            }
        });
    }

    static UUID currentSpearSession() {
        return spearSession;
    }

    static long currentSpearEpoch(UUID ownerId) {
        return SPEAR_EPOCHS.getOrDefault(ownerId, 0L);
    }

    /**
     * A spear is valid only when both its session and its owner epoch match the current values.
     */
    static boolean isSpearLifecycleValid(ServerPlayer owner, XuanDuSpearEntity spear) {
        return spearSession.equals(spear.lifecycleSession())
                && spear.ownerEpoch() == currentSpearEpoch(owner.m_20148_());
    }

    /**
     * merge starts an unseen owner at 1, so the first invalidation moves the owner off the default
     * epoch 0.
     */
    private static void invalidateSpearLifecycle(UUID ownerId) {
        SPEAR_EPOCHS.merge(ownerId, 1L, Long::sum);
    }

    private static List<XuanDuSpearEntity> validEmbeddedSpears(PlayerState state) {
        pruneSpears(state);
        return state.spears.values().stream()
                .filter(XuanDuSpearEntity::isEmbedded)
                .toList();
    }

    private static void removeAllSpears(PlayerState state) {
        // The map is copied and cleared before any discard, so it is already empty while the
        // spears are discarded.
        List<XuanDuSpearEntity> spears = List.copyOf(state.spears.values());
        state.spears.clear();
        for (XuanDuSpearEntity spear : spears) {
            if (spear != null && !spear.m_213877_()) {
                spear.m_146870_();
            }
        }
    }

    /**
     * A LinkedHashMap keeps first-insertion order even when a key is put again, so the first value
     * is the earliest registered spear. remove(key, value) drops only that exact mapping.
     */
    private static void discardOldestSpear(PlayerState state) {
        XuanDuSpearEntity oldest = state.spears.values().stream().findFirst().orElse(null);
        if (oldest == null) {
            return;
        }
        state.spears.remove(oldest.m_20148_(), oldest);
        if (!oldest.m_213877_()) {
            oldest.m_146870_();
        }
    }

    /**
     * Greedy: from the current point it always goes to the farthest remaining spear. For example,
     * from x = 0 with spears at x = 2, 5 and 9 the order is 9, then 2 (7 away against 4), then 5.
     */
    private static List<XuanDuSpearEntity> crossingRoute(Vec3 start, List<XuanDuSpearEntity> spears) {
        List<XuanDuSpearEntity> remaining = new ArrayList<>(spears);
        List<XuanDuSpearEntity> route = new ArrayList<>(spears.size());
        Vec3 current = start;
        while (!remaining.isEmpty()) {
            Vec3 from = current;
            XuanDuSpearEntity farthest = remaining.stream()
                    .max(Comparator.comparingDouble(spear -> spear.m_20182_().m_82557_(from)))
                    .orElseThrow();
            route.add(farthest);
            remaining.remove(farthest);
            current = farthest.m_20182_();
        }
        return route;
    }

    /**
     * Duration is ceil(6 + (distance - 16) / 11), clamped to 4..13. Distance 38 gives 8, distance
     * 0 gives ceil(4.55) = 5, and distance 200 gives 23, clamped to 13.
     */
    private static int traverseDuration(Vec3 start, Vec3 end) {
        double distance = start.m_82554_(end);
        int adjusted = Mth.m_14165_(DALUO_TRAVERSE_BASE_TICKS + (distance - 16.0D) / 11.0D);
        return Mth.m_14045_(adjusted, 4, 13);
    }

    /**
     * Arithmetic mean of the positions; an empty list gives the zero vector.
     */
    private static Vec3 averagePosition(List<Vec3> positions) {
        if (positions.isEmpty()) {
            return Vec3.f_82478_;
        }
        return positions.stream().reduce(Vec3.f_82478_, Vec3::m_82549_).m_82490_(1.0D / positions.size());
    }

    private static void failSound(ServerPlayer player) {
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12346_,
                SoundSource.PLAYERS, 0.65F, 1.65F);
    }

    /**
     * Two-stage check. The cheap observable hash and the 20-tick safety deadline decide whether a
     * packet is built; the packet hash then decides whether it is sent. For example, an unchanged
     * state at now 100 with a deadline of 120 returns early. At 120 a packet is built and the
     * deadline moves to 140, but it is sent only if its hash differs. forceSync bypasses both
     * checks.
     */
    private static void syncIfChanged(ServerPlayer player, PlayerState state) {
        long now = player.m_284548_().m_46467_();
        int observableHash = observableStateHash(player, state, now);
        if (!state.forceSync && state.lastObservableHash == observableHash
                && now < state.nextSafetySnapshotAt) {
            return;
        }
        SyncYingJieAscensionPacket packet = snapshot(player, state);
        int hash = packet.hashCode();
        state.lastObservableHash = observableHash;
        state.nextSafetySnapshotAt = now + SNAPSHOT_SAFETY_INTERVAL;
        if (!state.forceSync && state.lastSnapshotHash == hash) {
            return;
        }
        state.forceSync = false;
        state.lastSnapshotHash = hash;
        ModMessages.sendToTrackingAndSelf(packet, player);
    }

    /**
     * Sends unconditionally, and with a state resets forceSync, both hashes and the safety
     * deadline so the next syncIfChanged has a fresh baseline.
     */
    private static void sync(ServerPlayer player, PlayerState state) {
        SyncYingJieAscensionPacket packet = snapshot(player, state);
        if (state != null) {
            long now = player.m_284548_().m_46467_();
            state.forceSync = false;
            state.lastObservableHash = observableStateHash(player, state, now);
            state.nextSafetySnapshotAt = now + SNAPSHOT_SAFETY_INTERVAL;
            state.lastSnapshotHash = packet.hashCode();
        }
        ModMessages.sendToTrackingAndSelf(packet, player);
    }

    /**
     * Folds in the same values that snapshot sends, including data for up to five embedded spears
     * in map order, and ends with the spear count.
     */
    private static int observableStateHash(ServerPlayer player, PlayerState state, long now) {
        int hash = 1;
        hash = 31 * hash + state.flowerMask(now);
        hash = 31 * hash + (state.threeFlowersActive(now) ? 1 : 0);
        hash = 31 * hash + (state.domain != null ? 1 : 0);
        boolean qingyun = YingJieAscension.hasAttunement(player, 5)
                && !YingJieAscension.heldStack(player).m_41619_();
        hash = 31 * hash + (qingyun ? 1 : 0);
        hash = 31 * hash + (YingJieAscension.isSealed(player) ? 1 : 0);
        DaluoPhase phase = state.daluo == null ? DaluoPhase.NONE : state.daluo.phase;
        hash = 31 * hash + phase.id;
        hash = 31 * hash + (state.daluo == null ? 0 : state.daluo.bonusDurationTicks);
        hash = 31 * hash + (state.daluo == null ? 0 : state.daluo.collectedQiMask);
        int spearCount = 0;
        for (XuanDuSpearEntity spear : state.spears.values()) {
            if (spear == null || spear.m_213877_() || !spear.isEmbedded()) {
                continue;
            }
            hash = 31 * hash + spear.m_20148_().hashCode();
            hash = 31 * hash + spear.m_19879_();
            Vec3 position = spear.m_20182_();
            hash = 31 * hash + Long.hashCode(Double.doubleToLongBits(position.f_82479_));
            hash = 31 * hash + Long.hashCode(Double.doubleToLongBits(position.f_82480_));
            hash = 31 * hash + Long.hashCode(Double.doubleToLongBits(position.f_82481_));
            hash = 31 * hash + spear.getQiColor();
            if (++spearCount >= 5) {
                break;
            }
        }
        return 31 * hash + spearCount;
    }

    /**
     * A null state yields an empty packet that carries only the sealed flag. Spear entries are up
     * to five live embedded spears in map order.
     */
    private static SyncYingJieAscensionPacket snapshot(ServerPlayer player, PlayerState state) {
        if (state == null) {
            return new SyncYingJieAscensionPacket(player.m_19879_(), player.m_20148_(),
                    0, false, false, false, YingJieAscension.isSealed(player), (byte) 0, 0, 0, List.of());
        }
        long now = player.m_284548_().m_46467_();
        List<SyncYingJieAscensionPacket.SpearSnapshot> spears = state.spears.values().stream()
                .filter(spear -> spear != null && !spear.m_213877_() && spear.isEmbedded())
                .limit(5)
                .map(spear -> new SyncYingJieAscensionPacket.SpearSnapshot(
                        spear.m_20148_(), spear.m_19879_(), spear.m_20182_(), (byte) spear.getQiColor()))
                .toList();
        DaluoPhase phase = state.daluo == null ? DaluoPhase.NONE : state.daluo.phase;
        // The traverse phase reports 30 ticks, although each real segment lasts 4 to 13 ticks;
        // celestial form reports 200 + bonus and return reports 15.
        int phaseDuration = switch (phase) {
            case TRAVERSE -> DALUO_TRAVERSE_BASE_TICKS * 5;
            case CELESTIAL_FORM -> DALUO_FORM_TICKS + state.daluo.bonusDurationTicks;
            case RETURN_TO_TRUTH -> DALUO_RETURN_TICKS;
            case NONE -> 0;
        };
        boolean qingyun = YingJieAscension.hasAttunement(player, 5)
                && !YingJieAscension.heldStack(player).m_41619_();
        int collectedQiMask = state.daluo == null ? 0 : state.daluo.collectedQiMask;
        return new SyncYingJieAscensionPacket(player.m_19879_(), player.m_20148_(),
                state.flowerMask(now), state.threeFlowersActive(now), state.domain != null,
                qingyun, YingJieAscension.isSealed(player), phase.id, phaseDuration, collectedQiMask, spears);
    }

    /**
     * Each index is the flower's bit position in flowerMask and its slot in flowerExpires.
     */
    private enum Flower {
        ESSENCE(0),
        QI(1),
        SPIRIT(2);

        private final int index;

        Flower(int index) {
            this.index = index;
        }
    }

    private enum CleanupReason {
        DEATH,
        LOGOUT,
        DIMENSION,
        SEALED
    }

    /**
     * The byte id is what the sync packet and the observable hash carry.
     */
    private enum DaluoPhase {
        NONE((byte) 0),
        TRAVERSE((byte) 1),
        CELESTIAL_FORM((byte) 2),
        RETURN_TO_TRUTH((byte) 3);

        private final byte id;

        DaluoPhase(byte id) {
            this.id = id;
        }
    }

    /**
     * hitMask holds one bit per projectile index, and completed ensures the Qi flower is marked at
     * most once per volley.
     */
    private static final class VolleyRecord {
        private final long expiresAt;
        private int hitMask;
        private boolean completed;

        private VolleyRecord(long expiresAt) {
            this.expiresAt = expiresAt;
        }
    }

    private static final class PlayerState {
        /**
         * Absolute expiry tick for each flower; 0 means unmarked once game time is past 0.
         */
        private final long[] flowerExpires = new long[3];
        private final Map<UUID, VolleyRecord> volleys = new HashMap<>();
        /**
         * Insertion order lets discardOldestSpear find the earliest registered spear.
         */
        private final LinkedHashMap<UUID, XuanDuSpearEntity> spears = new LinkedHashMap<>();
        private long threeFlowersUntil;
        private int luoCastsDuringThree;
        private boolean threeFlightGranted;
        /**
         * The baseline flags are meaningful only while threeFlightGranted is true.
         */
        private boolean previousMayfly;
        private boolean previousFlying;
        private FiveQiDomain domain;
        private DaluoState daluo;
        private long daluoInvulnerableUntil;
        /**
         * -1 means no charge is running.
         */
        private long xuanChargeStartedAt = -1L;
        /**
         * Starts true, so the first syncIfChanged for a new state always sends.
         */
        private boolean forceSync = true;
        private int lastSnapshotHash;
        private int lastObservableHash;
        private long nextSafetySnapshotAt;

        /**
         * Sets a bit for each flower whose expiry is at or after now; expiries {3400, 0, 4400} at
         * time 3000 give 0b101.
         */
        private int flowerMask(long now) {
            int mask = 0;
            for (int index = 0; index < flowerExpires.length; index++) {
                if (flowerExpires[index] >= now) {
                    mask |= 1 << index;
                }
            }
            return mask;
        }

        /**
         * The > 0 guard keeps a cleared window inactive even at game time 0.
         */
        private boolean threeFlowersActive(long now) {
            return threeFlowersUntil >= now && threeFlowersUntil > 0L;
        }

        /**
         * Empty when no flowers, window, spears, volleys, domain, Daluo, remaining exit immunity
         * or running charge are left, and no qingyun holding applies.
         */
        private boolean empty(ServerPlayer player, long now) {
            return flowerMask(now) == 0 && !threeFlowersActive(now)
                    && spears.isEmpty() && volleys.isEmpty() && domain == null && daluo == null
                    && daluoInvulnerableUntil <= now && xuanChargeStartedAt < 0L
                    && (!YingJieAscension.hasAttunement(player, 5)
                    || YingJieAscension.heldStack(player).m_41619_());
        }
    }

    private static final class DaluoState {
        private final ResourceKey<Level> dimension;
        private final List<XuanDuSpearEntity> route;
        private final ItemStack weapon;
        private final float baseAttack;
        private final float yuhuaMultiplier;
        private final Vec3 fallback;
        private final boolean baseMayfly;
        private final boolean baseFlying;
        private final int lockedHotbarSlot;
        /**
         * Targets already hit on the current dash segment; cleared at each arrival.
         */
        private final Set<UUID> segmentHits = new HashSet<>();
        private final Map<UUID, Long> lastDirectSelection = new HashMap<>();
        /**
         * Direct-strike count per target; three or more makes the target a return-phase target.
         */
        private final Map<UUID, Integer> directHits = new HashMap<>();
        /**
         * Ordered set of targets that take the final return damage.
         */
        private final Set<UUID> returnTargets = new LinkedHashSet<>();
        private DaluoPhase phase = DaluoPhase.TRAVERSE;
        private Vec3 routeStart;
        private Vec3 lastSafe;
        private int routeIndex;
        private int routeTick;
        private int segmentDurationTicks = DALUO_TRAVERSE_BASE_TICKS;
        private int phaseTick;
        private int bonusDurationTicks;
        private int collectedQiMask;

        private DaluoState(List<XuanDuSpearEntity> route, ItemStack weapon, float baseAttack,
                           float yuhuaMultiplier, Vec3 start, Vec3 fallback, boolean baseMayfly,
                           boolean baseFlying, int lockedHotbarSlot) {
            // The dimension comes from the first route spear rather than the player, and tickDaluo
            // aborts whenever the player is outside it.
            this.dimension = route.get(0).m_9236_().m_46472_();
            // The route is kept as an unmodifiable copy, so routeIndex addresses a list that
            // cannot change during the run.
            this.route = List.copyOf(route);
            this.weapon = weapon;
            this.baseAttack = baseAttack;
            this.yuhuaMultiplier = yuhuaMultiplier;
            this.routeStart = start;
            this.lastSafe = start;
            this.fallback = fallback;
            this.baseMayfly = baseMayfly;
            this.baseFlying = baseFlying;
            this.lockedHotbarSlot = lockedHotbarSlot;
        }
    }
}
