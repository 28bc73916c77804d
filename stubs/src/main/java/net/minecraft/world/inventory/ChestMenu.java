// Stand-in for Minecraft 1.20.1 net.minecraft.world.inventory.ChestMenu: a chest's rows of slots above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        InventoryMenu.addPlayerSlots(this, inventory, 8, 31 + rows * 18);
    }

    /** threeRows (with a fresh container) */
    public static ChestMenu m_39237_(int containerId, Inventory inventory) {
        return new ChestMenu(MenuType.f_39959_, containerId, inventory, new SimpleContainer(27), 3);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Shift-clicking moves nothing here; Minecraft sends the stack between chest and
        // inventory.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Always true, where Minecraft asks the container.
        return true;
    }
}
