// Stand-in for Minecraft 1.20.1 net.minecraft.tags.BlockTags: the vanilla block tag keys the mod names.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private static final ResourceKey<Registry<Block>> BLOCK = Registries.key("block");

    /** LEAVES */
    public static final TagKey<Block> f_13035_ = create("leaves");
    /** SAND */
    public static final TagKey<Block> f_13061_ = create("sand");
    /** DIRT */
    public static final TagKey<Block> f_144274_ = create("dirt");

    private BlockTags() {
    }

    public static TagKey<Block> create(ResourceLocation id) {
        return TagKey.m_203882_(BLOCK, id);
    }

    private static TagKey<Block> create(String path) {
        return create(new ResourceLocation("minecraft", path));
    }
}
