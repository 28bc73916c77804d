/*
 * Carries start and end events for a cast's visual to the client state, keyed by a cast UUID.
 * Instances come from the start and end factories or from the byte constructor, because the full
 * constructor is private. The wire layout is the same for both actions: the action, the UUID,
 * three vectors of three doubles each, then a distance double. handle sends START to the client
 * state's start method with every field, and any other action to end with the id, position and
 * direction.
 */
package com.example.mymod.networking;

import com.example.mymod.trident.GrandJudgmentClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public final class GrandJudgmentVisualPacket {
    public enum Action {
        START,
        END
    }

    private final Action action;
    private final UUID castId;
    private final Vec3 position;
    private final Vec3 direction;
    private final Vec3 target;
    private final double maxTravelDistance;

    private GrandJudgmentVisualPacket(
            Action action,
            UUID castId,
            Vec3 position,
            Vec3 direction,
            Vec3 target,
            double maxTravelDistance) {
        this.action = action;
        this.castId = castId;
        this.position = position;
        this.direction = direction;
        this.target = target;
        this.maxTravelDistance = maxTravelDistance;
    }

    public static GrandJudgmentVisualPacket start(
            UUID castId,
            Vec3 position,
            Vec3 direction,
            Vec3 target,
            double maxTravelDistance) {
        return new GrandJudgmentVisualPacket(
                Action.START,
                castId,
                position,
                direction,
                target,
                maxTravelDistance);
    }

    public static GrandJudgmentVisualPacket end(
            UUID castId,
            Vec3 position,
            Vec3 direction) {
        // END reuses position as the target and 0.0 as the distance only to fill the fixed layout.
        // The handler's end call uses neither value.
        return new GrandJudgmentVisualPacket(Action.END, castId, position, direction, position, 0.0D);
    }

    public GrandJudgmentVisualPacket(FriendlyByteBuf buffer) {
        // The fields are read in the order toBytes writes them, and each vector takes three
        // doubles.
        this.action = buffer.m_130066_(Action.class);
        this.castId = buffer.m_130259_();
        this.position = readVec3(buffer);
        this.direction = readVec3(buffer);
        this.target = readVec3(buffer);
        this.maxTravelDistance = buffer.readDouble();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(this.action);
        buffer.m_130077_(this.castId);
        writeVec3(buffer, this.position);
        writeVec3(buffer, this.direction);
        writeVec3(buffer, this.target);
        buffer.writeDouble(this.maxTravelDistance);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // With only two constants, every packet that is not START is an END and reaches the
            // end call below.
            if (this.action == Action.START) {
                GrandJudgmentClientState.start(
                        this.castId,
                        this.position,
                        this.direction,
                        this.target,
                        this.maxTravelDistance);
                return;
            }

            GrandJudgmentClientState.end(this.castId, this.position, this.direction);
        });
        context.setPacketHandled(true);
        return true;
    }

    /**
     * Passes the three doubles to the Vec3 constructor in the order they are read.
     */
    private static Vec3 readVec3(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        // writeVec3 writes these three fields in this order, and readVec3 reads three doubles in
        // the same sequence.
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }
}
