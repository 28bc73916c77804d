/*
 * Generic item shared by several relics: each instance takes its own tooltip key at construction.
 * It shows that key as one grey line and has no other behaviour.
 */
package com.example.mymod.kingarmor.relic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

// 旧王国遗物（钱币、淬火钢板）：普通物品，只显示各自的提示
public class OldKingdomRelicItem extends Item {
    /**
     * Translation key fixed per instance, so one class serves every relic that differs only in its
     * text.
     */
    private final String tooltipKey;

    public OldKingdomRelicItem(Item.Properties properties, String tooltipKey) {
        super(properties);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(tooltipKey).m_130940_(ChatFormatting.GRAY));
    }
}
