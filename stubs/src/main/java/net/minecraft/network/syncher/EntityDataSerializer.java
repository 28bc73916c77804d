// Stand-in for Minecraft 1.20.1 net.minecraft.network.syncher.EntityDataSerializer: a kind of synced entity value (copies it when set).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T m_7020_(T value) {
        return value;
    }

    default EntityDataAccessor<T> m_135021_(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
