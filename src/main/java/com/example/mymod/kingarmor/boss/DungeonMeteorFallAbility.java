/*
 * Runs a scripted mounted meteor attack for the boss and for the JINJUN champion of an encounter.
 * tickEncounter first advances every running cast of that encounter, then may start a new one once
 * cooldowns, a major-skill reservation and the mounted-skill checks allow it. A started cast
 * spawns a horse, mounts the actor, swaps its main hand to a trident and drives both along a fixed
 * tick timeline: a circling opening, a stomp, a leaping arc with a guided spear, a ground recovery
 * with a pull, a final ascent, a dive and an impact. Running casts live in the static CASTS map
 * keyed by actor UUID, so an actor has at most one cast. Every way a cast ends goes through
 * Cast.cleanup, which restores the actor and frees the reservation.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.GuardVoiceHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;
import com.example.mymod.networking.MeteorFallSoundPacket;
import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class DungeonMeteorFallAbility {
    /**
     * Persistent-data key on each caster holding the game time at which its next cast may start; 0
     * means no time has been set yet.
     */
    private static final String NEXT_METEOR = "fantasyweapons:new_king_meteor_ready_at";
    /**
     * Timeline in ticks since the cast began: stomp at 80, spear release at 108, spear landing at
     * 112, final ascent from 139, dive from 186, impact at 190, end at 240.
     */
    private static final int STOMP_TICK = 80;
    private static final int SPEAR_TICK = 112;
    private static final int SPEAR_RELEASE_TICK = SPEAR_TICK - 4;
    private static final int FINAL_ASCENT_TICK = SPEAR_TICK + 27;
    private static final int DIVE_TICK = FINAL_ASCENT_TICK + 47;
    private static final int IMPACT_TICK = DIVE_TICK + 4;
    private static final int END_TICK = IMPACT_TICK + 50;
    private static final double SOUND_RADIUS = 128.0;
    /**
     * Running casts by actor UUID, shared by all encounters; entries are filtered by the encounter
     * id stored in each Cast.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();

    private DungeonMeteorFallAbility() {
    }

    /**
     * Order matters: running casts are ticked before any new cast is considered, so a cast that
     * ends this tick frees its actor and reservation first.
     */
    static void tickEncounter(NewKingEncounter encounter) {
        tickExisting(encounter);
        if (!encounter.phase().isCombatActive() || !encounter.majorAvailable()) {
            return;
        }
        NewKingBossEntity boss = encounter.boss();
        if (boss == null || NewKingWarStompAbility.isActive(boss) || CASTS.containsKey(boss.m_20148_())
                || IronCavalryHandler.isActive(boss)) {
            return;
        }
        long now = encounter.level().m_46467_();
        // The boss casts only outside the LONE_KING phase; if its attempt is skipped or fails,
        // control falls through and the commander may still cast this tick.
        if (encounter.phase() != NewKingEncounterPhase.LONE_KING) {
            long bossReady = boss.getPersistentData().m_128454_(NEXT_METEOR);
            // First sight of the boss only arms a 600-tick delay; after a successful cast the next
            // one is 500 ticks away.
            if (bossReady == 0L) {
                boss.getPersistentData().m_128356_(NEXT_METEOR, now + 600L);
            } else if (now >= bossReady && boss.f_19797_ % 10 == 0
                    && !MountedUltimateSelector.selectsIron(
                    boss, IronCavalryHandler.isSkillCooldownReady(boss), true)) {
                // The boss searches for a target within 80 blocks, while the commander below uses
                // 48.
                LivingEntity target = NewKingCombatAi.selectTarget(encounter, boss.m_20182_(), 80.0, boss.m_5448_());
                if (target != null && start(encounter, boss, target, true)) {
                    boss.getPersistentData().m_128356_(NEXT_METEOR, now + 500L);
                    return;
                }
            }
        }
        // Reservation availability is checked again here so the commander is not started once the
        // major slot is taken.
        OldKingdomLegionEntity commander = encounter.champion(OldKingdomLegionKind.JINJUN);
        if (commander == null || CASTS.containsKey(commander.m_20148_())
                || BlazingSunLeapHandler.isActive(commander) || IronCavalryHandler.isActive(commander)
                || !encounter.majorAvailable()) {
            return;
        }
        long ready = commander.getPersistentData().m_128454_(NEXT_METEOR);
        // The commander's first delay is 200 ticks and its cooldown after a cast is 600.
        if (ready == 0L) {
            commander.getPersistentData().m_128356_(NEXT_METEOR, now + 200L);
            return;
        }
        // Attempts happen only on ticks where the actor's f_19797_ counter is a multiple of 10,
        // which spaces out target searches.
        if (now < ready || commander.f_19797_ % 10 != 0) {
            return;
        }
        // When the mounted-skill selector picks the iron cavalry skill, the meteor yields for this
        // check.
        if (MountedUltimateSelector.selectsIron(
                commander, IronCavalryHandler.isSkillCooldownReady(commander), true)) {
            return;
        }
        LivingEntity target = NewKingCombatAi.selectTarget(encounter, commander.m_20182_(), 48.0, commander.m_5448_());
        if (target != null && start(encounter, commander, target, false)) {
            commander.getPersistentData().m_128356_(NEXT_METEOR, now + 600L);
        }
    }

    static boolean isActive(LivingEntity entity) {
        return CASTS.containsKey(entity.m_20148_());
    }

    /**
     * False until the key has been written, so an actor that never armed its timer does not count
     * as ready.
     */
    static boolean isCooldownReady(LivingEntity entity) {
        return entity.getPersistentData().m_128441_(NEXT_METEOR)
                && entity.m_9236_().m_46467_() >= entity.getPersistentData().m_128454_(NEXT_METEOR);
    }

    /**
     * Start path for callers outside the periodic scheduler; unlike tickEncounter it checks
     * neither the key's cooldown nor the phase.
     */
    static boolean tryStartRoyal(NewKingEncounter encounter, NewKingBossEntity boss, LivingEntity target) {
        return target != null && target.m_6084_() && !CASTS.containsKey(boss.m_20148_())
                && start(encounter, boss, target, true);
    }

    static void cancelEncounter(UUID encounterId) {
        // Iterates a copy because entries are removed during the loop; the identity check and
        // remove(key, value) skip a cast already removed or replaced, so each cast is cleaned
        // once.
        for (var entry : List.copyOf(CASTS.entrySet())) {
            UUID actorId = entry.getKey();
            Cast cast = entry.getValue();
            if (CASTS.get(actorId) != cast || !cast.encounterId.equals(encounterId)) {
                continue;
            }
            if (!CASTS.remove(actorId, cast)) {
                continue;
            }
            cast.cleanup();
        }
    }

    /**
     * Each cast of this encounter gets one tick; a cast whose tick returns false is removed and
     * cleaned, others are left alone.
     */
    private static void tickExisting(NewKingEncounter encounter) {
        for (var entry : List.copyOf(CASTS.entrySet())) {
            UUID actorId = entry.getKey();
            Cast cast = entry.getValue();
            if (CASTS.get(actorId) != cast || !cast.encounterId.equals(encounter.id())) {
                continue;
            }
            if (cast.tick(encounter)) {
                continue;
            }
            if (!CASTS.remove(actorId, cast)) {
                continue;
            }
            cast.cleanup();
        }
    }

    private static boolean start(NewKingEncounter encounter, LivingEntity actor, LivingEntity target, boolean royal) {
        // The major slot is reserved for the whole END_TICK length before anything is spawned;
        // every later failure releases it.
        if (actor.m_20159_() || IronCavalryHandler.isActive(actor) || !MountedUltimateLock.isReady(actor)
                || !encounter.tryReserveMajor(actor, END_TICK)) {
            return false;
        }
        ServerLevel level = encounter.level();
        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) {
            encounter.releaseMajor(actor);
            return false;
        }
        // The anchor is fixed at start and is the centre of all later movement, hits and effects.
        Vec3 anchor = selectAnchor(encounter, target, royal);
        horse.m_28464_(Variant.BLACK);
        horse.m_30651_(true);
        horse.m_146762_(0);
        horse.m_21557_(true);
        horse.m_20331_(true);
        horse.m_20225_(true);
        horse.m_21530_();
        horse.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42652_));
        // The horse is tagged NoDrops and with the encounter id in its persistent data.
        horse.getPersistentData().m_128379_("NoDrops", true);
        horse.getPersistentData().m_128362_("fantasyweapons:new_king_encounter", encounter.id());
        // The horse is placed at the actor with the actor's yaw.
        horse.m_7678_(actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), actor.m_146908_(), 0.0F);
        // If the horse cannot be added to the level or m_7998_ on it fails, the horse is discarded
        // and the reservation released so nothing lingers.
        if (!level.m_7967_(horse) || !actor.m_7998_(horse, true)) {
            horse.m_146870_();
            encounter.releaseMajor(actor);
            return false;
        }
        // A copy of the held item is kept so it can be put back at spear release and again in
        // cleanup.
        ItemStack originalWeapon = actor.m_21205_().m_41777_();
        actor.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42713_));
        setNoAi(actor, true);
        Cast cast = new Cast(encounter, actor, horse, anchor, originalWeapon, royal);
        // The cast is registered before start() so isActive already reports true during its setup.
        CASTS.put(actor.m_20148_(), cast);
        cast.start();
        if (!royal && actor instanceof OldKingdomLegionEntity legion && legion.isChampion()) {
            GuardVoiceHandler.playRandomAttackVoice(legion);
        }
        return true;
    }

    /**
     * Returns the point the attack lands on: the target's position, led forward for royal casts,
     * kept within 82 blocks horizontally of the encounter centre, at the centre's height.
     */
    private static Vec3 selectAnchor(NewKingEncounter encounter, LivingEntity target, boolean royal) {
        Vec3 prediction = target.m_20182_();
        if (royal) {
            // Royal lead uses horizontal speed times 25 ticks, capped at 18 blocks: a speed of 0.3
            // leads by 7.5 blocks, a speed of 1.0 by 18.
            Vec3 velocity = target.m_20184_().m_82542_(1.0, 0.0, 1.0);
            if (velocity.m_82556_() > 0.001) {
                prediction = prediction.m_82549_(velocity.m_82541_().m_82490_(
                        Math.min(18.0, velocity.m_82553_() * 25.0)));
            }
        }
        Vec3 center = Vec3.m_82539_(encounter.center());
        Vec3 offset = prediction.m_82546_(center).m_82542_(1.0, 0.0, 1.0);
        double limit = 82.0;
        // Squared lengths are compared to avoid a square root; an offset beyond 82 is scaled back
        // onto the 82-block circle around the centre.
        if (offset.m_82556_() > limit * limit) {
            prediction = center.m_82549_(offset.m_82541_().m_82490_(limit));
        }
        return new Vec3(prediction.f_82479_, encounter.center().m_123342_(), prediction.f_82481_);
    }

    /**
     * State of one running attack; age counts ticks and picks the current phase, and cleaned makes
     * cleanup run at most once.
     */
    private static final class Cast {
        private final UUID encounterId;
        private final UUID actorId;
        private final UUID castId = UUID.randomUUID();
        private final ServerLevel level;
        private final Horse horse;
        private final Vec3 anchor;
        private final ItemStack originalWeapon;
        private final boolean royal;
        private final Set<UUID> listeners = new HashSet<>();
        private final double openingAngle;
        private ThrownTrident spear;
        /**
         * Arc and spear endpoints are computed at the tick their phase starts and stay null before
         * that.
         */
        private Vec3 firstStart;
        private Vec3 firstEnd;
        private Vec3 finalStart;
        private Vec3 finalApex;
        private Vec3 spearStart;
        private int age;
        private boolean cleaned;

        private Cast(NewKingEncounter encounter, LivingEntity actor, Horse horse,
                     Vec3 anchor, ItemStack originalWeapon, boolean royal) {
            this.encounterId = encounter.id();
            this.actorId = actor.m_20148_();
            this.level = encounter.level();
            this.horse = horse;
            this.anchor = anchor;
            this.originalWeapon = originalWeapon;
            this.royal = royal;
            // Angle of the actor around the anchor, measured with atan2 of the z then x offsets,
            // so the opening circle starts where the actor stands.
            this.openingAngle = Math.atan2(actor.m_20189_() - anchor.f_82481_,
                    actor.m_20185_() - anchor.f_82479_);
        }

        /**
         * Looks the actor up each time by UUID, so a removed or unloaded actor yields null and
         * ends the cast.
         */
        private LivingEntity actor() {
            return level.m_8791_(actorId) instanceof LivingEntity living ? living : null;
        }

        private void start() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            NewKingEncounterManager.encounter(encounterId).map(NewKingEncounter::boss)
                    .ifPresent(boss -> boss.setWarning(royal ? 2 : 3));
            broadcastSound(actor, true);
            ring(actor.m_20182_(), 1.8, ParticleTypes.f_123744_, 28);
            if (royal) {
                renderRoyalSeal(0.0);
            }
        }

        /**
         * Returns true while the cast should keep running; false removes it and triggers cleanup.
         */
        private boolean tick(NewKingEncounter encounter) {
            LivingEntity actor = actor();
            if (actor == null || !actor.m_6084_() || actor.m_213877_() || horse.m_213877_()
                    || actor.m_9236_() != level || ++age > END_TICK) {
                return false;
            }
            // If the actor is off the horse it is put back on; if that fails the cast ends.
            if (actor.m_20202_() != horse && !actor.m_7998_(horse, true)) {
                return false;
            }
            // AI is switched off and both velocities zeroed every tick, so only the scripted moves
            // below change positions.
            setNoAi(actor, true);
            actor.m_20256_(Vec3.f_82478_);
            horse.m_20256_(Vec3.f_82478_);
            // Phase by age: 1-79 opening, 80 stomp, 81-112 first arc, 113-138 recovery, 139-185
            // ascent, 186-190 dive, 191-239 aftermath; at 240 the method returns false.
            if (age < STOMP_TICK) {
                tickOpening(actor);
            } else if (age == STOMP_TICK) {
                stomp(actor, encounter);
            } else if (age <= SPEAR_TICK) {
                tickFirstArc(actor, encounter);
            } else if (age < FINAL_ASCENT_TICK) {
                tickRecovery(actor, encounter);
            } else if (age < DIVE_TICK) {
                tickFinalAscent(actor);
            } else if (age <= IMPACT_TICK) {
                tickDive(actor, encounter);
            } else {
                tickAftermath(actor);
            }
            return age < END_TICK;
        }

        /**
         * Circles the anchor while closing in: the radius blends from the current horizontal
         * distance, at least 5, toward 9 for royal or 6.2 otherwise.
         */
        private void tickOpening(LivingEntity actor) {
            // The start radius is re-read from the horse each tick, so the blend is toward a
            // moving start; at age 40 progress is 0.5 and a plain cast's angle has turned 0.59π.
            double progress = age / (double) STOMP_TICK;
            double radius = Mth.m_14139_(progress,
                    Math.max(5.0, horizontalDistance(horse.m_20182_(), anchor)), royal ? 9.0 : 6.2);
            double angle = openingAngle + progress * Math.PI * (royal ? 0.92 : 1.18);
            Vec3 desired = new Vec3(anchor.f_82479_ + Math.cos(angle) * radius,
                    anchor.f_82480_, anchor.f_82481_ + Math.sin(angle) * radius);
            // Movement is capped at 0.12 blocks per tick until age 50, then 0.19 (royal) or 0.22.
            moveGround(desired, age < 50 ? 0.12 : royal ? 0.19 : 0.22);
            if (age >= 50) {
                horse.m_30665_(true);
            }
            // Dust and the royal seal are drawn every fifth tick to limit particle volume.
            if (age % 5 == 0) {
                level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.2,
                        horse.m_20189_(), royal ? 11 : 6, 0.5, 0.15, 0.5, 0.025);
                if (royal) {
                    renderRoyalSeal(progress);
                }
            }
        }

        /**
         * Stomp at the horse's current spot, then sets up the first arc from here to a point
         * beside the anchor.
         */
        private void stomp(LivingEntity actor, NewKingEncounter encounter) {
            horse.m_30665_(false);
            damage(encounter, actor, horse.m_20182_(), royal ? 10.0 : 6.5,
                    royal ? 4.0F : 2.0F, royal ? 4.0F : 2.0F, royal ? 1.45 : 1.0);
            encounter.destroyPlayerPlacedBlocks(horse.m_20182_(), royal ? 7.5 : 4.5, royal ? 6.0 : 4.0);
            ring(horse.m_20182_(), royal ? 9.5 : 6.2, ParticleTypes.f_123744_, royal ? 72 : 46);
            level.m_8767_(ParticleTypes.f_123812_, horse.m_20185_(), horse.m_20186_() + 0.3,
                    horse.m_20189_(), royal ? 2 : 1, 0.0, 0.0, 0.0, 0.0);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE,
                    royal ? 1.8F : 1.25F, royal ? 0.52F : 0.72F);
            firstStart = horse.m_20182_();
            // horizontal() gives a unit XZ direction from the horse toward the anchor; rotating it
            // by a quarter turn gives a sideways offset so the arc ends 5 (royal) or 3.8 blocks
            // beside the anchor, not on it.
            Vec3 side = horizontal(anchor.m_82546_(firstStart)).m_82524_((float) (Math.PI / 2.0));
            firstEnd = anchor.m_82549_(side.m_82490_(royal ? 5.0 : 3.8));
        }

        /**
         * Lerps from firstStart to firstEnd over ages 81 to 112 while a sine lift peaks at
         * progress 0.5 (age 96) at 8 or 6.4 blocks.
         */
        private void tickFirstArc(LivingEntity actor, NewKingEncounter encounter) {
            double progress = (age - STOMP_TICK) / (double) (SPEAR_TICK - STOMP_TICK);
            Vec3 base = firstStart.m_165921_(firstEnd, progress);
            double rise = Math.sin(progress * Math.PI) * (royal ? 8.0 : 6.4);
            moveAerial(base.m_82520_(0.0, rise, 0.0));
            aerialTrail(progress);
            // At age 108 the spear is spawned and the original item goes back in hand; the spear
            // is moved on ages 109-112.
            if (age == SPEAR_RELEASE_TICK) {
                throwSpear(actor);
                actor.m_8061_(EquipmentSlot.MAINHAND, originalWeapon.m_41777_());
            }
            if (age > SPEAR_RELEASE_TICK && age <= SPEAR_TICK) {
                updateSpearFlight();
            }
            // At age 112 the spear lands: damage, block removal and effects centre on the anchor.
            if (age == SPEAR_TICK) {
                damage(encounter, actor, anchor, royal ? 7.0 : 4.8,
                        royal ? 8.0F : 5.0F, royal ? 4.0F : 2.0F, royal ? 0.9 : 0.65);
                encounter.destroyPlayerPlacedBlocks(anchor, royal ? 8.0 : 5.5, royal ? 32.0 : 18.0);
                level.m_8767_(ParticleTypes.f_123812_, anchor.f_82479_, anchor.f_82480_ + 0.3,
                        anchor.f_82481_, royal ? 2 : 1, 0.0, 0.0, 0.0, 0.0);
                level.m_5594_(null, BlockPos.m_274446_(anchor), SoundEvents.f_11913_,
                        SoundSource.HOSTILE, royal ? 1.7F : 1.25F, royal ? 0.62F : 0.82F);
            }
        }

        /**
         * Circles the anchor on the ground at radius 8.5 or 6.5, starting 1.18π past the opening
         * angle and turning a further 0.85 radians by age 138.
         */
        private void tickRecovery(LivingEntity actor, NewKingEncounter encounter) {
            // Clears the flag that moveAerial sets, since the horse is back on the ground path
            // here.
            horse.m_20242_(false);
            double progress = (age - SPEAR_TICK) / (double) (FINAL_ASCENT_TICK - SPEAR_TICK);
            double angle = openingAngle + Math.PI * 1.18 + progress * 0.85;
            Vec3 desired = new Vec3(anchor.f_82479_ + Math.cos(angle) * (royal ? 8.5 : 6.5),
                    anchor.f_82480_, anchor.f_82481_ + Math.sin(angle) * (royal ? 8.5 : 6.5));
            moveGround(desired, royal ? 0.28 : 0.24);
            // Entities touching the horse are nudged aside every recovery tick.
            pushAside(encounter, actor);
            // The pull fires once, at age 132, seven ticks before the ascent.
            if (age == FINAL_ASCENT_TICK - 7) {
                pull(encounter, actor);
            }
        }

        /**
         * Rises from where the horse stands at age 139 toward an apex to one side of the anchor
         * and high above it.
         */
        private void tickFinalAscent(LivingEntity actor) {
            if (age == FINAL_ASCENT_TICK) {
                finalStart = horse.m_20182_();
                Vec3 outward = horizontal(finalStart.m_82546_(anchor));
                if (outward.m_82556_() < 0.01) {
                    outward = new Vec3(1.0, 0.0, 0.0);
                }
                // The apex side is chosen at random: the outward direction is turned 0.38π left or
                // right, then placed 15 or 11.5 blocks out and 16 or 13 up.
                double sign = actor.m_217043_().m_188499_() ? 1.0 : -1.0;
                Vec3 side = outward.m_82524_((float) (Math.PI * 0.38 * sign));
                finalApex = anchor.m_82549_(side.m_82490_(royal ? 15.0 : 11.5))
                        .m_82520_(0.0, royal ? 16.0 : 13.0, 0.0);
            }
            double progress = (age - FINAL_ASCENT_TICK)
                    / (double) (DIVE_TICK - FINAL_ASCENT_TICK);
            // Ease-out over 47 ticks: at progress 0.5 the horse has covered about 68% of the way
            // (1 - 0.5^1.65).
            double eased = 1.0 - Math.pow(1.0 - progress, 1.65);
            moveAerial(finalStart.m_165921_(finalApex, eased));
            aerialTrail(progress);
        }

        private void tickDive(LivingEntity actor, NewKingEncounter encounter) {
            // Progress steps 0, 0.25, 0.5, 0.75, 1 over ages 186-190; squaring gives 0, 0.0625,
            // 0.25, 0.5625, 1, so the dive speeds up into the anchor.
            double progress = (age - DIVE_TICK) / (double) (IMPACT_TICK - DIVE_TICK);
            moveAerial(finalApex.m_165921_(anchor, progress * progress));
            level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.4,
                    horse.m_20189_(), royal ? 38 : 22, 0.8, 0.5, 0.8, 0.07);
            if (age == IMPACT_TICK) {
                finalImpact(encounter, actor);
            }
        }

        private void tickAftermath(LivingEntity actor) {
            horse.m_20242_(false);
            // One tick after impact the horse is snapped onto the anchor.
            if (age == IMPACT_TICK + 1) {
                moveAerial(anchor);
            }
            // At age 230 the actor is taken off the horse ten ticks before the cast ends.
            if (age == END_TICK - 10 && actor.m_20202_() == horse) {
                actor.m_8127_();
            }
        }

        /**
         * Spawns a display trident above the actor's eyes, aimed at the anchor, with zero
         * velocity; updateSpearFlight then places it each tick.
         */
        private void throwSpear(LivingEntity actor) {
            Vec3 start = actor.m_146892_().m_82520_(0.0, 2.2, 0.0);
            Vec3 delta = anchor.m_82520_(0.0, 0.2, 0.0).m_82546_(start);
            spear = new ThrownTrident(level, actor, new ItemStack(Items.f_42713_));
            spearStart = start;
            double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_
                    + delta.f_82481_ * delta.f_82481_);
            // Atan2 results are turned into degrees by multiplying by the degrees-per-radian
            // factor; the yaw is shifted by 90 degrees.
            float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875) - 90.0F;
            float pitch = (float) -(Mth.m_14136_(delta.f_82480_, horizontal) * 57.2957763671875);
            spear.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, yaw, pitch);
            spear.m_36790_(true);
            spear.m_20242_(true);
            spear.m_20331_(true);
            spear.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
            spear.m_20256_(Vec3.f_82478_);
            // If the level rejects the spear it is discarded and cleared, so updateSpearFlight and
            // finalImpact skip it.
            if (!level.m_7967_(spear)) {
                spear.m_146870_();
                spear = null;
            }
        }

        private void updateSpearFlight() {
            if (spear == null || spear.m_213877_() || spearStart == null) {
                return;
            }
            Vec3 end = anchor.m_82520_(0.0, 0.2, 0.0);
            // Progress is (age - 108) / 4, so 0.25, 0.5, 0.75, 1 on ages 109-112; ease-out maps
            // them to 0.4375, 0.75, 0.9375, 1.
            double progress = Mth.m_14008_((age - SPEAR_RELEASE_TICK)
                    / (double) (SPEAR_TICK - SPEAR_RELEASE_TICK), 0.0, 1.0);
            double eased = 1.0 - Math.pow(1.0 - progress, 2.0);
            Vec3 previous = spear.m_20182_();
            Vec3 position = spearStart.m_165921_(end, eased);
            // Orientation uses the whole start-to-end line, so the spear keeps one heading for the
            // flight.
            Vec3 direction = end.m_82546_(spearStart);
            double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_
                    + direction.f_82481_ * direction.f_82481_);
            float yaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875) - 90.0F;
            float pitch = (float) -(Mth.m_14136_(direction.f_82480_, horizontal) * 57.2957763671875);
            spear.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
            spear.m_20256_(Vec3.f_82478_);
            Vec3 trail = position.m_82546_(previous);
            // One particle about every 0.45 blocks of this tick's travel, clamped to 2-18
            // segments; the loop includes both ends, so it emits segments + 1 particles.
            int points = Math.min(18, Math.max(2, Mth.m_14165_(trail.m_82553_() / 0.45)));
            for (int point = 0; point <= points; point++) {
                Vec3 particle = previous.m_165921_(position, point / (double) points);
                level.m_8767_(ParticleTypes.f_123744_, particle.f_82479_, particle.f_82480_,
                        particle.f_82481_, 1, 0.03, 0.03, 0.03, 0.0);
            }
        }

        /**
         * Damages everything harmable within 16 or 12 blocks horizontally and 7 vertically and
         * drags it toward the anchor.
         */
        private void pull(NewKingEncounter encounter, LivingEntity actor) {
            double radius = royal ? 16.0 : 12.0;
            ring(anchor, radius, ParticleTypes.f_123744_, royal ? 72 : 52);
            AABB area = new AABB(anchor, anchor).m_82377_(radius, 7.0, radius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    entity -> canHarm(encounter, actor, entity))) {
                target.f_19802_ = 0;
                target.m_6469_(actor.m_269291_().m_269333_(actor), royal ? 3.0F : 2.0F);
                Vec3 force = anchor.m_82546_(target.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (force.m_82556_() > 0.04) {
                    // Pull strength grows with distance, min(1.9, 0.9 + 0.08 × distance): 10
                    // blocks gives 1.7, 15 blocks hits the 1.9 cap; targets within 0.2 blocks are
                    // not moved.
                    force = force.m_82541_().m_82490_(Math.min(1.9, 0.9 + Math.sqrt(force.m_82556_()) * 0.08));
                    target.m_5997_(force.f_82479_, 0.22, force.f_82481_);
                }
            }
        }

        /**
         * Removes the spear if it still exists, then makes the final hit with the largest radius,
         * damage and block removal of the cast.
         */
        private void finalImpact(NewKingEncounter encounter, LivingEntity actor) {
            if (spear != null && !spear.m_213877_()) {
                spear.m_146870_();
            }
            damage(encounter, actor, anchor, royal ? 10.0 : 4.6,
                    royal ? 14.0F : 8.0F, royal ? 8.0F : 4.0F, royal ? 2.4 : 1.15);
            encounter.destroyPlayerPlacedBlocks(anchor, royal ? 11.0 : 7.0, royal ? 64.0 : 28.0);
            ring(anchor, royal ? 10.0 : 6.0, ParticleTypes.f_123744_, royal ? 88 : 48);
            level.m_8767_(ParticleTypes.f_123812_, anchor.f_82479_, anchor.f_82480_ + 0.4,
                    anchor.f_82481_, royal ? 3 : 1, 0.0, 0.0, 0.0, 0.0);
            level.m_8767_(ParticleTypes.f_123756_, anchor.f_82479_, anchor.f_82480_ + 0.2,
                    anchor.f_82481_, royal ? 70 : 38, royal ? 4.0 : 2.6, 0.45, royal ? 4.0 : 2.6, 0.06);
            level.m_5594_(null, BlockPos.m_274446_(anchor), SoundEvents.f_11913_,
                    SoundSource.HOSTILE, royal ? 2.2F : 1.45F, royal ? 0.42F : 0.58F);
        }

        /**
         * Box hit around center with vertical reach 0.7 of the radius; each target takes the
         * physical hit, then the magic hit, then an outward push.
         */
        private void damage(NewKingEncounter encounter, LivingEntity actor, Vec3 center,
                            double radius, float physical, float magic, double knockback) {
            AABB area = new AABB(center, center).m_82377_(radius, radius * 0.7, radius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    entity -> canHarm(encounter, actor, entity))) {
                // f_19802_ is reset to 0 before each of the two hits.
                target.f_19802_ = 0;
                if (physical > 0.0F) {
                    target.m_6469_(actor.m_269291_().m_269333_(actor), physical);
                }
                target.f_19802_ = 0;
                if (magic > 0.0F) {
                    target.m_6469_(actor.m_269291_().m_269425_(), magic);
                }
                Vec3 push = target.m_20182_().m_82546_(center).m_82542_(1.0, 0.0, 1.0);
                // Targets within 0.1 blocks horizontally of the centre get no push, since their
                // direction has no usable length.
                if (push.m_82556_() > 0.01 && knockback > 0.0) {
                    push = push.m_82541_().m_82490_(knockback);
                    target.m_5997_(push.f_82479_, royal ? 0.65 : 0.28, push.f_82481_);
                    target.f_19864_ = true;
                }
            }
        }

        /**
         * Pushes harmable entities within 1.2 blocks of the horse outward by 0.45 horizontally and
         * 0.08 up.
         */
        private void pushAside(NewKingEncounter encounter, LivingEntity actor) {
            for (LivingEntity target : level.m_6443_(LivingEntity.class,
                    horse.m_20191_().m_82377_(1.2, 0.5, 1.2),
                    entity -> canHarm(encounter, actor, entity))) {
                Vec3 push = target.m_20182_().m_82546_(horse.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (push.m_82556_() > 0.01) {
                    push = push.m_82541_().m_82490_(0.45);
                    target.m_5997_(push.f_82479_, 0.08, push.f_82481_);
                }
            }
        }

        /**
         * Actors that are not BossFactionEntity can harm nothing, so their casts deal no damage or
         * pushes.
         */
        private boolean canHarm(NewKingEncounter encounter, LivingEntity actor, LivingEntity target) {
            return actor instanceof BossFactionEntity faction
                    && NewKingCombatRules.canBossHarm(faction, target, encounter.participantIds());
        }

        /**
         * Steps toward desired at the anchor's height, moving at most speed blocks: a target 3
         * blocks away with speed 0.22 moves only 0.22.
         */
        private void moveGround(Vec3 desired, double speed) {
            Vec3 destination = new Vec3(desired.f_82479_, anchor.f_82480_, desired.f_82481_);
            Vec3 delta = destination.m_82546_(horse.m_20182_());
            if (delta.m_82553_() > speed) {
                delta = delta.m_82541_().m_82490_(speed);
            }
            moveAerial(horse.m_20182_().m_82549_(delta));
            horse.m_20242_(false);
        }

        /**
         * Moves the horse to position only if every sample along the way is free of collisions,
         * about one sample per 0.35 blocks; 1.0 block gives samples at 1/3, 2/3 and 1. If any
         * sample is blocked the horse stays put and false is returned.
         */
        private boolean moveAerial(Vec3 position) {
            Vec3 from = horse.m_20182_();
            double distance = from.m_82554_(position);
            int samples = Math.max(1, Mth.m_14165_(distance / 0.35));
            for (int sample = 1; sample <= samples; sample++) {
                Vec3 point = from.m_165921_(position, sample / (double) samples);
                AABB moved = horse.m_20191_().m_82386_(point.f_82479_ - horse.m_20185_(),
                        point.f_82480_ - horse.m_20186_(), point.f_82481_ - horse.m_20189_());
                if (!level.m_45756_(horse, moved)) {
                    return false;
                }
            }
            Vec3 movement = position.m_82546_(from);
            orientHorse(movement);
            // Sets m_20242_(true) and zero velocity so the horse holds the placed position;
            // moveGround clears the flag after calling this.
            horse.m_20242_(true);
            horse.m_20256_(Vec3.f_82478_);
            horse.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_,
                    horse.m_146908_(), 0.0F);
            horse.f_19864_ = true;
            return true;
        }

        /**
         * Turns the horse toward its horizontal movement by at most 18 degrees of body yaw and 24
         * of head yaw per call; near-vertical moves keep the current facing.
         */
        private void orientHorse(Vec3 movement) {
            Vec3 horizontal = movement.m_82542_(1.0, 0.0, 1.0);
            if (horizontal.m_82556_() < 0.0001) {
                return;
            }
            float desired = (float) (Mth.m_14136_(horizontal.f_82481_, horizontal.f_82479_)
                    * 57.2957763671875) - 90.0F;
            float yaw = Mth.m_14148_(horse.m_146908_(), desired, 18.0F);
            horse.m_146922_(yaw);
            horse.m_5618_(yaw);
            horse.m_5616_(Mth.m_14148_(horse.m_6080_(), yaw, 24.0F));
        }

        private void aerialTrail(double progress) {
            // Within 0.12 of the arc's midpoint fewer particles are emitted.
            boolean apex = Math.abs(progress - 0.5) < 0.12;
            level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.35,
                    horse.m_20189_(), royal ? apex ? 10 : 18 : apex ? 6 : 11,
                    0.65, 0.4, 0.65, 0.035);
            level.m_8767_(ParticleTypes.f_123777_, horse.m_20185_(), horse.m_20186_() + 0.2,
                    horse.m_20189_(), royal ? 8 : 4, 0.5, 0.25, 0.5, 0.02);
        }

        /**
         * Ring plus eight pillars of five particles, 0.45 blocks apart; the radius grows from 5 at
         * progress 0 to 12 at progress 1.
         */
        private void renderRoyalSeal(double progress) {
            double radius = 5.0 + progress * 7.0;
            ring(anchor, radius, ParticleTypes.f_123744_, 48);
            for (int index = 0; index < 8; index++) {
                double angle = 2.0 * Math.PI * index / 8.0;
                Vec3 base = anchor.m_82520_(Math.cos(angle) * radius, 0.2, Math.sin(angle) * radius);
                for (int height = 0; height < 5; height++) {
                    level.m_8767_(ParticleTypes.f_123745_, base.f_82479_,
                            base.f_82480_ + height * 0.45, base.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
        }

        /**
         * count particles spaced evenly around a horizontal circle, 0.15 above center.
         */
        private void ring(Vec3 center, double radius, ParticleOptions particle, int count) {
            for (int index = 0; index < count; index++) {
                double angle = 2.0 * Math.PI * index / count;
                level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius,
                        center.f_82480_ + 0.15, center.f_82481_ + Math.sin(angle) * radius,
                        1, 0.0, 0.01, 0.0, 0.0);
            }
        }

        /**
         * castId ties the start packet and the stop packet of one cast together; the packet goes
         * to players within 128 blocks of the actor.
         */
        private void broadcastSound(LivingEntity actor, boolean playing) {
            ModMessages.sendToAllAround(
                    new MeteorFallSoundPacket(castId, actor.m_19879_(), playing,
                            actor.m_20185_(), actor.m_20186_(), actor.m_20189_()),
                    level.m_46472_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), SOUND_RADIUS);
        }

        /**
         * Runs at most once; restores the actor's item and AI, sends the stop packet, frees the
         * reservation, clears the boss warning and removes the spear and horse.
         */
        private void cleanup() {
            if (cleaned) {
                return;
            }
            cleaned = true;
            LivingEntity actor = actor();
            if (actor != null) {
                if (actor.m_20202_() == horse) {
                    actor.m_8127_();
                }
                actor.m_8061_(EquipmentSlot.MAINHAND, originalWeapon.m_41777_());
                actor.m_20256_(Vec3.f_82478_);
                setNoAi(actor, false);
                broadcastSound(actor, false);
                // Only a cast that reached the stomp at age 80 reports
                // MountedUltimateLock.markFinished; one cut short during the opening does not.
                if (age >= STOMP_TICK) {
                    MountedUltimateLock.markFinished(actor);
                }
            }
            NewKingEncounterManager.encounter(encounterId).ifPresent(encounter -> {
                encounter.releaseMajor(actorId);
                NewKingBossEntity boss = encounter.boss();
                if (boss != null) {
                    boss.setWarning(0);
                }
            });
            if (spear != null && !spear.m_213877_()) {
                spear.m_146870_();
            }
            if (!horse.m_213877_()) {
                horse.m_146870_();
            }
        }
    }

    /**
     * Only Mob instances have the flag; other living entities are left unchanged.
     */
    private static void setNoAi(LivingEntity entity, boolean noAi) {
        if (entity instanceof Mob mob) {
            mob.m_21557_(noAi);
        }
    }

    /**
     * Unit horizontal direction of vector, or +X when its horizontal part is near zero, so callers
     * always get a usable direction.
     */
    private static Vec3 horizontal(Vec3 vector) {
        Vec3 horizontal = vector.m_82542_(1.0, 0.0, 1.0);
        return horizontal.m_82556_() < 0.01 ? new Vec3(1.0, 0.0, 0.0) : horizontal.m_82541_();
    }

    /**
     * Distance in the XZ plane only; height differences are ignored.
     */
    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double x = first.f_82479_ - second.f_82479_;
        double z = first.f_82481_ - second.f_82481_;
        return Math.sqrt(x * x + z * z);
    }
}
