/*
 * Sends an item id string to the server, where CodexDiscoveryService.reveal is called with it for
 * the sending player on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.codex.CodexDiscoveryService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Client -> server: reveal a discovered codex entry.
public class RevealCodexEntryPacket {
    private final String itemId;

    public RevealCodexEntryPacket(String itemId) {
        this.itemId = itemId;
    }

    public RevealCodexEntryPacket(FriendlyByteBuf buf) {
        // The id is read without an explicit length limit, mirroring the write in toBytes.
        this.itemId = buf.m_130277_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130070_(itemId);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Nothing is revealed when no sending player is attached.
            if (player == null) return;
            CodexDiscoveryService.reveal(player, itemId);
        });
        context.setPacketHandled(true);
        return true;
    }
}
