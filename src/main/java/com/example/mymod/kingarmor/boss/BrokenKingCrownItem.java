/*
 * Defines the crown item: using it on a block hands placement to
 * EmberThroneDisplayHandler.placeBrokenCrown on the server, and its tooltip shows a fixed gold
 * line plus optional date and party lines taken from the stack's tag. The three key constants name
 * those tag entries.
 */
package com.example.mymod.kingarmor.boss;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class BrokenKingCrownItem extends Item {
    /**
     * Package-private, so classes in the same package can use the exact tag key spellings the
     * tooltip reads.
     */
    static final String CLEAR_DATE_KEY = "EmberClearDate";
    static final String PARTY_SIZE_KEY = "EmberPartySize";
    static final String PARTY_NAMES_KEY = "EmberPartyNames";

    public BrokenKingCrownItem(Properties properties) { super(properties); }

    /**
     * The client side returns SUCCESS without placing anything; the server returns CONSUME when
     * placement succeeds and FAIL when it is refused.
     */
    @Override public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43725_() instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;
        return EmberThroneDisplayHandler.placeBrokenCrown(serverLevel, context)
                ? InteractionResult.CONSUME
                : InteractionResult.FAIL;
    }

    /**
     * Unconditionally true, whatever the stack's contents.
     */
    @Override public boolean m_5812_(ItemStack stack) { return true; }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.broken_kings_crown").m_130940_(ChatFormatting.GOLD));
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag shows only the gold line.
        if (tag == null) return;
        if (tag.m_128441_(CLEAR_DATE_KEY)) {
            tooltip.add(Component.m_237110_("tooltip.fantasyweapons.broken_kings_crown.date", tag.m_128461_(CLEAR_DATE_KEY))
                    .m_130940_(ChatFormatting.GRAY));
        }
        // The party line reads both the size and the names entry, but only the size key's presence
        // is checked.
        if (tag.m_128441_(PARTY_SIZE_KEY)) {
            tooltip.add(Component.m_237110_("tooltip.fantasyweapons.broken_kings_crown.party", tag.m_128451_(PARTY_SIZE_KEY), tag.m_128461_(PARTY_NAMES_KEY))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
