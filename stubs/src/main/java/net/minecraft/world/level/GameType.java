// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.GameType: the game modes with their ids and names.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int m_46392_() { return id; }

    public String m_46405_() { return name; }

    public static GameType m_46393_(int id) {
        for (GameType type : values()) {
            if (type.id == id) return type;
        }
        return SURVIVAL;
    }

    public static GameType m_46400_(String name) {
        for (GameType type : values()) {
            if (type.name.equals(name)) return type;
        }
        return SURVIVAL;
    }
}
