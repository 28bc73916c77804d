// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.screens.MenuScreens: the screen factory of each menu type, used when a menu opens on the client.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void m_96206_(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        SCREENS.put(type, factory);
    }

    /** create: the client side of a menu opening: builds the client's menu for the local player, then its screen, and shows it. False if no screen is registered. */
    public static <M extends AbstractContainerMenu> boolean m_96201_(MenuType<M> type, Minecraft minecraft, int containerId, Component title) {
        return open(type, minecraft, containerId, title, null);
    }

    /** Forge's form of create: the client's menu is built from the extra data the server wrote (may be null). */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> boolean open(MenuType<M> type, Minecraft minecraft, int containerId, Component title,
                                                               FriendlyByteBuf extraData) {
        ScreenConstructor<M, ?> factory = (ScreenConstructor<M, ?>) SCREENS.get(type);
        if (factory == null || minecraft.f_91074_ == null) return false;
        Inventory inventory = minecraft.f_91074_.m_150109_();
        M menu = type.create(containerId, inventory, extraData);
        minecraft.f_91074_.f_36096_ = menu;
        minecraft.m_91152_(factory.m_96214_(menu, inventory, title));
        return true;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U m_96214_(T menu, Inventory inventory, Component title);
    }
}
