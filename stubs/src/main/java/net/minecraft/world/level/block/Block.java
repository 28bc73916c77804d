// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.Block: a block kind: its collision, fluid, vanilla tags and default state.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public class Block {
    /** AIR: nothing; FLUID: a liquid; PLANT: no collision; PARTIAL: a collision box smaller than a cube; FULL: a solid cube. */
    public enum Kind { AIR, FLUID, PLANT, PARTIAL, FULL }

    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private final Kind kind;
    @Nullable
    private final AABB box;
    private final Fluid fluid;
    private final Set<String> tags;
    protected BlockState defaultState = new BlockState(this, Map.of());

    public Block(Kind kind, String... vanillaTags) {
        this(kind, kind == Kind.FULL ? new AABB(0, 0, 0, 1, 1, 1) : null, Fluids.f_76191_, vanillaTags);
    }

    public Block(AABB box, String... vanillaTags) {
        this(Kind.PARTIAL, box, Fluids.f_76191_, vanillaTags);
    }

    public Block(Fluid fluid) {
        this(Kind.FLUID, null, fluid);
    }

    private Block(Kind kind, @Nullable AABB box, Fluid fluid, String... vanillaTags) {
        this.kind = kind;
        this.box = box;
        this.fluid = fluid;
        this.tags = Set.of(vanillaTags);
    }

    public BlockState m_49966_() { return defaultState; }

    /** getId: a stable number for a state (numbered as states are first asked for). */
    public static synchronized int m_49956_(BlockState state) {
        int id = STATE_IDS.indexOf(state);
        if (id >= 0) return id;
        STATE_IDS.add(state);
        return STATE_IDS.size() - 1;
    }

    public Kind kind() { return kind; }

    @Nullable
    public AABB collisionBox() { return box; }

    public boolean hasCollision() { return box != null; }

    public FluidState fluidState() { return fluid.m_76145_(); }

    public boolean hasTag(ResourceLocation tag) { return "minecraft".equals(tag.m_135827_()) && tags.contains(tag.m_135815_()); }

    /** The block entity a placed state of this block carries, if any. */
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    @Override
    public String toString() { return "Block{" + ForgeRegistries.BLOCKS.getKey(this) + "}"; }
}
