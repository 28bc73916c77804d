/*
 * Encoding and decoding write and read nothing. On receipt,
 * ClientPacketHandler.openLegacyChoiceScreen is queued on the client's main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// 服务器 -> 客户端：打开传承选择界面（无负载）
public class OpenLegacyChoiceGuiPacket {

    public OpenLegacyChoiceGuiPacket() {
    }

    public OpenLegacyChoiceGuiPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // DistExecutor runs the method reference only on the client distribution, which keeps the
        // client handler class off other sides.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientPacketHandler::openLegacyChoiceScreen));
        context.setPacketHandled(true);
        return true;
    }
}
