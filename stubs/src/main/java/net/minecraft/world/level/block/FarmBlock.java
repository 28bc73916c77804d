// Stand-in for the host's net.minecraft.world.level.block.FarmBlock (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.world.level.block;

public class FarmBlock {
}
