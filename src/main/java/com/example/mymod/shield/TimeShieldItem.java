/*
 * Defines a shield item that adds only its construction properties and one extra tooltip line to
 * ShieldItem.
 */
package com.example.mymod.shield;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

// 时间之盾：格挡效果与紧急守护由 TimeShieldHandler 处理
public class TimeShieldItem extends ShieldItem {
    public TimeShieldItem() {
        // The properties are given 672 through m_41503_ and EPIC rarity.
        super(new Item.Properties().m_41503_(672).m_41497_(Rarity.EPIC));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // This is added after super's lines, so the gold translated line comes last in the
        // tooltip.
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.time_shield.effect").m_130940_(ChatFormatting.GOLD));
    }
}
