// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.enchantment.Enchantments: the vanilla enchantments, registered in ForgeRegistries.ENCHANTMENTS by id.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Each constant here is a plain Enchantment holding only a max level, curse and discoverable flags
 * and, for Sharpness, Smite and Bane of Arthropods, a damage bonus. Vanilla builds dedicated
 * subclasses with rarity, category and slots. So here Impaling adds nothing against water
 * creatures, where vanilla adds 2.5 per level, and Protection, Thorns and the rest have no effect
 * code of their own.
 */
public final class Enchantments {
    /** protection */
    public static final Enchantment f_44965_ = register("protection", new Enchantment(4, false, null, 0F, true));
    /** fire_protection */
    public static final Enchantment f_44966_ = register("fire_protection", new Enchantment(4, false, null, 0F, true));
    /** feather_falling */
    public static final Enchantment f_44967_ = register("feather_falling", new Enchantment(4, false, null, 0F, true));
    /** blast_protection */
    public static final Enchantment f_44968_ = register("blast_protection", new Enchantment(4, false, null, 0F, true));
    /** projectile_protection */
    public static final Enchantment f_44969_ = register("projectile_protection", new Enchantment(4, false, null, 0F, true));
    /** respiration */
    public static final Enchantment f_44970_ = register("respiration", new Enchantment(3, false, null, 0F, true));
    /** aqua_affinity */
    public static final Enchantment f_44971_ = register("aqua_affinity", new Enchantment(1, false, null, 0F, true));
    /** thorns */
    public static final Enchantment f_44972_ = register("thorns", new Enchantment(3, false, null, 0F, true));
    /** depth_strider */
    public static final Enchantment f_44973_ = register("depth_strider", new Enchantment(3, false, null, 0F, true));
    /** frost_walker */
    public static final Enchantment f_44974_ = register("frost_walker", new Enchantment(2, false, null, 0F, true));
    /** binding_curse */
    public static final Enchantment f_44975_ = register("binding_curse", new Enchantment(1, true, null, 0F, true));
    /** soul_speed */
    public static final Enchantment f_44976_ = register("soul_speed", new Enchantment(3, false, null, 0F, false));
    /** swift_sneak */
    public static final Enchantment f_220304_ = register("swift_sneak", new Enchantment(3, false, null, 0F, false));
    /** sharpness */
    public static final Enchantment f_44977_ = register("sharpness", new Enchantment(5, false, MobType.f_21640_, 0.5F, true));
    /** smite */
    public static final Enchantment f_44978_ = register("smite", new Enchantment(5, false, MobType.f_21641_, 2.5F, true));
    /** bane_of_arthropods */
    public static final Enchantment f_44979_ = register("bane_of_arthropods", new Enchantment(5, false, MobType.f_21642_, 2.5F, true));
    /** knockback */
    public static final Enchantment f_44980_ = register("knockback", new Enchantment(2, false, null, 0F, true));
    /** fire_aspect */
    public static final Enchantment f_44981_ = register("fire_aspect", new Enchantment(2, false, null, 0F, true));
    /** looting */
    public static final Enchantment f_44982_ = register("looting", new Enchantment(3, false, null, 0F, true));
    /** sweeping */
    public static final Enchantment f_44983_ = register("sweeping", new Enchantment(3, false, null, 0F, true));
    /** efficiency */
    public static final Enchantment f_44984_ = register("efficiency", new Enchantment(5, false, null, 0F, true));
    /** silk_touch */
    public static final Enchantment f_44985_ = register("silk_touch", new Enchantment(1, false, null, 0F, true));
    /** unbreaking */
    public static final Enchantment f_44986_ = register("unbreaking", new Enchantment(3, false, null, 0F, true));
    /** fortune */
    public static final Enchantment f_44987_ = register("fortune", new Enchantment(3, false, null, 0F, true));
    /** power */
    public static final Enchantment f_44988_ = register("power", new Enchantment(5, false, null, 0F, true));
    /** punch */
    public static final Enchantment f_44989_ = register("punch", new Enchantment(2, false, null, 0F, true));
    /** flame */
    public static final Enchantment f_44990_ = register("flame", new Enchantment(1, false, null, 0F, true));
    /** infinity */
    public static final Enchantment f_44952_ = register("infinity", new Enchantment(1, false, null, 0F, true));
    /** luck_of_the_sea */
    public static final Enchantment f_44953_ = register("luck_of_the_sea", new Enchantment(3, false, null, 0F, true));
    /** lure */
    public static final Enchantment f_44954_ = register("lure", new Enchantment(3, false, null, 0F, true));
    /** loyalty */
    public static final Enchantment f_44955_ = register("loyalty", new Enchantment(3, false, null, 0F, true));
    /** impaling */
    public static final Enchantment f_44956_ = register("impaling", new Enchantment(5, false, null, 0F, true));
    /** riptide */
    public static final Enchantment f_44957_ = register("riptide", new Enchantment(3, false, null, 0F, true));
    /** channeling */
    public static final Enchantment f_44958_ = register("channeling", new Enchantment(1, false, null, 0F, true));
    /** multishot */
    public static final Enchantment f_44959_ = register("multishot", new Enchantment(1, false, null, 0F, true));
    /** quick_charge */
    public static final Enchantment f_44960_ = register("quick_charge", new Enchantment(3, false, null, 0F, true));
    /** piercing */
    public static final Enchantment f_44961_ = register("piercing", new Enchantment(4, false, null, 0F, true));
    /** mending */
    public static final Enchantment f_44962_ = register("mending", new Enchantment(1, false, null, 0F, true));
    /** vanishing_curse */
    public static final Enchantment f_44963_ = register("vanishing_curse", new Enchantment(1, true, null, 0F, true));

    private Enchantments() {
    }

    private static Enchantment register(String id, Enchantment enchantment) {
        ForgeRegistries.ENCHANTMENTS.register(new ResourceLocation("minecraft", id), enchantment);
        return enchantment;
    }
}
