// Stand-in for the host's com.mojang.math.Axis (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package com.mojang.math;

public class Axis {
}
