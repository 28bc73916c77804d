// Stand-in for Minecraft 1.20.1 net.minecraft.advancements.critereon.InventoryChangeTrigger: minecraft:inventory_changed, met when the player's inventory holds an item for each of its item conditions (the "items" id lists the mod's data uses).
package net.minecraft.advancements.critereon;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class InventoryChangeTrigger extends SimpleCriterionTrigger<InventoryChangeTrigger.TriggerInstance> {
    private static final ResourceLocation ID = new ResourceLocation("inventory_changed");

    @Override
    public ResourceLocation m_7295_() {
        return ID;
    }

    @Override
    protected TriggerInstance m_7214_(JsonObject json, ContextAwarePredicate player, DeserializationContext context) {
        List<Set<ResourceLocation>> conditions = new ArrayList<>();
        if (json.has("items")) {
            for (JsonElement condition : json.getAsJsonArray("items")) {
                Set<ResourceLocation> ids = new HashSet<>();
                JsonObject object = condition.getAsJsonObject();
                if (object.has("items")) {
                    for (JsonElement id : object.getAsJsonArray("items")) ids.add(new ResourceLocation(id.getAsString()));
                }
                conditions.add(ids);
            }
        }
        return new TriggerInstance(player, conditions);
    }

    /** The player's inventory changed: award each unmet criterion whose conditions it now meets. */
    public void trigger(ServerPlayer player, Inventory inventory) {
        m_66234_(player, instance -> instance.matches(inventory));
    }

    public static class TriggerInstance extends AbstractCriterionTriggerInstance {
        private final List<Set<ResourceLocation>> conditions;

        public TriggerInstance(ContextAwarePredicate player, List<Set<ResourceLocation>> conditions) {
            super(ID, player);
            this.conditions = conditions;
        }

        /** Each condition is met by some stack the inventory holds (a condition naming no item takes any). */
        boolean matches(Inventory inventory) {
            for (Set<ResourceLocation> ids : conditions) {
                boolean found = false;
                for (int slot = 0; slot < inventory.m_6643_() && !found; slot++) {
                    ItemStack stack = inventory.m_8020_(slot);
                    found = !stack.m_41619_() && (ids.isEmpty() || ids.contains(ForgeRegistries.ITEMS.getKey(stack.m_41720_())));
                }
                if (!found) return false;
            }
            return true;
        }
    }
}
