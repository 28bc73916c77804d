// Stand-in for the host's net.minecraft.advancements.critereon.AbstractCriterionTriggerInstance (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.advancements.critereon;

public class AbstractCriterionTriggerInstance {
}
