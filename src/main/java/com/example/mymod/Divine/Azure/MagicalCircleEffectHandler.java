/*
 * Shows client-side particle effects around living entities: a ring that grows and spins for the
 * first half of a three-second run, then a five-pointed star drawn line by line, with a sound when
 * it completes. triggerMagicalCircle stores one CircleState per entity id. At the end of each
 * client tick, onClientTick walks those states: it copies one into the shared static fields, runs
 * tickCurrentEffect and the render methods on those fields, then copies the results back. The
 * render methods read only the statics, so they must run inside that copy-in and copy-out window.
 */
package com.example.mymod.Divine.Azure;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 対象エンティティに魔法陣と五芒星のパーティクル演出を表示する
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = net.minecraftforge.api.distmarker.Dist.CLIENT)
public class MagicalCircleEffectHandler {

    /**
     * Keyed by entity id, so triggering the same entity again replaces its state and restarts the
     * effect from the full duration.
     */
    private static final Map<Integer, CircleState> ACTIVE_EFFECTS = new HashMap<>();

    /**
     * These hold copies of the CircleState being processed and are meaningful only while
     * onClientTick is inside its loop; the render methods read them instead of taking the state as
     * a parameter.
     */
    private static int effectTicksRemaining = 0;
    private static LivingEntity effectTarget = null;
    private static Vec3 effectDirection = Vec3.f_82478_;
    private static final float MAX_RADIUS = 2.0f;
    private static final int DURATION_TICKS = 60; // 3秒
    /**
     * Countdowns above this value draw the ring; countdowns at or below it draw the star.
     */
    private static final int PHASE_TICKS = 30; // 30tick = 1.5秒ごとに切り替え

    private static final Random random = new Random();

    /**
     * Stops the completion sound and burst from firing more than once per state.
     */
    private static boolean pentagramComplete = false;
    /**
     * Stays -1 until the star completes, is then set to 2, and keeps the state in the map for two
     * ticks after the countdown reaches zero.
     */
    private static int finalStrikeDelay = -1;

    /**
     * Non-finite components abort without registering anything. A direction with squared length at
     * or below 1e-6 becomes the zero vector instead of being normalised.
     */
    public static void triggerMagicalCircle(int targetEntityId, Vec3 direction) {
        if (!Double.isFinite(direction.f_82479_) || !Double.isFinite(direction.f_82480_) || !Double.isFinite(direction.f_82481_)) {
            return;
        }

        Vec3 normalizedDirection = direction.m_82556_() > 1.0E-6 ? direction.m_82541_() : Vec3.f_82478_;
        ACTIVE_EFFECTS.put(targetEntityId, new CircleState(targetEntityId, normalizedDirection));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase, so each effect advances exactly one step per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();

        // With no level, no entity can be looked up, so all effects are discarded.
        if (mc.f_91073_ == null) {
            ACTIVE_EFFECTS.clear();
            return;
        }

        Iterator<CircleState> iterator = ACTIVE_EFFECTS.values().iterator();
        while (iterator.hasNext()) {
            CircleState state = iterator.next();

            // The id is resolved against the current client level on every tick; an id that no
            // longer maps to a living entity that is alive ends that effect.
            if (!(mc.f_91073_.m_6815_(state.targetEntityId) instanceof LivingEntity target) || !target.m_6084_()) {
                iterator.remove();
                continue;
            }

            // Changes made during the tick survive only through the write-back that follows, so
            // both copies must stay paired.
            effectTarget = target;
            effectDirection = state.direction;
            effectTicksRemaining = state.effectTicksRemaining;
            pentagramComplete = state.pentagramComplete;
            finalStrikeDelay = state.finalStrikeDelay;

            tickCurrentEffect(mc);

            state.effectTicksRemaining = effectTicksRemaining;
            state.pentagramComplete = pentagramComplete;
            state.finalStrikeDelay = finalStrikeDelay;

            // At completion the countdown is 1 and the delay becomes 2. On the next tick they
            // become 0 and 1, on the tick after that 0 and 0, and the entry is then removed.
            if (effectTicksRemaining <= 0 && finalStrikeDelay <= 0) {
                iterator.remove();
            }
        }

        // Cleared so no entity reference is held between ticks.
        effectTarget = null;
    }

    /**
     * The countdown is decremented before drawing, so drawing sees values 59 down to 0, and at 0
     * nothing is drawn.
     */
    private static void tickCurrentEffect(Minecraft mc) {
        if (finalStrikeDelay > 0) {
            finalStrikeDelay--;
        }

        if (effectTicksRemaining > 0) {
            effectTicksRemaining--;
            spawnMagicCircleParticles();
        }
    }

    /**
     * Starts at the full 60-tick countdown with no completion.
     */
    private static final class CircleState {
        private final int targetEntityId;
        private final Vec3 direction;
        private int effectTicksRemaining = DURATION_TICKS;
        private boolean pentagramComplete = false;
        private int finalStrikeDelay = -1;

        private CircleState(int targetEntityId, Vec3 direction) {
            this.targetEntityId = targetEntityId;
            this.direction = direction;
        }
    }

    private static void spawnMagicCircleParticles() {
        Minecraft mc = Minecraft.m_91087_();
        // Setting the countdown to zero here ends the effect once onClientTick writes it back.
        if (mc.f_91073_ == null || effectTarget == null || !effectTarget.m_6084_()) {
            effectTicksRemaining = 0;
            return;
        }

        // After the decrement, countdowns 59 to 31 draw the ring (29 ticks) and 30 to 1 draw the
        // star (30 ticks).
        if (effectTicksRemaining > PHASE_TICKS) {
            // --- 前半フェーズ (0.0秒～1.5秒): 魔法陣の展開 ---
            renderRotatingCircle(mc);
        } else if (effectTicksRemaining > 0) {
            // --- 後半フェーズ (1.5秒～3.0秒): 五芒星の描画 ---
            renderPentagram(mc);
        }
    }

    // 回転する魔法陣（幾何学模様）の描画
    private static void renderRotatingCircle(Minecraft mc) {
        // Maps countdowns 59 to 31 onto progress of about 0.033 to 0.967. At countdown 45,
        // progress is 0.5, giving a base radius of sin(pi/4)*2, about 1.41, and a rotation of 180
        // degrees.
        float progress = 1.0f - (float)(effectTicksRemaining - PHASE_TICKS) / PHASE_TICKS;
        // 0から2へイージングしながら広がる
        float baseRadius = Mth.m_14031_(progress * (float)Math.PI / 2.0f) * MAX_RADIUS;
        // 呼吸するように収縮
        float breath = (float)(1.0 + Math.sin((DURATION_TICKS - effectTicksRemaining) / 4.0) * 0.15f);
        // breath swings between 0.85 and 1.15 as ticks pass, so the radius pulses by up to 15
        // percent around the eased value.
        float radius = baseRadius * breath;

        // 回転角度 (720度 * progress^2)
        double rotationAngle = progress * progress * 720.0; // イージングして加速的に回転

        Vec3 center = effectTarget.m_20182_().m_82520_(0, effectTarget.m_20206_() / 2.0f, 0);
        // Both axes come from cross products with world up, so the rings lie in the plane
        // perpendicular to the stored direction, centred at the target's mid-height.
        Vec3 right = effectDirection.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 up = right.m_82537_(effectDirection).m_82541_();

        // 出現時の爆発的な光
        if (progress < 0.25f) {
            // Progress stays below 0.25 for countdowns 59 to 53, so this burst fires on the first
            // seven ring ticks.
            for (int i = 0; i < 6; i++) {
                mc.f_91073_.m_7106_(ParticleTypes.f_123760_, center.f_82479_, center.f_82480_, center.f_82481_,
                        (random.nextDouble() - 0.5) * 0.5, (random.nextDouble() - 0.5) * 0.5, (random.nextDouble() - 0.5) * 0.5);
            }
        }

        // 外側の円（高速回転するライン）
        int circleParticles = 18;
        for (int i = 0; i < circleParticles; i++) {
            // The 18 points are 20 degrees apart, and all share one rotation offset so the ring
            // turns as a whole.
            double angle = (Math.PI * 2 * i / circleParticles) + Math.toRadians(rotationAngle);

            Vec3 outerOffset = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle))).m_82490_(radius);
            Vec3 pos = center.m_82549_(outerOffset);

            // 呼吸の膨張時のみ明るくなる
            boolean brightPhase = breath > 1.0f;

            // Even points switch particle type only while breath is above 1, so the ring's look
            // alternates with the pulse.
            if (i % 2 == 0 && brightPhase) {
                mc.f_91073_.m_7106_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 0, 0, 0);
            } else {
                mc.f_91073_.m_7106_(ParticleTypes.f_123808_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 0, 0, 0);
            }
        }

        // 内側の古代文字を模したライン
        int innerParticles = 12;

        for (int i = 0; i < innerParticles; i++) {
            // Same construction at 60 percent of the radius, turning the opposite way at half the
            // speed.
            double angle = (Math.PI * 2 * i / innerParticles) - Math.toRadians(rotationAngle * 0.5); // 逆回転
            Vec3 innerOffset = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle))).m_82490_(radius * 0.6f);
            Vec3 pos = center.m_82549_(innerOffset);

            mc.f_91073_.m_7106_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 0, 0, 0);
        }

        // 中央のロックオン光
        if (random.nextInt(3) == 0) {
            // Height follows breath, so the centre glow bobs with the pulse.
            mc.f_91073_.m_7106_(ParticleTypes.f_123745_, center.f_82479_, center.f_82480_ + (breath - 1.0f) * 0.1, center.f_82481_, 0, 0.005, 0);
        }
    }

    // 五芒星の描画
    private static void renderPentagram(Minecraft mc) {
        // Countdowns 30 down to 1 give progress from 0 up to about 0.967.
        float progress = 1.0f - (float)effectTicksRemaining / PHASE_TICKS; // 0.0 から 1.0
        Vec3 center = effectTarget.m_20182_().m_82520_(0, effectTarget.m_20206_() / 2.0f, 0);
        Vec3 right = effectDirection.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 up    = right.m_82537_(effectDirection).m_82541_();

        // --- 五芒星の5頂点を計算 ---
        Vec3[] vertices = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            // Subtracting pi/2 puts the first vertex along negative up. Vertices are 72 degrees
            // apart at the fixed MAX_RADIUS, not the animated ring radius.
            double angle = (Math.PI * 2 * i / 5.0) - (Math.PI / 2.0);
            Vec3 offset = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle))).m_82490_(MAX_RADIUS);
            vertices[i] = center.m_82549_(offset);
        }

        // --- 目の位置から各頂点へ向かうパーティクル ---
        if (random.nextInt(3) == 0) {
            // From the target's eye position toward a random vertex at speed 0.3.
            int vertexIndex = random.nextInt(5);
            Vec3 startPos = effectTarget.m_146892_();
            Vec3 endPos = vertices[vertexIndex];

            // 頂点へ向かうベクトルを生成 (速度を0.3に設定)
            Vec3 motion = endPos.m_82546_(startPos).m_82541_().m_82490_(0.3);

            mc.f_91073_.m_7106_(ParticleTypes.f_123746_,
                    startPos.f_82479_, startPos.f_82480_, startPos.f_82481_,
                    motion.f_82479_, motion.f_82480_, motion.f_82481_);
        }

        // --- ラインを描く ---
        int starLines = 5; // 頂点同士を結ぶライン
        float segmentProgress = progress * starLines;

        for (int i = 0; i < starLines; i++) {
            if (segmentProgress >= i) {
                Vec3 start = vertices[i];
                // Joining each vertex to the one two steps ahead draws the star instead of a
                // pentagon.
                Vec3 end   = vertices[(i + 2) % 5];
                float lineProgress = Math.min(1.0f, segmentProgress - i);

                // ライン描画開始時のエフェクト
                if (lineProgress > 0 && lineProgress < 0.15f) {
                    mc.f_91073_.m_7106_(ParticleTypes.f_123747_, start.f_82479_, start.f_82480_, start.f_82481_, 0, 0, 0);
                }

                Vec3 lineDir = end.m_82546_(start).m_82541_().m_82490_(0.1);
                int steps = 14;
                for (int j = 0; j <= steps; j++) {
                    double t = (double) j / steps;
                    // Of the 15 sample points, only those up to lineProgress appear; a half-drawn
                    // line shows t from 0 to 0.5, which is the first 8 points.
                    if (t <= lineProgress) {
                        Vec3 particlePos = start.m_165921_(end, t);

                        mc.f_91073_.m_7106_(ParticleTypes.f_123771_, particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_, lineDir.f_82479_, lineDir.f_82480_, lineDir.f_82481_);

                        // ラインの軌跡にも光を散らす
                        if (random.nextInt(12) == 0) {
                            mc.f_91073_.m_7106_(ParticleTypes.f_175830_, particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_, 0, 0, 0);
                        }
                    }
                }
            }
        }

        // 五芒星完成時の強演出
        if (progress >= 0.95f && !pentagramComplete) {
            // Progress reaches 0.95 only at countdown 1 (1 - 1/30 ≈ 0.967), which is the last star
            // tick.
            pentagramComplete = true;
            mc.f_91073_.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11894_, SoundSource.HOSTILE, 0.8f, 1.8f);

            // 完成時に各頂点からパーティクルを散布
            for (Vec3 vertex : vertices) {
                for (int i = 0; i < 8; i++) {
                    Vec3 motion = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5).m_82541_().m_82490_(0.25);
                    mc.f_91073_.m_7106_(ParticleTypes.f_123789_, vertex.f_82479_, vertex.f_82480_, vertex.f_82481_, motion.f_82479_, motion.f_82480_, motion.f_82481_);
                }
            }
            // Keeps the state alive through the removal check in onClientTick until this delay has
            // counted down.
            finalStrikeDelay = 2;
        }
    }
}
