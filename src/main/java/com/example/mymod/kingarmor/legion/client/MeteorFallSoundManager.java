/*
 * Keeps at most one meteor-fall sound per cast UUID on the client. update always stops and
 * unregisters any existing sound for that cast, then, only when playing is true, builds a new
 * instance at the given coordinates, records it and passes it to the client's sound system. Each
 * instance follows the entity with the given id while that id resolves, and ends itself when the
 * entity is dead or removed, when no level is loaded, or after 245 of its own ticks. A client tick
 * handler forgets instances that report stopped, and logout stops all of them.
 */
package com.example.mymod.kingarmor.legion.client;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MeteorFallSoundManager {
    /**
     * Cap counted by each instance's own age field, so a sound ends here even if its entity is
     * still alive.
     */
    private static final int MAX_SOUND_TICKS = 245;
    private static final Map<UUID, MeteorFallSoundInstance> ACTIVE_SOUNDS = new java.util.HashMap<>();

    private MeteorFallSoundManager() {
    }

    /**
     * Because the old instance is stopped first, repeated calls with playing true restart the
     * sound from the beginning, and a call with playing false acts purely as a stop.
     */
    public static void update(UUID castId, int entityId, boolean playing, double x, double y, double z) {
        stop(castId);
        if (!playing) {
            return;
        }
        MeteorFallSoundInstance sound = new MeteorFallSoundInstance(entityId, x, y, z);
        ACTIVE_SOUNDS.put(castId, sound);
        Minecraft.m_91087_().m_91106_().m_120367_(sound);
    }

    private static void stop(UUID castId) {
        MeteorFallSoundInstance sound = ACTIVE_SOUNDS.remove(castId);
        if (sound != null) {
            // The instance is marked finished on its own side as well as being stopped through the
            // sound system.
            sound.stopImmediately();
            Minecraft.m_91087_().m_91106_().m_120399_(sound);
        }
    }

    private static void stopAll() {
        for (MeteorFallSoundInstance sound : ACTIVE_SOUNDS.values()) {
            sound.stopImmediately();
            Minecraft.m_91087_().m_91106_().m_120399_(sound);
        }
        ACTIVE_SOUNDS.clear();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            // Drops entries whose instance returns true from m_7801_, so finished sounds do not
            // keep their cast id in the map.
            ACTIVE_SOUNDS.entrySet().removeIf(entry -> entry.getValue().m_7801_());
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears every sound on disconnect so none carry over into the next session.
        stopAll();
    }

    /**
     * Positions itself on its meteor entity each tick and counts its own lifetime.
     */
    private static final class MeteorFallSoundInstance extends AbstractTickableSoundInstance {
        private final int entityId;
        private int age;

        private MeteorFallSoundInstance(int entityId, double x, double y, double z) {
            super(MyMod.METEOR_FALL_SOUND.get(), SoundSource.HOSTILE, RandomSource.m_216327_());
            this.entityId = entityId;
            this.f_119575_ = x;
            this.f_119576_ = y;
            this.f_119577_ = z;
            this.f_119573_ = 2.2F;
            this.f_119574_ = 1.0F;
            this.f_119578_ = false;
            this.f_119579_ = 0;
            this.f_119580_ = SoundInstance.Attenuation.LINEAR;
            this.f_119582_ = false;
        }

        @Override
        public void m_7788_() {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91073_ == null) {
                this.m_119609_();
                return;
            }
            Entity meteor = minecraft.f_91073_.m_6815_(entityId);
            // When the id does not resolve, the sound stays at its last position and keeps aging
            // toward the cap instead of stopping.
            if (meteor != null) {
                if (!meteor.m_6084_() || meteor.m_213877_()) {
                    m_119609_();
                    return;
                }
                f_119575_ = meteor.m_20185_();
                f_119576_ = meteor.m_20186_();
                f_119577_ = meteor.m_20189_();
            }
            // Age advances only on ticks that reach this point, so the early returns for a missing
            // level or a dead entity never increment it.
            age++;
            if (age >= MAX_SOUND_TICKS) {
                m_119609_();
            }
        }

        private void stopImmediately() {
            m_119609_();
        }
    }
}
