/*
 * Plain item that shows one gold, translated line. It keeps no state of its own.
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

// 余烬王座印记：奖励商店的货币（EmberThroneRewardService）
public final class EmberThroneSealItem extends Item {
    public EmberThroneSealItem(Properties properties) { super(properties); }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Without a super call, this single line is all the tooltip this method adds.
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ember_throne_seal").m_130940_(ChatFormatting.GOLD));
    }
}
