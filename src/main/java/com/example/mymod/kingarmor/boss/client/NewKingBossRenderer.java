/*
 * Renders NewKingBossEntity as a humanoid model with armor and held-item layers, using the vanilla
 * wither skeleton texture for every instance. The body is scaled by encounter phase. During the
 * LONE_KING phase a crown halo from KingAuraAnimationRenderer is drawn after the normal model
 * render, sized and faded by conquest layers and offset from the body along its yaw.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.KingAuraAnimationRenderer;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class NewKingBossRenderer extends MobRenderer<NewKingBossEntity, HumanoidModel<NewKingBossEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("minecraft",
            "textures/entity/skeleton/wither_skeleton.png");

    public NewKingBossRenderer(EntityRendererProvider.Context context) {
        // 0.58 is the shadow radius passed to MobRenderer.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_)), 0.58F);
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
        this.m_115326_(new ItemInHandLayer(this, context.m_234598_()));
    }

    @Override
    protected void m_7546_(NewKingBossEntity entity, PoseStack poseStack, float partialTick) {
        // The body is slightly smaller while the phase protects combatants than in any other
        // phase.
        float scale = entity.getEncounterPhase().protectsCombatants() ? 1.06F : 1.10F;
        poseStack.m_85841_(scale, scale, scale);
    }

    @Override
    public void m_7392_(NewKingBossEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // The model and its layers render first; the halo is then drawn with the same pose stack
        // and buffers.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        renderCrownHalo(entity, poseStack, bufferSource, partialTick);
    }

    private void renderCrownHalo(NewKingBossEntity entity, PoseStack poseStack,
                                 MultiBufferSource bufferSource, float partialTick) {
        if (entity.getEncounterPhase() != NewKingEncounterPhase.LONE_KING) return;

        // The animation frame advances every 2 ticks, smoothed by partialTick, and floorMod wraps
        // it over FRAMES.
        int frame = Math.floorMod((int) ((entity.f_19797_ + partialTick) / 2.0F),
                KingAuraAnimationRenderer.FRAMES.length);
        // Conquest layers are normalised so that 30 or more gives 1. Size runs from 2.25 to 2.9,
        // plus 0.32 while warning code 1 is active, all scaled by a sine pulse of ±3.5%. Alpha
        // rises from 0.72 to 0.95.
        float layers = Math.min(1.0F, entity.getConquestLayers() / 30.0F);
        float pulse = 1.0F + (float) Math.sin((entity.f_19797_ + partialTick) * 0.12F) * 0.035F;
        float size = (2.25F + layers * 0.65F + (entity.getWarning() == 1 ? 0.32F : 0.0F)) * pulse;
        float alpha = 0.72F + layers * 0.23F;

        // The push here and the matching pop keep the halo's translation and rotation from leaking
        // into later rendering.
        poseStack.m_85836_();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        // Converts degrees to radians. The vector (sin, 0, -cos) of the yaw then places the halo
        // 0.38 blocks along it, at a height of 1.82.
        double yawRadians = bodyYaw * 0.017453292F;
        Vec3 backward = new Vec3(Math.sin(yawRadians), 0.0D, -Math.cos(yawRadians));
        poseStack.m_85837_(backward.f_82479_ * 0.38D, 1.82D, backward.f_82481_ * 0.38D);
        // Rotates by 180 minus bodyYaw about Axis.f_252436_ so the halo turns with the body.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        KingAuraAnimationRenderer.renderRoyalBackHalo(poseStack, bufferSource,
                KingAuraAnimationRenderer.FRAMES[frame], size, alpha, entity.f_19797_ + partialTick);
        poseStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(NewKingBossEntity entity) {
        // The same texture is returned for every boss instance and every phase.
        return TEXTURE;
    }
}
