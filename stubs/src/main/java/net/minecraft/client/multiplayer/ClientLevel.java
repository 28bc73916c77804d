// Stand-in for Minecraft 1.20.1 net.minecraft.client.multiplayer.ClientLevel: the client's level: its own client-side entities, seeing through to the in-process server level it mirrors (its entities, blocks and time), as in single player; players are seen as client players that follow their server twin.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final Level mirrored;
    private boolean ownOnly;

    /** A client level of its own (no server behind it). */
    public ClientLevel(ResourceKey<Level> dimension) {
        this(dimension, null);
    }

    /** A client level showing the in-process server level {@code mirrored} (may be null). */
    public ClientLevel(ResourceKey<Level> dimension, Level mirrored) {
        super(dimension, true);
        this.mirrored = mirrored;
    }

    /** The server level this client level shows, or null. */
    public Level mirrored() {
        return mirrored;
    }

    /** addEntity: puts a client-side entity in under the given id. */
    public void m_104627_(int id, Entity entity) {
        entity.m_20234_(id);
        m_7967_(entity);
    }

    /** removeEntity: removes a client-side entity by id. */
    public void m_171642_(int id, Entity.RemovalReason reason) {
        Entity e = super.m_6815_(id);
        if (e != null) e.m_142687_(reason);
    }

    /** Adds a client-side entity (a server twin with the same UUID doesn't count as a duplicate). */
    @Override
    public boolean m_7967_(Entity entity) {
        ownOnly = true;
        try {
            return super.m_7967_(entity);
        } finally {
            ownOnly = false;
        }
    }

    /** The client-side entities, then the mirrored level's (less the server twins of client entities, by UUID). */
    @Override
    public List<Entity> allEntities() {
        List<Entity> out = super.allEntities();
        if (mirrored != null && !ownOnly) {
            Set<UUID> own = new HashSet<>();
            for (Entity e : out) own.add(e.m_20148_());
            for (Entity e : mirrored.allEntities()) {
                if (!own.contains(e.m_20148_())) out.add(seen(e));
            }
        }
        return out;
    }

    @Override
    public Entity m_6815_(int id) {
        Entity e = super.m_6815_(id);
        Entity server = e == null && mirrored != null ? mirrored.m_6815_(id) : null;
        return server != null ? seen(server) : e;
    }

    /** A server player is seen as a RemotePlayer twin, made on first sight (as the add-player packet would make it); other entities as they are. */
    private Entity seen(Entity e) {
        if (!(e instanceof Player server) || e instanceof AbstractClientPlayer) return e;
        RemotePlayer twin = new RemotePlayer(this, server.m_36316_());
        syncPlayer(twin, server);
        m_104627_(server.m_19879_(), twin);
        return twin;
    }

    /** entitiesForRendering. */
    public Iterable<Entity> m_104735_() {
        return allEntities();
    }

    /** Every entity the client renders (same as entitiesForRendering). */
    public List<Entity> renderedEntities() {
        return allEntities();
    }

    /** The client's entity tick: client players first take their server twin's state (as the server's packets would bring it; a remote player whose twin left goes), then the client-side entities tick (the mirrored server's are ticked by the server; remote players only follow theirs, as the mod's handlers share their static state with the server here). */
    public void tickClientEntities() {
        for (Entity e : new ArrayList<>(super.allEntities())) {
            if (e instanceof Player client && mirrored != null) {
                Player server = mirrored.m_46003_(client.m_20148_());
                if (server != null && server != client) syncPlayer(client, server);
                else if (server == null && client instanceof RemotePlayer) client.m_142687_(Entity.RemovalReason.DISCARDED);
            }
            if (!e.m_213877_() && !(e instanceof RemotePlayer)) e.m_8119_();
        }
        if (mirrored == null) gameTime++;
    }

    /** Position, rotation, health and inventory contents (copies) of the server player. */
    private static void syncPlayer(Player client, Player server) {
        client.m_6034_(server.m_20185_(), server.m_20186_(), server.m_20189_());
        client.m_146922_(server.m_146908_());
        client.m_146926_(server.m_146909_());
        client.f_20885_ = server.f_20885_;
        client.f_20883_ = server.f_20883_;
        client.m_21153_(server.m_21223_());
        Inventory from = server.m_150109_();
        Inventory to = client.m_150109_();
        to.f_35977_ = from.f_35977_;
        copy(from.f_35974_, to.f_35974_);
        copy(from.f_35975_, to.f_35975_);
        copy(from.f_35976_, to.f_35976_);
    }

    private static void copy(List<ItemStack> from, List<ItemStack> to) {
        for (int i = 0; i < from.size() && i < to.size(); i++) to.set(i, from.get(i).m_41777_());
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return mirrored != null ? mirrored.m_8055_(pos) : super.m_8055_(pos);
    }

    @Override
    public long m_46467_() {
        return mirrored != null ? mirrored.m_46467_() : gameTime;
    }

    @Override
    public long m_46468_() {
        return mirrored != null ? mirrored.m_46468_() : dayTime;
    }
}
