// Stand-in for Minecraft 1.20.1 net.minecraft.advancements.CriterionTriggerInstance: a trigger's conditions for one criterion.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public interface CriterionTriggerInstance {
    /** getCriterion: the id of the trigger these conditions belong to. */
    ResourceLocation m_7294_();
}
