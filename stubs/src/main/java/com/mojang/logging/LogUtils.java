// Stand-in for the host's com.mojang.logging.LogUtils (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package com.mojang.logging;

public class LogUtils {
}
