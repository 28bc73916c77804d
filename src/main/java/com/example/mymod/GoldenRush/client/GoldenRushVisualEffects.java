/*
 * Draws the client-side visuals for the Golden Rush effects. Server packets enter through handle,
 * which turns each effect code into timed entries in five shared static collections, spawns
 * particles and plays sounds. The client tick handler samples dash positions and drops expired or
 * orphaned entries. The render handlers read the same collections each frame, using game time plus
 * partial tick, to draw beams and rings in the world, tilt the first-person hand and widen the
 * field of view. All state is reset when the level changes or the player logs out.
 */
package com.example.mymod.GoldenRush.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.GoldenRushVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registered on the Forge bus for the client only, so the static handlers below never run on a
 * dedicated server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GoldenRushVisualEffects {
    private GoldenRushVisualEffects() {}

    /**
     * Caps on live strokes and bursts. trimEffects applies them by dropping the oldest entries.
     */
    private static final int MAX_STROKES = 180;
    private static final int MAX_BURSTS = 80;
    /**
     * Squared distance in blocks (112 × 112), compared against squared distances so that no square
     * root is needed when culling strokes and bursts.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 112.0 * 112.0;
    /**
     * Burst codes for bursts created on the client. They sit above the packet effect codes 0 to 9,
     * so renderBurst can tell them apart from bursts created straight from a packet.
     */
    private static final byte HYMN_PULSE = 100;
    private static final byte DASH_PULSE = 101;
    private static final byte CONVICTION_SEAL = 102;
    private static final byte PURSUIT_ECHO = 103;

    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(
            new Vector3f(1.0F, 0.68F, 0.12F), 0.80F);
    private static final DustParticleOptions PALE_GOLD_DUST = new DustParticleOptions(
            new Vector3f(1.0F, 0.92F, 0.54F), 0.55F);

    /**
     * Keyed by actor entity id. The maps hold one entry per actor, and a new packet of the same
     * kind replaces that actor's entry.
     */
    private static final Map<Integer, HymnState> HYMNS = new HashMap<>();
    private static final Map<Integer, DashTrail> DASHES = new HashMap<>();
    private static final Map<Integer, TimedPose> POSES = new HashMap<>();
    private static final List<LanceStroke> STROKES = new ArrayList<>();
    private static final List<GoldenBurst> BURSTS = new ArrayList<>();
    /**
     * Level the collections belong to. ensureLevel compares against it so entity ids from a
     * previous level are never looked up in a new one.
     */
    private static ClientLevel lastLevel;

    /**
     * Entry point for a visual packet. It seeds the randomness from the packet's seed, so the same
     * packet always produces the same jitter, then dispatches on the effect code. Codes outside 0
     * to 9 return early and add nothing.
     */
    public static void handle(GoldenRushVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        ensureLevel(level);

        // Game time as a double, so it can be compared directly against the fractional start ticks
        // used by delayed strokes and against render-time values that include the partial tick.
        double now = level.m_46467_();
        Vec3 origin = new Vec3(packet.x(), packet.y(), packet.z());
        Vec3 direction = normalizeDirection(packet);
        RandomSource random = RandomSource.m_216335_(packet.seed());

        switch (packet.effectType()) {
            // hymn start
            case 0 -> HYMNS.put(
                    packet.actorId(), new HymnState(now));
            // hymn stop
            case 1 -> HYMNS.remove(packet.actorId());
            // hymn strike
            case 2 -> {
                // A strike can arrive without a prior hymn start, so a hymn state is created on
                // demand. strikeIndex alternates the sweep side and the hand cadence.
                HymnState hymn = HYMNS.computeIfAbsent(packet.actorId(), id -> new HymnState(now));
                hymn.lastStrikeTick = now;
                // The packet variant doubles as the strike animation length in ticks, with a floor
                // of 3 so the pose phases never squeeze below three ticks.
                hymn.strikeDuration = Math.max(3, packet.variant());
                hymn.strikeIndex++;
                addHymnStrokes(origin, direction, packet.strength(),
                        packet.variant(), hymn.strikeIndex, random, now);
                BURSTS.add(new GoldenBurst(origin.m_82549_(direction.m_82490_(0.42)),
                        direction, HYMN_PULSE, now, 4.0, packet.seed()));
                playLocal(level, origin, SoundEvents.f_12520_,
                        0.34F, 0.92F + packet.strength() * 0.72F);
            }
            // dash start
            case 3 -> {
                // The trail lasts 16 ticks unless a dash-end packet shortens it. The DASH pose
                // uses the same 16 ticks.
                DASHES.put(packet.actorId(), new DashTrail(direction, now, now + 16.0));
                BURSTS.add(new GoldenBurst(origin, direction,
                        packet.effectType(), now, 7.0, packet.seed()));
                POSES.put(packet.actorId(), new TimedPose(PoseType.DASH, now, 16.0));
                spawnDashStartParticles(level, origin, direction, random);
            }
            // impact
            case 4 -> {
                BURSTS.add(new GoldenBurst(origin, direction,
                        packet.effectType(), now, 7.0, packet.seed()));
                spawnImpactParticles(level, origin, direction, random, 9);
                playLocal(level, origin, SoundEvents.f_12314_, 0.62F, 1.34F);
            }
            // dash end
            case 5 -> {
                // A dash end can only bring endTick closer, to at most 2 ticks from now, so a late
                // end packet never extends a trail. If the trail is missing, only the burst is
                // added.
                DashTrail trail = DASHES.get(packet.actorId());
                if (trail != null) {
                    trail.endTick = Math.min(trail.endTick, now + 2.0);
                }
                BURSTS.add(new GoldenBurst(origin, direction,
                        packet.effectType(), now, 6.0, packet.seed()));
            }
            // spear release
            case 6 -> {
                addSpearRelease(origin, direction, random, now);
                BURSTS.add(new GoldenBurst(origin, direction,
                        packet.effectType(), now, 8.0, packet.seed()));
                POSES.put(packet.actorId(), new TimedPose(PoseType.THROW, now, 8.0));
                spawnReleaseParticles(level, origin, direction, random);
            }
            // conviction
            case 7 -> {
                BURSTS.add(new GoldenBurst(origin, direction,
                        packet.effectType(), now, 10.0, packet.seed()));
                // The seal burst and its strokes start 2 ticks after the conviction burst, and
                // renderBurst and renderStroke skip them until then.
                BURSTS.add(new GoldenBurst(origin, direction,
                        CONVICTION_SEAL, now + 2.0, 8.0, packet.seed() ^ 0x51c08a73L));
                addConvictionSeal(origin, direction, random, now + 2.0);
                spawnImpactParticles(level, origin, direction, random, 14);
                playLocal(level, origin, SoundEvents.f_12514_,
                        0.90F, 1.52F);
            }
            // pursuit start
            case 8 -> {
                addPursuitTrail(origin, direction, packet.strength(), random, now);
                BURSTS.add(new GoldenBurst(origin, direction,
                        packet.effectType(), now, 7.0, packet.seed()));
                POSES.put(packet.actorId(), new TimedPose(PoseType.PURSUIT, now, 9.0));
            }
            // pursuit end
            case 9 -> {
                BURSTS.add(new GoldenBurst(origin, direction,
                        packet.effectType(), now, 11.0, packet.seed()));
                BURSTS.add(new GoldenBurst(origin, direction,
                        PURSUIT_ECHO, now + 2.5, 7.0, packet.seed() ^ 0x6e2f44b9L));
                spawnImpactParticles(level, origin, direction, random, 22);
                playLocal(level, origin, SoundEvents.f_12521_,
                        0.66F, 1.74F);
            }
            // Unknown codes return here, which also skips trimEffects because nothing was added.
            default -> {
                return;
            }
        }
        // Runs after every known effect, so the stroke and burst lists never stay above their caps
        // between packets.
        trimEffects();
    }

    /**
     * Falls back to +Z when the packet direction is too short to normalize, so later cross
     * products and side vectors always get a usable unit vector.
     */
    private static Vec3 normalizeDirection(GoldenRushVisualPacket packet) {
        Vec3 direction = new Vec3(packet.directionX(), packet.directionY(), packet.directionZ());
        return direction.m_82556_() < 1.0E-6
                ? new Vec3(0.0D, 0.0D, 1.0D)
                : direction.m_82541_();
    }

    /**
     * Builds a fan of 2 to 4 lance strokes in front of the actor. The radiance ratio widens the
     * fan, lengthens and thickens the strokes, and the cooldown spaces their start times.
     */
    private static void addHymnStrokes(Vec3 origin, Vec3 direction, float radianceRatio,
            int cooldownTicks, int strikeIndex, RandomSource random, double now) {
        // The ratio is held to 0..1 and scaled by 2.99, so 0 gives 2 strokes, 0.5 gives 2 + 1 = 3,
        // and 1.0 gives 2 + 2 = 4. The 2.99 keeps the count from reaching 5.
        int count = 2 + Mth.m_14143_(Mth.m_14036_(radianceRatio, 0.0F, 1.0F) * 2.99F);
        // Odd strike indices sweep the fan in index order and even ones in reverse, so consecutive
        // strikes come from alternating sides.
        double sweepSign = (strikeIndex & 1) == 0 ? -1.0D : 1.0D;
        Vec3 horizontalSide = horizontalSide(direction);
        for (int index = 0; index < count; index++) {
            int sweepIndex = sweepSign > 0.0D ? index : count - index - 1;
            // Spreads strokes evenly from -0.5 to 0.5. With 3 strokes, the sweep indices 0, 1, 2
            // map to -0.5, 0 and 0.5. The count <= 1 guard avoids dividing by zero, although count
            // is at least 2 here.
            double normalized = count <= 1 ? 0.0D : (double) sweepIndex / (count - 1) - 0.5D;
            double fan = normalized * (0.54D + radianceRatio * 0.22D)
                    + (random.m_188500_() - 0.5D) * 0.035D;
            Vec3 strokeDirection = direction.m_82524_((float) fan)
                    .m_82520_(0.0D, (random.m_188500_() - 0.5D) * 0.14D, 0.0D)
                    .m_82541_();
            Vec3 start = origin.m_82549_(horizontalSide.m_82490_(
                    sweepSign * 0.13D + normalized * 0.07D))
                    .m_82520_(0.0D, (random.m_188500_() - 0.5D) * 0.18D, 0.0D);
            double length = 2.7D + random.m_188500_() * 1.45D + radianceRatio * 0.55D;
            // Per-stroke stagger of cooldown × 0.04 ticks, capped at 0.24. A cooldown of 3 gives
            // 0.12 ticks between strokes, and any cooldown of 6 or more gives the 0.24 cap.
            double delay = index * Math.min(0.24D,
                    cooldownTicks * 0.04D);
            STROKES.add(new LanceStroke(start, start.m_82549_(strokeDirection.m_82490_(length)),
                    0.085D + radianceRatio * 0.035D, now + delay, 5.0, StrokePalette.HYMN));
        }
    }

    /**
     * Places 8 strokes around a ring 1.65 to 1.9 blocks out, in the plane perpendicular to normal.
     * Each stroke runs inward toward the center and slightly forward along the normal. Even
     * strokes are wider and use the conviction palette, odd ones are narrower and white, and each
     * starts 0.07 ticks after the previous one.
     */
    private static void addConvictionSeal(Vec3 center, Vec3 normal,
            RandomSource random, double startTick) {
        Vec3 axisA = perpendicular(normal);
        Vec3 axisB = normal.m_82537_(axisA).m_82541_();
        for (int index = 0; index < 8; index++) {
            double angle = (float) Math.PI * 2.0F * index / 8.0D
                    + (random.m_188500_() - 0.5D) * 0.08D;
            Vec3 radial = axisA.m_82490_(Math.cos(angle))
                    .m_82549_(axisB.m_82490_(Math.sin(angle)));
            // Starts sit slightly behind the seal plane (−0.16 along the normal) and ends slightly
            // in front (+0.08), so the converging strokes tilt toward the viewer side of the
            // normal.
            Vec3 start = center.m_82549_(radial.m_82490_(1.65D + random.m_188500_() * 0.25D))
                    .m_82546_(normal.m_82490_(0.16D));
            Vec3 end = center.m_82549_(radial.m_82490_(0.16D)).m_82549_(normal.m_82490_(0.08D));
            StrokePalette palette = index % 2 == 0 ? StrokePalette.CONVICTION
                    : StrokePalette.WHITE;
            double width = index % 2 == 0 ? 0.055D : 0.038D;
            STROKES.add(new LanceStroke(start, end, width,
                    startTick + index * 0.07D, 6.0, palette));
        }
    }

    /**
     * Two strokes: a thick main lance from 0.45 behind the origin to 3.4 ahead, and a thinner
     * white one offset to the side that begins 0.6 ticks later.
     */
    private static void addSpearRelease(Vec3 origin, Vec3 direction,
            RandomSource random, double now) {
        Vec3 side = horizontalSide(direction);
        STROKES.add(new LanceStroke(origin.m_82546_(direction.m_82490_(0.45D)),
                origin.m_82549_(direction.m_82490_(3.4D)), 0.16D, now, 7.0,
                StrokePalette.CONVICTION));
        STROKES.add(new LanceStroke(origin.m_82549_(side.m_82490_(0.13D)).m_82546_(direction.m_82490_(0.2D)),
                origin.m_82549_(direction.m_82490_(2.3D)).m_82546_(side.m_82490_(0.08D)),
                0.07D, now + 0.6D, 6.0, StrokePalette.WHITE));
    }

    /**
     * Draws a main beam along the pursuit path, plus four thinner white beams that fan in toward
     * the end. The distance is clamped to 0..64 so a bad value can't stretch the beam without
     * limit.
     */
    private static void addPursuitTrail(Vec3 origin, Vec3 direction, float distance,
            RandomSource random, double now) {
        double length = Mth.m_14036_(distance, 0.0F, 64.0F);
        Vec3 end = origin.m_82549_(direction.m_82490_(length));
        Vec3 side = horizontalSide(direction);
        STROKES.add(new LanceStroke(origin, end, 0.23D, now, 8.0, StrokePalette.PURSUIT));
        for (int index = 0; index < 4; index++) {
            // Offsets are -0.165, -0.055, 0.055 and 0.165 at the start. At the end they shrink to
            // 35% of that, so the side beams converge. Each beam starts 0.22 ticks after the one
            // before it.
            double offset = (index - 1.5D) * 0.11D;
            double delay = index * 0.22D;
            STROKES.add(new LanceStroke(origin.m_82549_(side.m_82490_(offset)),
                    end.m_82549_(side.m_82490_(offset * 0.35D)),
                    0.055D + random.m_188500_() * 0.025D, now + delay, 6.0, StrokePalette.WHITE));
        }
    }

    /**
     * Per-tick upkeep. It samples active dash trails and emits their periodic pulses, then removes
     * expired strokes, bursts and poses.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only, so samples and pulses are not doubled.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            clearAll();
            return;
        }
        ensureLevel(level);
        double now = level.m_46467_();

        // A hymn is dropped when its actor can't be found, fails the m_6084_ check, or has had no
        // start or strike for more than 40 ticks.
        HYMNS.entrySet().removeIf(entry -> {
            Entity actor = level.m_6815_(entry.getKey());
            return actor == null || !actor.m_6084_()
                    || now - entry.getValue().lastActivityTick() > 40.0D;
        });

        Iterator<Map.Entry<Integer, DashTrail>> dashIterator = DASHES.entrySet().iterator();
        while (dashIterator.hasNext()) {
            Map.Entry<Integer, DashTrail> entry = dashIterator.next();
            DashTrail trail = entry.getValue();
            Entity actor = level.m_6815_(entry.getKey());
            // Samples and pulses only while the actor exists and the trail has not ended. Ended
            // trails stay in the map for rendering until the removal check below.
            if (actor != null && actor.m_6084_() && now <= trail.endTick) {
                Vec3 position = actor.m_20182_().m_82520_(0.0D, actor.m_20206_() * 0.52D, 0.0D);
                trail.addSample(position);
                spawnDashTrailParticles(level, position, trail.direction, level.f_46441_);
                // The first pulse waits until startTick + 2 and until the trail has at least 3
                // samples, then pulses repeat every 3 ticks. The seed mixes the actor id with the
                // tick, so each pulse gets its own value.
                if (now >= trail.nextPulseTick && trail.samples.size() > 2) {
                    BURSTS.add(new GoldenBurst(position.m_82546_(trail.direction.m_82490_(0.34D)),
                            trail.direction, DASH_PULSE, now, 5.0,
                            actor.m_19879_() * 31L + (long) now));
                    trail.nextPulseTick = now + 3.0D;
                }
            }
            // Keeps a trail 6 ticks past its end, matching the 6-tick fade in renderDashTrail, so
            // the trail fades out before it disappears.
            if (now > trail.endTick + 6.0D) dashIterator.remove();
        }

        // Start times can lie in the future, but isFinished only compares against start +
        // duration, so delayed entries are kept until they have played.
        STROKES.removeIf(stroke -> stroke.isFinished(now));
        BURSTS.removeIf(burst -> burst.isFinished(now));
        POSES.entrySet().removeIf(entry -> entry.getValue().isFinished(now));
    }

    /**
     * Draws all strokes, dash trails and bursts in one translucent batch after particles.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Skips the buffer setup when there is nothing to draw.
        if (STROKES.isEmpty() && BURSTS.isEmpty() && DASHES.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Adds the partial tick so the reveal, fade and radius animations move smoothly between
        // ticks.
        double now = level.m_46467_() + event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());

        poseStack.m_85836_();
        // Shifts the origin by the camera position so that world-space points can be passed
        // straight to colorVertex. The matching pop restores the stack for later renderers.
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        for (LanceStroke stroke : STROKES) {
            // Strokes are culled by their midpoint and bursts by their center against the
            // 112-block limit. Dash trails are not culled.
            if (stroke.center().m_82557_(camera) <= MAX_RENDER_DISTANCE_SQR) {
                renderStroke(consumer, matrix, camera, stroke, now);
            }
        }
        for (DashTrail trail : DASHES.values()) {
            renderDashTrail(consumer, matrix, camera, trail, now);
        }
        for (GoldenBurst burst : BURSTS) {
            if (burst.center.m_82557_(camera) <= MAX_RENDER_DISTANCE_SQR) {
                renderBurst(consumer, matrix, camera, burst, now);
            }
        }
        poseStack.m_85849_();
        // Flushes this render type right away, so the geometry is drawn at this stage rather than
        // with a later batch.
        buffers.m_109912_(RenderType.m_110502_());
    }

    /**
     * Moves the first-person main hand while the player holds the Golden Rush item. An active dash
     * overrides a timed pose, which overrides the hymn pose.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Requires a local player, the main-hand event, and the item in the main hand. Anything
        // else leaves the hand untouched.
        if (minecraft.f_91074_ == null
                || event.getHand() != InteractionHand.MAIN_HAND
                || !minecraft.f_91074_.m_21205_().m_150930_(MyMod.GOLDEN_RUSH.get())) return;
        int actorId = minecraft.f_91074_.m_19879_();
        double now = currentTick() + event.getPartialTick();
        // +1 for a right main arm and -1 for a left one. Every offset and angle below is
        // multiplied by it so that the poses mirror for left-handed players.
        float side = minecraft.f_91074_.m_5737_() == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        PoseStack poseStack = event.getPoseStack();
        // The dash pose holds while the trail is active, with a small vertical bob from a sine of
        // time.
        DashTrail dash = DASHES.get(actorId);
        if (dash != null && now <= dash.endTick) {
            float pulse = (float) (0.035D * Math.sin(now * 2.7D));
            poseStack.m_252880_(side * 0.18F, -0.08F + pulse, -0.48F);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-side * 34.0F));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * 15.0F));
            return;
        }

        // A finished pose is ignored here even if the tick handler has not removed it yet.
        TimedPose timedPose = POSES.get(actorId);
        if (timedPose != null && !timedPose.isFinished(now)) {
            applyTimedPose(poseStack, side, timedPose, now);
            return;
        }

        HymnState hymn = HYMNS.get(actorId);
        if (hymn != null) applyHymnPose(poseStack, side, hymn, now);
    }

    /**
     * Widens the field of view by up to 7 degrees during the local player's dash. It eases in over
     * 2 ticks from the start and eases out over the last 3 ticks before endTick + 1.5.
     */
    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;
        DashTrail dash = DASHES.get(minecraft.f_91074_.m_19879_());
        if (dash == null) return;
        double now = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        // Outside the window from startTick to endTick + 1.5, the field of view is left unchanged.
        if (now < dash.startTick || now > dash.endTick + 1.5D) return;
        // Taking the minimum of the enter and exit ramps gives a plateau in between. For example,
        // 1 tick after the start, enter = smooth(0.5) = 0.5, so the field of view grows by 3.5
        // degrees.
        double enter = smooth(Mth.m_14008_((now - dash.startTick) / 2.0D, 0.0D, 1.0D));
        double exit = smooth(Mth.m_14008_((dash.endTick + 1.5D - now) / 3.0D, 0.0D, 1.0D));
        event.setFOV(event.getFOV() + 7.0D * Math.min(enter, exit));
    }

    /**
     * Applies a fixed raised-arm offset for the whole hymn. During the strikeDuration ticks after
     * each strike, it layers a thrust on top: windup over the first 22%, release until 47%, and
     * recovery over the rest.
     */
    private static void applyHymnPose(PoseStack poseStack, float side,
            HymnState hymn, double now) {
        poseStack.m_252880_(-side * 0.09F, 0.045F, -0.19F);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-12.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-side * 17.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(side * 7.0F));

        double age = now - hymn.lastStrikeTick;
        // Before the first strike, lastStrikeTick is -1000, so age is far above any duration and
        // only the base pose is applied.
        if (age < 0.0D || age > hymn.strikeDuration) return;
        // Flips the strike's sideways direction on every strike, matching the alternating stroke
        // sweep in addHymnStrokes.
        float cadenceSide = (hymn.strikeIndex & 1) == 0 ? -side : side;
        float progress = Mth.m_14036_((float) (age / hymn.strikeDuration), 0.0F, 1.0F);
        // The phases overlap through nested interpolation. Depth goes from a small pull-back of
        // 0.13 × windup to a forward lunge of -0.72 as release grows, then back to 0 as recovery
        // grows.
        float windup = smooth(Mth.m_14036_(progress / 0.22F, 0.0F, 1.0F));
        float release = smooth(Mth.m_14036_((progress - 0.22F) / 0.25F, 0.0F, 1.0F));
        float recovery = smooth(Mth.m_14036_((progress - 0.47F) / 0.53F, 0.0F, 1.0F));
        float depth = Mth.m_14179_(recovery, Mth.m_14179_(release, 0.13F * windup, -0.72F), 0.0F);
        float yaw = Mth.m_14179_(recovery, Mth.m_14179_(release, cadenceSide * 15.0F * windup,
                -cadenceSide * 10.0F), 0.0F);
        poseStack.m_252880_(cadenceSide * (0.04F * windup + 0.055F * release),
                -0.025F * release, depth);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(cadenceSide
                * Mth.m_14179_(recovery, 5.0F * release, 0.0F)));
    }

    /**
     * Animates the throw and pursuit poses from the clamped 0..1 progress of the pose. A DASH pose
     * matches neither branch and changes nothing here.
     */
    private static void applyTimedPose(PoseStack poseStack, float side,
            TimedPose pose, double now) {
        float progress = pose.progress(now);
        // Throw phases: windup for the first 36% of progress, release until 60%, and recovery for
        // the rest. Yaw swings from -42 degrees through +34 degrees and back to 0.
        if (pose.type == PoseType.THROW) {
            float windup = smooth(Mth.m_14036_(progress / 0.36F, 0.0F, 1.0F));
            float release = smooth(Mth.m_14036_((progress - 0.36F) / 0.24F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((progress - 0.60F) / 0.40F, 0.0F, 1.0F));
            float yaw = Mth.m_14179_(recover, Mth.m_14179_(release, -side * 42.0F * windup,
                    side * 34.0F), 0.0F);
            poseStack.m_252880_(side * Mth.m_14179_(recover, -0.16F * windup + 0.26F * release, 0.0F),
                    0.11F * windup, -0.34F * release);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * -22.0F * windup));
        } else if (pose.type == PoseType.PURSUIT) {
            float slash = smooth(Mth.m_14036_(progress / 0.24F, 0.0F, 1.0F));
            float recover = smooth(Mth.m_14036_((progress - 0.24F) / 0.76F, 0.0F, 1.0F));
            poseStack.m_252880_(side * Mth.m_14179_(recover, 0.27F * slash, 0.0F),
                    -0.05F, -0.34F * Mth.m_14031_(progress * (float) Math.PI));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(side * Mth.m_14179_(recover, 78.0F * slash, 0.0F)));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, 24.0F, 0.0F)));
        }
    }

    /**
     * Grows the stroke from its start to its full length over the first 26% of its life, and fades
     * it after 42%. It is drawn as a wide, tinted, faint beam with a narrow, bright core on top.
     */
    private static void renderStroke(VertexConsumer consumer, Matrix4f matrix,
            Vec3 camera, LanceStroke stroke, double now) {
        double age = now - stroke.startTick;
        if (age < 0.0D) return;
        double progress = Mth.m_14008_(age / stroke.duration, 0.0D, 1.0D);
        // With the usual 5-tick duration, the beam reaches full length at 1.3 ticks, starts fading
        // at 2.1 ticks, and is gone at 5.
        double reveal = smooth(Math.min(1.0D, progress / 0.26D));
        double fade = 1.0D - smooth(Math.max(0.0D, (progress - 0.42D) / 0.58D));
        Vec3 visibleEnd = stroke.start.m_165921_(stroke.end, reveal);
        float alpha = (float) (fade * stroke.palette.alpha);
        drawDiamondBeam(consumer, matrix, camera, stroke.start, visibleEnd,
                stroke.width * 2.25D, stroke.palette.red, stroke.palette.green,
                stroke.palette.blue, alpha * 0.34F);
        drawDiamondBeam(consumer, matrix, camera, stroke.start, visibleEnd,
                stroke.width, 1.0F, 0.94F, 0.68F, alpha);
    }

    /**
     * Draws segments between consecutive dash samples. Newer segments are wider and brighter
     * because alpha is the squared position ratio. The whole trail fades over the 6 ticks after
     * endTick.
     */
    private static void renderDashTrail(VertexConsumer consumer, Matrix4f matrix,
            Vec3 camera, DashTrail trail, double now) {
        if (trail.samples.size() < 2) return;
        List<Vec3> points = new ArrayList<>(trail.samples);
        Vec3 side = horizontalSide(trail.direction);
        for (int index = 1; index < points.size(); index++) {
            // The ratio runs from 1/(n−1) for the oldest segment to 1 for the newest. With 18
            // samples, the oldest segment gets an alpha factor of (1/17)², which is about 0.003.
            float ratio = (float) index / (points.size() - 1);
            float alpha = ratio * ratio * (float) Mth.m_14008_(
                    (trail.endTick + 6.0D - now) / 6.0D, 0.0D, 1.0D);
            double width = 0.045D + ratio * 0.12D;
            Vec3 from = points.get(index - 1);
            Vec3 to = points.get(index);
            for (double offset : new double[]{-0.22D, 0.22D}) {
                drawDiamondBeam(consumer, matrix, camera,
                        from.m_82549_(side.m_82490_(offset)), to.m_82549_(side.m_82490_(offset)),
                        width, 1.0F, 0.67F, 0.08F, alpha * 0.78F);
            }
            drawDiamondBeam(consumer, matrix, camera, from, to,
                    0.026D + ratio * 0.035D, 1.0F, 0.96F, 0.72F, alpha * 0.92F);
        }
        // Adds a fixed spearhead at the newest sample, reaching 1.15 ahead and 0.55 behind along
        // the dash direction. Unlike the segments, it does not fade.
        Vec3 tip = points.get(points.size() - 1).m_82549_(trail.direction.m_82490_(1.15D));
        Vec3 rear = points.get(points.size() - 1).m_82546_(trail.direction.m_82490_(0.55D));
        drawDiamondBeam(consumer, matrix, camera, rear, tip, 0.20D,
                1.0F, 0.90F, 0.48F, 0.82F);
    }

    /**
     * Draws a ring that grows or shrinks over the burst's life and fades out. Seal and echo bursts
     * add a cross. Impact and pursuit-end bursts add rays drawn from their stored seed.
     */
    private static void renderBurst(VertexConsumer consumer, Matrix4f matrix,
            Vec3 camera, GoldenBurst burst, double now) {
        if (now < burst.startTick) return;
        double progress = Mth.m_14008_((now - burst.startTick) / burst.duration, 0.0D, 1.0D);
        double fade = 1.0D - smooth(progress);
        double radius;
        // Radius by code: hymn and dash pulses grow from small rings, the seal, echo and
        // conviction bursts shrink inward, and the remaining packet codes grow from 0.12 to 1.15,
        // or to 2.25 for pursuit end.
        if (burst.effectType == HYMN_PULSE) radius = Mth.m_14139_(smooth(progress), 0.16D, 0.56D);
        else if (burst.effectType == DASH_PULSE) radius = Mth.m_14139_(smooth(progress), 0.38D, 1.02D);
        else if (burst.effectType == CONVICTION_SEAL) radius = Mth.m_14139_(smooth(progress), 1.82D, 0.22D);
        else if (burst.effectType == PURSUIT_ECHO) radius = Mth.m_14139_(smooth(progress), 1.48D, 0.32D);
        else if (burst.effectType == 7)
            radius = Mth.m_14139_(smooth(progress), 1.42D, 0.12D);
        else radius = Mth.m_14139_(smooth(progress), 0.12D,
                burst.effectType == 9 ? 2.25D : 1.15D);

        // Ring width and color by code. Pursuit end is thickest, dash pulses are thin and at 0.52
        // alpha, and the echo is pale while all others are gold.
        drawRing(consumer, matrix, burst.center, burst.normal, radius,
                burst.effectType == 9 ? 0.075D
                        : burst.effectType == CONVICTION_SEAL ? 0.062D
                        : burst.effectType == DASH_PULSE ? 0.032D : 0.045D,
                burst.effectType == PURSUIT_ECHO ? 1.0F : 1.0F,
                burst.effectType == PURSUIT_ECHO ? 0.93F : 0.72F,
                burst.effectType == PURSUIT_ECHO ? 0.62F : 0.12F,
                (float) fade * (burst.effectType == DASH_PULSE ? 0.52F : 0.82F));
        // The cross spokes scale with the shrinking radius, so the seal and echo close in
        // together.
        if (burst.effectType == CONVICTION_SEAL || burst.effectType == PURSUIT_ECHO) {
            renderSealCross(consumer, matrix, camera, burst, radius, fade);
        }

        // impact and pursuit-end bursts also shoot rays
        if (burst.effectType == 4 || burst.effectType == 9) {
            RandomSource random = RandomSource.m_216335_(burst.seed);
            Vec3 side = horizontalSide(burst.normal);
            int rays = burst.effectType == 9 ? 10 : 5;
            for (int index = 0; index < rays; index++) {
                // Spreads the rays evenly around the side vector. With 5 rays the angles are
                // (index − 2)·π/5, from −0.4π to 0.4π. With 10 they are (index − 4.5)·π/10, from
                // −0.45π to 0.45π. Seeding from the burst keeps the ray jitter the same on every
                // frame.
                double angle = (index - (rays - 1) * 0.5D) * (Math.PI / Math.max(5, rays));
                Vec3 rayDirection = side.m_82524_((float) angle)
                        .m_82520_(0.0D, (random.m_188500_() - 0.35D) * 0.8D, 0.0D)
                        .m_82541_();
                drawDiamondBeam(consumer, matrix, camera,
                        burst.center.m_82549_(rayDirection.m_82490_(0.08D)),
                        burst.center.m_82549_(rayDirection.m_82490_(radius * 1.3D)),
                        0.040D, 1.0F, 0.86F, 0.34F, (float) fade);
            }
        }
    }

    /**
     * Draws four diagonal spokes, at 45, 135, 225 and 315 degrees in the burst plane. The inner
     * end is at least 0.1 from the center, and the outer end is at least 0.15 beyond the inner
     * end, so the spokes stay visible when the radius shrinks.
     */
    private static void renderSealCross(VertexConsumer consumer, Matrix4f matrix,
            Vec3 camera, GoldenBurst burst, double radius, double fade) {
        Vec3 axisA = perpendicular(burst.normal);
        Vec3 axisB = burst.normal.m_82537_(axisA).m_82541_();
        double inner = Math.max(0.1D, radius * 0.22D);
        double outer = Math.max(inner + 0.15D, radius * 0.82D);
        float alpha = (float) fade * 0.82F;
        for (int index = 0; index < 4; index++) {
            double angle = Math.PI * 0.25D + index * Math.PI * 0.5D;
            Vec3 radial = axisA.m_82490_(Math.cos(angle)).m_82549_(axisB.m_82490_(Math.sin(angle)));
            drawDiamondBeam(consumer, matrix, camera,
                    burst.center.m_82549_(radial.m_82490_(inner)),
                    burst.center.m_82549_(radial.m_82490_(outer)),
                    burst.effectType == PURSUIT_ECHO ? 0.045D : 0.035D,
                    1.0F, 0.94F, 0.67F, alpha);
        }
    }

    /**
     * Draws a beam as two crossed diamonds, eight vertices in two groups of four. The ends are
     * nearly transparent at 8% alpha and the widest point is at the middle, which gives a tapered
     * look. Beams with near-zero length or alpha are skipped.
     */
    private static void drawDiamondBeam(VertexConsumer consumer, Matrix4f matrix,
            Vec3 camera, Vec3 start, Vec3 end, double width,
            float red, float green, float blue, float alpha) {
        Vec3 direction = end.m_82546_(start);
        if (direction.m_82556_() < 1.0E-7 || alpha <= 0.002F) return;
        direction = direction.m_82541_();
        Vec3 middle = start.m_82549_(end).m_82490_(0.5D);
        Vec3 view = camera.m_82546_(middle);
        // Using the cross product with the view vector makes the main diamond face the camera. If
        // the beam points straight at the camera, it falls back to world up, and then to +X.
        Vec3 side = direction.m_82537_(view);
        if (side.m_82556_() < 1.0E-6) side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 1.0E-6) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.m_82541_().m_82490_(width);
        // The second diamond is perpendicular to the first and 72% as wide, so the beam still has
        // width when seen edge-on.
        Vec3 otherSide = direction.m_82537_(side).m_82541_().m_82490_(width * 0.72D);
        colorVertex(consumer, matrix, start, red, green, blue, alpha * 0.08F);
        colorVertex(consumer, matrix, middle.m_82549_(side), red, green, blue, alpha);
        colorVertex(consumer, matrix, end, red, green, blue, alpha * 0.08F);
        colorVertex(consumer, matrix, middle.m_82546_(side), red, green, blue, alpha);
        colorVertex(consumer, matrix, start, red, green, blue, alpha * 0.08F);
        colorVertex(consumer, matrix, middle.m_82549_(otherSide), red, green, blue, alpha * 0.82F);
        colorVertex(consumer, matrix, end, red, green, blue, alpha * 0.08F);
        colorVertex(consumer, matrix, middle.m_82546_(otherSide), red, green, blue, alpha * 0.82F);
    }

    /**
     * Builds a flat annulus of 28 segments, each a four-vertex group running outer-a, outer-b,
     * inner-b, inner-a. The inner edge is drawn at 52% alpha.
     */
    private static void drawRing(VertexConsumer consumer, Matrix4f matrix, Vec3 center,
            Vec3 normal, double radius, double width, float red, float green,
            float blue, float alpha) {
        Vec3 axisA = normal.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (axisA.m_82556_() < 1.0E-5) axisA = new Vec3(1.0D, 0.0D, 0.0D);
        axisA = axisA.m_82541_();
        Vec3 axisB = normal.m_82537_(axisA).m_82541_();
        int segments = 28;
        for (int index = 0; index < segments; index++) {
            double angleA = Math.PI * 2.0D * index / segments;
            double angleB = Math.PI * 2.0D * (index + 1) / segments;
            Vec3 radialA = axisA.m_82490_(Math.cos(angleA)).m_82549_(axisB.m_82490_(Math.sin(angleA)));
            Vec3 radialB = axisA.m_82490_(Math.cos(angleB)).m_82549_(axisB.m_82490_(Math.sin(angleB)));
            Vec3 aOuter = center.m_82549_(radialA.m_82490_(radius + width));
            Vec3 bOuter = center.m_82549_(radialB.m_82490_(radius + width));
            // The inner radius is clamped at 0, so a ring narrower than its width does not turn
            // inside out.
            Vec3 bInner = center.m_82549_(radialB.m_82490_(Math.max(0.0D, radius - width)));
            Vec3 aInner = center.m_82549_(radialA.m_82490_(Math.max(0.0D, radius - width)));
            colorVertex(consumer, matrix, aOuter, red, green, blue, alpha);
            colorVertex(consumer, matrix, bOuter, red, green, blue, alpha);
            colorVertex(consumer, matrix, bInner, red, green, blue, alpha * 0.52F);
            colorVertex(consumer, matrix, aInner, red, green, blue, alpha * 0.52F);
        }
    }

    private static void colorVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point,
            float red, float green, float blue, float alpha) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, alpha).m_5752_();
    }

    /**
     * Rotates the direction's horizontal part by 90 degrees around the vertical axis, as (−z, 0,
     * x). A straight up or down direction has no horizontal part, so it falls back to +X.
     */
    private static Vec3 horizontalSide(Vec3 direction) {
        Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        return side.m_82556_() < 1.0E-6 ? new Vec3(1.0D, 0.0D, 0.0D)
                : side.m_82541_();
    }

    /**
     * Picks a unit vector perpendicular to the direction: first from world up, then from +X when
     * the direction is vertical. It ends with +X if both fail.
     */
    private static Vec3 perpendicular(Vec3 direction) {
        Vec3 axis = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (axis.m_82556_() < 1.0E-6) axis = direction.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        return axis.m_82556_() < 1.0E-6 ? new Vec3(1.0D, 0.0D, 0.0D)
                : axis.m_82541_();
    }

    /**
     * Sends 18 dust particles outward in a ring around the dash start. Every third particle uses
     * the pale color.
     */
    private static void spawnDashStartParticles(ClientLevel level, Vec3 origin,
            Vec3 direction, RandomSource random) {
        Vec3 side = horizontalSide(direction);
        for (int index = 0; index < 18; index++) {
            double angle = Math.PI * 2.0D * index / 18.0D;
            Vec3 radial = side.m_82524_((float) angle)
                    .m_82520_(0.0D, Math.sin(angle) * 0.7D, 0.0D).m_82541_();
            level.m_7106_(index % 3 == 0 ? PALE_GOLD_DUST : GOLD_DUST,
                    origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    radial.f_82479_ * 0.12D, radial.f_82480_ * 0.12D, radial.f_82481_ * 0.12D);
        }
    }

    /**
     * Leaves two dust particles per tick behind the actor, one on each side, drifting slowly
     * backward along the dash.
     */
    private static void spawnDashTrailParticles(ClientLevel level, Vec3 position,
            Vec3 direction, RandomSource random) {
        Vec3 side = horizontalSide(direction);
        for (double offset : new double[]{-0.20D, 0.20D}) {
            Vec3 point = position.m_82549_(side.m_82490_(offset))
                    .m_82546_(direction.m_82490_(0.30D + random.m_188500_() * 0.35D));
            level.m_7106_(GOLD_DUST, point.f_82479_, point.f_82480_, point.f_82481_,
                    -direction.f_82479_ * 0.035D, -direction.f_82480_ * 0.035D,
                    -direction.f_82481_ * 0.035D);
        }
    }

    /**
     * Sends 12 particles forward along the throw with a small side and vertical spread. Every
     * third particle uses the pale color.
     */
    private static void spawnReleaseParticles(ClientLevel level, Vec3 origin,
            Vec3 direction, RandomSource random) {
        Vec3 side = horizontalSide(direction);
        for (int index = 0; index < 12; index++) {
            double spread = (random.m_188500_() - 0.5D) * 0.8D;
            Vec3 velocity = direction.m_82490_(0.06D + random.m_188500_() * 0.12D)
                    .m_82549_(side.m_82490_(spread * 0.08D))
                    .m_82520_(0.0D, (random.m_188500_() - 0.5D) * 0.06D, 0.0D);
            level.m_7106_(index % 3 == 0 ? PALE_GOLD_DUST : GOLD_DUST,
                    origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
        }
    }

    /**
     * Scatters count particles in random directions. Because 0.28 is subtracted from the vertical
     * component instead of 0.5, most of them go upward. A small push along the effect direction is
     * added to each.
     */
    private static void spawnImpactParticles(ClientLevel level, Vec3 origin,
            Vec3 direction, RandomSource random, int count) {
        for (int index = 0; index < count; index++) {
            Vec3 velocity = new Vec3(random.m_188500_() - 0.5D,
                    random.m_188500_() - 0.28D,
                    random.m_188500_() - 0.5D).m_82541_()
                    .m_82490_(0.08D + random.m_188500_() * 0.15D);
            level.m_7106_(index % 4 == 0 ? PALE_GOLD_DUST : GOLD_DUST,
                    origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    velocity.f_82479_ + direction.f_82479_ * 0.025D,
                    velocity.f_82480_ + direction.f_82480_ * 0.025D,
                    velocity.f_82481_ + direction.f_82481_ * 0.025D);
        }
    }

    /**
     * Plays the sound only on this client, with the distance-delay flag set to false.
     */
    private static void playLocal(ClientLevel level, Vec3 position, SoundEvent sound,
            float volume, float pitch) {
        level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, sound,
                SoundSource.PLAYERS, volume, pitch, false);
    }

    /**
     * New entries are appended at the end, so removing from the front of each list drops the
     * oldest. For example, 185 strokes lose their first 5.
     */
    private static void trimEffects() {
        int strokeOverflow = STROKES.size() - MAX_STROKES;
        if (strokeOverflow > 0) STROKES.subList(0, strokeOverflow).clear();
        int burstOverflow = BURSTS.size() - MAX_BURSTS;
        if (burstOverflow > 0) BURSTS.subList(0, burstOverflow).clear();
    }

    /**
     * Smoothstep curve with no clamp. Every caller clamps the input to 0..1 first. For example,
     * 0.25 maps to 0.15625 and 0.5 maps to 0.5.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Same curve as the float version, but it clamps its own input, so it can take ratios that go
     * above 1 or below 0.
     */
    private static double smooth(double value) {
        double clamped = Mth.m_14008_(value, 0.0D, 1.0D);
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    /**
     * Returns 0 when there is no level, so the hand handler still gets a number before any level
     * is loaded.
     */
    private static double currentTick() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null ? 0.0D : minecraft.f_91073_.m_46467_();
    }

    /**
     * Clears every collection when the level instance changes, so effects and entity ids never
     * carry over between worlds or dimensions.
     */
    private static void ensureLevel(ClientLevel level) {
        if (lastLevel == level) return;
        clearAll();
        lastLevel = level;
    }

    /**
     * Also resets lastLevel, so the next ensureLevel call records the current level again.
     */
    private static void clearAll() {
        HYMNS.clear();
        DASHES.clear();
        POSES.clear();
        STROKES.clear();
        BURSTS.clear();
        lastLevel = null;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
    }

    private enum PoseType { DASH, THROW, PURSUIT }
    /**
     * The base color and the peak alpha of each stroke. renderStroke uses the color only for the
     * wide outer beam. The core beam is always drawn in one fixed pale color.
     */
    private enum StrokePalette {
        HYMN(1.0F, 0.68F, 0.08F, 0.92F),
        CONVICTION(1.0F, 0.56F, 0.04F, 1.0F),
        PURSUIT(1.0F, 0.82F, 0.20F, 1.0F),
        WHITE(1.0F, 0.96F, 0.74F, 0.9F);

        private final float red;
        private final float green;
        private final float blue;
        private final float alpha;

        StrokePalette(float red, float green, float blue, float alpha) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }
    }

    /**
     * Per-actor hymn timing: when the hymn started, the last strike, its animation length, and a
     * counter whose parity alternates the strike side.
     */
    private static final class HymnState {
        private final double startTick;
        /**
         * Starts far in the past, so no strike animation plays until the first strike packet
         * arrives.
         */
        private double lastStrikeTick = -1000.0D;
        private double strikeDuration = 6.0D;
        private int strikeIndex;

        private HymnState(double startTick) { this.startTick = startTick; }
        /**
         * The 40-tick timeout counts from the later of the hymn start and the last strike.
         */
        private double lastActivityTick() { return Math.max(startTick, lastStrikeTick); }
    }

    /**
     * A dash trail: a fixed direction, a time window, and a bounded history of actor positions
     * filled by the tick handler.
     */
    private static final class DashTrail {
        private final Vec3 direction;
        private final double startTick;
        private final ArrayDeque<Vec3> samples = new ArrayDeque<>();
        private double endTick;
        private double nextPulseTick;

        private DashTrail(Vec3 direction, double startTick, double endTick) {
            this.direction = direction;
            this.startTick = startTick;
            this.endTick = endTick;
            // The first pulse can fire from 2 ticks after the start onward.
            this.nextPulseTick = startTick + 2.0D;
        }

        /**
         * Appends a position only if it has moved at least √0.015 blocks (about 0.12) from the
         * previous sample, and keeps only the newest 18 samples.
         */
        private void addSample(Vec3 position) {
            Vec3 last = samples.peekLast();
            if (last != null && last.m_82557_(position) < 0.015D) return;
            samples.addLast(position);
            while (samples.size() > 18) samples.removeFirst();
        }
    }

    /**
     * A first-person animation with its start and length. progress is held to 0..1, so a pose read
     * after it ends stays at its final frame.
     */
    private record TimedPose(PoseType type, double startTick, double duration) {
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startTick) / duration), 0.0F, 1.0F);
        }
        private boolean isFinished(double now) { return now > startTick + duration; }
    }

    /**
     * A beam from start to end that appears at startTick and is dropped by the tick handler once
     * its duration has passed.
     */
    private record LanceStroke(Vec3 start, Vec3 end, double width, double startTick,
            double duration, StrokePalette palette) {
        private boolean isFinished(double now) { return now > startTick + duration; }
        private Vec3 center() { return start.m_82549_(end).m_82490_(0.5D); }
    }

    /**
     * A ring effect centered on a point and facing along normal. effectType selects the size
     * curve, the color and any extras, and seed fixes the ray jitter.
     */
    private static final class GoldenBurst {
        private final Vec3 center;
        private final Vec3 normal;
        private final byte effectType;
        private final double startTick;
        private final double duration;
        private final long seed;

        private GoldenBurst(Vec3 center, Vec3 normal, byte effectType, double startTick,
                double duration, long seed) {
            this.center = center;
            this.normal = normal;
            this.effectType = effectType;
            this.startTick = startTick;
            this.duration = duration;
            this.seed = seed;
        }

        private boolean isFinished(double now) { return now > startTick + duration; }
    }
}
