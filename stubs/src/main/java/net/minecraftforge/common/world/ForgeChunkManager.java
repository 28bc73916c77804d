// Stand-in for the host's net.minecraftforge.common.world.ForgeChunkManager (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraftforge.common.world;

public class ForgeChunkManager {
}
