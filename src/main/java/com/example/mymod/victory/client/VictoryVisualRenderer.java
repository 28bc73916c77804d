/*
 * Turns visual-effect packets into timed, camera-relative geometry drawn in the world. handle
 * stores each packet by its effect type, either as a charge per actor id, a short-lived transient,
 * a lingering ground scar, or an expiry time in ACTIVE_SKILLS. onClientTick drops entries whose
 * time has run out, and onRenderLevel draws what is left. Drawing uses two passes: untextured glow
 * shapes first, then texture-mapped arcs for effect types 0 and 3. All four collections are static
 * and shared by these three entry points, and they are wiped whenever the level object changes or
 * disappears.
 */
package com.example.mymod.victory.client;

import com.example.mymod.networking.VictoryVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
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

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryVisualRenderer {
    /**
     * Used only by the textured second pass in onRenderLevel, for effect types 0 and 3.
     */
    private static final ResourceLocation SLASH_TEXTURE = new ResourceLocation("fantasyweapons", "textures/effect/victory_slash.png");
    /**
     * Compared against m_82557_ results, so 160 * 160 = 25600 here stands for a reach of 160
     * units.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 160.0 * 160.0;
    /**
     * Upper bound on TRANSIENTS; addTransient drops the oldest entries beyond it.
     */
    private static final int MAX_TRANSIENTS = 32;
    /**
     * Upper bound on SCARS, enforced by trimScars after each insert.
     */
    private static final int MAX_SCARS = 24;

    /**
     * At most one charge per actor id; a later type 1 or 6 packet for the same actor replaces the
     * earlier charge.
     */
    private static final Map<Integer, ChargeVisual> CHARGES = new HashMap<>();
    /**
     * Maps an actor id to the time at which that actor stops counting as active. The entry can
     * outlive its charge, because the extra 80 or 50 added in handle is longer than a charge's
     * 2-unit grace period.
     */
    private static final Map<Integer, Double> ACTIVE_SKILLS = new HashMap<>();
    /**
     * Kept in arrival order, oldest first, which is what lets addTransient trim from the front.
     */
    private static final List<TransientVisual> TRANSIENTS = new ArrayList<>();
    /**
     * Keyed by the packet seed, so two type 4 packets with the same seed keep only the later scar.
     */
    private static final Map<Long, ScarVisual> SCARS = new HashMap<>();
    /**
     * Identity of the level the stored visuals belong to; ensureLevel compares references, not
     * contents.
     */
    private static ClientLevel lastLevel;

    private VictoryVisualRenderer() {
    }

    /**
     * Every visual starts from the level's m_46467_ value, so progress and expiry are measured in
     * that unit. Packets that arrive while no level is loaded are dropped, not queued.
     */
    public static void handle(VictoryVisualPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // Must run before storing anything, otherwise visuals recorded for one level would be
        // wiped by the next ensureLevel call, or would survive into a new level.
        ensureLevel(level);
        double now = level.m_46467_();
        Vec3 origin = new Vec3(packet.x(), packet.y(), packet.z());
        // Only the first and third packet components are used, so the effect is always aimed flat;
        // see direction for the zero-length fallback.
        Vec3 direction = direction(packet);

        switch (packet.effectType()) {
            // A quick swing that lasts 9 time units. It is the only transient type that
            // liveTransientOrigin keeps attached to its actor.
            case 0 -> addTransient(new TransientVisual(packet.effectType(), packet.actorId(),
                    origin, direction, now, 9.0, packet.seed()));
            // Math.max(1, ...) keeps the duration at least 1, so ChargeVisual.progress never
            // divides by zero even when the packet duration is 0 or negative.
            case 1 -> CHARGES.put(packet.actorId(), new ChargeVisual(packet.actorId(), origin,
                    direction, now, Math.max(1, packet.duration()), packet.seed(), false));
            // The first slash ends that actor's charge and plays for 22 units at the packet
            // origin.
            case 2 -> {
                CHARGES.remove(packet.actorId());
                addTransient(new TransientVisual(packet.effectType(), packet.actorId(),
                        origin, direction, now, 22.0, packet.seed()));
            }
            // The second slash also ends the charge and lasts 26 units; its sword sweep is drawn
            // by renderSweepingGreatsword.
            case 3 -> {
                CHARGES.remove(packet.actorId());
                addTransient(new TransientVisual(packet.effectType(), packet.actorId(),
                        origin, direction, now, 26.0, packet.seed()));
            }
            // A strength of 1.5 or more selects the wide fan-shaped scar; anything lower gives the
            // straight line scar.
            case 4 -> {
                SCARS.put(packet.seed(), new ScarVisual(origin, direction, packet.strength() >= 1.5f,
                        now, Math.max(1, packet.duration()), packet.seed()));
                trimScars();
            }
            // Types 5 and 7 both cancel the charge, and the block below also clears the actor's
            // ACTIVE_SKILLS entry.
            case 5 -> CHARGES.remove(packet.actorId());
            // Same as type 1 except followUp is true, which sends rendering to
            // renderFollowUpCharge.
            case 6 -> CHARGES.put(packet.actorId(), new ChargeVisual(packet.actorId(), origin,
                    direction, now, Math.max(1, packet.duration()), packet.seed(), true));
            case 7 -> CHARGES.remove(packet.actorId());
            // Unknown types change nothing here and fall through the checks below without effect.
            default -> {
            }
        }

        // Example: a type 1 packet at time 1000 with duration 40 marks the actor active until
        // 1120. Types 2 and 3 do not touch this map, so the actor stays active after its slash
        // until that time passes.
        if (packet.effectType() == 1) {
            ACTIVE_SKILLS.put(packet.actorId(), now + packet.duration() + 80.0);
        } else if (packet.effectType() == 6) {
            ACTIVE_SKILLS.put(packet.actorId(), now + packet.duration() + 50.0);
        } else if (packet.effectType() == 5 || packet.effectType() == 7) {
            ACTIVE_SKILLS.remove(packet.actorId());
        }
    }

    /**
     * Does the expiry bookkeeping once per client tick, so the render handler never has to remove
     * anything.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client tick events fire in both phases; acting only on END keeps the expiry work to one
        // pass per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            // Leaving a world empties every collection and resets lastLevel, so nothing from the
            // old world is drawn later.
            clear();
            return;
        }
        ensureLevel(level);
        double now = level.m_46467_();
        // Charges are removed 2 units after their progress reaches 1. Transients and scars are
        // removed as soon as their duration passes.
        CHARGES.values().removeIf(visual -> visual.finished(now));
        ACTIVE_SKILLS.entrySet().removeIf(entry -> entry.getValue() <= now);
        TRANSIENTS.removeIf(visual -> visual.finished(now));
        SCARS.values().removeIf(visual -> visual.finished(now));
    }

    /**
     * Draws every stored visual once per frame at one render stage. Positions are shifted by the
     * camera value, so vertex coordinates are relative to it.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // ACTIVE_SKILLS is left out of the emptiness test because it has nothing to draw.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || (CHARGES.isEmpty() && TRANSIENTS.isEmpty() && SCARS.isEmpty())) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        ensureLevel(level);
        // Adding the partial tick lets progress advance smoothly between ticks, rather than in
        // whole-tick steps.
        double now = level.m_46467_() + event.getPartialTick();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

        // The m_85836_ call here is paired with m_85849_ at the end of the method. A return added
        // between them would skip the closing call.
        poseStack.m_85836_();
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // One untextured consumer serves the charge, transient and scar loops. It is used until
        // the m_109912_ call for the same RenderType.
        VertexConsumer glow = buffers.m_6299_(RenderType.m_110502_());

        for (ChargeVisual visual : CHARGES.values()) {
            // Charges follow their actor with a lift of 0.85 when the entity can be found;
            // otherwise they stay at the packet origin.
            Vec3 center = liveOrigin(level, visual.actorId, visual.origin, event.getPartialTick(), 0.85);
            if (center.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            Vec3 aim = liveDirection(level, visual.actorId, visual.direction);
            if (visual.followUp) {
                // The -0.85 offset cancels the 0.85 lift passed to liveOrigin, so a follow-up
                // charge is drawn from the actor's own position rather than from the raised
                // center.
                renderFollowUpCharge(glow, matrix, camera, center.m_82520_(0.0, -0.85, 0.0),
                        aim, visual.progress(now), now, visual.seed);
            } else {
                renderCharge(glow, matrix, camera, center, aim, visual, visual.progress(now), now);
            }
        }

        for (TransientVisual visual : TRANSIENTS) {
            Vec3 center = liveTransientOrigin(level, visual, event.getPartialTick());
            if (center.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            float progress = visual.progress(now);
            // Type 2 has only this glow pass; it gets no textured arc in the loop below.
            if (visual.type == 0) {
                renderSwingGlow(glow, matrix, center, visual.direction, progress);
            } else if (visual.type == 2) {
                renderFirstSlash(glow, matrix, camera, center, visual.direction, progress, visual.seed);
            } else if (visual.type == 3) {
                renderSecondSlashGlow(glow, matrix, camera, center, visual.direction, progress, visual.seed);
            }
        }

        // Scars do not follow any actor, so their stored origin is tested against the distance
        // limit directly.
        for (ScarVisual scar : SCARS.values()) {
            if (scar.origin.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            renderScar(glow, matrix, scar, scar.progress(now), now);
        }

        // The glow batch is ended before the textured consumer is requested. This keeps the two
        // sets of vertices in their own buffers.
        buffers.m_109912_(RenderType.m_110502_());

        RenderType slashType = RenderType.m_234338_(SLASH_TEXTURE);
        VertexConsumer textured = buffers.m_6299_(slashType);
        for (TransientVisual visual : TRANSIENTS) {
            // Only types 0 and 3 get a textured arc. Their radius, half angle and vertical lift
            // match the glow arcs drawn for them in the first pass.
            if (visual.type != 0 && visual.type != 3) {
                continue;
            }
            Vec3 center = liveTransientOrigin(level, visual, event.getPartialTick());
            if (center.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            float progress = visual.progress(now);
            if (visual.type == 0) {
                renderTexturedArc(textured, matrix, center.m_82520_(0.0, 0.35, 0.0),
                        visual.direction, 5.90, progress, 1.52, 0.62, 0.93f, 0.28f, 0.30f);
            } else {
                // The reveal end of 0.46 and fade start of 0.60 are the same values
                // renderSecondSlashGlow uses, so the textured arc and the glow arcs grow and fade
                // together.
                renderTexturedArc(textured, matrix, center.m_82520_(0.0, 0.65, 0.0),
                        visual.direction, 14.20, progress, 1.4835, 1.05, 1.00f, 0.46f, 0.60f);
            }
        }
        buffers.m_109912_(slashType);
        poseStack.m_85849_();
    }

    /**
     * Draws three nested arcs for the quick swing. From the outside in, each is wider and dimmer
     * than the next: half widths 0.42, 0.13 and 0.035, with a slightly larger radius and a step
     * further forward each time.
     */
    private static void renderSwingGlow(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 center,
            Vec3 forward,
            float progress
    ) {
        // The argument reaches 1 at progress 0.28, so the arc is fully drawn after about 28% of
        // the 9-unit life.
        float reveal = smooth(Mth.m_14036_(progress / 0.28f, 0.0f, 1.0f));
        // The fade argument runs from 0 at progress 0.24 to 1 at progress 1.0; the glow starts
        // dimming just before the reveal finishes.
        float fade = 1.0f - smooth(Mth.m_14036_((progress - 0.24f) / 0.76f, 0.0f, 1.0f));
        Vec3 arcCenter = center.m_82520_(0.0, 0.35, 0.0);
        drawArc(consumer, matrix, arcCenter, forward, 5.85, reveal, 1.52, 0.42, 0.42f, 0.12f, 0.03f, fade * 0.52f);
        drawArc(consumer, matrix, arcCenter.m_82549_(forward.m_82490_(0.08)), forward, 5.92, reveal, 1.52, 0.13, 1.0f, 0.57f, 0.08f, fade * 0.94f);
        drawArc(consumer, matrix, arcCenter.m_82549_(forward.m_82490_(0.14)), forward, 5.98, reveal, 1.52, 0.035, 1.0f, 0.98f, 0.78f, fade);
    }

    /**
     * Builds the charge-up scene: ground rings and a seal, a tall upright blade with guard and
     * pommel, marks along the blade, streams rising toward it, and a crown at the tip. Three timed
     * curves drive it all.
     */
    private static void renderCharge(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 center,
            Vec3 direction,
            ChargeVisual visual,
            float progress,
            double now
    ) {
        // Worked timings: reveal's argument hits 1 at progress 0.34; bladeReveal's runs from 0 at
        // 0.035 to 1 at 0.555; pressure's from 0 at 0.22 to 1 at 0.70.
        float reveal = smooth(Mth.m_14036_(progress / 0.34f, 0.0f, 1.0f));
        float bladeReveal = smooth(Mth.m_14036_((progress - 0.035f) / 0.52f, 0.0f, 1.0f));
        float pressure = smooth(Mth.m_14036_((progress - 0.22f) / 0.48f, 0.0f, 1.0f));
        // Two flicker factors built from m_14031_ of the time. finePulse also takes the seed, so
        // charges that start together do not flicker in step.
        float pulse = 0.88f + 0.12f * Mth.m_14031_((float) (now * 0.42));
        float finePulse = 0.84f + 0.16f * Mth.m_14031_((float) (now * 1.15 + visual.seed * 0.0017));

        Vec3 ground = center.m_82520_(0.0, -0.78, 0.0);
        // The outer two rings grow with reveal, 1.50 to 2.65 and 0.85 to 1.50. The faint third
        // ring grows with pressure, from 3.55 to 5.20, and stays invisible until pressure begins.
        drawGroundRing(consumer, matrix, ground, 1.50 + reveal * 1.15, 0.10, 0.72f, 0.22f, 0.035f, reveal * 0.52f, 56);
        drawGroundRing(consumer, matrix, ground, 0.85 + reveal * 0.65, 0.035, 1.0f, 0.76f, 0.18f, reveal * pulse, 48);
        drawGroundRing(consumer, matrix, ground, 3.55 + pressure * 1.65, 0.025, 0.42f, 0.08f, 0.015f, pressure * 0.48f, 72);
        drawRoyalSeal(consumer, matrix, ground, direction, reveal, reveal * pulse * 0.92f, visual.seed);

        Vec3 side = side(direction);
        Vec3 bladeBase = center.m_82549_(direction.m_82490_(0.72)).m_82520_(0.0, -0.25, 0.0);
        // The blade axis leans only 0.14 of the facing per unit of rise, so the blade stands
        // almost upright and tips slightly toward the aim.
        Vec3 bladeAxis = new Vec3(direction.f_82479_ * 0.14, 1.0, direction.f_82481_ * 0.14).m_82541_();
        // At full bladeReveal the tip sits 18.5 units along the axis from bladeBase. At
        // bladeReveal 0.5 it sits at 9.25.
        Vec3 bladeTip = bladeBase.m_82549_(bladeAxis.m_82490_(18.5 * bladeReveal));
        Vec3 bladeShoulder = bladeBase.m_82549_(bladeAxis.m_82490_(1.35 * bladeReveal));
        float swordAlpha = bladeReveal * (0.86f + finePulse * 0.14f);

        // Three stacked planes, each narrower and brighter than the one before. Pressure widens
        // each of them by up to 0.34, 0.28 and 0.16.
        drawBladePlane(consumer, matrix, bladeBase, bladeTip, side, 1.75 + pressure * 0.34, 0.20f, 0.025f, 0.008f, swordAlpha * 0.42f);
        drawBladePlane(consumer, matrix, bladeBase, bladeTip, side, 1.18 + pressure * 0.28, 0.78f, 0.24f, 0.025f, swordAlpha * 0.68f);
        drawBladePlane(consumer, matrix, bladeBase, bladeTip, side, 0.68 + pressure * 0.16, 1.0f, 0.62f, 0.09f, swordAlpha * 0.94f);
        // This plane uses (0, 1, 0) as its side direction instead of side, and starts at the
        // shoulder 1.35 units up, giving a thin crossing fin near the center line.
        drawBladePlane(consumer, matrix, bladeShoulder, bladeTip, new Vec3(0.0, 1.0, 0.0), 0.20, 1.0f, 0.98f, 0.76f, swordAlpha * 0.92f);
        drawDiamondBeam(consumer, matrix, camera, bladeBase, bladeTip, 0.20, 1.0f, 0.98f, 0.77f, swordAlpha * pulse);
        drawDiamondBeam(consumer, matrix, camera, bladeBase.m_82549_(side.m_82490_(0.84)), bladeTip.m_82549_(side.m_82490_(0.84)), 0.045, 1.0f, 0.72f, 0.16f, swordAlpha * 0.78f);
        drawDiamondBeam(consumer, matrix, camera, bladeBase.m_82546_(side.m_82490_(0.84)), bladeTip.m_82546_(side.m_82490_(0.84)), 0.045, 1.0f, 0.72f, 0.16f, swordAlpha * 0.78f);

        // The grip sits 0.42 below bladeBase along the axis. The pommel and guard lengths scale
        // with reveal, not bladeReveal, so they appear slightly ahead of the blade.
        Vec3 grip = bladeBase.m_82546_(bladeAxis.m_82490_(0.42));
        Vec3 pommel = grip.m_82546_(bladeAxis.m_82490_(1.55 * reveal));
        drawDiamondBeam(consumer, matrix, camera, pommel, grip, 0.18, 0.28f, 0.055f, 0.018f, reveal * 0.92f);
        drawDiamondBeam(consumer, matrix, camera, grip.m_82546_(side.m_82490_(1.52 * reveal)),
                grip.m_82549_(side.m_82490_(1.52 * reveal)), 0.17, 0.90f, 0.38f, 0.045f, reveal * pulse);
        drawDiamondBeam(consumer, matrix, camera,
                grip.m_82546_(side.m_82490_(1.24 * reveal)).m_82549_(bladeAxis.m_82490_(0.16)),
                grip.m_82549_(side.m_82490_(1.24 * reveal)).m_82549_(bladeAxis.m_82490_(0.16)),
                0.055, 1.0f, 0.98f, 0.72f, reveal * finePulse);

        // Eight marks along the blade at distances 3.62, 5.44 and so on up to 16.36, scaled by
        // bladeReveal. Each turns on 0.035 of progress after the previous one, and i % 3 cycles
        // the widths through 0.38, 0.49 and 0.60.
        for (int i = 1; i <= 8; i++) {
            double distance = 1.8 + i * 1.82;
            float stepReveal = smooth(Mth.m_14036_((progress - i * 0.035f) / 0.42f, 0.0f, 1.0f));
            Vec3 mark = bladeBase.m_82549_(bladeAxis.m_82490_(distance * bladeReveal));
            double width = 0.38 + (i % 3) * 0.11;
            drawDiamondBeam(consumer, matrix, camera, mark.m_82546_(side.m_82490_(width)),
                    mark.m_82549_(side.m_82490_(width)), 0.035, 1.0f, 0.90f, 0.48f, stepReveal * 0.62f);
            drawDiamondBeam(consumer, matrix, camera, mark.m_82546_(bladeAxis.m_82490_(0.16)),
                    mark.m_82549_(bladeAxis.m_82490_(0.16)), 0.025, 1.0f, 1.0f, 0.86f, stepReveal * finePulse * 0.54f);
        }

        // Twelve streams spaced evenly around the ground. Even ones turn with time at 0.018 and
        // odd ones at -0.013, so the two sets rotate against each other.
        for (int i = 0; i < 12; i++) {
            double angle = i * 6.2831855f / 12.0
                    + visual.seed * 0.0007
                    + now * (i % 2 == 0 ? 0.018 : -0.013);
            Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            // Start points draw inward from about 5.2 to 3.65 as reveal grows, with a small
            // time-based wobble of 0.18. End points land at six heights along the blade chosen by
            // i % 6.
            double startRadius = 5.20 - reveal * 1.55 + Math.sin(now * 0.22 + i * 1.7) * 0.18;
            Vec3 start = ground.m_82549_(radial.m_82490_(startRadius)).m_82520_(0.0, 0.35 + (i % 4) * 0.42, 0.0);
            Vec3 end = bladeBase.m_82549_(bladeAxis.m_82490_(1.20 + (i % 6) * 1.18));
            drawDiamondBeam(consumer, matrix, camera, start, end, 0.035 + (i % 3) * 0.008,
                    0.96f, 0.52f, 0.08f, reveal * (0.28f + (i % 3) * 0.09f) * finePulse);
        }

        drawCrownPressure(consumer, matrix, camera, bladeTip, direction, pressure, finePulse, visual.seed);
    }

    /**
     * Draws a star of eight spikes around the blade tip plus a cross. It lies in the plane spanned
     * by up and side, and is scaled entirely by pressure.
     */
    private static void drawCrownPressure(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Vec3 tip,
                                          Vec3 forward, float pressure, float pulse, long seed) {
        // Pressure is exactly 0 until progress passes 0.22, so the crown costs nothing earlier in
        // the charge.
        if (pressure <= 0.0f) {
            return;
        }
        Vec3 right = side(forward);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 center = tip.m_82520_(0.0, 0.10, 0.0);
        // Spike lengths cycle 1.15, 1.37, 1.59 by i % 3. Alternate spikes are pushed 0.18 forward
        // or back, and odd spikes are brighter.
        for (int i = 0; i < 8; i++) {
            double angle = i * 6.2831855f / 8.0 + seed * 0.0021;
            Vec3 radial = up.m_82490_(Math.cos(angle)).m_82549_(right.m_82490_(Math.sin(angle)));
            Vec3 inner = center.m_82546_(radial.m_82490_(0.28));
            Vec3 outer = center.m_82549_(radial.m_82490_(1.15 + (i % 3) * 0.22)
                    .m_82549_(forward.m_82490_((i & 1) == 0 ? 0.18 : -0.18)));
            drawDiamondBeam(consumer, matrix, camera, inner, outer, 0.045,
                    1.0f, 0.76f, 0.14f, pressure * (0.32f + (i % 2) * 0.12f) * pulse);
        }
        drawDiamondBeam(consumer, matrix, camera, center.m_82546_(right.m_82490_(1.45 * pressure)),
                center.m_82549_(right.m_82490_(1.45 * pressure)), 0.06, 1.0f, 0.96f, 0.64f, pressure * pulse * 0.72f);
        drawDiamondBeam(consumer, matrix, camera, center.m_82546_(up.m_82490_(1.05 * pressure)),
                center.m_82549_(up.m_82490_(1.05 * pressure)), 0.06, 1.0f, 0.96f, 0.64f, pressure * pulse * 0.72f);
    }

    /**
     * Draws a greatsword held at angle -1.43 with two lagging ghost copies, ground rings and a
     * seal, and six streaks converging on the grip.
     */
    private static void renderFollowUpCharge(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 origin,
            Vec3 forward,
            float progress,
            double now,
            long seed
    ) {
        // Reveal's argument reaches 1 at progress 0.36. Alpha also rises by a further 18% over the
        // whole charge and flickers with the time-based pulse.
        float reveal = smooth(Mth.m_14036_(progress / 0.36f, 0.0f, 1.0f));
        float pulse = 0.78f + 0.22f * Mth.m_14031_((float) (now * 0.82));
        float alpha = reveal * (0.82f + progress * 0.18f) * pulse;
        // Echo 2 is drawn first, at -1.43 - 0.055, lagging 0.16 of progress with alpha factor
        // 0.12. Echo 1 follows at -1.43 + 0.055, lagging 0.08 with factor 0.20, and the main sword
        // is drawn last.
        for (int echo = 2; echo >= 1; echo--) {
            float echoReveal = smooth(Mth.m_14036_((progress - echo * 0.08f) / 0.36f, 0.0f, 1.0f));
            drawGreatswordAtAngle(consumer, matrix, camera, origin, forward, -1.43 + (echo == 1 ? 0.055 : -0.055),
                    echoReveal, alpha * (echo == 1 ? 0.20f : 0.12f));
        }
        // -1.43 is the start angle of the sweep in renderSweepingGreatsword, so this pose matches
        // the first frame of the type 3 sweep.
        drawGreatswordAtAngle(consumer, matrix, camera, origin, forward, -1.43, reveal, alpha);

        Vec3 right = side(forward);
        // Same axis formula drawGreatswordAtAngle uses at -1.43, so the streaks line up with the
        // drawn blade.
        Vec3 axis = forward.m_82490_(Math.cos(-1.43)).m_82549_(right.m_82490_(Math.sin(-1.43))).m_82541_();
        Vec3 grip = origin.m_82520_(0.0, 1.45, 0.0);
        Vec3 ground = origin.m_82520_(0.0, 0.06, 0.0);
        drawGroundRing(consumer, matrix, ground, 1.20 + progress * 0.75, 0.055, 0.92f, 0.48f, 0.07f, reveal * 0.66f, 44);
        drawGroundRing(consumer, matrix, ground, 0.65 + progress * 0.35, 0.022, 1.0f, 0.96f, 0.72f, reveal * pulse, 36);
        // Adding 17 to the seed gives the follow-up seal a different spoke pattern from the first
        // charge with the same seed.
        drawRoyalSeal(consumer, matrix, ground, forward, reveal, reveal * pulse * 0.72f, seed + 17L);
        // Each streak starts behind the grip, 2.20 to 6.30 units back, lifted by alternating
        // heights of 0.35 and 0.80 and nudged sideways by a seed term. It ends 1.20 to 9.45 units
        // along the blade.
        for (int i = 0; i < 6; i++) {
            double offset = 2.20 + i * 0.82;
            Vec3 start = grip.m_82546_(axis.m_82490_(offset)).m_82520_(0.0, 0.35 + (i % 2) * 0.45, 0.0)
                    .m_82549_(right.m_82490_(Math.sin(seed * 0.01 + i) * 0.28));
            Vec3 end = grip.m_82549_(axis.m_82490_(1.20 + i * 1.65));
            drawDiamondBeam(consumer, matrix, camera, start, end, 0.035, 1.0f, 0.59f, 0.08f, reveal * (0.38f + i * 0.055f));
        }
    }

    /**
     * A blade falls from high above down to the ground ahead. Once it is past the halfway point, a
     * line scar, an expanding impact ring and side cracks appear.
     */
    private static void renderFirstSlash(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 origin,
            Vec3 forward,
            float progress,
            long seed
    ) {
        // Strike's argument reaches 1 at progress 0.32. Fade's runs from 0 at progress 0.5 to 1 at
        // 1.0.
        float strike = smooth(Mth.m_14036_(progress / 0.32f, 0.0f, 1.0f));
        float fade = 1.0f - smooth(Mth.m_14036_((progress - 0.50f) / 0.50f, 0.0f, 1.0f));
        Vec3 side = side(forward);
        Vec3 base = origin.m_82549_(forward.m_82490_(0.80)).m_82520_(0.0, 0.18, 0.0);
        // At strike 0 the tip is 2.8 ahead and 14.3 up; at strike 1 it is 20 ahead and 0.3 up. At
        // strike 0.5 it is 11.4 ahead and 7.3 up.
        Vec3 raised = origin.m_82549_(forward.m_82490_(2.80 + strike * 17.20))
                .m_82520_(0.0, (1.0 - strike) * 14.0 + 0.30, 0.0);

        // Three ghost blades lag behind by 0.105, 0.07 and 0.035 of progress, with alpha factors
        // 0.075, 0.10 and 0.125. The most delayed ghost is the faintest.
        for (int echo = 3; echo >= 1; echo--) {
            float echoStrike = smooth(Mth.m_14036_((progress - echo * 0.035f) / 0.32f, 0.0f, 1.0f));
            Vec3 echoTip = origin.m_82549_(forward.m_82490_(2.80 + echoStrike * 17.20))
                    .m_82520_(0.0, (1.0 - echoStrike) * 14.0 + 0.30, 0.0);
            drawBladePlane(consumer, matrix, base, echoTip, side, 1.35, 0.84f, 0.30f, 0.035f, fade * (0.15f - echo * 0.025f));
        }
        drawBladePlane(consumer, matrix, base, raised, side, 1.70, 0.38f, 0.07f, 0.015f, fade * 0.48f);
        drawBladePlane(consumer, matrix, base, raised, side, 0.78, 1.0f, 0.56f, 0.08f, fade * 0.92f);
        drawDiamondBeam(consumer, matrix, camera, base, raised, 0.20, 1.0f, 0.98f, 0.80f, fade);

        // Ground effects start only once strike passes 0.48.
        if (strike > 0.48f) {
            // For strike from just above 0.48 up to 1, this argument goes from just above 0 to 1.
            // The impact ring then grows from 0.70 to 5.50 and fades out as it grows.
            float groundReveal = smooth((strike - 0.48f) / 0.52f);
            drawLineScar(consumer, matrix, origin, forward, groundReveal, fade, seed, 0.20);
            Vec3 impact = origin.m_82549_(forward.m_82490_(1.40)).m_82520_(0.0, 0.07, 0.0);
            drawGroundRing(consumer, matrix, impact, 0.70 + groundReveal * 4.80, 0.12, 1.0f, 0.50f, 0.055f, fade * (1.0f - groundReveal) * 0.82f, 56);
            drawBranchingCracks(consumer, matrix, origin, forward, groundReveal, fade, seed);
        }
    }

    /**
     * Draws the second slash: a sweeping greatsword, four nested arcs of radius 13.55 to 14.20, a
     * fan scar and an expanding shock ring.
     */
    private static void renderSecondSlashGlow(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 origin,
            Vec3 forward,
            float progress,
            long seed
    ) {
        // Reveal's argument reaches 1 at progress 0.46. Fade's runs from 0 at 0.60 to 1 at 1.0.
        float reveal = smooth(Mth.m_14036_(progress / 0.46f, 0.0f, 1.0f));
        float fade = 1.0f - smooth(Mth.m_14036_((progress - 0.60f) / 0.40f, 0.0f, 1.0f));
        Vec3 center = origin.m_82520_(0.0, 0.65, 0.0);
        renderSweepingGreatsword(consumer, matrix, camera, origin, forward, progress, fade);
        drawArc(consumer, matrix, center.m_82520_(0.0, 0.10, 0.0), forward, 13.55, reveal, 1.50, 1.12, 0.24f, 0.025f, 0.01f, fade * 0.34f);
        drawArc(consumer, matrix, center, forward, 14.00, reveal, 1.4835, 0.72, 0.40f, 0.07f, 0.02f, fade * 0.52f);
        drawArc(consumer, matrix, center.m_82549_(forward.m_82490_(0.14)), forward, 14.12, reveal, 1.4835, 0.20, 1.0f, 0.58f, 0.08f, fade);
        drawArc(consumer, matrix, center.m_82549_(forward.m_82490_(0.25)), forward, 14.20, reveal, 1.4835, 0.045, 1.0f, 0.98f, 0.82f, fade);
        // Width 0.18 here is more than twice the 0.07 used for lingering fan scars in renderScar,
        // so the scar shrinks once the slash is over.
        drawFanScar(consumer, matrix, origin, forward, reveal, fade, seed, 0.18);
        // The shock argument runs from 0 at progress 0.16 to 1 at 0.42. The ring radius goes from
        // 1.0 to 8.2 while its alpha falls toward 0.
        float shock = smooth(Mth.m_14036_((progress - 0.16f) / 0.26f, 0.0f, 1.0f));
        drawGroundRing(consumer, matrix, origin.m_82520_(0.0, 0.07, 0.0), 1.0 + shock * 7.2, 0.09, 1.0f, 0.62f, 0.10f, fade * (1.0f - shock) * 0.78f, 64);
    }

    /**
     * Sweeps the greatsword from angle -1.43 to 1.43 over the same window as the arcs' reveal.
     * Three fading ghosts follow behind it.
     */
    private static void renderSweepingGreatsword(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 origin,
            Vec3 forward,
            float progress,
            float fade
    ) {
        // The sword reaches full length within the first 10% of progress, well before the sweep
        // finishes.
        float reveal = smooth(Mth.m_14036_(progress / 0.10f, 0.0f, 1.0f));
        float sweep = smooth(Mth.m_14036_(progress / 0.46f, 0.0f, 1.0f));
        // The sword gets an extra fade from progress 0.66 to 1.0 on top of the slash fade, so it
        // vanishes before the arcs do.
        float swordFade = fade * (1.0f - smooth(Mth.m_14036_((progress - 0.66f) / 0.34f, 0.0f, 1.0f)));
        // m_14139_ takes sweep into the range -1.43 to 1.43. At sweep 0.5 the sword points midway,
        // near angle 0, straight ahead.
        double angle = Mth.m_14139_(sweep, -1.43, 1.43);
        drawGreatswordAtAngle(consumer, matrix, camera, origin, forward, angle, reveal, swordFade);
        // Ghosts use sweep minus 0.075, 0.15 and 0.225, with alpha factors 0.155, 0.12 and 0.085,
        // so each trails further behind and is fainter.
        for (int echo = 1; echo <= 3; echo++) {
            float echoProgress = Mth.m_14036_(sweep - echo * 0.075f, 0.0f, 1.0f);
            double echoAngle = Mth.m_14139_(echoProgress, -1.43, 1.43);
            drawGreatswordAtAngle(consumer, matrix, camera, origin, forward, echoAngle, reveal,
                    swordFade * (0.19f - echo * 0.035f));
        }
    }

    /**
     * Draws one greatsword whose axis turns from forward toward right by angle: cos(angle) weights
     * forward and sin(angle) weights right. The grip is fixed 1.45 above origin, and reveal scales
     * the pommel and tip distances.
     */
    private static void drawGreatswordAtAngle(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 origin,
            Vec3 forward,
            double angle,
            float reveal,
            float alpha
    ) {
        // Skipping very faint or unrevealed swords saves the two greatsword ghosts' draws early in
        // a charge.
        if (alpha <= 0.002f || reveal <= 0.0f) {
            return;
        }
        Vec3 right = side(forward);
        Vec3 axis = forward.m_82490_(Math.cos(angle)).m_82549_(right.m_82490_(Math.sin(angle))).m_82541_();
        Vec3 tangent = side(axis);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 grip = origin.m_82520_(0.0, 1.45, 0.0);
        // At full reveal the pommel is 1.65 behind the grip, the blade base 0.82 ahead and the tip
        // 15.60 ahead. bladeBase does not scale with reveal.
        Vec3 pommel = grip.m_82546_(axis.m_82490_(1.65 * reveal));
        Vec3 bladeBase = grip.m_82549_(axis.m_82490_(0.82));
        Vec3 bladeTip = grip.m_82549_(axis.m_82490_(15.60 * reveal));

        // Two planes lie flat with up as their side direction, and the brightest one stands
        // edge-on using tangent, so the blade reads from above and from the side.
        drawBladePlane(consumer, matrix, bladeBase, bladeTip, up, 1.42, 0.34f, 0.035f, 0.01f, alpha * 0.52f);
        drawBladePlane(consumer, matrix, bladeBase, bladeTip, up, 0.78, 1.0f, 0.55f, 0.07f, alpha * 0.94f);
        drawBladePlane(consumer, matrix, bladeBase, bladeTip, tangent, 0.24, 1.0f, 0.96f, 0.72f, alpha);
        drawDiamondBeam(consumer, matrix, camera, bladeBase, bladeTip, 0.12, 1.0f, 1.0f, 0.88f, alpha);
        drawDiamondBeam(consumer, matrix, camera, pommel, bladeBase, 0.16, 0.34f, 0.10f, 0.035f, alpha * 0.92f);
        drawDiamondBeam(consumer, matrix, camera, grip.m_82546_(tangent.m_82490_(1.18)),
                grip.m_82549_(tangent.m_82490_(1.18)), 0.13, 0.96f, 0.62f, 0.13f, alpha);
        drawDiamondBeam(consumer, matrix, camera, grip.m_82546_(tangent.m_82490_(0.72)),
                grip.m_82549_(tangent.m_82490_(0.72)), 0.055, 1.0f, 0.99f, 0.80f, alpha);
    }

    /**
     * Draws a ground seal: a ring at radius 2.82 and twelve spokes starting from the facing angle.
     * Even spokes get two extra ribbons meeting at the spoke's outer end.
     */
    private static void drawRoyalSeal(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 forward,
                                      float reveal, float alpha, long seed) {
        if (reveal <= 0.0f || alpha <= 0.002f) {
            return;
        }
        // atan2 of the third and first components of forward gives its angle in the ground plane,
        // so spoke 0 points along the aim.
        double baseAngle = Math.atan2(forward.f_82481_, forward.f_82479_);
        drawGroundRing(consumer, matrix, center, 2.82, 0.035, 0.98f, 0.52f, 0.07f, alpha * 0.56f, 64);
        for (int i = 0; i < 12; i++) {
            double angle = baseAngle + i * 6.2831855f / 12.0;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            Vec3 tangent = new Vec3(-radial.f_82481_, 0.0, radial.f_82479_);
            // phase stays between 0 and 1 and varies per spoke with the seed, moving the inner end
            // between 2.02 and 2.12 and the outer length between 3.18 and 3.60.
            double phase = 0.5 + 0.5 * Math.sin(seed * 0.011 + i * 1.91);
            double innerRadius = 2.02 + phase * 0.10;
            double outerRadius = (3.18 + phase * 0.42) * reveal;
            Vec3 inner = center.m_82549_(radial.m_82490_(innerRadius));
            // Math.max stops the outer end from crossing inside the inner one. At reveal 0.5 with
            // phase 0 the outer radius would be 1.59, so both ends meet and drawGroundRibbon skips
            // the zero-length spoke.
            Vec3 outer = center.m_82549_(radial.m_82490_(Math.max(innerRadius, outerRadius)));
            drawGroundRibbon(consumer, matrix, inner, outer, 0.035, 1.0f, 0.66f, 0.12f, alpha * (0.45f + (i % 3) * 0.10f));
            if ((i & 1) == 0) {
                Vec3 shoulder = center.m_82549_(radial.m_82490_(2.68));
                Vec3 left = shoulder.m_82549_(tangent.m_82490_(0.28));
                Vec3 right = shoulder.m_82546_(tangent.m_82490_(0.28));
                drawGroundRibbon(consumer, matrix, left, outer, 0.030, 1.0f, 0.86f, 0.42f, alpha * 0.48f);
                drawGroundRibbon(consumer, matrix, right, outer, 0.030, 1.0f, 0.86f, 0.42f, alpha * 0.48f);
            }
        }
    }

    /**
     * Draws five cracks branching sideways from points 3.0, 6.15, 9.3, 12.45 and 15.6 units ahead.
     * Each is a dim wide ribbon under a bright narrow one.
     */
    private static void drawBranchingCracks(VertexConsumer consumer, Matrix4f matrix, Vec3 origin, Vec3 forward,
                                            float reveal, float alpha, long seed) {
        Vec3 right = side(forward);
        for (int i = 0; i < 5; i++) {
            // Crack i starts once reveal exceeds i * 0.088. At reveal 1, crack 4 gets
            // smooth(0.81), about 0.905, so the farthest crack never quite reaches full length.
            float localReveal = smooth(Mth.m_14036_(reveal * 1.25f - i * 0.11f, 0.0f, 1.0f));
            if (localReveal <= 0.0f) {
                continue;
            }
            double distance = 3.0 + i * 3.15;
            // The parity of seed + i picks the side, so successive cracks alternate left and
            // right. Which side comes first depends on the seed.
            double directionSign = ((seed + i) & 1L) == 0L ? -1.0 : 1.0;
            Vec3 root = origin.m_82549_(forward.m_82490_(distance)).m_82520_(0.0, 0.058, 0.0);
            // The branch is mostly sideways, with only 0.22 of forward mixed in before the
            // direction is rescaled by m_82541_.
            Vec3 branchDirection = forward.m_82490_(0.22).m_82549_(right.m_82490_(directionSign)).m_82541_();
            Vec3 tip = root.m_82549_(branchDirection.m_82490_((1.25 + i * 0.24) * localReveal));
            drawGroundRibbon(consumer, matrix, root, tip, 0.11, 0.30f, 0.025f, 0.008f, alpha * 0.42f);
            drawGroundRibbon(consumer, matrix, root, tip, 0.035, 1.0f, 0.55f, 0.07f, alpha * 0.82f);
        }
    }

    /**
     * Draws a lingering scar at full reveal with a slow pulse. It fades out over the last 30% of
     * its duration.
     */
    private static void renderScar(
            VertexConsumer consumer,
            Matrix4f matrix,
            ScarVisual scar,
            float progress,
            double now
    ) {
        // Fade's argument runs from 0 at progress 0.70 to 1 at 1.0.
        float fade = 1.0f - smooth(Mth.m_14036_((progress - 0.70f) / 0.30f, 0.0f, 1.0f));
        float pulse = 0.72f + 0.18f * Mth.m_14031_((float) (now * 0.28 + scar.seed));
        if (scar.fan) {
            drawFanScar(consumer, matrix, scar.origin, scar.direction, 1.0f, fade * pulse, scar.seed, 0.07);
        } else {
            drawLineScar(consumer, matrix, scar.origin, scar.direction, 1.0f, fade * pulse, scar.seed, 0.075);
        }
    }

    /**
     * Draws a jagged 20-unit line as 16 segments of 1.25 units each, cut short by reveal. Each
     * segment is a dim halo ribbon 2.8 times wider under a bright core.
     */
    private static void drawLineScar(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 origin,
            Vec3 forward,
            float reveal,
            float alpha,
            long seed,
            double width
    ) {
        Vec3 side = side(forward);
        Vec3 last = origin.m_82520_(0.0, 0.055, 0.0);
        int segments = 16;
        // At least one segment is always drawn. At reveal 0.5, 8 segments cover the first 10
        // units.
        int visible = Math.max(1, Mth.m_14167_(segments * reveal));
        for (int i = 1; i <= visible; i++) {
            double distance = 20.0 * i / segments;
            // The sideways jag stays within ±0.22 and depends only on the seed and the segment
            // index, so a scar keeps the same shape from frame to frame.
            double jag = Math.sin(seed * 0.017 + i * 2.41) * 0.22;
            Vec3 next = origin.m_82549_(forward.m_82490_(distance)).m_82549_(side.m_82490_(jag)).m_82520_(0.0, 0.055, 0.0);
            drawGroundRibbon(consumer, matrix, last, next, width * 2.8, 0.28f, 0.035f, 0.010f, alpha * 0.35f);
            drawGroundRibbon(consumer, matrix, last, next, width, 1.0f, 0.58f, 0.08f, alpha);
            last = next;
        }
    }

    /**
     * Draws the outline of a fan of radius 14 spanning ±1.4835, plus seven spokes from the center.
     * The outline grows by reveal while the spokes lengthen with it.
     */
    private static void drawFanScar(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 origin,
            Vec3 forward,
            float reveal,
            float alpha,
            long seed,
            double width
    ) {
        Vec3 center = origin.m_82520_(0.0, 0.06, 0.0);
        Vec3 right = side(forward);
        int segments = 48;
        int visible = Math.max(1, Mth.m_14167_(segments * reveal));
        // The outline begins at the -1.4835 edge, so a partial reveal grows from that side.
        Vec3 previous = fanPoint(center, forward, right, -1.4835, 14.0);
        for (int i = 1; i <= visible; i++) {
            double angle = Mth.m_14139_((double) i / segments, -1.4835, 1.4835);
            Vec3 next = fanPoint(center, forward, right, angle, 14.0);
            drawGroundRibbon(consumer, matrix, previous, next, width * 2.5, 0.30f, 0.035f, 0.010f, alpha * 0.32f);
            drawGroundRibbon(consumer, matrix, previous, next, width, 1.0f, 0.62f, 0.10f, alpha);
            previous = next;
        }
        // Spoke angles spread evenly over ±1.35, each shifted by up to 0.055 from the seed.
        // Lengths cycle 8.8, 10.5 and 12.2 by i % 3, scaled by reveal.
        for (int i = 0; i < 7; i++) {
            double angle = Mth.m_14139_(i / 6.0, -1.35, 1.35) + Math.sin(seed * 0.013 + i * 2.7) * 0.055;
            Vec3 end = fanPoint(center, forward, right, angle, (8.8 + (i % 3) * 1.7) * reveal);
            drawGroundRibbon(consumer, matrix, center, end, width * 0.55, 0.95f, 0.42f, 0.04f, alpha * 0.58f);
        }
    }

    /**
     * Draws a band arc of 56 segments between radius - halfWidth and radius + halfWidth, spanning
     * ±halfAngle. Progress chooses how many segments appear, starting from the -halfAngle side.
     */
    private static void drawArc(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 center,
            Vec3 forward,
            double radius,
            float progress,
            double halfAngle,
            double halfWidth,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        if (alpha <= 0.002f || progress <= 0.0f) {
            return;
        }
        Vec3 right = side(forward);
        int segments = 56;
        // At least one segment is drawn once progress is above 0. At progress 0.5, 28 of the 56
        // segments are drawn.
        int visible = Math.max(1, Mth.m_14167_(segments * progress));
        for (int i = 0; i < visible; i++) {
            double a = Mth.m_14139_((double) i / segments, -halfAngle, halfAngle);
            double b = Mth.m_14139_((double) (i + 1) / segments, -halfAngle, halfAngle);
            Vec3 ao = slashPoint(center, forward, right, a, radius + halfWidth);
            Vec3 bo = slashPoint(center, forward, right, b, radius + halfWidth);
            Vec3 bi = slashPoint(center, forward, right, b, radius - halfWidth);
            Vec3 ai = slashPoint(center, forward, right, a, radius - halfWidth);
            quad(consumer, matrix, ao, bo, bi, ai, red, green, blue, alpha);
        }
    }

    /**
     * Same arc layout as drawArc, but it computes its own reveal and fade windows from progress
     * and maps the texture along the arc.
     */
    private static void renderTexturedArc(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 center,
            Vec3 forward,
            double radius,
            float progress,
            double halfAngle,
            double halfWidth,
            float maxAlpha,
            float revealEnd,
            float fadeStart
    ) {
        float reveal = smooth(Mth.m_14036_(progress / revealEnd, 0.0f, 1.0f));
        // The divisor is kept at 0.01 or more, so a fadeStart of 1 does not divide by zero. With
        // fadeStart 0.30 the fade runs over the last 0.70 of progress.
        float fade = 1.0f - smooth(Mth.m_14036_((progress - fadeStart)
                / Math.max(0.01f, 1.0f - fadeStart), 0.0f, 1.0f));
        float alpha = fade * maxAlpha;
        if (alpha <= 0.002f) {
            return;
        }
        Vec3 right = side(forward);
        int segments = 56;
        int visible = Math.max(1, Mth.m_14167_(segments * reveal));
        for (int i = 0; i < visible; i++) {
            double a = Mth.m_14139_((double) i / segments, -halfAngle, halfAngle);
            double b = Mth.m_14139_((double) (i + 1) / segments, -halfAngle, halfAngle);
            // u follows the segment's share of the full arc, not of the revealed part, so the
            // texture stays fixed in place while the arc grows.
            float u0 = (float) i / segments;
            float u1 = (float) (i + 1) / segments;
            Vec3 ao = slashPoint(center, forward, right, a, radius + halfWidth);
            Vec3 bo = slashPoint(center, forward, right, b, radius + halfWidth);
            Vec3 bi = slashPoint(center, forward, right, b, radius - halfWidth);
            Vec3 ai = slashPoint(center, forward, right, a, radius - halfWidth);
            texturedQuad(consumer, matrix, ao, bo, bi, ai, u0, u1, alpha);
        }
    }

    /**
     * Besides placing the point on the arc, it lifts it by cos(angle) * radius * 0.055. The middle
     * of the arc sits highest: at radius 14.20 and angle 0 the lift is about 0.78.
     */
    private static Vec3 slashPoint(Vec3 center, Vec3 forward, Vec3 right, double angle, double radius) {
        return center
                .m_82549_(right.m_82490_(Math.sin(angle) * radius))
                .m_82549_(forward.m_82490_(Math.cos(angle) * radius))
                .m_82520_(0.0, Math.cos(angle) * radius * 0.055, 0.0);
    }

    /**
     * Like slashPoint but with no lift, so fan outlines and spokes stay at the center's height.
     */
    private static Vec3 fanPoint(Vec3 center, Vec3 forward, Vec3 right, double angle, double radius) {
        return center.m_82549_(forward.m_82490_(Math.cos(angle) * radius)).m_82549_(right.m_82490_(Math.sin(angle) * radius));
    }

    /**
     * Draws a five-point blade shape from two quads: a narrow base (0.42 of width each side), full
     * width at a shoulder, and a point at the tip.
     */
    private static void drawBladePlane(VertexConsumer consumer, Matrix4f matrix, Vec3 base, Vec3 tip,
                                       Vec3 side, double width, float red, float green, float blue, float alpha) {
        Vec3 axis = tip.m_82546_(base);
        // Zero-length blades, for example at bladeReveal 0, and near-invisible ones are skipped.
        if (axis.m_82556_() < 0.00001 || alpha <= 0.002f) {
            return;
        }
        Vec3 edge = side.m_82541_().m_82490_(width);
        // The shoulder sits back from the tip by 20% of the blade length, capped at 2.4. A 10-unit
        // blade gets 2.0 and an 18.5-unit blade gets 2.4.
        Vec3 shoulder = tip.m_82546_(axis.m_82541_().m_82490_(Math.min(2.4, axis.m_82553_() * 0.20)));
        Vec3 a = base.m_82549_(edge.m_82490_(0.42));
        Vec3 b = shoulder.m_82549_(edge);
        Vec3 c = tip;
        Vec3 d = shoulder.m_82546_(edge);
        Vec3 e = base.m_82546_(edge.m_82490_(0.42));
        quad(consumer, matrix, a, b, c, e, red, green, blue, alpha);
        quad(consumer, matrix, a, c, d, e, red, green, blue, alpha);
    }

    /**
     * Draws a full ring of the given segment count between radius - halfWidth and radius +
     * halfWidth. Every point shares the center's height.
     */
    private static void drawGroundRing(VertexConsumer consumer, Matrix4f matrix, Vec3 center, double radius,
                                       double halfWidth, float red, float green, float blue, float alpha, int segments) {
        for (int i = 0; i < segments; i++) {
            double a = i * 6.2831855f / segments;
            double b = (i + 1) * 6.2831855f / segments;
            Vec3 ao = center.m_82520_(Math.cos(a) * (radius + halfWidth), 0.0, Math.sin(a) * (radius + halfWidth));
            Vec3 bo = center.m_82520_(Math.cos(b) * (radius + halfWidth), 0.0, Math.sin(b) * (radius + halfWidth));
            Vec3 bi = center.m_82520_(Math.cos(b) * (radius - halfWidth), 0.0, Math.sin(b) * (radius - halfWidth));
            Vec3 ai = center.m_82520_(Math.cos(a) * (radius - halfWidth), 0.0, Math.sin(a) * (radius - halfWidth));
            quad(consumer, matrix, ao, bo, bi, ai, red, green, blue, alpha);
        }
    }

    private static void drawGroundRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end,
                                         double halfWidth, float red, float green, float blue, float alpha) {
        // The height difference is removed before the width direction is found, so the ribbon's
        // width lies along the ground while each end keeps its own height.
        Vec3 delta = end.m_82546_(start).m_82542_(1.0, 0.0, 1.0);
        if (delta.m_82556_() < 0.000001 || alpha <= 0.002f) {
            return;
        }
        // The width direction is built by swapping the first and third components and negating
        // one, so it sits across the ribbon in the ground plane.
        Vec3 edge = new Vec3(-delta.f_82481_, 0.0, delta.f_82479_).m_82541_().m_82490_(halfWidth);
        quad(consumer, matrix, start.m_82549_(edge), end.m_82549_(edge), end.m_82546_(edge), start.m_82546_(edge),
                red, green, blue, alpha);
    }

    /**
     * Draws a thin quad from start to end whose width direction depends on the camera value. The
     * far end is offset along a second perpendicular, giving a twisted strip.
     */
    private static void drawDiamondBeam(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Vec3 start,
                                        Vec3 end, double width, float red, float green, float blue, float alpha) {
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 0.000001 || alpha <= 0.002f) {
            return;
        }
        // If m_82537_ of the axis with the offset to the camera is near zero, it tries again with
        // (0, 1, 0), and as a last resort uses (1, 0, 0) so edge is never left at zero.
        Vec3 edge = axis.m_82537_(camera.m_82546_(start));
        if (edge.m_82556_() < 0.000001) {
            edge = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
        }
        if (edge.m_82556_() < 0.000001) {
            edge = new Vec3(1.0, 0.0, 0.0);
        }
        edge = edge.m_82541_().m_82490_(width);
        Vec3 up = axis.m_82541_().m_82537_(edge).m_82541_().m_82490_(width);
        quad(consumer, matrix, start.m_82549_(edge), end.m_82549_(up), end.m_82546_(edge), start.m_82546_(up),
                red, green, blue, alpha);
    }

    /**
     * Emits the four corners, then the same corners again in reverse order, so the quad is sent
     * with both windings. Corners a and d get 58% of the alpha, giving a soft edge.
     */
    private static void quad(VertexConsumer consumer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float red, float green, float blue, float alpha) {
        vertex(consumer, matrix, a, red, green, blue, alpha * 0.58f);
        vertex(consumer, matrix, b, red, green, blue, alpha);
        vertex(consumer, matrix, c, red, green, blue, alpha);
        vertex(consumer, matrix, d, red, green, blue, alpha * 0.58f);
        vertex(consumer, matrix, d, red, green, blue, alpha * 0.58f);
        vertex(consumer, matrix, c, red, green, blue, alpha);
        vertex(consumer, matrix, b, red, green, blue, alpha);
        vertex(consumer, matrix, a, red, green, blue, alpha * 0.58f);
    }

    /**
     * v is 0 on the outer corners and 1 on the inner ones. The outer-edge corners get 72% of the
     * alpha.
     */
    private static void texturedQuad(VertexConsumer consumer, Matrix4f matrix, Vec3 ao, Vec3 bo,
                                     Vec3 bi, Vec3 ai, float u0, float u1, float alpha) {
        texturedVertex(consumer, matrix, ao, u0, 0.0f, alpha * 0.72f);
        texturedVertex(consumer, matrix, bo, u1, 0.0f, alpha);
        texturedVertex(consumer, matrix, bi, u1, 1.0f, alpha);
        texturedVertex(consumer, matrix, ai, u0, 1.0f, alpha * 0.72f);
        texturedVertex(consumer, matrix, ai, u0, 1.0f, alpha * 0.72f);
        texturedVertex(consumer, matrix, bi, u1, 1.0f, alpha);
        texturedVertex(consumer, matrix, bo, u1, 0.0f, alpha);
        texturedVertex(consumer, matrix, ao, u0, 0.0f, alpha * 0.72f);
    }

    /**
     * Alpha is bounded to 0..1 by m_14036_ because callers stack factors such as reveal, pulse and
     * fade without bounding them first.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point,
                               float red, float green, float blue, float alpha) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, Mth.m_14036_(alpha, 0.0f, 1.0f))
                .m_5752_();
    }

    /**
     * The color is fixed at white, so alpha is the only per-vertex tint applied to the texture.
     */
    private static void texturedVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point,
                                       float u, float v, float alpha) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(1.0f, 1.0f, 1.0f, Mth.m_14036_(alpha, 0.0f, 1.0f))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_5601_(0.0f, 1.0f, 0.0f)
                .m_5752_();
    }

    /**
     * Only the swing, type 0, follows its actor, lifted 0.72. Slashes stay where the packet placed
     * them.
     */
    private static Vec3 liveTransientOrigin(ClientLevel level, TransientVisual visual, float partialTick) {
        if (visual.type == 0) {
            return liveOrigin(level, visual.actorId, visual.origin, partialTick, 0.72);
        }
        return visual.origin;
    }

    /**
     * Falls back to the packet position when m_6815_ finds no entity with that id.
     */
    private static Vec3 liveOrigin(ClientLevel level, int actorId, Vec3 fallback, float partialTick, double yOffset) {
        Entity actor = level.m_6815_(actorId);
        return actor == null ? fallback : actor.m_20318_(partialTick).m_82520_(0.0, yOffset, 0.0);
    }

    /**
     * Uses the entity's m_20154_ with its middle component zeroed. If that is almost zero, or no
     * entity is found, the packet direction is used instead.
     */
    private static Vec3 liveDirection(ClientLevel level, int actorId, Vec3 fallback) {
        Entity actor = level.m_6815_(actorId);
        if (actor == null) {
            return fallback;
        }
        Vec3 look = actor.m_20154_().m_82542_(1.0, 0.0, 1.0);
        return look.m_82556_() < 0.00001 ? fallback : look.m_82541_();
    }

    /**
     * True when f_91074_ is non-null and its m_19879_ is a key in ACTIVE_SKILLS. That holds from a
     * type 1 or 6 packet until the stored time passes or a type 5 or 7 packet arrives.
     */
    public static boolean isLocalUltimateActive() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null && ACTIVE_SKILLS.containsKey(minecraft.f_91074_.m_19879_());
    }

    /**
     * A direction with almost no length in the ground plane falls back to (0, 0, 1), so later
     * geometry always has a usable forward vector.
     */
    private static Vec3 direction(VictoryVisualPacket packet) {
        Vec3 direction = new Vec3(packet.directionX(), 0.0, packet.directionZ());
        return direction.m_82556_() < 0.00001 ? new Vec3(0.0, 0.0, 1.0) : direction.m_82541_();
    }

    /**
     * Turns a flat forward vector a quarter turn within the ground plane by swapping and negating
     * its first and third components.
     */
    private static Vec3 side(Vec3 forward) {
        return new Vec3(-forward.f_82481_, 0.0, forward.f_82479_).m_82541_();
    }

    /**
     * The smoothstep curve 3v² - 2v³: 0 maps to 0, 0.25 to 0.15625, 0.5 to 0.5 and 1 to 1. It does
     * no bounding, so callers bound its input first.
     */
    private static float smooth(float value) {
        return value * value * (3.0f - 2.0f * value);
    }

    /**
     * With 33 entries, subList(0, 1).clear() drops the single oldest one, keeping the newest 32.
     */
    private static void addTransient(TransientVisual visual) {
        TRANSIENTS.add(visual);
        if (TRANSIENTS.size() > MAX_TRANSIENTS) {
            TRANSIENTS.subList(0, TRANSIENTS.size() - MAX_TRANSIENTS).clear();
        }
    }

    /**
     * Removes whichever key the HashMap iterator yields first. That follows hash order, not
     * arrival order.
     */
    private static void trimScars() {
        while (SCARS.size() > MAX_SCARS) {
            SCARS.remove(SCARS.keySet().iterator().next());
        }
    }

    /**
     * Reference comparison: any new level instance, even a reload of the same world, discards all
     * stored visuals.
     */
    private static void ensureLevel(ClientLevel level) {
        if (lastLevel == level) {
            return;
        }
        clear();
        lastLevel = level;
    }

    /**
     * Setting lastLevel to null means the next ensureLevel call with any level clears again and
     * then records that level.
     */
    private static void clear() {
        CHARGES.clear();
        ACTIVE_SKILLS.clear();
        TRANSIENTS.clear();
        SCARS.clear();
        lastLevel = null;
    }

    /**
     * Charge state for one actor. followUp chooses between the first and the follow-up charge
     * drawing.
     */
    private record ChargeVisual(int actorId, Vec3 origin, Vec3 direction, double startTick, double duration,
                                long seed, boolean followUp) {
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startTick) / duration), 0.0f, 1.0f);
        }

        /**
         * The 2-unit grace after progress reaches 1 keeps the fully charged pose on screen until a
         * slash packet replaces it.
         */
        private boolean finished(double now) {
            return now - startTick > duration + 2.0;
        }
    }

    /**
     * One short effect. The type byte is the packet's effect type and decides both the drawing and
     * whether the effect follows its actor.
     */
    private record TransientVisual(byte type, int actorId, Vec3 origin, Vec3 direction, double startTick,
                                   double duration, long seed) {
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startTick) / duration), 0.0f, 1.0f);
        }

        private boolean finished(double now) {
            return now - startTick > duration;
        }
    }

    /**
     * A ground scar; fan chooses the fan shape over the line shape. Progress only drives the fade
     * near the end of its duration.
     */
    private record ScarVisual(Vec3 origin, Vec3 direction, boolean fan, double startTick,
                              double duration, long seed) {
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startTick) / duration), 0.0f, 1.0f);
        }

        private boolean finished(double now) {
            return now - startTick > duration;
        }
    }
}
