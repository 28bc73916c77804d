// Stand-in for Minecraft 1.20.1 net.minecraft.server.players.PlayerList: the logged-in players, their advancements, broadcasts; login and logout post Forge's events.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public List<ServerPlayer> m_11314_() { return players; }

    @Nullable
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(uuid)) return player;
        }
        return null;
    }

    /** getPlayerAdvancements: one per player UUID, kept across respawns. */
    public PlayerAdvancements m_11296_(ServerPlayer player) {
        PlayerAdvancements found = advancements.computeIfAbsent(player.m_20148_(), id -> new PlayerAdvancements(player));
        found.m_135979_(player);
        return found;
    }

    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer player : List.copyOf(players)) player.m_240418_(message, overlay);
    }

    /** saveAll: nothing is written to disk by the stand-in. */
    public void m_11302_() {
    }

    /** placeNewPlayer: the player joins its level, then PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player, ServerLevel level) {
        players.add(player);
        level.addNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** remove: PlayerLoggedOutEvent, then the player leaves its level and the list. */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /** respawn: the old player leaves, a new one for the same profile appears in the overworld (no beds in the stand-in),
     *  keeps what ServerPlayer.restoreFrom keeps, then PlayerEvent.Clone and PlayerRespawnEvent. */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        players.remove(old);
        old.m_142687_(Entity.RemovalReason.DISCARDED);
        ServerLevel level = old.f_8924_.m_129783_();
        ServerPlayer fresh = new ServerPlayer(old.f_8924_, level, old.m_36316_());
        if (keepEverything) {
            for (int slot = 0; slot < old.m_150109_().m_6643_(); slot++) fresh.m_150109_().m_6836_(slot, old.m_150109_().m_8020_(slot).m_41777_());
            fresh.f_36078_ = old.f_36078_;
            fresh.m_21153_(old.m_21223_());
        }
        CompoundTag persisted = old.getPersistentData().m_128469_("PlayerPersisted");
        if (!persisted.m_128456_()) fresh.getPersistentData().m_128365_("PlayerPersisted", persisted.m_6426_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepEverything));
        fresh.m_20234_(old.m_19879_());
        level.addNewPlayer(fresh);
        players.add(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
        return fresh;
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) m_11286_(player);
    }
}
