// Stand-in for the host's net.minecraft.core.Direction (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.core;

public enum Direction {
    ;
}
