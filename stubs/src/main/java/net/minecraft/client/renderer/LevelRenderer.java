// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.LevelRenderer: light lookups (no lighting is simulated: full bright).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    public static int m_109541_(Level level, BlockPos pos) {
        return 15728880;
    }
}
