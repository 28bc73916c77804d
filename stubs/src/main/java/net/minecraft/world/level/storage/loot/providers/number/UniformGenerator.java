// Stand-in for the host's net.minecraft.world.level.storage.loot.providers.number.UniformGenerator (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.world.level.storage.loot.providers.number;

public class UniformGenerator {
}
