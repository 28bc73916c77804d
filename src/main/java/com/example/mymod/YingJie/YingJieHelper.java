/*
 * Static helpers for the Ying Jie item and its holder: an inventory search for the item, a clamped
 * dao body layer count kept in the item stack's tag, and capacity and recovery values that rise
 * with the ascension_to_immortality advancement. It also has three Yuhua multipliers that scale
 * with missing health. The advancement is only checked on the server, so client-side calls get the
 * base values. The Yuhua methods share one coefficient, 2 percent per tenth of missing health or 4
 * percent with attunement 4, and each returns 1 for a sealed player.
 */
package com.example.mymod.YingJie;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ascension.YingJieAscension;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class YingJieHelper {
    /**
     * These keys name entries in the item stack's tag.
     */
    public static final String DAO_BODY_KEY = "mymod:dao_body_layers";
    public static final String DAO_TIMER_KEY = "mymod:dao_recovery_timer";

    public static final int BASE_DAO_CAPACITY = 5;
    public static final int ASCENDED_DAO_CAPACITY = 10;
    public static final int BASE_RECOVERY_TICKS = 144;

    public static final float ASCENDED_RECOVERY_MULTIPLIER = 1.5f;

    /**
     * Searches the main inventory, then the offhand, then the armor slots, and returns on the
     * first Ying Jie found; a null player gives false.
     */
    public static boolean hasYingJieInInventory(Player player) {
        if (player == null) return false;

        // Check main inventory
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_((Item) MyMod.YING_JIE.get())) {
                return true;
            }
        }

        // Check offhand
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_150930_((Item) MyMod.YING_JIE.get())) {
                return true;
            }
        }

        // Check armor slots
        for (ItemStack stack : player.m_150109_().f_35975_) {
            if (stack.m_150930_((Item) MyMod.YING_JIE.get())) {
                return true;
            }
        }

        return false;
    }

    public static int getDaoBodyLayers(ItemStack stack) {
        // A stack without a tag has zero layers.
        if (!stack.m_41782_()) return 0;
        return stack.m_41783_().m_128451_(DAO_BODY_KEY);
    }

    public static void setDaoBodyLayers(ItemStack stack, int layers) {
        // Writing only on a change avoids creating a tag just to store the same value, e.g.
        // setting 0 on a stack with no tag.
        if (getDaoBodyLayers(stack) != layers) {
            stack.m_41784_().m_128405_(DAO_BODY_KEY, layers);
        }
    }

    public static void addDaoBodyLayers(ItemStack stack, int amount, Player player) {
        int currentLayers = getDaoBodyLayers(stack);
        int capacity = getDaoCapacity(player);

        // Clamped to capacity: 4 layers plus 3 with capacity 5 stores 5, and a stack already over
        // capacity, e.g. 8 with capacity 5, is cut to 5 by any add.
        int newLayers = Math.min(currentLayers + amount, capacity);
        setDaoBodyLayers(stack, newLayers);
    }

    public static void consumeDaoBodyLayers(ItemStack stack, int amount) {
        int currentLayers = getDaoBodyLayers(stack);
        // Never goes below zero: consuming 3 from 2 stores 0.
        setDaoBodyLayers(stack, Math.max(0, currentLayers - amount));
    }

    public static int getDaoCapacity(Player player) {
        // Check if player has ascension_to_immortality advancement
        if (!player.m_9236_().m_5776_() && AdvancementHelper.hasAdvancement((net.minecraft.server.level.ServerPlayer) player,
                "ascension_to_immortality")) {
            return ASCENDED_DAO_CAPACITY;
        }
        return BASE_DAO_CAPACITY;
    }

    public static float getRecoveryRate(Player player) {
        float baseMultiplier = 1.0f;

        // Check if player has ascension_to_immortality advancement
        if (!player.m_9236_().m_5776_() && AdvancementHelper.hasAdvancement((net.minecraft.server.level.ServerPlayer) player,
                "ascension_to_immortality")) {
            baseMultiplier = ASCENDED_RECOVERY_MULTIPLIER;
        }

        return baseMultiplier;
    }

    /**
     * Damage multiplier that grows with missing health; 1 while the player is sealed.
     */
    public static float getYuhuaDamageMultiplier(Player player) {
        if (player instanceof net.minecraft.server.level.ServerPlayer sp
                && YingJieAscension.isSealed(sp)) return 1.0f;
        // Example: at 10 of 20 health the missing share is 0.5, and 0.5 × 10 × 0.02 = 0.1 gives
        // 1.1, or 1.2 with attunement 4; at zero health it reaches 1.2 or 1.4.
        float healthPercentage = player.m_21223_() / player.m_21233_();
        float missingHealthPercentage = 1.0f - healthPercentage;

        // Attunement 4 doubles the coefficient from 2% to 4%
        float coeff = (player instanceof net.minecraft.server.level.ServerPlayer ysp
                && com.example.mymod.YingJie.ascension.YingJieAscension
                .hasAttunement(ysp, 4)) ? 0.04f : 0.02f;
        float damageBonus = missingHealthPercentage * 10.0f * coeff;

        return 1.0f + damageBonus;
    }

    /**
     * Calculates the recovery multiplier based on Yuhua retribution.
     * Formula: 1 + (0.02 * (1 - health/maxHealth) * 10)
     */
    public static float getYuhuaRecoveryMultiplier(Player player) {
        if (player instanceof net.minecraft.server.level.ServerPlayer sp
                && YingJieAscension.isSealed(sp)) return 1.0f;
        float healthPercentage = player.m_21223_() / player.m_21233_();
        float missingHealthPercentage = 1.0f - healthPercentage;
        // Attunement 4 doubles the coefficient from 2% to 4%
        float coeff = (player instanceof net.minecraft.server.level.ServerPlayer ysp
                && com.example.mymod.YingJie.ascension.YingJieAscension
                .hasAttunement(ysp, 4)) ? 0.04f : 0.02f;
        // Uses the same formula and coefficient as the damage multiplier, so the two always return
        // equal values.
        return 1.0f + (missingHealthPercentage * 10.0f * coeff);
    }

    /**
     * Yuhua damage reduction: Reduces incoming damage based on missing health.
     * Same scaling as the damage boost formula.
     */
    public static float getYuhuaDamageReductionMultiplier(Player player) {
        if (player instanceof net.minecraft.server.level.ServerPlayer sp
                && YingJieAscension.isSealed(sp)) return 1.0f;
        float healthPercentage = player.m_21223_() / player.m_21233_();
        float missingHealthPercentage = 1.0f - healthPercentage;
        // Attunement 4 doubles the coefficient from 2% to 4%
        float coeff = (player instanceof net.minecraft.server.level.ServerPlayer ysp
                && com.example.mymod.YingJie.ascension.YingJieAscension
                .hasAttunement(ysp, 4)) ? 0.04f : 0.02f;
        // Returns a multiplier to reduce damage (e.g. 0.9 = 90% damage taken)
        float damageReduction = missingHealthPercentage * 10.0f * coeff;
        // Mirrors the damage bonus: half health gives 0.9, or 0.8 with attunement 4, and at zero
        // health it falls to 0.8 or 0.6.
        return 1.0f - damageReduction;
    }
}
