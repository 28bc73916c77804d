/*
 * Runs a hold-to-charge ground-slam leap shared by players, champion commanders, the New King boss
 * and high-rank legion commanders. Start methods put a Charge in CHARGES, and each server tick
 * ages it; a player's release picks a quick attack, a leap or the cavalry charge by that age,
 * while non-player charges launch themselves at 20 ticks toward a predicted target spot. A leap in
 * LEAPS moves its actor along a sine arc each tick until it lands or is blocked, then damages and
 * knocks back nearby entities that canHarm allows. Gravity is switched off for the flight and the
 * saved flag is put back on impact and by cleanup on logout, dimension change, death, encounter
 * cancel or server stop. The start methods refuse an actor that already has a charge or a leap.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Server-side handling of the Blazing Sun leap.
 * A short hold charges a 20-tick leap; a full 40-tick hold starts the iron
 * cavalry charge instead. A quick click is a plain melee attack.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlazingSunLeapHandler {
    /**
     * Release at this age or later (below 40) starts a leap; auto-release charges launch on
     * exactly this tick.
     */
    public static final int LEAP_CHARGE_TICKS = 20;
    /**
     * Release at this age or later hands off to the cavalry charge; renderCharge also divides by
     * it, so the charge effect keeps growing until tick 40.
     */
    public static final int CAVALRY_CHARGE_TICKS = 40;

    /**
     * Flight time in ticks; progress = age / 18 drives the arc in Leap.tick.
     */
    private static final int LEAP_TICKS = 18;
    /**
     * Horizontal distance from the start to the requested landing point, before findLanding fixes
     * its height.
     */
    private static final double LEAP_DISTANCE = 13.0D;
    /**
     * Peak extra height, reached at half progress through sin(progress * PI).
     */
    private static final double LEAP_HEIGHT = 5.8D;
    /**
     * Impact reach on each horizontal side; readyCue draws its ring at 30% of it, 2.1 blocks.
     */
    private static final double IMPACT_RADIUS = 7.0D;
    private static final float IMPACT_DAMAGE = 8.0F;

    /**
     * Pending charges keyed by actor UUID, removed on release, cancel, an invalid actor or target,
     * or auto-launch.
     */
    private static final Map<UUID, Charge> CHARGES = new HashMap<>();
    /**
     * Leaps in flight keyed by actor UUID; an entry here blocks a second leap for the same actor.
     */
    private static final Map<UUID, Leap> LEAPS = new HashMap<>();

    /**
     * GOLD is used for the trail, the impact ring and the cavalry cue; PALE_GOLD alternates with
     * it in the charge ring and forms the leap-ready ring.
     */
    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1.0F, 0.64F, 0.08F), 1.35F);
    private static final DustParticleOptions PALE_GOLD =
            new DustParticleOptions(new Vector3f(1.0F, 0.90F, 0.42F), 1.05F);

    private BlazingSunLeapHandler() {
    }

    /**
     * Returns true only when a charge is recorded: the player must hold Blazing Sun with it off
     * cooldown, must not be riding, and must have no meteor fall, cavalry charge or leap running.
     * The player charge has no target and no auto-release, so only releasePlayer or cancelPlayer
     * ends it on purpose. It requires the weapon, so tickCharges drops it if the item changes. The
     * current New King encounter id, if any, lets cancelEncounter clear it.
     */
    public static boolean beginPlayer(ServerPlayer player) {
        if (!player.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())
                || player.m_36335_().m_41519_(MyMod.BLAZING_SUN.get())
                || player.m_20159_()
                || PlayerMeteorFallHandler.isActive(player)
                || IronCavalryHandler.isActive(player)
                || isActive(player)) {
            return false;
        }
        CHARGES.put(player.m_20148_(), new Charge(player.m_284548_(), player.m_20148_(),
                null, NewKingEncounterManager.encounterId(player).orElse(null), false, true));
        return true;
    }

    public static void releasePlayer(ServerPlayer player, int targetEntityId) {
        // The charge is removed before any check, so every return path below still discards it.
        Charge charge = CHARGES.remove(player.m_20148_());
        if (!player.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())) {
            return;
        }
        // No charge means a quick click, a charge that tickCharges dropped, or one that was
        // cancelled; all are treated as a plain attack.
        if (charge == null) {
            performShortAttack(player, targetEntityId);
            return;
        }
        if (charge.level() != player.m_9236_()) {
            // The charge was started in another dimension; ignore the release.
            return;
        }
        // Example: release at age 45 starts cavalry, at 25 a leap along the horizontal look, and
        // at 12 a quick attack on the client-given target id.
        if (charge.age() >= CAVALRY_CHARGE_TICKS) {
            IronCavalryHandler.tryStartPlayer(player);
        } else if (charge.age() >= LEAP_CHARGE_TICKS) {
            startLeap(player, horizontalLook(player), charge.encounterId());
        } else {
            performShortAttack(player, targetEntityId);
        }
    }

    /**
     * Drops only a pending charge; a leap already in flight keeps going.
     */
    public static void cancelPlayer(ServerPlayer player) {
        CHARGES.remove(player.m_20148_());
    }

    /**
     * Champion commanders must hold Blazing Sun and have a living target. The charge
     * auto-releases, requires the weapon and stores the target UUID for aiming. Stopping
     * navigation keeps the commander in place while it charges.
     */
    public static boolean tryStartBoss(OldKingdomLegionEntity commander, LivingEntity target) {
        if (!(commander.m_9236_() instanceof ServerLevel level)
                || !commander.isChampion()
                || !target.m_6084_()
                || !commander.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())
                || commander.m_20159_()
                || isActive(commander)
                || IronCavalryHandler.isActive(commander)) {
            return false;
        }
        CHARGES.put(commander.m_20148_(), new Charge(level, commander.m_20148_(),
                target.m_20148_(), commander.getEncounterId(), true, true));
        commander.m_21573_().m_26573_();
        return true;
    }

    /** Starts a leap charge for the New King boss. */
    public static boolean tryStartNewKing(NewKingBossEntity boss, LivingEntity target) {
        if (!(boss.m_9236_() instanceof ServerLevel level)
                || target == null || !target.m_6084_() || boss.m_20159_()
                || isActive(boss) || IronCavalryHandler.isActive(boss)) return false;
        // requiresWeapon is false, so the boss keeps the charge whatever it holds; auto-release
        // launches it at LEAP_CHARGE_TICKS.
        CHARGES.put(boss.m_20148_(), new Charge(level, boss.m_20148_(), target.m_20148_(),
                boss.getEncounterId(), true, false));
        boss.m_21573_().m_26573_();
        return true;
    }

    /** Starts a leap charge for a high-rank jinjun legion commander. */
    public static boolean tryStartLegion(Skeleton commander, LivingEntity target) {
        // Needs a high-rank commander whose persistent LegionType tag is "jinjun", a target
        // LegionRelations allows, no ride, and no meteor fall, leap or cavalry charge in progress.
        if (!(commander.m_9236_() instanceof ServerLevel level)
                || target == null || !target.m_6084_()
                || !LegionManager.isHighRank(commander)
                || !"jinjun".equals(commander.getPersistentData().m_128461_("LegionType"))
                || !LegionRelations.canTarget(commander, target)
                || commander.m_20159_()
                || MeteorFallHandler.isActive(commander)
                || isActive(commander)
                || IronCavalryHandler.isActive(commander)) return false;
        // No encounter id is stored, so cancelEncounter never clears legion charges or leaps.
        CHARGES.put(commander.m_20148_(), new Charge(level, commander.m_20148_(),
                target.m_20148_(), null, true, false));
        commander.m_21573_().m_26573_();
        return true;
    }

    public static boolean isActive(LivingEntity actor) {
        UUID id = actor.m_20148_();
        // Both maps count, so an actor that is charging or mid-leap cannot start another one.
        return CHARGES.containsKey(id) || LEAPS.containsKey(id);
    }

    /** Removes charges and leaps tied to the given encounter. */
    public static void cancelEncounter(UUID encounterId) {
        // Charges need no cleanup; leaps do, because the actor's gravity flag must be restored.
        CHARGES.values().removeIf(charge -> encounterId.equals(charge.encounterId()));
        // Iterating a copy lets entries be removed during the loop; the identity check and the
        // two-argument remove skip a leap that was replaced or removed meanwhile, so cleanup runs
        // once per removed leap.
        for (var entry : List.copyOf(LEAPS.entrySet())) {
            UUID actorId = entry.getKey();
            Leap leap = entry.getValue();
            if (LEAPS.get(actorId) != leap || !encounterId.equals(leap.encounterId)
                    || !LEAPS.remove(actorId, leap)) continue;
            leap.cleanup();
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The server tick event fires in both START and END phases; filtering to END ages each
        // charge and leap once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Charges go first, so a leap launched by auto-release this tick is moved by tickLeaps in
        // the same tick.
        tickCharges();
        tickLeaps();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout, dimension change and death all share removeActor: the charge is dropped and any
        // leap is cleaned up on the event's entity.
        removeActor(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        removeActor(event.getEntity());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        removeActor(event.getEntity());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The leaps are copied and the maps cleared before cleanup, so nothing stays registered
        // once the server stops.
        List<Leap> leaps = List.copyOf(LEAPS.values());
        LEAPS.clear();
        CHARGES.clear();
        leaps.forEach(Leap::cleanup);
    }

    private static void tickCharges() {
        // An explicit iterator allows removing the current entry inside the loop.
        Iterator<Map.Entry<UUID, Charge>> iterator = CHARGES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Charge> entry = iterator.next();
            Charge charge = entry.getValue();
            // The actor is looked up by UUID only in the level where the charge began; if it is no
            // longer found there the charge is dropped.
            Entity raw = charge.level().m_8791_(charge.actorId());
            if (!(raw instanceof LivingEntity actor) || !actor.m_6084_() || actor.m_213877_()
                    || actor.m_20159_()
                    || charge.requiresWeapon() && !actor.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())) {
                iterator.remove();
                continue;
            }

            // Age goes up before the checks, so the first tick sees 1 and age 20 falls on the
            // twentieth tick.
            int age = charge.age() + 1;
            charge.setAge(age);
            LivingEntity target = charge.targetId() == null ? null
                    : living(charge.level(), charge.targetId());
            // Auto charges end at once if the target is gone or dead; otherwise the actor is
            // frozen, its navigation stopped and it is turned to face the target every tick.
            if (charge.autoRelease()) {
                if (target == null || !target.m_6084_()) {
                    iterator.remove();
                    continue;
                }
                actor.m_20256_(Vec3.f_82478_);
                if (actor instanceof Mob mob) {
                    mob.m_21573_().m_26573_();
                }
                face(actor, target.m_20182_());
            }
            // Effects every fourth tick: ages 4, 8, 12, and so on.
            if (age % 4 == 0) {
                renderCharge(charge.level(), actor, age);
            }
            // The ready cue plays for every charge at age 20. Auto charges are removed and
            // launched here, so they never reach 40; player charges keep counting.
            if (age == LEAP_CHARGE_TICKS) {
                readyCue(charge.level(), actor);
                if (charge.autoRelease()) {
                    iterator.remove();
                    // Aim at where the target will be after a few ticks of its current motion.
                    Vec3 prediction = target.m_20182_()
                            .m_82549_(target.m_20184_().m_82542_(6.0D, 0.0D, 6.0D));
                    // The offset from the actor to the predicted spot is the requested direction;
                    // startLeap flattens and normalizes it.
                    startLeap(actor, prediction.m_82546_(actor.m_20182_()), charge.encounterId());
                }
            } else if (age == CAVALRY_CHARGE_TICKS && actor instanceof ServerPlayer) {
                cavalryReadyCue(charge.level(), actor);
            }
        }
    }

    private static void tickLeaps() {
        // A copy is iterated so entries can be removed; the identity check skips a leap replaced
        // or removed since the copy was made.
        for (var entry : List.copyOf(LEAPS.entrySet())) {
            UUID actorId = entry.getKey();
            Leap leap = entry.getValue();
            if (LEAPS.get(actorId) != leap) continue;
            // tick returns false once the leap ends; the leap is then removed and cleanup restores
            // the saved gravity flag again.
            if (leap.tick()) continue;
            if (LEAPS.remove(actorId, leap)) leap.cleanup();
        }
    }

    /**
     * Does nothing outside a ServerLevel or while a leap is already running for this actor.
     */
    private static void startLeap(LivingEntity actor, Vec3 requestedDirection, UUID encounterId) {
        if (!(actor.m_9236_() instanceof ServerLevel level) || LEAPS.containsKey(actor.m_20148_())) {
            return;
        }
        Vec3 direction = requestedDirection.m_82542_(1.0D, 0.0D, 1.0D);
        // A direction whose flattened squared length is below 0.01 (for example a target straight
        // above) falls back to the horizontal look.
        if (direction.m_82556_() < 1.0E-2D) {
            direction = horizontalLook(actor);
        }
        direction = direction.m_82541_();
        Vec3 start = actor.m_20182_();
        // The desired point lies 13 blocks along the unit direction; findLanding then puts it on
        // the ground below.
        Vec3 landing = findLanding(level, actor, start.m_82549_(direction.m_82490_(LEAP_DISTANCE)));
        // The actor's current no-gravity flag is saved so impact and cleanup can put it back.
        Leap leap = new Leap(level, actor.m_20148_(), encounterId, start, landing, actor.m_20068_());
        LEAPS.put(actor.m_20148_(), leap);
        // Gravity is off, fall distance reset and velocity zeroed because Leap.tick sets the
        // position directly; the fall-distance reset keeps fall damage from building up over the
        // arc.
        actor.m_20242_(true);
        actor.f_19789_ = 0.0F;
        actor.m_20256_(Vec3.f_82478_);
        actor.m_6674_(InteractionHand.MAIN_HAND);
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12518_,
                soundSource(actor), 1.25F, 0.78F);
        level.m_8767_(ParticleTypes.f_123744_, actor.m_20185_(), actor.m_20186_() + 0.5D,
                actor.m_20189_(), 24, 0.55D, 0.45D, 0.55D, 0.07D);
    }

    private static Vec3 findLanding(ServerLevel level, LivingEntity actor, Vec3 desired) {
        // The ray runs down from 9 above the higher of the actor and desired heights to 18 below
        // the actor, capped at one above the minimum build height. Example: actor and desired y =
        // 64 gives a ray from 73 to 46. Fluids are ignored; a block hit lands 0.03 above it, and a
        // miss keeps the actor's height.
        Vec3 from = new Vec3(desired.f_82479_, Math.max(actor.m_20186_(), desired.f_82480_) + 9.0D, desired.f_82481_);
        Vec3 to = new Vec3(desired.f_82479_, Math.max(level.m_141937_() + 1.0D,
                actor.m_20186_() - 18.0D), desired.f_82481_);
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, actor));
        double y = hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().f_82480_ + 0.03D : actor.m_20186_();
        return new Vec3(desired.f_82479_, y, desired.f_82481_);
    }

    private static void performShortAttack(ServerPlayer player, int targetEntityId) {
        // A negative id means no target was sent, so the player only swings.
        if (targetEntityId < 0) {
            player.m_21011_(InteractionHand.MAIN_HAND, true);
            return;
        }
        Entity target = player.m_9236_().m_6815_(targetEntityId);
        // The target must exist, be alive, lie within 6 blocks (36 squared) and be visible; if any
        // check fails there is no attack and no swing.
        if (target == null || !target.m_6084_() || player.m_20280_(target) > 36.0D
                || !player.m_142582_(target)) {
            return;
        }
        player.m_5706_(target);
        player.m_21011_(InteractionHand.MAIN_HAND, true);
    }

    private static void renderCharge(ServerLevel level, LivingEntity actor, int age) {
        // Example at age 20: progress 0.5, ring radius 1.075, ring height +0.45 and 3 extra
        // particles. The ring turns with game time, 0.22 radians per tick, and its 10 points
        // alternate colours.
        double progress = Math.min(1.0D, age / (double) CAVALRY_CHARGE_TICKS);
        double radius = 0.65D + progress * 0.85D;
        double rotation = level.m_46467_() * 0.22D;
        int points = 10;
        for (int index = 0; index < points; index++) {
            double angle = rotation + index * Math.PI * 2.0D / points;
            level.m_8767_(index % 2 == 0 ? GOLD : PALE_GOLD,
                    actor.m_20185_() + Math.cos(angle) * radius, actor.m_20186_() + 0.2D + progress * 0.5D,
                    actor.m_20189_() + Math.sin(angle) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        level.m_8767_(ParticleTypes.f_123744_, actor.m_20185_(), actor.m_20186_() + 0.55D,
                actor.m_20189_(), 2 + (int)(progress * 3.0D), 0.35D, 0.35D, 0.35D, 0.015D);
    }

    private static void readyCue(ServerLevel level, LivingEntity actor) {
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11736_,
                soundSource(actor), 1.15F, 1.45F);
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12376_,
                soundSource(actor), 0.90F, 1.18F);
        // A 2.1-block ring of 30 pale points marks the leap as ready.
        ring(level, actor.m_20182_().m_82520_(0.0D, 0.25D, 0.0D), IMPACT_RADIUS * 0.30D,
                30, PALE_GOLD);
        level.m_8767_(ParticleTypes.f_123810_, actor.m_20185_(), actor.m_20186_() + 1.0D, actor.m_20189_(),
                22, 0.75D, 0.80D, 0.75D, 0.045D);
    }

    private static void cavalryReadyCue(ServerLevel level, LivingEntity actor) {
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12355_.m_203334_(),
                soundSource(actor), 1.0F, 1.28F);
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11677_,
                soundSource(actor), 1.20F, 0.68F);
        // A fixed 2.8-block ring of 40 gold points marks the cavalry charge as ready.
        ring(level, actor.m_20182_().m_82520_(0.0D, 0.20D, 0.0D), 2.8D,
                40, GOLD);
        level.m_8767_(ParticleTypes.f_123797_, actor.m_20185_(), actor.m_20186_() + 1.0D,
                actor.m_20189_(), 28, 0.90D, 0.80D, 0.90D, 0.04D);
    }

    private static void impact(ServerLevel level, LivingEntity actor, Vec3 center) {
        // Players get a player-attack source; every other actor is cast to Mob for a mob-attack
        // source.
        DamageSource source = actor instanceof ServerPlayer player
                ? level.m_269111_().m_269075_(player)
                : level.m_269111_().m_269333_((Mob) actor);
        // The box reaches 7 blocks each way horizontally and 3.5 vertically around the landing
        // centre, filtered through canHarm.
        AABB area = new AABB(center, center).m_82377_(IMPACT_RADIUS, 3.5D, IMPACT_RADIUS);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                candidate -> canHarm(actor, candidate))) {
            // The invulnerability timer is cleared so the hit lands even on a target that was
            // struck moments before.
            target.f_19802_ = 0;
            target.m_6469_(source, IMPACT_DAMAGE);
            // Knockback points horizontally away from the centre at 1.15 strength with 0.38
            // upward; a target within about 0.1 of the centre gets no push.
            Vec3 push = target.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            if (push.m_82556_() > 1.0E-2D) {
                push = push.m_82541_().m_82490_(1.15D);
                target.m_5997_(push.f_82479_, 0.38D, push.f_82481_);
            }
        }
        level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_,
                soundSource(actor), 1.45F, 0.72F);
        level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11668_,
                soundSource(actor), 0.80F, 0.82F);
        level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.30D,
                center.f_82481_, 4, 1.4D, 0.25D, 1.4D, 0.0D);
        level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_ + 0.25D, center.f_82481_,
                22, 2.4D, 0.35D, 2.4D, 0.05D);
        level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_ + 0.30D, center.f_82481_,
                70, 3.4D, 0.55D, 3.4D, 0.04D);
        ring(level, center.m_82520_(0.0D, 0.18D, 0.0D), IMPACT_RADIUS, 64, GOLD);
    }

    private static boolean canHarm(LivingEntity actor, LivingEntity target) {
        // Dead targets and the actor itself are never hit. Players defer to OldKingdomCombat,
        // legion skeletons to LegionRelations and boss-faction actors to NewKingCombatRules; any
        // other actor harms nothing.
        if (!target.m_6084_() || target == actor) return false;
        if (actor instanceof ServerPlayer player) return OldKingdomCombat.canHarm(player, target);
        if (actor instanceof Skeleton guard && LegionRelations.isLegionMember(guard)) {
            return LegionRelations.canTarget(guard, target);
        }
        return actor instanceof BossFactionEntity faction
                && NewKingCombatRules.canBossHarm(faction, target);
    }

    private static void ring(ServerLevel level, Vec3 center, double radius, int points,
            DustParticleOptions particle) {
        for (int index = 0; index < points; index++) {
            // Points are evenly spaced in angle; every third one adds an extra particle with a
            // small upward spread.
            double angle = Math.PI * 2.0D * index / points;
            level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius, center.f_82480_,
                    center.f_82481_ + Math.sin(angle) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            if (index % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123744_, center.f_82479_ + Math.cos(angle) * radius,
                        center.f_82480_ + 0.05D, center.f_82481_ + Math.sin(angle) * radius,
                        1, 0.0D, 0.04D, 0.0D, 0.0D);
            }
        }
    }

    private static void face(LivingEntity actor, Vec3 target) {
        Vec3 direction = target.m_82546_(actor.m_20182_());
        // The constant turns radians into degrees; yaw is atan2(dz, dx) minus 90. Example: a
        // target due +z gives atan2(1, 0) = 90 degrees, so yaw 0. Body, head and rotation are all
        // set.
        float yaw = (float)(Math.atan2(direction.f_82481_, direction.f_82479_) * 57.2957763671875D) - 90.0F;
        actor.m_146922_(yaw);
        actor.m_5616_(yaw);
        actor.m_5618_(yaw);
    }

    private static Vec3 horizontalLook(LivingEntity actor) {
        // The look vector is flattened; when it is near vertical (squared length at most 0.01) the
        // yaw is used instead, so yaw 0 gives (0, 0, 1).
        Vec3 look = actor.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (look.m_82556_() > 1.0E-2D) {
            return look.m_82541_();
        }
        double radians = Math.toRadians(actor.m_146908_());
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
    }

    private static LivingEntity living(ServerLevel level, UUID entityId) {
        // Returns null when the UUID is not found in this level or the entity is not living.
        Entity entity = level.m_8791_(entityId);
        return entity instanceof LivingEntity living ? living : null;
    }

    private static SoundSource soundSource(LivingEntity actor) {
        // Player sounds use the players channel and all others the hostile channel.
        return actor instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    /**
     * Uses the event's entity directly, so gravity is restored even when the entity has already
     * left the leap's level, where cleanup() would not find it.
     */
    private static void removeActor(LivingEntity actor) {
        UUID actorId = actor.m_20148_();
        CHARGES.remove(actorId);
        Leap leap = LEAPS.remove(actorId);
        if (leap != null) {
            leap.cleanup(actor);
        }
    }

    /**
     * Level and ids are fixed when the charge starts; targetId is null for players, encounterId
     * may be null, and age is the only mutable state, raised by tickCharges.
     */
    private static final class Charge {
        private final ServerLevel level;
        private final UUID actorId;
        private final UUID targetId;
        private final UUID encounterId;
        private final boolean autoRelease;
        private final boolean requiresWeapon;
        private int age;

        private Charge(ServerLevel level, UUID actorId, UUID targetId, UUID encounterId,
                boolean autoRelease, boolean requiresWeapon) {
            this.level = level;
            this.actorId = actorId;
            this.targetId = targetId;
            this.encounterId = encounterId;
            this.autoRelease = autoRelease;
            this.requiresWeapon = requiresWeapon;
        }

        private ServerLevel level() { return level; }
        private UUID actorId() { return actorId; }
        private UUID targetId() { return targetId; }
        private UUID encounterId() { return encounterId; }
        private boolean autoRelease() { return autoRelease; }
        private boolean requiresWeapon() { return requiresWeapon; }
        private int age() { return age; }
        private void setAge(int age) { this.age = age; }
    }

    /**
     * Start and landing are fixed at launch; originalNoGravity is restored on impact and cleanup,
     * and impacted keeps the slam to one per leap.
     */
    private static final class Leap {
        private final ServerLevel level;
        private final UUID actorId;
        private final UUID encounterId;
        private final Vec3 start;
        private final Vec3 landing;
        private final boolean originalNoGravity;
        private int age;
        private boolean impacted;

        private Leap(ServerLevel level, UUID actorId, UUID encounterId, Vec3 start,
                Vec3 landing, boolean originalNoGravity) {
            this.level = level;
            this.actorId = actorId;
            this.encounterId = encounterId;
            this.start = start;
            this.landing = landing;
            this.originalNoGravity = originalNoGravity;
        }

        private boolean tick() {
            // Returns false, ending the leap, when the actor is missing, dead, removed or in
            // another level, when it collides, or when it lands.
            LivingEntity actor = living(level, actorId);
            if (actor == null || !actor.m_6084_() || actor.m_213877_()
                    || actor.m_9236_() != level) {
                return false;
            }

            age++;
            actor.m_20242_(true);
            actor.f_19789_ = 0.0F;
            actor.m_20256_(Vec3.f_82478_);
            // Example: at age 9 progress is 0.5, so the position is the midpoint of start and
            // landing raised 5.8; at age 18 it is exactly the landing point.
            double progress = Math.min(1.0D, age / (double) LEAP_TICKS);
            Vec3 base = start.m_165921_(landing, progress);
            Vec3 next = base.m_82520_(0.0D, Math.sin(progress * Math.PI) * LEAP_HEIGHT, 0.0D);
            Vec3 delta = next.m_82546_(actor.m_20182_());
            // The bounding box moved by this tick's delta is tested first; if it would collide,
            // the slam happens where the actor stands and it is not moved.
            if (!level.m_45756_(actor, actor.m_20191_().m_82383_(delta))) {
                impactNow(actor, actor.m_20182_());
                return false;
            }

            actor.m_6021_(next.f_82479_, next.f_82480_, next.f_82481_);
            // Trail particles every second tick.
            if (age % 2 == 0) {
                level.m_8767_(GOLD, actor.m_20185_(), actor.m_20186_() + 0.45D, actor.m_20189_(),
                        7, 0.35D, 0.25D, 0.35D, 0.015D);
                level.m_8767_(ParticleTypes.f_123744_, actor.m_20185_(), actor.m_20186_() + 0.35D,
                        actor.m_20189_(), 5, 0.30D, 0.22D, 0.30D, 0.025D);
            }
            // The final tick slams at the precomputed landing point, not at the actor's position.
            if (age >= LEAP_TICKS) {
                impactNow(actor, landing);
                return false;
            }
            return true;
        }

        private void impactNow(LivingEntity actor, Vec3 center) {
            // The flag makes a second call a no-op, so the slam lands once per leap.
            if (impacted) return;
            impacted = true;
            actor.m_20242_(originalNoGravity);
            actor.f_19789_ = 0.0F;
            actor.m_20256_(Vec3.f_82478_);
            impact(level, actor, center);
        }

        private void cleanup() {
            cleanup(living(level, actorId));
        }

        private void cleanup(LivingEntity actor) {
            // A null actor, not found in the leap's level, is skipped; otherwise gravity is
            // restored, fall distance reset and velocity zeroed.
            if (actor == null) return;
            actor.m_20242_(originalNoGravity);
            actor.f_19789_ = 0.0F;
            actor.m_20256_(Vec3.f_82478_);
        }
    }
}
