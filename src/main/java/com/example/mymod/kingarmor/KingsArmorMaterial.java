/*
 * Defines the single armor material KINGS used by the King's armor items. Each constructor
 * argument is stored in a final field and returned unchanged by its matching override. Durability
 * is the exception: it is derived per slot from a shared base table times the factor, and the name
 * is built in the fantasyweapons namespace.
 */
package com.example.mymod.kingarmor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public enum KingsArmorMaterial implements ArmorMaterial {
    /**
     * Per-slot durability is the BASE_DURABILITY entry 20 times factor 200, so 4000 for every
     * slot. The defense array is read by slot ordinal, so the first ArmorItem.Type constant gets 6
     * and the last two get 1.
     */
    KINGS("kings", 200, new int[] {6, 2, 1, 1}, 25, SoundEvents.f_11675_, 1f, 0.1f, Ingredient.f_43901_);
    
    /**
     * Indexed by ArmorItem.Type ordinal, like defenseForSlot, so each array needs one entry per
     * type or the lookup throws.
     */
    private static final int[] BASE_DURABILITY = new int[] {20, 20, 20, 20};
    private final String name;
    private final int durabilityFactor;
    private final int[] defenseForSlot;
    private final int enchantability;
    private final SoundEvent equipSound;
    private final float toughness;
    private final float knockbackResistance;
    private final Ingredient repairMaterial;
    
    KingsArmorMaterial(String name, int durabilityFactor, int[] defenseForSlot, int enchantability, 
                   SoundEvent equipSound, float toughness, float knockbackResistance, Ingredient repairMaterial) {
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
    public int m_266425_(ArmorItem.Type slot) {
        return BASE_DURABILITY[slot.ordinal()] * this.durabilityFactor;
    }
    
    @Override
    public int m_7366_(ArmorItem.Type slot) {
        return this.defenseForSlot[slot.ordinal()];
    }
    
    @Override
    public int m_6646_() {
        return this.enchantability;
    }
    
    @Override
    public SoundEvent m_7344_() {
        return this.equipSound;
    }
    
    @Override
    public Ingredient m_6230_() {
        return this.repairMaterial;
    }
    
    @Override
    public String m_6082_() {
        // For KINGS this yields "fantasyweapons:kings".
        return new ResourceLocation("fantasyweapons", this.name).toString();
    }
    
    @Override
    public float m_6651_() {
        return this.toughness;
    }
    
    @Override
    public float m_6649_() {
        return this.knockbackResistance;
    }
}
