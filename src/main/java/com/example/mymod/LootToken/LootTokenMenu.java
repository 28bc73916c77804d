/*
 * Container menu opened when a loot token is used. It carries only the menu type and window id and
 * adds no slots, so m_7648_ returns ItemStack.f_41583_ for every index and m_6875_ always returns
 * true.
 */
package com.example.mymod.LootToken;

import com.example.mymod.MenuTypeInit;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class LootTokenMenu extends AbstractContainerMenu {
    public LootTokenMenu(int id, Inventory playerInventory) {
        super(MenuTypeInit.LOOT_TOKEN_MENU.get(), id);
    }

    @Override
    public ItemStack m_7648_(Player pPlayer, int pIndex) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player pPlayer) {
        return true;
    }
}
