// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.LevelData: the world's settings a level reports.
package net.minecraft.world.level.storage;

public class LevelData {
    private final boolean hardcore;

    public LevelData(boolean hardcore) {
        this.hardcore = hardcore;
    }

    public boolean m_5466_() { return hardcore; }
}
