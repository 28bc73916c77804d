/*
 * Counts up a per-item stack value, "JourneyLayers", kept in the tag of the item in armor slot 0,
 * and turns it into a MULTIPLY_TOTAL attribute modifier with a fixed UUID. Each 20 ticks it rises
 * by one while player.m_20142_() holds, up to MAX_LAYERS, and falls by one otherwise. While layers
 * are above zero, two static maps keyed by player UUID track food drops and give points back.
 * Those maps are cleared when the item is not worn, when layers reach zero, on logout and on
 * respawn.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class TravelerBootsEffectHandler {

    /**
     * At 6 layers times 0.05 the modifier amount is 0.3, so MULTIPLY_TOTAL scales the attribute to
     * 1.3 times its value.
     */
    private static final int MAX_LAYERS = 6;
    private static final double SPEED_PER_LAYER = 0.05;
    /**
     * The fixed UUID lets each update remove the previous modifier before adding a new one, so
     * modifiers never stack.
     */
    private static final UUID TRAVELER_SPEED_MODIFIER_ID = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");

    /**
     * Holds the food level seen on the previous active tick, used to measure how much was lost
     * since then.
     */
    private static final Map<UUID, Integer> lastFoodLevel = new HashMap<>();

    /**
     * Holds lost food that has not yet been given back, carried from tick to tick.
     */
    private static final Map<UUID, Float> accumulatedLoss = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Player player = event.player;
        // The method stops here when the f_46443_ flag is set, so everything below runs only where
        // that flag is false.
        if (player.m_9236_().f_46443_) {
            return;
        }

        UUID playerId = player.m_20148_();
        ItemStack boots = player.m_150109_().m_36052_(0); // 0 = Boots
        int journeyLayers = boots.m_41782_() ? boots.m_41783_().m_128451_("JourneyLayers") : 0;

        // If another item is in the slot, a positive count left in its tag is set back to zero.
        if (boots.m_41720_() != MyMod.TRAVELER_BOOTS.get()) {
            if (journeyLayers > 0) {
                boots.m_41784_().m_128405_("JourneyLayers", 0);
            }
            updatePlayerAttributes(player, 0); // the bonus leaves with the boots, whatever is worn now
            clearRuntimeData(playerId); 
            return;
        }

        boolean needsAttributeUpdate = false;
        if (player.m_20142_()) {
            // The step uses f_19797_ % 20, so going from 0 to 6 layers takes six such ticks.
            if (player.f_19797_ % 20 == 0 && journeyLayers < MAX_LAYERS) {
                journeyLayers++;
                needsAttributeUpdate = true;
            }
        } else {
            if (player.f_19797_ % 20 == 0 && journeyLayers > 0) {
                journeyLayers--;
                needsAttributeUpdate = true;
            }
        }

        int currentLayersInTag = boots.m_41784_().m_128451_("JourneyLayers");
        // The tag is written and the modifier rebuilt only when the count changed this tick.
        if (journeyLayers != currentLayersInTag || needsAttributeUpdate) {
            boots.m_41784_().m_128405_("JourneyLayers", journeyLayers);
            updatePlayerAttributes(player, journeyLayers);
        }

        
        if (journeyLayers > 0) {
            
            int currentFood = player.m_36324_().m_38702_();
            float currentSaturation = player.m_36324_().m_38722_();
            // The default is the current level, so the first active tick records no loss.
            int lastFood = lastFoodLevel.getOrDefault(playerId, currentFood);

            if (currentFood < lastFood) {
                float loss = lastFood - currentFood;

                
                if (lastFood == 20 && currentFood == 19 && currentSaturation < player.m_36324_().m_38722_()) {

                }
                float currentAccumulated = accumulatedLoss.getOrDefault(playerId, 0.0f);
                currentAccumulated += loss;

                // At most one point comes back per tick. For example, a drop from 18 to 15 adds 3,
                // one point is returned, and 1 carries over.
                if (currentAccumulated >= 2.0f) {
                    // Give back one food point for every two lost while the boots are active
                    player.m_36324_().m_38707_(1, 0.1f);
                    currentAccumulated -= 2.0f;
                }
                accumulatedLoss.put(playerId, currentAccumulated);
            }

            // The level is read after any refund, so the returned point becomes part of the next
            // baseline.
            lastFoodLevel.put(playerId, player.m_36324_().m_38702_());
        } else {
            // With no layers, both baselines are dropped so that counting starts fresh later.
            clearRuntimeData(playerId);
        }
    }

    private static void updatePlayerAttributes(Player player, int layers) {
        AttributeInstance speedAttribute = player.m_21051_(Attributes.f_22279_);
        // If the player has no instance of this attribute, nothing is changed.
        if (speedAttribute == null) {
            return;
        }

        // Always remove the old modifier to ensure it refreshes
        speedAttribute.m_22120_(TRAVELER_SPEED_MODIFIER_ID);

        // Only add a modifier if there are layers to apply
        if (layers > 0) {
            double speedBoost = SPEED_PER_LAYER * layers;
            AttributeModifier modifier = new AttributeModifier(
                    TRAVELER_SPEED_MODIFIER_ID,
                    "Traveler Speed Boost",
                    speedBoost,
                    AttributeModifier.Operation.MULTIPLY_TOTAL
            );
            speedAttribute.m_22118_(modifier);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        cleanUp(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        cleanUp(event.getEntity());
    }

    /**
     * Removes only this handler's modifier by its UUID and then forgets the tracked food data.
     */
    private static void cleanUp(Player player) {
        if (player.m_21051_(Attributes.f_22279_) != null) {
            player.m_21051_(Attributes.f_22279_).m_22120_(TRAVELER_SPEED_MODIFIER_ID);
        }
        clearRuntimeData(player.m_20148_());
    }

    /**
     * Public and also called from the tick handler; removing a missing key leaves the maps
     * unchanged.
     */
    public static void clearRuntimeData(UUID playerId) {
        lastFoodLevel.remove(playerId);
        accumulatedLoss.remove(playerId);
    }
}
