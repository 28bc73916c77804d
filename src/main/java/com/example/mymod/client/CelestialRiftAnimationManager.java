/*
 * Keeps one sword animation per player, keyed by entity id and timed against the client level's
 * game time, and uses it to bend the player's third-person model and the first-person hand while
 * it runs. Animations arrive either as client-side predictions or from the server; a server start
 * for a step that is already being predicted keeps the predicted start tick, so the motion does
 * not restart. Client ticks drop finished entries and empty the map when there is no level. Both
 * render handlers read the entry and derive a progress value from the partial tick, and they stop
 * posing once it reaches 1. Steps below 4 are short alternating swipes, while step 4 runs a
 * charge, swing and recover curve.
 */
package com.example.mymod.client;

import com.example.mymod.sword.CustomSword;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialRiftAnimationManager {
	/**
	 * Wind-up ticks for step 4: divided by the animation's duration, this sets where the charge
	 * phase ends. For example, a 20-tick animation gives 6/20 = 0.3 before the 0.12 and 0.70
	 * bounds are applied.
	 */
	private static final int DIMENSIONAL_SLASH_STARTUP_TICKS = 6;
	/**
	 * Keyed by entity id, so a new play for the same player replaces the previous entry. The
	 * client tick and render handlers both read this map.
	 */
	private static final Map<Integer, AnimationState> ANIMATIONS = new HashMap<>();

	private CelestialRiftAnimationManager() {
	}

	public static void playPredicted(int playerId, int step, int duration) {
		play(playerId, step, duration, true);
	}

	public static void playFromServer(int playerId, int step, int duration) {
		AnimationState current = ANIMATIONS.get(playerId);
		// When the step matches and a predicted entry is still active, the server confirmation
		// takes over the running animation at its original start tick instead of restarting it.
		// The new duration replaces the old one, and the entry stops counting as predicted.
		if (current != null && current.predicted() && current.step() == step && current.isActive(currentClientTick())) {
			ANIMATIONS.put(playerId, new AnimationState(current.startTick(), step, duration, false));
			return;
		}
		play(playerId, step, duration, false);
	}

	public static boolean isDimensionalSlashActive(int playerId) {
		AnimationState state = ANIMATIONS.get(playerId);
		// Step 4 is the step this check treats as the dimensional slash. The input handler uses it
		// to ignore attack presses while it plays.
		return state != null && state.step() == 4 && state.isActive(currentClientTick());
	}

	private static void play(int playerId, int step, int duration, boolean predicted) {
		ANIMATIONS.put(playerId, new AnimationState(currentClientTick(), step, duration, predicted));
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		double tick = currentClientTick();
		ANIMATIONS.entrySet().removeIf(entry -> !entry.getValue().isActive(tick));

		// With no level, currentClientTick returns 0, so tick - startTick would be negative and
		// isActive would keep every entry forever; the map is emptied instead.
		if (Minecraft.m_91087_().f_91073_ == null) {
			ANIMATIONS.clear();
		}
	}

	@SubscribeEvent
	public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
		AnimationState state = ANIMATIONS.get(event.getEntity().m_19879_());
		if (state == null) {
			return;
		}

		float progress = state.progress(event.getPartialTick());
		// Progress reaches 1 while the entry is still kept for its extra active tick, so posing
		// stops here rather than at removal.
		if (progress >= 1.0F) {
			return;
		}

		applyThirdPersonTransform(event.getPoseStack(), event.getEntity().m_5737_(), state.step(), state.durationTicks(), progress);
	}

	@SubscribeEvent
	public static void onRenderHand(RenderHandEvent event) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null
				|| event.getHand() != InteractionHand.MAIN_HAND
				|| !(minecraft.f_91074_.m_21205_().m_41720_() instanceof CustomSword)) {
			return;
		}

		AnimationState state = ANIMATIONS.get(minecraft.f_91074_.m_19879_());
		if (state == null) {
			return;
		}

		float progress = state.progress(event.getPartialTick());
		if (progress >= 1.0F) {
			return;
		}

		applyFirstPersonPose(event.getPoseStack(), minecraft.f_91074_.m_5737_(), state.step(), state.durationTicks(), progress);
	}

	private static void applyThirdPersonTransform(PoseStack poseStack, HumanoidArm mainArm, int step, int duration, float progress) {
		float side = mainArm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
		// The rotations pivot around a point 0.9 units up, and the closing translate undoes the
		// shift, so later rendering sees an unshifted stack.
		poseStack.m_85837_(0.0D, 0.9D, 0.0D);

		if (step < 4) {
			float wind = smooth(Mth.m_14036_(progress / 0.22F, 0.0F, 1.0F));
			float recover = smooth(Mth.m_14036_((progress - 0.22F) / 0.78F, 0.0F, 1.0F));
			// Even steps sweep one way and odd steps the other, and side mirrors the whole motion
			// for a left main arm.
			float sweep = step % 2 == 0 ? 1.0F : -1.0F;
			// Peak angle is 22 for step 0, 25 for step 1, 28 for step 2, and a fixed 34 for step
			// 3.
			float amount = step == 3 ? 34.0F : 22.0F + step * 3.0F;
			float angle = Mth.m_14179_(recover, Mth.m_14179_(wind, -sweep * 9.0F, sweep * amount), 0.0F);
			poseStack.m_252781_(Axis.f_252436_.m_252977_(side * angle));
			poseStack.m_252781_(Axis.f_252403_.m_252977_(side * sweep * Mth.m_14031_(progress * (float) Math.PI) * (step == 3 ? 7.0F : 11.0F)));
		} else {
			float chargeEnd = Mth.m_14036_(DIMENSIONAL_SLASH_STARTUP_TICKS / (float) duration, 0.12F, 0.70F);
			float raise = smooth(Mth.m_14036_(progress / chargeEnd, 0.0F, 1.0F));
			float swing = smooth(Mth.m_14036_((progress - chargeEnd) / 0.16F, 0.0F, 1.0F));
			// The swing occupies 0.16 of progress after chargeEnd, and recover spans 0.84 -
			// chargeEnd, so recover always finishes at progress 1.0.
			float recover = smooth(Mth.m_14036_((progress - chargeEnd - 0.16F) / Math.max(0.01F, 0.84F - chargeEnd), 0.0F, 1.0F));
			float angle = Mth.m_14179_(recover, Mth.m_14179_(swing, -18.0F * raise, 32.0F), 0.0F);
			poseStack.m_252781_(Axis.f_252436_.m_252977_(side * angle));
			poseStack.m_252781_(Axis.f_252403_.m_252977_(side * -4.0F * raise));
		}

		poseStack.m_85837_(0.0D, -0.9D, 0.0D);
	}

	private static void applyFirstPersonPose(PoseStack poseStack, HumanoidArm mainArm, int step, int duration, float progress) {
		float side = mainArm == HumanoidArm.RIGHT ? 1.0F : -1.0F;

		if (step < 4) {
			float wind = smooth(Mth.m_14036_(progress / 0.20F, 0.0F, 1.0F));
			float recover = smooth(Mth.m_14036_((progress - 0.20F) / 0.80F, 0.0F, 1.0F));
			float sweep = step % 2 == 0 ? 1.0F : -1.0F;
			// Peak yaw is 62 for step 0, 69 for step 1, 76 for step 2, and a fixed 92 for step 3.
			float amount = step == 3 ? 92.0F : 62.0F + step * 7.0F;
			float yaw = Mth.m_14179_(recover, Mth.m_14179_(wind, -sweep * 24.0F, sweep * amount), 0.0F);
			poseStack.m_252880_(side * sweep * Mth.m_14179_(recover, 0.24F, 0.0F), step == 1 ? 0.09F * Mth.m_14031_(progress * (float) Math.PI) : -0.05F * Mth.m_14031_(progress * (float) Math.PI), -0.26F * Mth.m_14031_(progress * (float) Math.PI));
			poseStack.m_252781_(Axis.f_252436_.m_252977_(side * yaw));
			poseStack.m_252781_(Axis.f_252403_.m_252977_(side * sweep * Mth.m_14179_(recover, step == 3 ? 18.0F : 38.0F, 0.0F)));
		} else {
			float chargeEnd = Mth.m_14036_(DIMENSIONAL_SLASH_STARTUP_TICKS / (float) duration, 0.12F, 0.70F);
			float raise = smooth(Mth.m_14036_(progress / chargeEnd, 0.0F, 1.0F));
			float swing = smooth(Mth.m_14036_((progress - chargeEnd) / 0.14F, 0.0F, 1.0F));
			// Same layout as the third-person curve, but with a 0.14 swing window: chargeEnd +
			// 0.14 + (0.86 - chargeEnd) = 1.0.
			float recover = smooth(Mth.m_14036_((progress - chargeEnd - 0.14F) / Math.max(0.01F, 0.86F - chargeEnd), 0.0F, 1.0F));
			float yaw = Mth.m_14179_(recover, Mth.m_14179_(swing, -42.0F * raise, 82.0F), 0.0F);
			poseStack.m_252880_(side * Mth.m_14179_(recover, -0.18F * raise + 0.32F * swing, 0.0F), 0.16F * raise, -0.24F * raise);
			poseStack.m_252781_(Axis.f_252436_.m_252977_(side * yaw));
			poseStack.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14179_(recover, -32.0F * raise, 0.0F)));
		}
	}

	/**
	 * Smoothstep on an input meant to lie between 0 and 1: 0 stays 0 and 1 stays 1. For example,
	 * 0.5 gives 0.25 * 2 = 0.5 and 0.25 gives 0.0625 * 2.5 = 0.15625.
	 */
	private static float smooth(float value) {
		return value * value * (3.0F - 2.0F * value);
	}

	/**
	 * Returns a double so that progress can add the partial tick to it, and returns 0 when no
	 * level is loaded.
	 */
	private static double currentClientTick() {
		Minecraft minecraft = Minecraft.m_91087_();
		return minecraft.f_91073_ == null ? 0.0D : minecraft.f_91073_.m_46467_();
	}

	private record AnimationState(double startTick, int step, int durationTicks, boolean predicted) {
		private float progress(float partialTick) {
			// Elapsed ticks plus the partial tick, divided by the duration. For example, start
			// 100, now 101, partial 0.5 and duration 3 give 1.5 / 3 = 0.5.
			return Mth.m_14036_((float) ((currentClientTick() + partialTick - startTick) / durationTicks), 0.0F, 1.0F);
		}

		private boolean isActive(double tick) {
			// Stays active for one tick past the duration. For example, start 100 with duration 3
			// stays active through tick 104.
			return tick - startTick <= durationTicks + 1.0D;
		}
	}
}
