// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRendererProvider (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
}
