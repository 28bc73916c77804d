/*
 * Client-to-server packet that carries one command with its legion type and summon mode. The
 * buffer constructor must read the three enums in the order toBytes writes them. On arrival the
 * command is queued onto the server thread and handed to ArmyStandardService.handleAction. A
 * missing sender drops it.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.kingarmor.standard.ArmyStandardAction;
import com.example.mymod.kingarmor.standard.ArmyStandardService;
import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Client -> server: a command chosen on the army standard screen.
public class ArmyStandardActionPacket {
    private final ArmyStandardAction action;
    private final LegionType type;
    /**
     * All three fields are always sent, even for actions that may not use type or mode.
     */
    private final ArmyStandardSummonMode mode;

    public ArmyStandardActionPacket(ArmyStandardAction action, LegionType type, ArmyStandardSummonMode mode) {
        this.action = action;
        this.type = type;
        this.mode = mode;
    }

    public ArmyStandardActionPacket(FriendlyByteBuf buf) {
        // Read order must match toBytes exactly; swapping two reads would decode the wrong enum
        // from the stream.
        this.action = buf.m_130066_(ArmyStandardAction.class);
        this.type = buf.m_130066_(LegionType.class);
        this.mode = buf.m_130066_(ArmyStandardSummonMode.class);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130068_(type);
        buf.m_130068_(mode);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // enqueueWork defers the call to the main server thread, so the service is never touched
        // from the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            ArmyStandardService.handleAction(player, action, type, mode);
        });
        // Marked handled straight away, before the queued work runs.
        context.setPacketHandled(true);
        return true;
    }
}
