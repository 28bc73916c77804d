/*
 * Defines the single Starlight armor material, whose stats the armor items query per
 * ArmorItem.Type. Per-type values are looked up by the type's ordinal, so both arrays must follow
 * the enum order. Durability is 20 × 200 = 4000 for every piece, and the name resolves to
 * "fantasyweapons:starlight".
 */
package com.example.mymod.armor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public enum StarlightArmorMaterial implements ArmorMaterial {
    /**
     * The arguments are, in order: name, durability factor, defense per type, enchantability,
     * equip sound, toughness, knockback resistance and repair ingredient.
     */
    STARLIGHT("starlight", 200, new int[]{3, 3, 3, 2}, 25,
            SoundEvents.f_11675_, 2.0F, 0.1F, Ingredient.f_43901_);

    /**
     * Every base value is the same, so all four pieces end up with equal durability.
     */
    private static final int[] BASE_DURABILITY = new int[]{20, 20, 20, 20};

    private final String name;
    private final int durabilityFactor;
    private final int[] defenseForSlot;
    private final int enchantability;
    private final SoundEvent equipSound;
    private final float toughness;
    private final float knockbackResistance;
    private final Ingredient repairMaterial;

    StarlightArmorMaterial(String name, int durabilityFactor, int[] defenseForSlot, int enchantability,
                           SoundEvent equipSound, float toughness, float knockbackResistance,
                           Ingredient repairMaterial) {
        this.name = name;
        this.durabilityFactor = durabilityFactor;
        this.defenseForSlot = defenseForSlot;
        this.enchantability = enchantability;
        this.equipSound = equipSound;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
        this.repairMaterial = repairMaterial;
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        return BASE_DURABILITY[type.ordinal()] * durabilityFactor;
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        // An array shorter than the number of types would throw for the later types.
        return defenseForSlot[type.ordinal()];
    }

    @Override
    public int m_6646_() {
        return enchantability;
    }

    @Override
    public SoundEvent m_7344_() {
        return equipSound;
    }

    @Override
    public Ingredient m_6230_() {
        return repairMaterial;
    }

    @Override
    public String m_6082_() {
        // Combines the fixed namespace with the name to form the material's resource location
        // string.
        return new ResourceLocation("fantasyweapons", name).toString();
    }

    @Override
    public float m_6651_() {
        return toughness;
    }

    @Override
    public float m_6649_() {
        return knockbackResistance;
    }
}
