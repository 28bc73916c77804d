/*
 * Runs one New King boss arena from setup to teardown, holding the participant sets, the ids of
 * spawned units, the timers and the reward flags for that run. Each call to tick advances the
 * phase machine from INTRO through THREE_ARMIES and THRONE_UNSTEADY, then LONE_KING_TRANSITION and
 * LONE_KING, and ends in VICTORY or RESETTING; tick returns false once the encounter should end.
 * Outside hooks such as onBossKilled, onChampionDeath, queueRevive and the mark methods change the
 * same shared sets that tick, target selection and reward issuing read. Entity lookups for
 * legions, expedition units and targets are cached once per game tick, and any spawn or death
 * resets the cache stamp to Long.MIN_VALUE. prepareArena clears leftover units before spawnBoss
 * places the boss, and dispose removes everything that carries this encounter's id.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.Divine.Azure.AzureCommandChestplate;
import com.example.mymod.Divine.DivineBoots.DivineBoots;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.Divine.WhiteAsh.WhiteAsh;
import com.example.mymod.Divine.watcherhelmet.WatcherHelmet;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.event.WorldMaliceHandler;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.networking.ExpeditionDialoguePacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.title.PlayerTitleService;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Owns all mutable runtime references for one New King arena. */
final class NewKingEncounter {
    /**
     * Intro length in ticks for the normal opening; the telescope opening runs to 210 so its two
     * extra royal lines fit.
     */
    private static final int INTRO_END_TICK = 140;
    private static final int TELESCOPE_INTRO_END_TICK = 210;
    /**
     * The lone-king transition lasts 110 ticks without surviving soldiers and 190 when soldiers
     * remain to be absorbed.
     */
    private static final int LONE_KING_TRANSITION_TICKS = 110;
    private static final int LONE_KING_TRIBUTE_TRANSITION_TICKS = 190;
    private static final int VICTORY_TICKS = 120;
    /**
     * Size of the revive pool shared by all participants, not a per-player allowance.
     */
    static final int MAX_SHARED_REVIVES = 7;
    private static final int REVIVE_DELAY_TICKS = 5 * 20;
    private static final int EXPEDITION_FIRST_WAVE_TICKS = 30 * 20;
    private static final int EXPEDITION_PRELUDE_TICKS = 6 * 20;
    private static final int EXPEDITION_MARCH_TICKS = 3 * 20;
    private static final int EXPEDITION_INTERVAL_TICKS = 30 * 20;
    /**
     * Faction kills needed to call an extra expedition squad; the progress counter is capped at
     * this value.
     */
    private static final int EXPEDITION_KILL_THRESHOLD = 25;
    /**
     * No new squad spawns while this many expedition units are alive; a squad of 10 may push the
     * total past it.
     */
    private static final int EXPEDITION_SOFT_CAP = 30;
    private static final int EXPEDITION_SQUAD_SIZE = 10;
    private static final int BOSS_REINFORCEMENT_SIZE = 6;

    private final UUID id;
    private final int slot;
    private final BlockPos center;
    private final ServerLevel level;
    /**
     * Every player who ever joined; the sets below mark subsets of it and never remove members
     * from it.
     */
    private final Set<UUID> participants = new HashSet<>();
    private final Set<UUID> defeatedParticipants = new HashSet<>();
    private final Set<UUID> disconnectedParticipants = new HashSet<>();
    private final Set<UUID> abandonedParticipants = new HashSet<>();
    /**
     * Holds players who fell or used a revive, so reward memory and solo tracking treat a revived
     * player as having died.
     */
    private final Set<UUID> deathsThisRun = new HashSet<>();
    private final Set<UUID> contributors = new HashSet<>();
    private final Set<UUID> victoryRecipients = new HashSet<>();
    /**
     * Champion kinds each participant personally killed; the boss killer needs all kinds for the
     * generals advancement.
     */
    private final Map<UUID, Set<OldKingdomLegionKind>> championKills = new HashMap<>();
    private final Set<UUID> soloRegaliaEligible = new HashSet<>();
    private final Set<UUID> throneAboveThroneEligible = new HashSet<>();
    /**
     * Live champion ids per kind; a kind leaves the map when its champion dies or can no longer be
     * resolved.
     */
    private final EnumMap<OldKingdomLegionKind, UUID> champions = new EnumMap<>(OldKingdomLegionKind.class);
    private final EnumMap<OldKingdomLegionKind, Set<UUID>> soldiers = new EnumMap<>(OldKingdomLegionKind.class);
    /**
     * Gate flags start true and close for good when that kind's champion is lost.
     */
    private final EnumMap<OldKingdomLegionKind, Boolean> gates = new EnumMap<>(OldKingdomLegionKind.class);
    private final List<PendingWave> pendingWaves = new ArrayList<>();
    private final List<PendingRoyalLine> pendingRoyalLines = new ArrayList<>();
    // Exact player blocks only. Terrain is intentionally left untouched.
    private final Set<BlockPos> playerPlacedBlocks = new HashSet<>();
    /**
     * Ids of expedition units spawned by this encounter; pruned each tick of dead or missing
     * units.
     */
    private final Set<UUID> expeditionUnits = new HashSet<>();
    /**
     * Where each player entered, used as the return point; see entryPoint for the fallback.
     */
    private final Map<UUID, Vec3> entryPoints = new HashMap<>();
    private final Map<UUID, PendingRevive> pendingRevives = new HashMap<>();
    private final List<OldKingdomLegionKind> championDeathOrder = new ArrayList<>();
    private UUID bossId;
    /**
     * Phase changes go through setPhase so phaseTick resets and the boss entity is told; direct
     * assignment is used only for RESETTING.
     */
    private NewKingEncounterPhase phase = NewKingEncounterPhase.INTRO;
    private int phaseTick;
    private int encounterTick;
    private int emptyTicks;
    /**
     * Player count fixed at creation and clamped to 1..6; it scales health, legion size and
     * solo-only rewards, not the live roster.
     */
    private final int lockedParticipantCount;

    private int absorbedSoldiers;
    private int remainingRevives = MAX_SHARED_REVIVES;
    /**
     * Earliest game time for the next manual reinforcement request; enforces a 40-tick cooldown.
     */
    private long nextReinforcementAt;
    private long nextAutomaticReinforcementAt;
    /**
     * Game time of the next expedition squad; -1 marks a canceled prelude.
     */
    private long nextExpeditionReinforcementAt;
    private int expeditionKillProgress;
    private boolean expeditionFirstWaveArrived;
    private boolean expeditionPreludeCanceled;
    private boolean expeditionPreludeAnnounced;
    private boolean expeditionMarchAnnounced;
    private boolean expeditionUsesFullNarrative;
    /**
     * NaN until the intro ends and picks a random approach direction for the first expedition
     * wave.
     */
    private double expeditionApproachAngle = Double.NaN;
    private int expeditionHornIndex;
    /**
     * The one entity currently holding the major-ability lock and the game time at which the lock
     * expires.
     */
    private UUID majorCaster;
    private long majorLockedUntil;
    private boolean bossDeathConfirmed;
    private boolean rewardIssued;
    private boolean soloRegaliaTrackingInitialized;
    private boolean allChampionsAliveAtBossDeath;
    private UUID bossKillerId;
    private String openingAddressKey = "";
    private boolean telescopeOpening;
    private boolean loneKingHasTribute;
    /**
     * Game-time stamps for the per-tick caches; Long.MIN_VALUE forces the next read to query the
     * world again.
     */
    private long targetCacheTick = Long.MIN_VALUE;
    private long factionCacheTick = Long.MIN_VALUE;
    private List<LivingEntity> targetCache = List.of();
    private List<OldKingdomLegionEntity> factionCache = List.of();
    private final EnumMap<OldKingdomLegionKind, Integer> factionSoldierCounts =
            new EnumMap<>(OldKingdomLegionKind.class);
    private int factionSoldierTotal;
    private long expeditionCacheTick = Long.MIN_VALUE;
    private List<ExpeditionLegionEntity> expeditionCache = List.of();
    private int expeditionLivingTotal;
    private long expeditionPlanTick = Long.MIN_VALUE;

    /**
     * Each legion kind starts with an empty soldier set and an open gate, and the arena centre
     * comes from the slot.
     */
    NewKingEncounter(UUID id, int slot, ServerLevel level, int lockedParticipantCount) {
        this.id = id;
        this.slot = slot;
        this.level = level;
        // Clamps the requested count, so 9 becomes 6 and 0 becomes 1.
        this.lockedParticipantCount = Mth.m_14045_(lockedParticipantCount, 1, 6);
        this.center = NewKingArena.centerForSlot(slot);
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            soldiers.put(kind, new HashSet<>());
            gates.put(kind, true);
        }
    }

    /**
     * Removes stale arena mounts and every boss-faction or expedition entity in the arena box,
     * whatever encounter it belongs to, before the builder lays out the arena.
     */
    void prepareArena() {
        NewKingAbilityRuntime.cleanupArenaMounts(level, arenaBounds());
        for (Entity entity : level.m_6249_(null, arenaBounds(), candidate ->
                candidate instanceof BossFactionEntity
                        || candidate instanceof ExpeditionLegionEntity)) {
            entity.m_146870_();
        }
        NewKingArenaBuilder.prepare(level, center);
    }

    /**
     * Spawns the boss on the throne facing yaw 180 and returns false if it could not be created or
     * added, discarding the half-made entity in the latter case.
     */
    boolean spawnBoss() {
        NewKingBossEntity boss = NewKingUnitFactory.createBoss(level, id, 1.0);
        if (boss == null) return false;
        Vec3 position = thronePosition();
        boss.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 180.0F, 0.0F);
        boss.setEncounterPhase(phase);
        if (!level.m_7967_(boss)) {
            boss.m_146870_();
            return false;
        }
        bossId = boss.m_20148_();
        // Health scaling ends by setting boss health to 1, which the intro then raises toward the
        // maximum.
        refreshHealthScaling();
        level.m_5594_(null, center, SoundEvents.f_12563_, SoundSource.HOSTILE, 0.8F, 0.72F);
        return true;
    }

    UUID id() { return id; }
    int slot() { return slot; }
    BlockPos center() { return center; }
    NewKingEncounterPhase phase() { return phase; }
    /**
     * Returns a copy, so callers cannot change the roster through it.
     */
    Set<UUID> participantIds() { return Set.copyOf(participants); }
    boolean containsParticipant(UUID playerId) { return participants.contains(playerId); }

    /**
     * Stores an immutable copy so a reused mutable position cannot change the stored key later.
     */
    void registerPlayerPlacedBlock(BlockPos position) {
        playerPlacedBlocks.add(position.m_7949_());
    }

    boolean removePlayerPlacedBlock(BlockPos position) {
        return playerPlacedBlocks.remove(position);
    }

    /**
     * Destroys tracked player blocks inside a vertical cylinder around origin, measured from block
     * centres: with radius 5.5, a block centred 5 blocks east and 7 up passes because 25 is at
     * most 30.25 and 7 is at most 8.
     */
    int destroyPlayerPlacedBlocks(Vec3 origin, double horizontalRadius, double verticalRadius) {
        double radiusSquared = horizontalRadius * horizontalRadius;
        return destroyPlayerPlacedBlocks(position -> {
            double dx = position.m_123341_() + 0.5D - origin.f_82479_;
            double dz = position.m_123343_() + 0.5D - origin.f_82481_;
            double dy = Math.abs(position.m_123342_() + 0.5D - origin.f_82480_);
            return dx * dx + dz * dz <= radiusSquared && dy <= verticalRadius;
        });
    }

    /**
     * Destroys tracked player blocks near the segment from..to by projecting each block centre
     * onto the segment and testing the horizontal and vertical gaps to the closest point; only
     * positions inside the segment's padded bounding box are checked.
     */
    int destroyPlayerPlacedBlocksAlong(Vec3 from, Vec3 to,
                                       double horizontalRadius,
                                       double verticalRadius) {
        Vec3 segment = to.m_82546_(from);
        double segmentLengthSquared = segment.m_82556_();
        double radiusSquared = horizontalRadius * horizontalRadius;
        int minX = Mth.m_14107_(Math.min(from.f_82479_, to.f_82479_) - horizontalRadius);
        int maxX = Mth.m_14107_(Math.max(from.f_82479_, to.f_82479_) + horizontalRadius);
        int minY = Mth.m_14107_(Math.min(from.f_82480_, to.f_82480_) - verticalRadius);
        int maxY = Mth.m_14107_(Math.max(from.f_82480_, to.f_82480_) + verticalRadius);
        int minZ = Mth.m_14107_(Math.min(from.f_82481_, to.f_82481_) - horizontalRadius);
        int maxZ = Mth.m_14107_(Math.max(from.f_82481_, to.f_82481_) + horizontalRadius);
        List<BlockPos> affected = new ArrayList<>();
        // The box iterator reuses one mutable position, so any position kept in the list must be
        // copied.
        for (BlockPos position : BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ)) {
            Vec3 center = Vec3.m_82512_(position);
            // Projection factor clamped to 0..1: for a segment from x 0 to x 10, a block centred
            // at x 12.5 gives 1.25, clamped to 1, so the closest point is the end at x 10. A
            // near-zero segment is treated as the single point from.
            double progress = segmentLengthSquared < 0.000001D
                    ? 0.0D
                    : Mth.m_14008_(center.m_82546_(from).m_82526_(segment)
                    / segmentLengthSquared, 0.0D, 1.0D);
            Vec3 closest = from.m_82549_(segment.m_82490_(progress));
            double dx = center.f_82479_ - closest.f_82479_;
            double dz = center.f_82481_ - closest.f_82481_;
            if (dx * dx + dz * dz <= radiusSquared
                    && Math.abs(center.f_82480_ - closest.f_82480_) <= verticalRadius
                    && playerPlacedBlocks.contains(position)) {
                affected.add(position.m_7949_());
            }
        }
        return destroyTrackedBlocks(affected);
    }

    /**
     * Removes matches from the tracked set through the iterator while collecting them, so the set
     * is not changed under a running loop.
     */
    private int destroyPlayerPlacedBlocks(Predicate<BlockPos> predicate) {
        if (playerPlacedBlocks.isEmpty()) return 0;
        List<BlockPos> affected = new ArrayList<>();
        Iterator<BlockPos> iterator = playerPlacedBlocks.iterator();
        while (iterator.hasNext()) {
            BlockPos position = iterator.next();
            if (!predicate.test(position)) continue;
            iterator.remove();
            affected.add(position);
        }
        return destroyBlocks(affected);
    }

    /**
     * Only candidates still in the tracked set are destroyed; each one is removed from tracking
     * first.
     */
    private int destroyTrackedBlocks(Iterable<BlockPos> candidates) {
        List<BlockPos> affected = new ArrayList<>();
        for (BlockPos position : candidates) {
            if (playerPlacedBlocks.remove(position)) affected.add(position.m_7949_());
        }
        return destroyBlocks(affected);
    }

    /**
     * Removes each non-air block without drops; air positions are skipped and not counted, and
     * only the first 28 removals emit the world effect to limit bursts.
     */
    private int destroyBlocks(Iterable<BlockPos> positions) {
        int destroyed = 0;
        int bursts = 0;
        for (BlockPos position : positions) {
            BlockState state = level.m_8055_(position);
            if (state.m_60795_()) continue;
            level.m_7471_(position, false);
            if (bursts++ < 28) {
                level.m_46796_(2001, position, Block.m_49956_(state));
            }
            destroyed++;
        }
        return destroyed;
    }

    /**
     * Joining or rejoining clears the defeated, disconnected and abandoned marks and resets the
     * empty-arena counter, so a returning player keeps the encounter alive.
     */
    void addParticipant(ServerPlayer player, Vec3 entryPoint) {
        participants.add(player.m_20148_());
        defeatedParticipants.remove(player.m_20148_());
        disconnectedParticipants.remove(player.m_20148_());
        abandonedParticipants.remove(player.m_20148_());
        entryPoints.put(player.m_20148_(), entryPoint);
        targetCacheTick = Long.MIN_VALUE;
        emptyTicks = 0;
        // The throne_above_throne title is only possible in a solo run where the server check
        // passes and malice is at least 3, and only for a player not wearing completed godform
        // armor when joining.
        if (lockedParticipantCount == 1
                && level.m_7654_().m_7035_()
                && WorldMaliceHandler.getCurrentMaliceLevel() >= 3
                && !wearsCompletedGodformArmor(player)) {
            throneAboveThroneEligible.add(player.m_20148_());
        }
    }

    /**
     * Defeat is permanent for this run: it cancels any pending revive and blocks canRejoin.
     */
    void markDefeated(UUID playerId) {
        if (participants.contains(playerId)) {
            defeatedParticipants.add(playerId);
            deathsThisRun.add(playerId);
        }
        // Pending revives and the target cache are cleared even for non-participants, which keeps
        // callers simple.
        pendingRevives.remove(playerId);
        targetCacheTick = Long.MIN_VALUE;
    }

    void markDisconnected(UUID playerId) {
        if (participants.contains(playerId)) disconnectedParticipants.add(playerId);
        targetCacheTick = Long.MIN_VALUE;
    }

    void markReconnected(UUID playerId) {
        disconnectedParticipants.remove(playerId);
        targetCacheTick = Long.MIN_VALUE;
    }

    void markAbandoned(UUID playerId) {
        if (participants.contains(playerId)) abandonedParticipants.add(playerId);
        pendingRevives.remove(playerId);
        targetCacheTick = Long.MIN_VALUE;
    }

    boolean isDefeated(UUID playerId) { return defeatedParticipants.contains(playerId); }
    /**
     * Disconnected players may still rejoin; only defeat or abandonment blocks it.
     */
    boolean canRejoin(UUID playerId) {
        return participants.contains(playerId)
                && !defeatedParticipants.contains(playerId)
                && !abandonedParticipants.contains(playerId);
    }
    boolean isAwaitingRevive(UUID playerId) { return pendingRevives.containsKey(playerId); }
    /**
     * Players with no recorded entry point are sent to the bottom centre of the block 28 blocks
     * south of the arena centre.
     */
    Vec3 entryPoint(UUID playerId) {
        return entryPoints.getOrDefault(
                playerId,
                Vec3.m_82539_(center.m_7918_(0, 0, 28)));
    }

    /**
     * Spends one shared revive to turn a falling player into a spectator for 5 seconds instead of
     * defeating them; returns false when the player is not eligible, the pool is empty or the
     * fight is over.
     */
    boolean queueRevive(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        if (!participants.contains(playerId)
                || defeatedParticipants.contains(playerId)
                || abandonedParticipants.contains(playerId)
                || pendingRevives.containsKey(playerId)
                || remainingRevives <= 0
                || phase == NewKingEncounterPhase.VICTORY
                || phase == NewKingEncounterPhase.RESETTING) return false;

        // Remembers the mode to restore; spectator maps to survival so a revived player does not
        // come back as a spectator.
        GameType returnMode = player.f_8941_.m_9290_();
        if (returnMode == GameType.SPECTATOR) returnMode = GameType.SURVIVAL;
        NewKingEncounterManager.rememberReviveMode(player, returnMode);
        // A revive counts as a death for the run and ends solo-regalia eligibility at once.
        deathsThisRun.add(playerId);
        soloRegaliaEligible.remove(playerId);
        remainingRevives--;
        pendingRevives.put(playerId, new PendingRevive(
                level.m_46467_() + REVIVE_DELAY_TICKS, returnMode));
        targetCacheTick = Long.MIN_VALUE;
        emptyTicks = 0;

        // Dismounts, fully heals, clears effects, fire, fall distance and velocity, then switches
        // to spectator so the player cannot be hit while waiting.
        player.m_8127_();
        player.m_21153_(player.m_21233_());
        player.m_21219_();
        player.m_20095_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        player.m_143403_(GameType.SPECTATOR);
        clearTargetsAgainst(player);
        // Title timing is 5 ticks fade in, 90 stay and 5 fade out; the subtitle gets the delay in
        // seconds, 100 / 20 = 5.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 90, 5));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("message.fantasyweapons.ember_throne.revive.title")));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237110_("message.fantasyweapons.ember_throne.revive.subtitle",
                        REVIVE_DELAY_TICKS / 20)));
        broadcastReviveStatus(player, "used");
        level.m_8767_(ParticleTypes.f_123745_,
                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                36, 0.65D, 0.9D, 0.65D, 0.035D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12377_.m_203334_(),
                SoundSource.PLAYERS, 0.9F, 0.72F);
        return true;
    }

    /**
     * Drops the player as a target for the boss and every faction legion, which would otherwise
     * keep chasing a spectator.
     */
    private void clearTargetsAgainst(ServerPlayer player) {
        NewKingBossEntity boss = boss();
        if (boss != null && boss.m_5448_() == player) boss.m_6710_(null);
        for (OldKingdomLegionEntity legion : factionLegionEntities()) {
            if (legion.m_5448_() == player) legion.m_6710_(null);
        }
    }

    /**
     * Revives each player whose ready time has passed; entries for offline players stay, so they
     * are revived on the first tick after they are back online.
     */
    private void tickPendingRevives() {
        if (pendingRevives.isEmpty()) return;
        long now = level.m_46467_();
        Iterator<Map.Entry<UUID, PendingRevive>> iterator = pendingRevives.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingRevive> entry = iterator.next();
            PendingRevive pending = entry.getValue();
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (player == null) continue;
            long remainingTicks = pending.readyAt - now;
            if (remainingTicks > 0L) {
                // Shows the countdown once per second: at 100, 80, 60, 40 and 20 remaining ticks,
                // (remaining + 19) / 20 gives 5, 4, 3, 2 and 1.
                if (remainingTicks % 20L == 0L) {
                    player.m_5661_(Component.m_237110_(
                            "message.fantasyweapons.ember_throne.revive.countdown",
                            (remainingTicks + 19L) / 20L,
                            remainingRevives, MAX_SHARED_REVIVES), true);
                }
                continue;
            }
            iterator.remove();
            // The entry is removed before the callback so the revive cannot run twice.
            NewKingEncounterManager.reviveParticipant(this, player, pending.returnMode);
            broadcastReviveStatus(player, "returned");
        }
    }

    /**
     * Sends the action-bar message built from the key suffix ("used" or "returned") to every
     * online participant, in any level.
     */
    private void broadcastReviveStatus(ServerPlayer subject, String state) {
        Component message = Component.m_237110_(
                "message.fantasyweapons.ember_throne.revive." + state,
                subject.m_5446_(), remainingRevives, MAX_SHARED_REVIVES);
        for (UUID participantId : participants) {
            ServerPlayer participant = level.m_7654_().m_6846_().m_11259_(participantId);
            if (participant != null) participant.m_5661_(message, true);
        }
    }

    int remainingRevives() { return remainingRevives; }

    /**
     * Participants who can act right now: not defeated, disconnected, abandoned or waiting for a
     * revive.
     */
    Set<UUID> activeParticipantIds() {
        Set<UUID> active = new HashSet<>(participants);
        active.removeAll(defeatedParticipants);
        active.removeAll(disconnectedParticipants);
        active.removeAll(abandonedParticipants);
        active.removeAll(pendingRevives.keySet());
        return active;
    }

    void recordContribution(UUID playerId) {
        if (participants.contains(playerId)) contributors.add(playerId);
    }

    /**
     * Credits a player directly, or the owning player of a summon or other owned entity.
     */
    void recordContributionFrom(LivingEntity source) {
        if (source instanceof ServerPlayer player) {
            recordContribution(player.m_20148_());
            return;
        }
        NewKingCombatRules.ownerId(source).ifPresent(this::recordContribution);
    }

    /**
     * Like recordContributionFrom but returns the credited player, and only when that player is a
     * participant.
     */
    Optional<UUID> creditedParticipantId(LivingEntity source) {
        UUID player = source instanceof ServerPlayer serverPlayer
                ? serverPlayer.m_20148_()
                : NewKingCombatRules.ownerId(source).orElse(null);
        return player != null && participants.contains(player)
                ? Optional.of(player) : Optional.empty();
    }

    /**
     * Null when no boss was spawned, the entity is not loaded, or the id now belongs to something
     * else.
     */
    NewKingBossEntity boss() {
        Entity entity = bossId == null ? null : level.m_8791_(bossId);
        return entity instanceof NewKingBossEntity boss ? boss : null;
    }

    /**
     * Null for a missing or dead champion, so callers can treat null as "this kind has no
     * champion".
     */
    OldKingdomLegionEntity champion(OldKingdomLegionKind kind) {
        UUID id = champions.get(kind);
        Entity entity = id == null ? null : level.m_8791_(id);
        return entity instanceof OldKingdomLegionEntity legion && legion.m_6084_() ? legion : null;
    }

    /**
     * A gate counts as open only while its flag is set and its champion is alive.
     */
    boolean isGateOpen(OldKingdomLegionKind kind) {
        return gates.getOrDefault(kind, false) && champion(kind) != null;
    }

    /**
     * Counts come from the per-tick legion scan, not from the soldier id sets.
     */
    int livingSoldierCount(OldKingdomLegionKind kind) {
        refreshFactionCache();
        return factionSoldierCounts.getOrDefault(kind, 0);
    }

    int totalLivingSoldiers() {
        refreshFactionCache();
        return factionSoldierTotal;
    }

    int livingChampionCount() {
        int count = 0;
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            if (champion(kind) != null) count++;
        }
        return count;
    }

    /**
     * Online, in this level, alive and not spectating; players waiting for a revive fall out
     * twice, by id and by spectator mode.
     */
    List<ServerPlayer> activePlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID id : activeParticipantIds()) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
            if (player != null && player.m_9236_() == level
                    && player.m_6084_() && !player.m_5833_()) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Runs one game tick and returns false when the encounter should end: after 300 empty ticks,
     * after the victory screen time, or on reset.
     */
    boolean tick() {
        encounterTick++;
        phaseTick++;
        // Bookkeeping runs before the phase logic so eligibility, entity validation, queued waves,
        // revives, lines and expedition units are current when the phase acts.
        updateSoloRegaliaEligibility();
        updateThroneAboveThroneEligibility();
        validateEntities();
        tickPendingWaves();
        tickPendingRevives();
        tickPendingRoyalLines();
        tickExpeditionForces();
        List<ServerPlayer> active = activePlayers();
        if (active.isEmpty() && phase != NewKingEncounterPhase.VICTORY) {
            // The empty counter only advances while no revive is pending, so a lone player waiting
            // to revive does not end the run; 300 ticks is 15 seconds.
            if (pendingRevives.isEmpty() && ++emptyTicks >= 300) return false;
        } else emptyTicks = 0;

        // THREE_ARMIES and THRONE_UNSTEADY add timed reinforcements and expedition squads;
        // LONE_KING only runs the battle director.
        switch (phase) {
            case INTRO -> tickIntro();
            case THREE_ARMIES, THRONE_UNSTEADY -> {
                tickAutomaticReinforcement();
                tickExpeditionReinforcements();
                NewKingBattleDirector.tick(this);
            }
            case LONE_KING -> NewKingBattleDirector.tick(this);
            case LONE_KING_TRANSITION -> tickLoneKingTransition();
            case VICTORY -> {
                // Rewards are issued on the first VICTORY tick; the phase then holds for 120 ticks
                // before the encounter ends.
                if (!rewardIssued) issueRewards();
                if (phaseTick >= VICTORY_TICKS) return false;
            }
            case RESETTING -> {
                return false;
            }
            default -> {
            }
        }
        // Runs for every phase that did not return, so the boss always sees the latest state and
        // players stay inside the arena.
        syncBossState();
        enforceBoundary();
        return true;
    }

    /**
     * Plays the scripted opening: a frozen, invulnerable boss whose health rises from 1 while the
     * three armies arrive, then unfreezes everything and starts combat timers.
     */
    private void tickIntro() {
        NewKingBossEntity boss = boss();
        if (boss == null) {
            phase = NewKingEncounterPhase.RESETTING;
            return;
        }
        // The opening line is chosen once on the first intro tick; picking the telescope line
        // switches to the longer 210-tick intro.
        if (phaseTick == 1) {
            openingAddressKey = selectOpeningAddress();
            telescopeOpening = openingAddressKey.equals(
                    "message.fantasyweapons.new_king.address.telescope.first");
        }
        int introEndTick = telescopeOpening
                ? TELESCOPE_INTRO_END_TICK : INTRO_END_TICK;
        // The opening is dialogue, not combat. Boss and legions stay frozen until the intro ends.
        boss.m_21557_(true);
        boss.m_20331_(true);
        for (OldKingdomLegionEntity legion : factionLegionEntities()) {
            legion.m_21557_(true);
            legion.m_20331_(true);
            legion.m_6710_(null);
            legion.m_21573_().m_26573_();
        }
        // Smoothstep of intro progress: at t = 0.5 the factor is 0.5 * 0.5 * (3 - 1) = 0.5, so a
        // 500-HP boss sits at 1 + 499 * 0.5 = 250.5 HP.
        float t = Mth.m_14036_((float) phaseTick / introEndTick, 0.0F, 1.0F);
        float burst = t * t * (3.0F - (2.0F * t));
        // Gradually raise the boss's health from one HP over the intro.
        float awakenedHealth = 1.0F + (boss.m_21233_() - 1.0F) * burst;
        boss.m_21153_(Math.min(boss.m_21233_(), awakenedHealth));
        renderBossAwakening(boss, t, introEndTick);
        // Reapplied every tick with a 10-tick duration at amplifier 4, ambient and hidden, so it
        // lasts exactly as long as the intro.
        for (ServerPlayer player : activePlayers()) {
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19606_, 10, 4, true, false, false));
        }
        if (!telescopeOpening && phaseTick == 16) {
            broadcastOpeningAddress();
        }
        // Armies arrive 40 ticks apart at ticks 20, 60 and 100, in a fixed order.
        if (phaseTick == 20) spawnOpeningArmy(OldKingdomLegionKind.JINJUN);
        if (phaseTick == 60) spawnOpeningArmy(OldKingdomLegionKind.YUESHEN);
        if (phaseTick == 100) spawnOpeningArmy(OldKingdomLegionKind.HUGUAN);
        if (telescopeOpening) tickTelescopeOpening(boss);
        // The intro always ends at full health even if smoothstep rounding fell short.
        if (phaseTick >= introEndTick) {
            boss.m_21153_(boss.m_21233_());
            setPhase(NewKingEncounterPhase.THREE_ARMIES);
            // Automatic reinforcements begin 200 ticks (10 seconds) after combat starts, and the
            // first expedition squad 600 ticks after.
            nextAutomaticReinforcementAt = level.m_46467_() + 10 * 20L;
            nextExpeditionReinforcementAt = level.m_46467_()
                    + EXPEDITION_FIRST_WAVE_TICKS;
            expeditionKillProgress = 0;
            expeditionFirstWaveArrived = false;
            expeditionPreludeCanceled = false;
            expeditionPreludeAnnounced = false;
            expeditionMarchAnnounced = false;
            // The approach angle is drawn once here, between 0 and 2π, so the prelude effects and
            // the first squad come from the same direction.
            expeditionApproachAngle = level.m_213780_().m_188500_()
                    * 6.2831854820251465D;
            // The long expedition dialogue plays if any present participant has not yet cleared
            // the fight.
            expeditionUsesFullNarrative = presentParticipants().stream()
                    .anyMatch(player -> !AdvancementHelper.hasAdvancementPath(
                            player, "boss_battles/ember_throne_first_clear"));
            boss.m_21557_(false);
            boss.m_20331_(false);
            for (OldKingdomLegionEntity legion : factionLegionEntities()) {
                legion.m_21557_(false);
                legion.m_20331_(false);
            }
            level.m_5594_(null, center, SoundEvents.f_11894_, SoundSource.HOSTILE, 1.4F, 0.72F);
        }
    }

    /**
     * Checks the main inventory list only, not armor slots.
     */
    private static boolean hasLilithTelescope(ServerPlayer player) {
        return player.m_150109_().f_35974_.stream()
                .anyMatch(stack -> stack.m_150930_(MyMod.LILITH_TELESCOPE.get()));
    }

    /**
     * Each active player adds one address by priority (full king set, godform, ascended, full
     * starlight set, else challenger) plus the telescope line if carried; one entry is then drawn
     * uniformly, so a solo telescope holder gets the telescope opening half the time.
     */
    private String selectOpeningAddress() {
        List<String> candidates = new ArrayList<>();
        for (ServerPlayer player : activePlayers()) {
            boolean king = KingsFullSetBonusHandler.isWearingFullKingsSet(player);
            boolean god = GodformHandler.isGodified(player);
            if (king) {
                candidates.add("message.fantasyweapons.new_king.address.king");
            } else if (god) {
                candidates.add("message.fantasyweapons.new_king.address.god");
            } else if (YingJieAscension.isAscended(player)) {
                candidates.add("message.fantasyweapons.new_king.address.immortal");
            } else if (isWearingFullStarlightSet(player)) {
                candidates.add("message.fantasyweapons.new_king.address.starlight");
            } else {
                candidates.add("message.fantasyweapons.new_king.address.challenger");
            }
            if (hasLilithTelescope(player)) {
                candidates.add("message.fantasyweapons.new_king.address.telescope.first");
            }
        }
        if (candidates.isEmpty()) {
            return "message.fantasyweapons.new_king.address.challenger";
        }
        return candidates.get(level.m_213780_().m_188503_(candidates.size()));
    }

    /**
     * Armor slots run from boots at 0 to helmet at 3; all four pieces must match.
     */
    private static boolean isWearingFullStarlightSet(ServerPlayer player) {
        NonNullList<ItemStack> armor = player.m_150109_().f_35975_;
        return armor.get(3).m_150930_(MyMod.STARLIGHT_CROWN.get())
                && armor.get(2).m_150930_(MyMod.STARLIGHT_CHESTPLATE.get())
                && armor.get(1).m_150930_(MyMod.STARLIGHT_LEGGINGS.get())
                && armor.get(0).m_150930_(MyMod.STARLIGHT_BOOTS.get());
    }

    private void broadcastOpeningAddress() {
        // Guards against broadcasting before an address has been selected.
        if (openingAddressKey.isBlank()) return;
        Component address = Component.m_237115_(openingAddressKey).m_130944_(
                ChatFormatting.GOLD, ChatFormatting.ITALIC);
        for (ServerPlayer player : activePlayers()) {
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 76, 18));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(address));
        }
        level.m_5594_(null, center, SoundEvents.f_11880_, SoundSource.HOSTILE, 0.65F, 0.62F);
    }

    /**
     * Sends a gold bold title to present participants, which includes players who are defeated or
     * waiting for a revive, unlike the opening address.
     */
    private void broadcastRoyalLine(String key, int fadeIn, int stay, int fadeOut) {
        Component line = Component.m_237115_(key)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        for (ServerPlayer player : presentParticipants()) {
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(
                    fadeIn, stay, fadeOut));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(line));
        }
    }

    /**
     * Builds one dialogue packet and sends it to each present participant over the mod's own
     * channel.
     */
    private void broadcastExpeditionLine(String key,
                                         ExpeditionDialoguePacket.Channel channel,
                                         ExpeditionDialoguePacket.Speaker speaker,
                                         int fadeIn, int stay, int fadeOut) {
        ExpeditionDialoguePacket packet = new ExpeditionDialoguePacket(
                channel, speaker, Component.m_237115_(key), fadeIn, stay, fadeOut);
        for (ServerPlayer player : presentParticipants()) {
            ModMessages.sendToPlayer(packet, player);
        }
    }

    private List<ServerPlayer> presentParticipants() {
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID participantId : participants) {
            if (abandonedParticipants.contains(participantId)
                    || disconnectedParticipants.contains(participantId)) {
                continue;
            }
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(participantId);
            if (player != null && player.m_9236_() == level) players.add(player);
        }
        return players;
    }

    /**
     * Queues a plain royal title at an absolute game time; negative delays are treated as 0.
     */
    private void queueRoyalLine(String key, int delay, int fadeIn, int stay, int fadeOut) {
        pendingRoyalLines.add(new PendingRoyalLine(key, level.m_46467_()
                + Math.max(0, delay), fadeIn, stay, fadeOut,
                false, ExpeditionDialoguePacket.Channel.DIALOGUE,
                ExpeditionDialoguePacket.Speaker.NONE));
    }

    private void queueExpeditionLine(String key, int delay,
                                     ExpeditionDialoguePacket.Channel channel,
                                     ExpeditionDialoguePacket.Speaker speaker,
                                     int fadeIn, int stay, int fadeOut) {
        pendingRoyalLines.add(new PendingRoyalLine(key, level.m_46467_()
                + Math.max(0, delay), fadeIn, stay, fadeOut, true, channel, speaker));
    }

    /**
     * Sends every line whose time has come in list order, so lines due on the same tick all go out
     * together.
     */
    private void tickPendingRoyalLines() {
        long now = level.m_46467_();
        Iterator<PendingRoyalLine> iterator = pendingRoyalLines.iterator();
        while (iterator.hasNext()) {
            PendingRoyalLine line = iterator.next();
            if (now < line.showAt) continue;
            if (line.expedition) {
                broadcastExpeditionLine(line.key, line.channel, line.speaker,
                        line.fadeIn, line.stay, line.fadeOut);
            } else {
                broadcastRoyalLine(line.key, line.fadeIn, line.stay, line.fadeOut);
            }
            iterator.remove();
        }
    }

    /**
     * Telescope-only choreography: two royal lines at ticks 110 and 142, and champions turning
     * toward the boss in overlapping windows.
     */
    private void tickTelescopeOpening(NewKingBossEntity boss) {
        if (phaseTick == 110) {
            broadcastRoyalLine("message.fantasyweapons.new_king.address.telescope.first", 8, 30, 10);
        } else if (phaseTick == 142) {
            broadcastRoyalLine("message.fantasyweapons.new_king.address.telescope.second", 8, 58, 12);
            level.m_5594_(null, boss.m_20183_(), SoundEvents.f_11880_,
                    SoundSource.HOSTILE, 0.72F, 0.52F);
        }
        if (phaseTick >= 106 && phaseTick <= 158) {
            faceOpeningChampion(OldKingdomLegionKind.JINJUN,
                    boss.m_146892_(), 0.24F);
        }
        if (phaseTick >= 124 && phaseTick <= 190) {
            faceOpeningChampion(OldKingdomLegionKind.YUESHEN,
                    boss.m_146892_(), 0.12F);
        }
        if (phaseTick >= 140 && phaseTick <= 154) {
            faceOpeningChampion(OldKingdomLegionKind.HUGUAN,
                    boss.m_146892_(), 0.16F);
        } else if (phaseTick >= 155 && phaseTick <= 194) {
            OldKingdomLegionEntity huguan = champion(OldKingdomLegionKind.HUGUAN);
            ServerPlayer nearest = huguan == null ? null : activePlayers().stream()
                    .min(Comparator.comparingDouble(huguan::m_20280_)).orElse(null);
            if (nearest != null) faceOpeningChampion(OldKingdomLegionKind.HUGUAN,
                    nearest.m_146892_(), 0.30F);
        }
    }

    /**
     * Freezes the champion and eases its body, head and pitch toward target each tick by the given
     * factor; the head moves 1.35 times faster, capped at a full step, so 0.30 gives 0.405.
     */
    private void faceOpeningChampion(OldKingdomLegionKind kind, Vec3 target, float factor) {
        OldKingdomLegionEntity champion = champion(kind);
        if (champion == null) return;
        champion.m_21557_(true);
        champion.m_21573_().m_26573_();
        Vec3 delta = target.m_82546_(champion.m_146892_());
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_
                + delta.f_82481_ * delta.f_82481_);
        // Converts atan2 from radians to degrees and subtracts 90 for the entity yaw convention: a
        // target straight south (+z) gives 90 - 90 = 0.
        float targetYaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_)
                * 57.2957763671875D) - 90.0F;
        float targetPitch = (float) -(Mth.m_14136_(delta.f_82480_, horizontal)
                * 57.2957763671875D);
        float yaw = Mth.m_14189_(factor, champion.f_20883_, targetYaw);
        champion.m_5618_(yaw);
        champion.m_146922_(yaw);
        champion.m_5616_(Mth.m_14189_(Math.min(1.0F, factor * 1.35F),
                champion.m_6080_(), targetYaw));
        champion.m_146926_(Mth.m_14189_(factor, champion.m_146909_(), targetPitch));
    }

    /** Draws the boss's ember awakening during the intro. */
    private void renderBossAwakening(NewKingBossEntity boss, float t, int introEndTick) {
        Vec3 base = boss.m_20182_();
        int tick = phaseTick;
        // The colour brightens with progress, from (0.58, 0.08, 0.02) at t = 0 to (1.0, 0.66,
        // 0.14) at t = 1.
        Vector3f deepRed = new Vector3f(0.58F + t * 0.42F, 0.08F + t * 0.58F, 0.02F + t * 0.12F);

        // On even ticks four dust motes sit 90 degrees apart on a widening, spinning ring, each
        // rising on its own 28-tick cycle.
        if ((tick & 1) == 0) {
            double radius = 0.65D + t * 1.25D;
            double spin = tick * (0.11D + t * 0.05D);
            for (int i = 0; i < 4; i++) {
                double angle = spin + i * 1.5707964F;
                double rise = 0.15D + (((tick + i * 7) % 28) / 28.0D) * (1.4D + t * 1.2D);
                level.m_8767_(new DustParticleOptions(deepRed, 0.85F + t * 0.7F),
                        base.f_82479_ + Math.cos(angle) * radius,
                        base.f_82480_ + rise,
                        base.f_82481_ + Math.sin(angle) * radius,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        // Every 4 ticks a ground burst of 3 + floor(t * 5) particles, from 3 at the start to 8 at
        // the end.
        if (tick % 4 == 0) {
            level.m_8767_(ParticleTypes.f_175834_,
                    base.f_82479_, base.f_82480_ + 0.25D, base.f_82481_,
                    3 + Mth.m_14143_(t * 5.0F), 0.7D + t * 0.5D, 0.12D,
                    0.7D + t * 0.5D, 0.015D + t * 0.02D);
            level.m_8767_(ParticleTypes.f_123783_,
                    base.f_82479_, base.f_82480_ + 0.1D, base.f_82481_,
                    2, 0.85D, 0.08D, 0.85D, 0.005D);
        }

        // Periodic pulse rings during the wind-up.
        if (tick % 35 == 0) {
            // The ring widens from 1 to 3.15 blocks and rises with progress; 28 points give an
            // even circle.
            double radius = 1.0D + t * 2.15D;
            double waveY = base.f_82480_ + 1.55D + t * 0.45D;
            int points = 28;
            for (int i = 0; i < points; i++) {
                double angle = 6.2831855F * i / points;
                level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.58F + t * 0.30F, 0.08F), 1.25F + t),
                        base.f_82479_ + Math.cos(angle) * radius,
                        waveY, base.f_82481_ + Math.sin(angle) * radius,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
            level.m_5594_(null, boss.m_20183_(), SoundEvents.f_12376_,
                    SoundSource.HOSTILE, 0.65F + t * 0.55F, 0.55F + t * 0.75F);
        }

        // One opening sound on the first intro tick and a release burst on the final one.
        if (tick == 1) {
            level.m_5594_(null, boss.m_20183_(), SoundEvents.f_12554_,
                    SoundSource.HOSTILE, 0.85F, 0.52F);
        } else if (tick == introEndTick) {
            // Final release burst.
            level.m_8767_(ParticleTypes.f_123747_,
                    base.f_82479_, base.f_82480_ + 1.7D, base.f_82481_,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.m_8767_(ParticleTypes.f_123744_,
                    base.f_82479_, base.f_82480_ + 1.0D, base.f_82481_,
                    56, 1.8D, 1.5D, 1.8D, 0.10D);
        }
    }

    /**
     * Opens the gate and spawns one champion plus four soldiers in formation, all with a 20-tick
     * entrance; failed spawns are simply skipped.
     */
    private void spawnOpeningArmy(OldKingdomLegionKind kind) {
        Vec3 gate = gatePosition(kind);
        renderGate(kind, gate, true);
        OldKingdomLegionEntity champion = spawnLegion(kind, true, gate, 20);
        if (champion != null) champions.put(kind, champion.m_20148_());
        for (int i = 0; i < 4; i++) {
            Vec3 offset = formationOffset(kind, i, 4);
            OldKingdomLegionEntity soldier = spawnLegion(kind, false, gate.m_82549_(offset), 20);
            if (soldier != null) soldiers.get(kind).add(soldier.m_20148_());
        }
    }

    /**
     * Creates a legion member facing the arena centre, scaled by 1 + 0.3 per extra locked player
     * (3 players gives 1.6), and returns null if creation or adding fails.
     */
    OldKingdomLegionEntity spawnLegion(OldKingdomLegionKind kind, boolean champion, Vec3 position, int entranceTicks) {
        double scale = 1.0D + 0.3D * Math.max(0, lockedParticipantCount - 1);
        OldKingdomLegionEntity legion = NewKingUnitFactory.createLegionMember(level, id, kind, champion, scale);
        if (legion == null) return null;
        legion.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_,
                (float) (Mth.m_14136_(center.m_123343_() + 0.5D - position.f_82481_,
                center.m_123341_() + 0.5D - position.f_82479_) * 57.2957763671875D) - 90.0F, 0.0F);
        legion.setEntranceTicks(entranceTicks);
        if (!level.m_7967_(legion)) {
            legion.m_146870_();
            return null;
        }
        // A new legion makes the per-tick legion cache stale.
        factionCacheTick = Long.MIN_VALUE;
        return legion;
    }

    /**
     * Handles the boss death once: records the killer, whether all champions lived and who
     * receives rewards, then switches to VICTORY and shuts down abilities, waves and the
     * expedition.
     */
    void onBossKilled(NewKingBossEntity deadBoss, UUID killerId) {
        if (bossId == null || !bossId.equals(deadBoss.m_20148_())) return;
        if (bossDeathConfirmed) return;
        // Runs eligibility one last time before bossDeathConfirmed stops further updates.
        updateSoloRegaliaEligibility();
        bossDeathConfirmed = true;
        // Kills by non-participants leave no credited killer, so killer-only advancements go to
        // nobody.
        bossKillerId = killerId != null && participants.contains(killerId) ? killerId : null;
        allChampionsAliveAtBossDeath = livingChampionCount()
                == OldKingdomLegionKind.values().length;
        victoryRecipients.clear();
        participants.stream()
                .filter(participantId -> !abandonedParticipants.contains(participantId))
                .filter(participantId -> !disconnectedParticipants.contains(participantId))
                .forEach(victoryRecipients::add);
        // Bookkeeping above still runs when already in VICTORY or RESETTING, but the victory
        // sequence does not repeat.
        if (phase == NewKingEncounterPhase.VICTORY || phase == NewKingEncounterPhase.RESETTING) return;

        // Drops any queued lines so none appear after the death line.
        pendingRoyalLines.clear();
        broadcastRoyalLine("message.fantasyweapons.new_king.death", 10, 62, 22);
        setPhase(NewKingEncounterPhase.VICTORY);
        DelayedTaskScheduler.closeScope(id);
        NewKingAbilityRuntime.cancelEncounter(id);
        pendingWaves.clear();
        beginExpeditionRetreat();
        // Freeze every remaining legion and let it kneel and dissolve.
        for (OldKingdomLegionEntity legion : factionLegionEntities()) {
            legion.m_21557_(true);
            legion.m_20331_(true);
            legion.m_6710_(null);
            legion.m_21573_().m_26573_();
            legion.m_20124_(Pose.CROUCHING);
            legion.startDissolving();
        }
        level.m_5594_(null, center, SoundEvents.f_12556_, SoundSource.HOSTILE, 1.5F, 0.7F);
    }

    /**
     * Ignores deaths of entities that are not the recorded champion for their kind.
     */
    void onChampionDeath(OldKingdomLegionEntity champion, UUID killerId) {
        OldKingdomLegionKind kind = champion.getLegionKind();
        UUID id = champions.get(kind);
        if (id == null || !id.equals(champion.m_20148_())) return;
        // Measured before removal, so it is true only for the first champion killed.
        boolean firstChampion = champions.size() == OldKingdomLegionKind.values().length;
        if (killerId != null && participants.contains(killerId)) {
            championKills.computeIfAbsent(killerId, ignored ->
                    new HashSet<>()).add(kind);
        }
        champions.remove(kind);
        championDeathOrder.add(kind);
        gates.put(kind, false);
        // Queued waves for this kind are dropped because its gate is now closed.
        pendingWaves.removeIf(wave -> wave.kind == kind);
        renderGate(kind, gatePosition(kind), false);
        int remaining = champions.size();

        if (killerId != null && participants.contains(killerId)) {
            ServerPlayer credited = level.m_7654_().m_6846_().m_11259_(killerId);
            if (credited != null) EmberThroneEpilogueManager.recordChampionKill(
                    credited, kind, firstChampion, remaining == 0);
        }
        // With three kinds, two remaining means the first champion fell and one means the second;
        // the last death starts the lone-king transition instead.
        if (remaining == 0) {
            startLoneKingTransition();
        } else {
            if (remaining == 2) {
                broadcastRoyalLine("message.fantasyweapons.new_king.champion_first." + kind.m_7912_(), 7, 42, 12);
            } else if (remaining == 1) {
                broadcastRoyalLine("message.fantasyweapons.new_king.champion_second.first", 7, 40, 10);
                queueRoyalLine("message.fantasyweapons.new_king.champion_second.second", 48, 7, 46, 12);
            }
            // Only the first champion death moves THREE_ARMIES to THRONE_UNSTEADY.
            if (phase == NewKingEncounterPhase.THREE_ARMIES) {
                setPhase(NewKingEncounterPhase.THRONE_UNSTEADY);
            }
        }
    }

    void onSoldierDeath(OldKingdomLegionEntity soldier) {
        soldiers.get(soldier.getLegionKind()).remove(soldier.m_20148_());
        factionCacheTick = Long.MIN_VALUE;
    }

    /**
     * Counts faction kills toward an extra squad only in army phases and only after the first
     * expedition wave has arrived; at most 25 are stored.
     */
    void recordPlayerFactionKill() {
        if ((phase != NewKingEncounterPhase.THREE_ARMIES
                && phase != NewKingEncounterPhase.THRONE_UNSTEADY)
                || !expeditionFirstWaveArrived) return;
        expeditionKillProgress = Math.min(EXPEDITION_KILL_THRESHOLD,
                expeditionKillProgress + 1);
    }

    /**
     * Ends the army phases: cancels the expedition prelude, decides from the soldiers still alive
     * whether the tribute sequence plays, clears waves and abilities, and pins the boss to the
     * throne.
     */
    private void startLoneKingTransition() {
        pendingRoyalLines.clear();
        cancelExpeditionPrelude();
        // Read before the soldiers kneel, so the choice matches the army that is actually left.
        loneKingHasTribute = totalLivingSoldiers() > 0;
        setPhase(NewKingEncounterPhase.LONE_KING_TRANSITION);
        NewKingAbilityRuntime.cancelEncounter(id);
        pendingWaves.clear();
        absorbedSoldiers = 0;
        beginExpeditionRetreat();
        NewKingBossEntity boss = boss();
        if (boss != null) {
            // Dismount and pin the king back on the throne.
            boss.m_8127_();
            boss.m_21557_(true);
            boss.m_20331_(true);
            boss.m_6710_(null);
            boss.m_21573_().m_26573_();
            Vec3 throne = thronePosition();
            boss.m_6021_(throne.f_82479_, throne.f_82480_, throne.f_82481_);
        }
        arrangeKneelingSoldiers();
    }

    /**
     * Holds the boss frozen on the throne while royal lines play, then releases it into LONE_KING
     * when the transition time is up; a missing boss resets the encounter.
     */
    private void tickLoneKingTransition() {
        NewKingBossEntity boss = boss();
        if (boss == null) {
            phase = NewKingEncounterPhase.RESETTING;
            return;
        }
        boss.m_21557_(true);
        boss.m_20331_(true);
        boss.m_20256_(Vec3.f_82478_);
        if (phaseTick % 4 == 0) {
            level.m_8767_(ParticleTypes.f_123744_, boss.m_20185_(), boss.m_20186_()
                    + 2.2D, boss.m_20189_(), 16, 1.1D, 1.0D, 1.1D, 0.025D);
            level.m_8767_(ParticleTypes.f_123745_, boss.m_20185_(), boss.m_20186_()
                    + 1.2D, boss.m_20189_(), 8, 1.8D, 0.5D, 1.8D, 0.015D);
        }
        // With tribute the soldiers are absorbed at tick 104, between the loyalty and absorbed
        // lines.
        if (loneKingHasTribute) {
            if (phaseTick == 6) {
                broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.return", 8, 38, 10);
            } else if (phaseTick == 50) {
                broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.loyalty", 8, 44, 12);
            } else if (phaseTick == 104) {
                absorbRemainingSoldiers();
            } else if (phaseTick == 112) {
                broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.absorbed", 8, 38, 10);
            } else if (phaseTick == 152) {
                broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.challenge", 8, 50, 12);
            }
        } else {
            // Without living soldiers there is no returning army to narrate.
            if (phaseTick == 10) broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.absorbed", 8, 38, 10);
            else if (phaseTick == 54) broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.challenge", 8, 46, 12);
        }
        int transitionEnd = loneKingHasTribute
                ? LONE_KING_TRIBUTE_TRANSITION_TICKS : LONE_KING_TRANSITION_TICKS;
        if (phaseTick >= transitionEnd) {
            boss.m_21557_(false);
            boss.m_20331_(false);
            setPhase(NewKingEncounterPhase.LONE_KING);
            NewKingWarStompAbility.enterLoneKing(boss, level.m_46467_());
            level.m_5594_(null, boss.m_20183_(), SoundEvents.f_12377_.m_203334_(),
                    SoundSource.HOSTILE, 2.0F, 0.55F);
        }
    }

    /**
     * Moves surviving soldiers into a kneeling ring around the centre, evenly spaced, at radii 6,
     * 7.4 and 8.8 in turn, all frozen and looking at the throne.
     */
    private void arrangeKneelingSoldiers() {
        List<OldKingdomLegionEntity> soldiers = factionLegionEntities().stream()
                .filter(entity -> !entity.isChampion() && entity.m_6084_())
                .toList();
        for (int i = 0; i < soldiers.size(); i++) {
            OldKingdomLegionEntity soldier = soldiers.get(i);
            double angle = (Math.PI * 2.0D) * i / Math.max(1, soldiers.size());
            double radius = 6.0D + (i % 3) * 1.4D;
            soldier.m_6021_(center.m_123341_() + 0.5D + Math.cos(angle) * radius,
                    center.m_123342_(), center.m_123343_() + 0.5D + Math.sin(angle) * radius);
            soldier.m_21557_(true);
            soldier.m_20331_(true);
            soldier.m_6710_(null);
            soldier.m_20124_(Pose.CROUCHING);
            soldier.m_21563_().m_24946_(center.m_123341_() + 0.5D,
                    center.m_123342_() + 1.8D, center.m_123343_() + 0.5D);
        }
    }

    /**
     * Discards every living soldier with a particle trail to the boss and heals the boss 2 HP per
     * soldier, so 10 soldiers heal 20 HP; the per-kind soldier sets are then emptied.
     */
    private void absorbRemainingSoldiers() {
        NewKingBossEntity boss = boss();
        if (boss == null) return;
        for (OldKingdomLegionEntity soldier : factionLegionEntities()) {
            if (soldier.isChampion() || !soldier.m_6084_()) continue;
            absorbedSoldiers++;
            Vec3 from = soldier.m_146892_();
            Vec3 to = boss.m_146892_();
            for (int step = 0; step <= 12; step++) {
                Vec3 point = from.m_165921_(to, step / 12.0D);
                level.m_8767_(ParticleTypes.f_123745_, point.f_82479_,
                        point.f_82480_, point.f_82481_, 2, 0.08D, 0.08D, 0.08D, 0.01D);
            }
            soldier.m_146870_();
        }
        boss.m_5634_(absorbedSoldiers * 2.0F);
        for (Set<UUID> ids : soldiers.values()) ids.clear();
    }

    /**
     * Manual request, subject to the 40-tick cooldown.
     */
    void scheduleReinforcement() {
        scheduleReinforcement(false);
    }

    /**
     * Queues one wave of up to 6 soldiers, due 20 ticks later, at the open gate with the fewest
     * living soldiers, ties broken at random. Nothing is queued outside the army phases or once
     * living soldiers plus 6 per queued wave reach 50, e.g. 40 soldiers and 2 waves give 52.
     */
    private void scheduleReinforcement(boolean automatic) {
        if (!phase.isCombatActive() || phase == NewKingEncounterPhase.LONE_KING
                || (!automatic && level.m_46467_() < nextReinforcementAt)
                || totalLivingSoldiers() + pendingWaves.size()
                * BOSS_REINFORCEMENT_SIZE >= 50) return;
        List<OldKingdomLegionKind> candidates = new ArrayList<>();
        int fewest = Integer.MAX_VALUE;
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            if (!isGateOpen(kind)) continue;
            int count = livingSoldierCount(kind);
            if (count < fewest) {
                fewest = count;
                candidates.clear();
            }
            if (count == fewest) candidates.add(kind);
        }
        if (candidates.isEmpty()) return;
        OldKingdomLegionKind selected = candidates.get(
                level.m_213780_().m_188503_(candidates.size()));
        pendingWaves.add(new PendingWave(selected, level.m_46467_() + 20L));
        nextReinforcementAt = level.m_46467_() + 40L;
        NewKingBossEntity boss = boss();
        // Tells the boss which kind is arriving; tickPendingWaves resets this to -1 when the queue
        // empties.
        if (boss != null) boss.setReinforcementKind(selected.index());
        renderGate(selected, gatePosition(selected), true);
    }

    /**
     * Fires every 200 ticks and bypasses the manual cooldown.
     */
    private void tickAutomaticReinforcement() {
        long tick = level.m_46467_();
        if (tick < nextAutomaticReinforcementAt) return;
        nextAutomaticReinforcementAt = tick + 10L * 20L;
        scheduleReinforcement(true);
    }

    /**
     * Before the first squad arrives only the prelude runs; afterwards a squad comes every 600
     * ticks and an extra one each time 25 faction kills accumulate.
     */
    private void tickExpeditionReinforcements() {
        long now = level.m_46467_();
        // An unset or negative schedule is rebuilt from now.
        if (nextExpeditionReinforcementAt <= 0L) {
            nextExpeditionReinforcementAt = now
                    + (expeditionFirstWaveArrived
                    ? EXPEDITION_INTERVAL_TICKS
                    : EXPEDITION_FIRST_WAVE_TICKS);
        }
        if (!expeditionFirstWaveArrived) {
            tickExpeditionPrelude(now);
            return;
        }
        if (now >= nextExpeditionReinforcementAt) {
            nextExpeditionReinforcementAt = now
                    + EXPEDITION_INTERVAL_TICKS;
            spawnExpeditionSquad(false);
        }
        // Progress is spent only if the squad actually spawned, so a blocked spawn keeps the 25
        // kills for a later tick.
        if (expeditionKillProgress >= EXPEDITION_KILL_THRESHOLD
                && spawnExpeditionSquad(false)) {
            expeditionKillProgress -= EXPEDITION_KILL_THRESHOLD;
        }
    }

    /**
     * Counts down to the first squad: the horn line at 120 ticks left, the flags line at 60,
     * approach effects every 10 ticks after the horn, and the squad at 0, retried each tick until
     * it spawns.
     */
    private void tickExpeditionPrelude(long now) {
        if (expeditionPreludeCanceled) return;
        long remaining = nextExpeditionReinforcementAt - now;
        Vec3 origin = expeditionOrigin(true);
        if (!expeditionPreludeAnnounced
                && remaining <= EXPEDITION_PRELUDE_TICKS) {
            expeditionPreludeAnnounced = true;
            broadcastExpeditionLine(
                    "message.fantasyweapons.expedition.prelude.horn",
                    ExpeditionDialoguePacket.Channel.NARRATION,
                    ExpeditionDialoguePacket.Speaker.NONE, 5, 40, 10);
            level.m_5594_(null, BlockPos.m_274446_(origin),
                    SoundEvents.f_12355_.m_203334_(), SoundSource.PLAYERS,
                    5.4F, 0.72F);
        }
        if (!expeditionMarchAnnounced
                && remaining <= EXPEDITION_MARCH_TICKS) {
            expeditionMarchAnnounced = true;
            broadcastExpeditionLine(
                    "message.fantasyweapons.expedition.prelude.flags",
                    ExpeditionDialoguePacket.Channel.NARRATION,
                    ExpeditionDialoguePacket.Speaker.NONE, 5, 42, 10);
            level.m_5594_(null, BlockPos.m_274446_(origin),
                    SoundEvents.f_11977_, SoundSource.PLAYERS,
                    4.8F, 0.86F);
            level.m_5594_(null, BlockPos.m_274446_(origin),
                    SoundEvents.f_11677_, SoundSource.PLAYERS,
                    4.4F, 0.74F);
        }
        // Progress runs from 0 at 120 ticks left to 1 at arrival; at 60 ticks left it is 1 - 60 /
        // 120 = 0.5.
        if (expeditionPreludeAnnounced && now % 10L == 0L) {
            double progress = 1.0D
                    - remaining / (double) EXPEDITION_PRELUDE_TICKS;
            renderExpeditionApproach(origin,
                    Mth.m_14008_(progress, 0.0D, 1.0D));
        }
        if (remaining <= 0L && spawnExpeditionSquad(true)) {
            expeditionFirstWaveArrived = true;
            expeditionKillProgress = 0;
            nextExpeditionReinforcementAt = now + EXPEDITION_INTERVAL_TICKS;
            queueFirstExpeditionDialogue();
        }
    }

    /**
     * Only before the first squad arrives; the canceled line is sent only to players who already
     * heard the horn.
     */
    private void cancelExpeditionPrelude() {
        if (expeditionFirstWaveArrived || expeditionPreludeCanceled) return;
        expeditionPreludeCanceled = true;
        nextExpeditionReinforcementAt = -1L;
        expeditionKillProgress = 0;
        if (expeditionPreludeAnnounced) {
            broadcastExpeditionLine(
                    "message.fantasyweapons.expedition.prelude.canceled",
                    ExpeditionDialoguePacket.Channel.NARRATION,
                    ExpeditionDialoguePacket.Speaker.NONE, 5, 44, 10);
        }
    }

    private void queueFirstExpeditionDialogue() {
        if (!expeditionUsesFullNarrative) {
            queueExpeditionLine(
                    "message.fantasyweapons.expedition.short.first", 8,
                    ExpeditionDialoguePacket.Channel.DIALOGUE,
                    ExpeditionDialoguePacket.Speaker.NONE, 4, 34, 8);
            queueExpeditionLine(
                    "message.fantasyweapons.expedition.short.second", 58,
                    ExpeditionDialoguePacket.Channel.DIALOGUE,
                    ExpeditionDialoguePacket.Speaker.WHITE_BANNER_CAPTAIN,
                    4, 38, 8);
            return;
        }

        ExpeditionLine[] lines = {
                new ExpeditionLine(
                        "message.fantasyweapons.expedition.arrival",
                        ExpeditionDialoguePacket.Channel.NARRATION,
                        ExpeditionDialoguePacket.Speaker.NONE),
                new ExpeditionLine(
                        "message.fantasyweapons.expedition.soldier.city",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.CROWNLESS_EXPEDITION),
                new ExpeditionLine(
                        "message.fantasyweapons.expedition.archer.land",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.NONE),
                new ExpeditionLine(
                        "message.fantasyweapons.expedition.soldier.living",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.NONE),
                new ExpeditionLine(
                        "message.fantasyweapons.expedition.captain.arrived",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.WHITE_BANNER_CAPTAIN),
                new ExpeditionLine(
                        "message.fantasyweapons.expedition.captain.conquest",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.NONE),
                new ExpeditionLine(
                        "message.fantasyweapons.expedition.captain.returned",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.NONE),
                new ExpeditionLine(
                        "message.fantasyweapons.expedition.king",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.NEW_KING),
                new ExpeditionLine(
                        "message.fantasyweapons.expedition.captain.answer",
                        ExpeditionDialoguePacket.Channel.DIALOGUE,
                        ExpeditionDialoguePacket.Speaker.WHITE_BANNER_CAPTAIN)
        };
        for (int i = 0; i < lines.length; i++) {
            ExpeditionLine line = lines[i];
            queueExpeditionLine(line.key, 8 + i * 44, line.channel,
                    line.speaker, 4, 30, 8);
        }
    }

    /**
     * The fixed form uses the stored approach angle at exactly 76 blocks out; otherwise both the
     * angle and a radius of 76 to 83 blocks are random.
     */
    private Vec3 expeditionOrigin(boolean fixedAngle) {
        double angle = fixedAngle && !Double.isNaN(expeditionApproachAngle)
                ? expeditionApproachAngle
                : level.m_213780_().m_188500_() * 6.2831854820251465D;
        double radius = fixedAngle
                ? 76.0D
                : 76.0D + level.m_213780_().m_188500_() * 7.0D;
        return Vec3.m_82512_(center).m_82520_(Math.cos(angle) * radius,
                -0.5D, Math.sin(angle) * radius);
    }

    /**
     * Draws a lance of 11 points, a banner grid of 4 ranks by 3 + floor(progress * 4) files (5 at
     * progress 0.5), two flank columns 3.2 blocks to each side, and ground dust, all scaled by
     * progress.
     */
    private void renderExpeditionApproach(Vec3 origin, double progress) {
        Vec3 inward = Vec3.m_82512_(center).m_82546_(origin)
                .m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 side = new Vec3(-inward.f_82481_, 0.0D, inward.f_82479_);
        DustParticleOptions foreignMarks = new DustParticleOptions(
                new Vector3f(0.94F, 0.93F, 0.86F),
                0.75F + (float) progress * 0.75F);

        double lanceHeight = 0.8D + progress * 1.4D;
        for (int i = 0; i <= 10; i++) {
            sendExpeditionParticle(foreignMarks,
                    origin.m_82520_(0.0D, 0.25D + lanceHeight * i / 10.0D, 0.0D),
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        int files = 3 + Mth.m_14107_(progress * 4.0D);
        for (int rank = 0; rank < 4; rank++) {
            for (int file = 1; file <= files; file++) {
                Vec3 point = origin.m_82520_(0.0D, 0.25D + lanceHeight - rank * 0.20D, 0.0D)
                        .m_82549_(side.m_82490_(file * 0.22D));
                sendExpeditionParticle(foreignMarks, point, 1,
                        0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
        for (int flank = -1; flank <= 1; flank += 2) {
            Vec3 base = origin.m_82549_(side.m_82490_(flank * 3.2D));
            sendExpeditionParticle(foreignMarks, base.m_82520_(0.0D, 0.9D + progress, 0.0D),
                    5, 0.08D, 0.65D, 0.08D, 0.0D);
        }
        sendExpeditionParticle(ParticleTypes.f_123796_,
                origin.m_82520_(0.0D, 0.15D, 0.0D),
                5 + Mth.m_14107_(progress * 8.0D), 2.4D, 0.12D, 2.4D, 0.02D);
    }

    /**
     * Sends particles only to present participants with the force flag, so players far from the
     * origin still receive them.
     */
    private void sendExpeditionParticle(ParticleOptions particle, Vec3 position,
                                        int count, double x, double y,
                                        double z, double speed) {
        for (ServerPlayer player : presentParticipants()) {
            level.m_8624_(player, particle, true,
                    position.f_82479_, position.f_82480_, position.f_82481_,
                    count, x, y, z, speed);
        }
    }

    /**
     * Spawns a 10-unit squad or nothing: if any member fails, every member already added is
     * discarded and false is returned.
     */
    private boolean spawnExpeditionSquad(boolean firstWave) {
        if (livingExpeditionCount() >= EXPEDITION_SOFT_CAP
                || phase == NewKingEncounterPhase.LONE_KING_TRANSITION
                || phase == NewKingEncounterPhase.LONE_KING) return false;
        Vec3 origin = expeditionOrigin(firstWave);
        Vec3 inward = Vec3.m_82512_(center).m_82546_(origin)
                .m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 side = new Vec3(-inward.f_82481_, 0.0D, inward.f_82479_);
        List<ExpeditionLegionEntity> spawned = new ArrayList<>();
        for (int i = 0; i < EXPEDITION_SQUAD_SIZE; i++) {
            // Unit 0 is the captain at the front; units 1 to 9 form three ranks of three at
            // 1.65-block steps with lateral offsets of -1.75, 0 and 1.75, and units 8 and 9 are
            // archers in the last rank.
            boolean captain = i == 0;
            boolean archer = i == 8 || i == 9;
            int rankIndex = Math.max(0, i - 1);
            int rank = captain ? 0 : 1 + rankIndex / 3;
            double lateral = captain ? 0.0D : ((rankIndex % 3) - 1) * 1.75D;
            Vec3 position = origin.m_82549_(inward.m_82490_(rank * 1.65D))
                    .m_82549_(side.m_82490_(lateral));
            ExpeditionLegionEntity unit = NewKingUnitFactory.createExpeditionMember(
                    level, id, captain, archer);
            if (unit == null) continue;
            float yaw = (float) (Mth.m_14136_(inward.f_82481_, inward.f_82479_)
                    * 57.2957763671875D) - 90.0F;
            unit.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0.0F);
            // On the first wave the captain enters at once while the rest wait 30 ticks, and the
            // captain leaps 10 blocks inward.
            unit.setEntranceTicks(firstWave ? (captain ? 0 : 30) : 20);
            if (!level.m_7967_(unit)) {
                unit.m_146870_();
            } else {
                expeditionUnits.add(unit.m_20148_());
                expeditionCacheTick = Long.MIN_VALUE;
                spawned.add(unit);
                if (firstWave && captain) {
                    unit.startArrivalLeap(position.m_82549_(inward.m_82490_(10.0D)));
                }
            }
        }
        if (spawned.size() != EXPEDITION_SQUAD_SIZE) {
            for (ExpeditionLegionEntity unit : spawned) {
                expeditionUnits.remove(unit.m_20148_());
                unit.m_146870_();
            }
            expeditionCacheTick = Long.MIN_VALUE;
            return false;
        }
        sendExpeditionParticle(new DustParticleOptions(
                        new Vector3f(0.94F, 0.91F, 0.74F), 1.75F),
                origin.m_82520_(0.0D, 0.4D, 0.0D), 100, 3.2D, 1.6D, 3.2D, 0.03D);
        sendExpeditionParticle(ParticleTypes.f_123759_,
                origin.m_82520_(0.0D, 0.6D, 0.0D), 56, 2.5D, 1.0D, 2.5D, 0.045D);
        if (firstWave) {
            level.m_5594_(null, BlockPos.m_274446_(origin),
                    SoundEvents.f_11980_, SoundSource.PLAYERS, 4.8F, 0.74F);
            level.m_5594_(null, BlockPos.m_274446_(origin),
                    SoundEvents.f_11677_, SoundSource.PLAYERS, 4.4F, 0.92F);
        } else {
            // Later squads cycle through the horn sounds in order.
            ImmutableList<Holder.Reference<SoundEvent>> horns =
                    SoundEvents.f_215702_;
            level.m_5594_(null, BlockPos.m_274446_(origin),
                    horns.get(Math.floorMod(expeditionHornIndex++, horns.size()))
                            .m_203334_(),
                    SoundSource.PLAYERS, 5.0F, 1.0F);
        }
        return true;
    }

    /**
     * Prunes dead or missing unit ids and marks the cache stale when its count no longer matches,
     * then hands the unit list to the tactics code.
     */
    private void tickExpeditionForces() {
        List<ExpeditionLegionEntity> units = expeditionLegionEntities();
        expeditionUnits.removeIf(id -> {
            Entity entity = level.m_8791_(id);
            return !(entity instanceof ExpeditionLegionEntity unit)
                    || !unit.m_6084_();
        });
        if (expeditionLivingTotal != expeditionUnits.size()) {
            expeditionCacheTick = Long.MIN_VALUE;
        }
        ExpeditionArmyTactics.tick(this, units);
    }

    private void beginExpeditionRetreat() {
        for (ExpeditionLegionEntity unit : expeditionLegionEntities()) {
            unit.beginRetreat();
        }
    }

    /**
     * Refreshes the per-tick expedition scan so the total is current.
     */
    int livingExpeditionCount() {
        expeditionLegionEntities();
        return expeditionLivingTotal;
    }

    int expeditionKillProgress() { return expeditionKillProgress; }

    /**
     * Ticks until the next squad during army phases, never below 0; -1 in any other phase.
     */
    int expeditionReinforcementTicks() {
        if (phase != NewKingEncounterPhase.THREE_ARMIES
                && phase != NewKingEncounterPhase.THRONE_UNSTEADY) return -1;
        return (int) Math.max(0L,
                nextExpeditionReinforcementAt - level.m_46467_());
    }

    /**
     * Spawns each due wave unless its gate closed or the lone king phase began; a wave may come in
     * short when the 50-soldier cap is near, e.g. 47 alive gives 3.
     */
    private void tickPendingWaves() {
        if (pendingWaves.isEmpty()) return;
        Iterator<PendingWave> iterator = pendingWaves.iterator();
        while (iterator.hasNext()) {
            PendingWave wave = iterator.next();
            if (level.m_46467_() < wave.spawnAt) continue;
            iterator.remove();
            if (!isGateOpen(wave.kind)
                    || phase == NewKingEncounterPhase.LONE_KING_TRANSITION
                    || phase == NewKingEncounterPhase.LONE_KING) continue;
            int available = Math.max(0, 50 - totalLivingSoldiers());
            int count = Math.min(BOSS_REINFORCEMENT_SIZE, available);
            Vec3 gate = gatePosition(wave.kind);
            // Clears tracked player blocks around the gate so soldiers do not spawn inside them.
            destroyPlayerPlacedBlocks(gate, 5.5D, 8.0D);
            for (int i = 0; i < count; i++) {
                OldKingdomLegionEntity soldier = spawnLegion(wave.kind, false,
                        gate.m_82549_(formationOffset(wave.kind, i, count)), 12);
                if (soldier != null) soldiers.get(wave.kind).add(soldier.m_20148_());
            }
        }
        // With no waves left the boss's reinforcement marker is reset to -1.
        if (pendingWaves.isEmpty()) {
            NewKingBossEntity boss = boss();
            if (boss != null) boss.setReinforcementKind(-1);
        }
    }

    /**
     * Grants one entity the major-ability lock for its wind-up plus 30 ticks; a wind-up of 20 at
     * tick 1000 locks until 1050. An expired holder is dropped first.
     */
    boolean tryReserveMajor(Entity caster, int windupTicks) {
        long now = level.m_46467_();
        if (majorCaster != null && now >= majorLockedUntil) majorCaster = null;
        if (majorCaster != null && now < majorLockedUntil) return false;
        majorCaster = caster.m_20148_();
        majorLockedUntil = now + windupTicks + 30L;
        return true;
    }

    void releaseMajor(Entity caster) {
        releaseMajor(caster.m_20148_());
    }

    /**
     * Releasing keeps the lock for at least 30 more ticks: released at 1010 with lock 1050 it
     * stays 1050, released at 1030 it becomes 1060.
     */
    void releaseMajor(UUID casterId) {
        if (majorCaster != null && majorCaster.equals(casterId)) {
            majorCaster = null;
            majorLockedUntil = Math.max(majorLockedUntil,
                    level.m_46467_() + 30L);
        }
    }

    /**
     * Available only with no holder and the lock time passed.
     */
    boolean majorAvailable() {
        if (majorCaster != null && level.m_46467_() >= majorLockedUntil) majorCaster = null;
        return majorCaster == null && level.m_46467_() >= majorLockedUntil;
    }

    /**
     * Resets the encounter if the boss is gone outside VICTORY and RESETTING, and treats
     * unresolvable champions as dead, closing their gate and starting the lone-king transition
     * when the last one disappears during combat.
     */
    private void validateEntities() {
        NewKingBossEntity boss = boss();
        if ((boss == null || !boss.m_6084_())
                && phase != NewKingEncounterPhase.VICTORY
                && phase != NewKingEncounterPhase.RESETTING) {
            phase = NewKingEncounterPhase.RESETTING;
        }
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            UUID id = champions.get(kind);
            Entity entity = id == null ? null : level.m_8791_(id);
            if (id != null && (!(entity instanceof OldKingdomLegionEntity legion) || !legion.m_6084_())) {
                champions.remove(kind);
                gates.put(kind, false);
                if (champions.isEmpty() && phase.isCombatActive()
                        && phase != NewKingEncounterPhase.LONE_KING) {
                    startLoneKingTransition();
                }
            }
            pruneSoldiers(kind);
        }
    }

    private void pruneSoldiers(OldKingdomLegionKind kind) {
        soldiers.get(kind).removeIf(id -> {
            Entity entity = level.m_8791_(id);
            return !(entity instanceof OldKingdomLegionEntity legion)
                    || !legion.m_6084_();
        });
    }

    /**
     * Boss target health is 500 times (1 + 0.4 per extra locked player), 900 for three; champions
     * scale by 1 + 0.3 per extra player and keep their current health fraction, at least 1 HP.
     */
    private void refreshHealthScaling() {
        NewKingBossEntity boss = boss();
        if (boss != null) {
            double target = 500.0D * (1.0D + 0.4D
                    * Math.max(0, lockedParticipantCount - 1));
            boss.m_21051_(Attributes.f_22276_).m_22100_(
                    NewKingBossEntity.baseHealthForTarget(target));
            // Starts the boss at 1 HP for the intro's awakening ramp.
            boss.m_21153_(1.0F);
        }
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            OldKingdomLegionEntity champion = champion(kind);
            if (champion == null) continue;
            double oldMax = champion.m_21233_();
            double ratio = oldMax <= 0.0D ? 1.0D
                    : champion.m_21223_() / oldMax;
            double scaled = NewKingUnitFactory.championBaseHealth(kind)
                    * (1.0D + 0.3D * Math.max(0, lockedParticipantCount - 1));
            champion.m_21051_(Attributes.f_22276_).m_22100_(scaled);
            champion.m_21153_((float) Math.max(1.0D, scaled * ratio));
        }
    }

    /**
     * Copies champion presence, champion health per mille (150 of 300 gives 500), army presence,
     * soldier and expedition counts, revives and phase onto the boss.
     */
    private void syncBossState() {
        NewKingBossEntity boss = boss();
        if (boss == null) return;
        int championMask = 0;
        int armyMask = 0;
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            OldKingdomLegionEntity champion = champion(kind);
            if (champion != null) {
                championMask |= kind.bit();
                boss.setChampionHealth(kind, Mth.m_14045_(Math.round(
                        champion.m_21223_() / champion.m_21233_() * 1000.0F), 0, 1000));
            } else {
                boss.setChampionHealth(kind, 0);
            }
            if (livingSoldierCount(kind) > 0) armyMask |= kind.bit();
        }
        boss.setChampionMask(championMask);
        boss.setArmyMask(armyMask);
        boss.setSoldierCount(totalLivingSoldiers());
        boss.setRemainingRevives(remainingRevives);
        boss.setExpeditionCount(livingExpeditionCount());
        boss.setExpeditionKillProgress(expeditionKillProgress);
        boss.setExpeditionReinforcementTicks(expeditionReinforcementTicks());
        boss.setExpeditionArrived(expeditionFirstWaveArrived);
        boss.setEncounterPhase(phase);
    }

    /**
     * Keeps active players within 94 blocks horizontally and between the centre's height and 32
     * above; a player 100 blocks out is moved back to 91 along the same direction, and a player
     * only too high or low keeps their horizontal position.
     */
    private void enforceBoundary() {
        Vec3 centerPos = Vec3.m_82512_(center);
        double radius = 94.0D;
        double radiusSq = radius * radius;
        for (ServerPlayer player : activePlayers()) {
            Vec3 offset = new Vec3(player.m_20185_() - centerPos.f_82479_, 0.0D,
                    player.m_20189_() - centerPos.f_82481_);
            boolean outsideHorizontal = offset.m_82556_() > radiusSq;
            double clampedY = Mth.m_14008_(player.m_20186_(),
                    center.m_123342_(), center.m_123342_() + 32.0D);
            boolean outsideVertical = Math.abs(clampedY - player.m_20186_()) > 0.01D;
            if (!outsideHorizontal && !outsideVertical) continue;
            Vec3 clamped = outsideHorizontal
                    ? offset.m_82541_().m_82490_(radius - 3.0D)
                    : offset;
            player.m_6021_(centerPos.f_82479_ + clamped.f_82479_, clampedY,
                    centerPos.f_82481_ + clamped.f_82481_);
            player.m_20256_(Vec3.f_82478_);
            level.m_8767_(ParticleTypes.f_123789_, player.m_20185_(),
                    player.m_20186_() + 1.0D, player.m_20189_(), 24, 0.7D, 1.0D, 0.7D, 0.04D);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12376_,
                    SoundSource.PLAYERS, 0.7F, 0.55F);
        }
    }

    /**
     * Runs once, only after a confirmed boss kill, for victory recipients who are online; offline
     * recipients get nothing here.
     */
    private void issueRewards() {
        if (!bossDeathConfirmed || rewardIssued) return;
        rewardIssued = true;
        // Falls back to sorted profile names of online recipients when the room manager has no
        // names.
        List<String> names = EmberThroneRoomManager.participantNames(id);
        if (names.isEmpty()) {
            names = victoryRecipients.stream()
                    .map(playerId -> level.m_7654_().m_6846_().m_11259_(playerId))
                    .filter(Objects::nonNull)
                    .map(player -> player.m_36316_().getName())
                    .sorted()
                    .toList();
        }
        for (UUID playerId : victoryRecipients) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
            if (player == null) continue;
            // Checked before awardBossAdvancements grants the first-clear advancement at the end
            // of this loop body.
            boolean firstClear = !AdvancementHelper.hasAdvancementPath(
                    player, "boss_battles/ember_throne_first_clear");
            EmberThroneRewardService.grantVictoryRewards(player, firstClear, names);
            EmberThroneEpilogueManager.recordClearMemory(
                    player, lockedParticipantCount, level.m_46791_(),
                    encounterTick, championDeathOrder, names,
                    playerId.equals(bossKillerId),
                    deathsThisRun.contains(playerId),
                    player.m_21205_());
            if (lockedParticipantCount == 1) {
                EmberThroneEpilogueManager.recordSoloClear(player);
            }
            if (throneAboveThroneEligible.contains(playerId)) {
                PlayerTitleService.unlockPermanent(
                        player, "throne_above_throne", true);
            }
            player.m_213846_(Component.m_237115_(
                    "message.fantasyweapons.new_king.victory"));
            awardBossAdvancements(player);
        }
    }

    /**
     * Builds the solo-regalia set once, on the first INTRO tick and only for solo runs, from
     * participants wearing the full king's set, then removes anyone who dies, revives, leaves the
     * level, disconnects, abandons or takes the set off; it stops changing after the boss dies.
     */
    private void updateSoloRegaliaEligibility() {
        if (!soloRegaliaTrackingInitialized) {
            // Snapshot who wears the full king's set on the first intro tick.
            if (phase != NewKingEncounterPhase.INTRO || phaseTick < 1) return;
            soloRegaliaTrackingInitialized = true;
            if (lockedParticipantCount == 1) {
                for (UUID playerId : participants) {
                    ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
                    if (player != null && KingsFullSetBonusHandler.isWearingFullKingsSet(player)) {
                        soloRegaliaEligible.add(playerId);
                    }
                }
            }
        }
        if (soloRegaliaEligible.isEmpty() || bossDeathConfirmed) return;

        soloRegaliaEligible.removeIf(playerId -> {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
            return player == null
                    || player.m_9236_() != level
                    || deathsThisRun.contains(playerId)
                    || defeatedParticipants.contains(playerId)
                    || disconnectedParticipants.contains(playerId)
                    || abandonedParticipants.contains(playerId)
                    || !KingsFullSetBonusHandler.isWearingFullKingsSet(player);
        });
    }

    /**
     * Drops every candidate if the server check or the malice level no longer holds, and
     * individual players who leave, disconnect, abandon or put on completed godform armor; it
     * stops changing after the boss dies.
     */
    private void updateThroneAboveThroneEligibility() {
        if (throneAboveThroneEligible.isEmpty() || bossDeathConfirmed) return;
        if (!level.m_7654_().m_7035_()
                || WorldMaliceHandler.getCurrentMaliceLevel() < 3) {
            throneAboveThroneEligible.clear();
            return;
        }
        throneAboveThroneEligible.removeIf(playerId -> {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
            return player == null || player.m_9236_() != level
                    || abandonedParticipants.contains(playerId)
                    || disconnectedParticipants.contains(playerId)
                    || wearsCompletedGodformArmor(player);
        });
    }

    /**
     * True if any armor slot holds one of the four godform pieces and the player has the
     * advancement for that piece's path.
     */
    private static boolean wearsCompletedGodformArmor(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35975_) {
            if (stack.m_41720_() instanceof WatcherHelmet
                    && AdvancementHelper.hasAdvancement(player, "apotheosis_path_watcher")) {
                return true;
            }
            if (stack.m_41720_() instanceof AzureCommandChestplate
                    && AdvancementHelper.hasAdvancement(player, "apotheosis_path_azure")) {
                return true;
            }
            if (stack.m_41720_() instanceof WhiteAsh
                    && AdvancementHelper.hasAdvancement(player, "apotheosis_path_rejects")) {
                return true;
            }
            if (stack.m_41720_() instanceof DivineBoots
                    && AdvancementHelper.hasAdvancement(player, "apotheosis_path_divine")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first clear is granted to every recipient; the solo regalia pair needs a solo run with
     * unbroken eligibility; the last two go only to the credited boss killer.
     */
    private void awardBossAdvancements(ServerPlayer player) {
        AdvancementHelper.awardAdvancementPath(player, "boss_battles/ember_throne_first_clear");
        if (lockedParticipantCount == 1 && soloRegaliaEligible.contains(player.m_20148_())) {
            AdvancementHelper.awardAdvancementPath(player, "boss_battles/king_meets_king");
            AdvancementHelper.awardAdvancement(player, "unworthy_throne");
        }
        if (!player.m_20148_().equals(bossKillerId)) return;
        if (allChampionsAliveAtBossDeath) {
            AdvancementHelper.awardAdvancementPath(player, "boss_battles/capture_the_king");
        }
        // Requires the boss's killer to have slain every champion kind.
        if (championKills.getOrDefault(player.m_20148_(), Set.of()).size()
                == OldKingdomLegionKind.values().length) {
            AdvancementHelper.awardAdvancementPath(player, "boss_battles/slay_generals");
        }
    }

    /**
     * Closes scheduled tasks and abilities, discards only entities tagged with this encounter's
     * id, clears all runtime state and removes tracked player blocks.
     */
    void dispose() {
        DelayedTaskScheduler.closeScope(id);
        NewKingAbilityRuntime.cancelEncounter(id);
        NewKingArmyTactics.clear(id);
        NewKingAbilityRuntime.cleanupArenaMounts(level, arenaBounds());
        for (Entity entity : level.m_6249_(null, arenaBounds(),
                candidate -> (candidate instanceof BossFactionEntity faction
                        && faction.getEncounterId().equals(id))
                        || (candidate instanceof ExpeditionLegionEntity expedition
                        && expedition.getEncounterId().equals(id)))) {
            entity.m_146870_();
        }
        bossId = null;
        pendingWaves.clear();
        pendingRevives.clear();
        entryPoints.clear();
        champions.clear();
        throneAboveThroneEligible.clear();
        soldiers.values().forEach(Set::clear);
        targetCache = List.of();
        factionCache = List.of();
        factionSoldierCounts.clear();
        factionSoldierTotal = 0;
        expeditionCache = List.of();
        expeditionLivingTotal = 0;
        expeditionPlanTick = Long.MIN_VALUE;
        expeditionUnits.clear();
        clearPlayerPlacedBlocks();
    }

    /**
     * Removes every tracked block without the break effect, then forgets them.
     */
    private void clearPlayerPlacedBlocks() {
        for (BlockPos position : playerPlacedBlocks) {
            level.m_7471_(position, false);
        }
        playerPlacedBlocks.clear();
    }

    /**
     * The arena box extends 112 blocks horizontally and 64 vertically from the centre block.
     */
    AABB arenaBounds() {
        return new AABB(center).m_82377_(112.0D, 64.0D, 112.0D);
    }

    Vec3 thronePosition() {
        return new Vec3(center.m_123341_() + 0.5D, center.m_123342_(),
                center.m_123343_() + 3.5D);
    }

    /**
     * Living legions of this encounter in the arena, rescanned at most once per game tick.
     */
    List<OldKingdomLegionEntity> factionLegionEntities() {
        refreshFactionCache();
        return factionCache;
    }

    List<ExpeditionLegionEntity> expeditionLegionEntities() {
        long time = level.m_46467_();
        if (expeditionCacheTick == time) return expeditionCache;
        expeditionCacheTick = time;
        expeditionCache = level.m_6443_(ExpeditionLegionEntity.class,
                arenaBounds(),
                entity -> entity.m_6084_()
                        && entity.getEncounterId().equals(id));
        expeditionLivingTotal = expeditionCache.size();
        return expeditionCache;
    }

    /**
     * Rescans on a new game tick and recounts non-champion soldiers per kind and in total.
     */
    private void refreshFactionCache() {
        long time = level.m_46467_();
        if (factionCacheTick == time) return;
        factionCacheTick = time;
        factionCache = level.m_6443_(OldKingdomLegionEntity.class,
                arenaBounds(),
                entity -> entity.m_6084_() && entity.getEncounterId().equals(id));
        factionSoldierCounts.clear();
        factionSoldierTotal = 0;
        for (OldKingdomLegionEntity entity : factionCache) {
            if (entity.isChampion()) continue;
            factionSoldierCounts.merge(entity.getLegionKind(), 1, Integer::sum);
            factionSoldierTotal++;
        }
    }

    /**
     * True at most once every 5 ticks; each true result pushes the next allowed time 5 ticks
     * ahead.
     */
    boolean shouldRefreshExpeditionPlan() {
        long time = level.m_46467_();
        if (time < expeditionPlanTick) return false;
        expeditionPlanTick = time + 5L;
        return true;
    }

    /**
     * Builds the target list once per tick and then filters it to a box of maxRange horizontally
     * and 32 vertically around the given point.
     */
    List<LivingEntity> validTargets(Vec3 around, double maxRange) {
        long time = level.m_46467_();
        if (targetCacheTick != time) {
            targetCacheTick = time;
            // Players must be fully active, but summons still count while their owner is
            // disconnected or waiting for a revive.
            Set<UUID> activeIds = activeParticipantIds();
            Set<UUID> attackIds = new HashSet<>(participants);
            attackIds.removeAll(defeatedParticipants);
            attackIds.removeAll(abandonedParticipants);
            targetCache = level.m_6443_(LivingEntity.class, arenaBounds(),
                    entity -> entity.m_6084_() && ((entity instanceof ExpeditionLegionEntity unit
                            && unit.getEncounterId().equals(id)
                            && !unit.isRetreating())
                            || NewKingCombatRules.isParticipantOrSummon(
                            entity, entity instanceof Player ? activeIds : attackIds)));
        }
        AABB area = new AABB(around, around).m_82377_(maxRange, 32.0D, maxRange);
        return targetCache.stream()
                .filter(Entity::m_6084_).filter(entity -> area.m_82390_(entity.m_20182_())).toList();
    }

    ServerLevel level() { return level; }
    boolean wasVictorious() { return bossDeathConfirmed; }

    /**
     * JINJUN's gate is 32 blocks north; YUESHEN and HUGUAN sit 28 blocks west and east and 18
     * south.
     */
    Vec3 gatePosition(OldKingdomLegionKind kind) {
        return switch (kind) {
            case JINJUN -> Vec3.m_82539_(center.m_7918_(0, 0, -32));
            case YUESHEN -> Vec3.m_82539_(center.m_7918_(-28, 0, 18));
            case HUGUAN -> Vec3.m_82539_(center.m_7918_(28, 0, 18));
        };
    }

    /**
     * Lays out rows of three moving inward from the gate: index 0 of 4 sits 2 blocks in and 1.8 to
     * one side, and index 4 of 6 sits 2 + (4 / 3.0) * 1.8 = 4.4 blocks in at the centre line. A
     * single soldier gets no side shift because count - 1 is 0.
     */
    private Vec3 formationOffset(OldKingdomLegionKind kind, int index, int count) {
        Vec3 gate = gatePosition(kind);
        Vec3 inward = Vec3.m_82512_(center).m_82546_(gate).m_82542_(1.0D, 0.0D, 1.0D);
        // Guards normalisation if the gate ever coincides with the centre.
        if (inward.m_82556_() < 0.01D) inward = new Vec3(0.0D, 0.0D, 1.0D);
        inward = inward.m_82541_();
        Vec3 side = new Vec3(-inward.f_82481_, 0.0D, inward.f_82479_);
        double ranks = index / 3.0D;
        double lateral = ((index % 3) - Math.min(1, count - 1)) * 1.8D;
        return inward.m_82490_(2.0D + ranks * 1.8D).m_82549_(side.m_82490_(lateral));
    }

    /**
     * Each kind has its own dust colour and sound pitch; openings use more and larger particles
     * and a louder sound than closings.
     */
    void renderGate(OldKingdomLegionKind kind, Vec3 gate, boolean opening) {
        Vector3f dust = switch (kind) {
            case JINJUN -> new Vector3f(1.0F, 0.46F, 0.08F);
            case YUESHEN -> new Vector3f(0.36F, 0.68F, 1.0F);
            case HUGUAN -> new Vector3f(0.94F, 0.26F, 0.38F);
        };
        level.m_8767_(new DustParticleOptions(dust, opening ? 1.8F : 1.1F),
                gate.f_82479_, gate.f_82480_ + 0.2D, gate.f_82481_,
                opening ? 90 : 45, 2.4D, 1.8D, 2.4D, 0.02D);
        level.m_8767_(opening ? ParticleTypes.f_123760_
                : ParticleTypes.f_123762_,
                gate.f_82479_, gate.f_82480_ + 1.0D, gate.f_82481_,
                opening ? 80 : 35, 2.2D, 1.5D, 2.2D, 0.08D);
        level.m_5594_(null, BlockPos.m_274446_(gate),
                opening ? SoundEvents.f_11860_ : SoundEvents.f_11738_,
                SoundSource.HOSTILE, opening ? 1.2F : 0.9F,
                switch (kind) {
                    case JINJUN -> 0.72F;
                    case YUESHEN -> 1.15F;
                    case HUGUAN -> 1.42F;
                });
    }

    /**
     * Resets the phase clock and tells the boss, so every phase's timeline counts from 0.
     */
    private void setPhase(NewKingEncounterPhase next) {
        phase = next;
        phaseTick = 0;
        NewKingBossEntity boss = boss();
        if (boss != null) boss.setEncounterPhase(next);
    }

    private record PendingWave(OldKingdomLegionKind kind, long spawnAt) {}
    private record PendingRevive(long readyAt, GameType returnMode) {}
    private record PendingRoyalLine(String key, long showAt,
                                     int fadeIn, int stay, int fadeOut,
                                     boolean expedition,
                                     ExpeditionDialoguePacket.Channel channel,
                                     ExpeditionDialoguePacket.Speaker speaker) {}
    private record ExpeditionLine(String key,
                                   ExpeditionDialoguePacket.Channel channel,
                                   ExpeditionDialoguePacket.Speaker speaker) {}
}
