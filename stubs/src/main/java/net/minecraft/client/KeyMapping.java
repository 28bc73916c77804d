// Stand-in for Minecraft 1.20.1 net.minecraft.client.KeyMapping: a named key binding with held state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.m_84895_(keyCode);
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean m_90857_() {
        return down;
    }

    /** consumeClick: true once per queued press. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A press as the keyboard/mouse handler records it: held, and one click queued. */
    public void press() {
        down = true;
        clickCount++;
    }

    public void release() {
        down = false;
    }

    @Override
    public String toString() {
        return name;
    }
}
