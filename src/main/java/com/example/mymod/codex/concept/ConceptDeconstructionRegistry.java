/*
 * Builds a fixed lookup from codex entry id to its deconstruction definition once, during class
 * initialization. Each definition pairs an entry id with an item tag in the fantasyweapons
 * namespace and a translation prefix, and all fourteen use a cap of 6. Callers read the table
 * through get and supports, and the map cannot be changed afterwards. A repeated entry id makes
 * class initialization fail, so the error shows on first use of the class and not at lookup time.
 */
package com.example.mymod.codex.concept;

import com.example.mymod.codex.CodexEntries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * Central registry for codex attunement entries.
 */
public final class ConceptDeconstructionRegistry {
    /**
     * Item tag keys are created once here and shared by the definitions built below; each one
     * names a tag in the fantasyweapons namespace, which data files are expected to fill.
     */
    private static final TagKey<Item> STARLIGHT_ARMOR = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "starlight_armor"));
    private static final TagKey<Item> AVALON_ITEMS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "concept_avalon"));
    private static final TagKey<Item> VOID_WALKER_ITEMS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "concept_void_walker"));
    private static final TagKey<Item> CELESTIAL_RIFT_ITEMS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "concept_celestial_rift"));
    private static final TagKey<Item> GOLDEN_RUSH_ITEMS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "concept_golden_rush"));
    private static final TagKey<Item> CELESTIAL_DOWNFALL_ITEMS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "concept_celestial_downfall"));
    private static final TagKey<Item> OCHOKOCHI_ITEMS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "concept_ochokochi"));
    private static final TagKey<Item> REBIRTH_SWORD_ITEMS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "concept_rebirth_sword"));
    private static final TagKey<Item> SUPERLIGHT_ITEMS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "concept_superlight"));
    private static final TagKey<Item> PALADIN_ITEMS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "concept_paladin"));
    private static final TagKey<Item> PHANTOM_CLOAK_ITEMS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "concept_phantom_cloak"));
    private static final TagKey<Item> STASIS_ARMOR = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "concept_stasis_armor"));
    private static final TagKey<Item> YING_JIE_ITEMS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "concept_ying_jie"));
    private static final TagKey<Item> VICTORY_ITEMS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("fantasyweapons", "concept_victory"));

    /**
     * This field must stay below the tag constants: static fields initialize in source order, so
     * if it were moved up, definitions() would run while the tags were still null.
     */
    private static final Map<String, ConceptDeconstructionDefinition> DEFINITIONS = definitions();

    private ConceptDeconstructionRegistry() {
    }

    /**
     * Returns an empty Optional for an id that has no definition, so callers can tell "not a
     * deconstructable entry" apart from a real definition.
     */
    public static Optional<ConceptDeconstructionDefinition> get(String entryId) {
        return Optional.ofNullable(DEFINITIONS.get(entryId));
    }

    /**
     * Checks presence only, without building an Optional; true for exactly the ids that get
     * returns a value for.
     */
    public static boolean supports(String entryId) {
        return DEFINITIONS.containsKey(entryId);
    }

    /**
     * Fills a LinkedHashMap through register so duplicate ids are caught. The insertion order does
     * not carry over into the result, because the iteration order of Map.copyOf is unspecified.
     */
    private static Map<String, ConceptDeconstructionDefinition> definitions() {
        Map<String, ConceptDeconstructionDefinition> definitions = new LinkedHashMap<>();
        // Two entries take their ids from CodexEntries constants and the rest use literal ids;
        // either way the id must match the entry id that the service receives, or lookups miss.
        register(definitions, new ConceptDeconstructionDefinition(
                CodexEntries.STARLIGHT_SET.entryId(), 6, STARLIGHT_ARMOR,
                "codex.fantasyweapons.concept.starlight"));
        register(definitions, new ConceptDeconstructionDefinition(
                "fantasyweapons:avalon_purification_matrix", 6, AVALON_ITEMS,
                "codex.fantasyweapons.concept.avalon"));
        register(definitions, new ConceptDeconstructionDefinition(
                "fantasyweapons:void_walker", 6, VOID_WALKER_ITEMS,
                "codex.fantasyweapons.concept.void_walker"));
        // The entry id and the tag/prefix names differ here: the id is custom_sword, while its
        // ingredients and text come from the celestial_rift tag and prefix.
        register(definitions, new ConceptDeconstructionDefinition(
                "fantasyweapons:custom_sword", 6, CELESTIAL_RIFT_ITEMS,
                "codex.fantasyweapons.concept.celestial_rift"));
        register(definitions, new ConceptDeconstructionDefinition(
                "fantasyweapons:golden_rush", 6, GOLDEN_RUSH_ITEMS,
                "codex.fantasyweapons.concept.golden_rush"));
        register(definitions, new ConceptDeconstructionDefinition(
                "fantasyweapons:celestial_downfall_bow", 6, CELESTIAL_DOWNFALL_ITEMS,
                "codex.fantasyweapons.concept.celestial_downfall"));
        register(definitions, new ConceptDeconstructionDefinition(
                "fantasyweapons:ochokochi", 6, OCHOKOCHI_ITEMS,
                "codex.fantasyweapons.concept.ochokochi"));
        register(definitions, new ConceptDeconstructionDefinition(
                "fantasyweapons:rebirth_sword", 6, REBIRTH_SWORD_ITEMS,
                "codex.fantasyweapons.concept.rebirth_sword"));
        register(definitions, new ConceptDeconstructionDefinition(
                "fantasyweapons:super_light_bow", 6, SUPERLIGHT_ITEMS,
                "codex.fantasyweapons.concept.superlight"));
        register(definitions, new ConceptDeconstructionDefinition(
                "fantasyweapons:paladin", 6, PALADIN_ITEMS,
                "codex.fantasyweapons.concept.paladin"));
        register(definitions, new ConceptDeconstructionDefinition(
                "fantasyweapons:phantom_cloak", 6, PHANTOM_CLOAK_ITEMS,
                "codex.fantasyweapons.concept.phantom_cloak"));
        register(definitions, new ConceptDeconstructionDefinition(
                CodexEntries.STASIS_SET.entryId(), 6, STASIS_ARMOR,
                "codex.fantasyweapons.concept.stasis"));
        register(definitions, new ConceptDeconstructionDefinition(
                "fantasyweapons:ying_jie", 6, YING_JIE_ITEMS,
                "codex.fantasyweapons.concept.ying_jie"));
        register(definitions, new ConceptDeconstructionDefinition(
                "fantasyweapons:victory", 6, VICTORY_ITEMS,
                "codex.fantasyweapons.concept.victory"));
        // Map.copyOf gives an unmodifiable map, so the table stays fixed after startup; it also
        // refuses null keys and values.
        return Map.copyOf(definitions);
    }

    /**
     * putIfAbsent returns the earlier value when the id is already present, so a non-null result
     * means a second definition with the same id and throws instead of silently replacing the
     * first.
     */
    private static void register(Map<String, ConceptDeconstructionDefinition> definitions,
            ConceptDeconstructionDefinition definition) {
        if (definitions.putIfAbsent(definition.entryId(), definition) != null) {
            throw new IllegalStateException("Duplicate concept deconstruction entry: " + definition.entryId());
        }
    }
}
