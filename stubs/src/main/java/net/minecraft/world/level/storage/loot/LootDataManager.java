// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.loot.LootDataManager: the server's loot tables; each loads once (empty: no vanilla data ships) and passes through Forge's LootTableLoadEvent.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;

public class LootDataManager {
    private final Map<ResourceLocation, LootTable> tables = new HashMap<>();

    /** getLootTable: loaded on first request, as the data reload would; a canceled load leaves the table empty. */
    public synchronized LootTable m_278676_(ResourceLocation id) {
        return tables.computeIfAbsent(id, key -> {
            LootTableLoadEvent event = new LootTableLoadEvent(key, new LootTable());
            return MinecraftForge.EVENT_BUS.post(event) ? new LootTable() : event.getTable();
        });
    }
}
