// Stand-in for the host's net.minecraft.core.particles.ParticleOptions (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
