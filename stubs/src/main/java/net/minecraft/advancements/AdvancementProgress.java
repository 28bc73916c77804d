// Stand-in for Minecraft 1.20.1 net.minecraft.advancements.AdvancementProgress: which criteria of an advancement one player has.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> granted = new LinkedHashSet<>();

    public AdvancementProgress(Advancement advancement) {
        this.advancement = advancement;
    }

    public boolean m_8193_() {
        String[][] requirements = advancement.m_138329_();
        if (requirements.length == 0) return false;
        for (String[] group : requirements) {
            boolean any = false;
            for (String name : group) any |= granted.contains(name);
            if (!any) return false;
        }
        return true;
    }

    public boolean isGranted(String criterion) { return granted.contains(criterion); }

    /** grantProgress: false if the criterion is unknown or already held. */
    public boolean m_8196_(String criterion) {
        return advancement.m_138325_().containsKey(criterion) && granted.add(criterion);
    }
}
