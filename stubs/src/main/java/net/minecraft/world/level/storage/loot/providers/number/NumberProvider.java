// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.loot.providers.number.NumberProvider: a number drawn for a loot roll.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

public interface NumberProvider {
    float m_142688_(LootContext context);

    default int m_142683_(LootContext context) { return Math.round(m_142688_(context)); }
}
