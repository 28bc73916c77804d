/*
 * Draws a client-side sky and world spectacle for one active cast tracked by
 * GrandJudgmentClientState, and plays that state's timed sounds at the camera. On each client tick
 * it advances the state, picks the strongest or nearest cast, eases a shared strength value toward
 * that cast's opacity and copies the cast's direction, origin, target, spear position and phase
 * into static fields. Two render-stage handlers read those fields. One draws a veil cylinder and
 * aperture rings after the sky; the other draws the seal, corridor, lances, wake and a scaled
 * trident after particles. All glow geometry is built from flat quads by drawBeam and drawRing.
 */
package com.example.mymod.trident;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.TridentModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Registers the static handlers below on the Forge event bus, on the client side only.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GrandJudgmentSkyRenderer {

    /**
     * Texture for the enlarged trident model; onRenderWorld also flushes the render type built
     * from it.
     */
    private static final ResourceLocation TRIDENT_TEXTURE = new ResourceLocation("fantasyweapons", "textures/entity/thunder_trident_entity.png");

    /**
     * Eased sky intensity, kept per tick; it moves toward the chosen cast's opacity, or toward 0
     * when no cast is active.
     */
    private static float skyStrength;
    /**
     * Value of skyStrength before the latest tick, so rendering can blend between two ticks with
     * the partial tick.
     */
    private static float previousSkyStrength;
    /**
     * The cast fields are written only when a cast is chosen, so after the last cast ends they
     * keep its values while the strength fades out.
     */
    private static Vec3 apertureCenter = Vec3.f_82478_;
    private static Vec3 apertureNormal = new Vec3(0.0, -1.0, 0.0);
    private static Vec3 judgmentTarget = Vec3.f_82478_;
    private static Vec3 spearTip = Vec3.f_82478_;
    /**
     * Phase of the chosen cast, read by onRenderWorld as the timeline age for every world effect.
     */
    private static float castPhase;
    /**
     * Counts client ticks with no limit, whether or not a cast exists; it drives the slow spin of
     * the aperture rings.
     */
    private static float apertureAge;
    /**
     * Created on first use and then reused; logout does not reset it.
     */
    private static TridentModel grandTridentModel;

    private GrandJudgmentSkyRenderer() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so the state advances once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Saved before any early return, so interpolation always spans the last two tick values.
        previousSkyStrength = skyStrength;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level loaded the strength drops to 0 at once, and all casts are cleared so none
        // survive into the next world.
        if (minecraft.f_91073_ == null) {
            skyStrength = 0.0F;
            GrandJudgmentClientState.clear();
            return;
        }

        // Advances the shared cast state before activeCasts is read, so selection and audio use
        // this tick's list.
        GrandJudgmentClientState.tick();

        GrandJudgmentClientState.VisualCast bestCast = null;
        float bestOpacity = 0.0F;
        double bestDistance = Double.MAX_VALUE;
        Vec3 cameraPos = minecraft.f_91063_.m_109153_().m_90583_();

        for (GrandJudgmentClientState.VisualCast visual : GrandJudgmentClientState.activeCasts()) {
            playAudioTimeline(minecraft, visual, cameraPos);

            // Floor of 0.16: any active cast keeps the sky at least that strong, even when its own
            // opacity is 0.
            float opacity = Math.max(visual.opacity(0.0F), 0.16F);
            double distance = visual.visualPosition(0.0F).m_82557_(cameraPos);
            // A cast wins outright only if its opacity beats the current best by more than 0.02.
            // Within that margin, the closer one wins. Example: with the best at 0.50, a cast at
            // 0.51 wins only if nearer, while one at 0.53 wins at any distance.
            if (opacity > bestOpacity + 0.02F || (Math.abs(opacity - bestOpacity) <= 0.02F && distance < bestDistance)) {
                bestCast = visual;
                bestOpacity = opacity;
                bestDistance = distance;
            }
        }

        // The factor is 0.20 when the target is above the current strength and 0.14 otherwise.
        // Example: at 0.158 with a target of 0.16, the gap of 0.002 is under 0.005, so the next
        // check sets the strength exactly to 0.16.
        float smoothing = bestOpacity > skyStrength ? 0.20F : 0.14F;
        skyStrength = Mth.m_14179_(smoothing, skyStrength, bestOpacity);
        if (Math.abs(skyStrength - bestOpacity) < 0.005F) {
            skyStrength = bestOpacity;
        }

        // Incremented before the cast check so the aperture keeps turning while the sky fades with
        // no cast.
        apertureAge++;
        if (bestCast != null) {
            apertureNormal = bestCast.direction();
            // The aperture center sits 72 units from the cast origin, offset along the cast
            // direction. The lances and corridor measure their descent from this point.
            apertureCenter = bestCast.origin().m_82546_(apertureNormal.m_82490_(72.0));
            judgmentTarget = bestCast.target();
            spearTip = bestCast.visualPosition(0.0F);
            castPhase = bestCast.phase(0.0F);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resets every per-cast field to its starting value and clears the client cast list; the
        // cached model stays.
        skyStrength = 0.0F;
        previousSkyStrength = 0.0F;
        apertureCenter = Vec3.f_82478_;
        apertureNormal = new Vec3(0.0, -1.0, 0.0);
        judgmentTarget = Vec3.f_82478_;
        spearTip = Vec3.f_82478_;
        castPhase = 0.0F;
        apertureAge = 0.0F;
        GrandJudgmentClientState.clear();
    }

    @SubscribeEvent
    public static void onRenderSky(RenderLevelStageEvent event) {
        // Both render handlers receive the same event type, so each one filters for its own stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }

        float strength = interpolatedStrength(event.getPartialTick());
        // Below 0.01 the effect is treated as off, and no buffers are touched.
        if (strength <= 0.01F) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPos = camera.m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110502_());

        // The pose is pushed and shifted by the negative camera position, so the world coordinates
        // below can be passed straight to vertex. The matching pop comes before the flush.
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        renderSkyVeil(consumer, matrix, cameraPos, strength);
        // Adding the partial tick to the tick counter keeps the ring spin smooth between ticks.
        renderAperture(consumer, matrix, strength, apertureAge + event.getPartialTick());

        poseStack.m_85849_();
        // Flushing this render type here draws the veil and aperture during the sky stage rather
        // than later.
        bufferSource.m_109912_(RenderType.m_110502_());
    }

    @SubscribeEvent
    public static void onRenderWorld(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        float strength = interpolatedStrength(event.getPartialTick());
        if (strength <= 0.01F) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        Vec3 cameraPos = minecraft.f_91063_.m_109153_().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110502_());

        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Every world effect reads this one age. The spear grows over 14, the corridor over 18,
        // and the seal and lances over 20.
        float age = castPhase + event.getPartialTick();
        renderTargetSeal(consumer, matrix, strength, age);
        renderJudgmentCorridor(consumer, matrix, strength, age);
        renderOmenLances(consumer, matrix, strength, age);
        // The wake rings appear only once the age reaches 20, the point at which the seal and
        // lances have fully formed.
        if (age >= 20.0F) {
            renderDescentWake(consumer, matrix, strength, age);
        }
        // Drawn last; it pushes and pops its own pose around the model, so the camera offset above
        // stays in place.
        renderGrandSpear(poseStack, bufferSource, strength, age);
        poseStack.m_85849_();

        bufferSource.m_109912_(RenderType.m_110502_());
        // Both render types used in this stage are flushed, including the textured one the spear
        // model writes to.
        bufferSource.m_109912_(RenderType.m_234338_(TRIDENT_TEXTURE));
    }

    /**
     * All sounds play at the camera position, not at the cast, so they are heard the same wherever
     * the cast is.
     */
    private static void playAudioTimeline(Minecraft minecraft, GrandJudgmentClientState.VisualCast cast, Vec3 cameraPos) {
        if (minecraft.f_91073_ == null) {
            return;
        }

        // Each call passes a cue index (0 to 5) and a number (1, 9, 16, 20, 32, 50); the sounds in
        // a block play only when the call returns true.
        if (cast.consumeAudioCue(0, 1)) {
            minecraft.f_91073_.m_7785_(cameraPos.f_82479_, cameraPos.f_82480_, cameraPos.f_82481_, SoundEvents.f_11737_, SoundSource.WEATHER, 1.8F, 0.42F, false);
            minecraft.f_91073_.m_7785_(cameraPos.f_82479_, cameraPos.f_82480_, cameraPos.f_82481_, SoundEvents.f_11860_, SoundSource.WEATHER, 0.72F, 0.52F, false);
        }
        if (cast.consumeAudioCue(1, 9)) {
            minecraft.f_91073_.m_7785_(cameraPos.f_82479_, cameraPos.f_82480_, cameraPos.f_82481_, SoundEvents.f_215762_, SoundSource.WEATHER, 1.45F, 0.62F, false);
        }
        if (cast.consumeAudioCue(2, 16)) {
            minecraft.f_91073_.m_7785_(cameraPos.f_82479_, cameraPos.f_82480_, cameraPos.f_82481_, SoundEvents.f_215772_, SoundSource.WEATHER, 1.35F, 0.55F, false);
        }
        if (cast.consumeAudioCue(3, 20)) {
            minecraft.f_91073_.m_7785_(cameraPos.f_82479_, cameraPos.f_82480_, cameraPos.f_82481_, SoundEvents.f_12519_, SoundSource.WEATHER, 2.4F, 0.58F, false);
            minecraft.f_91073_.m_7785_(cameraPos.f_82479_, cameraPos.f_82480_, cameraPos.f_82481_, SoundEvents.f_12090_, SoundSource.WEATHER, 1.5F, 0.74F, false);
        }
        if (cast.consumeAudioCue(4, 32)) {
            minecraft.f_91073_.m_7785_(cameraPos.f_82479_, cameraPos.f_82480_, cameraPos.f_82481_, SoundEvents.f_11886_, SoundSource.WEATHER, 1.6F, 0.48F, false);
        }
        if (cast.consumeAudioCue(5, 50)) {
            minecraft.f_91073_.m_7785_(cameraPos.f_82479_, cameraPos.f_82480_, cameraPos.f_82481_, SoundEvents.f_11886_, SoundSource.WEATHER, 1.45F, 0.38F, false);
        }
        // The impact cue has its own check and plays three layered sounds.
        if (cast.consumeImpactAudio()) {
            minecraft.f_91073_.m_7785_(cameraPos.f_82479_, cameraPos.f_82480_, cameraPos.f_82481_, SoundEvents.f_12521_, SoundSource.WEATHER, 2.8F, 0.58F, false);
            minecraft.f_91073_.m_7785_(cameraPos.f_82479_, cameraPos.f_82480_, cameraPos.f_82481_, SoundEvents.f_12090_, SoundSource.WEATHER, 1.8F, 0.50F, false);
            minecraft.f_91073_.m_7785_(cameraPos.f_82479_, cameraPos.f_82480_, cameraPos.f_82481_, SoundEvents.f_11913_, SoundSource.WEATHER, 0.85F, 0.52F, false);
        }
    }

    private static void renderGrandSpear(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, float alpha, float age) {
        // Growth runs over 14 units of age with smooth easing. Example: age 3.5 gives 0.25, which
        // eases to 0.15625; at or below 0.01 nothing is drawn.
        float drawProgress = smooth(Mth.m_14036_(age / 14.0F, 0.0F, 1.0F));
        if (drawProgress <= 0.01F) {
            return;
        }

        // A near-zero aperture normal falls back to straight down so the frame below is always
        // defined.
        Vec3 axis = apertureNormal.m_82556_() < 1.0E-8 ? new Vec3(0.0, -1.0, 0.0) : apertureNormal.m_82541_();
        // Builds a side vector from the axis and world Y. When that result is near zero, as for a
        // vertical axis, world X is used instead; then a third vector completes the frame.
        Vec3 right = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 1.0E-7) {
            right = axis.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        right = right.m_82541_();
        Vec3 up = axis.m_82537_(right).m_82541_();

        float pulse = 0.88F + 0.12F * Mth.m_14031_(age * 0.72F);
        // The shaft grows from 114.4 units at progress 0 to 286 at progress 1.
        double shaftLength = 286.0 * (0.40 + drawProgress * 0.60);
        // The model is built on first render, from the client's model set, using the trident
        // layer.
        if (grandTridentModel == null) {
            net.minecraft.client.model.geom.EntityModelSet modelSet = Minecraft.m_91087_().m_167973_();
            grandTridentModel = new TridentModel(modelSet.m_171103_(ModelLayers.f_171255_));
        }

        float horizontal = Mth.m_14116_((float) (axis.f_82479_ * axis.f_82479_ + axis.f_82481_ * axis.f_82481_));
        float yaw = (float) (Mth.m_14136_(axis.f_82479_, axis.f_82481_) * 57.2957763671875);
        float pitch = (float) (Mth.m_14136_(axis.f_82480_, horizontal) * 57.2957763671875);
        // The model scale grows from 70.2 at progress 0 to 156 at full progress.
        float modelScale = 156.0F * (0.45F + drawProgress * 0.55F);

        // Model transforms are applied inside their own push/pop, so the beams below use the
        // camera-relative matrix again.
        poseStack.m_85836_();
        poseStack.m_85837_(spearTip.f_82479_, spearTip.f_82480_, spearTip.f_82481_);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw - 90.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(pitch + 90.0F));
        poseStack.m_85841_(modelScale, modelScale, modelScale);
        poseStack.m_85837_(0.0, 0.25, 0.0);
        VertexConsumer emissiveTrident = bufferSource.m_6299_(RenderType.m_234338_(TRIDENT_TEXTURE));
        // Draws the model with a warm tint. Its alpha is scaled by the pulse, so the model
        // flickers with the glow beams.
        grandTridentModel.m_7695_(
                poseStack,
                emissiveTrident,
                15728880,
                OverlayTexture.f_118083_,
                1.0F,
                0.840F,
                0.460F,
                alpha * (0.72F + pulse * 0.18F)
        );
        poseStack.m_85849_();

        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110502_());
        // The matrix is read after the pop, so beam positions here are world coordinates offset
        // only by the camera.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Points behind the tip: the head core ends 58 units back, and two side prongs run from 40
        // units out (10 back) to 22 units out (49 back), giving a three-pronged outline.
        Vec3 rear = spearTip.m_82546_(axis.m_82490_(58.0));
        Vec3 tail = spearTip.m_82546_(axis.m_82490_(shaftLength));
        Vec3 lobeLeftTip = spearTip.m_82546_(axis.m_82490_(10.0)).m_82549_(right.m_82490_(40.0));
        Vec3 lobeRightTip = spearTip.m_82546_(axis.m_82490_(10.0)).m_82546_(right.m_82490_(40.0));
        Vec3 lobeLeftRoot = spearTip.m_82546_(axis.m_82490_(49.0)).m_82549_(right.m_82490_(22.0));
        Vec3 lobeRightRoot = spearTip.m_82546_(axis.m_82490_(49.0)).m_82546_(right.m_82490_(22.0));

        drawBeam(consumer, matrix, spearTip, rear, 1.25F, 1.00F, 0.920F, 0.620F, alpha * 0.92F);
        drawBeam(consumer, matrix, lobeLeftTip, lobeLeftRoot, 1.65F, 1.00F, 0.760F, 0.300F, alpha * 0.82F);
        drawBeam(consumer, matrix, lobeRightTip, lobeRightRoot, 1.65F, 1.00F, 0.760F, 0.300F, alpha * 0.82F);
        drawBeam(consumer, matrix, lobeLeftRoot, rear, 1.15F, 0.660F, 0.440F, 1.00F, alpha * 0.72F);
        drawBeam(consumer, matrix, lobeRightRoot, rear, 1.15F, 0.660F, 0.440F, 1.00F, alpha * 0.72F);
        // Three beams share the same span: a wide dim halo, a mid glow and a thin bright core,
        // drawn widest first.
        drawBeam(consumer, matrix, rear, tail, 4.00F, 0.380F, 0.180F, 0.700F, alpha * 0.28F);
        drawBeam(consumer, matrix, rear, tail, 1.55F, 1.00F, 0.780F, 0.340F, alpha * 0.84F);
        drawBeam(consumer, matrix, rear, tail, 0.46F, 1.00F, 1.00F, 0.940F, alpha * pulse);

        for (int i = 0; i < 10; ++i) {
            // Rings sit 42, 55, … 159 units behind the tip but never past 3 units before the tail.
            // Example: with a 114.4 shaft, rings 6 to 9 would sit past 111.4, so all four sit at
            // 111.4.
            double distance = Math.min(42.0 + i * 13.0, shaftLength - 3.0);
            Vec3 center = spearTip.m_82546_(axis.m_82490_(distance));
            float ringAlpha = alpha * 0.62F;
            // Even rings are 8.4 wide and turn one way; odd rings are 10.4 wide and turn the other
            // way. Every third ring is warm gold and the rest are violet.
            drawRing(consumer, matrix, center, right, up, 8.4 + (i % 2) * 2.0, 0.38F, age * (i % 2 == 0 ? 0.022F : -0.017F), i % 3 == 0 ? 1.0F : 0.66F, i % 3 == 0 ? 0.84F : 0.48F, i % 3 == 0 ? 0.42F : 1.0F, ringAlpha);
        }
    }

    private static void renderOmenLances(VertexConsumer consumer, Matrix4f matrix, float alpha, float age) {
        // Lances are laid out along the line from the aperture to the target; if the two points
        // coincide there is no direction, so nothing is drawn.
        Vec3 descent = judgmentTarget.m_82546_(apertureCenter);
        if (descent.m_82556_() < 1.0E-8) {
            return;
        }
        Vec3 axis = descent.m_82541_();
        Vec3 right = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 1.0E-7) {
            right = axis.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        right = right.m_82541_();
        Vec3 up = axis.m_82537_(right).m_82541_();
        // Lances fade in over 20 units of age, on the same timeline as the target seal.
        float progress = smooth(Mth.m_14036_(age / 20.0F, 0.0F, 1.0F));
        float pulse = 0.76F + 0.24F * Mth.m_14031_(age * 0.38F);

        // 14 lances form two rings of 7: integer division i / 7 puts indices 7 to 13 on a ring 24
        // units wider. The along value runs from 0.18 to 0.81 as i % 7 goes from 0 to 6.
        for (int i = 0; i < 14; ++i) {
            double along = 0.18 + (i % 7) * 0.105;
            double angle = age * (i % 2 == 0 ? 0.006 : -0.004) + i * 6.2831855F / 7.0;
            double radius = Mth.m_14179_(progress, 78.0F, 38.0F) + (i / 7) * 24.0;
            Vec3 lateral = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 center = apertureCenter.m_165921_(judgmentTarget, along).m_82549_(lateral.m_82490_(radius));
            double length = 26.0 + (i % 4) * 6.0;
            // Each lance extends 0.36 of its length ahead of its center and its full length
            // behind. Two barbs 7 units behind the tip give it an arrowhead.
            Vec3 tip = center.m_82549_(axis.m_82490_(length * 0.36));
            Vec3 tail = center.m_82546_(axis.m_82490_(length));
            Vec3 barbLeft = tip.m_82546_(axis.m_82490_(7.0)).m_82549_(lateral.m_82490_(4.2));
            Vec3 barbRight = tip.m_82546_(axis.m_82490_(7.0)).m_82546_(lateral.m_82490_(4.2));
            float omenAlpha = alpha * progress * (0.32F + pulse * 0.18F);
            drawBeam(consumer, matrix, tail, tip, i % 3 == 0 ? 0.24F : 0.13F, i % 2 == 0 ? 1.0F : 0.58F, i % 2 == 0 ? 0.80F : 0.44F, i % 2 == 0 ? 0.38F : 1.0F, omenAlpha);
            drawBeam(consumer, matrix, barbLeft, tip, 0.12F, 1.0F, 0.92F, 0.66F, alpha * progress * 0.46F);
            drawBeam(consumer, matrix, barbRight, tip, 0.12F, 1.0F, 0.92F, 0.66F, alpha * progress * 0.46F);
        }

        // Eight claws close around the target, each bending from 56–74 units out through an elbow
        // at 30 units to 15 units from the target.
        for (int l = 0; l < 8; ++l) {
            double angle = age * 0.003 + l * 6.2831855F / 8.0;
            Vec3 lateral = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 outer = judgmentTarget.m_82546_(axis.m_82490_(5.0)).m_82549_(lateral.m_82490_(56.0 + (l % 3) * 9.0));
            // The elbow is pushed 5 units to alternating sides so neighbouring claws bend opposite
            // ways.
            Vec3 elbow = judgmentTarget.m_82546_(axis.m_82490_(2.0)).m_82549_(lateral.m_82490_(30.0)).m_82549_(right.m_82490_((l % 2 == 0 ? 1 : -1) * 5.0));
            Vec3 inner = judgmentTarget.m_82549_(lateral.m_82490_(15.0));
            drawBeam(consumer, matrix, outer, elbow, 0.10F, 0.660F, 0.480F, 1.0F, alpha * progress * 0.38F);
            drawBeam(consumer, matrix, elbow, inner, 0.16F, 1.0F, 0.840F, 0.440F, alpha * progress * 0.54F);
        }
    }

    /**
     * Surrounds the camera with a 12-sided band of radius 210. It runs from 121.8 units below the
     * camera to 172.2 units above, so the sky stays covered as the camera moves.
     */
    private static void renderSkyVeil(VertexConsumer consumer, Matrix4f matrix, Vec3 cameraPos, float strength) {
        double radius = 210.0;
        double top = cameraPos.f_82480_ + radius * 0.82;
        double bottom = cameraPos.f_82480_ - radius * 0.58;
        int segments = 12;
        for (int i = 0; i < segments; ++i) {
            double a0 = i * 6.2831855F / segments;
            double a1 = (i + 1) * 6.2831855F / segments;
            Vec3 b0 = new Vec3(cameraPos.f_82479_ + Math.cos(a0) * radius, bottom, cameraPos.f_82481_ + Math.sin(a0) * radius);
            Vec3 b1 = new Vec3(cameraPos.f_82479_ + Math.cos(a1) * radius, bottom, cameraPos.f_82481_ + Math.sin(a1) * radius);
            Vec3 t1 = new Vec3(cameraPos.f_82479_ + Math.cos(a1) * radius, top, cameraPos.f_82481_ + Math.sin(a1) * radius);
            Vec3 t0 = new Vec3(cameraPos.f_82479_ + Math.cos(a0) * radius, top, cameraPos.f_82481_ + Math.sin(a0) * radius);
            // The bottom edge is dimmer and slightly brighter in colour than the top, which is at
            // 0.62 of the strength, so the veil darkens toward the zenith.
            vertex(consumer, matrix, b0, 0.042F, 0.006F, 0.082F, strength * 0.30F);
            vertex(consumer, matrix, b1, 0.060F, 0.010F, 0.108F, strength * 0.34F);
            vertex(consumer, matrix, t1, 0.012F, 0.002F, 0.042F, strength * 0.62F);
            vertex(consumer, matrix, t0, 0.012F, 0.002F, 0.042F, strength * 0.62F);
        }
    }

    private static void renderAperture(VertexConsumer consumer, Matrix4f matrix, float alpha, float age) {
        // Uses the same frame construction as the spear, so the aperture rings lie across the cast
        // direction.
        Vec3 axis = apertureNormal.m_82556_() < 1.0E-8 ? new Vec3(0.0, -1.0, 0.0) : apertureNormal.m_82541_();
        Vec3 right = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 1.0E-7) {
            right = axis.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        right = right.m_82541_();
        Vec3 up = axis.m_82537_(right).m_82541_();

        // Three rings of radius 104, 154 and 208 around the aperture. They spin slowly in
        // alternating directions and grow fainter outward.
        drawRing(consumer, matrix, apertureCenter, right, up, 104.0, 0.42F, age * 0.0040F, 0.880F, 0.660F, 0.320F, alpha * 0.68F);
        drawRing(consumer, matrix, apertureCenter, right, up, 154.0, 0.30F, -age * 0.0030F, 0.580F, 0.380F, 0.960F, alpha * 0.50F);
        drawRing(consumer, matrix, apertureCenter, right, up, 208.0, 0.20F, age * 0.0020F, 0.940F, 0.820F, 0.480F, alpha * 0.36F);

        // 24 rays start at radius 82 and reach 222 to 258 units, depending on i % 4. Even rays
        // turn one way and odd rays the other, and every third ray is wider and brighter.
        for (int i = 0; i < 24; ++i) {
            double angle = age * (i % 2 == 0 ? 0.003 : -0.002) + i * 6.2831855F / 24.0;
            Vec3 dir = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 start = apertureCenter.m_82549_(dir.m_82490_(82.0));
            Vec3 end = apertureCenter.m_82549_(dir.m_82490_(222.0 + (i % 4) * 12.0));
            drawBeam(consumer, matrix, start, end, i % 3 == 0 ? 0.19F : 0.10F, i % 2 == 0 ? 0.980F : 0.660F, i % 2 == 0 ? 0.760F : 0.460F, i % 2 == 0 ? 0.400F : 1.0F, alpha * (i % 3 == 0 ? 0.38F : 0.23F));
        }
    }

    private static void renderTargetSeal(VertexConsumer consumer, Matrix4f matrix, float alpha, float age) {
        // The seal tightens over 20 units of age; its radius is computed from this lock between 56
        // and 18.
        float lock = smooth(Mth.m_14036_(age / 20.0F, 0.0F, 1.0F));
        float radius = Mth.m_14179_(lock, 56.0F, 18.0F);
        Vec3 axis = apertureNormal.m_82556_() < 1.0E-8 ? new Vec3(0.0, -1.0, 0.0) : apertureNormal.m_82541_();
        Vec3 right = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 1.0E-7) {
            right = axis.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        right = right.m_82541_();
        Vec3 up = axis.m_82537_(right).m_82541_();
        // Offset 0.12 units from the target along the aperture axis.
        Vec3 center = judgmentTarget.m_82546_(axis.m_82490_(0.12));
        float pulse = 0.82F + 0.18F * Mth.m_14031_(age * 0.72F);

        drawRing(consumer, matrix, center, right, up, radius, 0.32F, age * 0.014F, 1.00F, 0.780F, 0.340F, alpha * 0.72F);
        drawRing(consumer, matrix, center, right, up, radius * 0.68, 0.22F, -age * 0.021F, 0.660F, 0.460F, 1.00F, alpha * 0.54F);
        // The inner ring's radius is never under 7.5. Example: a fully locked radius of 18 gives
        // 5.58, so 7.5 is used.
        drawRing(consumer, matrix, center, right, up, Math.max(7.5, radius * 0.31), 0.18F, age * 0.032F, 0.960F, 0.940F, 1.00F, alpha * pulse);
        // 16 spokes run from 0.42 of the radius outward. Every fourth spoke reaches 1.18 of the
        // radius, wider and brighter; the rest stop at 0.94.
        for (int i = 0; i < 16; ++i) {
            double angle = i * 6.2831855F / 16.0 + (i % 2 == 0 ? age * 0.008 : -age * 0.006);
            Vec3 dir = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 start = center.m_82549_(dir.m_82490_(radius * 0.42));
            Vec3 end = center.m_82549_(dir.m_82490_(radius * (i % 4 == 0 ? 1.18 : 0.94)));
            drawBeam(consumer, matrix, start, end, i % 4 == 0 ? 0.28F : 0.13F, i % 2 == 0 ? 1.0F : 0.68F, i % 2 == 0 ? 0.72F : 0.44F, i % 2 == 0 ? 0.34F : 1.0F, alpha * (i % 4 == 0 ? 0.58F : 0.34F));
        }
    }

    private static void renderJudgmentCorridor(VertexConsumer consumer, Matrix4f matrix, float alpha, float age) {
        // The corridor spans from the aperture center to the target; it is skipped when they
        // coincide, since the axis would be undefined.
        Vec3 descent = judgmentTarget.m_82546_(apertureCenter);
        if (descent.m_82556_() < 1.0E-8) {
            return;
        }
        Vec3 axis = descent.m_82541_();
        Vec3 right = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 1.0E-7) {
            right = axis.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        right = right.m_82541_();
        Vec3 up = axis.m_82537_(right).m_82541_();
        // The corridor fades in over 18 units of age, a little ahead of the seal and lances.
        float progress = smooth(Mth.m_14036_(age / 18.0F, 0.0F, 1.0F));
        float corridorAlpha = alpha * progress;

        // Ten edge beams taper from 74 units around the aperture to 17 units around the target,
        // forming a funnel that turns very slowly.
        for (int edge = 0; edge < 10; ++edge) {
            double angle = edge * 6.2831855F / 10.0 + age * 0.002;
            Vec3 dir = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 start = apertureCenter.m_82549_(dir.m_82490_(74.0));
            Vec3 end = judgmentTarget.m_82549_(dir.m_82490_(17.0));
            drawBeam(consumer, matrix, start, end, edge % 2 == 0 ? 0.24F : 0.14F, edge % 2 == 0 ? 0.920F : 0.620F, edge % 2 == 0 ? 0.700F : 0.420F, edge % 2 == 0 ? 0.360F : 1.0F, corridorAlpha * (edge % 2 == 0 ? 0.23F : 0.15F));
        }

        for (int ring = 1; ring <= 5; ++ring) {
            // Five rings sit at fractions 1/6 to 5/6 of the way along; their radius is computed
            // from the same fraction, between the funnel's 74 and 17.
            double fraction = ring / 6.0;
            Vec3 center = apertureCenter.m_165921_(judgmentTarget, fraction);
            double radius = Mth.m_14179_((float) fraction, 74.0F, 17.0F);
            drawRing(consumer, matrix, center, right, up, radius, 0.17F, age * (ring % 2 == 0 ? 0.006F : -0.005F), ring % 2 == 0 ? 0.680F : 1.0F, ring % 2 == 0 ? 0.480F : 0.780F, ring % 2 == 0 ? 1.0F : 0.380F, corridorAlpha * 0.31F);
        }
    }

    private static void renderDescentWake(VertexConsumer consumer, Matrix4f matrix, float alpha, float age) {
        // Wake rings trail behind the spear tip along the aperture axis, not along the corridor
        // axis.
        Vec3 axis = apertureNormal.m_82556_() < 1.0E-8 ? new Vec3(0.0, -1.0, 0.0) : apertureNormal.m_82541_();
        Vec3 right = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 1.0E-7) {
            right = axis.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        right = right.m_82541_();
        Vec3 up = axis.m_82537_(right).m_82541_();
        // Five rings sit 24 to 120 units behind the tip. Their width drops from 0.30 to 0.172 and
        // their alpha factor from 0.55 to 0.25.
        for (int i = 0; i < 5; ++i) {
            Vec3 center = spearTip.m_82546_(axis.m_82490_(24.0 + i * 24.0));
            double radius = 20.0 + i * 5.5 + Mth.m_14031_(age * 0.42F + i) * 2.2;
            drawRing(consumer, matrix, center, right, up, radius, 0.30F - i * 0.032F, age * (i % 2 == 0 ? 0.018F : -0.014F), i % 2 == 0 ? 1.0F : 0.620F, i % 2 == 0 ? 0.820F : 0.460F, 1.0F, alpha * (0.55F - i * 0.075F));
        }
    }

    /**
     * Eases a value that callers keep within 0 to 1 as 3v² − 2v³: 0 stays 0, 0.5 stays 0.5 and 1
     * stays 1, with flat slopes at both ends.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    private static void drawRing(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, double radius, float width, float spin, float red, float green, float blue, float alpha) {
        // Segment count scales at 0.7 per unit of radius, kept between 24 and 72. Example: radius
        // 18 gives 24 segments and radius 104 gives 72.
        int segments = Mth.m_14045_(Mth.m_14165_(radius * 0.7), 24, 72);
        // One full turn split evenly across the segments, so the last segment ends where the first
        // began.
        double delta = 6.2831855F / segments;
        double deltaCos = Math.cos(delta);
        double deltaSin = Math.sin(delta);
        double cos = Math.cos(spin);
        double sin = Math.sin(spin);
        // The ring starts at the spin angle, so changing spin over time rotates the whole ring in
        // its plane.
        Vec3 first = center.m_82549_(right.m_82490_(cos * radius)).m_82549_(up.m_82490_(sin * radius));
        for (int i = 0; i < segments; ++i) {
            // Advance the angle by rotating the previous (cos, sin) pair instead of recomputing trig per segment.
            double nextCos = cos * deltaCos - sin * deltaSin;
            double nextSin = sin * deltaCos + cos * deltaSin;
            Vec3 second = center.m_82549_(right.m_82490_(nextCos * radius)).m_82549_(up.m_82490_(nextSin * radius));
            drawBeam(consumer, matrix, first, second, width, red, green, blue, alpha);
            // Each end point becomes the next start, so neighbouring segments share points with no
            // gaps.
            first = second;
            cos = nextCos;
            sin = nextSin;
        }
    }

    /**
     * Draws a segment as one flat quad, offset by width on both sides, so its full breadth is
     * twice width. Zero-length segments are skipped. The side vector falls back to world X for
     * vertical beams. Start vertices get 18% of the alpha, so each beam fades toward its start.
     */
    private static void drawBeam(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end, float width, float red, float green, float blue, float alpha) {
        Vec3 direction = end.m_82546_(start);
        if (direction.m_82556_() < 1.0E-8) {
            return;
        }
        Vec3 side = direction.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (side.m_82556_() < 1.0E-7) {
            side = direction.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        side = side.m_82541_().m_82490_(width);
        vertex(consumer, matrix, start.m_82549_(side), red, green, blue, alpha * 0.18F);
        vertex(consumer, matrix, end.m_82549_(side), red, green, blue, alpha);
        vertex(consumer, matrix, end.m_82546_(side), red, green, blue, alpha);
        vertex(consumer, matrix, start.m_82546_(side), red, green, blue, alpha * 0.18F);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 pos, float red, float green, float blue, float alpha) {
        // The position goes through the pose matrix, so callers pass world coordinates and rely on
        // the caller's camera offset.
        consumer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_).m_85950_(red, green, blue, alpha).m_5752_();
    }

    /**
     * Blends the two stored tick values with the partial tick, for smooth fades between client
     * ticks.
     */
    private static float interpolatedStrength(float partialTick) {
        return Mth.m_14179_(partialTick, previousSkyStrength, skyStrength);
    }
}
