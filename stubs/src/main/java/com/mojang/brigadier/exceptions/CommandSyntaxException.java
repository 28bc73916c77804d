// Stand-in for the host's com.mojang.brigadier.exceptions.CommandSyntaxException (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
