// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.loot.providers.number.UniformGenerator: a number drawn evenly between two bounds.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

public class UniformGenerator implements NumberProvider {
    private final float min;
    private final float max;

    public UniformGenerator(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public static UniformGenerator m_165780_(float min, float max) { return new UniformGenerator(min, max); }

    /**
     * When min is above max this gives a value between the two, whereas vanilla's Mth.nextFloat
     * returns min.
     */
    @Override
    public float m_142688_(LootContext context) { return min + context.m_230907_().m_188501_() * (max - min); }

    /** Integers between the rounded bounds, inclusive. */
    @Override
    public int m_142683_(LootContext context) {
        int low = Math.round(min), high = Math.round(max);
        return high <= low ? low : low + context.m_230907_().m_188503_(high - low + 1);
    }
}
