// Stand-in for Minecraft 1.20.1 net.minecraft.core.particles.ParticleOptions: what a particle spawn asks for (its type and options).
package net.minecraft.core.particles;

public interface ParticleOptions {
    /** getType */
    ParticleType<?> m_6012_();
}
