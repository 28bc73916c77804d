/*
 * Bundles a snapshot of the loot token state and delivers it to LootTokenScreen.receivePoolSync on
 * the client: the pool list, pity, token count, warehouse entries, the current result stacks and
 * the active pool id. Each list goes on the wire as a size followed by its elements, and the
 * decode constructor reads them back in exactly the order toBytes writes them. Every list field
 * holds an unmodifiable list on both the sending and the receiving side, so the handler gets data
 * the sender can no longer change.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenPoolInfo;
import com.example.mymod.LootToken.LootTokenPools;
import com.example.mymod.LootToken.LootTokenScreen;
import com.example.mymod.LootToken.LootWarehouseViewEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncLootPoolsPacket {

    private final List<LootTokenPoolInfo> pools;
    private final int pity;
    private final int tokenCount;
    private final List<LootWarehouseViewEntry> warehouseEntries;
    private final List<ItemStack> activeResults;
    private final ResourceLocation activePoolId;

    public SyncLootPoolsPacket(List<LootTokenPoolInfo> pools,
            int pity,
            int tokenCount,
            List<LootWarehouseViewEntry> warehouseEntries,
            List<ItemStack> activeResults,
            ResourceLocation activePoolId) {
        // List.copyOf makes an unmodifiable copy and throws on null elements, so later edits to
        // the caller's list do not reach the packet.
        this.pools = List.copyOf(pools);
        this.pity = pity;
        this.tokenCount = tokenCount;
        this.warehouseEntries = List.copyOf(warehouseEntries);
        // Each stack goes through m_41777_ before it is kept, and Stream.toList returns an
        // unmodifiable list.
        this.activeResults = activeResults.stream().map(ItemStack::m_41777_).toList();
        // A null pool id falls back to NORMAL_POOL_ID, so toBytes always has a non-null id to
        // write.
        this.activePoolId = activePoolId == null ? LootTokenPools.NORMAL_POOL_ID : activePoolId;
    }

    public SyncLootPoolsPacket(FriendlyByteBuf buffer) {
        // Pools are decoded first because toBytes writes them first; readPools reads its own size
        // prefix.
        this.pools = readPools(buffer);
        this.pity = buffer.m_130242_();
        this.tokenCount = buffer.m_130242_();
        int warehouseSize = buffer.m_130242_();
        List<LootWarehouseViewEntry> decodedWarehouse = new ArrayList<>(warehouseSize);
        for (int i = 0; i < warehouseSize; i++) {
            decodedWarehouse.add(LootWarehouseViewEntry.read(buffer));
        }
        this.warehouseEntries = List.copyOf(decodedWarehouse);
        int activeSize = buffer.m_130242_();
        List<ItemStack> decodedActive = new ArrayList<>(activeSize);
        for (int i = 0; i < activeSize; i++) {
            decodedActive.add(buffer.m_130267_());
        }
        this.activeResults = List.copyOf(decodedActive);
        this.activePoolId = buffer.m_130281_();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(pools.size());
        pools.forEach(pool -> pool.write(buffer));
        buffer.m_130130_(pity);
        buffer.m_130130_(tokenCount);
        buffer.m_130130_(warehouseEntries.size());
        warehouseEntries.forEach(entry -> entry.write(buffer));
        buffer.m_130130_(activeResults.size());
        activeResults.forEach(buffer::m_130055_);
        buffer.m_130085_(activePoolId);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The nested lambda means DistExecutor builds and runs the call only on the client, so
        // LootTokenScreen is never reached on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                LootTokenScreen.receivePoolSync(pools, pity, tokenCount, warehouseEntries, activeResults, activePoolId)));
        context.setPacketHandled(true);
        return true;
    }

    private static List<LootTokenPoolInfo> readPools(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        List<LootTokenPoolInfo> decoded = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            decoded.add(LootTokenPoolInfo.read(buffer));
        }
        return List.copyOf(decoded);
    }
}
