// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.ArmorMaterials: the vanilla armour materials the vanilla armour items use.
package net.minecraft.world.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

public enum ArmorMaterials implements ArmorMaterial {
    /**
     * Only iron, diamond and netherite exist here; Minecraft also has leather, chainmail, gold and
     * turtle.
     */
    IRON("iron", 15, new int[]{2, 6, 5, 2}, 9, SoundEvents.f_11677_, 0.0F, 0.0F),
    DIAMOND("diamond", 33, new int[]{3, 8, 6, 3}, 10, SoundEvents.f_11673_, 2.0F, 0.0F),
    NETHERITE("netherite", 37, new int[]{3, 8, 6, 3}, 15, SoundEvents.f_11679_, 3.0F, 0.1F);

    /** Base durability per type: helmet, chestplate, leggings, boots. */
    private static final int[] HEALTH_PER_TYPE = {11, 16, 15, 13};

    private final String name;
    private final int durabilityMultiplier;
    private final int[] defense;
    private final int enchantmentValue;
    private final SoundEvent sound;
    private final float toughness;
    private final float knockbackResistance;

    ArmorMaterials(String name, int durabilityMultiplier, int[] defense, int enchantmentValue, SoundEvent sound,
                   float toughness, float knockbackResistance) {
        this.name = name;
        this.durabilityMultiplier = durabilityMultiplier;
        this.defense = defense;
        this.enchantmentValue = enchantmentValue;
        this.sound = sound;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        return HEALTH_PER_TYPE[type.ordinal()] * durabilityMultiplier;
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        return defense[type.ordinal()];
    }

    @Override
    public int m_6646_() {
        return enchantmentValue;
    }

    @Override
    public SoundEvent m_7344_() {
        return sound;
    }

    @Override
    public Ingredient m_6230_() {
        // Every material gives the same fixed ingredient here, where Minecraft repairs iron with
        // iron ingots, diamond with diamonds and netherite with netherite ingots.
        return Ingredient.f_43901_;
    }

    @Override
    public String m_6082_() {
        return name;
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
