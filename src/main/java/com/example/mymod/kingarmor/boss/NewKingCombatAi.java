/*
 * Runs one combat step for the boss and its legion units within a single encounter. tick is the
 * entry point. When the boss counter f_19797_ is a multiple of 20, it recomputes conquest
 * modifiers and army buffs. Then it moves the boss unless super armor or the war stomp holds it,
 * and dispatches each soldier to a handler chosen by the directive from NewKingArmyTactics and by
 * legion kind. All pacing uses game-time stamps kept in each mob's persistent data.
 * NEXT_TACTICAL_PATH is shared by moveToPosition and moveToThrottled, so one unit's calls to
 * either reset the same throttle.
 */
package com.example.mymod.kingarmor.boss;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class NewKingCombatAi {
    /**
     * Fixed ids let setModifier find and replace its own earlier modifier, so repeated updates
     * never stack.
     */
    private static final UUID CONQUEST_ARMOR = UUID.fromString("f621718e-a31a-4e84-9c90-7198f2cb6321");
    private static final UUID CONQUEST_TOUGHNESS = UUID.fromString("7124b5eb-69dc-4ed5-bfc8-785c88b5f3d8");
    private static final UUID CONQUEST_ATTACK = UUID.fromString("7737e9b0-2d59-463d-a527-0828345514db");
    private static final UUID CONQUEST_KNOCKBACK = UUID.fromString("8c399db0-c781-408e-999d-a54136dbb65a");
    /**
     * These keys hold game-time ticks as longs, except the PRIORITY_PATH keys, which hold the last
     * throttled destination as doubles.
     */
    private static final String NEXT_ATTACK = "fantasyweapons:new_king_next_attack";
    private static final String NEXT_STRAFE = "fantasyweapons:new_king_next_strafe";
    private static final String NEXT_TACTICAL_PATH = "fantasyweapons:new_king_next_tactical_path";
    private static final String PRIORITY_PATH_X = "fantasyweapons:new_king_priority_path_x";
    private static final String PRIORITY_PATH_Y = "fantasyweapons:new_king_priority_path_y";
    private static final String PRIORITY_PATH_Z = "fantasyweapons:new_king_priority_path_z";

    private NewKingCombatAi() {
    }

    static void tick(NewKingEncounter encounter) {
        NewKingBossEntity boss = encounter.boss();
        if (boss == null || !boss.m_6084_()) {
            return;
        }
        // This runs once every 20 ticks. The 40-tick effects in applyArmyBuffs therefore overlap
        // each refresh and never lapse.
        if (boss.f_19797_ % 20 == 0) {
            updateConquest(encounter, boss);
            applyArmyBuffs(encounter, boss);
        }
        if (!NewKingAbilityRuntime.hasSuperArmor(boss) && !NewKingWarStompAbility.isActive(boss)) {
            tickBossMovement(encounter, boss);
        }
        List<OldKingdomLegionEntity> soldiers = encounter.factionLegionEntities();
        // The plan is keyed by unit UUID. A unit with no entry is treated like one with no target.
        Map<UUID, NewKingArmyTactics.Directive> plan = NewKingArmyTactics.plan(encounter, soldiers);
        for (OldKingdomLegionEntity unit : soldiers) {
            // Skipped units get no target, navigation or attack change this tick. They keep
            // whatever they were doing.
            if (!unit.m_6084_() || unit.m_21525_() || unit.getEntranceTicks() > 0 || NewKingAbilityRuntime.hasSuperArmor(unit)) {
                continue;
            }
            NewKingArmyTactics.Directive directive = plan.get(unit.m_20148_());
            LivingEntity target = directive == null ? null : directive.target();
            unit.m_6710_(target);
            // With no target, the unit drops the m_21561_ flag and stops navigating until a later
            // plan gives it one.
            if (target == null) {
                unit.m_21561_(false);
                unit.m_21573_().m_26573_();
                continue;
            }
            unit.m_21561_(true);
            Vec3 position = directive.position();
            if (!unit.isChampion()) {
                tickSoldier(unit, target, position);
            } else {
                switch (unit.getLegionKind()) {
                    case JINJUN -> tickJinjun(encounter, unit, target, position);
                    case YUESHEN -> tickYueshen(unit, target, position);
                    case HUGUAN -> tickHuguan(unit, target, position);
                }
            }
        }
    }

    /**
     * Keeps the preferred entity if it is alive, is a participant or their summon, and lies within
     * radius. Distances are compared squared, so radius 96 means 9216. Otherwise it takes the
     * nearest of encounter.validTargets, or null if there is none.
     */
    static LivingEntity selectTarget(NewKingEncounter encounter, Vec3 center, double radius, LivingEntity preferred) {
        if (preferred != null && preferred.m_6084_()
                && NewKingCombatRules.isParticipantOrSummon(preferred, encounter.participantIds())
                && preferred.m_20238_(center) <= radius * radius) {
            return preferred;
        }
        return encounter.validTargets(center, radius).stream()
                .min(Comparator.comparingDouble(target -> target.m_20238_(center)))
                .orElse(null);
    }

    private static void tickBossMovement(NewKingEncounter encounter, NewKingBossEntity boss) {
        // The boss prefers m_21188_, so it keeps fighting that entity while it stays valid and
        // within 96 blocks.
        LivingEntity target = selectTarget(encounter, boss.m_20182_(), 96.0D, boss.m_21188_());
        boss.m_6710_(target);
        if (target == null) {
            boss.m_21573_().m_26573_();
            return;
        }
        double distance = boss.m_20270_(target);
        boolean loneKing = encounter.phase() == NewKingEncounterPhase.LONE_KING;
        // Outside the lone-king phase the cycle is 86 ticks. Cycle ticks 62 to 77, 16 in all,
        // pause the boss in place to face a target more than 3.2 away. For example, f_19797_ = 150
        // gives 150 mod 86 = 64, so the boss pauses.
        int movementCycle = Math.floorMod(boss.f_19797_, loneKing ? 54 : 86);
        if (!loneKing && movementCycle >= 62 && movementCycle < 78 && distance > 3.2D) {
            boss.m_21573_().m_26573_();
            boss.m_21563_().m_24960_(target, 25.0F, 25.0F);
        } else if (distance < (loneKing ? 2.5D : 4.0D)) {
            Vec3 away = safeHorizontal(boss.m_20182_().m_82546_(target.m_20182_()));
            Vec3 side = new Vec3(-away.f_82481_, 0.0D, away.f_82479_)
                    .m_82490_((boss.m_19879_() & 1) == 0 ? 0.65D : -0.65D);
            Vec3 spacing = boss.m_20182_().m_82549_(away.m_82490_(loneKing ? 2.5D : 5.0D))
                    .m_82549_(side.m_82490_(3.0D));
            moveToThrottled(boss, spacing, loneKing ? 1.22D : 0.92D, 4, 4.0D);
        } else {
            Vec3 destination = target.m_20182_();
            // Between 4 and 12 blocks away, outside the lone-king phase, the boss circles rather
            // than closes in. It aims 5.5 beyond the target and 4 to one side, and the side flips
            // every 50 ticks through f_19797_ / 50.
            if (!loneKing && distance < 12.0D) {
                Vec3 away = safeHorizontal(boss.m_20182_().m_82546_(target.m_20182_()));
                Vec3 side = new Vec3(-away.f_82481_, 0.0D, away.f_82479_)
                        .m_82490_((boss.f_19797_ / 50 & 1) == 0 ? 1.0D : -1.0D);
                destination = target.m_20182_().m_82549_(away.m_82490_(5.5D)).m_82549_(side.m_82490_(4.0D));
            }
            moveToThrottled(boss, destination, loneKing ? 1.28D : 0.83D, 4, 4.0D);
        }
        // readyToAttack books the next cooldown when it returns true. The distance test comes
        // first, so no cooldown is used up while out of reach.
        if (distance <= 3.4D && readyToAttack(boss, loneKing ? 12 : 20)) {
            boss.m_7327_(target);
        }
    }

    private static void tickSoldier(OldKingdomLegionEntity soldier, LivingEntity target, Vec3 position) {
        double distance = soldier.m_20270_(target);
        // The soldier strikes only within 2.75 blocks and when m_21574_().m_148306_ passes.
        // Otherwise it walks to its tactical position.
        if (distance <= 2.75D && soldier.m_21574_().m_148306_(target)) {
            soldier.m_21573_().m_26573_();
            if (readyToAttack(soldier, 20)) {
                soldier.m_7327_(target);
            }
        } else {
            moveToPosition(soldier, target, position, 1.10D, 1.25D);
        }
    }

    private static void tickJinjun(NewKingEncounter encounter, OldKingdomLegionEntity commander,
            LivingEntity target, Vec3 position) {
        NewKingBossEntity boss = encounter.boss();
        if (boss == null) {
            return;
        }
        double commanderDistance = commander.m_20270_(boss);
        // Tether: a commander more than 20 from the boss, whose target is also more than 16 from
        // the boss, goes back to the boss instead of chasing.
        if (commanderDistance > 20.0D && target.m_20270_(boss) > 16.0D) {
            moveToThrottled(commander, boss.m_20182_(), 1.15D, 5, 4.0D);
            return;
        }
        double distance = commander.m_20270_(target);
        if (distance <= 3.0D && commander.m_21574_().m_148306_(target)) {
            commander.m_21573_().m_26573_();
            if (readyToAttack(commander, 18)) {
                commander.m_7327_(target);
            }
        } else {
            moveToPosition(commander, target, position, 1.14D, 1.5D);
        }
    }

    /**
     * Kiting melee. Under 3.5 blocks the commander retreats 5.5 straight away, yet still swings
     * when under 3.0 and off cooldown.
     */
    private static void tickYueshen(OldKingdomLegionEntity commander, LivingEntity target, Vec3 position) {
        double distance = commander.m_20270_(target);
        if (distance < 3.5D) {
            Vec3 away = safeHorizontal(commander.m_20182_().m_82546_(target.m_20182_()));
            Vec3 destination = commander.m_20182_().m_82549_(away.m_82490_(5.5D));
            moveToThrottled(commander, destination, 1.12D, 5, 3.0D);
            if (distance < 3.0D && readyToAttack(commander, 20)) {
                commander.m_7327_(target);
            }
        } else {
            moveToPosition(commander, target, position, 1.09D, 1.8D);
        }
    }

    private static void tickHuguan(OldKingdomLegionEntity commander, LivingEntity target, Vec3 position) {
        commander.m_21561_(true);
        double distance = commander.m_20270_(target);
        long now = commander.m_9236_().m_46467_();
        // Under 10 blocks it retreats on a diagonal, 7 back and 5 to the side, with the side
        // chosen by entity-id parity.
        if (distance < 10.0D) {
            Vec3 away = safeHorizontal(commander.m_20182_().m_82546_(target.m_20182_()));
            Vec3 side = new Vec3(-away.f_82481_, 0.0D, away.f_82479_)
                    .m_82490_((commander.m_19879_() & 1) == 0 ? 1.0D : -1.0D);
            Vec3 destination = commander.m_20182_().m_82549_(away.m_82490_(7.0D)).m_82549_(side.m_82490_(5.0D));
            moveToThrottled(commander, destination, 1.25D, 5, 3.0D);
        } else if (now >= commander.getPersistentData().m_128454_(NEXT_STRAFE)) {
            moveToPosition(commander, target, position, 1.13D, 2.2D);
            commander.getPersistentData().m_128356_(NEXT_STRAFE, now + 35L);
        }
        commander.m_21563_().m_24960_(target, 45.0F, 35.0F);
        // Fires m_6504_ with power 1.0 at any target within 32 blocks, once per 30 ticks, whether
        // retreating or not.
        if (distance <= 32.0D && readyToAttack(commander, 30)) {
            commander.m_6504_(target, 1.0F);
        }
    }

    /**
     * Stops once within minDistance of the tactical position. Otherwise it repaths only after the
     * timer expires or when m_26571_ reports the path done. If m_26519_ to the position returns
     * false and the target is over 8 blocks away (64 squared), it falls back to m_5624_ on the
     * target itself.
     */
    private static void moveToPosition(OldKingdomLegionEntity unit, LivingEntity target, Vec3 position,
            double speed, double minDistance) {
        unit.m_21563_().m_24960_(target, 35.0F, 35.0F);
        if (unit.m_20238_(position) <= minDistance * minDistance) {
            unit.m_21573_().m_26573_();
            return;
        }
        long now = unit.m_9236_().m_46467_();
        long nextPath = unit.getPersistentData().m_128454_(NEXT_TACTICAL_PATH);
        if (now < nextPath && !unit.m_21573_().m_26571_()) {
            return;
        }
        // The next-path delay is 7 plus the entity id mod 4, so 7 to 10 ticks. This spreads units
        // with different ids across ticks.
        unit.getPersistentData().m_128356_(NEXT_TACTICAL_PATH, now + 7L + Math.floorMod(unit.m_19879_(), 4));
        if (!unit.m_21573_().m_26519_(position.f_82479_, position.f_82480_, position.f_82481_, speed)
                && unit.m_20280_(target) > 64.0D) {
            unit.m_21573_().m_5624_(target, speed);
        }
    }

    /**
     * Repaths when the new destination is at least sqrt(rebuildDistanceSq) from the stored one, or
     * when the timer expired, or when the path is done. For example, stored (0,64,0) and new
     * (1,64,1) give a squared distance of 2, under 4, so a fresh timer skips the repath. The first
     * call always paths because nothing is stored.
     */
    private static void moveToThrottled(Mob unit, Vec3 destination, double speed, int baseIntervalTicks,
            double rebuildDistanceSq) {
        long now = unit.m_9236_().m_46467_();
        CompoundTag data = unit.getPersistentData();
        boolean hadDestination = data.m_128441_(PRIORITY_PATH_X)
                && data.m_128441_(PRIORITY_PATH_Y)
                && data.m_128441_(PRIORITY_PATH_Z);
        double dx = hadDestination ? data.m_128459_(PRIORITY_PATH_X) - destination.f_82479_ : 0.0D;
        double dy = hadDestination ? data.m_128459_(PRIORITY_PATH_Y) - destination.f_82480_ : 0.0D;
        double dz = hadDestination ? data.m_128459_(PRIORITY_PATH_Z) - destination.f_82481_ : 0.0D;
        boolean destinationChanged = !hadDestination || dx * dx + dy * dy + dz * dz >= rebuildDistanceSq;
        long nextAllowed = data.m_128454_(NEXT_TACTICAL_PATH);
        // Repath only when the goal moved far enough, the throttle expired or the current path is done.
        if (destinationChanged || now >= nextAllowed || unit.m_21573_().m_26571_()) {
            data.m_128347_(PRIORITY_PATH_X, destination.f_82479_);
            data.m_128347_(PRIORITY_PATH_Y, destination.f_82480_);
            data.m_128347_(PRIORITY_PATH_Z, destination.f_82481_);
            data.m_128356_(NEXT_TACTICAL_PATH,
                    now + baseIntervalTicks + Math.floorMod(unit.m_19879_(), 3));
            unit.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, speed);
        }
    }

    private static void updateConquest(NewKingEncounter encounter, NewKingBossEntity boss) {
        ServerLevel level = encounter.level();
        // Counts entities in the boss box grown by 50 on every side.
        AABB area = boss.m_20191_().m_82400_(50.0D);
        // Every nearby living non-player outside the encounter counts as a conquest layer.
        int layers = level.m_6443_(LivingEntity.class, area,
                        entity -> entity != boss
                                && entity.m_6084_()
                                && !(entity instanceof Player)
                                && (!(entity instanceof ExpeditionLegionEntity expedition)
                                || expedition.isCaptain() && !expedition.isRetreating())
                                && !entity.getPersistentData().m_128403_("fantasyweapons:new_king_encounter"))
                .size();
        boss.setConquestLayers(layers);
        // Each bonus is capped. With 12 layers: armor 6, toughness 12, attack 6, knockback 1.2.
        // The maximums, reached at 30 and 20 layers, are 15, 30, 10 and 2.
        setModifier(boss.m_21051_(Attributes.f_22284_), CONQUEST_ARMOR, "NewKingConquestArmor",
                Math.min(30, layers) * 0.5D);
        setModifier(boss.m_21051_(Attributes.f_22285_), CONQUEST_TOUGHNESS, "NewKingConquestToughness",
                Math.min(30, layers));
        setModifier(boss.m_21051_(Attributes.f_22281_), CONQUEST_ATTACK, "NewKingConquestAttack",
                Math.min(20, layers) * 0.5D);
        setModifier(boss.m_21051_(Attributes.f_22278_), CONQUEST_KNOCKBACK, "NewKingConquestKnockback",
                Math.min(20, layers) * 0.1D);
    }

    private static void applyArmyBuffs(NewKingEncounter encounter, NewKingBossEntity boss) {
        // This effect is reapplied every 20 ticks with 40 ticks of length, so it stays on while
        // the boss runs combat ticks.
        boss.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, 0, true, false, false));
        if (encounter.livingSoldierCount(OldKingdomLegionKind.YUESHEN) > 0) {
            // While any YUESHEN soldier is alive, the boss gets m_5634_(1.0F) once per 20-tick
            // update.
            boss.m_5634_(1.0F);
        }
        if (encounter.livingSoldierCount(OldKingdomLegionKind.HUGUAN) > 0) {
            boss.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 40, 0, true, false, true));
            MobEffectInstance absorption = boss.m_21124_(MobEffects.f_19617_);
            // The 200-tick f_19617_ effect is renewed only when it is missing or has 100 ticks or
            // fewer left. This avoids resetting it on every update.
            if (absorption == null || absorption.m_19557_() <= 100) {
                boss.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 200, 0, true, false, true));
            }
        }
    }

    /**
     * Removes the modifier with the given id and adds it back only for a positive amount. A count
     * of zero therefore clears the bonus entirely. A null attribute instance is ignored.
     */
    private static void setModifier(AttributeInstance instance, UUID id, String name, double amount) {
        if (instance == null) {
            return;
        }
        instance.m_22120_(id);
        if (amount <= 0.0D) {
            return;
        }
        instance.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
    }

    /**
     * Returns true and books the next allowed attack at now plus cooldownTicks. A call that
     * returns true uses up the cooldown, so callers test reach first.
     */
    private static boolean readyToAttack(LivingEntity entity, int cooldownTicks) {
        long now = entity.m_9236_().m_46467_();
        long ready = entity.getPersistentData().m_128454_(NEXT_ATTACK);
        if (now < ready) {
            return false;
        }
        entity.getPersistentData().m_128356_(NEXT_ATTACK, now + cooldownTicks);
        return true;
    }

    /**
     * Drops the vertical part. If m_82556_ of the result is under 1.0E-2 it returns (1,0,0)
     * instead of normalizing a near-zero vector, so callers always get a usable direction.
     */
    private static Vec3 safeHorizontal(Vec3 input) {
        Vec3 horizontal = input.m_82542_(1.0D, 0.0D, 1.0D);
        return horizontal.m_82556_() < 1.0E-2D ? new Vec3(1.0D, 0.0D, 0.0D) : horizontal.m_82541_();
    }
}
