// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.armortrim.TrimPatterns: keys of the vanilla trim patterns, registered in the trim_pattern registry.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TrimPatterns {
    /** WARD */
    public static final ResourceKey<TrimPattern> f_265866_ = register("ward");
    /** SENTRY */
    public static final ResourceKey<TrimPattern> f_266091_ = register("sentry");
    /** SILENCE */
    public static final ResourceKey<TrimPattern> f_276573_ = register("silence");

    private TrimPatterns() {
    }

    private static ResourceKey<TrimPattern> register(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        // Vanilla only builds the key; this stub also registers a value carrying just the name.
        MappedRegistry.of(Registries.f_266063_).register(id, new TrimPattern(name));
        return ResourceKey.m_135785_(Registries.f_266063_, id);
    }
}
