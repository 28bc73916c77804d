/*
 * Client-side copy of grand judgment casts, used to draw them between server updates. start
 * records a cast. end puts a cast into its dissolve at the final position. tick ages every cast
 * and drops the ones that are finished. Renderers read activeCasts for positions, opacity and
 * one-shot audio flags.
 */
package com.example.mymod.trident;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class GrandJudgmentClientState {
    public static final int WINDUP_TICKS = 20;
    public static final int DISSOLVE_TICKS = 12;
    public static final double FLIGHT_SPEED = 18.0;
    /**
     * Drops a cast that never gets an end call after 200 ticks, which is 10 seconds at 20 ticks
     * per second.
     */
    private static final int FAILSAFE_LIFETIME = 10 * 20;
    private static final Map<UUID, VisualCast> CASTS = new LinkedHashMap<>();

    private GrandJudgmentClientState() {
    }

    public static void start(UUID castId, Vec3 origin, Vec3 direction, Vec3 target, double maxTravelDistance) {
        CASTS.put(castId, new VisualCast(castId, origin, normalize(direction), target, maxTravelDistance));
    }

    public static void end(UUID castId, Vec3 finalPosition, Vec3 direction) {
        VisualCast cast = CASTS.get(castId);
        if (cast == null) {
            // If no start was received for this id, a cast is created here at the final position
            // with zero travel, so the dissolve and impact sound still play.
            cast = new VisualCast(castId, finalPosition, normalize(direction), finalPosition, 0.0);
            CASTS.put(castId, cast);
        }
        cast.beginDissolve(finalPosition);
    }

    public static void tick() {
        CASTS.values().removeIf(VisualCast::tickAndShouldRemove);
    }

    public static Collection<VisualCast> activeCasts() {
        return CASTS.values();
    }

    public static void clear() {
        CASTS.clear();
    }

    private static Vec3 normalize(Vec3 direction) {
        // A direction under the 1.0E-8 threshold falls back to straight down, (0, -1, 0), so the
        // cast still has an axis.
        return direction.m_82556_() < 1.0E-8 ? new Vec3(0.0, -1.0, 0.0) : direction.m_82541_();
    }

    public static final class VisualCast {
        private final UUID castId;
        private final Vec3 origin;
        private final Vec3 direction;
        private final Vec3 target;
        private final double maxTravelDistance;
        private int age;
        /**
         * A value of -1 means the cast is still flying, and 0 or more counts the ticks since end
         * started the dissolve.
         */
        private int dissolveAge = -1;
        private Vec3 finalPosition;
        private int consumedAudioCues;
        private boolean impactAudioPending;

        private VisualCast(UUID castId, Vec3 origin, Vec3 direction, Vec3 target, double maxTravelDistance) {
            this.castId = castId;
            this.origin = origin;
            this.direction = direction;
            this.target = target;
            this.maxTravelDistance = Math.max(0.0, maxTravelDistance);
            this.finalPosition = origin;
        }

        private boolean tickAndShouldRemove() {
            this.age++;
            // While dissolving, the cast is removed once dissolveAge passes 12, which is the 13th
            // tick after end, and the 200-tick failsafe no longer applies.
            if (this.dissolveAge >= 0) {
                this.dissolveAge++;
                return this.dissolveAge > DISSOLVE_TICKS;
            }

            return this.age > FAILSAFE_LIFETIME;
        }

        private void beginDissolve(Vec3 position) {
            this.finalPosition = position;
            this.dissolveAge = 0;
            this.impactAudioPending = true;
        }

        public UUID castId() {
            return this.castId;
        }

        public Vec3 origin() {
            return this.origin;
        }

        public Vec3 direction() {
            return this.direction;
        }

        public Vec3 target() {
            return this.target;
        }

        public float phase(float partialTick) {
            return this.age + partialTick;
        }

        /**
         * Returns true only once per cueBit, on the first call made when age is at or past
         * triggerAge; after that the bit stays set in consumedAudioCues. For example, cueBit 2
         * uses mask 4.
         */
        public boolean consumeAudioCue(int cueBit, int triggerAge) {
            int mask = 1 << cueBit;
            if (this.age < triggerAge || (this.consumedAudioCues & mask) != 0) {
                return false;
            }

            this.consumedAudioCues |= mask;
            return true;
        }

        public boolean consumeImpactAudio() {
            if (!this.impactAudioPending) {
                return false;
            }

            this.impactAudioPending = false;
            return true;
        }

        public Vec3 visualPosition(float partialTick) {
            if (this.dissolveAge >= 0) {
                return this.finalPosition;
            }

            // The cast stays at origin through the 20-tick windup, then moves 18 blocks per tick
            // up to maxTravelDistance. At age 25 with partialTick 0.5, travel is 5.5 * 18 = 99
            // blocks.
            double travel = Math.max(0.0, phase(partialTick) - WINDUP_TICKS) * FLIGHT_SPEED;
            return this.origin.m_82549_(this.direction.m_82490_(Math.min(this.maxTravelDistance, travel)));
        }

        public float opacity(float partialTick) {
            // The cast fades in over 14 ticks on the smoothstep curve 3t² - 2t³, with t held to
            // 0..1. At phase 7, t = 0.5 gives an opacity of 0.5.
            float formation = Mth.m_14036_(phase(partialTick) / 14.0F, 0.0F, 1.0F);
            formation = formation * formation * (3.0F - 2.0F * formation);
            if (this.dissolveAge < 0) {
                return formation;
            }

            // During the dissolve, the fade-in value is multiplied by a linear fade-out over 12
            // ticks. At dissolveAge 6 this halves it.
            float dissolve = 1.0F - Mth.m_14036_((this.dissolveAge + partialTick) / DISSOLVE_TICKS, 0.0F, 1.0F);
            return formation * dissolve;
        }
    }
}
