// Stand-in for the host's net.minecraft.commands.Commands (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.commands;

public class Commands {
}
