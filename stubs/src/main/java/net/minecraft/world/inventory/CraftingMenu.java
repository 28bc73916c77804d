// Stand-in for Minecraft 1.20.1 net.minecraft.world.inventory.CraftingMenu: a crafting table's result slot (0) and 3x3 grid (1-9) above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(int containerId, Inventory inventory) {
        super(MenuType.f_39968_, containerId);
        // A plain slot: nothing fills it from the grid, unlike Minecraft's result slot, which
        // shows the matching recipe.
        m_38897_(new Slot(new SimpleContainer(1), 0, 124, 35));
        SimpleContainer grid = new SimpleContainer(9);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                m_38897_(new Slot(grid, col + row * 3, 30 + col * 18, 17 + row * 18));
            }
        }
        InventoryMenu.addPlayerSlots(this, inventory, 8, 84);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
