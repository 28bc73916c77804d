// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.GuiGraphics: 2D drawing calls are accepted and draw nothing; the text, items and textures drawn this frame are kept so a run can read them.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> drawnText = new ArrayList<>();
    private final List<ItemStack> drawnItems = new ArrayList<>();
    private final List<ResourceLocation> drawnTextures = new ArrayList<>();

    /**
     * Both arguments are ignored; Minecraft's GuiGraphics draws into the given buffer source.
     */
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
    }

    /** Every string drawn with this GuiGraphics (strings, components, tooltips), in drawing order. */
    public List<String> drawnText() {
        return Collections.unmodifiableList(drawnText);
    }

    /** Every item stack drawn with this GuiGraphics (icons and item tooltips). */
    public List<ItemStack> drawnItems() {
        return Collections.unmodifiableList(drawnItems);
    }

    /** Every texture blitted with this GuiGraphics, in drawing order. */
    public List<ResourceLocation> drawnTextures() {
        return Collections.unmodifiableList(drawnTextures);
    }

    public PoseStack m_280168_() {
        return pose;
    }

    /**
     * This fill and the shape, scissor and colour calls below draw or change nothing, unlike
     * Minecraft.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        drawnTextures.add(texture);
    }

    public void m_280398_(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        drawnTextures.add(texture);
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        drawnItems.add(stack);
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
    }

    public void m_280618_() {
    }

    public void m_280246_(float r, float g, float b, float a) {
    }

    private int text(Font font, String text, int x) {
        drawnText.add(text);
        return x + font.m_92895_(text) + 1;
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return text == null ? 0 : text(font, text, x);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return text(font, text.getString(), x);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return text(font, Font.plain(text), x);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        text(font, text, centerX - font.m_92895_(text) / 2);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280364_(font, text.m_7532_(), centerX, y, color);
    }

    public void m_280364_(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        text(font, Font.plain(text), centerX - font.m_92724_(text) / 2);
    }

    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        // Only records the text; Minecraft wraps it and draws a tooltip box.
        drawnText.add(text.getString());
    }

    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
        drawnItems.add(stack);
    }
}
