// Stand-in for Minecraft 1.20.1 net.minecraft.advancements.critereon.SimpleCriterionTrigger: fires for a player, awarding each of that player's unmet criteria whose conditions pass.
package net.minecraft.advancements.critereon;

import com.google.gson.JsonObject;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends AbstractCriterionTriggerInstance> implements CriterionTrigger<T> {
    protected abstract T m_7214_(JsonObject json, ContextAwarePredicate player, DeserializationContext context);

    @Override
    public final T m_5868_(JsonObject json, DeserializationContext context) {
        // This stub ignores any "player" condition in the json and always passes f_285567_,
        // whereas vanilla parses that field. Player conditions therefore never restrict criteria
        // here.
        return m_7214_(json, ContextAwarePredicate.f_285567_, context);
    }

    /** trigger */
    @SuppressWarnings("unchecked")
    protected void m_66234_(ServerPlayer player, Predicate<T> test) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        PlayerAdvancements progress = server.m_6846_().m_11296_(player);
        for (Advancement advancement : server.m_129889_().m_136028_()) {
            for (Map.Entry<String, Criterion> entry : advancement.m_138325_().entrySet()) {
                CriterionTriggerInstance instance = entry.getValue().m_11416_();
                if (instance != null && instance.m_7294_().equals(m_7295_())
                        && !progress.m_135996_(advancement).isGranted(entry.getKey()) && test.test((T) instance)) {
                    progress.m_135988_(advancement, entry.getKey());
                }
            }
        }
    }
}
