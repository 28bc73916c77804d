/*
 * Defines the one-constant armor material for the iron guard set. Two methods return per-slot
 * values: the first ranges from 450 to 550 with the chestplate highest, and the second from 2 to
 * 6. The remaining methods return fixed set-wide constants, a sound and an ingredient.
 */
package com.example.mymod.kingarmor.iron_guard;

import com.example.mymod.MyMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public enum KingdomIronGuardMaterial implements ArmorMaterial {
    MATERIAL;

    @Override
    public int m_266425_(ArmorItem.Type type) {
        return switch (type) {
            case HELMET -> 450;
            case CHESTPLATE -> 550;
            case LEGGINGS -> 520;
            case BOOTS -> 450;
        };
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        return switch (type) {
            case HELMET -> 3;
            case CHESTPLATE -> 6;
            case LEGGINGS -> 5;
            case BOOTS -> 2;
        };
    }

    @Override
    public int m_6646_() {
        return 12;
    }

    @Override
    public SoundEvent m_7344_() {
        return SoundEvents.f_11677_;
    }

    @Override
    public Ingredient m_6230_() {
        // The ingredient is built from the item held by MyMod.KINGDOM_TEMPERED_STEEL_PLATE,
        // resolved through get() each time the method is called.
        return Ingredient.m_43929_(MyMod.KINGDOM_TEMPERED_STEEL_PLATE.get());
    }

    @Override
    public String m_6082_() {
        // Produces the namespaced string "fantasyweapons:kingdom_iron_guard" through
        // ResourceLocation.toString.
        return new ResourceLocation("fantasyweapons", "kingdom_iron_guard").toString();
    }

    @Override
    public float m_6651_() {
        return 1.5F;
    }

    @Override
    public float m_6649_() {
        return 0.0F;
    }
}
