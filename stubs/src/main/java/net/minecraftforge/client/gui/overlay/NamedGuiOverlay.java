// Stand-in for Forge 1.20.1 net.minecraftforge.client.gui.overlay.NamedGuiOverlay: the id of a HUD overlay (vanilla overlays draw nothing here).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id) {
}
