// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.armortrim.TrimPattern: an armour trim pattern (registry value).
package net.minecraft.world.item.armortrim;

public record TrimPattern(String assetName) {
}
