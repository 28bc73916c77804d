// Stand-in for the host's net.minecraftforge.event.RegisterCommandsEvent (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraftforge.event;

public class RegisterCommandsEvent {
}
