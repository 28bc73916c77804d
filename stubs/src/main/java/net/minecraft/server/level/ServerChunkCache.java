// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.ServerChunkCache: which chunks of a server level count as loaded.
package net.minecraft.server.level;

public class ServerChunkCache {
    private static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** hasChunk: loaded on demand, forced, or within view distance of a player. */
    public boolean m_5563_(int chunkX, int chunkZ) {
        if (level.hasChunkLoaded(chunkX, chunkZ) || level.isChunkForced(chunkX, chunkZ)) return true;
        for (ServerPlayer player : level.m_6907_()) {
            if (Math.abs((player.m_146903_() >> 4) - chunkX) <= VIEW_DISTANCE && Math.abs((player.m_146907_() >> 4) - chunkZ) <= VIEW_DISTANCE) return true;
        }
        return false;
    }
}
