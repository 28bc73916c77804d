/*
 * Axe relic on the vanilla DIAMOND tier with fixed damage and speed values; the caller supplies
 * the properties. Its tooltip is one gold, translated line. The leap and cavalry moves are
 * triggered through other handlers, not through this class.
 */
package com.example.mymod.kingarmor.relic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

// 烈阳：近战遗物；跃击与铁骑由 BlazingSunLeapHandler / IronCavalryHandler 处理
public class BlazingSunAxe extends AxeItem {
    public BlazingSunAxe(Item.Properties properties) {
        // 5.0f and -3.0f are the attack damage and attack speed arguments of AxeItem, with the
        // damage added to the DIAMOND tier bonus.
        super(Tiers.DIAMOND, 5.0f, -3.0f, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.blazing_sun")
                .m_130940_(ChatFormatting.GOLD));
    }
}
