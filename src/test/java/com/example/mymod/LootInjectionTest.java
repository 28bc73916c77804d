/*
 * Checks the running server's loaded loot tables for which vanilla tables carry the mod's pools
 * and what those tables can roll. table looks up a table by its minecraft path, and roll gathers
 * the items of repeated rolls for a given player. Pool checks go by pool name. Roll checks go by
 * which items turn up, using many rolls where an item only may appear.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import org.junit.jupiter.api.Test;

/** J05: chest and fishing loot tables get the mod's pools when the server loads them. */
class LootInjectionTest {
    private static LootTable table(String path) {
        return Game.server().m_278653_().m_278676_(new ResourceLocation("minecraft", path));
    }

    /**
     * One random source is made per call and shared by all of that call's rolls; each returned
     * stack adds its item once, whatever its count.
     */
    private static List<Item> roll(LootTable table, ServerPlayer opener, int times) {
        RandomSource random = RandomSource.m_216335_(7L);
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            table.getRandomItems(new LootContext(random, opener)).forEach(s -> items.add(s.m_41720_()));
        }
        return items;
    }

    @Test
    void bonusChestAndFishingTreasureCarryTheModsItems() {
        ServerPlayer player = Game.newPlayer("looter");
        // A single roll of the spawn bonus chest must hold both the axe and the helmet.
        List<Item> bonus = roll(table("chests/spawn_bonus_chest"), player, 1);
        assertTrue(bonus.contains(MyMod.INCENDIARY_AXE.get()) && bonus.contains(MyMod.PATHFINDER_HELMET.get()), bonus.toString());

        LootTable treasure = table("gameplay/fishing/treasure");
        assertNotNull(treasure.getPool("mymod_treasure"));
        // 50 rolls are made. The set below lists 23 items, and Set.of would throw on a duplicate.
        // Any caught item outside the set, from any pool, fails the test.
        List<Item> caught = roll(treasure, player, 50);
        assertFalse(caught.isEmpty());
        Set<Item> fishable = Set.of(MyMod.TRAVELER_BOOTS.get(), MyMod.PATHFINDER_HELMET.get(), MyMod.MAMAS_DRY_FOOD_BAG.get(),
                MyMod.UNYIELDING_CHESTPLATE.get(), MyMod.INCENDIARY_AXE.get(), MyMod.EAGLE_EYE_HELMET.get(),
                MyMod.STRONG_SAILOR_HELMET.get(), MyMod.BERSERKER_HELMET.get(), MyMod.LAVA_WALKER_BOOTS.get(),
                MyMod.CAT_KING_BOOTS.get(), MyMod.SAND_WYRM_BOOTS.get(), MyMod.STAGGERING_LEGGINGS.get(),
                MyMod.ZHOU_SHUREN_LEGGINGS.get(), MyMod.STEADY_STEP_LEGGINGS.get(), MyMod.SOUL_DRAIN_SWORD.get(),
                MyMod.ARMOR_BREAKER_AXE.get(), MyMod.IRON_PLATE_SHIELD.get(), MyMod.LOST_RUNE_TABLET.get(),
                MyMod.LAZING_LEGGINGS.get(), MyMod.GIANT_BUTCHER_CHESTPLATE.get(), MyMod.INTER_CHESTPLATE.get(),
                MyMod.THUNDER_TRIDENT.get(), MyMod.THE_SILENCE.get());
        assertTrue(fishable.containsAll(caught), caught.toString());
    }

    @Test
    void onlyChestsGetTheCommonPoolAndTheShipwreckTelescopeSkipsItsBearers() {
        // A dungeon chest has the common pool and a zombie's drop table does not.
        assertNotNull(table("chests/simple_dungeon").getPool("mymod_custom_pool"));
        assertNull(table("entities/zombie").getPool("mymod_custom_pool"));
        // Fishing junk gets no treasure pool, while the armorer's gift gets its own
        // paladin_hero_gift pool.
        assertNull(table("gameplay/fishing/junk").getPool("mymod_treasure"));
        assertNotNull(table("gameplay/hero_of_the_village/armorer_gift").getPool("paladin_hero_gift"));

        // the telescope pool's condition is inverted: it is only for a player who does not carry one yet
        LootTable shipwreck = table("chests/shipwreck_treasure");
        ServerPlayer without = Game.newPlayer("sailor_without");
        // 200 rolls each, so the telescope's absence for the player who carries one holds across
        // many chances.
        assertTrue(roll(shipwreck, without, 200).contains(MyMod.LILITH_TELESCOPE.get()));
        ServerPlayer with = Game.newPlayer("sailor_with");
        with.m_150109_().m_36054_(new ItemStack(MyMod.LILITH_TELESCOPE.get()));
        assertFalse(roll(shipwreck, with, 200).contains(MyMod.LILITH_TELESCOPE.get()));
    }
}
