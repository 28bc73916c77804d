/*
 * Axe item that passes tier, damage, speed and properties straight through, so each registered
 * instance chooses its own stats. It appends one aqua, translated effect line after the standard
 * tooltip. The bonus damage against burning targets is computed outside this class.
 */
package com.example.mymod.adventurer.weapon;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Deals bonus damage to burning targets (IncendiaryAxeDamageBoostHandler).
 */
public class IncendiaryAxe extends AxeItem {
    public IncendiaryAxe(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.incendiary_axe.effect").m_130940_(ChatFormatting.AQUA));
    }
}
