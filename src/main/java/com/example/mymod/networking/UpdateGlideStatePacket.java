/*
 * Sends a gliding flag to the server, where YingJieMovementHandler.setPlayerGliding applies it to
 * the sending player on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.YingJieMovementHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// 客户端 -> 服务器：同步英冀滑翔状态
public class UpdateGlideStatePacket {
    private final boolean gliding;

    public UpdateGlideStatePacket(boolean gliding) {
        this.gliding = gliding;
    }

    public UpdateGlideStatePacket(FriendlyByteBuf buf) {
        // A single boolean forms the entire payload, read as toBytes wrote it.
        this.gliding = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(gliding);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // Skipped when no sender is attached to the context.
            YingJieMovementHandler.setPlayerGliding(player, gliding);
        });
        context.setPacketHandled(true);
        return true;
    }
}
