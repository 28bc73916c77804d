/*
 * Sends a full lobby snapshot from the server to the client: four flags, the server game time, the
 * list of rooms, the player's own room if there is one, and the online players. The outer reader
 * and writer hand each list element to the nested view records' read and write methods. A presence
 * flag comes before the own room so that it can be null. The buffer carries no field names, so
 * every read sequence must mirror its write sequence field by field; a reordering on one side
 * shifts every later read. handle gives the decoded snapshot to the client handler on the main
 * thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAccess;
import com.example.mymod.kingarmor.boss.EmberThroneRoomState;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public record EmberThroneLobbySnapshotPacket(
        boolean openScreen,
        boolean canCreate,
        boolean canVisitThrone,
        boolean visitingThrone,
        long serverGameTime,
        List<RoomView> rooms,
        OwnRoomView ownRoom,
        List<PlayerView> onlinePlayers
) {
    public EmberThroneLobbySnapshotPacket(FriendlyByteBuf buffer) {
        this(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readLong(),
                buffer.m_236845_(RoomView::read),
                buffer.readBoolean() ? OwnRoomView.read(buffer) : null,
                buffer.m_236845_(PlayerView::read)
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.openScreen);
        buffer.writeBoolean(this.canCreate);
        buffer.writeBoolean(this.canVisitThrone);
        buffer.writeBoolean(this.visitingThrone);
        buffer.writeLong(this.serverGameTime);
        buffer.m_236828_(this.rooms, RoomView::write);
        // Without this flag the reader could not tell whether to call OwnRoomView.read, and every
        // later field would be misread.
        buffer.writeBoolean(this.ownRoom != null);
        if (this.ownRoom != null) {
            this.ownRoom.write(buffer);
        }
        // Online players go last, so the reader must finish the own room block before it reads
        // this list.
        buffer.m_236828_(this.onlinePlayers, PlayerView::write);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.openEmberThroneLobby(this));
        context.setPacketHandled(true);
    }

    /**
     * One summary row of the lobby room list. It is serialized by read and write in the same
     * eleven-field order as the record components.
     */
    public record RoomView(
            UUID id,
            String ownerName,
            int memberCount,
            int maximumMembers,
            EmberThroneRoomState state,
            EmberThroneRoomAccess access,
            long createdAt,
            boolean joinable,
            boolean member,
            String selectedBanner,
            boolean ownerAppearance
    ) {
        /**
         * Reads the eleven components in declaration order. The limits 64 for the owner name and
         * 32 for the banner match those used in write.
         */
        private static RoomView read(FriendlyByteBuf buffer) {
            return new RoomView(
                    buffer.m_130259_(),
                    buffer.m_130136_(64),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.m_130066_(EmberThroneRoomState.class),
                    buffer.m_130066_(EmberThroneRoomAccess.class),
                    buffer.readLong(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.m_130136_(32),
                    buffer.readBoolean()
            );
        }

        /**
         * Takes the buffer first and the view second, so it can be passed as a method reference to
         * the list write in toBytes.
         */
        private static void write(FriendlyByteBuf buffer, RoomView view) {
            buffer.m_130077_(view.id);
            buffer.m_130072_(view.ownerName, 64);
            buffer.m_130130_(view.memberCount);
            buffer.m_130130_(view.maximumMembers);
            buffer.m_130068_(view.state);
            buffer.m_130068_(view.access);
            buffer.writeLong(view.createdAt);
            buffer.writeBoolean(view.joinable);
            buffer.writeBoolean(view.member);
            buffer.m_130072_(view.selectedBanner, 32);
            buffer.writeBoolean(view.ownerAppearance);
        }
    }

    /**
     * The receiving player's own room, with its member list and settings. It is present on the
     * wire only when the outer flag is true.
     */
    public record OwnRoomView(
            UUID id,
            UUID ownerId,
            EmberThroneRoomState state,
            EmberThroneRoomAccess access,
            List<MemberView> members,
            boolean allReady,
            float bossHealthMultiplier,
            boolean canReturn,
            boolean defeated,
            String selectedBanner,
            boolean ownerAppearance
    ) {
        /**
         * Reads the nested member list with MemberView::read between the access value and
         * allReady, mirroring write.
         */
        private static OwnRoomView read(FriendlyByteBuf buffer) {
            return new OwnRoomView(
                    buffer.m_130259_(),
                    buffer.m_130259_(),
                    buffer.m_130066_(EmberThroneRoomState.class),
                    buffer.m_130066_(EmberThroneRoomAccess.class),
                    buffer.m_236845_(MemberView::read),
                    buffer.readBoolean(),
                    buffer.readFloat(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.m_130136_(32),
                    buffer.readBoolean()
            );
        }

        /**
         * An instance method, unlike the other views' writers, because toBytes calls it directly
         * on ownRoom instead of passing it as a list callback.
         */
        private void write(FriendlyByteBuf buffer) {
            buffer.m_130077_(this.id);
            buffer.m_130077_(this.ownerId);
            buffer.m_130068_(this.state);
            buffer.m_130068_(this.access);
            buffer.m_236828_(this.members, MemberView::write);
            buffer.writeBoolean(this.allReady);
            // Sent with writeFloat and read with readFloat. Changing the type on one side shifts
            // every field after it.
            buffer.writeFloat(this.bossHealthMultiplier);
            buffer.writeBoolean(this.canReturn);
            buffer.writeBoolean(this.defeated);
            buffer.m_130072_(this.selectedBanner, 32);
            buffer.writeBoolean(this.ownerAppearance);
        }
    }

    /**
     * One member of the own room. Its title is a chat Component rather than a plain string.
     */
    public record MemberView(UUID id, String name, Component title, boolean ready, boolean online, boolean owner, boolean appearanceUnlocked) {
        private static MemberView read(FriendlyByteBuf buffer) {
            return new MemberView(
                    buffer.m_130259_(),
                    buffer.m_130136_(64),
                    buffer.m_130238_(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean()
            );
        }

        private static void write(FriendlyByteBuf buffer, MemberView view) {
            buffer.m_130077_(view.id);
            buffer.m_130072_(view.name, 64);
            buffer.m_130083_(view.title);
            buffer.writeBoolean(view.ready);
            buffer.writeBoolean(view.online);
            buffer.writeBoolean(view.owner);
            buffer.writeBoolean(view.appearanceUnlocked);
        }
    }

    /**
     * A minimal player entry. Its name uses the limit 64 on both sides, like the other names here.
     */
    public record PlayerView(UUID id, String name) {
        private static PlayerView read(FriendlyByteBuf buffer) {
            return new PlayerView(buffer.m_130259_(), buffer.m_130136_(64));
        }

        private static void write(FriendlyByteBuf buffer, PlayerView view) {
            buffer.m_130077_(view.id);
            buffer.m_130072_(view.name, 64);
        }
    }
}
