/*
 * A cloud sprite circles a fixed center at a constant radius and height, fading in and out over a
 * fixed lifetime. The constructor picks a random radius, start angle, height, texture, size, speed
 * and direction. Each tick() adds one to age, moves x and z along the circle and updates alpha.
 * isDead ends the cloud once age reaches maxAge.
 */
package com.example.mymod.YingJie;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BingJieCloudParticle {
    /**
     * One Random is shared by all clouds.
     */
    private static final Random random = new Random();

    public Vec3 position;
    public final ResourceLocation texture;
    public final float size;
    public float age;
    public final float maxAge;
    public float alpha;

    private final Vec3 circleCenter;
    private final float initialRadius;
    private final float initialAngle;
    private final float rotationSpeed;
    private final boolean rotatesClockwise;

    private static final ResourceLocation[] CLOUD_TEXTURES = {
            new ResourceLocation("fantasyweapons", "textures/particle/cloud01.png"),
            new ResourceLocation("fantasyweapons", "textures/particle/cloud02.png"),
            new ResourceLocation("fantasyweapons", "textures/particle/cloud03.png"),
            new ResourceLocation("fantasyweapons", "textures/particle/cloud04.png")
    };

    public BingJieCloudParticle(Vec3 circleCenter, double minRadius, double maxRadius, float maxAge) {
        this.circleCenter = circleCenter;
        // The radius is uniform between minRadius and maxRadius.
        this.initialRadius = (float) (minRadius + random.nextDouble() * (maxRadius - minRadius));
        this.initialAngle = (float) (random.nextDouble() * 2.0D * Math.PI);

        // The height is 1 to 3 above the center and never changes after this.
        float yOffset = 1.0F + random.nextFloat() * 2.0F;
        this.position = circleCenter.m_82520_(
                initialRadius * Math.cos(initialAngle),
                yOffset,
                initialRadius * Math.sin(initialAngle)
        );

        this.texture = CLOUD_TEXTURES[random.nextInt(CLOUD_TEXTURES.length)];
        this.age = 0.0F;
        this.maxAge = maxAge;
        this.alpha = 0.0F;
        // The speed is in degrees per tick and shrinks with the radius. For example, radius 3 with
        // a roll of 0 gives 0.5 / 4 = 0.125°, so a full lap takes 2880 ticks.
        this.rotationSpeed = (0.5F + random.nextFloat() * 0.4F) / (initialRadius + 1.0F);
        this.rotatesClockwise = random.nextBoolean();

        // 白云显示大小
        this.size = 2.1F + random.nextFloat() * 1.8F;
    }

    public Vec3 getCircleCenter() {
        return this.circleCenter;
    }

    public void tick() {
        this.age += 1.0F;

        // The angle grows from initialAngle by age × speed degrees, converted to radians. The sign
        // sets the direction.
        float currentRotationAngle = initialAngle + (float) Math.toRadians(this.age * rotationSpeed * (rotatesClockwise ? 1 : -1));
        this.position = new Vec3(
                this.circleCenter.f_82479_ + initialRadius * Math.cos(currentRotationAngle),
                this.position.f_82480_,
                this.circleCenter.f_82481_ + initialRadius * Math.sin(currentRotationAngle)
        );

        float lifeProgress = this.age / this.maxAge;
        // The cloud fades in over the first 20% of its life and out over the last 20%. With maxAge
        // 100, age 10 and age 90 both give alpha 0.5.
        if (lifeProgress < 0.2F) {
            this.alpha = lifeProgress / 0.2F;
        } else if (lifeProgress > 0.8F) {
            this.alpha = 1.0F - (lifeProgress - 0.8F) / 0.2F;
        } else {
            this.alpha = 1.0F;
        }
        this.alpha = Mth.m_14036_(this.alpha, 0.0F, 1.0F);
    }

    public boolean isDead() {
        // Uses >= here, unlike the afterimage snapshots, which use >.
        return this.age >= this.maxAge;
    }
}
