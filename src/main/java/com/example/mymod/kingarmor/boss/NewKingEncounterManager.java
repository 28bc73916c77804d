/*
 * Runs isolated boss encounters in a shared arena dimension. startParty reserves a slot and
 * prepares a room; the server tick then moves party members in one at a time, waits until every
 * member is inside the arena bounds, and only then spawns the boss. Static maps shared by all
 * methods link encounter ids to encounters and player ids to encounter ids. Markers in each
 * player's persisted tag record the home position, experience, original scoreboard team, active
 * encounter and revive game mode, so this state survives a restart. Death, abandonment, expiry and
 * finishing all end in the same restore steps: clear admission, send companions home, restore the
 * collision team and teleport back to the remembered return point.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.GoldenRush.GoldenRushDashHandler;
import com.example.mymod.GoldenRush.GoldenRushServerHandler;
import com.example.mymod.Ochokochi.OchokochiHandler;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.server.DelayedTaskScheduler;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

import org.slf4j.Logger;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public final class NewKingEncounterManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keys stored in a player's persisted tag, or in a companion's persistent data for the
     * COMPANION_ keys. Each *_PRESENT flag marks whether its group of values is valid, and the
     * RETURN_ group is written once on entry and removed together by clearReturn.
     */
    private static final String RETURN_DIMENSION = "fantasyweapons:new_king_return_dimension";
    private static final String RETURN_X = "fantasyweapons:new_king_return_x";
    private static final String RETURN_Y = "fantasyweapons:new_king_return_y";
    private static final String RETURN_Z = "fantasyweapons:new_king_return_z";
    private static final String RETURN_YAW = "fantasyweapons:new_king_return_yaw";
    private static final String RETURN_PITCH = "fantasyweapons:new_king_return_pitch";
    private static final String RETURN_PRESENT = "fantasyweapons:new_king_return_present";
    private static final String RETURN_XP_PROGRESS = "fantasyweapons:new_king_return_xp_progress";
    private static final String RETURN_XP_TOTAL = "fantasyweapons:new_king_return_xp_total";
    private static final String RETURN_XP_LEVEL = "fantasyweapons:new_king_return_xp_level";
    private static final String COLLISION_TEAM_ORIGINAL = "fantasyweapons:ember_throne_original_team";
    private static final String COLLISION_TEAM_PRESENT = "fantasyweapons:ember_throne_original_team_present";
    private static final String COMPANION_OWNER = "fantasyweapons:new_king_companion_owner";
    private static final String COMPANION_RETURN_DIMENSION = "fantasyweapons:new_king_companion_return_dimension";
    private static final String COMPANION_RETURN_X = "fantasyweapons:new_king_companion_return_x";
    private static final String COMPANION_RETURN_Y = "fantasyweapons:new_king_companion_return_y";
    private static final String COMPANION_RETURN_Z = "fantasyweapons:new_king_companion_return_z";
    private static final String COMPANION_RETURN_PRESENT = "fantasyweapons:new_king_companion_return_present";
    private static final String ACTIVE_ENCOUNTER = "fantasyweapons:ember_throne_active_encounter";
    private static final String REVIVE_MODE_PRESENT = "fantasyweapons:ember_throne_revive_mode_present";
    private static final String REVIVE_RETURN_MODE = "fantasyweapons:ember_throne_revive_return_mode";

    /**
     * Live encounters by encounter id. An id stays here from startParty until tick finishes it, a
     * staged start fails, or stopAll runs.
     */
    private static final Map<UUID, NewKingEncounter> ENCOUNTERS = new HashMap<>();
    /**
     * Player id to encounter id, held in memory only. After a restart, resolveEncounter rebuilds
     * it from the ACTIVE_ENCOUNTER tag or from the room manager.
     */
    private static final Map<UUID, UUID> ENCOUNTER_BY_PLAYER = new HashMap<>();
    /**
     * Ticks a player has spent in the arena without an admission. The count is reset whenever the
     * player is bound or their admission is cleared.
     */
    private static final Map<UUID, Integer> UNAUTHORIZED_ARENA_TICKS = new HashMap<>();
    /**
     * Staged starts that are still transferring players or waiting for them to arrive. Encounters
     * with an entry here are not ticked.
     */
    private static final Map<UUID, PendingPartyStart> PENDING_PARTY_STARTS = new HashMap<>();
    /**
     * Players whose teleport is currently running inside transfer(), so isAuthorizedTransfer
     * answers true only for the duration of that call.
     */
    private static final Set<UUID> AUTHORIZED_TRANSFERS = new HashSet<>();
    /**
     * The count rises by one per tick, so a player without admission is expelled on the 60th tick
     * they spend in the arena.
     */
    private static final int ARENA_ADMISSION_GRACE_TICKS = 60;
    /**
     * Staging timings in game ticks. With three players, transfers happen at T, T+5 and T+10. The
     * first arrival check runs at T+30 and the timeout falls at T+210, because both the settle
     * delay and the deadline count from the last transfer.
     */
    private static final int PARTY_TRANSFER_INTERVAL_TICKS = 5;
    private static final int PARTY_SETTLE_TICKS = 20;
    private static final int PARTY_TRANSFER_TIMEOUT_TICKS = 200;

    private NewKingEncounterManager() {
    }

    /**
     * Creates an isolated boss room, then moves each room member into the arena
     * on a later server tick so one player's dimension transition completes
     * before the next one begins. The boss is spawned only after every member
     * has confirmed arrival inside the new room's arena bounds.
     */
    public static boolean startParty(UUID encounterId, List<ServerPlayer> players) {
        // Rejects an empty party, more than six players, an id already in use, or any player
        // already mapped to an encounter. Nothing has been changed at this point.
        if (players.isEmpty() || players.size() > 6
                || ENCOUNTERS.containsKey(encounterId)
                || players.stream().anyMatch(player -> encounterForPlayer(player.m_20148_()).isPresent())) {
            return false;
        }
        MinecraftServer server = players.get(0).m_20194_();
        if (server == null) {
            return false;
        }
        // Without the arena dimension nothing can start, and only the first player is told.
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        if (level == null) {
            players.get(0).m_213846_(Component.m_237115_("message.fantasyweapons.new_king.dimension_missing"));
            return false;
        }
        // Reuses the lowest slot number that no live encounter holds.
        int slot = firstFreeSlot();
        NewKingEncounter encounter = new NewKingEncounter(encounterId, slot, level, players.size());
        ENCOUNTERS.put(encounterId, encounter);
        DelayedTaskScheduler.openScope(encounterId);
        LOGGER.info("Starting Ember Throne encounter {} in slot {} for {} player(s)", encounterId, slot, players.size());
        // A preparation failure disposes the half-built encounter and unregisters it. No player
        // has been moved or tagged yet at this stage.
        try {
            encounter.prepareArena();
        } catch (RuntimeException exception) {
            LOGGER.error("Could not prepare Ember Throne encounter {}", encounterId, exception);
            encounter.dispose();
            ENCOUNTERS.remove(encounterId);
            return false;
        }
        // Players are not moved here; tickPendingPartyStarts transfers the first one once game
        // time reaches now plus one tick. Only ids are stored, so each member is looked up again
        // at transfer time, and a member who has left fails the start.
        PENDING_PARTY_STARTS.put(encounterId, new PendingPartyStart(encounter,
                players.stream().map(Entity::m_20148_).toList(),
                server.m_129783_().m_46467_() + 1L));
        return true;
    }

    /**
     * Undoes a partial start for the players already prepared. It drops their mapping and
     * admission, sends their companions home, restores their team and, when a return marker
     * exists, teleports them back. Companions anywhere in the encounter are restored before the
     * encounter is disposed.
     */
    private static void rollbackStart(NewKingEncounter encounter, List<ServerPlayer> preparedPlayers) {
        for (ServerPlayer player : preparedPlayers) {
            ENCOUNTER_BY_PLAYER.remove(player.m_20148_());
            clearAdmission(player);
            restoreCompanions(player);
            restoreCollisionTeam(player);
            if (persistent(player).m_128471_(RETURN_PRESENT)) {
                restoreReturn(player);
            }
        }
        restoreEncounterCompanions(encounter);
        encounter.dispose();
    }

    private static void tickPendingPartyStarts(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        // Iterates a copy of the values, because activation and failure both remove entries from
        // PENDING_PARTY_STARTS during the loop. Starts whose scheduled time has not come are
        // skipped.
        for (PendingPartyStart pending : List.copyOf(PENDING_PARTY_STARTS.values())) {
            if (now < pending.nextActionAt) {
                continue;
            }
            try {
                // A start first transfers members, one per action, and switches to arrival checks
                // once the index has passed the last member. An exception thrown by either step
                // rolls back the whole start.
                if (pending.nextPlayerIndex < pending.playerIds.size()) {
                    transferNextPartyMember(server, pending, now);
                } else {
                    tryActivateParty(server, pending, now);
                }
            } catch (RuntimeException exception) {
                failPendingStart(server, pending, exception);
            }
        }
    }

    /**
     * Moves the member at nextPlayerIndex into the arena. The member must still be online and
     * still belong to the room whose id equals the encounter id; otherwise the exception makes the
     * caller roll everything back.
     */
    private static void transferNextPartyMember(MinecraftServer server, PendingPartyStart pending, long now) {
        int index = pending.nextPlayerIndex;
        UUID playerId = pending.playerIds.get(index);
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player == null
                || EmberThroneRoomManager.roomIdForPlayer(playerId).filter(pending.encounter.id()::equals).isEmpty()) {
            throw new IllegalStateException("Party member " + playerId + " left before dimension transfer");
        }

        ServerLevel origin = player.m_284548_();
        // Companions are collected in the origin level before the player leaves it.
        List<LivingEntity> companions = findOwnedCompanions(player, origin);
        // Home position and experience are saved before any arena state is written. The player is
        // then recorded as prepared, so a rollback will undo these steps for them.
        rememberReturn(player);
        pending.preparedPlayerIds.add(playerId);
        Vec3 spawn = partySpawn(pending.encounter, index, pending.playerIds.size());
        pending.encounter.addParticipant(player, spawn);
        bindParticipant(player, pending.encounter.id());
        joinCollisionTeam(player, pending.encounter.id());
        // The player arrives facing yaw 180 with pitch 0. Companions follow to a ring around the
        // same spawn, and the player's velocity is zeroed after arrival.
        transfer(player, pending.encounter.level(), spawn, 180.0F, 0.0F);
        transferCompanions(player, origin, pending.encounter.level(), spawn, companions);
        player.m_20256_(Vec3.f_82478_);

        // After the last member, the arrival deadline is set 200 ticks out, and the next check
        // waits the 20-tick settle period instead of the 5-tick transfer interval.
        pending.nextPlayerIndex++;
        pending.nextActionAt = now + PARTY_TRANSFER_INTERVAL_TICKS;
        if (pending.nextPlayerIndex >= pending.playerIds.size()) {
            pending.activationDeadline = now + PARTY_TRANSFER_TIMEOUT_TICKS;
            pending.nextActionAt = now + PARTY_SETTLE_TICKS;
        }
        LOGGER.info("Transferred player {} to Ember Throne encounter {} slot {} ({}/{})",
                player.m_36316_().getName(), pending.encounter.id(), pending.encounter.slot(),
                pending.nextPlayerIndex, pending.playerIds.size());
    }

    /**
     * Spawns the boss only when every member is online, in the encounter's level and inside its
     * arena bounds. A member who is elsewhere is rebound and teleported again, and the check
     * repeats every 20 ticks until the deadline. A member who has disconnected fails the start at
     * once.
     */
    private static void tryActivateParty(MinecraftServer server, PendingPartyStart pending, long now) {
        boolean allArrived = true;
        for (int index = 0; index < pending.playerIds.size(); index++) {
            UUID playerId = pending.playerIds.get(index);
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null) {
                throw new IllegalStateException("Party member " + playerId + " disconnected during dimension transfer");
            }
            if (player.m_284548_() != pending.encounter.level()
                    || !pending.encounter.arenaBounds().m_82390_(player.m_20182_())) {
                allArrived = false;
                Vec3 spawn = partySpawn(pending.encounter, index, pending.playerIds.size());
                bindParticipant(player, pending.encounter.id());
                transfer(player, pending.encounter.level(), spawn, 180.0F, 0.0F);
                LOGGER.warn("Retrying Ember Throne transfer for player {} in encounter {}",
                        player.m_36316_().getName(), pending.encounter.id());
            }
        }
        // If members are still missing once activationDeadline has passed, the exception leads to
        // failPendingStart.
        if (!allArrived) {
            if (now >= pending.activationDeadline) {
                throw new IllegalStateException("Party did not reach the shared arena before the transfer timeout");
            }
            pending.nextActionAt = now + PARTY_SETTLE_TICKS;
            return;
        }

        // A false result from spawnBoss is also treated as a failed start.
        if (!pending.encounter.spawnBoss()) {
            throw new IllegalStateException("Boss entity could not be spawned");
        }
        NewKingBossEntity boss = pending.encounter.boss();
        // Removing the pending entry is what lets tick start advancing this encounter.
        PENDING_PARTY_STARTS.remove(pending.encounter.id());
        EmberThroneRoomManager.onEncounterActivated(pending.encounter.id(), server);
        // Boss health is logged as -1 when no boss reference is available after spawning.
        LOGGER.info("Activated Ember Throne encounter {} in slot {} at {} for {} player(s) "
                        + "(bossHealth={}/{})",
                pending.encounter.id(), pending.encounter.slot(), pending.encounter.center(),
                pending.playerIds.size(), boss == null ? -1.0F : boss.m_21223_(),
                boss == null ? -1.0F : boss.m_21233_());
    }

    private static void failPendingStart(MinecraftServer server, PendingPartyStart pending,
            RuntimeException exception) {
        LOGGER.error("Rolling back Ember Throne encounter {} because staged party transfer failed",
                pending.encounter.id(), exception);
        // Resolves prepared ids back to online players. A player who was prepared but is now
        // offline is skipped, and their persisted return and team markers stay in place;
        // recoverPlayer's branch for a marker without an encounter can restore them later.
        List<ServerPlayer> preparedPlayers = pending.preparedPlayerIds.stream()
                .map(server.m_6846_()::m_11259_)
                .filter(Objects::nonNull)
                .toList();
        rollbackStart(pending.encounter, preparedPlayers);
        // Both the pending entry and the encounter are removed, so the id and the slot become free
        // for a new start.
        PENDING_PARTY_STARTS.remove(pending.encounter.id());
        ENCOUNTERS.remove(pending.encounter.id());
        EmberThroneRoomManager.onEncounterStartFailed(pending.encounter.id(), server);
    }

    private static Vec3 partySpawn(NewKingEncounter encounter, int index, int partySize) {
        // Spreads the party along the x axis, 2.5 blocks apart, centred on a point 28 blocks along
        // +z from the arena center. For three players the offsets are (0-1)*2.5 = -2.5, then 0,
        // then +2.5; for six they run from -6.25 to +6.25.
        Vec3 baseSpawn = Vec3.m_82539_(encounter.center().m_7918_(0, 0, 28));
        double lateral = (index - (partySize - 1) * 0.5D) * 2.5D;
        return baseSpawn.m_82520_(lateral, 0.0D, 0.0D);
    }

    /** Explicit abandonment permanently fails battle/revive and returns immediately. */
    public static void abandon(ServerPlayer player) {
        // Reads the map directly rather than calling resolveEncounter. A stale or missing mapping
        // therefore skips the encounter steps and still sends the player home.
        UUID encounterId = ENCOUNTER_BY_PLAYER.get(player.m_20148_());
        NewKingEncounter encounter = encounterId == null ? null : ENCOUNTERS.get(encounterId);
        // For an already defeated player only the home restore steps remain. Such a player is
        // neither unbound nor marked abandoned here.
        if (encounter != null && encounter.isDefeated(player.m_20148_())) {
            restoreCompanions(player);
            restoreCollisionTeam(player);
            restoreReturn(player);
            return;
        }
        if (encounter != null) {
            // Owned summons and attacks are removed while the encounter is still known, before the
            // player is unbound and marked abandoned.
            cleanupOwnedArenaEntities(encounter, player.m_20148_());
        }
        unbindParticipant(player);
        if (encounter != null) {
            encounter.markAbandoned(player.m_20148_());
        }
        restoreCompanions(player);
        restoreCollisionTeam(player);
        restoreReturn(player);
    }

    public static boolean canReturnToBattle(UUID playerId) {
        // False when the player has no mapped encounter.
        return encounterForPlayer(playerId).map(encounter -> encounter.canRejoin(playerId)).orElse(false);
    }

    /** Returns a party member who may rejoin to the same active encounter. */
    public static void returnToBattle(ServerPlayer player) {
        NewKingEncounter encounter = encounterForPlayer(player.m_20148_()).orElse(null);
        MinecraftServer server = player.m_20194_();
        // Returns silently when there is no encounter, no server or no right to rejoin, or when
        // the encounter is already won or resetting.
        if (encounter == null || server == null || !encounter.canRejoin(player.m_20148_())
                || encounter.phase() == NewKingEncounterPhase.VICTORY
                || encounter.phase() == NewKingEncounterPhase.RESETTING) {
            return;
        }
        ServerLevel arena = server.m_129880_(NewKingArena.DIMENSION);
        if (arena == null) {
            return;
        }
        // The player is marked reconnected and rebound before the teleport, and arrives at the
        // entry point the encounter keeps for them.
        encounter.markReconnected(player.m_20148_());
        bindParticipant(player, encounter.id());
        Vec3 spawn = encounter.entryPoint(player.m_20148_());
        transfer(player, arena, spawn, 180.0F, 0.0F);
        player.m_20256_(Vec3.f_82478_);
        if (encounter.isAwaitingRevive(player.m_20148_())) {
            // A player still waiting for revival watches as a spectator.
            player.m_21153_(player.m_21233_());
            player.m_143403_(GameType.SPECTATOR);
        }
    }

    /**
     * @return true once Ember Throne has assumed full death handling.
     */
    static boolean handleArenaDeath(ServerPlayer player) {
        NewKingEncounter encounter = encounterForPlayer(player.m_20148_()).orElse(null);
        // Returns false when the player has no encounter, which leaves normal death handling in
        // place.
        if (encounter == null) {
            return false;
        }
        // After victory a death is cancelled outright. The player is healed, stopped and given an
        // 80-tick effect at amplifier 4, and encounter state is left untouched.
        if (encounter.phase() == NewKingEncounterPhase.VICTORY) {
            player.m_21153_(player.m_21233_());
            player.m_20095_();
            player.f_19789_ = 0.0F;
            player.m_20256_(Vec3.f_82478_);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 80, 4, false, false, true));
            return true;
        }
        // queueRevive decides whether a revive is still available; when it is, the encounter takes
        // over this death.
        if (encounter.queueRevive(player)) {
            // Keep the existing arena/encounter bindings while the revive is pending.
            return true;
        }
        // No revive is left. The player is recorded as defeated, their owned arena entities and
        // companions are cleared and their team is restored, all before the player is healed,
        // reset and sent home.
        encounter.markDefeated(player.m_20148_());
        cleanupOwnedArenaEntities(encounter, player.m_20148_());
        clearAdmission(player);
        restoreCompanions(player);
        restoreCollisionTeam(player);
        player.m_8127_();
        player.m_21153_(player.m_21233_());
        player.m_21219_();
        player.m_20095_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        // A player switched to spectator while waiting is put back into survival, so they do not
        // arrive home spectating.
        if (player.f_8941_.m_9290_() == GameType.SPECTATOR) {
            player.m_143403_(GameType.SURVIVAL);
        }
        // Title timings are a fade-in of 5 ticks, a stay of 50 ticks and a fade-out of 10 ticks.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 50, 10));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("message.fantasyweapons.ember_throne.revive.exhausted")));
        player.m_5661_(Component.m_237115_("message.fantasyweapons.ember_throne.revive.exhausted.detail"), true);
        // restoreReturn comes last, so the teleport home happens only after all arena state for
        // the player has been cleared.
        restoreReturn(player);
        return true;
    }

    /** Brings a waiting participant back into the arena with full health and a short protection. */
    static void reviveParticipant(NewKingEncounter encounter, ServerPlayer player, GameType returnMode) {
        // Rebinds the player and marks them reconnected before teleporting them to their entry
        // point in the encounter's level.
        bindParticipant(player, encounter.id());
        encounter.markReconnected(player.m_20148_());
        transfer(player, encounter.level(), encounter.entryPoint(player.m_20148_()), 180.0F, 0.0F);
        // A remembered spectator mode is never restored; it becomes survival. Example: a
        // returnMode of CREATIVE stays CREATIVE, while SPECTATOR becomes SURVIVAL.
        GameType restoredMode = returnMode == GameType.SPECTATOR ? GameType.SURVIVAL : returnMode;
        player.m_143403_(restoredMode);
        // The stored revive mode is removed because it has just been applied here.
        clearReviveMode(player);
        player.m_8127_();
        player.m_21219_();
        player.m_21153_(player.m_21233_());
        // Food is set to 20 with saturation 5, then the player is stopped.
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(5.0F);
        player.m_20095_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        // Both protections last 60 ticks, which is three seconds at 20 ticks per second.
        player.f_19802_ = 60;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 4, false, false, true));
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(3, 28, 8));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("message.fantasyweapons.ember_throne.revive.ready")));
        // 48 particles at about chest height and a sound at the player's block mark the revival
        // for others in the arena.
        encounter.level().m_8767_(ParticleTypes.f_123767_, player.m_20185_(), player.m_20186_() + 1.0D,
                player.m_20189_(), 48, 0.8D, 1.1D, 0.8D, 0.12D);
        encounter.level().m_5594_(null, player.m_20183_(), SoundEvents.f_12376_, SoundSource.PLAYERS, 1.0F, 1.15F);
    }

    static void markDisconnected(ServerPlayer player) {
        NewKingEncounter encounter = encounterForPlayer(player.m_20148_()).orElse(null);
        // Only forwards the disconnect to the encounter. Bindings and persisted markers are
        // untouched, so the player can come back.
        if (encounter != null) {
            encounter.markDisconnected(player.m_20148_());
        }
    }

    static void markReconnected(ServerPlayer player) {
        NewKingEncounter encounter = encounterForPlayer(player.m_20148_()).orElse(null);
        if (encounter != null) {
            encounter.markReconnected(player.m_20148_());
        }
    }

    /**
     * Takes only an id, so the player may be offline. The encounter marks them abandoned and their
     * owned entities are removed, the mapping is dropped, and their companions are found by
     * searching the whole arena bounds rather than around the player.
     */
    static void expireDisconnected(UUID playerId) {
        UUID encounterId = ENCOUNTER_BY_PLAYER.get(playerId);
        NewKingEncounter encounter = encounterId == null ? null : ENCOUNTERS.get(encounterId);
        if (encounter != null) {
            encounter.markAbandoned(playerId);
            cleanupOwnedArenaEntities(encounter, playerId);
        }
        ENCOUNTER_BY_PLAYER.remove(playerId);
        if (encounter != null) {
            restoreCompanions(encounter, playerId);
        }
    }

    public static Optional<NewKingEncounter> encounter(UUID encounterId) {
        return Optional.ofNullable(ENCOUNTERS.get(encounterId));
    }

    public static Optional<NewKingEncounter> encounter(Entity entity) {
        // Boss-side entities carry their encounter id themselves; any other entity is looked up by
        // its own id in the player map.
        if (entity instanceof BossFactionEntity faction) {
            return encounter(faction.getEncounterId());
        }
        UUID id = ENCOUNTER_BY_PLAYER.get(entity.m_20148_());
        return id == null ? Optional.empty() : encounter(id);
    }

    public static Optional<UUID> encounterId(Entity entity) {
        if (entity instanceof BossFactionEntity faction) {
            return Optional.of(faction.getEncounterId());
        }
        return Optional.ofNullable(ENCOUNTER_BY_PLAYER.get(entity.m_20148_()));
    }

    public static Optional<NewKingEncounter> encounterForPlayer(UUID playerId) {
        UUID id = ENCOUNTER_BY_PLAYER.get(playerId);
        return id == null ? Optional.empty() : encounter(id);
    }

    public static Optional<UUID> activeEncounterId(UUID playerId) {
        // Unlike encounterForPlayer, this returns only the id, and only while that id still has a
        // live encounter.
        UUID id = ENCOUNTER_BY_PLAYER.get(playerId);
        return id != null && ENCOUNTERS.containsKey(id) ? Optional.of(id) : Optional.empty();
    }

    public static Optional<Vec3> arenaCenterForPlayer(UUID playerId) {
        return encounterForPlayer(playerId).map(encounter -> Vec3.m_82512_(encounter.center()));
    }

    /**
     * Returns the first encounter in map iteration order that is in the same level and whose arena
     * bounds contain the point built from the position.
     */
    static Optional<NewKingEncounter> encounterAt(ServerLevel level, BlockPos position) {
        Vec3 center = Vec3.m_82512_(position);
        return ENCOUNTERS.values().stream()
                .filter(encounter -> encounter.level() == level)
                .filter(encounter -> encounter.arenaBounds().m_82390_(center))
                .findFirst();
    }

    /**
     * True only while transfer() is running for that entity.
     */
    public static boolean isAuthorizedTransfer(UUID entityId) {
        return AUTHORIZED_TRANSFERS.contains(entityId);
    }

    /** Advances encounters, finishes them and removes players without a valid admission from the arena. */
    static void tick(MinecraftServer server) {
        // Staged starts run first, so a party activated this tick is already out of
        // PENDING_PARTY_STARTS when encounters are ticked below.
        tickPendingPartyStarts(server);
        ServerLevel arena = server.m_129880_(NewKingArena.DIMENSION);
        if (arena != null) {
            // Iterates a copy, because restoreReturn moves players out of the arena's player list.
            for (ServerPlayer player : List.copyOf(arena.m_6907_())) {
                // Epilogue visitors are exempt, and their count is reset.
                if (EmberThroneEpilogueManager.isVisiting(player.m_20148_())) {
                    UNAUTHORIZED_ARENA_TICKS.remove(player.m_20148_());
                    continue;
                }
                NewKingEncounter encounter = resolveEncounter(player).orElse(null);
                // A player who may rejoin is rebound on every tick, which also resets their count.
                if (encounter != null && encounter.canRejoin(player.m_20148_())) {
                    bindParticipant(player, encounter.id());
                    continue;
                }
                // The count grows by one per tick spent here without admission. Only binding,
                // clearing admission or the visitor exemption reset it, so the player is expelled
                // once the count reaches 60.
                int invalidTicks = UNAUTHORIZED_ARENA_TICKS.merge(player.m_20148_(), 1, Integer::sum);
                if (invalidTicks < ARENA_ADMISSION_GRACE_TICKS) {
                    continue;
                }
                LOGGER.warn("Removing player {} from Ember Throne arena after {} ticks without a valid encounter admission",
                        player.m_36316_().getName(), invalidTicks);
                // Expulsion uses the same restore sequence as finishing an encounter.
                clearAdmission(player);
                restoreCompanions(player);
                restoreCollisionTeam(player);
                restoreReturn(player);
            }
        }
        List<UUID> finished = new ArrayList<>();
        // Encounters that are still staging are skipped. A false result from encounter.tick marks
        // an encounter as finished; finished ids are collected first so the map is not changed
        // while it is being iterated.
        for (Map.Entry<UUID, NewKingEncounter> entry : List.copyOf(ENCOUNTERS.entrySet())) {
            if (PENDING_PARTY_STARTS.containsKey(entry.getKey())) {
                continue;
            }
            NewKingEncounter encounter = entry.getValue();
            if (!encounter.tick()) {
                finished.add(entry.getKey());
            }
        }
        for (UUID encounterId : finished) {
            NewKingEncounter encounter = ENCOUNTERS.get(encounterId);
            if (encounter == null) {
                continue;
            }
            LOGGER.info("Finishing Ember Throne encounter {} in phase {} (victory={}, activePlayers={}, bossPresent={})",
                    encounter.id(), encounter.phase(), encounter.wasVictorious(),
                    encounter.activePlayers().size(), encounter.boss() != null);
            // The room manager is told the outcome and the level's game time before any
            // participant is released.
            EmberThroneRoomManager.onEncounterFinished(encounter.id(), encounter.wasVictorious(),
                    encounter.level().m_46467_(), server);
            // Team entities and transient attacks are removed before players and companions are
            // sent home. That cleanup skips companions marked for return.
            cleanupEncounterTeamEntities(encounter);
            // Every participant is unmapped, whether online or not. Only online participants are
            // restored now; offline ones keep their persisted markers.
            for (UUID participant : encounter.participantIds()) {
                ENCOUNTER_BY_PLAYER.remove(participant);
                UNAUTHORIZED_ARENA_TICKS.remove(participant);
                ServerPlayer player = server.m_6846_().m_11259_(participant);
                if (player != null) {
                    clearAdmission(player);
                    restoreCompanions(player);
                    restoreCollisionTeam(player);
                    restoreReturn(player);
                }
            }
            // Companions still in the arena, whatever their owner, are sent home before disposal.
            restoreEncounterCompanions(encounter);
            encounter.dispose();
            ENCOUNTERS.remove(encounterId);
        }
    }

    /** Releases all active encounters without leaving participants in the arena. */
    static void stopAll(MinecraftServer server) {
        // Works on a copy and clears every map and set at the end. This includes staged starts:
        // their encounters are also in ENCOUNTERS, so this loop releases them too.
        for (NewKingEncounter encounter : List.copyOf(ENCOUNTERS.values())) {
            cleanupEncounterTeamEntities(encounter);
            encounter.participantIds().forEach(ENCOUNTER_BY_PLAYER::remove);
            for (UUID participant : encounter.participantIds()) {
                ServerPlayer player = server.m_6846_().m_11259_(participant);
                if (player != null) {
                    clearAdmission(player);
                    restoreCompanions(player);
                    restoreCollisionTeam(player);
                    restoreReturn(player);
                }
            }
            restoreEncounterCompanions(encounter);
            encounter.dispose();
        }
        ENCOUNTERS.clear();
        ENCOUNTER_BY_PLAYER.clear();
        UNAUTHORIZED_ARENA_TICKS.clear();
        PENDING_PARTY_STARTS.clear();
        AUTHORIZED_TRANSFERS.clear();
        EmberThroneEpilogueManager.stopAll(server);
        EmberThroneRoomManager.stopAll();
    }

    /**
     * Puts a player back into their encounter state, or returns them home when no encounter
     * remains for them.
     *
     * <p>The persistent return marker is used here, because the in-memory
     * {@link #AUTHORIZED_TRANSFERS} set does not survive a restart.
     */
    static void recoverPlayer(ServerPlayer player) {
        // There are four outcomes. A player awaiting revive stays bound as a spectator in the
        // arena, and a defeated player goes home. With no encounter but a return marker, the
        // player gets the full restore; with no encounter and no marker, only revive mode,
        // admission and team are reset. A player in a live encounter who is neither waiting nor
        // defeated is left as they are.
        NewKingEncounter encounter = resolveEncounter(player).orElse(null);
        if (encounter != null && encounter.isAwaitingRevive(player.m_20148_())) {
            bindParticipant(player, encounter.id());
            // Teleports only when the player is outside the arena level or its bounds, so a player
            // already in place is not moved.
            if (player.m_284548_() != encounter.level() || !encounter.arenaBounds().m_82390_(player.m_20182_())) {
                transfer(player, encounter.level(), encounter.entryPoint(player.m_20148_()), 180.0F, 0.0F);
            }
            player.m_21153_(player.m_21233_());
            player.m_20256_(Vec3.f_82478_);
            player.m_143403_(GameType.SPECTATOR);
            return;
        }
        if (encounter != null && encounter.isDefeated(player.m_20148_())) {
            clearAdmission(player);
            restoreReturn(player);
            return;
        }
        if (encounter == null && persistent(player).m_128471_(RETURN_PRESENT)) {
            clearAdmission(player);
            restoreCompanions(player);
            restoreCollisionTeam(player);
            restoreReturn(player);
        } else if (encounter == null) {
            restoreReviveMode(player);
            clearAdmission(player);
            restoreCollisionTeam(player);
        }
    }

    /**
     * Keeps the in-memory map and the persisted ACTIVE_ENCOUNTER tag in step, so the binding can
     * be recovered after a restart. It also resets the unauthorized-tick count.
     */
    private static void bindParticipant(ServerPlayer player, UUID encounterId) {
        ENCOUNTER_BY_PLAYER.put(player.m_20148_(), encounterId);
        persistent(player).m_128362_(ACTIVE_ENCOUNTER, encounterId);
        UNAUTHORIZED_ARENA_TICKS.remove(player.m_20148_());
    }

    /**
     * Removes both the in-memory mapping and the persisted admission.
     */
    private static void unbindParticipant(ServerPlayer player) {
        ENCOUNTER_BY_PLAYER.remove(player.m_20148_());
        clearAdmission(player);
    }

    /**
     * Clears the persisted admission and the count, but leaves the in-memory mapping.
     */
    private static void clearAdmission(ServerPlayer player) {
        persistent(player).m_128473_(ACTIVE_ENCOUNTER);
        UNAUTHORIZED_ARENA_TICKS.remove(player.m_20148_());
    }

    /**
     * Tries three sources in order. First the in-memory mapping, if that encounter still lists the
     * player; then the persisted ACTIVE_ENCOUNTER tag, if that encounter allows rejoining; then
     * the player's room from the room manager. A stale mapping or tag is removed on the way, and a
     * hit from the tag or the room is written back to the map, so the next lookup takes the first
     * path.
     */
    private static Optional<NewKingEncounter> resolveEncounter(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        UUID mappedId = ENCOUNTER_BY_PLAYER.get(playerId);
        NewKingEncounter mapped = mappedId == null ? null : ENCOUNTERS.get(mappedId);
        if (mapped != null && mapped.containsParticipant(playerId)) {
            return Optional.of(mapped);
        }
        if (mappedId != null) {
            ENCOUNTER_BY_PLAYER.remove(playerId);
        }
        CompoundTag data = persistent(player);
        if (data.m_128403_(ACTIVE_ENCOUNTER)) {
            UUID persistedId = data.m_128342_(ACTIVE_ENCOUNTER);
            NewKingEncounter persisted = ENCOUNTERS.get(persistedId);
            if (persisted != null && persisted.canRejoin(playerId)) {
                ENCOUNTER_BY_PLAYER.put(playerId, persistedId);
                return Optional.of(persisted);
            }
            data.m_128473_(ACTIVE_ENCOUNTER);
        }
        UUID roomId = EmberThroneRoomManager.roomIdForPlayer(playerId).orElse(null);
        NewKingEncounter roomEncounter = roomId == null ? null : ENCOUNTERS.get(roomId);
        if (roomEncounter != null && roomEncounter.canRejoin(playerId)) {
            bindParticipant(player, roomId);
            return Optional.of(roomEncounter);
        }
        return Optional.empty();
    }

    /**
     * Example: with slots 0, 1 and 3 in use the loop returns 2; with none in use it returns 0.
     */
    private static int firstFreeSlot() {
        Set<Integer> used = new HashSet<>();
        ENCOUNTERS.values().forEach(encounter -> used.add(encounter.slot()));
        int slot = 0;
        while (used.contains(slot)) {
            slot++;
        }
        return slot;
    }

    public static Optional<String> collisionTeamNameForOwner(UUID ownerId) {
        // Depends only on the player mapping, not on whether the encounter is still live.
        UUID encounterId = ENCOUNTER_BY_PLAYER.get(ownerId);
        return encounterId == null ? Optional.empty() : Optional.of(collisionTeamName(encounterId));
    }

    private static void joinCollisionTeam(ServerPlayer player, UUID encounterId) {
        ServerScoreboard scoreboard = player.m_20194_().m_129896_();
        // The player's team from before the first join is recorded only once, guarded by
        // COLLISION_TEAM_PRESENT, so a later join cannot overwrite it with an encounter team. It
        // is written as an empty string when the player had no team, and restoreCollisionTeam then
        // skips the rejoin.
        PlayerTeam original = scoreboard.m_83500_(player.m_6302_());
        CompoundTag data = persistent(player);
        if (!data.m_128471_(COLLISION_TEAM_PRESENT)) {
            data.m_128379_(COLLISION_TEAM_PRESENT, true);
            data.m_128359_(COLLISION_TEAM_ORIGINAL, original == null ? "" : original.m_5758_());
        }
        // One team is shared per encounter and created on first use. Its collision rule is set to
        // never, so members of the team do not push each other.
        String teamName = collisionTeamName(encounterId);
        PlayerTeam team = scoreboard.m_83489_(teamName);
        if (team == null) {
            team = scoreboard.m_83492_(teamName);
        }
        team.m_83344_(Team.CollisionRule.NEVER);
        team.m_83355_(false);
        scoreboard.m_6546_(player.m_6302_(), team);
    }

    /**
     * Does nothing unless a join recorded the original team. The player leaves any current team
     * whose name starts with fw, and that team is deleted once empty. The recorded team is then
     * rejoined if it still exists, and the markers are cleared either way.
     */
    private static void restoreCollisionTeam(ServerPlayer player) {
        CompoundTag data = persistent(player);
        if (!data.m_128471_(COLLISION_TEAM_PRESENT)) {
            return;
        }
        String originalName = data.m_128461_(COLLISION_TEAM_ORIGINAL);
        ServerScoreboard scoreboard = player.m_20194_().m_129896_();
        PlayerTeam current = scoreboard.m_83500_(player.m_6302_());
        if (current != null && current.m_5758_().startsWith("fw")) {
            scoreboard.m_6519_(player.m_6302_(), current);
            if (current.m_6809_().isEmpty()) {
                scoreboard.m_83475_(current);
            }
        }
        if (!originalName.isEmpty()) {
            PlayerTeam original = scoreboard.m_83489_(originalName);
            if (original != null) {
                scoreboard.m_6546_(player.m_6302_(), original);
            }
        }
        data.m_128473_(COLLISION_TEAM_PRESENT);
        data.m_128473_(COLLISION_TEAM_ORIGINAL);
    }

    private static String collisionTeamName(UUID encounterId) {
        // Keeps the id's hex digits without hyphens, cuts them to the first 14 and prefixes fw,
        // giving a 16-character name.
        return "fw" + encounterId.toString().replace("-", "").substring(0, 14);
    }

    private static void rememberReturn(ServerPlayer player) {
        // Written once per stay: an existing marker is kept, so a second call cannot replace home
        // with an arena position. It records the dimension id, position, rotation and three
        // experience values.
        CompoundTag data = persistent(player);
        if (data.m_128471_(RETURN_PRESENT)) {
            return;
        }
        data.m_128379_(RETURN_PRESENT, true);
        data.m_128359_(RETURN_DIMENSION, player.m_9236_().m_46472_().m_135782_().toString());
        data.m_128347_(RETURN_X, player.m_20185_());
        data.m_128347_(RETURN_Y, player.m_20186_());
        data.m_128347_(RETURN_Z, player.m_20189_());
        data.m_128350_(RETURN_YAW, player.m_146908_());
        data.m_128350_(RETURN_PITCH, player.m_146909_());
        data.m_128350_(RETURN_XP_PROGRESS, player.f_36080_);
        data.m_128405_(RETURN_XP_TOTAL, player.f_36079_);
        data.m_128405_(RETURN_XP_LEVEL, player.f_36078_);
    }

    private static void restoreReturn(ServerPlayer player) {
        // The revive mode is reapplied first. Without a return marker the player is only resynced.
        // With one, mod combat runtime is cleared and the player is sent to the saved dimension
        // and position. If that dimension is missing or is the arena itself, an error is logged
        // and the marker is kept.
        restoreReviveMode(player);
        CompoundTag data = persistent(player);
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        if (!data.m_128471_(RETURN_PRESENT)) {
            syncPlayerAfterTransfer(player);
            return;
        }
        clearParticipantCombatRuntime(player);
        ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_(RETURN_DIMENSION));
        ServerLevel destination = id == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        if (destination == null || destination.m_46472_().equals(NewKingArena.DIMENSION)) {
            LOGGER.error("Cannot restore {} from Ember Throne: invalid return dimension {}",
                    player.m_36316_().getName(), data.m_128461_(RETURN_DIMENSION));
            return;
        }
        double x = data.m_128459_(RETURN_X);
        double y = data.m_128459_(RETURN_Y);
        double z = data.m_128459_(RETURN_Z);
        float yaw = data.m_128457_(RETURN_YAW);
        float pitch = data.m_128457_(RETURN_PITCH);
        // The experience snapshot is applied only when all three keys exist and the player now has
        // less total experience than was saved. With a saved total of 100, a current 60 restores
        // the saved values, while a current 150 keeps the experience earned in the arena.
        boolean hasXpSnapshot = data.m_128441_(RETURN_XP_PROGRESS)
                && data.m_128441_(RETURN_XP_TOTAL) && data.m_128441_(RETURN_XP_LEVEL);
        float xpProgress = data.m_128457_(RETURN_XP_PROGRESS);
        int totalXp = data.m_128451_(RETURN_XP_TOTAL);
        int xpLevel = data.m_128451_(RETURN_XP_LEVEL);
        // The chunk at the return block is requested before teleporting.
        destination.m_46865_(BlockPos.m_274561_(x, y, z));
        transfer(player, destination, new Vec3(x, y, z), yaw, pitch);
        if (hasXpSnapshot && player.f_36079_ < totalXp) {
            player.f_36080_ = xpProgress;
            player.f_36079_ = totalXp;
            player.f_36078_ = xpLevel;
        }
        // The marker group is cleared only after the teleport and the resync.
        syncPlayerAfterTransfer(player);
        clearReturn(data);
    }

    /**
     * Clears the runtime state of mod combat abilities before a player leaves the arena.
     */
    private static void clearParticipantCombatRuntime(ServerPlayer player) {
        GoldenRushServerHandler.setHymning(player, false);
        GoldenRushDashHandler.clearRuntimeData(player.m_20148_());
        OchokochiHandler.clearEncounterRuntime(player);
    }

    private static void syncPlayerAfterTransfer(ServerPlayer player) {
        // Sends the player's current experience values to the client, then makes two further
        // refresh calls.
        player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(
                player.f_36080_, player.f_36079_, player.f_36078_));
        player.m_6885_();
        player.f_36095_.m_38946_();
    }

    static void rememberReviveMode(ServerPlayer player, GameType gameType) {
        // Stores the mode as its numeric id under a presence flag; restoreReviveMode turns the id
        // back into a mode.
        CompoundTag data = persistent(player);
        data.m_128379_(REVIVE_MODE_PRESENT, true);
        data.m_128405_(REVIVE_RETURN_MODE, gameType.m_46392_());
    }

    private static void restoreReviveMode(ServerPlayer player) {
        // Applies the stored mode only if the player is currently spectating, and treats an
        // unknown id or spectator as survival. The stored mode is cleared whether or not it was
        // applied.
        CompoundTag data = persistent(player);
        if (!data.m_128471_(REVIVE_MODE_PRESENT)) {
            return;
        }
        GameType mode = GameType.m_46393_(data.m_128451_(REVIVE_RETURN_MODE));
        if (mode == null || mode == GameType.SPECTATOR) {
            mode = GameType.SURVIVAL;
        }
        if (player.f_8941_.m_9290_() == GameType.SPECTATOR) {
            player.m_143403_(mode);
        }
        clearReviveMode(player);
    }

    private static void clearReviveMode(ServerPlayer player) {
        CompoundTag data = persistent(player);
        data.m_128473_(REVIVE_MODE_PRESENT);
        data.m_128473_(REVIVE_RETURN_MODE);
    }

    private static void transfer(ServerPlayer player, ServerLevel destination, Vec3 position, float yaw, float pitch) {
        // Marks the player as authorized for exactly the duration of the teleport. The finally
        // block removes the mark even when the teleport throws, so isAuthorizedTransfer does not
        // stay true afterwards.
        AUTHORIZED_TRANSFERS.add(player.m_20148_());
        try {
            player.m_8999_(destination, position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
        } finally {
            AUTHORIZED_TRANSFERS.remove(player.m_20148_());
        }
    }

    private static List<LivingEntity> findOwnedCompanions(ServerPlayer player, ServerLevel origin) {
        // Searches 32 blocks horizontally and 16 vertically around the player's box for living,
        // non-boss entities that the combat rules assign to this player. Any iron golem that
        // passes its own flag check is also included, whatever its owner.
        AABB area = player.m_20191_().m_82377_(32.0D, 16.0D, 32.0D);
        return origin.m_6443_(LivingEntity.class, area, entity -> entity != player && entity.m_6084_()
                && !(entity instanceof BossFactionEntity)
                && (NewKingCombatRules.ownerId(entity).filter(player.m_20148_()::equals).isPresent()
                || (entity instanceof IronGolem golem && golem.m_28876_())));
    }

    private static void transferCompanions(ServerPlayer owner, ServerLevel origin, ServerLevel arena,
            Vec3 spawn, List<LivingEntity> companions) {
        // Each companion is tagged with its owner, origin dimension and position before it moves,
        // so it can be sent back later. If the move does not yield a living entity, the tags are
        // removed again.
        int index = 0;
        for (LivingEntity companion : companions) {
            CompoundTag data = companion.getPersistentData();
            data.m_128379_(COMPANION_RETURN_PRESENT, true);
            data.m_128362_(COMPANION_OWNER, owner.m_20148_());
            data.m_128359_(COMPANION_RETURN_DIMENSION, origin.m_46472_().m_135782_().toString());
            data.m_128347_(COMPANION_RETURN_X, companion.m_20185_());
            data.m_128347_(COMPANION_RETURN_Y, companion.m_20186_());
            data.m_128347_(COMPANION_RETURN_Z, companion.m_20189_());
            Entity moved = companion.m_5489_(arena);
            if (moved instanceof LivingEntity living) {
                // Placed companions sit on a ring around the spawn, at radius 3 to 5 by index
                // modulo 3. Example with four: angles of 0, 90, 180 and 270 degrees at radii 3, 4,
                // 5 and 3. The index advances only for a companion that was placed.
                double angle = Math.PI * 2.0D * index / Math.max(1, companions.size());
                double radius = 3.0D + (index % 3);
                living.m_6021_(spawn.f_82479_ + Math.cos(angle) * radius, spawn.f_82480_,
                        spawn.f_82481_ + Math.sin(angle) * radius);
                living.m_20256_(Vec3.f_82478_);
                index++;
            } else {
                clearCompanionReturn(data);
            }
        }
    }

    private static void restoreCompanions(ServerPlayer owner) {
        // Cancels the owner's pending meteor and cavalry abilities. It then finds this owner's
        // tagged companions in the arena within 224 blocks horizontally and 256 vertically of the
        // owner's block, and sends each one home.
        MeteorFallHandler.cancelOwnedBy(owner.m_20148_());
        IronCavalryHandler.cancelOwnedBy(owner.m_20148_());
        MinecraftServer server = owner.m_20194_();
        if (server == null) {
            return;
        }
        ServerLevel arena = server.m_129880_(NewKingArena.DIMENSION);
        if (arena == null) {
            return;
        }
        AABB search = new AABB(owner.m_20183_()).m_82377_(224.0D, 256.0D, 224.0D);
        List<LivingEntity> companions = arena.m_6443_(LivingEntity.class, search,
                entity -> hasCompanionOwner(entity, owner.m_20148_()));
        companions.forEach(entity -> restoreCompanion(server, entity));
    }

    private static void restoreCompanions(NewKingEncounter encounter, UUID ownerId) {
        // Variant for an owner who may be offline: the same cancellations, but the search covers
        // the encounter's arena bounds.
        MeteorFallHandler.cancelOwnedBy(ownerId);
        IronCavalryHandler.cancelOwnedBy(ownerId);
        List<LivingEntity> companions = encounter.level().m_6443_(LivingEntity.class, encounter.arenaBounds(),
                entity -> hasCompanionOwner(entity, ownerId));
        companions.forEach(entity -> restoreCompanion(encounter.level().m_7654_(), entity));
    }

    private static void restoreEncounterCompanions(NewKingEncounter encounter) {
        // Sends home every tagged companion inside the arena bounds, whatever its owner.
        MinecraftServer server = encounter.level().m_7654_();
        List<LivingEntity> companions = encounter.level().m_6443_(LivingEntity.class,
                encounter.arenaBounds(), entity -> entity.getPersistentData().m_128471_(COMPANION_RETURN_PRESENT));
        companions.forEach(entity -> restoreCompanion(server, entity));
    }

    private static boolean hasCompanionOwner(LivingEntity entity, UUID ownerId) {
        CompoundTag data = entity.getPersistentData();
        // True only for entities that carry the return flag and an owner id equal to ownerId.
        return data.m_128471_(COMPANION_RETURN_PRESENT) && data.m_128403_(COMPANION_OWNER)
                && data.m_128342_(COMPANION_OWNER).equals(ownerId);
    }

    private static void restoreCompanion(MinecraftServer server, LivingEntity companion) {
        // Untagged entities are ignored. A missing return dimension, or one that is the arena,
        // falls back to the server's main level at the saved coordinates. The tags are cleared on
        // the entity that the move returns; if no living entity results, the tags stay.
        CompoundTag data = companion.getPersistentData();
        if (!data.m_128471_(COMPANION_RETURN_PRESENT)) {
            return;
        }
        ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_(COMPANION_RETURN_DIMENSION));
        ServerLevel destination = id == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        if (destination == null || destination.m_46472_().equals(NewKingArena.DIMENSION)) {
            destination = server.m_129783_();
        }
        double x = data.m_128459_(COMPANION_RETURN_X);
        double y = data.m_128459_(COMPANION_RETURN_Y);
        double z = data.m_128459_(COMPANION_RETURN_Z);
        Entity moved = companion.m_5489_(destination);
        if (moved instanceof LivingEntity living) {
            living.m_6021_(x, y, z);
            living.m_20256_(Vec3.f_82478_);
            clearCompanionReturn(living.getPersistentData());
        }
    }

    private static void clearCompanionReturn(CompoundTag data) {
        data.m_128473_(COMPANION_RETURN_PRESENT);
        data.m_128473_(COMPANION_OWNER);
        data.m_128473_(COMPANION_RETURN_DIMENSION);
        data.m_128473_(COMPANION_RETURN_X);
        data.m_128473_(COMPANION_RETURN_Y);
        data.m_128473_(COMPANION_RETURN_Z);
    }

    private static void cleanupOwnedArenaEntities(NewKingEncounter encounter, UUID ownerId) {
        // After cancelling the owner's pending abilities, removes every non-player, non-boss,
        // untagged entity in the arena whose source chain leads to ownerId. Companions tagged for
        // return are kept.
        MeteorFallHandler.cancelOwnedBy(ownerId);
        IronCavalryHandler.cancelOwnedBy(ownerId);
        for (Entity entity : encounter.level().m_6249_((Entity) null, encounter.arenaBounds(),
                candidate -> !(candidate instanceof Player) && !(candidate instanceof BossFactionEntity)
                        && !candidate.getPersistentData().m_128471_(COMPANION_RETURN_PRESENT)
                        && sourcePlayerId(candidate, new HashSet<>()).filter(ownerId::equals).isPresent())) {
            entity.m_146870_();
        }
    }

    /**
     * Removes transient attacks and entities of the encounter's team from the arena. Companions
     * marked for return are skipped so they can be sent home afterwards.
     */
    private static void cleanupEncounterTeamEntities(NewKingEncounter encounter) {
        for (Entity entity : encounter.level().m_6249_((Entity) null, encounter.arenaBounds(),
                candidate -> !(candidate instanceof Player)
                        && !(candidate instanceof BossFactionEntity)
                        && !candidate.getPersistentData().m_128471_(COMPANION_RETURN_PRESENT)
                        && (isTransientAttackEntity(candidate)
                        || EmberThroneTeamRules.teamId(candidate).filter(encounter.id()::equals).isPresent()))) {
            entity.m_146870_();
        }
    }

    private static boolean isTransientAttackEntity(Entity entity) {
        // Projectiles, effect clouds, primed TNT and lightning count as transient attacks.
        return entity instanceof Projectile || entity instanceof AreaEffectCloud
                || entity instanceof PrimedTnt || entity instanceof LightningBolt;
    }

    private static Optional<UUID> sourcePlayerId(Entity entity, Set<UUID> visited) {
        // Follows owner links until it reaches a server player or an owned living entity. Each
        // step adds the entity's id to visited, so a chain that loops ends with empty instead of
        // recursing forever, and null also ends with empty. Example: an arrow owned by a
        // companion, which is itself owned by a player, resolves to that player's id in two steps.
        if (entity == null || !visited.add(entity.m_20148_())) {
            return Optional.empty();
        }
        if (entity instanceof ServerPlayer player) {
            return Optional.of(player.m_20148_());
        }
        if (entity instanceof LivingEntity living) {
            Optional<UUID> owner = NewKingCombatRules.ownerId(living);
            if (owner.isPresent()) {
                return owner;
            }
        }
        Entity source = null;
        if (entity instanceof Projectile projectile) {
            source = projectile.m_19749_();
        } else if (entity instanceof AreaEffectCloud cloud) {
            source = cloud.m_19749_();
        } else if (entity instanceof PrimedTnt tnt) {
            source = tnt.m_19749_();
        } else if (entity instanceof LightningBolt lightning) {
            source = lightning.m_147158_();
        }
        return sourcePlayerId(source, visited);
    }

    private static CompoundTag persistent(ServerPlayer player) {
        // Player markers live in a nested compound under PlayerPersisted in the player's
        // persistent data, created on first access. Type 10 is the NBT compound type, so a value
        // of another type stored under that key is replaced.
        CompoundTag forgeData = player.getPersistentData();
        if (!forgeData.m_128425_("PlayerPersisted", 10)) {
            forgeData.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return forgeData.m_128469_("PlayerPersisted");
    }

    private static void clearReturn(CompoundTag data) {
        // Removes the presence flag and all nine values together.
        data.m_128473_(RETURN_PRESENT);
        data.m_128473_(RETURN_DIMENSION);
        data.m_128473_(RETURN_X);
        data.m_128473_(RETURN_Y);
        data.m_128473_(RETURN_Z);
        data.m_128473_(RETURN_YAW);
        data.m_128473_(RETURN_PITCH);
        data.m_128473_(RETURN_XP_PROGRESS);
        data.m_128473_(RETURN_XP_TOTAL);
        data.m_128473_(RETURN_XP_LEVEL);
    }

    /**
     * Mutable progress of one staged start, changed only by the tick-driven staging methods.
     */
    private static final class PendingPartyStart {
        private final NewKingEncounter encounter;
        private final List<UUID> playerIds;
        /**
         * Ids whose return, binding and team have already been written; rollback uses this set to
         * decide whom to undo.
         */
        private final Set<UUID> preparedPlayerIds = new HashSet<>();
        private int nextPlayerIndex;
        private long nextActionAt;
        /**
         * Stays at Long.MAX_VALUE until the last member is transferred, so no timeout can fire
         * earlier.
         */
        private long activationDeadline = Long.MAX_VALUE;

        private PendingPartyStart(NewKingEncounter encounter, List<UUID> playerIds, long nextActionAt) {
            this.encounter = encounter;
            // The id list is copied, so later changes to the caller's list cannot shift member
            // indexes.
            this.playerIds = List.copyOf(playerIds);
            this.nextActionAt = nextActionAt;
        }
    }
}
