// Stand-in for the host's net.minecraft.tags.FluidTags (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.tags;

public class FluidTags {
}
