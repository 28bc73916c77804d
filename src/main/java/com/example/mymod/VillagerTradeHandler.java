/*
 * Adds one extra level-5 trade to two villager professions when Forge builds their trade lists.
 * Both branches add the same listing, selling one SUPER_LIGHT for 64 of one item plus 1 of
 * another.
 */
package com.example.mymod;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.List;

import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class VillagerTradeHandler {
    @SubscribeEvent
    public static void addCustomTrades(VillagerTradesEvent e) {
        // Profession checks are by identity and independent, so each matching profession gets the
        // listing once per event.
        if (e.getType() == VillagerProfession.f_35592_) {
            Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = e.getTrades();

            int level = 5;
            // The lambda runs each time a villager rolls offers at this level, building fresh
            // stacks for every offer.
            trades.get(level).add((trader, rand) -> {
                ItemStack emeralds = new ItemStack(Items.f_42616_, 64);
                ItemStack rareItem = new ItemStack(Items.f_42686_, 1);
                ItemStack gem = new ItemStack(MyMod.SUPER_LIGHT.get());

                // Usable once before restocking, grants 30 villager experience, and uses a 0.2
                // price multiplier for demand and reputation adjustments.
                return new MerchantOffer(emeralds, rareItem, gem, 1, 30, 0.2f);
            });
        }

        if (e.getType() == VillagerProfession.f_35599_) {
            Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = e.getTrades();

            int level = 5;
            trades.get(level).add((trader, rand) -> {
                ItemStack emeralds = new ItemStack(Items.f_42616_, 64);
                ItemStack rareItem = new ItemStack(Items.f_42686_, 1);
                ItemStack gem = new ItemStack(MyMod.SUPER_LIGHT.get());

                return new MerchantOffer(emeralds, rareItem, gem, 1, 30, 0.2f);
            });
        }
    }
}
