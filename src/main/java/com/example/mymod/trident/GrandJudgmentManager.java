/*
 * Runs the server side of grand judgment casts: a delayed beam that flies from an origin and
 * triggers enhanced trident effects where it stops. start registers a cast after dropping any cast
 * the same player already has, and sends a start packet to the cast's dimension. Each server tick
 * moves every cast along its path. A cast first waits out a windup, then steps up to 18 blocks per
 * tick, loading chunks and sweeping for block and entity hits until it impacts, runs out of
 * distance, or is cancelled. releaseInside lets other code turn casts inside an area into real
 * projectiles. Every way a cast ends sends an end packet so clients start their dissolve.
 */
package com.example.mymod.trident;

import com.example.mymod.networking.GrandJudgmentVisualPacket;
import com.example.mymod.networking.ModMessages;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GrandJudgmentManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * These values must match the client state's windup and speed, or the drawn beam drifts away
     * from the server's position.
     */
    public static final int WINDUP_TICKS = 20;
    public static final double FLIGHT_SPEED = 18.0;
    private static final double COLLISION_RADIUS = 0.8;
    private static final int MAX_LIFETIME = 10 * 20;
    /**
     * Casts are keyed by cast id and iterate in start order. This map is only touched from
     * server-thread callbacks.
     */
    private static final Map<UUID, Cast> CASTS = new LinkedHashMap<>();

    private GrandJudgmentManager() {
    }

    public static UUID start(ServerPlayer owner, ItemStack weaponStack, Vec3 origin, Vec3 direction, Vec3 targetHint, double maxTravelDistance) {
        // Each owner keeps at most one cast: starting a new one cancels the old one and notifies
        // clients.
        cancelOwnedCast(owner.m_20148_());

        UUID castId = UUID.randomUUID();
        Cast cast = new Cast(
                castId,
                owner.m_20148_(),
                owner.m_9236_().m_46472_(),
                weaponStack.m_41777_(),
                origin,
                normalize(direction),
                targetHint,
                Math.max(FLIGHT_SPEED, maxTravelDistance)
        );
        CASTS.put(castId, cast);
        LOGGER.info(
                "Grand judgment {} started by {} in {} from {} toward {} (max {} blocks)",
                castId,
                owner.m_36316_().getName(),
                cast.dimension.m_135782_(),
                cast.origin,
                cast.direction,
                cast.maxTravelDistance
        );
        ModMessages.sendToDimension(
                GrandJudgmentVisualPacket.start(castId, cast.origin, cast.direction, cast.targetHint, cast.maxTravelDistance),
                cast.dimension
        );
        return castId;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Casts only advance in the END phase. This listener runs once per server tick.
        if (event.phase != TickEvent.Phase.END || CASTS.isEmpty()) {
            return;
        }

        // The loop walks a snapshot because impact removes entries from CASTS during the walk. The
        // containsKey check skips casts already removed earlier in the same pass.
        for (Cast cast : new ArrayList<>(CASTS.values())) {
            if (CASTS.containsKey(cast.castId) && tickCast(event.getServer(), cast)) {
                CASTS.remove(cast.castId, cast);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CASTS.clear();
    }

    public static List<ThunderTridentEntity> releaseInside(ServerLevel level, AABB area) {
        List<ThunderTridentEntity> released = new ArrayList<>();
        Iterator<Cast> iterator = CASTS.values().iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            if (!cast.dimension.equals(level.m_46472_())) {
                continue;
            }

            Vec3 position = cast.currentPosition();
            // A cast is captured if its current position lies in the area grown by the 0.8
            // collision radius.
            if (!area.m_82400_(COLLISION_RADIUS).m_82390_(position)) {
                continue;
            }

            endVisual(cast, position);
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(cast.ownerId);
            // A projectile is spawned only when the owner is online and in this same level. It is
            // launched along the cast direction at 18 blocks per tick.
            if (owner != null && owner.m_9236_() == level) {
                ThunderTridentEntity projectile = createProjectile(level, owner, cast, position);
                projectile.releaseGrandAnchor(position, cast.direction.m_82490_(FLIGHT_SPEED));
                if (level.m_7967_(projectile)) {
                    released.add(projectile);
                }
            }
            // The cast is removed even when no projectile was spawned or added, so the beam ends
            // either way. Only projectiles actually added to the level are returned.
            iterator.remove();
        }
        return released;
    }

    private static boolean tickCast(MinecraftServer server, Cast cast) {
        ServerLevel level = server.m_129880_(cast.dimension);
        // This compares the age before incrementing, so a cast is cancelled on the tick when its
        // previous age reached 200. A missing level cancels the cast right away.
        if (level == null || cast.age++ >= MAX_LIFETIME) {
            cancelCast(cast);
            return true;
        }

        ServerPlayer owner = server.m_6846_().m_11259_(cast.ownerId);
        // The cast is also cancelled if the owner has logged out, fails the m_6084_ check, or is
        // now in a different dimension.
        if (owner == null || !owner.m_6084_() || !owner.m_9236_().m_46472_().equals(cast.dimension)) {
            cancelCast(cast);
            return true;
        }

        // age was incremented above, so the first flight step runs on the 20th tick. That tick
        // logs once.
        if (cast.age < WINDUP_TICKS) {
            return false;
        }
        if (cast.age == WINDUP_TICKS) {
            LOGGER.info("Grand judgment {} entered flight phase", cast.castId);
        }

        // Worked case for a maximum of 64: ticks 20, 21 and 22 advance 18 blocks each (54 total),
        // tick 23 steps the last 10, and tick 24 finds nothing left and impacts at the end point.
        double remaining = cast.maxTravelDistance - cast.travelDistance;
        if (remaining <= 0.0) {
            impact(level, owner, cast, cast.currentPosition());
            return true;
        }

        double stepLength = Math.min(FLIGHT_SPEED, remaining);
        Vec3 start = cast.currentPosition();
        Vec3 end = start.m_82549_(cast.direction.m_82490_(stepLength));
        loadFlightChunks(level, cast, start, end);

        HitResult hit = findNearestHit(level, cast, owner, start, end);
        if (hit != null && hit.m_6662_() != HitResult.Type.MISS) {
            impact(level, owner, cast, hit.m_82450_());
            return true;
        }

        // travelDistance grows only after a clear sweep, so currentPosition always marks the start
        // of the next unchecked segment.
        cast.travelDistance += stepLength;
        return false;
    }

    private static HitResult findNearestHit(ServerLevel level, Cast cast, ServerPlayer owner, Vec3 start, Vec3 end) {
        BlockHitResult blockHit = level.m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                owner
        ));
        // The entity search box is the segment's bounds grown by the 0.8 collision radius on every
        // side.
        AABB sweptArea = new AABB(start, end).m_82400_(COLLISION_RADIUS);
        EntityHitResult entityHit = ProjectileUtil.m_150175_(
                level,
                owner,
                start,
                end,
                sweptArea,
                entity -> isValidCollisionTarget(entity, owner),
                (float) COLLISION_RADIUS
        );
        // With no entity hit, the block result is returned even when it is a MISS. tickCast checks
        // the type.
        if (entityHit == null) {
            return blockHit;
        }
        if (blockHit.m_6662_() == HitResult.Type.MISS) {
            return entityHit;
        }
        // When both kinds of hit exist, whichever lies nearer to start wins.
        return start.m_82557_(entityHit.m_82450_()) < start.m_82557_(blockHit.m_82450_()) ? entityHit : blockHit;
    }

    private static boolean isValidCollisionTarget(Entity entity, ServerPlayer owner) {
        return entity != owner && entity.m_6084_() && entity.m_6087_() && !entity.m_5833_();
    }

    // Loads every chunk along the step so the swept collision checks see real blocks.
    private static void loadFlightChunks(ServerLevel level, Cast cast, Vec3 start, Vec3 end) {
        double length = start.m_82554_(end);
        // The segment is sampled at least every 8 blocks, with both ends included. An 18-block
        // step gives ceil(18 / 8) = 3, so samples fall at 0, 6, 12 and 18 blocks.
        int samples = Math.max(1, (int) Math.ceil(length / 8.0));
        for (int sample = 0; sample <= samples; sample++) {
            Vec3 point = start.m_165921_(end, (double) sample / samples);
            BlockPos blockPos = BlockPos.m_274446_(point);
            // Shifting by 4 turns a block coordinate into its 16-block chunk coordinate.
            int chunkX = blockPos.m_123341_() >> 4;
            int chunkZ = blockPos.m_123343_() >> 4;
            // Only the most recent chunk is remembered, so repeat samples in one chunk load it
            // once. The Integer.MIN_VALUE start values make the first sample always load.
            if (chunkX != cast.lastLoadedChunkX || chunkZ != cast.lastLoadedChunkZ) {
                level.m_6325_(chunkX, chunkZ);
                cast.lastLoadedChunkX = chunkX;
                cast.lastLoadedChunkZ = chunkZ;
            }
        }
    }

    private static void impact(ServerLevel level, ServerPlayer owner, Cast cast, Vec3 position) {
        // The cast is removed before any effects run, so it cannot be ticked or released again.
        CASTS.remove(cast.castId, cast);
        LOGGER.info("Grand judgment {} impacted at {} after travelling {} blocks", cast.castId, position, cast.travelDistance);
        endVisual(cast, position);
        // The effect source is never added to the level. It exists only to run
        // triggerEnhancedEffects and is then finished with m_146870_.
        ThunderTridentEntity effectSource = createProjectile(level, owner, cast, position);
        effectSource.triggerEnhancedEffects(position, cast.direction);
        effectSource.m_146870_();
    }

    private static void cancelOwnedCast(UUID ownerId) {
        Iterator<Cast> iterator = CASTS.values().iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            if (cast.ownerId.equals(ownerId)) {
                cancelCast(cast);
                iterator.remove();
            }
        }
    }

    /**
     * This only logs and notifies clients. Each caller removes the cast from CASTS itself.
     */
    private static void cancelCast(Cast cast) {
        LOGGER.debug("Grand judgment {} cancelled at {}", cast.castId, cast.currentPosition());
        endVisual(cast, cast.currentPosition());
    }

    private static ThunderTridentEntity createProjectile(ServerLevel level, ServerPlayer owner, Cast cast, Vec3 position) {
        // Each projectile gets its own copy of the stored stack, so the cast's stack is never
        // handed out.
        ThunderTridentEntity projectile = new ThunderTridentEntity(level, owner, cast.weaponStack.m_41777_(), true);
        projectile.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        projectile.getPersistentData().m_128379_("Enhanced", true);
        return projectile;
    }

    private static void endVisual(Cast cast, Vec3 position) {
        ModMessages.sendToDimension(GrandJudgmentVisualPacket.end(cast.castId, position, cast.direction), cast.dimension);
    }

    private static Vec3 normalize(Vec3 direction) {
        return direction.m_82556_() < 1.0E-8 ? new Vec3(0.0, -1.0, 0.0) : direction.m_82541_();
    }

    private static final class Cast {
        private final UUID castId;
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final ItemStack weaponStack;
        private final Vec3 origin;
        private final Vec3 direction;
        private final Vec3 targetHint;
        private final double maxTravelDistance;
        private int age;
        private double travelDistance;
        /**
         * Integer.MIN_VALUE is a starting value that no real chunk coordinate matches.
         */
        private int lastLoadedChunkX = Integer.MIN_VALUE;
        private int lastLoadedChunkZ = Integer.MIN_VALUE;

        private Cast(
                UUID castId,
                UUID ownerId,
                ResourceKey<Level> dimension,
                ItemStack weaponStack,
                Vec3 origin,
                Vec3 direction,
                Vec3 targetHint,
                double maxTravelDistance
        ) {
            this.castId = castId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.weaponStack = weaponStack;
            this.origin = origin;
            this.direction = direction;
            this.targetHint = targetHint;
            this.maxTravelDistance = maxTravelDistance;
        }

        private Vec3 currentPosition() {
            return this.origin.m_82549_(this.direction.m_82490_(this.travelDistance));
        }
    }
}
