/*
 * Carries the army standard's state to the receiving side and opens the army standard screen
 * there. The buffer constructor reads the five components back in exactly the order toBytes writes
 * them, and handle queues the screen opening onto the main thread before marking the packet
 * handled.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record OpenArmyStandardScreenPacket(
        // 军旗是否处于激活状态。
        boolean active,
        // 当前的军团类型 id。
        String legionType,
        // 军旗自己的召唤模式。
        ArmyStandardSummonMode summonMode,
        // 当前下达给士兵的命令。
        String command,
        // 总指令剩余冷却，按游戏刻保存。
        int cooldownTicks) {
    /**
     * Reads must follow toBytes field by field; swapping the two string reads would put the
     * command into legionType. Both strings use the same 24 limit as the writes.
     */
    public OpenArmyStandardScreenPacket(FriendlyByteBuf buffer) {
        this(
                buffer.readBoolean(),
                buffer.m_130136_(24),
                buffer.m_130066_(ArmyStandardSummonMode.class),
                buffer.m_130136_(24),
                buffer.m_130242_()
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.active);
        buffer.m_130072_(this.legionType, 24);
        buffer.m_130068_(this.summonMode);
        buffer.m_130072_(this.command, 24);
        // Negative cooldowns go out as 0, so a value of -5 arrives as 0.
        buffer.m_130130_(Math.max(0, this.cooldownTicks));
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.openArmyStandardScreen(
                this.active,
                this.legionType,
                this.summonMode,
                this.command,
                this.cooldownTicks
        ));
        context.setPacketHandled(true);
    }
}
