/*
 * Draws and animates a client-side ice field around a center point: a layered ground halo with a
 * ring of glyphs revealed over time, a translucent sphere, cloud and word billboards, vanilla
 * particle bursts and rays, and fog that darkens and thickens near the field. startEffect stores
 * one state per caster and seeds cloud particles. The client tick expires states, ages the word
 * and cloud lists and spawns particles. The render-stage handler draws each state after vanilla
 * particles. The drawing and spawning helpers read shared static fields rather than parameters, so
 * every caller first copies a state into them through useEffectState, or through useNearestEffect
 * for fog.
 */
package com.example.mymod.YingJie;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BingJieEffectRenderer {

    /**
     * Keyed by caster, so a second startEffect from the same caster replaces that caster's earlier
     * state instead of adding a second one.
     */
    private static final Map<UUID, BingJieEffectState> ACTIVE_EFFECTS = new HashMap<>();
    /**
     * Scratch copy of the state being processed; useEffectState overwrites it before each render
     * or spawn pass, and null makes spawnBaseParticles return early.
     */
    private static Vec3 effectCenter = null;
    /**
     * Scales the cloud count, the edge particle count, both halo spin speeds and the dome opacity.
     */
    private static int consumedLayers = 0;
    /**
     * Words and clouds are not tied to any state: they keep ticking and rendering after their
     * state expires, until each reports isDead.
     */
    private static final List<BingJieWordParticle> wordParticles = new ArrayList<>();
    private static final List<BingJieCloudParticle> cloudParticles = new ArrayList<>();

    /**
     * One shared generator for the word spawn delay, the burst particle choice and all position
     * jitter.
     */
    public static final Random random = new Random();

    private static final ResourceLocation HALO_LAYER_1 = new ResourceLocation("fantasyweapons", "textures/particle/1.png");
    private static final ResourceLocation HALO_LAYER_2 = new ResourceLocation("fantasyweapons", "textures/particle/2.png");
    private static final ResourceLocation HALO_LAYER_4_CENTER = new ResourceLocation("fantasyweapons", "textures/particle/4.png");
    /**
     * Used for the entity search box, the edge particle rings, fog distances and dome height
     * normalization; the dome's own radius is a separate literal of the same value.
     */
    private static final float HALO_RADIUS = 10.0f;

    // Textura para la cúpula de escudo
    private static final ResourceLocation SHIELD_DOME_TEXTURE = new ResourceLocation("fantasyweapons", "textures/particle/shield_dome.png");

    // Variables para controlar la duración del efecto
    private static long effectStartTime = -1;
    /**
     * Divisor in the life-ratio math; values copied from a state are at least 1 because the state
     * constructor clamps them.
     */
    private static long effectDurationTicks = 0;

    /**
     * Does nothing when no level is loaded. Otherwise it records the state under the caster,
     * mirrors it into the shared fields and adds clouds, passing each cloud's constructor 7.0,
     * 10.0 and the duration.
     */
    public static void startEffect(UUID casterId, Vec3 center, int layers, long durationTicks) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        // The start time is the level's current time, so expiry and progress are measured in the
        // same units as durationTicks.
        ACTIVE_EFFECTS.put(casterId, new BingJieEffectState(center, layers, Minecraft.m_91087_().f_91073_.m_46467_(), durationTicks));
        effectCenter = center;
        consumedLayers = layers;
        effectStartTime = Minecraft.m_91087_().f_91073_.m_46467_();
        effectDurationTicks = durationTicks;
        // Example: with 3 layers this adds 11 clouds. Repeated calls keep adding clouds, because
        // the list is never cleared here.
        int cloudCount = 8 + consumedLayers;
        for (int i = 0; i < cloudCount; i++) {
            // Las nubes reciben la duración del efecto
            cloudParticles.add(new BingJieCloudParticle(center, 7.0, 10.0, durationTicks));
        }
    }

    /**
     * The shared fields are reset only when no other caster's effect remains. Clouds and words
     * already spawned stay and run out on their own.
     */
    public static void stopEffect(UUID casterId) {
        ACTIVE_EFFECTS.remove(casterId);
        if (!ACTIVE_EFFECTS.isEmpty()) return;
        effectCenter = null;
        effectStartTime = -1;
    }

    /**
     * Draws only at the after-particles stage, and returns at once when no state, word or cloud is
     * alive.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (ACTIVE_EFFECTS.isEmpty() && wordParticles.isEmpty() && cloudParticles.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // Quads from every helper queue into this buffer source, which is submitted once at the
        // end.
        MultiBufferSource.BufferSource bufferSource = Minecraft.m_91087_().m_91269_().m_110104_();
        Vec3 cameraPos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();

        poseStack.m_85836_();
        // Shifting by the negative camera position lets every helper translate by plain world
        // coordinates.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

        // The copy must come first: both draw calls read effectCenter, consumedLayers and the
        // timing fields rather than the state itself.
        for (BingJieEffectState state : ACTIVE_EFFECTS.values()) {
            // Copiar el estado a las variables estáticas que usan los metodos de renderizado
            useEffectState(state);
            renderGroundHalo(poseStack, bufferSource);
            renderShieldDome(poseStack, bufferSource); // Dibujar la cúpula
        }
        // Clouds and words are drawn once per frame, after every state, however many states exist.
        if (!cloudParticles.isEmpty()) {
            renderClouds(poseStack, bufferSource);
        }
        if (!wordParticles.isEmpty()) {
            renderWords(poseStack, bufferSource);
        }

        // The pose is restored before the flush so that the stack stays balanced for the rest of
        // the frame.
        poseStack.m_85849_();
        // Flushing here makes the queued quads draw during this stage instead of waiting for a
        // later batch.
        bufferSource.m_109911_();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so each client tick does this work once.
        if (event.phase == TickEvent.Phase.END) {
            // Dead particles are removed before ticking, so one that dies during this tick is
            // still drawn until the next tick removes it.
            wordParticles.removeIf(BingJieWordParticle::isDead);
            cloudParticles.removeIf(BingJieCloudParticle::isDead);
            wordParticles.forEach(BingJieWordParticle::tick);
            cloudParticles.forEach(BingJieCloudParticle::tick);
            // Without a level every state is dropped, but the word and cloud lists have already
            // been ticked above.
            if (Minecraft.m_91087_().f_91073_ == null) {
                ACTIVE_EFFECTS.clear();
                return;
            }
            long now = Minecraft.m_91087_().f_91073_.m_46467_();
            // States live 20 ticks past their duration. Example: start 1000 and duration 200 give
            // removal at time 1221, since 221 > 220.
            ACTIVE_EFFECTS.values().removeIf(state -> now - state.startTime > state.durationTicks + 20L);
            for (BingJieEffectState state : ACTIVE_EFFECTS.values()) {
                // Usar las variables estáticas para poder hacer spawn de partículas
                useEffectState(state);
                // A new state starts this countdown at 0, so its first tick drops it to -1 and
                // spawns a word at once. Later words come every 1 to 3 ticks.
                state.ticksUntilNextWord--;
                if (state.ticksUntilNextWord <= 0) {
                    wordParticles.add(new BingJieWordParticle(effectCenter, 10.0));
                    state.ticksUntilNextWord = 1 + random.nextInt(3);
                }
                // Reads the shared fields that useEffectState has just set for this state.
                spawnBaseParticles();
            }
        }
    }

    // Metodo para centralizar la copia de datos del estado a las variables estáticas
    private static void useEffectState(BingJieEffectState state) {
        // Every draw and spawn helper depends on these four fields, so they must be set together
        // for one state.
        effectCenter = state.center;
        consumedLayers = state.layers;
        effectStartTime = state.startTime;
        effectDurationTicks = state.durationTicks;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops every state and particle so that nothing carries over into the next world.
        // effectStartTime is left as it is, but the next copy from a state overwrites it.
        ACTIVE_EFFECTS.clear();
        wordParticles.clear();
        cloudParticles.clear();
        effectCenter = null;
    }

    /**
     * One active field per caster. Everything except the word countdown is fixed at construction.
     */
    private static final class BingJieEffectState {
        private final Vec3 center;
        private final int layers;
        private final long startTime;
        private final long durationTicks;
        private int ticksUntilNextWord;

        private BingJieEffectState(Vec3 center, int layers, long startTime, long durationTicks) {
            this.center = center;
            this.layers = layers;
            this.startTime = startTime;
            // The clamp keeps the life-ratio divisions from dividing by zero or by a negative
            // duration.
            this.durationTicks = Math.max(1L, durationTicks);
        }
    }

    /**
     * Copies into the shared fields the state whose center is closest to the local player. It
     * returns false when there is no player or no state, and the fog handlers then leave the fog
     * unchanged.
     */
    private static boolean useNearestEffect() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || ACTIVE_EFFECTS.isEmpty()) {
            return false;
        }

        BingJieEffectState nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (BingJieEffectState state : ACTIVE_EFFECTS.values()) {
            // Only the ordering of these distances matters here, because they are compared with
            // one another and never with a fixed radius.
            double distance = minecraft.f_91074_.m_146892_().m_82557_(state.center);
            if (distance < nearestDistance) {
                nearest = state;
                nearestDistance = distance;
            }
        }

        if (nearest == null) {
            return false;
        }

        useEffectState(nearest);
        return true;
    }

    private static void spawnBaseParticles() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || effectCenter == null) return;

        // lifeRatio is the clamped fraction of the duration elapsed. Example: 50 ticks into a
        // 200-tick effect gives 0.25.
        long currentTime = mc.f_91073_.m_46467_();
        long timeSinceStart = currentTime - effectStartTime;
        float lifeRatio = (float) timeSinceStart / (float) effectDurationTicks;
        lifeRatio = Mth.m_14036_(lifeRatio, 0.0f, 1.0f);

        // Ráfaga circular de partículas cada 30 ticks
        if (timeSinceStart > 0 && timeSinceStart % 30 == 0) {
            int particleCount = 62;
            for (int i = 0; i < particleCount; i++) {
                double angle = 2 * Math.PI * i / particleCount;
                double motionX = Math.cos(angle) * 0.5;
                double motionY = 0.1;
                double motionZ = Math.sin(angle) * 0.5;
                ParticleOptions particleType = random.nextBoolean() ? ParticleTypes.f_123797_ : ParticleTypes.f_123810_;
                mc.f_91073_.m_7106_(particleType, effectCenter.f_82479_, effectCenter.f_82480_ + 0.1, effectCenter.f_82481_, motionX, motionY, motionZ);
            }
        }

        // Efecto A: Rayos de hielo hacia los enemigos
        if (lifeRatio >= 0.1f && lifeRatio <= 0.9f && mc.f_91073_.m_46467_() % 4L == 0L) {
            // The box reaches HALO_RADIUS in every direction, giving a 20-block cube. The local
            // player, dead entities and one excluded entity type are filtered out.
            AABB area = new AABB(effectCenter, effectCenter).m_82400_(HALO_RADIUS);
            List<LivingEntity> targets = mc.f_91073_.m_6443_(LivingEntity.class, area, entity ->
                    entity != mc.f_91074_ && entity.m_6084_() && entity.m_6095_() != EntityType.f_20529_);

            for (LivingEntity target : targets) {
                Vec3 from = target.m_146892_();
                // Particles head for a point 1.5 blocks above the field center.
                Vec3 to = effectCenter.m_82520_(0.0, 1.5, 0.0);
                Vec3 direction = to.m_82546_(from).m_82541_();
                // This vector is horizontal and perpendicular to the ray, with length 2. It
                // spreads the arrival point by up to ±1 block in x and z.
                Vec3 sideVector = direction.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_().m_82490_(2.0);
                int particleChainLength = 5;
                for (int i = 0; i < particleChainLength; i++) {
                    // Each of the five particles starts at a random point inside the target's
                    // width and height.
                    Vec3 spawnPos = target.m_20182_()
                            .m_82520_((random.nextDouble() - 0.5) * target.m_20205_(), random.nextDouble() * target.m_20206_(), (random.nextDouble() - 0.5) * target.m_20205_());
                    Vec3 finalTarget = to.m_82520_((random.nextDouble() - 0.5) * sideVector.f_82479_, (random.nextDouble() - 0.5) * 1.5, (random.nextDouble() - 0.5) * sideVector.f_82481_);
                    // The velocity is 0.35 per tick toward the jittered arrival point. The
                    // non-dust branch scales its vertical speed by 0.8.
                    Vec3 velocity = finalTarget.m_82546_(spawnPos).m_82541_().m_82490_(0.35);
                    if (random.nextBoolean()) {
                        mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.4f, 0.9f, 1.0f), 1.0f), spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
                    } else {
                        mc.f_91073_.m_7106_(ParticleTypes.f_123746_, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, velocity.f_82479_, velocity.f_82480_ * 0.8, velocity.f_82481_);
                    }
                }
            }
        }

        // Efecto B: Partículas en el borde
        if (lifeRatio >= 0.1f && lifeRatio <= 0.9f) {
            float innerRadius = HALO_RADIUS - 0.5f;
            float outerRadius = HALO_RADIUS + 0.5f;
            int particleCount = 2 + (consumedLayers * 2);
            for (int i = 0; i < particleCount; i++) {
                double angle1 = random.nextDouble() * Math.PI * 2;
                double x1 = effectCenter.f_82479_ + innerRadius * Math.cos(angle1);
                double z1 = effectCenter.f_82481_ + innerRadius * Math.sin(angle1);
                double y1 = effectCenter.f_82480_ + 0.1;
                // The motion is tangent to the ring at 0.2 per tick. The outer ring below uses the
                // negated tangent, so the two rings drift in opposite directions.
                double motionX1 = -Math.sin(angle1) * 0.2;
                double motionZ1 = Math.cos(angle1) * 0.2;
                mc.f_91073_.m_7106_(ParticleTypes.f_123808_, x1, y1, z1, motionX1, 0.05, motionZ1);
                if (random.nextBoolean()) {
                    mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.8f, 1.0f, 1.0f), 0.7f), x1, y1, z1, motionX1 * 0.5, 0.05, motionZ1 * 0.5);
                }
                double angle2 = random.nextDouble() * Math.PI * 2;
                double x2 = effectCenter.f_82479_ + outerRadius * Math.cos(angle2);
                double z2 = effectCenter.f_82481_ + outerRadius * Math.sin(angle2);
                double y2 = effectCenter.f_82480_ + 0.1;
                double motionX2 = Math.sin(angle2) * 0.2;
                double motionZ2 = -Math.cos(angle2) * 0.2;
                mc.f_91073_.m_7106_(ParticleTypes.f_123808_, x2, y2, z2, motionX2, 0.05, motionZ2);
            }
        }
    }

    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (!useNearestEffect()) return;

        double distance = mc.f_91074_.m_146892_().m_82554_(effectCenter);
        if (distance < HALO_RADIUS + 2.0) {
            float intensity = 1.0f - (float) Mth.m_14008_(distance / (HALO_RADIUS + 2.0), 0.0, 1.0);
            intensity = intensity * intensity;
            float targetRed = 0.1f;
            float targetGreen = 0.3f;
            float targetBlue = 0.4f;
            event.setRed(Mth.m_14179_(intensity, event.getRed(), targetRed));
            event.setGreen(Mth.m_14179_(intensity, event.getGreen(), targetGreen));
            event.setBlue(Mth.m_14179_(intensity, event.getBlue(), targetBlue));
        }
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (!useNearestEffect()) return;
        if (event.getCamera().m_167685_() != FogType.NONE) return;

        double distance = mc.f_91074_.m_146892_().m_82554_(effectCenter);
        if (distance < HALO_RADIUS + 4.0) {
            // Example: at 3 blocks the intensity is (1 - 3/12)² = 0.5625, so a far plane of 150
            // becomes 150 + 0.5625 × (15 - 150) ≈ 74.06.
            float intensity = 1.0f - (float) Mth.m_14008_(distance / (HALO_RADIUS + 2.0), 0.0, 1.0);
            intensity = intensity * intensity;
            float originalNear = event.getNearPlaneDistance();
            float originalFar = event.getFarPlaneDistance();
            float targetNear = 0.0f;
            float targetFar = 15.0f;
            float finalNear = Mth.m_14179_(intensity, originalNear, targetNear);
            float finalFar = Mth.m_14179_(intensity, originalFar, targetFar);
            event.setNearPlaneDistance(finalNear);
            event.setFarPlaneDistance(finalFar);
            // Canceling the event makes Forge apply the changed plane distances.
            event.setCanceled(true);
        }
    }

    /**
     * Seven glyph textures; index i loads the file with suffix i + 1.
     */
    private static final ResourceLocation[] ANCIENT_TEXT_TEXTURES = new ResourceLocation[7];
    static {
        for (int i = 0; i < 7; i++) {
            // The reveal loop in renderAncientTexts indexes this array from 0 to 6, so its length
            // must stay 7.
            ANCIENT_TEXT_TEXTURES[i] = new ResourceLocation("fantasyweapons", "textures/particle/ancient_text_" + (i + 1) + ".png");
        }
    }

    private static void renderGroundHalo(PoseStack poseStack, MultiBufferSource bufferSource) {
        poseStack.m_85836_();
        // Raised 0.05 above the center, so every halo quad sits just above center height.
        poseStack.m_85837_(effectCenter.f_82479_, effectCenter.f_82480_ + 0.05, effectCenter.f_82481_);
        // The animation time includes the partial tick so that it moves smoothly between ticks.
        // The progress values use whole ticks only.
        double time = Minecraft.m_91087_().f_91073_.m_46467_() + Minecraft.m_91087_().getPartialTick();
        long timeSinceStart = Minecraft.m_91087_().f_91073_.m_46467_() - effectStartTime;
        float totalProgress = (float) timeSinceStart / effectDurationTicks;
        totalProgress = Mth.m_14036_(totalProgress, 0.0f, 1.0f);
        // Glyph drawing completes at half the duration. Example: a totalProgress of 0.25 gives a
        // drawingProgress of 0.5.
        float drawingProgress = Mth.m_14036_(totalProgress / 0.5f, 0.0f, 1.0f);

        // Multiplicador de opacidad para el último tercio del efecto
        float brightnessMultiplier = 1.0f;
        // Over the final third, the brightness multiplier rises from 1 to 2.5. Example: a
        // totalProgress of 0.8 gives 0.4 of that period, so the multiplier is 1.6. Every alpha is
        // clamped to 1 afterwards.
        if (totalProgress > (2.0f / 3.0f)) {
            // Calcular progreso dentro del periodo final (de 0.0 a 1.0)
            float sustainProgress = (totalProgress - (2.0f / 3.0f)) / (1.0f / 3.0f);
            // Realce progresivo hasta 2.5 veces la opacidad
            brightnessMultiplier = 1.0f + (sustainProgress * 1.5f);
        }

        // alpha1 and alpha2 both swing between 0.4 and 0.6, half a cycle apart, so the two layers
        // pulse in turn.
        float alpha1 = 0.4f + (float)(Math.sin(time * 0.05) + 1) / 2.0f * 0.2f;
        // The layers are queued from largest to smallest: 20, 18, the glyphs, then the spinning
        // 17-block center. All sit at the same height.
        renderHaloLayer(poseStack, bufferSource, HALO_LAYER_1, 20.0f, 0, Mth.m_14036_(alpha1 * brightnessMultiplier, 0, 1));
        float alpha2 = 0.5f + (float)Math.sin(time * 0.05 + Math.PI) / 2.0f * 0.2f;
        renderHaloLayer(poseStack, bufferSource, HALO_LAYER_2, 18.0f, 0, Mth.m_14036_(alpha2 * brightnessMultiplier, 0, 1));
        renderAncientTexts(poseStack, bufferSource, time, drawingProgress, brightnessMultiplier);
        // The spin grows with the layer count. Example: 3 layers turn it at 0.11 degrees per tick,
        // against the direction of the glyph ring.
        double rotation4 = time * -(0.05 + consumedLayers * 0.02);
        renderHaloLayer(poseStack, bufferSource, HALO_LAYER_4_CENTER, 17.0f, rotation4, Mth.m_14036_(1.0f * brightnessMultiplier, 0, 1));
        poseStack.m_85849_();
    }

    private static void renderAncientTexts(PoseStack poseStack, MultiBufferSource bufferSource, double time, float drawingProgress, float brightnessMultiplier) {
        poseStack.m_85836_();
        // The ring spins faster with more layers. Example: 3 layers give 0.38 degrees per tick.
        double textRingRotation = time * (0.08 + consumedLayers * 0.1);
        poseStack.m_252781_(Axis.f_252436_.m_252977_((float) textRingRotation));
        float textRingRadius = 6.5f;
        float textSize = 2.9f;
        // Example: a drawingProgress of 0.5 gives 3.5, so glyphs 0 to 2 are fully visible, glyph 3
        // is drawn at alpha 0.5 and glyphs 4 to 6 are hidden.
        float charsToReveal = drawingProgress * 7.0f;
        for (int i = 0; i < 7; i++) {
            float charAlpha;
            if (drawingProgress >= 1.0f) {
                charAlpha = 1.0f;
            } else {
                if (i < charsToReveal - 1.0f) {
                    charAlpha = 1.0f;
                } else if (i < charsToReveal) {
                    charAlpha = charsToReveal - i;
                } else {
                    charAlpha = 0.0f;
                }
            }
            // Skips glyphs that are nearly invisible, which also avoids emitting quads for
            // unrevealed glyphs.
            if (charAlpha <= 0.01f) continue;
            charAlpha = Mth.m_14036_(charAlpha * brightnessMultiplier, 0, 1);
            poseStack.m_85836_();
            double angle = 2 * Math.PI * i / 7;
            float x = (float)(textRingRadius * Math.cos(angle));
            float z = (float)(textRingRadius * Math.sin(angle));
            poseStack.m_252880_(x, 0, z);
            // Turning each glyph by its ring angle plus 90 degrees gives every glyph the same
            // orientation relative to the center.
            float yawToCenter = (float) Math.toDegrees(angle) + 90.0f;
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yawToCenter));
            renderHaloLayer(poseStack, bufferSource, ANCIENT_TEXT_TEXTURES[i], textSize, 0, charAlpha);
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }

    /**
     * Emits one flat square in the XZ plane, centered on the current origin and turned about Y. It
     * has a fixed light-blue tint, the same maximum light value that addVertex uses, and an upward
     * normal.
     */
    private static void renderHaloLayer(PoseStack poseStack, MultiBufferSource bufferSource, ResourceLocation texture, float size, double rotationDegrees, float alpha) {
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_((float) rotationDegrees));
        float hs = size / 2.0f;
        PoseStack.Pose pose = poseStack.m_85850_();
        VertexConsumer builder = bufferSource.m_6299_(RenderType.m_110473_(texture));
        // The corners run (-,-), (-,+), (+,+), (+,-), each with the matching texture corner, which
        // keeps the image unmirrored.
        builder.m_252986_(pose.m_252922_(), -hs, 0, -hs).m_85950_(0.6f, 0.9f, 1.0f, alpha).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        builder.m_252986_(pose.m_252922_(), -hs, 0, hs).m_85950_(0.6f, 0.9f, 1.0f, alpha).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        builder.m_252986_(pose.m_252922_(), hs, 0, hs).m_85950_(0.6f, 0.9f, 1.0f, alpha).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        builder.m_252986_(pose.m_252922_(), hs, 0, -hs).m_85950_(0.6f, 0.9f, 1.0f, alpha).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        poseStack.m_85849_();
    }

    private static void renderWords(PoseStack poseStack, MultiBufferSource bufferSource) {
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        // Turning only by the camera yaw keeps each word facing the viewer horizontally without
        // tilting toward a camera that looks up or down.
        float cameraYaw = camera.m_90590_();
        float partialTick = Minecraft.m_91087_().getPartialTick();
        for (BingJieWordParticle particle : wordParticles) {
            poseStack.m_85836_();
            // Adds speed times the partial tick upward so that rising words move smoothly between
            // ticks.
            Vec3 particleInterpolatedPos = particle.position.m_82520_(0, particle.speed * partialTick, 0);
            poseStack.m_85837_(particleInterpolatedPos.f_82479_, particleInterpolatedPos.f_82480_, particleInterpolatedPos.f_82481_);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-cameraYaw + 180.0f));
            float size = 3.0f;
            float alpha = particle.alpha;
            float red = 0.4f;
            float green = 0.9f;
            float blue = 1.0f;
            float hs = size / 2.0f;
            PoseStack.Pose pose = poseStack.m_85850_();
            VertexConsumer builder = bufferSource.m_6299_(RenderType.m_110473_(particle.texture));
            // The x extent is halved, so each word is 1.5 blocks wide and 3 tall.
            builder.m_252986_(pose.m_252922_(), -hs / 2.0f, -hs, 0).m_85950_(red, green, blue, alpha).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
            builder.m_252986_(pose.m_252922_(), -hs / 2.0f, hs, 0).m_85950_(red, green, blue, alpha).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
            builder.m_252986_(pose.m_252922_(), hs / 2.0f, hs, 0).m_85950_(red, green, blue, alpha).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
            builder.m_252986_(pose.m_252922_(), hs / 2.0f, -hs, 0).m_85950_(red, green, blue, alpha).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
            poseStack.m_85849_();
        }
    }

    private static void renderClouds(PoseStack poseStack, MultiBufferSource bufferSource) {
        for (BingJieCloudParticle particle : cloudParticles) {
            poseStack.m_85836_();
            Vec3 particlePos = particle.position;
            poseStack.m_85837_(particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_);
            // Each cloud is turned to face relative to the circle center its particle reports,
            // rather than the camera.
            Vec3 center = particle.getCircleCenter();
            double dx = particlePos.f_82479_ - center.f_82479_;
            double dz = particlePos.f_82481_ - center.f_82481_;
            // The atan2 result is in radians; multiplying by 180/π gives the degrees that the
            // rotation call expects.
            float yawToCenter = (float) (Mth.m_14136_(dx, dz) * 57.29577951308232);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yawToCenter));
            float size = particle.size;
            float alpha = particle.alpha;
            float hs = size / 2.0f;
            PoseStack.Pose pose = poseStack.m_85850_();
            VertexConsumer builder = bufferSource.m_6299_(RenderType.m_110473_(particle.texture));
            // Clouds are untinted white. Their alpha and size come from the particle, and their
            // normal points along local +Z.
            builder.m_252986_(pose.m_252922_(), -hs, -hs, 0).m_85950_(1.0f, 1.0f, 1.0f, alpha).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
            builder.m_252986_(pose.m_252922_(), -hs, hs, 0).m_85950_(1.0f, 1.0f, 1.0f, alpha).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
            builder.m_252986_(pose.m_252922_(), hs, hs, 0).m_85950_(1.0f, 1.0f, 1.0f, alpha).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
            builder.m_252986_(pose.m_252922_(), hs, -hs, 0).m_85950_(1.0f, 1.0f, 1.0f, alpha).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
            poseStack.m_85849_();
        }
    }

    /**
     * Tipo de render translúcido para la cúpula de escudo.
     */
    private static class CustomRenderTypes extends RenderType {
        /**
         * RenderType has no no-argument constructor, so the subclass passes everything through.
         * The subclass also gives shieldDome access to RenderType's protected state constants and
         * factory.
         */
        public CustomRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        /**
         * Builds a new composite state from the given texture on every call; the shard constants
         * come from RenderType.
         */
        public static RenderType shieldDome(ResourceLocation texture) {
            RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173066_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(f_110139_)
                    .m_110663_(f_110113_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110687_(f_110115_) // Solo escribir color
                    .m_110691_(true);
            // Quad mode matches the four addVertex calls per grid cell in renderShieldDome.
            // Sort-on-upload is enabled.
            return m_173215_("shield_dome", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, true, state);
        }
    }

    /**
     * Renderiza una esfera sobre el área del efecto usando la textura proporcionada.
     */
    private static void renderShieldDome(PoseStack poseStack, MultiBufferSource bufferSource) {
        poseStack.m_85836_();
        // The sphere is built around the local origin, so the normals in addVertex can come
        // straight from the vertex positions.
        poseStack.m_85837_(effectCenter.f_82479_, effectCenter.f_82480_, effectCenter.f_82481_);

        // Configurar parámetros de la esfera y la animación
        double time = Minecraft.m_91087_().f_91073_.m_46467_() + Minecraft.m_91087_().getPartialTick();

        // Offsets para la animación de la textura. Se mueve verticalmente y horizontalmente muy lento.
        float vOffset = (float) (time * 0.01 % 1.0);
        // The texture scrolls by fractional offsets that wrap every 100 ticks in v and every 200
        // ticks in u.
        float uOffset = (float) (time * 0.005 % 1.0);

        // Obtener nuestro RenderType personalizado con la textura específica
        RenderType renderType = CustomRenderTypes.shieldDome(SHIELD_DOME_TEXTURE);
        VertexConsumer builder = bufferSource.m_6299_(renderType);
        PoseStack.Pose lastPose = poseStack.m_85850_();
        Matrix4f poseMatrix = lastPose.m_252922_();
        Matrix3f normalMatrix = lastPose.m_252943_();

        float radius = 10.0f; // El mismo radio que el halo del suelo
        int parallels = 32;   // Paralelos de la esfera
        int meridians = 32;   // Meridianos de la esfera
        // Example: 3 layers give a base alpha of 0.25 before the polar falloff in addVertex.
        float alpha = 0.1f + (consumedLayers * 0.05f); // La opacidad crece con las capas

        for (int i = 0; i < parallels; i++) {
            for (int j = 0; j < meridians; j++) {
                // Generar los 4 vértices que forman un cuadrilátero en la superficie de la esfera
                float lat1 = (float) (Math.PI * ((float) i / parallels) - (Math.PI / 2));
                float lat2 = (float) (Math.PI * ((float) (i + 1) / parallels) - (Math.PI / 2));
                float lon1 = (float) (2 * Math.PI * ((float) j / meridians));
                float lon2 = (float) (2 * Math.PI * ((float) (j + 1) / meridians));

                Vector3f v1 = getSphereVertex(radius, lat1, lon1);
                Vector3f v2 = getSphereVertex(radius, lat1, lon2);
                Vector3f v3 = getSphereVertex(radius, lat2, lon2);
                Vector3f v4 = getSphereVertex(radius, lat2, lon1);

                // Aplicar las coordenadas UV animadas.
                float u1 = (float) j / meridians + uOffset;
                float u2 = (float) (j + 1) / meridians + uOffset;
                float vStart = (float) i / parallels + vOffset;
                float vEnd = (float) (i + 1) / parallels + vOffset;

                // Añadir los vértices al buffer para formar el quad
                addVertex(builder, poseMatrix, normalMatrix, v1, u1, vStart, alpha);
                addVertex(builder, poseMatrix, normalMatrix, v2, u2, vStart, alpha);
                addVertex(builder, poseMatrix, normalMatrix, v3, u2, vEnd, alpha);
                addVertex(builder, poseMatrix, normalMatrix, v4, u1, vEnd, alpha);
            }
        }
        poseStack.m_85849_();
    }

    /**
     * Calcula la posición de un vértice en la superficie de una esfera.
     */
    private static Vector3f getSphereVertex(float radius, float lat, float lon) {
        // Y is the up axis. Latitude -π/2 gives (0, -radius, 0), and latitude 0 with longitude 0
        // gives (radius, 0, 0).
        float x = radius * Mth.m_14089_(lat) * Mth.m_14089_(lon);
        float y = radius * Mth.m_14031_(lat);
        float z = radius * Mth.m_14089_(lat) * Mth.m_14031_(lon);
        return new Vector3f(x, y, z);
    }

    /**
     * Añade un vértice al constructor con la opacidad atenuada hacia los polos.
     */
    private static void addVertex(VertexConsumer builder, Matrix4f poseMatrix, Matrix3f normalMatrix, Vector3f pos, float u, float v, float alpha) {
        // Lógica de opacidad: alta en el centro y baja en los extremos (polos).
        // Se basa en una función cuadrática que es 1 en el ecuador (pos.y = 0) y 0 en los polos (pos.y = radio).
        float radius = HALO_RADIUS;
        // HALO_RADIUS equals the dome radius of 10, which keeps this value between -1 and 1.
        // Example: y = 5 gives 0.5.
        float normalizedHeight = pos.y() / radius; // va de -1 a 1
        // Continuing the example: 0.5 gives a falloff of 0.75, so a base alpha of 0.25 becomes
        // 0.1875.
        float polarFalloff = 1.0f - (normalizedHeight * normalizedHeight); // va de 0 en los polos a 1 en el ecuador
        // The clamp keeps the factor from going negative if rounding pushes |y| slightly past the
        // radius.
        polarFalloff = Mth.m_14036_(polarFalloff, 0.0f, 1.0f);
        final float finalAlpha = alpha * polarFalloff;

        // Because the sphere is centered on the local origin, the normalized position is the
        // outward surface normal.
        Vector3f normal = new Vector3f(pos).normalize();
        builder.m_252986_(poseMatrix, pos.x(), pos.y(), pos.z())
                .m_85950_(0.6f, 0.9f, 1.0f, finalAlpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880) // Brillo máximo
                .m_252939_(normalMatrix, normal.x(), normal.y(), normal.z())
                .m_5752_();
    }
}
