// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.FarmBlock: farmland with a moisture 0-7.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;

/**
 * Moisture is only defined here: with no random tick, this stub's farmland never dries or wets
 * itself, unlike vanilla farmland.
 */
public class FarmBlock extends Block {
    public static final IntegerProperty f_53243_ = BlockStateProperties.f_61423_;

    public FarmBlock() {
        super(new AABB(0, 0, 0, 1, 15.0 / 16.0, 1));
        defaultState = defaultState.define(f_53243_, 0);
    }
}
