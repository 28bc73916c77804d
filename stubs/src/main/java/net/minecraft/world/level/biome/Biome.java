// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.biome.Biome: a biome value (its id lives on the holder's key).
package net.minecraft.world.level.biome;

public class Biome {
}
