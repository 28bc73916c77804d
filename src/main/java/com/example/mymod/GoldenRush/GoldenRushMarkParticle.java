/*
 * Holds one floating glyph shown around a marked target. It spawns on a random point of a ring of
 * radius 0.6 to 1.0 at half the target's height and picks one of three word textures. It then
 * rises at a fixed speed each tick while fading in and out. Callers tick it and drop it once
 * isDead is true.
 */
package com.example.mymod.GoldenRush;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class GoldenRushMarkParticle {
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

    public GoldenRushMarkParticle(Vec3 targetPos, float targetHeight) {
        double angle = random.nextDouble() * Math.PI * 2;
        double radius = 0.6 + random.nextDouble() * 0.4;
        this.position = targetPos.m_82520_(
                Math.cos(angle) * radius,
                targetHeight * 0.5, 
                Math.sin(angle) * radius);

        this.texture = WORD_TEXTURES[random.nextInt(WORD_TEXTURES.length)];
        this.age = 0;
        // Lifetime ranges from 30 to 49 ticks, and rise speed from 0.01 up to just under 0.03 per
        // tick.
        this.maxAge = 30 + random.nextInt(20);
        this.speed = 0.01f + random.nextFloat() * 0.02f;
        this.alpha = 0;
    }

    public void tick() {
        age++;
        position = position.m_82520_(0, speed, 0);
        // Alpha climbs from 0 to 1 over the first 20% of life, holds at 1, then falls to 0 over
        // the last 40%. With maxAge 40, both age 4 and age 32 give 0.5.
        float lifeRatio = age / maxAge;
        if (lifeRatio < 0.2f) {
            alpha = lifeRatio / 0.2f;
        } else if (lifeRatio > 0.6f) {
            alpha = 1.0f - (lifeRatio - 0.6f) / 0.4f;
        } else {
            alpha = 1.0f;
        }
        alpha = Mth.m_14036_(alpha, 0.0f, 1.0f);
    }

    public boolean isDead() {
        return age >= maxAge;
    }
}
