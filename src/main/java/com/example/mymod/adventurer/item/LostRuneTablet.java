/*
 * Item that fixes its own properties in a no-argument constructor and adds one aqua, translated
 * effect line below the default tooltip. It shows the effect text only; the periodic effect itself
 * is applied elsewhere.
 */
package com.example.mymod.adventurer.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Carried, it grants a random effect every minute (LostRuneTabletHandler).
 */
public class LostRuneTablet extends Item {
    public LostRuneTablet() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // The line comes from a translation key, so its wording lives in the language files and
        // not in the code.
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.lost_rune_tablet.effect").m_130940_(ChatFormatting.AQUA));
    }
}
