// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer: a weighted pool entry yielding one stack, changed by its functions.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public abstract class LootPoolSingletonContainer {
    /**
     * The weight is used as stored, with no quality to adjust it by luck, and the entry has no
     * conditions of its own, whereas vanilla entries carry both.
     */
    private final int weight;
    private final List<LootItemFunction> functions;

    protected LootPoolSingletonContainer(int weight, List<LootItemFunction> functions) {
        this.weight = weight;
        this.functions = List.copyOf(functions);
    }

    public int weight() { return weight; }

    /** The entry's own stack(s), before functions. */
    protected abstract void m_6948_(Consumer<ItemStack> out, LootContext context);

    public void createItemStack(Consumer<ItemStack> out, LootContext context) {
        m_6948_(stack -> {
            for (LootItemFunction function : functions) stack = function.apply(stack, context);
            out.accept(stack);
        }, context);
    }

    /** simpleBuilder: a builder for an entry made from its weight and functions. */
    public static Builder<?> m_79687_(EntryConstructor constructor) { return new DummyBuilder(constructor); }

    @FunctionalInterface
    public interface EntryConstructor {
        LootPoolSingletonContainer build(int weight, List<LootItemFunction> functions);
    }

    public abstract static class Builder<T extends Builder<T>> {
        protected int weight = 1;
        protected final List<LootItemFunction> functions = new ArrayList<>();

        protected abstract T m_6897_();

        public T m_79707_(int weight) {
            this.weight = weight;
            return m_6897_();
        }

        public T m_79078_(LootItemFunction.Builder function) {
            functions.add(function.m_7453_());
            return m_6897_();
        }

        public abstract LootPoolSingletonContainer m_7512_();
    }

    public static class DummyBuilder extends Builder<DummyBuilder> {
        private final EntryConstructor constructor;

        public DummyBuilder(EntryConstructor constructor) {
            this.constructor = constructor;
        }

        @Override
        protected DummyBuilder m_6897_() { return this; }

        @Override
        public LootPoolSingletonContainer m_7512_() { return constructor.build(weight, functions); }
    }
}
