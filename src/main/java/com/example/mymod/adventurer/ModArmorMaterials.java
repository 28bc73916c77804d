/*
 * Armor material enum with one constant, TRAVELER. Each getter returns a value fixed in the
 * constructor. Durability and defence are looked up per armor type by the type's ordinal, so both
 * arrays must hold one entry per ArmorItem.Type, in the enum's order.
 */
package com.example.mymod.adventurer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

// 冒险者装备共用的盔甲材料
public enum ModArmorMaterials implements ArmorMaterial {
    TRAVELER("traveler", 15, new int[]{2, 5, 4, 1}, 12, SoundEvents.f_11675_, 0.0F, 0.0F, Ingredient.f_43901_);
    /**
     * Per-type base values that are multiplied by durabilityFactor; they are indexed by
     * ArmorItem.Type ordinal.
     */
    private static final int[] BASE_DURABILITY = new int[]{11, 16, 15, 13};
    private final String name; private final int durabilityFactor; private final int[] defenseForSlot; private final int enchantability;
    private final SoundEvent equipSound; private final float toughness; private final float knockbackResistance; private final Ingredient repairMaterial;

    ModArmorMaterials(String name, int df, int[] df2, int ench, SoundEvent snd, float tough, float kb, Ingredient repair) {
        this.name = name; this.durabilityFactor = df; this.defenseForSlot = df2; this.enchantability = ench; this.equipSound = snd; this.toughness = tough; this.knockbackResistance = kb; this.repairMaterial = repair;
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        // Example: for the type with ordinal 0, TRAVELER gives 11 * 15 = 165.
        return BASE_DURABILITY[type.ordinal()] * this.durabilityFactor;
    }

    /**
     * Indexed like BASE_DURABILITY, so for TRAVELER ordinal 0 gives 2 and ordinal 3 gives 1.
     */
    @Override public int m_7366_(ArmorItem.Type type) { return this.defenseForSlot[type.ordinal()]; }
    @Override public int m_6646_() { return this.enchantability; }
    @Override public SoundEvent m_7344_() { return this.equipSound; }
    @Override public Ingredient m_6230_() { return this.repairMaterial; }
    /**
     * Namespaces the name under "fantasyweapons", so TRAVELER yields "fantasyweapons:traveler".
     */
    @Override public String m_6082_() { return new ResourceLocation("fantasyweapons", this.name).toString(); }
    @Override public float m_6651_() { return this.toughness; }
    @Override public float m_6649_() { return this.knockbackResistance; }
}
