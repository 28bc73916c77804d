/*
 * Defines an item that puts a Unique tag on each stack it ticks and adds two gold tooltip lines;
 * using it does nothing and passes the held stack back.
 */
package com.example.mymod.cloak;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class PhantomCloak extends Item {
	public static final String CONCEPT_ENTRY_ID = "fantasyweapons:phantom_cloak";

	public PhantomCloak(Item.Properties properties) {
		super(properties);
	}

	@Override
	public void m_6883_(ItemStack stack, Level world, Entity entity, int slot, boolean selected) {
		super.m_6883_(stack, world, entity, slot, selected);
		// The tag is written when the stack has no tag or lacks the Unique key; an existing Unique
		// value, even a different one, is left as it is.
		if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
			stack.m_41784_().m_128359_("Unique", "phantom");
		}
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// Returns a pass result with the same stack, so no use action takes place.
		InteractionResultHolder<ItemStack> ar = InteractionResultHolder.m_19098_(entity.m_21120_(hand));
		return ar;
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> list, TooltipFlag flag) {
		list.add(Component.m_237115_("tooltip.fantasyweapons.phantom_cloak.desc1").m_130940_(ChatFormatting.GOLD));
		list.add(Component.m_237115_("tooltip.fantasyweapons.phantom_cloak.desc2").m_130940_(ChatFormatting.GOLD));
	}
}
