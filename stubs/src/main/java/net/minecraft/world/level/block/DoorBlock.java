// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.DoorBlock: a door that is open or shut.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

public class DoorBlock extends Block {
    public DoorBlock() {
        super(new AABB(0, 0, 0, 1, 1, 3.0 / 16.0));
        defaultState = defaultState.define(BlockStateProperties.f_61446_, false);
    }
}
