/*
 * Carries a codex entry id, an action and an attunement number from the client to the server.
 * There all three go to ConceptDeconstructionService.handle together with the sending player. The
 * buffer constructor reads the fields in the exact order that toBytes writes them.
 */
package com.example.mymod.networking;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Client -> server: fuse the next attunement or toggle one, from the concept deconstruction screen.
public class ConceptDeconstructionActionPacket {
    private final String entryId;
    private final ConceptDeconstructionService.Action action;
    private final int attunement;

    public ConceptDeconstructionActionPacket(String entryId, ConceptDeconstructionService.Action action, int attunement) {
        this.entryId = entryId;
        this.action = action;
        this.attunement = attunement;
    }

    public ConceptDeconstructionActionPacket(FriendlyByteBuf buf) {
        this.entryId = buf.m_130277_();
        // The action travels as its enum position, so client and server builds must agree on the
        // order of the Action constants.
        this.action = buf.m_130066_(ConceptDeconstructionService.Action.class);
        this.attunement = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130070_(entryId);
        buf.m_130068_(action);
        buf.m_130130_(attunement);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The service call is queued onto the main server thread instead of running on the network
        // thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The request is dropped when no sending player is attached.
            if (player == null) return;
            ConceptDeconstructionService.handle(player, entryId, action, attunement);
        });
        context.setPacketHandled(true);
        return true;
    }
}
