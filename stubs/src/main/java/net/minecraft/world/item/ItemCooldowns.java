// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.ItemCooldowns: per-item cooldowns counted in ticks; the player's tick calls tick().
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private record Instance(int start, int end) {
    }

    private final Map<Item, Instance> cooldowns = new HashMap<>();
    private int tickCount;

    /** isOnCooldown */
    public boolean m_41519_(Item item) {
        return m_41521_(item, 0.0F) > 0.0F;
    }

    /** getCooldownPercent: the share of the cooldown still to run. */
    public float m_41521_(Item item, float partialTicks) {
        Instance instance = cooldowns.get(item);
        if (instance == null) {
            return 0.0F;
        }
        float total = instance.end - instance.start;
        float left = instance.end - (tickCount + partialTicks);
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    /** tick: one tick passes; finished cooldowns are dropped. */
    public void m_41518_() {
        tickCount++;
        cooldowns.values().removeIf(instance -> instance.end <= tickCount);
    }

    /** Plain-named entry for the player's tick. */
    public void tick() {
        m_41518_();
    }

    /** addCooldown */
    public void m_41524_(Item item, int ticks) {
        cooldowns.put(item, new Instance(tickCount, tickCount + ticks));
    }

    /** removeCooldown */
    public void m_41527_(Item item) {
        cooldowns.remove(item);
    }
}
