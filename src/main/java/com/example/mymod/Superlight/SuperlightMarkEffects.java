/*
 * Draws a particle mark on a living target: on every even game tick, a rotating ring of eight dust
 * particles alternating gold and ivory, and on every eighth tick, a small burst above it.
 */
package com.example.mymod.Superlight;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

final class SuperlightMarkEffects {
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.78F, 0.18F), 0.85F);
    private static final DustParticleOptions IVORY = new DustParticleOptions(new Vector3f(1.0F, 0.96F, 0.72F), 0.55F);

    private SuperlightMarkEffects() {
    }

    static void render(ServerLevel level, LivingEntity target, long gameTime) {
        // Odd ticks return early, which halves the particle rate.
        if ((gameTime & 1L) != 0L) {
            return;
        }

        double phase = gameTime * 0.16D;
        // The radius never goes below 0.55: an m_20205_ value of 0.6 gives 0.432, so 0.55 is used.
        double radius = Math.max(0.55D, target.m_20205_() * 0.72D);
        double centerY = target.m_20186_() + target.m_20206_() * 0.58D;
        for (int index = 0; index < 8; index++) {
            double angle = phase + (Math.PI * 2.0D * index / 8.0D);
            double x = target.m_20185_() + Math.cos(angle) * radius;
            // Adding index offsets each particle's small vertical bob, which is at most 0.08.
            double y = centerY + Math.sin(phase * 0.45D + index) * 0.08D;
            double z = target.m_20189_() + Math.sin(angle) * radius;
            level.m_8767_(index % 2 == 0 ? GOLD : IVORY, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        // This is only reached on even ticks, so the burst appears with every fourth ring drawn.
        if (gameTime % 8L == 0L) {
            level.m_8767_(ParticleTypes.f_123810_, target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.35D, target.m_20189_(), 2, 0.08D, 0.10D, 0.08D, 0.005D);
        }
    }
}
