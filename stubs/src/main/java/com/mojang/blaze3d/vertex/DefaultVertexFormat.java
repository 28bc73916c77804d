// Stand-in for the host's com.mojang.blaze3d.vertex.DefaultVertexFormat (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
