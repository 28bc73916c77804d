// Stand-in for Forge's net.minecraftforge.network.IContainerFactory: a menu factory that also reads the extra data the server sent.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import javax.annotation.Nullable;

public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
    @Override
    T create(int containerId, Inventory inventory, @Nullable FriendlyByteBuf extraData);

    @Override
    default T m_39994_(int containerId, Inventory inventory) {
        return create(containerId, inventory, null);
    }
}
