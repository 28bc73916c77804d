/*
 * Draws client-side visual effects for players whose ascension snapshots are held by
 * ClientYingJieAscensionState, plus short-lived strike effects, and hides the body and
 * first-person hand of players in a positive daluo phase. At the after-particles stage,
 * onRenderLevel first draws every untextured shape (beams, rings, diamonds, flowers, ribbons) into
 * the one buffer held in lightning, using a pose shifted by minus the camera position, and then
 * flushes that buffer. Next it draws textured, camera-facing cloud quads for each player and
 * flushes each cloud texture's buffer. The per-player path picks shapes from the snapshot's flower
 * mask, five-spear domain, daluo phase and qingyun flag. Every untextured primitive ends in
 * colorVertex and every cloud in cloudVertex, and one shared float time keeps all motion in step.
 */
package com.example.mymod.YingJie.ascension.client;

import com.example.mymod.YingJie.ascension.FiveQiDomain;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.YingJieAscensionVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Holds only static handlers; the annotation registers them on the Forge event bus for the client
 * distribution, so none of this runs on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieAscensionRenderer {
    /**
     * Cloud textures are picked by index modulo the array length, and onRenderLevel flushes the
     * buffer of each one after the cloud pass, so a texture added here is both drawn and flushed
     * with no other change.
     */
    private static final ResourceLocation[] CLOUDS = {
            new ResourceLocation("fantasyweapons", "textures/particle/cloud01.png"),
            new ResourceLocation("fantasyweapons", "textures/particle/cloud02.png"),
            new ResourceLocation("fantasyweapons", "textures/particle/cloud03.png"),
            new ResourceLocation("fantasyweapons", "textures/particle/cloud04.png")
    };

    /**
     * Squared so it can be compared directly with a squared distance, with no square root; players
     * farther than 160 units from the camera are skipped in both passes.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 160.0 * 160.0;

    private YingJieAscensionRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Effects are drawn only at this one stage; the same event also fires for other stages,
        // which would otherwise draw every effect several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Without a level there are no players to look up, so nothing is drawn.
        if (level == null) {
            return;
        }

        Camera cameraObject = minecraft.f_91063_.m_109153_();
        Vec3 camera = cameraObject.m_90583_();
        float partialTick = event.getPartialTick();
        // Fractional time is the level counter from m_46467_ plus partialTick, so every phase and
        // rotation moves smoothly between ticks; all shapes read this one value and animate in
        // step.
        float time = level.m_46467_() + partialTick;
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // One vertex consumer takes all untextured shapes of the first pass; colorVertex writes
        // only position and color into it, and the buffer is flushed once, after both loops.
        VertexConsumer lightning = buffers.m_6299_(RenderType.m_110502_());

        poseStack.m_85836_();
        // The pose is offset by minus the camera position so the world-space points passed to the
        // draw helpers land relative to the camera; matrix is read after this offset and shared by
        // every shape in the first pass.
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // Snapshots whose player is not present in the client level are skipped, as are players
        // beyond the render distance, measured from the interpolated position.
        for (SyncYingJieAscensionPacket snapshot : ClientYingJieAscensionState.players()) {
            Player player = level.m_46003_(snapshot.playerId());
            if (player == null) {
                continue;
            }
            Vec3 position = interpolatedPosition(player, partialTick);
            if (position.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            renderPlayerState(lightning, matrix, camera, snapshot, position, time);
        }

        // Strikes do not depend on a player, so they are drawn even when their caster is absent or
        // far away; no distance check applies to them.
        for (ClientYingJieAscensionState.VisualStrike strike : ClientYingJieAscensionState.strikes()) {
            renderStrike(lightning, matrix, camera, strike, partialTick);
        }

        // The pose is restored before the cloud pass because renderCloud subtracts the camera
        // position itself, and leaving the offset in place would shift every cloud twice. The
        // lightning buffer is flushed here, so the untextured shapes are drawn before any clouds.
        poseStack.m_85849_();
        buffers.m_109912_(RenderType.m_110502_());

        // Second pass over the same snapshots, with the same null and distance checks; it is kept
        // separate so the textured cloud buffers are filled only after the lightning buffer has
        // been flushed.
        for (SyncYingJieAscensionPacket snapshot : ClientYingJieAscensionState.players()) {
            Player player = level.m_46003_(snapshot.playerId());
            if (player == null) {
                continue;
            }
            Vec3 position = interpolatedPosition(player, partialTick);
            if (position.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            renderCloudLayers(poseStack, buffers, cameraObject, camera, snapshot, player, position, time);
        }
        // Each cloud texture has its own render type, so each buffer is flushed on its own.
        for (ResourceLocation cloud : CLOUDS) {
            buffers.m_109912_(RenderType.m_234338_(cloud));
        }
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // Canceling the pre event skips the whole player model for any player whose snapshot has a
        // positive daluo phase; players without a snapshot render normally.
        if (shouldHideBody(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the local player's own snapshot decides this; when there is no local player, or it
        // has no snapshot, the hand is drawn.
        if (minecraft.f_91074_ != null && ClientYingJieAscensionState.get(minecraft.f_91074_.m_20148_())
                .map(snapshot -> snapshot.daluoPhase() > 0)
                .orElse(false)) {
            // The body is hidden while in cloud form, so the first-person
            // hand pass is canceled as well.
            event.setCanceled(true);
        }
    }

    /**
     * Same test as onRenderHand, applied to any rendered player: true only when a snapshot exists
     * and its daluo phase is above zero.
     */
    private static boolean shouldHideBody(Player player) {
        return ClientYingJieAscensionState.get(player.m_20148_())
                .map(snapshot -> snapshot.daluoPhase() > 0)
                .orElse(false);
    }

    /**
     * Chooses effects from the snapshot. Flowers and the domain are independent and can both
     * appear. The phase branches exclude each other: phase 1 draws the traverse aura, phase 2 and
     * above the full daluo form, and the qingyun lines appear only when the phase is zero or
     * negative.
     */
    private static void renderPlayerState(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 camera,
            SyncYingJieAscensionPacket snapshot,
            Vec3 playerPosition,
            float time
    ) {
        if (snapshot.threeFlowers() || snapshot.flowerMask() != 0) {
            renderFlowers(consumer, matrix, snapshot, playerPosition, time);
        }
        // The domain needs exactly five spears; with any other count it is not drawn at all.
        if (snapshot.fiveQiDomain() && snapshot.spears().size() == 5) {
            renderDomain(consumer, matrix, camera, snapshot, playerPosition, time);
        }
        if (snapshot.daluoPhase() == 1) {
            renderTraverseAura(consumer, matrix, playerPosition, snapshot, time);
        } else if (snapshot.daluoPhase() >= 2) {
            renderDaluoForm(consumer, matrix, camera, playerPosition, time);
        } else if (snapshot.qingyun()) {
            renderQingyunLines(consumer, matrix, playerPosition, time);
        }
    }

    /**
     * Draws up to three flowers orbiting above the player. With threeFlowers set, all three are
     * shown larger, higher and on a wider orbit; otherwise bits 0 to 2 of flowerMask choose which
     * appear, so mask 0b101 shows flowers 0 and 2. Each flower has a fixed slot a third of a turn
     * from the others and a short vertical beam through it.
     */
    private static void renderFlowers(
            VertexConsumer consumer,
            Matrix4f matrix,
            SyncYingJieAscensionPacket snapshot,
            Vec3 position,
            float time
    ) {
        boolean crowned = snapshot.threeFlowers();
        float radius = crowned ? 0.72F : 0.42F;
        double height = crowned ? 3.05 : 2.35;
        int mask = crowned ? 0b111 : snapshot.flowerMask();
        for (int flower = 0; flower < 3; flower++) {
            if ((mask & (1 << flower)) == 0) {
                continue;
            }
            // Flower slots are 2π/3 apart, so at time 0 flower 1 sits at about 2.09 radians; the
            // shared spin is faster when crowned.
            double angle = time * (crowned ? 0.032 : 0.021) + flower * (float) (Math.PI * 2.0) / 3.0;
            Vec3 center = position.m_82520_(
                    Math.cos(angle) * radius,
                    height + Math.sin(time * 0.075 + flower) * 0.08,
                    Math.sin(angle) * radius
            );
            int rgb = switch (flower) {
                case 0 -> 0xFFE8A1;
                case 1 -> 0x77F6D0;
                default -> 0xD8A7FF;
            };
            drawFlower(consumer, matrix, center, (float) angle, crowned ? 0.28F : 0.21F, rgb,
                    crowned ? 0.92F : 0.76F);
            drawBeam(consumer, matrix, center.m_82520_(0.0, -0.18, 0.0), center.m_82520_(0.0, 0.18, 0.0),
                    0.025F, rgb, 0.72F, Vec3.f_82478_);
        }
        // The crown ring appears only when all three flowers are shown, just below their 3.05
        // height.
        if (crowned) {
            drawRing(consumer, matrix, position.m_82520_(0.0, 2.88, 0.0), 0.95F, 0.025F,
                    time * 0.018F, 0xE9FFF3, 0.58F);
        }
    }

    /**
     * Builds the five-spear domain. The non-yellow spears form an outer outline, linked in angular
     * order around the centroid of all five. Every spear then sends a ribbon to the floor center
     * and raises pillars, and the floor gets rings and a flower sized from the largest horizontal
     * spear distance.
     */
    private static void renderDomain(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 camera,
            SyncYingJieAscensionPacket snapshot,
            Vec3 playerPosition,
            float time
    ) {
        // A mutable copy, because it is sorted below; the yellow spear is left out of the outline
        // but still gets its own ribbon and pillars in the spear loop.
        List<SyncYingJieAscensionPacket.SpearSnapshot> outer = new ArrayList<>(snapshot.spears().stream()
                .filter(spear -> spear.qiColor() != FiveQiDomain.QiColor.YELLOW.id())
                .toList());
        Vec3 centroid = average(snapshot.spears().stream()
                .map(SyncYingJieAscensionPacket.SpearSnapshot::position)
                .toList());
        // The domain radius is the farthest horizontal distance of any spear from the centroid.
        // The 4.0 fallback applies only to an empty spear list, which the five-spear check in
        // renderPlayerState rules out.
        double domainRadius = snapshot.spears().stream()
                .mapToDouble(spear -> horizontalDistance(spear.position(), centroid))
                .max()
                .orElse(4.0);
        Vec3 floorCenter = centroid.m_82520_(0.0, 0.10, 0.0);
        // Sorting by the atan2 angle of each spear's offset from the centroid orders the outer
        // spears around the center, so linking each to the next traces an outline that goes around
        // it.
        outer.sort(Comparator.comparingDouble(spear -> Math.atan2(
                spear.position().f_82481_ - centroid.f_82481_,
                spear.position().f_82479_ - centroid.f_82479_
        )));

        // The loop runs only when outer has entries, so the modulo below never divides by zero;
        // the last spear links back to the first to close the outline.
        for (int index = 0; index < outer.size(); index++) {
            SyncYingJieAscensionPacket.SpearSnapshot current = outer.get(index);
            SyncYingJieAscensionPacket.SpearSnapshot next = outer.get((index + 1) % outer.size());
            int color = qiColor(current.qiColor());
            float pulse = 0.045F + Mth.m_14031_(time * 0.09F + index) * 0.010F;
            Vec3 start = current.position().m_82520_(0.0, 0.25, 0.0);
            Vec3 finish = next.position().m_82520_(0.0, 0.25, 0.0);
            // Two beams share each edge: a wide, faint one at 2.8 times the pulse width under a
            // narrow, brighter one.
            drawBeam(consumer, matrix, start, finish, pulse * 2.8F, color, 0.13F, camera);
            drawBeam(consumer, matrix, start, finish, pulse, color, 0.48F, camera);
            // travel wraps from 0 to 1 and moves a diamond along each edge; the 0.23 offset per
            // index keeps the diamonds on different edges out of step.
            float travel = (time * 0.018F + index * 0.23F) % 1.0F;
            drawEnergyDiamond(consumer, matrix, start.m_165921_(finish, travel), 0.10F, color, 0.72F);

            // With four or more outer spears, each one also links to the spear two places on; with
            // exactly four, these are the two diagonals, each drawn twice.
            if (outer.size() >= 4) {
                Vec3 opposite = outer.get((index + 2) % outer.size()).position().m_82520_(0.0, 0.16, 0.0);
                drawBeam(consumer, matrix, start, opposite, 0.018F, color, 0.14F, camera);
            }
        }

        // All five spears, the yellow one included, get a ribbon to the center, pillars and two
        // rings at their base.
        for (SyncYingJieAscensionPacket.SpearSnapshot spear : snapshot.spears()) {
            int color = qiColor(spear.qiColor());
            Vec3 source = spear.position().m_82520_(0.0, 0.42, 0.0);
            Vec3 destination = floorCenter.m_82520_(0.0, 0.32, 0.0);
            drawCurvedRibbon(consumer, matrix, source, destination, color, 0.52F,
                    time * 0.050F + spear.qiColor());
            // Two pillars per spear: a wide, faint one whose height bobs around 3.2, and a thin,
            // bright one of fixed height 2.25.
            drawBeam(consumer, matrix, source, source.m_82520_(0.0, 3.2 + Mth.m_14031_(time * 0.040F + spear.qiColor()) * 0.35, 0.0),
                    0.075F, color, 0.12F, camera);
            drawBeam(consumer, matrix, source, source.m_82520_(0.0, 2.25, 0.0), 0.022F, 0xF3FFF8, 0.46F, camera);
            drawRing(consumer, matrix, spear.position().m_82520_(0.0, 0.08, 0.0), 0.58F, 0.024F,
                    time * 0.024F, color, 0.58F);
            drawSegmentedRing(consumer, matrix, spear.position().m_82520_(0.0, 0.105, 0.0), 0.86F, 0.025F,
                    -time * 0.018F, color, 0.40F, 16, 4);
        }

        float breathing = 1.0F + Mth.m_14031_(time * 0.035F) * 0.035F;
        // The floor ring radii scale with the domain but are clamped. domainRadius 10 gives inner
        // 3.0 and outer 6.2, while domainRadius 2 gives 0.6 and 1.24, which clamp up to 1.4 and
        // 2.6.
        float innerRadius = (float) Mth.m_14008_(domainRadius * 0.30, 1.4, 6.5);
        float outerRadius = (float) Mth.m_14008_(domainRadius * 0.62, 2.6, 13.0);
        drawRing(consumer, matrix, floorCenter, innerRadius * breathing, 0.055F,
                time * 0.012F, 0xFFE46B, 0.42F);
        drawSegmentedRing(consumer, matrix, floorCenter.m_82520_(0.0, 0.025, 0.0), outerRadius * breathing,
                0.042F, -time * 0.008F, 0xB8FFE2, 0.31F, 40, 5);
        drawFlower(consumer, matrix, floorCenter.m_82520_(0.0, 0.05, 0.0), time * 0.012F, 0.48F, 0xFFE46B, 0.66F);

        // The tether to the player appears only while the player stands within 1.25 times the
        // domain radius of the centroid, measured horizontally.
        if (horizontalDistance(playerPosition, centroid) <= domainRadius * 1.25) {
            drawBeam(consumer, matrix, floorCenter.m_82520_(0.0, 0.30, 0.0),
                    playerPosition.m_82520_(0.0, 0.95, 0.0), 0.025F, 0xE9FFF3, 0.18F, camera);
        }
    }

    /**
     * Aura for daluo phase 1. The last two trail points give the movement direction, which orients
     * a bright core beam, a tail beam and a ring facing along it. The stored trail is drawn as a
     * fading streak with two offset wing lines, and one orbiting colored streak appears for each
     * set bit of collectedQiMask.
     */
    private static void renderTraverseAura(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 position,
            SyncYingJieAscensionPacket snapshot,
            float time
    ) {
        List<Vec3> trail = ClientYingJieAscensionState.traverseTrail(snapshot.playerId());
        Vec3 center = position.m_82520_(0.0, 0.95, 0.0);
        Vec3 motion = trail.size() >= 2
                ? trail.get(trail.size() - 1).m_82546_(trail.get(trail.size() - 2))
                : Vec3.f_82478_;
        // With fewer than two trail points, or almost no movement, the aura falls back to facing
        // +Z, so normalizing never sees a zero vector.
        Vec3 forward = motion.m_82556_() > 1.0e-5 ? motion.m_82541_() : new Vec3(0.0, 0.0, 1.0);
        Vec3 side = horizontalSide(forward);

        drawBeam(consumer, matrix, center.m_82546_(forward.m_82490_(1.45)),
                center.m_82549_(forward.m_82490_(0.82)), 0.18F, 0xF5FFF9, 0.94F, Vec3.f_82478_);
        drawBeam(consumer, matrix, center.m_82546_(forward.m_82490_(2.35)),
                center.m_82546_(forward.m_82490_(0.18)), 0.08F, 0x9BFFE0, 0.72F, Vec3.f_82478_);
        drawEnergyDiamond(consumer, matrix, center, 0.34F, 0xFFFFFF, 0.96F);
        // Passing center minus forward as the view point turns this ring to face along the motion
        // axis rather than toward the camera.
        drawFacingRing(consumer, matrix, center, center.m_82546_(forward), 0.46F, 0.045F,
                time * 0.13F, 0xDFFFF1, 0.74F);

        // age grows with index, so later trail entries, which the motion vector above treats as
        // newer, are wider and brighter. With five entries, index 1 has age 0.2 (width 0.039,
        // alpha 0.164) and index 4 has age 0.8 (width 0.102, alpha 0.536).
        for (int index = 1; index < trail.size(); index++) {
            float age = (float) index / trail.size();
            Vec3 from = trail.get(index - 1);
            Vec3 to = trail.get(index);
            drawBeam(consumer, matrix, from, to, 0.018F + age * 0.105F, 0xDFFFF1,
                    0.04F + age * 0.62F, Vec3.f_82478_);
            float wing = 0.32F + age * 0.62F;
            // Each wing line spreads from 0.72 of the wing offset at the older point to the full
            // offset at the newer point; the two lines sit on opposite sides in two colors.
            drawBeam(consumer, matrix, from.m_82549_(side.m_82490_(wing * 0.72F)),
                    to.m_82549_(side.m_82490_(wing)), 0.018F + age * 0.030F, 0xFFE9A0,
                    0.03F + age * 0.36F, Vec3.f_82478_);
            drawBeam(consumer, matrix, from.m_82546_(side.m_82490_(wing * 0.72F)),
                    to.m_82546_(side.m_82490_(wing)), 0.018F + age * 0.030F, 0x9BFFE0,
                    0.03F + age * 0.36F, Vec3.f_82478_);
        }

        // Bits 0 to 4 of collectedQiMask select the five qi colors. Each collected color orbits
        // the core at radius 0.38, a fifth of a turn apart, with a tail trailing behind it along
        // the motion.
        for (int index = 0; index < 5; index++) {
            if ((snapshot.collectedQiMask() & (1 << index)) == 0) {
                continue;
            }
            double angle = time * 0.24 + index * (float) (Math.PI * 2.0) / 5.0;
            Vec3 orbit = new Vec3(Math.cos(angle) * 0.38, Math.sin(time * 0.17 + index) * 0.24,
                    Math.sin(angle) * 0.38);
            Vec3 qiHead = center.m_82549_(orbit);
            Vec3 qiTail = qiHead.m_82546_(forward.m_82490_(1.35 + index * 0.14));
            int color = FiveQiDomain.QiColor.byId(index).rgb();
            drawBeam(consumer, matrix, qiTail, qiHead, 0.042F, color, 0.76F, Vec3.f_82478_);
            drawEnergyDiamond(consumer, matrix, qiHead, 0.075F, color, 0.82F);
        }
    }

    /**
     * Full form for daluo phase 2 and above, centered 1.25 above the feet. It draws two
     * camera-facing rings and a floor ring, five orbiting qi points each joined to the center by a
     * wide faint ribbon and a narrow bright one, twenty circling rain spears, eighteen motes and
     * three flowers above the head.
     */
    private static void renderDaluoForm(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 position,
            float time
    ) {
        Vec3 center = position.m_82520_(0.0, 1.25, 0.0);
        float breathing = 1.0F + Mth.m_14031_(time * 0.045F) * 0.055F;
        drawFacingRing(consumer, matrix, center, camera, 2.05F * breathing, 0.085F,
                time * 0.011F, 0xDFFFF1, 0.24F);
        drawFacingRing(consumer, matrix, center, camera, 1.28F * breathing, 0.035F,
                -time * 0.019F, 0xFFE9A0, 0.34F);
        drawSegmentedRing(consumer, matrix, position.m_82520_(0.0, 0.14, 0.0), 2.75F * breathing, 0.055F,
                time * 0.014F, 0xE8FFF2, 0.40F, 48, 6);

        for (int color = 0; color < 5; color++) {
            // Each qi point's orbit speed and radius grow slightly with the color index, so the
            // five points drift apart over time instead of keeping fixed spacing.
            double angle = time * (0.035 + color * 0.002) + color * (float) (Math.PI * 2.0) / 5.0;
            double radius = 1.45 + color * 0.12;
            Vec3 qiPoint = center.m_82520_(
                    Math.cos(angle) * radius,
                    Math.sin(time * 0.080 + color) * 0.42,
                    Math.sin(angle) * radius
            );
            drawCurvedRibbon(consumer, matrix, qiPoint, center, FiveQiDomain.QiColor.byId(color).rgb(),
                    0.16F, time * 0.080F + color, 0.090F);
            drawCurvedRibbon(consumer, matrix, qiPoint, center, FiveQiDomain.QiColor.byId(color).rgb(),
                    0.82F, time * 0.080F + color);
            drawEnergyDiamond(consumer, matrix, qiPoint, 0.13F, FiveQiDomain.QiColor.byId(color).rgb(), 0.68F);
        }

        // The spear layout takes the index modulo 3, 5 and 7 for speed, radius and height, so the
        // twenty spears do not line up; every fifth spear, starting at index 2, gets the other
        // color.
        for (int spear = 0; spear < 20; spear++) {
            double angle = time * (0.025 + (spear % 3) * 0.008) + spear * (float) (Math.PI * 2.0) / 20.0;
            double radius = 1.1 + (spear % 5) * 0.34;
            Vec3 start = center.m_82520_(Math.cos(angle) * radius, -0.8 + (spear % 7) * 0.32,
                    Math.sin(angle) * radius);
            // Each spear points 0.72 radians ahead of its own orbit angle and slightly upward, and
            // is drawn 0.46 further along that direction.
            Vec3 direction = new Vec3(Math.cos(angle + 0.72), 0.18 + (spear % 3) * 0.08,
                    Math.sin(angle + 0.72)).m_82541_();
            YingJieSpearVisuals.drawRainSpear(consumer, matrix, start.m_82549_(direction.m_82490_(0.46)),
                    direction, 0.42F + (spear % 3) * 0.05F, spear % 5 == 2 ? 0xFFE46B : 0xC9FFE8, 0.34F);
        }

        for (int mote = 0; mote < 18; mote++) {
            double angle = time * (0.018 + (mote % 4) * 0.004) + mote * (float) (Math.PI * 2.0) / 18.0;
            double radius = 0.75 + (mote % 6) * 0.34;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, -1.05 + (mote % 9) * 0.34 +
                    Math.sin(time * 0.07 + mote) * 0.12, Math.sin(angle) * radius);
            drawEnergyDiamond(consumer, matrix, point, 0.035F + (mote % 3) * 0.012F,
                    mote % 5 == 2 ? 0xFFE46B : 0xD9FFF0, 0.22F + (mote % 4) * 0.07F);
        }

        // These flowers spin opposite to the other effects and sit 3.25 above the feet.
        for (int flower = 0; flower < 3; flower++) {
            double angle = -time * 0.040 + flower * (float) (Math.PI * 2.0) / 3.0;
            Vec3 flowerPos = position.m_82520_(Math.cos(angle) * 0.78, 3.25 + Math.sin(time * 0.060 + flower) * 0.12,
                    Math.sin(angle) * 0.78);
            drawFlower(consumer, matrix, flowerPos, (float) angle, 0.32F,
                    flower == 0 ? 0xFFE8A1 : flower == 1 ? 0x77F6D0 : 0xD8A7FF, 0.86F);
        }
    }

    /**
     * Qingyun effect: a slow segmented floor ring, eight curved ribbons whose spin direction
     * alternates with index parity, and ten motes drifting the other way.
     */
    private static void renderQingyunLines(VertexConsumer consumer, Matrix4f matrix, Vec3 position, float time) {
        float breathing = 1.0F + Mth.m_14031_(time * 0.040F) * 0.045F;
        drawSegmentedRing(consumer, matrix, position.m_82520_(0.0, 0.10, 0.0), 1.58F * breathing, 0.030F,
                time * 0.009F, 0xB8FFE2, 0.24F, 32, 5);
        for (int index = 0; index < 8; index++) {
            double angle = time * (index % 2 == 0 ? 0.010 : -0.008) + index * (float) (Math.PI * 2.0) / 8.0;
            Vec3 start = position.m_82520_(Math.cos(angle) * (0.72 + (index % 3) * 0.18), 0.36 + (index % 4) * 0.28,
                    Math.sin(angle) * (0.72 + (index % 3) * 0.18));
            Vec3 end = position.m_82520_(Math.cos(angle + 0.70) * (1.65 + (index % 2) * 0.30),
                    0.58 + (index % 5) * 0.22, Math.sin(angle + 0.70) * (1.65 + (index % 2) * 0.30));
            drawCurvedRibbon(consumer, matrix, start, end, index % 3 == 0 ? 0xFFE7A0 : 0xB8FFE2,
                    0.10F, time * 0.022F + index, 0.075F);
            drawCurvedRibbon(consumer, matrix, start, end, index % 3 == 0 ? 0xFFE7A0 : 0xDFFFF1,
                    0.30F, time * 0.022F + index);
        }
        for (int mote = 0; mote < 10; mote++) {
            double angle = -time * 0.012 + mote * (float) (Math.PI * 2.0) / 10.0;
            Vec3 point = position.m_82520_(Math.cos(angle) * (1.0 + (mote % 3) * 0.27),
                    0.35 + (mote % 6) * 0.31 + Math.sin(time * 0.045 + mote) * 0.10,
                    Math.sin(angle) * (1.0 + (mote % 3) * 0.27));
            drawEnergyDiamond(consumer, matrix, point, 0.045F, mote % 4 == 0 ? 0xFFE7A0 : 0xCFFFF0, 0.36F);
        }
    }

    /**
     * Draws one strike at its current progress. alpha stays 1 until progress 0.45 and then eases
     * to 0 at progress 1; for example, progress 0.725 maps to 0.5, smooth returns 0.5, and alpha
     * is 0.5. A type with no case below draws nothing.
     */
    private static void renderStrike(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 camera,
            ClientYingJieAscensionState.VisualStrike strike,
            float partialTick
    ) {
        float progress = strike.progress(partialTick);
        float alpha = 1.0F - smooth(Mth.m_14036_((progress - 0.45F) / 0.55F, 0.0F, 1.0F));
        Vec3 direction = strike.end().m_82546_(strike.start());

        switch (strike.type()) {
            case DIRECT -> {
                // The spear reaches the end at progress 0.68 and stays there while it fades; the
                // trailing beam stops 2.4 short of the tip.
                float flight = smooth(Mth.m_14036_(progress / 0.68F, 0.0F, 1.0F));
                Vec3 tip = strike.start().m_165921_(strike.end(), flight);
                // A strike whose start equals its end points straight down instead of normalizing
                // a zero vector; the other spear cases use the same guard.
                Vec3 forward = direction.m_82556_() < 1.0e-8
                        ? new Vec3(0.0, -1.0, 0.0)
                        : direction.m_82541_();
                drawBeam(consumer, matrix, strike.start(), tip.m_82546_(forward.m_82490_(2.4)),
                        0.075F, 0x77F6D0, alpha * 0.34F, camera);
                YingJieSpearVisuals.drawLuoSpear(consumer, matrix, tip, forward, 1.05F,
                        strike.color(), alpha, progress * 5.5F);
                // The burst starts at 0.58, while the spear is still arriving, and ramps over 0.22
                // to full strength at 0.80, still scaled by the fading alpha.
                if (progress > 0.58F) {
                    float burstAlpha = alpha * smooth(Mth.m_14036_((progress - 0.58F) / 0.22F, 0.0F, 1.0F));
                    drawSlashBurst(consumer, matrix, strike.end(), strike.color(), burstAlpha, strike.seed());
                }
            }
            case CLOUD_RAIN -> {
                float flight = smooth(Mth.m_14036_(progress / 0.72F, 0.0F, 1.0F));
                Vec3 tip = strike.start().m_165921_(strike.end(), flight);
                Vec3 forward = direction.m_82556_() < 1.0e-8
                        ? new Vec3(0.0, -1.0, 0.0)
                        : direction.m_82541_();
                drawBeam(consumer, matrix, strike.start(), tip.m_82546_(forward.m_82490_(0.90)),
                        0.035F, strike.color(), alpha * 0.30F, camera);
                YingJieSpearVisuals.drawRainSpear(consumer, matrix, tip, forward, 0.92F,
                        strike.color(), alpha);
            }
            // Ground flash: the outer ring's radius grows from 0.65 to 3.25 while the inner ring
            // shrinks from 1.45 to 0.73, and the linking beam narrows as pulse falls.
            case TRIBULATION -> {
                float pulse = 1.0F - smooth(progress);
                drawRing(consumer, matrix, strike.end().m_82520_(0.0, 0.06, 0.0),
                        0.65F + progress * 2.60F, 0.075F, progress * 1.80F, strike.color(), alpha * 0.80F);
                drawRing(consumer, matrix, strike.end().m_82520_(0.0, 0.09, 0.0),
                        1.45F - progress * 0.72F, 0.035F, -progress * 2.40F, 0xFFFFFF, alpha * 0.58F);
                drawBeam(consumer, matrix, strike.start(), strike.end(), 0.055F + pulse * 0.09F,
                        strike.color(), alpha * 0.32F, camera);
            }
            case RETURN_TO_TRUTH -> {
                float flight = smooth(Mth.m_14036_(progress / 0.72F, 0.0F, 1.0F));
                Vec3 tip = strike.start().m_165921_(strike.end(), flight);
                Vec3 forward = direction.m_82556_() < 1.0e-8
                        ? new Vec3(0.0, -1.0, 0.0)
                        : direction.m_82541_();
                YingJieSpearVisuals.drawReturnSpear(consumer, matrix, tip, forward, 1.55F,
                        strike.color(), alpha, progress * 4.0F);
                // Unlike DIRECT, this burst has no ramp and uses the full alpha from progress 0.62
                // on.
                if (progress > 0.62F) {
                    drawSlashBurst(consumer, matrix, strike.end(), strike.color(), alpha, strike.seed());
                }
            }
            case DOMAIN_FORMED, SPEAR_IMPACT -> {
                // DOMAIN_FORMED and SPEAR_IMPACT share the two expanding rings and differ only in
                // this growth scale.
                float scale = strike.type() == YingJieAscensionVisualPacket.Type.DOMAIN_FORMED ? 4.2F : 2.8F;
                drawRing(consumer, matrix, strike.end().m_82520_(0.0, 0.08, 0.0), 0.40F + progress * scale,
                        0.075F, progress * 0.80F, strike.color(), alpha * 0.76F);
                drawRing(consumer, matrix, strike.end().m_82520_(0.0, 0.11, 0.0), 0.85F + progress * scale * 0.58F,
                        0.026F, -progress * 1.30F, 0xF4FFF8, alpha * 0.52F);
            }
            case TRAVERSE_DASH -> renderTraverseStrike(consumer, matrix, camera, strike, progress, alpha);
            case SPEAR_UPROOT -> renderSpearUproot(consumer, matrix, camera, strike, progress, alpha);
        }
    }

    /**
     * Draws a dash as a blade moving from start to end. The head reaches the end at progress 0.82
     * and the tail lags 0.48 behind it, so the blade covers at most 48 percent of the path; at
     * progress 0.41 the head is at 0.5 and the tail at 0.02. A zero-length dash draws nothing.
     */
    private static void renderTraverseStrike(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 camera,
            ClientYingJieAscensionState.VisualStrike strike,
            float progress,
            float alpha
    ) {
        Vec3 travel = strike.end().m_82546_(strike.start());
        if (travel.m_82556_() < 1.0e-8) {
            return;
        }
        Vec3 direction = travel.m_82541_();
        Vec3 side = horizontalSide(direction);
        // lift is perpendicular to both the travel and the horizontal side, giving the diagonal
        // cuts an upward tilt; for a vertical dash it falls back to +Y.
        Vec3 lift = side.m_82537_(direction);
        lift = lift.m_82556_() < 1.0e-8 ? new Vec3(0.0, 1.0, 0.0) : lift.m_82541_();
        float headProgress = smooth(Mth.m_14036_(progress / 0.82F, 0.0F, 1.0F));
        float tailProgress = Math.max(0.0F, headProgress - 0.48F);

        // Sampled segments from tail to head form one connected blade that
        // grows wider and brighter toward the head.
        int segments = 10;
        Vec3 previous = traversePoint(strike.start(), strike.end(), tailProgress);
        for (int index = 1; index <= segments; index++) {
            // Each segment point lies between tail and head, so the segment count sets how smooth
            // the blade is, not how long.
            float t = Mth.m_14179_(index / (float) segments, tailProgress, headProgress);
            Vec3 point = traversePoint(strike.start(), strike.end(), t);
            float strength = index / (float) segments;
            drawBeam(consumer, matrix, previous, point,
                    0.025F + strength * 0.160F, strike.color(), alpha * (0.10F + strength * 0.72F), camera);
            previous = point;
        }

        // The two wings widen from the tail toward the head of the cut.
        for (int wing = 0; wing < 2; wing++) {
            // Each wing runs from 0.324 out to the side at the tail (0.72 times 0.45) to 0.72 at
            // the head, one wing on each side.
            double offset = wing == 0 ? 0.72 : -0.72;
            Vec3 wingStart = traversePoint(strike.start(), strike.end(), tailProgress)
                    .m_82549_(side.m_82490_(offset * 0.45));
            Vec3 wingEnd = traversePoint(strike.start(), strike.end(), headProgress)
                    .m_82549_(side.m_82490_(offset));
            drawBeam(consumer, matrix, wingStart, wingEnd, 0.045F, wing == 0 ? 0xFFE8A1 : 0x9BFFE0,
                    alpha * 0.48F, camera);
        }

        // Diagonal cuts trail behind the head, skipped once they fall behind the tail.
        for (int cut = 0; cut < 3; cut++) {
            // The three cuts sit 0.08, 0.185 and 0.29 behind the head; early in the dash the later
            // cuts fall at or behind the tail and are skipped.
            float cutProgress = headProgress - 0.08F - cut * 0.105F;
            if (cutProgress <= tailProgress) {
                continue;
            }
            Vec3 cutCenter = traversePoint(strike.start(), strike.end(), cutProgress);
            double halfWidth = 1.85 - cut * 0.24;
            // The cuts alternate sides and the middle one is white; their half-widths shrink from
            // 1.85 by 0.24 per cut.
            Vec3 diagonal = side.m_82490_(cut % 2 == 0 ? 1.0 : -1.0)
                    .m_82549_(lift.m_82490_(0.34))
                    .m_82541_();
            drawBeam(consumer, matrix, cutCenter.m_82546_(diagonal.m_82490_(halfWidth)),
                    cutCenter.m_82549_(diagonal.m_82490_(halfWidth)),
                    0.052F - cut * 0.007F, cut == 1 ? 0xFFFFFF : strike.color(), alpha * (0.64F - cut * 0.11F), camera);
        }

        Vec3 head = traversePoint(strike.start(), strike.end(), headProgress);
        // The head diamond shrinks from 0.43 to 0.28 as progress runs from 0 to 1.
        drawEnergyDiamond(consumer, matrix, head, 0.28F + (1.0F - progress) * 0.15F,
                0xFFFFFF, alpha * 0.96F);
        drawFacingRing(consumer, matrix, head, head.m_82546_(direction), 0.62F, 0.048F,
                progress * 2.6F, strike.color(), alpha * 0.70F);

        // Expanding rings flare at the launch point early in the dash.
        float launch = 1.0F - smooth(Mth.m_14036_(progress / 0.32F, 0.0F, 1.0F));
        // launch falls from 1 to 0 over the first 0.32 of progress; the rings grow as it falls and
        // are skipped once it is nearly zero.
        if (launch > 0.01F) {
            Vec3 ringCenter = strike.start().m_82549_(direction.m_82490_(0.25));
            drawFacingRing(consumer, matrix, ringCenter, ringCenter.m_82546_(direction),
                    0.38F + (1.0F - launch) * 1.25F, 0.052F, progress * 0.8F,
                    strike.color(), launch * 0.78F);
            drawFacingRing(consumer, matrix, ringCenter, ringCenter.m_82546_(direction),
                    0.82F + (1.0F - launch) * 1.65F, 0.026F, -progress * 1.3F,
                    0xF4FFF8, launch * 0.48F);
        }
    }

    /**
     * Draws a spear rising from the ground, staged by four eased curves. gather runs over progress
     * 0 to 0.38, release from 0.24 to 0.76, and collapse fades from 0.62 to 1. snap peaks at 0.42
     * and is zero outside 0.26 to 0.58, so at 0.50 snap is 0.5.
     */
    private static void renderSpearUproot(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 camera,
            ClientYingJieAscensionState.VisualStrike strike,
            float progress,
            float alpha
    ) {
        Vec3 root = strike.start();
        Vec3 riseDirection = strike.end().m_82546_(root);
        // A strike whose start equals its end rises straight up.
        if (riseDirection.m_82556_() < 1.0e-8) {
            riseDirection = new Vec3(0.0, 1.0, 0.0);
        }
        riseDirection = riseDirection.m_82541_();

        float gather = smooth(Mth.m_14036_(progress / 0.38F, 0.0F, 1.0F));
        float release = smooth(Mth.m_14036_((progress - 0.24F) / 0.52F, 0.0F, 1.0F));
        float collapse = 1.0F - smooth(Mth.m_14036_((progress - 0.62F) / 0.38F, 0.0F, 1.0F));
        float snap = 1.0F - Mth.m_14036_(Math.abs(progress - 0.42F) / 0.16F, 0.0F, 1.0F);

        // Ground rings contract toward the root while the charge gathers.
        drawRing(consumer, matrix, root.m_82520_(0.0, 0.08, 0.0),
                2.75F - gather * 2.20F, 0.065F, -progress * 1.4F, strike.color(), alpha * 0.82F);
        // The segmented ring closes from radius 3.35 to 0.93 as gather runs to 1, leaving out
        // every fourth of its 32 segments.
        drawSegmentedRing(consumer, matrix, root.m_82520_(0.0, 0.11, 0.0),
                3.35F - gather * 2.42F, 0.032F, progress * 2.1F, 0xF4FFF8, alpha * 0.58F, 32, 4);

        // The spear tip moves from root to end as release grows; both beams from the root follow
        // it and fade with collapse.
        Vec3 spearTip = root.m_165921_(strike.end(), release);
        YingJieSpearVisuals.drawRainSpear(consumer, matrix, spearTip, riseDirection, 1.28F,
                strike.color(), alpha * collapse);
        drawBeam(consumer, matrix, root.m_82520_(0.0, 0.20, 0.0), spearTip,
                0.10F + release * 0.08F, strike.color(), alpha * collapse * 0.72F, camera);
        drawBeam(consumer, matrix, root.m_82520_(0.0, 0.20, 0.0), spearTip, 0.035F, 0xFFFFFF,
                alpha * collapse * 0.92F, camera);

        // The tip ring and the burst above the root appear only around the snap peak.
        if (snap > 0.01F) {
            drawFacingRing(consumer, matrix, spearTip, spearTip.m_82546_(riseDirection),
                    0.45F + snap * 0.88F, 0.055F, progress * 2.8F, 0xFFFFFF, alpha * snap * 0.82F);
            drawSlashBurst(consumer, matrix, root.m_82520_(0.0, 0.70, 0.0), strike.color(),
                    alpha * snap * 0.78F, strike.seed());
        }
        // Five rays pull inward as gather grows, their outer ends closing from radius 2.9 to 1.6,
        // and the seed turns the whole fan by a small per-strike angle. The middle ray is white,
        // and each ray also sends a thin ribbon to the tip.
        for (int ray = 0; ray < 5; ray++) {
            double angle = ray * (float) (Math.PI * 2.0) / 5.0 + (strike.seed() * 0.0001);
            Vec3 outer = root.m_82520_(Math.cos(angle) * (2.90 - gather * 1.3), 0.24 + ray * 0.08,
                    Math.sin(angle) * (2.90 - gather * 1.3));
            Vec3 inner = root.m_82520_(Math.cos(angle) * 0.42, 0.62 + gather * 0.58, Math.sin(angle) * 0.42);
            drawBeam(consumer, matrix, outer, inner, 0.035F, ray == 2 ? 0xFFFFFF : strike.color(),
                    alpha * (0.28F + gather * 0.48F), camera);
            drawCurvedRibbon(consumer, matrix, outer, spearTip, strike.color(), alpha * collapse * 0.20F,
                    progress * 3.0F + ray, 0.022F);
        }
    }

    /**
     * Straight interpolation between start and end. Every point on the dash goes through it, so
     * all parts share one mapping from progress to position.
     */
    private static Vec3 traversePoint(Vec3 start, Vec3 end, float progress) {
        return start.m_165921_(end, progress);
    }

    /**
     * Turns a direction a quarter turn in the horizontal plane and drops its vertical part: (x, y,
     * z) becomes (-z, 0, x), normalized. For a vertical direction the result would be zero, so +X
     * is returned instead.
     */
    private static Vec3 horizontalSide(Vec3 direction) {
        Vec3 side = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_);
        return side.m_82556_() < 1.0e-8 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
    }

    /**
     * Textured clouds for the second pass, chosen in the same phase order as renderPlayerState.
     * Phase 2 and above rings the player with sixteen haloed clouds, and phase 1 shows one cloud
     * per collected qi color. Qingyun, reached only with phase zero or below, places eight clouds
     * behind the player.
     */
    private static void renderCloudLayers(
            PoseStack poseStack,
            MultiBufferSource.BufferSource buffers,
            Camera cameraObject,
            Vec3 camera,
            SyncYingJieAscensionPacket snapshot,
            Player player,
            Vec3 position,
            float time
    ) {
        if (snapshot.daluoPhase() >= 2) {
            // The clouds alternate spin direction, step their radius by index modulo 5 and their
            // height by index modulo 6, and cycle through the four textures.
            for (int index = 0; index < 16; index++) {
                double angle = time * (index % 2 == 0 ? 0.018 : -0.015) + index * (float) (Math.PI * 2.0) / 16.0;
                double radius = 0.68 + (index % 5) * 0.38;
                Vec3 cloud = position.m_82520_(
                        Math.cos(angle) * radius,
                        0.10 + (index % 6) * 0.40 + Math.sin(time * 0.050 + index) * 0.12,
                        Math.sin(angle) * radius
                );
                renderCloud(poseStack, buffers, cameraObject, camera, CLOUDS[index % CLOUDS.length], cloud,
                        (1.85F + (index % 4) * 0.40F) * (1.0F + Mth.m_14031_(time * 0.040F + index) * 0.04F),
                        0.42F + (index % 4) * 0.055F, (float) Math.toDegrees(angle) + index * 19.0F,
                        index % 5 == 2 ? 0xFFF0B0 : 0xC9FFE8, true);
            }
        } else if (snapshot.daluoPhase() == 1) {
            for (int color = 0; color < 5; color++) {
                if ((snapshot.collectedQiMask() & (1 << color)) == 0) {
                    continue;
                }
                double angle = time * (color % 2 == 0 ? 0.024 : -0.021) + color * (float) (Math.PI * 2.0) / 5.0;
                Vec3 cloud = position.m_82520_(Math.cos(angle) * 0.92,
                        0.62 + (color % 2) * 0.34 + Math.sin(time * 0.070 + color) * 0.08,
                        Math.sin(angle) * 0.92);
                // Color 4 reuses texture 0, because the index is taken modulo the four textures.
                renderCloud(poseStack, buffers, cameraObject, camera, CLOUDS[color % CLOUDS.length], cloud, 1.45F, 0.48F,
                        (float) Math.toDegrees(angle) + color * 23.0F, FiveQiDomain.QiColor.byId(color).rgb());
            }
        } else if (snapshot.qingyun()) {
            // forward comes from Vec3.m_82498_ with a zero first argument and the player's
            // m_146908_; back and side are derived from it, so the cloud bank moves with that
            // value.
            Vec3 forward = Vec3.m_82498_(0.0F, player.m_146908_());
            Vec3 back = forward.m_82490_(-1.0);
            Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
            for (int index = 0; index < 8; index++) {
                // Dividing the index by 3 gives rows 0, 0, 0, 1, 1, 1, 2, 2, and index modulo 3
                // minus 1 puts each row's clouds left, center and right. Later rows sit further
                // back, higher and wider apart, and their clouds are larger; the third row has
                // only two clouds.
                int row = index / 3;
                double lateral = (index % 3 - 1) * (0.62 + row * 0.14);
                double depth = 0.18 + row * 0.20;
                Vec3 cloud = position.m_82549_(back.m_82490_(depth))
                        .m_82549_(side.m_82490_(lateral))
                        .m_82520_(0.0, 0.36 + row * 0.48 + Math.sin(time * 0.038 + index) * 0.07, 0.0);
                float breathing = 1.0F + Mth.m_14031_(time * 0.035F + index * 0.72F) * 0.045F;
                renderCloud(poseStack, buffers, cameraObject, camera, CLOUDS[index % CLOUDS.length], cloud,
                        (1.35F + row * 0.34F + (index % 2) * 0.14F) * breathing, 0.31F + row * 0.035F,
                        (index % 2 == 0 ? 1.0F : -1.0F) * (8.0F + index * 7.0F),
                        index % 3 == 1 ? 0xFFE8A8 : 0xC9FFE8);
            }
        }
    }

    /**
     * Cloud without the halo quad.
     */
    private static void renderCloud(
            PoseStack poseStack,
            MultiBufferSource.BufferSource buffers,
            Camera cameraObject,
            Vec3 camera,
            ResourceLocation texture,
            Vec3 position,
            float size,
            float alpha,
            float rotation,
            int rgb
    ) {
        renderCloud(poseStack, buffers, cameraObject, camera, texture, position, size, alpha, rotation, rgb, false);
    }

    /**
     * Draws one textured quad at position. It translates by position minus camera, because the
     * pose here no longer carries the camera offset. It then turns by the orientation from
     * m_253121_, rolls by rotation degrees and scales so the unit quad spans size. Each call
     * pushes and pops its own pose.
     */
    private static void renderCloud(
            PoseStack poseStack,
            MultiBufferSource.BufferSource buffers,
            Camera cameraObject,
            Vec3 camera,
            ResourceLocation texture,
            Vec3 position,
            float size,
            float alpha,
            float rotation,
            int rgb,
            boolean bloomHalo
    ) {
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_ - camera.f_82479_, position.f_82480_ - camera.f_82480_,
                position.f_82481_ - camera.f_82481_);
        poseStack.m_252781_(cameraObject.m_253121_());
        poseStack.m_252781_(Axis.f_252403_.m_252977_(rotation));
        poseStack.m_85841_(size, size, size);

        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_234338_(texture));
        // The int is split into channels by shifting out bits 16 to 23, 8 to 15 and 0 to 7, each
        // divided by 255 into the range 0 to 1; every helper that takes rgb splits it the same
        // way.
        float red = ((rgb >> 16) & 0xFF) / 255.0F;
        float green = ((rgb >> 8) & 0xFF) / 255.0F;
        float blue = (rgb & 0xFF) / 255.0F;

        cloudVertex(consumer, matrix, normal, -0.5F, -0.5F, 0.0F, 1.0F, red, green, blue, alpha);
        cloudVertex(consumer, matrix, normal, 0.5F, -0.5F, 1.0F, 1.0F, red, green, blue, alpha);
        cloudVertex(consumer, matrix, normal, 0.5F, 0.5F, 1.0F, 0.0F, red, green, blue, alpha);
        cloudVertex(consumer, matrix, normal, -0.5F, 0.5F, 0.0F, 0.0F, red, green, blue, alpha);

        // The halo quad spans ±0.64 instead of ±0.5, sits 0.003 forward and uses 18 percent of the
        // alpha.
        if (bloomHalo) {
            // A slightly larger, fainter second quad adds a halo around the cloud.
            cloudVertex(consumer, matrix, normal, -0.64F, -0.64F, 0.003F, 0.0F, 1.0F,
                    red, green, blue, alpha * 0.18F);
            cloudVertex(consumer, matrix, normal, 0.64F, -0.64F, 0.003F, 1.0F, 1.0F,
                    red, green, blue, alpha * 0.18F);
            cloudVertex(consumer, matrix, normal, 0.64F, 0.64F, 0.003F, 1.0F, 0.0F,
                    red, green, blue, alpha * 0.18F);
            cloudVertex(consumer, matrix, normal, -0.64F, 0.64F, 0.003F, 0.0F, 0.0F,
                    red, green, blue, alpha * 0.18F);
        }
        poseStack.m_85849_();
    }

    /**
     * Flat variant with z fixed at 0.
     */
    private static void cloudVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            float x,
            float y,
            float u,
            float v,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        cloudVertex(consumer, matrix, normal, x, y, 0.0F, u, v, red, green, blue, alpha);
    }

    private static void cloudVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            float x,
            float y,
            float z,
            float u,
            float v,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Unlike colorVertex, each cloud vertex also carries texture coordinates, an overlay
        // value, a fixed packed light value and a normal along +Z in the quad's own space.
        consumer.m_252986_(matrix, x, y, z)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    /**
     * Six petals, each a single quad. The two inner corners sit 0.18 of size out, offset sideways,
     * with faded alpha; the two outer corners sit at full size, one raised and one lowered, and
     * the raised one is brightest.
     */
    private static void drawFlower(VertexConsumer consumer, Matrix4f matrix, Vec3 center, float rotation,
                                   float size, int rgb, float alpha) {
        float red = ((rgb >> 16) & 0xFF) / 255.0F;
        float green = ((rgb >> 8) & 0xFF) / 255.0F;
        float blue = (rgb & 0xFF) / 255.0F;
        for (int petal = 0; petal < 6; petal++) {
            double angle = rotation + petal * (float) (Math.PI * 2.0) / 6.0;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            Vec3 side = new Vec3(-radial.f_82481_, 0.0, radial.f_82479_);
            Vec3 inner = center.m_82549_(radial.m_82490_(size * 0.18));
            Vec3 outer = center.m_82549_(radial.m_82490_(size));
            colorVertex(consumer, matrix, inner.m_82549_(side.m_82490_(size * 0.20)), red, green, blue, alpha * 0.45F);
            colorVertex(consumer, matrix, outer.m_82520_(0.0, size * 0.16, 0.0), red, green, blue, alpha);
            colorVertex(consumer, matrix, outer.m_82520_(0.0, -size * 0.08, 0.0), red, green, blue, alpha * 0.68F);
            colorVertex(consumer, matrix, inner.m_82549_(side.m_82490_(-size * 0.20)), red, green, blue, alpha * 0.45F);
        }
    }

    /**
     * Ribbon with the default width of 0.028.
     */
    private static void drawCurvedRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end,
                                         int rgb, float alpha, float phase) {
        drawCurvedRibbon(consumer, matrix, start, end, rgb, alpha, phase, 0.028F);
    }

    /**
     * Splits start to end into 12 beam segments. Each point is lifted by an arch of sin(t·π)·0.42,
     * highest in the middle, and pushed sideways by up to 0.12 by a wave that turns with phase.
     * Alpha grows from 55 percent near the start to full at the end, and the beams use the fixed
     * upward view.
     */
    private static void drawCurvedRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end,
                                         int rgb, float alpha, float phase, float width) {
        Vec3 previous = start;
        int segments = 12;
        for (int segment = 1; segment <= segments; segment++) {
            double t = segment / (double) segments;
            Vec3 point = start.m_165921_(end, t).m_82520_(
                    Math.sin(t * Math.PI * 2.0 + phase) * 0.12,
                    Math.sin(t * Math.PI) * 0.42,
                    Math.cos(t * Math.PI * 2.0 + phase) * 0.12
            );
            drawBeam(consumer, matrix, previous, point, width, rgb, alpha * (0.55F + 0.45F * (float) t), Vec3.f_82478_);
            previous = point;
        }
    }

    /**
     * Draws a line as two crossed quads so it shows from most angles. side is perpendicular to the
     * line and to the view vector; when camera equals Vec3.f_82478_, a fixed upward view is used
     * instead of one toward the camera. The second quad is perpendicular to both, at 72 percent of
     * the width and 56 percent of the alpha. Lines shorter than 1e-4 draw nothing.
     */
    private static void drawBeam(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end,
                                 float width, int rgb, float alpha, Vec3 camera) {
        Vec3 direction = end.m_82546_(start);
        if (direction.m_82556_() < 1.0e-8) {
            return;
        }
        Vec3 view = camera.equals(Vec3.f_82478_) ? new Vec3(0.0, 1.0, 0.0) : camera.m_82546_(start);
        Vec3 side = direction.m_82537_(view);
        // If the line points along the view, the cross product vanishes; world up is tried next
        // and then +X, so side is never zero when normalized.
        if (side.m_82556_() < 1.0e-7) {
            side = direction.m_82537_(new Vec3(0.0, 1.0, 0.0));
        }
        if (side.m_82556_() < 1.0e-7) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        side = side.m_82541_().m_82490_(width);
        Vec3 cross = direction.m_82541_().m_82537_(side.m_82541_()).m_82490_(width * 0.72);

        float red = ((rgb >> 16) & 0xFF) / 255.0F;
        float green = ((rgb >> 8) & 0xFF) / 255.0F;
        float blue = (rgb & 0xFF) / 255.0F;
        beamQuad(consumer, matrix, start, end, side, red, green, blue, alpha);
        beamQuad(consumer, matrix, start, end, cross, red, green, blue, alpha * 0.56F);
    }

    private static void beamQuad(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 side,
                                 float red, float green, float blue, float alpha) {
        // The start corners get 45 percent of the alpha, so every beam fades in from start to end.
        colorVertex(consumer, matrix, start.m_82549_(side), red, green, blue, alpha * 0.45F);
        colorVertex(consumer, matrix, end.m_82549_(side), red, green, blue, alpha);
        colorVertex(consumer, matrix, end.m_82546_(side), red, green, blue, alpha);
        colorVertex(consumer, matrix, start.m_82546_(side), red, green, blue, alpha * 0.45F);
    }

    /**
     * Flat horizontal ring of 48 quads between radius minus width and radius plus width; the outer
     * edge is fully opaque and the inner edge at 35 percent, and phase turns the whole ring.
     */
    private static void drawRing(VertexConsumer consumer, Matrix4f matrix, Vec3 center, float radius,
                                 float width, float phase, int rgb, float alpha) {
        float red = ((rgb >> 16) & 0xFF) / 255.0F;
        float green = ((rgb >> 8) & 0xFF) / 255.0F;
        float blue = (rgb & 0xFF) / 255.0F;
        int segments = 48;
        for (int index = 0; index < segments; index++) {
            double startAngle = index * (float) (Math.PI * 2.0) / segments + phase;
            double endAngle = (index + 1) * (float) (Math.PI * 2.0) / segments + phase;
            colorVertex(consumer, matrix, center.m_82520_(Math.cos(startAngle) * (radius + width), 0.0,
                    Math.sin(startAngle) * (radius + width)), red, green, blue, alpha);
            colorVertex(consumer, matrix, center.m_82520_(Math.cos(endAngle) * (radius + width), 0.0,
                    Math.sin(endAngle) * (radius + width)), red, green, blue, alpha);
            colorVertex(consumer, matrix, center.m_82520_(Math.cos(endAngle) * (radius - width), 0.0,
                    Math.sin(endAngle) * (radius - width)), red, green, blue, alpha * 0.35F);
            colorVertex(consumer, matrix, center.m_82520_(Math.cos(startAngle) * (radius - width), 0.0,
                    Math.sin(startAngle) * (radius - width)), red, green, blue, alpha * 0.35F);
        }
    }

    /**
     * Like drawRing, but each segment covers only 0.72 of its slot, and any segment whose index
     * modulo gapPeriod equals gapPeriod minus 1 is left out. With 16 segments and gapPeriod 4,
     * segments 3, 7, 11 and 15 are skipped, leaving 12 arcs in four groups of three.
     */
    private static void drawSegmentedRing(VertexConsumer consumer, Matrix4f matrix, Vec3 center, float radius,
                                          float width, float phase, int rgb, float alpha, int segments, int gapPeriod) {
        float red = ((rgb >> 16) & 0xFF) / 255.0F;
        float green = ((rgb >> 8) & 0xFF) / 255.0F;
        float blue = (rgb & 0xFF) / 255.0F;
        for (int index = 0; index < segments; index++) {
            if (index % gapPeriod == gapPeriod - 1) {
                continue;
            }
            double startAngle = index * (float) (Math.PI * 2.0) / segments + phase;
            double endAngle = (index + 0.72) * (float) (Math.PI * 2.0) / segments + phase;
            colorVertex(consumer, matrix, center.m_82520_(Math.cos(startAngle) * (radius + width), 0.0,
                    Math.sin(startAngle) * (radius + width)), red, green, blue, alpha);
            colorVertex(consumer, matrix, center.m_82520_(Math.cos(endAngle) * (radius + width), 0.0,
                    Math.sin(endAngle) * (radius + width)), red, green, blue, alpha);
            colorVertex(consumer, matrix, center.m_82520_(Math.cos(endAngle) * (radius - width), 0.0,
                    Math.sin(endAngle) * (radius - width)), red, green, blue, alpha * 0.26F);
            colorVertex(consumer, matrix, center.m_82520_(Math.cos(startAngle) * (radius - width), 0.0,
                    Math.sin(startAngle) * (radius - width)), red, green, blue, alpha * 0.26F);
        }
    }

    /**
     * Ring whose plane faces the point passed as camera: normal points from center toward it, and
     * right and up complete the basis. Callers pass a point behind center along a direction to
     * make the ring face that direction instead. When normal is vertical, world up crossed with it
     * vanishes and +X becomes right.
     */
    private static void drawFacingRing(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 camera,
                                       float radius, float width, float phase, int rgb, float alpha) {
        Vec3 normal = camera.m_82546_(center);
        if (normal.m_82556_() < 1.0e-7) {
            normal = new Vec3(0.0, 0.0, 1.0);
        }
        normal = normal.m_82541_();
        Vec3 right = new Vec3(0.0, 1.0, 0.0).m_82537_(normal);
        if (right.m_82556_() < 1.0e-7) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        right = right.m_82541_();
        Vec3 up = normal.m_82537_(right).m_82541_();
        float red = ((rgb >> 16) & 0xFF) / 255.0F;
        float green = ((rgb >> 8) & 0xFF) / 255.0F;
        float blue = (rgb & 0xFF) / 255.0F;
        int segments = 48;
        for (int index = 0; index < segments; index++) {
            double startAngle = index * (float) (Math.PI * 2.0) / segments + phase;
            double endAngle = (index + 1) * (float) (Math.PI * 2.0) / segments + phase;
            Vec3 aOuter = center.m_82549_(right.m_82490_(Math.cos(startAngle) * (radius + width)))
                    .m_82549_(up.m_82490_(Math.sin(startAngle) * (radius + width)));
            Vec3 bOuter = center.m_82549_(right.m_82490_(Math.cos(endAngle) * (radius + width)))
                    .m_82549_(up.m_82490_(Math.sin(endAngle) * (radius + width)));
            Vec3 bInner = center.m_82549_(right.m_82490_(Math.cos(endAngle) * (radius - width)))
                    .m_82549_(up.m_82490_(Math.sin(endAngle) * (radius - width)));
            Vec3 aInner = center.m_82549_(right.m_82490_(Math.cos(startAngle) * (radius - width)))
                    .m_82549_(up.m_82490_(Math.sin(startAngle) * (radius - width)));
            colorVertex(consumer, matrix, aOuter, red, green, blue, alpha);
            colorVertex(consumer, matrix, bOuter, red, green, blue, alpha);
            colorVertex(consumer, matrix, bInner, red, green, blue, alpha * 0.30F);
            colorVertex(consumer, matrix, aInner, red, green, blue, alpha * 0.30F);
        }
    }

    /**
     * Double pyramid of four quads, each running through the top, one rim corner, the bottom and
     * the next rim corner; the bottom vertex is the faintest.
     */
    private static void drawEnergyDiamond(VertexConsumer consumer, Matrix4f matrix, Vec3 center, float size,
                                          int rgb, float alpha) {
        float red = ((rgb >> 16) & 0xFF) / 255.0F;
        float green = ((rgb >> 8) & 0xFF) / 255.0F;
        float blue = (rgb & 0xFF) / 255.0F;
        Vec3 top = center.m_82520_(0.0, size, 0.0);
        Vec3 bottom = center.m_82520_(0.0, -size, 0.0);
        Vec3[] rim = new Vec3[]{
                center.m_82520_(size, 0.0, 0.0),
                center.m_82520_(0.0, 0.0, size),
                center.m_82520_(-size, 0.0, 0.0),
                center.m_82520_(0.0, 0.0, -size)
        };
        for (int side = 0; side < rim.length; side++) {
            Vec3 current = rim[side];
            Vec3 next = rim[(side + 1) % rim.length];
            colorVertex(consumer, matrix, top, red, green, blue, alpha);
            colorVertex(consumer, matrix, current, red, green, blue, alpha * 0.72F);
            colorVertex(consumer, matrix, bottom, red, green, blue, alpha * 0.38F);
            colorVertex(consumer, matrix, next, red, green, blue, alpha * 0.72F);
        }
    }

    /**
     * Three crossed slashes, each 1.8 long, through center. Bytes 0, 1 and 2 of seed each pick one
     * slash's angle, so the same seed always gives the same burst; a byte of 64 gives 64/255 of a
     * full turn, about 1.58 radians. The middle slash tilts upward, the others slightly down, and
     * each later slash is fainter.
     */
    private static void drawSlashBurst(VertexConsumer consumer, Matrix4f matrix, Vec3 center, int rgb,
                                       float alpha, long seed) {
        for (int slash = 0; slash < 3; slash++) {
            double angle = ((seed >>> (slash * 8)) & 0xFF) / 255.0 * Math.PI * 2.0;
            Vec3 direction = new Vec3(Math.cos(angle), slash == 1 ? 0.42 : -0.18, Math.sin(angle)).m_82541_();
            drawBeam(consumer, matrix, center.m_82549_(direction.m_82490_(-0.90)),
                    center.m_82549_(direction.m_82490_(0.90)), 0.065F, rgb, alpha * (0.80F - slash * 0.16F), Vec3.f_82478_);
        }
    }

    /**
     * Writes position and color only; every untextured shape goes through here into the first
     * pass's buffer.
     */
    private static void colorVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point,
                                    float red, float green, float blue, float alpha) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }

    /**
     * Each axis is mixed by partialTick from player.f_19790_, f_19791_ and f_19792_ toward the
     * values of m_20185_, m_20186_ and m_20189_, so effects follow the player smoothly between
     * ticks.
     */
    private static Vec3 interpolatedPosition(Player player, float partialTick) {
        return new Vec3(
                Mth.m_14139_(partialTick, player.f_19790_, player.m_20185_()),
                Mth.m_14139_(partialTick, player.f_19791_, player.m_20186_()),
                Mth.m_14139_(partialTick, player.f_19792_, player.m_20189_())
        );
    }

    /**
     * Mean of the positions; an empty list returns Vec3.f_82478_ instead of dividing by zero.
     */
    private static Vec3 average(List<Vec3> positions) {
        if (positions.isEmpty()) {
            return Vec3.f_82478_;
        }
        return positions.stream().reduce(Vec3.f_82478_, Vec3::m_82549_).m_82490_(1.0 / positions.size());
    }

    /**
     * A negative id gets a fixed fallback color instead of a lookup.
     */
    private static int qiColor(int colorId) {
        return colorId < 0 ? 0xB8FFE2 : FiveQiDomain.QiColor.byId(colorId).rgb();
    }

    /**
     * Distance in the X–Z plane only, ignoring height; offsets of 3 and 4 give 5.
     */
    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double x = first.f_82479_ - second.f_82479_;
        double z = first.f_82481_ - second.f_82481_;
        return Math.sqrt(x * x + z * z);
    }

    /**
     * Smoothstep easing: for inputs from 0 to 1 it runs from 0 to 1 with zero slope at both ends,
     * so 0.25 gives 0.15625 and 0.5 gives 0.5. Inputs outside 0 to 1 are not limited, so most
     * callers clamp first.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }
}
