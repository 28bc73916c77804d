// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.entity.RenderLayerParent: a renderer that carries layers over its model.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {
    M m_7200_();
}
