/*
 * Lists where a discovery came from; fromName matches stored names case-insensitively and maps
 * unknown ones to INVENTORY.
 */
package com.example.mymod.codex;

import java.util.Locale;

public enum CodexDiscoverySource {
    PICKUP,
    CRAFTING,
    LOOT_TOKEN,
    LOOT_CHEST,
    INVENTORY;

    public static CodexDiscoverySource fromName(String name) {
        try {
            return CodexDiscoverySource.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return INVENTORY;
        }
    }
}
