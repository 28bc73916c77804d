/*
 * Draws a YingJieProjectile as a procedural spear made only of coloured vertices. The render
 * method first turns the entity's motion into a yaw and a pitch so that local +Z follows the
 * direction of flight. It then builds three layers in turn from one vertex consumer: a trailing
 * wake, the spear with its guard, and rings and seals. Each layer grows in at its own time after
 * spawn. The small draw helpers add quads of four vertices, and all of them go through vertex. A
 * nested client-setup subscriber links this renderer and three others to their entity types.
 */
package com.example.mymod.YingJie;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.YingJie.ascension.client.XuanDuSpearRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;

public final class YingJieProjectileRenderer extends EntityRenderer<YingJieProjectile> {
    /**
     * Jade and gold colour parts in the 0..1 range, shared by every helper so the layers keep one
     * palette.
     */
    private static final float JADE_R = 0.10F;
    private static final float JADE_G = 0.88F;
    private static final float JADE_B = 0.68F;
    private static final float GOLD_R = 1.00F;
    private static final float GOLD_G = 0.72F;
    private static final float GOLD_B = 0.18F;

    public YingJieProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(YingJieProjectile entity, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffer, int packedLight) {
        // If the motion is almost zero, Vec3.m_82498_ of m_146909_ and m_146908_ gives the
        // direction instead, so the atan2 calls below always get a usable vector.
        Vec3 motion = entity.m_20184_();
        if (motion.m_82556_() < 1.0e-6D) {
            motion = Vec3.m_82498_(entity.m_146909_(), entity.m_146908_());
        }
        // Worked example: motion (1, 0, 1) gives horizontal √2, yaw atan2(1,1) = 45° and pitch 0°.
        // Straight up (0, 1, 0) gives horizontal 0 and pitch 90°.
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        float renderYaw = (float) Math.toDegrees(Math.atan2(motion.f_82479_, motion.f_82481_));
        float renderPitch = (float) Math.toDegrees(Math.atan2(motion.f_82480_, horizontal));
        // age adds partialTick to f_19797_, and every animation below depends on this one value.
        // Each feature spins at its own multiple of rotation, and opposite signs spin opposite
        // ways.
        float age = entity.f_19797_ + partialTick;
        float rotation = age * 0.20F;
        float breathing = 1.0F + Mth.m_14031_(age * 0.45F) * 0.025F;
        // Staggered timeline: the spear grows over ages 0.15 to 1.5, the seals over 0.75 to 2.5
        // and the wake over 1.25 to 3.5. At age 0.825 the spear term is (0.825-0.15)/1.35 = 0.5,
        // and smooth(0.5) = 0.5.
        float spearBirth = smooth(Mth.m_14036_((age - 0.15F) / 1.35F, 0.0F, 1.0F));
        float sealFormation = smooth(Mth.m_14036_((age - 0.75F) / 1.75F, 0.0F, 1.0F));
        float wakeFormation = smooth(Mth.m_14036_((age - 1.25F) / 2.25F, 0.0F, 1.0F));

        // The outer yaw and pitch rotations apply to all three layers. The matching m_85849_ at
        // the end closes this bracket before super is called.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(renderYaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(-renderPitch));

        // One consumer takes every layer. Each helper writes groups of four vertices, so a partly
        // written group would misalign everything after it.
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110502_());
        // The cross-section uses breathing times formation, but length along Z uses formation
        // alone. A layer near zero is skipped rather than drawn flattened.
        if (wakeFormation > 0.001F) {
            pose.m_85836_();
            pose.m_85841_(breathing * wakeFormation, breathing * wakeFormation, wakeFormation);
            drawWake(consumer, pose.m_85850_().m_252922_(), rotation);
            pose.m_85849_();
        }
        if (spearBirth > 0.001F) {
            pose.m_85836_();
            pose.m_85841_(breathing * spearBirth, breathing * spearBirth, spearBirth);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            drawSpear(consumer, matrix);
            drawGuard(consumer, matrix, rotation * 0.18F);
            pose.m_85849_();
        }
        if (sealFormation > 0.001F) {
            pose.m_85836_();
            pose.m_85841_(breathing * sealFormation, breathing * sealFormation, sealFormation);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            // Outer gold ring, 24 slots with every fourth left empty, so 18 arcs are drawn. The
            // inner ring below has 20 slots with every fifth skipped, so 16 arcs are drawn. The
            // two rings turn in opposite directions.
            drawBrokenRing(consumer, matrix, -0.82F, 0.43F, 0.033F, rotation, 24, 4,
                    GOLD_R, GOLD_G, GOLD_B, 0.88F);
            drawBrokenRing(consumer, matrix, -1.08F, 0.29F, 0.024F, -rotation * 1.35F,
                    20, 5, 0.72F, 1.0F, 0.82F, 0.72F);
            drawEightSeals(consumer, matrix, -0.86F, rotation * 0.28F);
            // Guided projectiles get an extra fast ring of 16 slots with 12 arcs, plus four stars
            // just behind the seals.
            if (entity.isGuided()) {
                drawBrokenRing(consumer, matrix, -1.28F, 0.19F, 0.021F, rotation * 2.05F,
                        16, 4, 0.90F, 1.0F, 0.92F, 0.92F);
                drawGuidanceStars(consumer, matrix, -1.30F, -rotation * 0.92F);
            }
            pose.m_85849_();
        }
        pose.m_85849_();
        // super runs after the pose stack is restored, so it sees the caller's transform.
        super.m_7392_(entity, yaw, partialTick, pose, buffer, packedLight);
    }

    private static void drawSpear(VertexConsumer consumer, Matrix4f matrix) {
        // The spear lies along +Z: a jade shaft with a pale core, a gold collar,
        // then a jade blade with a pale inner edge.
        drawDiamondFrustum(consumer, matrix, -1.48F, 0.145F, 0.58F, 0.145F,
                JADE_R, JADE_G, JADE_B, 0.34F);
        drawDiamondFrustum(consumer, matrix, -1.42F, 0.055F, 0.61F, 0.055F,
                0.94F, 1.0F, 0.92F, 0.98F);
        drawDiamondFrustum(consumer, matrix, 0.49F, 0.18F, 0.72F, 0.18F,
                GOLD_R, GOLD_G, GOLD_B, 0.90F);
        drawDiamondFrustum(consumer, matrix, 0.72F, 0.16F, 1.16F, 0.37F,
                JADE_R, JADE_G, JADE_B, 0.72F);
        drawDiamondFrustum(consumer, matrix, 1.16F, 0.37F, 1.88F, 0.008F,
                JADE_R, JADE_G, JADE_B, 0.82F);
        drawDiamondFrustum(consumer, matrix, 0.79F, 0.075F, 1.21F, 0.17F,
                0.98F, 1.0F, 0.94F, 0.96F);
        drawDiamondFrustum(consumer, matrix, 1.21F, 0.17F, 1.83F, 0.006F,
                0.98F, 1.0F, 0.94F, 1.0F);
    }

    /**
     * Four gold-tipped fins at quarter turns around the collar. Each fin is a kite: two side
     * points offset along the perpendicular (px, py) by width at z∓0.08, the tip at radius 0.51,
     * and a jade back point at radius 0.14.
     */
    private static void drawGuard(VertexConsumer consumer, Matrix4f matrix, float phase) {
        for (int i = 0; i < 4; i++) {
            float angle = phase + 1.5707964F * i;
            float c = Mth.m_14089_(angle);
            float s = Mth.m_14031_(angle);
            float px = -s;
            float py = c;
            float center = 0.14F;
            float tip = 0.51F;
            float width = 0.075F;
            float z = 0.49F;

            vertex(consumer, matrix, c * center + px * width, s * center + py * width,
                    z - 0.08F, GOLD_R, GOLD_G, GOLD_B, 0.34F);
            vertex(consumer, matrix, c * tip, s * tip, z, 0.92F, 1.0F, 0.90F, 0.92F);
            vertex(consumer, matrix, c * center - px * width, s * center - py * width,
                    z + 0.08F, GOLD_R, GOLD_G, GOLD_B, 0.34F);
            vertex(consumer, matrix, c * center, s * center, z,
                    JADE_R, JADE_G, JADE_B, 0.70F);
        }
    }

    /**
     * Two long cones behind the spear tail taper to almost a point at z -3.70 and -3.12. Two
     * spiral ribbons sit half a turn apart, so they wind on opposite sides.
     */
    private static void drawWake(VertexConsumer consumer, Matrix4f matrix, float phase) {
        drawDiamondFrustum(consumer, matrix, -3.70F, 0.006F, -1.22F, 0.24F,
                JADE_R, JADE_G, JADE_B, 0.22F);
        drawDiamondFrustum(consumer, matrix, -3.12F, 0.004F, -1.15F, 0.075F,
                0.94F, 1.0F, 0.92F, 0.72F);

        drawSpiralRibbon(consumer, matrix, -3.25F, -0.92F, phase, 0.19F, 0.045F,
                JADE_R, JADE_G, JADE_B, 0.48F);
        drawSpiralRibbon(consumer, matrix, -3.02F, -0.92F, phase + 3.1415927F, 0.15F, 0.032F,
                1.0F, 0.84F, 0.36F, 0.44F);
    }

    /**
     * Across 14 segments the ribbon makes 1.45 turns from zStart to zEnd. Its radius grows from
     * 18% to 100% of coreRadius, its half-width from 25% to 100%, and its alpha from 0 to full.
     * For example, at t = 0.5 the radius is 0.59·coreRadius and alpha is half.
     */
    private static void drawSpiralRibbon(VertexConsumer consumer, Matrix4f matrix,
            float zStart, float zEnd, float phase, float coreRadius, float halfWidth,
            float r, float g, float b, float alpha) {
        int segments = 14;
        for (int i = 0; i < segments; i++) {
            float t0 = i / (float) segments;
            float t1 = (i + 1) / (float) segments;
            float a0 = phase + t0 * 6.2831855F * 1.45F;
            float a1 = phase + t1 * 6.2831855F * 1.45F;
            float radius0 = coreRadius * (0.18F + t0 * 0.82F);
            float radius1 = coreRadius * (0.18F + t1 * 0.82F);
            float z0 = Mth.m_14179_(t0, zStart, zEnd);
            float z1 = Mth.m_14179_(t1, zStart, zEnd);
            float width0 = halfWidth * (0.25F + t0 * 0.75F);
            float width1 = halfWidth * (0.25F + t1 * 0.75F);

            // Each edge point is the radial point shifted sideways by the width, so the ribbon is
            // flat across the direction it turns.
            vertex(consumer, matrix, Mth.m_14089_(a0) * radius0 - Mth.m_14031_(a0) * width0,
                    Mth.m_14031_(a0) * radius0 + Mth.m_14089_(a0) * width0, z0, r, g, b, alpha * t0);
            vertex(consumer, matrix, Mth.m_14089_(a1) * radius1 - Mth.m_14031_(a1) * width1,
                    Mth.m_14031_(a1) * radius1 + Mth.m_14089_(a1) * width1, z1, r, g, b, alpha * t1);
            vertex(consumer, matrix, Mth.m_14089_(a1) * radius1 + Mth.m_14031_(a1) * width1,
                    Mth.m_14031_(a1) * radius1 - Mth.m_14089_(a1) * width1, z1, r, g, b, alpha * t1);
            vertex(consumer, matrix, Mth.m_14089_(a0) * radius0 + Mth.m_14031_(a0) * width0,
                    Mth.m_14031_(a0) * radius0 - Mth.m_14089_(a0) * width0, z0, r, g, b, alpha * t0);
        }
    }

    /**
     * Each slot covers 0.78 of its angular step, which leaves a small gap between all arcs. A slot
     * whose index mod gapEvery equals gapEvery-1 is dropped, which makes a larger gap. The outer
     * edge is drawn at full alpha and the inner edge at 46%.
     */
    private static void drawBrokenRing(VertexConsumer consumer, Matrix4f matrix, float z,
            float radius, float halfWidth, float phase, int segments, int gapEvery,
            float r, float g, float b, float alpha) {
        for (int i = 0; i < segments; i++) {
            if (i % gapEvery == gapEvery - 1) {
                continue;
            }
            float a0 = phase + 6.2831855F * i / segments;
            float a1 = phase + 6.2831855F * (i + 0.78F) / segments;
            vertex(consumer, matrix, Mth.m_14089_(a0) * (radius + halfWidth),
                    Mth.m_14031_(a0) * (radius + halfWidth), z, r, g, b, alpha);
            vertex(consumer, matrix, Mth.m_14089_(a1) * (radius + halfWidth),
                    Mth.m_14031_(a1) * (radius + halfWidth), z, r, g, b, alpha);
            vertex(consumer, matrix, Mth.m_14089_(a1) * (radius - halfWidth),
                    Mth.m_14031_(a1) * (radius - halfWidth), z, r, g, b, alpha * 0.46F);
            vertex(consumer, matrix, Mth.m_14089_(a0) * (radius - halfWidth),
                    Mth.m_14031_(a0) * (radius - halfWidth), z, r, g, b, alpha * 0.46F);
        }
    }

    /**
     * Eight radial bars alternate long and short: even bars run from 0.49 to 0.67, odd bars from
     * 0.51 to 0.61. Each bar is 0.054 wide, and its gold inner end is fainter than its pale outer
     * end.
     */
    private static void drawEightSeals(VertexConsumer consumer, Matrix4f matrix,
            float z, float phase) {
        for (int i = 0; i < 8; i++) {
            float angle = phase + 6.2831855F * i / 8.0F;
            float c = Mth.m_14089_(angle);
            float s = Mth.m_14031_(angle);
            float px = -s;
            float py = c;
            float inner = i % 2 == 0 ? 0.49F : 0.51F;
            float outer = i % 2 == 0 ? 0.67F : 0.61F;
            float halfWidth = 0.027F;
            vertex(consumer, matrix, c * inner + px * halfWidth, s * inner + py * halfWidth,
                    z, GOLD_R, GOLD_G, GOLD_B, 0.34F);
            vertex(consumer, matrix, c * outer + px * halfWidth, s * outer + py * halfWidth,
                    z, 0.94F, 1.0F, 0.90F, 0.82F);
            vertex(consumer, matrix, c * outer - px * halfWidth, s * outer - py * halfWidth,
                    z, 0.94F, 1.0F, 0.90F, 0.82F);
            vertex(consumer, matrix, c * inner - px * halfWidth, s * inner - py * halfWidth,
                    z, GOLD_R, GOLD_G, GOLD_B, 0.34F);
        }
    }

    /**
     * Four diamonds centred at radius 0.29 reach 0.12 inward and outward. The inner point is
     * nearly transparent at 0.18 alpha, the outer point is gold, and the side points sit 0.035 off
     * the spoke.
     */
    private static void drawGuidanceStars(VertexConsumer consumer, Matrix4f matrix,
            float z, float phase) {
        for (int i = 0; i < 4; i++) {
            float angle = phase + 1.5707964F * i;
            float c = Mth.m_14089_(angle);
            float s = Mth.m_14031_(angle);
            float px = -s;
            float py = c;
            float center = 0.29F;
            float width = 0.035F;
            float tip = 0.12F;
            vertex(consumer, matrix, c * (center - tip), s * (center - tip), z,
                    0.90F, 1.0F, 0.92F, 0.18F);
            vertex(consumer, matrix, c * center + px * width, s * center + py * width,
                    z, 0.90F, 1.0F, 0.92F, 0.90F);
            vertex(consumer, matrix, c * (center + tip), s * (center + tip), z,
                    GOLD_R, GOLD_G, GOLD_B, 0.34F);
            vertex(consumer, matrix, c * center - px * width, s * center - py * width,
                    z, 0.90F, 1.0F, 0.92F, 0.90F);
        }
    }

    /**
     * The cross-section is a diamond with corners at ±r on the X and Y axes. The corners at z0 and
     * z1 are joined by four side quads, and the z0 end gets 72% alpha. A tiny r1 such as 0.008
     * makes the shape end in a point.
     */
    private static void drawDiamondFrustum(VertexConsumer consumer, Matrix4f matrix,
            float z0, float r0, float z1, float r1, float red, float green, float blue, float alpha) {
        float[][] points = {
                { r0, 0.0F, r1, 0.0F },
                { 0.0F, r0, 0.0F, r1 },
                { -r0, 0.0F, -r1, 0.0F },
                { 0.0F, -r0, 0.0F, -r1 }
        };
        for (int i = 0; i < 4; i++) {
            float[] a = points[i];
            float[] b = points[(i + 1) % 4];
            vertex(consumer, matrix, a[0], a[1], z0, red, green, blue, alpha * 0.72F);
            vertex(consumer, matrix, a[2], a[3], z1, red, green, blue, alpha);
            vertex(consumer, matrix, b[2], b[3], z1, red, green, blue, alpha);
            vertex(consumer, matrix, b[0], b[1], z0, red, green, blue, alpha * 0.72F);
        }
    }

    /**
     * Writes position, then colour, then the finishing call, in that order. Every vertex in this
     * renderer carries only these values.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, float x, float y,
            float z, float red, float green, float blue, float alpha) {
        consumer.m_252986_(matrix, x, y, z)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }

    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    @Override
    public ResourceLocation m_5478_(YingJieProjectile entity) {
        // The same location is returned for every entity, and the drawing above never reads it.
        return InventoryMenu.f_39692_;
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class ModClientSetup {
        private ModClientSetup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork runs the registrations on the main thread after the parallel setup
            // event. Two arrow types get NoopRenderer and draw nothing here, and the spear type
            // gets XuanDuSpearRenderer.
            event.enqueueWork(() -> {
                EntityRenderers.m_174036_(ModEntityTypes.YING_JIE_PROJECTILE.get(),
                        YingJieProjectileRenderer::new);
                EntityRenderers.m_174036_(ModEntityTypes.LIGHT_ARROW.get(), NoopRenderer::new);
                EntityRenderers.m_174036_(ModEntityTypes.CELESTIAL_ARROW.get(), NoopRenderer::new);
                EntityRenderers.m_174036_(ModEntityTypes.XUAN_DU_SPEAR.get(),
                        XuanDuSpearRenderer::new);
            });
        }
    }
}
