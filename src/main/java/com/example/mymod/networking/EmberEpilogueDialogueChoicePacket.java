/*
 * Sends the actor and choice strings to EmberThroneEpilogueManager.handleChoice, which runs on the
 * server thread for the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Client -> server: the option picked in an epilogue dialogue.
public record EmberEpilogueDialogueChoicePacket(String actor, String choice) {
    /**
     * Both strings are capped at 64 characters when written and when read; a longer string makes
     * encoding or decoding fail.
     */
    private static final int MAX_LENGTH = 64;

    public EmberEpilogueDialogueChoicePacket(FriendlyByteBuf buffer) {
        // Actor is read before choice, the same order in which toBytes writes them.
        this(buffer.m_130136_(MAX_LENGTH), buffer.m_130136_(MAX_LENGTH));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130072_(this.actor, MAX_LENGTH);
        buffer.m_130072_(this.choice, MAX_LENGTH);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                EmberThroneEpilogueManager.handleChoice(player, this.actor, this.choice);
            }
        });
        context.setPacketHandled(true);
    }
}
