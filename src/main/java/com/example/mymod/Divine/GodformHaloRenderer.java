/*
 * Draws client-side godform effects for each living player that GodformHandler.isGodified accepts:
 * a halo in world space every frame, and word sprites drawn with each player model. onClientTick
 * runs once per tick and ages and spawns word particles into per-UUID lists; onRenderPlayer draws
 * those lists, so both share wordParticlesByPlayer and wordSpawnTimers. onRenderLevelStage decides
 * for each player between three stacked ground rings and a path-specific halo behind the body.
 * isFlyingForRender makes that choice, and for non-local players it reads flags stored through
 * updateFlightState. All three static maps are emptied whenever the client has no level.
 */
package com.example.mymod.Divine;

import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class GodformHaloRenderer {

    /**
     * Live word particles per player UUID. updateAndSpawnWords fills and ages them, renderWords
     * reads them, and each tick prunes them to godified players.
     */
    private static final Map<UUID, List<GodformWordParticle>> wordParticlesByPlayer = new HashMap<>();
    /**
     * Ticks left before the next word spawns, per player. A missing entry counts as 0, so a
     * player's first godified tick spawns a word at once.
     */
    private static final Map<UUID, Integer> wordSpawnTimers = new HashMap<>();
    /**
     * Flight flags received through updateFlightState for other players. Unlike the two word maps,
     * retainAll does not prune this map; only onClientTick's no-level branch empties it.
     */
    private static final Map<UUID, Boolean> syncedFlightStates = new HashMap<>();
    /**
     * Shared source for the jitter in the word spawn interval.
     */
    private static final Random random = new Random();
    
    /**
     * Ground textures, drawn as same-sized quads that differ only in spin and opacity.
     */
    private static final ResourceLocation HALO_GROUND_INNER = new ResourceLocation("fantasyweapons", "textures/particle/halo01.png");
    private static final ResourceLocation HALO_GROUND_MIDDLE = new ResourceLocation("fantasyweapons", "textures/particle/halo02.png");
    private static final ResourceLocation HALO_GROUND_OUTER = new ResourceLocation("fantasyweapons", "textures/particle/halo03.png");

    /**
     * Textures for the path-specific halos chosen in renderBehindHalo_Router. The mother set is
     * layered by depth in renderHalo_Mother.
     */
    private static final ResourceLocation HALO_AZURE_CENTER = new ResourceLocation("fantasyweapons", "textures/particle/azure_center.png");
    private static final ResourceLocation HALO_AZURE_RING = new ResourceLocation("fantasyweapons", "textures/particle/azure_ring.png");
    private static final ResourceLocation HALO_WATCHER_RING1 = new ResourceLocation("fantasyweapons", "textures/particle/watcher_ring1.png");
    private static final ResourceLocation HALO_WATCHER_RING2 = new ResourceLocation("fantasyweapons", "textures/particle/watcher_ring2.png");
    private static final ResourceLocation HALO_WATCHER_RING3 = new ResourceLocation("fantasyweapons", "textures/particle/watcher_ring3.png");
    private static final ResourceLocation HALO_WATCHER_STREAM = new ResourceLocation("fantasyweapons", "textures/particle/watcher_stream.png");
    private static final ResourceLocation HALO_MOTHER_CORE = new ResourceLocation("fantasyweapons", "textures/particle/mother_core.png");
    private static final ResourceLocation HALO_MOTHER_ORBITS = new ResourceLocation("fantasyweapons", "textures/particle/mother_orbits.png");
    private static final ResourceLocation HALO_MOTHER_LEAVES = new ResourceLocation("fantasyweapons", "textures/particle/mother_leaves.png");
    private static final ResourceLocation HALO_MOTHER_ECHO = new ResourceLocation("fantasyweapons", "textures/particle/mother_echo.png");
    private static final ResourceLocation HALO_MOTHER_MOTE = new ResourceLocation("fantasyweapons", "textures/particle/mother_mote.png");
    private static final ResourceLocation HALO_PLACEHOLDER_INNER = new ResourceLocation("fantasyweapons", "textures/particle/behind_halo01.png");
    private static final ResourceLocation HALO_PLACEHOLDER_OUTER = new ResourceLocation("fantasyweapons", "textures/particle/behind_halo02.png");

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so particles advance once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level, all per-player state is dropped so nothing carries into the next world,
        // and the method returns before the null level is touched.
        if (minecraft.f_91073_ == null) {
            wordParticlesByPlayer.clear();
            wordSpawnTimers.clear();
            syncedFlightStates.clear();
            return;
        }
        
        // Collects the UUIDs of players that pass m_6084_ and isGodified this tick. Only those
        // players get their particles updated.
        Set<UUID> activePlayers = new HashSet<>();
        for (Player player : minecraft.f_91073_.m_6907_()) {
            if (player.m_6084_() && GodformHandler.isGodified(player)) {
                activePlayers.add(player.m_20148_());
                updateAndSpawnWords(player);
            }
        }
        
        // Drops lists and timers for players who left or lost godform, so both maps hold only the
        // set collected above.
        wordParticlesByPlayer.keySet().retainAll(activePlayers);
        wordSpawnTimers.keySet().retainAll(activePlayers);
    }
    
    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Post evt) {
        // Failing either check removes the player's particles and timer immediately, instead of
        // waiting for the next tick's pruning.
        Player player = evt.getEntity();
        if (!player.m_6084_()) {
            clearWordParticles(player.m_20148_());
            return;
        }
        if (!GodformHandler.isGodified(player)) {
            clearWordParticles(player.m_20148_());
            return;
        }
        // Words are drawn in the pose stack and buffers that the event supplies, not the
        // level-stage ones.
        renderWords(evt.getPoseStack(), evt.getMultiBufferSource(), player);
    }
    
    /**
     * Draws three flat quads 2 units across, centered on the origin in the local x-z plane with
     * normal (0,1,0), each raised 0.01 on y. Each quad has its own m_85836_/m_85849_ pair, so its
     * spin does not compound into the next one. The rotation argument is time times -1, 1 and
     * -1.5: at time 90 the rings sit at -90, 90 and -135, so neighbours counter-rotate. Alpha
     * falls from 0.5 to 0.3 outward in drawing order.
     */
    private static void renderGroundHalo(PoseStack poseStack, MultiBufferSource bufferSource, double time) {
        float alpha_inner = 0.5f;
        float alpha_middle = 0.4f;
        float alpha_outer = 0.3f;
        float size = 2.0f;
        float hs = size / 2f;
        PoseStack.Pose pose = poseStack.m_85850_();

        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.01, 0.0);
        poseStack.m_252781_(Axis.f_252436_.m_252977_((float)(time * -1.0)));
        pose = poseStack.m_85850_(); 
        
        VertexConsumer builder = bufferSource.m_6299_(RenderType.m_110458_(HALO_GROUND_INNER));
        builder.m_252986_(pose.m_252922_(), -hs, 0, -hs).m_85950_(1f, 1f, 1f, alpha_inner).m_7421_(0f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        builder.m_252986_(pose.m_252922_(), -hs, 0, hs).m_85950_(1f, 1f, 1f, alpha_inner).m_7421_(0f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        builder.m_252986_(pose.m_252922_(), hs, 0, hs).m_85950_(1f, 1f, 1f, alpha_inner).m_7421_(1f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        builder.m_252986_(pose.m_252922_(), hs, 0, -hs).m_85950_(1f, 1f, 1f, alpha_inner).m_7421_(1f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.01, 0.0);
        poseStack.m_252781_(Axis.f_252436_.m_252977_((float)(time * 1.0)));
        pose = poseStack.m_85850_(); 
        
        builder = bufferSource.m_6299_(RenderType.m_110458_(HALO_GROUND_MIDDLE));
        builder.m_252986_(pose.m_252922_(), -hs, 0, -hs).m_85950_(1f, 1f, 1f, alpha_middle).m_7421_(0f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        builder.m_252986_(pose.m_252922_(), -hs, 0, hs).m_85950_(1f, 1f, 1f, alpha_middle).m_7421_(0f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        builder.m_252986_(pose.m_252922_(), hs, 0, hs).m_85950_(1f, 1f, 1f, alpha_middle).m_7421_(1f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        builder.m_252986_(pose.m_252922_(), hs, 0, -hs).m_85950_(1f, 1f, 1f, alpha_middle).m_7421_(1f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.01, 0.0);
        poseStack.m_252781_(Axis.f_252436_.m_252977_((float)(time * -1.5)));
        pose = poseStack.m_85850_(); 
        
        builder = bufferSource.m_6299_(RenderType.m_110458_(HALO_GROUND_OUTER));
        builder.m_252986_(pose.m_252922_(), -hs, 0, -hs).m_85950_(1f, 1f, 1f, alpha_outer).m_7421_(0f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        builder.m_252986_(pose.m_252922_(), -hs, 0, hs).m_85950_(1f, 1f, 1f, alpha_outer).m_7421_(0f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        builder.m_252986_(pose.m_252922_(), hs, 0, hs).m_85950_(1f, 1f, 1f, alpha_outer).m_7421_(1f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        builder.m_252986_(pose.m_252922_(), hs, 0, -hs).m_85950_(1f, 1f, 1f, alpha_outer).m_7421_(1f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        poseStack.m_85849_();
    }

    /**
     * Reads the player's apotheosis path, or 0 when PlayerDataAccess.get yields nothing, and
     * passes the same pose, time and body yaw to one halo renderer. Case 3 draws the same
     * placeholder as the default branch.
     */
    private static void renderBehindHalo_Router(PoseStack poseStack, MultiBufferSource bufferSource, Player player, double time, float smoothedYBodyRot) {
        int apotheosisPath = PlayerDataAccess.get(player).map(data -> ((PlayerData)data).getApotheosisPath()).orElse(0);

        // Each apotheosis path has its own halo; unknown paths fall back to the placeholder
        switch (apotheosisPath) {
            case 1: renderHalo_Watcher(poseStack, bufferSource, player, time, smoothedYBodyRot); break;
            case 2: renderHalo_Azure(poseStack, bufferSource, player, time, smoothedYBodyRot); break;
            case 3: renderHalo_Placeholder(poseStack, bufferSource, player, time, smoothedYBodyRot); break;
            case 4: renderHalo_Mother(poseStack, bufferSource, player, time, smoothedYBodyRot); break;
            
            default:
                renderHalo_Placeholder(poseStack, bufferSource, player, time, smoothedYBodyRot);
                break;
        }
    }
    
    /**
     * Two layers, sized 1 and 2, spin at 0.2 and -0.1 times time, so they turn in opposite
     * directions and the inner one turns twice as fast. The outer m_85836_/m_85849_ pair keeps the
     * setup pose from leaking to the caller.
     */
    private static void renderHalo_Placeholder(PoseStack poseStack, MultiBufferSource bufferSource, Player player, double time, float smoothedYBodyRot) {
        poseStack.m_85836_();
        setupBehindHaloPose(poseStack, player, smoothedYBodyRot);
        
        renderVerticalLayer(poseStack, bufferSource, HALO_PLACEHOLDER_INNER, 1.0f, time * 0.2, 0.8f);
        renderVerticalLayer(poseStack, bufferSource, HALO_PLACEHOLDER_OUTER, 2.0f, time * -0.1, 0.7f);
        
        poseStack.m_85849_();
    }

    /**
     * Center and ring share one head pose. The center is drawn first at size 2.2 and the ring over
     * it at 2.0, spinning at -0.4 against the center's 0.2; both are fully opaque.
     */
    private static void renderHalo_Azure(PoseStack poseStack, MultiBufferSource bufferSource, Player player, double time, float smoothedYBodyRot) {
        poseStack.m_85836_();
        setupAzureHeadHaloPose(poseStack, player, smoothedYBodyRot);

        renderVerticalLayer(poseStack, bufferSource, HALO_AZURE_CENTER, 2.2f, time * 0.2, 1.0f);
        renderVerticalLayer(poseStack, bufferSource, HALO_AZURE_RING, 2.0f, time * -0.4, 1.0f);

        poseStack.m_85849_();
    }

    /**
     * Layers go back to front by z offset: echo at -0.08, orbits at -0.06, core at -0.04, leaves
     * at -0.02, and motes at 0.01. None of these layers spin; they pulse in size and alpha
     * instead.
     */
    private static void renderHalo_Mother(PoseStack poseStack, MultiBufferSource bufferSource, Player player, double time, float smoothedYBodyRot) {
        poseStack.m_85836_();
        setupMotherHaloPose(poseStack, player, smoothedYBodyRot);

        // Three sines share one rate and are phased 120 degrees apart, so core, orbits and leaves
        // swell in turn. One full breath takes 2π/0.035, about 180 time units.
        float coreBreath = (float)Math.sin(time * 0.035);
        float orbitBreath = (float)Math.sin(time * 0.035 + Math.PI * 2.0 / 3.0);
        float leafBreath = (float)Math.sin(time * 0.035 + Math.PI * 4.0 / 3.0);
        float baseSize = 3.15f;

        renderMotherEcho(poseStack, bufferSource, time, baseSize);

        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, -0.06);
        // Example: orbitBreath at 1 gives size 3.15 × 1.026 ≈ 3.23 and alpha 0.795; at -1 it gives
        // about 3.07 and 0.725.
        renderVerticalLayerUpright(poseStack, bufferSource, HALO_MOTHER_ORBITS,
                baseSize * (1.0f + orbitBreath * 0.026f),
                0.76f + orbitBreath * 0.035f);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, -0.04);
        renderVerticalLayerUpright(poseStack, bufferSource, HALO_MOTHER_CORE,
                baseSize * (1.0f + coreBreath * 0.012f),
                0.94f + coreBreath * 0.025f);
        poseStack.m_85849_();

        poseStack.m_85836_();
        // The leaves also bob on y by up to 0.012 and squash, narrowing x while stretching y as
        // leafBreath rises (0.996 by 1.006 at the peak).
        poseStack.m_85837_(0.0, leafBreath * 0.012f, -0.02);
        poseStack.m_85841_(1.0f - leafBreath * 0.004f, 1.0f + leafBreath * 0.006f, 1.0f);
        renderVerticalLayerUpright(poseStack, bufferSource, HALO_MOTHER_LEAVES,
                baseSize * (1.0f + leafBreath * 0.018f),
                0.90f + leafBreath * 0.030f);
        poseStack.m_85849_();

        // Motes are drawn inside the halo pose, after the layers, so they circle the same center
        // the layers share.
        renderMotherFlowingMotes(poseStack, bufferSource, time);

        poseStack.m_85849_();
    }

    /**
     * Repeats every 160 time units and draws only during the first 40% of each cycle (64 units);
     * at other times it returns without drawing. Trace at time 32: cycle 0.2, progress 0.5, eased
     * 1 − 0.5³ = 0.875, size 3.15 × (0.97 + 0.14) ≈ 3.50, alpha 0.24 × 0.25 = 0.06. The cubic ease
     * grows the ring fast and then slowly, while the squared term brings alpha to 0 at the end of
     * the window.
     */
    private static void renderMotherEcho(PoseStack poseStack, MultiBufferSource bufferSource, double time, float baseSize) {
        double cycle = (time % 160.0) / 160.0;
        if (cycle >= 0.40) return;

        float progress = (float)(cycle / 0.40);
        float easedProgress = 1.0f - (float)Math.pow(1.0f - progress, 3.0);
        float alpha = 0.24f * (1.0f - progress) * (1.0f - progress);

        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, -0.08);
        renderVerticalLayerUpright(poseStack, bufferSource, HALO_MOTHER_ECHO,
                baseSize * (0.97f + easedProgress * 0.16f),
                alpha);
        poseStack.m_85849_();
    }

    /**
     * Draws two sets of motes. Four sit on radius 1, a quarter turn apart, with their angle rising
     * 0.020 per time unit. Two sit opposite each other on radius 0.63 and turn the other way at
     * 0.014. Each mote is followed by a smaller, dimmer one placed on the side it has just left:
     * minus the offset for the outer set, plus for the inner set.
     */
    private static void renderMotherFlowingMotes(PoseStack poseStack, MultiBufferSource bufferSource, double time) {
        double fullCircle = Math.PI * 2.0;

        for (int index = 0; index < 4; index++) {
            double angle = time * 0.020 + fullCircle * index / 4.0;
            float x = (float)Math.cos(angle) * 1.00f;
            float y = (float)Math.sin(angle) * 1.00f;
            // pulse stays in [0, 1], phased per mote by index × 1.7. Outer motes therefore range
            // from 0.100 to 0.125 in size and from 0.58 to 0.82 in alpha.
            float pulse = 0.5f + 0.5f * (float)Math.sin(time * 0.070 + index * 1.7);
            renderMotherMote(poseStack, bufferSource, x, y,
                    0.100f + pulse * 0.025f,
                    (float)Math.toDegrees(angle),
                    0.58f + pulse * 0.24f);

            double trailAngle = angle - 0.055;
            renderMotherMote(poseStack, bufferSource, (float)Math.cos(trailAngle) * 1.00f,
                    (float)Math.sin(trailAngle) * 1.00f,
                    0.055f,
                    (float)Math.toDegrees(trailAngle),
                    0.22f);
        }

        for (int index = 0; index < 2; index++) {
            double angle = -time * 0.014 + Math.PI * index;
            float x = (float)Math.cos(angle) * 0.63f;
            float y = (float)Math.sin(angle) * 0.63f;
            // The inner pair pulses half a cycle apart, with size 0.075 to 0.093 and alpha 0.46 to
            // 0.66.
            float pulse = 0.5f + 0.5f * (float)Math.sin(time * 0.055 + index * Math.PI);
            renderMotherMote(poseStack, bufferSource, x, y,
                    0.075f + pulse * 0.018f,
                    (float)Math.toDegrees(angle),
                    0.46f + pulse * 0.20f);

            double trailAngle = angle + 0.065;
            renderMotherMote(poseStack, bufferSource, (float)Math.cos(trailAngle) * 0.63f,
                    (float)Math.sin(trailAngle) * 0.63f,
                    0.045f,
                    (float)Math.toDegrees(trailAngle),
                    0.18f);
        }
    }

    /**
     * Places the sprite at (x, y, 0.01) in the halo plane, then turns it about f_252403_ by its
     * own orbit angle, so each mote keeps the same orientation relative to the center as it
     * travels. The push and pop are needed because renderVerticalLayerUpright does not isolate the
     * pose.
     */
    private static void renderMotherMote(PoseStack poseStack, MultiBufferSource bufferSource,
                                         float x, float y, float size, float rotationDegrees, float alpha) {
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, 0.01);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(rotationDegrees));
        renderVerticalLayerUpright(poseStack, bufferSource, HALO_MOTHER_MOTE, size, alpha);
        poseStack.m_85849_();
    }

    /**
     * Each setup method turns by -smoothedYBodyRot + 180 before offsetting, so the z offset is
     * measured in the body-aligned frame and the halo keeps its place behind the body as it turns.
     * Mother sits at 0.62 × m_20206_ in height and 0.46 along z.
     */
    private static void setupMotherHaloPose(PoseStack poseStack, Player player, float smoothedYBodyRot) {
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-smoothedYBodyRot + 180.0f));
        poseStack.m_85837_(0.0, player.m_20206_() * 0.62, 0.46);
    }

    /**
     * Sits at 0.75 × m_20206_ in height and 0.5 along z.
     */
    private static void setupBehindHaloPose(PoseStack poseStack, Player player, float smoothedYBodyRot) {
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-smoothedYBodyRot + 180.0f));
        poseStack.m_85837_(0, player.m_20206_() * 0.75, 0.5);
    }

    /**
     * Height is m_20192_ plus 0.05 and depth 0.45; the watcher setup instead uses m_20192_ minus
     * 0.05 and 0.35.
     */
    private static void setupAzureHeadHaloPose(PoseStack poseStack, Player player, float smoothedYBodyRot) {
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-smoothedYBodyRot + 180.0f));
        double headY = player.m_20192_() + 0.05;
        double backZ = 0.45;
        poseStack.m_85837_(0.0, headY, backZ);
    }

    /**
     * Stacks five layers from z -0.08 to 0. Two stream quads are tilted -10 and +10 about
     * f_252529_ so they cross. Rings 3, 2 and 1 follow, and the last is size 6 and spins fastest
     * at 0.3.
     */
    private static void renderHalo_Watcher(PoseStack poseStack, MultiBufferSource bufferSource, Player player, double time, float smoothedYBodyRot) {
        poseStack.m_85836_();
        setupWatcherHeadHaloPose(poseStack, player, smoothedYBodyRot);

        // alpha3 swings between 0.4 and 0.6, because (sin + 1) / 2 stays in [0, 1] and is scaled
        // by 0.2.
        float alpha3 = 0.4f + (float)(Math.sin(time * 0.04 + 2)+1)/2 * 0.2f;
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, -0.08);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-10.0f));
        renderVerticalLayer(poseStack, bufferSource, HALO_WATCHER_STREAM, 1.5f, time * 0.1, 0.2f);
        poseStack.m_85849_();
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, -0.06);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(10.0f));
        renderVerticalLayer(poseStack, bufferSource, HALO_WATCHER_STREAM, 3.0f, time * -0.05, 0.5f);
        poseStack.m_85849_();
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, -0.04);
        renderVerticalLayer(poseStack, bufferSource, HALO_WATCHER_RING3, 3.0f, time * 0.15, alpha3);
        poseStack.m_85849_();
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, -0.02);
        renderVerticalLayer(poseStack, bufferSource, HALO_WATCHER_RING2, 3.2f, time * -0.15, 1.0f);
        poseStack.m_85849_();
        poseStack.m_85836_();
        renderVerticalLayer(poseStack, bufferSource, HALO_WATCHER_RING1, 6.0f, time * 0.3, 1.0f);
        poseStack.m_85849_();
        // This final m_85849_ pairs with the m_85836_ made before the setup pose.
        poseStack.m_85849_();
    }

    private static void setupWatcherHeadHaloPose(PoseStack poseStack, Player player, float smoothedYBodyRot) {
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-smoothedYBodyRot + 180.0f));
        double headY = player.m_20192_() - 0.05;
        double backZ = 0.35;
        poseStack.m_85837_(0.0, headY, backZ);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Runs once per frame at AFTER_PARTICLES, and needs both the level and the local player to
        // exist.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return; 

        PoseStack poseStack = event.getPoseStack();
        // One buffer source is shared by every player's halo and finished once after the loop with
        // m_109911_, so every layer must be queued before that call.
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();
        float partialTick = event.getPartialTick();
        // Adding partialTick to m_46467_ gives a continuous time, so spins and pulses move
        // smoothly between ticks rather than jumping in tick steps.
        double time = mc.f_91073_.m_46467_() + partialTick;

        for (Player player : mc.f_91073_.m_6907_()) {
            if (!player.m_6084_() || !GodformHandler.isGodified(player)) {
                continue;
            }

            // Blends the previous and current position by partialTick, then subtracts the camera
            // position to get a camera-relative offset. For example, partialTick 0.5, previous x
            // 10, current x 11 and camera x 8 give x 2.5.
            double x = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_()) - cameraPos.f_82479_;
            double y = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_()) - cameraPos.f_82480_;
            double z = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_()) - cameraPos.f_82481_;
            
            // Body yaw is blended between f_20884_ and f_20883_ by partialTick through m_14179_;
            // the halo setup methods turn by this value.
            float smoothedYBodyRot = Mth.m_14179_(partialTick, player.f_20884_, player.f_20883_);

            poseStack.m_85836_();
            poseStack.m_85837_(x, y, z); 

            // Flying players get a halo behind the body through the router; all others get the
            // ground rings.
            boolean isFlying = isFlyingForRender(player);
            
            if (isFlying) {
                renderBehindHalo_Router(poseStack, bufferSource, player, time, smoothedYBodyRot);
            } else {
                renderGroundHalo(poseStack, bufferSource, time);
            }

            poseStack.m_85849_();
        }
        bufferSource.m_109911_();
    }
    
    /**
     * Draws a square of the given size in the local x-y plane with normal (0,0,1), after turning
     * it about f_252403_ by the given angle. The method's own push and pop keep that turn from
     * affecting later layers. Here v = 0 lies on the -hs edge of y, the reverse of
     * renderVerticalLayerUpright.
     */
    private static void renderVerticalLayer(PoseStack poseStack, MultiBufferSource bufferSource, ResourceLocation texture, float size, double rotationDegrees, float alpha) {
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252403_.m_252977_((float)rotationDegrees));
        
        float hs = size / 2f;
        PoseStack.Pose pose = poseStack.m_85850_();
        VertexConsumer builder = bufferSource.m_6299_(RenderType.m_234338_(texture));
        
        builder.m_252986_(pose.m_252922_(), -hs, -hs, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(0f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
        builder.m_252986_(pose.m_252922_(), -hs, hs, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(0f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
        builder.m_252986_(pose.m_252922_(), hs, hs, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(1f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
        builder.m_252986_(pose.m_252922_(), hs, -hs, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(1f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
        
        poseStack.m_85849_();
    }

    /**
     * Draws the same quad with no rotation and no push or pop, so the caller owns the pose state.
     * V is flipped compared with renderVerticalLayer: v = 1 lies on the -halfSize edge.
     */
    private static void renderVerticalLayerUpright(PoseStack poseStack, MultiBufferSource bufferSource,
                                                   ResourceLocation texture, float size, float alpha) {
        float halfSize = size / 2.0f;
        PoseStack.Pose pose = poseStack.m_85850_();
        VertexConsumer builder = bufferSource.m_6299_(RenderType.m_234338_(texture));

        builder.m_252986_(pose.m_252922_(), -halfSize, -halfSize, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(0f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
        builder.m_252986_(pose.m_252922_(), -halfSize, halfSize, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(0f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
        builder.m_252986_(pose.m_252922_(), halfSize, halfSize, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(1f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
        builder.m_252986_(pose.m_252922_(), halfSize, -halfSize, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(1f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
    }

    /**
     * Order matters here: dead particles are removed before the survivors tick, and a new word is
     * appended after that, so a fresh word is not ticked until the next call. The timer drops by
     * one each call. A stored 0 or a missing entry becomes -1 and spawns at once, then the wait
     * resets to 5 + nextInt(10), which is 5 to 14 ticks. For example, stored 6 becomes 5 with no
     * spawn, while stored 1 becomes 0 and spawns. Each new word starts at the player's m_20182_
     * for that tick.
     */
    private static void updateAndSpawnWords(Player player) {
        UUID playerId = player.m_20148_();
        List<GodformWordParticle> wordParticles = wordParticlesByPlayer.computeIfAbsent(playerId, k -> new ArrayList<>());
        wordParticles.removeIf(GodformWordParticle::isDead);
        for (GodformWordParticle particle : wordParticles) {
            particle.tick();
        }
        int ticksUntilNextWord = wordSpawnTimers.getOrDefault(playerId, 0) - 1;
        if (ticksUntilNextWord <= 0) {
            wordParticles.add(new GodformWordParticle(player.m_20182_()));
            ticksUntilNextWord = 5 + random.nextInt(10);
        }
        wordSpawnTimers.put(playerId, ticksUntilNextWord);
    }
    
    /**
     * Each particle's stored position is pushed up on y by speed × partialTick and expressed
     * relative to the player's interpolated position. It is then turned to -cameraYaw + 180 about
     * f_252436_ so it faces the camera's yaw. The quad is 1 wide by 2 tall (x ±0.5, y ±1) and uses
     * the particle's alpha. A player with no list draws nothing, through List.of().
     */
    private static void renderWords(PoseStack poseStack, MultiBufferSource bufferSource, Player player) {
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        float cameraYaw = camera.m_90590_();
        float partialTick = Minecraft.m_91087_().getPartialTick();
        for (GodformWordParticle particle : wordParticlesByPlayer.getOrDefault(player.m_20148_(), List.of())) {
            poseStack.m_85836_();
            Vec3 particleInterpolatedPos = particle.position.m_82520_(0, particle.speed * partialTick, 0);
            double playerX = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
            double playerY = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_());
            double playerZ = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());
            poseStack.m_85837_(particleInterpolatedPos.f_82479_ - playerX, particleInterpolatedPos.f_82480_ - playerY, particleInterpolatedPos.f_82481_ - playerZ);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-cameraYaw + 180.0f)); 
            final float size = 2.0f;
            final float alpha = particle.alpha;
            float hs = size / 2f;
            PoseStack.Pose pose = poseStack.m_85850_();
            VertexConsumer builder = bufferSource.m_6299_(RenderType.m_110473_(particle.texture));
            builder.m_252986_(pose.m_252922_(), -hs / 2f, -hs, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(0f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
            builder.m_252986_(pose.m_252922_(), -hs / 2f, hs, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(0f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
            builder.m_252986_(pose.m_252922_(), hs / 2f, hs, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(1f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
            builder.m_252986_(pose.m_252922_(), hs / 2f, -hs, 0).m_85950_(1f, 1f, 1f, alpha).m_7421_(1f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
            poseStack.m_85849_();
        }
    }
    
    /**
     * Leaves syncedFlightStates untouched. Because the timer entry is gone, the next godified tick
     * recreates the list and spawns a word at once.
     */
    private static void clearWordParticles(UUID playerId) {
        wordParticlesByPlayer.remove(playerId);
        wordSpawnTimers.remove(playerId);
    }
    
    /**
     * Stores the flag only when the entity found for entityId in the current level is a Player
     * whose UUID equals playerId. A mismatch or a missing level leaves the map unchanged. The key
     * is the UUID because that is what isFlyingForRender looks up.
     */
    public static void updateFlightState(int entityId, UUID playerId, boolean flying) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        if (minecraft.f_91073_.m_6815_(entityId) instanceof Player player && player.m_20148_().equals(playerId)) {
            syncedFlightStates.put(playerId, flying);
            return;
        }
    }

    /**
     * The local player (f_91074_) is read directly from m_150110_().f_35935_ or m_21255_, so it
     * never depends on synced state.
     */
    private static boolean isFlyingForRender(Player player) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (player == minecraft.f_91074_) {
            return player.m_150110_().f_35935_ || player.m_21255_();
        }
        // Other players rely on the synced state, falling back to elytra flight
        return syncedFlightStates.getOrDefault(player.m_20148_(), player.m_21255_());
    }
}
