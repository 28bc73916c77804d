// Stand-in for the host's net.minecraftforge.common.util.LazyOptional (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraftforge.common.util;

public class LazyOptional<T> {
}
