// Stand-in for the host's net.minecraft.network.chat.HoverEvent (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.network.chat;

public class HoverEvent {
}
