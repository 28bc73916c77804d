// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.state.BlockState: a block with its property values (immutable, compared by value).
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block m_60734_() { return block; }

    public boolean m_60713_(Block other) { return block == other; }

    /** is(tag): the block's built-in vanilla tags, or a tag file on the classpath that lists it. */
    public boolean m_204336_(TagKey<Block> tag) {
        return block.hasTag(tag.f_203868_()) || ForgeRegistries.BLOCKS.tags().getTag(tag).contains(block);
    }

    public boolean m_60795_() { return block.kind() == Block.Kind.AIR; }

    public FluidState m_60819_() { return block.fluidState(); }

    /** getCollisionShape, in block-local space. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        // The box comes from the block alone, so every property value gets the same shape, unlike
        // vanilla, where a door's box follows its facing and whether it is open.
        AABB box = block.collisionBox();
        return new VoxelShape(box == null ? List.of() : List.of(box));
    }

    /** isSolidRender: a full opaque cube. */
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return block.kind() == Block.Kind.FULL; }

    /** isFaceSturdy: full cubes are sturdy on every face. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return block.kind() == Block.Kind.FULL; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        return define(property, value);
    }

    /** A copy with the property added or changed (used by blocks to build their default state). */
    public BlockState define(Property<?> property, Comparable<?> value) {
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() { return 31 * block.hashCode() + values.hashCode(); }

    @Override
    public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
