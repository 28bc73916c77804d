/*
 * Describes one armor material, DIVINE, whose per-slot stats are read back through the overridden
 * ArmorMaterial methods. Durability and defense are both looked up by the armor type's ordinal, so
 * the four-entry arrays must line up with the order of ArmorItem.Type. The health bonus sits
 * outside that interface and is reachable only through getHealthBonus.
 */
package com.example.mymod.Divine;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public enum DivineMaterial implements ArmorMaterial {
    // 最後の値は体力増強量
    DIVINE("divine", 200, new int[] {5, 6, 5, 4}, 25, SoundEvents.f_11675_, 4.0f, 0.2f, Ingredient.f_43901_, 6);

    /**
     * Shared by every constant; with DIVINE's factor of 200 each slot gets 20 * 200 = 4000
     * durability.
     */
    private static final int[] BASE_DURABILITY = new int[] {20, 20, 20, 20}; // 頭, 胴, 脚, 足の基本耐久値
    private final String name;
    private final int durabilityFactor;
    private final int[] defenseForSlot;
    private final int enchantability;
    private final SoundEvent equipSound;
    private final float toughness;
    private final float knockbackResistance;
    private final Ingredient repairMaterial;
    private final int healthBonus; // 体力増強量

    DivineMaterial(String name, int durabilityFactor, int[] defenseForSlot, int enchantability, SoundEvent equipSound, float toughness, float knockbackResistance, Ingredient repairMaterial, int healthBonus) {
        this.name = name;
        this.durabilityFactor = durabilityFactor;
        // The caller's array is stored as is, so the order of its entries fixes which slot gets
        // which defense.
        this.defenseForSlot = defenseForSlot;
        this.enchantability = enchantability;
        this.equipSound = equipSound;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
        this.repairMaterial = repairMaterial;
        this.healthBonus = healthBonus;
    }

    /**
     * Indexes by ordinal, so a type with an ordinal of four or more would go past the end of the
     * array.
     */
    @Override public int m_266425_(ArmorItem.Type type) { return BASE_DURABILITY[type.ordinal()] * this.durabilityFactor; }
    /**
     * For DIVINE the type with ordinal 1 gets 6 and the type with ordinal 3 gets 4.
     */
    @Override public int m_7366_(ArmorItem.Type type) { return this.defenseForSlot[type.ordinal()]; }
    @Override public int m_6646_() { return this.enchantability; }
    @Override public SoundEvent m_7344_() { return this.equipSound; }
    @Override public Ingredient m_6230_() { return this.repairMaterial; }
    /**
     * Puts the name under the fantasyweapons namespace, giving "fantasyweapons:divine" for DIVINE.
     */
    @Override public String m_6082_() { return new ResourceLocation("fantasyweapons", this.name).toString(); }
    @Override public float m_6651_() { return this.toughness; }
    @Override public float m_6649_() { return this.knockbackResistance; }

    /**
     * Not part of ArmorMaterial, so code that wants the bonus must cast to or reference
     * DivineMaterial.
     */
    public int getHealthBonus() { return this.healthBonus; }
}
