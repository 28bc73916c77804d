// Stand-in for the host's net.minecraft.nbt.StringTag (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.nbt;

public class StringTag {
}
