// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.enchantment.Enchantment: max level, name, and the damage bonus against creature kinds.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobType;
import net.minecraftforge.registries.ForgeRegistries;

import javax.annotation.Nullable;

public class Enchantment {
    private final int maxLevel;
    private final boolean curse;
    /** The creature kind this enchantment's damage bonus is against; UNDEFINED means every kind (Sharpness). */
    @Nullable
    private final MobType bonusAgainst;
    private final float bonusPerLevel;
    private final boolean discoverable;

    public Enchantment(int maxLevel, boolean curse, @Nullable MobType bonusAgainst, float bonusPerLevel, boolean discoverable) {
        this.maxLevel = maxLevel;
        this.curse = curse;
        this.bonusAgainst = bonusAgainst;
        this.bonusPerLevel = bonusPerLevel;
        this.discoverable = discoverable;
    }

    /** getMaxLevel */
    public int m_6586_() {
        return maxLevel;
    }


    /** isCurse */
    public boolean m_6589_() {
        return curse;
    }

    /** isDiscoverable: may turn up in loot and enchanting. */
    public boolean m_6592_() {
        return discoverable;
    }

    /** getDamageBonus: Sharpness 0.5 per level + 0.5, Smite/Bane 2.5 per level against their kind. */
    public float m_7335_(int level, MobType target) {
        if (bonusAgainst == null || level <= 0) {
            return 0.0F;
        }
        if (bonusAgainst == MobType.f_21640_) {
            return 1.0F + Math.max(0, level - 1) * bonusPerLevel;
        }
        return bonusAgainst == target ? level * bonusPerLevel : 0.0F;
    }

    /** getDescriptionId */
    public String m_44704_() {
        ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(this);
        return id == null ? "enchantment.unregistered" : "enchantment." + id.m_135827_() + "." + id.m_135815_();
    }

    /** getFullname: name plus level numeral. */
    public Component m_44700_(int level) {
        String name = Component.m_237115_(m_44704_()).getString();
        if (level != 1 || maxLevel != 1) {
            name += " " + Component.m_237115_("enchantment.level." + level).getString();
        }
        return Component.m_237113_(name);
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(this);
        return id == null ? "Enchantment" : id.toString();
    }
}
