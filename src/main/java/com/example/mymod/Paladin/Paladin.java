/*
 * Defines an item that marks its stack as unique, shows a multi-line tooltip and, on use, asks
 * PaladinHandler to start a sacrifice unless one is already running or the item is on cooldown.
 * Each outcome of use is reported to the player as a translated message; the attunement methods
 * just pass through to ConceptDeconstructionService and PaladinHandler.
 */
package com.example.mymod.Paladin;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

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

public class Paladin extends Item {

    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:paladin";

    public Paladin(Item.Properties props) {
        super(props);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Writes Unique = paladin only when either check fails, so a stack that already carries a
        // Unique key keeps its value.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "paladin");
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Break the long description into multiple lines for readability
        String desc = Component.m_237115_("tooltip.fantasyweapons.paladin.effect").getString();
        // The regex matches a literal backslash followed by n, so a translation like A\nB becomes
        // two tooltip lines, and text without it stays one line.
        String[] lines = desc.split("\\\\n");
        for (String line : lines) {
            tooltip.add(Component.m_237113_(line));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // When this level flag is set, the held stack is returned at once, so the checks, messages
        // and activation below run only otherwise.
        if (level.f_46443_) return InteractionResultHolder.m_19098_(player.m_21120_(hand));

        // An active sacrifice is checked before the cooldown, so its message wins when both apply;
        // either refusal returns the held stack unchanged.
        if (PaladinHandler.isSacrificeActive(player)) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.paladin.already_active"), true);
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        if (PaladinHandler.isItemOnCooldown(player)) {
            int ticks = PaladinHandler.remainingItemCooldownTicks(player);
            // Rounds ticks up to whole seconds at 20 per second: 21 ticks gives 40/20 = 2, 20
            // gives 1, and 1 gives 1.
            int sec = (ticks + 19) / 20;
            player.m_5661_(Component.m_237110_("message.fantasyweapons.paladin.cooldown", sec), true);
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }

        ItemStack stack = player.m_21120_(hand);
        PaladinHandler.activateSacrifice((ServerPlayer) player);
        player.m_5661_(Component.m_237115_("message.fantasyweapons.paladin.activated"), true);
        return InteractionResultHolder.m_19090_(stack);
    }

    public static boolean hasAttunement(Player player, int level) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, level);
    }

    public static void refreshAttunement(ServerPlayer serverPlayer) {
        PaladinHandler.refreshAttunement(serverPlayer);
    }
}
