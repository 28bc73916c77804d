/*
 * Axe item built on the vanilla IRON tier with fixed combat numbers and RARE rarity. It adds one
 * aqua, translated line to the standard tooltip. The armour-shredding behaviour lives outside this
 * class; the item only marks which axe it applies to.
 */
package com.example.mymod.adventurer.weapon;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Shreds the armour of what it hits, in stacks (ArmorBreakerAxeHandler).
 */
public class ArmorBreakerAxe extends AxeItem {
    public ArmorBreakerAxe() {
        // 6 and -3.1F are the attack damage and attack speed arguments of AxeItem; the damage is
        // added on top of what the IRON tier gives.
        super(Tiers.IRON, 6, -3.1F, new Item.Properties().m_41497_(Rarity.RARE));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.armor_breaker_axe.effect").m_130940_(ChatFormatting.AQUA));
    }
}
