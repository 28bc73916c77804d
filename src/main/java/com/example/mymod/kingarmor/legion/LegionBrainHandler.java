/*
 * Periodically retargets each owner's guard legions on the server. At the end of a server tick,
 * each owner whose turn has come gets a threat list built around them or their arena. That list is
 * scored per legion to pick a squad objective, then a target for each living skeleton member.
 * Arena owners sharing a level and encounter share one raw entity scan and one pair of
 * attacker-count maps for that tick, so their guards spread over targets. Every pick raises the
 * counts that later members, legions and teammates are penalised by.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionBrainHandler {
    /**
     * Retarget period in server ticks for owners with 40 guards or fewer.
     */
    private static final int NORMAL_INTERVAL = 10;
    /**
     * Slower period used once an owner has more than 40 guards, halving how often their legions
     * are rescored.
     */
    private static final int SOFT_LIMIT_INTERVAL = 20;
    /**
     * Fixed id for the arena follow-range bonus; reusing the same id lets the modifier be found,
     * kept single and removed later.
     */
    private static final UUID ARENA_FOLLOW_RANGE =
            UUID.fromString("f95e7b04-5d2e-4e53-b413-0f694a1340bc");

    private LegionBrainHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Server tick counter, used only to decide which owners run this tick.
        int tick = event.getServer().m_129921_();
        // Lives for this tick only: arena owners with the same level and encounter id reuse one
        // scan and one set of assignment counts from it.
        Map<TeamThreatKey, TeamThreatFrame> teamFrames = new HashMap<>();
        for (UUID ownerId : KingGuardTracker.ownerIds()) {
            // Owners with no legions are skipped before any player lookup.
            int guards = KingGuardTracker.ownedLegionIds(ownerId).size();
            if (guards == 0) {
                continue;
            }
            ServerPlayer owner =
                    event.getServer().m_6846_().m_11259_(ownerId);
            // Offline owners, or owners not in a server level, are skipped, so their guards are
            // not retargeted by this pass.
            if (owner == null || !(owner.m_9236_() instanceof ServerLevel level)) {
                continue;
            }
            boolean arenaBattle = NewKingArena.isLegionBattleMode(owner);
            // For example 41 guards gives a 20-tick period, 40 gives 10.
            int interval = guards > 40
                    ? SOFT_LIMIT_INTERVAL
                    : NORMAL_INTERVAL;
            // Arena battles run on a fixed cadence; otherwise owners are staggered by their id.
            if (arenaBattle
                    ? Math.floorMod(tick, 5) != 0
                    : Math.floorMod(tick + ownerId.hashCode(), interval) != 0) {
                continue;
            }
            // Reached once per period: with interval 10 and an id hash of 3, on ticks 7, 17, 27.
            // Arena owners all run together on multiples of 5, which lets them share one team
            // frame in that tick.
            tickOwner(level, owner, teamFrames);
        }
    }

    /**
     * Runs one retarget pass for a single owner: collects the owner's usable legions, builds the
     * threat candidates (shared in arenas, owner-specific otherwise) and hands each legion to
     * assignTargets with the attacker-count maps that apply.
     */
    private static void tickOwner(
            ServerLevel level,
            ServerPlayer owner,
            Map<TeamThreatKey, TeamThreatFrame> teamFrames
    ) {
        boolean arenaBattle = NewKingArena.isLegionBattleMode(owner);
        // Only legions that resolve, are operational and whose leader is in the owner's level take
        // part; others are left untouched this pass.
        List<GuardLegion> legions =
                KingGuardTracker.ownedLegionIds(owner.m_20148_())
                        .stream()
                        .map(LegionManager::resolve)
                        .flatMap(Optional::stream)
                        .filter(GuardLegion::isOperational)
                        .filter(legion -> legion.leader().m_9236_() == level)
                        .toList();
        if (legions.isEmpty()) {
            return;
        }

        // Arena scans centre on the encounter's arena when one is known, else on the owner, and
        // reach 96 blocks instead of 30.
        Vec3 scanCenter = arenaBattle
                ? NewKingEncounterManager.arenaCenterForPlayer(owner.m_20148_())
                        .orElse(owner.m_20182_())
                : owner.m_20182_();
        double scanRadius = arenaBattle ? 96.0 : 30.0;
        // Entity that recently threatened the owner, if any; it is flagged as a direct threat and
        // may be added even when outside the scan box.
        LivingEntity directThreat =
                LegionThreatManager.recentThreat(owner).orElse(null);
        OwnerThreatFrame threatFrame;
        Map<UUID, Integer> assignments;
        Map<UUID, Integer> squadAssignments;
        if (arenaBattle) {
            UUID teamId = NewKingEncounterManager.encounterId(owner)
                    .orElse(owner.m_20148_());
            TeamThreatKey key = new TeamThreatKey(level, teamId);
            // The first arena owner of a team this tick performs the raw scan; later owners with
            // the same level and encounter reuse it.
            TeamThreatFrame frame =
                    teamFrames.computeIfAbsent(key,
                            ignored -> new TeamThreatFrame(
                                    scanRawThreats(level, scanCenter, scanRadius)));
            // The shared raw scan is filtered per owner, because which entities may be targeted
            // depends on the owner.
            threatFrame = OwnerThreatFrame.fromSharedScan(
                    level, owner, frame.rawThreats, directThreat);
            assignments = frame.memberAssignments;
            squadAssignments = frame.squadAssignments;
        } else {
            threatFrame = OwnerThreatFrame.fromOwnerScan(
                    level, owner, scanCenter, scanRadius, directThreat);
            // Outside arenas counts start at zero for each owner, so different owners' guards do
            // not avoid each other's targets.
            assignments = new HashMap<>();
            squadAssignments = new HashMap<>();
        }

        for (GuardLegion legion : legions) {
            // Applied on every pass so the follow-range bonus appears when arena mode begins and
            // is removed once it ends.
            updateArenaFollowRange(legion, arenaBattle);
            // HOLD outside arenas uses a separate 14-block scan around the leader's hold position;
            // in arenas every legion uses the owner's list whatever its command.
            List<ThreatCandidate> candidates =
                    !arenaBattle && legion.command() == LegionCommand.HOLD
                    ? threatFrame.holdThreats(LegionManager.holdPosition(legion.leader()))
                    : threatFrame.ownerThreats;
            assignTargets(legion, owner, candidates, assignments, squadAssignments,
                    arenaBattle);
        }
    }

    /**
     * Arena scan: every living entity in a cube of half-width radius around center, with no owner
     * filter so one result can serve every owner of the team.
     */
    private static List<LivingEntity> scanRawThreats(
            ServerLevel level,
            Vec3 center,
            double radius
    ) {
        AABB area = new AABB(center, center).m_82400_(radius);
        return level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_);
    }

    /**
     * Owner-specific scan: living entities in the cube that the owner's legion may target, each
     * captured relative to that owner. The direct threat is appended at the end only when
     * requested and not already found, so it appears at most once.
     */
    private static List<ThreatCandidate> scanOwnerThreats(
            ServerLevel level,
            Vec3 center,
            double radius,
            ServerPlayer owner,
            LivingEntity directThreat,
            boolean appendDistantDirectThreat
    ) {
        AABB area = new AABB(center, center).m_82400_(radius);
        List<LivingEntity> raw = level.m_6443_(LivingEntity.class, area,
                entity -> entity.m_6084_()
                        && LegionRelations.canTarget(owner.m_20148_(), entity));
        // One spare slot for the possibly appended direct threat.
        List<ThreatCandidate> result = new ArrayList<>(raw.size() + 1);
        boolean directInRange = false;
        for (LivingEntity entity : raw) {
            boolean direct = entity == directThreat;
            result.add(ThreatCandidate.capture(entity, owner, direct));
            directInRange |= direct;
        }
        appendDirectThreat(result, owner, directThreat,
                appendDistantDirectThreat && !directInRange);
        // Returned unmodifiable, since HOLD results are cached and reused by other legions in the
        // same pass.
        return List.copyOf(result);
    }

    /**
     * Applies the same alive and targetability tests as scanOwnerThreats to an already scanned
     * list, so shared arena scans yield the same kind of candidate list.
     */
    private static List<ThreatCandidate> filterThreats(
            List<LivingEntity> raw,
            ServerPlayer owner,
            LivingEntity directThreat,
            boolean appendDistantDirectThreat
    ) {
        List<ThreatCandidate> result = new ArrayList<>();
        boolean directInRange = false;
        for (LivingEntity entity : raw) {
            if (!entity.m_6084_()
                    || !LegionRelations.canTarget(owner.m_20148_(), entity)) {
                continue;
            }
            boolean direct = entity == directThreat;
            result.add(ThreatCandidate.capture(entity, owner, direct));
            directInRange |= direct;
        }
        appendDirectThreat(result, owner, directThreat,
                appendDistantDirectThreat && !directInRange);
        return List.copyOf(result);
    }

    /**
     * Adds the direct threat only when asked and when it is alive, in the owner's level and
     * targetable; callers pass false once it was found in range, avoiding a duplicate.
     */
    private static void appendDirectThreat(
            List<ThreatCandidate> result,
            ServerPlayer owner,
            LivingEntity directThreat,
            boolean shouldAppend
    ) {
        if (shouldAppend
                && directThreat != null
                && directThreat.m_6084_()
                && directThreat.m_9236_() == owner.m_9236_()
                && LegionRelations.canTarget(owner.m_20148_(), directThreat)) {
            result.add(ThreatCandidate.capture(directThreat, owner, true));
        }
    }

    /**
     * Chooses targets for one legion. Candidates are cut to those within the command's leash
     * range, a squad objective is picked and recorded, then members are scored one by one in
     * priority order, each pick updating the attacker counts that later members and legions see.
     */
    private static void assignTargets(
            GuardLegion legion,
            ServerPlayer owner,
            List<ThreatCandidate> rawThreats,
            Map<UUID, Integer> assignments,
            Map<UUID, Integer> squadAssignments,
            boolean arenaBattle
    ) {
        // Leash point: the leader in arenas, the centre of the hold block for HOLD, and the owner
        // otherwise.
        Vec3 leash = arenaBattle
                ? legion.leader().m_20182_()
                : legion.command() == LegionCommand.HOLD
                ? Vec3.m_82512_(LegionManager.holdPosition(legion.leader()))
                : owner.m_20182_();
        double range = arenaBattle ? 216.0 : switch (legion.command()) {
            case ESCORT -> 18.0;
            case ASSAULT -> 30.0;
            case HOLD -> 14.0;
        };
        // Compared against squared distances: ESCORT's 18 blocks gives 324, so a threat 17 blocks
        // away (289) is kept and one 19 blocks away (361) dropped.
        double rangeSq = range * range;
        List<ThreatCandidate> threats =
                new ArrayList<>(rawThreats.size());
        for (ThreatCandidate candidate : rawThreats) {
            LivingEntity entity = candidate.entity;
            // Liveness is checked again because candidates were captured before earlier legions
            // acted; the level must match the leader's.
            if (entity.m_6084_()
                    && entity.m_9236_() == legion.leader().m_9236_()
                    && entity.m_20238_(leash) <= rangeSq) {
                threats.add(candidate);
            }
        }

        LegionType type = LegionType.fromId(legion.type());
        // One objective per legion; recording it makes the next legion sharing these maps score
        // that entity 430 lower, spreading legions over targets.
        LivingEntity squadObjective = selectSquadObjective(
                legion, type, owner, threats, squadAssignments);
        if (squadObjective != null) {
            squadAssignments.merge(squadObjective.m_20148_(), 1, Integer::sum);
        }
        // Living members ordered by ascending role targetPriority, then formation slot; earlier
        // members choose first and so meet emptier attacker counts, and the reserve is the last in
        // this order.
        List<Skeleton> members = legion.members().stream()
                .filter(LivingEntity::m_6084_)
                .sorted(Comparator
                        .comparingInt((Skeleton guard) ->
                                LegionRole.fromId(guard.getPersistentData()
                                        .m_128461_(
                                                "fantasyweapons:legion_role")).targetPriority())
                        .thenComparingInt(guard ->
                                guard.getPersistentData()
                                        .m_128451_("fantasyweapons:formation_slot")))
                .toList();
        // While escorting, the last member stays back to guard the owner against nearby threats.
        int reserveIndex = !arenaBattle
                && legion.command() == LegionCommand.ESCORT
                && members.size() > 1
                ? members.size() - 1
                : -1;
        // The reserve only engages the nearest threat within 8 blocks of the owner (64 is a
        // squared distance); with none it drops its target.
        LivingEntity reserveThreat = reserveIndex >= 0
                ? nearestThreat(threats, owner, 64.0)
                : null;
        for (int index = 0; index < members.size(); index++) {
            Skeleton guard = members.get(index);
            // In an emergency the reserve is scored like any other member.
            if (index == reserveIndex && !isEmergency(owner)) {
                if (reserveThreat == null) {
                    clearTarget(guard);
                } else {
                    // setTarget runs only on a change, so an unchanged target is not reset every
                    // pass.
                    if (guard.m_5448_() != reserveThreat) {
                        guard.m_6710_(reserveThreat);
                    }
                    // The reserve's pick is counted so later members see it, though it skips the
                    // maxAttackers check that scored picks pass.
                    assignments.merge(reserveThreat.m_20148_(), 1, Integer::sum);
                }
                continue;
            }
            LegionRole role = LegionRole.fromId(guard.getPersistentData()
                    .m_128461_("fantasyweapons:legion_role"));
            LivingEntity target = selectMemberTarget(
                    guard, role, owner, threats, squadObjective, assignments);
            if (target == null) {
                clearTarget(guard);
                continue;
            }
            assignments.merge(target.m_20148_(), 1, Integer::sum);
            if (guard.m_5448_() != target) {
                guard.m_6710_(target);
            }
        }
    }

    /**
     * Scores every in-range candidate from the owner's position and returns the highest, ties
     * going to the later candidate since >= is used; null when there are none. Each legion already
     * committed to an entity costs 430, an entity some member already targets gains 180, and the
     * legion type adds its own bias.
     */
    private static LivingEntity selectSquadObjective(
            GuardLegion legion,
            LegionType type,
            ServerPlayer owner,
            List<ThreatCandidate> threats,
            Map<UUID, Integer> squadAssignments
    ) {
        // Holds the ids of entities the members currently target, not the members themselves.
        Set<UUID> members = new HashSet<>();
        for (Skeleton guard : legion.members()) {
            if (guard.m_5448_() != null) {
                members.add(guard.m_5448_().m_20148_());
            }
        }
        LivingEntity best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (ThreatCandidate candidate : threats) {
            LivingEntity entity = candidate.entity;
            double score = threatScore(candidate, owner.m_20182_());
            score -= squadAssignments.getOrDefault(entity.m_20148_(), 0) * 430.0;
            if (members.contains(entity.m_20148_())) {
                score += 180.0;
            }
            // Real distance in blocks from the owner, used by the type-based terms.
            double kingDistance = Math.sqrt(entity.m_20280_(owner));
            score += switch (type) {
                // Near threats weigh most: 260 at the owner, 120 at 10 blocks, nothing beyond
                // about 18.6 blocks.
                case JINJUN -> Math.max(0.0, 260.0 - kingDistance * 14.0);
                // A mob targeting the owner, one of the owner's units or an ally gets a flat 380;
                // otherwise a milder closeness bonus, 90 at 10 blocks and zero past 25.
                case YUESHEN -> entity instanceof Mob mob
                        && mob.m_5448_() != null
                        && (mob.m_5448_() == owner
                        || LegionRelations.isOwnedBy(
                        mob.m_5448_(), owner.m_20148_())
                        || EmberThroneTeamRules.areAllied(mob.m_5448_(), owner))
                        ? 380.0
                        : Math.max(0.0, 150.0 - kingDistance * 6.0);
                // Grows with distance instead: 90 at 10 blocks, capped at 210 from about 23.3
                // blocks.
                case HUGUAN -> Math.min(210.0, kingDistance * 9.0);
            };
            if (score >= bestScore) {
                bestScore = score;
                best = entity;
            }
        }
        return best;
    }

    /**
     * Scores candidates from the guard's position and returns the best one below its attacker cap,
     * or null if every candidate is full or there are none.
     */
    private static LivingEntity selectMemberTarget(
            Skeleton guard,
            LegionRole role,
            ServerPlayer owner,
            List<ThreatCandidate> threats,
            LivingEntity objective,
            Map<UUID, Integer> assignments
    ) {
        LivingEntity best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (ThreatCandidate candidate : threats) {
            LivingEntity entity = candidate.entity;
            // Counts include picks by earlier members, earlier legions and, in arenas, other
            // owners of the team during this tick.
            int assigned = assignments.getOrDefault(entity.m_20148_(), 0);
            if (assigned >= candidate.maxAttackers) {
                continue;
            }
            double score = threatScore(candidate, guard.m_20182_());
            // Example: a candidate already taken by two guards loses 370, and being 10 blocks away
            // costs another 80.
            score -= assigned * 185.0;
            score -= Math.sqrt(guard.m_20280_(entity)) * 8.0;
            // Bonus for the current target, so another candidate must out-score it by this margin
            // before the guard switches.
            if (guard.m_5448_() == entity) {
                score += 210.0;
            }
            if (entity == objective) {
                // The legion objective pulls leaders and vanguards hardest and support least.
                score += switch (role) {
                    case LEADER -> 420.0;
                    case VANGUARD -> 360.0;
                    case GUARD -> 190.0;
                    case SUPPORT -> 100.0;
                };
            }
            // Support members also favour threats near the owner: 240 at the owner, zero from
            // about 13.3 blocks.
            if (role == LegionRole.SUPPORT) {
                double kingDistance = Math.sqrt(entity.m_20280_(owner));
                score += Math.max(0.0, 240.0 - kingDistance * 18.0);
            }
            if (score >= bestScore) {
                bestScore = score;
                best = entity;
            }
        }
        return best;
    }

    /**
     * Returns the candidate closest to the owner whose squared distance is at most maxDistanceSq,
     * or null.
     */
    private static LivingEntity nearestThreat(
            List<ThreatCandidate> threats,
            ServerPlayer owner,
            double maxDistanceSq
    ) {
        LivingEntity best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (ThreatCandidate candidate : threats) {
            double distance = candidate.entity.m_20280_(owner);
            if (distance <= maxDistanceSq && distance < bestDistance) {
                bestDistance = distance;
                best = candidate.entity;
            }
        }
        return best;
    }

    /**
     * Base priority shared by squad and member scoring. Closeness to the anchor gives up to 100,
     * falling 0.2 per squared block to zero at about 22.4 blocks (10 blocks gives 80); flags add
     * 500 for attacking the owner, 1000 for the direct threat, 250 for a dragon or wither and 750
     * for the boss faction, plus up to 100 from max health.
     */
    private static double threatScore(
            ThreatCandidate candidate,
            Vec3 anchor
    ) {
        LivingEntity entity = candidate.entity;
        double distanceScore =
                100.0 - Math.min(100.0, entity.m_20238_(anchor) * 0.2);
        double score = distanceScore;
        if (candidate.attackingOwner) {
            score += 500.0;
        }
        if (candidate.directThreat) {
            score += 1000.0;
        }
        if (candidate.majorBoss) {
            score += 250.0;
        }
        if (candidate.bossFaction) {
            score += 750.0;
        }
        score += candidate.healthScore;
        return score;
    }

    /**
     * Cap on guards per target: 18 for dragons, withers and the boss faction, 6 for players, 8 for
     * mobs with at least 60 max health, else 3, so a 20-health mob takes 3.
     */
    private static int maxAttackers(LivingEntity target) {
        if (target instanceof EnderDragon || target instanceof WitherBoss
                || NewKingCombatRules.isBossFaction(target)) {
            return 18;
        }
        if (target instanceof ServerPlayer) {
            return 6;
        }
        return target.m_21233_() >= 60.0F ? 8 : 3;
    }

    /**
     * Gives each member a +96 additive follow-range modifier in arena mode and removes it
     * otherwise; the existence check keeps it from being added twice.
     */
    private static void updateArenaFollowRange(
            GuardLegion legion,
            boolean enabled
    ) {
        for (Skeleton guard : legion.members()) {
            AttributeInstance range =
                    guard.m_21051_(Attributes.f_22277_);
            if (range == null) {
                continue;
            }
            AttributeModifier existing =
                    range.m_22111_(ARENA_FOLLOW_RANGE);
            if (enabled && existing == null) {
                range.m_22118_(new AttributeModifier(
                        ARENA_FOLLOW_RANGE,
                        "NewKingArenaLegionRange",
                        96.0,
                        AttributeModifier.Operation.ADDITION));
            } else if (!enabled && existing != null) {
                range.m_22120_(ARENA_FOLLOW_RANGE);
            }
        }
    }

    /**
     * True when the owner is at or below 30% health (6 of 20) or was threatened within the 40
     * window passed to the threat manager; this releases the reserve into normal targeting.
     */
    private static boolean isEmergency(ServerPlayer owner) {
        return owner.m_21223_() <= owner.m_21233_() * 0.30F
                || LegionThreatManager.wasRecentlyThreatened(owner, 40L);
    }

    /**
     * Drops the guard's target and stops its navigation so it quits moving toward the old one;
     * guards without a target are left alone.
     */
    private static void clearTarget(Skeleton guard) {
        if (guard.m_5448_() != null) {
            guard.m_6710_(null);
            guard.m_21573_().m_26573_();
        }
    }

    /**
     * Snapshot of one entity's scoring inputs, computed once per owner scan instead of once per
     * guard.
     */
    private record ThreatCandidate(
            LivingEntity entity,
            boolean attackingOwner,
            boolean directThreat,
            boolean majorBoss,
            boolean bossFaction,
            double healthScore,
            int maxAttackers
    ) {
        /**
         * attackingOwner depends on the owner, which is why shared arena scans are captured again
         * per owner.
         */
        private static ThreatCandidate capture(
                LivingEntity entity,
                ServerPlayer owner,
                boolean directThreat
        ) {
            return new ThreatCandidate(
                    entity,
                    entity instanceof Mob mob && mob.m_5448_() == owner,
                    directThreat,
                    entity instanceof EnderDragon
                            || entity instanceof WitherBoss,
                    NewKingCombatRules.isBossFaction(entity),
                    Math.min(100.0, entity.m_21233_()),
                    LegionBrainHandler.maxAttackers(entity));
        }
    }

    /**
     * Candidates for one owner pass: the main owner-relative list plus HOLD scans cached by hold
     * position, so legions holding the same block share one scan.
     */
    private static final class OwnerThreatFrame {
        private final ServerLevel level;
        private final ServerPlayer owner;
        private final LivingEntity directThreat;
        private final List<ThreatCandidate> ownerThreats;
        private final Map<Long, List<ThreatCandidate>> holdThreats =
                new HashMap<>();

        private OwnerThreatFrame(
                ServerLevel level,
                ServerPlayer owner,
                LivingEntity directThreat,
                List<ThreatCandidate> ownerThreats
        ) {
            this.level = level;
            this.owner = owner;
            this.directThreat = directThreat;
            this.ownerThreats = ownerThreats;
        }

        private static OwnerThreatFrame fromSharedScan(
                ServerLevel level,
                ServerPlayer owner,
                List<LivingEntity> rawThreats,
                LivingEntity directThreat
        ) {
            return new OwnerThreatFrame(level, owner, directThreat,
                    LegionBrainHandler.filterThreats(rawThreats, owner,
                            directThreat, true));
        }

        private static OwnerThreatFrame fromOwnerScan(
                ServerLevel level,
                ServerPlayer owner,
                Vec3 center,
                double radius,
                LivingEntity directThreat
        ) {
            return new OwnerThreatFrame(level, owner, directThreat,
                    LegionBrainHandler.scanOwnerThreats(level, center,
                            radius, owner, directThreat, true));
        }

        /**
         * Keyed by the packed block position; the distant direct threat is never appended here, so
         * a HOLD legion only sees threats within 14 blocks of its post.
         */
        private List<ThreatCandidate> holdThreats(
                BlockPos holdPosition
        ) {
            return holdThreats.computeIfAbsent(
                    holdPosition.m_121878_(),
                    ignored -> LegionBrainHandler.scanOwnerThreats(level,
                            Vec3.m_82512_(holdPosition), 14.0, owner,
                            directThreat, false));
        }
    }

    /**
     * Groups arena owners by level and encounter id (the owner's own id without an encounter) so
     * they share one frame within a tick.
     */
    private record TeamThreatKey(ServerLevel level, UUID teamId) {
    }

    /**
     * Team-wide state for one tick: the unmodifiable raw scan and counts of guards per target and
     * legions per objective, keyed by entity id.
     */
    private static final class TeamThreatFrame {
        private final List<LivingEntity> rawThreats;
        private final Map<UUID, Integer> memberAssignments =
                new HashMap<>();
        private final Map<UUID, Integer> squadAssignments =
                new HashMap<>();

        private TeamThreatFrame(List<LivingEntity> rawThreats) {
            this.rawThreats = List.copyOf(rawThreats);
        }
    }
}
