// Stand-in for the host's net.minecraft.server.packs.resources.Resource (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.server.packs.resources;

public class Resource {
}
