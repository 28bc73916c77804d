/*
 * Carries a block position and a glitch kind from the server to the client. The buffer constructor
 * reads the fields in the same order that toBytes writes them. handle then queues the effect for
 * the client manager instead of running it at once.
 */
package com.example.mymod.networking;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

// 发送从服务器到客户端的、用于触发视觉幻觉的封包。
public class VisualGlitchPacket {
    private final BlockPos pos;
    private final GlitchType type;

    // 视觉故障的类型
    public enum GlitchType {
        LIGHTING_FLASH,    // 灯光闪烁
        LIGHTING_DARKNESS  // 灯光变暗
    }

    public VisualGlitchPacket(BlockPos pos, GlitchType type) {
        this.pos = pos;
        this.type = type;
    }

    // 从网络数据中读取数据的构造函数
    public VisualGlitchPacket(FriendlyByteBuf buf) {
        // Fields are read in the same order toBytes writes them, so changing the order in one
        // method without the other would misread the stream.
        this.pos = buf.m_130135_();
        this.type = buf.m_130066_(GlitchType.class);
    }

    // 将数据写入网络字节流
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130068_(type);
    }

    // 在客户端上处理封包
    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The call is queued rather than made here, so the manager runs on the main client thread
        // and not on the network thread.
        context.enqueueWork(() -> {
            // 将任务转交给客户端幻觉管理器执行
            ClientHallucinationManager.triggerVisualGlitch(pos, type);
        });
        return true;
    }
}
