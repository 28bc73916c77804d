// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.screens.Screen: title, size, widgets; init on open, renders its widgets, routes mouse/keys to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_;
    protected final List<GuiEventListener> f_96540_ = new ArrayList<>();
    protected final List<Renderable> f_169369_ = new ArrayList<>();
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** init(Minecraft, width, height): sizes the screen, clears and rebuilds its widgets. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    protected void m_7856_() {
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        f_169369_.add(widget);
        f_96540_.add(widget);
        return widget;
    }

    protected void m_169413_() {
        f_169369_.clear();
        f_96540_.clear();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(f_169369_)) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * renderBackground draws nothing here; Minecraft draws the screen background.
     */
    public void m_280273_(GuiGraphics graphics) {
    }

    public void m_86600_() {
    }

    public boolean m_7043_() {
        return true;
    }

    public boolean m_6913_() {
        return true;
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public void m_7861_() {
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Unlike Minecraft, focus and dragging are not set on the child that handles the click.
        for (GuiEventListener child : new ArrayList<>(f_96540_)) {
            if (child.m_6375_(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(f_96540_)) {
            if (child.m_6348_(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : new ArrayList<>(f_96540_)) {
            // Minecraft scrolls only the first child under the mouse; this loop tries each child
            // under it until one handles the scroll.
            if (child.m_5953_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only Escape is handled; Minecraft also moves focus with Tab and the arrow keys.
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return false;
    }

    public static boolean m_96638_() {
        return Minecraft.m_91087_().isKeyHeld(340) || Minecraft.m_91087_().isKeyHeld(344);
    }

    public static boolean m_96639_() {
        return Minecraft.m_91087_().isKeyHeld(342) || Minecraft.m_91087_().isKeyHeld(346);
    }

    /** The screen's widgets (what init built), for a run to inspect. */
    public List<AbstractWidget> widgets() {
        List<AbstractWidget> out = new ArrayList<>();
        for (GuiEventListener child : f_96540_) {
            if (child instanceof AbstractWidget w) out.add(w);
        }
        return out;
    }

    /** Clicks a widget as the mouse would: a left press and release at its centre, through this screen's handlers. */
    public boolean clickWidget(AbstractWidget widget) {
        double x = widget.m_252754_() + widget.m_5711_() / 2.0;
        double y = widget.m_252907_() + widget.m_93694_() / 2.0;
        boolean handled = m_6375_(x, y, 0);
        m_6348_(x, y, 0);
        return handled;
    }

    /** Clicks the first visible, active button whose label reads {@code label}; false if there is none. */
    public boolean pressButton(String label) {
        for (AbstractWidget w : widgets()) {
            if (w instanceof Button && w.f_93624_ && w.f_93623_ && label.equals(w.m_6035_().getString())) return clickWidget(w);
        }
        return false;
    }
}
