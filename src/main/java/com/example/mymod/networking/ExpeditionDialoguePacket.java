/*
 * Sends a narration or dialogue line from the server to the client, with a speaker, a text
 * Component and three timing values. Both enums travel as their ordinal and are mapped back
 * through fromNetworkId. For an out-of-range number, fromNetworkId returns a default instead of
 * throwing.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public record ExpeditionDialoguePacket(
        Channel channel,
        Speaker speaker,
        Component text,
        int fadeIn,
        int stay,
        int fadeOut
) {

    public ExpeditionDialoguePacket(FriendlyByteBuf buffer) {
        this(
                Channel.fromNetworkId(buffer.m_130242_()),
                Speaker.fromNetworkId(buffer.m_130242_()),
                buffer.m_130238_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_()
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        // Ordinal encoding ties the wire format to the order of the constants, so inserting or
        // reordering constants changes which channel a given number means.
        buffer.m_130130_(channel.ordinal());
        buffer.m_130130_(speaker.ordinal());
        buffer.m_130083_(text);
        buffer.m_130130_(fadeIn);
        buffer.m_130130_(stay);
        buffer.m_130130_(fadeOut);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.showExpeditionDialogue(this));
        context.setPacketHandled(true);
    }

    public enum Channel {
        NARRATION,
        DIALOGUE;

        private static Channel fromNetworkId(int id) {
            Channel[] values = values();
            // Example: with two constants, an id of 2 or -1 falls outside 0..1 and decodes as
            // DIALOGUE.
            return id >= 0 && id < values.length ? values[id] : DIALOGUE;
        }
    }

    public enum Speaker {
        NONE,
        CROWNLESS_EXPEDITION,
        WHITE_BANNER_CAPTAIN,
        NEW_KING;

        private static Speaker fromNetworkId(int id) {
            Speaker[] values = values();
            // Example: with four constants, an id of 4 falls outside 0..3 and decodes as NONE
            // rather than failing.
            return id >= 0 && id < values.length ? values[id] : NONE;
        }
    }
}
