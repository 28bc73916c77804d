// Stand-in for Minecraft 1.20.1 net.minecraft.core.MappedRegistry (and Forge's registry behind IForgeRegistry): id <-> value, in registration order; all registries by key in ROOT.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.tags.ITagManager;

import javax.annotation.Nullable;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps ids to values in insertion order, with an identity-keyed reverse map, and throws on a
 * repeated id. Unlike Minecraft, it assigns no numeric ids, never freezes, and builds a new holder
 * on each lookup instead of keeping one per entry. Tag membership reads the ids the tag manager
 * lists for the tag.
 */
public class MappedRegistry<T> implements Registry<T>, IForgeRegistry<T> {
    /** Every registry, by its key (the registry of registries). */
    public static final Map<ResourceKey<?>, MappedRegistry<?>> ROOT = Collections.synchronizedMap(new LinkedHashMap<>());

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final ITagManager<T> tags = new ITagManager<>(this);

    private MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @SuppressWarnings("unchecked")
    public static <T> MappedRegistry<T> of(ResourceKey<? extends Registry<T>> key) {
        return (MappedRegistry<T>) ROOT.computeIfAbsent(key, k -> new MappedRegistry<>(key));
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public synchronized void register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        }
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override
    @Nullable
    public synchronized ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    @Override
    @Nullable
    public synchronized ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Override
    @Nullable
    public synchronized T m_7745_(@Nullable ResourceLocation id) {
        return id == null ? null : byId.get(id);
    }

    @Override
    @Nullable
    public synchronized T getValue(ResourceLocation id) {
        return byId.get(id);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    @Nullable
    public T m_6246_(@Nullable ResourceKey<T> k) {
        return k == null ? null : m_7745_(k.m_135782_());
    }

    @Override
    public Holder.Reference<T> m_246971_(ResourceKey<T> k) {
        T value = m_6246_(k);
        if (value == null) {
            throw new IllegalStateException("Missing key in " + key.m_135782_() + ": " + k.m_135782_());
        }
        return new Holder.Reference<>(k, value);
    }

    @Override
    public synchronized Collection<T> getValues() {
        return Collections.unmodifiableCollection(new java.util.ArrayList<>(byId.values()));
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public ITagManager<T> tags() {
        return tags;
    }

    /** Whether the value's id is listed in the tag's data file(s). */
    public boolean isInTag(TagKey<T> tag, T value) {
        ResourceLocation id = getKey(value);
        return id != null && tags.getTag(tag).ids().contains(id);
    }

    @Override
    public Iterator<T> iterator() {
        return getValues().iterator();
    }
}
