/*
 * Runs a scripted mounted ultimate for a legion commander skeleton. tryStart checks eligibility
 * and terrain, spawns a temporary horse, seats the commander on it and records a MeteorCast in
 * ACTIVE_CASTS under the commander's UUID. At each server tick end, onServerTick moves every
 * recorded cast through its Phase sequence: summon, approach, stomp, a leaping arc with a thrown
 * spear, a recovery ride, the final arc, a dive and an aftermath. It drops a cast once tick
 * returns false. cancelInArea, cancelOwnedBy and onServerStopping also take casts out of the same
 * map, and each of these paths runs MeteorCast.cleanup, which restores the commander and discards
 * the horse and spear. tryStart refuses while the commander's BlazingSunLeapHandler or
 * IronCavalryHandler skill is active, or while the shared ultimate cooldown or mount lock is not
 * ready.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.kingarmor.GuardVoiceHandler;
import com.example.mymod.kingarmor.ai.EliteGuardAiHandler;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.LegionThreatManager;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;
import com.example.mymod.networking.MeteorFallSoundPacket;
import com.example.mymod.networking.ModMessages;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MeteorFallHandler {

    /**
     * Boolean tag written into the spawned horse's persistent data, next to the NoDrops,
     * IsKingGuard and OwnerUUID entries.
     */
    private static final String TEMPORARY_MOUNT_KEY = "fantasyweapons:meteor_fall_mount";

    /**
     * Cast timeline in castTick units, on an unobstructed run. The spear is equipped and the horse
     * halts at 50, and the stomp lands at 80. The first arc runs to 120 and the recovery ride ends
     * at 139. The final arc covers 47 ticks, ending at 186, and the dive takes 4 more, so the
     * impact comes at 190. The commander is dismounted at 230 and the cast ends at 240.
     */
    private static final int SPEAR_READY_CAST_TICK = 50;
    private static final int STOMP_CAST_TICK = 80;
    private static final int FINAL_ARC_PREPARE_TICK = 139;
    private static final int FINAL_ARC_TICKS = 47;
    private static final int METEOR_DIVE_TICKS = 4;
    private static final int CAST_END_TICK = 240;

    /**
     * Players within this distance of the commander when the cast starts get the start sound
     * packet. They are also remembered as the only receivers of the stop packet. The check
     * compares squared distances, so 64 becomes 4096.
     */
    private static final double SOUND_TRACKING_RADIUS = 64.0;
    /**
     * Largest gap between collision probes in isMovementPathClear; a 1.0-block move is split into
     * ceil(1.0 / 0.3) = 4 probes.
     */
    private static final double MOVEMENT_SAMPLE_DISTANCE = 0.3;
    /**
     * Extra height added above the horse's box to leave room for the seated commander.
     * hasSkillClearance adds a further 2.0 blocks, so at cast start the space must be clear 3.35
     * blocks above the horse's box.
     */
    private static final double RIDER_HEADROOM = 1.35;

    /**
     * Casts in progress, keyed by commander UUID. There is at most one per commander, because
     * tryStart refuses when the key is present. Every path that takes a cast out of this map also
     * runs that cast's cleanup.
     */
    private static final Map<UUID, MeteorCast> ACTIVE_CASTS = new HashMap<>();

    private MeteorFallHandler() {
    }

    public static boolean isActive(Skeleton commander) {
        return ACTIVE_CASTS.containsKey(commander.m_20148_());
    }

    /**
     * Same gate as the state checks in tryStart, minus the level, rank, legion type and target
     * tests. A true result therefore does not guarantee that tryStart will start a cast.
     */
    public static boolean isReadyForLegion(Skeleton commander) {
        return !ACTIVE_CASTS.containsKey(commander.m_20148_())
                && !BlazingSunLeapHandler.isActive(commander)
                && !IronCavalryHandler.isActive(commander)
                && LegionCommanderUltimateCooldown.isReady(commander)
                && MountedUltimateLock.isReady(commander);
    }

    /**
     * Cancels each cast in the given level whose horse or commander position lies inside area. The
     * loop walks a snapshot of the entries because the map is changed inside it. The identity
     * check skips an entry that was replaced or removed after the snapshot, and remove(key, cast)
     * lets cleanup run only when this call did the removal.
     */
    public static void cancelInArea(ServerLevel level, AABB area) {
        for (Map.Entry<UUID, MeteorCast> entry : List.copyOf(ACTIVE_CASTS.entrySet())) {
            final UUID commanderId = entry.getKey();
            final MeteorCast cast = entry.getValue();
            if (ACTIVE_CASTS.get(commanderId) != cast) {
                continue;
            }
            if (cast.level != level
                    || (!area.m_82390_(cast.horse.m_20182_()) && !area.m_82390_(cast.commander.m_20182_()))) {
                continue;
            }
            if (ACTIVE_CASTS.remove(commanderId, cast)) {
                cast.cleanup(false);
            }
        }
    }

    /**
     * Cancels the casts whose commander's persistent data holds an OwnerUUID equal to ownerId;
     * commanders without that key keep running. Uses the same snapshot, identity check and
     * conditional remove as cancelInArea.
     */
    public static void cancelOwnedBy(UUID ownerId) {
        for (Map.Entry<UUID, MeteorCast> entry : List.copyOf(ACTIVE_CASTS.entrySet())) {
            final UUID commanderId = entry.getKey();
            final MeteorCast cast = entry.getValue();
            final var commanderData = cast.commander.getPersistentData();
            if (ACTIVE_CASTS.get(commanderId) != cast
                    || !commanderData.m_128403_("OwnerUUID")
                    || !ownerId.equals(commanderData.m_128342_("OwnerUUID"))) {
                continue;
            }
            if (ACTIVE_CASTS.remove(commanderId, cast)) {
                cast.cleanup(false);
            }
        }
    }

    /**
     * Returns true only after the horse is in the level, the commander is seated and the cast is
     * registered. The cheap state checks come first. The cooldown is claimed with tryBegin only
     * after both terrain checks pass, and it is handed back with rollback if the horse cannot be
     * added.
     */
    public static boolean tryStart(ServerPlayer owner, Skeleton commander) {
        if (!(commander.m_9236_() instanceof ServerLevel level)
                || ACTIVE_CASTS.containsKey(commander.m_20148_())
                || BlazingSunLeapHandler.isActive(commander)
                || IronCavalryHandler.isActive(commander)
                || !LegionManager.isHighRank(commander)
                || !"jinjun".equals(commander.getPersistentData().m_128461_("LegionType"))
                || !LegionCommanderUltimateCooldown.isReady(commander)
                || !MountedUltimateLock.isReady(commander)) {
            return false;
        }

        final LivingEntity target = findTarget(owner, commander);
        // A target must exist and at least one shouldUseMeteorFall condition must hold; otherwise
        // nothing is spawned and the commander is left untouched.
        if (target == null || !shouldUseMeteorFall(owner, commander, target)) {
            return false;
        }

        final Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) {
            return false;
        }

        // The commander's own leap is stopped and its motion zeroed before it is seated, so
        // earlier movement does not carry into the scripted ride.
        EliteGuardAiHandler.cancelLeap(commander);
        commander.m_21573_().m_26573_();
        commander.m_20256_(Vec3.f_82478_);

        // Configures the temporary horse and tags its persistent data with the owner's UUID and
        // the markers that other code reads. It takes the commander's position and yaw so the
        // commander can mount in place.
        horse.m_28464_(Variant.BLACK);
        horse.m_30651_(true);
        horse.m_30586_(owner.m_20148_());
        horse.m_146762_(0);
        horse.m_21557_(true);
        horse.m_20331_(true);
        horse.m_20225_(true);
        horse.m_21530_();
        horse.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42652_));
        horse.getPersistentData().m_128379_(TEMPORARY_MOUNT_KEY, true);
        horse.getPersistentData().m_128379_("NoDrops", true);
        horse.getPersistentData().m_128379_("IsKingGuard", true);
        horse.getPersistentData().m_128362_("OwnerUUID", owner.m_20148_());
        horse.m_7678_(commander.m_20185_(), commander.m_20186_(), commander.m_20189_(), commander.m_146908_(), 0.0F);

        // Both the horse's starting spot and the target's position need room for the horse, the
        // rider and two more blocks. This runs before the horse is added to the level, so a
        // refusal here leaves nothing spawned and no cooldown claimed.
        if (!hasSkillClearance(level, horse, horse.m_20182_())
                || !hasSkillClearance(level, horse, target.m_20182_())
                || !LegionCommanderUltimateCooldown.tryBegin(commander)) {
            return false;
        }

        if (!level.m_7967_(horse)) {
            LegionCommanderUltimateCooldown.rollback(commander);
            return false;
        }

        // Captured before the commander's flag is forced on, and restored from these values in
        // cleanup; reading them after the change would restore the cast's own setting.
        final boolean wasNoAi = commander.m_21525_();
        final boolean wasInvulnerable = commander.m_20147_();
        commander.m_21557_(true);
        commander.m_7998_(horse, true);

        final MeteorCast cast = new MeteorCast(level, commander, target, horse, wasNoAi, wasInvulnerable);
        // Registered only once every step above has succeeded, so cleanup only ever runs for a
        // fully built cast.
        ACTIVE_CASTS.put(commander.m_20148_(), cast);

        GuardVoiceHandler.playRandomAttackVoice(commander);
        cast.playSummonEffect();
        return true;
    }

    /**
     * Tests one spot. The block 0.05 above footPosition must pass the level's m_6425_ check. The
     * horse's box, moved so its base sits at footPosition and stretched up by 3.35 blocks, must
     * have no collisions with the horse as the querying entity. Example: a box 1.6 tall checked at
     * y = 64 must be clear from 64 up to 68.95.
     */
    private static boolean hasSkillClearance(ServerLevel level, Horse horse, Vec3 footPosition) {
        final BlockPos footPos = BlockPos.m_274446_(footPosition.m_82520_(0.0, 0.05, 0.0));
        if (!level.m_6425_(footPos).m_76178_()) {
            return false;
        }

        final AABB base = horse.m_20191_().m_82386_(
                footPosition.f_82479_ - horse.m_20185_(),
                footPosition.f_82480_ - horse.m_20186_(),
                footPosition.f_82481_ - horse.m_20189_());
        final AABB skillSpace = new AABB(
                base.f_82288_,
                base.f_82289_,
                base.f_82290_,
                base.f_82291_,
                base.f_82292_ + RIDER_HEADROOM + 2.0,
                base.f_82293_);
        return !level.m_186434_(horse, skillSpace).iterator().hasNext();
    }

    /**
     * Takes the commander's current target if it passes isValidTarget within 32 blocks. Failing
     * that it takes the owner's recent threat under the same test, and failing that the nearest
     * entity that qualifies within 28 blocks. The search box is grown by 28 on each axis, so its
     * corners reach further than 28, but the squared-distance test trims results back to a
     * 28-block sphere.
     */
    private static LivingEntity findTarget(ServerPlayer owner, Skeleton commander) {
        final LivingEntity current = commander.m_5448_();
        if (isValidTarget(commander, current, 32.0)) {
            return current;
        }

        final LivingEntity threat = LegionThreatManager.recentThreat(owner).orElse(null);
        if (isValidTarget(commander, threat, 32.0)) {
            return threat;
        }

        return commander.m_9236_()
                .m_6443_(LivingEntity.class, commander.m_20191_().m_82400_(28.0),
                        entity -> isValidTarget(commander, entity, 28.0))
                .stream()
                .min(Comparator.comparingDouble(commander::m_20280_))
                .orElse(null);
    }

    /**
     * Distances are compared squared: a range of 32 allows a squared distance of up to 1024.
     */
    private static boolean isValidTarget(Skeleton commander, LivingEntity target, double range) {
        return target != null
                && target.m_9236_() == commander.m_9236_()
                && LegionRelations.canTarget(commander, target)
                && commander.m_142582_(target)
                && commander.m_20280_(target) <= range * range;
    }

    /**
     * Any one condition is enough: the owner was threatened within the 80L window, the target is
     * an EnderDragon or WitherBoss, or the target's m_21233_ is at least 40. It is also enough if
     * the commander's m_21223_ is at or below 35% of its m_21233_. Last, three or more targetable
     * entities the commander can see within 9 blocks of the target's box also qualify, and the
     * target itself can count. This crowd query runs only when every earlier condition is false.
     */
    private static boolean shouldUseMeteorFall(ServerPlayer owner, Skeleton commander, LivingEntity target) {
        return LegionThreatManager.wasRecentlyThreatened(owner, 80L)
                || target instanceof EnderDragon
                || target instanceof WitherBoss
                || target.m_21233_() >= 40.0F
                || commander.m_21223_() <= commander.m_21233_() * 0.35F
                || commander.m_9236_().m_6443_(LivingEntity.class,
                        target.m_20191_().m_82400_(9.0),
                        entity -> LegionRelations.canTarget(commander, entity) && commander.m_142582_(entity))
                        .size() >= 3;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase moves casts forward, so each cast advances once per server tick.
        if (event.phase != TickEvent.Phase.END || ACTIVE_CASTS.isEmpty()) {
            return;
        }

        // Iterates a snapshot of the map. A cast whose tick returns false is removed and cleaned
        // up only if it is still the value mapped to its commander.
        for (Map.Entry<UUID, MeteorCast> entry : List.copyOf(ACTIVE_CASTS.entrySet())) {
            final UUID commanderId = entry.getKey();
            final MeteorCast cast = entry.getValue();
            if (ACTIVE_CASTS.get(commanderId) != cast) {
                continue;
            }
            if (!cast.tick() && ACTIVE_CASTS.remove(commanderId, cast)) {
                cast.cleanup(false);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The map is emptied before any cleanup runs. cleanup(true) sends no stop-sound packets,
        // does not call MountedUltimateLock.markFinished and spawns no dismiss particles.
        final List<MeteorCast> casts = List.copyOf(ACTIVE_CASTS.values());
        ACTIVE_CASTS.clear();
        casts.forEach(cast -> cast.cleanup(true));
    }

    /**
     * FINISHED has no handler; tick returns false for it, which ends the cast.
     */
    private enum Phase {
        SUMMON,
        APPROACH,
        STOMP,
        OPENING_CIRCLE,
        FIRST_ARC,
        RECOVERY_CIRCLE,
        FINAL_ARC,
        METEOR_DIVE,
        AFTERMATH,
        FINISHED
    }

    /**
     * State of one running cast. tick is its only per-tick entry point and returns false to end
     * the cast. cleanup undoes what tryStart did to the commander and removes the horse and any
     * spear. The horse is moved by placing it directly through moveHorse each tick, not by letting
     * it walk.
     */
    private static final class MeteorCast {
        private final ServerLevel level;
        private final Skeleton commander;
        private final Horse horse;
        private final boolean commanderWasNoAi;
        private final boolean commanderWasInvulnerable;
        /**
         * Snapshot of the commander's main-hand stack, taken at construction.
         * restoreOriginalWeapon equips a fresh m_41777_ of it each time, so this stack itself
         * stays unchanged.
         */
        private final ItemStack originalMainHand;
        /**
         * UUIDs of the players sent the start packet. stopSkillSound targets exactly these
         * players, even if they have since moved out of range.
         */
        private final Set<UUID> soundListeners = new HashSet<>();

        private LivingEntity target;
        /** Last battlefield anchor that stays valid while the target is down or invisible. */
        private Vec3 targetAnchor;
        /**
         * Point that the recovery orbit and the arcs are planned around. It starts at the target
         * anchor and is reset at the stomp and again when recovery begins.
         */
        private Vec3 maneuverCenter;

        private Phase phase = Phase.SUMMON;
        /**
         * phaseTick restarts at 0 on every enterPhase. castTick only counts up and drives the
         * fixed timeline constants.
         */
        private int phaseTick;
        private int castTick;
        private Vec3 phaseStart = Vec3.f_82478_;
        private Vec3 phaseEnd = Vec3.f_82478_;
        private Vec3 rideDirection = Vec3.f_82478_;
        /**
         * circleStartAngle and circleRadius describe the current orbit around maneuverCenter.
         * arcHeight is the apex height above the straight phaseStart-to-phaseEnd line that
         * parabolicPosition uses.
         */
        private double circleStartAngle;
        private double circleRadius = 4.5;
        private double arcHeight;
        /**
         * recoveryEntry is the point on the recovery orbit the horse rides to before it starts
         * circling; recoveryOrbiting records whether it has got there.
         */
        private Vec3 recoveryEntry = Vec3.f_82478_;
        private boolean recoveryOrbiting;
        private int recoveryOrbitTick;

        /**
         * Spear flight state. spearStart and spearAim fix a straight six-tick flight; spearTick
         * counts flight ticks and spearEmbeddedTick counts ticks after landing.
         */
        private ThrownTrident spear;
        private Vec3 spearStart = Vec3.f_82478_;
        private Vec3 spearAim = Vec3.f_82478_;
        private int spearTick;
        private int spearEmbeddedTick;
        private boolean spearEmbedded;
        /**
         * comboCenter is where the spear landed, and once set it centres the recovery orbit and
         * the final arc. finalImpactCenter is the dive's target point.
         */
        private Vec3 comboCenter;
        private Vec3 finalImpactCenter;
        /**
         * Limits searches for a replacement target to one per 10 game ticks.
         */
        private long nextRetargetGameTime;
        /**
         * Makes equipping and restoring the temporary spear happen at most once each per swap.
         */
        private boolean temporarySpearEquipped;

        /**
         * targetAnchor and maneuverCenter start at the ground point found under or near the first
         * target, so later steps have a point to use even if the target disappears at once.
         */
        private MeteorCast(ServerLevel level, Skeleton commander, LivingEntity target, Horse horse,
                boolean commanderWasNoAi, boolean commanderWasInvulnerable) {
            this.level = level;
            this.commander = commander;
            this.horse = horse;
            this.target = target;
            this.targetAnchor = battlefieldAnchor(target);
            this.maneuverCenter = targetAnchor;
            this.commanderWasNoAi = commanderWasNoAi;
            this.commanderWasInvulnerable = commanderWasInvulnerable;
            this.originalMainHand = commander.m_21205_().m_41777_();
        }

        /**
         * tickSpear runs before the counters and the phase handler. The spear can therefore set
         * comboCenter in the same tick that FIRST_ARC finishes and calls prepareRecoveryManeuver.
         * A false return makes onServerTick remove the cast and run cleanup. This happens when a
         * commander or horse check fails, in OPENING_CIRCLE when no first arc can be planned, in
         * AFTERMATH at castTick 240, and in FINISHED.
         */
        private boolean tick() {
            if (!commander.m_6084_() || commander.m_213877_() || horse.m_213877_()) {
                return false;
            }

            refreshTarget();
            tickSpear();

            castTick++;
            phaseTick++;

            return switch (phase) {
                case SUMMON -> tickSummon();
                case APPROACH -> tickApproach();
                case STOMP -> tickStomp();
                case OPENING_CIRCLE -> tickOpeningCircle();
                case FIRST_ARC -> tickFirstArc();
                case RECOVERY_CIRCLE -> tickRecoveryCircle();
                case FINAL_ARC -> tickFinalArc();
                case METEOR_DIVE -> tickMeteorDive();
                case AFTERMATH -> tickAftermath();
                case FINISHED -> false;
            };
        }

        /**
         * While the current target stays valid, its ground anchor follows it. Otherwise, at most
         * every 10 game ticks, the nearest visible candidate within 32 blocks of the horse is
         * taken, and failing that the nearest within 32 blocks of the last anchor. If both
         * searches fail, target becomes null and targetAnchor keeps its last value, which
         * targetPoint then returns.
         */
        private void refreshTarget() {
            if (isCurrentTargetValid()) {
                targetAnchor = battlefieldAnchor(target);
                return;
            }
            if (level.m_46467_() < nextRetargetGameTime) {
                return;
            }
            nextRetargetGameTime = level.m_46467_() + 10L;
            target = level.m_6443_(LivingEntity.class, horse.m_20191_().m_82400_(32.0),
                            this::isVisibleCastTarget)
                    .stream()
                    .min(Comparator.comparingDouble(horse::m_20280_))
                    .orElse(null);
            if (target == null) {
                final AABB lastBattlefield = new AABB(targetAnchor, targetAnchor).m_82400_(32.0);
                target = level.m_6443_(LivingEntity.class, lastBattlefield,
                                this::isVisibleCastTarget)
                        .stream()
                        .min(Comparator.comparingDouble(entity -> entity.m_20238_(targetAnchor)))
                        .orElse(null);
            }
            if (target != null) {
                targetAnchor = battlefieldAnchor(target);
            }
        }

        /**
         * Validity also needs a clear block line from the commander's eyes and a squared horse
         * distance of at most 48 × 48 = 2304. That is wider than the 32-block search, so a target
         * can drift out to 48 blocks before it is dropped.
         */
        private boolean isCurrentTargetValid() {
            return target != null
                    && target.m_6084_()
                    && !target.m_213877_()
                    && target.m_9236_() == level
                    && LegionRelations.canTarget(commander, target)
                    && hasClearSight(target)
                    && horse.m_20280_(target) <= 48.0 * 48.0;
        }

        /**
         * Unlike isCurrentTargetValid this has no distance limit and no m_213877_ test; the search
         * box around the call bounds the distance.
         */
        private boolean isVisibleCastTarget(LivingEntity candidate) {
            return candidate != null
                    && candidate.m_6084_()
                    && candidate.m_9236_() == level
                    && LegionRelations.canTarget(commander, candidate)
                    && hasClearSight(candidate);
        }

        /**
         * Casts a block-collider ray from the commander's eye point to the candidate's, ignoring
         * fluids; any block hit counts as blocked sight.
         */
        private boolean hasClearSight(LivingEntity candidate) {
            final BlockHitResult hit = level.m_45547_(new ClipContext(
                    commander.m_146892_(),
                    candidate.m_146892_(),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    commander));
            return hit.m_6662_() == HitResult.Type.MISS;
        }

        /**
         * Holds the horse still for 10 ticks while a ring grows every third tick: at phaseTick 3
         * its radius is 0.8 + 3 × 0.08 = 1.04, and at phaseTick 9 it is 1.52.
         */
        private boolean tickSummon() {
            faceTarget();
            horse.m_20256_(Vec3.f_82478_);
            if (phaseTick % 3 == 0) {
                spawnRing(horse.m_20182_(), 0.8 + phaseTick * 0.08, ParticleTypes.f_123744_, 10);
            }
            if (phaseTick >= 10) {
                enterPhase(Phase.APPROACH);
            }
            return true;
        }

        /**
         * Rides toward the target point until castTick 50, then stands, equips the spear and
         * charges. The stomp phase starts at castTick 74 so that its six-tick wind-up lands at
         * castTick 80.
         */
        private boolean tickApproach() {
            final Vec3 destination = targetPoint();
            rideDirection = horizontalDirection(horse.m_20182_(), destination);
            final double distance = horizontalDistance(horse.m_20182_(), destination);
            if (castTick >= SPEAR_READY_CAST_TICK) {
                equipTemporarySpear();
                horse.m_30665_(true);
                horse.m_20256_(Vec3.f_82478_);
                faceTarget();

                spawnStompCharge();

                if (castTick >= STOMP_CAST_TICK - 6) {
                    // maneuverCenter becomes the target point when that is within 8 blocks, else a
                    // point 5 blocks ahead. Either way the first arc leaps over a point no more
                    // than 8 blocks away.
                    maneuverCenter = distance <= 8.0
                            ? destination
                            : horse.m_20182_().m_82549_(rideDirection.m_82490_(5.0));
                    enterPhase(Phase.STOMP);
                }
                return true;
            }

            Vec3 steering = rideDirection;
            double step;
            // Within 6.8 blocks the horse circles the target instead of closing in. tangent is
            // radial turned 90°, and correction pushes outward when closer than 6 blocks and
            // inward beyond it, limited to ±0.45. Example: at distance 5 the correction is (6 − 5)
            // × 0.22 = 0.22 outward.
            if (distance <= 6.8) {
                Vec3 radial = horizontalDirection(destination, horse.m_20182_());
                if (radial.m_82556_() < 0.01) {
                    radial = new Vec3(1.0, 0.0, 0.0);
                }
                final Vec3 tangent = new Vec3(-radial.f_82481_, 0.0, radial.f_82479_);
                final double correction = Mth.m_14008_((6.0 - distance) * 0.22, -0.45, 0.45);
                steering = tangent.m_82549_(radial.m_82490_(correction)).m_82541_();
                step = 0.22;
            } else {
                // Outside 6.8 blocks, distance minus 6 exceeds 0.34, so the step here is 0.34 per
                // tick.
                step = Math.min(0.34, distance - 6.0);
            }
            rideDirection = steering;
            final Vec3 horizontalNext = horse.m_20182_().m_82549_(steering.m_82490_(step));
            // The next spot is snapped to ground within 4 blocks of the horse's height and must
            // pass moveHorse's path check. If either fails, the horse stays put this tick but
            // still turns.
            final boolean moved = findGroundPosition(horizontalNext.f_82479_, horizontalNext.f_82481_,
                            horse.m_20186_(), 4)
                    .map(next -> moveHorse(next, false))
                    .orElse(false);
            face(steering);
            if (moved) {
                gallopTrail(false);
            }
            return true;
        }

        private boolean tickStomp() {
            horse.m_20256_(Vec3.f_82478_);
            horse.m_30665_(true);
            faceTarget();
            spawnStompCharge();

            // The stomp resolves on phaseTick 6. prepareFirstArc fails when no landing or clear
            // height exists. prepareFallbackFirstArc then sets a short forward hop without a path
            // check, and tickFirstArc's blocked-move handling deals with anything it hits.
            if (phaseTick == 6) {
                horse.m_30665_(false);
                performStomp();
                if (!prepareFirstArc()) {
                    prepareFallbackFirstArc();
                }
                enterPhase(Phase.FIRST_ARC);
            }
            return true;
        }

        /**
         * Orbits for 28 ticks and pushes enemies every fourth tick. Unlike tickStomp, it ends the
         * cast when prepareFirstArc fails.
         */
        private boolean tickOpeningCircle() {
            moveAlongCircle(0.075, true, phaseTick);
            if (phaseTick % 4 == 0) {
                pushNearbyEnemies();
            }
            if (phaseTick >= 28) {
                if (!prepareFirstArc()) {
                    return false;
                }
                enterPhase(Phase.FIRST_ARC);
            }
            return true;
        }

        /**
         * Follows the parabola for 40 ticks. A blocked step collapses the arc onto the current
         * spot through recoverFromBlockedFirstArc, so the horse stays there for the rest of the
         * phase. The spear is thrown at phaseTick 34, six ticks before landing.
         */
        private boolean tickFirstArc() {
            final double progress = firstArcProgress(phaseTick);
            final Vec3 next = parabolicPosition(progress);
            if (!moveHorse(next, true)) {
                return recoverFromBlockedFirstArc();
            }
            face(horizontalDirection(horse.m_20182_(), phaseEnd));
            aerialTrail(progress);

            if (phaseTick == 34) {
                launchSpear();
            }
            // Landing snaps to phaseEnd, clears the aerial state and hands over to the recovery
            // ride. That ride is planned around comboCenter if the spear has already landed.
            if (phaseTick >= 40) {
                moveHorse(phaseEnd, false);
                horse.m_20242_(false);
                horse.f_19794_ = false;
                performFirstArcLanding(phaseEnd);
                prepareRecoveryManeuver();
                enterPhase(Phase.RECOVERY_CIRCLE);
            }
            return true;
        }

        /**
         * Rides first to recoveryEntry, curving by blending the direct heading with the orbit
         * tangent. curveWeight is distance × 0.035 up to 0.25, so at distance 4 the heading is 86%
         * direct and 14% tangent. Steps are at most 0.42 and no longer than the remaining
         * distance. Once within 0.45, the orbit starts at 0.085 radians per tick.
         */
        private boolean tickRecoveryCircle() {
            if (recoveryOrbiting) {
                recoveryOrbitTick++;
                moveAlongCircle(0.085, false, recoveryOrbitTick);
            } else {
                final double distance = horizontalDistance(horse.m_20182_(), recoveryEntry);
                if (distance <= 0.45) {
                    beginRecoveryOrbit();
                } else {
                    final Vec3 direct = horizontalDirection(horse.m_20182_(), recoveryEntry);
                    final Vec3 radial = horizontalDirection(maneuverCenter, horse.m_20182_());
                    final Vec3 tangent = radial.m_82556_() < 0.01
                            ? Vec3.f_82478_
                            : new Vec3(-radial.f_82481_, 0.0, radial.f_82479_);
                    final double curveWeight = Math.min(0.25, distance * 0.035);
                    Vec3 steering = direct.m_82490_(1.0 - curveWeight).m_82549_(tangent.m_82490_(curveWeight));
                    if (steering.m_82556_() < 0.01) {
                        steering = direct;
                    }
                    steering = steering.m_82541_();
                    final double step = Math.min(0.42, distance);
                    final Vec3 horizontalNext = horse.m_20182_().m_82549_(steering.m_82490_(step));
                    final var next = findGroundPosition(horizontalNext.f_82479_, horizontalNext.f_82481_,
                            horse.m_20186_(), 4);
                    if (next.isPresent() && moveHorse(next.get(), false)) {
                        face(steering);
                        gallopTrail(false);
                    }
                }
            }

            if (phaseTick % 3 == 0) {
                pushNearbyEnemies();
            }

            // The phase ends at castTick 139 however far the ride got, so the final arc always
            // starts on the fixed timeline.
            if (castTick >= FINAL_ARC_PREPARE_TICK) {
                if (!prepareFinalArc()) {
                    prepareFallbackFinalArc();
                }
                enterPhase(Phase.FINAL_ARC);
            }
            return true;
        }

        /**
         * finalArcProgress stops at 0.54, just past the apex at 0.5, so the horse never reaches
         * phaseEnd. At 0.54 it is 4 × 0.54 × 0.46 ≈ 0.99 of arcHeight up, and the dive starts from
         * there. A blocked step freezes the arc at the current spot and moves the impact point to
         * ground found within 8 blocks of the horse.
         */
        private boolean tickFinalArc() {
            final double progress = finalArcProgress(phaseTick);
            final Vec3 next = parabolicPosition(progress);
            if (!moveHorse(next, true)) {
                phaseStart = horse.m_20182_();
                phaseEnd = phaseStart;
                arcHeight = 0.0;
                finalImpactCenter = findGroundPosition(horse.m_20185_(), horse.m_20189_(), horse.m_20186_(), 8)
                        .orElse(horse.m_20182_());
            }
            face(horizontalDirection(horse.m_20182_(), phaseEnd));
            aerialTrail(progress);

            if (phaseTick >= FINAL_ARC_TICKS) {
                phaseStart = horse.m_20182_();
                enterPhase(Phase.METEOR_DIVE);
            }
            return true;
        }

        private boolean tickMeteorDive() {
            // The dive eases in with progress squared: after ticks 1 to 4 the horse has covered
            // 6.25%, 25%, 56.25% and 100% of the way to the impact point. On a blocked step the
            // dive restarts from the current spot toward ground within 12 blocks. The impact still
            // fires on tick 4 whether or not that last step moved.
            final Vec3 impactPoint = finalImpactCenter != null ? finalImpactCenter : targetPoint();
            final double progress = Math.min(1.0, phaseTick / (double) METEOR_DIVE_TICKS);
            final double eased = progress * progress;
            final Vec3 next = phaseStart.m_165921_(impactPoint, eased);
            if (!moveHorse(next, true)) {
                phaseStart = horse.m_20182_();
                finalImpactCenter = findGroundPosition(horse.m_20185_(), horse.m_20189_(), horse.m_20186_(), 12)
                        .orElse(horse.m_20182_());
                if (phaseTick >= METEOR_DIVE_TICKS) {
                    performMeteorImpact(finalImpactCenter);
                    beginAftermath(finalImpactCenter);
                }
                return true;
            }
            face(horizontalDirection(horse.m_20182_(), impactPoint));

            level.m_8767_(ParticleTypes.f_123744_, next.f_82479_, next.f_82480_ + 0.4, next.f_82481_,
                    28, 0.85, 0.75, 0.85, 0.075);
            level.m_8767_(ParticleTypes.f_175834_, next.f_82479_, next.f_82480_ + 0.35, next.f_82481_,
                    14, 0.55, 0.5, 0.55, 0.05);
            level.m_8767_(ParticleTypes.f_123756_, next.f_82479_, next.f_82480_ + 0.2, next.f_82481_,
                    6, 0.4, 0.4, 0.4, 0.0);
            level.m_8767_(ParticleTypes.f_123777_, next.f_82479_, next.f_82480_ + 0.5, next.f_82481_,
                    8, 0.5, 0.45, 0.5, 0.035);

            if (phaseTick >= METEOR_DIVE_TICKS) {
                performMeteorImpact(impactPoint);
                beginAftermath(impactPoint);
            }
            return true;
        }

        /**
         * Keeps the horse still until castTick 230, dismounts the commander at that tick and ends
         * the cast at 240, when cleanup removes the horse.
         */
        private boolean tickAftermath() {
            horse.m_20242_(false);
            horse.f_19794_ = false;
            if (castTick < CAST_END_TICK - 10) {
                horse.m_20256_(Vec3.f_82478_);
            }
            if (castTick == CAST_END_TICK - 10 && commander.m_20202_() == horse) {
                commander.m_8127_();
                commander.m_20256_(Vec3.f_82478_);
                commander.f_19864_ = true;
            }
            if (phaseTick % 4 == 0) {
                final Vec3 center = finalImpactCenter != null ? finalImpactCenter : horse.m_20182_();
                level.m_8767_(ParticleTypes.f_175834_, center.f_82479_, center.f_82480_ + 0.25, center.f_82481_,
                        5, 1.4, 0.2, 1.4, 0.025);
                level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_,
                        3, 1.1, 0.12, 1.1, 0.015);
            }
            return castTick < CAST_END_TICK;
        }

        private void beginAftermath(Vec3 center) {
            finalImpactCenter = center;
            horse.m_20242_(false);
            horse.f_19794_ = false;
            enterPhase(Phase.AFTERMATH);
        }

        private void prepareCircle(Vec3 center) {
            maneuverCenter = center;
            circleStartAngle = Mth.m_14136_(horse.m_20189_() - center.f_82481_, horse.m_20185_() - center.f_82479_);
            circleRadius = Math.max(0.75, horizontalDistance(horse.m_20182_(), center));
            horse.m_20242_(false);
            horse.f_19794_ = false;
        }

        /**
         * Picks the orbit center: the spear landing point if known, else
         * selectNearbyManeuverCenter. The entry point is 4.6 blocks from the center on the horse's
         * side, snapped to ground within 6 blocks of the center's height. With no ground there,
         * the entry is the horse's own position, which starts the orbit at once.
         */
        private void prepareRecoveryManeuver() {
            maneuverCenter = comboCenter != null ? comboCenter : selectNearbyManeuverCenter();
            Vec3 radial = horizontalDirection(maneuverCenter, horse.m_20182_());
            if (radial.m_82556_() < 0.01) {
                radial = rideDirection;
            }
            if (radial.m_82556_() < 0.01) {
                radial = new Vec3(1.0, 0.0, 0.0);
            }
            circleRadius = 4.6;
            recoveryEntry = findGroundPosition(
                    maneuverCenter.f_82479_ + radial.f_82479_ * circleRadius,
                    maneuverCenter.f_82481_ + radial.f_82481_ * circleRadius,
                    maneuverCenter.f_82480_, 6)
                    .orElse(horse.m_20182_());
            recoveryOrbiting = horizontalDistance(horse.m_20182_(), recoveryEntry) <= 0.45;
            recoveryOrbitTick = 0;
            if (recoveryOrbiting) {
                beginRecoveryOrbit();
            }
            horse.m_20242_(false);
            horse.f_19794_ = false;
        }

        /**
         * The orbit starts from the horse's actual angle and distance around maneuverCenter, with
         * the distance at least 0.75, so the first orbit step does not jump.
         */
        private void beginRecoveryOrbit() {
            recoveryOrbiting = true;
            recoveryOrbitTick = 0;
            circleStartAngle = Mth.m_14136_(horse.m_20189_() - maneuverCenter.f_82481_,
                    horse.m_20185_() - maneuverCenter.f_82479_);
            circleRadius = Math.max(0.75, horizontalDistance(horse.m_20182_(), maneuverCenter));
        }

        /**
         * The position comes from orbitTick, not from where the horse is. A tick with no ground or
         * a blocked path leaves the horse behind, and the next successful step jumps to the angle
         * it should have reached.
         */
        private void moveAlongCircle(double angularSpeed, boolean energetic, int orbitTick) {
            final double angle = circleStartAngle + orbitTick * angularSpeed;
            final double x = maneuverCenter.f_82479_ + Math.cos(angle) * circleRadius;
            final double z = maneuverCenter.f_82481_ + Math.sin(angle) * circleRadius;
            final var next = findGroundPosition(x, z, maneuverCenter.f_82480_, 6);
            if (next.isEmpty()) {
                return;
            }
            final Vec3 direction = horizontalDirection(horse.m_20182_(), next.get());
            if (moveHorse(next.get(), false)) {
                face(direction);
                gallopTrail(energetic);
            }
        }

        /**
         * Plans a leap over maneuverCenter. The landing is 7 blocks past the center on the side
         * away from the horse, snapped to ground within 8 blocks of the center's height. Returns
         * false when no landing is found or when no height from 5.25 down to 2.25 gives a clear
         * path.
         */
        private boolean prepareFirstArc() {
            phaseStart = horse.m_20182_();
            Vec3 radial = horizontalDirection(maneuverCenter, horse.m_20182_());
            if (radial.m_82556_() < 0.01) {
                radial = rideDirection;
            }
            if (radial.m_82556_() < 0.01) {
                radial = new Vec3(1.0, 0.0, 0.0);
            }
            final var landing = findGroundPosition(
                    maneuverCenter.f_82479_ - radial.f_82479_ * 7.0,
                    maneuverCenter.f_82481_ - radial.f_82481_ * 7.0,
                    maneuverCenter.f_82480_,
                    8);
            if (landing.isEmpty()) {
                return false;
            }
            phaseEnd = landing.get();
            arcHeight = findSafeFirstArcHeight(5.25);
            if (arcHeight < 0.0) {
                return false;
            }
            horse.m_20242_(true);
            horse.f_19794_ = false;
            return true;
        }

        /**
         * First tries a small final arc, radius 3 to 4.5, around the ground under the horse. If
         * none of its 16 directions is clear, the horse hops 3 blocks sideways with height 2.5 and
         * dives onto that ground point, without a path check.
         */
        private void prepareFallbackFinalArc() {
            final Vec3 center = findGroundPosition(
                    horse.m_20185_(), horse.m_20189_(), horse.m_20186_(), 8).orElse(horse.m_20182_());
            if (tryPrepareFinalArc(center, 3.0, 4.5)) {
                return;
            }
            finalImpactCenter = center;
            phaseStart = horse.m_20182_();
            Vec3 side = new Vec3(-rideDirection.f_82481_, 0.0, rideDirection.f_82479_);
            if (side.m_82556_() < 0.01) {
                side = new Vec3(1.0, 0.0, 0.0);
            }
            phaseEnd = phaseStart.m_82549_(side.m_82541_().m_82490_(3.0));
            arcHeight = 2.5;
            horse.m_20242_(true);
            horse.f_19794_ = false;
        }

        /**
         * Unchecked three-block forward hop with height 3; it uses the +x direction when
         * rideDirection is near zero.
         */
        private void prepareFallbackFirstArc() {
            phaseStart = horse.m_20182_();
            final Vec3 direction = rideDirection.m_82556_() > 0.01
                    ? rideDirection
                    : new Vec3(1.0, 0.0, 0.0);
            phaseEnd = horse.m_20182_().m_82549_(direction.m_82490_(3.0));
            arcHeight = 3.0;
            horse.m_20242_(true);
            horse.f_19794_ = false;
        }

        /**
         * Centres the final dive on the spear landing point if known, otherwise on
         * selectNearbyManeuverCenter. The center is snapped to ground within 8 blocks, and arc
         * radii from 10 to 14 are tried.
         */
        private boolean prepareFinalArc() {
            phaseStart = horse.m_20182_();
            final Vec3 desiredCenter = comboCenter != null ? comboCenter : selectNearbyManeuverCenter();
            final var safeCenter = findGroundPosition(
                    desiredCenter.f_82479_, desiredCenter.f_82481_, desiredCenter.f_82480_, 8);
            if (safeCenter.isEmpty()) {
                return false;
            }
            return tryPrepareFinalArc(safeCenter.get(), 10.0, 14.0);
        }

        /**
         * Tries up to 16 arc end points around center, alternating sides and starting on a random
         * one. Attempts 0 and 1 turn the center-to-horse direction by ±45°, attempts 2 and 3 by
         * ±50°, and so on up to ±80° for attempts 14 and 15. Each attempt draws a fresh radius
         * between the bounds and keeps the first end point whose arc and dive pass
         * findSafeFinalArcHeight. finalImpactCenter is set to center even when every attempt
         * fails.
         */
        private boolean tryPrepareFinalArc(Vec3 center, double minimumRadius, double maximumRadius) {
            finalImpactCenter = center;
            Vec3 radial = horizontalDirection(center, horse.m_20182_());
            if (radial.m_82556_() < 0.01) {
                radial = new Vec3(1.0, 0.0, 0.0);
            }

            final double directionSign = level.f_46441_.m_188499_() ? 1.0 : -1.0;
            for (int attempt = 0; attempt < 16; attempt++) {
                final double sign = attempt % 2 == 0 ? directionSign : -directionSign;
                final double angle = sign * Math.toRadians(45.0 + (attempt / 2) * 5.0);
                final Vec3 leapDirection = rotateHorizontal(radial, angle);
                final double radius = Mth.m_14139_(level.f_46441_.m_188500_(), minimumRadius, maximumRadius);
                phaseEnd = new Vec3(center.f_82479_ + leapDirection.f_82479_ * radius,
                        center.f_82480_,
                        center.f_82481_ + leapDirection.f_82481_ * radius);
                arcHeight = findSafeFinalArcHeight(10.0, center);
                if (arcHeight < 0.0) {
                    continue;
                }
                horse.m_20242_(true);
                horse.f_19794_ = false;
                return true;
            }
            return false;
        }

        /**
         * Rotates only the x and z parts, drops y, and returns the result through m_82541_.
         */
        private static Vec3 rotateHorizontal(Vec3 direction, double angle) {
            final double cos = Math.cos(angle);
            final double sin = Math.sin(angle);
            return new Vec3(
                    direction.f_82479_ * cos - direction.f_82481_ * sin,
                    0.0,
                    direction.f_82479_ * sin + direction.f_82481_ * cos).m_82541_();
        }

        /**
         * Height above the straight line is 4 × arcHeight × p × (1 − p): zero at both ends and
         * arcHeight at p = 0.5. With arcHeight 5.25 and p = 0.25 it adds 3.9375.
         */
        private Vec3 parabolicPosition(double progress) {
            final Vec3 base = phaseStart.m_165921_(phaseEnd, progress);
            final double height = 4.0 * arcHeight * progress * (1.0 - progress);
            return base.m_82520_(0.0, height, 0.0);
        }

        private static double firstArcProgress(int tick) {
            return Math.min(1.0, tick / 40.0);
        }

        /**
         * Rises 0.021 per tick for 20 ticks to reach 0.42, then about 0.0044 per tick (0.12 over
         * 27 ticks) up to 0.54 at tick 47. The horse therefore slows near the apex before the
         * dive.
         */
        private static double finalArcProgress(int tick) {
            if (tick <= 20) {
                return 0.42 * tick / 20.0;
            }
            return Math.min(0.54, 0.42 + 0.12 * (tick - 20) / 27.0);
        }

        /**
         * Collapses start, end and height onto the current position, so every remaining parabola
         * point equals it. Returns true so the cast keeps running.
         */
        private boolean recoverFromBlockedFirstArc() {
            phaseStart = horse.m_20182_();
            phaseEnd = phaseStart;
            arcHeight = 0.0;
            horse.m_20242_(true);
            horse.f_19794_ = false;
            return true;
        }

        /**
         * Replays the 40 arc ticks with isMovementPathClear at heights 5.25, 4.25, 3.25 and 2.25
         * and returns the first clear one. It returns −1 when none is clear, since the loop stops
         * before 1.25.
         */
        private double findSafeFirstArcHeight(double preferredHeight) {
            for (double height = preferredHeight; height >= 2.0; height -= 1.0) {
                Vec3 previous = phaseStart;
                boolean clear = true;
                for (int tick = 1; tick <= 40; tick++) {
                    final Vec3 next = parabolicPosition(phaseStart, phaseEnd, height, firstArcProgress(tick));
                    if (!isMovementPathClear(previous, next)) {
                        clear = false;
                        break;
                    }
                    previous = next;
                }
                if (clear) {
                    return height;
                }
            }
            return -1.0;
        }

        /**
         * Checks heights 10 down to 2 in whole steps. Each height is tested by replaying the 47
         * arc ticks, then the 4 eased dive ticks into impactCenter, and counts only if both parts
         * are clear.
         */
        private double findSafeFinalArcHeight(double preferredHeight, Vec3 impactCenter) {
            for (double height = preferredHeight; height >= 2.0; height -= 1.0) {
                Vec3 previous = phaseStart;
                boolean clear = true;
                for (int tick = 1; tick <= FINAL_ARC_TICKS; tick++) {
                    final Vec3 next = parabolicPosition(phaseStart, phaseEnd, height, finalArcProgress(tick));
                    if (!isMovementPathClear(previous, next)) {
                        clear = false;
                        break;
                    }
                    previous = next;
                }
                if (!clear) {
                    continue;
                }
                final Vec3 diveStart = previous;
                for (int tick = 1; tick <= METEOR_DIVE_TICKS; tick++) {
                    final double progress = tick / (double) METEOR_DIVE_TICKS;
                    final Vec3 next = diveStart.m_165921_(impactCenter, progress * progress);
                    if (!isMovementPathClear(previous, next)) {
                        clear = false;
                        break;
                    }
                    previous = next;
                }
                if (clear) {
                    return height;
                }
            }
            return -1.0;
        }

        private static Vec3 parabolicPosition(Vec3 start, Vec3 end, double height, double progress) {
            final Vec3 base = start.m_165921_(end, progress);
            return base.m_82520_(0.0, 4.0 * height * progress * (1.0 - progress), 0.0);
        }

        private void equipTemporarySpear() {
            // Called on every approach tick from castTick 50 on; the flag keeps this to a single
            // swap.
            if (temporarySpearEquipped) {
                return;
            }
            commander.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42713_));
            temporarySpearEquipped = true;
        }

        private void restoreOriginalWeapon() {
            // Runs after the spear is thrown and again in cleanup; the flag makes the second call
            // do nothing.
            if (!temporarySpearEquipped) {
                return;
            }
            commander.m_8061_(EquipmentSlot.MAINHAND, originalMainHand.m_41777_());
            temporarySpearEquipped = false;
        }

        /**
         * Charge progress is 0 at castTick 50 and 1 at castTick 80, and the ring radius is
         * computed from it between 5.4 and 1.25. The ring is drawn every 2 ticks. When more than
         * six casts are active it is drawn every 4 ticks instead, with fewer particles and no
         * inner ring.
         */
        private void spawnStompCharge() {
            final double progress = Mth.m_14008_((castTick - SPEAR_READY_CAST_TICK) / 30.0, 0.0, 1.0);
            final boolean reducedDetail = ACTIVE_CASTS.size() > 6;
            final int ringInterval = reducedDetail ? 4 : 2;
            if ((castTick - SPEAR_READY_CAST_TICK) % ringInterval == 0) {
                final double radius = Mth.m_14139_(progress, 5.4, 1.25);
                spawnRing(horse.m_20182_(), radius, ParticleTypes.f_123744_, reducedDetail ? 12 : 24);
                if (!reducedDetail) {
                    spawnRing(horse.m_20182_(), radius * 0.72, ParticleTypes.f_175834_, 16);
                }
            }
            if (castTick % 4 == 0) {
                level.m_8767_(ParticleTypes.f_123756_,
                        horse.m_20185_(), horse.m_20186_() + 0.15, horse.m_20189_(),
                        reducedDetail ? 2 : 4, 0.65, 0.12, 0.65, 0.015);
                level.m_8767_(ParticleTypes.f_123777_,
                        horse.m_20185_(), horse.m_20186_() + 0.1, horse.m_20189_(),
                        reducedDetail ? 3 : 6, 0.8, 0.08, 0.8, 0.025);
            }
        }

        /**
         * Aims 0.7 above the target point, cutting the aim short at the first block hit from the
         * spear's start. The velocity is the whole flight divided by 6, matching the six ticks
         * after which tickSpear pins the spear at the aim. The commander's weapon is restored as
         * the spear leaves.
         */
        private void launchSpear() {
            if (spear != null) {
                return;
            }
            spearStart = commander.m_146892_().m_82549_(commander.m_20154_().m_82490_(1.2));
            spearTick = 0;
            spearEmbeddedTick = 0;
            spearEmbedded = false;
            spear = new ThrownTrident(level, commander, new ItemStack(Items.f_42713_));
            final Vec3 desiredAim = targetPoint().m_82520_(0.0, 0.7, 0.0);
            final BlockHitResult obstruction = level.m_45547_(new ClipContext(
                    spearStart,
                    desiredAim,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    commander));
            spearAim = obstruction.m_6662_() == HitResult.Type.BLOCK
                    ? obstruction.m_82450_()
                    : desiredAim;

            final Vec3 flight = spearAim.m_82546_(spearStart);
            final double horizontal = Math.sqrt(flight.f_82479_ * flight.f_82479_ + flight.f_82481_ * flight.f_82481_);
            final float yaw = (float) (Mth.m_14136_(flight.f_82479_, flight.f_82481_) * 57.2957763671875);
            final float pitch = (float) (Mth.m_14136_(flight.f_82480_, horizontal) * 57.2957763671875);
            spear.m_7678_(spearStart.f_82479_, spearStart.f_82480_, spearStart.f_82481_, yaw, pitch);
            spear.m_20256_(flight.m_82490_(1.0 / 6.0));
            spear.m_20242_(true);
            spear.m_36790_(true);
            spear.m_20331_(true);
            setSpearRotation(flight);
            level.m_7967_(spear);
            restoreOriginalWeapon();
        }

        /**
         * Writes the same yaw and pitch through the rotation setters and into f_19859_ and
         * f_19860_. Directions shorter than 0.01 are ignored.
         */
        private void setSpearRotation(Vec3 direction) {
            if (spear == null || direction.m_82556_() < 0.0001) {
                return;
            }
            final double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_
                    + direction.f_82481_ * direction.f_82481_);
            final float yaw = (float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_) * 57.2957763671875);
            final float pitch = (float) (Mth.m_14136_(direction.f_82480_, horizontal) * 57.2957763671875);
            spear.m_146922_(yaw);
            spear.m_146926_(pitch);
            spear.f_19859_ = yaw;
            spear.f_19860_ = pitch;
        }

        /**
         * In flight, each call counts a tick and points the spear at the aim. On the sixth tick
         * the spear lands: comboCenter is found below the aim, the direct-hit damage applies and
         * the spear is placed at comboCenter. After landing, embedded ticks 15 to 20 draw a
         * shrinking ring, from radius 12.5 at progress 1/6 down to 1.0 at tick 20, and tick 20
         * triggers the vortex.
         */
        private void tickSpear() {
            if (spear == null || spear.m_213877_()) {
                return;
            }

            if (spearEmbedded) {
                spearEmbeddedTick++;
                spear.m_20256_(Vec3.f_82478_);
                if (spearEmbeddedTick >= 15 && spearEmbeddedTick <= 20) {
                    final boolean reducedDetail = ACTIVE_CASTS.size() > 6;
                    final int ringInterval = reducedDetail ? 2 : 1;
                    // With reduced detail the ring is drawn on ticks 15, 17 and 19, and always on
                    // 20.
                    if ((spearEmbeddedTick - 15) % ringInterval == 0
                            || spearEmbeddedTick == 20) {
                        final double progress = (spearEmbeddedTick - 14) / 6.0;
                        final double radius = Mth.m_14139_(progress, 12.5, 1.0);
                        spawnContractingFireRing(
                                comboCenter, radius, spearEmbeddedTick * 0.18, reducedDetail ? 12 : 24);
                    }
                }
                if (spearEmbeddedTick == 20) {
                    performSpearVortex();
                }
                return;
            }

            spearTick++;
            final Vec3 current = spear.m_20182_();
            setSpearRotation(spearAim.m_82546_(current));
            level.m_8767_(ParticleTypes.f_123744_, current.f_82479_, current.f_82480_, current.f_82481_,
                    10, 0.14, 0.14, 0.14, 0.015);
            level.m_8767_(ParticleTypes.f_175834_, current.f_82479_, current.f_82480_, current.f_82481_,
                    4, 0.08, 0.08, 0.08, 0.01);
            level.m_8767_(ParticleTypes.f_123810_, current.f_82479_, current.f_82480_, current.f_82481_,
                    2, 0.04, 0.04, 0.04, 0.0);

            if (spearTick >= 6) {
                // spearAim was raised 0.7 above the target point, so this lowers it back before
                // searching for the ground.
                comboCenter = findSpearAnchor(spearAim.m_82520_(0.0, -0.7, 0.0));
                performSpearDirectHit(comboCenter);
                spearEmbedded = true;
                spearEmbeddedTick = 0;
                spear.m_20256_(Vec3.f_82478_);
                final Vec3 incomingDirection = spearAim.m_82546_(spearStart);
                setSpearRotation(incomingDirection);
                spear.m_7678_(comboCenter.f_82479_, comboCenter.f_82480_ + 0.12, comboCenter.f_82481_,
                        spear.m_146908_(), spear.m_146909_());
                spear.f_19859_ = spear.m_146908_();
                spear.f_19860_ = spear.m_146909_();
            }
        }

        /**
         * Centred 1.4 blocks ahead along rideDirection: radius 6.5, 2 physical plus 2 magic
         * damage, knockback 1.0 and no fire.
         */
        private void performStomp() {
            final Vec3 center = horse.m_20182_().m_82549_(rideDirection.m_82490_(1.4));
            damageArea(center, 6.5, 2.0F, 2.0F, 1.0, 0);
            spawnRing(center, 2.2, ParticleTypes.f_123744_, 22);
            spawnRing(center, 4.2, ParticleTypes.f_175834_, 32);
            spawnRing(center, 6.3, ParticleTypes.f_123797_, 44);
            level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_ + 0.15, center.f_82481_,
                    46, 2.8, 0.25, 2.8, 0.045);
            level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_ + 0.25, center.f_82481_,
                    64, 3.2, 0.55, 3.2, 0.09);
            level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_ + 0.1, center.f_82481_,
                    72, 3.3, 0.18, 3.3, 0.13);
            level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_ + 0.15, center.f_82481_,
                    52, 3.0, 0.2, 3.0, 0.075);
            level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 0.35, center.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
            level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_,
                    7, 2.0, 0.3, 2.0, 0.0);
            level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 0.65, center.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
        }

        /**
         * Landing hit: radius 3.6, 2 physical damage, no magic damage and knockback 0.55.
         */
        private void performFirstArcLanding(Vec3 center) {
            damageArea(center, 3.6, 2.0F, 0.0F, 0.55, 0);
            spawnRing(center, 1.5, ParticleTypes.f_123759_, 16);
            spawnRing(center, 3.6, ParticleTypes.f_123797_, 28);
            level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_ + 0.12, center.f_82481_,
                    34, 1.65, 0.16, 1.65, 0.09);
            level.m_8767_(ParticleTypes.f_123796_, center.f_82479_, center.f_82480_ + 0.08, center.f_82481_,
                    24, 1.8, 0.12, 1.8, 0.07);
            level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.35, center.f_82481_,
                    2, 0.7, 0.2, 0.7, 0.0);
        }

        /**
         * Spear impact: radius 4.5, 5 physical plus 2 magic damage, knockback 0.65 and 2 seconds
         * of fire.
         */
        private void performSpearDirectHit(Vec3 center) {
            damageArea(center, 4.5, 5.0F, 2.0F, 0.65, 2);
            spawnRing(center, 2.2, ParticleTypes.f_123744_, 20);
            spawnRing(center, 4.4, ParticleTypes.f_175834_, 30);
            level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 0.25, center.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
            level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.35, center.f_82481_,
                    7, 1.1, 0.45, 1.1, 0.0);
            level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_, center.f_82481_,
                    24, 1.5, 0.45, 1.5, 0.035);
            level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_,
                    20, 1.35, 0.30, 1.35, 0.05);
        }

        /**
         * Casts a ray from 2 blocks above to 48 below and takes the first block surface. With no
         * hit it falls back to the ground search within 16 blocks, then to the point itself;
         * either result is raised by 0.06.
         */
        private Vec3 findSpearAnchor(Vec3 around) {
            final Vec3 start = around.m_82520_(0.0, 2.0, 0.0);
            final Vec3 end = around.m_82520_(0.0, -48.0, 0.0);
            final BlockHitResult hit = level.m_45547_(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, commander));
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                return hit.m_82450_().m_82520_(0.0, 0.06, 0.0);
            }
            return findGroundPosition(around.f_82479_, around.f_82481_, around.f_82480_, 16)
                    .orElse(around)
                    .m_82520_(0.0, 0.06, 0.0);
        }

        /**
         * Each targetable entity within ±12 horizontally and ±6 vertically of comboCenter takes 2
         * damage and is pulled toward it. Pull strength is 0.64 + 0.07 × distance, capped at 1.5,
         * so an entity 10 blocks out gets 1.34. Entities within 0.2 blocks horizontally get no
         * pull.
         */
        private void performSpearVortex() {
            if (comboCenter == null) {
                return;
            }
            final double radius = 12.0;
            final AABB area = new AABB(comboCenter, comboCenter).m_82377_(radius, 6.0, radius);
            for (LivingEntity enemy : level.m_6443_(LivingEntity.class, area,
                    entity -> LegionRelations.canTarget(commander, entity))) {
                enemy.f_19802_ = 0;
                enemy.m_6469_(commander.m_269291_().m_269333_(commander), 2.0F);
                if (enemy instanceof Mob mob && enemy.m_6084_()) {
                    mob.m_6710_(commander);
                }
                Vec3 pull = comboCenter.m_82546_(enemy.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (pull.m_82556_() > 0.04) {
                    final double strength = Math.min(1.5, 0.64 + Math.sqrt(pull.m_82556_()) * 0.07);
                    pull = pull.m_82541_().m_82490_(strength);
                    enemy.m_5997_(pull.f_82479_, 0.24, pull.f_82481_);
                }
            }
        }

        /**
         * Removes the landed spear first, then hits radius 4.6 for 8 physical plus 4 magic damage,
         * with knockback 1.15 and 3 seconds of fire.
         */
        private void performMeteorImpact(Vec3 center) {
            if (spear != null && !spear.m_213877_()) {
                spear.m_146870_();
                spear = null;
            }
            damageArea(center, 4.6, 8.0F, 4.0F, 1.15, 3);
            spawnRing(center, 2.2, ParticleTypes.f_123744_, 18);
            spawnRing(center, 4.5, ParticleTypes.f_123797_, 24);
            level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_,
                    8, 1.7, 0.7, 1.7, 0.0);
            level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_,
                    30, 2.0, 0.25, 2.0, 0.04);
            level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_ + 0.45, center.f_82481_,
                    54, 2.4, 1.2, 2.4, 0.1);
            level.m_8767_(ParticleTypes.f_175834_, center.f_82479_, center.f_82480_ + 0.35, center.f_82481_,
                    40, 3.0, 0.55, 3.0, 0.06);
            level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_,
                    42, 2.2, 0.35, 2.2, 0.06);
            level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 0.8, center.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
        }

        /**
         * The box's half-height is radius × 0.55, for example 3.575 for the stomp's 6.5. Each
         * entity takes the physical hit; the magic hit, the fire and the mob retarget apply only
         * while its m_6084_ check still passes. Knockback points horizontally away from center,
         * with an upward part of knockback × 0.25 capped at 0.35.
         */
        private void damageArea(Vec3 center, double radius, float physicalDamage, float magicDamage,
                double knockback, int fireSeconds) {
            AABB area = new AABB(center, center).m_82377_(radius, radius * 0.55, radius);
            for (LivingEntity enemy : level.m_6443_(LivingEntity.class, area,
                    entity -> entity != horse && LegionRelations.canTarget(commander, entity))) {
                enemy.f_19802_ = 0;
                enemy.m_6469_(commander.m_269291_().m_269333_(commander), physicalDamage);
                if (magicDamage > 0.0F && enemy.m_6084_()) {
                    enemy.f_19802_ = 0;
                    enemy.m_6469_(commander.m_269291_().m_269425_(), magicDamage);
                }
                if (fireSeconds > 0 && enemy.m_6084_()) {
                    enemy.m_20254_(fireSeconds);
                }
                if (enemy instanceof Mob mob && enemy.m_6084_()) {
                    mob.m_6710_(commander);
                }
                Vec3 push = enemy.m_20182_().m_82546_(center).m_82542_(1.0, 0.0, 1.0);
                if (push.m_82556_() > 0.001) {
                    push = push.m_82541_().m_82490_(knockback);
                    enemy.m_5997_(push.f_82479_, Math.min(0.35, knockback * 0.25), push.f_82481_);
                }
            }
        }

        /**
         * Nudges targetable entities near the horse outward by 0.28, using the horse's box grown
         * 0.85 sideways and 0.3 up and down. An entity exactly at the horse's center is pushed
         * along rideDirection instead.
         */
        private void pushNearbyEnemies() {
            final AABB path = horse.m_20191_().m_82377_(0.85, 0.3, 0.85);
            for (LivingEntity enemy : level.m_6443_(LivingEntity.class, path,
                    entity -> LegionRelations.canTarget(commander, entity))) {
                Vec3 push = enemy.m_20182_().m_82546_(horse.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (push.m_82556_() < 0.001) {
                    push = rideDirection;
                }
                if (push.m_82556_() > 0.001) {
                    push = push.m_82541_().m_82490_(0.28);
                    enemy.m_5997_(push.f_82479_, 0.06, push.f_82481_);
                }
            }
        }

        /**
         * Returns the target point when it is within 12 blocks horizontally; otherwise returns a
         * point 4.5 blocks toward it, keeping the maneuver close to the horse.
         */
        private Vec3 selectNearbyManeuverCenter() {
            final Vec3 desired = targetPoint();
            if (horizontalDistance(horse.m_20182_(), desired) <= 12.0) {
                return desired;
            }
            Vec3 direction = horizontalDirection(horse.m_20182_(), desired);
            return horse.m_20182_().m_82549_(direction.m_82490_(4.5));
        }

        private Vec3 targetPoint() {
            return targetAnchor;
        }

        /**
         * Searches up to 96 blocks down and up from the candidate's height, so a flying target
         * anchors to ground beneath or above it. The raw position is used when nothing is found.
         */
        private Vec3 battlefieldAnchor(LivingEntity candidate) {
            return findGroundPosition(
                    candidate.m_20185_(),
                    candidate.m_20189_(),
                    candidate.m_20186_(),
                    96).orElse(candidate.m_20182_());
        }

        /**
         * Scans the column at (x, z) for a floor block to stand on, starting with the block under
         * referenceY and alternating down then up. For referenceY 64.5 it tries floor 63, then 62
         * and 64, then 61 and 65, and so on out to searchRange. The first accepted candidate wins,
         * so the lower floor is preferred at equal distance.
         */
        private Optional<Vec3> findGroundPosition(double x, double z, double referenceY, int searchRange) {
            final int baseFloorY = Mth.m_14107_(referenceY) - 1;
            for (int distance = 0; distance <= searchRange; distance++) {
                final Optional<Vec3> below = groundCandidate(x, z, baseFloorY - distance);
                if (below.isPresent()) {
                    return below;
                }
                if (distance > 0) {
                    final Optional<Vec3> above = groundCandidate(x, z, baseFloorY + distance);
                    if (above.isPresent()) {
                        return above;
                    }
                }
            }
            return Optional.empty();
        }

        /**
         * A floor must lie within the level's height bounds and have a collision shape that passes
         * the m_83281_ test; the candidate stands on the top of that shape. It is then rejected by
         * the m_6425_ test just above it, by the m_6857_ check or by a collision in the mounted
         * box.
         */
        private Optional<Vec3> groundCandidate(double x, double z, int floorY) {
            if (floorY < level.m_141937_() || floorY >= level.m_151558_()) {
                return Optional.empty();
            }
            final BlockPos floor = new BlockPos(Mth.m_14107_(x), floorY, Mth.m_14107_(z));
            final VoxelShape shape = level.m_8055_(floor).m_60812_(level, floor);
            if (shape.m_83281_()) {
                return Optional.empty();
            }
            final Vec3 candidate = new Vec3(x, floorY + shape.m_83297_(Direction.Axis.Y), z);
            if (!level.m_6425_(BlockPos.m_274446_(candidate.m_82520_(0.0, 0.05, 0.0))).m_76178_()) {
                return Optional.empty();
            }
            if (!level.m_6857_().m_61937_(BlockPos.m_274446_(candidate))) {
                return Optional.empty();
            }
            return isMountedPositionClear(candidate) ? Optional.of(candidate) : Optional.empty();
        }

        /**
         * Moves the horse's box to position and adds RIDER_HEADROOM on top. Any collision found
         * with the horse as the querying entity makes the spot unusable.
         */
        private boolean isMountedPositionClear(Vec3 position) {
            final AABB base = horse.m_20191_().m_82386_(
                    position.f_82479_ - horse.m_20185_(),
                    position.f_82480_ - horse.m_20186_(),
                    position.f_82481_ - horse.m_20189_());
            final AABB mountedBox = new AABB(
                    base.f_82288_,
                    base.f_82289_,
                    base.f_82290_,
                    base.f_82291_,
                    base.f_82292_ + RIDER_HEADROOM,
                    base.f_82293_);
            return !level.m_186434_(horse, mountedBox).iterator().hasNext();
        }

        /**
         * Probes evenly spaced points along the segment, skipping from and including to. A
         * 1.0-block move gives 4 probes at 0.25, 0.5, 0.75 and 1.0, and a zero-length move still
         * checks to once.
         */
        private boolean isMovementPathClear(Vec3 from, Vec3 to) {
            final double distance = from.m_82554_(to);
            final int samples = Math.max(1, Mth.m_14165_(distance / MOVEMENT_SAMPLE_DISTANCE));
            for (int sample = 1; sample <= samples; sample++) {
                if (!isMountedPositionClear(from.m_165921_(to, sample / (double) samples))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The start packet carries the commander's UUID, its m_19879_ value and its position, and
         * each receiver is recorded in soundListeners.
         */
        private void playSummonEffect() {
            spawnRing(horse.m_20182_(), 1.4, ParticleTypes.f_123744_, 14);
            level.m_8767_(ParticleTypes.f_123777_, horse.m_20185_(), horse.m_20186_() + 0.2, horse.m_20189_(),
                    20, 0.8, 0.25, 0.8, 0.03);
            final MeteorFallSoundPacket startPacket = new MeteorFallSoundPacket(
                    commander.m_20148_(), commander.m_19879_(), true,
                    commander.m_20185_(), commander.m_20186_(), commander.m_20189_());
            final double radiusSqr = SOUND_TRACKING_RADIUS * SOUND_TRACKING_RADIUS;
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_20280_(commander) > radiusSqr) {
                    continue;
                }
                ModMessages.sendToPlayer(startPacket, player);
                soundListeners.add(player.m_20148_());
            }
        }

        private void stopSkillSound() {
            // Listeners are looked up by UUID through the server's player list, and players no
            // longer found are skipped. The set is cleared afterwards, so a second call sends
            // nothing.
            if (soundListeners.isEmpty() || level.m_7654_() == null) {
                return;
            }
            final MeteorFallSoundPacket stopPacket = new MeteorFallSoundPacket(
                    commander.m_20148_(), commander.m_19879_(), false,
                    commander.m_20185_(), commander.m_20186_(), commander.m_20189_());
            for (UUID listenerId : soundListeners) {
                final ServerPlayer player = level.m_7654_().m_6846_().m_11259_(listenerId);
                if (player != null) {
                    ModMessages.sendToPlayer(stopPacket, player);
                }
            }
            soundListeners.clear();
        }

        private void gallopTrail(boolean energetic) {
            // Energetic trails spawn more particles, plus an extra burst on every fifth phaseTick.
            final int flameCount = energetic ? 7 : 4;
            level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.15, horse.m_20189_(),
                    flameCount, 0.35, 0.08, 0.35, 0.015);
            level.m_8767_(ParticleTypes.f_175834_, horse.m_20185_(), horse.m_20186_() + 0.18, horse.m_20189_(),
                    energetic ? 3 : 2, 0.22, 0.08, 0.22, 0.012);
            level.m_8767_(ParticleTypes.f_123796_, horse.m_20185_(), horse.m_20186_() + 0.05, horse.m_20189_(),
                    2, 0.30, 0.04, 0.30, 0.015);
            if (energetic && phaseTick % 5 == 0) {
                level.m_8767_(ParticleTypes.f_123756_, horse.m_20185_(), horse.m_20186_() + 0.1, horse.m_20189_(),
                        2, 0.25, 0.05, 0.25, 0.0);
            }
        }

        private void aerialTrail(double progress) {
            // Progress between 0.4 and 0.6 counts as near the apex and spawns fewer particles.
            final boolean nearApex = Math.abs(progress - 0.5) < 0.1;
            level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.35, horse.m_20189_(),
                    nearApex ? 7 : 11, 0.55, 0.38, 0.55, 0.025);
            level.m_8767_(ParticleTypes.f_175834_, horse.m_20185_(), horse.m_20186_() + 0.30, horse.m_20189_(),
                    nearApex ? 3 : 5, 0.32, 0.25, 0.32, 0.02);
            level.m_8767_(ParticleTypes.f_123777_, horse.m_20185_(), horse.m_20186_() + 0.20, horse.m_20189_(),
                    nearApex ? 2 : 3, 0.30, 0.20, 0.30, 0.015);
        }

        /**
         * Places the horse directly at position after the sampled collision check and clears its
         * velocity, passing aerial to m_20242_. A false return leaves the horse where it was.
         */
        private boolean moveHorse(Vec3 position, boolean aerial) {
            if (!isMovementPathClear(horse.m_20182_(), position)) {
                return false;
            }
            horse.f_19794_ = false;
            horse.m_20242_(aerial);
            horse.m_20256_(Vec3.f_82478_);
            horse.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, horse.m_146908_(), 0.0F);
            horse.f_19864_ = true;
            return true;
        }

        /**
         * Turns the horse toward the anchor. When the target is valid, it also turns the
         * commander's head toward the target's eyes, within 55° of its body yaw, and its pitch
         * within ±30°, passing steps of 10 and 6 to m_14148_.
         */
        private void faceTarget() {
            face(horizontalDirection(horse.m_20182_(), targetPoint()));
            if (!isCurrentTargetValid()) {
                return;
            }
            final Vec3 look = target.m_146892_().m_82546_(commander.m_146892_());
            final double horizontal = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
            final float desiredHeadYaw = yawFromDirection(look);
            final float relativeYaw = Mth.m_14036_(
                    Mth.m_14177_(desiredHeadYaw - commander.f_20883_), -55.0F, 55.0F);
            final float headYaw = Mth.m_14148_(commander.m_6080_(), commander.f_20883_ + relativeYaw, 10.0F);
            final float desiredPitch = (float) -(Mth.m_14136_(look.f_82480_, horizontal) * 57.2957763671875);
            commander.m_5616_(headYaw);
            commander.m_146926_(Mth.m_14148_(commander.m_146909_(),
                    Mth.m_14036_(desiredPitch, -30.0F, 30.0F), 6.0F));
        }

        /**
         * Records the direction as rideDirection and chains the turn: horse yaw follows the
         * desired yaw, the commander's body follows the horse, and the head follows the body. The
         * steps passed to m_14148_ are 12, 14 and 16, and the commander's pitch is moved toward 0.
         */
        private void face(Vec3 direction) {
            if (direction.m_82556_() < 0.001) {
                return;
            }
            rideDirection = direction;
            final float desiredYaw = yawFromDirection(direction);
            final float horseYaw = Mth.m_14148_(horse.m_146908_(), desiredYaw, 12.0F);
            final float commanderYaw = Mth.m_14148_(commander.f_20883_, horseYaw, 14.0F);
            final float headYaw = Mth.m_14148_(commander.m_6080_(), commanderYaw, 16.0F);
            horse.m_146922_(horseYaw);
            horse.f_20883_ = horseYaw;
            horse.m_5616_(horseYaw);
            commander.m_146922_(commanderYaw);
            commander.f_20883_ = commanderYaw;
            commander.m_5616_(headYaw);
            commander.m_146926_(Mth.m_14148_(commander.m_146909_(), 0.0F, 6.0F));
        }

        private static float yawFromDirection(Vec3 direction) {
            return (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875) - 90.0F;
        }

        /**
         * Resets phaseTick but not castTick, so per-phase timings start from zero while the
         * timeline constants keep counting.
         */
        private void enterPhase(Phase next) {
            phase = next;
            phaseTick = 0;
        }

        /**
         * Runs once per cast, after its map entry is removed. The weapon is restored before
         * dismounting, and the commander's two captured flags are put back. When the server is
         * stopping, the stop packets, the lock release and the particles are skipped. The horse is
         * discarded last.
         */
        private void cleanup(boolean serverStopping) {
            if (serverStopping) {
                soundListeners.clear();
            } else {
                stopSkillSound();
            }
            if (spear != null && !spear.m_213877_()) {
                spear.m_146870_();
            }
            if (!commander.m_213877_()) {
                restoreOriginalWeapon();
                if (commander.m_20202_() == horse) {
                    commander.m_8127_();
                }
                commander.m_21557_(commanderWasNoAi);
                commander.m_20331_(commanderWasInvulnerable);
                commander.m_20242_(false);
                commander.m_20256_(Vec3.f_82478_);
                commander.f_19864_ = true;
                if (!serverStopping) {
                    MountedUltimateLock.markFinished(commander);
                }
            }
            if (!horse.m_213877_()) {
                horse.m_30665_(false);
                if (!serverStopping) {
                    level.m_8767_(ParticleTypes.f_123759_, horse.m_20185_(), horse.m_20186_() + 0.6, horse.m_20189_(),
                            18, 0.7, 0.6, 0.7, 0.04);
                }
                horse.m_146870_();
            }
        }

        /**
         * Spreads count single particles evenly around the circle, 0.08 above center; 24 particles
         * come out 15° apart.
         */
        private void spawnRing(Vec3 center, double radius, SimpleParticleType particle, int count) {
            for (int i = 0; i < count; i++) {
                final double angle = Math.PI * 2.0 * i / count;
                level.m_8767_(particle,
                        center.f_82479_ + Math.cos(angle) * radius,
                        center.f_82480_ + 0.08,
                        center.f_82481_ + Math.sin(angle) * radius,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        /**
         * Like spawnRing, but turned by rotation and given a height wave of ±0.12 with three peaks
         * per turn that shifts with spearEmbeddedTick. Every second point adds a higher particle.
         */
        private void spawnContractingFireRing(Vec3 center, double radius, double rotation, int count) {
            for (int i = 0; i < count; i++) {
                final double angle = rotation + Math.PI * 2.0 * i / count;
                final double x = center.f_82479_ + Math.cos(angle) * radius;
                final double z = center.f_82481_ + Math.sin(angle) * radius;
                final double wave = Math.sin(angle * 3.0 + spearEmbeddedTick * 0.25) * 0.12;
                level.m_8767_(ParticleTypes.f_123744_, x, center.f_82480_ + 0.18 + wave, z,
                        1, 0.0, 0.025, 0.0, 0.0);
                if (i % 2 == 0) {
                    level.m_8767_(ParticleTypes.f_175834_, x, center.f_82480_ + 0.42 + wave, z,
                            1, 0.0, 0.02, 0.0, 0.0);
                }
            }
        }

        /**
         * Unit direction in the x-z plane, or zero when the points are under about 0.032 apart
         * horizontally (squared 0.001). Callers test for that zero before using the result as a
         * heading.
         */
        private static Vec3 horizontalDirection(Vec3 from, Vec3 to) {
            Vec3 difference = to.m_82546_(from).m_82542_(1.0, 0.0, 1.0);
            return difference.m_82556_() < 0.001 ? Vec3.f_82478_ : difference.m_82541_();
        }

        private static double horizontalDistance(Vec3 first, Vec3 second) {
            double x = first.f_82479_ - second.f_82479_;
            double z = first.f_82481_ - second.f_82481_;
            return Math.sqrt(x * x + z * z);
        }
    }
}
