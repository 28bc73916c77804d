// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.CropBlock: a crop with an age 0-7 that grows on random ticks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    public static final IntegerProperty f_52244_ = BlockStateProperties.f_61409_;

    public CropBlock() {
        super(Kind.PLANT);
        defaultState = defaultState.define(f_52244_, 0);
    }

    public boolean m_52307_(BlockState state) { return state.m_61143_(f_52244_) >= 7; }

    /** randomTick: grows one stage with the vanilla odds (better on moist farmland). */
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (m_52307_(state)) return;
        BlockState soil = level.m_8055_(pos.m_7495_());
        float speed = soil.m_60734_() instanceof FarmBlock ? (soil.m_61143_(FarmBlock.f_53243_) > 0 ? 3.0F : 1.0F) : 1.0F;
        if (random.m_188503_((int) (25.0F / speed) + 1) == 0) {
            level.m_7731_(pos, state.m_61124_(f_52244_, state.m_61143_(f_52244_) + 1), 2);
        }
    }
}
