// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.entity.EntityRenderDispatcher: builds renderers from the registered providers and dispatches render calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import org.joml.Quaternionf;

/**
 * Picks a renderer per entity and creates it on first use. Players always share one non-slim
 * player renderer, where Minecraft chooses slim or wide by skin. Other types get their registered
 * provider's renderer, cached by type, and unregistered skeletons fall back to a shared skeleton
 * renderer. Rendering only translates and calls the renderer, without Minecraft's shadows, fire or
 * hitboxes.
 */
public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, new EntityModelSet());
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private PlayerRenderer playerRenderer;
    private SkeletonRenderer skeletonRenderer;
    private final Quaternionf cameraOrientation = new Quaternionf();

    /** Points the dispatcher at the frame's camera (GameRenderer does this before rendering the level). */
    public void m_114408_(Camera camera) {
        cameraOrientation.set(camera.m_253121_());
    }

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer) {
            if (playerRenderer == null) playerRenderer = new PlayerRenderer(context, false);
            return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderer;
        }
        EntityRendererProvider<?> provider = EntityRenderers.providerFor(entity.m_6095_());
        if (provider != null) {
            return (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.m_6095_(), t -> provider.m_174009_(context));
        }
        if (entity instanceof AbstractSkeleton) {
            if (skeletonRenderer == null) skeletonRenderer = new SkeletonRenderer(context);
            return (EntityRenderer<? super T>) (EntityRenderer<?>) skeletonRenderer;
        }
        return null;
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }
}
