/*
 * Shield item whose constructor fixes its properties with the literal 504 and RARE rarity. The
 * tooltip keeps the standard shield lines and appends one aqua, translated effect line. The item
 * holds no blocking logic itself.
 */
package com.example.mymod.adventurer.shield;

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

/**
 * A heavy shield: a block grants Resistance (IronPlateShieldHandler).
 */
public class IronPlateShield extends ShieldItem {
    public IronPlateShield() {
        super(new Item.Properties().m_41503_(504).m_41497_(Rarity.RARE));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // The effect line goes after the superclass lines, so any vanilla shield tooltip content
        // stays on top.
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.iron_plate_shield.effect").m_130940_(ChatFormatting.AQUA));
    }
}
