// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.loot.LootPool: rolls, conditions and weighted entries (named, as Forge has it).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    @Nullable
    private final String name;
    private final NumberProvider rolls;
    private final List<LootPoolSingletonContainer> entries;
    private final List<LootItemCondition> conditions;

    private LootPool(@Nullable String name, NumberProvider rolls, List<LootPoolSingletonContainer> entries, List<LootItemCondition> conditions) {
        this.name = name;
        this.rolls = rolls;
        this.entries = List.copyOf(entries);
        this.conditions = List.copyOf(conditions);
    }

    public static Builder m_79043_() { return new Builder(); }

    @Nullable
    public String getName() { return name; }

    /** addRandomItems: if every condition holds, each roll picks one entry by weight. */
    public void m_79053_(Consumer<ItemStack> out, LootContext context) {
        for (LootItemCondition condition : conditions) {
            if (!condition.test(context)) return;
        }
        // Weights are summed as stored, without the quality and luck adjustment that vanilla
        // applies to each entry.
        int total = 0;
        for (LootPoolSingletonContainer entry : entries) total += entry.weight();
        if (total <= 0) return;
        // The roll count comes from the rolls provider alone; vanilla also adds bonus rolls scaled
        // by luck.
        for (int roll = rolls.m_142683_(context); roll > 0; roll--) {
            int pick = context.m_230907_().m_188503_(total);
            for (LootPoolSingletonContainer entry : entries) {
                pick -= entry.weight();
                if (pick < 0) {
                    entry.createItemStack(out, context);
                    break;
                }
            }
        }
    }

    public static class Builder {
        @Nullable
        private String name;
        private NumberProvider rolls = ConstantValue.m_165692_(1.0F);
        private final List<LootPoolSingletonContainer> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder m_165133_(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder m_79076_(LootPoolSingletonContainer.Builder<?> entry) {
            entries.add(entry.m_7512_());
            return this;
        }

        public Builder m_79080_(LootItemCondition.Builder condition) {
            conditions.add(condition.m_6409_());
            return this;
        }

        public LootPool m_79082_() { return new LootPool(name, rolls, entries, conditions); }
    }
}
