/*
 * Builds one fixed LegionDefinition per legion type when the class is first initialized, and
 * serves it through get. JINJUN, YUESHEN and HUGUAN each pair a banner colour and pattern layers
 * with two profiles and trim keys. The commander profile has enchantment level 5 and 80 max
 * health; the soldier profile has the same enchantment at level 1 and 25 max health. The filled
 * EnumMap is frozen with Map.copyOf before it is stored in DEFINITIONS.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.MyMod;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.TrimMaterials;
import net.minecraft.world.item.armortrim.TrimPatterns;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

final class LegionDefinitions {
    private static final Map<LegionType, LegionDefinition> DEFINITIONS = createDefinitions();

    private LegionDefinitions() {
    }

    /**
     * A type with no entry throws IllegalArgumentException instead of returning null, so callers
     * never receive a missing definition.
     */
    static LegionDefinition get(LegionType type) {
        LegionDefinition definition = DEFINITIONS.get(type);
        if (definition == null) {
            throw new IllegalArgumentException("Missing legion definition: " + type);
        }
        return definition;
    }

    private static Map<LegionType, LegionDefinition> createDefinitions() {
        Map<LegionType, LegionDefinition> definitions = new EnumMap<>(LegionType.class);

        definitions.put(LegionType.JINJUN, new LegionDefinition(
                LegionType.JINJUN,
                DyeColor.YELLOW,
                List.of(
                        pattern("cbo", DyeColor.RED),
                        pattern("gra", DyeColor.ORANGE),
                        pattern("mc", DyeColor.RED),
                        pattern("cr", DyeColor.RED),
                        pattern("flo", DyeColor.ORANGE),
                        pattern("tt", DyeColor.RED)),
                profile((Item) MyMod.BLAZING_SUN.get(), Enchantments.f_44977_, 5, 80.0D),
                profile(Items.f_42383_, Enchantments.f_44977_, 1, 25.0D),
                TrimMaterials.f_265937_,
                TrimPatterns.f_276573_));

        definitions.put(LegionType.YUESHEN, new LegionDefinition(
                LegionType.YUESHEN,
                DyeColor.BLUE,
                List.of(
                        pattern("moj", DyeColor.LIGHT_GRAY),
                        pattern("gru", DyeColor.LIGHT_BLUE),
                        pattern("gra", DyeColor.BLACK),
                        pattern("bts", DyeColor.BLACK),
                        pattern("mc", DyeColor.WHITE),
                        pattern("bl", DyeColor.BLACK)),
                profile((Item) MyMod.MOON_RITE.get(), Enchantments.f_44978_, 5, 80.0D),
                profile(Items.f_42383_, Enchantments.f_44978_, 1, 25.0D),
                TrimMaterials.f_265872_,
                TrimPatterns.f_265866_));

        definitions.put(LegionType.HUGUAN, new LegionDefinition(
                LegionType.HUGUAN,
                DyeColor.WHITE,
                List.of(
                        pattern("mr", DyeColor.BLACK),
                        pattern("cbo", DyeColor.BROWN),
                        pattern("mc", DyeColor.BROWN),
                        pattern("cre", DyeColor.BROWN),
                        pattern("tt", DyeColor.BROWN)),
                profile(Items.f_42713_, Enchantments.f_44979_, 5, 80.0D),
                profile(Items.f_42383_, Enchantments.f_44979_, 1, 25.0D),
                TrimMaterials.f_265870_,
                TrimPatterns.f_266091_));

        // Map.copyOf yields an unmodifiable map, so DEFINITIONS cannot be altered after
        // initialization; the EnumMap's enum order is not kept, which get does not need.
        return Map.copyOf(definitions);
    }

    /**
     * Every profile built here gets 1.0 attack damage whatever the weapon, because the fifth
     * record component is fixed.
     */
    private static LegionDefinition.MemberProfile profile(Item weapon,
                                                          Enchantment enchantment,
                                                          int level,
                                                          double maxHealth) {
        return new LegionDefinition.MemberProfile(weapon, enchantment, level, maxHealth, 1.0D);
    }

    /**
     * Pattern codes are stored as given; nothing here checks them against real banner patterns.
     */
    private static LegionDefinition.BannerPattern pattern(String pattern, DyeColor color) {
        return new LegionDefinition.BannerPattern(pattern, color);
    }
}
