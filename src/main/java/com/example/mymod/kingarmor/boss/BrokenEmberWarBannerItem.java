/*
 * Plain item that shows one grey translated line. It keeps no state and adds no behaviour.
 */
package com.example.mymod.kingarmor.boss;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

// 残破的余烬战旗：堡垒宝藏中发现（BrokenWarBannerDiscoveryHandler）
public final class BrokenEmberWarBannerItem extends Item {
    public BrokenEmberWarBannerItem(Properties properties) { super(properties); }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // super is not called, so this line replaces any default tooltip text rather than
        // following it.
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.broken_ember_war_banner").m_130940_(ChatFormatting.GRAY));
    }
}
