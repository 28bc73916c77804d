/*
 * Tells the client which entities should stare and for how long. It starts that through
 * ClientHallucinationManager on the main thread.
 */
package com.example.mymod.networking;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class StareAtPlayerPacket {

    private final List<Integer> entityIds;
    private final int durationTicks;

    /**
     * The caller's list is stored as given, not copied.
     */
    public StareAtPlayerPacket(List<Integer> entityIds, int durationTicks) {
        this.entityIds = entityIds;
        this.durationTicks = durationTicks;
    }

    public StareAtPlayerPacket(FriendlyByteBuf buf) {
        // Duration is read before the id list because toBytes writes it first; each id follows the
        // size as a separate value.
        this.durationTicks = buf.m_130242_();
        int size = buf.m_130242_();
        this.entityIds = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            entityIds.add(buf.m_130242_());
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.durationTicks);
        buf.m_130130_(this.entityIds.size());
        for (Integer id : this.entityIds) {
            buf.m_130130_(id);
        }
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientHallucinationManager.startStaring(this.entityIds, this.durationTicks));
        return true;
    }
}
