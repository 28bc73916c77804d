/*
 * An item bound to one legion kind. Its default stack is flagged unbreakable, and on the server
 * using it on a block hands placement to the throne display handler, returning CONSUME when
 * placement succeeds and FAIL when it does not. On the client the use returns SUCCESS without
 * placing anything. The tooltip shows a gold line chosen by the kind, a placement hint and the
 * unbreakable line.
 */
package com.example.mymod.kingarmor.boss;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class LegionVictoryBannerItem extends Item {
    private final OldKingdomLegionKind kind;

    public LegionVictoryBannerItem(OldKingdomLegionKind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }
    public OldKingdomLegionKind kind() { return kind; }

    /**
     * Writes Unbreakable into the stack's tag, creating the tag if needed, and returns the same
     * stack.
     */
    public static ItemStack markSpecial(ItemStack stack) {
        stack.m_41784_().m_128379_("Unbreakable", true);
        return stack;
    }

    @Override
    public ItemStack m_7968_() { return markSpecial(super.m_7968_()); }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        return EmberThroneDisplayHandler.placeLegionBanner(level, context, kind)
                ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    @Override
    public boolean m_5812_(ItemStack stack) { return true; }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The first tooltip key ends with the kind's name, so each kind needs its own translation
        // entry.
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.legion_victory_banner." + kind.m_7912_())
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.legion_victory_banner.place").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("item.unbreakable").m_130940_(ChatFormatting.BLUE));
    }
}
