/*
 * While VictoryVisualRenderer reports the local ultimate as active, this code switches the client
 * camera to THIRD_PERSON_BACK and widens the field of view. When the ultimate ends, it eases the
 * effect back and restores the earlier camera type. onClientTick advances the shared progress
 * value once per tick and remembers which camera type to restore. onComputeFov reads progress and
 * previousProgress every frame to interpolate the FOV boost between ticks. All state is static and
 * is reset by restore, which also runs whenever the level object changes.
 */
package com.example.mymod.victory.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryUltimateCamera {
    private static final float CAMERA_FOV_BOOST = 8.0F;
    private static final float ENTER_SPEED = 0.24F;
    private static final float EXIT_SPEED = 0.34F;

    /**
     * Null means there is no camera type to restore.
     */
    private static CameraType previousCameraType;
    private static ClientLevel lastLevel;
    private static float previousProgress;
    private static float progress;

    private VictoryUltimateCamera() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // On a new level or a disconnect, any forced view is undone and progress is reset before
        // tracking starts again.
        if (minecraft.f_91073_ != lastLevel) {
            restore(minecraft);
            lastLevel = minecraft.f_91073_;
        }

        // Saved before the update so onComputeFov can interpolate between the last two tick
        // values.
        previousProgress = progress;
        boolean ultimateActive = VictoryVisualRenderer.isLocalUltimateActive();

        if (ultimateActive) {
            // The camera type is recorded only once per activation; otherwise later ticks would
            // store THIRD_PERSON_BACK itself.
            if (previousCameraType == null) {
                previousCameraType = minecraft.f_91066_.m_92176_();
            }
            if (minecraft.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
                minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            }
        }

        float target = ultimateActive ? 1.0F : 0.0F;
        // Speed is 0.24 while rising and 0.34 while falling, so the effect leaves faster than it
        // arrives.
        float speed = target > progress ? ENTER_SPEED : EXIT_SPEED;
        progress = Mth.m_14179_(speed, progress, target);
        // Snaps once within 0.001 so progress reaches exactly 0 or 1 instead of creeping toward
        // it.
        if (Math.abs(target - progress) < 0.001F) {
            progress = target;
        }

        // Restores only after the fade has finished; restore clears previousCameraType, so later
        // idle ticks leave the camera alone.
        if (!ultimateActive && progress <= 0.001F) {
            restore(minecraft);
        }
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        float partialTick = (float) Mth.m_14008_(event.getPartialTick(), 0.0D, 1.0D);
        // Blends the previous and current tick values using the partial tick, bounded to 0..1, so
        // the FOV changes smoothly between ticks.
        float shownProgress = Mth.m_14179_(partialTick, previousProgress, progress);
        if (shownProgress <= 0.001F) {
            return;
        }

        // Adds at most 8 to the FOV, at full progress.
        float eased = smooth(shownProgress);
        event.setFOV(event.getFOV() + eased * CAMERA_FOV_BOOST);
    }

    private static void restore(Minecraft minecraft) {
        if (previousCameraType != null) {
            minecraft.f_91066_.m_92157_(previousCameraType);
        }
        previousCameraType = null;
        previousProgress = 0.0F;
        progress = 0.0F;
    }

    private static float smooth(float value) {
        // Smoothstep, 3v² − 2v³: 0.25 becomes 0.15625, 0.5 stays 0.5, and the ends stay at 0 and
        // 1.
        return value * value * (3.0F - 2.0F * value);
    }
}
