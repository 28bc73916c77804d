// Stand-in for Minecraft 1.20.1 net.minecraft.client.model.TridentModel: the thrown trident's model; renders nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;

public class TridentModel extends Model {
    private final ModelPart root;

    public TridentModel(ModelPart root) {
        super(RenderType::m_110458_);
        this.root = root;
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        // Colour and alpha are dropped here; Minecraft passes them on to the part render.
        root.m_104301_(poseStack, consumer, light, overlay);
    }
}
