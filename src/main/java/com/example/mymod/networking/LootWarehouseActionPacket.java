/*
 * Sends a loot warehouse action from the client to the server, together with an entry id that only
 * some actions use. handle runs on the server thread and drops the packet unless there is a sender
 * whose f_36096_ is a LootTokenMenu. It then forwards the action and the id to LootTokenHandler.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenHandler;
import com.example.mymod.LootToken.LootTokenMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class LootWarehouseActionPacket {
    private final Action action;
    private final long entryId;

    public LootWarehouseActionPacket(Action action) {
        // Actions that target no entry carry 0, which is still written because the layout is
        // fixed.
        this(action, 0L);
    }

    public LootWarehouseActionPacket(Action action, long entryId) {
        this.action = action;
        this.entryId = entryId;
    }

    public LootWarehouseActionPacket(FriendlyByteBuf buffer) {
        this.action = buffer.m_130066_(Action.class);
        this.entryId = buffer.m_130258_();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(this.action);
        buffer.m_130103_(this.entryId);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender means no player sent the packet. Both checks return before the handler
            // can change anything.
            if (player == null || !(player.f_36096_ instanceof LootTokenMenu)) {
                return;
            }
            LootTokenHandler.handleWarehouseAction(player, this.action, this.entryId);
        });
        context.setPacketHandled(true);
        return true;
    }

    public enum Action {
        DISSOLVE_CURRENT,
        CLAIM_CURRENT,
        STORE_CURRENT,
        REROLL_TEN,
        WITHDRAW_ENTRY,
        CLAIM_WAREHOUSE
    }
}
