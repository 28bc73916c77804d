// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.loot.LootTable (with Forge's pool access): named pools rolled in order.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    private final List<LootPool> pools = new ArrayList<>();

    public LootTable(LootPool... pools) {
        for (LootPool pool : pools) addPool(pool);
    }

    public void addPool(LootPool pool) {
        for (LootPool existing : pools) {
            if (existing == pool || existing.getName() != null && existing.getName().equals(pool.getName())) {
                throw new RuntimeException("Attempted to add a duplicate pool to loot table: " + pool.getName());
            }
        }
        pools.add(pool);
    }

    @Nullable
    public LootPool getPool(String name) {
        for (LootPool pool : pools) {
            if (name.equals(pool.getName())) return pool;
        }
        return null;
    }

    /** Every pool's roll, in order. */
    public List<ItemStack> getRandomItems(LootContext context) {
        List<ItemStack> out = new ArrayList<>();
        // Stacks are collected as rolled; vanilla also splits any stack larger than its maximum
        // size, which this stub does not.
        for (LootPool pool : pools) pool.m_79053_(out::add, context);
        return out;
    }
}
