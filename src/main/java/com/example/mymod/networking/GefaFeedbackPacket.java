/*
 * Sends a blocked damage amount and a reward type number to the client, where they trigger
 * feedback rendering. The byte constructor reads the float and then the int, in the order toBytes
 * writes them.
 */
package com.example.mymod.networking;

import com.example.mymod.client.GefaFeedbackRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class GefaFeedbackPacket {
    private final float blockedDamage;
    private final int rewardType;

    // 패킷 생성자
    public GefaFeedbackPacket(float blockedDamage, int rewardType) {
        this.blockedDamage = blockedDamage;
        this.rewardType = rewardType;
    }

    // 인코더: 네트워크 전송용 바이트로 직렬화
    public void toBytes(FriendlyByteBuf buf) {
        // Float first, then the reward type. Swapping these two lines without changing the byte
        // constructor would misread both values.
        buf.writeFloat(blockedDamage);
        buf.m_130130_(rewardType);
    }

    // 디코더: 받은 바이트에서 패킷 복원
    public GefaFeedbackPacket(FriendlyByteBuf buf) {
        this.blockedDamage = buf.readFloat();
        rewardType = buf.m_130242_();
    }

    // 도착한 패킷을 메인 스레드에서 처리
    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();

        context.enqueueWork(() -> {
            GefaFeedbackRenderer.triggerFeedback(this.blockedDamage, this.rewardType);
        });
        context.setPacketHandled(true);

        return true;
    }
}
