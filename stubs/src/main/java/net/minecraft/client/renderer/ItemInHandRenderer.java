// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.ItemInHandRenderer: renders held items (nothing).
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
