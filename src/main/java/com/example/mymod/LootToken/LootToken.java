/*
 * Item that opens a loot token menu when used and shows a tooltip that can span several lines. On
 * use it builds an anonymous MenuProvider, whose menu is a LootTokenMenu for the given window id,
 * and passes it to NetworkHooks.openScreen. The held stack is returned without being shrunk, so
 * using the item here spends no token.
 */
package com.example.mymod.LootToken;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public class LootToken extends Item {

    public LootToken(Properties pProperties) {
        super(pProperties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level pLevel, Player pPlayer, InteractionHand pUsedHand) {
        // NetworkHooks.openScreen needs a ServerPlayer, so the screen is opened only when
        // pLevel.f_46443_ is false; the cast below would fail for a non-server player instance.
        if (!pLevel.f_46443_) {
            MenuProvider containerProvider = new MenuProvider() {
               @Override
                 public Component m_5446_() {
                     return Component.m_237115_("gui.fantasyweapons.loot_token_title");
                 }

                 @Nullable
                 @Override
                 public AbstractContainerMenu m_7208_(int pContainerId, Inventory pPlayerInventory, Player pPlayer) {
                     return new LootTokenMenu(pContainerId, pPlayerInventory);
                 }
            };
            NetworkHooks.openScreen((ServerPlayer) pPlayer, containerProvider);
        }
        return InteractionResultHolder.m_19092_(pPlayer.m_21120_(pUsedHand), pLevel.m_5776_());
    }

    @Override
    public void m_7373_(ItemStack pStack, @Nullable Level pLevel, List<Component> pTooltipComponents, TooltipFlag pIsAdvanced) {
        super.m_7373_(pStack, pLevel, pTooltipComponents, pIsAdvanced);

        Component keyComponent = Component.m_237115_("tooltip.fantasyweapons.loot_token.effect");
        String fullText = keyComponent.getString();
        // The translated text is split on newline characters and each piece becomes its own
        // literal component, so one translation entry can fill several tooltip rows; text without
        // a newline gives a single row.
        String[] lines = fullText.split("\\n");

        for (String line : lines) {
             pTooltipComponents.add(Component.m_237113_(line));
        }
    }
}
