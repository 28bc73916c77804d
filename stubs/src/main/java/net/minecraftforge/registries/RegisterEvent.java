// Stand-in for Forge's net.minecraftforge.registries.RegisterEvent: posted on the mod bus once per registry, in the loader's order.
package net.minecraftforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    @SuppressWarnings("unchecked")
    public <T> MappedRegistry<T> getRegistry() {
        return (MappedRegistry<T>) MappedRegistry.ROOT.get(registryKey);
    }
}
