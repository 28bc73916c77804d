package com.example.mymod;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Holds keys that name mod damage types in the damage-type registry, all under the fantasyweapons
 * namespace. A key only identifies an entry. A lookup yields a type only if a damage type with
 * exactly that id is registered, so each path here has to match one.
 */
public class ModDamageSources {
    /**
     * Each key pairs the registry key with an id. Two keys with the same registry and id are
     * equal, so other code can test a damage source's type against these constants.
     */
    public static final ResourceKey<DamageType> OCHOKOCHI_TOLL = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "ochokochi_toll"));
    public static final ResourceKey<DamageType> CELESTIAL_JUDGMENT = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "celestial_judgment"));
    public static final ResourceKey<DamageType> BING_JIE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "bing_jie"));
    public static final ResourceKey<DamageType> TRIBULATION_LIGHTNING = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "tribulation_lightning"));
    public static final ResourceKey<DamageType> GOLDEN_RUSH = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "golden_rush"));
    public static final ResourceKey<DamageType> GOLDEN_RUSH_HYMN = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "golden_rush_hymn"));
    /**
     * The three ying_jie keys are distinct ids, so each resolves to its own damage type entry.
     */
    public static final ResourceKey<DamageType> YING_JIE_PHYSICAL = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "ying_jie_physical"));
    public static final ResourceKey<DamageType> YING_JIE_MAGIC = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "ying_jie_magic"));
    public static final ResourceKey<DamageType> YING_JIE_TRUE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "ying_jie_true"));
    /**
     * Follows the same id scheme as the rest: fantasyweapons namespace, lower-case path.
     */
    public static final ResourceKey<DamageType> VICTORY_TRUE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "victory_true"));
}
