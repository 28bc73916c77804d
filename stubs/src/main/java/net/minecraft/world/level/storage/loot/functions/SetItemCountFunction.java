// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.loot.functions.SetItemCountFunction: sets the rolled stack's count.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class SetItemCountFunction implements LootItemFunction {
    private final NumberProvider value;

    private SetItemCountFunction(NumberProvider value) {
        this.value = value;
    }

    public static LootItemFunction.Builder m_165412_(NumberProvider value) { return () -> new SetItemCountFunction(value); }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        stack.m_41764_(value.m_142683_(context));
        return stack;
    }
}
