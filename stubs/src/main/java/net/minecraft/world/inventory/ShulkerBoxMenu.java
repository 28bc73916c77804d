// Stand-in for Minecraft 1.20.1 net.minecraft.world.inventory.ShulkerBoxMenu: a shulker box's 27 slots above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(int containerId, Inventory inventory, Container container) {
        super(null, containerId);
        for (int i = 0; i < 27; i++) {
            // Plain slots: Minecraft's shulker box slots refuse items that cannot go inside a
            // shulker box.
            m_38897_(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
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
