// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.armortrim.TrimMaterial: an armour trim colour material (registry value).
package net.minecraft.world.item.armortrim;

public record TrimMaterial(String assetName) {
}
