// Stand-in for Minecraft 1.20.1 net.minecraft.client.resources.sounds.SoundInstance: a sound to play (nothing is heard).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    enum Attenuation {
        NONE, LINEAR
    }

    ResourceLocation m_7904_();
}
