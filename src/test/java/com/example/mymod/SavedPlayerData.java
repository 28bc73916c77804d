/*
 * Snapshots a player's PlayerData as NBT when of() is called, for use in try-with-resources.
 * close() loads that snapshot back into the live data, syncs it, and discards Codex item entities
 * near the player.
 */
package com.example.mymod;

import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;

/** Keeps a player's PlayerData to put back after a test, dropping the Codex meteor a first discovery may have sent meanwhile. */
public final class SavedPlayerData implements AutoCloseable {
    private final ServerPlayer player;
    private final CompoundTag saved;

    private SavedPlayerData(ServerPlayer player) {
        this.player = player;
        this.saved = data(player).serializeNBT();
    }

    public static SavedPlayerData of(ServerPlayer player) {
        return new SavedPlayerData(player);
    }

    /**
     * Throws if the player has no PlayerData capability.
     */
    public static PlayerData data(ServerPlayer player) {
        return PlayerDataAccess.get(player).resolve().orElseThrow();
    }

    @Override
    public void close() {
        data(player).deserializeNBT(saved);
        PlayerDataAccess.sync(player);
        // The search box is the player's bounding box grown by 8 blocks on x and z and by 40
        // vertically. Every item entity inside it holding the Codex item is discarded.
        player.m_284548_().m_6443_(ItemEntity.class, player.m_20191_().m_82377_(8, 40, 8),
                e -> e.m_32055_().m_150930_(MyMod.CODEX.get())).forEach(ItemEntity::m_146870_);
    }
}
