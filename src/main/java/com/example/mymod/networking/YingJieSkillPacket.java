/*
 * Carries a skill code and a movement vector from the client to the server. On the server thread,
 * handle looks for a YingJie item in the main hand and then in the off hand. It drops codes other
 * than 0 and 1 and vectors with any non-finite part, flattens and bounds the direction, then runs
 * the matching skill with the stack where the item was found.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.YingJie;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

// 从客户端发送到服务器的封包，请求在服务器上执行英冀的主动技能
public class YingJieSkillPacket {
    private final byte skillType;
    private final Vec3 moveDirection;

    public YingJieSkillPacket(byte skillType, Vec3 moveDirection) {
        this.skillType = skillType;
        this.moveDirection = moveDirection;
    }

    public YingJieSkillPacket(FriendlyByteBuf buf) {
        this.skillType = buf.readByte();
        // The three doubles come in the same x, y, z order that toBytes writes them, so the two
        // methods must change together.
        this.moveDirection = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(this.skillType);
        buf.writeDouble(this.moveDirection.f_82479_);
        buf.writeDouble(this.moveDirection.f_82480_);
        buf.writeDouble(this.moveDirection.f_82481_);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // 这个 enqueueWork 里的代码保证只在 服务器线程 上运行
            ServerPlayer player = context.getSender();
            if (player == null) return;

            // The off hand is checked only when the main hand has no YingJie, so if both hands
            // hold one, the main-hand stack is used.
            ItemStack stack = player.m_21205_();
            if (!(stack.m_41720_() instanceof YingJie)) {
                stack = player.m_21206_();
                if (!(stack.m_41720_() instanceof YingJie)) return;
            }

            YingJie yingJieItem = (YingJie) stack.m_41720_();

            if (skillType != 0 && skillType != 1) {
                return;
            }
            // 任一技能都要求客户端发来的方向为有限值
            if ((!Double.isFinite(this.moveDirection.f_82479_)) || (!Double.isFinite(this.moveDirection.f_82480_)) || (!Double.isFinite(this.moveDirection.f_82481_))) {
                return;
            }
            // Only x and z are kept, so vertical movement sent by the client never reaches the
            // skill; for example (0.3, 7, 0.4) becomes (0.3, 0, 0.4).
            Vec3 validatedDirection = new Vec3(this.moveDirection.f_82479_, 0.0D, this.moveDirection.f_82481_);
            if (validatedDirection.m_82556_() > 1.0D) {
                validatedDirection = validatedDirection.m_82541_();
            }

            if (skillType == 0) { // 技能一：落照行
                // 把校验后的移动方向也传进去
                yingJieItem.serverExecuteLuoZhaoXing(player.m_9236_(), player, stack, validatedDirection);

            } else if (skillType == 1) { // 技能二：冰界
                yingJieItem.serverExecuteBingJie(player.m_9236_(), player, stack);
            }
        });
        // This is set right after queuing, so it does not depend on whether a skill actually runs.
        context.setPacketHandled(true);
        return true;
    }
}
