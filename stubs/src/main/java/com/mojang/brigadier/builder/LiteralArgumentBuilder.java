// Stand-in for the host's com.mojang.brigadier.builder.LiteralArgumentBuilder (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> {
}
