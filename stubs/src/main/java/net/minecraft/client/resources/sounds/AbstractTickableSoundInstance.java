// Stand-in for the host's net.minecraft.client.resources.sounds.AbstractTickableSoundInstance (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
