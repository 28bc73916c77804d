// Stand-in for the host's net.minecraftforge.event.village.VillagerTradesEvent (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraftforge.event.village;

public class VillagerTradesEvent {
}
