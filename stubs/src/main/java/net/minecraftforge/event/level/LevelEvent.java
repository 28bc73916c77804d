// Stand-in for the host's net.minecraftforge.event.level.LevelEvent (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraftforge.event.level;

public class LevelEvent {
}
