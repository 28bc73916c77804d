/*
 * Item that drives the void walk from the player's side. On use it asks VoidWalkerStateHandler to
 * end an active walk, reports a running cooldown, or starts a manual walk, in that order. It also
 * tags each stack and splits its tooltip into lines.
 */
package com.example.mymod.VoidWalker;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class VoidWalker extends Item {

    public VoidWalker(Properties properties) {
        super(properties);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Writes "Unique" = "void" only when the stack has no tag or the tag lacks that key, so an
        // existing value is never overwritten and later calls do nothing.
        if ((!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique"))) {
            stack.m_41784_().m_128359_("Unique", "void");
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(stack, true);
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        // Using the item while active doubles as the return command. requestReturn succeeds only
        // with attunement 2 or 6; otherwise the player is told the walk is already active.
        if (VoidWalkerStateHandler.isActive(player)) {
            if (VoidWalkerStateHandler.requestReturn(serverPlayer)) {
                return InteractionResultHolder.m_19092_(stack, false);
            }
            player.m_213846_(Component.m_237115_("message.fantasyweapons.void_walker.already_active"));
            return InteractionResultHolder.m_19100_(stack);
        }

        int remainingCooldown = VoidWalkerStateHandler.remainingCooldownTicks(player);
        // Either the stored deadline or the per-item tracker blocks a start. The seconds shown
        // round up: 21 ticks gives (21+19)/20 = 2, 20 ticks gives 1, and a tracker-only block with
        // 0 stored ticks still shows 1 through Math.max.
        if (remainingCooldown > 0 || player.m_36335_().m_41519_(this)) {
            player.m_213846_(Component.m_237110_("message.fantasyweapons.void_walker.cooldown",
                    Math.max(1, (remainingCooldown + 19) / 20)));
            return InteractionResultHolder.m_19100_(stack);
        }

        if (!VoidWalkerStateHandler.startManual(serverPlayer)) {
            player.m_213846_(Component.m_237115_("message.fantasyweapons.void_walker.unavailable"));
            return InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, false);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String translation = Component.m_237115_("tooltip.fantasyweapons.void_walker.effect").getString();
        // The regex matches a literal backslash followed by n, so a translation holding those two
        // characters becomes several tooltip lines: "A\nB" gives "A" and "B".
        for (String line : translation.split("\\\\n")) {
            tooltip.add(Component.m_237113_(line));
        }
    }
}
