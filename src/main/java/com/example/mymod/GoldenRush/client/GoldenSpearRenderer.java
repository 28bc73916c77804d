/*
 * Draws a flying spear as untextured glowing shapes turned to face along the vector from
 * spear.m_20184_. The overridden m_7392_ turns the pose by a yaw and a pitch taken from that
 * vector. Under a further spin that grows with spear.f_19797_, it emits a trailing wake and two
 * nested lances. After that it draws two counter-rotating rings and a four-point crown behind the
 * head. Every shape goes through the vertex helper into one shared consumer, and each draw helper
 * emits a multiple of four vertices, so the groups of four never run into each other.
 */
package com.example.mymod.GoldenRush.client;

import com.example.mymod.GoldenRush.GoldenSpearEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class GoldenSpearRenderer extends EntityRenderer<GoldenSpearEntity> {
    public GoldenSpearRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(GoldenSpearEntity spear, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // If m_82556_ of the vector is below 1.0E-6, the fallback (0, 0, 1) is used instead. That
        // fallback gives renderYaw = atan2(0, 1) = 0 and renderPitch = atan2(0, 1) = 0, so a spear
        // with no usable vector points straight along +z.
        Vec3 motion = spear.m_20184_();
        if (motion.m_82556_() < 1.0E-6) {
            motion = new Vec3(0.0, 0.0, 1.0);
        }

        // Worked example: f_82479_ = 1, f_82480_ = 1 and f_82481_ = 0 give horizontal 1, yaw
        // atan2(1, 0) = 90° and pitch atan2(1, 1) = 45°.
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        float renderYaw = (float) Math.toDegrees(Math.atan2(motion.f_82479_, motion.f_82481_));
        float renderPitch = (float) Math.toDegrees(Math.atan2(motion.f_82480_, horizontal));
        // The spin angle is in degrees, 24 per unit of f_19797_. Adding partialTick lets it move
        // between whole values; at 10.5 it is 252°.
        float radiance = (spear.f_19797_ + partialTick) * 24.0F;

        poseStack.m_85836_();
        // Yaw is applied before pitch. Both stay in effect for every shape below, the rings and
        // crown included, because they sit under the outer m_85836_.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(renderYaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-renderPitch));

        poseStack.m_85836_();
        // This spin about Axis.f_252403_ reaches only the wake and the lances, whose matrix is
        // read before the inner m_85849_.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(radiance));
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // One consumer serves every shape, because vertex writes only a position and a colour and
        // no other per-vertex data.
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110502_());
        drawWake(consumer, matrix);
        // The wide orange lance (half waist 0.15) and the narrow pale one (0.065) overlap.
        // drawLance scales the tip base by 2.15, giving tip half widths 0.3225 and 0.13975.
        drawLance(consumer, matrix, 0.150F, 1.0F, 0.57F, 0.04F, 0.42F);
        drawLance(consumer, matrix, 0.065F, 1.0F, 0.95F, 0.66F, 1.0F);
        poseStack.m_85849_();

        // The matrix is read again after the inner m_85849_, so the rings and crown do not take
        // the radiance spin. Their own turning comes from the ringTurn arguments instead.
        matrix = poseStack.m_85850_().m_252922_();
        // This is the same angle in radians, the unit in which drawRing and drawCrown step around
        // a full turn of 6.2831855.
        float ringTurn = (float) Math.toRadians(radiance);
        drawRing(consumer, matrix, -0.760F, 0.310F, 0.032F, ringTurn, 1.0F, 0.73F, 0.10F, 0.86F);
        // The second ring turns 1.45 times as fast in the opposite direction and the crown turns
        // at 0.72 times. At radiance 180° the rings sit at π and −1.45π.
        drawRing(consumer, matrix, -1.040F, 0.190F, 0.022F, -ringTurn * 1.45F, 1.0F, 0.92F, 0.54F, 0.72F);
        drawCrown(consumer, matrix, -0.770F, ringTurn * 0.72F);

        poseStack.m_85849_();
        super.m_7392_(spear, yaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Each lance is a diamond body from z −1.42 to 0.78 with its waist at z 0, capped by a pyramid
     * tip from the 0.78 shoulder to 1.62. The tip base is 2.15 times the waist, so it flares out
     * where body and tip meet.
     */
    private static void drawLance(VertexConsumer consumer,
                                  Matrix4f matrix,
                                  float halfWaist,
                                  float red,
                                  float green,
                                  float blue,
                                  float edgeAlpha) {
        float tailZ = -1.420F;
        float shoulderZ = 0.780F;
        float tipZ = 1.620F;

        drawDiamond(consumer, matrix, tailZ, shoulderZ, halfWaist, red, green, blue, edgeAlpha);
        drawTip(consumer, matrix, shoulderZ, tipZ, halfWaist * 2.15F, red, green, blue, edgeAlpha);
    }

    /**
     * The wake lies at negative z behind the lance tail. A wide faint orange shape (edge alpha
     * 0.20) is overlaid by a narrower, brighter one (0.72) that starts closer to the lance.
     */
    private static void drawWake(VertexConsumer consumer, Matrix4f matrix) {
        drawTaperedDiamond(consumer, matrix, -3.350F, -0.620F, -0.340F, 0.170F, 1.0F, 0.52F, 0.02F, 0.20F);
        drawTaperedDiamond(consumer, matrix, -2.720F, -0.520F, -0.280F, 0.048F, 1.0F, 0.94F, 0.62F, 0.72F);
    }

    /**
     * Emits two crossed quads, one with y = 0 and one with x = 0, each ordered tail, side, front,
     * other side. The tail is fully transparent, the sides carry edgeAlpha and the front only 8%
     * of it. For the outer wake this means widest at z −0.62 and almost invisible at −0.34.
     */
    private static void drawTaperedDiamond(VertexConsumer consumer,
                                           Matrix4f matrix,
                                           float tailZ,
                                           float shoulderZ,
                                           float frontZ,
                                           float halfWaist,
                                           float red,
                                           float green,
                                           float blue,
                                           float edgeAlpha) {
        vertex(consumer, matrix, 0.0F, 0.0F, tailZ, red, green, blue, 0.0F);
        vertex(consumer, matrix, halfWaist, 0.0F, shoulderZ, red, green, blue, edgeAlpha);
        vertex(consumer, matrix, 0.0F, 0.0F, frontZ, red, green, blue, edgeAlpha * 0.08F);
        vertex(consumer, matrix, -halfWaist, 0.0F, shoulderZ, red, green, blue, edgeAlpha);

        vertex(consumer, matrix, 0.0F, 0.0F, tailZ, red, green, blue, 0.0F);
        vertex(consumer, matrix, 0.0F, halfWaist, shoulderZ, red, green, blue, edgeAlpha);
        vertex(consumer, matrix, 0.0F, 0.0F, frontZ, red, green, blue, edgeAlpha * 0.08F);
        vertex(consumer, matrix, 0.0F, -halfWaist, shoulderZ, red, green, blue, edgeAlpha);
    }

    /**
     * Uses the same crossed-quad layout, but the sides sit at z 0 and both ends are fully
     * transparent. Opacity therefore peaks across the waist and fades toward tail and front.
     */
    private static void drawDiamond(VertexConsumer consumer,
                                    Matrix4f matrix,
                                    float tailZ,
                                    float frontZ,
                                    float halfWaist,
                                    float red,
                                    float green,
                                    float blue,
                                    float edgeAlpha) {
        vertex(consumer, matrix, 0.0F, 0.0F, tailZ, red, green, blue, 0.0F);
        vertex(consumer, matrix, halfWaist, 0.0F, 0.0F, red, green, blue, edgeAlpha);
        vertex(consumer, matrix, 0.0F, 0.0F, frontZ, red, green, blue, 0.0F);
        vertex(consumer, matrix, -halfWaist, 0.0F, 0.0F, red, green, blue, edgeAlpha);

        vertex(consumer, matrix, 0.0F, 0.0F, tailZ, red, green, blue, 0.0F);
        vertex(consumer, matrix, 0.0F, halfWaist, 0.0F, red, green, blue, edgeAlpha);
        vertex(consumer, matrix, 0.0F, 0.0F, frontZ, red, green, blue, 0.0F);
        vertex(consumer, matrix, 0.0F, -halfWaist, 0.0F, red, green, blue, edgeAlpha);
    }

    /**
     * Each group of four repeats the tip point twice, so each quad collapses to a triangle joining
     * two neighbouring base corners to the tip. The four triangles form a pyramid whose base
     * corners sit at ±halfWidth on the two cross axes.
     */
    private static void drawTip(VertexConsumer consumer,
                                Matrix4f matrix,
                                float baseZ,
                                float tipZ,
                                float halfWidth,
                                float red,
                                float green,
                                float blue,
                                float alpha) {
        vertex(consumer, matrix, -halfWidth, 0.0F, baseZ, red, green, blue, alpha);
        vertex(consumer, matrix, 0.0F, halfWidth, baseZ, red, green, blue, alpha);
        vertex(consumer, matrix, 0.0F, 0.0F, tipZ, red, green, blue, alpha);
        vertex(consumer, matrix, 0.0F, 0.0F, tipZ, red, green, blue, alpha);

        vertex(consumer, matrix, 0.0F, 0.0F, tipZ, red, green, blue, alpha);
        vertex(consumer, matrix, 0.0F, 0.0F, tipZ, red, green, blue, alpha);
        vertex(consumer, matrix, 0.0F, halfWidth, baseZ, red, green, blue, alpha);
        vertex(consumer, matrix, halfWidth, 0.0F, baseZ, red, green, blue, alpha);

        vertex(consumer, matrix, 0.0F, 0.0F, tipZ, red, green, blue, alpha);
        vertex(consumer, matrix, 0.0F, 0.0F, tipZ, red, green, blue, alpha);
        vertex(consumer, matrix, halfWidth, 0.0F, baseZ, red, green, blue, alpha);
        vertex(consumer, matrix, 0.0F, -halfWidth, baseZ, red, green, blue, alpha);

        vertex(consumer, matrix, 0.0F, 0.0F, tipZ, red, green, blue, alpha);
        vertex(consumer, matrix, 0.0F, 0.0F, tipZ, red, green, blue, alpha);
        vertex(consumer, matrix, 0.0F, -halfWidth, baseZ, red, green, blue, alpha);
        vertex(consumer, matrix, -halfWidth, 0.0F, baseZ, red, green, blue, alpha);
    }

    private static void drawRing(VertexConsumer consumer,
                                 Matrix4f matrix,
                                 float z,
                                 float radius,
                                 float thickness,
                                 float rotation,
                                 float red,
                                 float green,
                                 float blue,
                                 float alpha) {
        // Twenty segments give steps of 6.2831855 / 20, which is 18° each.
        int segments = 20;
        for (int i = 0; i < segments; i++) {
            float a0 = rotation + 6.2831855F * i / segments;
            // At i = 19, a1 reaches a full turn past rotation, so the last segment ends where the
            // first began and the band closes.
            float a1 = rotation + 6.2831855F * (i + 1) / segments;
            // The first two vertices of each segment are scaled by radius + thickness at full
            // alpha, and the last two by radius − thickness at 45% alpha. The first ring therefore
            // spans 0.278 to 0.342.
            vertex(consumer, matrix, Mth.m_14089_(a0) * (radius + thickness), Mth.m_14031_(a0) * (radius + thickness), z,
                    red, green, blue, alpha);
            vertex(consumer, matrix, Mth.m_14089_(a1) * (radius + thickness), Mth.m_14031_(a1) * (radius + thickness), z,
                    red, green, blue, alpha);
            vertex(consumer, matrix, Mth.m_14089_(a1) * (radius - thickness), Mth.m_14031_(a1) * (radius - thickness), z,
                    red, green, blue, alpha * 0.45F);
            vertex(consumer, matrix, Mth.m_14089_(a0) * (radius - thickness), Mth.m_14031_(a0) * (radius - thickness), z,
                    red, green, blue, alpha * 0.45F);
        }
    }

    /**
     * Four kite-shaped points sit a quarter turn apart. (px, py) = (−y, x) is perpendicular to (x,
     * y), so the two dim base corners lie 0.045 to either side of the inner point at radius 0.33.
     * The bright tip is at 0.58, and a medium-bright inner point closes each group of four.
     */
    private static void drawCrown(VertexConsumer consumer, Matrix4f matrix, float z, float rotation) {
        for (int i = 0; i < 4; i++) {
            float angle = rotation + 1.5707964F * i;
            float x = Mth.m_14089_(angle);
            float y = Mth.m_14031_(angle);
            float px = -y;
            float py = x;
            float innerRadius = 0.330F;
            float tipRadius = 0.580F;
            float glow = 0.045F;
            vertex(consumer, matrix, x * innerRadius + px * glow, y * innerRadius + py * glow, z,
                    1.0F, 0.72F, 0.08F, 0.18F);
            vertex(consumer, matrix, x * tipRadius, y * tipRadius, z, 1.0F, 0.94F, 0.58F, 0.78F);
            vertex(consumer, matrix, x * innerRadius - px * glow, y * innerRadius - py * glow, z,
                    1.0F, 0.72F, 0.08F, 0.18F);
            vertex(consumer, matrix, x * innerRadius, y * innerRadius, z, 1.0F, 0.86F, 0.32F, 0.52F);
        }
    }

    /**
     * Writes one vertex through the matrix with a colour of four floats (every caller passes
     * values from 0 to 1). m_5752_ is called last for each vertex.
     */
    private static void vertex(VertexConsumer consumer,
                               Matrix4f matrix,
                               float x,
                               float y,
                               float z,
                               float red,
                               float green,
                               float blue,
                               float alpha) {
        consumer.m_252986_(matrix, x, y, z)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(GoldenSpearEntity entity) {
        return InventoryMenu.f_39692_;
    }
}
