/*
 * Keeps a per-stack ammo count in the item's tag, with a capacity that the player's attunement
 * sets. A refill schedule is stored next to it as an absolute deadline plus the interval that
 * deadline was computed with. tickRecovery is meant to be called over and over: it refreshes
 * capacity, then starts, rescales or fulfils the schedule. Reaching full capacity always removes
 * the schedule, so the next shortfall starts a fresh full interval.
 */
package com.example.mymod.celestial;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CelestialAmmoHandler {
    public static final String AMMO_KEY = "mymod:celestial_ammo";
    public static final String RECOVERY_TIMER_KEY = "mymod:celestial_ammo_timer";
    public static final String CAPACITY_KEY = "mymod:celestial_ammo_capacity";
    /**
     * Holds the value of now at which the next point is granted, compared against now in
     * tickRecovery.
     */
    private static final String RECOVERY_AT_KEY = "mymod:celestial_ammo_recovery_at";
    /**
     * Records the interval the current deadline was built with, so adjustRecoveryInterval can
     * rescale the remaining wait when attunement changes the interval.
     */
    private static final String RECOVERY_INTERVAL_KEY = "mymod:celestial_ammo_recovery_interval";
    public static final int BASE_MAX_AMMO = 7;
    public static final int BASE_RECOVERY_TICKS = 80;
    private static final int ATTUNEMENT_RECOVERY_TICKS = 60;

    private CelestialAmmoHandler() {
    }

    public static int getAmmo(ItemStack stack) {
        return stack.m_41784_().m_128451_(AMMO_KEY);
    }

    public static int getMaxAmmo(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_(CAPACITY_KEY)) {
            // The stored capacity is passed through Mth.m_14045_ with 7 and 9, the two values
            // getMaxAmmo(Player) can return.
            return Mth.m_14045_(stack.m_41783_().m_128451_(CAPACITY_KEY), BASE_MAX_AMMO, 9);
        }
        return BASE_MAX_AMMO;
    }

    public static int getMaxAmmo(Player player) {
        // Gives 7, or 9 while attunement level 4 is active. refreshCapacity copies this into the
        // stack.
        return BASE_MAX_AMMO
                + (hasAttunement(player, 4) ? 2 : 0);
    }

    public static int getRecoveryTicks(Player player) {
        return hasAttunement(player, 2) ? ATTUNEMENT_RECOVERY_TICKS : BASE_RECOVERY_TICKS;
    }

    public static void setAmmo(ItemStack stack, int ammo) {
        int capped = Mth.m_14045_(ammo, 0, getMaxAmmo(stack));
        if (getAmmo(stack) != capped) {
            stack.m_41784_().m_128405_(AMMO_KEY, capped);
        }
        if (capped >= getMaxAmmo(stack)) {
            clearRecoverySchedule(stack.m_41784_());
        }
    }

    public static void addAmmo(ItemStack stack, Player player, int amount) {
        refreshCapacity(stack, player);
        // Negative amounts count as zero, so addAmmo never lowers ammo. refreshCapacity runs
        // first, so setAmmo limits against the player's current maximum.
        setAmmo(stack, getAmmo(stack) + Math.max(0, amount));
    }

    public static boolean consumeAmmo(ItemStack stack) {
        int ammo = getAmmo(stack);
        if (ammo > 0) {
            setAmmo(stack, ammo - 1);
            return true;
        }
        return false;
    }

    public static void tickRecovery(ItemStack stack, Player player) {
        refreshCapacity(stack, player);
        CompoundTag tag = stack.m_41784_();
        int ammo = getAmmo(stack);
        int max = getMaxAmmo(stack);
        if (ammo >= max) {
            clearRecoverySchedule(tag);
            return;
        }

        long now = player.m_9236_().m_46467_();
        int recoveryTicks = getRecoveryTicks(player);
        // Migration runs before rescaling. A migrated deadline records recoveryTicks as its
        // interval, so adjustRecoveryInterval then finds the intervals equal and leaves it alone.
        migrateLegacyTimer(tag, now, recoveryTicks);
        adjustRecoveryInterval(tag, now, recoveryTicks);

        long nextRecoveryAt = tag.m_128454_(RECOVERY_AT_KEY);
        // With no positive deadline, a schedule one interval ahead is started, and nothing is
        // granted on this call.
        if (nextRecoveryAt <= 0L) {
            tag.m_128356_(RECOVERY_AT_KEY, now + recoveryTicks);
            tag.m_128405_(RECOVERY_INTERVAL_KEY, recoveryTicks);
            return;
        }

        if (now < nextRecoveryAt) {
            return;
        }

        // Missed intervals are granted at once. Example: deadline 1000, now 1170, interval 80
        // gives 1 + 170/80 = 3 points. The min keeps the int cast from overflowing.
        int intervals = 1 + (int) Math.min(Integer.MAX_VALUE, (now - nextRecoveryAt) / recoveryTicks);
        int newAmmo = Math.min(max, ammo + intervals);
        setAmmo(stack, newAmmo);

        if (newAmmo < max) {
            // The deadline moves forward from the old deadline, not from now, which keeps the
            // phase. With ammo 2 and max 7 in the example above, ammo becomes 5 and the next point
            // is due at 1240.
            tag.m_128356_(RECOVERY_AT_KEY, nextRecoveryAt + ((long) intervals * recoveryTicks));
            tag.m_128405_(RECOVERY_INTERVAL_KEY, recoveryTicks);
        }
    }

    /**
     * Returns true when the capacity entry was written or the ammo was lowered to fit. If a max of
     * 9 is lost, ammo above 7 drops to 7.
     */
    public static boolean refreshCapacity(ItemStack stack, Player player) {
        CompoundTag tag = stack.m_41784_();
        int max = getMaxAmmo(player);
        boolean changed = !tag.m_128441_(CAPACITY_KEY) || tag.m_128451_(CAPACITY_KEY) != max;
        if (changed) {
            tag.m_128405_(CAPACITY_KEY, max);
        }
        int capped = Mth.m_14045_(tag.m_128451_(AMMO_KEY), 0, max);
        if (tag.m_128451_(AMMO_KEY) != capped) {
            tag.m_128405_(AMMO_KEY, capped);
            changed = true;
        }
        adjustRecoveryInterval(tag, player.m_9236_().m_46467_(), getRecoveryTicks(player));
        if (capped >= max) {
            clearRecoverySchedule(tag);
        }
        return changed;
    }

    private static void migrateLegacyTimer(CompoundTag tag, long now, int recoveryTicks) {
        if (!tag.m_128441_(RECOVERY_TIMER_KEY)) {
            return;
        }
        // The legacy elapsed count is limited to 0..80 and then removed. Elapsed 50 with 60-tick
        // recovery sets the deadline at now + 10; at least one tick always remains.
        int elapsed = Mth.m_14045_(tag.m_128451_(RECOVERY_TIMER_KEY), 0, BASE_RECOVERY_TICKS);
        tag.m_128473_(RECOVERY_TIMER_KEY);
        if (!tag.m_128441_(RECOVERY_AT_KEY)) {
            tag.m_128356_(RECOVERY_AT_KEY, now + Math.max(1, recoveryTicks - elapsed));
            tag.m_128405_(RECOVERY_INTERVAL_KEY, recoveryTicks);
        }
    }

    private static void adjustRecoveryInterval(CompoundTag tag, long now, int newInterval) {
        if (!tag.m_128441_(RECOVERY_AT_KEY)) {
            return;
        }
        int oldInterval = tag.m_128451_(RECOVERY_INTERVAL_KEY);
        // A missing or non-positive recorded interval is treated as 80.
        if (oldInterval <= 0) {
            oldInterval = BASE_RECOVERY_TICKS;
        }
        if (oldInterval == newInterval) {
            return;
        }
        long remaining = Math.max(0L, tag.m_128454_(RECOVERY_AT_KEY) - now);
        // Example: 40 ticks left at interval 80, new interval 60, gives ceil(40 * 0.75) = 30. A
        // deadline already past scales to now, so it is due at once.
        long scaled = (long) Math.ceil(remaining * ((double) newInterval / oldInterval));
        tag.m_128356_(RECOVERY_AT_KEY, now + scaled);
        tag.m_128405_(RECOVERY_INTERVAL_KEY, newInterval);
    }

    private static void clearRecoverySchedule(CompoundTag tag) {
        tag.m_128473_(RECOVERY_TIMER_KEY);
        tag.m_128473_(RECOVERY_AT_KEY);
        tag.m_128473_(RECOVERY_INTERVAL_KEY);
    }

    private static boolean hasAttunement(Player player, int level) {
        // Both bonuses, the larger capacity and the faster recovery, go through this check for the
        // bow id at the given level.
        return ConceptDeconstructionService.active(
                player,
                "fantasyweapons:celestial_downfall_bow",
                level);
    }
}
