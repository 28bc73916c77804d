// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.loot.LootContext: the random source and the entity a roll is made for.
package net.minecraft.world.level.storage.loot;

import javax.annotation.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class LootContext {
    public enum EntityTarget { THIS, KILLER, DIRECT_KILLER, KILLER_PLAYER }

    private final RandomSource random;
    @Nullable
    private final Entity thisEntity;

    public LootContext(RandomSource random, @Nullable Entity thisEntity) {
        this.random = random;
        this.thisEntity = thisEntity;
    }

    public RandomSource m_230907_() { return random; }

    /** The entity a target names (the stand-in's rolls know only "this", e.g. the player opening a chest). */
    @Nullable
    public Entity entity(EntityTarget target) { return target == EntityTarget.THIS ? thisEntity : null; }
}
