/*
 * Carries one int from the server, which ClientPacketHandler.setErosionLevel receives on the
 * client's main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

// 服务器 -> 客户端：同步守望者头盔的侵蚀等级
public class SyncErosionLevelToClientPacket {
    private final int level;

    public SyncErosionLevelToClientPacket(int level) {
        this.level = level;
    }

    public SyncErosionLevelToClientPacket(FriendlyByteBuf buf) {
        // Read as a variable-length int, matching the write in toBytes; levels from 0 to 127 take
        // a single byte.
        this.level = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(level);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.setErosionLevel(level));
        context.setPacketHandled(true);
        return true;
    }
}
