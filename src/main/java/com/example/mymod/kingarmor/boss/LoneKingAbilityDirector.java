/*
 * Runs the boss's special techniques during the lone-king phase, one encounter at a time, with
 * state kept in a static map keyed by encounter id. tick must be called each tick: it waits while
 * the boss has super armor, starts a fresh random gap of 20 to 100 ticks once it is free, then
 * picks a target within 80 and tries a random usable technique. The two most recent techniques are
 * left out of the random pick. State is dropped when the phase changes or cancel is called.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

final class LoneKingAbilityDirector {
    private static final int MIN_GAP_TICKS = 20;
    private static final int MAX_GAP_TICKS = 100;
    private static final Map<UUID, State> STATES = new HashMap<>();

    private enum Technique {
        WAR_STOMP,
        METEOR_FALL,
        BLINK_ASSAULT,
        RALLY_LEAP,
        MOON_RITE,
        BLAZING_SUN_LEAP,
        IRON_CAVALRY
    }

    private static final class State {
        private long nextAt;
        private Technique last;
        private Technique older;
        /**
         * Set both while the boss is busy and right after a technique starts, so the next free
         * tick always waits a new gap even when the technique gave no super armor.
         */
        private boolean wasBusy;

        private State(long nextAt) {
            this.nextAt = nextAt;
        }
    }

    private LoneKingAbilityDirector() {
    }

    static void tick(NewKingEncounter encounter) {
        if (encounter.phase() != NewKingEncounterPhase.LONE_KING) {
            STATES.remove(encounter.id());
            return;
        }
        NewKingBossEntity boss = encounter.boss();
        // A missing or dead boss skips the tick but keeps the state.
        if (boss == null || !boss.m_6084_()) {
            return;
        }
        long now = encounter.level().m_46467_();
        // A new encounter waits one random gap before its first technique.
        var state = STATES.computeIfAbsent(encounter.id(), ignored -> new State(nextTime(boss, now)));
        if (isBusy(boss)) {
            state.wasBusy = true;
            return;
        }
        if (state.wasBusy) {
            // Once the boss is free again, wait a fresh gap before the next technique.
            state.wasBusy = false;
            state.nextAt = nextTime(boss, now);
            return;
        }
        if (now < state.nextAt) {
            return;
        }
        // When no target is found, or every candidate fails to start, the director retries after
        // 10 ticks instead of a full gap.
        LivingEntity target = NewKingCombatAi.selectTarget(encounter, boss.m_20182_(), 80.0, boss.m_5448_());
        if (target == null) {
            state.nextAt = now + 10L;
            return;
        }
        List<Technique> candidates = candidates(boss, target, state);
        while (!candidates.isEmpty()) {
            // Techniques are drawn at random without replacement, so a technique that fails to
            // start is not retried on the same tick.
            Technique selected = candidates.remove(boss.m_217043_().m_188503_(candidates.size()));
            if (start(encounter, boss, target, selected)) {
                // The history shifts by one, so a technique can be chosen again after two other
                // successes.
                state.older = state.last;
                state.last = selected;
                state.wasBusy = true;
                return;
            }
        }
        state.nextAt = now + 10L;
    }

    static void cancel(UUID encounterId) {
        STATES.remove(encounterId);
    }

    /**
     * Distances are in blocks, and each technique has its own usable range. The fallback pair is
     * added even if those techniques were among the last two, so an empty result is replaced
     * before tick sees it.
     */
    private static List<Technique> candidates(NewKingBossEntity boss, LivingEntity target, State state) {
        double distance = boss.m_20270_(target);
        List<Technique> result = new ArrayList<>();
        for (Technique technique : Technique.values()) {
            if (technique == state.last || technique == state.older) {
                continue;
            }
            boolean usable = switch (technique) {
                case WAR_STOMP -> distance >= 4.0 && distance <= 28.0;
                case IRON_CAVALRY -> distance >= 7.0 && distance <= 52.0;
                case RALLY_LEAP -> distance >= 6.0 && distance <= 24.0;
                case METEOR_FALL, BLINK_ASSAULT -> true;
                case MOON_RITE -> distance <= 14.0;
                case BLAZING_SUN_LEAP -> distance >= 5.0 && distance <= 30.0;
            };
            if (usable) {
                result.add(technique);
            }
        }
        if (result.isEmpty()) {
            result.add(Technique.MOON_RITE);
            result.add(Technique.BLINK_ASSAULT);
        }
        return result;
    }

    private static boolean start(
            NewKingEncounter encounter,
            NewKingBossEntity boss,
            LivingEntity target,
            Technique technique
    ) {
        return switch (technique) {
            case WAR_STOMP -> NewKingWarStompAbility.tryStart(encounter, boss, target);
            case METEOR_FALL -> DungeonMeteorFallAbility.tryStartRoyal(encounter, boss, target);
            case BLINK_ASSAULT -> NewKingChampionAbilityRuntime.tryStartLoneKing(
                    encounter,
                    boss,
                    target,
                    NewKingChampionAbilityRuntime.LoneKingTechnique.BLINK_ASSAULT
            );
            case RALLY_LEAP -> NewKingChampionAbilityRuntime.tryStartLoneKing(
                    encounter,
                    boss,
                    target,
                    NewKingChampionAbilityRuntime.LoneKingTechnique.RALLY_LEAP
            );
            case MOON_RITE -> NewKingChampionAbilityRuntime.tryStartLoneKing(
                    encounter,
                    boss,
                    target,
                    NewKingChampionAbilityRuntime.LoneKingTechnique.MOON_RITE
            );
            case BLAZING_SUN_LEAP -> BlazingSunLeapHandler.tryStartNewKing(boss, target);
            case IRON_CAVALRY -> IronCavalryHandler.tryStartBoss(encounter, boss, target);
        };
    }

    private static boolean isBusy(NewKingBossEntity boss) {
        return NewKingAbilityRuntime.hasSuperArmor(boss);
    }

    private static long nextTime(NewKingBossEntity boss, long now) {
        // The random bound is 81, giving 0 to 80 extra ticks on top of 20, so the gap runs from 20
        // to 100.
        return now + MIN_GAP_TICKS + boss.m_217043_().m_188503_(MAX_GAP_TICKS - MIN_GAP_TICKS + 1);
    }
}
