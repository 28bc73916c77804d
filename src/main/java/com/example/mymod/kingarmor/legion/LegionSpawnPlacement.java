/*
 * Picks a spawn block within two blocks of the centre on each horizontal axis, then lowers it
 * until it rests on a solid block.
 */
package com.example.mymod.kingarmor.legion;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public final class LegionSpawnPlacement {
    private LegionSpawnPlacement() {
    }

    public static BlockPos find(ServerLevel level, BlockPos center, RandomSource random) {
        int x = center.m_123341_() + random.m_188503_(5) - 2;
        int z = center.m_123343_() + random.m_188503_(5) - 2;
        // The search starts at the centre's height and only moves down, so a starting spot inside
        // terrain is never raised.
        BlockPos position = new BlockPos(x, center.m_123342_(), z);
        // Drop down until the block below is solid or the world bottom is reached
        while (position.m_123342_() > level.m_141937_()
                && !level.m_8055_(position.m_7495_()).m_60804_(level, position.m_7495_())) {
            // Stepping stops once the block below passes the solid check, or at the world's
            // minimum height, where the position is returned even with nothing solid under it.
            position = position.m_7495_();
        }
        return position;
    }
}
