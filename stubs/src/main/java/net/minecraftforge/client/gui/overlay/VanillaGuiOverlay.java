// Stand-in for the host's net.minecraftforge.client.gui.overlay.VanillaGuiOverlay (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraftforge.client.gui.overlay;

public enum VanillaGuiOverlay {
    ;
}
