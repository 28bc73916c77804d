// Stand-in for Minecraft 1.20.1 net.minecraft.core.registries.Registries: the keys of the registries (each registry exists once its key does).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.armortrim.TrimPattern;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

/**
 * Declares registry keys in the minecraft namespace.
 */
public class Registries {
    /** ITEM */
    public static final ResourceKey<Registry<Item>> f_256913_ = key("item");
    /** ENCHANTMENT */
    public static final ResourceKey<Registry<Enchantment>> f_256762_ = key("enchantment");
    /** ENTITY_TYPE */
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = key("entity_type");
    /** DIMENSION */
    public static final ResourceKey<Registry<Level>> f_256858_ = key("dimension");
    /** TRIM_PATTERN */
    public static final ResourceKey<Registry<TrimPattern>> f_266063_ = key("trim_pattern");
    /** TRIM_MATERIAL */
    public static final ResourceKey<Registry<TrimMaterial>> f_266076_ = key("trim_material");
    /** DAMAGE_TYPE */
    public static final ResourceKey<Registry<DamageType>> f_268580_ = key("damage_type");

    /**
     * This factory is public here and also calls MappedRegistry.of; vanilla's matching factory is
     * private and only builds the key.
     */
    public static <T> ResourceKey<Registry<T>> key(String name) {
        ResourceKey<Registry<T>> key = ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
        MappedRegistry.of(key);
        return key;
    }
}
