/*
 * Holds one Ember Throne party room: its owner, up to six members with ready and online flags, an
 * invite list, an access mode and a lifecycle state. Join and readiness checks combine these
 * fields.
 */
package com.example.mymod.kingarmor.boss;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class EmberThroneRoom {
    static final int MAX_MEMBERS = 6;

    final UUID id;
    final UUID ownerId;
    final String ownerName;
    final long createdAt;
    final Map<UUID, Member> members = new LinkedHashMap<>();
    final Set<UUID> invitedPlayers = new LinkedHashSet<>();

    EmberThroneRoomAccess access = EmberThroneRoomAccess.PUBLIC;
    String selectedBanner = "";
    EmberThroneRoomState state = EmberThroneRoomState.PREPARING;
    UUID encounterId;
    long closeAt = Long.MAX_VALUE;

    EmberThroneRoom(UUID id, UUID ownerId, String ownerName, long createdAt) {
        this.id = id;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.createdAt = createdAt;
        // The owner is a member from creation, starting online but not ready, so a fresh room
        // counts toward the six-member cap.
        members.put(ownerId, new Member(ownerId, ownerName, false, true));
    }

    boolean isOwner(UUID playerId) {
        return ownerId.equals(playerId);
    }

    /**
     * Refuses when the state stops accepting members, the room already has six members, or the
     * player is already in it. PUBLIC admits anyone, INVITE_ONLY only invited players, and LOCKED
     * nobody.
     */
    boolean canJoin(UUID playerId) {
        if (!state.acceptsMembers() || members.size() >= MAX_MEMBERS || members.containsKey(playerId)) {
            return false;
        }
        return access == EmberThroneRoomAccess.PUBLIC
                || access == EmberThroneRoomAccess.INVITE_ONLY && invitedPlayers.contains(playerId);
    }

    /**
     * Any offline member blocks readiness even if marked ready. An empty room is never ready.
     */
    boolean allReady() {
        return !members.isEmpty() && members.values().stream().allMatch(member -> member.ready && member.online);
    }

    /**
     * Returns a copy, so callers can iterate while members are added or removed.
     */
    Set<UUID> memberIds() {
        return Set.copyOf(members.keySet());
    }

    static final class Member {
        final UUID playerId;
        String name;
        boolean ready;
        boolean online;
        long disconnectedAt = -1L;

        Member(UUID playerId, String name, boolean ready, boolean online) {
            this.playerId = playerId;
            this.name = name;
            this.ready = ready;
            this.online = online;
        }
    }
}
