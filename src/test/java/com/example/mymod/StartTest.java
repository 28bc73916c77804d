/*
 * Checks the registry entry counts the test loader records for each registry, the number of
 * messages on the network channel, that two event subscriber classes are registered, and that the
 * Codex registry object is present.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.command.ModCommands;
import com.example.mymod.playerdata.PlayerDataEvents;
import org.junit.jupiter.api.Test;

/** J01: the loader constructs MyMod and everything it registers is there. */
class StartTest {
    @Test
    void loadedModRegistersItsContentAndSubscribers() {
        // The keys are registry names, and get returns null for a registry with no entries, which
        // would fail the comparison.
        var counts = Game.LOADER.registeredCounts();
        assertEquals(76, counts.get("minecraft:item"));
        assertEquals(5, counts.get("minecraft:mob_effect"));
        assertEquals(8, counts.get("minecraft:sound_event"));
        assertEquals(9, counts.get("minecraft:entity_type"));
        assertEquals(1, counts.get("minecraft:menu"));
        assertEquals(1, counts.get("minecraft:creative_mode_tab"));
        assertEquals(70, Game.channel().registeredMessages().size());
        assertTrue(Game.LOADER.subscribers.contains(PlayerDataEvents.ForgeEvents.class));
        assertTrue(Game.LOADER.subscribers.contains(ModCommands.class));
        assertTrue(MyMod.CODEX.isPresent());
    }
}
