/*
 * Indexes server-side Skeletons whose persistent data has IsKingGuard set, keyed by UUID. Side
 * indices cover the leader, royal patrol and summoned flags, plus owner, legion, each legion's
 * leader and the legions each owner has. Join events and refresh feed track, which first clears
 * the guard's old entries and then re-reads its tags; leave events call untrack. Queries hand back
 * only entities that are non-null, not removed and alive, and untrack any others they meet, so
 * stale entries are pruned lazily. Server stop clears every index.
 */
package com.example.mymod.kingarmor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KingGuardTracker {
    /**
     * Boolean flag that a Skeleton must carry for join and refresh to track it.
     */
    public static final String IS_KING_GUARD_KEY = "IsKingGuard";
    /**
     * Tag holding the owner's UUID, read with m_128342_; guards without it get no owner entry and
     * no owner-legion entry.
     */
    public static final String OWNER_UUID_KEY = "OwnerUUID";
    public static final String SUMMONED_SPAWN_TICK_KEY = "mymod:summoned_guard_spawn_tick";

    /**
     * Primary map; every other index stores only IDs that are resolved back through it.
     */
    private static final Map<UUID, Skeleton> GUARDS = new HashMap<>();
    private static final Set<UUID> LEADERS = new HashSet<>();
    private static final Set<UUID> ROYAL_PATROLS = new HashSet<>();
    private static final Set<UUID> SUMMONED_GUARDS = new HashSet<>();
    /**
     * Maps each owner UUID to guard IDs, built from the OwnerUUID tag.
     */
    private static final Map<UUID, Set<UUID>> GUARDS_BY_OWNER = new HashMap<>();
    /**
     * Maps each legion UUID to member guard IDs, taken from the fantasyweapons:legion_id tag. When
     * untrack empties a legion's set, the legion's leader link and owner links are removed too.
     */
    private static final Map<UUID, Set<UUID>> GUARDS_BY_LEGION = new HashMap<>();
    /**
     * Maps each legion UUID to the ID of the guard tracked most recently with IsGuardLeader in
     * that legion.
     */
    private static final Map<UUID, UUID> LEADER_BY_LEGION = new HashMap<>();
    /**
     * Maps each owner UUID to the legions its guards belong to; a legion is listed only when one
     * guard carries both the owner tag and the legion tag.
     */
    private static final Map<UUID, Set<UUID>> LEGIONS_BY_OWNER = new HashMap<>();

    private KingGuardTracker() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Tracks only Skeletons with IsKingGuard true, on levels whose m_5776_ is false.
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof Skeleton skeleton)
                || !skeleton.getPersistentData().m_128471_(IS_KING_GUARD_KEY)) {
            return;
        }
        track(skeleton);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Leaves are not filtered by the IsKingGuard flag; untrack looks the Skeleton up by ID
        // itself.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Skeleton skeleton)) {
            return;
        }
        untrack(skeleton);
    }

    /**
     * resolve drops dead or removed members from the role set it reads.
     */
    public static List<Skeleton> leaders() {
        return resolve(LEADERS);
    }

    public static List<Skeleton> royalPatrols() {
        return resolve(ROYAL_PATROLS);
    }

    public static List<Skeleton> summonedGuards() {
        return resolve(SUMMONED_GUARDS);
    }

    /**
     * Iterates a copy because untrack removes entries from GUARDS during the loop.
     */
    public static List<Skeleton> guards() {
        List<Skeleton> result = new ArrayList<>();
        for (Skeleton guard : List.copyOf(GUARDS.values())) {
            if (isValid(guard)) result.add(guard);
            else if (guard != null) untrack(guard);
        }
        return result;
    }

    /**
     * Reads leader status from the IsGuardLeader tag at call time rather than from LEADERS. An
     * unknown owner or an empty set gives an empty list.
     */
    public static List<Skeleton> ownedLeaders(UUID ownerId) {
        Set<UUID> owned = GUARDS_BY_OWNER.get(ownerId);
        if (owned == null || owned.isEmpty()) return List.of();
        List<Skeleton> result = new ArrayList<>();
        for (Skeleton guard : resolve(owned)) {
            if (guard.getPersistentData().m_128471_("IsGuardLeader")) result.add(guard);
        }
        return result;
    }

    public static List<Skeleton> ownedGuards(UUID ownerId) {
        Set<UUID> owned = GUARDS_BY_OWNER.get(ownerId);
        // Passes the live owner set, so resolve prunes invalid IDs from it directly.
        return owned == null ? List.of() : resolve(owned);
    }

    /**
     * Set.copyOf returns an unmodifiable snapshot, so callers cannot alter the index.
     */
    public static Set<UUID> ownerIds() {
        return Set.copyOf(GUARDS_BY_OWNER.keySet());
    }

    /**
     * Filters owned guards by the IsSummonedKingGuard tag rather than by SUMMONED_GUARDS.
     */
    public static List<Skeleton> ownedSummonedGuards(UUID ownerId) {
        return ownedGuards(ownerId).stream()
                .filter(guard -> guard.getPersistentData().m_128471_("IsSummonedKingGuard"))
                .toList();
    }

    public static Set<UUID> legionIds() {
        return Set.copyOf(GUARDS_BY_LEGION.keySet());
    }

    public static Set<UUID> ownedLegionIds(UUID ownerId) {
        Set<UUID> legions = LEGIONS_BY_OWNER.get(ownerId);
        return legions == null ? Set.of() : Set.copyOf(legions);
    }

    /**
     * A missing or empty legion set triggers a full scan of GUARDS for members whose legion tag
     * matches, before falling back to an empty list.
     */
    public static List<Skeleton> legionMembers(UUID legionId) {
        Set<UUID> members = GUARDS_BY_LEGION.get(legionId);
        if (members == null || members.isEmpty()) {
            rebuildLegionIndex(legionId);
            members = GUARDS_BY_LEGION.get(legionId);
        }
        return members == null ? List.of() : resolve(members);
    }

    public static Optional<Skeleton> legionLeader(UUID legionId) {
        UUID leaderId = LEADER_BY_LEGION.get(legionId);
        // Goes through find, so a dead or removed leader yields empty and is untracked.
        return leaderId == null ? Optional.empty() : find(leaderId);
    }

    /**
     * A missing ID gives empty; a stored guard that fails isValid is also untracked.
     */
    public static Optional<Skeleton> find(UUID guardId) {
        Skeleton guard = GUARDS.get(guardId);
        if (!isValid(guard)) {
            if (guard != null) untrack(guard);
            return Optional.empty();
        }
        return Optional.of(guard);
    }

    /**
     * Re-indexes a guard after its tags change. Null or unflagged guards are ignored, which leaves
     * any existing entries as they are.
     */
    public static void refresh(Skeleton guard) {
        if (guard != null && guard.getPersistentData().m_128471_(IS_KING_GUARD_KEY)) {
            track(guard);
        }
    }

    private static void track(Skeleton guard) {
        // Clearing first means that tags removed since the last track leave no stale role, owner
        // or legion entries.
        untrack(guard);
        UUID guardId = guard.m_20148_();
        CompoundTag data = guard.getPersistentData();
        GUARDS.put(guardId, guard);
        if (data.m_128471_("IsGuardLeader")) {
            guard.m_6593_(null);
            guard.m_20340_(false);
            LEADERS.add(guardId);
        }
        if (data.m_128471_("IsRoyalPatrol")) ROYAL_PATROLS.add(guardId);
        if (data.m_128471_("IsSummonedKingGuard")) SUMMONED_GUARDS.add(guardId);
        // An owner-legion link needs both OwnerUUID and the legion tag on the same guard.
        if (data.m_128403_(OWNER_UUID_KEY)) {
            UUID ownerId = data.m_128342_(OWNER_UUID_KEY);
            GUARDS_BY_OWNER.computeIfAbsent(ownerId, ignored -> new HashSet<>()).add(guardId);
            if (data.m_128403_("fantasyweapons:legion_id")) {
                LEGIONS_BY_OWNER.computeIfAbsent(ownerId, ignored ->
                    new HashSet<>()).add(data.m_128342_("fantasyweapons:legion_id"));
            }
        }
        if (data.m_128403_("fantasyweapons:legion_id")) {
            UUID legionId = data.m_128342_("fantasyweapons:legion_id");
            GUARDS_BY_LEGION.computeIfAbsent(legionId, ignored -> new HashSet<>()).add(guardId);
            // A later leader in the same legion replaces the earlier mapping.
            if (data.m_128471_("IsGuardLeader")) LEADER_BY_LEGION.put(legionId, guardId);
        }
    }

    /**
     * Scans a copy of GUARDS, since track removes and re-puts entries. Each valid guard whose
     * legion tag equals legionId is re-tracked, which restores that legion's index.
     */
    private static void rebuildLegionIndex(UUID legionId) {
        for (Skeleton guard : List.copyOf(GUARDS.values())) {
            CompoundTag data = guard.getPersistentData();
            if (isValid(guard) && data.m_128403_("fantasyweapons:legion_id")
                    && legionId.equals(data.m_128342_("fantasyweapons:legion_id"))) {
                track(guard);
            }
        }
    }

    private static void untrack(Skeleton guard) {
        UUID guardId = guard.m_20148_();
        Skeleton tracked = GUARDS.get(guardId);
        // If a different Skeleton object now holds this UUID, the one passed in is stale, and the
        // newer entry is kept.
        if (tracked != null && tracked != guard) return;
        GUARDS.remove(guardId);
        LEADERS.remove(guardId);
        ROYAL_PATROLS.remove(guardId);
        SUMMONED_GUARDS.remove(guardId);
        // Removes the ID from every owner's set, deleting sets that become empty.
        GUARDS_BY_OWNER.values().removeIf(guards -> {
            guards.remove(guardId);
            return guards.isEmpty();
        });
        // When this guard was a legion's last member, the legion's leader mapping is removed too.
        // The legion is also removed from every owner's legion set, and owner legion sets left
        // empty are deleted.
        GUARDS_BY_LEGION.entrySet().removeIf(entry -> {
            entry.getValue().remove(guardId);
            if (!entry.getValue().isEmpty()) return false;
            UUID legionId = entry.getKey();
            LEADER_BY_LEGION.remove(legionId);
            LEGIONS_BY_OWNER.values().removeIf(legions -> {
                legions.remove(legionId);
                return legions.isEmpty();
            });
            return true;
        });
        // Covers legions that still have members but were led by this guard.
        LEADER_BY_LEGION.values().removeIf(guardId::equals);
    }

    /**
     * Mutates ids: invalid IDs are removed from the set passed in, and the loop runs over a copy
     * to allow this. For example, ids {A, B} with B dead returns [A], leaves ids as {A}, and
     * untracks B from every index.
     */
    private static List<Skeleton> resolve(Set<UUID> ids) {
        List<Skeleton> result = new ArrayList<>(ids.size());
        for (UUID id : List.copyOf(ids)) {
            Skeleton guard = GUARDS.get(id);
            if (isValid(guard)) {
                result.add(guard);
            } else {
                ids.remove(id);
                if (guard != null) untrack(guard);
            }
        }
        return result;
    }

    /**
     * A guard is valid only when it is non-null, its m_213877_ is false and its m_6084_ is true.
     */
    private static boolean isValid(Skeleton guard) {
        return guard != null && !guard.m_213877_() && guard.m_6084_();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears every index so that no entity objects stay referenced after the server stops.
        GUARDS.clear();
        LEADERS.clear();
        ROYAL_PATROLS.clear();
        SUMMONED_GUARDS.clear();
        GUARDS_BY_OWNER.clear();
        GUARDS_BY_LEGION.clear();
        LEADER_BY_LEGION.clear();
        LEGIONS_BY_OWNER.clear();
    }
}
