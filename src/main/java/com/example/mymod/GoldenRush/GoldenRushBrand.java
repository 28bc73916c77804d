/*
 * Tags a living entity as branded by one player for a fixed span, keeping the owner's UUID and an
 * expiry game tick in the entity's persistent data. apply overwrites any earlier brand, so a
 * target has at most one owner. isActive checks both the owner and the time, and it removes an
 * expired brand when it reads one.
 */
package com.example.mymod.GoldenRush;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class GoldenRushBrand {
    private static final String BRAND_OWNER = "fantasyweapons:golden_rush_brand_owner";
    private static final String BRAND_EXPIRES = "fantasyweapons:golden_rush_brand_expires";
    /**
     * 100 ticks, which is 5 seconds at 20 ticks per second.
     */
    private static final int DURATION_TICKS = 100;

    private GoldenRushBrand() {
    }

    public static boolean isActive(LivingEntity target, java.util.UUID ownerId, long gameTime) {
        CompoundTag data = target.getPersistentData();
        // If either key is missing, the entity counts as unbranded.
        if (!data.m_128403_(BRAND_OWNER) || !data.m_128441_(BRAND_EXPIRES)) {
            return false;
        }

        long expiresAt = data.m_128454_(BRAND_EXPIRES);
        // Expiry is exclusive: a brand applied at 1000 expires at 1100, so it is active at 1099
        // and cleared at 1100.
        if (expiresAt <= gameTime) {
            clear(target);
            return false;
        }

        // A live brand from a different owner returns false and is left in place.
        return ownerId.equals(data.m_128342_(BRAND_OWNER));
    }

    public static void apply(LivingEntity target, ServerPlayer owner, long gameTime) {
        CompoundTag data = target.getPersistentData();
        // Calling this again refreshes the timer and can move the brand to a new owner.
        data.m_128362_(BRAND_OWNER, owner.m_20148_());
        data.m_128356_(BRAND_EXPIRES, gameTime + DURATION_TICKS);
    }

    private static void clear(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        data.m_128473_(BRAND_OWNER);
        data.m_128473_(BRAND_EXPIRES);
    }
}
