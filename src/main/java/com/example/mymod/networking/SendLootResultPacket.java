/*
 * Server reply carrying drawn loot: the item stacks, the pool id, a pity value and a token count.
 * The client decodes the list length first, then each stack, then the three remaining values. It
 * hands them to LootTokenScreen on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SendLootResultPacket {
    private final List<ItemStack> items;
    private final ResourceLocation poolId;
    private final int pity;
    private final int tokenCount;

    public SendLootResultPacket(List<ItemStack> items, ResourceLocation poolId, int pity, int tokenCount) {
        // Keeps an unmodifiable copy, so later changes to the caller's list do not alter what is
        // sent.
        this.items = List.copyOf(items);
        this.poolId = poolId;
        this.pity = pity;
        this.tokenCount = tokenCount;
    }

    public SendLootResultPacket(FriendlyByteBuf buf) {
        // The size comes first so the loop knows how many stacks follow.
        int size = buf.m_130242_();
        List<ItemStack> stacks = new ArrayList<>(size);
        for (int i = 0; i < size; i++) stacks.add(buf.m_130267_());
        this.items = List.copyOf(stacks);
        this.poolId = buf.m_130281_();
        this.pity = buf.m_130242_();
        this.tokenCount = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.items.size());
        items.forEach(buf::m_130055_);
        buf.m_130085_(this.poolId);
        buf.m_130130_(this.pity);
        buf.m_130130_(this.tokenCount);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // DistExecutor runs the inner supplier only on the client dist. The nested lambda
            // keeps the reference to LootTokenScreen from being resolved on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> 
                LootTokenScreen.receiveLoot(items, poolId, pity, tokenCount));
        });
        context.setPacketHandled(true);
        return true;
    }
}
