// Stand-in for Minecraft 1.20.1 net.minecraft.core.Registry: look-ups by id, key and value (MappedRegistry holds the entries).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import javax.annotation.Nullable;

public interface Registry<T> extends Iterable<T> {
    /** key: the registry's own key. */
    ResourceKey<? extends Registry<T>> m_123023_();

    /** getKey */
    @Nullable
    ResourceLocation m_7981_(T value);

    /** get by id */
    @Nullable
    T m_7745_(@Nullable ResourceLocation id);

    /** get by key */
    @Nullable
    T m_6246_(@Nullable ResourceKey<T> key);

    /** getHolderOrThrow */
    Holder.Reference<T> m_246971_(ResourceKey<T> key);
}
