// Stand-in for Minecraft 1.20.1 net.minecraft.advancements.Advancement: an advancement's id, named criteria and requirement groups.
package net.minecraft.advancements;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final Map<String, Criterion> criteria;
    private final String[][] requirements;

    public Advancement(ResourceLocation id, Map<String, Criterion> criteria, String[][] requirements) {
        this.id = id;
        this.criteria = Collections.unmodifiableMap(new LinkedHashMap<>(criteria));
        this.requirements = requirements;
    }

    public ResourceLocation m_138327_() { return id; }

    public Map<String, Criterion> m_138325_() { return criteria; }

    /** getRequirements: done when every group has one criterion granted. */
    public String[][] m_138329_() { return requirements; }

    @Override
    public String toString() { return "Advancement{" + id + "}"; }
}
