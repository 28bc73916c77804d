/*
 * Server-side footstep effects for players who are alive, in the dimension Level.f_46428_, and
 * wearing DivineBoots. Each tick, a FootstepState keyed by the player's UUID adds up horizontal
 * distance walked on the ground. Every STEP_DISTANCE it sends a spawn packet, alternating left and
 * right feet, to clients within 64 blocks. A landing after at least 6 ticks in the air also sends
 * one. Once a player stops qualifying, logs out, changes dimension or respawns, clearTrackedPlayer
 * removes their state and sends a clear packet near their last position.
 */
package com.example.mymod.Divine.DivineBoots;

import com.example.mymod.MyMod;
import com.example.mymod.networking.LeylineFootfallPacket;
import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class WalkingEffectHandler {

    /**
     * Blocks of horizontal walking between two footprints.
     */
    private static final double STEP_DISTANCE = 0.62D;
    /**
     * Sideways distance from the player's centre line to each foot.
     */
    private static final double FOOT_OFFSET = 0.20D;
    /**
     * 3 blocks squared. A larger move in one tick, such as a teleport, counts as not walking.
     */
    private static final double MAX_SAMPLE_DISTANCE_SQR = 9.0D;
    private static final double EFFECT_RADIUS = 64.0D;
    private static final int LANDING_AIR_TICKS = 6;
    /**
     * Entries are added in onPlayerTick and removed only by clearTrackedPlayer or on server stop.
     */
    private static final Map<UUID, FootstepState> STATES = new HashMap<>();

    private WalkingEffectHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        if (!shouldTrack(player, level)) {
            clearTrackedPlayer(player.m_20148_());
            return;
        }

        // A new state starts at the current position, so on the first tick the movement is zero
        // and nothing is emitted.
        FootstepState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> FootstepState.create(player));
        Vec3 current = player.m_20182_();
        // The movement must be measured before lastPosition is overwritten.
        Vec3 movement = current.m_82546_(state.lastPosition);
        state.lastPosition = current;
        state.dimension = level.m_46472_();

        if (!player.m_20096_()) {
            state.airborneTicks++;
            state.wasGrounded = false;
            // Resetting here makes the step count start fresh after a landing.
            state.distance = 0.0D;
            return;
        }

        // This is the first grounded tick after time in the air.
        if (!state.wasGrounded) {
            if (state.airborneTicks >= LANDING_AIR_TICKS) {
                emitBloom(level, player, current.f_82479_, current.f_82481_, true);
            }
            state.airborneTicks = 0;
            state.wasGrounded = true;
            state.distance = 0.0D;
        }

        // Only X and Z count, so climbing or falling adds no distance.
        double horizontalDistanceSqr = movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_;
        // This is about 0.003 blocks in one tick, so standing still or jittering leaves the count
        // unchanged.
        if (horizontalDistanceSqr <= 1.0E-5D) {
            return;
        }
        if (horizontalDistanceSqr > MAX_SAMPLE_DISTANCE_SQR) {
            state.distance = 0.0D;
            return;
        }

        double horizontalDistance = Math.sqrt(horizontalDistanceSqr);
        state.distance += horizontalDistance;
        if (state.distance < STEP_DISTANCE) {
            return;
        }

        // The remainder is kept, for example 0.5 + 0.3 = 0.8 leaves 0.18. Extra whole steps in one
        // tick are dropped, so there is at most one footprint per tick.
        state.distance %= STEP_DISTANCE;
        double forwardX = movement.f_82479_ / horizontalDistance;
        double forwardZ = movement.f_82481_ / horizontalDistance;
        double side = state.leftFoot ? -FOOT_OFFSET : FOOT_OFFSET;
        state.leftFoot = !state.leftFoot;
        // (-forwardZ, forwardX) is the forward vector turned 90 degrees. For example, moving
        // toward +X with side 0.2 puts the foot at z+0.2, and the next step puts it at z-0.2.
        double footX = current.f_82479_ - forwardZ * side;
        double footZ = current.f_82481_ + forwardX * side;
        emitBloom(level, player, footX, footZ, false);
    }

    private static boolean shouldTrack(ServerPlayer player, ServerLevel level) {
        return player.m_6084_()
                && level.m_46472_() == Level.f_46428_
                && player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.DIVINE_BOOTS.get());
    }

    private static void emitBloom(ServerLevel level, ServerPlayer owner, double x, double z, boolean landing) {
        // The ray runs from 0.65 above the player's feet to 2.25 below them, hitting block
        // collision shapes and skipping fluids.
        Vec3 from = new Vec3(x, owner.m_20186_() + 0.65D, z);
        Vec3 to = new Vec3(x, owner.m_20186_() - 2.25D, z);
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // A footprint only appears on the top face of a block.
        if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_() != Direction.UP) {
            return;
        }

        Vec3 location = hit.m_82450_();
        // The point 0.05 above the surface must hold no fluid, so surfaces under water or another
        // fluid get no footprint.
        if (!level.m_6425_(BlockPos.m_274446_(location.m_82520_(0.0, 0.05, 0.0))).m_76178_()) {
            return;
        }

        // The 0.012 lift keeps the mark just above the surface. The extra value comes from the
        // player's own random source.
        ModMessages.sendToAllAround(
                LeylineFootfallPacket.spawn(
                        owner.m_20148_(),
                        location.f_82479_,
                        location.f_82480_ + 0.012D,
                        location.f_82481_,
                        owner.m_217043_().m_188505_(),
                        landing),
                level.m_46472_(),
                location.f_82479_,
                location.f_82480_,
                location.f_82481_,
                EFFECT_RADIUS);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearTrackedPlayer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The stored dimension is still the old one, so the clear packet goes to clients who saw
        // the footprints.
        clearTrackedPlayer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        clearTrackedPlayer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is emptied without sending any clear packets.
        STATES.clear();
    }

    private static void clearTrackedPlayer(UUID playerId) {
        FootstepState state = STATES.remove(playerId);
        // With no state there is nothing to clear. Without a dimension there is nowhere to send
        // the packet.
        if (state == null || state.dimension == null) {
            return;
        }
        ModMessages.sendToAllAround(
                LeylineFootfallPacket.clear(playerId),
                state.dimension,
                state.lastPosition.f_82479_,
                state.lastPosition.f_82480_,
                state.lastPosition.f_82481_,
                EFFECT_RADIUS);
    }

    /**
     * Mutable per-player tracking data, read and written only from the handlers above.
     */
    private static final class FootstepState {
        private Vec3 lastPosition;
        private ResourceKey<Level> dimension;
        private double distance;
        private int airborneTicks;
        private boolean wasGrounded;
        private boolean leftFoot;

        private FootstepState(Vec3 lastPosition, ResourceKey<Level> dimension, boolean wasGrounded) {
            this.lastPosition = lastPosition;
            this.dimension = dimension;
            this.wasGrounded = wasGrounded;
        }

        private static FootstepState create(Player player) {
            // Taking wasGrounded from the current ground state means a player already on the
            // ground when tracking starts does not get a landing footprint.
            return new FootstepState(player.m_20182_(), player.m_9236_().m_46472_(), player.m_20096_());
        }
    }
}
