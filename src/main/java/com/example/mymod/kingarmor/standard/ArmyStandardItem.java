/*
 * Item whose use opens the army standard control screen through ArmyStandardService for the
 * server-side player. Commands chosen on that screen come back as ArmyStandardActionPacket. The
 * tooltip is one gold, translated line.
 */
package com.example.mymod.kingarmor.standard;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

// 军旗：右键打开军团控制界面
public class ArmyStandardItem extends Item {
    public ArmyStandardItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only runs when f_46443_ is false and the user is a ServerPlayer, so the screen is opened
        // only from the server.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            ArmyStandardService.openControlScreen(serverPlayer);
        }
        // The stack is returned unchanged, so using the standard never consumes it.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.army_standard").m_130940_(ChatFormatting.GOLD));
    }
}
