// Stand-in for Minecraft 1.20.1 net.minecraft.world.damagesource.DamageSources: ready-made damage sources over a level's damage_type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registries) {
        this.damageTypes = registries.m_175515_(Registries.f_268580_);
    }

    /**
     * Each call builds a new DamageSource, including for the no-argument sources below, where
     * Minecraft hands back one instance per type made in its constructor, so two calls are never
     * == here.
     */
    public DamageSource m_269079_(ResourceKey<DamageType> key) {
        return new DamageSource(damageTypes.m_246971_(key));
    }

    private DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(damageTypes.m_246971_(key), direct, causing);
    }

    public DamageSource m_269233_() {
        return m_269079_(DamageTypes.f_268631_);
    }

    public DamageSource m_269387_() {
        return m_269079_(DamageTypes.f_268468_);
    }

    public DamageSource m_269318_() {
        return m_269079_(DamageTypes.f_268546_);
    }

    public DamageSource m_269063_() {
        return m_269079_(DamageTypes.f_268722_);
    }

    public DamageSource m_268989_() {
        return m_269079_(DamageTypes.f_268671_);
    }

    public DamageSource m_269264_() {
        return m_269079_(DamageTypes.GENERIC);
    }

    public DamageSource m_287172_() {
        return m_269079_(DamageTypes.GENERIC_KILL);
    }

    public DamageSource m_269341_() {
        return m_269079_(DamageTypes.FELL_OUT_OF_WORLD);
    }

    public DamageSource m_269064_() {
        return m_269079_(DamageTypes.STARVE);
    }

    public DamageSource m_269425_() {
        return m_269079_(DamageTypes.f_268515_);
    }

    public DamageSource m_269251_() {
        return m_269079_(DamageTypes.WITHER);
    }

    public DamageSource m_269548_() {
        return m_269079_(DamageTypes.LIGHTNING_BOLT);
    }

    public DamageSource m_269104_(Entity direct, Entity causing) {
        return source(DamageTypes.INDIRECT_MAGIC, direct, causing);
    }

    public DamageSource m_269333_(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob, mob);
    }

    public DamageSource m_269075_(Player player) {
        return source(DamageTypes.f_268464_, player, player);
    }

    public DamageSource m_269374_(Entity entity) {
        return source(DamageTypes.f_268440_, entity, entity);
    }

    public DamageSource m_269418_(Entity arrow, Entity owner) {
        return source(DamageTypes.ARROW, arrow, owner);
    }

    public DamageSource m_269525_(Entity trident, Entity owner) {
        return source(DamageTypes.TRIDENT, trident, owner);
    }

    public DamageSource m_269390_(Entity projectile, Entity owner) {
        return source(DamageTypes.THROWN, projectile, owner);
    }

    /**
     * Always the explosion type here, where Minecraft picks player_explosion when both entities
     * are given.
     */
    public DamageSource m_269093_(Entity direct, Entity causing) {
        return source(DamageTypes.EXPLOSION, direct, causing);
    }
}
