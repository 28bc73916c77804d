// Stand-in for Minecraft 1.20.1 net.minecraft.client.model.geom.EntityModelSet: bakes layers into part trees (with the humanoid/trident part names).
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

public class EntityModelSet {
    private static final String[] PARTS = {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg",
            "left_sleeve", "right_sleeve", "left_pants", "right_pants", "jacket", "cloak", "ear", "pole"};

    public ModelPart m_171103_(ModelLayerLocation layer) {
        Map<String, ModelPart> children = new HashMap<>();
        for (String name : PARTS) children.put(name, new ModelPart(Map.of()));
        return new ModelPart(children);
    }
}
