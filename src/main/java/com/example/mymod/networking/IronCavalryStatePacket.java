/*
 * Sends one State value to the client, where ClientPacketHandler.updateIronCavalry applies it on
 * the main thread. The enum is the packet's only content.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

// Server -> client: the rider's own Iron Cavalry phase (drives input and step height on the client).
public class IronCavalryStatePacket {
    /**
     * Constants are sent by their position, so any addition or reordering must reach client and
     * server together.
     */
    public enum State {
        START,
        GLAIVE_READY,
        STRIKE_WINDUP,
        STRIKE_RECOVER,
        END
    }

    private final State state;

    public IronCavalryStatePacket(State state) {
        this.state = state;
    }

    public IronCavalryStatePacket(FriendlyByteBuf buf) {
        this.state = buf.m_130066_(State.class);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(state);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.updateIronCavalry(state));
        context.setPacketHandled(true);
        return true;
    }
}
