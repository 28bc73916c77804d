/*
 * Tells the client either to spawn a footfall effect at a position for an owner UUID, or to clear
 * that owner's effects. A byte tag, SPAWN or CLEAR_OWNER, selects the action. Both kinds share one
 * fixed layout, so the clear factory fills the coordinates, seed and landing flag with zeros.
 * handle runs on the main thread and reaches the renderer through DistExecutor, so the renderer is
 * only called on the client side.
 */
package com.example.mymod.networking;

import com.example.mymod.Divine.DivineBoots.client.LeylineFootfallRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class LeylineFootfallPacket {
    /**
     * These are byte action tags. A byte with neither value is still read without error and then
     * ignored by handle.
     */
    public static final byte SPAWN = 0;
    public static final byte CLEAR_OWNER = 1;

    private final byte action;
    private final UUID ownerId;
    private final double x;
    private final double y;
    private final double z;
    private final long seed;
    private final boolean landing;

    /**
     * Private, so callers go through spawn or clear, which set the action tag to match the
     * payload.
     */
    private LeylineFootfallPacket(byte action, UUID ownerId, double x, double y, double z, long seed, boolean landing) {
        this.action = action;
        this.ownerId = ownerId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.seed = seed;
        this.landing = landing;
    }

    public LeylineFootfallPacket(FriendlyByteBuf buffer) {
        this(
                buffer.readByte(),
                buffer.m_130259_(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readLong(),
                buffer.readBoolean()
        );
    }

    public static LeylineFootfallPacket spawn(
            UUID ownerId,
            double x,
            double y,
            double z,
            long seed,
            boolean landing
    ) {
        return new LeylineFootfallPacket(SPAWN, ownerId, x, y, z, seed, landing);
    }

    public static LeylineFootfallPacket clear(UUID ownerId) {
        // The zeros keep the layout identical to a spawn. The clear path uses only ownerId.
        return new LeylineFootfallPacket(CLEAR_OWNER, ownerId, 0.0D, 0.0D, 0.0D, 0L, false);
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeByte(this.action);
        buffer.m_130077_(this.ownerId);
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
        buffer.writeLong(this.seed);
        buffer.writeBoolean(this.landing);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The nested supplier delays touching the renderer until DistExecutor has confirmed the
        // client side.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (this.action == SPAWN) {
                LeylineFootfallRenderer.spawn(this.ownerId, this.x, this.y, this.z, this.seed, this.landing);
            } else if (this.action == CLEAR_OWNER) {
                LeylineFootfallRenderer.clearOwner(this.ownerId);
            }
        }));
        context.setPacketHandled(true);
        return true;
    }
}
