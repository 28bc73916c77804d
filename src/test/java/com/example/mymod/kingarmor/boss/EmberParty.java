package com.example.mymod.kingarmor.boss;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Test support: fresh players form an Ember Throne room through the lobby actions and start it. */
final class EmberParty {
    private EmberParty() {
    }

    /** The owner (holding a War Banner) and the guests join one room, all ready up, the owner starts; ticks until the boss is up. */
    static NewKingEncounter start(ServerPlayer owner, ServerPlayer... guests) {
        // CREATE makes no room for a player without a War Banner, so the owner gets one first.
        // Guests need none.
        owner.m_150109_().m_36054_(new ItemStack(MyMod.EMBER_WAR_BANNER.get()));
        EmberThroneRoomManager.handleAction(owner, EmberThroneRoomAction.CREATE, null);
        java.util.UUID roomId = EmberThroneRoomManager.roomIdForPlayer(owner.m_20148_()).orElseThrow();
        for (ServerPlayer guest : guests) {
            // Each guest is invited before joining, because the lobby refuses an uninvited joiner.
            EmberThroneRoomManager.handleAction(owner, EmberThroneRoomAction.INVITE, guest.m_20148_());
            EmberThroneRoomManager.handleAction(guest, EmberThroneRoomAction.JOIN, roomId);
            EmberThroneRoomManager.handleAction(guest, EmberThroneRoomAction.TOGGLE_READY, null);
        }
        // The owner readies last, since START does nothing until every member is ready.
        EmberThroneRoomManager.handleAction(owner, EmberThroneRoomAction.TOGGLE_READY, null);
        EmberThroneRoomManager.handleAction(owner, EmberThroneRoomAction.START, null);
        NewKingEncounter encounter = NewKingEncounterManager.encounter(roomId).orElseThrow();
        // Waits at most 40 ticks plus 5 per guest (50 for two guests) and stops early once the
        // boss exists. If it never spawns, the caller gets a null boss.
        for (int i = 0; i < 40 + 5 * guests.length && encounter.boss() == null; i++) {
            Game.tick(1);
        }
        return encounter;
    }

    static List<ServerPlayer> players(String... names) {
        return java.util.Arrays.stream(names).map(Game::newPlayer).toList();
    }
}
