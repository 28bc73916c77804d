/*
 * Works out which encounter, if any, an entity fights for, and whether two entities are on the
 * same side. A team id stored in the entity's persistent data under TEAM_ID_KEY wins while its
 * encounter still exists. Otherwise players take their encounter from NewKingEncounterManager,
 * owned entities take their owner's team through owner(), and golems take the encounter at their
 * position. BossFactionEntity instances never have a team. inheritTeam writes the resolved id back
 * into persistent data, so later lookups stop at the stored key.
 */
package com.example.mymod.kingarmor.boss;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;

public final class EmberThroneTeamRules {
    public static final String TEAM_ID_KEY = "fantasyweapons:ember_throne_team_id";

    private EmberThroneTeamRules() {}

    /**
     * The same instance counts as allied even with no team; otherwise both must resolve to the
     * same present id.
     */
    public static boolean areAllied(Entity first, Entity second) {
        if (first == second) {
            return true;
        }
        Optional<UUID> firstTeam = teamId(first);
        // The isPresent check is needed because two empty Optionals are equal, which would make
        // any two teamless entities allies.
        return firstTeam.isPresent() && firstTeam.equals(teamId(second));
    }

    /**
     * True only while the player is in an encounter and the target's resolved team equals that
     * encounter's id.
     */
    public static boolean isAlliedWithPlayer(UUID playerId, Entity target) {
        Optional<NewKingEncounter> encounter = NewKingEncounterManager.encounterForPlayer(playerId);
        return encounter.isPresent() && teamId(target).filter(encounter.get().id()::equals).isPresent();
    }

    public static Optional<UUID> teamId(Entity entity) {
        // Each lookup starts with a fresh visited set, so the owner-chain recursion cannot loop
        // forever.
        return teamId(entity, new HashSet<>());
    }

    public static void inheritTeam(Entity entity) {
        if (entity instanceof BossFactionEntity) {
            return;
        }
        // Copies the owner's team; if the owner resolves to nothing, nothing is written and any
        // existing key is kept.
        owner(entity)
                .flatMap(EmberThroneTeamRules::teamId)
                .ifPresent(teamId -> entity.getPersistentData().m_128362_(TEAM_ID_KEY, teamId));

        // Runs after the owner copy, so for a golem passing the m_28876_ check, an encounter at
        // its block position overwrites whatever the owner gave.
        if (entity instanceof IronGolem golem && golem.m_28876_()
                && entity.m_9236_() instanceof ServerLevel level) {
            NewKingEncounterManager.encounterAt(level, entity.m_20183_())
                    .ifPresent(encounter -> entity.getPersistentData().m_128362_(TEAM_ID_KEY, encounter.id()));
        }
    }

    private static Optional<UUID> teamId(Entity entity, Set<UUID> visited) {
        // visited.add returns false for a UUID already seen, so a cycle such as A owned by B owned
        // by A ends with empty.
        if (entity == null || entity instanceof BossFactionEntity || !visited.add(entity.m_20148_())) {
            return Optional.empty();
        }
        if (entity.getPersistentData().m_128403_(TEAM_ID_KEY)) {
            UUID stored = entity.getPersistentData().m_128342_(TEAM_ID_KEY);
            // A stored id is trusted only while its encounter still exists; a stale id is removed
            // and the team is derived again below.
            if (NewKingEncounterManager.encounter(stored).isPresent()) {
                return Optional.of(stored);
            }
            entity.getPersistentData().m_128473_(TEAM_ID_KEY); // encounter no longer exists
        }

        // Players never use the owner chain; their team is only their current encounter
        // membership.
        if (entity instanceof ServerPlayer player) {
            return NewKingEncounterManager.encounterForPlayer(player.m_20148_())
                    .map(NewKingEncounter::id);
        }

        Optional<Entity> owner = owner(entity);
        if (owner.isPresent()) {
            // The recursion passes the same visited set so the whole chain is checked for repeats.
            return teamId(owner.get(), visited);
        }

        if (entity instanceof LivingEntity living) {
            // Fallback when no owner entity is found: the id from NewKingCombatRules is looked up
            // as a player id.
            Optional<UUID> ownerId = NewKingCombatRules.ownerId(living);
            if (ownerId.isPresent()) {
                return NewKingEncounterManager.encounterForPlayer(ownerId.get())
                        .map(NewKingEncounter::id);
            }
        }

        if (entity instanceof IronGolem golem && golem.m_28876_()
                && entity.m_9236_() instanceof ServerLevel level) {
            return NewKingEncounterManager.encounterAt(level, entity.m_20183_())
                    .map(NewKingEncounter::id);
        }
        return Optional.empty();
    }

    /**
     * Checks run in this order and the first non-null owner wins, so a TamableAnimal is resolved
     * before the OwnableEntity check.
     */
    private static Optional<Entity> owner(Entity entity) {
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null) {
            return Optional.of(projectile.m_19749_());
        }
        if (entity instanceof AreaEffectCloud cloud && cloud.m_19749_() != null) {
            return Optional.of(cloud.m_19749_());
        }
        if (entity instanceof PrimedTnt tnt && tnt.m_19749_() != null) {
            return Optional.of(tnt.m_19749_());
        }
        if (entity instanceof LightningBolt lightning && lightning.m_147158_() != null) {
            return Optional.of(lightning.m_147158_());
        }
        if (entity instanceof TamableAnimal tamable && tamable.m_269323_() != null) {
            return Optional.of(tamable.m_269323_());
        }
        if (entity instanceof OwnableEntity ownable && ownable.m_269323_() != null) {
            return Optional.of(ownable.m_269323_());
        }
        return Optional.empty();
    }
}
