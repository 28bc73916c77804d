/*
 * Holds an actor id, the spoken lines and the answer options. They are written as a capped string
 * followed by two counted lists. On the client, the decoded packet goes to
 * ClientPacketHandler.openEmberEpilogueDialogue.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

// Server -> client: open an epilogue dialogue with one court actor: spoken lines and the options to answer.
public record EmberEpilogueDialoguePacket(String actor, List<Line> lines, List<Option> options) {
    private static final int MAX_ID_LENGTH = 64;

    /**
     * Stores unmodifiable copies, so later edits to the caller's lists do not reach the packet. A
     * null list or a null element throws NullPointerException.
     */
    public EmberEpilogueDialoguePacket {
        lines = List.copyOf(lines);
        options = List.copyOf(options);
    }

    /**
     * Each list is read as a count followed by its entries. A Line is a speaker then its text; an
     * Option is its id, capped at 64 characters, then its label.
     */
    public EmberEpilogueDialoguePacket(FriendlyByteBuf buffer) {
        this(
                buffer.m_130136_(MAX_ID_LENGTH),
                buffer.m_236845_(value -> new Line(value.m_130238_(), value.m_130238_())),
                buffer.m_236845_(value -> new Option(value.m_130136_(MAX_ID_LENGTH), value.m_130238_()))
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130072_(this.actor, MAX_ID_LENGTH);
        buffer.m_236828_(this.lines, (target, line) -> {
            target.m_130083_(line.speaker());
            target.m_130083_(line.text());
        });
        buffer.m_236828_(this.options, (target, option) -> {
            target.m_130072_(option.id(), MAX_ID_LENGTH);
            target.m_130083_(option.label());
        });
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.openEmberEpilogueDialogue(this));
        context.setPacketHandled(true);
    }

    public record Line(Component speaker, Component text) {
    }

    public record Option(String id, Component label) {
    }
}
