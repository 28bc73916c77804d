/*
 * Client request to draw loot from a pool; the server checks the request and hands it to
 * LootTokenHandler. The count and pool id are written and read in the same order.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenHandler;
import com.example.mymod.LootToken.LootTokenMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RequestLootPacket {
    private final int count;
    private final ResourceLocation poolId;

    public RequestLootPacket(int count, ResourceLocation poolId) {
        this.count = count;
        this.poolId = poolId;
    }

    public RequestLootPacket(FriendlyByteBuf buf) {
        this.count = buf.m_130242_();
        this.poolId = buf.m_130281_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.count);
        buf.m_130085_(this.poolId);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // Only single or ten draws are accepted; a count of 5 is dropped without reply.
            if (this.count != 1 && this.count != 10) return;
            // Ignored unless player.f_36096_ is a LootTokenMenu.
            if (!(player.f_36096_ instanceof LootTokenMenu)) return;
            
            // The pool id is passed on as sent; this handler does not check it.
            LootTokenHandler.generateLootForPlayer(player, this.count, this.poolId);
        });
        context.setPacketHandled(true);
        return true;
    }
}
