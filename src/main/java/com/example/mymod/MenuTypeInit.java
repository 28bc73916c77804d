/*
 * Registers the mod's menu types on a deferred register. The static fields are built when the
 * class loads, but the entries exist only after register hands MENUS to the mod event bus.
 * LOOT_TOKEN_MENU is the handle other code resolves once registration has run.
 */
package com.example.mymod;

import com.example.mymod.LootToken.LootTokenMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

// 菜单类型注册
public class MenuTypeInit {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, MyMod.MODID);

    public static final RegistryObject<MenuType<LootTokenMenu>> LOOT_TOKEN_MENU = MENUS.register("loot_token_menu",
            () -> IForgeMenuType.create((windowId, inventory, data) -> new LootTokenMenu(windowId, inventory)));

    /**
     * Must be called with the mod event bus during mod construction, or LOOT_TOKEN_MENU never
     * resolves.
     */
    public static void register(IEventBus eventBus) {
        MENUS.register(eventBus);
    }
}
