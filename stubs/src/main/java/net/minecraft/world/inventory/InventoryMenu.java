// Stand-in for the host's net.minecraft.world.inventory.InventoryMenu (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.world.inventory;

public class InventoryMenu {
}
