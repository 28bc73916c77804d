/*
 * Keeps a client-side list of short-lived rift blades that addEffect spawns in patterns, drops
 * them as they expire on each client tick, and draws them after particles on each frame. addEffect
 * seeds a RandomSource from the caller's seed, so the same seed gives the same layout, then caps
 * the list by removing the earliest-added blades. Each RiftBlade builds its jagged outline once,
 * in its own axes, and is then drawn twice per frame, first with a portal render type and then as
 * colored glow quads, translated relative to the camera. The shared list is cleared when the level
 * changes or the player logs out.
 */
package com.example.mymod.sword.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialRiftVisualRenderer {
	/**
	 * trimOldestRifts enforces this cap only after addEffect adds blades, by cutting from the
	 * front of the list, where the earliest-added blades sit.
	 */
	private static final int MAX_ACTIVE_RIFTS = 180;
	/**
	 * Stored squared so it can be compared directly with the squared camera distance; blades more
	 * than 96 units away are skipped by hasVisibleRift and renderPass.
	 */
	private static final double MAX_RENDER_DISTANCE_SQR = 96.0D * 96.0D;
	/**
	 * Kept in insertion order, which trimOldestRifts relies on; addEffect, the tick, render and
	 * logout handlers all read or change it.
	 */
	private static final List<RiftBlade> ACTIVE_RIFTS = new ArrayList<>();
	/**
	 * Compared by reference, so any switch to a different level object discards the blades
	 * collected for the previous one.
	 */
	private static ClientLevel lastLevel;

	private CelestialRiftVisualRenderer() {
	}

	/**
	 * Effect types 0 to 4 choose a spawn pattern; any other type returns before trimming and adds
	 * nothing. The parameters mean different things per pattern, and some are ignored: angle by
	 * types 1 and 2, intensity by types 2 and 3, empowered by types 3 and 4.
	 */
	public static void addEffect(int effectType, double x, double y, double z, long seed, float scale, float angle, int intensity, boolean empowered) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null) {
			return;
		}
		// Resetting here as well as in the tick handler keeps an effect that arrives before the
		// first tick in a new level from mixing with blades from the old one.
		if (minecraft.f_91073_ != lastLevel) {
			ACTIVE_RIFTS.clear();
			lastLevel = minecraft.f_91073_;
		}
		// Every random draw in the pattern methods goes through this source in a fixed order, so
		// one seed reproduces positions, sizes and per-blade seeds exactly.
		RandomSource random = RandomSource.m_216335_(seed);
		Vec3 center = new Vec3(x, y, z);
		// Base start time; patterns add small per-blade delays, so later blades in a pattern
		// appear fractions of a tick after earlier ones.
		double now = minecraft.f_91073_.m_46467_();
		switch (effectType) {
			case 0 -> addCastStart(center, random, now, scale, angle, intensity, empowered);
			case 1 -> addDimensionalStrike(center, random, now, scale, intensity, empowered);
			case 2 -> addCelestialBurst(center, random, now, scale, empowered);
			case 3 -> addShadowStrike(center, random, now, scale, angle);
			case 4 -> addComboSlash(center, random, now, scale, angle, intensity);
			default -> {
				return;
			}
		}
		trimOldestRifts();
	}

	/**
	 * Places blades evenly around a horizontal ring of growing radius, alternating between heights
	 * 0.15 and 0.57, each turned a quarter turn from its radial angle so it lies along the ring.
	 */
	private static void addCastStart(Vec3 center, RandomSource random, double now, float size, float direction, int progress, boolean ascended) {
		// Empowered gives 6; otherwise progress 0 or 1 gives 3, progress 2 or 3 gives 4, and
		// progress 4 or more gives 5. The radius is 0.75 plus 0.12 per step, so progress 3 gives
		// 1.11.
		int count = ascended ? 6 : 3 + Math.min(2, progress / 2);
		double radius = 0.75D + progress * 0.12D;
		for (int i = 0; i < count; i++) {
			double angle = direction + Math.PI * 2.0D * i / count;
			Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0.15D + (i % 2) * 0.42D, Math.sin(angle) * radius);
			double vertical = (random.m_188500_() - 0.5D) * 0.7D;
			addRift(new RiftBlade(point, angle + Math.PI * 0.5D, vertical, size * (0.42D + random.m_188500_() * 0.16D),
					0.12D + progress * 0.012D, now + i * 0.35D, ascended ? 11.0D : 8.0D, random.m_188505_(), ascended, RiftPalette.CHARGE));
		}
	}

	/**
	 * Scatters 2 or 3 blades in a disk from 14% to 86% of range around the center. The height
	 * offset runs from -0.32 to 0.68 of spawnHeight, so most blades sit above the center.
	 * spawnHeight is capped at 4.6, so range 10 gives 4.2 and range 20 gives 4.6.
	 */
	private static void addDimensionalStrike(Vec3 center, RandomSource random, double now, float range, int progress, boolean ascended) {
		int count = ascended ? 3 : 2;
		double spawnHeight = Math.min(4.6D, range * 0.42D);
		for (int i = 0; i < count; i++) {
			double distance = range * (0.14D + random.m_188500_() * 0.72D);
			double theta = random.m_188500_() * Math.PI * 2.0D;
			Vec3 point = center.m_82520_(Math.cos(theta) * distance, (random.m_188500_() - 0.32D) * spawnHeight, Math.sin(theta) * distance);
			double orientation = random.m_188500_() * Math.PI * 2.0D;
			// With progress 2 the base length is 5.7. When not empowered the first blade keeps 5.7
			// and the second gets 5.7 × 0.76 ≈ 4.33; when empowered every blade gets 5.7 × 1.35 ≈
			// 7.70.
			double length = (3.6D + progress * 1.05D) * (ascended ? 1.35D : (i == 0 ? 1.0D : 0.76D));
			double width = (0.18D + progress * 0.042D) * (ascended ? 1.5D : 1.0D);
			double delay = i * 0.55D;
			addRift(new RiftBlade(point, orientation, (random.m_188500_() - 0.5D) * (ascended ? 1.45D : 1.05D), length, width,
					now + delay, ascended ? 12.0D : 9.0D, random.m_188505_(), ascended, ascended ? RiftPalette.ASCENDED : RiftPalette.DIMENSIONAL));
		}
	}

	/**
	 * Spreads 5 or 8 blades evenly around a full turn, each jittered by up to ±0.15 rad and placed
	 * in a small box around the center. Each is flagged empowered, so it breathes and gets the
	 * thicker rim and longer closing fade.
	 */
	private static void addCelestialBurst(Vec3 center, RandomSource random, double now, float size, boolean ascended) {
		int count = ascended ? 8 : 5;
		for (int i = 0; i < count; i++) {
			double theta = Math.PI * 2.0D * i / count + (random.m_188500_() - 0.5D) * 0.3D;
			Vec3 point = center.m_82520_((random.m_188500_() - 0.5D) * 0.5D, (random.m_188500_() - 0.5D) * 0.65D, (random.m_188500_() - 0.5D) * 0.5D);
			addRift(new RiftBlade(point, theta, (random.m_188500_() - 0.5D) * 1.7D, size * (1.35D + random.m_188500_() * 0.65D),
					size * (0.09D + random.m_188500_() * 0.035D), now + i * 0.22D, ascended ? 14.0D : 10.0D, random.m_188505_(), true, RiftPalette.BURST));
		}
	}

	/**
	 * Two fixed blades with no random layout. The second is raised 0.16, turned 0.24 rad further
	 * and is 72% as long; it starts 0.8 ticks later and ends at now + 8.8, while the first ends at
	 * now + 10.
	 */
	private static void addShadowStrike(Vec3 center, RandomSource random, double now, float size, float direction) {
		addRift(new RiftBlade(center, direction + Math.PI * 0.5D, 0.10D, size, 0.27D, now, 10.0D, random.m_188505_(), false, RiftPalette.SHADOW));
		addRift(new RiftBlade(center.m_82520_(0.0D, 0.16D, 0.0D), direction + Math.PI * 0.5D + 0.24D, -0.22D,
				size * 0.72D, 0.16D, now + 0.8D, 8.0D, random.m_188505_(), false, RiftPalette.SHADOW));
	}

	/**
	 * Step 3 is the finisher: length 1.58 × range, width 0.55, fade 9, empowered. Steps 0 to 2
	 * tilt the blade and lengthen it slightly per step, so step 1 gives 1.39 × range and width
	 * 0.385. Any step above 3 keeps the non-finisher formulas with zero tilt, so step 4 gives 1.54
	 * × range.
	 */
	private static void addComboSlash(Vec3 center, RandomSource random, double now, float range, float direction, int step) {
		double inclination = switch (step) {
			case 0 -> -0.62D;
			case 1 -> 0.70D;
			case 2 -> -0.34D;
			default -> 0.0D;
		};
		double length = range * (step == 3 ? 1.58D : 1.34D + step * 0.05D);
		double width = step == 3 ? 0.55D : 0.35D + step * 0.035D;
		double angle = direction + Math.PI * 0.5D;
		// The trailing blade shifts against the tilt: step 0 rises by 0.0496, step 1 drops by
		// 0.056.
		double verticalBias = step == 3 ? 0.10D : -inclination * 0.08D;
		double fade = step == 3 ? 9.0D : 6.0D;
		addRift(new RiftBlade(center, angle, inclination, length, width, now, fade, random.m_188505_(), step == 3, RiftPalette.COMBO));
		Vec3 forward = new Vec3(Math.cos(direction), 0.0D, Math.sin(direction));
		// The edge blade sits 0.1 behind the main blade along the facing direction. It starts 0.55
		// later and its fade is one tick shorter, so it ends 0.45 ticks before the main blade. Its
		// small twist alternates sign with step parity.
		Vec3 trailingCenter = center.m_82546_(forward.m_82490_(0.1D)).m_82520_(0.0D, verticalBias, 0.0D);
		addRift(new RiftBlade(trailingCenter, angle + (step % 2 == 0 ? 0.035D : -0.035D), inclination * 0.94D, length * 0.91D,
				width * 0.42D, now + 0.55D, fade - 1.0D, random.m_188505_(), false, RiftPalette.COMBO_EDGE));
	}

	private static void addRift(RiftBlade rift) {
		ACTIVE_RIFTS.add(rift);
	}

	/**
	 * For example, 185 blades give an overflow of 5, and the first five entries are removed in one
	 * range clear.
	 */
	private static void trimOldestRifts() {
		int overflow = ACTIVE_RIFTS.size() - MAX_ACTIVE_RIFTS;
		if (overflow > 0) {
			ACTIVE_RIFTS.subList(0, overflow).clear();
		}
	}

	/**
	 * Runs only in the END phase. It first clears the list on any level change, including a change
	 * to no level, then expires blades against the whole-tick game time.
	 */
	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ != lastLevel) {
			ACTIVE_RIFTS.clear();
			lastLevel = minecraft.f_91073_;
		}
		if (minecraft.f_91073_ == null) {
			return;
		}
		double gameTime = minecraft.f_91073_.m_46467_();
		// A blade that has not started yet is not finished, so it stays in the list until its
		// delay and duration have passed.
		ACTIVE_RIFTS.removeIf(rift -> rift.isFinished(gameTime));
	}

	/**
	 * Draws only at the AFTER_PARTICLES stage. Portal geometry goes to the first render type and
	 * glow quads to the second; renderPass is told which by portalPass.
	 */
	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE_RIFTS.isEmpty()) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null) {
			return;
		}
		Vec3 cameraPosition = minecraft.f_91063_.m_109153_().m_90583_();
		// Adding the partial tick lets the opening, closing and growth curves advance smoothly
		// between ticks.
		double gameTime = minecraft.f_91073_.m_46467_() + event.getPartialTick();
		PoseStack pose = event.getPoseStack();
		MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
		// Returns before either render type is requested when every blade is out of range, not yet
		// started or already past its end.
		if (!hasVisibleRift(cameraPosition, gameTime)) {
			return;
		}

		VertexConsumer effectConsumer = buffers.m_6299_(RenderType.m_173239_());
		renderPass(pose, cameraPosition, gameTime, effectConsumer, true);
		buffers.m_109912_(RenderType.m_173239_());

		VertexConsumer glowConsumer = buffers.m_6299_(RenderType.m_110502_());
		renderPass(pose, cameraPosition, gameTime, glowConsumer, false);
		buffers.m_109912_(RenderType.m_110502_());

	}

	/**
	 * Uses the same distance and time filter as renderPass, so it is true exactly when renderPass
	 * would draw at least one blade.
	 */
	private static boolean hasVisibleRift(Vec3 cameraPosition, double gameTime) {
		for (RiftBlade rift : ACTIVE_RIFTS) {
			if (rift.center.m_82557_(cameraPosition) > MAX_RENDER_DISTANCE_SQR || !rift.isVisible(gameTime)) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Each blade's points are relative to its own center, so the pose is translated by center
	 * minus camera. The push and pop keep that translation from carrying over to the next blade.
	 */
	private static void renderPass(PoseStack pose, Vec3 cameraPosition, double gameTime, VertexConsumer vertexConsumer, boolean portalPass) {
		for (RiftBlade rift : ACTIVE_RIFTS) {
			if (rift.center.m_82557_(cameraPosition) > MAX_RENDER_DISTANCE_SQR || !rift.isVisible(gameTime)) {
				continue;
			}
			pose.m_85836_();
			pose.m_85837_(rift.center.f_82479_ - cameraPosition.f_82479_, rift.center.f_82480_ - cameraPosition.f_82480_, rift.center.f_82481_ - cameraPosition.f_82481_);
			if (portalPass) {
				rift.renderPortal(pose.m_85850_().m_252922_(), vertexConsumer, gameTime);
			} else {
				rift.renderGlow(pose.m_85850_().m_252922_(), vertexConsumer, gameTime);
			}
			pose.m_85849_();
		}
	}

	/**
	 * Forgetting the level here also makes the next addEffect or tick treat the next level as new.
	 */
	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		ACTIVE_RIFTS.clear();
		lastLevel = null;
	}

	/**
	 * Smoothstep on the clamped input: 3x² − 2x³. For example 0.25 gives 0.15625 and 0.5 gives
	 * 0.5; inputs at or below 0 give 0 and inputs at or above 1 give 1.
	 */
	private static double smooth(double value) {
		double clamped = Mth.m_14008_(value, 0.0D, 1.0D);
		return clamped * clamped * (3.0D - 2.0D * clamped);
	}

	/**
	 * RGBA components from 0 to 1; only the glow pass reads them, since portalQuad writes no
	 * color.
	 */
	private enum RiftPalette {
		CHARGE(0.18F, 0.54F, 1.0F, 0.78F),
		DIMENSIONAL(0.08F, 0.32F, 1.0F, 0.88F),
		ASCENDED(0.52F, 0.20F, 1.0F, 0.96F),
		BURST(0.82F, 0.72F, 1.0F, 1.0F),
		SHADOW(0.42F, 0.08F, 0.65F, 0.90F),
		COMBO(0.18F, 0.42F, 1.0F, 0.96F),
		COMBO_EDGE(0.78F, 0.90F, 1.0F, 0.82F);

		private final float red;
		private final float green;
		private final float blue;
		private final float alpha;

		RiftPalette(float red, float green, float blue, float alpha) {
			this.red = red;
			this.green = green;
			this.blue = blue;
			this.alpha = alpha;
		}
	}

	/**
	 * A jagged blade lying along tangent, with jags along widthAxis and depth jitter along normal;
	 * its shape is fixed at construction and only its timing-driven scale changes per frame.
	 */
	private static final class RiftBlade {
		/**
		 * Nine segments mean ten outline points, so each per-point array has SEGMENTS + 1 entries.
		 */
		private static final int SEGMENTS = 9;

		private final Vec3 center;
		private final Vec3 tangent;
		private final Vec3 widthAxis;
		private final Vec3 normal;
		private final double length;
		private final double width;
		private final double startTick;
		private final double durationTicks;
		private final boolean empowered;
		private final RiftPalette palette;
		/**
		 * Lateral jag per point, in units of width, from -0.36 to 0.36.
		 */
		private final double[] offsets = new double[SEGMENTS + 1];
		private final double[] depthOffsets = new double[SEGMENTS + 1];
		private final double[] widths = new double[SEGMENTS + 1];

		private RiftBlade(Vec3 center, double orientation, double inclination, double length, double width, double startTick, double durationTicks, long seed, boolean empowered, RiftPalette palette) {
			this.center = center;
			// Inclination is the y component before normalizing, so an inclination of 1.0 tilts
			// the blade 45 degrees.
			this.tangent = new Vec3(Math.cos(orientation), inclination, Math.sin(orientation)).m_82541_();
			Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
			// Removes up's component along tangent. Because tangent has unit length, the
			// remainder's squared length is 1 − y², so the fallback applies only when y² exceeds
			// 0.9999, a nearly vertical blade. The fallback then uses a horizontal perpendicular.
			Vec3 projectedUp = up.m_82546_(tangent.m_82490_(tangent.f_82480_));
			if (projectedUp.m_82556_() < 0.0001D) {
				projectedUp = new Vec3(-tangent.f_82481_, 0.0D, tangent.f_82479_);
			}
			this.widthAxis = projectedUp.m_82541_();
			// The cross product of two perpendicular unit vectors, so tangent, widthAxis and
			// normal form an orthonormal frame.
			this.normal = tangent.m_82537_(widthAxis).m_82541_();
			this.length = length;
			this.width = width;
			this.startTick = startTick;
			this.durationTicks = durationTicks;
			this.empowered = empowered;
			this.palette = palette;

			RandomSource random = RandomSource.m_216335_(seed);
			for (int i = 0; i <= SEGMENTS; i++) {
				double t = i / (double) SEGMENTS;
				// The taper is 0 at both tips and 1 at the middle; at t = 1/9 it is about 0.64.
				// The max below keeps tip widths at least 0.035 × 0.72.
				double taper = Math.pow(Math.sin(Math.PI * t), 0.42D);
				offsets[i] = (random.m_188500_() - 0.5D) * 0.72D;
				depthOffsets[i] = (random.m_188500_() - 0.5D) * 0.18D;
				widths[i] = Math.max(0.035D, taper) * (0.72D + random.m_188500_() * 0.48D);
			}
			// Pin both tips to the blade's center line.
			offsets[SEGMENTS] = offsets[0] = 0.0D;
			depthOffsets[SEGMENTS] = depthOffsets[0] = 0.0D;
		}

		/**
		 * A blade before startTick is neither visible nor finished, so the tick handler keeps it
		 * while the renderer skips it.
		 */
		private boolean isVisible(double gameTime) {
			return gameTime >= startTick && !isFinished(gameTime);
		}

		private boolean isFinished(double gameTime) {
			return gameTime > startTick + durationTicks;
		}

		/**
		 * Opening ramps over 0.65, 2.0 or 2.8 ticks, closing over the last 3.5 or 5 ticks, and
		 * length grows from 20% to full over extendDuration. For example, a plain blade at age 1
		 * has opening smooth(0.5) = 0.5.
		 */
		private void renderPortal(Matrix4f matrix, VertexConsumer vertexConsumer, double gameTime) {
			double age = gameTime - startTick;
			double remaining = durationTicks - age;
			double openDuration = isComboPalette() ? 0.65D : empowered ? 2.8D : 2.0D;
			double extendDuration = isComboPalette() ? 0.72D : 2.2D;
			double opening = smooth(age / openDuration);
			// A blade whose duration is shorter than this window never reaches full closing. A
			// combo edge with fade 5 starts fading at age 1.5.
			double closing = smooth(remaining / (empowered ? 5.0D : 3.5D));
			double visibility = opening * closing;
			double growth = 0.20D + 0.80D * smooth(age / extendDuration);
			double breath = empowered ? 0.92D + Math.sin(age * 1.7D) * 0.08D : 1.0D;

			for (int i = 0; i < SEGMENTS; i++) {
				Vec3 start = point(i, growth);
				Vec3 end = point(i + 1, growth);
				double halfStart = width * widths[i] * visibility * breath;
				double halfEnd = width * widths[i + 1] * visibility * breath;
				// Segments too thin to see are skipped, which usually means the tips early in
				// opening and late in closing.
				if (halfStart < 0.001D && halfEnd < 0.001D) {
					continue;
				}
				// Both windings, so the rift is visible from either side.
				Vec3 end0 = end.m_82549_(widthAxis.m_82490_(halfEnd));
				Vec3 end1 = end.m_82546_(widthAxis.m_82490_(halfEnd));
				Vec3 start1 = start.m_82546_(widthAxis.m_82490_(halfStart));
				Vec3 start0 = start.m_82549_(widthAxis.m_82490_(halfStart));
				portalQuad(vertexConsumer, matrix, start0, end0, end1, start1);
				portalQuad(vertexConsumer, matrix, start1, end1, end0, start0);
			}
		}

		/**
		 * Uses the same timing as renderPortal so the rims and core track the portal's width. Each
		 * segment gets one rim per side plus a thin bright core line.
		 */
		private void renderGlow(Matrix4f matrix, VertexConsumer vertexConsumer, double gameTime) {
			double age = gameTime - startTick;
			double remaining = durationTicks - age;
			double openDuration = isComboPalette() ? 0.65D : empowered ? 2.8D : 2.0D;
			double extendDuration = isComboPalette() ? 0.72D : 2.2D;
			double opening = smooth(age / openDuration);
			double closing = smooth(remaining / (empowered ? 5.0D : 3.5D));
			double visibility = opening * closing;
			double growth = 0.20D + 0.80D * smooth(age / extendDuration);
			double breath = empowered ? 0.92D + Math.sin(age * 1.7D) * 0.08D : 1.0D;

			for (int i = 0; i < SEGMENTS; i++) {
				Vec3 start = point(i, growth);
				Vec3 end = point(i + 1, growth);
				double halfStart = width * widths[i] * visibility * breath;
				double halfEnd = width * widths[i + 1] * visibility * breath;
				if (halfStart < 0.001D && halfEnd < 0.001D) {
					continue;
				}

				// Rims scale with visibility, so they shrink together with the portal.
				double rimWidth = (empowered ? 0.095D : 0.065D) * visibility;
				drawEdge(vertexConsumer, matrix, start, end, halfStart, halfEnd, rimWidth, 1.0D);
				// Negative half widths with side −1 mirror the rim onto the opposite edge, growing
				// outward from that edge.
				drawEdge(vertexConsumer, matrix, start, end, -halfStart, -halfEnd, rimWidth, -1.0D);

				// The core half width is at least 0.012 and otherwise 4.5% of width; width 0.35
				// gives 0.01575. It ignores the per-point widths, so the core stays a uniform line
				// raised 0.012 along normal.
				double coreHalfStart = Math.max(0.012D, width * 0.045D) * visibility;
				Vec3 coreOffset = normal.m_82490_(0.012D);
				colorQuad(vertexConsumer, matrix,
						start.m_82549_(widthAxis.m_82490_(coreHalfStart)).m_82549_(coreOffset),
						end.m_82549_(widthAxis.m_82490_(coreHalfStart)).m_82549_(coreOffset),
						end.m_82546_(widthAxis.m_82490_(coreHalfStart)).m_82549_(coreOffset),
						start.m_82546_(widthAxis.m_82490_(coreHalfStart)).m_82549_(coreOffset),
						0.92F, 0.97F, 1.0F, (float) (palette.alpha * visibility));
			}
		}

		/**
		 * Spans from −length × growth / 2 to +length × growth / 2 along tangent. Index 0 at full
		 * growth lies exactly at −length/2, because its offsets are pinned to zero.
		 */
		private Vec3 point(int index, double growth) {
			double t = index / (double) SEGMENTS;
			return tangent.m_82490_((t - 0.5D) * length * growth)
					.m_82549_(widthAxis.m_82490_(offsets[index] * width))
					.m_82549_(normal.m_82490_(depthOffsets[index] * width));
		}

		/**
		 * Combo palettes open in 0.65 ticks and reach full length in 0.72.
		 */
		private boolean isComboPalette() {
			return palette == RiftPalette.COMBO || palette == RiftPalette.COMBO_EDGE;
		}

		/**
		 * Builds a band from the inner edge outward by width in the direction given by side, then
		 * overlays a narrower colored band.
		 */
		private void drawEdge(VertexConsumer vertexConsumer, Matrix4f matrix, Vec3 start, Vec3 end, double innerStart, double innerEnd,
				double width, double side) {
			Vec3 innerStartPoint = start.m_82549_(widthAxis.m_82490_(innerStart));
			Vec3 innerEndPoint = end.m_82549_(widthAxis.m_82490_(innerEnd));
			Vec3 outerEndPoint = end.m_82549_(widthAxis.m_82490_(innerEnd + width * side));
			Vec3 outerStartPoint = start.m_82549_(widthAxis.m_82490_(innerStart + width * side));

			// Dark backing, pushed slightly along the normal; the glow line sits a bit further out.
			Vec3 backingOffset = normal.m_82490_(0.016D);
			colorQuad(vertexConsumer, matrix,
					innerStartPoint.m_82549_(backingOffset), innerEndPoint.m_82549_(backingOffset),
					outerEndPoint.m_82549_(backingOffset), outerStartPoint.m_82549_(backingOffset),
					0.003F, 0.002F, 0.012F, 0.98F);

			// The colored band covers the inner 42% of the rim and sits at 0.02 along normal, 1.25
			// times the backing's offset.
			double glowWidth = width * 0.42D;
			Vec3 glowOffset = backingOffset.m_82490_(1.25D);
			colorQuad(vertexConsumer, matrix,
					innerStartPoint.m_82549_(glowOffset), innerEndPoint.m_82549_(glowOffset),
					end.m_82549_(widthAxis.m_82490_(innerEnd + glowWidth * side)).m_82549_(glowOffset),
					start.m_82549_(widthAxis.m_82490_(innerStart + glowWidth * side)).m_82549_(glowOffset),
					palette.red, palette.green, palette.blue, palette.alpha);
		}
	}

	/**
	 * Writes only a position for each vertex, unlike colorQuad, so the colors from RiftPalette
	 * have no effect in the portal pass.
	 */
	private static void portalQuad(VertexConsumer vertexConsumer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
		vertexConsumer.m_252986_(matrix, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_5752_();
		vertexConsumer.m_252986_(matrix, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_).m_5752_();
		vertexConsumer.m_252986_(matrix, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_).m_5752_();
		vertexConsumer.m_252986_(matrix, (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_).m_5752_();
	}

	/**
	 * Writes one flat color to all four vertices.
	 */
	private static void colorQuad(VertexConsumer vertexConsumer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
			float red, float green, float blue, float alpha) {
		vertexConsumer.m_252986_(matrix, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_85950_(red, green, blue, alpha).m_5752_();
		vertexConsumer.m_252986_(matrix, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_).m_85950_(red, green, blue, alpha).m_5752_();
		vertexConsumer.m_252986_(matrix, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_).m_85950_(red, green, blue, alpha).m_5752_();
		vertexConsumer.m_252986_(matrix, (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_).m_85950_(red, green, blue, alpha).m_5752_();
	}

}
