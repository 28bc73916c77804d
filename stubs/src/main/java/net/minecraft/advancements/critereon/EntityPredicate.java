// Stand-in for Minecraft 1.20.1 net.minecraft.advancements.critereon.EntityPredicate: conditions on an entity (the stand-in knows the NBT one).
package net.minecraft.advancements.critereon;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public class EntityPredicate {
    @Nullable
    private final NbtPredicate nbt;

    private EntityPredicate(@Nullable NbtPredicate nbt) {
        this.nbt = nbt;
    }

    public boolean matches(@Nullable Entity entity) {
        // Minecraft's matches also takes the level and position; here a null entity always gives
        // false.
        return entity != null && (nbt == null || nbt.matches(entity));
    }

    public static class Builder {
        @Nullable
        private NbtPredicate nbt;

        /** entity */
        public static Builder m_36633_() { return new Builder(); }

        public Builder m_36654_(NbtPredicate nbt) {
            this.nbt = nbt;
            return this;
        }

        public EntityPredicate m_36662_() { return new EntityPredicate(nbt); }
    }
}
