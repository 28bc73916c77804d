/*
 * Record carrying a full ascension snapshot for one player entity, which
 * ClientPacketHandler.syncYingJieAscension receives as a whole: several flags, two bit masks, a
 * phase with its duration, and up to five spear snapshots. The compact constructor normalises the
 * mask and the spear list every time the record is built, including when the buffer constructor
 * builds it, so sender and receiver see the same limits. toBytes and the buffer constructor must
 * keep the same field order and widths.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record SyncYingJieAscensionPacket(
        int entityId,
        UUID playerId,
        int flowerMask,
        boolean threeFlowers,
        boolean fiveQiDomain,
        boolean qingyun,
        boolean sealed,
        byte daluoPhase,
        int phaseDurationTicks,
        int collectedQiMask,
        List<SpearSnapshot> spears) {

    private static final int MAX_SPEARS = 5;

    public SyncYingJieAscensionPacket {
        // Keeps only the low five bits; for example 0b100101 (37) becomes 0b00101 (5).
        collectedQiMask &= 0b1_1111;
        // Only the first MAX_SPEARS spears are kept, so a list of seven becomes its first five;
        // spears must not be null.
        spears = List.copyOf(spears.subList(0, Math.min(MAX_SPEARS, spears.size())));
    }

    public SyncYingJieAscensionPacket(FriendlyByteBuf buffer) {
        this(
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.readUnsignedByte(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readByte(),
                buffer.m_130242_(),
                buffer.readUnsignedByte(),
                readSpears(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130077_(playerId);
        // flowerMask is written as one byte and read back unsigned, so only its low eight bits
        // survive and the client sees a value from 0 to 255.
        buffer.writeByte(flowerMask);
        buffer.writeBoolean(threeFlowers);
        buffer.writeBoolean(fiveQiDomain);
        buffer.writeBoolean(qingyun);
        buffer.writeBoolean(sealed);
        buffer.writeByte(daluoPhase);
        // Negative durations are sent as 0.
        buffer.m_130130_(Math.max(0, phaseDurationTicks));
        buffer.writeByte(collectedQiMask & 0b1_1111);
        buffer.m_130130_(spears.size());
        for (SpearSnapshot spear : spears) {
            buffer.m_130077_(spear.spearId());
            buffer.m_130130_(spear.entityId());
            buffer.writeDouble(spear.position().f_82479_);
            buffer.writeDouble(spear.position().f_82480_);
            buffer.writeDouble(spear.position().f_82481_);
            buffer.writeByte(spear.qiColor());
        }
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.syncYingJieAscension(this));
        context.setPacketHandled(true);
        return true;
    }

    private static List<SpearSnapshot> readSpears(FriendlyByteBuf buffer) {
        // A negative count becomes 0, and a larger one is cut to MAX_SPEARS.
        int count = Math.min(MAX_SPEARS, Math.max(0, buffer.m_130242_()));
        List<SpearSnapshot> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            result.add(new SpearSnapshot(
                    buffer.m_130259_(),
                    buffer.m_130242_(),
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    buffer.readByte()));
        }
        return result;
    }

    public record SpearSnapshot(UUID spearId, int entityId, Vec3 position, byte qiColor) {
    }
}
