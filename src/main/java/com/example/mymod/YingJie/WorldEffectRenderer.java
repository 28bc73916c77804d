/*
 * Plays world effects on the client by type, spawning particles directly into the client's current
 * level. Only the LUO_ZHAO_XING_IMPACT type is handled. It layers a burst, a ground ring and a
 * rising column around one point.
 */
package com.example.mymod.YingJie;

import com.example.mymod.networking.WorldEffectPacket;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class WorldEffectRenderer {

    private static final Random random = new Random();

    public static void playEffect(WorldEffectPacket.EffectType effectType, Vec3 position) {
        // Returns quietly when no world is loaded; effect types other than the impact are ignored.
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        if (effectType == WorldEffectPacket.EffectType.LUO_ZHAO_XING_IMPACT) {
            playLuoZhaoXingImpact(level, position);
        }
    }

    /**
     * 播放 "落照星" 的终末效果
     */
    private static void playLuoZhaoXingImpact(Level level, Vec3 pos) {
        // Warm gold dust colour as RGB in the 0 to 1 range, shared by the burst and the column.
        Vector3f PARTICLE_COLOR = new Vector3f(1.0f, 0.85f, 0.4f);
        float PARTICLE_SIZE = 1.2f;
        int waveParticles = 40;
        for (int i = 0; i < waveParticles; i++) {
            // Random offsets in a cube are normalised to a direction, then scaled to a speed of
            // 0.3 to 0.5. The burst therefore spreads in all directions from half a block above
            // the point.
            Vec3 motion = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5)
                    .m_82541_().m_82490_(0.3 + random.nextDouble() * 0.2);
            level.m_7106_(new DustParticleOptions(PARTICLE_COLOR, PARTICLE_SIZE),
                    pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_,
                    motion.f_82479_, motion.f_82480_, motion.f_82481_);
        }
        int ringParticles = 36;
        float ringRadius = 2.5f;
        for (int i = 0; i < ringParticles; i++) {
            // Places 36 evenly spaced particles, one every 10 degrees, on a 2.5-block ring just
            // above the point.
            double angle = 2 * Math.PI * i / ringParticles;
            Vec3 spawnPos = pos.m_82520_(ringRadius * Math.cos(angle), 0.1, ringRadius * Math.sin(angle));
            // Velocity points outward from the centre at 0.1, with a small 0.05 upward lift.
            Vec3 motion = spawnPos.m_82546_(pos).m_82541_().m_82490_(0.1);
            level.m_7106_(ParticleTypes.f_123745_,
                    spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
                    motion.f_82479_, 0.05, motion.f_82481_);
        }
        int pillarParticles = 30;
        float pillarHeight = 3.0f;
        for (int i = 0; i < pillarParticles; i++) {
            // Column particles sit within 0.3 blocks of the axis at random heights up to 3 blocks.
            // They use dust 0.8 times the burst size (0.96) and drift straight up at 0.1.
            double radius = random.nextDouble() * 0.3;
            double angle = random.nextDouble() * Math.PI * 2;
            level.m_7106_(new DustParticleOptions(PARTICLE_COLOR, PARTICLE_SIZE * 0.8f),
                    pos.f_82479_ + radius * Math.cos(angle),
                    pos.f_82480_ + random.nextDouble() * pillarHeight,
                    pos.f_82481_ + radius * Math.sin(angle),
                    0, 0.1, 0);
        }
    }
}
