// Stand-in for the host's net.minecraft.sounds.SoundEvents (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.sounds;

public class SoundEvents {
}
