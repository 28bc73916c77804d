// Stand-in for Minecraft 1.20.1 net.minecraft.advancements.Criterion: one named requirement of an advancement, with its trigger's conditions.
package net.minecraft.advancements;

import javax.annotation.Nullable;

public class Criterion {
    @Nullable
    private final CriterionTriggerInstance instance;

    public Criterion(@Nullable CriterionTriggerInstance instance) {
        this.instance = instance;
    }

    /** getTrigger: null when the trigger is not registered (e.g. minecraft:impossible). */
    @Nullable
    public CriterionTriggerInstance m_11416_() { return instance; }
}
