/*
 * Keeps a stack's energy in its tag as whole half points clamped to 0..200. It also stores a
 * leftover count of thirds of a half point for gains that don't divide evenly. Hits and kills add
 * energy at a rate chosen by the player's level-1 attunement from ConceptDeconstructionService.
 * Attuned players gain whole half points; other players gain thirds that carry over between calls.
 * Mutators return whether anything stored changed, and consumeFull empties a full stack.
 */
package com.example.mymod.victory;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class VictoryResourceHelper {
    public static final String ENERGY_KEY = "fantasyweapons:victory_energy_half_points";
    private static final String ENERGY_REMAINDER_KEY = "fantasyweapons:victory_energy_thirds_remainder";
    /**
     * 200 half points equal 100 displayed points.
     */
    public static final int MAX_ENERGY_HALF_POINTS = 200;

    private VictoryResourceHelper() {
    }

    public static int getHalfPoints(ItemStack stack) {
        if (!stack.m_41782_()) {
            return 0;
        }
        // A missing tag or key reads as 0, and stored values outside 0..200 are clamped on read.
        return Mth.m_14045_(stack.m_41783_().m_128451_(ENERGY_KEY), 0, MAX_ENERGY_HALF_POINTS);
    }

    public static int getPoints(ItemStack stack) {
        return getHalfPoints(stack) / 2;
    }

    public static String getDisplayValue(ItemStack stack) {
        int halfPoints = getHalfPoints(stack);
        // For example, 15 half points gives 15 / 2 = 7 followed by ".5", shown as 7.5.
        return halfPoints % 2 == 0 ? Integer.toString(halfPoints / 2) : (halfPoints / 2) + ".5";
    }

    public static boolean isFull(ItemStack stack) {
        return getHalfPoints(stack) >= MAX_ENERGY_HALF_POINTS;
    }

    public static boolean setHalfPoints(ItemStack stack, int value) {
        int clamped = Mth.m_14045_(value, 0, MAX_ENERGY_HALF_POINTS);
        int previous = getHalfPoints(stack);
        // Skips the write only when the value is unchanged and the key already exists. A missing
        // key also reads as 0, so the key presence has to be checked separately.
        if (previous == clamped && stack.m_41782_() && stack.m_41783_().m_128441_(ENERGY_KEY)) {
            return false;
        }
        stack.m_41784_().m_128405_(ENERGY_KEY, clamped);
        return previous != clamped || !stack.m_41783_().m_128441_(ENERGY_KEY);
    }

    public static boolean addHit(ItemStack stack, Player player) {
        // An unattuned hit adds 20 thirds. From no remainder that is 6 half points with 2 thirds
        // left over, and three hits total 6 + 7 + 7 = 20 half points, against 30 when attuned.
        return hasAttunement(player, 1) ? addWholeHalfPoints(stack, 10) : addThirdsOfHalfPoint(stack, 20);
    }

    public static boolean addKill(ItemStack stack, Player player) {
        // A kill gives four times a hit: 40 half points when attuned, or otherwise 80 thirds,
        // which from an empty remainder is 26 half points with 2 thirds left.
        return hasAttunement(player, 1) ? addWholeHalfPoints(stack, 40) : addThirdsOfHalfPoint(stack, 80);
    }

    public static boolean consumeFull(ItemStack stack) {
        if (!isFull(stack)) {
            return false;
        }
        setHalfPoints(stack, 0);
        // Clears leftover thirds so the next fill starts from exactly zero.
        if (stack.m_41782_()) {
            stack.m_41783_().m_128473_(ENERGY_REMAINDER_KEY);
        }
        return true;
    }

    private static boolean addWholeHalfPoints(ItemStack stack, int amount) {
        int previousRemainder = getRemainder(stack);
        boolean changed = setHalfPoints(stack, getHalfPoints(stack) + amount);
        // Reaching the cap drops any leftover thirds. That removal counts as a change even when
        // the value was already at the cap.
        if (getHalfPoints(stack) >= MAX_ENERGY_HALF_POINTS && stack.m_41782_()) {
            stack.m_41783_().m_128473_(ENERGY_REMAINDER_KEY);
            return changed || previousRemainder != 0;
        }
        return changed;
    }

    // Amount is in thirds of a half point; leftover thirds are kept on the stack for the next gain.
    private static boolean addThirdsOfHalfPoint(ItemStack stack, int amount) {
        int previousRemainder = getRemainder(stack);
        int totalThirds = previousRemainder + amount;
        int gainedHalfPoints = totalThirds / 3;
        int nextRemainder = totalThirds % 3;
        boolean changed = setHalfPoints(stack, getHalfPoints(stack) + gainedHalfPoints);
        // At the cap, leftover thirds are dropped instead of being kept for later.
        if (getHalfPoints(stack) >= MAX_ENERGY_HALF_POINTS) {
            nextRemainder = 0;
        }
        if (nextRemainder == 0) {
            stack.m_41784_().m_128473_(ENERGY_REMAINDER_KEY);
        } else {
            stack.m_41784_().m_128405_(ENERGY_REMAINDER_KEY, nextRemainder);
        }
        return changed || previousRemainder != nextRemainder;
    }

    private static int getRemainder(ItemStack stack) {
        // The stored remainder is clamped to 0..2, the only valid counts of thirds.
        return stack.m_41782_() ? Mth.m_14045_(stack.m_41783_().m_128451_(ENERGY_REMAINDER_KEY), 0, 2) : 0;
    }

    public static boolean hasAttunement(Player player, int requiredLevel) {
        return ConceptDeconstructionService.active(player, VictoryItem.CONCEPT_ENTRY_ID, requiredLevel);
    }

    public static boolean refresh(ItemStack stack) {
        int current = getHalfPoints(stack);
        // Writes the key even when it would hold 0, so the item bar can show after the first
        // refresh. Once the key exists, the call defers to setHalfPoints.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(ENERGY_KEY)) {
            stack.m_41784_().m_128405_(ENERGY_KEY, current);
            return true;
        }
        return setHalfPoints(stack, current);
    }
}
