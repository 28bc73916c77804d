/*
 * Applies social gestures to skeletons at render time and draws their floating text. The
 * lowest-priority pre-render handler samples ClientLegionSocialState, pushes the pose stack,
 * lowers the body by a gesture-dependent depth and forces the humanoid model's crouch flag,
 * recording the old flag in RESTORES. The highest-priority post-render handler restores that flag
 * and pops the stack, so each push must stay paired with one pop per entity id. The post handler
 * then draws any active text above the skeleton, whether or not a gesture is playing.
 */
package com.example.mymod.kingarmor.legion.social.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionSocialRenderer {
    /**
     * An entry exists only between a pre and post event for a skeleton whose animation was active.
     */
    private static final Map<Integer, ModelRestore> RESTORES = new HashMap<>();

    private LegionSocialRenderer() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        // Requires a humanoid model, since the crouch flag being toggled lives on HumanoidModel.
        if (!(event.getEntity() instanceof Skeleton skeleton)
                || !(event.getRenderer().m_7200_() instanceof HumanoidModel<?> model)) {
            return;
        }
        ClientLegionSocialState.AnimationSample sample = ClientLegionSocialState.animation(skeleton.m_19879_(),
                event.getPartialTick());
        if (!sample.active()) {
            return;
        }
        // Pushed only for active samples; the matching pop in onRenderPost runs only when a
        // RESTORES entry exists, which this handler always adds after pushing.
        event.getPoseStack().m_85836_();
        float depth = poseDepth(sample);
        if (depth > 0.0F) {
            // Negative Y moves the rendered body down by the computed depth.
            event.getPoseStack().m_85837_(0.0D, -depth, 0.0D);
        }
        // Remember the crouch flag so the post-render handler can restore it
        RESTORES.put(skeleton.m_19879_(), new ModelRestore(model, model.f_102817_));
        model.f_102817_ = isBent(sample);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        if (!(event.getEntity() instanceof Skeleton skeleton)) {
            return;
        }
        // Removing the entry makes the restore one-shot, so a post event without an active pre
        // leaves the stack and model alone.
        ModelRestore restore = RESTORES.remove(skeleton.m_19879_());
        if (restore != null) {
            restore.model().f_102817_ = restore.wasCrouching();
            event.getPoseStack().m_85849_();
        }
        renderText(event, skeleton);
    }

    private static boolean isBent(ClientLegionSocialState.AnimationSample sample) {
        float progress = sample.progress();
        // Bend windows by progress: for example, FORMAL_BOW is bent at 0.5 and upright at 0.9,
        // while KNEEL stays bent from 0.08 to the end.
        return switch (sample.animation()) {
            case FORMAL_BOW -> progress >= 0.18F && progress <= 0.82F;
            case QUICK_CROUCH -> progress >= 0.18F && progress <= 0.72F;
            case DOUBLE_CROUCH -> pulse(progress, 2) > 0.28F;
            case KNEEL -> progress >= 0.08F;
            case NONE -> false;
        };
    }

    private static float poseDepth(ClientLegionSocialState.AnimationSample sample) {
        float progress = Mth.m_14036_(sample.progress(), 0.0F, 1.0F);
        return switch (sample.animation()) {
            case FORMAL_BOW -> Mth.m_14031_(3.1415927F * progress) * 0.075F;
            case QUICK_CROUCH -> pulse(progress, 1) * 0.065F;
            case DOUBLE_CROUCH -> pulse(progress, 2) * 0.075F;
            // Ramps in over the first fifth and out over the last fifth. For example, progress 0.1
            // gives 0.5 × 1 × 0.13 = 0.065, and anywhere from 0.2 to 0.8 the depth is the full
            // 0.13.
            case KNEEL -> Mth.m_14036_(progress * 5.0F, 0.0F, 1.0F)
                    * Mth.m_14036_((1.0F - progress) * 5.0F, 0.0F, 1.0F) * 0.13F;
            case NONE -> 0.0F;
        };
    }

    private static float pulse(float progress, int count) {
        // count sets the number of dips over the animation; the absolute value keeps the result
        // non-negative, so the depth never pushes the body upward.
        return Math.abs(Mth.m_14031_(3.1415927F * count * progress));
    }

    private static void renderText(RenderLivingEvent.Post<?, ?> event, Skeleton skeleton) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Text is skipped without a local player or when the value from m_20280_ exceeds 1024.
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_20280_(skeleton) > 1024.0D) {
            return;
        }
        ClientLegionSocialState.TextSample sample = ClientLegionSocialState.text(skeleton.m_19879_());
        if (sample == null || sample.alpha() <= 0.01F) {
            return;
        }
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // Lifts the text 0.62 above the skeleton's m_20206_ value.
        poseStack.m_85837_(0.0D, skeleton.m_20206_() + 0.62D, 0.0D);
        poseStack.m_252781_(minecraft.m_91290_().m_253208_());
        // The negative x and y factors mirror the glyph axes, and 0.024 sets the text size in
        // world units.
        poseStack.m_85841_(-0.024F, -0.024F, 0.024F);
        Font font = minecraft.f_91062_;
        float width = font.m_92852_(sample.text());
        // For example, alpha 0.5 gives 127, so color is 0x7FF4E7C4 and the background's top byte
        // is (int)(127 × 0.28) = 35.
        int alpha = Mth.m_14045_((int) (sample.alpha() * 255.0F), 0, 255);
        int color = (alpha << 24) | 0xF4E7C4;
        int background = ((int) (alpha * 0.28F)) << 24;
        MultiBufferSource buffer = event.getMultiBufferSource();
        font.m_272077_(sample.text(), -width / 2.0F, 0.0F, color, false, poseStack.m_85850_().m_252922_(), buffer,
                Font.DisplayMode.NORMAL, background, 15728880);
        // Pops only this text transform; the gesture transform was already popped above.
        poseStack.m_85849_();
    }

    private record ModelRestore(HumanoidModel<?> model, boolean wasCrouching) {
    }
}
