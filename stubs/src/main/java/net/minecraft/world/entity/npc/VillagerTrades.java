// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.npc.VillagerTrades: the trade table per profession and level (1..5), and the ItemListing offer factory.
package net.minecraft.world.entity.npc;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;

public class VillagerTrades {
    /** Vanilla trades by profession and level; the stand-in starts every level empty. */
    public static final Map<VillagerProfession, Int2ObjectMap<ItemListing[]>> f_35627_ = new HashMap<>();

    static {
        // Even none and nitwit get levels here, unlike Minecraft's table.
        for (VillagerProfession profession : VillagerProfession.values()) {
            Int2ObjectMap<ItemListing[]> levels = new Int2ObjectOpenHashMap<>();
            for (int level = 1; level <= 5; level++) {
                levels.put(level, new ItemListing[0]);
            }
            f_35627_.put(profession, levels);
        }
    }

    public interface ItemListing {
        MerchantOffer m_213663_(Entity trader, RandomSource random);
    }
}
