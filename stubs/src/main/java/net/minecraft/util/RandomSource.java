// Stand-in for Minecraft 1.20.1 net.minecraft.util.RandomSource: a seeded random source backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** create: each new source takes the next seed of one fixed sequence, so a run of the stand-in game repeats itself. */
    static RandomSource m_216327_() {
        return new JavaRandomSource(new Random(JavaRandomSource.SEEDS.nextLong()));
    }

    static RandomSource m_216335_(long seed) {
        return new JavaRandomSource(new Random(seed));
    }

    int m_188503_(int bound);

    long m_188505_();

    boolean m_188499_();

    float m_188501_();

    double m_188500_();

    /** The default source: delegates to a java.util.Random. */
    final class JavaRandomSource implements RandomSource {
        private static final Random SEEDS = new Random(20231210L);

        private final Random random;

        JavaRandomSource(Random random) {
            this.random = random;
        }

        @Override
        public int m_188503_(int bound) {
            return this.random.nextInt(bound);
        }

        @Override
        public long m_188505_() {
            return this.random.nextLong();
        }

        @Override
        public boolean m_188499_() {
            return this.random.nextBoolean();
        }

        @Override
        public float m_188501_() {
            return this.random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return this.random.nextDouble();
        }
    }
}
