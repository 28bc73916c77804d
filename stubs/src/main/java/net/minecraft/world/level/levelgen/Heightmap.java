// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.levelgen.Heightmap: the heightmap kinds and which states each counts.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether a state stops the column's scan from above. */
        public boolean counts(BlockState state) {
            boolean solid = state.m_60734_().hasCollision();
            return switch (this) {
                case WORLD_SURFACE_WG, WORLD_SURFACE -> !state.m_60795_();
                case OCEAN_FLOOR_WG, OCEAN_FLOOR -> solid;
                case MOTION_BLOCKING -> solid || !state.m_60819_().m_76178_();
                case MOTION_BLOCKING_NO_LEAVES -> (solid || !state.m_60819_().m_76178_()) && !state.m_60734_().hasTag(new net.minecraft.resources.ResourceLocation("leaves"));
            };
        }
    }
}
