/*
 * Stores a stack's radiance and radiance capacity in its NBT. Capacity is 100 plus 10 for each
 * active Golden Rush concept at levels 3 and 5, so it ranges from 100 to 120. addRadiance and
 * consumeRadiance refresh the capacity from the player first, so their clamping follows the
 * player's current state. setSyncedRadiance instead accepts a capacity directly.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class RadianceHelper {
    public static final String RADIANCE_KEY = "mymod:radiance";
    public static final String CAPACITY_KEY = "mymod:radiance_capacity";
    public static final int BASE_MAX_RADIANCE = 100;
    private static final int ATTUNEMENT_CAPACITY_BONUS = 10;

    private RadianceHelper() {
    }

    public static int getRadiance(ItemStack stack) {
        // A stack with no tag has 0 radiance.
        if (!stack.m_41782_()) {
            return 0;
        }
        return stack.m_41783_().m_128451_(RADIANCE_KEY);
    }

    public static int getMaxRadiance(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_(CAPACITY_KEY)) {
            // A stored capacity is read back clamped to 100 to 120. Without the key the base of
            // 100 is used.
            return Mth.m_14045_(stack.m_41783_().m_128451_(CAPACITY_KEY), BASE_MAX_RADIANCE, 120);
        }
        return BASE_MAX_RADIANCE;
    }

    public static int getMaxRadiance(Player player) {
        int capacity = BASE_MAX_RADIANCE;
        // The two checks are independent: both active gives 120.
        if (ConceptDeconstructionService.active(player, "fantasyweapons:golden_rush", 3)) capacity += ATTUNEMENT_CAPACITY_BONUS;
        if (ConceptDeconstructionService.active(player, "fantasyweapons:golden_rush", 5)) capacity += ATTUNEMENT_CAPACITY_BONUS;
        return capacity;
    }

    public static boolean refreshCapacity(ItemStack stack, Player player) {
        int capacity = getMaxRadiance(player);
        CompoundTag tag = stack.m_41784_();
        // A change is reported when the capacity is missing or differs. Lowering it also clamps
        // radiance, for example 115 becomes 100 when the capacity drops to 100.
        boolean changed = !tag.m_128441_(CAPACITY_KEY) || tag.m_128451_(CAPACITY_KEY) != capacity;
        if (changed) {
            tag.m_128405_(CAPACITY_KEY, capacity);
        }
        int clampedRadiance = Mth.m_14045_(tag.m_128451_(RADIANCE_KEY), 0, capacity);
        if (tag.m_128451_(RADIANCE_KEY) != clampedRadiance) {
            tag.m_128405_(RADIANCE_KEY, clampedRadiance);
            changed = true;
        }
        return changed;
    }

    public static void setRadiance(ItemStack stack, int value) {
        stack.m_41784_().m_128405_(RADIANCE_KEY, Mth.m_14045_(value, 0, getMaxRadiance(stack)));
    }

    public static void setSyncedRadiance(ItemStack stack, int value, int capacity) {
        // Takes the capacity as given, clamped to 100 to 120, rather than computing it from a
        // player.
        int clampedCapacity = Mth.m_14045_(capacity, BASE_MAX_RADIANCE, 120);
        stack.m_41784_().m_128405_(CAPACITY_KEY, clampedCapacity);
        stack.m_41784_().m_128405_(RADIANCE_KEY, Mth.m_14045_(value, 0, clampedCapacity));
    }

    public static void addRadiance(ItemStack stack, Player player, int amount) {
        refreshCapacity(stack, player);
        setRadiance(stack, getRadiance(stack) + amount);
    }

    public static boolean consumeRadiance(ItemStack stack, Player player, int amount) {
        refreshCapacity(stack, player);
        int current = getRadiance(stack);
        // All or nothing: when current radiance is below the amount, nothing is spent and false is
        // returned.
        if (current >= amount) {
            setRadiance(stack, current - amount);
            return true;
        }
        return false;
    }
}
