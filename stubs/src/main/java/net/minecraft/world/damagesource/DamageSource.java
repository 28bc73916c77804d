// Stand-in for Minecraft 1.20.1 net.minecraft.world.damagesource.DamageSource: a damage type holder with its direct and causing entities.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Vec3 position) {
        this(type, null, null, position);
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    public boolean m_269014_() {
        return causingEntity != directEntity;
    }

    public String m_19385_() {
        return type.m_203334_().f_268677_();
    }

    public Entity m_7639_() {
        return causingEntity;
    }

    public Entity m_7640_() {
        return directEntity;
    }

    public Vec3 m_7270_() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.m_20182_() : null;
    }

    /**
     * Minecraft answers this from the holder's own tags, loaded from data packs; here a type
     * counts only if the hard-coded table in DamageTypes lists it or the stub registry tags it,
     * and a missing registry gives false.
     */
    public boolean m_269533_(TagKey<DamageType> tag) {
        MappedRegistry<?> registry = MappedRegistry.ROOT.get(tag.f_203867_());
        @SuppressWarnings("unchecked")
        MappedRegistry<DamageType> types = (MappedRegistry<DamageType>) registry;
        if (types == null) return false;
        net.minecraft.resources.ResourceLocation id = types.getKey(type.m_203334_());
        return id != null && DamageTypes.inVanillaTag(tag.f_203868_(), id) || types.isInTag(tag, type.m_203334_());
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.m_203565_(key);
    }

    public DamageType m_269415_() {
        return type.m_203334_();
    }

    @Override
    public String toString() {
        return "DamageSource (" + m_19385_() + ")";
    }
}
