/*
 * Draws a spear entity entirely from coloured quads, with no model file, oriented along its
 * direction of travel. The render override builds one transformed matrix and then passes it, with
 * a tick-plus-partial time value, to the shape helpers. drawCompleteSpear stacks tapered
 * four-sided prisms from drawDiamond and adds drawGuard's fins. Rings and a gapped halo are added
 * only when the spear reports it is embedded. Every helper funnels into vertex, so each group of
 * four consecutive vertices forms one quad.
 */
package com.example.mymod.YingJie.ascension.client;

import com.example.mymod.YingJie.ascension.FiveQiDomain;
import com.example.mymod.YingJie.ascension.XuanDuSpearEntity;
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

/**
 * Renders the XuanDuSpear model directly with quads.
 */
public final class XuanDuSpearRenderer extends EntityRenderer<XuanDuSpearEntity> {
    public XuanDuSpearRenderer(EntityRendererProvider.Context ctx) { super(ctx); this.f_114477_ = 0.0F; }

    @Override public void m_7392_(XuanDuSpearEntity spear, float yRot, float a, PoseStack pose,
            MultiBufferSource buffer, int light) {
        Vec3 movement = spear.m_20184_();
        // A near-zero velocity gives no usable heading, so the direction is rebuilt from the
        // spear's two stored rotation angles instead.
        if (movement.m_82556_() < 1.0E-7) movement = Vec3.m_82498_(spear.m_146909_(), spear.m_146908_());
        double horizontal = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
        // Yaw is measured from the horizontal velocity components; for example, a velocity of (1,
        // 0, 0) gives atan2(1, 0) = 90 degrees and a pitch of 0.
        float yaw = (float) Math.toDegrees(Math.atan2(movement.f_82479_, movement.f_82481_));
        float pitch = (float) Math.toDegrees(Math.atan2(movement.f_82480_, horizontal));
        float time = spear.f_19797_ + a;
        // A slow breathing scale around 1.0 with amplitude 0.025, so roughly 0.975 to 1.025.
        float dormant = 1.0F + Mth.m_14031_(time * 0.16F) * 0.025F;

        // Rotations and scale stay inside this push, and the matching pop comes before the super
        // call so that the base renderer sees an unchanged stack.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        pose.m_85841_(dormant, dormant, dormant);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110502_());
        drawCompleteSpear(consumer, matrix, time, spear.isEmbedded());
        if (spear.isEmbedded()) {
            // A negative colour id falls back to a fixed teal; 0xA9FFE0 splits below into r =
            // 169/255 ≈ 0.66, g = 1.0 and b = 224/255 ≈ 0.88.
            int color = spear.getQiColor() < 0 ? 0xA9FFE0 : FiveQiDomain.QiColor.byId(spear.getQiColor()).rgb();
            float r = ((color >> 16) & 255) / 255.0F;
            float g = ((color >> 8) & 255) / 255.0F;
            float b = (color & 255) / 255.0F;
            // The two rings sit at the same depth and turn in opposite directions at different
            // rates.
            drawRing(consumer, matrix, -1.72F, 0.52F, time * 0.025F, r, g, b, 0.72F);
            drawRing(consumer, matrix, -1.72F, 0.33F, -time * 0.041F, 1.0F, 0.93F, 0.64F, 0.50F);
            drawBrokenHalo(consumer, matrix, -0.42F, 0.40F, time * 0.018F, r, g, b, 0.48F);
        }
        pose.m_85849_();
        super.m_7392_(spear, yRot, a, pose, buffer, light);
    }

    /**
     * Layers the spear from the tail forward along local z, which the pose rotation aligns with
     * the direction of travel. Overlapping translucent layers with shrinking radii give the core
     * its banded look.
     */
    private static void drawCompleteSpear(VertexConsumer consumer, Matrix4f matrix,
            float time, boolean embedded) {
        // shaft
        drawDiamond(consumer, matrix, -2.78F, 0.22F, 4.58F, 0.22F, 0.12F, 0.92F, 0.68F, 0.16F);
        // The first shaft diamond runs from z = -2.78 to -2.78 + 4.58 = 1.80.
        drawDiamond(consumer, matrix, -3.18F, 0.008F, 0.42F, 0.23F, 1.0F, 0.78F, 0.25F, 0.96F);
        drawDiamond(consumer, matrix, -2.76F, 0.23F, 0.26F, 0.13F, 0.18F, 0.92F, 0.68F, 0.94F);
        drawDiamond(consumer, matrix, -3.10F, 0.006F, 0.50F, 0.085F, 0.96F, 1.0F, 0.94F, 0.98F);
        // layered shaft core
        drawDiamond(consumer, matrix, -2.58F, 0.145F, 4.08F, 0.145F, 0.060F, 0.48F, 0.38F, 0.98F);
        drawDiamond(consumer, matrix, -2.55F, 0.105F, 4.02F, 0.105F, 0.100F, 0.92F, 0.67F, 0.98F);
        drawDiamond(consumer, matrix, -2.50F, 0.047F, 3.94F, 0.047F, 0.940F, 1.0F, 0.95F, 1.0F);
        for (int i = 0; i < 5; i++) {
            // Five collars are spaced 0.78 apart, at z = -2.10, -1.32, -0.54, 0.24 and 1.02.
            float z = -2.10F + i * 0.78F;
            drawDiamond(consumer, matrix, z, 0.18F, 0.10F, 0.18F, 1.0F, 0.73F, 0.20F, 0.90F);
            drawDiamond(consumer, matrix, z + 0.025F, 0.13F, 0.05F, 0.13F, 0.96F, 1.0F, 0.94F, 0.94F);
        }
        // guard fins
        drawGuard(consumer, matrix, time);
        // central spearhead with ridges
        drawDiamond(consumer, matrix, 1.38F, 0.180F, 0.34F, 0.30F, 1.0F, 0.73F, 0.20F, 0.96F);
        // A tiny end radius such as 0.006 tapers the prism almost to a point, which forms the
        // blade.
        drawDiamond(consumer, matrix, 1.62F, 0.340F, 1.58F, 0.006F, 0.08F, 0.82F, 0.62F, 0.96F);
        drawDiamond(consumer, matrix, 1.72F, 0.220F, 1.43F, 0.004F, 0.95F, 1.0F, 0.96F, 1.0F);
        drawDiamond(consumer, matrix, 1.78F, 0.420F, 1.48F, 0.004F, 0.30F, 1.0F, 0.76F, 0.32F);
        if (!embedded) {
            // Flight streamers, only drawn while the spear is not embedded.
            float pulse = 0.82F + Mth.m_14031_(time * 0.35F) * 0.08F;
            drawDiamond(consumer, matrix, -4.65F, 0.004F, 1.94F, 0.22F, 0.10F, 0.95F, 0.70F, 0.24F * pulse);
            drawDiamond(consumer, matrix, -4.10F, 0.003F, 1.43F, 0.065F, 0.96F, 1.0F, 0.94F, 0.62F * pulse);
        }
    }

    /**
     * Four kite-shaped fins sit 90 degrees apart at z = 1.46 and rotate together by 0.012 radians
     * per tick. Each quad runs from the inner left corner to the outer tip to the inner right
     * corner and back to the inner centre.
     */
    private static void drawGuard(VertexConsumer consumer, Matrix4f matrix, float time) {
        float spin = time * 0.012F;
        for (int finIndex = 0; finIndex < 4; finIndex++) {
            float angle = spin + finIndex * (float) (Math.PI * 0.5D);
            float x = Mth.m_14089_(angle), y = Mth.m_14031_(angle);
            // (px, py) is the fin direction rotated a quarter turn, so it spreads the fin's inner
            // base sideways by the half width.
            float px = -y, py = x;
            float inner = 0.140F, outer = 0.580F, half = 0.090F;
            float z = 1.46F;
            vertex(consumer, matrix, x * inner + px * half, y * inner + py * half, z - 0.10F, 1.0F, 0.72F, 0.18F, 0.52F);
            vertex(consumer, matrix, x * outer, y * outer, z, 0.94F, 1.0F, 0.94F, 0.98F);
            vertex(consumer, matrix, x * inner - px * half, y * inner - py * half, z + 0.10F, 1.0F, 0.72F, 0.18F, 0.52F);
            vertex(consumer, matrix, x * inner, y * inner, z, 0.08F, 0.88F, 0.64F, 0.88F);
        }
    }

    /**
     * Emits the four side quads of a prism whose cross-section is a diamond of radius r0 at z0 and
     * r1 at z0 + length. Equal radii give a straight prism, and unequal radii give a taper. The
     * end caps are left open.
     */
    private static void drawDiamond(VertexConsumer consumer, Matrix4f matrix, float z0,
            float r0, float length, float r1, float red, float green, float blue, float alpha) {
        float z1 = z0 + length;
        float[][] startRing = {{0.0F, r0}, {r0, 0.0F}, {0.0F, -r0}, {-r0, 0.0F}};
        float[][] endRing = {{0.0F, r1}, {r1, 0.0F}, {0.0F, -r1}, {-r1, 0.0F}};
        for (int i = 0; i < 4; i++) {
            // The mask wraps the last corner back to the first (3 becomes 0), which closes the
            // fourth face.
            int j = (i + 1) & 3;
            vertex(consumer, matrix, startRing[i][0], startRing[i][1], z0, red, green, blue, alpha);
            vertex(consumer, matrix, startRing[j][0], startRing[j][1], z0, red, green, blue, alpha);
            vertex(consumer, matrix, endRing[j][0], endRing[j][1], z1, red, green, blue, alpha);
            vertex(consumer, matrix, endRing[i][0], endRing[i][1], z1, red, green, blue, alpha);
        }
    }

    /**
     * Each of the 28 segments spans about 12.9 degrees. The outer edge sits at radius + 0.026 with
     * full alpha, and the inner edge fades to 40 percent, giving a soft inner rim.
     */
    private static void drawRing(VertexConsumer consumer, Matrix4f matrix, float z, float radius,
            float angleOffset, float r, float g, float b, float alpha) {
        int segments = 28; float halfWidth = 0.026F;
        for (int i = 0; i < segments; i++) {
            float a0 = 6.2831855F * i / segments + angleOffset;
            float a1 = 6.2831855F * (i + 1) / segments + angleOffset;
            vertex(consumer, matrix, Mth.m_14089_(a0) * (radius + halfWidth), Mth.m_14031_(a0) * (radius + halfWidth), z, r, g, b, alpha);
            vertex(consumer, matrix, Mth.m_14089_(a1) * (radius + halfWidth), Mth.m_14031_(a1) * (radius + halfWidth), z, r, g, b, alpha);
            vertex(consumer, matrix, Mth.m_14089_(a1) * (radius - halfWidth), Mth.m_14031_(a1) * (radius - halfWidth), z, r, g, b, alpha * 0.40F);
            vertex(consumer, matrix, Mth.m_14089_(a0) * (radius - halfWidth), Mth.m_14031_(a0) * (radius - halfWidth), z, r, g, b, alpha * 0.40F);
        }
    }

    private static void drawBrokenHalo(VertexConsumer consumer, Matrix4f matrix, float z,
            float radius, float angleOffset, float r, float g, float b, float alpha) {
        int segments = 24; float halfWidth = 0.025F;
        for (int i = 0; i < segments; i++) {
            // Every fourth slot is skipped, so only 18 of the 24 segments are drawn.
            if (i % 4 == 3) continue;
            float a0 = 6.2831855F * i / segments + angleOffset;
            // Each drawn arc fills only 0.72 of its slot, which leaves small gaps between
            // neighbours as well as the larger skipped ones.
            float a1 = 6.2831855F * (i + 0.72F) / segments + angleOffset;
            vertex(consumer, matrix, Mth.m_14089_(a0) * (radius + halfWidth), Mth.m_14031_(a0) * (radius + halfWidth), z, r, g, b, alpha);
            vertex(consumer, matrix, Mth.m_14089_(a1) * (radius + halfWidth), Mth.m_14031_(a1) * (radius + halfWidth), z, r, g, b, alpha);
            vertex(consumer, matrix, Mth.m_14089_(a1) * (radius - halfWidth), Mth.m_14031_(a1) * (radius - halfWidth), z, r, g, b, alpha * 0.28F);
            vertex(consumer, matrix, Mth.m_14089_(a0) * (radius - halfWidth), Mth.m_14031_(a0) * (radius - halfWidth), z, r, g, b, alpha * 0.28F);
        }
    }

    /**
     * The vertex is positioned through the pose matrix and carries a colour only, with no texture
     * coordinates.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z,
            float r, float g, float b, float alpha) {
        consumer.m_252986_(matrix, x, y, z).m_85950_(r, g, b, alpha).m_5752_();
    }

    /**
     * Returns the shared atlas location from InventoryMenu, while the quads drawn here write only
     * position and colour.
     */
    @Override public ResourceLocation m_5478_(XuanDuSpearEntity entity) {
        return InventoryMenu.f_39692_;
    }
}
