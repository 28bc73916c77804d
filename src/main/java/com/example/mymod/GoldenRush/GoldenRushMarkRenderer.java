/*
 * Draws a client-side marker over the entity whose UUID is stored in the GOLDEN_RUSH item's tag
 * under SIGNPOST_TARGET_KEY. The tick handler ages and culls the shared particle list, finds the
 * target among the client level's entities, and adds a particle at its position on a randomized
 * cooldown. The render handler draws every live particle as a gold, yaw-facing quad in the
 * AFTER_PARTICLES stage. Both handlers share the static particle list, and the cooldown is read
 * and written only by the tick handler.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.MyMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GoldenRushMarkRenderer {
    /**
     * Dead particles are removed before the survivors tick, so a particle that dies during a tick
     * is still drawn until the next tick removes it.
     */
    private static final List<GoldenRushMarkParticle> particles = new ArrayList<>();
    /**
     * Counts down only while a live target is found, so a new particle appears on the first tick
     * that it reaches zero or below.
     */
    private static int spawnCooldown = 0;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase runs this logic once per client tick instead of twice.
        if (event.phase != TickEvent.Phase.END)
            return;
        particles.removeIf(GoldenRushMarkParticle::isDead);
        particles.forEach(GoldenRushMarkParticle::tick);

        Minecraft mc = Minecraft.m_91087_();
        // Without f_91074_ or f_91073_ there is nothing to mark, so the list and cooldown are
        // reset and the next session starts with an immediate spawn.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            particles.clear();
            spawnCooldown = 0;
            return;
        }

        // 1. 获取物品
        ItemStack stack = mc.f_91074_.m_21205_();
        if (!stack.m_150930_(MyMod.GOLDEN_RUSH.get())) {
            stack = mc.f_91074_.m_21206_();
        }

        // These returns happen after particles were ticked, so existing particles keep fading when
        // the item or its tag is gone, but no new ones are added.
        if (!stack.m_150930_(MyMod.GOLDEN_RUSH.get()) || !stack.m_41782_()
                || !stack.m_41783_().m_128441_(GoldenRushItem.SIGNPOST_TARGET_KEY)) {
            return;
        }

        // 2. 遍历客户端实体，按 UUID 查找标记目标
        UUID targetUUID = stack.m_41783_().m_128342_(GoldenRushItem.SIGNPOST_TARGET_KEY);
        Entity target = null;

        // This is a linear scan that stops at the first matching UUID, and target stays null if
        // none matches.
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e.m_20148_().equals(targetUUID)) {
                target = e;
                break;
            }
        }

        // 3. 粒子生成逻辑
        if (target != null && target.m_6084_()) {
            // Decrementing before the check makes a cooldown of 0 spawn right away, because 0
            // becomes -1.
            spawnCooldown--;
            if (spawnCooldown <= 0) {
                particles.add(new GoldenRushMarkParticle(target.m_20182_(), target.m_20206_()));
                // The next delay is 5 plus a random offset from the level's f_46441_, which spaces
                // spawns irregularly.
                spawnCooldown = 5 + mc.f_91073_.f_46441_.m_188503_(5);
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Returning early for other stages or an empty list skips the buffer and camera lookups.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || particles.isEmpty())
            return;
        Minecraft mc = Minecraft.m_91087_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();
        float cameraYaw = mc.f_91063_.m_109153_().m_90590_();

        for (GoldenRushMarkParticle p : particles) {
            poseStack.m_85836_();
            // The particle's world position is offset by the camera position because drawing here
            // is camera-relative.
            poseStack.m_85837_(p.position.f_82479_ - cameraPos.f_82479_, p.position.f_82480_ - cameraPos.f_82480_,
                    p.position.f_82481_ - cameraPos.f_82481_);
            // Rotating by -cameraYaw + 180 degrees turns the quad toward the camera around the
            // vertical axis only.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-cameraYaw + 180.0F));
            float size = 0.8f;
            // With size 0.8, hs is 0.4, and the corners use x = ±0.2 and y = ±0.4, so the quad is
            // 0.4 wide and 0.8 tall.
            float hs = size / 2.0f;
            PoseStack.Pose pose = poseStack.m_85850_();
            VertexConsumer builder = bufferSource.m_6299_(RenderType.m_110473_(p.texture));

            // 金色调：RGBA (1.0, 0.8, 0.2, alpha)
            float r = 1.0f;
            float g = 0.8f;
            float b = 0.2f;

            // 左下
            builder.m_252986_(pose.m_252922_(), -hs / 2f, -hs, 0)
                    .m_85950_(r, g, b, p.alpha) // 应用颜色
                    .m_7421_(0.0f, 1.0f)
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(15728880)
                    .m_252939_(pose.m_252943_(), 0.0f, 1.0f, 0.0f)
                    .m_5752_();

            // 左上
            builder.m_252986_(pose.m_252922_(), -hs / 2f, hs, 0)
                    .m_85950_(r, g, b, p.alpha) // 应用颜色
                    .m_7421_(0.0f, 0.0f)
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(15728880)
                    .m_252939_(pose.m_252943_(), 0.0f, 1.0f, 0.0f)
                    .m_5752_();

            // 右上
            builder.m_252986_(pose.m_252922_(), hs / 2f, hs, 0)
                    .m_85950_(r, g, b, p.alpha) // 应用颜色
                    .m_7421_(1.0f, 0.0f)
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(15728880)
                    .m_252939_(pose.m_252943_(), 0.0f, 1.0f, 0.0f)
                    .m_5752_();

            // 右下
            builder.m_252986_(pose.m_252922_(), hs / 2f, -hs, 0)
                    .m_85950_(r, g, b, p.alpha) // 应用颜色
                    .m_7421_(1.0f, 1.0f)
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(15728880)
                    .m_252939_(pose.m_252943_(), 0.0f, 1.0f, 0.0f)
                    .m_5752_();

            // Popping the pose pushed above keeps each particle's translation and rotation from
            // adding up across the loop.
            poseStack.m_85849_();
        }

        // 提交批次
        bufferSource.m_109911_();
    }
}
