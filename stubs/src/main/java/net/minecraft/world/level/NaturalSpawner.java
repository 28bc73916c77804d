// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.NaturalSpawner: whether a position suits a spawn placement.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class NaturalSpawner {
    public static boolean m_47051_(SpawnPlacements.Type placement, Level level, BlockPos pos, EntityType<?> type) {
        FluidState fluid = level.m_6425_(pos);
        // Vanilla also checks the world border and each block's spawn rules; here only collision
        // and fluid count.
        return switch (placement) {
            case NO_RESTRICTIONS -> true;
            case IN_WATER -> fluid.m_76152_() == Fluids.f_76193_;
            case IN_LAVA -> fluid.m_76152_() == Fluids.f_76195_;
            case ON_GROUND -> level.m_8055_(pos.m_7495_()).m_60734_().hasCollision()
                    && !level.m_8055_(pos).m_60734_().hasCollision() && fluid.m_76178_()
                    && !level.m_8055_(pos.m_7494_()).m_60734_().hasCollision();
        };
    }
}
