/*
 * Checks that per-player data survives three moves: saved to a tag and loaded into a new player,
 * copied onto the new player object after a respawn, and sent to the client when changed with a
 * sync request. The first test writes values through PlayerDataAccess.update and reads them back
 * through the capability on each new player object. The second shows paladin combat state
 * surviving a respawn that keeps state and being reset by one that does not. Changes made to the
 * shared client-bound player are undone in a finally block.
 */
package com.example.mymod.playerdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.networking.SyncPlayerDataPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J09: the PlayerData capability is attached, saved with the player, copied on respawn and synced to the client. */
class PlayerDataTest {
    /**
     * Unwraps the capability and throws if the player has none, so a missing attachment fails the
     * test at this point rather than later as a null.
     */
    private static PlayerData data(Player player) {
        return PlayerDataAccess.get(player).resolve().orElseThrow();
    }

    @Test
    void dataIsSavedCopiedOnRespawnAndSyncedToTheClient() {
        ServerPlayer player = Game.newPlayer("data_keeper");
        PlayerDataAccess.update(player, d -> {
            d.setPurificationLayers(4);
            d.observeCodexItem("fantasyweapons:victory");
        }, false);

        // Writes the player into a new tag and builds a second player from it on the same server,
        // level and profile, so the two assertions below pass only if both values went through
        // save and load.
        CompoundTag saved = player.m_20240_(new CompoundTag());
        ServerPlayer reloaded = new ServerPlayer(Game.server(), Game.server().m_129783_(), player.m_36316_());
        reloaded.m_20258_(saved);
        assertEquals(4, data(reloaded).getPurificationLayers());
        assertTrue(data(reloaded).hasObservedCodexItem("fantasyweapons:victory"));

        // The false argument is the death-style respawn, and the values must be copied onto the
        // new player even then.
        ServerPlayer reborn = Game.server().m_6846_().m_11236_(player, false);
        assertEquals(4, data(reborn).getPurificationLayers());
        assertTrue(data(reborn).hasObservedCodexItem("fantasyweapons:victory"));

        ServerPlayer client = Game.player();
        // The current value is read first so the change can be asserted as a relative +5 and
        // undone in the finally block, because other tests also use this shared player.
        int before = data(client).getPurificationLayers();
        SimpleChannel channel = Game.channel();
        // Clearing recorded deliveries first means the search below can only find a packet caused
        // by this update.
        channel.clearDeliveries();
        try {
            PlayerDataAccess.update(client, d -> d.setPurificationLayers(before + 5), true);
            Game.tick(1);
            // Picks the first SyncPlayerDataPacket sent server to client, and orElseThrow fails
            // the test if the single tick sent none.
            var sync = channel.deliveries().stream().filter(d -> d.type() == SyncPlayerDataPacket.class
                    && d.direction() == NetworkDirection.PLAY_TO_CLIENT).findFirst().orElseThrow();
            assertTrue(sync.handled());
            assertNull(sync.failure());
            assertEquals(before + 5, data(Minecraft.m_91087_().f_91074_).getPurificationLayers());
        } finally {
            PlayerDataAccess.update(client, d -> d.setPurificationLayers(before), true);
        }
    }

    @Test
    void deathClearsPaladinCombatStateButAKeptRespawnDoesNot() {
        ServerPlayer player = Game.newPlayer("data_paladin");
        // Sets three shield layers and 500L; the stage of 2 asserted below is not an argument here
        // and comes from this call alone.
        PlayerDataAccess.update(player, d -> d.setPaladinShield(3, 500L), false);
        // true is a respawn that keeps state, so both stage and layers must survive it; the second
        // respawn, made from the kept player, passes false and must reset both to zero.
        ServerPlayer kept = Game.server().m_6846_().m_11236_(player, true);
        assertEquals(2, data(kept).getPaladinStage());
        assertEquals(3, data(kept).getPaladinShieldLayers());

        ServerPlayer died = Game.server().m_6846_().m_11236_(kept, false);
        assertEquals(0, data(died).getPaladinStage());
        assertEquals(0, data(died).getPaladinShieldLayers());
    }
}
