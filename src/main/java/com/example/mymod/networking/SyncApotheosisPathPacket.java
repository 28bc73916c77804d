/*
 * Sends a single integer apotheosis type id to the client, which stores it through
 * ClientApotheosisData.setFirstApotheosisType on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientApotheosisData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncApotheosisPathPacket {

    private final int typeId;

    public SyncApotheosisPathPacket(int typeId) {
        this.typeId = typeId;
    }

    public SyncApotheosisPathPacket(FriendlyByteBuf buf) {
        // Read with the counterpart of the call toBytes writes with; the id is passed on
        // unchecked.
        this.typeId = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(typeId);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientApotheosisData.setFirstApotheosisType(typeId));
        context.setPacketHandled(true);
        return true;
    }
}
