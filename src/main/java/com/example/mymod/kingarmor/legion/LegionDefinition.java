/*
 * Holds the fixed data for one legion type: the banner base colour with its ordered pattern
 * layers, separate commander and soldier profiles, and the armor trim material and pattern keys.
 */
package com.example.mymod.kingarmor.legion;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.armortrim.TrimPattern;
import net.minecraft.world.item.enchantment.Enchantment;

/** Banner, member profiles and armor trim of one legion type. */
record LegionDefinition(
        LegionType type,
        DyeColor bannerColor,
        List<BannerPattern> bannerPatterns,
        MemberProfile commander,
        MemberProfile soldier,
        ResourceKey<TrimMaterial> trimMaterial,
        ResourceKey<TrimPattern> trimPattern) {

    /**
     * Copying makes the record's pattern list unmodifiable and detached from the caller's list;
     * List.copyOf throws NullPointerException on a null list or element.
     */
    LegionDefinition {
        bannerPatterns = List.copyOf(bannerPatterns);
    }

    record BannerPattern(String pattern, DyeColor color) {
    }

    record MemberProfile(Item weapon,
                         Enchantment enchantment,
                         int enchantmentLevel,
                         double maxHealth,
                         double attackDamage) {
    }
}
