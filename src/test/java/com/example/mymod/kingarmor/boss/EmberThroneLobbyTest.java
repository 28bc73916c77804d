/*
 * Drives the Ember Throne lobby end to end. The first test opens the screen with the War Banner
 * and works the room through screen button presses and action packets, checking server room state,
 * rendered text and the channel log. The second calls EmberThroneRoomManager.handleAction directly
 * to check who is refused and when. Both tests share the server, the client screen and the default
 * player, so cleanUp closes the screen, stops every encounter and empties that player's main hand
 * before the next test runs.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.client.EmberThroneLobbyScreen;
import com.example.mymod.networking.EmberThroneLobbyActionPacket;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.networking.ModMessages;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J73: Ember Throne lobby: the War Banner opens it; create, invite, access, join, ready, kick and start through the lobby packets. */
class EmberThroneLobbyTest {
    /**
     * Read only by the first test, which also calls clearDeliveries on it before acting.
     */
    private static final SimpleChannel CHANNEL = Game.server() == null ? null // the loaded mod registers the channel
            : Game.channel();

    @AfterEach
    void cleanUp() {
        Minecraft.m_91087_().m_91152_(null);
        NewKingEncounterManager.stopAll(Game.server());
        Game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    @Test
    void bannerOpensLobbyAndOwnerFormsRoomThroughScreenAndPackets() {
        ServerPlayer owner = Game.player();
        Minecraft mc = Minecraft.m_91087_();
        owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.EMBER_WAR_BANNER.get()));
        // Emptying the delivery log here means the failure check and the snapshot count at the end
        // cover only packets sent from this point on.
        CHANNEL.clearDeliveries();
        // One tick is run after the banner use so the screen it opens is in place before
        // assertInstanceOf checks its type.
        MyMod.EMBER_WAR_BANNER.get().m_7203_(owner.m_9236_(), owner, InteractionHand.MAIN_HAND);
        Game.tick(1);
        Screen screen = assertInstanceOf(EmberThroneLobbyScreen.class, mc.f_91080_);

        // pressButton reports whether a button with that label key was found and pressed. The
        // create is applied on the next tick, after which the owner has a room id.
        assertTrue(screen.pressButton("gui.fantasyweapons.ember_throne.create"));
        Game.tick(1);
        UUID roomId = EmberThroneRoomManager.roomIdForPlayer(owner.m_20148_()).orElseThrow();
        ServerPlayer guest = Game.newPlayer("ember_guest");
        ServerPlayer stranger = Game.newPlayer("ember_stranger");
        stranger.m_150109_().m_36054_(new ItemStack(MyMod.EMBER_WAR_BANNER.get()));

        // The invite goes through the action packet rather than handleAction, so the server-side
        // packet handling and the invite message to the guest are both exercised.
        ModMessages.sendToServer(new EmberThroneLobbyActionPacket(EmberThroneRoomAction.INVITE, guest.m_20148_()));
        Game.tick(1);
        assertTrue(guest.getReceivedMessages().stream().anyMatch(m -> m.getString().contains("message.fantasyweapons.ember_throne.invited")));
        // The access button is pressed once before the join attempts. Per the assertion below, the
        // room still turns away a player who was never invited.
        assertTrue(mc.f_91080_.pressButton("gui.fantasyweapons.ember_throne.access.public"));
        Game.tick(1);
        // The stranger holds a banner but received no invite, so roomIdForPlayer must stay empty
        // after the join attempt.
        EmberThroneRoomManager.handleAction(stranger, EmberThroneRoomAction.JOIN, roomId);
        assertTrue(EmberThroneRoomManager.roomIdForPlayer(stranger.m_20148_()).isEmpty(), "invite-only room refuses the uninvited");
        EmberThroneRoomManager.handleAction(guest, EmberThroneRoomAction.JOIN, roomId);
        assertTrue(EmberThroneRoomManager.areRoommates(owner.m_20148_(), guest.m_20148_()));

        // The guest readies on the server side while the owner readies through the screen. After
        // both ticks, the owner's screen has received the new member and ready state.
        EmberThroneRoomManager.handleAction(guest, EmberThroneRoomAction.TOGGLE_READY, null);
        Game.tick(1);
        assertTrue(mc.f_91080_.pressButton("gui.fantasyweapons.ember_throne.ready"));
        Game.tick(1);
        // Rendering a frame fills lastFrame with the drawn strings. With two members the health
        // line reads 140%, which is 100% plus 40% for the one extra member. After the kick it
        // drops back to 100% for the owner alone.
        mc.renderFrame(0.0F);
        assertTrue(mc.lastFrame().drawnText().contains("ember_guest"));
        assertTrue(mc.lastFrame().drawnText().stream().anyMatch(t -> t.contains("140%")), "boss health scales by 0.4 per extra member");

        ModMessages.sendToServer(new EmberThroneLobbyActionPacket(EmberThroneRoomAction.KICK, guest.m_20148_()));
        Game.tick(1);
        assertFalse(EmberThroneRoomManager.areRoommates(owner.m_20148_(), guest.m_20148_()));
        mc.renderFrame(0.0F);
        assertTrue(mc.lastFrame().drawnText().stream().anyMatch(t -> t.contains("100%")));

        // At the default 854x480 window the Start button lies under the third invite row, so a click could invite instead.
        assertTrue(mc.f_91080_.widgets().stream().anyMatch(w -> w.f_93623_ && w.m_6035_().getString().equals("gui.fantasyweapons.ember_throne.start")),
                "the owner alone is ready");
        // Start is sent as a packet instead of a click, for the reason above. The encounter exists
        // after one tick, and the lobby then shows the transferring state.
        ModMessages.sendToServer(new EmberThroneLobbyActionPacket(EmberThroneRoomAction.START, null));
        Game.tick(1);
        assertTrue(NewKingEncounterManager.encounter(roomId).isPresent());
        mc.renderFrame(0.0F);
        assertTrue(mc.lastFrame().drawnText().contains("gui.fantasyweapons.ember_throne.state.transferring"));
        assertTrue(CHANNEL.deliveries().stream().allMatch(d -> d.failure() == null));
        // Every delivery must have succeeded, and the client must have handled at least six lobby
        // snapshots across the create, invite, access, ready, kick and start steps.
        assertTrue(CHANNEL.handledCounts(NetworkDirection.PLAY_TO_CLIENT).getOrDefault(EmberThroneLobbySnapshotPacket.class, 0) >= 6);
    }

    @Test
    void lobbyRefusesCreateWithoutBannerJoinsToLockedOrFullRoomsAndNonOwnerCommands() {
        // A player with no banner in the inventory cannot create a room, so they stay unmapped to
        // any room.
        ServerPlayer bannerless = Game.newPlayer("ember_bannerless");
        EmberThroneRoomManager.handleAction(bannerless, EmberThroneRoomAction.CREATE, null);
        assertTrue(EmberThroneRoomManager.roomIdForPlayer(bannerless.m_20148_()).isEmpty());

        ServerPlayer owner = Game.newPlayer("ember_host");
        owner.m_150109_().m_36054_(new ItemStack(MyMod.EMBER_WAR_BANNER.get()));
        EmberThroneRoomManager.handleAction(owner, EmberThroneRoomAction.CREATE, null);
        UUID roomId = EmberThroneRoomManager.roomIdForPlayer(owner.m_20148_()).orElseThrow();
        java.util.List<ServerPlayer> guests = new java.util.ArrayList<>();
        // Six guests are each invited and then join. Only joiners one to five get in, so the owner
        // plus five gives six members at most, and the sixth stays outside.
        for (int i = 1; i <= 6; i++) {
            ServerPlayer guest = Game.newPlayer("ember_member" + i);
            guests.add(guest);
            EmberThroneRoomManager.handleAction(owner, EmberThroneRoomAction.INVITE, guest.m_20148_());
            EmberThroneRoomManager.handleAction(guest, EmberThroneRoomAction.JOIN, roomId);
            assertEquals(i < 6, EmberThroneRoomManager.areRoommates(owner.m_20148_(), guest.m_20148_()), "six members at most, joiner " + i);
        }
        ServerPlayer member = guests.get(0);
        // A member's kick of the owner and attempt to disband are both ignored. Leaving on their
        // own afterwards is allowed.
        EmberThroneRoomManager.handleAction(member, EmberThroneRoomAction.KICK, owner.m_20148_());
        EmberThroneRoomManager.handleAction(member, EmberThroneRoomAction.DISBAND, null);
        assertTrue(EmberThroneRoomManager.areRoommates(owner.m_20148_(), member.m_20148_()), "only the owner kicks or disbands");
        EmberThroneRoomManager.handleAction(member, EmberThroneRoomAction.LEAVE, null);
        assertFalse(EmberThroneRoomManager.areRoommates(owner.m_20148_(), member.m_20148_()));

        // Two access cycles move the room to locked. In that state even a fresh invite does not
        // let the former member back in.
        EmberThroneRoomManager.handleAction(owner, EmberThroneRoomAction.CYCLE_ACCESS, null);
        EmberThroneRoomManager.handleAction(owner, EmberThroneRoomAction.CYCLE_ACCESS, null);
        EmberThroneRoomManager.handleAction(owner, EmberThroneRoomAction.INVITE, member.m_20148_());
        EmberThroneRoomManager.handleAction(member, EmberThroneRoomAction.JOIN, roomId);
        assertFalse(EmberThroneRoomManager.areRoommates(owner.m_20148_(), member.m_20148_()), "a locked room takes no one, invited or not");
        // Neither the owner nor the four remaining guests readied, so START creates no encounter.
        EmberThroneRoomManager.handleAction(owner, EmberThroneRoomAction.START, null);
        assertTrue(NewKingEncounterManager.encounter(roomId).isEmpty(), "no start before everyone is ready");
        // Disbanding clears the room for the owner and for a guest who was still inside it.
        EmberThroneRoomManager.handleAction(owner, EmberThroneRoomAction.DISBAND, null);
        assertTrue(EmberThroneRoomManager.roomIdForPlayer(owner.m_20148_()).isEmpty());
        assertTrue(EmberThroneRoomManager.roomIdForPlayer(guests.get(1).m_20148_()).isEmpty());
    }
}
