/*
 * Holds the state of one rising word sprite. It spawns at a random point 0.5 to 1.5 blocks from
 * the start horizontally and 0.1 up, and picks one of three textures. It lives 40 to 89 ticks and
 * climbs 0.005 to 0.025 per tick. The owner calls tick once per step and discards the sprite when
 * isDead turns true.
 */
package com.example.mymod.Divine;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class GodformWordParticle {
    private static final Random random = new Random();
    private static final ResourceLocation[] WORD_TEXTURES = {
            new ResourceLocation("fantasyweapons", "textures/particle/word01.png"),
            new ResourceLocation("fantasyweapons", "textures/particle/word02.png"),
            new ResourceLocation("fantasyweapons", "textures/particle/word03.png")
    };

    public Vec3 position;
    public final ResourceLocation texture;
    public float age;
    public final float maxAge;
    public final float speed;
    public float alpha;

    public GodformWordParticle(Vec3 startPosition) {
        double angle = random.nextDouble() * 2 * Math.PI;
        double radius = 0.5 + random.nextDouble();
        this.position = startPosition.m_82520_(Math.cos(angle) * radius, 0.1, Math.sin(angle) * radius);
        this.texture = WORD_TEXTURES[random.nextInt(WORD_TEXTURES.length)];
        this.age = 0;
        this.maxAge = 40 + random.nextInt(50);
        this.speed = 0.005f + random.nextFloat() * 0.02f;
        this.alpha = 0.0f;
    }

    public void tick() {
        this.age++;
        this.position = this.position.m_82520_(0, speed, 0);
        // Alpha ramps up over the first quarter of life, stays full until half, then falls to
        // zero: with maxAge 80, age 10 gives 0.5 and age 60 gives 0.5.
        float lifeRatio = age / maxAge;
        if (lifeRatio < 0.25f) {
            this.alpha = lifeRatio / 0.25f;
        } else if (lifeRatio > 0.5f) {
            this.alpha = 1.0f - (lifeRatio - 0.5f) / 0.5f;
        } else {
            this.alpha = 1.0f;
        }
        // 使用 Mth.m_14036_ 来确保 alpha 值在合法范围内
        this.alpha = Mth.m_14036_(this.alpha, 0.0f, 1.0f);
    }

    public boolean isDead() { return this.age >= this.maxAge; }
}
