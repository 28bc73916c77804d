/*
 * Checks the Codex reveal path from end to end. Using the Codex item opens CodexScreen, and paging
 * to an unrevealed entry starts its reveal animation. When the animation finishes, the client
 * sends one RevealCodexEntryPacket and the server applies it. The second test sends the packet
 * directly and checks that the server refuses it unless the Codex is held and the id names a
 * discovered entry. Both tests replace the player's discoveries with one unrevealed ENTRY and put
 * the held item and saved data back in a finally block.
 */
package com.example.mymod.codex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.SavedPlayerData;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexDiscoveryService;
import com.example.mymod.codex.CodexDiscoverySource;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.RevealCodexEntryPacket;
import com.example.mymod.playerdata.PlayerDataAccess;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J11: right-clicking the Codex opens its screen on the client; reading an entry sends RevealCodexEntryPacket and the server marks it revealed. */
class CodexScreenTest {
    private static final String ENTRY = "fantasyweapons:ochokochi";
    /**
     * Read once when the class loads. It is null when Game.LOADER is null, and the first test
     * needs it non-null to record outgoing packets.
     */
    private static final SimpleChannel CHANNEL = Game.LOADER == null ? null : Game.channel();

    /**
     * True only when a discovery has exactly this id and is marked revealed; an id with no
     * discovery gives false.
     */
    private static boolean revealed(ServerPlayer p, String id) {
        return CodexDiscoveryService.discoveries(p).stream().anyMatch(d -> d.itemId().equals(id) && d.revealed());
    }

    @Test
    void usingTheCodexOpensTheScreenAndReadingAnEntryRevealsIt() throws InterruptedException {
        ServerPlayer p = Game.player();
        Minecraft mc = Minecraft.m_91087_();
        ItemStack oldMain = p.m_21205_().m_41777_();
        SavedPlayerData saved = SavedPlayerData.of(p);
        // The existing discoveries are read first so each can be removed by id, which leaves ENTRY
        // (added with revealed set to false) as the only one.
        List<CodexDiscovery> kept = CodexDiscoveryService.discoveries(p);
        PlayerDataAccess.update(p, d -> {
            kept.forEach(k -> d.removeCodexDiscovery(k.itemId()));
            d.addCodexDiscovery(new CodexDiscovery(ENTRY, 1, "minecraft:overworld", "minecraft:plains", CodexDiscoverySource.INVENTORY, false));
        }, true);
        try {
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.CODEX.get()));
            Game.tick(1);
            MyMod.CODEX.get().m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND);
            Game.tick(1);
            CodexScreen screen = assertInstanceOf(CodexScreen.class, mc.f_91080_);

            mc.pressKey(262); // to the entry's first spread: its reveal animation starts
            // Cleared after the key press so the count below only sees packets sent from here on.
            // The first frame must not reveal yet, since the animation has only just started.
            CHANNEL.clearDeliveries();
            mc.renderFrame(0);
            assertFalse(revealed(p, ENTRY));
            // Sleeping in real time lets the reveal animation run its course. The next frame is
            // where the screen sends the packet, and the following tick lets the server handle it.
            Thread.sleep(3400);
            mc.renderFrame(0);
            Game.tick(1);
            var sent = CHANNEL.deliveries().stream().filter(d -> d.type() == RevealCodexEntryPacket.class).toList();
            // Exactly one reveal packet, so a repeated send for the same entry would fail this
            // check.
            assertEquals(1, sent.size());
            assertEquals(NetworkDirection.PLAY_TO_SERVER, sent.get(0).direction());
            assertNull(sent.get(0).failure());
            assertTrue(revealed(p, ENTRY));
            // Revealing leaves the same screen instance open.
            assertSame(screen, mc.f_91080_);
            mc.pressKey(268); // back to the directory, so the next opening starts there
        } finally {
            // Clearing the screen, restoring the held item and closing the saved data run even
            // when an assertion fails.
            mc.m_91152_(null);
            p.m_21008_(InteractionHand.MAIN_HAND, oldMain);
            saved.close();
        }
    }

    @Test
    void revealNeedsTheCodexInHandAndADiscoveredEntry() {
        ServerPlayer p = Game.player();
        ItemStack oldMain = p.m_21205_().m_41777_();
        SavedPlayerData saved = SavedPlayerData.of(p);
        List<CodexDiscovery> kept = CodexDiscoveryService.discoveries(p);
        PlayerDataAccess.update(p, d -> {
            kept.forEach(k -> d.removeCodexDiscovery(k.itemId()));
            d.addCodexDiscovery(new CodexDiscovery(ENTRY, 1, "minecraft:overworld", "minecraft:plains", CodexDiscoverySource.INVENTORY, false));
        }, true);
        try {
            // First case: the main hand is empty and the id is valid and discovered, so only the
            // missing Codex can block the reveal.
            p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            ModMessages.sendToServer(new RevealCodexEntryPacket(ENTRY));
            Game.tick(1);
            assertFalse(revealed(p, ENTRY), "revealed without holding the Codex");

            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.CODEX.get()));
            // With the Codex held, both are refused: a malformed id, and a well-formed id that was
            // never discovered. The discovery list is still just ENTRY and it stays hidden.
            ModMessages.sendToServer(new RevealCodexEntryPacket("Not A Valid Id!"));
            ModMessages.sendToServer(new RevealCodexEntryPacket("fantasyweapons:paladin"));
            Game.tick(1);
            assertEquals(List.of(ENTRY), CodexDiscoveryService.discoveries(p).stream().map(CodexDiscovery::itemId).toList());
            assertFalse(revealed(p, ENTRY));

            // Only now are both conditions met, so the same packet that had no effect before
            // reveals the entry.
            ModMessages.sendToServer(new RevealCodexEntryPacket(ENTRY));
            Game.tick(1);
            assertTrue(revealed(p, ENTRY));
        } finally {
            p.m_21008_(InteractionHand.MAIN_HAND, oldMain);
            saved.close();
        }
    }
}
