/*
 * Fires a Superlight bow volley on the server at the client's chosen targets. The buffer
 * constructor rejects malformed target maps before handle runs. handle then needs the lock state
 * that SuperlightLockPacket stored in persistent data to be set and recent, and the bow in hand.
 * It fires, then clears that lock state in every case.
 */
package com.example.mymod.networking;

import com.example.mymod.MyMod;
import com.example.mymod.Superlight.SuperlightBowHandler;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;

import io.netty.handler.codec.DecoderException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SuperlightFireVolleyPacket {
    private static final int MAX_ARROWS = 8; // 单次齐射上限 8 箭
    private static final int MAX_TARGETS = 8; // 单次最多八个锁定目标
    private static final long MAX_LOCK_DURATION_TICKS = 200L; // 锁定有效期上限，10 秒

    // 存储每个目标的锁定数量，Key是实体ID，Value是锁定的箭数
    private final Map<Integer, Integer> targetLockCounts;

    public SuperlightFireVolleyPacket(Map<Integer, Integer> targetLockCounts) {
        // Map.copyOf makes an unmodifiable copy and rejects null keys or values.
        this.targetLockCounts = Map.copyOf(targetLockCounts);
    }

    public SuperlightFireVolleyPacket(FriendlyByteBuf buf) {
        // 从数据包中重建 targetLockCounts Map。
        targetLockCounts = new HashMap<>();
        int size = buf.m_130242_();
        if (size < 0 || size > MAX_TARGETS) {
            throw new DecoderException("Invalid superlight target count: " + size);
        }

        // Running total across all entries: locks {5:3, 9:4} sum to 7 and pass, but a third entry
        // with 2 locks makes 9 and throws.
        int totalLocks = 0;
        for (int i = 0; i < size; i++) {
            int entityId = buf.m_130242_(); // 读取实体ID
            int lockCount = buf.m_130242_(); // 读取锁定数量
            // Each entry needs 1 to 8 locks and a new entity id; a repeated id throws rather than
            // being merged.
            if (lockCount < 1 || lockCount > MAX_ARROWS || targetLockCounts.containsKey(entityId)) {
                throw new DecoderException("Invalid superlight lock entry");
            }
            totalLocks += lockCount;
            if (totalLocks > MAX_ARROWS) { // 单次齐射最多消耗 8 支箭。
                throw new DecoderException("Too many superlight locks: " + totalLocks);
            }
            targetLockCounts.put(entityId, lockCount);
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(targetLockCounts.size());
        // 使用 Map 的 forEach 方法来写入每个实体ID和它对应的锁定数
        targetLockCounts.forEach((entityId, lockCount) -> {
            buf.m_130130_(entityId);
            buf.m_130130_(lockCount);
        });
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // 大落期间拒绝齐射并清除锁定状态。
            if (YingJieAscensionManager.isDaluoActive(player)) {
                SuperlightLockPacket.clearLockState(player);
                return;
            }

            boolean isLocking = player.getPersistentData().m_128471_(SuperlightLockPacket.LOCKING_KEY);
            long lockStartedTick = player.getPersistentData().m_128454_(SuperlightLockPacket.LOCK_STARTED_KEY);
            // Ticks since the lock began. A start at tick 1000 read at 1150 gives 150, which is
            // still fresh; read at 1250 it gives 250 and the volley is skipped. A negative age,
            // with the start after now, also fails.
            long lockAge = player.m_9236_().m_46467_() - lockStartedTick;
            boolean hasFreshLock = isLocking && lockAge >= 0 && lockAge <= MAX_LOCK_DURATION_TICKS;

            // 确保玩家处于未过期的锁定状态并且手持超光弓
            if (hasFreshLock && player.m_21205_().m_150930_(MyMod.SUPER_LIGHT.get())) {
                SuperlightBowHandler.fireVolley(player, targetLockCounts);
            }

            // 无论是否发射，都清除锁定状态。
            SuperlightLockPacket.clearLockState(player);
        });
        context.setPacketHandled(true);
        return true;
    }
}
