/*
 * Record that sends the title catalogue to the client and passes the whole packet to
 * ClientPacketHandler.openTitleCatalog. It holds flags for opening the screen and for auto mode,
 * the selected and effective title ids, and a list of entries. Strings are bounded by
 * MAX_TITLE_ID_LENGTH and the entry list by MAX_ENTRIES on both the write and the read side. Each
 * Entry writes itself with write and decodes with read, in matching field order.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public record TitleCatalogPacket(
        boolean openScreen,
        boolean autoMode,
        String selectedTitleId,
        String effectiveTitleId,
        List<Entry> entries) {

    private static final int MAX_TITLE_ID_LENGTH = 64;
    private static final int MAX_ENTRIES = 128;

    public TitleCatalogPacket(FriendlyByteBuf buffer) {
        this(buffer.readBoolean(), buffer.readBoolean(), buffer.m_130136_(MAX_TITLE_ID_LENGTH),
                buffer.m_130136_(MAX_TITLE_ID_LENGTH), readEntries(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(openScreen);
        buffer.writeBoolean(autoMode);
        buffer.m_130072_(selectedTitleId, MAX_TITLE_ID_LENGTH);
        buffer.m_130072_(effectiveTitleId, MAX_TITLE_ID_LENGTH);
        // The count written matches what the next line writes: with 200 entries, 128 is written
        // and only the first 128 entries follow, so the reader's count and the entry data agree.
        buffer.m_130130_(Math.min(entries.size(), MAX_ENTRIES));
        entries.stream().limit(MAX_ENTRIES).forEach(entry -> entry.write(buffer));
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.openTitleCatalog(this));
        context.setPacketHandled(true);
    }

    private static List<Entry> readEntries(FriendlyByteBuf buffer) {
        // The count is capped again on read, so at most 128 entries are decoded whatever value
        // arrives.
        int count = Math.min(buffer.m_130242_(), MAX_ENTRIES);
        List<Entry> entries = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            entries.add(Entry.read(buffer));
        }
        // The decoded list is unmodifiable; entries built locally through the canonical
        // constructor are not copied.
        return List.copyOf(entries);
    }

    public record Entry(
            String id,
            Component name,
            Component description,
            Component unlockHint,
            int color,
            boolean bold,
            boolean countsTowardCollection,
            boolean unlocked,
            boolean active) {

        private static Entry read(FriendlyByteBuf buffer) {
            return new Entry(
                    buffer.m_130136_(MAX_TITLE_ID_LENGTH),
                    buffer.m_130238_(),
                    buffer.m_130238_(),
                    buffer.m_130238_(),
                    buffer.readInt(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean());
        }

        private void write(FriendlyByteBuf buffer) {
            // Fields are written in the same order read consumes them, and the id uses the same
            // length bound as the top-level title ids.
            buffer.m_130072_(id, MAX_TITLE_ID_LENGTH);
            buffer.m_130083_(name);
            buffer.m_130083_(description);
            buffer.m_130083_(unlockHint);
            buffer.writeInt(color);
            buffer.writeBoolean(bold);
            buffer.writeBoolean(countsTowardCollection);
            buffer.writeBoolean(unlocked);
            buffer.writeBoolean(active);
        }
    }
}
