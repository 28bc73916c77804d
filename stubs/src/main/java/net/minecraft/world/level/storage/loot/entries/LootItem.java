// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.loot.entries.LootItem: an entry yielding one of an item.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public class LootItem extends LootPoolSingletonContainer {
    private final Item item;

    private LootItem(Item item, int weight, List<LootItemFunction> functions) {
        super(weight, functions);
        this.item = item;
    }

    @Override
    protected void m_6948_(Consumer<ItemStack> out, LootContext context) { out.accept(new ItemStack(item)); }

    /** lootTableItem */
    public static LootPoolSingletonContainer.Builder<?> m_79579_(ItemLike item) {
        Item resolved = item.m_5456_();
        return m_79687_((weight, functions) -> new LootItem(resolved, weight, functions));
    }
}
