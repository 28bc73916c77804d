// Stand-in for Minecraft 1.20.1 com.mojang.blaze3d.platform.Window: framebuffer size and GUI scale, no real window.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    /**
     * Scale is a whole number here; Minecraft keeps a double.
     */
    private int guiScale;

    public Window(int width, int height, int guiScale) {
        setSize(width, height, guiScale);
    }

    /** Sets the framebuffer size and GUI scale (a run may resize). */
    public void setSize(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = Math.max(1, guiScale);
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    public int m_85445_() {
        int w = width / guiScale;
        return width % guiScale != 0 ? w + 1 : w;
    }

    public int m_85446_() {
        int h = height / guiScale;
        return height % guiScale != 0 ? h + 1 : h;
    }

}
