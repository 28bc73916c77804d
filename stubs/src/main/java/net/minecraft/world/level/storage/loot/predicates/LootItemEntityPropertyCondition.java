// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.loot.predicates.LootItemEntityPropertyCondition: the roll's entity must match a predicate.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.world.level.storage.loot.LootContext;

public class LootItemEntityPropertyCondition implements LootItemCondition {
    private final EntityPredicate predicate;
    private final LootContext.EntityTarget target;

    private LootItemEntityPropertyCondition(EntityPredicate predicate, LootContext.EntityTarget target) {
        this.predicate = predicate;
        this.target = target;
    }

    public static LootItemCondition.Builder m_81867_(LootContext.EntityTarget target, EntityPredicate predicate) {
        return () -> new LootItemEntityPropertyCondition(predicate, target);
    }

    /**
     * The predicate is given only the entity here, while vanilla's condition also passes the level
     * and the loot origin position, which position-based entity predicates rely on.
     */
    @Override
    public boolean test(LootContext context) { return predicate.matches(context.entity(target)); }
}
