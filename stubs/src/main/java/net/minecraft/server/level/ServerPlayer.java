// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.ServerPlayer: the server side of a player: connection, game mode, camera, inventory changes, closing menus, dimension travel (the client follows its player).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.NetworkRegistry;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl f_8906_;
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    private Entity camera;
    private final List<ItemStack> lastSeenInventory = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        // New players start at block 0,0,0 facing angle 0 here; the game's server player starts at
        // the level's shared spawn position and angle.
        super(level, new BlockPos(0, 0, 0), 0.0f, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
        this.camera = this;
    }

    public net.minecraft.server.PlayerAdvancements m_8960_() {
        return f_8924_.m_6846_().m_11296_(this);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    public void m_240418_(net.minecraft.network.chat.Component message, boolean overlay) {
        m_5661_(message, overlay);
    }

    // ---- game mode ----
    public boolean m_143403_(GameType type) {
        // No Forge PlayerChangeGameModeEvent is posted before the mode changes in this stub, so
        // listeners can neither see nor cancel the switch; Forge's server player posts that event
        // and aborts when it is cancelled.
        if (!f_8941_.m_143473_(type)) return false;
        Abilities abilities = m_150110_();
        abilities.f_35936_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.f_35934_ = abilities.f_35936_;
        abilities.f_35937_ = type == GameType.CREATIVE;
        abilities.f_35938_ = type == GameType.SURVIVAL || type == GameType.CREATIVE;
        if (type == GameType.SPECTATOR) {
            abilities.f_35935_ = true;
            m_8127_();
        } else if (!abilities.f_35936_) {
            abilities.f_35935_ = false;
        }
        m_6885_();
        return true;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    // ---- tick ----
    @Override
    public void m_8119_() {
        super.m_8119_();
        broadcastInventoryChanges();
    }

    /** The inventory menu's change listener: when a slot changed since the last tick, inventory_changed criteria are checked. */
    private void broadcastInventoryChanges() {
        Inventory inventory = m_150109_();
        boolean changed = false;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (slot == lastSeenInventory.size()) lastSeenInventory.add(ItemStack.f_41583_);
            if (!ItemStack.m_41728_(lastSeenInventory.get(slot), stack)) {
                lastSeenInventory.set(slot, stack.m_41777_());
                changed = true;
            }
        }
        if (changed) CriteriaTriggers.INVENTORY_CHANGED.trigger(this, inventory);
    }

    /** closeContainer: Forge posts PlayerContainerEvent.Close for the open menu, then the inventory menu is the open one again. */
    @Override
    public void m_6915_() {
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, f_36096_));
        super.m_6915_();
    }

    // ---- camera ----
    public Entity m_8954_() {
        return camera == null ? this : camera;
    }

    public void m_9213_(Entity entity) {
        this.camera = entity == null ? this : entity;
    }

    // ---- travel ----
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_9213_(this);
        m_8127_();
        if (level == m_9236_()) {
            f_8906_.m_9774_(x, y, z, yRot, xRot);
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, level.m_46472_()))) return;
        ServerLevel from = m_284548_();
        level.m_7967_(this);
        m_7678_(x, y, z, yRot, xRot);
        sendLevelToClient();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
    }

    /** The respawn packet of a change of level: the in-process client, when this is its player, follows into the new level. */
    private void sendLevelToClient() {
        if (NetworkRegistry.clientPlayer() == this) Minecraft.m_91087_().respawnIn(m_284548_());
    }

    @Override
    public Entity m_5489_(ServerLevel destination) {
        ServerLevel from = m_284548_();
        Entity moved = super.m_5489_(destination);
        if (moved != null && from != destination) {
            sendLevelToClient();
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), destination.m_46472_()));
        }
        return moved;
    }
}
