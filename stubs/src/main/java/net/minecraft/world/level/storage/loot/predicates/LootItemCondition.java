// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.loot.predicates.LootItemCondition: a test a roll must pass.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    interface Builder {
        LootItemCondition m_6409_();

        /** invert */
        default Builder m_81807_() {
            return () -> {
                LootItemCondition condition = m_6409_();
                return context -> !condition.test(context);
            };
        }
    }
}
