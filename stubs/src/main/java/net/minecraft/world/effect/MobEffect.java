// Stand-in for Minecraft 1.20.1 net.minecraft.world.effect.MobEffect: an effect kind with its category, colour, per-tick work and attribute modifiers.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory m_19483_() {
        return category;
    }

    public boolean m_19486_() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    public boolean m_8093_() {
        return this == MobEffects.f_19601_ || this == MobEffects.f_19602_;
    }

    // Whether this tick is one on which the effect does its work (regeneration, poison, wither pulse; instant effects once).
    public boolean m_6584_(int duration, int amplifier) {
        int interval;
        if (this == MobEffects.f_19605_) interval = 50 >> amplifier;
        else if (this == MobEffects.f_19614_) interval = 25 >> amplifier;
        else if (this == MobEffects.f_19615_) interval = 40 >> amplifier;
        else return this == MobEffects.f_19612_ || m_8093_() && duration >= 1;
        return interval <= 0 || duration % interval == 0;
    }

    public void m_6742_(LivingEntity entity, int amplifier) {
        if (this == MobEffects.f_19605_) {
            if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1.0f);
        } else if (this == MobEffects.f_19614_) {
            if (entity.m_21223_() > 1.0f) entity.m_6469_(entity.m_269291_().m_269425_(), 1.0f);
        } else if (this == MobEffects.f_19615_) {
            entity.m_6469_(entity.m_269291_().m_269251_(), 1.0f);
        } else if (this == MobEffects.f_19612_ && entity instanceof net.minecraft.world.entity.player.Player player) {
            player.m_36399_(0.005f * (amplifier + 1));
        } else if (this == MobEffects.f_19601_) {
            // Instant health always heals here and instant damage below always harms, unlike
            // Minecraft, which swaps the two for undead mobs.
            entity.m_5634_((float) Math.max(4 << amplifier, 0));
        } else if (this == MobEffects.f_19602_) {
            entity.m_6469_(entity.m_269291_().m_269425_(), (float) (6 << amplifier));
        }
    }

    protected String m_19480_() {
        if (descriptionId == null) {
            ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(this);
            // An unregistered effect gives effect.unregistered here, where Minecraft gives
            // effect.unregistered_sadface, and a slash in the path is kept rather than turned into
            // a dot.
            descriptionId = key == null ? "effect.unregistered" : "effect." + key.m_135827_() + "." + key.m_135815_();
        }
        return descriptionId;
    }

    public String m_19481_() {
        return m_19480_();
    }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), this::m_19481_, amount, operation));
        return this;
    }

    public void m_6385_(LivingEntity entity, AttributeMap map, int amplifier) {
        if (this == MobEffects.f_19617_) entity.m_7911_(entity.m_6103_() + 4 * (amplifier + 1));
        attributeModifiers.forEach((attribute, template) -> {
            AttributeInstance instance = map.m_22146_(attribute);
            if (instance != null) {
                instance.m_22120_(template.m_22209_());
                instance.m_22125_(new AttributeModifier(template.m_22209_(), m_19481_() + " " + amplifier,
                        m_7048_(amplifier, template), template.m_22217_()));
            }
        });
    }

    public void m_6386_(LivingEntity entity, AttributeMap map, int amplifier) {
        if (this == MobEffects.f_19617_) entity.m_7911_(Math.max(0.0f, entity.m_6103_() - 4 * (amplifier + 1)));
        attributeModifiers.forEach((attribute, template) -> {
            AttributeInstance instance = map.m_22146_(attribute);
            if (instance != null) instance.m_22120_(template.m_22209_());
        });
    }

    public double m_7048_(int amplifier, AttributeModifier modifier) {
        return modifier.m_22218_() * (amplifier + 1);
    }
}
