// Stand-in for the host's net.minecraft.network.syncher.EntityDataAccessor (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
