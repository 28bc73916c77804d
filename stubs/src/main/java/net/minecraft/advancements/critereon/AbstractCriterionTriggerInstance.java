// Stand-in for Minecraft 1.20.1 net.minecraft.advancements.critereon.AbstractCriterionTriggerInstance: conditions tied to a trigger id and a player predicate.
package net.minecraft.advancements.critereon;

import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractCriterionTriggerInstance implements CriterionTriggerInstance {
    private final ResourceLocation criterion;

    /**
     * Unlike Minecraft, player is not kept.
     */
    public AbstractCriterionTriggerInstance(ResourceLocation criterion, ContextAwarePredicate player) {
        this.criterion = criterion;
    }

    @Override
    public ResourceLocation m_7294_() { return criterion; }
}
