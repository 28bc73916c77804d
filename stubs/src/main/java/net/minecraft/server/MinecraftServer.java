// Stand-in for Minecraft 1.20.1 net.minecraft.server.MinecraftServer: the levels by dimension (and the data pack's damage types), players, scoreboard, advancements, queued tasks and the tick.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import javax.annotation.Nullable;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final LootDataManager lootData = new LootDataManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /**
     * The server thread is whichever thread constructed this object, so m_18695_ is true only
     * there; the real server runs on its own thread.
     */
    private final Thread serverThread = Thread.currentThread();
    private final boolean hardcore;
    private int tickCount;

    /** A server with the overworld, the nether, the end and one level per data/<ns>/dimension/<id>.json on the classpath. */
    public MinecraftServer(boolean hardcore) {
        this.hardcore = hardcore;
        addLevel(Level.f_46428_, DimensionType.OVERWORLD, new ResourceLocation("plains"));
        addLevel(Level.f_46429_, DimensionType.NETHER, new ResourceLocation("nether_wastes"));
        addLevel(Level.f_46430_, DimensionType.END, new ResourceLocation("the_end"));
        ResourceManager data = ResourceManager.classpath("data");
        for (Map.Entry<ResourceLocation, Resource> file : data.m_214159_("dimension", id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = file.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(file.getKey().m_135827_(), path.substring("dimension/".length(), path.length() - 5));
            JsonObject json = read(file.getValue());
            ResourceLocation typeId = new ResourceLocation(json.get("type").getAsString());
            Resource typeFile = data.m_214159_("dimension_type", t -> t.m_135827_().equals(typeId.m_135827_())
                    && t.m_135815_().equals("dimension_type/" + typeId.m_135815_() + ".json")).values().stream().findFirst().orElse(null);
            JsonObject generator = json.getAsJsonObject("generator");
            JsonObject biomeHolder = generator.has("settings") ? generator.getAsJsonObject("settings") : generator.getAsJsonObject("biome_source");
            // Each level gets one biome here, read from the generator's settings or biome source,
            // else the_void; real levels use full biome sources.
            String biome = biomeHolder != null && biomeHolder.has("biome") ? biomeHolder.get("biome").getAsString() : "the_void";
            addLevel(ResourceKey.m_135785_(Registries.f_256858_, id), typeFile == null ? DimensionType.OVERWORLD : DimensionType.parse(read(typeFile)),
                    new ResourceLocation(biome));
        }
        MappedRegistry<DamageType> damageTypes = MappedRegistry.of(Registries.f_268580_);
        for (Map.Entry<ResourceLocation, Resource> file : data.m_214159_("damage_type", id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = file.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(file.getKey().m_135827_(), path.substring("damage_type/".length(), path.length() - 5));
            JsonObject json = read(file.getValue());
            if (damageTypes.containsKey(id)) continue;
            damageTypes.register(id, new DamageType(json.get("message_id").getAsString(),
                    DamageScaling.valueOf(json.get("scaling").getAsString().toUpperCase(java.util.Locale.ROOT)), json.get("exhaustion").getAsFloat()));
        }
        ServerLifecycleHooks.handleServerAboutToStart(this);
        for (ServerLevel level : levels.values()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
    }

    private void addLevel(ResourceKey<Level> key, DimensionType type, ResourceLocation biome) {
        // putIfAbsent keeps the built-in overworld, nether and end, so a data-pack file with one
        // of those ids is ignored, unlike the real server, where it replaces them.
        levels.putIfAbsent(key, new ServerLevel(this, key, type, biome));
    }

    private static JsonObject read(Resource resource) {
        try (Reader reader = resource.m_215508_()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    public PlayerList m_6846_() { return playerList; }

    public ServerScoreboard m_129896_() { return scoreboard; }

    public ServerAdvancementManager m_129889_() { return advancements; }

    public LootDataManager m_278653_() { return lootData; }

    public int m_129921_() { return tickCount; }

    public boolean m_7035_() { return hardcore; }

    /** isPvpAllowed: server.properties' default. */
    public boolean m_129799_() { return true; }

    /** The difficulty every level reports: server.properties' default. */
    public Difficulty getDifficulty() { return Difficulty.NORMAL; }

    public boolean m_18695_() { return Thread.currentThread() == serverThread; }

    /** tell: queue a task for the next tick. */
    public void m_6937_(TickTask task) { tasks.add(task); }

    @Override
    public void execute(Runnable task) { tasks.add(task); }

    public CompletableFuture<Void> submit(Runnable task) { return CompletableFuture.runAsync(task, this); }

    /** One server tick: queued tasks, ServerTickEvent START, every level's tick, ServerTickEvent END. */
    public void tickServer() {
        // Queued tasks run at the start of this tick, including tasks they queue themselves; the
        // real server runs them between ticks, outside tickServer.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : List.copyOf(levels.values())) level.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** stopServer: ServerStoppingEvent, players logged out, levels unloaded, ServerStoppedEvent. */
    public void stopServer() {
        ServerLifecycleHooks.handleServerStopping(this);
        playerList.removeAll();
        for (ServerLevel level : levels.values()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        ServerLifecycleHooks.handleServerStopped(this);
    }
}
