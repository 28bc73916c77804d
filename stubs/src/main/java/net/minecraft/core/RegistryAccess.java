// Stand-in for Minecraft 1.20.1 net.minecraft.core.RegistryAccess: the registries by key (built-in and data-driven alike).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    /** The one access of the stand-in game: every registry in MappedRegistry.ROOT. */
    RegistryAccess BUILTIN = new RegistryAccess() {
    };

    /** registryOrThrow */
    @SuppressWarnings("unchecked")
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        MappedRegistry<?> registry = MappedRegistry.ROOT.get(key);
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key);
        }
        return (Registry<E>) registry;
    }
}
