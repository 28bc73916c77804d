// Stand-in for Forge 1.20.1 net.minecraftforge.common.util.BlockSnapshot: the block state a placement replaced at a position.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final BlockPos pos;
    private final BlockState state;

    public BlockSnapshot(ResourceKey<Level> dim, BlockPos pos, BlockState state) {
        this.dim = dim;
        this.pos = pos;
        this.state = state;
    }

    public ResourceKey<Level> getDimension() {
        return dim;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getReplacedBlock() {
        return state;
    }
}
