// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.AbstractFurnaceBlock: a furnace-like block that is lit or not.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public abstract class AbstractFurnaceBlock extends Block {
    public static final BooleanProperty f_48684_ = BlockStateProperties.f_61443_;

    protected AbstractFurnaceBlock() {
        super(Kind.FULL);
        defaultState = defaultState.define(f_48684_, false);
    }
}
