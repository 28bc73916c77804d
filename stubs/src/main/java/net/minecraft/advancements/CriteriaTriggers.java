// Stand-in for Minecraft 1.20.1 net.minecraft.advancements.CriteriaTriggers: the registered criterion triggers by id, with the vanilla one the mod's data uses.
package net.minecraft.advancements;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.critereon.InventoryChangeTrigger;
import net.minecraft.resources.ResourceLocation;

public class CriteriaTriggers {
    private static final Map<ResourceLocation, CriterionTrigger<?>> CRITERIA = new HashMap<>();
    /**
     * This stub registers only this trigger, so m_10597_ returns null for the other built-in ids
     * that vanilla registers.
     */
    public static final InventoryChangeTrigger INVENTORY_CHANGED = m_10595_(new InventoryChangeTrigger());

    public static synchronized <T extends CriterionTrigger<?>> T m_10595_(T trigger) {
        CriterionTrigger<?> old = CRITERIA.putIfAbsent(trigger.m_7295_(), trigger);
        if (old != null && old != trigger) throw new IllegalArgumentException("Duplicate criterion id " + trigger.m_7295_());
        return trigger;
    }

    @Nullable
    public static synchronized CriterionTrigger<?> m_10597_(ResourceLocation id) { return CRITERIA.get(id); }
}
