// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.SpawnPlacements: where each entity type may spawn (by its category).
package net.minecraft.world.entity;

public class SpawnPlacements {
    public enum Type {
        ON_GROUND, IN_WATER, NO_RESTRICTIONS, IN_LAVA
    }

    public static Type m_21752_(EntityType<?> type) {
        MobCategory category = type.m_20674_();
        if (category == MobCategory.MONSTER || category == MobCategory.CREATURE) return Type.ON_GROUND;
        if (category == MobCategory.WATER_CREATURE || category == MobCategory.WATER_AMBIENT) return Type.IN_WATER;
        return Type.NO_RESTRICTIONS;
    }
}
