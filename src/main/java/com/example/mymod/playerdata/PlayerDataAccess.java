/*
 * Wraps the player-data capability. get looks it up, update applies a change and can push it out,
 * and both sync methods build a packet from the entity's m_19879_ and m_20148_ values plus the
 * sync NBT. When the capability is absent, every method does nothing.
 */
package com.example.mymod.playerdata;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncPlayerDataPacket;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.LazyOptional;

/**
 * 集中管理玩家动态数据的读写与同步。
 */
public final class PlayerDataAccess {
    private PlayerDataAccess() {
    }

    public static LazyOptional<PlayerData> get(Player player) {
        return player.getCapability(PlayerDataProvider.CAPABILITY);
    }

    public static void update(Player player, Consumer<PlayerData> updater, boolean syncToClient) {
        get(player).ifPresent(data -> {
            updater.accept(data);
            // Only a ServerPlayer is synced, so a client-side update with syncToClient true
            // changes local data and sends nothing.
            if (syncToClient && player instanceof ServerPlayer serverPlayer) {
                sync(serverPlayer);
            }
        });
    }

    public static void sync(ServerPlayer player) {
        get(player).ifPresent(data -> ModMessages.sendToTrackingAndSelf(
                new SyncPlayerDataPacket(player.m_19879_(), player.m_20148_(), data.serializeSyncNBT()),
                player));
    }

    /**
     * Sends the source's data to a single recipient, which is how a player who starts tracking
     * another receives that player's state.
     */
    public static void syncTo(ServerPlayer source, ServerPlayer recipient) {
        get(source).ifPresent(data -> ModMessages.sendToPlayer(
                new SyncPlayerDataPacket(source.m_19879_(), source.m_20148_(), data.serializeSyncNBT()),
                recipient));
    }
}
