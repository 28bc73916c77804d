// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.ChestBlock: a chest (single or half of a double) carrying a chest block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;

public class ChestBlock extends Block {
    public static final EnumProperty<ChestType> f_51479_ = BlockStateProperties.f_61392_;

    public ChestBlock() {
        super(new AABB(1.0 / 16.0, 0, 1.0 / 16.0, 15.0 / 16.0, 14.0 / 16.0, 15.0 / 16.0));
        // Only the chest type is defined; vanilla chests also carry facing and waterlogged, so
        // reading those here throws.
        defaultState = defaultState.define(f_51479_, ChestType.SINGLE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }
}
