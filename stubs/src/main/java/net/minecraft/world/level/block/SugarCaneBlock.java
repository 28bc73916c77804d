// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.SugarCaneBlock: cane that ages on random ticks and grows up to three tall.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Cane that ages on random ticks; unlike Forge's cane, growth here posts no crop-growth events
 * that could stop it.
 */
public class SugarCaneBlock extends Block {
    public static final IntegerProperty f_57164_ = BlockStateProperties.f_61410_;

    public SugarCaneBlock() {
        super(Kind.PLANT);
        defaultState = defaultState.define(f_57164_, 0);
    }

    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!level.m_8055_(pos.m_7494_()).m_60795_()) return;
        int height = 1;
        while (level.m_8055_(pos.m_6625_(height)).m_60713_(this)) height++;
        if (height >= 3) return;
        int age = state.m_61143_(f_57164_);
        if (age == 15) {
            level.m_46597_(pos.m_7494_(), m_49966_());
            level.m_7731_(pos, state.m_61124_(f_57164_, 0), 4);
        } else {
            level.m_7731_(pos, state.m_61124_(f_57164_, age + 1), 4);
        }
    }
}
