/*
 * Adds the full-set bonus lines to the crown's tooltip. When the hovered stack is the crown and
 * the viewing player wears all four King pieces, four translated lines are appended in a fixed
 * order and color. The set check compares the item in each armor slot by identity, in the same way
 * as KingsFullSetBonusHandler.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class KingsTooltipHandler {
    
    /**
     * Armor indices 3 down to 0 are matched against the crown, chestplate, leggings and boots in
     * turn.
     */
    public static boolean isWearingFullKingsSet(Player player) {
        // 检查玩家是否穿着完整的国王套装
        return player.m_150109_().f_35975_.get(3).m_41720_() == MyMod.KINGS_CROWN.get() &&
               player.m_150109_().f_35975_.get(2).m_41720_() == MyMod.KINGS_CHESTPLATE.get() &&
               player.m_150109_().f_35975_.get(1).m_41720_() == MyMod.KINGS_LEGGINGS.get() &&
               player.m_150109_().f_35975_.get(0).m_41720_() == MyMod.KINGS_BOOTS.get();
    }
    
    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        
        // 仅对皇冠添加提示
        if (stack.m_41720_() == MyMod.KINGS_CROWN.get()) {
            Player player = event.getEntity();
            
            // 仅当玩家穿着完整套装时显示提示
            if (player != null && isWearingFullKingsSet(player)) {
                // The bold gold title goes first, then the three effect lines, all appended after
                // any lines already in the tooltip.
                event.getToolTip().add(Component.m_237115_("tooltip.fantasyweapons.kings_fullset.title")
                    .m_130944_(ChatFormatting.BOLD, ChatFormatting.GOLD));
                event.getToolTip().add(Component.m_237115_("tooltip.fantasyweapons.kings_fullset.experience")
                    .m_130940_(ChatFormatting.GREEN));
                event.getToolTip().add(Component.m_237115_("tooltip.fantasyweapons.kings_fullset.regeneration")
                    .m_130940_(ChatFormatting.YELLOW));
                event.getToolTip().add(Component.m_237115_("tooltip.fantasyweapons.kings_fullset.guard")
                    .m_130940_(ChatFormatting.AQUA));
            }
        }
    }

}
