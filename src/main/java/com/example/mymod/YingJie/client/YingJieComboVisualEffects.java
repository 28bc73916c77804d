/*
 * Client-side visuals for a four-step weapon combo, driven by server packets and by local
 * prediction. handle() turns each packet into a world-space ComboEffect in EFFECTS and a PoseState
 * in POSES, keyed by the acting entity's id. playPredictedPose can start a pose early, and handle
 * keeps that pose's start tick when the matching packet arrives. The client tick prunes expired
 * entries. Render events then draw the effects as translucent quads, tilt player models, move the
 * first-person hand and widen the FOV during step 2. All state is static and belongs to one level:
 * a level change, having no level, or logging out clears it.
 */
package com.example.mymod.YingJie.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.YingJieInputHandler;
import com.example.mymod.networking.YingJieComboVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieComboVisualEffects {
    /**
     * Animation length in ticks for combo steps 0 to 3, indexed by step.
     */
    private static final int[] ANIMATION_TICKS = {8, 9, 11, 15};
    /**
     * handle() trims the oldest effects once the list grows past this count.
     */
    private static final int MAX_EFFECTS = 48;
    /**
     * Compared against squared camera distances so culling needs no square root; 112 blocks
     * squared is 12544.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 112.0 * 112.0;
    /**
     * Effects are appended in arrival order, so the oldest sit at the front, which the trimming in
     * handle() relies on.
     */
    private static final List<ComboEffect> EFFECTS = new ArrayList<>();
    /**
     * One pose per entity id; a newer pose for the same entity replaces the older one.
     */
    private static final Map<Integer, PoseState> POSES = new HashMap<>();
    /**
     * Level that the stored effects and poses belong to; ensureLevel compares it by identity.
     */
    private static ClientLevel lastLevel;

    private YingJieComboVisualEffects() {
    }

    /**
     * Steps outside 0 to 3 fall back to step 0's length, so step 7 or step -1 returns 8 ticks.
     */
    public static int animationDuration(int step) {
        return step >= 0 && step < ANIMATION_TICKS.length ? ANIMATION_TICKS[step] : ANIMATION_TICKS[0];
    }

    /**
     * Stamps the pose with the current game time (0 when no level is loaded) and marks it
     * predicted, so a later server packet for the same step keeps this start.
     */
    public static void playPredictedPose(int entityId, int step, int durationTicks) {
        // Negative ids and steps outside 0 to 3 are ignored; the step check matches the four cases
        // in the pose and render code.
        if (entityId < 0 || step < 0 || step >= 4) {
            return;
        }
        POSES.put(entityId, new PoseState(currentTick(), step, durationTicks, true));
    }

    /**
     * Applies one server combo packet: queues its world effect, starts or confirms the actor's
     * pose, and passes the step to the input handler when the actor is the local player.
     */
    public static void handle(YingJieComboVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        // Done before adding anything, so effects left over from a previous level are dropped
        // rather than drawn in the new one.
        ensureLevel(level);
        Vec3 direction = new Vec3(packet.directionX(), packet.directionY(), packet.directionZ());
        // A zero or near-zero direction is replaced with +Z, so normalising never divides by
        // almost nothing and the side axes derived from it stay valid.
        if (direction.m_82556_() < 1.0E-6) {
            direction = new Vec3(0.0, 0.0, 1.0);
        } else {
            direction = direction.m_82541_();
        }
        // Whole game ticks; the render pass adds the partial tick on top of this.
        double now = level.m_46467_();
        Vec3 origin = new Vec3(packet.x(), packet.y(), packet.z());
        EFFECTS.add(new ComboEffect(packet.step(), origin, direction, packet.reach(), now, packet.durationTicks(), packet.seed()));
        // Removes from the front, e.g. 50 entries drop the first 2, leaving the newest 48.
        if (EFFECTS.size() > MAX_EFFECTS) {
            EFFECTS.subList(0, EFFECTS.size() - MAX_EFFECTS).clear();
        }

        // A locally predicted pose for the same step keeps its start tick so the animation does not restart.
        PoseState predicted = POSES.get(packet.actorId());
        // Only an active predicted pose for the same step is reused; the replacement takes the
        // server's duration and is no longer marked predicted, so a later packet starts fresh.
        if (predicted != null && predicted.predicted && predicted.step == packet.step()
                && predicted.isActive(now)) {
            POSES.put(packet.actorId(), new PoseState(predicted.startTick, packet.step(),
                    packet.durationTicks(), false));
        } else {
            // Any other case, including a pose for a different step, restarts the animation at the
            // packet's arrival tick.
            POSES.put(packet.actorId(), new PoseState(now, packet.step(), packet.durationTicks(), false));
        }

        // Only the local player's own actions reconcile input state, using the server's step.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == packet.actorId()) {
            YingJieInputHandler.reconcileServerStep(packet.step());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Pruning runs only in the END phase, so once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // With no level loaded, such as in menus, everything is cleared, including lastLevel.
        if (level == null) {
            clearAll();
            return;
        }
        ensureLevel(level);
        double now = level.m_46467_();
        // Effects and poses both live one tick past their duration before they are removed, so
        // their last interpolated frame still draws.
        EFFECTS.removeIf(effect -> effect.isFinished(now));
        POSES.entrySet().removeIf(entry -> !entry.getValue().isActive(now));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws only at the AFTER_PARTICLES stage and skips all buffer setup when nothing is
        // queued.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || EFFECTS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }

        // The camera position both shifts world coordinates into camera space and orients the
        // beams so they face the viewer.
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Fractional time keeps the progress smooth between ticks.
        double now = level.m_46467_() + event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());

        // The stack is pushed and translated by the negative camera position, so vertices given in
        // world coordinates land relative to the camera. The matrix is read once after that and
        // shared by every vertex.
        poseStack.m_85836_();
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        for (ComboEffect effect : EFFECTS) {
            // Culling measures from the effect's center() rather than its origin.
            if (effect.center().m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            float progress = effect.progress(now);
            // Steps 0 and 1 share the arc renderer. Any other step draws nothing, but its entry
            // stays until the tick removes it.
            switch (effect.step) {
                case 0, 1 -> renderOpeningArc(consumer, matrix, camera, effect, progress);
                case 2 -> renderCelestialLunge(consumer, matrix, camera, effect, progress);
                case 3 -> renderHeavenGate(consumer, matrix, camera, effect, progress);
                default -> {
                }
            }
        }

        // The pose is popped before the buffered quads of this render type are flushed in one
        // batch.
        poseStack.m_85849_();
        buffers.m_109912_(RenderType.m_110502_());
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // Runs for every player model drawn, so other players' poses from packets show as well.
        PoseState state = POSES.get(event.getEntity().m_19879_());
        if (state == null) {
            return;
        }
        float progress = state.progress(event.getPartialTick());
        // A finished pose leaves the model untouched, even while the tick has not yet removed the
        // entry.
        if (progress >= 1.0f) {
            return;
        }
        // The main arm sets the mirror sign, so left-handed players swing the other way.
        applyThirdPersonPose(event.getPoseStack(), event.getEntity().m_5737_(),
                state.step, progress);
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the main hand is posed, and only while it holds the YING_JIE item.
        if (minecraft.f_91074_ == null || event.getHand() != InteractionHand.MAIN_HAND
                || !minecraft.f_91074_.m_21205_().m_150930_(MyMod.YING_JIE.get())) {
            return;
        }
        PoseState state = POSES.get(minecraft.f_91074_.m_19879_());
        if (state == null) {
            return;
        }
        float progress = state.progress(event.getPartialTick());
        if (progress >= 1.0f) {
            return;
        }
        applyFirstPersonPose(event.getPoseStack(), minecraft.f_91074_.m_5737_(), state.step, progress);
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        PoseState state = POSES.get(minecraft.f_91074_.m_19879_());
        // Only step 2, the lunge, changes the FOV.
        if (state == null || state.step != 2) {
            return;
        }
        float progress = state.progress((float) event.getPartialTick());
        // The pulse is sin(pi * clamp(progress / 0.58)): it peaks at 1 when progress is 0.29,
        // adding 5.5 degrees, and falls back to 0 from progress 0.58 on.
        float pulse = Mth.m_14031_((float) Math.PI * Mth.m_14036_(progress / 0.58f, 0.0f, 1.0f));
        event.setFOV(event.getFOV() + pulse * 5.5);
    }

    /**
     * Slash effect for steps 0 and 1. The arc is fully revealed at 30% of the progress, and fade
     * runs from 38% to the end. For example, progress 0.69 gives (0.69 - 0.38) / 0.62 = 0.5,
     * smoothed to 0.5, so fade is 0.5.
     */
    private static void renderOpeningArc(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                         ComboEffect effect, float progress) {
        float reveal = smooth(Mth.m_14036_(progress / 0.30f, 0.0f, 1.0f));
        float fade = 1.0f - smooth(Mth.m_14036_((progress - 0.38f) / 0.62f, 0.0f, 1.0f));
        boolean reverse = effect.step == 1;
        // Step 0 is the smaller arc, tilted +34 degrees; step 1 is wider, tilted -18 degrees and
        // sweeps in reverse.
        double radius = effect.step == 0 ? 1.92 : 2.55;
        double tilt = Math.toRadians(effect.step == 0 ? 34.0 : -18.0);
        Vec3 center = effect.origin.m_82520_(0.0, effect.step == 0 ? 0.92 : 1.02, 0.0)
                .m_82549_(effect.direction.m_82490_(effect.step == 0 ? 2.05 : 2.55));

        // Three stacked arcs: a wide faint outer glow, a middle band and a thin bright core. Each
        // is pushed slightly further forward so the layers do not coincide.
        drawSlashArc(consumer, matrix, center, effect.direction, radius + 0.14, tilt,
                reveal, reverse, 0.200, 0.18f, 0.90f, 0.78f, fade * 0.24f);
        drawSlashArc(consumer, matrix, center.m_82549_(effect.direction.m_82490_(0.025)), effect.direction, radius,
                tilt, reveal, reverse, 0.082, 1.0f, 0.72f, 0.18f, fade * 0.82f);
        drawSlashArc(consumer, matrix, center.m_82549_(effect.direction.m_82490_(0.060)), effect.direction, radius - 0.045,
                tilt, reveal, reverse, 0.026, 0.94f, 1.0f, 0.92f, fade);

        // The echo arc starts at 8% of the progress and completes at 42%. It sits 0.2 behind the
        // main arc at 88% of its radius, with its tilt shifted 0.08 radians.
        float echoProgress = smooth(Mth.m_14036_((progress - 0.08f) / 0.34f, 0.0f, 1.0f));
        drawSlashArc(consumer, matrix, center.m_82546_(effect.direction.m_82490_(0.20)), effect.direction, radius * 0.88,
                tilt + (reverse ? 0.08 : -0.08), echoProgress, reverse, 0.042, 0.36f, 0.94f, 0.82f, fade * 0.52f);

        // A ring at chest height just ahead of the actor grows from radius 0.22 to 0.68 as reveal
        // reaches 1, and dims to 55% at full reveal.
        Vec3 ringCenter = effect.origin.m_82520_(0.0, 1.0, 0.0).m_82549_(effect.direction.m_82490_(0.35));
        drawRing(consumer, matrix, ringCenter, effect.direction, 0.22 + reveal * 0.46, 0.028,
                1.0f, 0.82f, 0.32f, fade * (1.0f - reveal * 0.45f));

        Vec3 right = horizontalSide(effect.direction);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        if (effect.step == 0) {
            renderRisingSpearLine(consumer, matrix, camera, center, right, up, reveal, fade);
        } else {
            renderSweepingSpearLine(consumer, matrix, camera, center, right, reveal, fade);
        }
    }

    /**
     * Draws a diagonal line from below right of the arc center to above left, grown from the start
     * point by lerping toward the end with reveal.
     */
    private static void renderRisingSpearLine(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                              Vec3 right, Vec3 up, float reveal, float fade) {
        Vec3 start = center.m_82549_(right.m_82490_(1.55)).m_82546_(up.m_82490_(1.42));
        Vec3 end = center.m_82546_(right.m_82490_(1.48)).m_82549_(up.m_82490_(1.62));
        Vec3 visibleEnd = start.m_165921_(end, reveal);

        drawDiamondBeam(consumer, matrix, camera, start, visibleEnd, 0.220, 0.10f, 0.90f, 0.78f, fade * 0.28f);
        drawDiamondBeam(consumer, matrix, camera, start, visibleEnd, 0.085, 1.0f, 0.70f, 0.16f, fade * 0.90f);
        drawDiamondBeam(consumer, matrix, camera, start, visibleEnd, 0.026, 0.98f, 1.0f, 0.92f, fade);

        // Star burst at the tip once the line is mostly drawn
        float starReveal = smooth(Mth.m_14036_((reveal - 0.72f) / 0.28f, 0.0f, 1.0f));
        // up cross right is horizontal and runs along the attack direction, so the star ring faces
        // the slash.
        Vec3 normal = up.m_82537_(right).m_82541_();
        drawRing(consumer, matrix, end, normal, 0.12 + starReveal * 0.52, 0.032,
                1.0f, 0.82f, 0.28f, fade * starReveal * 0.82f);
        // Four rays at 45, 135, 225 and 315 degrees in the right/up plane. They begin 0.08 out
        // from the tip, so they do not meet in the middle. The tip is the full end point, not
        // visibleEnd, so the burst only shows once starReveal rises after 72% reveal.
        for (int index = 0; index < 4; index++) {
            double angle = Math.PI / 4.0 + index * ((float) Math.PI / 2.0f);
            Vec3 radial = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            drawDiamondBeam(consumer, matrix, camera, end.m_82549_(radial.m_82490_(0.08)),
                    end.m_82549_(radial.m_82490_(0.64 * starReveal)), 0.026, 0.94f, 1.0f, 0.90f, fade * starReveal);
        }
    }

    private static void renderSweepingSpearLine(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                                Vec3 right, float reveal, float fade) {
        Vec3 start = center.m_82549_(right.m_82490_(3.05));
        Vec3 end = center.m_82546_(right.m_82490_(3.05));
        Vec3 visibleEnd = start.m_165921_(end, reveal);

        drawDiamondBeam(consumer, matrix, camera, start, visibleEnd, 0.270, 0.10f, 0.88f, 0.78f, fade * 0.26f);
        drawDiamondBeam(consumer, matrix, camera, start, visibleEnd, 0.105, 1.0f, 0.68f, 0.12f, fade * 0.90f);
        drawDiamondBeam(consumer, matrix, camera, start, visibleEnd, 0.030, 0.98f, 1.0f, 0.92f, fade);

        drawDiamondBeam(consumer, matrix, camera, start.m_82520_(0.0, 0.13, 0.0), visibleEnd.m_82520_(0.0, 0.13, 0.0),
                0.030, 0.32f, 0.96f, 0.84f, fade * 0.62f);
        drawDiamondBeam(consumer, matrix, camera, start.m_82492_(0.0, 0.11, 0.0), visibleEnd.m_82492_(0.0, 0.11, 0.0),
                0.024, 1.0f, 0.84f, 0.36f, fade * 0.52f);
    }

    /**
     * Lunge effect for step 2. A beam runs from 1 block above the origin to reach blocks ahead at
     * the same height; it is fully revealed at 20% of the progress, and fade runs from 45%.
     */
    private static void renderCelestialLunge(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                             ComboEffect effect, float progress) {
        float reveal = smooth(Mth.m_14036_(progress / 0.20f, 0.0f, 1.0f));
        float fade = 1.0f - smooth(Mth.m_14036_((progress - 0.45f) / 0.55f, 0.0f, 1.0f));
        Vec3 start = effect.origin.m_82520_(0.0, 1.0, 0.0);
        Vec3 end = effect.origin.m_82549_(effect.direction.m_82490_(effect.reach)).m_82520_(0.0, 1.0, 0.0);
        Vec3 visibleEnd = start.m_165921_(end, reveal);
        Vec3 side = horizontalSide(effect.direction);

        // The launch rings at the start point expand during the first 16% and fade out between 20%
        // and 56%.
        float launch = smooth(Mth.m_14036_(progress / 0.16f, 0.0f, 1.0f));
        float launchFade = 1.0f - smooth(Mth.m_14036_((progress - 0.20f) / 0.36f, 0.0f, 1.0f));
        drawRing(consumer, matrix, start, effect.direction, 0.18 + launch * 1.08, 0.046,
                1.0f, 0.74f, 0.18f, launchFade * 0.86f);
        drawRing(consumer, matrix, start.m_82546_(effect.direction.m_82490_(0.06)), effect.direction, 0.12 + launch * 0.72, 0.022,
                0.34f, 0.96f, 0.84f, launchFade * 0.72f);

        drawDiamondBeam(consumer, matrix, camera, start, visibleEnd, 0.240, 0.12f, 0.88f, 0.78f, fade * 0.24f);
        drawDiamondBeam(consumer, matrix, camera, start, visibleEnd, 0.095, 1.0f, 0.70f, 0.14f, fade * 0.84f);
        drawDiamondBeam(consumer, matrix, camera, start, visibleEnd, 0.030, 0.96f, 1.0f, 0.92f, fade);
        // The two side beams start 0.32 to either side and end 0.10 toward the opposite side, so
        // they cross along the way.
        drawDiamondBeam(consumer, matrix, camera, start.m_82549_(side.m_82490_(0.32)), visibleEnd.m_82546_(side.m_82490_(0.10)),
                0.035, 0.40f, 0.96f, 0.86f, fade * 0.60f);
        drawDiamondBeam(consumer, matrix, camera, start.m_82546_(side.m_82490_(0.32)), visibleEnd.m_82549_(side.m_82490_(0.10)),
                0.035, 1.0f, 0.80f, 0.30f, fade * 0.60f);

        // Three spear echoes with onsets 0.045, 0.097 and 0.149, placed at 26%, 51% and 76% of the
        // lunge and offset 0.16 to alternating sides.
        for (int index = 0; index < 3; index++) {
            float onset = 0.045f + index * 0.052f;
            float echoReveal = smooth(Mth.m_14036_((progress - onset) / 0.20f, 0.0f, 1.0f));
            float echoFade = 1.0f - smooth(Mth.m_14036_((progress - onset - 0.18f) / 0.38f, 0.0f, 1.0f));
            Vec3 echoCenter = start.m_165921_(end, 0.26 + index * 0.25)
                    .m_82549_(side.m_82490_(index % 2 == 0 ? 0.16 : -0.16));
            renderSpearEcho(consumer, matrix, camera, echoCenter, effect.direction, side, echoReveal, fade * echoFade);
        }

        // Four pulse rings at 1/5 to 4/5 of the lunge, with onsets 0.055 to 0.22. Their colour
        // sets alternate with the parity of index.
        for (int index = 1; index <= 4; index++) {
            float onset = index * 0.055f;
            float pulse = smooth(Mth.m_14036_((progress - onset) / 0.28f, 0.0f, 1.0f));
            float pulseFade = 1.0f - smooth(Mth.m_14036_((progress - onset - 0.16f) / 0.34f, 0.0f, 1.0f));
            Vec3 center = start.m_165921_(end, index / 5.0);
            drawRing(consumer, matrix, center, effect.direction, 0.18 + pulse * 0.78, 0.028,
                    index % 2 == 0 ? 1.0f : 0.34f, index % 2 == 0 ? 0.82f : 0.95f, index % 2 == 0 ? 0.28f : 0.82f,
                    fade * pulseFade * 0.62f);
        }

        // The finishing slash at the far end reveals between 12% and 39% and fades between 42% and
        // 88%. Its vertical beam rises from 0.46 below the end to 2.72 * finishReveal above it.
        float finishReveal = smooth(Mth.m_14036_((progress - 0.12f) / 0.27f, 0.0f, 1.0f));
        float finishFade = 1.0f - smooth(Mth.m_14036_((progress - 0.42f) / 0.46f, 0.0f, 1.0f));
        Vec3 finishCenter = end.m_82549_(effect.direction.m_82490_(0.10)).m_82546_(new Vec3(0.0, 0.18, 0.0));
        drawSlashArc(consumer, matrix, finishCenter, effect.direction, 2.18, Math.toRadians(-58.0),
                finishReveal, false, 0.160, 0.12f, 0.90f, 0.78f, finishFade * 0.24f);
        drawSlashArc(consumer, matrix, finishCenter, effect.direction, 2.10, Math.toRadians(-58.0),
                finishReveal, false, 0.052, 1.0f, 0.74f, 0.18f, finishFade * 0.88f);
        drawSlashArc(consumer, matrix, finishCenter.m_82549_(effect.direction.m_82490_(0.04)), effect.direction, 2.04,
                Math.toRadians(-58.0), finishReveal, false, 0.018, 0.96f, 1.0f, 0.92f, finishFade);
        drawDiamondBeam(consumer, matrix, camera, end.m_82546_(new Vec3(0.0, 0.46, 0.0)),
                end.m_82520_(0.0, 2.72 * finishReveal, 0.0), 0.040, 0.94f, 1.0f, 0.90f, finishFade * 0.82f);
        drawRing(consumer, matrix, end, effect.direction, 0.16 + finishReveal * 1.26, 0.035,
                1.0f, 0.78f, 0.24f, finishFade * 0.70f);
    }

    /**
     * Draws a shaft from 1.05 behind the center to 1.34 ahead of it, grown from the rear. Once
     * reveal passes 0.72, two barbs run from the tip back to 0.38 behind it, spreading up to 0.28
     * sideways into an arrowhead.
     */
    private static void renderSpearEcho(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                        Vec3 direction, Vec3 side, float reveal, float alpha) {
        Vec3 rear = center.m_82546_(direction.m_82490_(1.05));
        Vec3 tip = center.m_82549_(direction.m_82490_(1.34));
        Vec3 visibleTip = rear.m_165921_(tip, reveal);
        drawDiamondBeam(consumer, matrix, camera, rear, visibleTip, 0.095, 0.18f, 0.92f, 0.80f, alpha * 0.30f);
        drawDiamondBeam(consumer, matrix, camera, rear, visibleTip, 0.034, 1.0f, 0.82f, 0.30f, alpha * 0.88f);
        // Keeps the barbs hidden until the shaft is 72% drawn; tipReveal then goes from 0 to 1
        // over the remaining 28%.
        if (reveal < 0.72f) {
            return;
        }
        float tipReveal = smooth(Mth.m_14036_((reveal - 0.72f) / 0.28f, 0.0f, 1.0f));
        Vec3 shoulder = tip.m_82546_(direction.m_82490_(0.38));
        drawDiamondBeam(consumer, matrix, camera, tip, shoulder.m_82549_(side.m_82490_(0.28 * tipReveal)),
                0.026, 0.96f, 1.0f, 0.92f, alpha);
        drawDiamondBeam(consumer, matrix, camera, tip, shoulder.m_82546_(side.m_82490_(0.28 * tipReveal)),
                0.026, 0.96f, 1.0f, 0.92f, alpha);
    }

    /**
     * Gate effect for step 3. It is centered 3.55 ahead of the origin and 1.72 up, its radius
     * grows from 0.30 to 2.72 over the first 20% of the progress, and fade runs from 64%.
     */
    private static void renderHeavenGate(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                         ComboEffect effect, float progress) {
        float gateReveal = smooth(Mth.m_14036_(progress / 0.20f, 0.0f, 1.0f));
        float fade = 1.0f - smooth(Mth.m_14036_((progress - 0.64f) / 0.36f, 0.0f, 1.0f));
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 gateCenter = effect.origin.m_82549_(effect.direction.m_82490_(3.55)).m_82520_(0.0, 1.72, 0.0);
        double gateRadius = 0.30 + gateReveal * 2.42;

        drawRing(consumer, matrix, gateCenter, effect.direction, gateRadius, 0.075,
                0.22f, 0.92f, 0.78f, fade * gateReveal * 0.42f);
        drawRing(consumer, matrix, gateCenter, effect.direction, gateRadius * 0.72, 0.042,
                1.0f, 0.72f, 0.18f, fade * gateReveal * 0.84f);
        drawRing(consumer, matrix, gateCenter, effect.direction, gateRadius * 0.36, 0.026,
                0.95f, 1.0f, 0.90f, fade * gateReveal);
        renderGateRunes(consumer, matrix, camera, gateCenter, effect.direction, gateRadius, gateReveal, fade, effect.seed);

        // A vertical cut drawn downward between 7% and 31% of the progress. It runs from 5.25
        // above the gate and 0.45 back to 2.42 below it and 0.28 forward.
        float cutProgress = smooth(Mth.m_14036_((progress - 0.07f) / 0.24f, 0.0f, 1.0f));
        float cutFade = 1.0f - smooth(Mth.m_14036_((progress - 0.30f) / 0.45f, 0.0f, 1.0f));
        Vec3 sky = gateCenter.m_82549_(up.m_82490_(5.25)).m_82546_(effect.direction.m_82490_(0.45));
        Vec3 earth = gateCenter.m_82546_(up.m_82490_(2.42)).m_82549_(effect.direction.m_82490_(0.28));
        Vec3 visibleEarth = sky.m_165921_(earth, cutProgress);
        drawDiamondBeam(consumer, matrix, camera, sky, visibleEarth, 0.420, 0.10f, 0.88f, 0.78f, cutFade * 0.24f);
        drawDiamondBeam(consumer, matrix, camera, sky, visibleEarth, 0.170, 1.0f, 0.68f, 0.12f, cutFade * 0.82f);
        drawDiamondBeam(consumer, matrix, camera, sky, visibleEarth, 0.052, 0.98f, 1.0f, 0.94f, cutFade);

        float crossReveal = smooth(Mth.m_14036_((progress - 0.14f) / 0.22f, 0.0f, 1.0f));
        // The two crossing arcs are tilted +42 and -42 degrees, and the second one is reversed, so
        // they sweep toward each other.
        drawSlashArc(consumer, matrix, gateCenter, effect.direction, 3.05, Math.toRadians(42.0),
                crossReveal, false, 0.055, 0.28f, 0.94f, 0.82f, cutFade * 0.72f);
        drawSlashArc(consumer, matrix, gateCenter, effect.direction, 3.05, Math.toRadians(-42.0),
                crossReveal, true, 0.040, 1.0f, 0.78f, 0.26f, cutFade * 0.72f);

        // The ground rings lie flat (normal up), 3.60 ahead and 0.10 above the origin. Their
        // radius grows from 0.18 to 4.83 between 16% and 48% of the progress.
        float impact = smooth(Mth.m_14036_((progress - 0.16f) / 0.32f, 0.0f, 1.0f));
        float impactFade = 1.0f - smooth(Mth.m_14036_((progress - 0.42f) / 0.42f, 0.0f, 1.0f));
        Vec3 ground = effect.origin.m_82549_(effect.direction.m_82490_(3.60)).m_82520_(0.0, 0.10, 0.0);
        double groundRadius = 0.18 + impact * 4.65;
        drawRing(consumer, matrix, ground, up, groundRadius, 0.055, 1.0f, 0.74f, 0.18f, impactFade * 0.84f);
        drawRing(consumer, matrix, ground.m_82520_(0.0, 0.025, 0.0), up, groundRadius * 0.64, 0.024,
                0.32f, 0.94f, 0.82f, impactFade * 0.62f);
        renderGroundSpokes(consumer, matrix, camera, ground, groundRadius, impactFade, effect.seed);
    }

    /**
     * Draws 12 radial strokes around the gate in the side/up plane. Every third stroke reaches
     * further in and out and is thicker, and colours alternate with the parity of index.
     */
    private static void renderGateRunes(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                        Vec3 normal, double radius, float reveal, float fade, long seed) {
        Vec3 side = horizontalSide(normal);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // The low 10 bits of the seed rotate the rune pattern
        double phase = ((seed) & 1023L) / 1023.0 * (float) (Math.PI * 2.0);
        for (int index = 0; index < 12; index++) {
            double angle = phase + (float) (Math.PI * 2.0) * index / 12.0;
            Vec3 radial = side.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            double inner = radius * (index % 3 == 0 ? 0.76 : 0.82);
            double outer = radius * (index % 3 == 0 ? 1.16 : 1.07);
            drawDiamondBeam(consumer, matrix, camera, center.m_82549_(radial.m_82490_(inner)),
                    center.m_82549_(radial.m_82490_(outer)), index % 3 == 0 ? 0.045 : 0.026,
                    index % 2 == 0 ? 1.0f : 0.30f, index % 2 == 0 ? 0.76f : 0.94f,
                    index % 2 == 0 ? 0.18f : 0.80f, fade * reveal * (index % 3 == 0 ? 0.84f : 0.58f));
        }
    }

    /**
     * Draws 10 flat rays starting at 18% of the radius. Even rays reach 92% of the radius and odd
     * rays 70%.
     */
    private static void renderGroundSpokes(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Vec3 center,
                                           double radius, float fade, long seed) {
        // The next 10 bits of the seed rotate the spokes
        double phase = ((seed >>> 10) & 1023L) / 1023.0 * (float) (Math.PI * 2.0);
        for (int index = 0; index < 10; index++) {
            double angle = phase + (float) (Math.PI * 2.0) * index / 10.0;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            drawDiamondBeam(consumer, matrix, camera, center.m_82549_(radial.m_82490_(radius * 0.18)),
                    center.m_82549_(radial.m_82490_(radius * (index % 2 == 0 ? 0.92 : 0.70))), 0.028,
                    0.94f, 1.0f, 0.88f, fade * 0.68f);
        }
    }

    /**
     * Builds the arc from up to 34 quads over angles -1.18 to +1.18 radians, with reverse swapping
     * the start and end. reveal picks how many quads are drawn, rounded up with a minimum of 1:
     * reveal 0.5 gives 17 quads, 0.51 gives 18. The outer edge is drawn at full alpha and the
     * inner edge at 46%, for a soft inner falloff.
     */
    private static void drawSlashArc(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 forward,
                                     double radius, double tilt, float reveal, boolean reverse,
                                     double halfWidth, float red, float green, float blue, float alpha) {
        // Invisible or unstarted arcs emit no vertices at all.
        if (alpha <= 0.002f || reveal <= 0.0f) {
            return;
        }
        Vec3 right = horizontalSide(forward);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        int segments = 34;
        int visibleSegments = Math.max(1, Mth.m_14167_(segments * reveal));
        double startAngle = reverse ? 1.18 : -1.18;
        double endAngle = reverse ? -1.18 : 1.18;
        for (int index = 0; index < visibleSegments; index++) {
            double tA = index / (double) segments;
            double tB = (index + 1) / (double) segments;
            double angleA = Mth.m_14139_(tA, startAngle, endAngle);
            double angleB = Mth.m_14139_(tB, startAngle, endAngle);
            Vec3 aOuter = arcPoint(center, right, up, forward, angleA, radius + halfWidth, tilt);
            Vec3 bOuter = arcPoint(center, right, up, forward, angleB, radius + halfWidth, tilt);
            // The inner radius is clamped at 0, so a halfWidth larger than the radius cannot flip
            // the band inside out.
            Vec3 bInner = arcPoint(center, right, up, forward, angleB, Math.max(0.0, radius - halfWidth), tilt);
            Vec3 aInner = arcPoint(center, right, up, forward, angleA, Math.max(0.0, radius - halfWidth), tilt);
            // The leading segment is dimmed while the arc is still growing
            float headFade = index == visibleSegments - 1 && reveal < 0.98f ? 0.35f : 1.0f;
            colorVertex(consumer, matrix, aOuter, red, green, blue, alpha);
            colorVertex(consumer, matrix, bOuter, red, green, blue, alpha * headFade);
            colorVertex(consumer, matrix, bInner, red, green, blue, alpha * 0.46f * headFade);
            colorVertex(consumer, matrix, aInner, red, green, blue, alpha * 0.46f);
        }
    }

    /**
     * Maps an angle to a point on an ellipse whose vertical extent is squashed to 72%, rotated by
     * tilt in the right/up plane and pushed forward by 0.12 * cos(angle). At angle 0 the point is
     * the arc's top (0.72 * radius up) and sits 0.12 forward; the ends sit nearer the center
     * plane.
     */
    private static Vec3 arcPoint(Vec3 center, Vec3 right, Vec3 up, Vec3 forward, double angle,
                                 double radius, double tilt) {
        double x = Math.sin(angle) * radius;
        double y = Math.cos(angle) * radius * 0.72;
        double tiltedX = x * Math.cos(tilt) - y * Math.sin(tilt);
        double tiltedY = x * Math.sin(tilt) + y * Math.cos(tilt);
        return center.m_82549_(right.m_82490_(tiltedX)).m_82549_(up.m_82490_(tiltedY))
                .m_82549_(forward.m_82490_(Math.cos(angle) * 0.12));
    }

    /**
     * Draws two crossed quads that form a diamond cross-section tapering to points at start and
     * end, where alpha drops to 6%. The first quad is widened across the view direction; the
     * second is perpendicular to it at 72% of the width.
     */
    private static void drawDiamondBeam(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                        Vec3 start, Vec3 end, double width, float red, float green,
                                        float blue, float alpha) {
        Vec3 direction = end.m_82546_(start);
        if (direction.m_82556_() < 1.0E-7 || alpha <= 0.002f) {
            return;
        }
        direction = direction.m_82541_();
        Vec3 middle = start.m_82549_(end).m_82490_(0.5);
        // Widen the beam perpendicular to the view direction so it faces the camera
        Vec3 side = direction.m_82537_(camera.m_82546_(middle));
        // When the beam points straight at the camera, world up is used instead, and +X when it is
        // also vertical.
        if (side.m_82556_() < 1.0E-6) {
            side = direction.m_82537_(new Vec3(0.0, 1.0, 0.0));
        }
        if (side.m_82556_() < 1.0E-6) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        side = side.m_82541_().m_82490_(width);
        // direction cross side is perpendicular to both, giving the second plane of the diamond.
        Vec3 otherSide = direction.m_82537_(side);
        if (otherSide.m_82556_() < 1.0E-6) {
            otherSide = new Vec3(0.0, width, 0.0);
        } else {
            otherSide = otherSide.m_82541_().m_82490_(width * 0.72);
        }

        colorVertex(consumer, matrix, start, red, green, blue, alpha * 0.06f);
        colorVertex(consumer, matrix, middle.m_82549_(side), red, green, blue, alpha);
        colorVertex(consumer, matrix, end, red, green, blue, alpha * 0.06f);
        colorVertex(consumer, matrix, middle.m_82546_(side), red, green, blue, alpha);

        colorVertex(consumer, matrix, start, red, green, blue, alpha * 0.06f);
        colorVertex(consumer, matrix, middle.m_82549_(otherSide), red, green, blue, alpha * 0.78f);
        colorVertex(consumer, matrix, end, red, green, blue, alpha * 0.06f);
        colorVertex(consumer, matrix, middle.m_82546_(otherSide), red, green, blue, alpha * 0.78f);
    }

    /**
     * Draws 32 quads between radius - width and radius + width in the plane perpendicular to
     * normal. With normal = up, horizontalSide falls back to +X and axisB becomes up cross +X =
     * (0, 0, -1), so the ring lies flat on the ground.
     */
    private static void drawRing(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 normal,
                                 double radius, double width, float red, float green, float blue,
                                 float alpha) {
        if (radius <= 0.0 || alpha <= 0.002f) {
            return;
        }
        Vec3 axisA = horizontalSide(normal);
        Vec3 axisB = normal.m_82537_(axisA);
        // A degenerate cross product falls back to world up so the ring still has two axes.
        if (axisB.m_82556_() < 1.0E-6) {
            axisB = new Vec3(0.0, 1.0, 0.0);
        } else {
            axisB = axisB.m_82541_();
        }
        int segments = 32;
        for (int index = 0; index < segments; index++) {
            double angleA = (float) (Math.PI * 2.0) * index / segments;
            double angleB = (float) (Math.PI * 2.0) * (index + 1) / segments;
            Vec3 radialA = axisA.m_82490_(Math.cos(angleA)).m_82549_(axisB.m_82490_(Math.sin(angleA)));
            Vec3 radialB = axisA.m_82490_(Math.cos(angleB)).m_82549_(axisB.m_82490_(Math.sin(angleB)));
            colorVertex(consumer, matrix, center.m_82549_(radialA.m_82490_(radius + width)), red, green, blue, alpha);
            colorVertex(consumer, matrix, center.m_82549_(radialB.m_82490_(radius + width)), red, green, blue, alpha);
            colorVertex(consumer, matrix, center.m_82549_(radialB.m_82490_(Math.max(0.0, radius - width))),
                    red, green, blue, alpha * 0.46f);
            colorVertex(consumer, matrix, center.m_82549_(radialA.m_82490_(Math.max(0.0, radius - width))),
                    red, green, blue, alpha * 0.46f);
        }
    }

    /**
     * Transforms the point by the camera-relative matrix, sets the colour and ends the vertex.
     * Every caller emits vertices in groups of four, one group per quad.
     */
    private static void colorVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point, float red,
                                    float green, float blue, float alpha) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }

    /**
     * Rotates the whole player model about a pivot 0.9 above its origin by translating up,
     * rotating and translating back. Each step blends in stages: gather, then release, then
     * recover toward zero. For step 0, progress 0.16 gives gather 1 and release 0, so the yaw is
     * -side * 9 degrees; at 0.40 release is 1 and recover 0, giving side * 18; at 1.0 the yaw is
     * 0.
     */
    private static void applyThirdPersonPose(PoseStack poseStack, HumanoidArm arm, int step, float progress) {
        float side = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
        // Rotate around a pivot at body height
        poseStack.m_85837_(0.0, 0.9, 0.0);
        if (step == 0) {
            float gather = smooth(Mth.m_14036_(progress / 0.16f, 0.0f, 1.0f));
            float release = smooth(Mth.m_14036_((progress - 0.16f) / 0.24f, 0.0f, 1.0f));
            float recover = smooth(Mth.m_14036_((progress - 0.40f) / 0.60f, 0.0f, 1.0f));
            float yaw = Mth.m_14179_(recover, Mth.m_14179_(release, -side * 9.0f * gather, side * 18.0f), 0.0f);
            float roll = Mth.m_14179_(recover, Mth.m_14179_(release, side * 4.0f * gather, -side * 7.0f), 0.0f);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(roll));
        } else if (step == 1) {
            float gather = smooth(Mth.m_14036_(progress / 0.13f, 0.0f, 1.0f));
            float release = smooth(Mth.m_14036_((progress - 0.13f) / 0.24f, 0.0f, 1.0f));
            float recover = smooth(Mth.m_14036_((progress - 0.37f) / 0.63f, 0.0f, 1.0f));
            float yaw = Mth.m_14179_(recover, Mth.m_14179_(release, side * 14.0f * gather, -side * 25.0f), 0.0f);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, 5.0f * release, 0.0f)));
        } else if (step == 2) {
            float thrust = smooth(Mth.m_14036_(progress / 0.24f, 0.0f, 1.0f));
            float recover = smooth(Mth.m_14036_((progress - 0.24f) / 0.76f, 0.0f, 1.0f));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(recover, -10.0f * thrust, 0.0f)));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, 5.0f * thrust, 0.0f)));
        } else {
            float gather = smooth(Mth.m_14036_(progress / 0.14f, 0.0f, 1.0f));
            float descend = smooth(Mth.m_14036_((progress - 0.14f) / 0.22f, 0.0f, 1.0f));
            float recover = smooth(Mth.m_14036_((progress - 0.36f) / 0.64f, 0.0f, 1.0f));
            float pitch = Mth.m_14179_(recover, Mth.m_14179_(descend, -12.0f * gather, 24.0f), 0.0f);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, -6.0f * gather, 0.0f)));
        }
        poseStack.m_85837_(0.0, -0.9, 0.0);
    }

    /**
     * Moves and rotates the first-person hand with the same gather, release and recover staging
     * but no pivot, mirroring x offsets and yaw by side for the left arm.
     */
    private static void applyFirstPersonPose(PoseStack poseStack, HumanoidArm arm, int step, float progress) {
        float side = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
        if (step == 0) {
            float gather = smooth(Mth.m_14036_(progress / 0.16f, 0.0f, 1.0f));
            float release = smooth(Mth.m_14036_((progress - 0.16f) / 0.23f, 0.0f, 1.0f));
            float recover = smooth(Mth.m_14036_((progress - 0.39f) / 0.61f, 0.0f, 1.0f));
            poseStack.m_252880_(Mth.m_14179_(recover, side * (0.12f * gather - 0.24f * release), 0.0f),
                    Mth.m_14179_(recover, 0.12f * gather - 0.22f * release, 0.0f),
                    Mth.m_14179_(recover, -0.12f * gather - 0.34f * release, 0.0f));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14179_(recover,
                    Mth.m_14179_(release, -side * 24.0f * gather, side * 58.0f), 0.0f)));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14179_(recover,
                    Mth.m_14179_(release, side * 28.0f * gather, -side * 42.0f), 0.0f)));
        } else if (step == 1) {
            float gather = smooth(Mth.m_14036_(progress / 0.13f, 0.0f, 1.0f));
            float release = smooth(Mth.m_14036_((progress - 0.13f) / 0.22f, 0.0f, 1.0f));
            float recover = smooth(Mth.m_14036_((progress - 0.35f) / 0.65f, 0.0f, 1.0f));
            poseStack.m_252880_(Mth.m_14179_(recover, -side * 0.16f * gather + side * 0.32f * release, 0.0f),
                    -0.04f * release,
                    Mth.m_14179_(recover, -0.42f * release, 0.0f));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14179_(recover,
                    Mth.m_14179_(release, side * 38.0f * gather, -side * 86.0f), 0.0f)));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, 24.0f * release, 0.0f)));
        } else if (step == 2) {
            float gather = smooth(Mth.m_14036_(progress / 0.16f, 0.0f, 1.0f));
            float thrust = smooth(Mth.m_14036_((progress - 0.16f) / 0.18f, 0.0f, 1.0f));
            float recover = smooth(Mth.m_14036_((progress - 0.34f) / 0.66f, 0.0f, 1.0f));
            // The depth first pulls the hand back 0.12, then drives it 0.86 forward during the
            // thrust, and returns to 0 while recovering.
            float depth = Mth.m_14179_(recover, Mth.m_14179_(thrust, 0.12f * gather, -0.86f), 0.0f);
            poseStack.m_252880_(side * Mth.m_14179_(recover, -0.10f * gather, 0.0f),
                    -0.06f * thrust, depth);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(side * Mth.m_14179_(recover, 12.0f * gather, 0.0f)));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, -9.0f * gather, 0.0f)));
        } else {
            // Step 3 pitches the hand back 44 degrees while gathering and down 72 degrees while
            // descending, with yaw and roll mirrored by side.
            float gather = smooth(Mth.m_14036_(progress / 0.14f, 0.0f, 1.0f));
            float descend = smooth(Mth.m_14036_((progress - 0.14f) / 0.20f, 0.0f, 1.0f));
            float recover = smooth(Mth.m_14036_((progress - 0.34f) / 0.66f, 0.0f, 1.0f));
            float yaw = Mth.m_14179_(recover, Mth.m_14179_(descend, -side * 24.0f * gather, side * 34.0f), 0.0f);
            float pitch = Mth.m_14179_(recover, Mth.m_14179_(descend, -44.0f * gather, 72.0f), 0.0f);
            poseStack.m_252880_(side * Mth.m_14179_(recover, -0.18f * gather + 0.22f * descend, 0.0f),
                    Mth.m_14179_(recover, 0.24f * gather - 0.18f * descend, 0.0f),
                    Mth.m_14179_(recover, -0.20f * gather - 0.34f * descend, 0.0f));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, -28.0f * gather, 0.0f)));
        }
    }

    /**
     * Rotates the horizontal part of the direction 90 degrees about Y and drops the vertical part,
     * so (0, 0, 1) becomes (-1, 0, 0). A straight up or down direction has no horizontal part and
     * falls back to +X.
     */
    private static Vec3 horizontalSide(Vec3 direction) {
        Vec3 side = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_);
        return side.m_82556_() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
    }

    /**
     * Smoothstep curve with zero slope at both ends: 0 maps to 0, 0.5 to 0.5 and 1 to 1. Callers
     * clamp the input to 0 to 1 first.
     */
    private static float smooth(float value) {
        return value * value * (3.0f - 2.0f * value);
    }

    /**
     * Whole game ticks of the current level, or 0 when none is loaded.
     */
    private static double currentTick() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null ? 0.0 : minecraft.f_91073_.m_46467_();
    }

    /**
     * A different level instance wipes all stored effects and poses before the new level is
     * adopted.
     */
    private static void ensureLevel(ClientLevel level) {
        if (lastLevel == level) {
            return;
        }
        clearAll();
        lastLevel = level;
    }

    private static void clearAll() {
        EFFECTS.clear();
        POSES.clear();
        // Resetting lastLevel means the next ensureLevel call adopts whatever level is current.
        lastLevel = null;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
    }

    /**
     * One queued world effect: its step, where and which way it fires, its reach, its start tick
     * and duration in ticks, and a seed for rotating patterns.
     */
    private record ComboEffect(int step, Vec3 origin, Vec3 direction, float reach, double startTick,
                               double duration, long seed) {
        private float progress(double now) {
            // Fraction of the duration elapsed, clamped to 0 to 1. For example, startTick 100,
            // duration 10 and now 104.5 give 0.45.
            return Mth.m_14036_((float) ((now - startTick) / duration), 0.0f, 1.0f);
        }

        private boolean isFinished(double now) {
            // One tick of grace past the duration, matching PoseState.isActive.
            return now > startTick + duration + 1.0;
        }

        private Vec3 center() {
            // Culling center, halfway along the reach and raised 2 blocks for step 3 (the gate) or
            // 1 block otherwise.
            return origin.m_82549_(direction.m_82490_(reach * 0.5)).m_82520_(0.0, step == 3 ? 2.0 : 1.0, 0.0);
        }
    }

    /**
     * The animation pose of one entity; predicted marks a pose started locally before the server
     * confirmed it.
     */
    private record PoseState(double startTick, int step, int duration, boolean predicted) {
        private float progress(float partialTick) {
            // Reads the game time itself, because the render events supply only the partial tick.
            double now = YingJieComboVisualEffects.currentTick();
            return Mth.m_14036_((float) ((now + partialTick - startTick) / duration), 0.0f, 1.0f);
        }

        private boolean isActive(double now) {
            // Still active up to one tick past the end, so a matching server packet can reuse a
            // predicted pose that has only just finished.
            return now <= startTick + duration + 1.0;
        }
    }
}
