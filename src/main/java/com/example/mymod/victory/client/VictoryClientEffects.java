/*
 * Turns VictoryVisualPacket messages into client sounds, after first passing each packet to
 * VictoryVisualRenderer. One-shot effects play at once at the packet's position. Charge effects
 * (types 1 and 6) register a per-actor ChargeSoundState, which the client tick advances to play a
 * pulse sound and then a release sound. A new charge for an actor replaces the old one, and types
 * 2, 3, 5 and 7 cancel any pending charge for that actor. The pending map is wiped whenever the
 * client level changes or goes away.
 */
package com.example.mymod.victory.client;

import com.example.mymod.networking.VictoryVisualPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryClientEffects {
    /**
     * Keyed by actor id, so each actor has at most one pending charge.
     */
    private static final Map<Integer, ChargeSoundState> CHARGE_SOUNDS = new HashMap<>();
    /**
     * The level that pending charges belong to; if it differs on a tick, the map is cleared.
     */
    private static ClientLevel soundLevel;

    private VictoryClientEffects() {
    }

    public static void handle(VictoryVisualPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Packets that arrive with no loaded level are dropped, so the renderer doesn't see them
        // either.
        if (level == null) {
            return;
        }

        VictoryVisualRenderer.handle(packet);

        switch (packet.effectType()) {
            case 0 -> play(level, packet, SoundEvents.f_12317_, 0.95F, 0.72F);
            case 1 -> {
                play(level, packet, SoundEvents.f_12376_, 0.62F, 0.58F);
                scheduleCharge(level, packet);
            }
            case 2 -> {
                // Removing the pending charge here means its delayed pulse and release sounds no
                // longer play.
                CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_11860_, 0.82F, 0.68F);
                play(level, packet, SoundEvents.f_12316_, 1.28F, 0.52F);
                play(level, packet, SoundEvents.f_215771_, 0.34F, 1.16F);
            }
            case 3 -> {
                CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_12519_, 0.72F, 0.64F);
                play(level, packet, SoundEvents.f_12316_, 1.50F, 0.44F);
                play(level, packet, SoundEvents.f_11860_, 0.68F, 0.82F);
            }
            case 4 -> play(level, packet, SoundEvents.f_276532_, 0.46F, 0.58F);
            // Type 5 only cancels the pending charge and plays nothing.
            case 5 -> CHARGE_SOUNDS.remove(packet.actorId());
            case 6 -> {
                play(level, packet, SoundEvents.f_12376_, 0.48F, 0.66F);
                scheduleCharge(level, packet);
            }
            case 7 -> {
                CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_11738_, 0.34F, 0.82F);
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Does its work once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            CHARGE_SOUNDS.clear();
            soundLevel = null;
            return;
        }
        // Charges scheduled in another level were timed against that level's game time, so they
        // are dropped.
        if (soundLevel != level) {
            CHARGE_SOUNDS.clear();
            soundLevel = level;
        }

        long now = level.m_46467_();
        Iterator<Map.Entry<Integer, ChargeSoundState>> iterator = CHARGE_SOUNDS.entrySet().iterator();
        while (iterator.hasNext()) {
            ChargeSoundState sound = iterator.next().getValue();
            long elapsed = now - sound.startedAt;
            // Pulse and release each play once, tracked by their flags. Both can fire in the same
            // tick if elapsed time has already passed both thresholds.
            if (!sound.pulsePlayed && elapsed >= sound.pulseTick) {
                play(level, sound.packet, SoundEvents.f_11700_, sound.followUp ? 0.64F : 0.76F, sound.followUp ? 0.88F : 0.78F);
                sound.pulsePlayed = true;
            }
            if (!sound.releasePlayed && elapsed >= sound.releaseTick) {
                play(level, sound.packet,
                        sound.followUp ? SoundEvents.f_11739_ : SoundEvents.f_11736_,
                        sound.followUp ? 0.54F : 0.58F,
                        sound.followUp ? 0.80F : 1.08F);
                sound.releasePlayed = true;
            }
            // Entries stay two ticks past their duration before removal.
            if (elapsed >= sound.duration + 2L) {
                iterator.remove();
            }
        }
    }

    private static void scheduleCharge(ClientLevel level, VictoryVisualPacket packet) {
        // Records the level here as well, so the next tick doesn't treat it as a level change and
        // clear the charge just added.
        soundLevel = level;
        // Durations of zero or below are treated as 1.
        int duration = Math.max(1, packet.duration());
        boolean followUp = packet.effectType() == 6;
        // For type 1 with duration 20, the pulse is at max(4, 10) = 10, the release at max(11, 15)
        // = 15, and removal at 22. For a follow-up of duration 9, the pulse is at max(2, 3) = 3
        // and the release at max(4, 6) = 6.
        int pulseTick = followUp ? Math.max(2, duration / 3) : Math.max(4, duration / 2);
        // The release always comes at least one tick after the pulse, even when the duration minus
        // 3 or 5 would fall earlier.
        int releaseTick = Math.max(pulseTick + 1, duration - (followUp ? 3 : 5));
        CHARGE_SOUNDS.put(packet.actorId(), new ChargeSoundState(packet, level.m_46467_(), duration, pulseTick, releaseTick, followUp));
    }

    private static void play(ClientLevel level, VictoryVisualPacket packet, SoundEvent sound, float volume, float pitch) {
        // Sounds play at the packet's coordinates in the PLAYERS category, not at the listener's
        // position.
        level.m_7785_(packet.x(), packet.y(), packet.z(), sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    private static final class ChargeSoundState {
        private final VictoryVisualPacket packet;
        private final long startedAt;
        private final int duration;
        private final int pulseTick;
        private final int releaseTick;
        private final boolean followUp;
        private boolean pulsePlayed;
        private boolean releasePlayed;

        private ChargeSoundState(VictoryVisualPacket packet, long startedAt, int duration, int pulseTick, int releaseTick, boolean followUp) {
            this.packet = packet;
            this.startedAt = startedAt;
            this.duration = duration;
            this.pulseTick = pulseTick;
            this.releaseTick = releaseTick;
            this.followUp = followUp;
        }
    }
}
