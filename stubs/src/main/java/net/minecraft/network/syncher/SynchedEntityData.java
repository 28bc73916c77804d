// Stand-in for Minecraft 1.20.1 net.minecraft.network.syncher.SynchedEntityData: an entity's synced values, kept per accessor (client and server share the entity here).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ENTITY_ID_POOL = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> items = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    // Ids are numbered per class after those of its superclasses.
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> cls, EntityDataSerializer<T> serializer) {
        int id;
        if (ENTITY_ID_POOL.containsKey(cls)) {
            id = ENTITY_ID_POOL.get(cls) + 1;
        } else {
            int parent = -1;
            for (Class<?> c = cls.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) {
                if (ENTITY_ID_POOL.containsKey(c)) {
                    parent = ENTITY_ID_POOL.get(c);
                    break;
                }
            }
            // No limit on ids here; the real method throws when an id passes 254.
            id = parent + 1;
        }
        ENTITY_ID_POOL.put(cls, id);
        return serializer.m_135021_(id);
    }

    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        if (items.containsKey(accessor.f_135010_())) throw new IllegalArgumentException("Duplicate id value for " + accessor.f_135010_() + "!");
        // Accepts any serializer; the real define also rejects one that is not registered.
        items.put(accessor.f_135010_(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        if (!items.containsKey(accessor.f_135010_())) throw new IllegalArgumentException("Unknown data id: " + accessor.f_135010_());
        return (T) items.get(accessor.f_135010_());
    }

    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        m_276349_(accessor, value, false);
    }

    public <T> void m_276349_(EntityDataAccessor<T> accessor, T value, boolean force) {
        Object old = m_135370_(accessor);
        if (force || !java.util.Objects.equals(old, value)) {
            items.put(accessor.f_135010_(), accessor.f_135011_().m_7020_(value));
            entity.m_7350_(accessor);
        }
    }
}
