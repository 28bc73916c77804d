/*
 * Draws an animated effect around every thunder trident entity whose persistent data carries the
 * "mymod:silence_frozen" flag, once per frame after particles are rendered. onRenderLevel picks
 * the stage and the flagged entities, and renderAdvancedStruggle builds the layers in
 * camera-relative space: a pulsing core, a flickering pair of ghosts, four counter-rotating rings
 * and four orbiting fragments. drawCustomPlane emits each textured quad into the shared buffer.
 * Every nested transform is pushed and popped in pairs so each layer starts from the trident's
 * position, and the buffer is flushed at the end of each trident.
 */
package com.example.mymod.Silence;

import com.example.mymod.trident.ThunderTridentEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class SilenceStruggleRenderer {

    // 纹理路径
    private static final ResourceLocation RING_TEXTURE = new ResourceLocation("fantasyweapons", "textures/particle/halo01.png");
    private static final ResourceLocation GLITCH_TEXTURE = new ResourceLocation("fantasyweapons", "textures/particle/word01.png");
    private static final ResourceLocation VOID_CORE = new ResourceLocation("minecraft", "textures/entity/end_portal.png");

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages per frame, so without this filter the effect would be
        // drawn more than once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.m_91087_();
        // With no client level loaded there are no entities to scan.
        if (mc.f_91073_ == null) return;

        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof ThunderTridentEntity && e.getPersistentData().m_128471_("mymod:silence_frozen")) {
                renderAdvancedStruggle(event.getPoseStack(), e, event.getPartialTick());
            }
        }
    }

    private static void renderAdvancedStruggle(PoseStack poseStack, Entity trident, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        // Time is game ticks plus the partial tick so motion stays smooth between ticks; seeding
        // Random with time*100 (e.g. 1234.56 gives seed 123456) makes the jitter and ring dimming
        // repeatable for the same instant.
        double time = mc.f_91073_.m_46467_() + partialTick;
        Random random = new Random((long)(time * 100));

        // The outer push is matched by the pop after the fragments; the translation is the entity
        // position minus the camera position, lifted 0.5 upward.
        poseStack.m_85836_();
        // 1. 基础位置对齐
        poseStack.m_85837_(
                trident.m_20185_() - cameraPos.f_82479_,
                trident.m_20186_() - cameraPos.f_82480_ + 0.5,
                trident.m_20189_() - cameraPos.f_82481_
        );

        // 2. 中心初始核心
        float coreScale = 0.2f + (float)Math.abs(Math.sin(time * 0.4)) * 0.1f;
        // The core scale swings between 0.2 and 0.3 because |sin| stays in [0,1]; e.g. |sin| = 0.5
        // gives 0.25.
        poseStack.m_85836_();
        poseStack.m_85841_(coreScale, coreScale, coreScale);
        // Applies the rotation taken from the render dispatcher, so the flat core quad is oriented
        // by it rather than lying horizontal.
        poseStack.m_252781_(mc.m_91290_().m_253208_());
        drawCustomPlane(poseStack, bufferSource, VOID_CORE,  1.0f, 0.1f, 0.0f, 0.2f, 1.0f);
        poseStack.m_85849_();

        // 3. 故障抖动残影
        if ((time % 2.0) < 1.0) {
            // Both ghosts share one Gaussian offset with opposite signs, so the red and cyan
            // copies split symmetrically; the condition above shows them only during the first
            // tick of every two-tick cycle.
            float offset = 0.05f * (float)random.nextGaussian();
            renderGlitchGhost(poseStack, bufferSource, mc, time, offset, 1.0f, 0.2f, 0.2f, 0.4f);
            renderGlitchGhost(poseStack, bufferSource, mc, time, -offset, 0.2f, 1.0f, 1.0f, 0.4f);
        }

        // 4. 多层逆向旋转魔法环
        for (int i = 0; i < 4; i++) {
            // Each ring has its own push and pop so scale, offset and spin do not accumulate
            // across iterations.
            poseStack.m_85836_();
            // 呼吸扩张
            float expand = 1.0f + (float)Math.pow(Mth.m_14031_((float)time * 0.8f + i), 2) * 0.15f;
            // sin² lies in [0,1], so expand runs from 1.0 to 1.15; adding i to the phase staggers
            // the rings.
            poseStack.m_85841_(expand, expand, expand);
            // Offsets (i - 1.5) * 0.3 give -0.45, -0.15, 0.15 and 0.45, centring the four rings
            // vertically on the core.
            poseStack.m_85837_(0, (i - 1.5) * 0.3, 0);

            // 使用随机性控制透明度：有些环会随机变暗
            float alpha = random.nextFloat() > 0.1 ? 0.8f : 0.2f;

            // Even rings turn +30 degrees per tick and odd rings -30, so neighbours
            // counter-rotate; the following 90-degree turn stands the horizontal quad upright.
            poseStack.m_252781_(Axis.f_252436_.m_252977_((float)(time* 30 * (i % 2 == 0 ? 1 : -1))));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90));

            // 变色逻辑：颜色随时间脉动变化
            float danger = Mth.m_14036_(Mth.m_14031_((float)time * 0.5f), 0, 1);
            // danger is sin clamped to [0,1], so for the negative half of the wave the colour
            // stays (0.4, 0.9, 1.0); at danger 0.5 it becomes (0.9, 0.4, 0.5).
            drawCustomPlane(poseStack, bufferSource, RING_TEXTURE, 1.4f, 0.4f+danger, 0.9f-danger, 1.0f-danger, alpha);
            poseStack.m_85849_();
        }

        // 5. 外围环绕的代码碎片
        for (int j = 0; j < 4; j++) {
            poseStack.m_85836_();
            // The four fragments sit 90 degrees apart, orbit at 5 degrees per tick and are pushed
            // 0.6 out along the rotated axis.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(j * 90 + (float)time * 5.0f));
            poseStack.m_85837_(0.6, 0, 0);
            drawCustomPlane(poseStack, bufferSource, GLITCH_TEXTURE, 0.8f, 0.7f, 1.0f, 0.9f, 0.5f);
            poseStack.m_85849_();
        }

        poseStack.m_85849_();
        // Flushing here draws the quads during this stage instead of leaving them in the buffer.
        bufferSource.m_109911_();
    }

    /**
     * Shifts by the offset on all three axes, turns against the camera yaw and draws two planes 90
     * degrees apart, so a crossed shape is seen from any side.
     */
    private static void renderGlitchGhost(PoseStack poseStack, MultiBufferSource bufferSource, Minecraft mc, double time, float offset, float r, float g, float b, float a) {
        poseStack.m_85836_();
        poseStack.m_252880_(offset, offset, offset);
        float camYaw = mc.f_91063_.m_109153_().m_90590_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-camYaw));
        drawCustomPlane(poseStack, bufferSource, GLITCH_TEXTURE, 1.6f, r, g, b, a);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(90));
        drawCustomPlane(poseStack, bufferSource, GLITCH_TEXTURE, 1.6f, r, g, b, a);
        poseStack.m_85849_();
    }

    /**
     * Emits one square of side size centred on the origin in the local XZ plane (y = 0), mapping
     * the whole texture with an upward normal and no overlay; any other orientation must come from
     * the caller's rotations.
     */
    private static void drawCustomPlane(PoseStack poseStack, MultiBufferSource bufferSource, ResourceLocation tex, float size, float r, float g, float b, float a) {
        PoseStack.Pose pose = poseStack.m_85850_();
        VertexConsumer builder = bufferSource.m_6299_(RenderType.m_234338_(tex));
        float hs = size / 2.0f;
        builder.m_252986_(pose.m_252922_(), -hs, 0, -hs).m_85950_(r, g, b, a).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        builder.m_252986_(pose.m_252922_(), -hs, 0, hs).m_85950_(r, g, b, a).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        builder.m_252986_(pose.m_252922_(), hs, 0, hs).m_85950_(r, g, b, a).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        builder.m_252986_(pose.m_252922_(), hs, 0, -hs).m_85950_(r, g, b, a).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
    }
}
