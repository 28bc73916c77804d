/*
 * Holds per-entity social animation and floating-text timers on the client, filled by handle from
 * LegionSocialVisualPacket and sampled each frame by animation and text. Both timers are measured
 * against clientTick, a counter the END-phase tick handler advances only while a level is loaded
 * and m_91104_ returns false. Whenever the loaded level object changes, the counter resets to zero
 * and both maps are cleared. A new packet for an entity replaces its earlier state of the same
 * kind, and expired states are pruned every tick.
 */
package com.example.mymod.kingarmor.legion.social.client;

import com.example.mymod.kingarmor.legion.social.LegionSocialAnimation;
import com.example.mymod.networking.LegionSocialVisualPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientLegionSocialState {
    private static final Map<Integer, AnimationState> ANIMATIONS = new HashMap<>();
    private static final Map<Integer, TextState> TEXTS = new HashMap<>();
    private static int clientTick;
    /**
     * Compared only by reference, to notice a level switch.
     */
    private static Object currentLevel;

    private ClientLegionSocialState() {
    }

    public static void handle(LegionSocialVisualPacket packet) {
        // A packet with NONE or a non-positive duration leaves any running animation untouched
        // rather than clearing it.
        if (packet.animation() != LegionSocialAnimation.NONE && packet.animationTicks() > 0) {
            ANIMATIONS.put(packet.entityId(),
                    new AnimationState(packet.animation(), clientTick, packet.animationTicks()));
        }
        // Likewise, empty text or a non-positive duration keeps the current text for that entity.
        if (!packet.text().getString().isEmpty() && packet.textTicks() > 0) {
            TEXTS.put(packet.entityId(), new TextState(packet.text(), clientTick, packet.textTicks()));
        }
    }

    public static AnimationSample animation(int entityId, float partialTick) {
        AnimationState state = ANIMATIONS.get(entityId);
        if (state == null) {
            return AnimationSample.NONE;
        }
        // partialTick adds sub-tick smoothing. For example, started at 40, current tick 45,
        // partialTick 0.5 gives elapsed 5.5, and with duration 20 the progress is 0.275.
        float elapsed = clientTick - state.startedAt + partialTick;
        if (elapsed < 0.0F || elapsed >= state.duration) {
            return AnimationSample.NONE;
        }
        return new AnimationSample(state.animation, elapsed / state.duration, elapsed);
    }

    public static TextSample text(int entityId) {
        TextState state = TEXTS.get(entityId);
        if (state == null) {
            return null;
        }
        int elapsed = clientTick - state.startedAt;
        if (elapsed < 0 || elapsed >= state.duration) {
            return null;
        }
        // Fade out over the last 10 ticks
        int remaining = state.duration - elapsed;
        // For example, duration 60 at elapsed 55 leaves 5 remaining, so alpha is 0.5; with 10 or
        // more ticks remaining the text is fully opaque.
        float alpha = remaining >= 10 ? 1.0F : remaining / 10.0F;
        return new TextSample(state.text, alpha);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The counter restarts at zero, so states timed against the old counter would look
        // misplaced; clearing them together keeps every startedAt on the current scale.
        if (minecraft.f_91073_ != currentLevel) {
            currentLevel = minecraft.f_91073_;
            ANIMATIONS.clear();
            TEXTS.clear();
            clientTick = 0;
        }
        // While paused or without a level the counter freezes, so animations hold their progress
        // and nothing expires.
        if (minecraft.f_91073_ == null || minecraft.m_91104_()) {
            return;
        }
        clientTick++;
        // Uses the same elapsed >= duration cutoff as the samplers, so a state is removed only
        // once it can no longer be shown.
        ANIMATIONS.values().removeIf(state -> clientTick - state.startedAt >= state.duration);
        TEXTS.values().removeIf(state -> clientTick - state.startedAt >= state.duration);
    }

    private record AnimationState(LegionSocialAnimation animation, int startedAt, int duration) {
    }

    private record TextState(Component text, int startedAt, int duration) {
    }

    public record AnimationSample(LegionSocialAnimation animation, float progress, float elapsed) {
        /**
         * Shared inactive result returned instead of null, so callers can just test active().
         */
        private static final AnimationSample NONE = new AnimationSample(LegionSocialAnimation.NONE, 0.0F, 0.0F);

        public boolean active() {
            return animation != LegionSocialAnimation.NONE;
        }
    }

    public record TextSample(Component text, float alpha) {
    }
}
