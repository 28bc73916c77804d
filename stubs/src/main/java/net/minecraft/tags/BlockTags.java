// Stand-in for the host's net.minecraft.tags.BlockTags (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.tags;

public class BlockTags {
}
