/*
 * Builds spear shapes out of plain vertices. Each public draw method turns the direction into a
 * Basis, then lays out four-sided frustums at offsets from the tip measured along that direction;
 * the Luo form adds a four-fin guard and two gapped rings. Every offset and radius is multiplied
 * by scale, so one set of numbers serves any size. Basis.point maps (x, y, z) offsets to points,
 * and vertex sends each point with an Rgba colour through the matrix to the consumer, always in
 * groups of four.
 */
package com.example.mymod.YingJie.ascension.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Procedural spear geometry for the Luo, Rain and return spears.
 */
final class YingJieSpearVisuals {
	private YingJieSpearVisuals() {
	}

	static void drawLuoSpear(
			VertexConsumer consumer,
			Matrix4f matrix,
			Vec3 tip,
			Vec3 direction,
			float scale,
			int accentRgb,
			float alpha,
			float phase
	) {
		// A null Basis comes from a near-zero direction, and the whole spear is then skipped.
		Basis basis = Basis.create(direction);
		if (basis == null) {
			return;
		}

		// These three layers nest: each is thinner and starts and ends a little nearer the tip
		// than the one before. At scale 1 their radii are 0.170, 0.095 and 0.038.
		drawFrustum(consumer, matrix, tip, basis,
				-2.85F * scale, 0.170F * scale,
				-0.67F * scale, 0.170F * scale,
				0x126f55, alpha * 0.90F);
		drawFrustum(consumer, matrix, tip, basis,
				-2.78F * scale, 0.095F * scale,
				-0.62F * scale, 0.095F * scale,
				0x72f4c6, alpha);
		drawFrustum(consumer, matrix, tip, basis,
				-2.72F * scale, 0.038F * scale,
				-0.57F * scale, 0.038F * scale,
				0xf4fff8, alpha);

		drawFrustum(consumer, matrix, tip, basis,
				-0.76F * scale, 0.280F * scale,
				-0.48F * scale, 0.380F * scale,
				accentRgb, alpha * 0.94F);
		// The end radius 0.004 at z 0 is not multiplied by scale, so this layer narrows to almost
		// a point at the tip at any size. Its start radius of 0.42 is wider than the 0.38 end of
		// the layer before it.
		drawFrustum(consumer, matrix, tip, basis,
				-0.53F * scale, 0.420F * scale,
				0.0F, 0.004F,
				0x42dda8, alpha * 0.94F);
		drawFrustum(consumer, matrix, tip, basis,
				-0.48F * scale, 0.220F * scale,
				-0.015F * scale, 0.002F,
				0xf6fff9, alpha);

		drawGuard(consumer, matrix, tip, basis, -0.70F * scale, scale, accentRgb, alpha, phase);
		drawBrokenRing(consumer, matrix, tip, basis, -1.28F * scale, 0.42F * scale, phase,
				accentRgb, alpha * 0.74F);
		// This ring sits further back and is smaller, and it turns the opposite way at 1.35 times
		// the rate of phase.
		drawBrokenRing(consumer, matrix, tip, basis, -1.58F * scale, 0.29F * scale, -phase * 1.35F,
				0xa7ffe0, alpha * 0.56F);
	}

	/**
	 * Uses the same layering as the Luo spear but shorter and thinner, with no guard, rings or
	 * phase, and one colour for the outer layers.
	 */
	static void drawRainSpear(VertexConsumer consumer, Matrix4f matrix, Vec3 tip, Vec3 direction,
			float scale, int rgb, float alpha) {
		Basis basis = Basis.create(direction);
		if (basis == null) {
			return;
		}

		drawFrustum(consumer, matrix, tip, basis,
				-1.55F * scale, 0.075F * scale,
				-0.36F * scale, 0.075F * scale,
				rgb, alpha * 0.88F);
		drawFrustum(consumer, matrix, tip, basis,
				-1.48F * scale, 0.028F * scale,
				-0.30F * scale, 0.028F * scale,
				0xf8fffa, alpha);
		drawFrustum(consumer, matrix, tip, basis,
				-0.41F * scale, 0.180F * scale,
				0.0F, 0.003F,
				rgb, alpha);
		drawFrustum(consumer, matrix, tip, basis,
				-0.34F * scale, 0.075F * scale,
				-0.01F * scale, 0.002F,
				0xffffff, alpha);
	}

	static void drawReturnSpear(VertexConsumer consumer, Matrix4f matrix, Vec3 tip, Vec3 direction,
			float scale, int rgb, float alpha, float phase) {
		// drawLuoSpear already returns early on a near-zero direction. The Basis is built again
		// here only for the extra, larger ring, so it needs its own null check.
		drawLuoSpear(consumer, matrix, tip, direction, scale, rgb, alpha * 0.72F, phase);
		Basis basis = Basis.create(direction);
		if (basis != null) {
			drawBrokenRing(consumer, matrix, tip, basis, -1.12F * scale, 0.66F * scale,
					-phase * 0.80F, 0xffffff, alpha * 0.48F);
		}
	}

	private static void drawGuard(
			VertexConsumer consumer,
			Matrix4f matrix,
			Vec3 origin,
			Basis basis,
			float z,
			float scale,
			int rgb,
			float alpha,
			float phase
	) {
		Rgba color = Rgba.of(rgb, alpha);
		// The four fins sit at phase, phase + π/2, phase + π and phase + 3π/2. radial and tangent
		// are both built from that angle.
		for (int fin = 0; fin < 4; fin++) {
			float angle = phase + (float) Math.PI * 0.5F * fin;
			Vec3 radial = basis.right.m_82490_(Mth.m_14089_(angle)).m_82549_(basis.up.m_82490_(Mth.m_14031_(angle)));
			Vec3 tangent = basis.right.m_82490_(-Mth.m_14031_(angle)).m_82549_(basis.up.m_82490_(Mth.m_14089_(angle)));
			Vec3 center = basis.point(origin, 0.0F, 0.0F, z);
			// The two inner corners lie 0.13 out, on opposite sides by ±0.075 along tangent and
			// staggered ∓0.06 along forward. With the 0.50 outer point and the centre, each fin is
			// a twisted four-vertex blade.
			Vec3 innerA = center.m_82549_(radial.m_82490_(0.13F * scale)).m_82549_(tangent.m_82490_(0.075F * scale))
					.m_82549_(basis.forward.m_82490_(-0.06F * scale));
			Vec3 outer = center.m_82549_(radial.m_82490_(0.50F * scale));
			Vec3 innerB = center.m_82549_(radial.m_82490_(0.13F * scale)).m_82549_(tangent.m_82490_(-0.075F * scale))
					.m_82549_(basis.forward.m_82490_(0.06F * scale));
			vertex(consumer, matrix, innerA, color.withAlpha(alpha * 0.42F));
			vertex(consumer, matrix, outer, color);
			vertex(consumer, matrix, innerB, color.withAlpha(alpha * 0.42F));
			vertex(consumer, matrix, center, Rgba.of(0xeffff6, alpha * 0.82F));
		}
	}

	private static void drawBrokenRing(
			VertexConsumer consumer,
			Matrix4f matrix,
			Vec3 origin,
			Basis basis,
			float z,
			float radius,
			float phase,
			int rgb,
			float alpha
	) {
		int segments = 24;
		// The width has a floor so small rings stay visible. At radius 0.42 the width is 0.0231,
		// and below about 0.327 the 0.018 floor takes over.
		float width = Math.max(0.018F, radius * 0.055F);
		Rgba color = Rgba.of(rgb, alpha);
		for (int index = 0; index < segments; index++) {
			// every fourth segment is left out to break the ring
			if (index % 4 == 3) {
				continue;
			}
			// Of the 24 slots, 18 are drawn, and each covers 0.72 of its 2π/24 slot. Small gaps
			// therefore also separate neighbouring segments besides the larger missing ones.
			float startAngle = 6.2831855F * index / segments + phase;
			float endAngle = 6.2831855F * (index + 0.72F) / segments + phase;
			vertex(consumer, matrix,
					basis.point(origin, Mth.m_14089_(startAngle) * (radius + width),
							Mth.m_14031_(startAngle) * (radius + width), z),
					color);
			vertex(consumer, matrix,
					basis.point(origin, Mth.m_14089_(endAngle) * (radius + width),
							Mth.m_14031_(endAngle) * (radius + width), z),
					color);
			// The inner edge at radius minus width fades to 25% alpha, while the outer edge keeps
			// full alpha.
			vertex(consumer, matrix,
					basis.point(origin, Mth.m_14089_(endAngle) * (radius - width),
							Mth.m_14031_(endAngle) * (radius - width), z),
					color.withAlpha(alpha * 0.25F));
			vertex(consumer, matrix,
					basis.point(origin, Mth.m_14089_(startAngle) * (radius - width),
							Mth.m_14031_(startAngle) * (radius - width), z),
					color.withAlpha(alpha * 0.25F));
		}
	}

	private static void drawFrustum(
			VertexConsumer consumer,
			Matrix4f matrix,
			Vec3 origin,
			Basis basis,
			float zA,
			float radiusA,
			float zB,
			float radiusB,
			int rgb,
			float alpha
	) {
		// Each row is one of four corner directions. Columns 0 and 1 give x and y at zA, and
		// columns 2 and 3 give x and y at zB.
		float[][] points = {
				{radiusA, 0.0F, radiusB, 0.0F},
				{0.0F, radiusA, 0.0F, radiusB},
				{-radiusA, 0.0F, -radiusB, 0.0F},
				{0.0F, -radiusA, 0.0F, -radiusB}
		};
		Rgba color = Rgba.of(rgb, alpha);
		for (int index = 0; index < 4; index++) {
			float[] current = points[index];
			// The modulo wraps the last side back to the first row, which closes the sleeve.
			float[] next = points[(index + 1) % 4];
			// The zA end is drawn at 72% alpha, and the zB end nearer the tip is drawn at full
			// alpha.
			vertex(consumer, matrix, basis.point(origin, current[0], current[1], zA),
					color.withAlpha(alpha * 0.72F));
			vertex(consumer, matrix, basis.point(origin, current[2], current[3], zB), color);
			vertex(consumer, matrix, basis.point(origin, next[2], next[3], zB), color);
			vertex(consumer, matrix, basis.point(origin, next[0], next[1], zA),
					color.withAlpha(alpha * 0.72F));
		}
	}

	private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point, Rgba color) {
		// The position is narrowed to float before the three consumer calls, which are chained in
		// this order for each vertex.
		consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
				.m_85950_(color.red, color.green, color.blue, color.alpha)
				.m_5752_();
	}

	private record Basis(Vec3 right, Vec3 up, Vec3 forward) {
		private static Basis create(Vec3 direction) {
			if (direction.m_82556_() < 1.0E-8D) {
				return null;
			}
			Vec3 forward = direction.m_82541_();
			// When the magnitude of forward.f_82480_ exceeds 0.92, the X axis replaces the Y axis.
			// This keeps the reference well away from forward when the two are combined by
			// m_82537_.
			Vec3 reference = Math.abs(forward.f_82480_) > 0.92D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
			Vec3 right = reference.m_82537_(forward).m_82541_();
			Vec3 up = forward.m_82537_(right).m_82541_();
			return new Basis(right, up, forward);
		}

		private Vec3 point(Vec3 origin, float x, float y, float z) {
			return origin.m_82549_(right.m_82490_(x)).m_82549_(up.m_82490_(y)).m_82549_(forward.m_82490_(z));
		}
	}

	private record Rgba(float red, float green, float blue, float alpha) {
		private static Rgba of(int rgb, float alpha) {
			// This unpacks a 0xRRGGBB value into 0 to 1 channels. For example, the 0x72 byte of
			// 0x72f4c6 gives 114 / 255 ≈ 0.447 red.
			return new Rgba(((rgb >> 16) & 255) / 255.0F, ((rgb >> 8) & 255) / 255.0F,
					(rgb & 255) / 255.0F, alpha);
		}

		/**
		 * withAlpha keeps the colour channels and replaces only alpha; the faded edges of fins,
		 * rings and frustums use it.
		 */
		private Rgba withAlpha(float newAlpha) {
			return new Rgba(red, green, blue, newAlpha);
		}
	}
}
