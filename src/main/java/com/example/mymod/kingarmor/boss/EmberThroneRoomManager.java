/*
 * Keeps the server-side state of Ember Throne lobby rooms and turns client lobby actions into
 * changes to that state. ROOMS and ROOM_BY_PLAYER are two views of the same membership: every path
 * that adds or removes a member updates both. A room moves from PREPARING to TRANSFERRING in
 * start, then to IN_PROGRESS through onEncounterActivated and to FINISHING through
 * onEncounterFinished, and tick finally closes it; a failed start sends it back to PREPARING. A
 * room's id is also used as its encounter id, so encounter callbacks find the room with a plain
 * map lookup. Almost every change ends in broadcastSnapshots, which sends each interested online
 * player a packet built for that viewer.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.title.PlayerTitleService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Manages the Ember Throne lobby rooms, their members and invitations. */
public final class EmberThroneRoomManager {
    /**
     * 20 × 6 = 120 ticks. This is how long a finished room stays listed before tick closes it.
     */
    private static final int FINISHING_DISPLAY_TICKS = 20 * 6;
    /**
     * 20 × 60 × 5 = 6000 ticks. A member of an in-progress room who stays offline this long is
     * expired from the encounter.
     */
    private static final int DISCONNECT_GRACE_TICKS = 20 * 60 * 5;
    /**
     * Keyed by room id. start passes the same id to the encounter manager, so encounter callbacks
     * can call ROOMS.get with an encounter id.
     */
    private static final Map<UUID, EmberThroneRoom> ROOMS = new HashMap<>();
    /**
     * Reverse index from player to room id. create and join refuse players who already have an
     * entry, so each player is in at most one room.
     */
    private static final Map<UUID, UUID> ROOM_BY_PLAYER = new HashMap<>();
    /**
     * Players who opened the lobby and have not closed it or logged out. They get broadcasts even
     * when they are in no room and have no invitation.
     */
    private static final Set<UUID> LOBBY_SUBSCRIBERS = new HashSet<>();

    private EmberThroneRoomManager() {
    }

    /**
     * Does no permission check. openScreen is true so the client opens the lobby instead of only
     * refreshing it.
     */
    public static void openLobby(ServerPlayer player) {
        LOBBY_SUBSCRIBERS.add(player.m_20148_());
        sendSnapshot(player, true);
    }

    /** Opens the lobby for a player who is invited to or already a member of the room. */
    public static void openInvitedLobby(ServerPlayer player, UUID roomId) {
        EmberThroneRoom room = ROOMS.get(roomId);
        // Both sets are checked because removeMember and closeRoom clear invitations. A revoked
        // invite or a closed room therefore gets the expiry message.
        if (room == null || (!room.invitedPlayers.contains(player.m_20148_()) && !room.members.containsKey(player.m_20148_()))) {
            player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.invite_expired"));
            return;
        }
        LOBBY_SUBSCRIBERS.add(player.m_20148_());
        sendSnapshot(player, true);
    }

    /**
     * CLOSE skips the permission check and sends no broadcast. Every other allowed action
     * re-subscribes the player, runs its handler, and then broadcasts. REFRESH falls into the
     * empty default branch, so its only effect is that broadcast.
     */
    public static void handleAction(ServerPlayer player, EmberThroneRoomAction action, UUID subjectId) {
        if (action == EmberThroneRoomAction.CLOSE) {
            LOBBY_SUBSCRIBERS.remove(player.m_20148_());
            return;
        }
        // A disallowed action is dropped silently: the player gets no message and no snapshot.
        if (!mayUseLobby(player, action, subjectId)) {
            return;
        }
        // The subscription is re-added so the acting player is among the broadcast recipients even
        // if they never went through openLobby.
        LOBBY_SUBSCRIBERS.add(player.m_20148_());
        switch (action) {
            case CREATE -> create(player);
            case JOIN -> join(player, subjectId);
            case LEAVE -> leavePreparingRoom(player);
            case TOGGLE_READY -> toggleReady(player);
            case START -> start(player);
            case CYCLE_ACCESS -> cycleAccess(player);
            case CYCLE_BANNER -> cycleBanner(player);
            case INVITE -> invite(player, subjectId);
            case KICK -> kick(player, subjectId);
            case DISBAND -> disbandOwnedRoom(player);
            case REJOIN -> NewKingEncounterManager.returnToBattle(player);
            case WITHDRAW -> withdraw(player);
            case VISIT_THRONE -> EmberThroneEpilogueManager.visit(player);
            case LEAVE_THRONE -> EmberThroneEpilogueManager.leave(player);
            default -> {
            }
        }
        // Runs even when the handler returned early without changing anything, so a rejected
        // action still resends current state to every recipient.
        broadcastSnapshots(player.m_20194_());
    }

    public static Optional<UUID> roomIdForPlayer(UUID playerId) {
        return Optional.ofNullable(ROOM_BY_PLAYER.get(playerId));
    }

    /**
     * Returns false when the first player has no room. A missing entry for the second player
     * compares as not equal.
     */
    public static boolean areRoommates(UUID first, UUID second) {
        UUID roomId = ROOM_BY_PLAYER.get(first);
        return roomId != null && roomId.equals(ROOM_BY_PLAYER.get(second));
    }

    /** Returns player names for an active or recently finished Ember encounter. */
    static List<String> participantNames(UUID encounterId) {
        // The room id is also checked because encounterId stays null until start succeeds. The
        // names come back sorted, and the list is empty once tick has closed the room.
        EmberThroneRoom room = ROOMS.values().stream()
                .filter(candidate -> encounterId.equals(candidate.encounterId) || encounterId.equals(candidate.id))
                .findFirst()
                .orElse(null);
        if (room == null) {
            return List.of();
        }
        return room.members.values().stream()
                .map(member -> member.name)
                .sorted()
                .toList();
    }

    /**
     * Only members of a room that still exists are updated. Resetting disconnectedAt to -1 stops
     * tick from counting this absence toward expiry.
     */
    public static void onLogin(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null) {
            return;
        }
        EmberThroneRoom.Member member = room.members.get(player.m_20148_());
        if (member == null) {
            return;
        }
        member.online = true;
        // The name is refreshed so snapshots show the name the player has now.
        member.name = player.m_36316_().getName();
        member.disconnectedAt = -1L;
        if (room.state == EmberThroneRoomState.IN_PROGRESS) {
            NewKingEncounterManager.markReconnected(player);
        }
        broadcastSnapshots(player.m_20194_());
    }

    /**
     * In PREPARING, a logout changes membership: the owner's logout closes the room, and anyone
     * else is removed. In later states the member is kept but marked offline, which starts the
     * grace period checked in tick.
     */
    public static void onLogout(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        LOBBY_SUBSCRIBERS.remove(player.m_20148_());
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null) {
            return;
        }
        if (room.state == EmberThroneRoomState.PREPARING) {
            if (room.isOwner(player.m_20148_())) {
                closeRoom(room);
            } else {
                removeMember(room, player.m_20148_());
            }
            broadcastSnapshots(server);
            return;
        }
        EmberThroneRoom.Member member = room.members.get(player.m_20148_());
        if (member != null) {
            member.online = false;
            // tick measures DISCONNECT_GRACE_TICKS from this stamp.
            member.disconnectedAt = player.m_284548_().m_46467_();
        }
        // The encounter manager is told about the disconnect in every non-preparing state, not
        // only IN_PROGRESS.
        NewKingEncounterManager.markDisconnected(player);
        broadcastSnapshots(server);
    }

    static void onEncounterFinished(UUID encounterId, boolean victory, long gameTime, MinecraftServer server) {
        // Only encounterId is matched, so a room whose start never succeeded cannot be moved to
        // FINISHING.
        EmberThroneRoom room = ROOMS.values().stream()
                .filter(candidate -> encounterId.equals(candidate.encounterId))
                .findFirst()
                .orElse(null);
        if (room == null) {
            return;
        }
        room.state = EmberThroneRoomState.FINISHING;
        // For example, a finish at game time 10000 gives closeAt 10120, and tick closes the room
        // on the first tick at or after that.
        room.closeAt = gameTime + FINISHING_DISPLAY_TICKS;
        broadcastSnapshots(server);
    }

    /** Marks a transferring room as in progress once its encounter has started. */
    static void onEncounterActivated(UUID encounterId, MinecraftServer server) {
        EmberThroneRoom room = ROOMS.get(encounterId);
        // Rooms not in TRANSFERRING are ignored, so a late or repeated activation cannot reset a
        // room that is already running or finishing.
        if (room == null || room.state != EmberThroneRoomState.TRANSFERRING) {
            return;
        }
        room.encounterId = encounterId;
        room.state = EmberThroneRoomState.IN_PROGRESS;
        broadcastSnapshots(server);
    }

    /** Returns a transferring room to preparation and clears every member's ready flag. */
    static void onEncounterStartFailed(UUID encounterId, MinecraftServer server) {
        // The same TRANSFERRING guard applies here, so the failure path only acts on a room whose
        // start was pending.
        EmberThroneRoom room = ROOMS.get(encounterId);
        if (room == null || room.state != EmberThroneRoomState.TRANSFERRING) {
            return;
        }
        room.encounterId = null;
        room.state = EmberThroneRoomState.PREPARING;
        for (EmberThroneRoom.Member member : room.members.values()) {
            // Ready flags are cleared, so allReady is false until every member confirms again and
            // the owner cannot restart at once.
            member.ready = false;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId);
            if (player != null) {
                player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.start_failed"));
            }
        }
        broadcastSnapshots(server);
    }

    /**
     * Runs two passes. The first expires long-absent members of in-progress rooms. The second
     * closes finishing rooms whose display time has passed.
     */
    public static void tick(MinecraftServer server) {
        long gameTime = server.m_129783_().m_46467_();
        boolean changed = false;
        for (EmberThroneRoom room : ROOMS.values()) {
            if (room.state != EmberThroneRoomState.IN_PROGRESS) {
                continue;
            }
            for (EmberThroneRoom.Member member : room.members.values()) {
                if (!member.online && member.disconnectedAt >= 0L
                        && gameTime - member.disconnectedAt >= DISCONNECT_GRACE_TICKS) {
                    NewKingEncounterManager.expireDisconnected(member.playerId);
                    // Resetting to -1 makes the expiry fire only once per disconnect, because the
                    // condition requires disconnectedAt >= 0.
                    member.disconnectedAt = -1L;
                    changed = true;
                }
            }
        }
        // Due rooms are collected into a list first. closeRoom removes entries from ROOMS, which
        // must not happen while that map is being streamed.
        List<EmberThroneRoom> closing = ROOMS.values().stream()
                .filter(room -> room.state == EmberThroneRoomState.FINISHING && gameTime >= room.closeAt)
                .toList();
        closing.forEach(EmberThroneRoomManager::closeRoom);
        // Broadcasts only when something changed, so idle ticks send no packets.
        if (changed || !closing.isEmpty()) {
            broadcastSnapshots(server);
        }
    }

    /**
     * Drops all room state without messaging anyone and without calling the encounter manager.
     */
    public static void stopAll() {
        ROOMS.clear();
        ROOM_BY_PLAYER.clear();
        LOBBY_SUBSCRIBERS.clear();
    }

    /**
     * The checks run in order, and the first one that grants access returns. WITHDRAW inside the
     * arena dimension and LEAVE_THRONE while visiting are always allowed. VISIT_THRONE is decided
     * only by canVisit. After that, room members and banner holders may perform any action.
     */
    private static boolean mayUseLobby(ServerPlayer player, EmberThroneRoomAction action, UUID subjectId) {
        if (action == EmberThroneRoomAction.WITHDRAW
                && player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) {
            return true;
        }
        if (action == EmberThroneRoomAction.LEAVE_THRONE
                && EmberThroneEpilogueManager.isVisiting(player.m_20148_())) {
            return true;
        }
        if (action == EmberThroneRoomAction.VISIT_THRONE) {
            return EmberThroneEpilogueManager.canVisit(player);
        }
        if (ROOM_BY_PLAYER.containsKey(player.m_20148_())) {
            return true;
        }
        if (hasEmberWarBanner(player)) {
            return true;
        }
        // A player without a banner may join only a room that invited them, and only if canJoin
        // also accepts them.
        if (action == EmberThroneRoomAction.JOIN && subjectId != null) {
            EmberThroneRoom room = ROOMS.get(subjectId);
            return room != null
                    && room.invitedPlayers.contains(player.m_20148_())
                    && room.canJoin(player.m_20148_());
        }
        // A player without a banner who holds any invitation may still refresh, which lets them
        // see the rooms that invited them.
        return action == EmberThroneRoomAction.REFRESH
                && ROOMS.values().stream().anyMatch(room -> room.invitedPlayers.contains(player.m_20148_()));
    }

    private static void create(ServerPlayer player) {
        // Being in an encounter also blocks creation, even when the player has no room entry. Only
        // the missing-banner case sends a message.
        if (ROOM_BY_PLAYER.containsKey(player.m_20148_())
                || NewKingEncounterManager.encounterForPlayer(player.m_20148_()).isPresent()
                || !hasEmberWarBanner(player)) {
            if (!hasEmberWarBanner(player)) {
                player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.banner_required"));
            }
            return;
        }
        // This random id also becomes the encounter id once start succeeds.
        UUID id = UUID.randomUUID();
        EmberThroneRoom room = new EmberThroneRoom(
                id, player.m_20148_(), player.m_36316_().getName(), player.m_284548_().m_46467_());
        // The owner's saved banner choice is checked against their unlocked banners. If player
        // data cannot be resolved, the room keeps the selectedBanner it was constructed with.
        PlayerDataAccess.get(player).resolve()
                .ifPresent(data -> room.selectedBanner = validSelectedBanner(data));
        ROOMS.put(id, room);
        ROOM_BY_PLAYER.put(player.m_20148_(), id);
    }

    private static void join(ServerPlayer player, UUID roomId) {
        // A player already in a room cannot join another; they must leave first.
        if (roomId == null || ROOM_BY_PLAYER.containsKey(player.m_20148_())) {
            return;
        }
        EmberThroneRoom room = ROOMS.get(roomId);
        if (room == null || !room.canJoin(player.m_20148_())) {
            return;
        }
        // New members start not ready, so a room the owner could start is blocked again until the
        // newcomer readies. The invitation stays in invitedPlayers.
        room.members.put(player.m_20148_(), new EmberThroneRoom.Member(
                player.m_20148_(), player.m_36316_().getName(), false, true));
        ROOM_BY_PLAYER.put(player.m_20148_(), room.id);
    }

    private static void leavePreparingRoom(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null || room.state != EmberThroneRoomState.PREPARING) {
            return;
        }
        // When the owner leaves, the room closes for every member.
        if (room.isOwner(player.m_20148_())) {
            closeRoom(room);
        } else {
            removeMember(room, player.m_20148_());
        }
    }

    /**
     * Ready can only be toggled in PREPARING. After a start, flags change only through
     * onEncounterStartFailed.
     */
    private static void toggleReady(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null || room.state != EmberThroneRoomState.PREPARING) {
            return;
        }
        EmberThroneRoom.Member member = room.members.get(player.m_20148_());
        if (member != null) {
            member.ready = !member.ready;
        }
    }

    private static void start(ServerPlayer owner) {
        EmberThroneRoom room = roomFor(owner.m_20148_());
        // Only the owner can start, and only in PREPARING when every member is ready. The owner
        // must also still hold the banner.
        if (room == null || !room.isOwner(owner.m_20148_())
                || room.state != EmberThroneRoomState.PREPARING || !room.allReady()) {
            return;
        }
        if (!hasEmberWarBanner(owner)) {
            owner.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.banner_required"));
            return;
        }
        MinecraftServer server = owner.m_20194_();
        if (server == null) {
            return;
        }
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID memberId : room.memberIds()) {
            ServerPlayer member = server.m_6846_().m_11259_(memberId);
            // If any member is offline, the start is abandoned silently and the room stays in
            // PREPARING.
            if (member == null) {
                return;
            }
            players.add(member);
        }
        // The state is set before startParty because onEncounterActivated and
        // onEncounterStartFailed ignore rooms not in TRANSFERRING; this lets them act if they are
        // called during startParty.
        room.state = EmberThroneRoomState.TRANSFERRING;
        if (NewKingEncounterManager.startParty(room.id, players)) {
            room.encounterId = room.id;
        } else {
            // When startParty returns false, the room returns to PREPARING and only the owner is
            // told.
            room.state = EmberThroneRoomState.PREPARING;
            owner.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.start_failed"));
        }
    }

    private static void cycleAccess(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room != null && room.isOwner(player.m_20148_()) && room.state == EmberThroneRoomState.PREPARING) {
            // Owner only, and only while preparing.
            room.access = room.access.next();
        }
    }

    private static void cycleBanner(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        // Only the owner can change the banner, and only while preparing.
        if (room == null || !room.isOwner(player.m_20148_()) || room.state != EmberThroneRoomState.PREPARING) {
            return;
        }
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null || data.getLegionVictoryBanners().isEmpty()) {
            return;
        }
        // The unlocked banner keys are listed in the enum's declaration order.
        List<String> unlocked = Arrays.stream(OldKingdomLegionKind.values())
                .map(OldKingdomLegionKind::m_7912_)
                .filter(data::hasLegionVictoryBanner)
                .toList();
        if (unlocked.isEmpty()) {
            return;
        }
        // If the current selection is not in the list, indexOf returns -1 and the next index is
        // (−1+1) % n = 0, the first unlocked banner. With three unlocked and the current one at
        // index 2, (2+1) % 3 = 0 wraps around to the first.
        int current = unlocked.indexOf(room.selectedBanner);
        room.selectedBanner = unlocked.get((current + 1) % unlocked.size());
        // The choice is written back to the owner's data and synced, so validSelectedBanner picks
        // it up when the owner creates a later room.
        data.setSelectedLegionBanner(room.selectedBanner);
        PlayerDataAccess.sync(player);
    }

    private static void invite(ServerPlayer player, UUID targetId) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        // Only the owner can invite, only while preparing, and never someone already a member.
        if (room == null || targetId == null || !room.isOwner(player.m_20148_())
                || room.state != EmberThroneRoomState.PREPARING || room.members.containsKey(targetId)) {
            return;
        }
        // The invitation is recorded even for an offline target. An online target also receives
        // the chat messages.
        room.invitedPlayers.add(targetId);
        ServerPlayer target = player.m_20194_() == null
                ? null
                : player.m_20194_().m_6846_().m_11259_(targetId);
        if (target != null) {
            target.m_213846_(Component.m_237110_(
                    "message.fantasyweapons.ember_throne.invited", player.m_36316_().getName()));
            // Clicking this line runs the view chat command with this room's id.
            Component open = Component.m_237113_("[")
                    .m_7220_(Component.m_237115_("message.fantasyweapons.ember_throne.view_formation"))
                    .m_130946_("]")
                    .m_130938_(style -> style
                            .m_131140_(ChatFormatting.GOLD)
                            .m_131162_(true)
                            .m_131142_(new ClickEvent(
                                    ClickEvent.Action.RUN_COMMAND, "/fwember view " + room.id))
                            .m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_,
                                    Component.m_237115_("message.fantasyweapons.ember_throne.view_formation.hover"))));
            target.m_213846_(open);
        }
    }

    private static void kick(ServerPlayer player, UUID targetId) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        // The owner cannot kick themselves; disbanding is the way to clear the room. removeMember
        // also deletes the target's invitation, so a kicked player without a banner loses the
        // invited join path.
        if (room != null && targetId != null && !targetId.equals(room.ownerId)
                && room.isOwner(player.m_20148_()) && room.state == EmberThroneRoomState.PREPARING) {
            removeMember(room, targetId);
        }
    }

    private static void disbandOwnedRoom(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        // Disbanding is allowed only before the start. After that, rooms close only through tick.
        if (room != null && room.isOwner(player.m_20148_())
                && room.state == EmberThroneRoomState.PREPARING) {
            closeRoom(room);
        }
    }

    private static void withdraw(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        // The room entry is left as it is; this only hands the player to the encounter manager.
        if (room != null && room.state == EmberThroneRoomState.IN_PROGRESS) {
            NewKingEncounterManager.abandon(player);
        }
    }

    /**
     * Returns null when the player has no room, or when the mapped room is no longer in ROOMS.
     */
    private static EmberThroneRoom roomFor(UUID playerId) {
        UUID roomId = ROOM_BY_PLAYER.get(playerId);
        return roomId == null ? null : ROOMS.get(roomId);
    }

    private static void removeMember(EmberThroneRoom room, UUID playerId) {
        room.members.remove(playerId);
        room.invitedPlayers.remove(playerId);
        // The two-argument remove deletes the mapping only while it still points to this room, so
        // a player already linked to another room keeps that link.
        ROOM_BY_PLAYER.remove(playerId, room.id);
    }

    private static void closeRoom(EmberThroneRoom room) {
        ROOMS.remove(room.id);
        // Player mappings are removed only where they still point to this room. Lobby
        // subscriptions and any encounter are left untouched.
        room.memberIds().forEach(playerId -> ROOM_BY_PLAYER.remove(playerId, room.id));
        room.members.clear();
        room.invitedPlayers.clear();
    }

    private static void sendSnapshot(ServerPlayer player, boolean openScreen) {
        ModMessages.sendToPlayer(snapshot(player, openScreen), player);
    }

    private static void broadcastSnapshots(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // The recipients are the union of subscribers, every room member including offline ones,
        // and every invitee. The set sends each online player one packet, and offline ids are
        // skipped at lookup.
        Set<UUID> recipients = new HashSet<>(LOBBY_SUBSCRIBERS);
        recipients.addAll(ROOM_BY_PLAYER.keySet());
        for (EmberThroneRoom room : ROOMS.values()) {
            recipients.addAll(room.invitedPlayers);
        }
        for (UUID playerId : recipients) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) {
                sendSnapshot(player, false);
            }
        }
    }

    /**
     * Builds everything from the viewer's point of view: which rooms are visible and joinable, the
     * viewer's own room, and which online players can be invited.
     */
    private static EmberThroneLobbySnapshotPacket snapshot(ServerPlayer viewer, boolean openScreen) {
        UUID viewerId = viewer.m_20148_();
        boolean viewerHasBanner = hasEmberWarBanner(viewer);
        List<EmberThroneLobbySnapshotPacket.RoomView> roomViews = ROOMS.values().stream()
                .filter(room -> viewerHasBanner
                        || room.members.containsKey(viewerId)
                        || room.invitedPlayers.contains(viewerId))
                .filter(room -> room.state != EmberThroneRoomState.PREPARING
                        || room.access == EmberThroneRoomAccess.PUBLIC
                        || room.members.containsKey(viewerId)
                        || room.invitedPlayers.contains(viewerId))
                .sorted(Comparator
                        .comparing((EmberThroneRoom room) ->
                                room.state == EmberThroneRoomState.PREPARING ? 0 : 1)
                        .thenComparingLong(room -> room.createdAt))
                .map(room -> new EmberThroneLobbySnapshotPacket.RoomView(
                        room.id, room.ownerName, room.members.size(), 6,
                        room.state, room.access, room.createdAt,
                        room.canJoin(viewerId)
                                && (viewerHasBanner || room.invitedPlayers.contains(viewerId)),
                        room.members.containsKey(viewerId), room.selectedBanner,
                        ownerAppearance(viewer.m_20194_(), room)))
                .toList();
        EmberThroneRoom ownRoom = roomFor(viewerId);
        EmberThroneLobbySnapshotPacket.OwnRoomView ownView = null;
        if (ownRoom != null) {
            // Offline members get an empty title and no appearance, because both are read from the
            // online player.
            List<EmberThroneLobbySnapshotPacket.MemberView> members = ownRoom.members.values().stream()
                    .map(member -> {
                        ServerPlayer onlinePlayer =
                                viewer.m_20194_().m_6846_().m_11259_(member.playerId);
                        Component title = onlinePlayer == null
                                ? Component.m_237119_()
                                : PlayerTitleService.decoratedTitle(onlinePlayer).orElse(Component.m_237119_());
                        boolean appearance = onlinePlayer != null
                                && PlayerDataAccess.get(onlinePlayer).resolve()
                                        .map(PlayerData::isEmberBannerAppearanceUnlocked)
                                        .orElse(false);
                        return new EmberThroneLobbySnapshotPacket.MemberView(
                                member.playerId, member.name, title, member.ready, member.online,
                                ownRoom.isOwner(member.playerId), appearance);
                    }).toList();
            // For example, four members give 1.0 + 0.4 × 3 = 2.2, and a single member gives 1.0.
            ownView = new EmberThroneLobbySnapshotPacket.OwnRoomView(
                    ownRoom.id, ownRoom.ownerId, ownRoom.state, ownRoom.access, members,
                    ownRoom.allReady(),
                    // Health multiplier grows by 0.4 for every member beyond the first
                    1.0F + 0.4F * Math.max(0, members.size() - 1),
                    ownRoom.state == EmberThroneRoomState.IN_PROGRESS
                            && !viewer.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                            && NewKingEncounterManager.canReturnToBattle(viewerId),
                    NewKingEncounterManager.encounterForPlayer(viewerId)
                            .map(encounter -> encounter.isDefeated(viewerId))
                            .orElse(false),
                    ownRoom.selectedBanner,
                    ownerAppearance(viewer.m_20194_(), ownRoom));
        }

        // The invite list leaves out the viewer and anyone already in any room. The occupied set
        // is copied once, before the stream runs.
        Set<UUID> occupied = Set.copyOf(ROOM_BY_PLAYER.keySet());
        List<EmberThroneLobbySnapshotPacket.PlayerView> onlinePlayers =
                viewer.m_20194_().m_6846_().m_11314_().stream()
                        .filter(player -> !player.m_20148_().equals(viewerId))
                        .filter(player -> !occupied.contains(player.m_20148_()))
                        .map(player -> new EmberThroneLobbySnapshotPacket.PlayerView(
                                player.m_20148_(), player.m_36316_().getName()))
                        .toList();
        return new EmberThroneLobbySnapshotPacket(openScreen, viewerHasBanner,
                EmberThroneEpilogueManager.canVisit(viewer),
                EmberThroneEpilogueManager.isVisiting(viewerId),
                viewer.m_284548_().m_46467_(), roomViews, ownView, onlinePlayers);
    }

    private static boolean hasEmberWarBanner(ServerPlayer player) {
        // Checks each slot index from 0 up to the container's size and stops at the first stack of
        // the Ember war banner item.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(MyMod.EMBER_WAR_BANNER.get())) {
                return true;
            }
        }
        return false;
    }

    /** Returns the selected banner if it is unlocked, otherwise the first unlocked one or an empty string. */
    private static String validSelectedBanner(PlayerData data) {
        String selected = data.getSelectedLegionBanner();
        // The stored selection is kept only while it is still unlocked. Otherwise the first
        // unlocked banner in enum order is used.
        if (data.hasLegionVictoryBanner(selected)) {
            return selected;
        }
        return Arrays.stream(OldKingdomLegionKind.values())
                .map(OldKingdomLegionKind::m_7912_)
                .filter(data::hasLegionVictoryBanner)
                .findFirst()
                .orElse("");
    }

    /** Whether the room owner is online and has unlocked the Ember banner appearance. */
    private static boolean ownerAppearance(MinecraftServer server, EmberThroneRoom room) {
        // Returns false when the server is null, the owner is offline, or their player data cannot
        // be resolved.
        ServerPlayer owner = server == null ? null : server.m_6846_().m_11259_(room.ownerId);
        return owner != null && PlayerDataAccess.get(owner).resolve()
                .map(PlayerData::isEmberBannerAppearanceUnlocked)
                .orElse(false);
    }
}
