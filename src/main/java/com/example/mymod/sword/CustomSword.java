/*
 * Keeps a small "rift energy" charge in the stack tag on a sword that never takes damage, capped
 * at 3 or, when the player's concept entry is active, 5. The per-tick method stamps a "Unique"
 * tag. Where f_46443_ is false, it also writes the player's current cap into the stack and trims
 * energy down to it. Using the sword in the main hand with energy asks CelestialRiftComboHandler
 * for a slash, and addRiftEnergy refills the charge. The bar and tooltip read the stored cap, so
 * they need no player.
 */
package com.example.mymod.sword;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class CustomSword extends SwordItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:custom_sword";
    public static final String RIFT_ENERGY_KEY = "RiftEnergy";
    /**
     * Holds the cap last written by the tick method or addRiftEnergy; reads are clamped to 3..5,
     * so any lower stored value counts as 3.
     */
    private static final String RIFT_CAPACITY_KEY = "RiftEnergyCapacity";
    public static final int BASE_MAX_RIFT_ENERGY = 3;
    public static final int ATTUNED_MAX_RIFT_ENERGY = 5;

    public CustomSword(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "c_sword");
        }
        // Runs only for a Player and only when f_46443_ is false; if the cap drops from 5 to 3,
        // stored energy 4 is cut to 3 here.
        if (!level.f_46443_ && entity instanceof Player player) {
            int capacity = getMaxRiftEnergy(player);
            boolean changed = false;
            if (getStoredCapacity(stack) != capacity) {
                stack.m_41784_().m_128405_(RIFT_CAPACITY_KEY, capacity);
                changed = true;
            }
            if (getRiftEnergy(stack) > capacity) {
                setRiftEnergy(stack, capacity);
                changed = true;
            }
            // m_6596_ is called only on ticks that actually rewrote the cap or the energy.
            if (changed) {
                player.m_150109_().m_6596_();
            }
        }
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        // Whatever damage is requested, 0 is stored instead.
        super.setDamage(stack, 0);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (hand == InteractionHand.MAIN_HAND && getRiftEnergy(stack) > 0) {
            // The slash is requested only where f_46443_ is false and the player is a
            // ServerPlayer; if the handler refuses, the result matches the no-energy case. The
            // other side skips the request and goes straight to the line below.
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer && !CelestialRiftComboHandler.requestDimensionalSlash(serverPlayer, stack)) {
                return InteractionResultHolder.m_19100_(stack);
            }
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
        return InteractionResultHolder.m_19100_(stack);
    }

    public static int getRiftEnergy(ItemStack stack) {
        if (!(stack.m_41720_() instanceof CustomSword) || !stack.m_41782_()) {
            return 0;
        }
        // Clamped to 0..5 regardless of the stored cap, so a value above the current cap stays
        // until the next tick trims it.
        return Mth.m_14045_(stack.m_41783_().m_128451_(RIFT_ENERGY_KEY), 0, ATTUNED_MAX_RIFT_ENERGY);
    }

    public static void setRiftEnergy(ItemStack stack, int energy) {
        // Clamps only to the 0..5 range; callers such as addRiftEnergy and the tick method enforce
        // the smaller cap.
        stack.m_41784_().m_128405_(RIFT_ENERGY_KEY, Mth.m_14045_(energy, 0, ATTUNED_MAX_RIFT_ENERGY));
    }

    public static int getMaxRiftEnergy(Player player) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, 4) ? ATTUNED_MAX_RIFT_ENERGY : BASE_MAX_RIFT_ENERGY;
    }

    public static void addRiftEnergy(ItemStack stack, Player player, int amount) {
        // With energy 2, amount 3 and cap 3, the sum 5 is cut to 3; a negative amount lowers the
        // charge, stopping at 0.
        setRiftEnergy(stack, Math.min(getMaxRiftEnergy(player), getRiftEnergy(stack) + amount));
        stack.m_41784_().m_128405_(RIFT_CAPACITY_KEY, getMaxRiftEnergy(player));
    }

    private static int getStoredCapacity(ItemStack stack) {
        if (!stack.m_41782_()) {
            return BASE_MAX_RIFT_ENERGY;
        }
        return Mth.m_14045_(stack.m_41783_().m_128451_(RIFT_CAPACITY_KEY), BASE_MAX_RIFT_ENERGY, ATTUNED_MAX_RIFT_ENERGY);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return getRiftEnergy(stack) > 0;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Energy 2 with a stored cap of 3 gives round(8.67) = 9. The stored cap is at least 3, so
        // the division never divides by zero.
        return Math.round(13.0F * getRiftEnergy(stack) / getStoredCapacity(stack));
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // Energy 0 shares the default color with 3 and above.
        return switch (getRiftEnergy(stack)) {
            case 1 -> 0x244BCB;
            case 2 -> 0x587CFF;
            default -> 0xDCE8FF;
        };
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237110_("tooltip.fantasyweapons.custom_sword.energy", getRiftEnergy(stack), getStoredCapacity(stack)));
        // A translation without the separator sequence yields a single tooltip line.
        String translation = Component.m_237115_("tooltip.fantasyweapons.custom_sword.effect").getString();
        // The translation separates lines with a literal backslash-n sequence
        String[] lines = translation.split("\\\\n");
        for (String line : lines) {
            tooltip.add(Component.m_237113_(line));
        }
    }
}
