/*
 * Declares the item tags codex_entries, mythic_items, codex_weapons and codex_equipment, plus
 * three four-piece sets that each collapse into a single codex entry. Lookups map an item id or
 * entry id to its set and an entry id to a category, and expectedEntryIds builds every entry id
 * the codex should contain from the discoverable tag and the sets.
 */
package com.example.mymod.codex;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class CodexEntries {
    public static final TagKey<Item> DISCOVERABLE = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "codex_entries"));
    public static final TagKey<Item> MYTHIC = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "mythic_items"));
    public static final TagKey<Item> WEAPONS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "codex_weapons"));
    public static final TagKey<Item> EQUIPMENT = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "codex_equipment"));
    /**
     * entryId names the whole set, iconItemId is one of its pieces, and pieceIds lists the item
     * ids folded into that entry.
     */
    public static final EntryGroup STARLIGHT_SET = new EntryGroup("fantasyweapons:starlight_set",
            "fantasyweapons:starlight_crown", "codex.fantasyweapons.starlight_set.name",
            List.of("fantasyweapons:starlight_crown", "fantasyweapons:starlight_chestplate",
                    "fantasyweapons:starlight_leggings", "fantasyweapons:starlight_boots"));
    public static final EntryGroup STASIS_SET = new EntryGroup("fantasyweapons:stasis_set",
            "fantasyweapons:stasis_crown", "codex.fantasyweapons.stasis_set.name",
            List.of("fantasyweapons:stasis_crown", "fantasyweapons:stasis_chestplate",
                    "fantasyweapons:stasis_leggings", "fantasyweapons:stasis_boots"));
    public static final EntryGroup KINGS_SET = new EntryGroup("fantasyweapons:kings_set",
            "fantasyweapons:kings_crown", "codex.fantasyweapons.kings_set.name",
            List.of("fantasyweapons:kings_crown", "fantasyweapons:kings_chestplate",
                    "fantasyweapons:kings_leggings", "fantasyweapons:kings_boots"));
    public static final List<EntryGroup> GROUPS = List.of(STARLIGHT_SET, STASIS_SET, KINGS_SET);

    private CodexEntries() {
    }

    /**
     * Returns the first group listing itemId as a piece; an id outside every set gives an empty
     * Optional.
     */
    public static Optional<EntryGroup> groupForItem(String itemId) {
        return GROUPS.stream().filter(group -> group.pieceIds().contains(itemId)).findFirst();
    }

    public static Optional<EntryGroup> groupForEntry(String entryId) {
        return GROUPS.stream().filter(group -> group.entryId().equals(entryId)).findFirst();
    }

    /**
     * Set entries are always EQUIPMENT; other ids are looked up as items, and an unparsable or
     * unregistered id falls through to ITEM.
     */
    public static CodexCategory categoryForEntry(String entryId) {
        if (groupForEntry(entryId).isPresent()) {
            return CodexCategory.EQUIPMENT;
        }
        ResourceLocation id = ResourceLocation.m_135820_(entryId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        // WEAPONS is tested before EQUIPMENT, so an item matching both is a WEAPON.
        if (item != null && new ItemStack(item).m_204117_(WEAPONS)) {
            return CodexCategory.WEAPON;
        }
        if (item != null && new ItemStack(item).m_204117_(EQUIPMENT)) {
            return CodexCategory.EQUIPMENT;
        }
        return CodexCategory.ITEM;
    }

    /**
     * Example: if DISCOVERABLE holds the four starlight pieces and two other items, the result has
     * those two ids plus the three set ids, five in all; every set is added even when none of its
     * pieces is tagged.
     */
    public static Set<String> expectedEntryIds() {
        Set<String> expected = new LinkedHashSet<>();
        // Items with no registry key are skipped, and set pieces are left out so that only their
        // set entry appears.
        for (Item item : ForgeRegistries.ITEMS.tags().getTag(DISCOVERABLE)) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
            if (key != null && groupForItem(key.toString()).isEmpty()) {
                expected.add(key.toString());
            }
        }
        GROUPS.forEach(group -> expected.add(group.entryId()));
        return Set.copyOf(expected);
    }

    public record EntryGroup(String entryId, String iconItemId, String nameKey, List<String> pieceIds) {
    }
}
