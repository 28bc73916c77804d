// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.material.FluidState: the fluid at a position (tags water/lava by name).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid m_76152_() { return fluid; }

    public boolean m_76178_() { return fluid == Fluids.f_76191_; }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return !m_76178_() && "minecraft".equals(tag.f_203868_().m_135827_()) && fluid.name().equals(tag.f_203868_().m_135815_());
    }
}
