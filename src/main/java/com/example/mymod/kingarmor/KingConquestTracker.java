/*
 * Keeps an in-memory, two-way index between players and the living entities they currently hold,
 * and slows held entities with a fixed-UUID attribute modifier. A caller passes each owner's full
 * current target collection to refresh. refresh filters it and records each accepted target under
 * the owner, and the owner under the target. It then releases targets missing from the new
 * collection and re-evaluates the modifier on every kept target. TARGET_ENTITIES maps IDs back to
 * entity objects so the modifier can be updated from an ID alone. Leave, logout and server-stop
 * events prune the three maps, and server stop also strips the modifier.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KingConquestTracker {
    /**
     * The fixed ID lets the modifier be found, tested and removed on any target, whichever owner
     * caused it.
     */
    private static final UUID SPEED_MODIFIER_ID =
        UUID.fromString("e1f2a3b4-c5d6-4789-abcd-555555555555");
    /**
     * Maps each owner UUID to the target UUIDs that owner holds; an owner with no targets has no
     * entry.
     */
    private static final Map<UUID, Set<UUID>> TARGETS_BY_OWNER = new HashMap<>();
    /**
     * Reverse index from target UUID to every owner holding it, so several players can share one
     * target; emptied sets are removed.
     */
    private static final Map<UUID, Set<UUID>> OWNERS_BY_TARGET = new HashMap<>();
    /**
     * Holds the entity object for each target UUID recorded by refresh, so refreshSpeedModifier
     * can reach the entity from an ID alone.
     */
    private static final Map<UUID, LivingEntity> TARGET_ENTITIES = new HashMap<>();

    private KingConquestTracker() {
    }

    /**
     * Replaces the owner's held set with the accepted members of currentTargets and releases
     * targets held before but absent now. Returns how many accepted targets pass countArea's
     * m_82390_ test on their m_20182_ value.
     */
    public static int refresh(Player owner, Collection<LivingEntity> currentTargets, AABB countArea) {
        UUID ownerId = owner.m_20148_();
        // Copy, so the later removeAll works on a scratch set and not on the stored one.
        Set<UUID> previous = new HashSet<>(TARGETS_BY_OWNER.getOrDefault(ownerId, Set.of()));
        Set<UUID> current = new HashSet<>();
        int ownedInCountArea = 0;

        for (LivingEntity target : currentTargets) {
            // Because && binds tighter than ||, each instanceof test pairs with its own condition.
            // Rejected are: the owner itself, entities failing m_6084_ or on a different m_9236_
            // value, players, and expedition members that are not captains or are retreating. Also
            // rejected are faction bosses, unless they are non-champion old kingdom legion
            // entities, and guards owned by someone else. The owner's own guards pass.
            if (target == owner || !target.m_6084_() || target.m_9236_() != owner.m_9236_()
                    || target instanceof Player
                    || target instanceof ExpeditionLegionEntity expedition
                    && (!expedition.isCaptain() || expedition.isRetreating())
                    || target instanceof BossFactionEntity
                    && (!(target instanceof OldKingdomLegionEntity legion) || legion.isChampion())
                    || LegionRelations.isGuard(target)
                    && !LegionRelations.isOwnedBy(target, ownerId)) {
                continue;
            }
            UUID targetId = target.m_20148_();
            current.add(targetId);
            if (countArea.m_82390_(target.m_20182_())) ownedInCountArea++;
            // Overwrites any earlier object under the same ID with the one passed now.
            TARGET_ENTITIES.put(targetId, target);
            OWNERS_BY_TARGET.computeIfAbsent(targetId, ignored -> new HashSet<>()).add(ownerId);
        }

        // previous becomes the dropped targets. For example, previous {A, B} and current {B, C}
        // leave {A}, so only A is released.
        previous.removeAll(current);
        previous.forEach(targetId -> removeOwnership(ownerId, targetId));

        // An empty result deletes the key instead of storing an empty set.
        if (current.isEmpty()) TARGETS_BY_OWNER.remove(ownerId);
        else TARGETS_BY_OWNER.put(ownerId, current);
        // Runs after the owner indices are final, because shouldSlow reads OWNERS_BY_TARGET.
        current.forEach(KingConquestTracker::refreshSpeedModifier);
        return ownedInCountArea;
    }

    /**
     * Releases every target of the owner, re-evaluating each one's modifier, then drops the
     * owner's entry; an unknown owner changes nothing.
     */
    public static void clearOwner(UUID ownerId) {
        Set<UUID> targets = new HashSet<>(TARGETS_BY_OWNER.getOrDefault(ownerId, Set.of()));
        targets.forEach(targetId -> removeOwnership(ownerId, targetId));
        TARGETS_BY_OWNER.remove(ownerId);
    }

    /**
     * True only when the target's owner set exists and contains ownerId; an untracked target gives
     * false.
     */
    public static boolean isConqueredBy(UUID ownerId, LivingEntity target) {
        Set<UUID> owners = OWNERS_BY_TARGET.get(target.m_20148_());
        return owners != null && owners.contains(ownerId);
    }

    /**
     * True when any owner of the target passes LegionRelations.isFriendlyTo for it; a target with
     * no owners gives false.
     */
    public static boolean hasFriendlyConqueror(LivingEntity target) {
        Set<UUID> owners = OWNERS_BY_TARGET.get(target.m_20148_());
        if (owners == null) return false;
        return owners.stream().anyMatch(ownerId ->
            LegionRelations.isFriendlyTo(ownerId, target));
    }

    /**
     * Order matters here. The owner is removed first, so the modifier is re-evaluated against the
     * remaining owners. The entity reference is dropped only afterwards, since
     * refreshSpeedModifier returns early when it cannot find the entity.
     */
    private static void removeOwnership(UUID ownerId, UUID targetId) {
        Set<UUID> owners = OWNERS_BY_TARGET.get(targetId);
        if (owners != null) {
            owners.remove(ownerId);
            if (owners.isEmpty()) OWNERS_BY_TARGET.remove(targetId);
        }
        refreshSpeedModifier(targetId);
        // The entity stays cached while any other owner still holds the target.
        if (!OWNERS_BY_TARGET.containsKey(targetId)) TARGET_ENTITIES.remove(targetId);
    }

    /**
     * Adds or removes the modifier so that its presence matches shouldSlow. It only adds when the
     * modifier is absent and only removes when it is present, so repeated calls never stack it.
     */
    private static void refreshSpeedModifier(UUID targetId) {
        LivingEntity target = TARGET_ENTITIES.get(targetId);
        // Untracked targets, targets whose m_213877_ is true and entities with no such attribute
        // instance are left untouched.
        if (target == null || target.m_213877_()) return;
        AttributeInstance speed = target.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        Set<UUID> owners = OWNERS_BY_TARGET.getOrDefault(targetId, Set.of());
        // Requires at least one owner for which LegionRelations.canTarget holds, so a target with
        // no owners left gets false and loses the modifier. Players, faction bosses, expedition
        // members, guards and entities flagged IsPunishmentSquad are never slowed here.
        boolean shouldSlow = !(target instanceof Player)
            && !(target instanceof BossFactionEntity)
            && !(target instanceof ExpeditionLegionEntity)
            && !LegionRelations.isGuard(target)
            && !target.getPersistentData().m_128471_("IsPunishmentSquad")
            && owners.stream().anyMatch(ownerId ->
                LegionRelations.canTarget(ownerId, target));
        boolean hasModifier = speed.m_22111_(SPEED_MODIFIER_ID) != null;
        if (shouldSlow && !hasModifier) {
            // MULTIPLY_TOTAL with -0.25 scales the attribute's final value by 0.75; for example, a
            // total of 0.3 becomes 0.225.
            speed.m_22118_(new AttributeModifier(SPEED_MODIFIER_ID,
                "KingConquestSpeed", -0.25, AttributeModifier.Operation.MULTIPLY_TOTAL));
        } else if (!shouldSlow && hasModifier) {
            speed.m_22120_(SPEED_MODIFIER_ID);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Skipped when the level's m_5776_ is true, and for entities that are not living.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        UUID targetId = living.m_20148_();
        // Detaches the leaving entity as a target from each of its owners, deleting any owner set
        // this empties.
        Set<UUID> owners = new HashSet<>(OWNERS_BY_TARGET.getOrDefault(targetId, Set.of()));
        owners.forEach(ownerId -> {
            Set<UUID> targets = TARGETS_BY_OWNER.get(ownerId);
            if (targets != null) {
                targets.remove(targetId);
                if (targets.isEmpty()) TARGETS_BY_OWNER.remove(ownerId);
            }
        });
        OWNERS_BY_TARGET.remove(targetId);
        TARGET_ENTITIES.remove(targetId);
        // A leaving player is also released as an owner, which re-evaluates the modifier on each
        // of that player's targets.
        if (living instanceof Player player) clearOwner(player.m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Releases everything the player held as soon as they log out.
        clearOwner(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Strips the modifier from each still-cached entity, iterating a copy of the values,
        // before the maps are cleared. Entities without the attribute instance are skipped.
        for (LivingEntity target : List.copyOf(TARGET_ENTITIES.values())) {
            AttributeInstance speed = target.m_21051_(Attributes.f_22279_);
            if (speed != null) speed.m_22120_(SPEED_MODIFIER_ID);
        }
        TARGETS_BY_OWNER.clear();
        OWNERS_BY_TARGET.clear();
        TARGET_ENTITIES.clear();
    }
}
