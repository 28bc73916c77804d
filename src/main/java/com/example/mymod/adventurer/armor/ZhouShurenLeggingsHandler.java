/*
 * Halves non-true damage taken by a player whose leg slot holds the Zhou Shuren leggings and
 * charges the removed half against the food level. Any part of a food point left over after a hit
 * is kept in the player's persistent data under HUNGER_FRACTION_KEY and added to the next hit, so
 * repeated small hits still drain food. A separate end-of-tick check runs every 20 ticks and adds
 * food and saturation when the wearer stands on ground accepted by isNaturalDirtBelow. Both
 * handlers read and write the same FoodData, so the dirt bonus can refill what damage conversion
 * used up.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;
import com.example.mymod.combat.TrueDamageService;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Implements Zhou Shuren leggings damage-to-hunger conversion and hunger restoration on dirt.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ZhouShurenLeggingsHandler {
    /**
     * Holds the part of a food point not yet charged, carried from one converted hit to the next.
     */
    private static final String HUNGER_FRACTION_KEY = "fantasyweapons:zhou_shuren_hunger_fraction";
    /**
     * Conversion only runs while the food level is at least this value; below it the player takes
     * the full damage and no hunger is charged.
     */
    private static final int MINIMUM_FOOD = 5;

    private ZhouShurenLeggingsHandler() {
    }

    /**
     * Reduce incoming damage to 50 percent and convert the depleted 50 percent into hunger.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (player.m_9236_().f_46443_ || event.getAmount() <= 0.0F || TrueDamageService.isTrueDamage(event.getSource())) {
            return;
        }
        if (!player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.ZHOU_SHUREN_LEGGINGS.get())) {
            return;
        }
        FoodData foodData = player.m_36324_();
        if (foodData.m_38702_() < MINIMUM_FOOD) {
            return;
        }

        // Example: 7 damage gives 3.5 converted, and the event keeps the other 3.5; with 0.8
        // already stored, the accumulated cost becomes 4.3.
        float convertedDamage = event.getAmount() * 0.5F;
        event.setAmount(event.getAmount() - convertedDamage);
        float accumulatedCost = player.getPersistentData().m_128457_(HUNGER_FRACTION_KEY) + convertedDamage;
        // With 4.3 this gives 4 whole food points, which are removed with the result clamped at
        // zero, and 0.3 is stored for the next hit.
        int wholeFoodCost = Mth.m_14143_(accumulatedCost);
        if (wholeFoodCost > 0) {
            foodData.m_38705_(Math.max(0, foodData.m_38702_() - wholeFoodCost));
            accumulatedCost -= wholeFoodCost;
        }
        player.getPersistentData().m_128350_(HUNGER_FRACTION_KEY, accumulatedCost);
    }

    /**
     * Restore hunger every second when standing on natural dirt with the leggings equipped.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only at the end phase of every 20th tick, so the +2 food below is granted at most
        // once per interval.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_ || event.player.f_19797_ % 20 != 0) {
            return;
        }
        if (!event.player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.ZHOU_SHUREN_LEGGINGS.get())
                || !event.player.m_20096_()
                || !isNaturalDirtBelow(event.player)) {
            return;
        }
        FoodData foodData = event.player.m_36324_();
        // Food is capped at 20, and saturation is capped at the new food value; for example, food
        // 19 with saturation 18.5 becomes 20 food and 20 saturation.
        int restoredFood = Math.min(20, foodData.m_38702_() + 2);
        float restoredSaturation = Math.min(restoredFood, foodData.m_38722_() + 2.0F);
        // The setters are called only when a value changes, so a full bar leaves FoodData
        // untouched.
        if (restoredFood != foodData.m_38702_()) {
            foodData.m_38705_(restoredFood);
        }
        if (restoredSaturation != foodData.m_38722_()) {
            foodData.m_38717_(restoredSaturation);
        }
    }

    /**
     * Check whether the block just below the player counts as natural dirt.
     */
    private static boolean isNaturalDirtBelow(Player player) {
        // The 0.01 downward offset makes a height lying exactly on a block boundary map to the
        // block below it rather than the one above.
        BlockPos groundPos = BlockPos.m_274561_(
                player.m_20185_(),
                player.m_20191_().f_82289_ - 0.01D,
                player.m_20189_());
        BlockState ground = player.m_9236_().m_8055_(groundPos);
        // Ground counts when its state is in the block tag or is one of two specific blocks.
        return ground.m_204336_(BlockTags.f_144274_)
                || ground.m_60713_(Blocks.f_220864_)
                || ground.m_60713_(Blocks.f_220834_);
    }
}
