/*
 * Drives the expedition army's units each tick during a New King encounter. In the four late
 * phases every unit is sent to a retreat post on a ring around the encounter center. Otherwise
 * active units are given targets in one pass whenever the encounter asks for a plan refresh or a
 * current target fails the m_6084_ check, with a per-target load cap. Each unit then runs melee or
 * archer behaviour. Attack and repath timing is kept in each unit's persistent data under
 * NEXT_ATTACK and NEXT_PATH, as game-time values.
 */
package com.example.mymod.kingarmor.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

final class ExpeditionArmyTactics {
    /**
     * Game time before which a unit may not attack; both the melee cooldown and archer recovery
     * write it.
     */
    private static final String NEXT_ATTACK = "fantasyweapons:expedition_next_attack";
    private static final String NEXT_PATH = "fantasyweapons:expedition_next_path";
    /**
     * The bow must be drawn for 40 use ticks before firing, then recovery holds the next draw for
     * 40 more.
     */
    private static final int ARCHER_DRAW_TICKS = 40;
    private static final int ARCHER_RECOVERY_TICKS = 40;

    private ExpeditionArmyTactics() {}

    static void tick(NewKingEncounter encounter, List<ExpeditionLegionEntity> units) {
        if (units.isEmpty()) {
            return;
        }
        // In these phases no targeting happens at all; every unit passing the m_6084_ check is
        // sent into retreat.
        if (encounter.phase() == NewKingEncounterPhase.LONE_KING_TRANSITION
                || encounter.phase() == NewKingEncounterPhase.LONE_KING
                || encounter.phase() == NewKingEncounterPhase.VICTORY
                || encounter.phase() == NewKingEncounterPhase.RESETTING) {
            tickRetreat(encounter, units);
            return;
        }

        // Active units exclude retreating ones, those still entering, and those for which m_21525_
        // is true.
        List<ExpeditionLegionEntity> active = units.stream()
                .filter(LivingEntity::m_6084_)
                .filter(unit -> !unit.isRetreating() && unit.getEntranceTicks() <= 0 && !unit.m_21525_())
                .toList();
        boolean invalidTarget = active.stream()
                .map(Mob::m_5448_)
                .anyMatch(target -> target != null && !target.m_6084_());
        // One failing target among active units forces a full reassignment rather than a single
        // retarget.
        if (encounter.shouldRefreshExpeditionPlan() || invalidTarget) {
            assignTargets(encounter, active);
        }

        for (ExpeditionLegionEntity unit : active) {
            LivingEntity target = unit.m_5448_();
            if (target != null && !target.m_6084_()) {
                target = null;
            }
            // With no target, the unit clears its target and its m_21561_ flag, stops navigating
            // and releases any item in use.
            if (target == null) {
                unit.m_6710_(null);
                unit.m_21561_(false);
                unit.m_21573_().m_26573_();
                if (unit.m_6117_()) {
                    unit.m_5810_();
                }
                continue;
            }
            unit.m_21561_(true);
            if (unit.isArcher()) {
                tickArcher(unit, target);
            } else {
                tickMelee(unit, target);
            }
        }
    }

    private static void assignTargets(NewKingEncounter encounter, List<ExpeditionLegionEntity> active) {
        List<LivingEntity> targets = bossTargets(encounter);
        Map<UUID, Integer> loads = new HashMap<>();
        // Captains pick first (the boolean comparator is reversed so true sorts first), then melee
        // before archers, so they get first claim on low-load targets.
        List<ExpeditionLegionEntity> ordered = active.stream()
                .sorted(Comparator.comparing(ExpeditionLegionEntity::isCaptain).reversed()
                        .thenComparing(ExpeditionLegionEntity::isArcher))
                .toList();
        for (ExpeditionLegionEntity unit : ordered) {
            LivingEntity target = chooseTarget(unit, targets, loads);
            unit.m_6710_(target);
            if (target != null) {
                loads.merge(target.m_20148_(), 1, Integer::sum);
            }
        }
    }

    /**
     * Tiered, not merged: ordinary legionnaires if any remain, else champions, else a boss passing
     * m_6084_, else empty; epilogue NPCs are never targets.
     */
    private static List<LivingEntity> bossTargets(NewKingEncounter encounter) {
        List<LivingEntity> ordinary = new ArrayList<>();
        List<LivingEntity> champions = new ArrayList<>();
        NewKingBossEntity boss = encounter.boss();
        for (OldKingdomLegionEntity legion : encounter.factionLegionEntities()) {
            if (legion.m_6084_() && !legion.isEpilogueNpc()) {
                (legion.isChampion() ? champions : ordinary).add(legion);
            }
        }
        if (!ordinary.isEmpty()) {
            return ordinary;
        }
        if (!champions.isEmpty()) {
            return champions;
        }
        return boss != null && boss.m_6084_() ? List.of(boss) : List.of();
    }

    private static LivingEntity chooseTarget(
            ExpeditionLegionEntity unit, List<LivingEntity> targets, Map<UUID, Integer> loads) {
        // Targets at their load cap are skipped; null results when every target is full or none
        // pass m_6084_.
        return targets.stream()
                .filter(LivingEntity::m_6084_)
                .filter(target -> loads.getOrDefault(target.m_20148_(), 0) < capacity(target, unit.isArcher()))
                .max(Comparator.comparingDouble(target -> {
                    // Worked example: an ordinary legionnaire 10 blocks away with one unit already
                    // assigned scores 1000 - 130 - 180 + 2200 = 2890.
                    double score = 1_000D - unit.m_20270_(target) * 13D;
                    score -= loads.getOrDefault(target.m_20148_(), 0) * 180D;
                    if (target instanceof OldKingdomLegionEntity legion && !legion.isChampion()) {
                        score += 2_200D;
                    }
                    // Adds 520 when the target is itself attacking someone allied with this unit.
                    if (target instanceof Mob mob && mob.m_5448_() != null
                            && EmberThroneTeamRules.areAllied(unit, mob.m_5448_())) {
                        score += 520D;
                    }
                    if (target == unit.m_21188_()) {
                        score += 850D;
                    }
                    return score;
                }))
                .orElse(null);
    }

    /**
     * At most 2 units per boss, 6 per champion and 5 per other target in one assignment pass.
     */
    private static int capacity(LivingEntity target, boolean archer) {
        if (target instanceof NewKingBossEntity) {
            return 2;
        }
        if (target instanceof OldKingdomLegionEntity legion && legion.isChampion()) {
            return 6;
        }
        return 5;
    }

    private static void tickMelee(ExpeditionLegionEntity unit, LivingEntity target) {
        double distance = unit.m_20270_(target);
        // A captain that starts a leap does nothing else this tick.
        if (unit.isCaptain() && unit.tryStartLeap(target)) {
            return;
        }
        unit.m_21563_().m_24960_(target, 36F, 32F);
        // Within 2.7 blocks and passing the m_148306_ check, the unit stops and attacks once the
        // 20-tick base cooldown, scaled by attack speed, allows.
        if (distance <= 2.7D && unit.m_21574_().m_148306_(target)) {
            unit.m_21573_().m_26573_();
            if (ready(unit, 20)) {
                unit.m_7327_(target);
            }
        } else {
            move(unit, target.m_20182_(), 1.10D);
        }
    }

    private static void tickArcher(ExpeditionLegionEntity unit, LivingEntity target) {
        double distance = unit.m_20270_(target);
        unit.m_21563_().m_24960_(target, 45F, 38F);
        // Archers keep a band: under 8 blocks they back away, beyond 18 they close in, and in
        // between they hold still.
        if (distance < 8D) {
            // The vertical part is zeroed so backing off is horizontal; the 0.01 length check
            // avoids normalising a near-zero vector when standing on top of the target.
            Vec3 away = unit.m_20182_().m_82546_(target.m_20182_()).m_82542_(1D, 0D, 1D);
            if (away.m_82556_() > 0.01D) {
                move(unit, unit.m_20182_().m_82549_(away.m_82541_().m_82490_(6D)), 1.12D);
            }
        } else if (distance > 18D) {
            move(unit, target.m_20182_(), 1.06D);
        } else {
            unit.m_21573_().m_26573_();
        }

        // Shooting is decided apart from movement, so an archer can still fire while
        // repositioning, up to 28 blocks.
        boolean canShoot = distance <= 28D && unit.m_21574_().m_148306_(target);
        if (!canShoot) {
            if (unit.m_6117_()) {
                unit.m_5810_();
            }
            return;
        }

        // Draw cycle: start using the main hand once NEXT_ATTACK has passed, abort if the item in
        // use is not Items.f_42411_, and after 40 ticks fire at power 1 and set recovery.
        long now = unit.m_9236_().m_46467_();
        if (unit.m_6117_()) {
            if (!unit.m_21211_().m_150930_(Items.f_42411_)) {
                unit.m_5810_();
                return;
            }
            if (unit.m_21252_() >= ARCHER_DRAW_TICKS) {
                unit.m_6504_(target, 1F);
                unit.m_5810_();
                unit.getPersistentData().m_128356_(NEXT_ATTACK, now + ARCHER_RECOVERY_TICKS);
            }
        } else if (now >= unit.getPersistentData().m_128454_(NEXT_ATTACK)) {
            unit.m_6672_(InteractionHand.MAIN_HAND);
        }
    }

    private static void tickRetreat(NewKingEncounter encounter, List<ExpeditionLegionEntity> units) {
        Vec3 center = Vec3.m_82512_(encounter.center());
        for (ExpeditionLegionEntity unit : units) {
            if (!unit.m_6084_()) {
                continue;
            }
            if (!unit.isRetreating()) {
                unit.beginRetreat();
            }
            // The post angle comes from the UUID hash, so it stays the same per unit across ticks;
            // a hash mod 360 of 90 puts the post 79 blocks along +z from the center.
            double angle = Math.floorMod(unit.m_20148_().hashCode(), 360) * Math.PI / 180D;
            Vec3 post = center.m_82520_(Math.cos(angle) * 79D, 0D, Math.sin(angle) * 79D);
            // 12.25 is 3.5 squared; nearer than that the unit stops and its velocity is zeroed so
            // it stays on its post.
            if (unit.m_20238_(post) > 12.25D) {
                move(unit, post, 1.18D);
                // Looks at a point 1.4 above the center while walking.
                unit.m_21563_().m_24950_(center.f_82479_, center.f_82480_ + 1.4D, center.f_82481_, 24F, 24F);
            } else {
                unit.m_21573_().m_26573_();
                unit.m_20256_(Vec3.f_82478_);
            }
        }
    }

    private static void move(ExpeditionLegionEntity unit, Vec3 destination, double speed) {
        long now = unit.m_9236_().m_46467_();
        long readyAt = unit.getPersistentData().m_128454_(NEXT_PATH);
        // A new path is issued only when the throttle has expired or the m_26571_ check on
        // navigation passes.
        if (now < readyAt && !unit.m_21573_().m_26571_()) {
            return;
        }
        // Throttle repathing, with a small per-unit offset so units don't all repath on the same tick.
        unit.getPersistentData().m_128356_(NEXT_PATH, now + 7L + Math.floorMod(unit.m_19879_(), 4));
        unit.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, speed);
    }

    /**
     * Example: interval 20 at attack speed 4 gives 20 ticks, speed 2 gives 40, and speed 20 gives
     * 4, which is raised to the minimum of 8. A missing attribute is treated as 4, and the 0.1
     * floor prevents division by zero.
     */
    private static boolean ready(ExpeditionLegionEntity unit, int interval) {
        long now = unit.m_9236_().m_46467_();
        long readyAt = unit.getPersistentData().m_128454_(NEXT_ATTACK);
        if (now < readyAt) {
            return false;
        }
        AttributeInstance attackSpeedAttribute = unit.m_21051_(Attributes.f_22283_);
        double attackSpeed = attackSpeedAttribute == null ? 4.0D : attackSpeedAttribute.m_22135_();
        int adjusted = Math.max(8, (int) Math.round(interval * (4.0D / Math.max(0.1D, attackSpeed))));
        unit.getPersistentData().m_128356_(NEXT_ATTACK, now + adjusted);
        return true;
    }
}
