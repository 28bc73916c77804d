/*
 * Client cache of each player's ascension snapshot taken from sync packets, plus visuals derived
 * from it: a domain frame built from five spear positions, movement trails, Daluo phase ages and
 * short-lived visual strikes. update handles sync packets and addVisual queues strikes. Each
 * client tick ages the phases, extends the trails, advances the strikes and toggles the local
 * player's f_19794_ flag. Logout clears all of it. Readers get copies or Optionals, so they never
 * hold the live collections.
 */
package com.example.mymod.YingJie.ascension.client;

import com.example.mymod.YingJie.ClientSideYingJieData;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.YingJieAscensionVisualPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "fantasyweapons",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientYingJieAscensionState {
    /**
     * Only players whose latest snapshot is non-empty keep an entry, because update removes the
     * empty ones.
     */
    private static final Map<UUID, SyncYingJieAscensionPacket> PLAYERS = new HashMap<>();
    /**
     * A frame stays in place until the phase is 0 and the five-qi domain is off, even when later
     * packets no longer carry five spears.
     */
    private static final Map<UUID, DomainFrame> DOMAIN_FRAMES = new HashMap<>();
    /**
     * Holds at most 20 recent positions for each player, and only while that player is in phase 1.
     */
    private static final Map<UUID, Deque<Vec3>> TRAVERSE_TRAILS = new HashMap<>();
    /**
     * Counts client ticks since a player's phase last changed to a non-zero value.
     */
    private static final Map<UUID, Integer> DALUO_PHASE_AGES = new HashMap<>();
    private static final List<VisualStrike> STRIKES = new ArrayList<>();
    /**
     * Set while this class is forcing f_19794_ on the local player, so that the value saved below
     * is restored just once.
     */
    private static boolean localNoPhysicsOverridden;
    private static boolean previousLocalNoPhysics;

    private ClientYingJieAscensionState() {
    }

    public static void update(SyncYingJieAscensionPacket packet) {
        SyncYingJieAscensionPacket previous = PLAYERS.get(packet.playerId());
        // The age resets on the first snapshot or on any phase change, and a change to phase 0
        // drops the age entirely.
        if (previous == null || previous.daluoPhase() != packet.daluoPhase()) {
            if (packet.daluoPhase() == 0) {
                DALUO_PHASE_AGES.remove(packet.playerId());
            } else {
                DALUO_PHASE_AGES.put(packet.playerId(), 0);
            }
        }
        // A new frame is built only when there are exactly five spears and either the domain is on
        // or the phase is 1. Otherwise the previous frame stays.
        if (packet.spears().size() == 5
                && (packet.fiveQiDomain() || packet.daluoPhase() == 1)) {
            List<Vec3> positions = packet.spears().stream()
                    .map(SyncYingJieAscensionPacket.SpearSnapshot::position)
                    .toList();
            // The center is the mean position: the five vectors are summed, then scaled by one
            // fifth.
            Vec3 center = positions.stream()
                    .reduce(Vec3.f_82478_, Vec3::m_82549_)
                    .m_82490_(1.0D / positions.size());
            // The radius is the farthest spear's distance from the center, clamped to 4..64. If
            // every spear sits 2 blocks out, the radius becomes 4.
            double radius = positions.stream()
                    .mapToDouble(position -> position.m_82554_(center))
                    .max()
                    .orElse(6.0D);
            DOMAIN_FRAMES.put(packet.playerId(), new DomainFrame(
                    center,
                    Mth.m_14008_(radius, 4.0D, 64.0D),
                    positions));
        }
        // A snapshot with no flowers, no flags, phase 0 and no spears counts as empty. Removing it
        // also lets onClientTick prune that player's phase age.
        boolean empty = packet.flowerMask() == 0
                && !packet.threeFlowers()
                && !packet.fiveQiDomain()
                && !packet.qingyun()
                && !packet.sealed()
                && packet.daluoPhase() == 0
                && packet.spears().isEmpty();
        if (empty) {
            PLAYERS.remove(packet.playerId());
        } else {
            PLAYERS.put(packet.playerId(), packet);
        }
        // The frame and trail are cleared only when both the phase is 0 and the domain is off.
        if (packet.daluoPhase() == 0
                && !packet.fiveQiDomain()) {
            DOMAIN_FRAMES.remove(packet.playerId());
            TRAVERSE_TRAILS.remove(packet.playerId());
        }
    }

    public static void addVisual(YingJieAscensionVisualPacket packet) {
        // Each strike starts at age 0, with its lifetime in ticks taken from lifetime(type).
        STRIKES.add(new VisualStrike(
                packet.type(),
                packet.start(),
                packet.end(),
                packet.color(),
                packet.seed(),
                0,
                lifetime(packet.type())));
    }

    public static Optional<SyncYingJieAscensionPacket> get(UUID playerId) {
        return Optional.ofNullable(PLAYERS.get(playerId));
    }

    public static List<SyncYingJieAscensionPacket> players() {
        // List.copyOf returns an immutable snapshot, so callers cannot change the cache and later
        // ticks do not change a list they already hold.
        return List.copyOf(PLAYERS.values());
    }

    public static List<VisualStrike> strikes() {
        return List.copyOf(STRIKES);
    }

    public static Optional<DomainFrame> domainFrame(UUID playerId) {
        return Optional.ofNullable(DOMAIN_FRAMES.get(playerId));
    }

    public static boolean canRequestDaluoEnd(UUID playerId) {
        // Both conditions are needed: the phase must be 2, and 100 client ticks must have passed
        // since that phase began, which is about five seconds at 20 ticks per second.
        return get(playerId).map(snapshot -> snapshot.daluoPhase() == 2).orElse(false)
                && DALUO_PHASE_AGES.getOrDefault(playerId, 0) >= 100;
    }

    public static List<Vec3> traverseTrail(UUID playerId) {
        Deque<Vec3> trail = TRAVERSE_TRAILS.get(playerId);
        return trail == null ? List.of() : List.copyOf(trail);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The flag is updated before the snapshots are aged, so it follows the newest phase that
        // update received.
        updateLocalNoPhysics();
        updateTraverseTrails();
        PLAYERS.forEach((playerId, snapshot) -> {
            if (snapshot.daluoPhase() > 0) {
                DALUO_PHASE_AGES.merge(playerId, 1, Integer::sum);
            }
        });
        // Removes the ages of players whose snapshot has been dropped.
        DALUO_PHASE_AGES.keySet().removeIf(playerId -> !PLAYERS.containsKey(playerId));
        // The records are immutable, so each one is replaced in place with its aged copy and the
        // expired ones are then removed. A DIRECT strike with lifetime 7 is removed on the tick
        // its age reaches 7.
        for (int index = 0; index < STRIKES.size(); index++) {
            STRIKES.set(index, STRIKES.get(index).tick());
        }
        STRIKES.removeIf(VisualStrike::expired);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The flag is restored while the local player still exists, before the caches are cleared.
        restoreLocalNoPhysics();
        ClientSideYingJieData.setHasMengZhao(false);
        ClientSideYingJieData.setAscended(false);
        PLAYERS.clear();
        DOMAIN_FRAMES.clear();
        TRAVERSE_TRAILS.clear();
        DALUO_PHASE_AGES.clear();
        STRIKES.clear();
    }

    private static void updateTraverseTrails() {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level loaded, no player can be looked up, so every trail is dropped.
        if (minecraft.f_91073_ == null) {
            TRAVERSE_TRAILS.clear();
            return;
        }
        // Drops the trails of players that are no longer cached or no longer in phase 1.
        TRAVERSE_TRAILS.keySet().removeIf(playerId -> get(playerId)
                .map(snapshot -> snapshot.daluoPhase() != 1)
                .orElse(true));
        for (SyncYingJieAscensionPacket snapshot : PLAYERS.values()) {
            if (snapshot.daluoPhase() != 1) {
                continue;
            }
            Player player = minecraft.f_91073_.m_46003_(snapshot.playerId());
            // A player not found in the level adds no point this tick, but keeps the trail built
            // so far.
            if (player == null) {
                continue;
            }
            Deque<Vec3> trail = TRAVERSE_TRAILS.computeIfAbsent(
                    snapshot.playerId(),
                    ignored -> new ArrayDeque<>());
            // The point is raised by 0.55 times the m_20206_ value above the player's position.
            Vec3 position = player.m_20182_().m_82520_(
                    0.0D,
                    player.m_20206_() * 0.55D,
                    0.0D);
            // A point is added only when its m_82557_ value from the last point exceeds 0.01, so a
            // player standing still adds no duplicate points.
            if (trail.isEmpty() || trail.peekLast().m_82557_(position) > 0.01D) {
                trail.addLast(position);
            }
            // Older points are dropped from the front, keeping the newest 20.
            while (trail.size() > 20) {
                trail.removeFirst();
            }
        }
    }

    // Lets the local player pass through blocks while a Daluo phase is active.
    private static void updateLocalNoPhysics() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no local player there is nothing to restore, so the bookkeeping simply resets.
        if (player == null) {
            localNoPhysicsOverridden = false;
            previousLocalNoPhysics = false;
            return;
        }
        boolean daluoActive = get(player.m_20148_())
                .map(snapshot -> snapshot.daluoPhase() > 0)
                .orElse(false);
        if (daluoActive) {
            // The original value is saved only on the first forced tick, so later ticks never save
            // the true value that this class set itself.
            if (!localNoPhysicsOverridden) {
                previousLocalNoPhysics = player.f_19794_;
                localNoPhysicsOverridden = true;
            }
            player.f_19794_ = true;
        } else {
            restoreLocalNoPhysics();
        }
    }

    private static void restoreLocalNoPhysics() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && localNoPhysicsOverridden) {
            // Restores the saved value, but forces true when m_5833_ is true for the player.
            player.f_19794_ = previousLocalNoPhysics || player.m_5833_();
        }
        localNoPhysicsOverridden = false;
        previousLocalNoPhysics = false;
    }

    private static int lifetime(YingJieAscensionVisualPacket.Type type) {
        // Lifetimes are in client ticks. The switch expression must cover every enum constant, so
        // a new type will not compile until it gets a case here.
        return switch (type) {
            case DIRECT -> 7;
            case CLOUD_RAIN -> 12;
            case TRIBULATION -> 18;
            case RETURN_TO_TRUTH -> 20;
            case DOMAIN_FORMED -> 24;
            case SPEAR_IMPACT -> 14;
            case TRAVERSE_DASH -> 10;
            case SPEAR_UPROOT -> 13;
        };
    }

    public record VisualStrike(
            YingJieAscensionVisualPacket.Type type,
            Vec3 start,
            Vec3 end,
            int color,
            long seed,
            int age,
            int maxAge) {
        private VisualStrike tick() {
            return new VisualStrike(type, start, end, color, seed, age + 1, maxAge);
        }

        public float progress(float partialTick) {
            // Progress is the fraction of the lifetime that has passed, capped at 1, and the
            // divisor is at least 1. For example, age 3 with partialTick 0.5 and maxAge 7 gives
            // 0.5.
            return Math.min(1.0F, (age + partialTick) / Math.max(1.0F, maxAge));
        }

        private boolean expired() {
            return age >= maxAge;
        }
    }

    public record DomainFrame(Vec3 center, double radius, List<Vec3> nodes) {
        public DomainFrame {
            // The compact constructor stores an immutable copy, so later changes to the caller's
            // list do not reach the frame.
            nodes = List.copyOf(nodes);
        }
    }
}
