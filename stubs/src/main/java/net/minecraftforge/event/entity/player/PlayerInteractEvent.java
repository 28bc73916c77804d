// Stand-in for the host's net.minecraftforge.event.entity.player.PlayerInteractEvent (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent {
}
