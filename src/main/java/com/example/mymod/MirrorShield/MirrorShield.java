/*
 * Shield item that adds one gold, translated line to the standard shield tooltip. Its properties
 * come entirely from the caller.
 */
package com.example.mymod.MirrorShield;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

// 镜之盾：副手持有时由 MirrorEffectHandler 等处理
public class MirrorShield extends ShieldItem {
    public MirrorShield(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The shield tooltip from the superclass comes first, so the effect line always appears
        // after it.
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.mirror_shield.effect").m_130940_(ChatFormatting.GOLD));
    }
}
