/*
 * Draws an animated glowing aura around each rendered player whose
 * StarlightArmorHandler.countEquippedSetPieces count is at least four, and briefly enlarges and
 * brightens it after a dodge flash. triggerDodgeFlash stores a 15-tick timer per entity id in a
 * shared map. onClientTick counts those timers down once per client tick, and onRenderPlayer reads
 * the current value to scale radii, colors and alpha. All geometry goes through one VertexConsumer
 * in QUADS mode. So every draw helper emits vertices in groups of four, and each pairs its own
 * m_85836_ and m_85849_ calls so the transforms of one layer do not leak into the next.
 */
package com.example.mymod.armor;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class StarlightAuraRenderer {

    /**
     * Remaining flash ticks keyed by entity id. An entry exists only while its count is at least
     * one, so a missing id reads as zero in onRenderPlayer.
     */
    private static final Map<Integer, Integer> dodgeFlashTimers = new HashMap<>();

    /**
     * Overwrites any running timer, so a second dodge mid-flash restarts it at full strength
     * instead of stacking.
     */
    public static void triggerDodgeFlash(int entityId) {
        dodgeFlashTimers.put(entityId, 15);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Counting only in the END phase gives one decrement per client tick. A timer set to 15 is
        // seen by the renderer as 15 down to 1 and removed on the fifteenth tick.
        if (event.phase == TickEvent.Phase.END) {
            // Count every flash timer down and drop the ones that ran out
            java.util.Iterator<Map.Entry<Integer, Integer>> iterator = dodgeFlashTimers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Integer> entry = iterator.next();
                int newTimer = entry.getValue() - 1;
                if (newTimer <= 0) {
                    // Removing through the iterator is the only way to delete entries while
                    // walking entrySet without a ConcurrentModificationException.
                    iterator.remove();
                } else {
                    entry.setValue(newTimer);
                }
            }
        }
    }

    /**
     * Subclasses RenderType so the CompositeState builder chain and m_173215_ can be called
     * without qualification.
     */
    private static class StarlightRenderType extends RenderType {
        public StarlightRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        public static RenderType createAura() {
            RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderStateShard.f_173104_)
                    .m_110685_(RenderStateShard.f_110139_) 
                    .m_110661_(RenderStateShard.f_110110_) 
                    .m_110687_(RenderStateShard.f_110115_) 
                    .m_110691_(false);

            // QUADS mode is why every helper below emits exactly four vertices per primitive.
            // Triangles and fans repeat a vertex to fill the fourth slot.
            return m_173215_("starlight_aura", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, true, state);
        }
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();

        // Both early returns happen before the first m_85836_ call, so they leave the pose stack
        // untouched.
        if (!player.m_6084_()) return;

        int setCount = StarlightArmorHandler.countEquippedSetPieces(player);
        if (setCount < 4) return;

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource buffer = event.getMultiBufferSource();
        float partialTick = event.getPartialTick();
        // Adding the partial tick to the tick count gives a continuous time value, so the spin
        // angles below advance smoothly between ticks.
        double time = player.m_9236_().m_46467_() + partialTick;

        int myId = player.m_19879_();
        int currentFlashTicks = dodgeFlashTimers.getOrDefault(myId, 0);

        // Maps the timer onto 0 to 1. For example, 15 ticks gives 1.0, 8 gives about 0.533 and 0
        // gives 0.
        float flashProgress = (currentFlashTicks > 0) ? currentFlashTicks / 15.0F : 0.0F;
        // Ease-out curve 1 - (1 - p)². With p = 0.533, snappyEase is 1 - 0.467², about 0.78. The
        // effect stays strong for most of the flash and drops quickly near the end.
        float snappyEase = 1.0F - (1.0F - flashProgress) * (1.0F - flashProgress);

        // Radius grows from 1.3 at rest to 3.3 at the start of a flash.
        float baseRadius = 1.3F + (snappyEase * 2.0F);
        // Each of r, g and baseAlpha is passed snappyEase with its own pair of bounds through
        // m_14179_. Blue stays fixed at 1.
        float r = Mth.m_14179_(snappyEase, 0.4F, 1.0F);
        float g = Mth.m_14179_(snappyEase, 0.8F, 1.0F);
        float b = 1.0F;
        float baseAlpha = Mth.m_14179_(snappyEase, 0.5F, 1.0F);

        VertexConsumer builder = buffer.m_6299_(StarlightRenderType.createAura());
        // This outer m_85836_ is matched by the final m_85849_ at the end of the method. Every
        // inner layer opens and closes its own pair inside it.
        poseStack.m_85836_();

        // All later layers are centered at 0.6 times m_20206_() along the second coordinate.
        poseStack.m_252880_(0.0F, player.m_20206_() * 0.6F, 0.0F);

        poseStack.m_85836_();


        poseStack.m_252781_(Axis.f_252529_.m_252977_(15.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_((float) (time * 0.5)));
        // The disk uses 2.2 times the base radius with low alpha, so it sits behind the other
        // layers as a faint wash.
        drawAccretionDisk(poseStack, builder, baseRadius * 2.2F, r, g, b, baseAlpha * 0.15F);
        poseStack.m_85849_();

        poseStack.m_85836_();

        poseStack.m_252781_(Axis.f_252436_.m_252977_((float) (time * -3.0)));
        poseStack.m_252781_(Axis.f_252529_.m_252977_((float) (time * 2.0)));
        // The core octahedron spins on two axes at rates of -3 and 2 per unit of time. That
        // tumbles it independently of the rings.
        drawSolidOctahedron(poseStack, builder, 0.25F, r * 0.5F, g * 0.5F, b, baseAlpha * 0.9F);
        poseStack.m_85849_();

        // During a flash, up to 60 extra units are added to the phase. This jumps the three ring
        // layers forward by 60 × 2, 60 × -1.5 and 60 × 1 in their rotation calls, then they settle
        // back as snappyEase falls.
        double overloadSpeed = time + (snappyEase * 60.0);

        poseStack.m_85836_();

        poseStack.m_252781_(Axis.f_252403_.m_252977_(25.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_((float) (overloadSpeed * 2.0)));
        // The two stars after the ring share this layer's rotation, so they ride the ring at 0 and
        // 180 and add their own spin on top.
        drawGlowingRing(poseStack, builder, baseRadius, 0.015F, r, g, b, baseAlpha);

        drawOrbitingStarWithTether(poseStack, builder, baseRadius, 0.0F, r, g, b, baseAlpha, time, 10.0F);
        drawOrbitingStarWithTether(poseStack, builder, baseRadius, 180.0F, r, g, b, baseAlpha, time, 10.0F);
        poseStack.m_85849_();

        poseStack.m_85836_();

        poseStack.m_252781_(Axis.f_252529_.m_252977_(60.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_((float) (overloadSpeed * -1.5)));
        drawGlowingRing(poseStack, builder, baseRadius * 1.2F, 0.015F, r, g, b, baseAlpha * 0.8F);
        // The negative spinSpeed makes this star tumble in the opposite sense to the other layers'
        // stars.
        drawOrbitingStarWithTether(poseStack, builder, baseRadius * 1.2F, 90.0F, r, g, b, baseAlpha, time, -8.0F);
        poseStack.m_85849_();

        poseStack.m_85836_();

        poseStack.m_252781_(Axis.f_252436_.m_252977_((float) (overloadSpeed * 1.0)));
        drawGlowingRing(poseStack, builder, baseRadius * 0.85F, 0.015F, r, g, b, baseAlpha * 0.9F);

        // Three stars spaced 120 apart, at 0.7 of the layer alpha.
        drawOrbitingStarWithTether(poseStack, builder, baseRadius * 0.85F, 0.0F, r, g, b, baseAlpha * 0.7F, time, 5.0F);
        drawOrbitingStarWithTether(poseStack, builder, baseRadius * 0.85F, 120.0F, r, g, b, baseAlpha * 0.7F, time, 5.0F);
        drawOrbitingStarWithTether(poseStack, builder, baseRadius * 0.85F, 240.0F, r, g, b, baseAlpha * 0.7F, time, 5.0F);
        poseStack.m_85849_();

        poseStack.m_85836_();

        poseStack.m_252781_(Axis.f_252436_.m_252977_((float) (time * 0.3)));
        // The dashed ring passes its own color constants instead of r, g and b, so its color does
        // not change during a flash. Only its alpha, via baseAlpha, does.
        drawDashedRing(poseStack, builder, baseRadius * 1.6F, 0.01F, 0.6F, 0.8F, 1.0F, baseAlpha * 0.4F, 36);
        poseStack.m_85849_();

        // The smallest nonzero flashProgress is 1/15 ≈ 0.067, so this branch runs for every tick a
        // timer is active.
        if (flashProgress > 0.01F) {
            // Grows as the flash decays. At progress 1 the radius is 1.0, and near 0 it approaches
            // 4.0. Alpha and thickness shrink over the same span, so the wave fades as it expands.
            float expandingRadius = 1.0F + ((1.0F - flashProgress) * 3.0F);

            float waveAlpha = flashProgress * 0.8F;

            float dashR = 0.1F, dashG = 0.9F, dashB = 1.0F; 

            float waveThickness = 0.05F * flashProgress;

            poseStack.m_85836_();
            // The same ring is drawn unrotated and then with two 90 rotations about different
            // axes, giving three crossed rings.
            drawGlowingRing(poseStack, builder, expandingRadius, waveThickness, dashR, dashG, dashB, waveAlpha);
            poseStack.m_85849_();

            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            drawGlowingRing(poseStack, builder, expandingRadius, waveThickness, dashR, dashG, dashB, waveAlpha);
            poseStack.m_85849_();

            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F));
            drawGlowingRing(poseStack, builder, expandingRadius, waveThickness, dashR, dashG, dashB, waveAlpha);
            poseStack.m_85849_();

            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252436_.m_252977_((float) (time * -15.0)));
            drawSolidOctahedron(poseStack, builder, expandingRadius * 0.6F, dashR, dashG, dashB, waveAlpha * 0.6F);
            poseStack.m_85849_();

            int sparkCount = 16;
            for (int i = 0; i < sparkCount; i++) {

                poseStack.m_85836_();

                // Spreads the 16 sparks 22.5 apart and turns the whole burst by time × 10.
                poseStack.m_252781_(Axis.f_252436_.m_252977_(i * (360.0F / sparkCount) + (float) time * 10.0F));
                
                // sin(i × 13) depends only on i, so each spark keeps a fixed tilt between -60 and
                // 60 for the whole flash.
                poseStack.m_252781_(Axis.f_252529_.m_252977_((float)Math.sin(i * 13.0) * 60.0F));

                float sparkLength = expandingRadius * 1.8F;
                drawTether(poseStack, builder, sparkLength, dashR, dashG, dashB, waveAlpha * 0.8F);
                
                poseStack.m_85849_();
            }
        }

        poseStack.m_85849_();
    }

    /**
     * Draws the tether before translating, so it starts at the layer's center and ends at the
     * star. The star then spins about its own position.
     */
    private static void drawOrbitingStarWithTether(PoseStack poseStack, VertexConsumer builder, float orbitRadius, float orbitAngleDeg, float r, float g, float b, float a, double time, float spinSpeed) {
        poseStack.m_85836_();

        poseStack.m_252781_(Axis.f_252436_.m_252977_(orbitAngleDeg));

        drawTether(poseStack, builder, orbitRadius, r, g, b, a * 0.3F);

        poseStack.m_252880_(orbitRadius, 0.0F, 0.0F);

        poseStack.m_252781_(Axis.f_252436_.m_252977_((float) (time * spinSpeed)));
        poseStack.m_252781_(Axis.f_252529_.m_252977_((float) (time * spinSpeed * 0.7F)));

        // pulse ranges from 0.8 to 1.2. Adding orbitAngleDeg to the sine argument offsets the
        // phase per star, so stars at different angles do not pulse in step.
        float pulse = 1.0F + ((float) Math.sin(time * 0.2 + orbitAngleDeg) * 0.2F);
        float starSize = 0.08F * pulse;

        drawSolidOctahedron(poseStack, builder, starSize, r, g, b, a);
        // The second octahedron, 2.5 times larger at 0.15 alpha, acts as a soft halo around the
        // solid core.
        drawSolidOctahedron(poseStack, builder, starSize * 2.5F, r, g, b, a * 0.15F);

        poseStack.m_85849_();
    }

    /**
     * Emits two crossed quads from the origin along the first coordinate to length, one widened by
     * ±t on the second coordinate and one on the third. Alpha is 0 at the origin and a at the far
     * end, so the line fades in toward its tip.
     */
    private static void drawTether(PoseStack poseStack, VertexConsumer builder, float length, float r, float g, float b, float a) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float t = 0.008F;
        builder.m_252986_(matrix, 0, -t, 0).m_85950_(r, g, b, 0.0F).m_5752_();
        builder.m_252986_(matrix, length, -t, 0).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(matrix, length, t, 0).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(matrix, 0, t, 0).m_85950_(r, g, b, 0.0F).m_5752_();
        builder.m_252986_(matrix, 0, 0, -t).m_85950_(r, g, b, 0.0F).m_5752_();
        builder.m_252986_(matrix, length, 0, -t).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(matrix, length, 0, t).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(matrix, 0, 0, t).m_85950_(r, g, b, 0.0F).m_5752_();
    }

    private static void drawAccretionDisk(PoseStack poseStack, VertexConsumer builder, float radius, float r, float g, float b, float maxAlpha) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        int segments = 36;
        // 36 wedges. Each quad is center, rim point, next rim point, center again; the repeated
        // center fills the fourth QUADS slot. Alpha runs from maxAlpha at the center to 0 at the
        // rim.
        for(int i = 0; i < segments; i++) {
            float angle1 = (float) (i * Math.PI * 2.0 / segments);
            float angle2 = (float) ((i + 1) * Math.PI * 2.0 / segments);
            float x1 = Mth.m_14089_(angle1) * radius;
            float z1 = Mth.m_14031_(angle1) * radius;
            float x2 = Mth.m_14089_(angle2) * radius;
            float z2 = Mth.m_14031_(angle2) * radius;
            builder.m_252986_(matrix, 0, 0, 0).m_85950_(r, g, b, maxAlpha).m_5752_();
            builder.m_252986_(matrix, x1, 0, z1).m_85950_(r, g, b, 0.0F).m_5752_();
            builder.m_252986_(matrix, x2, 0, z2).m_85950_(r, g, b, 0.0F).m_5752_();
            builder.m_252986_(matrix, 0, 0, 0).m_85950_(r, g, b, maxAlpha).m_5752_();
        }
    }

    private static void drawGlowingRing(PoseStack poseStack, VertexConsumer builder, float radius, float thickness, float r, float g, float b, float a) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        int segments = 48;
        // 48 steps of 2π/48. Each step is drawn twice: once at the given thickness and once three
        // times wider at 0.15 alpha, which forms the glow around the core line.
        for(int i = 0; i < segments; i++) {
            float angle1 = (float) (i * Math.PI * 2.0 / segments);
            float angle2 = (float) ((i + 1) * Math.PI * 2.0 / segments);
            float x1 = Mth.m_14089_(angle1) * radius;
            float z1 = Mth.m_14031_(angle1) * radius;
            float x2 = Mth.m_14089_(angle2) * radius;
            float z2 = Mth.m_14031_(angle2) * radius;

            drawSegment(builder, matrix, x1, z1, x2, z2, thickness, r, g, b, a);
            drawSegment(builder, matrix, x1, z1, x2, z2, thickness * 3.0F, r, g, b, a * 0.15F);
        }
    }

    private static void drawDashedRing(PoseStack poseStack, VertexConsumer builder, float radius, float thickness, float r, float g, float b, float a, int dashCount) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // With dashCount 36 there are 72 slots of 2π/72 each. Stepping i by 2 draws only the even
        // slots, giving 36 dashes separated by equal gaps.
        int segments = dashCount * 2; // Metade vazio, metade cheio

        for (int i = 0; i < segments; i += 2) {
            float angle1 = (float) (i * Math.PI * 2.0 / segments);
            float angle2 = (float) ((i + 1) * Math.PI * 2.0 / segments);
            float x1 = Mth.m_14089_(angle1) * radius;
            float z1 = Mth.m_14031_(angle1) * radius;
            float x2 = Mth.m_14089_(angle2) * radius;
            float z2 = Mth.m_14031_(angle2) * radius;
            drawSegment(builder, matrix, x1, z1, x2, z2, thickness, r, g, b, a);
        }
    }

    /**
     * Two quads per segment. The first spans ±t on the second coordinate. The second stays at zero
     * on that coordinate and offsets only the first coordinate by ±t.
     */
    private static void drawSegment(VertexConsumer builder, Matrix4f matrix, float x1, float z1, float x2, float z2, float t, float r, float g, float b, float a) {
        builder.m_252986_(matrix, x1, -t, z1).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(matrix, x2, -t, z2).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(matrix, x2, t, z2).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(matrix, x1, t, z1).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(matrix, x1 - t, 0, z1).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(matrix, x2 - t, 0, z2).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(matrix, x2 + t, 0, z2).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(matrix, x1 + t, 0, z1).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Same orbit and star as drawOrbitingStarWithTether, but the tether is a drawSegment of
     * thickness 0.005 at a quarter alpha with no fade. Its vertices are emitted before the
     * translation, so it runs from the center to the orbit point.
     */
    private static void drawOrbitingStar(PoseStack poseStack, VertexConsumer builder, float orbitRadius, float orbitAngleDeg, float r, float g, float b, float a, double time, float spinSpeed) {
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(orbitAngleDeg));
        Matrix4f matrixBeforeTranslate = poseStack.m_85850_().m_252922_();
        drawSegment(builder, matrixBeforeTranslate, 0, 0, orbitRadius, 0, 0.005F, r, g, b, a * 0.25F);
        poseStack.m_252880_(orbitRadius, 0.0F, 0.0F);
        poseStack.m_252781_(Axis.f_252436_.m_252977_((float) (time * spinSpeed)));
        poseStack.m_252781_(Axis.f_252529_.m_252977_((float) (time * spinSpeed * 0.7F)));
        float pulse = 1.0F + ((float) Math.sin(time * 0.2 + orbitAngleDeg) * 0.2F);
        float starSize = 0.08F * pulse;
        drawSolidOctahedron(poseStack, builder, starSize, r, g, b, a);
        drawSolidOctahedron(poseStack, builder, starSize * 2.5F, r, g, b, a * 0.15F);
        poseStack.m_85849_();
    }

    /**
     * Eight faces. Four meet at +size on the second coordinate and four at -size. Each joins two
     * adjacent equator points at ±size on the other two coordinates.
     */
    private static void drawSolidOctahedron(PoseStack poseStack, VertexConsumer builder, float size, float r, float g, float b, float a) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float top = size;
        float bottom = -size;
        float right = size;
        float left = -size;
        float front = size;
        float back = -size;
        addTriangleAsQuad(builder, matrix, 0, top, 0, right, 0, 0, 0, 0, front, r, g, b, a);
        addTriangleAsQuad(builder, matrix, 0, top, 0, 0, 0, front, left, 0, 0, r, g, b, a);
        addTriangleAsQuad(builder, matrix, 0, top, 0, left, 0, 0, 0, 0, back, r, g, b, a);
        addTriangleAsQuad(builder, matrix, 0, top, 0, 0, 0, back, right, 0, 0, r, g, b, a);
        addTriangleAsQuad(builder, matrix, 0, bottom, 0, 0, 0, front, right, 0, 0, r, g, b, a);
        addTriangleAsQuad(builder, matrix, 0, bottom, 0, left, 0, 0, 0, 0, front, r, g, b, a);
        addTriangleAsQuad(builder, matrix, 0, bottom, 0, 0, 0, back, left, 0, 0, r, g, b, a);
        addTriangleAsQuad(builder, matrix, 0, bottom, 0, right, 0, 0, 0, 0, back, r, g, b, a);
    }

    /**
     * Repeats the third vertex so a triangle fills the four vertices QUADS mode expects, producing
     * a quad with two coincident corners.
     */
    private static void addTriangleAsQuad(VertexConsumer builder, Matrix4f matrix, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float r, float g, float b, float a) {
        builder.m_252986_(matrix, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(matrix, x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(matrix, x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(matrix, x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Two triangles whose corners are spaced 2π/3 apart, the second offset by π/3. Their six edges
     * are drawn with drawSegment at thickness t.
     */
    private static void drawHexagram(PoseStack poseStack, VertexConsumer builder, float radius, float t, float r, float g, float b, float a) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float[][] tri1 = {
                { Mth.m_14089_(0) * radius, Mth.m_14031_(0) * radius },
                { Mth.m_14089_((float)(Math.PI * 2 / 3)) * radius, Mth.m_14031_((float)(Math.PI * 2 / 3)) * radius },
                { Mth.m_14089_((float)(Math.PI * 4 / 3)) * radius, Mth.m_14031_((float)(Math.PI * 4 / 3)) * radius }
        };
        float[][] tri2 = {
                { Mth.m_14089_((float)(Math.PI / 3)) * radius, Mth.m_14031_((float)(Math.PI / 3)) * radius },
                { Mth.m_14089_((float)Math.PI) * radius, Mth.m_14031_((float)Math.PI) * radius },
                { Mth.m_14089_((float)(Math.PI * 5 / 3)) * radius, Mth.m_14031_((float)(Math.PI * 5 / 3)) * radius }
        };
        drawSegment(builder, matrix, tri1[0][0], tri1[0][1], tri1[1][0], tri1[1][1], t, r, g, b, a);
        drawSegment(builder, matrix, tri1[1][0], tri1[1][1], tri1[2][0], tri1[2][1], t, r, g, b, a);
        drawSegment(builder, matrix, tri1[2][0], tri1[2][1], tri1[0][0], tri1[0][1], t, r, g, b, a);
        drawSegment(builder, matrix, tri2[0][0], tri2[0][1], tri2[1][0], tri2[1][1], t, r, g, b, a);
        drawSegment(builder, matrix, tri2[1][0], tri2[1][1], tri2[2][0], tri2[2][1], t, r, g, b, a);
        drawSegment(builder, matrix, tri2[2][0], tri2[2][1], tri2[0][0], tri2[0][1], t, r, g, b, a);
    }
}
