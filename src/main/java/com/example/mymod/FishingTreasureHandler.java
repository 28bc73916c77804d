/*
 * Adds an extra pool to the vanilla fishing treasure loot table as it loads, so a treasure catch
 * can also yield mod items. The table id is compared as a string. A 24-entry pool is built and
 * appended to the loaded table, and tables with any other id are left unchanged.
 */
package com.example.mymod;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class FishingTreasureHandler {
    @SubscribeEvent
    public static void onLootTableLoad(LootTableLoadEvent event) {
        ResourceLocation lootTable = event.getName();
        // Only this exact namespaced id matches; the junk and fish tables are not touched.
        if ("minecraft:gameplay/fishing/treasure".equals(lootTable.toString())) {
            // Weights: 21 items at 3, two at 1, and an empty entry at 120, for a total of 185. Per
            // roll, each weight-3 item comes up 3/185 of the time (about 1.6%) and each weight-1
            // item 1/185 (about 0.5%). Nothing is produced 120/185 of the time (about 65%).
            LootPool.Builder poolBuilder = LootPool.m_79043_()
                    .name("mymod_treasure")
                    .m_79076_(LootItem.m_79579_(MyMod.TRAVELER_BOOTS.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.PATHFINDER_HELMET.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.MAMAS_DRY_FOOD_BAG.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.UNYIELDING_CHESTPLATE.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.INCENDIARY_AXE.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.EAGLE_EYE_HELMET.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.STRONG_SAILOR_HELMET.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.BERSERKER_HELMET.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.LAVA_WALKER_BOOTS.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.CAT_KING_BOOTS.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.SAND_WYRM_BOOTS.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.STAGGERING_LEGGINGS.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.ZHOU_SHUREN_LEGGINGS.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.STEADY_STEP_LEGGINGS.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.SOUL_DRAIN_SWORD.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.ARMOR_BREAKER_AXE.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.IRON_PLATE_SHIELD.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.LOST_RUNE_TABLET.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.LAZING_LEGGINGS.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.GIANT_BUTCHER_CHESTPLATE.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.INTER_CHESTPLATE.get()).m_79707_(3))
                    .m_79076_(LootItem.m_79579_(MyMod.THUNDER_TRIDENT.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.THE_SILENCE.get()).m_79707_(1))
                    .m_79076_(EmptyLootItem.m_79533_().m_79707_(120))
                    .m_165133_(ConstantValue.m_165692_(4.0F));
            // The pool is rolled four times, so the chance of at least one mod item per treasure
            // catch is 1 − (120/185)^4 ≈ 1 − 0.177, about 82%. The vanilla pools still roll as
            // before.
            event.getTable().addPool(poolBuilder.m_79082_());
        }
    }
}
