/*
 * Record holding one codex entry's deconstruction data: the entry id, a level cap, the item tag an
 * ingredient must carry, and a translation prefix from which the per-level text keys are built.
 */
package com.example.mymod.codex.concept;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Per-entry deconstruction recipe for a codex attunement entry. */
public record ConceptDeconstructionDefinition(String entryId, int maxAttunement, TagKey<Item> ingredientTag,
        String translationPrefix) {
    public boolean accepts(ItemStack stack) {
        return !stack.m_41619_() && stack.m_204117_(ingredientTag);
    }

    /**
     * For prefix "p" and level 3 this builds "p.level.3.title"; the body key differs only in its
     * last segment.
     */
    public String levelTitleKey(int level) {
        return translationPrefix + ".level." + level + ".title";
    }

    public String levelBodyKey(int level) {
        return translationPrefix + ".level." + level + ".body";
    }
}
