// Stand-in for the host's net.minecraft.world.item.armortrim.TrimMaterial (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.world.item.armortrim;

public class TrimMaterial {
}
