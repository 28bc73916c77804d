// Stand-in for the host's net.minecraft.world.phys.Vec3 (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.world.phys;

public class Vec3 {
}
