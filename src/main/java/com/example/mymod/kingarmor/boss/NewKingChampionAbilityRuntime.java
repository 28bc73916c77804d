/*
 * Runs the timed special abilities for the champions of an encounter and for its lone boss, on the
 * server, one encounter at a time. tickEncounter is the per-tick entry point. It first advances
 * the moon blessings and the running casts, then, during combat, picks at most one new cast per
 * champion kind. A cast is started through put, which records it in ACTIVE under its actor's UUID
 * and calls begin. Each later tickEncounter calls its tick until that returns false, and then its
 * cleanup runs once. ACTIVE and MOON_BLESSINGS are static and shared by every encounter, so every
 * pass filters entries by encounter id. Per-actor cooldowns live in each actor's persistent data
 * and are managed by ready.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.MoonRiteHandler;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

final class NewKingChampionAbilityRuntime {
    /**
     * These keys are used only by ready. Each one stores, in one actor's persistent data, the
     * `now` value at or after which that ability may fire again. A stored zero means the cooldown
     * was never primed.
     */
    private static final String NEXT_MOON_RESCUE = "fantasyweapons:dungeon_moon_rescue_ready_at";
    private static final String NEXT_BLINK = "fantasyweapons:dungeon_blink_ready_at";
    private static final String NEXT_MOON_RITE = "fantasyweapons:dungeon_moon_rite_ready_at";
    private static final String NEXT_CURSE = "fantasyweapons:dungeon_curse_ready_at";
    private static final String NEXT_LEAP = "fantasyweapons:dungeon_leap_ready_at";
    private static final String NEXT_ESCAPE = "fantasyweapons:dungeon_huguan_escape_ready_at";

    /**
     * Holds at most one running cast per actor UUID, across all encounters. Having an entry here
     * is what blocks a new cast for that actor and what hasSuperArmor reports. Entries leave only
     * through tickActive or cancelEncounter, and both of them call cleanup.
     */
    private static final Map<UUID, AbilityCast> ACTIVE = new HashMap<>();
    /**
     * Keyed by the blessed target's UUID, so a second rescue of the same target replaces the
     * earlier blessing and its end time instead of stacking.
     */
    private static final Map<UUID, MoonBlessing> MOON_BLESSINGS = new HashMap<>();

    private NewKingChampionAbilityRuntime() {
    }

    /**
     * Call once per encounter per tick. The order matters: existing blessings and casts advance
     * before new casts are chosen, so a cast that ends this tick frees its actor for a new choice
     * in the same call.
     */
    static void tickEncounter(NewKingEncounter encounter) {
        tickMoonBlessings(encounter);
        tickActive(encounter);
        // Blessings and running casts were already ticked above, so after combat stops they still
        // expire or finish and run their cleanup. Only the choice of new casts is gated on the
        // phase.
        if (!encounter.phase().isCombatActive()) {
            return;
        }
        NewKingBossEntity boss = encounter.boss();
        if (boss == null) {
            return;
        }
        // `now` is the clock that every ready call below compares against. Cooldown lengths such
        // as 1_200 or 120 are counted in the same units.
        long now = encounter.level().m_46467_();

        // Yueshen tries its options in priority order: moon rescue of a badly hurt ally, then moon
        // rite, then curse, then a leap.
        OldKingdomLegionEntity yueshen =
                encounter.champion(OldKingdomLegionKind.YUESHEN);
        if (yueshen != null) {
            tickYueshenPassive(encounter, yueshen, boss);
            if (!ACTIVE.containsKey(yueshen.m_20148_())) {
                OldKingdomLegionEntity rescueTarget =
                        selectMoonRescueTarget(encounter);
                // The conditions are ordered so that the ones with side effects come last. ready
                // writes a new cooldown, and tryReserveMajor claims the shared major slot. Because
                // && short-circuits, neither runs unless a rescue target exists and the slot is
                // free.
                if (rescueTarget != null
                        && encounter.majorAvailable()
                        && ready(
                        yueshen, NEXT_MOON_RESCUE, now, 1_200L)
                        && encounter.tryReserveMajor(yueshen, 30)) {
                    put(new MoonRescueCast(
                            encounter, yueshen, rescueTarget));
                } else {
                    // The target is looked up within 32 of Yueshen, with its current m_5448_
                    // passed as the preferred choice.
                    LivingEntity target = NewKingCombatAi.selectTarget(
                            encounter, yueshen.m_20182_(),
                            32.0D, yueshen.m_5448_());
                    // For the rite, the m_20270_ value to the target must lie between 4 and 13
                    // inclusive, and ready is tested last so the cooldown is only spent when in
                    // range. For example, at 11 a ready rite fires. If the rite is on cooldown,
                    // the curse is tried instead, since 11 > 9.
                    if (target != null
                            && yueshen.m_20270_(target)
                            >= 4.0D
                            && yueshen.m_20270_(target)
                            <= 13.0D
                            && ready(yueshen,
                            NEXT_MOON_RITE, now, 120L)) {
                        put(new MoonRiteCast(
                                encounter, yueshen, target));
                    } else if (target != null
                            && yueshen.m_20270_(target)
                            > 9.0D
                            && ready(yueshen,
                            NEXT_CURSE, now, 200L)) {
                        // Reached when the gap is over 9 but the rite's window or cooldown did not
                        // pass, for example a target at 15 with the curse off cooldown.
                        put(new CurseCast(
                                encounter, yueshen, target));
                    } else {
                        // This is the fallback when no other option started. A null target makes
                        // tryStartLeap return at once.
                        tryStartLeap(
                                encounter, yueshen, target, now);
                    }
                }
            }
        }

        // Huguan only uses the blink assault from here. Its escape is triggered separately,
        // through tryHuguanEscape.
        OldKingdomLegionEntity huguan =
                encounter.champion(OldKingdomLegionKind.HUGUAN);
        if (huguan != null
                && !ACTIVE.containsKey(huguan.m_20148_())
                && encounter.majorAvailable()) {
            // Targets are gathered before ready is consulted, so the 600 cooldown is not spent
            // when nobody is around. tryReserveMajor comes last, for the same reason as the
            // rescue.
            List<LivingEntity> targets = selectBlinkTargets(
                    encounter, huguan);
            if (!targets.isEmpty()
                    && ready(huguan, NEXT_BLINK, now, 600L)
                    && encounter.tryReserveMajor(huguan, 110)) {
                put(new BlinkAssaultCast(
                        encounter, huguan, targets));
            }
        }

        // Jinjun is skipped while any of its casts is running: one kept in ACTIVE, or one owned by
        // the blazing-sun, iron-cavalry or meteor-fall handlers.
        OldKingdomLegionEntity jinjun =
                encounter.champion(OldKingdomLegionKind.JINJUN);
        if (jinjun != null
                && !ACTIVE.containsKey(jinjun.m_20148_())
                && !BlazingSunLeapHandler.isActive(jinjun)
                && !IronCavalryHandler.isActive(jinjun)
                && !DungeonMeteorFallAbility
                .isActive(jinjun)) {
            LivingEntity target = NewKingCombatAi.selectTarget(
                    encounter, jinjun.m_20182_(),
                    36.0D, jinjun.m_5448_());
            // A target at 7 or more goes to the mounted route. Anything else, including a null
            // target, falls to the leap branch below.
            if (target != null
                    && jinjun.m_20270_(target)
                    >= 7.0D) {
                // Far targets are left to the mounted ultimates, checked every 10 ticks
                if (jinjun.f_19797_ % 10 == 0) {
                    boolean ironReady =
                            IronCavalryHandler
                                    .isSkillCooldownReady(
                                            jinjun);
                    boolean meteorReady =
                            DungeonMeteorFallAbility
                                    .isCooldownReady(jinjun);
                    // If selectsIron picks the iron route and IronCavalryHandler.tryStartBoss
                    // succeeds, the tick ends. Otherwise nothing starts for Jinjun this tick,
                    // because no meteor start is made from this method.
                    if (MountedUltimateSelector
                            .selectsIron(
                                    jinjun,
                                    ironReady,
                                    meteorReady)
                            && IronCavalryHandler.tryStartBoss(
                            encounter, jinjun, target)) {
                        return;
                    }
                }
            } else {
                // tryStartLeap needs a gap of at least 6, and this branch is only reached below 7.
                // So from here Jinjun leaps only at gaps from 6 up to 7, and does nothing closer.
                tryStartLeap(
                        encounter, jinjun, target, now);
            }
        }
    }

    /**
     * These are the techniques an outside caller can request for the boss during the LONE_KING
     * phase.
     */
    enum LoneKingTechnique { BLINK_ASSAULT, RALLY_LEAP, MOON_RITE }

    /**
     * Returns true only when a cast was actually put. It refuses outside LONE_KING, when the
     * target is null or fails m_6084_, or while the boss already has a running cast. None of these
     * branches consult ready, so any cooldown is up to the caller.
     */
    static boolean tryStartLoneKing(
            NewKingEncounter encounter,
            NewKingBossEntity boss,
            LivingEntity target,
            LoneKingTechnique technique
    ) {
        if (encounter.phase() != NewKingEncounterPhase.LONE_KING
                || target == null
                || !target.m_6084_()
                || ACTIVE.containsKey(boss.m_20148_())) {
            return false;
        }
        // Only BLINK_ASSAULT claims the major slot (110). RALLY_LEAP and MOON_RITE start freely
        // whenever their distance rules pass.
        return switch (technique) {
            case BLINK_ASSAULT -> {
                List<LivingEntity> targets = selectBlinkTargets(
                        encounter, boss);
                if (!targets.isEmpty()
                        && encounter.majorAvailable()
                        && encounter.tryReserveMajor(
                        boss, 110)) {
                    put(new BlinkAssaultCast(
                            encounter, boss, targets));
                    yield true;
                }
                yield false;
            }
            // The window is 6 to 24 inclusive, measured with m_20270_. For example, a target at 25
            // is refused, and so is one at 5.5. The leap is also refused while a blazing-sun or
            // iron-cavalry cast owns the boss.
            case RALLY_LEAP -> {
                double distance =
                        boss.m_20270_(target);
                if (distance < 6.0D
                        || distance > 24.0D
                        || BlazingSunLeapHandler.isActive(boss)
                        || IronCavalryHandler.isActive(boss)) {
                    yield false;
                }
                put(new RallyLeapCast(
                        encounter, boss, target));
                yield true;
            }
            case MOON_RITE -> {
                if (boss.m_20270_(target) > 14.0D) {
                    yield false;
                }
                put(new MoonRiteCast(
                        encounter, boss, target));
                yield true;
            }
        };
    }

    /**
     * True for any entity that currently has a running cast, whatever its kind.
     */
    static boolean hasSuperArmor(LivingEntity entity) {
        return ACTIVE.containsKey(entity.m_20148_());
    }

    /**
     * Ends every cast and blessing belonging to one encounter. The loop walks a copy of the
     * entries, so removing from ACTIVE does not disturb the iteration.
     */
    static void cancelEncounter(UUID encounterId) {
        for (Map.Entry<UUID, AbilityCast> entry
                : List.copyOf(ACTIVE.entrySet())) {
            UUID actorId = entry.getKey();
            AbilityCast cast = entry.getValue();
            // This skips an entry that was replaced or removed after the snapshot was taken, or
            // that belongs to another encounter. remove(actorId, cast) only succeeds for this
            // exact cast, so cleanup runs once for the cast that was actually taken out.
            if (ACTIVE.get(actorId) != cast
                    || !cast.encounterId().equals(encounterId)
                    || !ACTIVE.remove(actorId, cast)) {
                continue;
            }
            cast.cleanup();
        }
        // Blessings are dropped outright. The target keeps any effect it already received, but it
        // gets no further heals or moonlight.
        MOON_BLESSINGS.values().removeIf(
                blessing -> blessing.encounterId()
                        .equals(encounterId));
    }

    /**
     * This is a reaction to a close attacker. It only works for a Huguan champion that is within
     * 4.5 of the attacker and not already casting. The encounter is looked up from the commander,
     * and nothing happens if there is none.
     */
    static void tryHuguanEscape(
            OldKingdomLegionEntity commander,
            LivingEntity attacker
    ) {
        if (!commander.isChampion()
                || commander.getLegionKind()
                != OldKingdomLegionKind.HUGUAN
                || commander.m_20270_(attacker) > 4.5D
                || ACTIVE.containsKey(commander.m_20148_())) {
            return;
        }
        NewKingEncounterManager.encounter(commander).ifPresent(encounter -> {
            long now = encounter.level().m_46467_();
            // The 1_800 cooldown is only checked, and so only spent, after the cheap eligibility
            // checks above have passed.
            if (!ready(commander, NEXT_ESCAPE, now, 1_800L)) {
                return;
            }
            // For example, with the attacker due west of the commander, away becomes (1, 0, 0).
            // side becomes (0, 0, ±1), with the sign picked by m_188499_. The raw destination is
            // then 14 east and 8 north or south, before clampToArena pulls it back inside the 86
            // radius.
            Vec3 away = horizontal(
                    commander.m_20182_().m_82546_(
                            attacker.m_20182_()));
            Vec3 side = new Vec3(
                    -away.f_82481_, 0.0D, away.f_82479_)
                    .m_82490_(commander.m_217043_()
                            .m_188499_() ? 1.0D : -1.0D);
            Vec3 destination = commander.m_20182_()
                    .m_82549_(away.m_82490_(14.0D))
                    .m_82549_(side.m_82490_(8.0D));
            destination = clampToArena(
                    encounter, destination);
            drawBlinkTrail(
                    encounter.level(), commander.m_20182_(),
                    destination, ParticleTypes.f_123745_);
            // Only x and z come from the destination. The height is forced to the arena center's
            // m_123342_, the same floor level that clampToArena already wrote.
            commander.m_6021_(
                    destination.f_82479_,
                    encounter.center().m_123342_(),
                    destination.f_82481_);
            commander.m_21573_().m_26573_();
            encounter.level().m_5594_(
                    null, commander.m_20183_(),
                    SoundEvents.f_11852_,
                    SoundSource.HOSTILE, 1.0F, 1.45F);
            // This runs after the teleport, so both the 28 search radius and the ordering by
            // m_20280_ are measured from the new position. The three nearest targets each take a 4
            // + 2 hurtSplit.
            encounter.validTargets(
                    commander.m_20182_(), 28.0D).stream()
                    .sorted(Comparator.comparingDouble(
                            commander::m_20280_))
                    .limit(3L)
                    .forEach(target -> {
                        drawProjectileTrail(
                                encounter.level(),
                                commander.m_146892_(),
                                target.m_146892_());
                        hurtSplit(encounter, commander, target,
                                4.0F, 2.0F);
                    });
        });
    }

    /**
     * Advances the casts of this encounter only. Casts of other encounters are left for their own
     * tickEncounter call. The loop walks a copy, so removing entries from ACTIVE inside it is
     * allowed.
     */
    private static void tickActive(NewKingEncounter encounter) {
        for (Map.Entry<UUID, AbilityCast> entry
                : List.copyOf(ACTIVE.entrySet())) {
            UUID actorId = entry.getKey();
            AbilityCast cast = entry.getValue();
            if (ACTIVE.get(actorId) != cast
                    || !cast.encounterId()
                    .equals(encounter.id())) {
                continue;
            }
            // A true result keeps the cast alive. On false, the cast is removed only if it is
            // still the mapped value, and only then is cleanup called, so a cast replaced
            // meanwhile is not cleaned up twice.
            if (cast.tick() || !ACTIVE.remove(
                    actorId, cast)) {
                continue;
            }
            cast.cleanup();
        }
    }

    /**
     * This overwrites any previous entry without cleaning it up. Every caller first checks that
     * the actor has no ACTIVE entry. begin runs after the cast is registered, so hasSuperArmor
     * already sees the actor during begin.
     */
    private static void put(AbilityCast cast) {
        ACTIVE.put(cast.actorId(), cast);
        cast.begin();
    }

    /**
     * The cast lifecycle: begin is called once, from put. tick is called once per encounter tick,
     * and returning false ends the cast. cleanup is called once after removal from ACTIVE.
     */
    private interface AbilityCast {
        UUID encounterId();

        UUID actorId();

        void begin();

        boolean tick();

        void cleanup();
    }

    /**
     * Casts hold only UUIDs and the level, and resolve the live actor and encounter again on every
     * call. A despawned actor or a finished encounter therefore shows up as null instead of a
     * stale reference.
     */
    private abstract static class BaseCast
            implements AbilityCast {
        protected final UUID encounterId;
        protected final UUID actorId;
        protected final ServerLevel level;
        /**
         * Starts at 0, and each subclass increments it at the top of a live tick, so the first
         * tick sees 1. All of the timing constants count from that.
         */
        protected int tick;
        /**
         * Makes cleanup idempotent, so a second call from either removal path does nothing.
         */
        private boolean cleaned;

        private BaseCast(
                NewKingEncounter encounter,
                LivingEntity actor
        ) {
            this.encounterId = encounter.id();
            this.actorId = actor.m_20148_();
            this.level = encounter.level();
        }

        @Override
        public UUID encounterId() {
            return encounterId;
        }

        @Override
        public UUID actorId() {
            return actorId;
        }

        /**
         * Returns null when the UUID no longer resolves, or resolves to something that is not a
         * LivingEntity. Every tick treats that as the end of the cast.
         */
        protected LivingEntity actor() {
            Entity entity = level.m_8791_(actorId);
            return entity instanceof LivingEntity living
                    ? living : null;
        }

        /**
         * Returns null once the manager no longer knows this encounter id. Most ticks end the cast
         * on that.
         */
        protected NewKingEncounter encounter() {
            return NewKingEncounterManager
                    .encounter(encounterId).orElse(null);
        }

        /**
         * Called by every cast in begin and again on each tick, so the actor's navigation, target
         * and velocity stay cleared throughout. Clearing them once would not last, because other
         * code can set them again between ticks.
         */
        protected void lock(LivingEntity actor) {
            if (actor instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_6710_(null);
                mob.m_21557_(true);
            }
            actor.m_20256_(Vec3.f_82478_);
        }

        /**
         * Clears the flags that lock, BlinkAssaultCast and RallyLeapCast switch on: m_21557_,
         * m_21561_, m_20242_ and f_19794_. It also resets the pose to STANDING. It runs for every
         * cast, including ones that never set some of these flags.
         */
        protected void unlock(LivingEntity actor) {
            if (actor instanceof Mob mob) {
                mob.m_21557_(false);
                mob.m_21561_(false);
            }
            actor.m_20242_(false);
            actor.f_19794_ = false;
            actor.m_20124_(Pose.STANDING);
        }

        /**
         * A per-cast hook that runs after unlock. The actor may be null here if it no longer
         * resolves, so overrides must handle null.
         */
        protected void cleanupCast(LivingEntity actor) {
        }

        /**
         * final, so subclasses cannot skip the unlock and guard steps. Their extra work goes into
         * cleanupCast.
         */
        @Override
        public final void cleanup() {
            if (cleaned) {
                return;
            }
            cleaned = true;
            LivingEntity actor = actor();
            if (actor != null) {
                unlock(actor);
            }
            cleanupCast(actor);
        }
    }

    /**
     * endsAt is an absolute `now` value. tickMoonBlessings drops the blessing once `now` reaches
     * it.
     */
    private record MoonBlessing(
            UUID encounterId,
            UUID targetId,
            long endsAt
    ) {
    }

    /**
     * Picks the Jinjun or Huguan champion that is alive and below a quarter of its m_21233_,
     * choosing the lowest m_21223_ / m_21233_ ratio. For example, champions at 30/200 (0.15) and
     * 20/100 (0.20) both qualify, and the first is chosen. One at 40/100 would not qualify.
     * Returns null if neither champion qualifies.
     */
    private static OldKingdomLegionEntity
    selectMoonRescueTarget(
            NewKingEncounter encounter
    ) {
        return List.of(
                        OldKingdomLegionKind.JINJUN,
                        OldKingdomLegionKind.HUGUAN
                ).stream()
                .map(encounter::champion)
                .filter(Objects::nonNull)
                .filter(LivingEntity::m_6084_)
                .filter(entity -> entity.m_21223_()
                        < entity.m_21233_()
                        * 0.25F)
                .min(Comparator.comparingDouble(
                        entity -> entity.m_21223_()
                                / entity.m_21233_()))
                .orElse(null);
    }

    /**
     * Yueshen stands still for 30 ticks while its chosen ally gets an effect and a timed moon
     * blessing. This cast holds the major slot reserved in tickEncounter until cleanupCast
     * releases it.
     */
    private static final class MoonRescueCast
            extends BaseCast {
        private final UUID targetId;

        private MoonRescueCast(
                NewKingEncounter encounter,
                OldKingdomLegionEntity commander,
                OldKingdomLegionEntity target
        ) {
            super(encounter, commander);
            this.targetId = target.m_20148_();
        }

        /**
         * If the target is gone by now, begin does nothing. The next tick then fails its checks
         * and returns false, and cleanup still releases the major slot.
         */
        @Override
        public void begin() {
            LivingEntity commander = actor();
            Entity entity = level.m_8791_(targetId);
            if (commander == null
                    || !(entity instanceof LivingEntity target)) {
                return;
            }
            lock(commander);
            // Duration 300 with amplifier 3. The blessing below is given the same 300 span.
            target.m_7292_(new MobEffectInstance(
                    MobEffects.f_19617_,
                    300, 3, false, true, true));
            // The blessing lives on in MOON_BLESSINGS after this cast ends. It is
            // tickMoonBlessings that heals and renders it until now + 300.
            MOON_BLESSINGS.put(
                    targetId,
                    new MoonBlessing(
                            encounterId,
                            targetId,
                            level.m_46467_() + 300L));
            level.m_5594_(
                    null, target.m_20183_(),
                    SoundEvents.f_11736_,
                    SoundSource.HOSTILE, 1.35F, 1.20F);
            level.m_5594_(
                    null, target.m_20183_(),
                    SoundEvents.f_144243_,
                    SoundSource.HOSTILE, 1.4F, 0.72F);
            renderMoonlight(level, target, 300);
        }

        /**
         * The cast ends early if the commander or target is gone or dead, or if the encounter has
         * ended.
         */
        @Override
        public boolean tick() {
            LivingEntity commander = actor();
            Entity entity = level.m_8791_(targetId);
            if (commander == null
                    || !commander.m_6084_()
                    || !(entity instanceof LivingEntity target)
                    || !target.m_6084_()
                    || encounter() == null) {
                return false;
            }
            tick++;
            lock(commander);
            face(commander, target);
            // Every third tick the moonlight is redrawn with 300 - tick as the remaining count.
            // For example, at tick 3 that gives 297, which is above 40, so the dense
            // three-particle version is drawn.
            if (tick % 3 == 0) {
                renderMoonlight(
                        level, target, 300 - tick);
            }
            // tick returns true for ticks 1 to 29 and false at 30, so the commander is held for 30
            // ticks.
            return tick < 30;
        }

        /**
         * Releases the major slot that tickEncounter reserved with tryReserveMajor(yueshen, 30),
         * whichever way the cast ended.
         */
        @Override
        protected void cleanupCast(
                LivingEntity actor
        ) {
            NewKingEncounter encounter =
                    encounter();
            if (encounter != null) {
                encounter.releaseMajor(actorId);
            }
        }
    }

    /**
     * The timeline is: hop back over ticks 1 to 10, aim over ticks 11 to 49, fire a volley at
     * every selected target at tick 50, then from tick 70 blink to one marked target every 3
     * ticks. After the last strike the actor teleports back to origin. This cast holds the major
     * slot (110) until cleanupCast releases it.
     */
    private static final class BlinkAssaultCast
            extends BaseCast {
        private static final int BACKSTEP_TICKS = 10;
        private static final int AIM_TICKS = 40;
        private static final int VOLLEY_TICK = 50;
        private static final int BLINK_START = 70;

        /**
         * selected is the order fixed at construction. marked keeps only the targets that were
         * alive when the volley fired, in that same order, and is walked by targetIndex.
         */
        private final List<UUID> selected;
        private final List<UUID> marked = new ArrayList<>();
        /**
         * origin is both the start of the hop and the place the actor returns to after the
         * strikes. backstep is the hop's landing point, already clamped to the arena.
         */
        private final Vec3 origin;
        private final Vec3 backstep;
        /**
         * Kept so cleanupCast can restore the MAINHAND item, since the cast swaps the weapon
         * twice.
         */
        private final ItemStack originalWeapon;
        private int targetIndex;
        /**
         * -1 means no return has been scheduled yet. Once it is set, no more strikes are made and
         * the actor returns at that tick.
         */
        private int returnTick = -1;

        private BlinkAssaultCast(
                NewKingEncounter encounter,
                LivingEntity actor,
                List<LivingEntity> targets
        ) {
            super(encounter, actor);
            this.selected = targets.stream()
                    .map(Entity::m_20148_).toList();
            this.origin = actor.m_20182_();
            // Requires a non-empty target list, because get(0) throws otherwise; every caller
            // checks isEmpty first. The hop goes 7.5 straight away from the first target.
            // horizontal falls back to +X if the actor stands on it.
            Vec3 away = horizontal(
                    actor.m_20182_().m_82546_(
                            targets.get(0).m_20182_()));
            this.backstep = clampToArena(
                    encounter, origin.m_82549_(
                            away.m_82490_(7.5D)));
            this.originalWeapon =
                    actor.m_21205_()
                            .m_41777_();
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            // These two flags are set again on every tick and cleared by unlock, so they stay on
            // for the whole cast.
            actor.m_20242_(true);
            actor.f_19794_ = true;
            level.m_8767_(
                    ParticleTypes.f_123759_,
                    actor.m_20185_(),
                    actor.m_20186_() + 0.4D,
                    actor.m_20189_(),
                    16, 0.4D, 0.2D, 0.4D, 0.04D);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            NewKingEncounter encounter =
                    encounter();
            if (actor == null
                    || !actor.m_6084_()
                    || encounter == null) {
                return false;
            }
            tick++;
            lock(actor);
            actor.m_20242_(true);
            actor.f_19794_ = true;
            // Ticks 1 to 10 run the hop and 11 to 49 the aim. Tick 50 only fires the volley, and
            // ticks 51 to 69 just hold the actor locked.
            if (tick <= BACKSTEP_TICKS) {
                tickBackstep(actor);
            } else if (tick < VOLLEY_TICK) {
                tickAim(actor);
            }
            if (tick == VOLLEY_TICK) {
                fireVolley(encounter, actor);
            }
            if (tick == BLINK_START) {
                beginBlink(actor);
            }
            // One blink strike every 3 ticks until all marked targets are visited
            if (tick >= BLINK_START
                    && returnTick < 0
                    && (tick - BLINK_START) % 3 == 0) {
                LivingEntity target = nextMarked();
                if (target != null) {
                    strike(
                            encounter, actor, target);
                }
                // For example, with three marked targets the strikes land at ticks 70, 73 and 76.
                // After the third, targetIndex is 3, so returnTick becomes 79. With no live marked
                // targets, the check at tick 70 finds null and schedules the return for 73.
                if (target == null
                        || targetIndex >= marked.size()) {
                    returnTick = tick + 3;
                }
            }
            // Draws the trail back and ends the cast. cleanup then unlocks the actor and restores
            // the weapon.
            if (returnTick >= 0
                    && tick >= returnTick) {
                drawBlinkTrail(
                        level, actor.m_20182_(),
                        origin,
                        ParticleTypes.f_123745_);
                actor.m_6021_(
                        origin.f_82479_, origin.f_82480_,
                        origin.f_82481_);
                return false;
            }
            // Caps the cast at tick 115. Ending here skips the teleport back, and the actor stays
            // wherever its last strike left it.
            return tick < BLINK_START + 45;
        }

        /**
         * progress runs from 0.1 at tick 1 to 1.0 at tick 10. The added height is
         * sin(progress·π)·1.4, so the actor peaks 1.4 above the line at tick 5 and is back on it
         * at tick 10.
         */
        private void tickBackstep(LivingEntity actor) {
            double progress =
                    tick / (double) BACKSTEP_TICKS;
            Vec3 base = origin.m_165921_(
                    backstep, progress);
            actor.m_7678_(
                    base.f_82479_,
                    base.f_82480_ + Math.sin(
                            progress * Math.PI)
                            * 1.4D,
                    base.f_82481_,
                    actor.m_146908_(),
                    0.0F);
            actor.f_19864_ = true;
            LivingEntity target =
                    resolve(selected.get(0));
            face(actor, target);
            // At the end of the hop the actor gets Items.f_42411_ in MAINHAND and m_21561_ is set.
            // unlock later clears m_21561_, and cleanupCast restores the weapon.
            if (tick == BACKSTEP_TICKS) {
                actor.m_8061_(
                        EquipmentSlot.MAINHAND,
                        new ItemStack(Items.f_42411_));
                if (actor instanceof Mob mob) {
                    mob.m_21561_(true);
                }
                level.m_5594_(
                        null, actor.m_20183_(),
                        SoundEvents.f_12053_,
                        SoundSource.HOSTILE, 1.1F,
                        1.4F);
            }
        }

        /**
         * progress goes from 0.025 at tick 11 to 0.975 at tick 49. So the particle count grows
         * from 3 to 3 + 6 = 9, and the horizontal spread widens from 0.20 toward 0.44.
         */
        private void tickAim(LivingEntity actor) {
            LivingEntity target =
                    resolve(selected.get(0));
            face(actor, target);
            float progress =
                    (tick - BACKSTEP_TICKS)
                            / (float) AIM_TICKS;
            if (tick % 2 == 0) {
                level.m_8767_(
                        ParticleTypes.f_123809_,
                        actor.m_20185_(),
                        actor.m_20188_(),
                        actor.m_20189_(),
                        3 + (int) (progress * 7.0F),
                        0.20D + progress * 0.25D,
                        0.25D,
                        0.20D + progress * 0.25D,
                        0.0D);
            }
        }

        private void fireVolley(
                NewKingEncounter encounter,
                LivingEntity actor
        ) {
            // Each target still alive takes a 5 + 3 hurtSplit and is marked. Targets that are
            // already dead or gone here are never struck later.
            for (UUID targetId : selected) {
                LivingEntity target =
                        resolve(targetId);
                if (target == null
                        || !target.m_6084_()) {
                    continue;
                }
                drawProjectileTrail(
                        level,
                        actor.m_146892_(),
                        target.m_146892_());
                hurtSplit(
                        encounter, actor, target,
                        5.0F, 3.0F);
                marked.add(targetId);
                level.m_8767_(
                        ParticleTypes.f_175827_,
                        target.m_20185_(),
                        target.m_20186_()
                                + target.m_20206_()
                                + 0.3D,
                        target.m_20189_(),
                        8, 0.25D, 0.20D,
                        0.25D, 0.0D);
            }
            level.m_5594_(
                    null, actor.m_20183_(),
                    SoundEvents.f_11847_,
                    SoundSource.HOSTILE, 1.3F, 1.4F);
        }

        /**
         * Swaps in Items.f_42383_ and sends the afterimage packet, with 40 as its second argument,
         * to clients within 96 of the actor.
         */
        private void beginBlink(
                LivingEntity actor
        ) {
            actor.m_8061_(
                    EquipmentSlot.MAINHAND,
                    new ItemStack(Items.f_42383_));
            ModMessages.sendToAllAround(
                    new TriggerAfterimageEffectPacket(
                            actor.m_19879_(), 40),
                    level.m_46472_(),
                    actor.m_20185_(), actor.m_20186_(),
                    actor.m_20189_(), 96.0D);
            level.m_5594_(
                    null, actor.m_20183_(),
                    SoundEvents.f_11852_,
                    SoundSource.HOSTILE, 1.1F, 1.6F);
        }

        /**
         * targetIndex advances past each entry it reads, dead ones included, so every marked
         * target is tried exactly once.
         */
        private LivingEntity nextMarked() {
            while (targetIndex < marked.size()) {
                LivingEntity target =
                        resolve(marked.get(
                                targetIndex++));
                if (target != null && target.m_6084_()) {
                    return target;
                }
            }
            return null;
        }

        /**
         * The actor appears just beyond the target and deals a 10 + 3 hurtSplit. Others within 1.0
         * of the target take a flat 4.
         */
        private void strike(
                NewKingEncounter encounter,
                LivingEntity actor,
                LivingEntity target
        ) {
            Vec3 from = actor.m_20182_();
            Vec3 direction = horizontal(
                    target.m_20182_().m_82546_(from));
            // direction points from the actor to the target, so the actor lands 1.2 past the
            // target on the far side. If they overlap, horizontal's +X fallback decides the side.
            Vec3 destination =
                    target.m_20182_().m_82549_(
                            direction.m_82490_(1.2D));
            drawBlinkTrail(
                    level, from, destination,
                    ParticleTypes.f_123745_);
            actor.m_6021_(
                    destination.f_82479_,
                    destination.f_82480_,
                    destination.f_82481_);
            hurtSplit(
                    encounter, actor, target,
                    10.0F, 3.0F);
            // These splash hits bypass hurtSplit. f_19802_ is zeroed just as hurtSplit does, and
            // the target itself is skipped so it is not hit twice.
            for (LivingEntity nearby
                    : encounter.validTargets(
                    target.m_20182_(), 1.0D)) {
                if (nearby == target) {
                    continue;
                }
                nearby.f_19802_ = 0;
                nearby.m_6469_(
                        actor.m_269291_()
                                .m_269333_(actor),
                        4.0F);
            }
            renderBladeArc(
                    level, target.m_20182_(),
                    actor.m_146908_());
            level.m_5594_(
                    null, target.m_20183_(),
                    SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 1.25F,
                    1.2F);
        }

        /**
         * The same UUID lookup as actor(), used for targets. A target that has despawned comes
         * back as null, and face and nextMarked both accept that.
         */
        private LivingEntity resolve(
                UUID id
        ) {
            Entity entity = level.m_8791_(id);
            return entity instanceof LivingEntity living ? living : null;
        }

        /**
         * Restores the weapon saved at construction, but only if the actor still resolves, and
         * then releases the major slot.
         */
        @Override
        protected void cleanupCast(
                LivingEntity actor
        ) {
            if (actor != null) {
                actor.m_8061_(
                        EquipmentSlot.MAINHAND,
                        originalWeapon.m_41777_());
            }
            NewKingEncounter encounter =
                    encounter();
            if (encounter != null) {
                encounter.releaseMajor(actorId);
            }
        }
    }

    /**
     * Over 18 ticks the actor follows an arc from its start to a point at the target. On landing
     * it hurts and knocks back everything within 6. It does not hold the major slot.
     */
    private static final class RallyLeapCast
            extends BaseCast {
        private final UUID targetId;
        private final Vec3 start;
        /**
         * This field is not final. It follows the target during the first 5 ticks and is then
         * fixed for the rest of the arc.
         */
        private Vec3 destination;

        private RallyLeapCast(
                NewKingEncounter encounter,
                LivingEntity actor,
                LivingEntity target
        ) {
            super(encounter, actor);
            this.targetId = target.m_20148_();
            this.start = actor.m_20182_();
            this.destination = clampToArena(
                    encounter, target.m_20182_());
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            actor.m_20242_(true);
            level.m_8767_(
                    ParticleTypes.f_123796_,
                    actor.m_20185_(), actor.m_20186_() + 0.2D,
                    actor.m_20189_(), 16,
                    0.7D, 0.15D, 0.7D, 0.04D);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            NewKingEncounter encounter =
                    encounter();
            if (actor == null
                    || encounter == null
                    || !actor.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            actor.m_20242_(true);
            Entity raw =
                    level.m_8791_(targetId);
            // The landing spot keeps tracking the target during the first few ticks
            if (tick < 6
                    && raw instanceof LivingEntity target
                    && target.m_6084_()) {
                // clampToArena also puts the height at the arena floor, so the arc always aims at
                // floor level.
                destination =
                        clampToArena(
                                encounter,
                                target.m_20182_());
            }
            // progress is capped at 1.0, so ticks 18 to 20 all resolve to the landing point.
            double progress =
                    Math.min(1.0D, tick / 18.0D);
            Vec3 base =
                    start.m_165921_(
                            destination, progress);
            // The arc is 5 high at its peak. For example, at tick 9 progress is 0.5, which puts
            // the actor 5 above the interpolated line.
            Vec3 position = base.m_82520_(
                    0.0D,
                    Math.sin(
                            progress * Math.PI)
                            * 5.0D,
                    0.0D);
            Vec3 delta =
                    position.m_82546_(
                            actor.m_20182_());
            // The actor only moves when level.m_45756_ accepts its box shifted by delta. Otherwise
            // it stays put that tick, and the arc picks up from the next computed point.
            if (level.m_45756_(
                    actor,
                    actor.m_20191_()
                            .m_82383_(delta))) {
                actor.m_7678_(
                        position.f_82479_,
                        position.f_82480_,
                        position.f_82481_,
                        actor.m_146908_(),
                        actor.m_146909_());
            }
            if (tick % 2 == 0) {
                level.m_8767_(
                        ParticleTypes.f_123797_,
                        actor.m_20185_(),
                        actor.m_20186_() + 0.4D,
                        actor.m_20189_(),
                        5, 0.35D, 0.25D, 0.35D, 0.04D);
            }
            // At tick 18 the actor teleports to the landing point regardless of any moves that
            // were blocked, so the landing always happens at the planned spot.
            if (tick == 18) {
                actor.m_6021_(
                        destination.f_82479_,
                        encounter.center().m_123342_(),
                        destination.f_82481_);
                for (LivingEntity victim
                        : encounter.validTargets(
                        destination, 6.0D)) {
                    victim.f_19802_ = 0;
                    victim.m_6469_(
                            actor.m_269291_()
                                    .m_269333_(actor),
                            2.0F);
                    // Each victim is pushed 1.0 horizontally away from the landing point plus 0.35
                    // upward. A victim standing exactly on the point is pushed toward +X, by
                    // horizontal's fallback.
                    Vec3 push = horizontal(
                            victim.m_20182_()
                                    .m_82546_(destination))
                            .m_82490_(1.0D);
                    victim.m_5997_(
                            push.f_82479_, 0.35D, push.f_82481_);
                }
                ring(
                        level, destination, 6.0D,
                        ParticleTypes.f_123797_, 42);
                level.m_5594_(
                        null,
                        BlockPos.m_274446_(destination),
                        SoundEvents.f_11913_,
                        SoundSource.HOSTILE, 0.8F, 0.82F);
            }
            // tick returns false at 21, so the actor stays locked for ticks 19 and 20 after
            // landing.
            return tick < 21;
        }
    }

    /**
     * The actor stands in place and faces a target while three charge cues play, then makes three
     * slashes. It takes 42 ticks in all and does not hold the major slot.
     */
    private static final class MoonRiteCast
            extends BaseCast {
        private final UUID targetId;

        private MoonRiteCast(
                NewKingEncounter encounter,
                LivingEntity actor,
                LivingEntity target
        ) {
            super(encounter, actor);
            this.targetId = target.m_20148_();
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor != null) {
                lock(actor);
            }
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            NewKingEncounter encounter =
                    encounter();
            if (actor == null
                    || encounter == null
                    || !actor.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            Entity raw =
                    level.m_8791_(targetId);
            // If the original target is gone or dead, the actor re-targets within 16 with no
            // preferred choice. The result may be null, and face then leaves the rotation
            // unchanged.
            LivingEntity target =
                    raw instanceof LivingEntity living
                            && living.m_6084_()
                            ? living
                            : NewKingCombatAi
                            .selectTarget(
                                    encounter,
                                    actor.m_20182_(),
                                    16.0D,
                                    null);
            face(actor, target);
            // The cue stage is tick / 10, so the cues play at stages 1, 2 and 3.
            if (tick == 10
                    || tick == 20
                    || tick == 30) {
                MoonRiteHandler.playChargeCue(
                        level, actor, tick / 10,
                        SoundSource.HOSTILE,
                        0.48F);
            }
            // Three slashes at ticks 31, 34 and 37
            if (tick >= 31
                    && tick <= 37
                    && (tick - 31) % 3 == 0) {
                slash(
                        encounter, actor,
                        (tick - 31) / 3);
            }
            // Slashes land at ticks 31, 34 and 37 with index 0, 1 and 2. The cast runs 4 more
            // ticks and ends when tick reaches 42.
            return tick < 42;
        }

        /**
         * Each slash hits every valid target within 9 that is not behind the actor. Damage is
         * computed from the actor's stats at the moment of the slash.
         */
        private void slash(
                NewKingEncounter encounter,
                LivingEntity actor,
                int index
        ) {
            // The damage is 80% of the actor's Attributes.f_22281_ value. For example, 10 gives 8
            // per slash, or 24 over the three.
            float damage =
                    (float) (actor
                            .m_21133_(
                                    Attributes
                                            .f_22281_)
                            * 0.80D);
            // The look vector is flattened to the ground plane. If the actor is looking almost
            // straight up or down, it falls back to +Z so that normalising never divides by near
            // zero.
            Vec3 forward =
                    actor.m_20154_()
                            .m_82542_(1.0D, 0.0D, 1.0D);
            if (forward.m_82556_() < 0.01D) {
                forward =
                        new Vec3(0.0D, 0.0D, 1.0D);
            }
            forward = forward.m_82541_();
            for (LivingEntity target
                    : encounter.validTargets(
                    actor.m_20182_(), 9.0D)) {
                // A target passes when the dot product with forward is at least -0.18, which
                // covers roughly 100 degrees to either side. A target standing on the actor has
                // toward under 0.01, skips the test and is always hit.
                Vec3 toward =
                        target.m_20182_()
                                .m_82546_(
                                        actor.m_20182_())
                                .m_82542_(
                                        1.0D, 0.0D, 1.0D);
                // Skip targets well behind the actor
                if (toward.m_82556_() > 0.01D
                        && forward.m_82526_(
                        toward.m_82541_())
                        < -0.18D) {
                    continue;
                }
                target.f_19802_ = 0;
                // The impact effect only appears when m_6469_ reports that the hit landed.
                if (target.m_6469_(
                        actor.m_269291_()
                                .m_269333_(actor),
                        damage)) {
                    MoonRiteHandler
                            .spawnSlashImpact(
                                    level, target,
                                    index);
                }
            }
            MoonRiteHandler.playSlashVisual(
                    level, actor, forward, index,
                    3, SoundSource.HOSTILE);
            // Plays the main-hand swing once per slash, after all the hits.
            actor.m_6674_(InteractionHand.MAIN_HAND);
        }
    }

    /**
     * The actor channels at a target for 40 ticks with trail particles, then applies one random
     * effect. It does not reserve the major slot and does not consult the encounter.
     */
    private static final class CurseCast
            extends BaseCast {
        private final UUID targetId;

        private CurseCast(
                NewKingEncounter encounter,
                LivingEntity actor,
                LivingEntity target
        ) {
            super(encounter, actor);
            this.targetId = target.m_20148_();
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor != null) {
                lock(actor);
                level.m_5594_(
                        null, actor.m_20183_(),
                        SoundEvents.f_11869_,
                        SoundSource.HOSTILE, 1.0F, 0.82F);
            }
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            Entity raw =
                    level.m_8791_(targetId);
            // The cast ends as soon as the actor or the target is gone or dead.
            if (actor == null
                    || !actor.m_6084_()
                    || !(raw instanceof LivingEntity target)
                    || !target.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            face(actor, target);
            // On every third tick, a trail from eye to eye and a cloud around the caster.
            if (tick % 3 == 0) {
                drawProjectileTrail(
                        level,
                        actor.m_146892_(),
                        target.m_146892_());
                level.m_8767_(
                        ParticleTypes.f_123771_,
                        actor.m_20185_(),
                        actor.m_20186_() + 1.2D,
                        actor.m_20189_(),
                        5, 0.6D, 0.6D, 0.6D, 0.01D);
            }
            // m_188503_(5) selects one of five cases. Any value outside 0 to 3 falls to default,
            // so each effect has its own branch.
            if (tick == 40) {
                MobEffect effect = switch (actor
                        .m_217043_()
                        .m_188503_(5)) {
                    case 0 -> MobEffects.f_19597_;
                    case 1 -> MobEffects.f_19613_;
                    case 2 -> MobEffects.f_19599_;
                    case 3 -> MobEffects.f_216964_;
                    default -> MobEffects.f_19612_;
                };
                // Every effect gets amplifier 1 except MobEffects.f_216964_, which gets 0. All of
                // them last 160.
                int amplifier =
                        effect == MobEffects.f_216964_
                                ? 0 : 1;
                target.m_7292_(
                        new MobEffectInstance(
                                effect, 160,
                                amplifier, false,
                                true, true));
                level.m_5594_(
                        null, target.m_20183_(),
                        SoundEvents.f_11880_,
                        SoundSource.HOSTILE, 1.0F,
                        1.15F);
            }
            // Ticks 41 to 44 hold the actor after the curse lands, and the cast ends at 45.
            return tick < 45;
        }
    }

    /**
     * Runs from tickEncounter while Yueshen is alive in combat, but acts only on every 200th value
     * of its f_19797_. Each pass reapplies the effect with a 200 duration, so the buff lasts until
     * the next pass refreshes it.
     */
    private static void tickYueshenPassive(
            NewKingEncounter encounter,
            OldKingdomLegionEntity commander,
            NewKingBossEntity boss
    ) {
        // This is the same every-N pattern used for Jinjun's every-10 check, here with N = 200.
        if (commander.f_19797_ % 200 != 0) {
            return;
        }
        boss.m_7292_(new MobEffectInstance(
                MyMod.YUESHEN_JI_SI_EFFECT.get(),
                200, 0, true, false, true));
        // Buff the five weakest living faction members
        encounter.factionLegionEntities()
                .stream()
                .filter(LivingEntity::m_6084_)
                .sorted(Comparator.comparingDouble(
                        LivingEntity::m_21223_))
                .limit(5L)
                .forEach(entity -> entity
                        .m_7292_(new MobEffectInstance(
                                MyMod
                                        .YUESHEN_JI_SI_EFFECT
                                        .get(),
                                200, 0,
                                true, false, true)));
        encounter.level().m_8767_(
                ParticleTypes.f_123810_,
                commander.m_20185_(),
                commander.m_20186_() + 1.30D,
                commander.m_20189_(),
                12, 0.90D, 0.45D, 0.90D, 0.015D);
    }

    /**
     * Only the blessings of this encounter are processed. The iterator is used directly so expired
     * entries can be removed during the walk.
     */
    private static void tickMoonBlessings(
            NewKingEncounter encounter
    ) {
        long now =
                encounter.level().m_46467_();
        Iterator<Map.Entry<UUID, MoonBlessing>>
                iterator =
                MOON_BLESSINGS.entrySet()
                        .iterator();
        while (iterator.hasNext()) {
            MoonBlessing blessing =
                    iterator.next().getValue();
            if (!blessing.encounterId()
                    .equals(encounter.id())) {
                continue;
            }
            Entity entity =
                    encounter.level().m_8791_(
                            blessing.targetId());
            // A blessing ends when its target no longer resolves, is dead, or `now` has reached
            // endsAt. It is removed without a final heal.
            if (!(entity instanceof LivingEntity target)
                    || !target.m_6084_()
                    || now >= blessing.endsAt()) {
                iterator.remove();
                continue;
            }
            // The heal is keyed to multiples of 20 of `now`. A 300-long blessing therefore gets 15
            // heals of 3, since any 300 consecutive values hold exactly 15 multiples of 20.
            if (now % 20L == 0L) {
                target.m_5634_(3.0F);
            }
            if (now % 4L == 0L) {
                renderMoonlight(
                        encounter.level(), target,
                        (int) (blessing.endsAt()
                                - now));
            }
        }
    }

    /**
     * Shared by Yueshen and Jinjun. The gap must be 6 to 22 inclusive, the actor must not be
     * casting, and the 300 leap cooldown must pass. For example, a gap of 23 returns at once
     * without touching the cooldown.
     */
    private static void tryStartLeap(
            NewKingEncounter encounter,
            LivingEntity actor,
            LivingEntity target,
            long now
    ) {
        if (target == null
                || actor.m_20270_(target) < 6.0D
                || actor.m_20270_(target) > 22.0D
                || !ready(
                actor, NEXT_LEAP, now, 300L)
                || ACTIVE.containsKey(
                actor.m_20148_())
                || BlazingSunLeapHandler.isActive(
                actor)) {
            return;
        }
        // A Jinjun champion first tries the blazing-sun leap. The leap cooldown was already spent
        // by ready above, whichever leap ends up starting.
        if (actor instanceof OldKingdomLegionEntity legion
                && legion.isChampion()
                && legion.getLegionKind()
                == OldKingdomLegionKind.JINJUN
                && BlazingSunLeapHandler.tryStartBoss(
                legion, target)) {
            return;
        }
        put(new RallyLeapCast(
                encounter, actor, target));
    }

    /**
     * Returns up to five distinct targets in strike order. The actor's current m_5448_ comes first
     * when it counts as a participant or a summon. After it come the nearest valid targets within
     * 32.
     */
    private static List<LivingEntity>
    selectBlinkTargets(
            NewKingEncounter encounter,
            LivingEntity actor
    ) {
        // A LinkedHashMap keyed by UUID removes duplicates and keeps insertion order, so the
        // preferred target stays first.
        Map<UUID, LivingEntity> selected =
                new LinkedHashMap<>();
        LivingEntity preferred =
                actor instanceof Mob mob
                        ? mob.m_5448_()
                        : null;
        if (preferred != null
                && NewKingCombatRules
                .isParticipantOrSummon(
                        preferred,
                        encounter.participantIds())) {
            selected.put(
                    preferred.m_20148_(),
                    preferred);
        }
        // The five nearest are taken before merging. For example, if the preferred target is not
        // among them, the map holds six, and the limit below keeps the preferred target plus the
        // four nearest.
        encounter.validTargets(actor.m_20182_(), 32.0D)
                .stream()
                .sorted(Comparator.comparingDouble(
                        actor::m_20280_))
                .limit(5L)
                .forEach(target -> selected
                        .putIfAbsent(
                                target.m_20148_(), target));
        // This second limit is what caps the total at five once the preferred target is added.
        return selected.values().stream()
                .limit(5L).toList();
    }

    // The first check only primes the cooldown, so abilities never fire on the first tick
    private static boolean ready(
            LivingEntity actor,
            String key,
            long now,
            long cooldown
    ) {
        long readyAt =
                actor.getPersistentData()
                        .m_128454_(key);
        // The first call only primes the cooldown, storing now + min(100, cooldown / 3). For
        // example, 1_200 stores now + 100, 120 stores now + 40, and 200 stores now + 66 by integer
        // division.
        if (readyAt == 0L) {
            actor.getPersistentData()
                    .m_128356_(
                            key,
                            now + Math.min(
                                    100L, cooldown / 3L));
            return false;
        }
        if (now < readyAt) {
            return false;
        }
        // On success the next allowed time is written immediately, so the cooldown starts the
        // moment this returns true, whether or not the caller then starts a cast.
        actor.getPersistentData()
                .m_128356_(
                        key, now + cooldown);
        return true;
    }

    /**
     * Draws a ring of 13 points in the x–y plane, 1.10 above the target's head, plus a few extra
     * particles at the center. remainingTicks only sets that extra count: 3 above 40 and 1
     * otherwise.
     */
    private static void renderMoonlight(
            ServerLevel level,
            LivingEntity target,
            int remainingTicks
    ) {
        double centerY =
                target.m_20186_()
                        + target.m_20206_()
                        + 1.10D;
        // The level time modulo 120, times 0.055, gives up to 6.545 radians, a little over one
        // full turn. The ring spins slowly and jumps back each time the remainder wraps.
        double rotation =
                (level.m_46467_() % 120L)
                        * 0.055D;
        double pulse =
                0.46D
                        + Math.sin(
                        level.m_46467_()
                                * 0.12D)
                        * 0.05D;
        // pulse makes the radius breathe between 0.41 and 0.51 over time. The 13 points are spread
        // evenly at 2π/13 apart.
        for (int index = 0; index < 13;
             index++) {
            double angle =
                    rotation
                            + index * Math.PI * 2.0D
                            / 13.0D;
            level.m_8767_(
                    ParticleTypes.f_123810_,
                    target.m_20185_()
                            + Math.cos(angle)
                            * pulse,
                    centerY
                            + Math.sin(angle)
                            * pulse,
                    target.m_20189_(),
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        level.m_8767_(
                ParticleTypes.f_175827_,
                target.m_20185_(), centerY,
                target.m_20189_(),
                remainingTicks > 40 ? 3 : 1,
                0.18D, 0.12D, 0.18D, 0.0D);
    }

    // Deals a physical hit followed by a magic hit, each bypassing hurt cooldown
    private static void hurtSplit(
            NewKingEncounter encounter,
            LivingEntity actor,
            LivingEntity target,
            float physical,
            float magic
    ) {
        // Does nothing unless the actor is a BossFactionEntity and NewKingCombatRules.canBossHarm
        // allows the target. So callers whose actor is not of that type deal no damage through
        // this path.
        if (!(actor instanceof BossFactionEntity faction)
                || !NewKingCombatRules.canBossHarm(
                faction,
                target,
                encounter.participantIds())) {
            return;
        }
        target.f_19802_ = 0;
        target.m_6469_(
                actor.m_269291_()
                        .m_269333_(actor),
                physical);
        // The magic hit only follows if the target survived the physical hit.
        if (target.m_6084_()) {
            target.f_19802_ = 0;
            target.m_6469_(
                    actor.m_269291_()
                            .m_269425_(),
                    magic);
        }
    }

    /**
     * Turns the actor toward the target's eye position, setting the rotation through three yaw
     * setters and one pitch setter. A null target leaves the rotation unchanged.
     */
    private static void face(
            LivingEntity actor,
            LivingEntity target
    ) {
        if (target == null) {
            return;
        }
        Vec3 direction =
                target.m_146892_()
                        .m_82546_(
                                actor.m_146892_());
        double horizontal =
                Math.sqrt(
                        direction.f_82479_ * direction.f_82479_
                                + direction.f_82481_
                                * direction.f_82481_);
        // 57.2957763671875 is 180/π, so the angles come out in degrees. The -90 offset is applied
        // to the yaw only.
        float yaw =
                (float) (Mth.m_14136_(
                direction.f_82481_,
                direction.f_82479_)
                * 57.2957763671875D) - 90.0F;
        float pitch =
                (float) -(Mth.m_14136_(
                direction.f_82480_, horizontal)
                * 57.2957763671875D);
        actor.m_146922_(yaw);
        actor.m_5616_(yaw);
        actor.m_5618_(yaw);
        // Pitch is limited to the -45 to 45 range passed to Mth.m_14036_, so even a target
        // straight above or below only tilts the actor 45 degrees.
        actor.m_146926_(Mth.m_14036_(
                pitch, -45.0F, 45.0F));
    }

    /**
     * Pulls a point to within 86 horizontally of the arena center and always sets the height to
     * the center's m_123342_. Every teleport and leap destination in this class goes through this.
     */
    private static Vec3 clampToArena(
            NewKingEncounter encounter,
            Vec3 position
    ) {
        Vec3 center =
                Vec3.m_82539_(
                        encounter.center());
        Vec3 offset =
                position.m_82546_(center)
                        .m_82542_(1.0D, 0.0D, 1.0D);
        // The check compares squared lengths, so 86 becomes 7396. For example, an offset of (100,
        // 0, 0) is over that and is rescaled to (86, 0, 0). An offset of (60, 0, 60) has a squared
        // length of 7200 and is kept.
        double limit = 86.0D;
        if (offset.m_82556_()
                > limit * limit) {
            offset =
                    offset.m_82541_()
                            .m_82490_(limit);
        }
        return new Vec3(
                center.f_82479_ + offset.f_82479_,
                encounter.center().m_123342_(),
                center.f_82481_ + offset.f_82481_);
    }

    /**
     * Flattens a vector and normalises it. Below a squared length of 0.01, meaning a length under
     * 0.1, it returns +X instead, so callers always get a usable unit direction.
     */
    private static Vec3 horizontal(
            Vec3 vector
    ) {
        Vec3 horizontal =
                vector.m_82542_(
                        1.0D, 0.0D, 1.0D);
        return horizontal.m_82556_() < 0.01D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : horizontal.m_82541_();
    }

    /**
     * The point count grows with the distance but is held between 8 and 56. The loop is inclusive,
     * so points + 1 particles land, including both endpoints.
     */
    private static void drawProjectileTrail(
            ServerLevel level,
            Vec3 from,
            Vec3 to
    ) {
        int points =
                Math.min(56, Math.max(
                        8,
                        Mth.m_14165_(
                                from.m_82554_(to)
                                        * 2.0D)));
        for (int point = 0;
             point <= points;
             point++) {
            Vec3 position =
                    from.m_165921_(
                            to,
                            point
                                    / (double) points);
            level.m_8767_(
                    ParticleTypes.f_123810_,
                    position.f_82479_,
                    position.f_82480_,
                    position.f_82481_,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Like the projectile trail, but with 10 to 64 steps and two jittered particles per step, each
     * raised 0.8 so the trail runs at about body height.
     */
    private static void drawBlinkTrail(
            ServerLevel level,
            Vec3 from,
            Vec3 to,
            ParticleOptions particle
    ) {
        int points =
                Math.min(64, Math.max(
                        10,
                        Mth.m_14165_(
                                from.m_82554_(to)
                                        * 2.5D)));
        for (int point = 0;
             point <= points;
             point++) {
            Vec3 position =
                    from.m_165921_(
                            to,
                            point
                                    / (double) points);
            level.m_8767_(
                    particle,
                    position.f_82479_,
                    position.f_82480_ + 0.8D,
                    position.f_82481_,
                    2, 0.08D, 0.16D,
                    0.08D, 0.01D);
        }
    }

    /**
     * 28 points spread evenly across 2.30 radians, centred on the given yaw in radians. The radius
     * swells from 2.10 at the ends to 2.80 mid-arc, and the height rises from 0.8 to 2.0 along the
     * same sine curve.
     */
    private static void renderBladeArc(
            ServerLevel level,
            Vec3 center,
            float yaw
    ) {
        double base =
                Math.toRadians(yaw);
        for (int index = 0;
             index < 28;
             index++) {
            double angle =
                    base - 1.15D
                            + index * 2.30D / 27.0D;
            double radius =
                    2.10D
                            + Math.sin(
                            index / 27.0D
                                    * Math.PI)
                            * 0.70D;
            level.m_8767_(
                    ParticleTypes.f_123766_,
                    center.f_82479_
                            + Math.cos(angle)
                            * radius,
                    center.f_82480_ + 0.8D
                            + Math.sin(
                            index / 27.0D
                                    * Math.PI)
                            * 1.20D,
                    center.f_82481_
                            + Math.sin(angle)
                            * radius,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * count points are spaced evenly around a flat circle 0.15 above center. For example, count 42
     * places one point every 2π/42 radians.
     */
    private static void ring(
            ServerLevel level,
            Vec3 center,
            double radius,
            ParticleOptions particle,
            int count
    ) {
        for (int index = 0;
             index < count;
             index++) {
            double angle =
                    Math.PI * 2.0D
                            * index / count;
            level.m_8767_(
                    particle,
                    center.f_82479_
                            + Math.cos(angle)
                            * radius,
                    center.f_82480_ + 0.15D,
                    center.f_82481_
                            + Math.sin(angle)
                            * radius,
                    1, 0.0D, 0.02D,
                    0.0D, 0.0D);
        }
    }
}
