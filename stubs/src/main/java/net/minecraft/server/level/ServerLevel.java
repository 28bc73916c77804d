// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.ServerLevel: the server side of a dimension: its server, players, entity ticking, time, forced chunks.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Set<Long> forcedChunks = new HashSet<>();
    private int weatherTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, ResourceLocation biome) {
        super(dimension, false, type, biome);
        this.server = server;
    }

    /** Time and weather are the world's, kept on the overworld; other levels read them and cannot set them (derived level data). */
    private ServerLevel world() {
        ServerLevel overworld = server.m_129783_();
        return overworld == null ? this : overworld;
    }

    @Override
    public long m_46467_() { return world().gameTime; }

    @Override
    public long m_46468_() { return world().dayTime; }

    @Override
    public boolean m_46471_() { return world().raining; }

    @Override
    public MinecraftServer m_7654_() { return server; }

    public ServerChunkCache m_7726_() { return chunkSource; }

    public void m_8615_(long time) {
        if (world() == this) this.dayTime = time;
    }

    /** setWeatherParameters: rain for weatherTime ticks, or clear (no natural weather cycle, no thunder in the stand-in). */
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        if (world() != this) return;
        this.weatherTime = weatherTime;
        this.raining = raining;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        return entitiesOf(ServerPlayer.class);
    }

    /** isCloseToVillage: no POI in the stand-in, so a village is where villagers are, within that many sections. */
    public boolean m_8736_(BlockPos pos, int sectionDistance) {
        double reach = sectionDistance * 16.0;
        return !m_6443_(Villager.class, new AABB(pos).m_82400_(reach), v -> true).isEmpty();
    }

    @Nullable
    public Entity m_8791_(UUID uuid) { return entityByUuid(uuid); }

    /** The stand-in's way in for a player logging in or arriving: joins like any entity. */
    public void addNewPlayer(ServerPlayer player) { m_7967_(player); }

    /** setChunkForced: keeps a chunk loaded; answers whether that changed anything. */
    public boolean m_8602_(int chunkX, int chunkZ, boolean forced) {
        long key = chunkKey(chunkX, chunkZ);
        if (forced) m_6325_(chunkX, chunkZ);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    public boolean isChunkForced(int chunkX, int chunkZ) { return forcedChunks.contains(chunkKey(chunkX, chunkZ)); }

    /** sendParticles to every player here: accepted and dropped; answers how many players it would reach. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return m_6907_().size();
    }

    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return player.m_9236_() == this && player.m_20275_(x, y, z) < (force ? 512.0 * 512.0 : 32.0 * 32.0);
    }

    /** One server tick of this level: LevelTickEvent START, time, every entity's tick, LevelTickEvent END. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, this));
        if (world() == this) {
            gameTime++;
            dayTime++;
            if (weatherTime > 0 && --weatherTime == 0) raining = false;
        }
        for (Entity entity : allEntities()) {
            if (!entity.m_213877_() && entity.m_9236_() == this) entity.m_8119_();
        }
        purgeEntities();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, this));
    }
}
