/*
 * Sends a single boolean to the server, where GoldenRushServerHandler.setHymning applies it for
 * the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.GoldenRush.GoldenRushServerHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Client -> server: the player starts or stops the Golden Rush hymn.
public class SyncHymnStatePacket {
    private final boolean hymning;

    public SyncHymnStatePacket(boolean hymning) {
        this.hymning = hymning;
    }

    public SyncHymnStatePacket(FriendlyByteBuf buf) {
        // The flag is the whole payload, read exactly as toBytes writes it.
        this.hymning = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(hymning);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // The handler runs on the server thread through the queued task. It is skipped when
            // the context has no sender.
            GoldenRushServerHandler.setHymning(player, hymning);
        });
        context.setPacketHandled(true);
        return true;
    }
}
