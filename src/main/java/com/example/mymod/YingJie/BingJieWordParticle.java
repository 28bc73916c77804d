/*
 * Client-side record for a rising word texture. The constructor places it at a random point in a
 * horizontal disc and picks one of three textures, a life of 40 to 79 ticks and a rise speed of
 * 0.015 to 0.215 per tick. tick moves it up and recomputes alpha, and isDead reports when its age
 * reaches maxAge.
 */
package com.example.mymod.YingJie;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BingJieWordParticle {
    private static final Random random = new Random();
    private static final ResourceLocation[] WORD_TEXTURES = {
        new ResourceLocation("fantasyweapons", "textures/particle/jword01.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/jword02.png"),
        new ResourceLocation("fantasyweapons", "textures/particle/jword03.png")
    };

    public Vec3 position;
    public final ResourceLocation texture;
    public float age;
    public final float maxAge;
    public final float speed;
    public float alpha;

    public BingJieWordParticle(Vec3 circleCenter, double circleRadius) {
        // Angle and distance are drawn independently, so the point lands anywhere within
        // circleRadius, 0.1 above the centre.
        double angle = random.nextDouble() * 2.0 * Math.PI;
        double radius = random.nextDouble() * circleRadius;
        this.position = circleCenter.m_82520_(Math.cos(angle) * radius, 0.1, Math.sin(angle) * radius);

        this.texture = WORD_TEXTURES[random.nextInt(WORD_TEXTURES.length)];

        this.age = 0;
        this.maxAge = 40 + random.nextInt(40);
        this.speed = 0.015f + random.nextFloat() * 0.2f;
        this.alpha = 0.0f;
    }

    public void tick() {
        age += 1.0f;
        position = position.m_82520_(0, speed, 0);
        // Alpha rises over the first quarter of life, holds at 1 until halfway, then falls
        // linearly. With maxAge 40, age 5 gives 0.5 and age 30 also gives 0.5.
        float lifeRatio = age / maxAge;
        if (lifeRatio < 0.25f) {
            alpha = lifeRatio / 0.25f;
        } else if (lifeRatio > 0.5f) {
            alpha = 1.0f - (lifeRatio - 0.5f) / 0.5f;
        } else {
            alpha = 1.0f;
        }
        alpha = Mth.m_14036_(alpha, 0.0f, 1.0f);
    }

    public boolean isDead() {
        return age >= maxAge;
    }
}
