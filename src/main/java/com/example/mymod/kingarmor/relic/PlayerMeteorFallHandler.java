/*
 * Runs a scripted mounted ability on the server. tryStart checks the player, builds a temporary
 * horse at the player's position, ties the player to it and registers a Cast under the player's
 * UUID in ACTIVE_CASTS. At the end of each server tick, every cast's age advances by one and the
 * cast moves through phases set by the tick constants: an orbiting ride, a stomp, an aerial arc
 * ending in a spear throw, a recovery ride, an ascent, then a dive, impact and aftermath. While a
 * cast is active, the event handlers reduce the caster's incoming damage and cancel their
 * knockback, attacks and item use. Each path that ends a cast removes it from the map before
 * calling cleanup, and a flag makes cleanup run only once.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.ModDamageSources;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.networking.MeteorFallSoundPacket;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * All state is static and shared through ACTIVE_CASTS. Each loop that may end casts iterates over
 * a copy of the map, so removals during the loop do not disturb the iteration.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerMeteorFallHandler {
    /**
     * Stored as a boolean in the horse's persistent data, next to the other tags written in
     * tryStart.
     */
    private static final String TEMPORARY_MOUNT_KEY = "fantasyweapons:player_meteor_fall_mount";
    /**
     * Age thresholds, with age counted from 1 on the first tick after start: 1–79 opening orbit,
     * 80 stomp, 81–112 arc with the spear thrown at 112, 113–138 recovery, 139–185 ascent, 186–190
     * dive with impact at 190, and 191–240 aftermath. The cast ends after the tick at age 240
     * runs.
     */
    private static final int STOMP_TICK = 80;
    private static final int SPEAR_THROW_TICK = 112;
    private static final int FINAL_ASCENT_TICK = 139;
    private static final int DIVE_TICK = 186;
    private static final int IMPACT_TICK = 190;
    private static final int END_TICK = 240;
    /**
     * Compared in squared form against squared distance: 64 × 64 = 4096.
     */
    private static final double SOUND_RADIUS = 64.0;
    /**
     * One cast per player UUID. The presence of a key is what isActive and every event handler
     * test.
     */
    private static final Map<UUID, Cast> ACTIVE_CASTS = new HashMap<>();

    private PlayerMeteorFallHandler() {
    }

    /**
     * Refusal at any stage returns false. Before the spawn, only the detached horse object has
     * been touched. If tying the player fails, the spawned horse is discarded. The 500-tick
     * cooldown is set only after both spawning and tying succeed, and the cast is registered
     * before start, so isActive already holds while the opening effects play.
     */
    public static boolean tryStart(ServerPlayer player, ItemStack abyssalItem) {
        // The pattern test both rejects non-server levels and binds level for the rest of the
        // method. The other checks reject a second cast for the same player, an item still on
        // cooldown, and conflicts with the other mounted abilities.
        if (!(player.m_9236_() instanceof ServerLevel level) || ACTIVE_CASTS.containsKey(player.m_20148_())
                || player.m_36335_().m_41519_(abyssalItem.m_41720_()) || player.m_20159_()
                || IronCavalryHandler.isActive(player)
                || !MountedUltimateLock.isReady(player)) {
            return false;
        }
        Horse steed = EntityType.f_20457_.m_20615_(level);
        if (steed == null) {
            return false;
        }

        // The Cast anchor is this grounded point, not the raw ray result. With no ground within 64
        // blocks below the search ceiling, the cast is refused.
        Vec3 anchor = selectAnchor(player, level);
        Vec3 groundedStart = findGround(level, anchor, player.m_20186_());
        // hasMountedClearance moves the steed's box by an offset from the steed's own position.
        // This lets both spots be tested before the steed has been placed anywhere.
        if (groundedStart == null
                || !hasMountedClearance(level, steed, player.m_20182_())
                || !hasMountedClearance(level, steed, groundedStart)) {
            return false;
        }

        // All setup happens before the spawn, so the horse enters the world already tagged with
        // its owner's UUID and TEMPORARY_MOUNT_KEY.
        steed.m_28464_(Variant.BLACK);
        steed.m_30651_(true);
        steed.m_30586_(player.m_20148_());
        steed.m_146762_(0);
        steed.m_21557_(true);
        steed.m_20331_(true);
        steed.m_20225_(true);
        steed.m_21530_();
        steed.m_8061_(EquipmentSlot.CHEST, new ItemStack(net.minecraft.world.item.Items.f_42652_));
        steed.getPersistentData().m_128379_("NoDrops", true);
        steed.getPersistentData().m_128379_(TEMPORARY_MOUNT_KEY, true);
        steed.getPersistentData().m_128379_("IsKingGuard", true);
        steed.getPersistentData().m_128362_("OwnerUUID", player.m_20148_());
        // The horse is placed at the player's feet with the player's yaw and zero pitch.
        steed.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0.0F);
        if (!level.m_7967_(steed)) {
            return false;
        }

        // If tying fails, the horse is discarded so no unowned horse is left in the world.
        player.m_5810_();
        if (!player.m_7998_(steed, true)) {
            steed.m_146870_();
            return false;
        }
        player.m_36335_().m_41524_(abyssalItem.m_41720_(), 500);

        // The cast is built with its start position as the anchor. Its openingAngle is measured
        // from this point.
        Cast cast = new Cast(level, player, steed, groundedStart, abyssalItem.m_41720_());
        ACTIVE_CASTS.put(player.m_20148_(), cast);
        cast.start();
        return true;
    }

    public static boolean isActive(ServerPlayer player) {
        return ACTIVE_CASTS.containsKey(player.m_20148_());
    }

    /**
     * A cast is cancelled when its horse or its player is inside the area in the same level. The
     * identity check skips entries that were removed or replaced after the copy was taken.
     * remove(key, value) succeeds only once for a mapping, so each cast is cleaned up only once
     * here.
     */
    public static void cancelInArea(ServerLevel level, AABB area) {
        for (var entry : List.copyOf(ACTIVE_CASTS.entrySet())) {
            UUID casterId = entry.getKey();
            Cast cast = entry.getValue();
            if (ACTIVE_CASTS.get(casterId) == cast
                    && cast.level == level
                    && (area.m_82390_(cast.horse.m_20182_()) || area.m_82390_(cast.player.m_20182_()))
                    && ACTIVE_CASTS.remove(casterId, cast)) {
                cast.cleanup(false);
            }
        }
    }

    /**
     * Only the END phase advances casts, so each cast ages exactly one step per server tick. A
     * cast whose tick returns false is removed and then cleaned up.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE_CASTS.isEmpty()) {
            return;
        }
        for (var entry : List.copyOf(ACTIVE_CASTS.entrySet())) {
            UUID casterId = entry.getKey();
            Cast cast = entry.getValue();
            if (ACTIVE_CASTS.get(casterId) == cast && !cast.tick() && ACTIVE_CASTS.remove(casterId, cast)) {
                cast.cleanup(false);
            }
        }
    }

    /**
     * Non-exempt damage to an active caster is cut to 30%, so a 10-point hit becomes 3. True
     * damage and the OCHOKOCHI_TOLL source pass through unchanged.
     */
    @SubscribeEvent
    public static void onDamage(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && isActive(player)
                && !TrueDamageService.isTrueDamage(event.getSource())
                && !event.getSource().m_276093_(ModDamageSources.OCHOKOCHI_TOLL)) {
            event.setAmount(event.getAmount() * 0.30F);
        }
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        stop(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        stop(event.getEntity().m_20148_());
    }

    /**
     * Only player deaths matter here. Other living entities dying during a cast leave it running.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Stopping cleanup skips sound packets, particles and cooldown/lock changes.
        List<Cast> casts = List.copyOf(ACTIVE_CASTS.values());
        // The map is emptied before teardown, so isActive is already false while each cast cleans
        // up.
        ACTIVE_CASTS.clear();
        casts.forEach(cast -> cast.cleanup(true));
    }

    /**
     * When no cast exists, remove returns null and nothing happens.
     */
    private static void stop(UUID casterId) {
        Cast cast = ACTIVE_CASTS.remove(casterId);
        if (cast != null) {
            cast.cleanup(false);
        }
    }

    /**
     * Picks the anchor in priority order. First is the position of the first harmable living
     * entity along a 48-block look ray, searched inside the player's box grown along the look
     * vector and padded by 2. Next is the block hit point on that ray. Last is a point 14 blocks
     * ahead of the feet, measured horizontally. For example, a player facing +X with nothing in
     * range gets an anchor at (x+14, y, z).
     */
    private static Vec3 selectAnchor(ServerPlayer player, ServerLevel level) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(48.0));
        EntityHitResult entityHit = ProjectileUtil.m_37304_(level, player, eye, end,
                player.m_20191_().m_82369_(player.m_20154_().m_82490_(48.0)).m_82400_(2.0),
                entity -> entity instanceof LivingEntity && OldKingdomCombat.canHarm(player, (LivingEntity) entity));
        if (entityHit != null) {
            return entityHit.m_82443_().m_20182_();
        }
        BlockHitResult blockHit = level.m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
            return blockHit.m_82450_();
        }

        Vec3 horizontalLook = player.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_()
                .m_82490_(14.0);
        return player.m_20182_().m_82549_(horizontalLook);
    }

    /**
     * Casts a vertical ray at the point's X/Z from 12 blocks above the higher of its Y and
     * fallbackY, down at most 64 blocks. For example, a point at Y 70.4 with fallback 64 gives
     * ceiling 82 and floor 18. The first collider surface hit is returned, which can be a roof
     * above the point, raised 0.08. It returns null when the column has nothing in that span.
     */
    private static Vec3 findGround(ServerLevel level, Vec3 around, double fallbackY) {
        int ceiling = Mth.m_14107_(Math.max(around.f_82480_, fallbackY)) + 12;
        // The clamp keeps both ray ends within the bounds reported by m_141937_ and m_151558_,
        // with a margin of 2 at the ceiling.
        ceiling = Mth.m_14045_(ceiling, level.m_141937_() + 2, level.m_151558_() - 2);
        int floor = Math.max(level.m_141937_(), ceiling - 64);
        BlockHitResult hit = level.m_45547_(new ClipContext(
                new Vec3(around.f_82479_, ceiling, around.f_82481_),
                new Vec3(around.f_82479_, floor, around.f_82481_),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                null));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }
        return hit.m_82450_().m_82520_(0.0, 0.08, 0.0);
    }

    /**
     * The horse's box is shifted to the candidate position and grown 2.2 upward to leave room
     * above it. The level check then runs with the horse passed as the entity.
     */
    private static boolean hasMountedClearance(ServerLevel level, Horse horse, Vec3 position) {
        AABB candidate = horse.m_20191_()
                .m_82386_(
                        position.f_82479_ - horse.m_20185_(),
                        position.f_82480_ - horse.m_20186_(),
                        position.f_82481_ - horse.m_20189_())
                .m_82363_(0.0, 2.2, 0.0);
        return level.m_45756_(horse, candidate);
    }

    /**
     * Holds one cast's timeline. age drives the phase choice. Path points are fixed at phase
     * boundaries: the first arc at the stomp, the impact point at the spear throw, and the final
     * path at age 139. cleaned makes teardown idempotent.
     */
    private static final class Cast {
        private final ServerLevel level;
        private final ServerPlayer player;
        private final Horse horse;
        private final Item abilityItem;
        /**
         * Sent in both the start and stop sound packets, so clients can pair a stop with its
         * start.
         */
        private final UUID castId = UUID.randomUUID();
        /**
         * Listeners are recorded at start so the stop packet reaches the same players, even if
         * they have since moved out of range.
         */
        private final Set<UUID> soundListeners = new HashSet<>();
        private final Vec3 anchor;
        private final double openingAngle;

        private Vec3 firstArcStart;
        private Vec3 firstArcEnd;
        private Vec3 finalStart;
        private Vec3 finalApex;
        private Vec3 impactPoint;
        private ThrownTrident spear;
        private int age;
        private boolean cleaned;

        private Cast(ServerLevel level, ServerPlayer player, Horse horse, Vec3 anchor, Item abilityItem) {
            this.level = level;
            this.player = player;
            this.horse = horse;
            this.anchor = anchor;
            this.abilityItem = abilityItem;
            // Gives the player's bearing around the anchor in the XZ plane, which starts the orbit
            // where the horse stands. A player 5 blocks toward +X gives 0 radians; 5 blocks toward
            // +Z gives π/2.
            this.openingAngle = Math.atan2(
                    player.m_20189_() - anchor.f_82481_,
                    player.m_20185_() - anchor.f_82479_);
        }

        private void start() {
            playSound(true);
            ring(horse.m_20182_(), 1.5, ParticleTypes.f_123744_, 20);
            level.m_8767_(ParticleTypes.f_123777_,
                    horse.m_20185_(), horse.m_20186_() + 0.2, horse.m_20189_(),
                    24, 0.9, 0.3, 0.9, 0.03);
        }

        /**
         * The short-circuit means age is incremented only when the player and horse checks pass
         * and the level is unchanged. The cast ends on the tick where age would pass END_TICK.
         */
        private boolean tick() {
            if (!player.m_6084_() || player.m_213877_() || horse.m_213877_()
                    || player.m_9236_() != level || ++age > END_TICK) {
                return false;
            }
            // If the player has become detached, tying is retried once per tick. A failure ends
            // the cast.
            if (player.m_20202_() != horse && !player.m_7998_(horse, true)) {
                return false;
            }

            // Velocities are zeroed every tick, so movement comes only from the explicit placement
            // done by each phase.
            player.m_20256_(Vec3.f_82478_);
            horse.m_20256_(Vec3.f_82478_);

            if (age < STOMP_TICK) {
                tickOpeningRide();
            } else if (age == STOMP_TICK) {
                performStomp();
            } else if (age <= SPEAR_THROW_TICK) {
                tickFirstArc();
            } else if (age < FINAL_ASCENT_TICK) {
                tickRecoveryRide();
            } else if (age < DIVE_TICK) {
                tickFinalAscent();
            } else if (age <= IMPACT_TICK) {
                tickDive();
            } else {
                tickAftermath();
            }
            // The last phase still runs at age 240 before false ends the cast.
            return age < END_TICK;
        }

        /**
         * Over ages 1–79, the angle sweeps 1.18π from openingAngle. The radius comes from m_14139_
         * over progress, between max(4, the current horizontal distance) and 6.2. Because the
         * distance is re-measured each tick, the start value follows the horse. At age 40,
         * progress is 0.5 and the angle is openingAngle + 0.59π. The per-tick step rises from 0.12
         * to 0.22 at age 50.
         */
        private void tickOpeningRide() {
            double progress = age / (double) STOMP_TICK;
            double radius = Mth.m_14139_(progress,
                    Math.max(4.0, horizontalDistance(horse.m_20182_(), anchor)), 6.2);
            double angle = openingAngle + progress * Math.PI * 1.18;
            Vec3 orbit = new Vec3(
                    anchor.f_82479_ + Math.cos(angle) * radius,
                    anchor.f_82480_,
                    anchor.f_82481_ + Math.sin(angle) * radius);
            moveTowardGround(orbit, age < 50 ? 0.12 : 0.22);
            if (age >= 50) {
                horse.m_30665_(true);
                if (age % 4 == 0) {
                    level.m_8767_(ParticleTypes.f_123744_,
                            horse.m_20185_(), horse.m_20186_() + 0.2, horse.m_20189_(),
                            5, 0.35, 0.10, 0.35, 0.015);
                }
            }
        }

        /**
         * Runs once at age 80. It deals 2 plus 2 damage within 7.5 blocks with a knockback of
         * 1.15. It then fixes the arc end: the flattened direction from the stomp spot to the
         * anchor is turned by 1.5707964 radians and placed 3.8 blocks from the anchor. If the
         * horse stands exactly on the anchor, horizontal returns zero and the arc ends on the
         * anchor.
         */
        private void performStomp() {
            horse.m_30665_(false);
            damageArea(horse.m_20182_(), 7.5, 2.0F, 2.0F, 1.15);
            ring(horse.m_20182_(), 3.0, ParticleTypes.f_123744_, 30);
            ring(horse.m_20182_(), 7.2, ParticleTypes.f_123797_, 54);
            level.m_8767_(ParticleTypes.f_123812_,
                    horse.m_20185_(), horse.m_20186_() + 0.3, horse.m_20189_(),
                    1, 0.0, 0.0, 0.0, 0.0);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 1.2F, 0.72F);

            firstArcStart = horse.m_20182_();
            Vec3 away = horizontal(anchor.m_82546_(firstArcStart)).m_82524_(1.5707964F);
            firstArcEnd = anchor.m_82549_(away.m_82490_(3.8));
        }

        /**
         * Progress runs from 1/32 at age 81 to 1 at age 112. The height is sin(progress·π)·6.4, so
         * it peaks at 6.4 at age 96 and is back near 0 at age 112. A blocked move is ignored, and
         * the horse simply holds its place that tick.
         */
        private void tickFirstArc() {
            double progress = (age - STOMP_TICK) / (double) (SPEAR_THROW_TICK - STOMP_TICK);
            Vec3 base = firstArcStart.m_165921_(firstArcEnd, progress);
            double height = Math.sin(progress * Math.PI) * 6.4;
            moveAerial(base.m_82520_(0.0, height, 0.0));
            aerialTrail(progress);

            // The throw tick also fixes impactPoint, which pullToSpear needs at age 132. It also
            // deals a 5 plus 2 hit within 4.8 blocks of the anchor.
            if (age == SPEAR_THROW_TICK) {
                throwSpear();
                impactPoint = anchor;
                damageArea(anchor, 4.8, 5.0F, 2.0F, 0.65);
                level.m_8767_(ParticleTypes.f_123812_,
                        anchor.f_82479_, anchor.f_82480_ + 0.3, anchor.f_82481_,
                        1, 0.0, 0.0, 0.0, 0.0);
                level.m_5594_(null, BlockPos.m_274446_(anchor), SoundEvents.f_11913_,
                        SoundSource.PLAYERS, 1.25F, 0.82F);
            }
        }

        /**
         * The orbit continues from where the opening sweep ended, at openingAngle + 1.18π, and
         * adds up to 0.85 radians over 26 ticks at a fixed 6.5-block radius. pushAside clears
         * harmable entities from the horse's path every tick.
         */
        private void tickRecoveryRide() {
            horse.m_20242_(false);
            double progress = (age - SPEAR_THROW_TICK) / (double) (FINAL_ASCENT_TICK - SPEAR_THROW_TICK);
            double angle = openingAngle + Math.PI * 1.18 + progress * 0.85;
            Vec3 orbit = new Vec3(
                    anchor.f_82479_ + Math.cos(angle) * 6.5,
                    anchor.f_82480_,
                    anchor.f_82481_ + Math.sin(angle) * 6.5);
            moveTowardGround(orbit, 0.24);
            pushAside();
            // This fires once, at age 132.
            if (age == FINAL_ASCENT_TICK - 7) {
                pullToSpear();
            }
        }

        private void tickFinalAscent() {
            // The path is fixed once, at age 139. The apex lies 11.5 blocks out and 13 up from the
            // anchor, in a direction turned a fixed angle from the horse's side of the anchor. A
            // random sign picks which way it turns.
            if (age == FINAL_ASCENT_TICK) {
                finalStart = horse.m_20182_();
                Vec3 away = horizontal(finalStart.m_82546_(anchor));
                // When the horse sits on the anchor, horizontal gives zero, so +X is used to keep
                // the apex off the anchor itself.
                if (away.m_82556_() < 1.0E-2) {
                    away = new Vec3(1.0, 0.0, 0.0);
                }
                double sideSpin = player.m_217043_().m_188499_() ? 1.0 : -1.0;
                Vec3 drift = away.m_82524_((float) (1.1938052083641213 * sideSpin));
                finalApex = anchor.m_82549_(drift.m_82490_(11.5)).m_82520_(0.0, 13.0, 0.0);
            }

            double ascentTicks = DIVE_TICK - FINAL_ASCENT_TICK;
            double progress = (age - FINAL_ASCENT_TICK) / ascentTicks;
            // Ease-out: at progress 0.5, eased is 1 − 0.5^1.65 ≈ 0.68. The last ascent tick, age
            // 185 with progress 46/47, already reaches about 0.998 of the way.
            double eased = 1.0 - Math.pow(1.0 - progress, 1.65);
            moveAerial(finalStart.m_165921_(finalApex, eased));
            aerialTrail(progress);
        }

        /**
         * Progress takes the values 0, 0.25, 0.5, 0.75 and 1 over ages 186–190. Squaring gives 0,
         * 0.0625, 0.25, 0.5625 and 1, so the drop speeds up and reaches the anchor exactly at
         * impact.
         */
        private void tickDive() {
            double progress = (age - DIVE_TICK) / (double) (IMPACT_TICK - DIVE_TICK);
            double accelerated = progress * progress;
            moveAerial(finalApex.m_165921_(anchor, accelerated));
            level.m_8767_(ParticleTypes.f_123744_,
                    horse.m_20185_(), horse.m_20186_() + 0.4, horse.m_20189_(),
                    22, 0.7, 0.5, 0.7, 0.06);

            if (age == IMPACT_TICK) {
                performFinalImpact();
            }
        }

        /**
         * At age 191, one more move to the anchor covers a dive step that was blocked. At age 230,
         * m_8127_ is called if the player is still on the horse, ten ticks before the cast ends.
         */
        private void tickAftermath() {
            horse.m_20242_(false);
            if (age == IMPACT_TICK + 1) {
                moveAerial(anchor);
            }
            if (age == END_TICK - 10 && player.m_20202_() == horse) {
                player.m_8127_();
            }
        }

        /**
         * The spear starts 2.2 above the player's eye and is aimed 0.2 above the anchor.
         * 57.2957763671875 converts the atan2 radians to degrees. The velocity is a quarter of the
         * full offset, so speed grows with distance: 20 blocks away gives 5 blocks per tick.
         */
        private void throwSpear() {
            Vec3 eye = player.m_146892_().m_82520_(0.0, 2.2, 0.0);
            Vec3 towardMeteor = anchor.m_82520_(0.0, 0.2, 0.0).m_82546_(eye);
            spear = new ThrownTrident(level, player, new ItemStack(Items.f_42713_));
            double horizontal = Math.sqrt(towardMeteor.f_82479_ * towardMeteor.f_82479_
                    + towardMeteor.f_82481_ * towardMeteor.f_82481_);
            float yaw = (float) (Mth.m_14136_(towardMeteor.f_82479_, towardMeteor.f_82481_) * 57.2957763671875);
            float pitch = (float) (Mth.m_14136_(towardMeteor.f_82480_, horizontal) * 57.2957763671875);
            spear.m_7678_(eye.f_82479_, eye.f_82480_, eye.f_82481_, yaw, pitch);
            spear.m_36790_(true);
            spear.m_20242_(true);
            spear.m_20331_(true);
            spear.m_20256_(towardMeteor.m_82490_(0.25));
            level.m_7967_(spear);
        }

        /**
         * The guard matters only if the cast reached this tick without throwing. It covers a
         * 12-wide, 6-high half-extent box. Each target takes 2 damage and a horizontal pull toward
         * the impact point of 0.75 + 0.075 × distance, capped at 1.6. At 8 blocks the pull is
         * 1.35. Targets within 0.2 blocks get no pull.
         */
        private void pullToSpear() {
            if (impactPoint == null) {
                return;
            }
            ring(impactPoint, 11.5, ParticleTypes.f_123744_, 52);
            AABB area = new AABB(impactPoint, impactPoint).m_82377_(12.0, 6.0, 12.0);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    entity -> OldKingdomCombat.canHarm(player, entity))) {
                target.f_19802_ = 0;
                target.m_6469_(player.m_269291_().m_269075_(player), 2.0F);
                Vec3 pull = impactPoint.m_82546_(target.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (pull.m_82556_() > 0.04) {
                    double strength = Math.min(1.6, 0.75 + Math.sqrt(pull.m_82556_()) * 0.075);
                    Vec3 velocity = pull.m_82541_().m_82490_(strength);
                    target.m_5997_(velocity.f_82479_, 0.22, velocity.f_82481_);
                }
            }
        }

        /**
         * A knockback of 0 still runs damageArea's push, but the horizontal part is scaled to
         * zero, so off-center targets get only the 0.28 lift. repelAfterFinalImpact then supplies
         * the real launch, within the same 7-block radius.
         */
        private void performFinalImpact() {
            if (spear != null && !spear.m_213877_()) {
                spear.m_146870_();
            }
            damageArea(anchor, 7.0, 8.0F, 4.0F, 0.0);
            repelAfterFinalImpact(anchor, 7.0);
            ring(anchor, 3.0, ParticleTypes.f_123744_, 34);
            ring(anchor, 6.0, ParticleTypes.f_123797_, 48);
            level.m_8767_(ParticleTypes.f_123812_,
                    anchor.f_82479_, anchor.f_82480_ + 0.4, anchor.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
            level.m_8767_(ParticleTypes.f_123756_,
                    anchor.f_82479_, anchor.f_82480_ + 0.2, anchor.f_82481_,
                    38, 2.6, 0.35, 2.6, 0.05);
            level.m_5594_(null, BlockPos.m_274446_(anchor), SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 1.45F, 0.58F);
        }

        /** Launches targets within the radius outward and upward, harder the closer they are. */
        private void repelAfterFinalImpact(Vec3 center, double radius) {
            // The box reaches the corners beyond the circle and 5.25 blocks vertically. The
            // distance check below trims it to a horizontal disc.
            AABB area = new AABB(center, center).m_82377_(radius, radius * 0.75, radius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    entity -> OldKingdomCombat.canHarm(player, entity))) {
                Vec3 offset = target.m_20182_().m_82546_(center).m_82542_(1.0, 0.0, 1.0);
                double horizontalDistance = Math.sqrt(offset.m_82556_());
                if (horizontalDistance > radius) {
                    continue;
                }

                if (offset.m_82556_() < 1.0E-2) {
                    // Targets at the center get a direction spread by their entity id.
                    double angle = target.m_19879_() * 2.399963229728653;
                    offset = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
                } else {
                    offset = offset.m_82541_();
                }
                // Proximity is 1 at the center and 0 at the edge. A target 3.5 of 7 blocks out has
                // proximity 0.5, which gives a horizontal speed of 2.9 and a vertical speed of
                // 0.86.
                double proximity = 1.0 - Mth.m_14008_(horizontalDistance / radius, 0.0, 1.0);
                double horizontalSpeed = Mth.m_14139_(proximity, 2.2, 3.6);
                target.m_5997_(offset.f_82479_ * horizontalSpeed,
                        0.72 + proximity * 0.28,
                        offset.f_82481_ * horizontalSpeed);
                target.f_19864_ = true;
            }
        }

        /**
         * The box's half-height is 0.65 × radius. f_19802_ is reset before each hit, including
         * between the two hits on the same target. Zero amounts skip their hit. The horizontal
         * push is scaled to knockback with a fixed 0.28 lift, and is skipped for targets within
         * 0.1 blocks of the center.
         */
        private void damageArea(Vec3 center, double radius, float physical, float magic, double knockback) {
            AABB area = new AABB(center, center).m_82377_(radius, radius * 0.65, radius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    entity -> OldKingdomCombat.canHarm(player, entity))) {
                target.f_19802_ = 0;
                if (physical > 0.0F) {
                    target.m_6469_(player.m_269291_().m_269075_(player), physical);
                }
                target.f_19802_ = 0;
                if (magic > 0.0F) {
                    target.m_6469_(player.m_269291_().m_269425_(), magic);
                }
                Vec3 push = target.m_20182_().m_82546_(center).m_82542_(1.0, 0.0, 1.0);
                if (push.m_82556_() > 0.01) {
                    push = push.m_82541_().m_82490_(knockback);
                    target.m_5997_(push.f_82479_, 0.28, push.f_82481_);
                }
            }
        }

        /**
         * Nudges harmable entities touching the horse's padded box outward by 0.45 horizontally
         * and 0.08 up.
         */
        private void pushAside() {
            for (LivingEntity target : level.m_6443_(LivingEntity.class,
                    horse.m_20191_().m_82377_(1.0, 0.4, 1.0),
                    entity -> OldKingdomCombat.canHarm(player, entity))) {
                Vec3 away = target.m_20182_().m_82546_(horse.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (away.m_82556_() > 0.01) {
                    away = away.m_82541_().m_82490_(0.45);
                    target.m_5997_(away.f_82479_, 0.08, away.f_82481_);
                }
            }
        }

        /**
         * Grounds the desired point, using the horse's Y as the fallback. If no ground is found,
         * the horse stays put. The step toward the ground point is capped at speed. If the direct
         * move is blocked, the same X/Z at the horse's current Y is tried raised by 0.5, 1.0, 1.5
         * and 2.0, and the first clear one wins. m_20242_(false) afterwards undoes the true that
         * moveAerial sets.
         */
        private void moveTowardGround(Vec3 desired, double speed) {
            Vec3 grounded = findGround(level, desired, horse.m_20186_());
            if (grounded == null) {
                horse.m_20242_(false);
                return;
            }
            Vec3 step = grounded.m_82546_(horse.m_20182_());
            if (step.m_82553_() > speed) {
                step = step.m_82541_().m_82490_(speed);
            }
            Vec3 target = horse.m_20182_().m_82549_(step);
            if (!moveAerial(target)) {
                Vec3 lowered = new Vec3(target.f_82479_, horse.m_20186_(), target.f_82481_);
                for (double rise = 0.5; rise <= 2.0; rise += 0.5) {
                    if (moveAerial(lowered.m_82520_(0.0, rise, 0.0))) {
                        break;
                    }
                }
            }
            horse.m_20242_(false);
            if (age % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123744_,
                        horse.m_20185_(), horse.m_20186_() + 0.12, horse.m_20189_(),
                        3, 0.30, 0.08, 0.30, 0.01);
            }
        }

        /**
         * Sweeps the horse's box along the straight path in samples at most 0.30 blocks apart. A
         * 1-block move checks ceil(3.33) = 4 samples, and a zero move checks 1. Any collision
         * returns false with the horse untouched. The turn runs before the placement, so the
         * placement keeps the newly turned yaw.
         */
        private boolean moveAerial(Vec3 target) {
            Vec3 start = horse.m_20182_();
            double distance = start.m_82554_(target);
            int steps = Math.max(1, Mth.m_14165_(distance / 0.30));
            for (int step = 1; step <= steps; step++) {
                Vec3 point = start.m_165921_(target, step / (double) steps);
                AABB box = horse.m_20191_().m_82386_(
                        point.f_82479_ - horse.m_20185_(),
                        point.f_82480_ - horse.m_20186_(),
                        point.f_82481_ - horse.m_20189_());
                if (!level.m_45756_(horse, box)) {
                    return false;
                }
            }
            horse.f_19794_ = false;
            horse.m_20242_(true);
            horse.m_20256_(Vec3.f_82478_);
            orientHorseToMovement(target.m_82546_(start));
            horse.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, horse.m_146908_(), 0.0F);
            horse.f_19864_ = true;
            return true;
        }

        /**
         * Progress from 0.38 to 0.62 counts as the apex, which uses 6 particles instead of 11.
         */
        private void aerialTrail(double progress) {
            boolean apex = Math.abs(progress - 0.5) < 0.12;
            level.m_8767_(ParticleTypes.f_123744_,
                    horse.m_20185_(), horse.m_20186_() + 0.35, horse.m_20189_(),
                    apex ? 6 : 11, 0.55, 0.35, 0.55, 0.025);
            level.m_8767_(ParticleTypes.f_123777_,
                    horse.m_20185_(), horse.m_20186_() + 0.2, horse.m_20189_(),
                    3, 0.35, 0.20, 0.35, 0.015);
        }

        /**
         * Moves with a horizontal length below about 0.03 leave the facing unchanged. The target
         * yaw is atan2(z, x) in degrees minus 90. Body and head are stepped toward it through
         * m_14148_ with limits of 12 and 8.
         */
        private void orientHorseToMovement(Vec3 movement) {
            Vec3 horizontal = movement.m_82542_(1.0, 0.0, 1.0);
            if (horizontal.m_82556_() < 1.0E-3) {
                return;
            }
            float targetYaw = (float) (Mth.m_14136_(horizontal.f_82481_, horizontal.f_82479_) * 57.2957763671875) - 90.0F;
            horse.m_146922_(Mth.m_14148_(horse.m_146908_(), targetYaw, 12.0F));
            horse.f_20883_ = horse.m_146908_();
            horse.m_5616_(Mth.m_14148_(horse.m_6080_(), horse.m_146908_(), 8.0F));
        }

        /**
         * The start packet goes to every player in the level within 64 blocks, who are then
         * recorded. The stop packet goes only to recorded listeners whose UUID still resolves
         * through the server's player list. Clearing the set afterwards means a repeated stop
         * sends nothing. With no server, nothing is sent and the set is kept.
         */
        private void playSound(boolean playing) {
            MeteorFallSoundPacket packet = new MeteorFallSoundPacket(
                    castId, player.m_19879_(), playing,
                    player.m_20185_(), player.m_20186_(), player.m_20189_());
            if (playing) {
                for (ServerPlayer nearby : level.m_6907_()) {
                    if (nearby.m_20280_(player) <= SOUND_RADIUS * SOUND_RADIUS) {
                        ModMessages.sendToPlayer(packet, nearby);
                        soundListeners.add(nearby.m_20148_());
                    }
                }
            } else if (level.m_7654_() != null) {
                for (UUID listenerId : new ArrayList<>(soundListeners)) {
                    ServerPlayer listener = level.m_7654_().m_6846_().m_11259_(listenerId);
                    if (listener != null) {
                        ModMessages.sendToPlayer(packet, listener);
                    }
                }
                soundListeners.clear();
            }
        }

        /**
         * The points are evenly spaced: 20 points sit 18 degrees apart. All sit 0.12 above the
         * center.
         */
        private void ring(Vec3 center, double radius, SimpleParticleType particle, int points) {
            for (int i = 0; i < points; i++) {
                double angle = Math.PI * 2.0 * i / points;
                level.m_8767_(particle,
                        center.f_82479_ + Math.cos(angle) * radius,
                        center.f_82480_ + 0.12,
                        center.f_82481_ + Math.sin(angle) * radius,
                        1, 0.0, 0.015, 0.0, 0.0);
            }
        }

        /**
         * The cooldown call on abilityItem is made only for casts that end before the stomp at age
         * 80, and only while the player is alive and in the cast's level. Casts that reached the
         * stomp are reported to MountedUltimateLock instead. The spear and horse are removed in
         * both modes.
         */
        private void cleanup(boolean serverStopping) {
            if (cleaned) {
                return;
            }
            cleaned = true;
            if (serverStopping) {
                soundListeners.clear();
            } else {
                playSound(false);
            }
            if (spear != null && !spear.m_213877_()) {
                spear.m_146870_();
            }
            if (!player.m_213877_()) {
                if (player.m_20202_() == horse) {
                    player.m_8127_();
                }
                player.m_20256_(Vec3.f_82478_);
                player.f_19864_ = true;
                if (!serverStopping && age < STOMP_TICK && player.m_6084_() && player.m_9236_() == level) {
                    player.m_36335_().m_41527_(abilityItem);
                }
                if (!serverStopping && age >= STOMP_TICK) {
                    MountedUltimateLock.markFinished(player);
                }
            }
            if (!horse.m_213877_()) {
                if (!serverStopping) {
                    level.m_8767_(ParticleTypes.f_123759_,
                            horse.m_20185_(), horse.m_20186_() + 0.6, horse.m_20189_(),
                            18, 0.7, 0.6, 0.7, 0.04);
                }
                horse.m_146870_();
            }
        }
    }

    /**
     * Vectors shorter than about 0.0316 flatten to zero rather than being normalized. Callers that
     * need a direction must handle that zero.
     */
    private static Vec3 horizontal(Vec3 vector) {
        Vec3 flattened = new Vec3(vector.f_82479_, 0.0, vector.f_82481_);
        return flattened.m_82556_() < 1.0E-3 ? Vec3.f_82478_ : flattened.m_82541_();
    }

    /**
     * The Y difference is ignored, so a horse high above the anchor can still measure 0.
     */
    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double dx = first.f_82479_ - second.f_82479_;
        double dz = first.f_82481_ - second.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

}
