/*
 * Exercises /fwember view from a guest's side against a room that a second player creates through
 * EmberThroneRoomManager. Without an invitation the command answers invite_expired and opens
 * nothing. After INVITE and a tick it returns 1 and opens EmberThroneLobbyScreen, which draws the
 * host's name. Once the room is disbanded, and for text that is no UUID, nothing opens. The
 * finally block disbands the room, closes both players' views and logs the host out.
 */
package com.example.mymod.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.EmberThroneRoomManager;
import com.example.mymod.kingarmor.boss.client.EmberThroneLobbyScreen;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J04: /fwember view <room> opens the lobby for an invited player; a bad or expired room answers an error. */
class EmberThroneCommandTest {
    /**
     * Compares against the newest chat message only, and returns false when there are none.
     */
    private static boolean lastMessageIs(ServerPlayer player, String text) {
        var messages = player.getReceivedMessages();
        return !messages.isEmpty() && messages.get(messages.size() - 1).getString().equals(text);
    }

    @Test
    void invitedPlayerViewsTheLobbyAndOthersAreTurnedAway() {
        Minecraft mc = Minecraft.m_91087_();
        ServerPlayer host = Game.newPlayer("ember_host");
        ServerPlayer guest = Game.player();
        host.m_150109_().m_36054_(new ItemStack(MyMod.EMBER_WAR_BANNER.get()));
        EmberThroneRoomManager.handleAction(host, EmberThroneRoomAction.CREATE, null);
        UUID room = EmberThroneRoomManager.roomIdForPlayer(host.m_20148_()).orElseThrow();
        // The guest runs the command at permission level 0, so viewing needs no operator rights.
        CommandSourceStack source = CommandSourceStack.forPlayer(guest, 0);
        // Starting with no screen open makes the null checks below meaningful.
        mc.m_91152_(null);
        try {
            // not invited yet: the room is closed to the guest
            Game.LOADER.commands.m_230957_(source, "fwember view " + room);
            assertTrue(lastMessageIs(guest, "message.fantasyweapons.ember_throne.invite_expired"));
            assertNull(mc.f_91080_);

            EmberThroneRoomManager.handleAction(host, EmberThroneRoomAction.INVITE, guest.m_20148_());
            Game.tick(1);
            // A return of 1 marks success; the screen is checked only after one more tick.
            assertEquals(1, Game.LOADER.commands.m_230957_(source, "fwember view " + room));
            Game.tick(1);
            assertInstanceOf(EmberThroneLobbyScreen.class, mc.f_91080_);
            mc.renderFrame(0.0F);
            // The failure message prints every drawn string, so a failing run shows what the lobby
            // rendered instead.
            assertTrue(mc.lastFrame().drawnText().contains("ember_host"), mc.lastFrame().drawnText().toString());
            mc.m_91152_(null);

            // a room that is gone, and a room id that is no id
            EmberThroneRoomManager.handleAction(host, EmberThroneRoomAction.DISBAND, null);
            Game.LOADER.commands.m_230957_(source, "fwember view " + room);
            assertTrue(lastMessageIs(guest, "message.fantasyweapons.ember_throne.invite_expired"));
            // A malformed room id makes the command return 0, unlike the gone room, which answers
            // with the expired-invite message.
            assertEquals(0, Game.LOADER.commands.m_230957_(source, "fwember view not-a-room"));
            Game.tick(1);
            assertNull(mc.f_91080_);
        } finally {
            // These cleanup actions run whether or not the body already disbanded the room.
            EmberThroneRoomManager.handleAction(host, EmberThroneRoomAction.DISBAND, null);
            EmberThroneRoomManager.handleAction(guest, EmberThroneRoomAction.CLOSE, null);
            EmberThroneRoomManager.handleAction(host, EmberThroneRoomAction.CLOSE, null);
            Game.server().m_6846_().m_11286_(host);
            mc.m_91152_(null);
        }
    }
}
