// Stand-in for Forge's net.minecraftforge.registries.tags.ITag: the values of one tag that are registered.
package net.minecraftforge.registries.tags;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This is a class here, while Forge's ITag is an interface; ids() exists only in this stub.
 */
public class ITag<V> implements Iterable<V> {
    private final MappedRegistry<V> registry;
    private final Set<ResourceLocation> ids;

    ITag(MappedRegistry<V> registry, Set<ResourceLocation> ids) {
        this.registry = registry;
        this.ids = ids;
    }

    public Set<ResourceLocation> ids() {
        return ids;
    }

    public boolean contains(V value) {
        return ids.contains(registry.getKey(value));
    }

    @Override
    public Iterator<V> iterator() {
        List<V> values = new ArrayList<>();
        for (ResourceLocation id : ids) {
            V v = registry.getValue(id);
            if (v != null) values.add(v);
        }
        return values.iterator();
    }
}
