/*
 * Builds trades from VillagerTrades' table for each profession and level, with a fixed seed. It
 * checks that only f_35592_ and f_35599_ at level 5 offer the Super Light bow, exactly once each,
 * with fixed costs, and that no other profession or level offers it.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.Test;

/** J06: master fletchers and weaponsmiths sell the Super Light bow (trades set up through VillagerTradesEvent). */
class VillagerTradeTest {
    /**
     * Each listing is built with a null entity and a random seeded with 1. Listings returning null
     * are skipped, and the rest are kept only if their result is the bow.
     */
    private static List<MerchantOffer> superLightOffers(VillagerProfession profession, int level) {
        List<MerchantOffer> offers = new ArrayList<>();
        for (VillagerTrades.ItemListing listing : VillagerTrades.f_35627_.get(profession).get(level)) {
            MerchantOffer offer = listing.m_213663_(null, RandomSource.m_216335_(1L));
            if (offer != null && offer.m_45368_().m_150930_(MyMod.SUPER_LIGHT.get())) {
                offers.add(offer);
            }
        }
        return offers;
    }

    @Test
    void masterFletcherAndWeaponsmithSellTheSuperLightBow() {
        for (VillagerProfession profession : List.of(VillagerProfession.f_35592_, VillagerProfession.f_35599_)) {
            List<MerchantOffer> offers = superLightOffers(profession, 5);
            assertEquals(1, offers.size(), profession.name());
            MerchantOffer offer = offers.get(0);
            // The first cost must be a stack of 64 f_42616_, and the second a single f_42686_.
            assertTrue(offer.m_45352_().m_150930_(Items.f_42616_) && offer.m_45352_().m_41613_() == 64);
            assertTrue(offer.m_45364_().m_150930_(Items.f_42686_) && offer.m_45364_().m_41613_() == 1);
            assertEquals(1, offer.m_45373_());
            assertEquals(30, offer.m_45379_());
        }
    }

    @Test
    void noOtherProfessionOrLevelSellsIt() {
        for (VillagerProfession profession : VillagerProfession.values()) {
            for (int level = 1; level <= 5; level++) {
                // Only level 5 of the two selling professions is exempt; every other profession
                // and level must yield no bow offer.
                boolean seller = level == 5 && (profession == VillagerProfession.f_35592_ || profession == VillagerProfession.f_35599_);
                if (!seller) {
                    assertTrue(superLightOffers(profession, level).isEmpty(), profession.name() + " level " + level);
                }
            }
        }
    }
}
