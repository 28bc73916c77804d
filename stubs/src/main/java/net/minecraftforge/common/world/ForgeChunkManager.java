// Stand-in for Forge 1.20.1 net.minecraftforge.common.world.ForgeChunkManager: mod-owned forced chunks, kept on the level.
package net.minecraftforge.common.world;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class ForgeChunkManager {
    private ForgeChunkManager() {
    }

    public static boolean forceChunk(ServerLevel level, String modId, Entity owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return level.m_8602_(chunkX, chunkZ, add);
    }
}
