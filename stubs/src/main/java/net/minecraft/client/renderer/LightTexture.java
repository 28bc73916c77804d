// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.LightTexture: the packed full-bright light value (the mod names this compile-time constant as its decompiler printed it).
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;
}
