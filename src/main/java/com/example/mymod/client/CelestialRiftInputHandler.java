/*
 * Catches the attack key while a CustomSword is held and turns one press into a four-step
 * predicted combo. Step 0 plays at once and a packet goes to the server, then the client tick
 * plays steps 1 to 3 at 3, 6 and 10 ticks after the start. Static fields carry the sequence across
 * ticks. A new press is ignored until 17 ticks after the start, and also while the dimensional
 * slash is active. The state resets when the level changes, when the sword is no longer held, or
 * while the slash plays.
 */
package com.example.mymod.client;

import com.example.mymod.networking.CelestialRiftAttackPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.sword.CustomSword;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialRiftInputHandler {
	/**
	 * Tick offsets from sequenceStartTick for each step; ANIMATION_TICKS holds each step's
	 * animation length at the same index.
	 */
	private static final int[] ATTACK_OFFSETS = {0, 3, 6, 10};
	private static final int[] ANIMATION_TICKS = {3, 3, 5, 7};
	/**
	 * Serves both as the input lockout after a press and as the point where the tick handler ends
	 * the sequence.
	 */
	private static final int SEQUENCE_DURATION_TICKS = 17;
	/**
	 * Long.MIN_VALUE marks that no sequence is running.
	 */
	private static long sequenceStartTick = Long.MIN_VALUE;
	private static long nextInputTick;
	/**
	 * Index of the next step to play; 0 means none is pending, since step 0 plays on the press
	 * itself.
	 */
	private static int nextPredictedStep;
	private static ClientLevel lastLevel;

	private CelestialRiftInputHandler() {
	}

	@SubscribeEvent
	public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
		if (!event.isAttack()) {
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || !(minecraft.f_91074_.m_21205_().m_41720_() instanceof CustomSword)) {
			return;
		}

		// Cancelled before the lockout checks, so a blocked press is swallowed rather than falling
		// back to the normal attack.
		event.setCanceled(true);
		event.setSwingHand(false);

		if (CelestialRiftAnimationManager.isDimensionalSlashActive(minecraft.f_91074_.m_19879_())) {
			return;
		}

		long gameTime = minecraft.f_91074_.m_9236_().m_46467_();
		if (gameTime < nextInputTick) {
			return;
		}

		startSequence(minecraft, gameTime);
	}

	private static void startSequence(Minecraft minecraft, long gameTime) {
		sequenceStartTick = gameTime;
		nextInputTick = gameTime + SEQUENCE_DURATION_TICKS;
		nextPredictedStep = 1;
		CelestialRiftAnimationManager.playPredicted(minecraft.f_91074_.m_19879_(), 0, ANIMATION_TICKS[0]);
		minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
		ModMessages.sendToServer(new CelestialRiftAttackPacket());
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		ClientLevel currentLevel = Minecraft.m_91087_().f_91073_;
		// A different or absent level has its own game time, so the stored ticks no longer apply
		// and are reset.
		if (currentLevel != lastLevel) {
			sequenceStartTick = Long.MIN_VALUE;
			nextInputTick = 0L;
			nextPredictedStep = 0;
			lastLevel = currentLevel;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null
				|| !(minecraft.f_91074_.m_21205_().m_41720_() instanceof CustomSword)
				|| CelestialRiftAnimationManager.isDimensionalSlashActive(minecraft.f_91074_.m_19879_())) {
			sequenceStartTick = Long.MIN_VALUE;
			nextPredictedStep = 0;
			return;
		}

		long gameTime = minecraft.f_91074_.m_9236_().m_46467_();
		// A loop rather than an if, so every step that is due plays in the same tick. For example,
		// if 7 ticks have passed since the start, steps 1 and 2 both fire.
		while (nextPredictedStep > 0 && nextPredictedStep < ATTACK_OFFSETS.length
				&& gameTime - sequenceStartTick >= ATTACK_OFFSETS[nextPredictedStep]) {
			int step = nextPredictedStep++;
			CelestialRiftAnimationManager.playPredicted(minecraft.f_91074_.m_19879_(), step, ANIMATION_TICKS[step]);
			minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
		}

		// Ends the sequence 17 ticks after the start, which is the same tick at which
		// nextInputTick allows a new press.
		if (sequenceStartTick != Long.MIN_VALUE && gameTime - sequenceStartTick >= SEQUENCE_DURATION_TICKS) {
			sequenceStartTick = Long.MIN_VALUE;
			nextPredictedStep = 0;
		}
	}
}
