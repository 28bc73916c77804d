// Stand-in for Minecraft 1.20.1 net.minecraft.world.inventory.MenuType (+ Forge's extra-data create): a factory for a kind of menu, used on the server and for the client's screen.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

import javax.annotation.Nullable;

public class MenuType<T extends AbstractContainerMenu> {
    /** GENERIC_9x3 */
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>(ChestMenu::m_39237_);
    /** CRAFTING */
    public static final MenuType<CraftingMenu> f_39968_ = new MenuType<>(CraftingMenu::new);

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    /** create */
    public T m_39985_(int containerId, Inventory inventory) {
        return constructor.m_39994_(containerId, inventory);
    }

    /** Forge: create with the extra data the server sent along. */
    public T create(int containerId, Inventory inventory, @Nullable FriendlyByteBuf extraData) {
        return constructor.create(containerId, inventory, extraData);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        /** create */
        T m_39994_(int containerId, Inventory inventory);

        /** Forge: factories that read extra data (IContainerFactory) override this. */
        default T create(int containerId, Inventory inventory, @Nullable FriendlyByteBuf extraData) {
            return m_39994_(containerId, inventory);
        }
    }
}
