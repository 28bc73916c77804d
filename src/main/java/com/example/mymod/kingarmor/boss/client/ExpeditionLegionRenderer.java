/*
 * Draws the expedition legion entity with skeleton models and the vanilla skeleton texture,
 * stacking armour, held-item and head layers. It also scales each legion by rank and by how far
 * its entrance has progressed. The factory is registered for the legion type during client setup.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class ExpeditionLegionRenderer extends MobRenderer<ExpeditionLegionEntity,
        SkeletonModel<ExpeditionLegionEntity>> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("minecraft", "textures/entity/skeleton/skeleton.png");

    public ExpeditionLegionRenderer(EntityRendererProvider.Context context) {
        super(context, new SkeletonModel<>(context.m_174023_(ModelLayers.f_171236_)), 0.42F);
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new SkeletonModel<>(context.m_174023_(ModelLayers.f_171238_)),
                new SkeletonModel<>(context.m_174023_(ModelLayers.f_171239_)),
                context.m_266367_()));
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        this.m_115326_(new CustomHeadLayer<>(this, context.m_174027_(), context.m_234598_()));
    }

    @Override
    protected void m_7546_(ExpeditionLegionEntity entity, PoseStack poseStack, float partialTick) {
        // Captains are drawn 8% larger at every stage of the entrance.
        float base = entity.isCaptain() ? 1.08F : 1.0F;
        // Grow from 30% to full size over the entrance, eased with a smoothstep curve.
        float entrance = 1.0F - Mth.m_14036_((entity.getEntranceTicks() - partialTick) / 20.0F, 0.0F, 1.0F);
        // Entrance ticks of 20 or more give a scale of 0.30 × base. Ten ticks give smoothstep 0.5
        // and a scale of 0.65, and 0 or fewer give full base size, which is 1.08 for a captain.
        entrance = entrance * entrance * (3.0F - 2.0F * entrance);
        float scale = base * (0.30F + entrance * 0.70F);
        poseStack.m_85841_(scale, scale, scale);
    }

    @Override
    public ResourceLocation m_5478_(ExpeditionLegionEntity entity) {
        // Every legion, captain or not, uses this one texture.
        return TEXTURE;
    }
}
