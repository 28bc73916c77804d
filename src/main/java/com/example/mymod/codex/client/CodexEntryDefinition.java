/*
 * Describes one codex entry as read from JSON: its id, icon item id, rarity and a list of spreads,
 * each made of a layout plus left and right title and body translation keys. parse fills defaults
 * for absent fields and always yields at least one spread, using fallback when the file lists
 * none; fallback builds the same shape straight from an id.
 */
package com.example.mymod.codex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

public record CodexEntryDefinition(
        String entryId,
        String iconItemId,
        String rarity,
        List<CodexEntryDefinition.SpreadDefinition> spreads
) {
    public static CodexEntryDefinition parse(JsonObject json) {
        String entryId = json.get("id").getAsString();
        // A missing icon reuses the entry id, and a missing rarity becomes legendary.
        String icon = json.has("icon") ? json.get("icon").getAsString() : entryId;
        String rarity = json.has("rarity") ? json.get("rarity").getAsString() : "legendary";
        List<SpreadDefinition> spreads = new ArrayList<>();
        JsonArray jsonSpreads = json.getAsJsonArray("spreads");
        if (jsonSpreads != null) {
            for (JsonElement element : jsonSpreads) {
                spreads.add(SpreadDefinition.parse(element.getAsJsonObject()));
            }
        }
        // An empty or absent spreads array still gives one spread, so callers can rely on a
        // non-empty list.
        if (spreads.isEmpty()) {
            spreads.add(SpreadDefinition.fallback(entryId));
        }
        return new CodexEntryDefinition(entryId, icon, rarity, List.copyOf(spreads));
    }

    public static CodexEntryDefinition fallback(String entryId, String iconItemId) {
        return new CodexEntryDefinition(entryId, iconItemId, "legendary", List.of(SpreadDefinition.fallback(entryId)));
    }

    public enum Layout {
        ARTIFACT,
        TEXT,
        SET_CONSTELLATION;

        /**
         * Matching ignores case, so "set_constellation" gives SET_CONSTELLATION, while an unknown
         * name gives ARTIFACT instead of failing.
         */
        static Layout parse(String value) {
            try {
                return Layout.valueOf(value.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                return ARTIFACT;
            }
        }
    }

    public record SpreadDefinition(
            Layout layout,
            String leftTitleKey,
            String rightTitleKey,
            List<String> leftBodyKeys,
            List<String> rightBodyKeys
    ) {
        static SpreadDefinition parse(JsonObject json) {
            Layout layout = Layout.parse(json.has("layout") ? json.get("layout").getAsString() : "artifact");
            return new SpreadDefinition(
                    layout,
                    string(json, "left_title"),
                    string(json, "right_title"),
                    strings(json, "left_body"),
                    strings(json, "right_body")
            );
        }

        /**
         * Builds keys from the id's path: "fantasyweapons:frost_blade" gives
         * codex.fantasyweapons.frost_blade.lore and .mechanics on the right page, with empty
         * titles; an id ResourceLocation can't parse uses the path unknown.
         */
        static SpreadDefinition fallback(String entryId) {
            ResourceLocation id = ResourceLocation.m_135820_(entryId);
            String path = id == null ? "unknown" : id.m_135815_();
            String base = "codex.fantasyweapons." + path;
            return new SpreadDefinition(
                    Layout.ARTIFACT,
                    "",
                    "",
                    List.of(),
                    List.of(base + ".lore", base + ".mechanics")
            );
        }

        /**
         * An absent key reads as an empty string.
         */
        private static String string(JsonObject json, String key) {
            return json.has(key) ? json.get(key).getAsString() : "";
        }

        /**
         * A missing key yields an empty list, and the returned copy is unmodifiable.
         */
        private static List<String> strings(JsonObject json, String key) {
            JsonArray array = json.getAsJsonArray(key);
            if (array == null) {
                return List.of();
            }
            List<String> values = new ArrayList<>();
            array.forEach(element -> values.add(element.getAsString()));
            return List.copyOf(values);
        }
    }
}
