// Stand-in for Minecraft 1.20.1 net.minecraft.world.damagesource.DamageTypes: the vanilla damage type keys, their types registered in the damage_type registry, and the vanilla tags on them.
package net.minecraft.world.damagesource;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    public static final ResourceKey<DamageType> f_268631_ = register("in_fire", new DamageType("inFire", 0.1f, DamageEffects.BURNING));
    public static final ResourceKey<DamageType> f_268468_ = register("on_fire", new DamageType("onFire", 0.0f, DamageEffects.BURNING));
    public static final ResourceKey<DamageType> f_268546_ = register("lava", new DamageType("lava", 0.1f, DamageEffects.BURNING));
    public static final ResourceKey<DamageType> f_268612_ = register("in_wall", new DamageType("inWall", 0.0f));
    public static final ResourceKey<DamageType> f_268722_ = register("drown", new DamageType("drown", 0.0f, DamageEffects.DROWNING));
    public static final ResourceKey<DamageType> f_268671_ = register("fall", new DamageType("fall", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.0f, DamageEffects.HURT, DeathMessageType.FALL_VARIANTS));
    public static final ResourceKey<DamageType> f_268515_ = register("magic", new DamageType("magic", 0.0f));
    public static final ResourceKey<DamageType> f_268464_ = register("player_attack", new DamageType("player", 0.1f));
    public static final ResourceKey<DamageType> f_268440_ = register("thorns", new DamageType("thorns", 0.1f, DamageEffects.THORNS));
    static final ResourceKey<DamageType> GENERIC = register("generic", new DamageType("generic", 0.0f));
    static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", new DamageType("genericKill", 0.0f));
    static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = register("out_of_world", new DamageType("outOfWorld", 0.0f));
    static final ResourceKey<DamageType> STARVE = register("starve", new DamageType("starve", 0.0f));
    static final ResourceKey<DamageType> WITHER = register("wither", new DamageType("wither", 0.0f));
    static final ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic", new DamageType("indirectMagic", 0.0f));
    static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", new DamageType("mob", 0.1f));
    static final ResourceKey<DamageType> ARROW = register("arrow", new DamageType("arrow", 0.1f));
    static final ResourceKey<DamageType> TRIDENT = register("trident", new DamageType("trident", 0.1f));
    static final ResourceKey<DamageType> THROWN = register("thrown", new DamageType("thrown", 0.1f));
    static final ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt", new DamageType("lightningBolt", 0.1f));
    static final ResourceKey<DamageType> EXPLOSION = register("explosion", new DamageType("explosion", DamageScaling.ALWAYS, 0.1f));

    // The vanilla data pack's damage type tags (data/minecraft/tags/damage_type) the mod reads, for the types registered here.
    private static final java.util.Map<String, java.util.Set<String>> VANILLA_TAGS = java.util.Map.of(
            "is_explosion", java.util.Set.of("explosion"),
            "is_fire", java.util.Set.of("in_fire", "on_fire", "lava"),
            "is_projectile", java.util.Set.of("arrow", "trident", "thrown"),
            "is_lightning", java.util.Set.of("lightning_bolt"),
            "bypasses_invulnerability", java.util.Set.of("out_of_world", "generic_kill"));

    /**
     * Only the five tags above are known, so any other vanilla tag, such as is_fall or
     * bypasses_armor, holds none of these types here, unlike Minecraft, where the data pack fills
     * them; both ids must be in the minecraft namespace.
     */
    static boolean inVanillaTag(ResourceLocation tag, ResourceLocation type) {
        return "minecraft".equals(tag.m_135827_()) && "minecraft".equals(type.m_135827_())
                && VANILLA_TAGS.getOrDefault(tag.m_135815_(), java.util.Set.of()).contains(type.m_135815_());
    }

    @SuppressWarnings("unchecked")
    private static ResourceKey<DamageType> register(String id, DamageType type) {
        // Types go into one static registry at class load, where Minecraft loads damage types from
        // data packs into each world's registry.
        ResourceLocation location = new ResourceLocation("minecraft", id);
        ((MappedRegistry<DamageType>) MappedRegistry.ROOT.get(Registries.f_268580_)).register(location, type);
        return ResourceKey.m_135785_(Registries.f_268580_, location);
    }
}
