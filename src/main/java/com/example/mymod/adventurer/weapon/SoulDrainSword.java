/*
 * Defines the Soul Drain Sword as an iron-tier sword that keeps a soul count in its stack tag,
 * clamped to 0 through MAX_SOULS whenever the count is read or written. SoulDrainSwordHandler
 * calls addSoul after kills and sets the count to 0 when a full charge is spent, and the tooltip
 * shows the current count against the maximum.
 */
package com.example.mymod.adventurer.weapon;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Stores souls by killing monsters and converts them into extra damage and self healing.
 */
public class SoulDrainSword extends SwordItem {
    private static final String SOULS_KEY = "Souls";
    public static final int MAX_SOULS = 10;

    public SoulDrainSword() {
        super(Tiers.IRON, 3, -2.4F, new Item.Properties().m_41497_(Rarity.RARE));
    }

    /**
     * A stack without a tag reads as 0, and an out-of-range stored value is clamped, so 15 reads
     * as 10.
     */
    public static int getSouls(ItemStack stack) {
        int souls = stack.m_41782_() ? stack.m_41783_().m_128451_(SOULS_KEY) : 0;
        return Math.max(0, Math.min(MAX_SOULS, souls));
    }

    public static void setSouls(ItemStack stack, int souls) {
        stack.m_41784_().m_128405_(SOULS_KEY, Math.max(0, Math.min(MAX_SOULS, souls)));
    }

    /**
     * At 10 souls this stores 10 again, so extra kills are not counted.
     */
    public static void addSoul(ItemStack stack) {
        setSouls(stack, getSouls(stack) + 1);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.soul_drain_sword.effect").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237110_("tooltip.fantasyweapons.soul_drain_sword.souls", getSouls(stack), MAX_SOULS).m_130940_(ChatFormatting.DARK_PURPLE));
    }

    /**
     * Returns false for the same item in the same slot, so a change to the soul count alone does
     * not replay the equip animation.
     */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }
}
