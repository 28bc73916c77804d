// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.culling.Frustum: the view frustum (culls nothing).
package net.minecraft.client.renderer.culling;

public class Frustum {
}
