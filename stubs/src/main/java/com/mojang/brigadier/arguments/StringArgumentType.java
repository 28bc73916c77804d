// Stand-in for the host's com.mojang.brigadier.arguments.StringArgumentType (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
