/*
 * Builds an unmodifiable map from entry id to definition out of every .json resource under
 * codex/entries. Each file is parsed through CodexEntryDefinition.parse and keyed by its entry id.
 * A file that fails to read, fails to parse or gives an invalid id is logged and skipped, so one
 * bad file doesn't stop the rest from loading.
 */
package com.example.mymod.codex.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

public final class CodexDefinitionLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();

    private CodexDefinitionLoader() {
    }

    public static Map<String, CodexEntryDefinition> load(ResourceManager resourceManager) {
        Map<String, CodexEntryDefinition> definitions = new HashMap<>();
        Map<ResourceLocation, Resource> resources = resourceManager.m_214159_(
                "codex/entries",
                location -> location.m_135815_().endsWith(".json")
        );

        resources.forEach((location, resource) -> {
            try (Reader reader = resource.m_215508_()) {
                CodexEntryDefinition definition = CodexEntryDefinition.parse(GSON.fromJson(reader, JsonObject.class));
                // An id that ResourceLocation can't parse is rejected here, so it ends up in the
                // catch below rather than in the map.
                if (ResourceLocation.m_135820_(definition.entryId()) == null) {
                    throw new IllegalArgumentException("Invalid codex entry id: " + definition.entryId());
                }
                // If two files share an id, the one visited later replaces the earlier.
                definitions.put(definition.entryId(), definition);
            } catch (IOException | RuntimeException exception) {
                LOGGER.error("Failed to load codex definition {}", location, exception);
            }
        });

        LOGGER.debug("Loaded {} codex entry definitions for {}", definitions.size(), "fantasyweapons");
        return Map.copyOf(definitions);
    }
}
