// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.Blocks: the vanilla blocks the mod names (and those its block kinds need), registered by id.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block(Block.Kind.AIR));
    public static final Block f_49990_ = register("water", new Block(Fluids.f_76193_));
    public static final Block f_49991_ = register("lava", new Block(Fluids.f_76195_));
    public static final Block f_49992_ = register("sand", full("sand"));
    public static final Block f_49993_ = register("red_sand", full("sand"));
    public static final Block f_49994_ = register("gravel", full());
    public static final Block f_50050_ = register("oak_leaves", full("leaves"));
    public static final Block f_50062_ = register("sandstone", full());
    public static final Block f_50069_ = register("stone", full());
    public static final Block f_50070_ = register("wither_rose", plant());
    public static final Block f_50074_ = register("gold_block", full());
    public static final Block f_50075_ = register("iron_block", full());
    public static final Block f_50080_ = register("obsidian", full());
    public static final Block f_50083_ = register("fire", plant());
    public static final Block f_50084_ = register("soul_fire", plant());
    public static final ChestBlock f_50087_ = register("chest", new ChestBlock());
    public static final CropBlock f_50092_ = register("wheat", new CropBlock());
    public static final FarmBlock f_50093_ = register("farmland", new FarmBlock());
    public static final Block f_50094_ = register("furnace", new FurnaceBlock());
    public static final Block f_50111_ = register("dandelion", plant());
    public static final Block f_50112_ = register("poppy", plant());
    public static final Block f_50114_ = register("allium", plant());
    public static final Block f_50115_ = register("azure_bluet", plant());
    public static final Block f_50118_ = register("white_tulip", plant());
    public static final Block f_50119_ = register("pink_tulip", plant());
    public static final Block f_50120_ = register("oxeye_daisy", plant());
    public static final Block f_50121_ = register("cornflower", plant());
    public static final Block f_50122_ = register("granite", full());
    public static final Block f_50128_ = register("cactus", new Block(new AABB(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 15 / 16.0, 15 / 16.0)));
    public static final Block f_50129_ = register("clay", full());
    public static final SugarCaneBlock f_50130_ = register("sugar_cane", new SugarCaneBlock());
    public static final Block f_50135_ = register("soul_sand", new Block(new AABB(0, 0, 0, 1, 14 / 16.0, 1)));
    public static final Block f_50136_ = register("soul_soil", full());
    public static final Block f_50138_ = register("polished_basalt", full());
    public static final DoorBlock f_50154_ = register("oak_door", new DoorBlock());
    public static final Block f_50222_ = register("stone_bricks", full());
    public static final Block f_50228_ = register("diorite", full());
    public static final Block f_50281_ = register("polished_diorite", full());
    public static final Block f_50296_ = register("cyan_terracotta", full());
    public static final Block f_50334_ = register("andesite", full());
    public static final Block f_50387_ = register("polished_andesite", full());
    public static final Block f_50421_ = register("gray_banner", plant());
    public static final Block f_50429_ = register("black_banner", plant());
    public static final Block f_50440_ = register("grass_block", full("dirt"));
    public static final Block f_50450_ = register("magma_block", full());
    public static final Block f_50452_ = register("red_nether_bricks", full());
    public static final Block f_50472_ = register("smooth_quartz", full());
    public static final Block f_50492_ = register("purpur_block", full());
    public static final Block f_50493_ = register("dirt", full("dirt"));
    public static final Block f_50546_ = register("coarse_dirt", full("dirt"));
    public static final Block f_50599_ = register("podzol", full("dirt"));
    /**
     * One box from 5/16 to 11/16 across and up to 9/16 stands in for the lantern; vanilla uses a
     * 7/16-high body with a narrower cap above it, and a lower, hanging shape when the lantern
     * hangs.
     */
    public static final Block f_50682_ = register("soul_lantern", new Block(new AABB(5 / 16.0, 0, 5 / 16.0, 11 / 16.0, 9 / 16.0, 11 / 16.0)));
    public static final Block f_50683_ = register("campfire", new Block(new AABB(0, 0, 0, 1, 7 / 16.0, 1)));
    public static final Block f_50684_ = register("soul_campfire", new Block(new AABB(0, 0, 0, 1, 7 / 16.0, 1)));
    public static final Block f_50692_ = register("warped_wart_block", full());
    public static final Block f_50706_ = register("gilded_blackstone", full());
    public static final Block f_50711_ = register("polished_blackstone_wall", wall());
    public static final Block f_50723_ = register("crying_obsidian", full());
    public static final Block f_50735_ = register("polished_blackstone_bricks", full());
    public static final Block f_50736_ = register("cracked_polished_blackstone_bricks", full());
    public static final Block f_50737_ = register("chiseled_polished_blackstone", full());
    public static final Block f_50740_ = register("polished_blackstone_brick_wall", wall());
    public static final Block f_152490_ = register("amethyst_block", full());
    public static final Block f_152496_ = register("tuff", full());
    public static final Block f_152554_ = register("cobbled_deepslate_wall", wall());
    public static final Block f_152555_ = register("polished_deepslate", full());
    public static final Block f_152559_ = register("deepslate_tiles", full());
    public static final Block f_152589_ = register("deepslate_bricks", full());
    public static final Block f_152593_ = register("chiseled_deepslate", full());
    public static final Block f_152594_ = register("cracked_deepslate_bricks", full());
    public static final Block f_152595_ = register("cracked_deepslate_tiles", full());
    public static final Block f_220834_ = register("muddy_mangrove_roots", full("dirt"));
    public static final Block f_220855_ = register("sculk", full());
    public static final Block f_220857_ = register("sculk_catalyst", full());
    public static final Block f_220859_ = register("reinforced_deepslate", full());
    public static final Block f_220864_ = register("mud", new Block(new AABB(0, 0, 0, 1, 14 / 16.0, 1), "dirt"));

    private static Block full(String... tags) { return new Block(Block.Kind.FULL, tags); }

    private static Block plant() { return new Block(Block.Kind.PLANT); }

    /**
     * A wall here keeps one fixed post box, 0.25 to 0.75 across and 1.5 high, whatever its
     * neighbours; vanilla walls add side arms toward connected neighbours and change shape with
     * their properties.
     */
    private static Block wall() { return new Block(new AABB(0.25, 0, 0.25, 0.75, 1.5, 0.75)); }

    private static <B extends Block> B register(String id, B block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", id), block);
        return block;
    }
}
