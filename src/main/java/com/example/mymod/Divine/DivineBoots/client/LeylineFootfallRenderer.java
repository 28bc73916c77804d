/*
 * Client-side footfall effect. Each spawn call records a BloomEffect in the shared ACTIVE_EFFECTS
 * list. The END-phase client tick ages each effect, fires its wilt particles once and drops it
 * after 44 ticks. The AFTER_PARTICLES render hook draws ground vein strips and then block-model
 * plants for effects within 72 blocks of the camera. An effect's layout comes from its seed, so
 * every frame redraws the same stems and veins. The list belongs to one ClientLevel through
 * lastLevel and is emptied on a level change, a missing level or logout.
 */
package com.example.mymod.Divine.DivineBoots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LeylineFootfallRenderer {
    /**
     * An effect is removed once its age exceeds this. It also ends the second plant's window in
     * renderBloom, where witherYOffset finishes sinking at 35 + 9 = 44.
     */
    private static final int EFFECT_LIFETIME_TICKS = 44;
    /**
     * trimOwner frees one slot before each add, so one owner never holds more than this many
     * effects.
     */
    private static final int MAX_EFFECTS_PER_OWNER = 28;
    /**
     * spawn drops the single oldest entry when the list is full, then adds one, so the size stays
     * at most 160.
     */
    private static final int MAX_ACTIVE_EFFECTS = 160;
    /**
     * Compared with squared camera distance, so both render passes skip effects more than 72
     * blocks away. Ticking still ages them.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 72.0 * 72.0;
    /**
     * spawn only appends, so the list is ordered oldest first; trimOwner and the index-0 removal
     * rely on that order.
     */
    private static final List<BloomEffect> ACTIVE_EFFECTS = new ArrayList<>();
    /**
     * createStems picks one entry uniformly per stem.
     */
    private static final BlockState[] FLOWERS = new BlockState[]{
            Blocks.f_50111_.m_49966_(),
            Blocks.f_50112_.m_49966_(),
            Blocks.f_50115_.m_49966_(),
            Blocks.f_50121_.m_49966_(),
            Blocks.f_50120_.m_49966_(),
            Blocks.f_50114_.m_49966_(),
            Blocks.f_50119_.m_49966_(),
            Blocks.f_50118_.m_49966_()
    };

    /**
     * The level that ACTIVE_EFFECTS belongs to. ensureLevel compares by identity and clears the
     * list when a different instance appears.
     */
    private static ClientLevel lastLevel;

    private LeylineFootfallRenderer() {
    }

    /**
     * ownerId groups effects for dedupe, trimming and clearOwner. The seed fixes stem layout,
     * veins and particles. landing selects the larger variant with more stems, branches and
     * particles.
     */
    public static void spawn(UUID ownerId, double x, double y, double z, long seed, boolean landing) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }

        // Runs before the dedupe so effects left over from a previous level are dropped first.
        ensureLevel(level);
        Vec3 center = new Vec3(x, y, z);
        // A squared distance of 0.035 is about 0.19 blocks. A new footfall from the same owner
        // that close replaces the old effect, which restarts the animation instead of stacking
        // two.
        ACTIVE_EFFECTS.removeIf(effect -> effect.ownerId.equals(ownerId) && effect.center.m_82557_(center) < 0.035);
        trimOwner(ownerId);
        if (ACTIVE_EFFECTS.size() >= MAX_ACTIVE_EFFECTS) {
            ACTIVE_EFFECTS.remove(0);
        }

        // The start time is the level's m_46467_ value at spawn. The constructor probes nearby
        // blocks to place the stems.
        BloomEffect effect = new BloomEffect(level, ownerId, center, seed, level.m_46467_(), landing);
        ACTIVE_EFFECTS.add(effect);
        spawnBirthParticles(level, effect);
    }

    /**
     * Removes every effect of this owner at once, without wilt particles.
     */
    public static void clearOwner(UUID ownerId) {
        ACTIVE_EFFECTS.removeIf(effect -> effect.ownerId.equals(ownerId));
    }

    /**
     * Example: with 28 effects for this owner, toRemove = 28 - 28 + 1 = 1 and the oldest one goes.
     * With 27, toRemove is 0 and nothing is removed.
     */
    private static void trimOwner(UUID ownerId) {
        int count = 0;
        for (BloomEffect effect : ACTIVE_EFFECTS) {
            if (effect.ownerId.equals(ownerId)) {
                count++;
            }
        }

        int toRemove = count - MAX_EFFECTS_PER_OWNER + 1;
        if (toRemove <= 0) {
            return;
        }

        // Walks from the head, so the owner's oldest effects go first.
        for (Iterator<BloomEffect> iterator = ACTIVE_EFFECTS.iterator(); iterator.hasNext() && toRemove > 0;) {
            if (iterator.next().ownerId.equals(ownerId)) {
                iterator.remove();
                toRemove--;
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so effects age once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // clearAll also resets lastLevel, so the next level counts as new.
            clearAll();
            return;
        }

        ensureLevel(level);
        // No partial tick here, so ages step in whole ticks. Wilt fires on the first tick at age
        // 20 or more, and removal happens at age 45.
        double now = level.m_46467_();
        Iterator<BloomEffect> iterator = ACTIVE_EFFECTS.iterator();
        while (iterator.hasNext()) {
            BloomEffect effect = iterator.next();
            double age = effect.age(now);
            if (!effect.wiltParticlesSpawned && age >= 20.0) {
                spawnWiltParticles(level, effect);
                // The flag makes the wilt burst fire once per effect.
                effect.wiltParticlesSpawned = true;
            }

            if (effect.isFinished(now)) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE_EFFECTS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }

        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Adding the partial tick gives fractional ages, so the plants rise and sink smoothly
        // between ticks.
        double now = level.m_46467_() + event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // All vein quads share one consumer of this render type across effects.
        VertexConsumer veins = buffers.m_6299_(RenderType.m_110502_());
        for (BloomEffect effect : ACTIVE_EFFECTS) {
            if (effect.center.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            renderVeins(poseStack, veins, camera, effect, now);
        }
        // Ends the vein batch before the plant pass. The final m_109911_ then ends what the plant
        // pass buffered.
        buffers.m_109912_(RenderType.m_110502_());

        BlockRenderDispatcher blockRenderer = minecraft.m_91289_();
        for (BloomEffect effect : ACTIVE_EFFECTS) {
            if (effect.center.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            renderBloom(poseStack, buffers, blockRenderer, level, camera, effect, now);
        }
        buffers.m_109911_();
    }

    /**
     * Each stem waits its delay, then shows its FLOWERS state from stem age 0 to 24 and the
     * Blocks.f_50070_ state from 22 to 44. During the 22 to 24 overlap one sinks while the other
     * rises. Example: delay 1.5 at age 30 gives stem age 28.5, so only the second plant shows,
     * fully raised and not leaning.
     */
    private static void renderBloom(PoseStack poseStack, MultiBufferSource.BufferSource buffers,
            BlockRenderDispatcher blockRenderer, ClientLevel level, Vec3 camera, BloomEffect effect, double now) {
        double age = effect.age(now);
        for (Stem stem : effect.stems) {
            double stemAge = age - stem.delay;
            if (stemAge < 0.0) {
                continue;
            }

            if (stemAge < 24.0) {
                renderPlant(poseStack, buffers, blockRenderer, level, camera, effect.center.m_82549_(stem.offset),
                        stem.flower, stem.scale, stem.rotation + sway(stemAge, stem.seed), flowerYOffset(stemAge, stem.scale),
                        flowerLean(stemAge));
            }

            if (stemAge >= 22.0 && stemAge < EFFECT_LIFETIME_TICKS) {
                // The sway sign is flipped, so the second plant rocks opposite to the first.
                renderPlant(poseStack, buffers, blockRenderer, level, camera, effect.center.m_82549_(stem.offset),
                        Blocks.f_50070_.m_49966_(), stem.scale, stem.rotation - sway(stemAge, stem.seed),
                        witherYOffset(stemAge, stem.scale), witherLean(stemAge));
            }
        }
    }

    /**
     * Angles are in degrees, since stem rotations range from 0 to 360. The push and pop leave the
     * caller's pose stack unchanged.
     */
    private static void renderPlant(PoseStack poseStack, MultiBufferSource.BufferSource buffers,
            BlockRenderDispatcher blockRenderer, ClientLevel level, Vec3 camera, Vec3 worldPos,
            BlockState state, float scale, float rotationY, double yOffset, float leanX) {
        poseStack.m_85836_();
        // Camera-relative translation, with the animation's vertical offset added.
        poseStack.m_85837_(worldPos.f_82479_ - camera.f_82479_,
                worldPos.f_82480_ - camera.f_82480_ + yOffset,
                worldPos.f_82481_ - camera.f_82481_);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(rotationY));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(leanX));
        poseStack.m_85841_(scale, scale, scale);
        // After rotating and scaling, this moves the unit block model so its footprint centre sits
        // on the pivot. The plant therefore turns and grows around its own base.
        poseStack.m_85837_(-0.5, 0.0, -0.5);
        // Light is sampled at the block containing the stem position.
        int light = LevelRenderer.m_109541_(level, BlockPos.m_274446_(worldPos));
        blockRenderer.m_110912_(state, poseStack, buffers, light, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }

    private static void renderVeins(PoseStack poseStack, VertexConsumer consumer, Vec3 camera, BloomEffect effect, double now) {
        double age = effect.age(now);
        // Fades in over 2.5 ticks, holds until age 7, then fades to zero at 14. Example: at age
        // 10.5, (14 - 10.5) / 7 = 0.5, which smooths to 0.5, so a landing draws at alpha 0.29.
        double alphaScale = smooth(age / 2.5) * smooth((14.0 - age) / 7.0);
        if (alphaScale <= 0.005) {
            return;
        }

        poseStack.m_85836_();
        // Lifts the strips 0.004 above the centre, the same lift findGroundOffset adds to stem
        // offsets.
        poseStack.m_85837_(effect.center.f_82479_ - camera.f_82479_,
                effect.center.f_82480_ - camera.f_82480_ + 0.004,
                effect.center.f_82481_ - camera.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Reseeding from the effect seed each frame reproduces the same branches. The XOR gives a
        // sequence apart from the bare-seed one used by the stems and birth particles.
        RandomSource random = RandomSource.m_216335_(effect.seed ^ 0x4d4f544845524cL);
        int branches = effect.landing ? 10 : 6;
        double baseLength = effect.landing ? 0.92 : 0.48;
        float alpha = (float) (alphaScale * (effect.landing ? 0.58 : 0.42));
        for (int i = 0; i < branches; i++) {
            // Branches are spaced evenly, 36 degrees apart for 10, and each is jittered by up to
            // 0.24 radians either way.
            double angle = Math.PI * 2.0 * i / branches + (random.m_188500_() - 0.5) * 0.48;
            double length = baseLength * (0.62 + random.m_188500_() * 0.38);
            // Strips start 0.035 to 0.075 from the centre, leaving a small gap in the middle.
            double start = 0.035 + random.m_188500_() * 0.04;
            drawGroundStrip(consumer, matrix, angle, start, length, effect.landing ? 0.018 : 0.012,
                    0.46F, 0.82F, 0.34F, alpha);
        }
        poseStack.m_85849_();
    }

    /**
     * Builds a flat quad in the matrix's y = 0 plane along the direction angle, from start to end.
     * It is offset sideways by plus and minus width along the perpendicular (-dz, dx), so it is 2
     * × width wide. Example: angle 0 gives a = (start, 0, w), b = (end, 0, w), c = (end, 0, -w), d
     * = (start, 0, -w), going round the rectangle.
     */
    private static void drawGroundStrip(VertexConsumer consumer, Matrix4f matrix, double angle,
            double start, double end, double width, float red, float green, float blue, float alpha) {
        double dx = Math.cos(angle);
        double dz = Math.sin(angle);
        double px = -dz * width;
        double pz = dx * width;
        Vec3 a = new Vec3(dx * start + px, 0.0, dz * start + pz);
        Vec3 b = new Vec3(dx * end + px, 0.0, dz * end + pz);
        Vec3 c = new Vec3(dx * end - px, 0.0, dz * end - pz);
        Vec3 d = new Vec3(dx * start - px, 0.0, dz * start - pz);
        colorVertex(consumer, matrix, a, red, green, blue, alpha);
        colorVertex(consumer, matrix, b, red, green, blue, alpha);
        colorVertex(consumer, matrix, c, red, green, blue, alpha);
        colorVertex(consumer, matrix, d, red, green, blue, alpha);
    }

    private static void colorVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 pos,
            float red, float green, float blue, float alpha) {
        // Each vertex gets only a transformed position and a colour before m_5752_.
        consumer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }

    /**
     * The plant starts 1.2 × scale below its base, rises over ticks 0 to 5, holds until 19 and
     * sinks back by 24. Example: scale 1.18 gives depth 1.416, and at age 2.5 smooth(0.5) = 0.5
     * gives -0.708.
     */
    private static double flowerYOffset(double age, float scale) {
        double hiddenDepth = 1.2 * scale;
        if (age < 5.0) {
            return -hiddenDepth * (1.0 - smooth(age / 5.0));
        }

        if (age < 19.0) {
            return 0.0;
        }

        return -hiddenDepth * smooth((age - 19.0) / 5.0);
    }

    private static float flowerLean(double age) {
        if (age < 19.0) {
            return 0.0F;
        }

        // The lean grows to 14 degrees at age 24 while the plant sinks.
        return (float) (14.0 * smooth((age - 19.0) / 5.0));
    }

    /**
     * Called only from stem age 22. The plant rises over 22 to 28, holds until 35 and sinks by 44.
     * Example: at age 25, smooth(0.5) leaves it half the hidden depth down.
     */
    private static double witherYOffset(double age, float scale) {
        double hiddenDepth = 1.2 * scale;
        if (age < 28.0) {
            return -hiddenDepth * (1.0 - smooth((age - 22.0) / 6.0));
        }

        if (age < 35.0) {
            return 0.0;
        }

        return -hiddenDepth * smooth((age - 35.0) / 9.0);
    }

    private static float witherLean(double age) {
        if (age < 35.0) {
            return 0.0F;
        }

        return (float) (20.0 * smooth((age - 35.0) / 9.0));
    }

    private static float sway(double age, long seed) {
        // The period is about 18.5 ticks (2π / 0.34) and the amplitude 2.2 degrees. The phase
        // comes from the low five bits of the stem seed, so stems do not rock in step.
        return (float) (Math.sin(age * 0.34 + (seed & 31L)) * 2.2);
    }

    /**
     * Clamped smoothstep 3t² − 2t³: 0 maps to 0, 0.5 to 0.5 and 1 to 1. Example: 0.25 gives 0.0625
     * × 2.5 = 0.15625.
     */
    private static double smooth(double value) {
        double clamped = Mth.m_14008_(value, 0.0, 1.0);
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    private static void spawnBirthParticles(ClientLevel level, BloomEffect effect) {
        // Same seed as createStems, so the same random sequence.
        RandomSource random = RandomSource.m_216335_(effect.seed);
        int count = effect.landing ? 18 : 7;
        double radius = effect.landing ? 0.75 : 0.28;
        for (int i = 0; i < count; i++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            // The square root spreads particles evenly over the disc's area rather than bunching
            // them at the centre.
            double distance = radius * Math.sqrt(random.m_188500_());
            double x = effect.center.f_82479_ + Math.cos(angle) * distance;
            double z = effect.center.f_82481_ + Math.sin(angle) * distance;
            // Indices 0, 3, 6 and so on use the first type. Horizontal velocity points back toward
            // the centre, with a small upward push.
            level.m_7106_(i % 3 == 0 ? ParticleTypes.f_123748_ : ParticleTypes.f_123749_,
                    x, effect.center.f_82480_ + 0.035, z,
                    -Math.cos(angle) * 0.012, 0.025 + random.m_188500_() * 0.035, -Math.sin(angle) * 0.012);
        }

        if (effect.landing) {
            // Landings add four more particles within 0.225 of the centre on each axis.
            for (int i = 0; i < 4; i++) {
                level.m_7106_(ParticleTypes.f_175827_,
                        effect.center.f_82479_ + (random.m_188500_() - 0.5) * 0.45,
                        effect.center.f_82480_ + 0.08,
                        effect.center.f_82481_ + (random.m_188500_() - 0.5) * 0.45,
                        0.0, 0.035, 0.0);
            }
        }
    }

    private static void spawnWiltParticles(ClientLevel level, BloomEffect effect) {
        // The XOR separates this sequence from the birth and vein sequences. The particles spread
        // up to 0.18 sideways and 0.10 to 0.55 above the centre, drifting down.
        RandomSource random = RandomSource.m_216335_(effect.seed ^ 0x57494c544544L);
        int count = effect.landing ? 13 : 5;
        for (int i = 0; i < count; i++) {
            level.m_7106_(i % 3 == 0 ? ParticleTypes.f_123762_ : ParticleTypes.f_123783_,
                    effect.center.f_82479_ + (random.m_188500_() - 0.5) * 0.36,
                    effect.center.f_82480_ + 0.10 + random.m_188500_() * 0.45,
                    effect.center.f_82481_ + (random.m_188500_() - 0.5) * 0.36,
                    (random.m_188500_() - 0.5) * 0.012, -0.008, (random.m_188500_() - 0.5) * 0.012);
        }
    }

    private static void ensureLevel(ClientLevel level) {
        if (level == lastLevel) {
            return;
        }

        ACTIVE_EFFECTS.clear();
        lastLevel = level;
    }

    private static void clearAll() {
        ACTIVE_EFFECTS.clear();
        lastLevel = null;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
    }

    private static List<Stem> createStems(ClientLevel level, Vec3 center, long seed, boolean landing) {
        RandomSource random = RandomSource.m_216335_(seed);
        // Up to 6 stems for a landing and 2 otherwise. Stems skipped by the ground probe lower the
        // count.
        int count = landing ? 6 : 2;
        List<Stem> stems = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Stem 0 sits at the centre. The others lie on a ring: 0.20 to 0.68 out for a landing,
            // 0.11 to 0.21 otherwise.
            double radius = i == 0 ? 0.0 : (landing ? 0.20 + random.m_188500_() * 0.48 : 0.11 + random.m_188500_() * 0.10);
            double angle = random.m_188500_() * Math.PI * 2.0;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            double groundY = findGroundOffset(level, center, offsetX, offsetZ);
            if (Double.isNaN(groundY)) {
                // Stem 0 is never skipped and falls back to the centre height, so each effect has
                // at least one stem. Outer stems without ground are dropped. Their earlier random
                // draws still happen, so the later stems stay the same for the same seed and
                // blocks.
                if (i == 0) {
                    groundY = 0.0;
                } else {
                    continue;
                }
            }

            Vec3 offset = new Vec3(offsetX, groundY, offsetZ);
            float scale = i == 0 ? (landing ? 1.18F : 0.88F) : (landing ? 0.58F + random.m_188501_() * 0.20F : 0.48F + random.m_188501_() * 0.12F);
            // Outer stems get a delay of 0 to 2.5 ticks, so they appear after the centre stem.
            stems.add(new Stem(offset, FLOWERS[random.m_188503_(FLOWERS.length)],
                    random.m_188501_() * 360.0F, i == 0 ? 0.0 : random.m_188500_() * 2.5, scale, random.m_188505_()));
        }
        return stems;
    }

    /**
     * Scans block rows from floor(y + 0.5) down to floor(y − 0.65), skipping blocks whose m_60812_
     * shape reports empty. It takes the first top within −0.58 to 0.5 of the centre and returns
     * NaN if none qualifies. Example: at y = 64.0 it scans rows 64 and 63. A full block at 64
     * gives offset 1.0 and is rejected, and a full block at 63 gives 0.0, returned as 0.004.
     */
    private static double findGroundOffset(ClientLevel level, Vec3 center, double offsetX, double offsetZ) {
        double x = center.f_82479_ + offsetX;
        double z = center.f_82481_ + offsetZ;
        int startY = Mth.m_14107_(center.f_82480_ + 0.5);
        int endY = Mth.m_14107_(center.f_82480_ - 0.65);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = startY; y >= endY; y--) {
            pos.m_122169_(x, y, z);
            VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
            if (shape.m_83281_()) {
                continue;
            }

            double groundY = y + shape.m_83297_(Direction.Axis.Y);
            double groundOffset = groundY - center.f_82480_;
            if (groundOffset >= -0.58 && groundOffset <= 0.5) {
                return groundOffset + 0.004;
            }
        }
        return Double.NaN;
    }

    /**
     * Only the wilt flag changes after construction. Stems are computed once, so later block
     * changes do not move them.
     */
    private static final class BloomEffect {
        private final UUID ownerId;
        private final Vec3 center;
        private final long seed;
        private final double startTick;
        private final boolean landing;
        private final List<Stem> stems;
        private boolean wiltParticlesSpawned;

        private BloomEffect(ClientLevel level, UUID ownerId, Vec3 center, long seed, double startTick, boolean landing) {
            this.ownerId = ownerId;
            this.center = center;
            this.seed = seed;
            this.startTick = startTick;
            this.landing = landing;
            this.stems = createStems(level, center, seed, landing);
        }

        private double age(double now) {
            return now - startTick;
        }

        private boolean isFinished(double now) {
            return age(now) > EFFECT_LIFETIME_TICKS;
        }
    }

    /**
     * The offset is relative to the effect centre and already includes the ground height. Rotation
     * is in degrees and delay in ticks, and the seed sets the sway phase.
     */
    private record Stem(Vec3 offset, BlockState flower, float rotation, double delay, float scale, long seed) {
    }
}
