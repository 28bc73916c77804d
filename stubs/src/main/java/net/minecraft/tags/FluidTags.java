// Stand-in for Minecraft 1.20.1 net.minecraft.tags.FluidTags: the vanilla fluid tag keys the mod names.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private static final ResourceKey<Registry<Fluid>> FLUID = Registries.key("fluid");

    /** LAVA (f_13131_ is WATER, which the mod never names) */
    public static final TagKey<Fluid> f_13132_ = TagKey.m_203882_(FLUID, new ResourceLocation("minecraft", "lava"));

    private FluidTags() {
    }
}
