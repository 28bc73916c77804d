/*
 * Records on the server whether a player is locking targets with the Superlight bow. A true packet
 * while holding the bow stores the locking flag and the current world tick in persistent data
 * under the two public keys; anything else removes them. SuperlightFireVolleyPacket reads those
 * keys to judge whether a lock is fresh, and calls clearLockState afterwards.
 */
package com.example.mymod.networking;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SuperlightLockPacket {

    public static final String LOCKING_KEY = "mymod:superlight_locking";
    public static final String LOCK_STARTED_KEY = "mymod:superlight_lock_started";
    private final boolean isLocking;

    public SuperlightLockPacket(boolean isLocking) {
        this.isLocking = isLocking;
    }

    public SuperlightLockPacket(FriendlyByteBuf buf) {
        this.isLocking = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(isLocking);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            // 大落期间禁止锁定，并清除服务端锁定状态。
            if (YingJieAscensionManager.isDaluoActive(player)) {
                clearLockState(player);
                return;
            }

            if (isLocking && player.m_21205_().m_150930_(MyMod.SUPER_LIGHT.get())) {
                player.getPersistentData().m_128379_(LOCKING_KEY, true);
                // Each new true packet overwrites the start tick, so repeated lock packets restart
                // the freshness window.
                player.getPersistentData().m_128356_(LOCK_STARTED_KEY, player.m_9236_().m_46467_());
            } else {
                clearLockState(player);
            }
        });
        context.setPacketHandled(true);
        return true;
    }

    /**
     * Removes both keys together so the flag and start tick are never left apart.
     */
    public static void clearLockState(ServerPlayer player) {
        player.getPersistentData().m_128473_(LOCKING_KEY);
        player.getPersistentData().m_128473_(LOCK_STARTED_KEY);
    }
}
