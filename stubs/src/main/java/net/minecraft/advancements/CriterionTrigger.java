// Stand-in for Minecraft 1.20.1 net.minecraft.advancements.CriterionTrigger: a trigger kind, by id, that reads its conditions from JSON.
package net.minecraft.advancements;

import com.google.gson.JsonObject;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.resources.ResourceLocation;

public interface CriterionTrigger<T extends CriterionTriggerInstance> {
    ResourceLocation m_7295_();

    /** createInstance */
    T m_5868_(JsonObject conditions, DeserializationContext context);
}
