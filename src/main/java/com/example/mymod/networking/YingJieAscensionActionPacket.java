/*
 * Sends one Action to the server, where a switch maps it to the matching YingJieAscensionManager
 * call for the sending player on the main thread. Each of the five constants has its own branch.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.ascension.YingJieAscensionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// 客户端 -> 服务器：大罗 / 玄都 的施放、蓄力、释放、取消
public class YingJieAscensionActionPacket {
    /**
     * Constants are encoded by their position, so client and server must agree on this order. A
     * new constant also needs a case in the switch below; otherwise it matches no branch and
     * nothing runs.
     */
    public enum Action {
        CAST_DALUO,
        BEGIN_XUAN_DU,
        RELEASE_XUAN_DU,
        CANCEL_XUAN_DU,
        END_DALUO
    }

    private final Action action;

    public YingJieAscensionActionPacket(Action action) {
        this.action = action;
    }

    public YingJieAscensionActionPacket(FriendlyByteBuf buf) {
        this.action = buf.m_130066_(Action.class);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(action);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // The switch runs inside the queued task, so each manager method is called on the
            // server thread after the sender check.
            switch (action) {
                case CAST_DALUO -> YingJieAscensionManager.tryActivateDaluo(player);
                case BEGIN_XUAN_DU -> YingJieAscensionManager.beginXuanDuCharge(player);
                case RELEASE_XUAN_DU -> YingJieAscensionManager.releaseXuanDuCharge(player);
                case CANCEL_XUAN_DU -> YingJieAscensionManager.cancelXuanDuCharge(player);
                case END_DALUO -> YingJieAscensionManager.requestDaluoEnd(player);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
