/*
 * Builds banner item stacks for legions. The base banner item comes from the legion's colour, and
 * each layer is written as a Pattern id and a Color id entry under BlockEntityTag's Patterns list,
 * in list order.
 */
package com.example.mymod.kingarmor.legion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class LegionBannerFactory {

    private LegionBannerFactory() {
    }

    public static ItemStack create(LegionType type) {
        return create(LegionDefinitions.get(type));
    }

    /**
     * Builds a fixed four-layer banner on the Items.f_42660_ base, independent of any
     * LegionDefinition; the layers are appended in the listed order.
     */
    public static ItemStack createExpeditionBanner() {
        ItemStack banner = new ItemStack(Items.f_42660_);
        ListTag patterns = new ListTag();
        addPattern(patterns, "gra", DyeColor.LIGHT_GRAY);
        addPattern(patterns, "bo", DyeColor.BLACK);
        addPattern(patterns, "mc", DyeColor.LIGHT_GRAY);
        addPattern(patterns, "flo", DyeColor.GRAY);
        banner.m_41698_("BlockEntityTag").m_128365_("Patterns", patterns);
        return banner;
    }

    /**
     * Package-private overload that copies each BannerPattern's id and m_41060_() colour value in
     * definition order. An empty pattern list yields an empty Patterns list on a banner of the
     * base colour.
     */
    static ItemStack create(LegionDefinition definition) {
        ItemStack banner = new ItemStack(bannerItem(definition.bannerColor()));
        ListTag patterns = new ListTag();
        for (LegionDefinition.BannerPattern pattern : definition.bannerPatterns()) {
            CompoundTag pTag = new CompoundTag();
            pTag.m_128359_("Pattern", pattern.pattern());
            pTag.m_128405_("Color", pattern.color().m_41060_());
            patterns.add(pTag);
        }
        banner.m_41698_("BlockEntityTag").m_128365_("Patterns", patterns);
        return banner;
    }

    private static void addPattern(ListTag patterns, String id, DyeColor color) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Pattern", id);
        tag.m_128405_("Color", color.m_41060_());
        patterns.add(tag);
    }

    /**
     * Maps each of the sixteen DyeColor constants to its banner item; because every constant is
     * covered, the switch expression needs no default branch.
     */
    private static Item bannerItem(DyeColor color) {
        return switch (color) {
            case WHITE -> Items.f_42660_;
            case ORANGE -> Items.f_42661_;
            case MAGENTA -> Items.f_42662_;
            case LIGHT_BLUE -> Items.f_42663_;
            case YELLOW -> Items.f_42664_;
            case LIME -> Items.f_42665_;
            case PINK -> Items.f_42666_;
            case GRAY -> Items.f_42667_;
            case LIGHT_GRAY -> Items.f_42668_;
            case CYAN -> Items.f_42669_;
            case PURPLE -> Items.f_42670_;
            case BLUE -> Items.f_42671_;
            case BROWN -> Items.f_42672_;
            case GREEN -> Items.f_42673_;
            case RED -> Items.f_42727_;
            case BLACK -> Items.f_42728_;
        };
    }
}
