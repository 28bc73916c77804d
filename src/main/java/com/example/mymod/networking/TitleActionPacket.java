/*
 * Carries a TitleScreenAction and a title id to the server, where PlayerTitleService.handleAction
 * receives both with the sending player on the main thread. The action is written first, then the
 * id.
 */
package com.example.mymod.networking;

import com.example.mymod.title.PlayerTitleService;
import com.example.mymod.title.TitleScreenAction;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Client -> server: open the title catalog, toggle auto mode, equip or hide a title.
public class TitleActionPacket {
    /**
     * The limit is applied on both encode and decode. For toBytes to succeed, titleId must be a
     * non-null string of at most 64 characters.
     */
    private static final int MAX_TITLE_ID_LENGTH = 64;

    private final TitleScreenAction action;
    private final String titleId;

    public TitleActionPacket(TitleScreenAction action, String titleId) {
        this.action = action;
        this.titleId = titleId;
    }

    public TitleActionPacket(FriendlyByteBuf buf) {
        // The action travels as its enum position, so client and server need the same
        // TitleScreenAction order.
        this.action = buf.m_130066_(TitleScreenAction.class);
        this.titleId = buf.m_130136_(MAX_TITLE_ID_LENGTH);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130072_(titleId, MAX_TITLE_ID_LENGTH);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            PlayerTitleService.handleAction(player, action, titleId);
        });
        context.setPacketHandled(true);
        return true;
    }
}
