// Stand-in for the host's net.minecraft.commands.arguments.EntityAnchorArgument (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
}
