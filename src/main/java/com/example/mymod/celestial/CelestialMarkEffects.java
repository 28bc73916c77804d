/*
 * Draws a marked target's particles on the server, called once per target per tick by
 * CelestialDownfallHandler: on even game times a turning ring of twelve dust points at the
 * target's base and a four-point column, and every tenth tick a burst above it.
 */
package com.example.mymod.celestial;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

final class CelestialMarkEffects {
    private static final DustParticleOptions CRIMSON = new DustParticleOptions(new Vector3f(0.78F, 0.06F, 0.16F), 1.0F);
    private static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.42F, 0.08F, 0.72F), 0.8F);

    private CelestialMarkEffects() {
    }

    static void render(ServerLevel level, LivingEntity target, long gameTime) {
        // Only draw on every other tick
        if ((gameTime & 1L) != 0L) return;

        // The negative sign turns the ring as time grows, by 0.22 radians per drawn frame. With
        // m_20205_ at 0.6, 0.6 × 0.82 = 0.492, so the floor of 0.65 is used.
        double phase = -gameTime * 0.11;
        double radius = Math.max(0.65, target.m_20205_() * 0.82);
        double runeY = target.m_20186_() + 0.12;

        for (int index = 0; index < 12; index++) {
            double angle = phase + Math.PI * 2.0 * index / 12.0;
            // Indices 0, 3, 6 and 9 are crimson, giving four crimson and eight violet points.
            level.m_8767_(index % 3 == 0 ? CRIMSON : VIOLET, target.m_20185_() + Math.cos(angle) * radius, runeY, target.m_20189_() + Math.sin(angle) * radius, 1, 0.0, 0.0, 0.0, 0.0);
        }

        double columnHeight = target.m_20206_() + 1.4;
        for (int index = 0; index < 4; index++) {
            // index / 3.0 spaces the four points at 0, 1/3, 2/3 and the full column height.
            double y = target.m_20186_() + columnHeight * index / 3.0;
            level.m_8767_(index % 2 == 0 ? CRIMSON : VIOLET, target.m_20185_(), y, target.m_20189_(), 1, 0.025, 0.04, 0.025, 0.0);
        }

        if (gameTime % 10L == 0L) {
            level.m_8767_(ParticleTypes.f_123789_, target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.65, target.m_20189_(), 4, 0.12, 0.1, 0.12, 0.02);
        }
    }
}
