/*
 * Shows short-lived translucent copies of players and skeletons along their path on the client,
 * plus fixed player-shaped decoys. startEffect arms a per-entity timer. Each client tick ages or
 * drops snapshots and timers, then snapshots every timed entity on a cooldown. The render handler
 * draws each stored snapshot after entities, posing the renderer's model from the snapshot's
 * stored position and angles rather than from the live entity. All state lives in static maps
 * keyed by entity id, shared by both handlers.
 */
package com.example.mymod.YingJie;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AfterimageRenderer {
    /**
     * A player's pose frozen at capture time, plus an age counter. The fade value derived from age
     * drives both transparency and stretch when the snapshot is drawn.
     */
    private static class AfterimageInstance {
        private final Vec3 position;
        private final float yBodyRot;
        private final float yHeadRot;
        private final float xRot;
        private final int maxAge;
        private int age = 0;

        AfterimageInstance(Player player, int lifeTimeTicks) {
            // The current partial tick is read once and used for the position and all three
            // angles, so they all belong to the same moment.
            float partialTick = Minecraft.m_91087_().getPartialTick();
            this.position = new Vec3(
                    Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_()),
                    Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_()),
                    Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_())
            );
            this.yBodyRot = Mth.m_14179_(partialTick, player.f_20884_, player.f_20883_);
            this.yHeadRot = Mth.m_14179_(partialTick, player.f_20886_, player.f_20885_);
            this.xRot = Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
            this.maxAge = lifeTimeTicks;
        }

        void tick() {
            this.age++;
        }

        /**
         * An instance only counts as dead once age exceeds maxAge. Because the tick handler
         * removes dead entries before ticking, the instance is dropped on the tick after its age
         * passes maxAge.
         */
        boolean isDead() {
            return this.age > this.maxAge;
        }

        /**
         * Falls linearly from 1 at age 0 toward 0 at age maxAge, bounded to 0..1. With maxAge 10,
         * age 4 gives 1 - 0.4 = 0.6.
         */
        float getAlpha() {
            return Mth.m_14036_(1.0F - (float) this.age / (float) this.maxAge, 0.0F, 1.0F);
        }
    }

    // 用于存储骷髅的残影快照
    private static class SkeletonAfterimageInstance {
        private final Vec3 position;
        private final float yBodyRot;
        private final float yHeadRot;
        private final float xRot;
        private final int maxAge;
        private int age = 0;

        /**
         * Captures the same data as the player snapshot. Skeleton snapshots are kept in their own
         * list so they can be drawn with the skeleton model and a different colour.
         */
        SkeletonAfterimageInstance(Skeleton skeleton, int lifeTimeTicks) {
            float partialTick = Minecraft.m_91087_().getPartialTick();
            this.position = new Vec3(
                    Mth.m_14139_(partialTick, skeleton.f_19854_, skeleton.m_20185_()),
                    Mth.m_14139_(partialTick, skeleton.f_19855_, skeleton.m_20186_()),
                    Mth.m_14139_(partialTick, skeleton.f_19856_, skeleton.m_20189_())
            );
            this.yBodyRot = Mth.m_14179_(partialTick, skeleton.f_20884_, skeleton.f_20883_);
            this.yHeadRot = Mth.m_14179_(partialTick, skeleton.f_20886_, skeleton.f_20885_);
            this.xRot = Mth.m_14179_(partialTick, skeleton.f_19860_, skeleton.m_146909_());
            this.maxAge = lifeTimeTicks;
        }


        void tick() {
            this.age++;
        }

        boolean isDead() {
            return this.age > this.maxAge;
        }

        float getAlpha() {
            return Mth.m_14036_(1.0F - (float) this.age / (float) this.maxAge, 0.0F, 1.0F);
        }
    }

    // 效果持续时间管理
    private static final Map<Integer, Integer> effectTimers = new HashMap<>();
    // 玩家残影列表管理
    private static final Map<Integer, List<AfterimageInstance>> activeAfterimages = new HashMap<>();
    // 骷髅残影列表管理
    private static final Map<Integer, List<SkeletonAfterimageInstance>> activeSkeletonAfterimages = new HashMap<>();
    /**
     * Ticks left before the next snapshot of each timed entity. startEffect sets an entry and
     * onClientTick counts it down.
     */
    private static final Map<Integer, Integer> captureCooldowns = new HashMap<>();

    // 定身假人管理
    private static final Map<Integer, AfterimageInstance> stationaryDecoys = new HashMap<>();

    /**
     * Calling this again for the same id replaces the remaining duration. Setting the cooldown to
     * 0 makes the very next tick take a snapshot.
     */
    public static void startEffect(int entityId, int durationTicks) {
        effectTimers.put(entityId, durationTicks);
        captureCooldowns.put(entityId, 0);
    }

    /**
     * Snapshots the source player at call time and shows it under the decoy id for duration ticks.
     * Adding an id that is already present replaces its snapshot.
     */
    public static void addStationaryDecoy(int decoyEntityId, Player sourcePlayer, int duration) {
        stationaryDecoys.put(decoyEntityId, new AfterimageInstance(sourcePlayer, duration));
    }

    // 提供一个移除假人的方法
    public static void removeStationaryDecoy(int decoyEntityId) {
        stationaryDecoys.remove(decoyEntityId);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so every counter moves exactly once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        // 更新定身假人的寿命
        if (!stationaryDecoys.isEmpty()) {
            // Decoys are ticked before they are tested, so a decoy with duration N is removed on
            // the tick its age reaches N+1.
            stationaryDecoys.entrySet().removeIf(entry -> {
                entry.getValue().tick();
                return entry.getValue().isDead();
            });
        }

        // 更新所有效果的持续时间
        if (!effectTimers.isEmpty()) {
            // Decrement first, then drop expired timers. With startEffect(id, 3), the timer goes
            // 2, 1, 0, so the entity reaches the capture loop below on only two ticks.
            effectTimers.replaceAll((id, duration) -> duration - 1);
            effectTimers.values().removeIf(duration -> duration <= 0);
        }

        // 更新所有残影的寿命
        activeAfterimages.values().forEach(list -> { list.removeIf(AfterimageInstance::isDead); list.forEach(AfterimageInstance::tick); });
        activeSkeletonAfterimages.values().forEach(list -> { list.removeIf(SkeletonAfterimageInstance::isDead); list.forEach(SkeletonAfterimageInstance::tick); });
        // A list is kept while its timer runs, even when empty. It is dropped only once it is
        // empty and the timer is gone.
        activeAfterimages.entrySet().removeIf(entry -> entry.getValue().isEmpty() && !effectTimers.containsKey(entry.getKey()));
        activeSkeletonAfterimages.entrySet().removeIf(entry -> entry.getValue().isEmpty() && !effectTimers.containsKey(entry.getKey()));

        Minecraft mc = Minecraft.m_91087_();
        // Aging above still runs without a level. Capturing a snapshot needs the level to look up
        // the entity.
        if (mc.f_91073_ == null) return;

        // 为正在冲刺的实体（玩家或骷髅）添加新的残影快照
        for (Integer entityId : new ArrayList<>(effectTimers.keySet())) {
            Entity entity = mc.f_91073_.m_6815_(entityId);

            // A null entity fails both instanceof tests, so the check short-circuits before
            // m_6084_ is called. A missing entity, one of another type, or one failing m_6084_
            // ends its effect.
            if (!(entity instanceof Player) && !(entity instanceof Skeleton) || !entity.m_6084_()) {
                effectTimers.remove(entityId);
                continue;
            }

            // Trace for a player: the cooldown starts at 0, and 0 - 1 = -1 takes a snapshot and
            // sets 2. On the next tick 2 - 1 = 1 only stores 1, and on the tick after, 1 - 1 = 0
            // takes another. So players are captured every second tick and skeletons (set to 1)
            // every tick.
            int cooldown = captureCooldowns.getOrDefault(entityId, 0) - 1;
            if (cooldown <= 0) {
                // 根据实体类型创建不同类型的残影并设置不同冷却
                int cooldownTicks = 2; // 默认冷却
                if (entity instanceof Player player) {
                    activeAfterimages.computeIfAbsent(entityId, k -> new LinkedList<>()).add(new AfterimageInstance(player, 10));
                } else if (entity instanceof Skeleton skeleton) {
                    activeSkeletonAfterimages.computeIfAbsent(entityId, k -> new LinkedList<>()).add(new SkeletonAfterimageInstance(skeleton, 8)); // 骷髅残影的生命周期短一些
                    cooldownTicks = 1; // 骷髅的冷却时间也短一些
                }
                captureCooldowns.put(entityId, cooldownTicks);
            } else {
                captureCooldowns.put(entityId, cooldown);
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing happens only at the AFTER_ENTITIES stage, so the live entities are already on
        // screen.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (activeAfterimages.isEmpty() && activeSkeletonAfterimages.isEmpty() && stationaryDecoys.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer localPlayer = mc.f_91074_;
        if (localPlayer == null || mc.f_91073_ == null) return;

        EntityRenderDispatcher dispatcher = mc.m_91290_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        // 渲染玩家残影
        for (Map.Entry<Integer, List<AfterimageInstance>> entry : activeAfterimages.entrySet()) {
            // The local player's own snapshots are skipped whenever the option check on this line
            // returns true.
            if (entry.getKey() == localPlayer.m_19879_() && mc.f_91066_.m_92176_().m_90612_()) continue;
            // Player snapshots and decoys share one drawing routine.
            renderInstanceList(entry.getValue(), dispatcher, poseStack, bufferSource, cameraPos, event.getPartialTick());
        }

        // 渲染骷髅残影
        for (Map.Entry<Integer, List<SkeletonAfterimageInstance>> entry : activeSkeletonAfterimages.entrySet()) {
            // Each skeleton list needs its id so the live skeleton can be found for its renderer
            // and texture.
            renderSkeletonInstances(entry.getKey(), entry.getValue(), dispatcher, poseStack, bufferSource, cameraPos);
        }

        // 渲染静止假人
        if (!stationaryDecoys.isEmpty()) {
            renderInstanceList(stationaryDecoys.values(), dispatcher, poseStack, bufferSource, cameraPos, event.getPartialTick());
        }

        // Called once on the buffer source, after all three groups have queued their vertices.
        mc.m_91269_().m_110104_().m_109911_();
    }

    private static void renderInstanceList(Collection<AfterimageInstance> instances, EntityRenderDispatcher dispatcher, PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, Vec3 cameraPos, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // The renderer, model and texture all come from the local player. Every player snapshot
        // and decoy therefore uses the local player's model and skin, whichever player was
        // captured.
        if (!(dispatcher.m_114382_(mc.f_91074_) instanceof PlayerRenderer playerRenderer)) return;
        PlayerModel<AbstractClientPlayer> model = playerRenderer.m_7200_();

        for (AfterimageInstance snapshot : instances) {
            poseStack.m_85836_();
            // The jitter is seeded by age, so snapshots of equal age shift identically in a frame.
            // Each offset stays within ±0.025 blocks.
            Random rand = new Random(snapshot.age * 100L);
            double xOffset = (rand.nextDouble() - 0.5D) * 0.05D;
            double zOffset = (rand.nextDouble() - 0.5D) * 0.05D;
            // The snapshot is placed relative to the camera, since cameraPos is subtracted from
            // each axis.
            poseStack.m_85837_(snapshot.position.f_82479_ - cameraPos.f_82479_ + xOffset, snapshot.position.f_82480_ - cameraPos.f_82480_, snapshot.position.f_82481_ - cameraPos.f_82481_ + zOffset);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            poseStack.m_85841_(1.0F, -1.0F, -1.0F);
            poseStack.m_85837_(0.0D, -1.501D, 0.0D);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(snapshot.yBodyRot - 180.0F));
            float t = snapshot.getAlpha();
            // The snapshot widens as it fades: t = 0.5 gives an x scale of 1.1 and a y scale of
            // 1.025.
            float scaleFactor = 1.0F + (1.0F - t) * 0.2F;
            poseStack.m_85841_(scaleFactor, 1.0F + (1.0F - t) * 0.05F, 1.0F);
            model.f_102608_ = 0.0F;
            model.m_6973_(mc.f_91074_, 0.0F, 0.0F, 0.0F, Mth.m_14177_(snapshot.yHeadRot - snapshot.yBodyRot), snapshot.xRot);
            // The flicker ranges from 0.6 to 1.0.
            float flickerFactor = 0.8F + (float) Math.sin(snapshot.age * 0.8F) * 0.2F;
            VertexConsumer vertexConsumer = bufferSource.m_6299_(RenderType.m_234338_(playerRenderer.m_5478_(mc.f_91074_)));
            // The tint is fixed and opacity peaks at 0.6, reached only when t = 1 and the flicker
            // is at its maximum.
            model.m_7695_(poseStack, vertexConsumer, 15728880, OverlayTexture.f_118083_, 0.7F, 0.4F, 1.0F, t * flickerFactor * 0.6F);
            poseStack.m_85849_();
        }
    }

    private static void renderSkeletonInstances(int entityId, Collection<SkeletonAfterimageInstance> instances, EntityRenderDispatcher dispatcher, PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, Vec3 cameraPos) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Entity baseEntity = mc.f_91073_.m_6815_(entityId);
        // If the skeleton is gone, its snapshots are not drawn but keep aging in the tick handler.
        if (!(baseEntity instanceof Skeleton skeleton)) return;

        if (!(dispatcher.m_114382_(skeleton) instanceof SkeletonRenderer skeletonRenderer)) return;
        // The cast lets setupAnim below take the live skeleton as an AbstractSkeleton.
        SkeletonModel<AbstractSkeleton> model = (SkeletonModel<AbstractSkeleton>) skeletonRenderer.m_7200_();

        for (SkeletonAfterimageInstance snapshot : instances) {
            poseStack.m_85836_();
            poseStack.m_85837_(snapshot.position.f_82479_ - cameraPos.f_82479_, snapshot.position.f_82480_ - cameraPos.f_82480_, snapshot.position.f_82481_ - cameraPos.f_82481_);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            // Scales by 0.9375 instead of 1, so the skeleton snapshot is drawn slightly smaller
            // than the player path.
            poseStack.m_85841_(0.9375F, -0.9375F, -0.9375F);
            poseStack.m_85837_(0.0D, -1.501D, 0.0D);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(snapshot.yBodyRot - 180.0F));

            model.f_102608_ = 0.0F;
            float safeLimbAngle = 0.0F;
            float safeLimbSpeed = 0.0F;
            model.m_6973_(skeleton, safeLimbAngle, safeLimbSpeed, 0.0F, Mth.m_14177_(snapshot.yHeadRot - snapshot.yBodyRot), snapshot.xRot);

            // 残影渲染：橙黄色闪烁
            float t = snapshot.getAlpha();
            // The pulse ranges from 0.64 to 1.0 and runs slightly faster than the player flicker.
            float pulse = 0.82F + (float) Math.sin(snapshot.age * 0.9F) * 0.18F;

            VertexConsumer vertexConsumer = bufferSource.m_6299_(RenderType.m_234338_(skeletonRenderer.m_5478_(skeleton)));
            // Opacity peaks at 0.7.
            model.m_7695_(poseStack, vertexConsumer, 0xF000F0, OverlayTexture.f_118083_, 1.0F, 0.55F, 0.16F, t * pulse * 0.7F);
            poseStack.m_85849_();
        }
    }
}
