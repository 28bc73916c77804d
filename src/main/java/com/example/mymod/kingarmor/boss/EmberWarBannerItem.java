/*
 * Item whose use action asks EmberThroneRoomManager to open the lobby for the server-side player.
 * The client only returns a result. Its tooltip is a single gold, translated line.
 */
package com.example.mymod.kingarmor.boss;

import java.util.List;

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

import org.jetbrains.annotations.Nullable;

// 余烬战旗：右键打开余烬王座大厅
public final class EmberWarBannerItem extends Item {
    public EmberWarBannerItem(Properties properties) { super(properties); }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The lobby opens only when f_46443_ is false and the user is a ServerPlayer, so the
        // client never drives room state.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            EmberThroneRoomManager.openLobby(serverPlayer);
        }
        // The same stack is handed back unchanged; the banner is never consumed. The result
        // depends only on the f_46443_ flag.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ember_war_banner").m_130940_(ChatFormatting.GOLD));
    }
}
