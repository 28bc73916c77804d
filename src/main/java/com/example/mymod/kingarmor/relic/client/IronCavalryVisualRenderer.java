/*
 * Draws client-side mounted cavalry effects from network packets. handle either records a
 * persistent per-actor MountedVisual in ACTIVE for START and RUN, or queues a short-lived Burst in
 * BURSTS for END and every other visual. At the end of each client tick, onClientTick refreshes
 * each mounted visual from its horse entity, extends and trims the running trail, spawns
 * particles, and drops finished bursts. After particles are drawn, onRenderLevel writes all plain
 * geometry as colored quads into one buffer and flushes it, then draws textured slash arcs for
 * strike and sweep bursts in a second pass. Both collections are shared by these callbacks and are
 * emptied whenever the client level changes or goes away.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.networking.IronCavalryVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registers the static event handlers on the Forge event bus for the client distribution only, so
 * the tick and render hooks never run on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IronCavalryVisualRenderer {
    /**
     * Compared against squared distances, so no square root is needed; any effect whose center is
     * more than 192 blocks from the camera is skipped in both render passes.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 192.0 * 192.0;
    /**
     * Upper bound on wake points per rider; the oldest point is dropped first. Points also expire
     * after 24 ticks, so this cap only matters for fast movement.
     */
    private static final int MAX_TRAIL_POINTS = 34;
    /**
     * Orange-gold dust with scale 1.15, used for the four trailing sparks in each run particle
     * pass.
     */
    private static final DustParticleOptions BRIGHT_GOLD =
            new DustParticleOptions(new Vector3f(1.0F, 0.62F, 0.10F), 1.15F);
    /**
     * Texture for the second render pass, used only by GLAIVE_STRIKE and FINISHER_SWEEP bursts.
     */
    private static final ResourceLocation GLAIVE_SLASH_TEXTURE = new ResourceLocation(
            "fantasyweapons",
            "textures/effect/iron_cavalry_glaive_slash.png"
    );
    /**
     * One persistent visual per actor id. START replaces any entry for that actor, which resets
     * its trail and start time, while RUN reuses the existing entry.
     */
    private static final Map<Integer, MountedVisual> ACTIVE = new HashMap<>();
    /**
     * Kept in arrival order. handle caps it at 64 by dropping the oldest, and onClientTick removes
     * entries once their duration has elapsed.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * The level that the collections belong to, compared by reference in ensureLevel.
     */
    private static ClientLevel lastLevel;

    private IronCavalryVisualRenderer() {
    }

    /**
     * Applies one packet to the shared state; the packet is ignored when no level is loaded. For
     * example, a START for actor 7 followed by RUN for actor 7 gives one entry that switches from
     * the formation seal to the running wake.
     */
    public static void handle(IronCavalryVisualPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // Runs before any insert so entries from a previous level are discarded rather than mixed
        // with the new one.
        ensureLevel(level);
        // now holds the whole-tick time that is stored as a visual's or burst's start tick; render
        // code later compares it with a partial-tick time.
        double now = level.m_46467_();
        Vec3 origin = new Vec3(packet.x(), packet.y(), packet.z());
        switch (packet.visual()) {
            // A fresh visual starts with running false, so the render pass draws the formation
            // seal, aged from this start tick.
            case START -> ACTIVE.put(packet.actorId(), new MountedVisual(
                    packet.actorId(),
                    packet.horseId(),
                    origin,
                    packet.yaw(),
                    now
            ));
            // If RUN arrives without an earlier START, an entry is created from the packet and
            // then marked running; otherwise the existing entry keeps its trail and start tick.
            case RUN -> ACTIVE.computeIfAbsent(packet.actorId(), ignored -> new MountedVisual(
                    packet.actorId(),
                    packet.horseId(),
                    origin,
                    packet.yaw(),
                    now
            )).running = true;
            // Ending removes the persistent visual and queues an END burst at the packet origin,
            // which plays a shrinking ring for 12 ticks.
            case END -> {
                ACTIVE.remove(packet.actorId());
                BURSTS.add(new Burst(packet.actorId(), packet.horseId(), packet.visual(), origin, packet.yaw(), now,
                        packet.seed()));
            }
            // Every other visual becomes a timed burst. Visuals without a duration case get 1 tick
            // and draw nothing.
            default -> BURSTS.add(new Burst(packet.actorId(), packet.horseId(), packet.visual(), origin, packet.yaw(),
                    now, packet.seed()));
        }
        // Keep only the newest bursts
        if (BURSTS.size() > 64) {
            // Clearing the sublist removes from the front. With 70 bursts, indices 0 to 5 go and
            // the newest 64 stay.
            BURSTS.subList(0, BURSTS.size() - 64).clear();
        }
    }

    /**
     * Works only in the END phase, so each tick is handled once. Without a level, all state is
     * dropped.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            // clear also nulls lastLevel, so the next level seen starts from empty state.
            clear();
            return;
        }
        ensureLevel(level);
        double now = level.m_46467_();
        Iterator<MountedVisual> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            MountedVisual visual = iterator.next();
            // A missing or removed horse increments missingTicks. The increment happens before the
            // comparison, so the entry survives 30 consecutive misses and is removed on the 31st.
            Entity horse = level.m_6815_(visual.horseId);
            if (horse == null || horse.m_213877_()) {
                if (++visual.missingTicks > 30) {
                    iterator.remove();
                }
                continue;
            }
            // Seeing the horse resets the miss counter and caches its position and yaw. The render
            // pass falls back to these values when the entity cannot be found.
            visual.missingTicks = 0;
            visual.lastOrigin = horse.m_20182_();
            visual.lastYaw = horse.m_146908_();
            // Visuals that are not running only track position; they get no trail and no
            // particles.
            if (!visual.running) {
                continue;
            }
            // The wake is recorded slightly above the horse's position so the ground ribbons are
            // not hidden in the ground surface.
            Vec3 point = horse.m_20182_().m_82520_(0.0, 0.08, 0.0);
            TrailPoint last = visual.trail.peekLast();
            // A point is added only when it is more than 0.035 in squared distance (about 0.19
            // blocks) from the last one, so standing still adds nothing.
            if (last == null || last.position.m_82557_(point) > 0.035) {
                visual.trail.addLast(new TrailPoint(point, now));
                while (visual.trail.size() > MAX_TRAIL_POINTS) {
                    visual.trail.removeFirst();
                }
            }
            // Points are appended in time order, so the front is always the oldest. Anything older
            // than 24 ticks is trimmed, which empties the trail of a stationary horse within 24
            // ticks.
            while (!visual.trail.isEmpty() && now - visual.trail.peekFirst().tick > 24.0) {
                visual.trail.removeFirst();
            }
            // Spawns particles every third tick, offset by actor id so different riders do not all
            // emit on the same tick. For actor 5, emission happens when time mod 3 is 1.
            if ((level.m_46467_() + visual.actorId) % 3L == 0L) {
                spawnRunParticles(level, horse, visual.lastYaw);
            }
        }
        // A burst is removed only once elapsed time strictly exceeds its duration, so its last
        // frames render at progress 1.
        BURSTS.removeIf(burst -> burst.finished(now));
    }

    /**
     * Emits dust behind the horse. The rear anchor is 1.25 blocks back along the heading and 0.32
     * up. Sideways offsets use the vector (-z, 0, x), which is the heading turned 90 degrees in
     * the horizontal plane. All velocities point backward and slightly up.
     */
    private static void spawnRunParticles(ClientLevel level, Entity horse, float yaw) {
        Vec3 forward = forward(yaw);
        Vec3 rear = horse.m_20182_().m_82546_(forward.m_82490_(1.25)).m_82520_(0.0, 0.32, 0.0);
        for (int index = 0; index < 2; index++) {
            // For a random value between 0 and 1, side spans plus or minus 0.325 across the rear
            // and back adds up to 0.35 further behind.
            double side = (level.m_213780_().m_188500_() - 0.5) * 0.65;
            double back = level.m_213780_().m_188500_() * 0.35;
            Vec3 position = rear.m_82520_(-forward.f_82481_ * side, 0.0, forward.f_82479_ * side)
                    .m_82546_(forward.m_82490_(back));
            // Each of the two passes emits a pair of particles: one 0.22 above the point, one near
            // the ground. Both drift opposite to the heading.
            level.m_7106_(ParticleTypes.f_123755_, position.f_82479_, position.f_82480_ + 0.22, position.f_82481_,
                    -forward.f_82479_ * 0.025, 0.018, -forward.f_82481_ * 0.025);
            level.m_7106_(ParticleTypes.f_123744_, position.f_82479_, position.f_82480_ + 0.06, position.f_82481_,
                    -forward.f_82479_ * 0.018, 0.012, -forward.f_82481_ * 0.018);
        }
        // Four gold sparks spread over a wider band (plus or minus 0.725), all at the rear
        // anchor's height, drifting back faster than the first pairs.
        for (int index = 0; index < 4; index++) {
            double side = (level.m_213780_().m_188500_() - 0.5) * 1.45;
            Vec3 position = rear.m_82520_(-forward.f_82481_ * side, 0.0, forward.f_82479_ * side);
            level.m_7106_(BRIGHT_GOLD, position.f_82479_, position.f_82480_, position.f_82481_,
                    -forward.f_82479_ * 0.035, 0.025, -forward.f_82481_ * 0.035);
        }
    }

    /**
     * Draws in the after-particles stage only. It returns early when both collections are empty to
     * avoid buffer work.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || (ACTIVE.isEmpty() && BURSTS.isEmpty())) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        ensureLevel(level);
        // The pose is translated by minus the camera position, so the helpers can pass world
        // coordinates straight to the vertex writer.
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Adds the partial tick so fades and pulses advance smoothly between ticks, unlike the
        // whole-tick values stored as start ticks.
        double now = level.m_46467_() + event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // All plain geometry goes into this single colored render type. Every helper writes whole
        // quads, four vertices at a time.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        // Push is matched by the pop after the slash pass; the captured matrix is shared by both
        // passes.
        poseStack.m_85836_();
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // A running visual draws the trail wake and the forward vanguard marks. Otherwise it draws
        // the formation seal, aged by time since its start tick.
        for (MountedVisual visual : ACTIVE.values()) {
            // Uses the horse's position for this partial tick when it is loaded, else the origin
            // cached during the last tick.
            Vec3 center = livePosition(level, visual.horseId, visual.lastOrigin, event.getPartialTick());
            if (center.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            float yaw = liveYaw(level, visual.horseId, visual.lastYaw);
            if (visual.running) {
                renderRunWake(consumer, matrix, visual, now);
                renderVanguard(consumer, matrix, center, yaw, now);
            } else {
                renderFormationSeal(consumer, matrix, center, yaw, (float) (now - visual.startTick));
            }
        }
        // Windup bursts follow their horse. All other bursts stay where the packet placed them.
        for (Burst burst : BURSTS) {
            Vec3 center = burst.dynamic() ? livePosition(level, burst.horseId, burst.origin, event.getPartialTick())
                    : burst.origin;
            if (center.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            float yaw = burst.dynamic() ? liveYaw(level, burst.horseId, burst.yaw) : burst.yaw;
            renderBurst(consumer, matrix, camera, burst, center, yaw, now);
        }
        // Flushes the plain geometry before the textured buffer is requested, so each batch is
        // drawn with its own render type.
        buffers.m_109912_(RenderType.m_110502_());

        RenderType slashRenderType = RenderType.m_234338_(GLAIVE_SLASH_TEXTURE);
        VertexConsumer slashConsumer = buffers.m_6299_(slashRenderType);
        // Second pass for textured slashes. It repeats the dynamic position and distance checks
        // because it walks the same list independently.
        for (Burst burst : BURSTS) {
            if (burst.visual != IronCavalryVisualPacket.Visual.GLAIVE_STRIKE
                    && burst.visual != IronCavalryVisualPacket.Visual.FINISHER_SWEEP) {
                continue;
            }
            Vec3 center = burst.dynamic() ? livePosition(level, burst.horseId, burst.origin, event.getPartialTick())
                    : burst.origin;
            if (center.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            float yaw = burst.dynamic() ? liveYaw(level, burst.horseId, burst.yaw) : burst.yaw;
            float progress = burst.progress(now);
            // The sweep gets two slashes: one along the heading going left to right, one facing
            // backward and reversed, matching the two strikes drawn in renderFinisherSweep.
            if (burst.visual == IronCavalryVisualPacket.Visual.FINISHER_SWEEP) {
                renderTexturedGlaiveSlash(slashConsumer, matrix, center, yaw, progress, 0);
                renderTexturedGlaiveSlash(slashConsumer, matrix, center, yaw + 180.0F, progress, 1);
            } else {
                // For a plain strike, the low bit of the packet seed chooses the slash direction,
                // just as it does for the untextured arcs.
                renderTexturedGlaiveSlash(slashConsumer, matrix, center, yaw, progress, burst.seed);
            }
        }
        poseStack.m_85849_();
        buffers.m_109912_(slashRenderType);
    }

    /**
     * reveal eases from 0 to 1 over the first 8 ticks of age; for example, age 4 gives 0.5, which
     * smoothstep keeps at 0.5. The outer ring breathes between 0.78 and 0.94 of its 2.2 radius.
     * Rings and the eight outward spearheads at 45-degree steps do not rotate; only the chevron
     * 3.35 ahead follows the yaw.
     */
    private static void renderFormationSeal(VertexConsumer consumer, Matrix4f matrix, Vec3 center, float yaw, float age) {
        float reveal = smooth(Mth.m_14036_(age / 8.0F, 0.0F, 1.0F));
        float pulse = 0.86F + Mth.m_14031_(age * 0.28F) * 0.08F;
        Vec3 ground = center.m_82520_(0.0, 0.045, 0.0);
        drawGroundRing(consumer, matrix, ground, 2.2 * pulse, 0.055, 0.92F, 0.61F, 0.16F, 0.70F * reveal, 48);
        drawGroundRing(consumer, matrix, ground, 1.45, 0.025, 0.76F, 0.79F, 0.80F, 0.72F * reveal, 40);
        Vec3 forward = forward(yaw);
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            drawGroundSpearhead(consumer, matrix, ground.m_82549_(radial.m_82490_(2.55)), radial,
                    0.72, 0.32, 0.96F, 0.65F, 0.18F, 0.60F * reveal);
        }
        Vec3 omen = ground.m_82549_(forward.m_82490_(3.35));
        drawGroundChevron(consumer, matrix, omen, forward, 1.25, 0.10, 0.92F, 0.49F, 0.10F, 0.54F * reveal);
    }

    /**
     * Walks consecutive pairs of the copied trail. Each segment gets a gold ribbon and a steel
     * ribbon 0.72 to either side of the path, plus a chevron every fourth segment. Alpha comes
     * from the older point's age: a point 12 ticks old gives life 0.5, smoothstep 0.5, alpha 0.36.
     */
    private static void renderRunWake(VertexConsumer consumer, Matrix4f matrix, MountedVisual visual, double now) {
        if (visual.trail.size() < 2) {
            return;
        }
        List<TrailPoint> points = new ArrayList<>(visual.trail);
        for (int i = 1; i < points.size(); i++) {
            TrailPoint a = points.get(i - 1);
            TrailPoint b = points.get(i);
            Vec3 delta = b.position.m_82546_(a.position).m_82542_(1.0, 0.0, 1.0);
            // Skips segments with almost no horizontal movement, because the side vector could not
            // be normalized.
            if (delta.m_82556_() < 1.0E-5) {
                continue;
            }
            Vec3 side = new Vec3(-delta.f_82481_, 0.0, delta.f_82479_).m_82541_();
            float life = Mth.m_14036_((float) ((now - a.tick) / 24.0), 0.0F, 1.0F);
            float alpha = (1.0F - smooth(life)) * 0.72F;
            drawGroundRibbon(consumer, matrix, a.position.m_82549_(side.m_82490_(0.72)),
                    b.position.m_82549_(side.m_82490_(0.72)),
                    0.16, 0.95F, 0.58F, 0.12F, alpha);
            drawGroundRibbon(consumer, matrix, a.position.m_82546_(side.m_82490_(0.72)),
                    b.position.m_82546_(side.m_82490_(0.72)),
                    0.16, 0.62F, 0.69F, 0.72F, alpha * 0.82F);
            if (i % 4 == 0) {
                drawGroundChevron(consumer, matrix, a.position.m_82520_(0.0, 0.015, 0.0), delta.m_82541_(),
                        0.78, 0.055, 0.86F, 0.62F, 0.22F, alpha * 0.62F);
            }
        }
    }

    /**
     * Draws a pulsing chevron 2.35 ahead and 0.16 up, with alpha swinging between about 0.43 and
     * 0.52, plus two side ribbons 1.15 out that run from 0.4 behind to 1.4 ahead.
     */
    private static void renderVanguard(VertexConsumer consumer, Matrix4f matrix, Vec3 center, float yaw, double now) {
        Vec3 forward = forward(yaw);
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        float pulse = 0.75F + 0.25F * Mth.m_14031_((float) now * 0.55F);
        Vec3 front = center.m_82549_(forward.m_82490_(2.35)).m_82520_(0.0, 0.16, 0.0);
        drawGroundChevron(consumer, matrix, front, forward, 1.65, 0.12, 1.0F, 0.66F, 0.16F, 0.34F + pulse * 0.18F);
        drawGroundRibbon(consumer, matrix, center.m_82549_(side.m_82490_(1.15)).m_82546_(forward.m_82490_(0.4)),
                center.m_82549_(side.m_82490_(1.15)).m_82549_(forward.m_82490_(1.4)), 0.07, 0.86F, 0.88F, 0.86F, 0.46F);
        drawGroundRibbon(consumer, matrix, center.m_82546_(side.m_82490_(1.15)).m_82546_(forward.m_82490_(0.4)),
                center.m_82546_(side.m_82490_(1.15)).m_82549_(forward.m_82490_(1.4)), 0.07, 0.86F, 0.55F, 0.12F, 0.46F);
    }

    /**
     * Maps each burst kind to its drawing routine, with progress already clamped to 0..1. Kinds
     * without a case draw nothing.
     */
    private static void renderBurst(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Burst burst,
                                    Vec3 center, float yaw, double now) {
        float progress = burst.progress(now);
        switch (burst.visual) {
            case STOMP -> renderStomp(consumer, matrix, center, yaw, progress);
            case GLAIVE_WINDUP -> renderGlaiveWindup(consumer, matrix, camera, center, yaw, progress, burst.seed);
            case GLAIVE_STRIKE -> renderGlaiveStrike(consumer, matrix, camera, center, yaw, progress, burst.seed);
            case RE_STOMP_WINDUP -> renderReStompWindup(consumer, matrix, camera, center, yaw, progress);
            case RE_STOMP -> renderReStomp(consumer, matrix, center, yaw, progress);
            case FINISHER_WINDUP -> renderFinisherWindup(consumer, matrix, camera, center, yaw, progress, burst.seed);
            case FINISHER_SWEEP -> renderFinisherSweep(consumer, matrix, camera, center, yaw, progress);
            case END -> renderEndSeal(consumer, matrix, center, progress);
            default -> {
            }
        }
    }

    /**
     * The shockwave ring grows from 0.8 to 6.4 over the first 24% of progress and fades from 28%
     * to the end. For an 18-tick stomp at progress 0.5, reveal is 1 and fade is about 0.78. Twelve
     * cracks lengthen and thin as reveal grows.
     */
    private static void renderStomp(VertexConsumer consumer, Matrix4f matrix, Vec3 center, float yaw, float progress) {
        float reveal = smooth(Mth.m_14036_(progress / 0.24F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.m_14036_((progress - 0.28F) / 0.72F, 0.0F, 1.0F));
        Vec3 ground = center.m_82520_(0.0, 0.065, 0.0);
        drawGroundRing(consumer, matrix, ground, 0.8 + reveal * 5.6, 0.18, 0.96F, 0.56F, 0.10F, fade * 0.76F, 64);
        drawGroundRing(consumer, matrix, ground, 0.55 + reveal * 4.4, 0.045, 0.92F, 0.95F, 0.90F, fade, 56);
        for (int i = 0; i < 12; i++) {
            // The radial (-sin, 0, cos) uses the same convention as forward, so crack 0 points
            // along the yaw; the float constant is two pi.
            double angle = Math.toRadians(yaw) + i * 6.2831855F / 12.0;
            Vec3 radial = new Vec3(-Math.sin(angle), 0.0, Math.cos(angle));
            Vec3 start = ground.m_82549_(radial.m_82490_(0.75));
            Vec3 end = ground.m_82549_(radial.m_82490_(1.4 + reveal * 4.6));
            drawGroundRibbon(consumer, matrix, start, end, 0.035 + 0.075 * (1.0F - reveal),
                    0.72F, 0.74F, 0.72F, fade * 0.78F);
        }
    }

    /**
     * The low bit of variant picks the swing side. The glaive rotates from plus or minus 1.12
     * radians off the heading to plus or minus 0.24 as reveal grows, with the grip 1.8 up and
     * offset to the opposite side. Everything fades over the last 24% of progress.
     */
    private static void renderGlaiveWindup(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                           float yaw, float progress, int variant) {
        float reveal = smooth(Mth.m_14036_(progress / 0.32F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.m_14036_((progress - 0.76F) / 0.24F, 0.0F, 1.0F));
        Vec3 forward = forward(yaw);
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        boolean rightToLeft = (variant & 1) != 0;
        double startAngle = rightToLeft ? 1.12 : -1.12;
        double readyAngle = rightToLeft ? 0.24 : -0.24;
        // Interpolates from startAngle at reveal 0 to readyAngle at reveal 1. The axis is then the
        // heading rotated by that angle toward side.
        double sweep = Mth.m_14139_(reveal, startAngle, readyAngle);
        Vec3 axis = forward.m_82490_(Math.cos(sweep)).m_82549_(side.m_82490_(Math.sin(sweep))).m_82541_();
        Vec3 grip = center.m_82520_(0.0, 1.80, 0.0).m_82549_(side.m_82490_(rightToLeft ? -0.44 : 0.44))
                .m_82546_(axis.m_82490_(1.15));
        Vec3 butt = grip.m_82546_(axis.m_82490_(1.25)).m_82520_(0.0, -0.18, 0.0);
        Vec3 tip = grip.m_82549_(axis.m_82490_(4.40)).m_82520_(0.0, 0.32, 0.0);
        // The shaft is layered: a wide dark beam, then a thin gold core over the same span, then a
        // broad head beam over the last 1.35 blocks.
        drawDiamondBeam(consumer, matrix, camera, butt, tip, 0.150, 0.20F, 0.22F, 0.23F, fade * 0.88F);
        drawDiamondBeam(consumer, matrix, camera, butt, tip, 0.055, 0.78F, 0.61F, 0.28F, fade);
        drawDiamondBeam(consumer, matrix, camera, tip.m_82546_(axis.m_82490_(1.35)), tip, 0.220,
                0.98F, 0.65F, 0.16F, fade);
        Vec3 bladeSide = rightToLeft ? side.m_82490_(-1.0) : side;
        drawGlaiveBlade(consumer, matrix, tip, axis, bladeSide, 1.38, 0.72,
                0.96F, 0.72F, 0.22F, fade);
        drawDiamondBeam(consumer, matrix, camera, grip.m_82546_(side.m_82490_(0.42)),
                grip.m_82549_(side.m_82490_(0.42)), 0.090, 0.92F, 0.58F, 0.14F, fade * reveal);
        drawGroundRing(consumer, matrix, center.m_82520_(0.0, 0.055, 0.0), 1.70 + reveal * 0.55,
                0.040, 0.86F, 0.54F, 0.12F, fade * 0.56F, 40);
        Vec3 chargeSide = side.m_82490_(rightToLeft ? -1.0 : 1.0);
        // Three charge streaks are stacked further out and higher on the charge side, with alpha
        // factors 0.62, 0.50 and 0.38.
        for (int i = 0; i < 3; i++) {
            Vec3 lineStart = center.m_82549_(chargeSide.m_82490_(1.2 + i * 0.34))
                    .m_82549_(forward.m_82490_(-0.65 + i * 0.18))
                    .m_82520_(0.0, 0.18 + i * 0.16, 0.0);
            drawDiamondBeam(consumer, matrix, camera, lineStart,
                    lineStart.m_82549_(axis.m_82490_(1.1 + reveal * 0.7)),
                    0.035, 0.92F, 0.59F, 0.14F, fade * reveal * (0.62F - i * 0.12F));
        }
    }

    /**
     * Layers four slash arcs: a dark wide shadow, a gold band and a white core at slightly growing
     * radii, plus a steel echo 0.34 behind. The echo starts at progress 0.055 and is fully
     * revealed by 0.365. The swinging glaive and the ground fan are drawn with it.
     */
    private static void renderGlaiveStrike(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                           float yaw, float progress, int variant) {
        float reveal = smooth(Mth.m_14036_(progress / 0.24F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.m_14036_((progress - 0.28F) / 0.72F, 0.0F, 1.0F));
        Vec3 forward = forward(yaw);
        boolean reverse = (variant & 1) != 0;
        renderStrikingGlaive(consumer, matrix, camera, center, forward, reverse, progress, fade);
        Vec3 slashCenter = center.m_82520_(0.0, 1.12, 0.0).m_82549_(forward.m_82490_(0.10));
        drawSlashArc(consumer, matrix, slashCenter, forward, 6.08, reveal, reverse,
                0.38, 0.28F, 0.31F, 0.33F, fade * 0.38F);
        drawSlashArc(consumer, matrix, slashCenter.m_82549_(forward.m_82490_(0.08)), forward, 6.22,
                reveal, reverse, 0.170, 0.95F, 0.57F, 0.10F, fade * 0.92F);
        drawSlashArc(consumer, matrix, slashCenter.m_82549_(forward.m_82490_(0.14)), forward, 6.28,
                reveal, reverse, 0.045, 1.0F, 0.98F, 0.84F, fade);
        float echoReveal = smooth(Mth.m_14036_((progress - 0.055F) / 0.31F, 0.0F, 1.0F));
        drawSlashArc(consumer, matrix, slashCenter.m_82546_(forward.m_82490_(0.34)), forward, 5.92,
                echoReveal, reverse, 0.090, 0.54F, 0.59F, 0.61F, fade * 0.46F);
        Vec3 ground = center.m_82520_(0.0, 0.070, 0.0);
        renderFanBoundary(consumer, matrix, ground, forward, reveal, fade);
    }

    /**
     * Uses the same timing and arc center as renderGlaiveStrike, but with a larger radius and a
     * 0.62 half-width so the texture has room.
     */
    private static void renderTexturedGlaiveSlash(VertexConsumer consumer, Matrix4f matrix, Vec3 center,
                                                  float yaw, float progress, int variant) {
        float reveal = smooth(Mth.m_14036_(progress / 0.24F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.m_14036_((progress - 0.28F) / 0.72F, 0.0F, 1.0F));
        Vec3 forward = forward(yaw);
        Vec3 slashCenter = center.m_82520_(0.0, 1.12, 0.0).m_82549_(forward.m_82490_(0.10));
        drawTexturedSlashArc(consumer, matrix, slashCenter, forward, 6.34, reveal,
                (variant & 1) != 0, 0.620, fade * 0.86F);
    }

    /**
     * The glaive swings from plus or minus 0.24 radians to minus or plus 1.34 over the first 34%
     * of progress, and the tip drops 0.34 over the swing. weaponFade clears it between progress
     * 0.38 and 0.68, so the weapon vanishes before the arcs finish fading.
     */
    private static void renderStrikingGlaive(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                             Vec3 forward, boolean reverse, float progress, float fade) {
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        float swing = smooth(Mth.m_14036_(progress / 0.34F, 0.0F, 1.0F));
        double start = reverse ? 0.24 : -0.24;
        double end = reverse ? -1.34 : 1.34;
        double angle = Mth.m_14139_(swing, start, end);
        Vec3 axis = forward.m_82490_(Math.cos(angle)).m_82549_(side.m_82490_(Math.sin(angle))).m_82541_();
        Vec3 grip = center.m_82520_(0.0, 1.78, 0.0).m_82549_(side.m_82490_(reverse ? -0.38 : 0.38))
                .m_82546_(axis.m_82490_(1.06));
        Vec3 butt = grip.m_82546_(axis.m_82490_(1.28)).m_82520_(0.0, -0.16, 0.0);
        Vec3 tip = grip.m_82549_(axis.m_82490_(4.55)).m_82520_(0.0, 0.24 - swing * 0.34, 0.0);
        float weaponFade = fade * (1.0F - smooth(Mth.m_14036_((progress - 0.38F) / 0.30F, 0.0F, 1.0F)));
        drawDiamondBeam(consumer, matrix, camera, butt, tip, 0.160, 0.18F, 0.20F, 0.21F, weaponFade * 0.92F);
        drawDiamondBeam(consumer, matrix, camera, butt, tip, 0.052, 0.90F, 0.66F, 0.24F, weaponFade);
        Vec3 bladeSide = reverse ? side.m_82490_(-1.0) : side;
        drawGlaiveBlade(consumer, matrix, tip, axis, bladeSide, 1.42, 0.75,
                1.0F, 0.72F, 0.20F, weaponFade);
    }

    /**
     * Both rings shrink while fading over the whole duration: the outer from 1.9 to 1.2 and the
     * inner from 1.3 to 0.9.
     */
    private static void renderEndSeal(VertexConsumer consumer, Matrix4f matrix, Vec3 center, float progress) {
        float fade = 1.0F - smooth(progress);
        drawGroundRing(consumer, matrix, center.m_82520_(0.0, 0.05, 0.0), 1.9 - progress * 0.7,
                0.070, 0.64F, 0.66F, 0.66F, fade * 0.58F, 40);
        drawGroundRing(consumer, matrix, center.m_82520_(0.0, 0.06, 0.0), 1.3 - progress * 0.4,
                0.025, 0.88F, 0.56F, 0.14F, fade * 0.76F, 32);
    }

    /**
     * Builds up over the first 72% of progress with a fast flicker of plus or minus 0.22 around
     * 0.78. Two hoof chevrons sit 0.78 ahead and 0.62 to each side, each with a vertical beam that
     * rises from 1.15 to 1.70 tall.
     */
    private static void renderReStompWindup(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                            float yaw, float progress) {
        float reveal = smooth(Mth.m_14036_(progress / 0.72F, 0.0F, 1.0F));
        float pulse = 0.78F + 0.22F * Mth.m_14031_(progress * 20.0F);
        Vec3 forward = forward(yaw);
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        Vec3 ground = center.m_82520_(0.0, 0.070, 0.0);
        drawGroundRing(consumer, matrix, ground, 1.25 + reveal * 0.55, 0.070, 0.78F, 0.18F, 0.05F,
                reveal * pulse * 0.72F, 40);
        drawGroundRing(consumer, matrix, ground, 0.72 + reveal * 0.32, 0.035, 1.0F, 0.62F, 0.12F,
                reveal * 0.86F, 32);
        for (int direction : new int[]{-1, 1}) {
            Vec3 hoof = ground.m_82549_(forward.m_82490_(0.78)).m_82549_(side.m_82490_(direction * 0.62));
            drawGroundChevron(consumer, matrix, hoof, forward, 0.52 + reveal * 0.18, 0.090,
                    1.0F, 0.42F, 0.08F, reveal * pulse);
            Vec3 top = hoof.m_82520_(0.0, 1.15 + reveal * 0.55, 0.0);
            drawDiamondBeam(consumer, matrix, camera, hoof, top, 0.065, 0.92F, 0.30F, 0.06F, reveal * 0.62F);
        }
    }

    /**
     * Draws two expanding rings plus 16 bent spikes. Each spike has an inner ribbon to an elbow,
     * an outer ribbon that kinks sideways, alternately plus and minus 0.28, and a spearhead at its
     * end.
     */
    private static void renderReStomp(VertexConsumer consumer, Matrix4f matrix, Vec3 center, float yaw,
                                      float progress) {
        float reveal = smooth(Mth.m_14036_(progress / 0.32F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.m_14036_((progress - 0.34F) / 0.66F, 0.0F, 1.0F));
        Vec3 ground = center.m_82520_(0.0, 0.075, 0.0);
        drawGroundRing(consumer, matrix, ground, 0.65 + reveal * 4.35, 0.160, 0.92F, 0.24F, 0.04F,
                fade * 0.80F, 64);
        drawGroundRing(consumer, matrix, ground, 0.45 + reveal * 3.75, 0.045, 1.0F, 0.70F, 0.16F,
                fade, 56);
        for (int i = 0; i < 16; i++) {
            double angle = Math.toRadians(yaw) + i * 6.2831855F / 16.0;
            Vec3 radial = new Vec3(-Math.sin(angle), 0.0, Math.cos(angle));
            // Cycles 0.78, 0.94, 1.10 by index; for i = 4 the elbow sits at (1.65 + 1.55) * 0.94,
            // about 3.0 blocks, at full reveal.
            double stagger = 0.78 + (i % 3) * 0.16;
            Vec3 start = ground.m_82549_(radial.m_82490_(0.48));
            Vec3 elbow = ground.m_82549_(radial.m_82490_((1.65 + reveal * 1.55) * stagger));
            Vec3 tangent = new Vec3(-radial.f_82481_, 0.0, radial.f_82479_);
            Vec3 end = ground.m_82549_(radial.m_82490_((2.15 + reveal * 2.85) * stagger))
                    .m_82549_(tangent.m_82490_((i % 2 == 0 ? 1.0 : -1.0) * 0.28));
            drawGroundRibbon(consumer, matrix, start, elbow, 0.055, 0.54F, 0.12F, 0.03F, fade * 0.76F);
            drawGroundRibbon(consumer, matrix, elbow, end, 0.035, 1.0F, 0.52F, 0.08F, fade * 0.88F);
            drawGroundSpearhead(consumer, matrix, end, radial, 0.30 + reveal * 0.28, 0.130,
                    1.0F, 0.64F, 0.10F, fade * reveal);
        }
    }

    /**
     * Always includes the re-stomp windup and adds a flickering ring that grows from 2.1 to 2.9
     * over progress. When the low bit of mode is set, it also draws the glaive windup with variant
     * 0.
     */
    private static void renderFinisherWindup(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                             float yaw, float progress, int mode) {
        renderReStompWindup(consumer, matrix, camera, center, yaw, progress);
        float pulse = 0.72F + Mth.m_14031_(progress * 18.0F) * 0.18F;
        Vec3 ground = center.m_82520_(0.0, 0.085, 0.0);
        drawGroundRing(consumer, matrix, ground, 2.1 + progress * 0.8, 0.055, 0.95F, 0.66F, 0.16F,
                pulse * 0.72F, 52);
        if ((mode & 1) != 0) {
            renderGlaiveWindup(consumer, matrix, camera, center, yaw, progress, 0);
        }
    }

    /**
     * Two full strikes face opposite ways with opposite directions, covering both sides. Two rings
     * expand to about 7 and 6.1 and fade from progress 0.35.
     */
    private static void renderFinisherSweep(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                            float yaw, float progress) {
        renderGlaiveStrike(consumer, matrix, camera, center, yaw, progress, 0);
        renderGlaiveStrike(consumer, matrix, camera, center, yaw + 180.0F, progress, 1);
        float reveal = smooth(Mth.m_14036_(progress / 0.28F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.m_14036_((progress - 0.35F) / 0.65F, 0.0F, 1.0F));
        Vec3 ground = center.m_82520_(0.0, 0.090, 0.0);
        drawGroundRing(consumer, matrix, ground, 1.0 + reveal * 6.0, 0.140, 1.0F, 0.68F, 0.15F,
                fade * 0.88F, 72);
        drawGroundRing(consumer, matrix, ground, 0.80 + reveal * 5.30, 0.045, 0.64F, 0.68F, 0.70F,
                fade * 0.82F, 64);
    }

    /**
     * The arc spans plus and minus 1.79 radians around the heading and is revealed segment by
     * segment; reveal 0.3 shows about 15 of 48 segments. reverse starts the reveal from the other
     * end. Within a segment the leading edge gets full alpha and the trailing edge 0.42.
     */
    private static void drawSlashArc(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 forward,
                                     double radius, float reveal, boolean reverse, double halfWidth,
                                     float red, float green, float blue, float alpha) {
        if (alpha <= 0.002F || reveal <= 0.0F) {
            return;
        }
        Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_).m_82541_();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        int segments = 48;
        int visible = Math.max(1, Mth.m_14167_(segments * reveal));
        for (int i = 0; i < visible; i++) {
            double start = reverse ? 1.79 : -1.79;
            double end = reverse ? -1.79 : 1.79;
            double a = Mth.m_14139_((double) i / segments, start, end);
            double b = Mth.m_14139_((double) (i + 1) / segments, start, end);
            Vec3 ao = slashPoint(center, forward, right, up, a, radius + halfWidth);
            Vec3 bo = slashPoint(center, forward, right, up, b, radius + halfWidth);
            Vec3 bi = slashPoint(center, forward, right, up, b, radius - halfWidth);
            Vec3 ai = slashPoint(center, forward, right, up, a, radius - halfWidth);
            // Both windings so the arc shows from either side
            vertex(consumer, matrix, ao, red, green, blue, alpha * 0.42F);
            vertex(consumer, matrix, bo, red, green, blue, alpha);
            vertex(consumer, matrix, bi, red, green, blue, alpha);
            vertex(consumer, matrix, ai, red, green, blue, alpha * 0.42F);
            vertex(consumer, matrix, ai, red, green, blue, alpha * 0.42F);
            vertex(consumer, matrix, bi, red, green, blue, alpha);
            vertex(consumer, matrix, bo, red, green, blue, alpha);
            vertex(consumer, matrix, ao, red, green, blue, alpha * 0.42F);
        }
    }

    /**
     * Same geometry as drawSlashArc with texture coordinates. u runs from 0 to 1 across the full
     * 48-segment arc, so a partial reveal shows a partial texture; v is 0 on the outer edge and 1
     * on the inner edge.
     */
    private static void drawTexturedSlashArc(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 forward,
                                             double radius, float reveal, boolean reverse, double halfWidth,
                                             float alpha) {
        if (alpha <= 0.002F || reveal <= 0.0F) {
            return;
        }
        Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_).m_82541_();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        int segments = 48;
        int visible = Math.max(1, Mth.m_14167_(segments * reveal));
        for (int i = 0; i < visible; i++) {
            double start = reverse ? 1.79 : -1.79;
            double end = reverse ? -1.79 : 1.79;
            double a = Mth.m_14139_((double) i / segments, start, end);
            double b = Mth.m_14139_((double) (i + 1) / segments, start, end);
            float u0 = (float) i / segments;
            float u1 = (float) (i + 1) / segments;
            Vec3 ao = slashPoint(center, forward, right, up, a, radius + halfWidth);
            Vec3 bo = slashPoint(center, forward, right, up, b, radius + halfWidth);
            Vec3 bi = slashPoint(center, forward, right, up, b, radius - halfWidth);
            Vec3 ai = slashPoint(center, forward, right, up, a, radius - halfWidth);
            texturedVertex(consumer, matrix, ao, u0, 0.0F, alpha * 0.72F);
            texturedVertex(consumer, matrix, bo, u1, 0.0F, alpha);
            texturedVertex(consumer, matrix, bi, u1, 1.0F, alpha);
            texturedVertex(consumer, matrix, ai, u0, 1.0F, alpha * 0.72F);
            texturedVertex(consumer, matrix, ai, u0, 1.0F, alpha * 0.72F);
            texturedVertex(consumer, matrix, bi, u1, 1.0F, alpha);
            texturedVertex(consumer, matrix, bo, u1, 0.0F, alpha);
            texturedVertex(consumer, matrix, ao, u0, 0.0F, alpha * 0.72F);
        }
    }

    /**
     * Writes the per-vertex elements the textured render type expects, in this order. The tint is
     * white so only alpha scales the texture.
     */
    private static void texturedVertex(VertexConsumer consumer, Matrix4f matrix,
                                       Vec3 point, float u, float v, float alpha) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(1.0F, 1.0F, 1.0F, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_5601_(0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    /**
     * Draws the slash fan on the ground. Its edges use the same 1.79-radian half angle as the
     * arcs; because that cosine is negative (about -0.22), they lean slightly backward. Seven
     * sparks sit at fixed scattered spots from sin(i * 2.1), spreading wider further out.
     */
    private static void renderFanBoundary(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 forward,
                                          float reveal, float fade) {
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_).m_82541_();
        double halfAngle = 1.79;
        Vec3 leftDirection = forward.m_82490_(Math.cos(halfAngle)).m_82549_(side.m_82490_(Math.sin(halfAngle)));
        Vec3 rightDirection = forward.m_82490_(Math.cos(halfAngle)).m_82546_(side.m_82490_(Math.sin(halfAngle)));
        Vec3 left = center.m_82549_(leftDirection.m_82490_(6.45 * reveal));
        Vec3 right = center.m_82549_(rightDirection.m_82490_(6.45 * reveal));
        Vec3 tip = center.m_82549_(forward.m_82490_(6.45 * reveal));
        drawGroundRibbon(consumer, matrix, center, left, 0.045, 0.76F, 0.48F, 0.10F, fade * 0.58F);
        drawGroundRibbon(consumer, matrix, center, right, 0.045, 0.76F, 0.48F, 0.10F, fade * 0.58F);
        drawGroundRibbon(consumer, matrix, center, tip, 0.028, 0.88F, 0.74F, 0.40F, fade * 0.42F);
        for (int i = 1; i <= 7; i++) {
            double t = i / 8.0;
            Vec3 spark = center.m_82549_(forward.m_82490_(1.1 + t * 5.2))
                    .m_82549_(side.m_82490_(Math.sin(i * 2.1) * 4.5 * t));
            drawGroundSpearhead(consumer, matrix, spark, forward, 0.22 + reveal * 0.26, 0.10,
                    1.0F, 0.62F, 0.12F, fade * reveal * 0.66F);
        }
    }

    /**
     * Maps an arc angle to a point tilted upward at the front. At angle 0 with radius 6.22, the
     * point is 6.22 ahead and about 1.37 up; at plus or minus pi/2 it lies level with the center,
     * straight to the side.
     */
    private static Vec3 slashPoint(Vec3 center, Vec3 forward, Vec3 right, Vec3 up, double angle, double radius) {
        return center.m_82549_(right.m_82490_(Math.sin(angle) * radius))
                .m_82549_(up.m_82490_(Math.cos(angle) * radius * 0.22))
                .m_82549_(forward.m_82490_(Math.cos(angle) * radius));
    }

    /**
     * A flat annulus in the horizontal plane between radius minus and plus halfWidth, starting at
     * angle 0 regardless of yaw. Each segment's first edge gets 0.56 of the alpha, which gives a
     * stepped shimmer; nearly invisible rings are skipped.
     */
    private static void drawGroundRing(VertexConsumer consumer, Matrix4f matrix, Vec3 center, double radius,
                                       double halfWidth, float red, float green, float blue, float alpha,
                                       int segments) {
        if (alpha <= 0.002F) {
            return;
        }
        for (int i = 0; i < segments; i++) {
            double a = i * 6.2831855F / segments;
            double b = (i + 1) * 6.2831855F / segments;
            Vec3 ao = center.m_82520_(Math.cos(a) * (radius + halfWidth), 0.0, Math.sin(a) * (radius + halfWidth));
            Vec3 bo = center.m_82520_(Math.cos(b) * (radius + halfWidth), 0.0, Math.sin(b) * (radius + halfWidth));
            Vec3 bi = center.m_82520_(Math.cos(b) * (radius - halfWidth), 0.0, Math.sin(b) * (radius - halfWidth));
            Vec3 ai = center.m_82520_(Math.cos(a) * (radius - halfWidth), 0.0, Math.sin(a) * (radius - halfWidth));
            vertex(consumer, matrix, ao, red, green, blue, alpha * 0.56F);
            vertex(consumer, matrix, bo, red, green, blue, alpha);
            vertex(consumer, matrix, bi, red, green, blue, alpha);
            vertex(consumer, matrix, ai, red, green, blue, alpha * 0.56F);
        }
    }

    /**
     * The width direction is computed horizontally only, while start and end keep their own
     * heights, so a ribbon may slope. The start end is faded to 0.28 alpha, which gives a taper.
     */
    private static void drawGroundRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end,
                                         double halfWidth, float red, float green, float blue, float alpha) {
        Vec3 delta = end.m_82546_(start).m_82542_(1.0, 0.0, 1.0);
        if (delta.m_82556_() < 1.0E-6 || alpha <= 0.002F) {
            return;
        }
        Vec3 side = new Vec3(-delta.f_82481_, 0.0, delta.f_82479_).m_82541_().m_82490_(halfWidth);
        vertex(consumer, matrix, start.m_82549_(side), red, green, blue, alpha * 0.28F);
        vertex(consumer, matrix, end.m_82549_(side), red, green, blue, alpha);
        vertex(consumer, matrix, end.m_82546_(side), red, green, blue, alpha);
        vertex(consumer, matrix, start.m_82546_(side), red, green, blue, alpha * 0.28F);
    }

    /**
     * Two ribbons meet at a tip size ahead; the back corners are 0.5 * size behind and 0.72 * size
     * to each side.
     */
    private static void drawGroundChevron(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 forward,
                                          double size, double width, float red, float green, float blue,
                                          float alpha) {
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_).m_82541_();
        Vec3 tip = center.m_82549_(forward.m_82490_(size));
        Vec3 left = center.m_82546_(forward.m_82490_(size * 0.50)).m_82549_(side.m_82490_(size * 0.72));
        Vec3 right = center.m_82546_(forward.m_82490_(size * 0.50)).m_82546_(side.m_82490_(size * 0.72));
        drawGroundRibbon(consumer, matrix, left, tip, width, red, green, blue, alpha);
        drawGroundRibbon(consumer, matrix, right, tip, width, red, green, blue, alpha);
    }

    /**
     * A single quad fanned from the tip to a back edge 0.55 * length behind. The back center
     * vertex folds the quad into an arrowhead.
     */
    private static void drawGroundSpearhead(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 forward,
                                            double length, double width, float red, float green, float blue,
                                            float alpha) {
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_).m_82541_();
        Vec3 tip = center.m_82549_(forward.m_82490_(length));
        Vec3 back = center.m_82546_(forward.m_82490_(length * 0.55));
        vertex(consumer, matrix, tip, red, green, blue, alpha);
        vertex(consumer, matrix, back.m_82549_(side.m_82490_(width)), red, green, blue, alpha * 0.34F);
        vertex(consumer, matrix, back, red, green, blue, alpha * 0.64F);
        vertex(consumer, matrix, back.m_82546_(side.m_82490_(width)), red, green, blue, alpha * 0.34F);
    }

    /**
     * Width vectors are perpendicular to the beam axis and derived from the camera direction.
     * Corners alternate between side and up offsets, making a skewed diamond from start to end.
     */
    private static void drawDiamondBeam(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Vec3 start,
                                        Vec3 end, double width, float red, float green, float blue, float alpha) {
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 1.0E-6 || alpha <= 0.002F) {
            return;
        }
        // Orient the quad towards the camera, with fallbacks for degenerate cross products
        Vec3 toCamera = camera.m_82546_(start);
        // Falls back to world up, then to the x axis, when the cross product collapses, for
        // example when the camera lies on the beam axis.
        Vec3 side = axis.m_82537_(toCamera);
        if (side.m_82556_() < 1.0E-6) {
            side = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
        }
        if (side.m_82556_() < 1.0E-6) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        side = side.m_82541_().m_82490_(width);
        Vec3 up = axis.m_82541_().m_82537_(side).m_82541_().m_82490_(width);
        vertex(consumer, matrix, start.m_82549_(side), red, green, blue, alpha * 0.55F);
        vertex(consumer, matrix, end.m_82549_(up), red, green, blue, alpha);
        vertex(consumer, matrix, end.m_82546_(side), red, green, blue, alpha);
        vertex(consumer, matrix, start.m_82546_(up), red, green, blue, alpha * 0.55F);
    }

    /**
     * A four-vertex blade: the tip, an outer point 0.48 * length back and width out, a hook just
     * below the base, and the base length behind the tip.
     */
    private static void drawGlaiveBlade(VertexConsumer consumer, Matrix4f matrix, Vec3 tip, Vec3 axis, Vec3 side,
                                        double length, double width, float red, float green, float blue,
                                        float alpha) {
        Vec3 base = tip.m_82546_(axis.m_82490_(length));
        Vec3 outer = tip.m_82546_(axis.m_82490_(length * 0.48)).m_82549_(side.m_82490_(width));
        Vec3 hook = base.m_82546_(axis.m_82490_(0.28)).m_82549_(side.m_82490_(width * 0.34));
        vertex(consumer, matrix, tip, red, green, blue, alpha);
        vertex(consumer, matrix, outer, red, green, blue, alpha * 0.88F);
        vertex(consumer, matrix, hook, red, green, blue, alpha * 0.52F);
        vertex(consumer, matrix, base, red, green, blue, alpha * 0.78F);
    }

    /**
     * Uses the loaded entity's position for the given partial tick, or the fallback when the
     * entity is not loaded.
     */
    private static Vec3 livePosition(ClientLevel level, int entityId, Vec3 fallback, float partialTick) {
        Entity entity = level.m_6815_(entityId);
        return entity == null ? fallback : entity.m_20318_(partialTick);
    }

    /**
     * No partial tick is passed here, so the yaw may lag the interpolated position by up to one
     * tick.
     */
    private static float liveYaw(ClientLevel level, int entityId, float fallback) {
        Entity entity = level.m_6815_(entityId);
        return entity == null ? fallback : entity.m_146908_();
    }

    /**
     * Converts yaw in degrees to a horizontal heading (-sin, 0, cos): yaw 0 gives +Z and yaw 90
     * gives -X.
     */
    private static Vec3 forward(float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0.0, Math.cos(radians)).m_82541_();
    }

    /**
     * Writes only position and color, matching the untextured render type. Alpha is clamped so
     * products of fades and pulses stay within 0..1.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point,
                               float red, float green, float blue, float alpha) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, Mth.m_14036_(alpha, 0.0F, 1.0F))
                .m_5752_();
    }

    // Smoothstep easing for values in [0, 1]
    private static float smooth(float value) {
        // For example, 0.25 maps to 0.15625 and 0.5 stays 0.5; the ends 0 and 1 are unchanged.
        return value * value * (3.0F - 2.0F * value);
    }

    // Drops all state when the client switches to a different level
    private static void ensureLevel(ClientLevel level) {
        if (lastLevel == level) {
            return;
        }
        clear();
        lastLevel = level;
    }

    /**
     * Also nulls lastLevel, so the next ensureLevel call records its level afresh.
     */
    private static void clear() {
        ACTIVE.clear();
        BURSTS.clear();
        lastLevel = null;
    }

    /**
     * Mutable per-rider state, written by handle and onClientTick and read by the render pass. The
     * trail is ordered oldest first.
     */
    private static final class MountedVisual {
        private final int actorId;
        private final int horseId;
        private final double startTick;
        private final Deque<TrailPoint> trail = new ArrayDeque<>();
        private Vec3 lastOrigin;
        private float lastYaw;
        private boolean running;
        /**
         * Counts consecutive ticks without a live horse; it resets to 0 whenever the horse is
         * seen.
         */
        private int missingTicks;

        private MountedVisual(int actorId, int horseId, Vec3 origin, float yaw, double startTick) {
            this.actorId = actorId;
            this.horseId = horseId;
            this.lastOrigin = origin;
            this.lastYaw = yaw;
            this.startTick = startTick;
        }
    }

    /**
     * A wake point and the whole-tick time at which it was recorded, used to age its alpha.
     */
    private record TrailPoint(Vec3 position, double tick) {
    }

    /**
     * An immutable timed effect. startTick is the whole-tick time at receipt, and the low bit of
     * seed picks the swing direction or finisher mode.
     */
    private record Burst(
            int actorId,
            int horseId,
            IronCavalryVisualPacket.Visual visual,
            Vec3 origin,
            float yaw,
            double startTick,
            int seed
    ) {
        /**
         * Clamped elapsed fraction; a 14-tick glaive strike 7 ticks in gives 0.5.
         */
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startTick) / duration()), 0.0F, 1.0F);
        }

        /**
         * Uses a strict comparison with the whole-tick clock, so removal happens on the first tick
         * past the duration.
         */
        private boolean finished(double now) {
            return now - startTick > duration();
        }

        /**
         * Durations in ticks per visual. The 1-tick default only covers visuals that renderBurst
         * does not draw.
         */
        private double duration() {
            return switch (visual) {
                case STOMP -> 18.0;
                case GLAIVE_WINDUP -> 10.0;
                case GLAIVE_STRIKE -> 14.0;
                case RE_STOMP_WINDUP -> 8.0;
                case RE_STOMP -> 18.0;
                case FINISHER_WINDUP -> 14.0;
                case FINISHER_SWEEP -> 18.0;
                case END -> 12.0;
                default -> 1.0;
            };
        }

        // Windup bursts follow the horse instead of staying at the origin
        private boolean dynamic() {
            return visual == IronCavalryVisualPacket.Visual.GLAIVE_WINDUP
                    || visual == IronCavalryVisualPacket.Visual.RE_STOMP_WINDUP
                    || visual == IronCavalryVisualPacket.Visual.FINISHER_WINDUP;
        }
    }
}
