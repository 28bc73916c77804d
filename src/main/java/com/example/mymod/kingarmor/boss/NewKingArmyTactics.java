/*
 * Gives each combat-ready legion unit a target and a stand position, and caches the plan per
 * encounter for five game ticks in a shared static map. plan orders the units, then for each one
 * lets chooseTarget pick a target while per-target loads and a per-kind champion focus build up,
 * so earlier units shape later choices. engagementPosition turns the unit's slot on its target
 * into a point, and clampToArena keeps that point inside the arena.
 */
package com.example.mymod.kingarmor.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** 旧王国军团的短缓存指挥层，为每个单位分配目标与站位。 */
final class NewKingArmyTactics {
    /**
     * A plan built at game time 100 is reused through 104 and rebuilt at 105.
     */
    private static final int PLAN_INTERVAL = 5;
    /**
     * Shared by all encounters and keyed by encounter id.
     */
    private static final Map<UUID, CachedPlan> CACHE = new HashMap<>();

    /**
     * slot is how many units took the same target before this one, starting at 0.
     */
    record Directive(LivingEntity target, Vec3 position, int slot) {}

    private NewKingArmyTactics() {}

    static Map<UUID, Directive> plan(NewKingEncounter encounter, List<OldKingdomLegionEntity> units) {
        long now = encounter.level().m_46467_();
        CachedPlan cached = CACHE.get(encounter.id());
        // Reuse also needs isUsable to confirm that every ready unit is covered and every target
        // is still valid.
        if (cached != null && now < cached.refreshAt() && cached.isUsable(units)) return cached.directives();

        List<LivingEntity> candidates = encounter.validTargets(
                Vec3.m_82512_(encounter.center()), 104.0);
        // With no targets, the old plan is dropped and an empty map is returned.
        if (candidates.isEmpty()) {
            CACHE.remove(encounter.id());
            return Map.of();
        }

        // Champions sort first (reversed boolean order), then by kind index, then by UUID. Each
        // champion's pick therefore enters championFocus before the regulars of its kind choose,
        // and the order is repeatable.
        List<OldKingdomLegionEntity> living = units.stream()
                .filter(LivingEntity::m_6084_)
                .filter(unit -> !unit.m_21525_() && unit.getEntranceTicks() <= 0)
                .sorted(Comparator.comparing(OldKingdomLegionEntity::isChampion).reversed()
                        .thenComparingInt(unit -> unit.getLegionKind().index())
                        .thenComparing(EntityOrder.INSTANCE))
                .toList();
        Map<UUID, Integer> loads = new HashMap<>();
        Map<OldKingdomLegionKind, LivingEntity> championFocus = new EnumMap<>(OldKingdomLegionKind.class);
        Map<UUID, Directive> directives = new LinkedHashMap<>();
        for (OldKingdomLegionEntity unit : living) {
            LivingEntity target = chooseTarget(encounter, unit, candidates, loads, championFocus);
            if (target == null) continue;
            // The first unit on a target gets slot 0, and the third gets slot 2.
            int slot = loads.getOrDefault(target.m_20148_(), 0);
            loads.put(target.m_20148_(), slot + 1);
            if (unit.isChampion()) championFocus.put(unit.getLegionKind(), target);
            directives.put(unit.m_20148_(), new Directive(
                    target, engagementPosition(encounter, unit, target, slot), slot));
        }
        // Map.copyOf gives an unmodifiable map that callers cannot alter; insertion order is not
        // kept.
        Map<UUID, Directive> result = Map.copyOf(directives);
        CACHE.put(encounter.id(), new CachedPlan(now + PLAN_INTERVAL, result));
        return result;
    }

    static void clear(UUID encounterId) {
        CACHE.remove(encounterId);
    }

    private static LivingEntity chooseTarget(NewKingEncounter encounter, OldKingdomLegionEntity unit,
                                             List<LivingEntity> candidates, Map<UUID, Integer> loads,
                                             Map<OldKingdomLegionKind, LivingEntity> championFocus) {
        LivingEntity lastHurt = unit.m_21188_();
        LivingEntity current = unit.m_5448_();
        LivingEntity kindFocus = championFocus.get(unit.getLegionKind());
        NewKingBossEntity boss = encounter.boss();

        // 优先从未满载的目标中选择；全部满载时退回全部候选。
        List<LivingEntity> under = new ArrayList<>();
        for (LivingEntity candidate : candidates) {
            int load = loads.getOrDefault(candidate.m_20148_(), 0);
            if (load < targetCapacity(candidate)) under.add(candidate);
        }
        List<LivingEntity> pool = under.isEmpty() ? candidates : under;

        // Example: a regular unit 10 blocks from a player who already has 2 units scores 900 - 140
        // - 310 + 140 = 590 before kind bonuses. Being the unit's last attacker adds 1200.
        return pool.stream().max(Comparator.comparingDouble(target -> {
            double score = 900.0 - unit.m_20270_(target) * 14.0;
            score -= loads.getOrDefault(target.m_20148_(), 0) * 155.0;
            if (target instanceof Player) score += 140.0;
            if (target == lastHurt) score += 1_200.0;
            if (target == current) score += 260.0;
            if (!unit.isChampion() && target == kindFocus) score += 190.0;
            if (boss != null) {
                double bossDistance = target.m_20270_(boss);
                // JINJUN favours targets near the boss (200 at 5 blocks), HUGUAN favours targets
                // far from it (capped at 190), and YUESHEN favours mobs that target a boss-faction
                // entity.
                score += switch (unit.getLegionKind()) {
                    case JINJUN -> Math.max(0.0, 260.0 - bossDistance * 12.0);
                    case YUESHEN -> target instanceof Mob mob && mob.m_5448_() instanceof BossFactionEntity
                            ? 300.0 : Math.max(0.0, 120.0 - bossDistance * 3.0);
                    case HUGUAN -> Math.min(190.0, bossDistance * 7.0);
                };
            }
            return score;
        })).orElse(null);
    }

    /**
     * This is the load a target can take before it leaves the preferred pool: players 12, max
     * health 100 or more 10, 40 or more 6, anything else 3.
     */
    private static int targetCapacity(LivingEntity target) {
        if (target instanceof Player) return 12;
        if (target.m_21233_() >= 100.0f) return 10;
        if (target.m_21233_() >= 40.0f) return 6;
        return 3;
    }

    private static Vec3 engagementPosition(NewKingEncounter encounter, OldKingdomLegionEntity unit,
                                           LivingEntity target, int slot) {
        NewKingBossEntity boss = encounter.boss();
        Vec3 from = boss == null
                ? Vec3.m_82512_(encounter.center()).m_82546_(target.m_20182_())
                : boss.m_20182_().m_82546_(target.m_20182_());
        from = from.m_82542_(1.0, 0.0, 1.0);
        // A zero vector cannot be normalized, so +Z is used instead.
        if (from.m_82556_() < 0.01) from = new Vec3(0.0, 0.0, 1.0);
        from = from.m_82541_();

        double branchAngle = switch (unit.getLegionKind()) {
            case JINJUN -> 0.0;
            case YUESHEN -> Math.toRadians(112.0);
            case HUGUAN -> Math.toRadians(-112.0);
        };
        int alternation = alternatingIndex(slot);
        // alternatingIndex maps slots 0, 1, 2, 3, 4 to 0, -1, 1, -2, 2. Units fan out to
        // alternating sides by 18 degrees a step, or 9 degrees for champions.
        double spread = Math.toRadians(alternation * (unit.isChampion() ? 9.0 : 18.0));
        Vec3 direction = rotate(from, branchAngle + spread);

        // Regulars form rings of seven by integer division: slots 0-6 sit at radius 2.35 and slots
        // 7-13 at 4.0.
        double radius = unit.isChampion()
                ? switch (unit.getLegionKind()) {
                    case JINJUN -> 2.9;
                    case YUESHEN -> 6.4;
                    case HUGUAN -> 15.0;
                }
                : 2.35 + (slot / 7) * 1.65;
        return clampToArena(encounter, target.m_20182_().m_82549_(direction.m_82490_(radius)));
    }

    private static Vec3 clampToArena(NewKingEncounter encounter, Vec3 point) {
        Vec3 center = Vec3.m_82512_(encounter.center());
        Vec3 offset = point.m_82546_(center).m_82542_(1.0, 0.0, 1.0);
        double max = 92.0;
        if (offset.m_82556_() <= max * max) {
            return new Vec3(point.f_82479_, encounter.center().m_123342_(), point.f_82481_);
        }
        // Points more than 92 blocks away horizontally are pulled onto that circle on the same
        // bearing. The y is always the arena block's y.
        offset = offset.m_82541_().m_82490_(max);
        return new Vec3(center.f_82479_ + offset.f_82479_, encounter.center().m_123342_(),
                center.f_82481_ + offset.f_82481_);
    }

    private static int alternatingIndex(int slot) {
        int wave = (slot + 1) / 2;
        return (slot & 1) == 0 ? wave : -wave;
    }

    private static Vec3 rotate(Vec3 value, double radians) {
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        return new Vec3(value.f_82479_ * cos - value.f_82481_ * sin, 0.0,
                value.f_82479_ * sin + value.f_82481_ * cos);
    }

    /** 以 UUID 作为排序的最终依据，使结果稳定。 */
    private enum EntityOrder implements Function<OldKingdomLegionEntity, UUID> {
        INSTANCE;

        @Override
        public UUID apply(OldKingdomLegionEntity entity) {
            return entity.m_20148_();
        }
    }

    private record CachedPlan(long refreshAt, Map<UUID, Directive> directives) {
        /**
         * Reuse fails on an empty plan, on a ready unit with no directive, or on a target that
         * died or changed level.
         */
        boolean isUsable(List<OldKingdomLegionEntity> units) {
            if (directives.isEmpty()) return false;
            for (OldKingdomLegionEntity unit : units) {
                if (unit.m_6084_() && !unit.m_21525_() && unit.getEntranceTicks() <= 0
                        && !directives.containsKey(unit.m_20148_())) return false;
                Directive directive = directives.get(unit.m_20148_());
                if (directive != null && (!directive.target().m_6084_()
                        || directive.target().m_9236_() != unit.m_9236_())) return false;
            }
            return true;
        }
    }
}
