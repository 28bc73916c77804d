// Stand-in for Minecraft 1.20.1 net.minecraft.client.sounds.SoundManager: keeps the playing sounds and ticks the tickable ones (nothing is heard).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        if (!playing.contains(sound)) playing.add(sound);
    }

    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    /** The sounds playing now. */
    public List<SoundInstance> playing() {
        return Collections.unmodifiableList(playing);
    }

    /** tick: ticks tickable sounds and drops stopped ones; plain sounds end after one tick. */
    public void m_120389_(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : new ArrayList<>(playing)) {
            if (sound instanceof TickableSoundInstance t) {
                if (!t.m_7801_()) t.m_7788_();
                if (t.m_7801_()) playing.remove(sound);
            } else {
                playing.remove(sound);
            }
        }
    }
}
