// Stand-in for the host's net.minecraft.stats.Stats (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.stats;

public class Stats {
}
