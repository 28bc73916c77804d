/*
 * A sword whose main-hand attribute map adds 2 block reach and 2 entity reach on top of the
 * sword's own modifiers, and whose stacks never keep damage. Energy is stored in the stack's tag
 * through VictoryResourceHelper. The server refreshes it on each inventory tick for a player, and
 * the bar and tooltip read it back. Using the sword in the main hand on the server passes the
 * stack to VictoryCombatHandler.startUltimate. Attunement checks are forwarded to the helper.
 */
package com.example.mymod.victory;

import com.example.mymod.client.ClientTooltipContext;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;

import org.jetbrains.annotations.Nullable;

public class VictoryItem extends SwordItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:victory";

    /**
     * Fixed UUIDs give each reach modifier the same identity on every stack and every call.
     */
    private static final UUID BLOCK_REACH_ID = UUID.fromString("0bdf3521-3bd1-4f6e-9f75-3a5bf0c5efc1");
    private static final UUID ENTITY_REACH_ID = UUID.fromString("4d10d4f6-6f64-4cfb-9a5b-52f391b1b5b7");

    /**
     * Built once in the constructor and returned only for the main hand. The immutable builder
     * means no stack can alter this shared map.
     */
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    public VictoryItem(Tier tier, int attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super(tier, attackDamageModifier, attackSpeedModifier, properties);
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // The superclass main-hand modifiers are copied first, so the damage and speed from the
        // constructor arguments stay in the map beside the reach bonuses.
        builder.putAll(super.m_7167_(EquipmentSlot.MAINHAND));
        builder.put(ForgeMod.BLOCK_REACH.get(), new AttributeModifier(BLOCK_REACH_ID, "Victory block reach", 2.0D, AttributeModifier.Operation.ADDITION));
        builder.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(ENTITY_REACH_ID, "Victory entity reach", 2.0D, AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = builder.build();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Every other slot falls back to the superclass map, so the reach bonus applies only while
        // the item is in the main hand.
        return slot == EquipmentSlot.MAINHAND ? this.defaultModifiers : super.m_7167_(slot);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(this.m_5671_(stack)).m_130940_(ChatFormatting.DARK_RED);
    }

    @Override
    public boolean m_41465_() {
        return false;
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        // Any damage value passed in is replaced by 0, so wear never builds up through this
        // method.
        super.setDamage(stack, 0);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Runs only when f_46443_ is false and the holder is a Player. Refresh makes sure the
        // energy key exists, and m_142522_ needs that key before the bar shows.
        if (!level.f_46443_ && entity instanceof Player) {
            VictoryResourceHelper.refresh(stack);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Off-hand use returns the stack unchanged and never starts the ultimate.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.m_19098_(stack);
        }

        // The ultimate starts only where the player is a ServerPlayer. The client still reaches
        // the same return below.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            VictoryCombatHandler.startUltimate(serverPlayer, stack);
        }

        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0xE7AA2F;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Scales stored energy to a width of 0 to 13. For example, 100 of 200 half points gives 13
        // * 100 / 200 = 6.5, which rounds to 7.
        return Math.round(13.0F * VictoryResourceHelper.getHalfPoints(stack) / VictoryResourceHelper.MAX_ENERGY_HALF_POINTS);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar stays hidden until the energy key has been written, even though a missing key
        // reads as 0.
        return stack.m_41782_() && stack.m_41783_().m_128441_(VictoryResourceHelper.ENERGY_KEY);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Shows the current value in points, with an odd half point shown as .5, against the
        // maximum of 200 / 2 = 100 points.
        tooltip.add(Component.m_237110_("tooltip.fantasyweapons.victory.energy",
                VictoryResourceHelper.getDisplayValue(stack),
                VictoryResourceHelper.MAX_ENERGY_HALF_POINTS / 2).m_130940_(ChatFormatting.GOLD));
        // The detail and ultimate lines appear only while ClientTooltipContext reports shift held;
        // otherwise a single hint line is shown.
        if (ClientTooltipContext.hasShiftDown()) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.victory.details").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.victory.ultimate").m_130940_(ChatFormatting.YELLOW));
        } else {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_info").m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    public static boolean hasAttunement(Player player, int requiredLevel) {
        return VictoryResourceHelper.hasAttunement(player, requiredLevel);
    }

    public static void refreshAttunement(ServerPlayer player) {
        // Only calls m_38946_ on the player's f_36095_; no attunement value is read or written
        // here.
        player.f_36095_.m_38946_();
    }
}
