/*
 * Advancement criterion that passes when a player has met enough distinct pieces of the starlight
 * armor set. It counts either the codex observations stored in player data or the tagged items the
 * player is carrying. The trigger reads required_count from the criterion JSON into an Instance,
 * and trigger(player) has every listening Instance test that player. Each test takes the larger of
 * the two counts, so recorded observations can satisfy it even when nothing is carried.
 */
package com.example.mymod.advancement;

import com.example.mymod.codex.CodexEntries;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.advancements.critereon.AbstractCriterionTriggerInstance;
import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class StarlightArmorCountTrigger
        extends SimpleCriterionTrigger<StarlightArmorCountTrigger.Instance> {
    /**
     * Id under which the trigger is registered; every Instance also passes it to its super
     * constructor.
     */
    public static final ResourceLocation ID =
            new ResourceLocation("fantasyweapons", "starlight_armor_count");
    /**
     * Shared singleton; callers fire the criterion through this object.
     */
    public static final StarlightArmorCountTrigger INSTANCE = new StarlightArmorCountTrigger();
    /**
     * Only items in this tag are counted from the player's slots.
     */
    private static final TagKey<Item> STARLIGHT_ARMOR =
            ItemTags.create(new ResourceLocation("fantasyweapons", "starlight_armor"));

    public ResourceLocation m_7295_() {
        return ID;
    }

    public StarlightArmorCountTrigger.Instance m_7214_(
            JsonObject json,
            ContextAwarePredicate conditions,
            DeserializationContext context
    ) {
        // A missing required_count defaults to 1, so one piece is enough; a non-numeric value
        // fails in getAsInt.
        int requiredCount = json.has("required_count") ? json.get("required_count").getAsInt() : 1;
        return new StarlightArmorCountTrigger.Instance(conditions, requiredCount);
    }

    public void trigger(ServerPlayer player) {
        // Passes m_66234_ a predicate that runs test with this player for each Instance.
        m_66234_(player, instance -> instance.test(player));
    }

    public static class Instance extends AbstractCriterionTriggerInstance {
        private final int requiredCount;

        public Instance(ContextAwarePredicate conditions, int requiredCount) {
            super(ID, conditions);
            this.requiredCount = requiredCount;
        }

        public boolean test(ServerPlayer player) {
            // Counts how many STARLIGHT_SET piece ids the player's data marks as observed, or 0
            // when PlayerDataAccess returns no data.
            int observedCount = PlayerDataAccess.get(player)
                    .map(data -> (int) CodexEntries.STARLIGHT_SET.pieceIds().stream()
                            .filter(data::hasObservedCodexItem)
                            .count())
                    .orElse(0);
            // A set of registry names makes copies of one item count once, e.g. two identical
            // chestplates and one helmet give 2.
            Set<ResourceLocation> distinct = new HashSet<>();
            // The same tag scan runs over three slot collections (f_35974_, m_6168_(), f_35976_);
            // stacks whose item has no registry name are skipped.
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (!stack.m_41619_() && stack.m_204117_(STARLIGHT_ARMOR)) {
                    ResourceLocation regName = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                    if (regName != null) {
                        distinct.add(regName);
                    }
                }
            }
            for (ItemStack stack : player.m_6168_()) {
                if (!stack.m_41619_() && stack.m_204117_(STARLIGHT_ARMOR)) {
                    ResourceLocation regName = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                    if (regName != null) {
                        distinct.add(regName);
                    }
                }
            }
            for (ItemStack stack : player.m_150109_().f_35976_) {
                if (!stack.m_41619_() && stack.m_204117_(STARLIGHT_ARMOR)) {
                    ResourceLocation regName = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                    if (regName != null) {
                        distinct.add(regName);
                    }
                }
            }
            // Example: with required_count 4, 2 observed and three distinct tagged items held, the
            // max is 3, so the test fails.
            return Math.max(observedCount, distinct.size()) >= requiredCount;
        }
    }

}
