// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.FurnaceBlock: the furnace.
package net.minecraft.world.level.block;

public class FurnaceBlock extends AbstractFurnaceBlock {
}
