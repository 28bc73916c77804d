/*
 * Decides who belongs to the boss faction and whom boss-faction attackers may hurt. The
 * two-argument canBossHarm finds the attacker's encounter through NewKingEncounterManager and
 * passes its participant ids to the three-argument form. With no encounter it returns false.
 * Ownership checks TamableAnimal, then OwnableEntity, then LegionRelations.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;

public final class NewKingCombatRules {
    private NewKingCombatRules() {
    }

    public static boolean isBossFaction(Entity entity) {
        return entity instanceof BossFactionEntity;
    }

    /**
     * The boss and champion legion units are execution-immune. Ordinary soldiers are not.
     */
    public static boolean isExecutionImmune(Entity entity) {
        return entity instanceof NewKingBossEntity
                || entity instanceof OldKingdomLegionEntity legion && legion.isChampion();
    }

    /**
     * True only when both entities are boss faction and carry equal encounter ids.
     */
    public static boolean sameEncounter(Entity first, Entity second) {
        return first instanceof BossFactionEntity bossFirst
                && second instanceof BossFactionEntity bossSecond
                && bossFirst.getEncounterId().equals(bossSecond.getEncounterId());
    }

    /**
     * Checks run in order. A target that fails m_6084_, or is boss faction, is never harmed. An
     * expedition legion unit is harmed only if it is in the attacker's encounter and not
     * retreating. A player must be a participant with m_5833_ and m_7500_ false. An iron golem
     * depends on m_28876_. Any other entity depends on its owner being a participant.
     */
    public static boolean canBossHarm(BossFactionEntity attacker, LivingEntity target, Set<UUID> participants) {
        if (!target.m_6084_() || target instanceof BossFactionEntity) {
            return false;
        }
        if (target instanceof ExpeditionLegionEntity expedition) {
            return !expedition.isRetreating() && expedition.getEncounterId().equals(attacker.getEncounterId());
        }
        if (target instanceof Player player) {
            return participants.contains(player.m_20148_())
                    && !player.m_5833_()
                    && !player.m_7500_();
        }
        if (target instanceof IronGolem golem) {
            return golem.m_28876_();
        }
        return ownerId(target).map(participants::contains).orElse(false);
    }

    public static boolean canBossHarm(BossFactionEntity attacker, LivingEntity target) {
        if (!(attacker instanceof Entity attackerEntity)) {
            return false;
        }
        return NewKingEncounterManager.encounter(attackerEntity)
                .map(encounter -> canBossHarm(attacker, target, encounter.participantIds()))
                .orElse(false);
    }

    public static Optional<UUID> ownerId(LivingEntity entity) {
        if (entity instanceof TamableAnimal tamable && tamable.m_21805_() != null) {
            return Optional.of(tamable.m_21805_());
        }
        // Reached when the tamable check found no owner, or the entity is not a TamableAnimal. The
        // first non-null owner wins.
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) {
            return Optional.of(ownable.m_21805_());
        }
        Optional<UUID> legionOwner = LegionRelations.ownerId(entity);
        if (legionOwner.isPresent()) {
            return legionOwner;
        }
        return Optional.empty();
    }

    /**
     * Uses the same player, golem and owner tests as canBossHarm, without the liveness, faction or
     * expedition checks. selectTarget relies on it for the preferred target.
     */
    public static boolean isParticipantOrSummon(LivingEntity entity, Set<UUID> participants) {
        if (entity instanceof Player player) {
            return participants.contains(player.m_20148_()) && !player.m_5833_() && !player.m_7500_();
        }
        if (entity instanceof IronGolem golem) {
            return golem.m_28876_();
        }
        return ownerId(entity).map(participants::contains).orElse(false);
    }
}
