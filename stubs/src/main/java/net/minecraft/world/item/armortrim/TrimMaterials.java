// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.armortrim.TrimMaterials: keys of the vanilla trim materials, registered in the trim_material registry.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TrimMaterials {
    /** DIAMOND */
    public static final ResourceKey<TrimMaterial> f_265872_ = register("diamond");
    /** NETHERITE */
    public static final ResourceKey<TrimMaterial> f_265870_ = register("netherite");
    /** GOLD */
    public static final ResourceKey<TrimMaterial> f_265937_ = register("gold");

    private TrimMaterials() {
    }

    private static ResourceKey<TrimMaterial> register(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        // Vanilla only builds the key here; the stub also registers a value carrying just the
        // name.
        MappedRegistry.of(Registries.f_266076_).register(id, new TrimMaterial(name));
        return ResourceKey.m_135785_(Registries.f_266076_, id);
    }
}
