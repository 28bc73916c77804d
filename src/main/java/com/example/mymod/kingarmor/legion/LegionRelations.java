/*
 * Answers ownership, membership and hostility questions for legion entities by reading
 * persistent-data tags: the "IsKingGuard" flag, the "OwnerUUID" UUID and the
 * "fantasyweapons:legion_id" UUID. The owner checks (isOwnedBy, ownerId) also require the guard
 * flag, so an owner tag on an entity without that flag counts for nothing. canTarget and
 * isFriendlyTo add court alliances, team alliances and kingdom diplomacy on top of these tag
 * checks, and each returns at the first rule that matches.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/** Centralized ownership and hostility rules for King-owned legion members. */
public final class LegionRelations {

    private LegionRelations() {
    }

    public static boolean isGuard(LivingEntity entity) {
        return entity.getPersistentData().m_128471_("IsKingGuard");
    }

    public static boolean isLegionMember(LivingEntity entity) {
        final CompoundTag data = entity.getPersistentData();
        // Membership needs both the guard flag and a legion id, while isSameLegion below ignores
        // the flag and only compares ids, giving false when either side has no id.
        return isGuard(entity) && data.m_128403_("fantasyweapons:legion_id");
    }

    public static boolean isSameLegion(LivingEntity a, LivingEntity b) {
        final CompoundTag first = a.getPersistentData();
        final CompoundTag second = b.getPersistentData();
        return first.m_128403_("fantasyweapons:legion_id")
                && second.m_128403_("fantasyweapons:legion_id")
                && first.m_128342_("fantasyweapons:legion_id").equals(second.m_128342_("fantasyweapons:legion_id"));
    }

    public static boolean isOwnedBy(LivingEntity guard, UUID ownerId) {
        final CompoundTag data = guard.getPersistentData();
        return isGuard(guard)
                && data.m_128403_("OwnerUUID")
                && data.m_128342_("OwnerUUID").equals(ownerId);
    }

    public static Optional<UUID> ownerId(LivingEntity guard) {
        final CompoundTag data = guard.getPersistentData();
        return isGuard(guard) && data.m_128403_("OwnerUUID")
                ? Optional.of(data.m_128342_("OwnerUUID"))
                : Optional.empty();
    }

    /**
     * The target counts as the owner's when it carries the owner's UUID tag or when team rules
     * ally it with that UUID.
     */
    public static boolean isOwnedLegionMember(Player owner, LivingEntity target) {
        return LegionRelations.isOwnedBy(target, owner.m_20148_())
                || EmberThroneTeamRules.isAlliedWithPlayer(owner.m_20148_(), target);
    }

    public static boolean isProtectedKing(LivingEntity guard, Player player) {
        return LegionRelations.isOwnedBy(guard, player.m_20148_());
    }

    /**
     * A guard with no owner, because it lacks the flag or the OwnerUUID tag, can target nothing.
     */
    public static boolean canTarget(LivingEntity guard, LivingEntity target) {
        final Optional<UUID> owner = ownerId(guard);
        return owner.isPresent() && canTarget(owner.get(), target);
    }

    /**
     * The exclusions run before the kingdom check, so a court ally, the owner, an owned guard or a
     * team ally is never a target even if its kingdom is hostile; entities with no kingdom are
     * targets only when they implement Enemy.
     */
    public static boolean canTarget(UUID ownerId, LivingEntity target) {
        if (!target.m_6084_()) {
            return false;
        }
        if (EmberThroneEpilogueManager.isCourtAlly(ownerId, target)) {
            return false;
        }
        if (target instanceof Player targetPlayer && targetPlayer.m_20148_().equals(ownerId)) {
            return false;
        }
        if (isOwnedBy(target, ownerId)) {
            return false;
        }
        if (EmberThroneTeamRules.isAlliedWithPlayer(ownerId, target)) {
            return false;
        }
        final Optional<UUID> targetKingdom = KingDiplomacyManager.kingdomOwner(target);
        if (targetKingdom.isPresent()) {
            return KingDiplomacyManager.isHostile(
                    ownerId,
                    targetKingdom.get(),
                    target.m_9236_().m_7654_());
        }
        return target instanceof Enemy;
    }

    /**
     * This is not the inverse of canTarget: it skips the m_6084_ check, treats any player other
     * than the owner as unfriendly, treats another owner's guard as unfriendly, and counts every
     * other non-Enemy entity as friendly.
     */
    public static boolean isFriendlyTo(UUID ownerId, LivingEntity target) {
        if (EmberThroneEpilogueManager.isCourtAlly(ownerId, target)) {
            return true;
        }
        if (EmberThroneTeamRules.isAlliedWithPlayer(ownerId, target)) {
            return true;
        }
        if (target instanceof Player player) {
            return player.m_20148_().equals(ownerId);
        }
        if (isGuard(target)) {
            return isOwnedBy(target, ownerId);
        }
        return !(target instanceof Enemy);
    }
}
