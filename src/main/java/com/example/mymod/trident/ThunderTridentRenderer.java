/*
 * Draws the lightning trident entity on the client in one of three modes picked each frame from
 * the entity's state. During grand judgment it draws a gigantic projection. Once that projection
 * has stalled or dissolved it draws nothing. Otherwise it draws the trident model, adding a tinted
 * second pass and a moving trail when enhanced. All lightning geometry funnels through drawBeam,
 * which builds crossed strips from beamQuad and vertex; blade planes, rings, prongs and trails are
 * all composed from it. A nested client-setup subscriber registers this renderer for the entity
 * type.
 */
package com.example.mymod.trident;

import com.example.mymod.ModEntityTypes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.TridentModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;

/**
 * Cinematic, client-side rendering for the lightning trident.
 */
public class ThunderTridentRenderer extends EntityRenderer<ThunderTridentEntity> {
    /**
     * Serves as the texture for the standard model passes through m_5478_, and is also bound
     * directly for both grand projection model passes.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("fantasyweapons",
            "textures/entity/thunder_trident_entity.png");

    /**
     * Built once per renderer and shared by the normal draw and both grand passes; each pass
     * applies its own transforms before drawing it.
     */
    private final TridentModel model;

    public ThunderTridentRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new TridentModel(context.m_174023_(ModelLayers.f_171255_));
    }

    @Override
    public void m_7392_(ThunderTridentEntity entity, float entityYaw, float partialTicks, PoseStack pose, MultiBufferSource buffer, int light) {
        // The projection branch needs grand judgment, a non-stalled visual and fewer than 12
        // dissolve ticks; opacity at or below 0.01 skips drawing but still returns early.
        if (entity.isGrandJudgment() && !entity.isGrandVisualStalled() && entity.getGrandDissolveTicks() < 12) {
            float visualOpacity = entity.getGrandProjectionOpacity(partialTicks);
            if (visualOpacity > 0.01F) {
                renderGrandProjection(entity, partialTicks, pose, buffer, visualOpacity);
            }
            return;
        }
        // Reached during grand judgment only when the visual has stalled or dissolve ticks have
        // hit 12, so nothing is drawn.
        if (entity.isGrandJudgment()) return;

        boolean enhanced = entity.isEnhanced();
        pose.m_85836_();
        // Both angles are blended between their previous and current values by partialTicks; the
        // -90 and +90 offsets line the model's own axes up with the entity's facing.
        pose.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14179_(partialTicks, entity.f_19859_, entity.m_146908_()) - 90.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_()) + 90.0F));

        if (enhanced) {
            // Applied after the rotations, so the enhanced core and glow passes both come out 16%
            // larger in every axis.
            pose.m_85841_(1.16F, 1.16F, 1.16F);
        }

        VertexConsumer core = buffer.m_6299_(this.model.m_103119_(m_5478_(entity)));
        // Enhanced draws pass the fixed value 15728880 in place of the incoming light; the colour
        // is untinted white at full alpha.
        this.model.m_7695_(pose, core, enhanced ? 15728880 : light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);

        if (enhanced) {
            VertexConsumer glow = buffer.m_6299_(RenderType.m_234338_(m_5478_(entity)));
            // Repeats the same geometry in the same pose through a different render type, tinted
            // blue at 0.62 alpha, layered over the core.
            this.model.m_7695_(pose, glow, 15728880, OverlayTexture.f_118083_, 0.72F, 0.82F, 1.0F, 0.62F);
        }
        pose.m_85849_();

        // The trail is built after the pose entry is closed, so its vertices ignore the model
        // rotations and scale and are oriented from velocity alone.
        Vec3 velocity = entity.m_20184_();
        if (enhanced && velocity.m_82556_() > 0.01D) {
            renderEnhancedTrail(entity, partialTicks, pose, buffer, velocity);
        }
    }

    /**
     * Renders the gigantic projection at the entity's visual position, offset from its tracked physics position.
     */
    private void renderGrandProjection(ThunderTridentEntity entity, float partialTicks, PoseStack pose,
            MultiBufferSource buffer, float opacity) {
        // Translating by visual minus interpolated physics position moves all later drawing to the
        // visual position. For example, visual (10,70,5) against physics (10,64,5) shifts
        // everything 6 blocks up.
        Vec3 physicsPos = new Vec3(
                Mth.m_14139_(partialTicks, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTicks, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTicks, entity.f_19792_, entity.m_20189_()));
        Vec3 visualPos = entity.getGrandVisualPosition(partialTicks);
        Vec3 projectionOffset = visualPos.m_82546_(physicsPos);

        pose.m_85836_();
        pose.m_85837_(projectionOffset.f_82479_, projectionOffset.f_82480_, projectionOffset.f_82481_);

        Vec3 forward = entity.getGrandDirection();
        Vec3 right = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        // Crossing with world up fails when forward is nearly vertical, so world X is used instead
        // to keep right non-degenerate.
        if (right.m_82556_() < 1.0E-7D) right = forward.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        right = right.m_82541_();
        // Crossing forward with the normalized right gives a third axis at right angles to both,
        // completing the frame used for rings and wakes.
        Vec3 up = forward.m_82537_(right).m_82541_();
        float progress = entity.getGrandPhase() + partialTicks;
        // Materialize ramps over 14 ticks of phase. The next line eases it with 3t²-2t³, so t=0.25
        // becomes 0.15625, t=0.5 stays 0.5, and t=1 stays 1.
        float materialize = Mth.m_14036_(progress / 14.0F, 0.0F, 1.0F);
        materialize = materialize * materialize * (3.0F - 2.0F * materialize);
        // Shaft length grows from 176·0.38 = 66.88 at materialize 0 to 176 at materialize 1.
        double totalLength = 176.0D * (0.38D + materialize * 0.62D);
        float animationOpacity = 0.88F + 0.12F * Mth.m_14031_((entity.f_19797_ + partialTicks) * 0.72F);

        // The model is drawn before the lightning and inside its own paired pose calls, so the
        // matrix read below holds only the projection offset.
        renderGrandTridentModel(pose, buffer, forward, materialize, opacity, animationOpacity);

        Matrix4f matrix = pose.m_85850_().m_252922_();
        VertexConsumer lightning = buffer.m_6299_(RenderType.m_110502_());
        // Every point lies behind the nose along -forward: the shoulder sits 18 back, the prong
        // root 36 back, and the shaft end totalLength back.
        Vec3 nose = Vec3.f_82478_;
        Vec3 shoulder = forward.m_82490_(-18.0D);
        Vec3 prongRoot = forward.m_82490_(-36.0D);
        Vec3 shaftEnd = forward.m_82490_(-totalLength);

        // Two orientation-preserving blade sheets create the thick 3D trident read from a distance.
        drawBladePlane(lightning, matrix, nose, shoulder, prongRoot, right, 8.5D, 3.2D,
                1.0F, 0.86F, 0.42F, opacity * 0.68F);
        drawBladePlane(lightning, matrix, nose, shoulder, prongRoot, up, 6.2D, 2.6D,
                0.72F, 0.52F, 1.0F, opacity * 0.48F);

        // The outer prong tips sit 5 behind the nose and 23 to either side; the peaks sit 29 back
        // and 15 to either side.
        Vec3 leftTip = forward.m_82490_(-5.0D).m_82549_(right.m_82490_(23.0D));
        Vec3 rightTip = forward.m_82490_(-5.0D).m_82546_(right.m_82490_(23.0D));
        Vec3 leftPeak = forward.m_82490_(-29.0D).m_82549_(right.m_82490_(15.0D));
        Vec3 rightPeak = forward.m_82490_(-29.0D).m_82546_(right.m_82490_(15.0D));

        // Gold beams run tip to peak and violet beams run peak to prong root, with a bar joining
        // the peaks.
        drawBeam(lightning, matrix, leftTip, leftPeak, 1.35F, 1.0F, 0.78F, 0.34F, opacity * 0.72F);
        drawBeam(lightning, matrix, rightTip, rightPeak, 1.35F, 1.0F, 0.78F, 0.34F, opacity * 0.72F);
        drawBeam(lightning, matrix, leftPeak, prongRoot, 1.05F, 0.68F, 0.46F, 1.0F, opacity * 0.58F);
        drawBeam(lightning, matrix, rightPeak, prongRoot, 1.05F, 0.68F, 0.46F, 1.0F, opacity * 0.58F);
        drawBeam(lightning, matrix, leftPeak, rightPeak, 0.86F, 1.0F, 0.92F, 0.58F, opacity * 0.66F);
        // The central spine starts 2 ahead of the nose and pulses with animationOpacity.
        drawBeam(lightning, matrix, nose.m_82549_(forward.m_82490_(2.0D)), prongRoot, 0.82F, 1.0F, 1.0F, 0.88F,
                opacity * animationOpacity);

        // The thick shaft grows with the projection, with twisting lightning rings wrapped around it.
        drawBeam(lightning, matrix, prongRoot, shaftEnd, 3.25F, 0.34F, 0.18F, 0.68F, opacity * 0.24F);
        drawBeam(lightning, matrix, prongRoot, shaftEnd, 1.42F, 1.0F, 0.78F, 0.36F, opacity * 0.72F);
        drawBeam(lightning, matrix, prongRoot, shaftEnd, 0.42F, 1.0F, 1.0F, 0.92F, opacity * animationOpacity);
        for (int i = 0; i < 10; i++) {
            // For example, ring i=4 sits 92 back with radius 5.2 and ring i=9 sits 159.5 back with
            // radius 6.45. Even rings twist with +0.022 per phase unit and odd rings with -0.017.
            // Rings 0, 3, 6 and 9 are gold and the rest violet.
            double along = 38.0D + i * 13.5D;
            double ringRadius = 5.2D + (i % 2) * 1.25D;
            // The cap keeps rings on the shaft while it is short. At totalLength 66.88 the cap is
            // 64.88, so rings 2 to 9 (along 65 and up) all stack there.
            Vec3 ringCenter = forward.m_82490_(-Math.min(along, totalLength - 2.0D));
            drawOrientedRing(lightning, matrix, ringCenter, forward, right, up, ringRadius,
                    0.24F, progress * (i % 2 == 0 ? 0.022F : -0.017F),
                    ((i % 3) == 0) ? new float[]{1.0F, 0.84F, 0.42F} : new float[]{0.66F, 0.48F, 1.0F},
                    opacity * (0.46F + 0.10F * animationOpacity));
        }
        // The pommel extends 10 beyond the shaft end, drawn as a wide dim beam under a narrow
        // bright one.
        Vec3 pommel = shaftEnd.m_82546_(forward.m_82490_(10.0D));
        drawBeam(lightning, matrix, shaftEnd, pommel, 4.2F, 0.48F, 0.28F, 0.82F, opacity * 0.36F);
        drawBeam(lightning, matrix, shaftEnd, pommel, 1.05F, 1.0F, 0.91F, 0.54F, opacity * 0.88F);

        if (entity.getGrandPhase() >= 20) {
            // From phase 20 on, a wake of beams trails behind the shaft.
            double wakeLength = 120.0D;
            // Ten beams are spaced 2π/10 apart and rotate 0.13 radians per phase unit, with radius
            // growing 0.42 per beam, from 8 to 11.78. Each starts 120 behind the shaft end at 1.8
            // times its offset and converges to 0.22 times it at the prong root.
            for (int wake = 0; wake < 10; wake++) {
                double radial = wake * 0.42D;
                double angle = progress * 0.13D + wake * 6.2831855F / 10.0D;
                Vec3 offset = right.m_82490_(Math.cos(angle) * (8.0D + radial))
                        .m_82549_(up.m_82490_(Math.sin(angle) * (8.0D + radial)));
                drawBeam(lightning, matrix, shaftEnd.m_82546_(forward.m_82490_(wakeLength))
                        .m_82549_(offset.m_82490_(1.8D)),
                        prongRoot.m_82549_(offset.m_82490_(0.22D)), 0.25F, wake % 2 == 0 ? 1.0F : 0.62F,
                        wake % 2 == 0 ? 0.82F : 0.46F, 1.0F, opacity * 0.42F);
            }
        }

        pose.m_85849_();
    }

    /**
     * Renders the vanilla trident model scaled up, once as a faint outer glow and once as the bright core.
     */
    private void renderGrandTridentModel(PoseStack pose, MultiBufferSource buffer, Vec3 forward, float materialize,
            float opacity, float animationOpacity) {
        // 57.2957763671875 is degrees per radian, so yaw and pitch come out in degrees for the
        // same rotation order the normal draw uses.
        float horizontal = Mth.m_14116_((float) (forward.f_82479_ * forward.f_82479_ + forward.f_82481_ * forward.f_82481_));
        float yaw = (float) (Mth.m_14136_(forward.f_82479_, forward.f_82481_) * 57.2957763671875D);
        float pitch = (float) (Mth.m_14136_(forward.f_82480_, horizontal) * 57.2957763671875D);
        // The model scale follows materialize, from 92·0.45 = 41.4 up to 92.
        float modelScale = 92.0F * (0.45F + materialize * 0.55F);

        VertexConsumer divineGlow = buffer.m_6299_(RenderType.m_234338_(TEXTURE));
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw - 90.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(pitch + 90.0F));
        // The glow pass is 7% larger than the core and drawn at 0.2 of opacity, so it shows as a
        // faint violet rim around the core.
        pose.m_85841_(modelScale * 1.07F, modelScale * 1.07F, modelScale * 1.07F);
        // The 0.25 shift is applied after scaling, so in world units it equals 0.25 times the
        // scale, about 23 blocks at full size.
        pose.m_85837_(0.0D, 0.25D, 0.0D);
        this.model.m_7695_(pose, divineGlow, 15728880, OverlayTexture.f_118083_,
                0.46F, 0.24F, 0.92F, opacity * 0.20F);
        pose.m_85849_();

        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw - 90.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(pitch + 90.0F));
        pose.m_85841_(modelScale, modelScale, modelScale);
        pose.m_85837_(0.0D, 0.25D, 0.0D);
        this.model.m_7695_(pose, divineGlow, 15728880, OverlayTexture.f_118083_,
                1.0F, 0.86F, 0.48F, opacity * (0.68F + animationOpacity * 0.16F));
        pose.m_85849_();
    }

    private static void drawBladePlane(VertexConsumer consumer, Matrix4f matrix, Vec3 nose, Vec3 shoulder,
            Vec3 crotch, Vec3 width, double shoulderWidth, double crotchWidth, float r, float g, float b, float a) {
        // Width must be a unit axis; both edges are offset symmetrically, giving a kite that is
        // 2·shoulderWidth across at the shoulder.
        Vec3 shoulderLeft = shoulder.m_82549_(width.m_82490_(shoulderWidth));
        Vec3 shoulderRight = shoulder.m_82546_(width.m_82490_(shoulderWidth));
        Vec3 crotchLeft = crotch.m_82549_(width.m_82490_(crotchWidth));
        Vec3 crotchRight = crotch.m_82546_(width.m_82490_(crotchWidth));
        // Eight vertices in two groups of four form the left and right halves, fading alpha from
        // the shoulders (1.0) through the nose (0.86) toward the crotch (0.52).
        vertex(consumer, matrix, nose, r, g, b, a * 0.86F);
        vertex(consumer, matrix, shoulderLeft, r, g, b, a);
        vertex(consumer, matrix, crotchLeft, r, g, b, a * 0.72F);
        vertex(consumer, matrix, crotch, r, g, b, a * 0.52F);
        vertex(consumer, matrix, nose, r, g, b, a * 0.86F);
        vertex(consumer, matrix, crotch, r, g, b, a * 0.52F);
        vertex(consumer, matrix, crotchRight, r, g, b, a * 0.72F);
        vertex(consumer, matrix, shoulderRight, r, g, b, a);
        // Thin beams outline the outer edges so the sheet still shows when viewed edge-on.
        drawBeam(consumer, matrix, nose, shoulderLeft, 0.16F, r, g, b, a);
        drawBeam(consumer, matrix, nose, shoulderRight, 0.16F, r, g, b, a);
        drawBeam(consumer, matrix, shoulderLeft, crotchLeft, 0.13F, r, g, b, a * 0.82F);
        drawBeam(consumer, matrix, shoulderRight, crotchRight, 0.13F, r, g, b, a * 0.82F);
    }

    private static void drawOrientedRing(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 normal,
            Vec3 right, Vec3 up, double radius, float beamWidth, float twist, float[] color, float alpha) {
        // Forty segments of 2π/40 radians each; each segment ends where the next starts, so the
        // ring closes.
        int points = 40;
        for (int i = 0; i < points; i++) {
            // Twist shifts every angle equally, rotating the whole ring within the right/up plane.
            double a1 = i * 6.2831855F / points + twist;
            double a2 = (i + 1) * 6.2831855F / points + twist;
            Vec3 p1 = center.m_82549_(right.m_82490_(Math.cos(a1) * radius)).m_82549_(up.m_82490_(Math.sin(a1) * radius));
            Vec3 p2 = center.m_82549_(right.m_82490_(Math.cos(a2) * radius)).m_82549_(up.m_82490_(Math.sin(a2) * radius));
            drawBeam(consumer, matrix, p1, p2, beamWidth, color[0], color[1], color[2], alpha);
        }
    }

    /**
     * Draws moving lightning-filled energy around the short spear body so the enhanced state reads instantly.
     */
    private static void renderEnhancedTrail(ThunderTridentEntity entity, float partialTicks, PoseStack pose,
            MultiBufferSource buffer, Vec3 velocity) {
        Vec3 forward = velocity.m_82541_();
        // Trail length scales with speed within the bounds 6 and 18; a speed of 3 gives 8.4.
        double trailLength = Mth.m_14008_(velocity.m_82553_() * 2.8D, 6.0D, 18.0D);
        Vec3 tail = forward.m_82490_(-trailLength);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        VertexConsumer lightning = buffer.m_6299_(RenderType.m_110502_());
        drawBeam(lightning, matrix, tail, Vec3.f_82478_, 0.34F, 0.38F, 0.16F, 1.0F, 0.34F);
        // The bright inner beam covers 78% of the tail and pokes 0.55 ahead of the entity origin.
        drawBeam(lightning, matrix, tail.m_82490_(0.78D), forward.m_82490_(0.55D), 0.13F, 0.92F, 0.96F, 1.0F, 0.92F);

        Vec3 side = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 1.0E-7D) side = forward.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        side = side.m_82541_();
        Vec3 up = forward.m_82537_(side).m_82541_();
        // Phase advances 0.85 radians per tick, spinning the three strands.
        double phase = (entity.f_19797_ + partialTicks) * 0.85D;
        for (int i = 0; i < 3; i++) {
            double angle = phase + i * 6.2831855F / 3.0D;
            // Strands sit 2π/3 apart with radii 0.48, 0.58 and 0.68. Each starts pulled in to 22%
            // of its offset on a shorter stretch of the tail and ends at full offset just ahead.
            Vec3 offset = side.m_82490_(Math.cos(angle) * (0.48D + i * 0.10D))
                    .m_82549_(up.m_82490_(Math.sin(angle) * (0.48D + i * 0.10D)));
            Vec3 start = tail.m_82490_(0.72D - i * 0.10D).m_82549_(offset.m_82490_(0.22D));
            Vec3 end = forward.m_82490_(0.18D).m_82549_(offset);
            drawBeam(lightning, matrix, start, end, 0.045F, 0.62F, 0.48F + i * 0.10F, 1.0F, 0.62F);
        }
    }

    /**
     * Draws two crossed vertex-colored strips so the lightning reads from every camera angle; the start end fades out.
     */
    private static void drawBeam(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end,
                                 float width, float r, float g, float b, float a) {
        Vec3 direction = end.m_82546_(start);
        // A near-zero direction cannot be normalized or crossed meaningfully, so such beams are
        // skipped.
        if (direction.m_82556_() < 1.0E-8D) return;
        Vec3 axis = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (axis.m_82556_() < 1.0E-7D) axis = direction.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        // Width is a half-width: beamQuad adds and subtracts the side vector, so the strip is
        // 2·width across.
        axis = axis.m_82541_().m_82490_(width);
        // The second side is perpendicular to both the beam and the first side, so the two strips
        // cross at right angles.
        Vec3 cross = direction.m_82541_().m_82537_(axis.m_82541_()).m_82490_(width);
        beamQuad(consumer, matrix, start, end, axis, r, g, b, a);
        beamQuad(consumer, matrix, start, end, cross, r, g, b, a * 0.72F);
    }

    private static void beamQuad(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end,
                                 Vec3 side, float r, float g, float b, float a) {
        // Start corners carry 18% of the alpha and end corners the full alpha, producing the fade
        // toward the start.
        vertex(consumer, matrix, start.m_82549_(side), r, g, b, a * 0.18F);
        vertex(consumer, matrix, end.m_82549_(side), r, g, b, a);
        vertex(consumer, matrix, end.m_82546_(side), r, g, b, a);
        vertex(consumer, matrix, start.m_82546_(side), r, g, b, a * 0.18F);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 pos,
                               float r, float g, float b, float a) {
        // The position goes through the captured matrix with the per-vertex colour; no texture,
        // light or normal data is supplied.
        consumer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_).m_85950_(r, g, b, a).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(ThunderTridentEntity entity) {
        return TEXTURE;
    }

    @Override
    public boolean m_5523_(ThunderTridentEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The gigantic projection can span well outside the tiny physics hitbox, so keep visual culling lenient.
        return entity.isGrandJudgment() || super.m_5523_(entity, frustum, camX, camY, camZ);
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModClientSetup {
        private ModClientSetup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // The registration is queued through enqueueWork rather than run inside the event
            // handler, binding the renderer constructor as the factory for the registered entity
            // type.
            event.enqueueWork(() -> EntityRenderers.m_174036_(
                    (EntityType) ModEntityTypes.THUNDER_TRIDENT_ENTITY.get(),
                    ThunderTridentRenderer::new));
        }
    }
}
