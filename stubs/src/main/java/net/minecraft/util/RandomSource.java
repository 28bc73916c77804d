// Stand-in for the host's net.minecraft.util.RandomSource (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.util;

public interface RandomSource {
}
