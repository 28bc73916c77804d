// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.Level: entities and block states kept in memory, time, random; shared by server and client levels.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final WorldBorder border = new WorldBorder();
    private final DamageSources damageSources = new DamageSources(RegistryAccess.BUILTIN);
    private final DimensionType type;
    private final Holder.Reference<Biome> biome;
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;

    /** A level of a vanilla dimension (anything else gets the overworld's type and the void biome). */
    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this(dimension, clientSide, dimension == f_46429_ ? DimensionType.NETHER : dimension == f_46430_ ? DimensionType.END : DimensionType.OVERWORLD,
                new ResourceLocation(dimension == f_46429_ ? "nether_wastes" : dimension == f_46430_ ? "the_end" : dimension == f_46428_ ? "plains" : "the_void"));
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide, DimensionType type, ResourceLocation biomeId) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.type = type;
        this.biome = new Holder.Reference<>(ResourceKey.m_135785_(Registries.key("worldgen/biome"), biomeId), new Biome());
    }

    // ---- identity, time, random ----
    public ResourceKey<Level> m_46472_() { return dimension; }

    public boolean m_5776_() { return f_46443_; }

    @Nullable
    public MinecraftServer m_7654_() { return null; }

    public LevelData m_6106_() {
        MinecraftServer server = m_7654_();
        return new LevelData(server != null && server.m_7035_());
    }

    public long m_46467_() { return gameTime; }

    public long m_46468_() { return dayTime; }

    public RandomSource m_213780_() { return f_46441_; }

    public RegistryAccess m_9598_() { return RegistryAccess.BUILTIN; }

    public DamageSources m_269111_() { return damageSources; }

    /**
     * Minecraft reads the difficulty from the level data; here a level with no server always plays
     * on NORMAL.
     */
    public Difficulty m_46791_() {
        MinecraftServer server = m_7654_();
        return server == null ? Difficulty.NORMAL : server.getDifficulty();
    }

    public WorldBorder m_6857_() { return border; }

    public int m_141937_() { return type.minY(); }

    public int m_151558_() { return type.minY() + type.height(); }

    /**
     * Every position gets the one biome chosen from the dimension, whereas Minecraft looks the
     * biome up per position.
     */
    public Holder<Biome> m_204166_(BlockPos pos) { return biome; }

    /** isNight: never in a dimension with a fixed time. */
    public boolean m_46462_() {
        // Minecraft decides night from the sky darkening, which rain and thunder also raise; here
        // only the 13000 to 23000 time window counts.
        long time = m_46468_() % 24000L;
        return !type.m_63967_() && time >= 13000L && time <= 23000L;
    }

    /** Open to the sky: sky light reaches here. */
    private boolean seesSky(BlockPos pos) {
        return type.hasSkyLight() && m_5452_(Heightmap.Types.MOTION_BLOCKING, pos).m_123342_() <= pos.m_123342_();
    }

    /** getRawBrightness: sky light only (no light-emitting blocks in the stand-in): 15 open to the sky, 0 under cover, less the amount. */
    public int m_45524_(BlockPos pos, int amount) {
        return Math.max(0, (seesSky(pos) ? 15 : 0) - amount);
    }

    /** getMaxLocalRawBrightness: raw brightness darkened by the time of day. */
    public int m_46803_(BlockPos pos) { return m_45524_(pos, m_46462_() ? 11 : 0); }

    public boolean m_46471_() { return raining; }

    /** isRainingAt: raining, open to the sky, in a biome with rain (not the void, the nether or the end). */
    public boolean m_46758_(BlockPos pos) {
        String biomeId = biome.m_205785_().m_135782_().m_135815_();
        return m_46471_() && seesSky(pos) && !Set.of("the_void", "nether_wastes", "the_end").contains(biomeId);
    }

    // ---- chunks (all loaded on demand) ----
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(chunkKey(chunkX, chunkZ), k -> new LevelChunk(new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk m_46865_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    public LevelChunk m_46745_(BlockPos pos) { return m_46865_(pos); }

    public boolean hasChunkLoaded(int chunkX, int chunkZ) { return chunks.containsKey(chunkKey(chunkX, chunkZ)); }

    protected static long chunkKey(int chunkX, int chunkZ) { return (chunkX & 0xFFFFFFFFL) | (chunkZ & 0xFFFFFFFFL) << 32; }

    // ---- blocks ----
    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_121878_());
        // Outside the build height Minecraft returns void air; this gives plain air for every
        // unstored position.
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos.m_121878_()); }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: no neighbour updates, onPlace or onRemove calls, or client
        // notification follow the change, unlike Minecraft.
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) return false;
        long key = pos.m_121878_();
        BlockState old = m_8055_(pos);
        if (old.equals(state)) return false;
        m_46865_(pos);
        if (state.m_60795_()) blocks.remove(key); else blocks.put(key, state);
        if (old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(key);
            BlockEntity created = state.m_60734_().newBlockEntity(pos.m_7949_(), state);
            if (created != null) {
                created.m_142339_(this);
                blockEntities.put(key, created);
            }
        }
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    /**
     * Always leaves air and ignores isMoving; Minecraft puts back the block of the fluid that was
     * there, so removing a waterlogged block leaves water.
     */
    public boolean m_7471_(BlockPos pos, boolean isMoving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }

    public boolean m_46961_(BlockPos pos, boolean drop) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        m_46796_(2001, pos, Block.m_49956_(state));
        if (drop && !f_46443_) {
            // Drops the item with the block's registry name, not the loot-table drops Minecraft
            // uses.
            Item item = ForgeRegistries.ITEMS.getValue(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
            if (item != null && item != Items.f_41852_) {
                m_7967_(new ItemEntity(this, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, new ItemStack(item)));
            }
        }
        // Leaves air even where a fluid was, unlike Minecraft.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * Does nothing; Minecraft passes the event to the block state's triggerEvent, which drives
     * chest lids and note blocks.
     */
    public void m_7696_(BlockPos pos, Block block, int type, int data) {
    }

    /**
     * Shows and sends nothing, so break effects such as the one m_46961_ raises are dropped.
     */
    public void m_46796_(int type, BlockPos pos, int data) {
    }

    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (type.counts(m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())))) return new BlockPos(pos.m_123341_(), y + 1, pos.m_123343_());
        }
        return new BlockPos(pos.m_123341_(), m_141937_(), pos.m_123343_());
    }

    /** Positions of the non-air blocks whose cell touches the box (scanning the box or the stored blocks, whichever is smaller). */
    private List<BlockPos> blocksIn(AABB box) {
        List<BlockPos> out = new ArrayList<>();
        int x0 = (int) Math.floor(box.f_82288_), y0 = (int) Math.floor(box.f_82289_), z0 = (int) Math.floor(box.f_82290_);
        int x1 = (int) Math.floor(box.f_82291_), y1 = (int) Math.floor(box.f_82292_), z1 = (int) Math.floor(box.f_82293_);
        double volume = (x1 - x0 + 1.0) * (y1 - y0 + 1.0) * (z1 - z0 + 1.0);
        if (volume <= blocks.size()) {
            for (BlockPos p : BlockPos.m_121976_(x0, y0, z0, x1, y1, z1)) {
                if (blocks.containsKey(p.m_121878_())) out.add(p);
            }
        } else {
            for (long key : blocks.keySet()) {
                BlockPos p = BlockPos.m_122022_(key);
                if (p.m_123341_() >= x0 && p.m_123341_() <= x1 && p.m_123342_() >= y0 && p.m_123342_() <= y1
                        && p.m_123343_() >= z0 && p.m_123343_() <= z1) out.add(p);
            }
        }
        return out;
    }

    /** The block's collision box placed at its position, or null. */
    @Nullable
    private AABB collisionAt(BlockPos pos) {
        AABB local = m_8055_(pos).m_60734_().collisionBox();
        return local == null ? null : local.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** getBlockCollisions: the placed collision shapes of the blocks the box overlaps. */
    public Iterable<VoxelShape> m_186434_(@Nullable Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : blocksIn(box)) {
            AABB placed = collisionAt(pos);
            if (placed != null && placed.m_82381_(box)) shapes.add(new VoxelShape(List.of(placed)));
        }
        return shapes;
    }

    /**
     * Only block shapes count here; Minecraft's check also fails on colliding entities and the
     * world border.
     */
    public boolean m_45756_(@Nullable Entity entity, AABB box) { return !m_186434_(entity, box).iterator().hasNext(); }

    public boolean m_46855_(AABB box) {
        for (BlockPos pos : blocksIn(box)) {
            if (!m_6425_(pos).m_76178_()) return true;
        }
        return false;
    }

    /** Ray trace through the stored blocks: the first collision box (or fluid) on the segment, hit exactly on its face. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        Vec3 delta = to.m_82546_(from);
        // Samples eight points per block length instead of visiting each voxel as Minecraft does,
        // and a fluid is hit as a full cube rather than by its own shape.
        int steps = Math.max(1, (int) Math.ceil(delta.m_82553_() * 8.0));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.m_82549_(delta.m_82490_((double) i / steps));
            BlockPos pos = BlockPos.m_274446_(point);
            AABB placed = collisionAt(pos);
            if (ctx.hitsBlocks() && placed != null && placed.m_82390_(point)) return enter(from, delta, placed, pos);
            if (ctx.hitsFluids() && !m_6425_(pos).m_76178_()) return enter(from, delta, new AABB(pos), pos);
        }
        return BlockHitResult.m_82426_(to, facing(delta), BlockPos.m_274446_(to));
    }

    /** Where the ray from + t*delta enters the box (slab method), and through which face. */
    private static BlockHitResult enter(Vec3 from, Vec3 delta, AABB box, BlockPos pos) {
        double[] o = {from.f_82479_, from.f_82480_, from.f_82481_}, d = {delta.f_82479_, delta.f_82480_, delta.f_82481_};
        double[] lo = {box.f_82288_, box.f_82289_, box.f_82290_}, hi = {box.f_82291_, box.f_82292_, box.f_82293_};
        double tEnter = Double.NEGATIVE_INFINITY;
        int axis = 1;
        for (int k = 0; k < 3; k++) {
            if (d[k] == 0.0) continue;
            double t = Math.min((lo[k] - o[k]) / d[k], (hi[k] - o[k]) / d[k]);
            if (t > tEnter) {
                tEnter = t;
                axis = k;
            }
        }
        if (tEnter < 0.0) return new BlockHitResult(from, facing(delta.m_82490_(-1.0)), pos, true);
        Direction face = axis == 0 ? (d[0] > 0 ? Direction.WEST : Direction.EAST)
                : axis == 1 ? (d[1] > 0 ? Direction.DOWN : Direction.UP) : (d[2] > 0 ? Direction.NORTH : Direction.SOUTH);
        return new BlockHitResult(from.m_82549_(delta.m_82490_(tEnter)), face, pos, false);
    }

    private static Direction facing(Vec3 v) {
        double ax = Math.abs(v.f_82479_), ay = Math.abs(v.f_82480_), az = Math.abs(v.f_82481_);
        if (ay >= ax && ay >= az) return v.f_82480_ >= 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return v.f_82479_ >= 0 ? Direction.EAST : Direction.WEST;
        return v.f_82481_ >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ---- entities ----
    /** Drops entities that were removed or moved to another level, posting EntityLeaveLevelEvent for each. */
    protected void purgeEntities() {
        List<Entity> gone = new ArrayList<>();
        for (Iterator<Entity> it = entities.values().iterator(); it.hasNext(); ) {
            Entity e = it.next();
            if (e.m_213877_() || e.m_9236_() != this) {
                it.remove();
                gone.add(e);
            }
        }
        for (Entity e : gone) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
    }

    /** Every entity in this level, in the order they were added. */
    public List<Entity> allEntities() {
        purgeEntities();
        return new ArrayList<>(entities.values());
    }

    public boolean m_7967_(Entity entity) {
        purgeEntities();
        for (Entity present : entities.values()) {
            if (present.m_20148_().equals(entity.m_20148_())) return false;
        }
        if (entity.m_213877_()) return false;
        if (entity.m_9236_() != this) entity.m_284535_(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.put(entity.m_19879_(), entity);
        return true;
    }

    @Nullable
    public Entity m_6815_(int id) {
        Entity e = entities.get(id);
        return e == null || e.m_213877_() || e.m_9236_() != this ? null : e;
    }

    @Nullable
    public Entity entityByUuid(UUID uuid) {
        for (Entity e : allEntities()) {
            if (e.m_20148_().equals(uuid)) return e;
        }
        return null;
    }

    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (e != except && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> m_45933_(@Nullable Entity except, AABB box) { return m_6249_(except, box, e -> true); }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }

    public List<? extends Player> m_6907_() { return entitiesOf(Player.class); }

    protected <T extends Entity> List<T> entitiesOf(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (type.isInstance(e)) out.add(type.cast(e));
        }
        return out;
    }

    @Nullable
    public Player m_46003_(UUID uuid) {
        for (Player p : m_6907_()) {
            if (p.m_20148_().equals(uuid)) return p;
        }
        return null;
    }

    @Nullable
    public Player m_45930_(Entity entity, double maxDistance) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            if (p.m_5833_()) continue;
            double d = p.m_20280_(entity);
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    // ---- explosions: posts Start and Detonate, hurts living entities in reach, clears blocks unless NONE ----
    public Explosion m_254849_(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius, interaction != ExplosionInteraction.NONE);
        if (MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion))) return explosion;
        double reach = radius * 2.0;
        Vec3 center = new Vec3(x, y, z);
        List<Entity> hit = m_6249_(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach),
                e -> e.m_20182_().m_82554_(center) <= reach);
        if (explosion.destroysBlocks()) {
            // Every stored block within the radius is cleared regardless of blast resistance or
            // line of sight; Minecraft casts rays that lose strength through resistant blocks.
            for (BlockPos pos : blocksIn(new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius))) {
                if (Vec3.m_82512_(pos).m_82554_(center) <= radius) explosion.m_46081_().add(pos);
            }
        }
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, hit));
        // Cleared blocks drop nothing and no fire is set, unlike Minecraft.
        for (BlockPos pos : explosion.m_46081_()) m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        Entity causing = explosion.m_253049_();
        for (Entity e : hit) {
            double impact = 1.0 - e.m_20182_().m_82554_(center) / reach;
            // Minecraft scales the impact by how much of the entity the blast can see and also
            // knocks entities back; here cover gives no protection and nothing is pushed.
            float damage = (float) ((int) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            if (e instanceof LivingEntity living) living.m_6469_(m_269111_().m_269093_(source, causing), damage);
        }
        return explosion;
    }

    // ---- particles and sounds: accepted and dropped ----
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_6493_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6263_(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }
}
