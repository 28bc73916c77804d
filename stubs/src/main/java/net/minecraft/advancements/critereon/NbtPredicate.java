// Stand-in for Minecraft 1.20.1 net.minecraft.advancements.critereon.NbtPredicate: an entity's saved NBT must contain the given tag (lists match partially).
package net.minecraft.advancements.critereon;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;

public class NbtPredicate {
    private final CompoundTag tag;

    public NbtPredicate(CompoundTag tag) {
        this.tag = tag;
    }

    public boolean matches(@Nullable Entity entity) {
        return entity != null && contains(tag, entity.m_20240_(new CompoundTag()));
    }

    /** compareNbt with partial lists: every expected key/element is found in the actual tag. */
    private static boolean contains(@Nullable Tag expected, @Nullable Tag actual) {
        if (expected == null) return true;
        if (actual == null) return false;
        if (expected instanceof CompoundTag e && actual instanceof CompoundTag a) {
            for (String key : e.m_128431_()) {
                if (!contains(e.m_128423_(key), a.m_128423_(key))) return false;
            }
            return true;
        }
        if (expected instanceof ListTag e && actual instanceof ListTag a) {
            for (int i = 0; i < e.size(); i++) {
                boolean found = false;
                for (int j = 0; j < a.size() && !found; j++) found = contains(e.get(i), a.get(j));
                if (!found) return false;
            }
            return true;
        }
        return expected.equals(actual);
    }
}
