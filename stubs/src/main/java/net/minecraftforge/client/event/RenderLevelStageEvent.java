// Stand-in for the host's net.minecraftforge.client.event.RenderLevelStageEvent (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraftforge.client.event;

public class RenderLevelStageEvent {
}
