// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.Items: the vanilla items the mod names, registered in ForgeRegistries.ITEMS by id.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_151049_ = register("amethyst_shard", new Item(new Item.Properties()));
    /**
     * Block items such as this one are plain items here, so using one on a block passes, while
     * Minecraft's BlockItem places the block.
     */
    public static final Item f_41999_ = register("obsidian", new Item(new Item.Properties()));
    public static final Item f_42009_ = register("chest", new Item(new Item.Properties()));
    public static final Item f_42104_ = register("beacon", new Item(new Item.Properties().m_41497_(Rarity.RARE)));
    public static final Item f_42108_ = register("ender_chest", new Item(new Item.Properties()));
    public static final Item f_42127_ = register("barrier", new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final Item f_42383_ = register("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()));
    public static final Item f_42386_ = register("iron_axe", new AxeItem(Tiers.IRON, 6.0F, -3.1F, new Item.Properties()));
    public static final Item f_42406_ = register("bread", new Item(new Item.Properties().m_41489_(food(5, 0.6F))));
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41503_(384)));
    public static final Item f_42412_ = register("arrow", new ArrowItem(new Item.Properties()));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    /**
     * Only nutrition and saturation are set here; Minecraft's golden apple also grants
     * regeneration and absorption and can be eaten when full.
     */
    public static final Item f_42436_ = register("golden_apple", new Item(new Item.Properties().m_41497_(Rarity.RARE).m_41489_(food(4, 1.2F))));
    /**
     * This is a plain item here, so it has no glint and its food grants no effects, unlike
     * Minecraft's enchanted golden apple.
     */
    public static final Item f_42437_ = register("enchanted_golden_apple", new Item(new Item.Properties().m_41497_(Rarity.EPIC).m_41489_(food(4, 1.2F))));
    public static final Item f_42468_ = register("iron_helmet", armor(ArmorMaterials.IRON, ArmorItem.Type.HELMET));
    public static final Item f_42469_ = register("iron_chestplate", armor(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE));
    public static final Item f_42470_ = register("iron_leggings", armor(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS));
    public static final Item f_42471_ = register("iron_boots", armor(ArmorMaterials.IRON, ArmorItem.Type.BOOTS));
    public static final Item f_42472_ = register("diamond_helmet", armor(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET));
    public static final Item f_42473_ = register("diamond_chestplate", armor(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE));
    public static final Item f_42474_ = register("diamond_leggings", armor(ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS));
    public static final Item f_42475_ = register("diamond_boots", armor(ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS));
    public static final Item f_42481_ = register("netherite_chestplate", armor(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE));
    public static final Item f_42482_ = register("netherite_leggings", armor(ArmorMaterials.NETHERITE, ArmorItem.Type.LEGGINGS));
    public static final Item f_42483_ = register("netherite_boots", armor(ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS));
    public static final Item f_42486_ = register("cooked_porkchop", new Item(new Item.Properties().m_41489_(food(8, 0.8F))));
    public static final Item f_42517_ = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item f_42530_ = register("bone", new Item(new Item.Properties()));
    public static final Item f_42534_ = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item f_42579_ = register("beef", new Item(new Item.Properties().m_41489_(food(3, 0.3F))));
    public static final Item f_42580_ = register("cooked_beef", new Item(new Item.Properties().m_41489_(food(8, 0.8F))));
    public static final Item f_42582_ = register("cooked_chicken", new Item(new Item.Properties().m_41489_(food(6, 0.6F))));
    /**
     * No Hunger effect is attached here; Minecraft's rotten flesh gives Hunger 80% of the time.
     */
    public static final Item f_42583_ = register("rotten_flesh", new Item(new Item.Properties().m_41489_(food(4, 0.1F))));
    /**
     * Like several items below, this is a plain item, so using it passes; Minecraft throws an
     * ender pearl and starts a cooldown.
     */
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42587_ = register("ghast_tear", new Item(new Item.Properties()));
    public static final Item f_42594_ = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item f_42606_ = register("ender_eye", new Item(new Item.Properties()));
    /**
     * This item has no glint here, while Minecraft's experience bottle, nether star and end
     * crystal always glint.
     */
    public static final Item f_42612_ = register("experience_bottle", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42613_ = register("fire_charge", new Item(new Item.Properties()));
    public static final Item f_42614_ = register("writable_book", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    public static final Item f_42651_ = register("iron_horse_armor", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42652_ = register("golden_horse_armor", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42659_ = register("cooked_mutton", new Item(new Item.Properties().m_41489_(food(6, 0.8F))));
    public static final Item f_42660_ = register("white_banner", banner(DyeColor.WHITE));
    public static final Item f_42661_ = register("orange_banner", banner(DyeColor.ORANGE));
    public static final Item f_42662_ = register("magenta_banner", banner(DyeColor.MAGENTA));
    public static final Item f_42663_ = register("light_blue_banner", banner(DyeColor.LIGHT_BLUE));
    public static final Item f_42664_ = register("yellow_banner", banner(DyeColor.YELLOW));
    public static final Item f_42665_ = register("lime_banner", banner(DyeColor.LIME));
    public static final Item f_42666_ = register("pink_banner", banner(DyeColor.PINK));
    public static final Item f_42667_ = register("gray_banner", banner(DyeColor.GRAY));
    public static final Item f_42668_ = register("light_gray_banner", banner(DyeColor.LIGHT_GRAY));
    public static final Item f_42669_ = register("cyan_banner", banner(DyeColor.CYAN));
    public static final Item f_42670_ = register("purple_banner", banner(DyeColor.PURPLE));
    public static final Item f_42671_ = register("blue_banner", banner(DyeColor.BLUE));
    public static final Item f_42672_ = register("brown_banner", banner(DyeColor.BROWN));
    public static final Item f_42673_ = register("green_banner", banner(DyeColor.GREEN));
    public static final Item f_42727_ = register("red_banner", banner(DyeColor.RED));
    public static final Item f_42728_ = register("black_banner", banner(DyeColor.BLACK));
    public static final Item f_42677_ = register("firework_rocket", new Item(new Item.Properties()));
    public static final Item f_42679_ = register("wither_skeleton_skull", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42686_ = register("nether_star", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42690_ = register("enchanted_book", new EnchantedBookItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42698_ = register("leather", new Item(new Item.Properties()));
    public static final Item f_42752_ = register("music_disc_13", disc());
    public static final Item f_42701_ = register("music_disc_cat", disc());
    public static final Item f_42702_ = register("music_disc_blocks", disc());
    public static final Item f_42703_ = register("music_disc_chirp", disc());
    public static final Item f_42704_ = register("music_disc_far", disc());
    public static final Item f_42705_ = register("music_disc_mall", disc());
    public static final Item f_42706_ = register("music_disc_mellohi", disc());
    public static final Item f_42707_ = register("music_disc_stal", disc());
    public static final Item f_42708_ = register("music_disc_strad", disc());
    public static final Item f_42709_ = register("music_disc_ward", disc());
    public static final Item f_42710_ = register("music_disc_11", disc());
    public static final Item f_42711_ = register("music_disc_wait", disc());
    public static final Item f_42712_ = register("music_disc_pigstep", disc());
    public static final Item f_186363_ = register("music_disc_otherside", disc());
    public static final Item f_220217_ = register("music_disc_5", disc());
    public static final Item f_283830_ = register("music_disc_relic", disc());
    public static final Item f_42713_ = register("trident", new TridentItem(new Item.Properties().m_41503_(250)));
    public static final Item f_42729_ = register("end_crystal", new Item(new Item.Properties()));
    public static final Item f_42737_ = register("phantom_membrane", new Item(new Item.Properties()));
    public static final Item f_42740_ = register("shield", new ShieldItem(new Item.Properties().m_41503_(336)));
    public static final Item f_42792_ = register("totem_of_undying", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_220224_ = register("echo_shard", new Item(new Item.Properties()));
    public static final Item f_254737_ = register("sniffer_egg", new Item(new Item.Properties()));
    public static final Item f_265918_ = register("netherite_upgrade_smithing_template", new Item(new Item.Properties()));
    public static final Item f_42446_ = register("bucket", new BucketItem(new Item.Properties().m_41487_(16)));
    /**
     * No crafting remainder is set here, while Minecraft's filled buckets leave an empty bucket
     * after crafting.
     */
    public static final Item f_42447_ = register("water_bucket", new BucketItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42448_ = register("lava_bucket", new BucketItem(new Item.Properties().m_41487_(1)));

    private Items() {
    }

    private static Item register(String id, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", id), item);
        return item;
    }

    private static FoodProperties food(int nutrition, float saturation) {
        return new FoodProperties.Builder().m_38760_(nutrition).m_38758_(saturation).m_38767_();
    }

    private static Item armor(ArmorMaterial material, ArmorItem.Type type) {
        return new ArmorItem(material, type, new Item.Properties());
    }

    private static Item banner(DyeColor color) {
        return new BannerItem(color, new Item.Properties().m_41487_(16));
    }

    private static Item disc() {
        // Discs are plain items here, so they hold no song and cannot play in a jukebox, unlike
        // Minecraft's record items.
        return new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }
}
