/*
 * Declares the mod's items, its creative tab, its mob effects and its sound events as Forge
 * deferred-register entries. Each is held in a static field, so other classes reach them through
 * RegistryObject handles. Static initialisation only queues each entry with its register; the
 * objects are built when Forge fires the registry event for that type. The constructor attaches
 * these registers to the mod event bus, along with entity and menu registers kept in other
 * classes, and adds two lifecycle listeners. Common setup then hands the starlight armour trigger
 * to CriteriaTriggers, and client setup binds the loot token menu to its screen.
 */
package com.example.mymod;

import com.example.mymod.Avalon.AvalonPurificationMatrix;
import com.example.mymod.Divine.Azure.AzureCommandChestplate;
import com.example.mymod.Divine.DivineBoots.DivineBoots;
import com.example.mymod.Divine.WhiteAsh.WhiteAsh;
import com.example.mymod.Divine.watcherhelmet.WatcherHelmet;
import com.example.mymod.GoldenRush.GoldenRushItem;
import com.example.mymod.LilithTelescope.LilithTelescope;
import com.example.mymod.LootToken.LootToken;
import com.example.mymod.LootToken.LootTokenScreen;
import com.example.mymod.MirrorShield.MirrorShield;
import com.example.mymod.Ochokochi.ochokochi;
import com.example.mymod.Paladin.Paladin;
import com.example.mymod.RebirthSword.RebirthSword;
import com.example.mymod.Silence.SilenceShieldItem;
import com.example.mymod.Superlight.SuperLightBowItem;
import com.example.mymod.VoidWalker.VoidWalker;
import com.example.mymod.YingJie.YingJie;
import com.example.mymod.advancement.StarlightArmorCountTrigger;
import com.example.mymod.adventurer.armor.BerserkerHelmet;
import com.example.mymod.adventurer.armor.CatKingBoots;
import com.example.mymod.adventurer.armor.EagleEyeHelmet;
import com.example.mymod.adventurer.armor.GiantButcherChestplate;
import com.example.mymod.adventurer.armor.InterChestplate;
import com.example.mymod.adventurer.armor.LavaWalkerBoots;
import com.example.mymod.adventurer.armor.LazingLeggings;
import com.example.mymod.adventurer.armor.MamasDryFoodBag;
import com.example.mymod.adventurer.armor.PathfinderHelmet;
import com.example.mymod.adventurer.armor.SandWyrmBoots;
import com.example.mymod.adventurer.armor.StaggeringLeggings;
import com.example.mymod.adventurer.armor.SteadyStepLeggings;
import com.example.mymod.adventurer.armor.StrongSailorHelmet;
import com.example.mymod.adventurer.armor.TravelerBoots;
import com.example.mymod.adventurer.armor.UnyieldingChestplate;
import com.example.mymod.adventurer.armor.ZhouShurenLeggings;
import com.example.mymod.adventurer.item.LostRuneTablet;
import com.example.mymod.adventurer.shield.IronPlateShield;
import com.example.mymod.adventurer.weapon.ArmorBreakerAxe;
import com.example.mymod.adventurer.weapon.IncendiaryAxe;
import com.example.mymod.adventurer.weapon.SoulDrainSword;
import com.example.mymod.armor.StarlightBoots;
import com.example.mymod.armor.StarlightChestplate;
import com.example.mymod.armor.StarlightCrown;
import com.example.mymod.armor.StarlightLeggings;
import com.example.mymod.celestial.CelestialDownfallBowItem;
import com.example.mymod.charm.GuardianCharm;
import com.example.mymod.cloak.PhantomCloak;
import com.example.mymod.codex.CodexItem;
import com.example.mymod.effect.HuguanGuiCeEffect;
import com.example.mymod.effect.JinjunShuWeiEffect;
import com.example.mymod.effect.LightBlessingCurse;
import com.example.mymod.effect.MarkOfGanelon;
import com.example.mymod.effect.YueshenJiSiEffect;
import com.example.mymod.kingarmor.KingsBoots;
import com.example.mymod.kingarmor.KingsChestplate;
import com.example.mymod.kingarmor.KingsCrown;
import com.example.mymod.kingarmor.KingsLeggings;
import com.example.mymod.kingarmor.boss.BrokenEmberWarBannerItem;
import com.example.mymod.kingarmor.boss.BrokenKingCrownItem;
import com.example.mymod.kingarmor.boss.EmberThroneSealItem;
import com.example.mymod.kingarmor.boss.EmberThroneUnlockItem;
import com.example.mymod.kingarmor.boss.EmberWarBannerItem;
import com.example.mymod.kingarmor.boss.LegionVictoryBannerItem;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.iron_guard.KingdomIronGuardArmorItem;
import com.example.mymod.kingarmor.relic.BlazingSunAxe;
import com.example.mymod.kingarmor.relic.MoonRiteBlade;
import com.example.mymod.kingarmor.relic.OldKingdomRelicItem;
import com.example.mymod.kingarmor.relic.SpiritFoxBow;
import com.example.mymod.kingarmor.standard.ArmyStandardItem;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.shield.TimeShieldItem;
import com.example.mymod.stasisarmor.StasisBoots;
import com.example.mymod.stasisarmor.StasisChestplate;
import com.example.mymod.stasisarmor.StasisCrown;
import com.example.mymod.stasisarmor.StasisLeggings;
import com.example.mymod.sword.CustomSword;
import com.example.mymod.trident.ThunderTrident;
import com.example.mymod.victory.VictoryItem;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Forge finds and constructs this class through this annotation. Its string is a separate literal
 * from MODID, and every register below uses MODID as its namespace, so the two must be kept
 * identical by hand.
 */
@Mod("fantasyweapons")
public class MyMod {
    // 声明模组ID常量
    public static final String MODID = "fantasyweapons";

    // 创建一个延迟注册器，用于管理该模组的所有物品，传入物品注册表和模组ID
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);

    /**
     * Key for the vanilla creative tab registry, built by hand from the location
     * minecraft:creative_mode_tab so that TABS can target that registry directly.
     */
    public static final ResourceKey<Registry<CreativeModeTab>> CREATIVE_MODE_TABS_KEY = ResourceKey.m_135788_(new ResourceLocation("minecraft", "creative_mode_tab"));

    /**
     * Like the other registers, TABS does nothing until TABS.register(modEventBus) runs in the
     * constructor. The tab's content callback adds the item of every ITEMS entry, so anything
     * registered through ITEMS appears in this tab with no separate list to maintain. The icon
     * lambda reads AVALON_PURIFICATION_MATRIX, which is declared further down, but only when an
     * icon is requested.
     */
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(CREATIVE_MODE_TABS_KEY, MODID);

    // 注册创造模式选项卡（MYMOD_TAB），使用 RegistryObject 管理
    public static final RegistryObject<CreativeModeTab> MYMOD_TAB = TABS.register("fantasy", ()
            -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.Fantasy")) // 创造模式选项卡的文本描述
            .m_257737_(() -> new ItemStack(MyMod.AVALON_PURIFICATION_MATRIX.get())) // 选项卡图标显示为阿瓦隆净化矩阵物品
            .m_257501_((parameters, output) -> ITEMS.getEntries().forEach(regObj -> output.m_246326_(regObj.get()))) // 将模组的所有物品添加到选项卡中
            .m_257652_()); // 构建选项卡并返回

    // 注册法典
    public static final RegistryObject<Item> CODEX = ITEMS.register("codex", () ->
            new CodexItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Each entry builds a fresh Item.Properties inside its own supplier, so editing the chain here
     * leaves other items untouched. The registry name, with MODID as namespace, is the id worlds
     * store for the stack, so renaming it orphans existing copies.
     */
    public static final RegistryObject<Item> ARMY_STANDARD = ITEMS.register("army_standard", () ->
            new ArmyStandardItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * The ember banner, its broken form, the throne seal and the broken crown are four separate
     * item classes that share the same property chain, except where noted.
     */
    public static final RegistryObject<Item> EMBER_WAR_BANNER = ITEMS.register("ember_war_banner", () ->
            new EmberWarBannerItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Marked Rarity.RARE, where the intact banner above is Rarity.EPIC.
     */
    public static final RegistryObject<Item> BROKEN_EMBER_WAR_BANNER = ITEMS.register("broken_ember_war_banner", () ->
            new BrokenEmberWarBannerItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE).m_41486_()));

    /**
     * Passes 64 to m_41487_, where the neighbouring boss items pass 1.
     */
    public static final RegistryObject<Item> EMBER_THRONE_SEAL = ITEMS.register("ember_throne_seal", () ->
            new EmberThroneSealItem(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * The Java field name BROKEN_KINGS_CROWN and the class name BrokenKingCrownItem differ
     * slightly. Code refers to the field, and the registry name broken_kings_crown is what gets
     * saved.
     */
    public static final RegistryObject<Item> BROKEN_KINGS_CROWN = ITEMS.register("broken_kings_crown", () ->
            new BrokenKingCrownItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * The three victory banners share LegionVictoryBannerItem. They differ only in the
     * OldKingdomLegionKind constant passed ahead of the properties, and in their registry names.
     */
    public static final RegistryObject<Item> JINJUN_VICTORY_BANNER = ITEMS.register("jinjun_victory_banner", () ->
            new LegionVictoryBannerItem(OldKingdomLegionKind.JINJUN, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    public static final RegistryObject<Item> YUESHEN_VICTORY_BANNER = ITEMS.register("yueshen_victory_banner", () ->
            new LegionVictoryBannerItem(OldKingdomLegionKind.YUESHEN, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    public static final RegistryObject<Item> HUGUAN_VICTORY_BANNER = ITEMS.register("huguan_victory_banner", () ->
            new LegionVictoryBannerItem(OldKingdomLegionKind.HUGUAN, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Both throne unlock items are EmberThroneUnlockItem. Apart from their names, the UnlockType
     * constant passed first is the only thing that tells them apart.
     */
    public static final RegistryObject<Item> EMBER_BANNER_APPEARANCE = ITEMS.register("ember_banner_appearance", () ->
            new EmberThroneUnlockItem(EmberThroneUnlockItem.UnlockType.BANNER_APPEARANCE, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Uses UnlockType.LONE_KING_AURA, where the banner appearance entry above uses
     * BANNER_APPEARANCE.
     */
    public static final RegistryObject<Item> LONE_KING_PROOF = ITEMS.register("lone_king_proof", () ->
            new EmberThroneUnlockItem(EmberThroneUnlockItem.UnlockType.LONE_KING_AURA, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));


    // 注册千里眼
    public static final RegistryObject<Item> LILITH_TELESCOPE = ITEMS.register("lilith_telescope", () ->
            new LilithTelescope(new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC)));

    //注册弓箭
    public static final RegistryObject<Item> SUPER_LIGHT = ITEMS.register("super_light_bow", () ->
            new SuperLightBowItem(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    //注册天命弓
    public static final RegistryObject<Item> CELESTIA_DOWNFALL = ITEMS.register("celestial_downfall_bow", () ->
            new CelestialDownfallBowItem(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    //注册恶臭之棍
    public static final RegistryObject<Item> GOLDEN_RUSH = ITEMS.register("golden_rush", () ->
            new GoldenRushItem(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    /**
     * Tiers.NETHERITE, 1 and -3.2f go to VictoryItem's constructor ahead of the properties. Their
     * effect is decided inside that class.
     */
    public static final RegistryObject<Item> VICTORY = ITEMS.register("victory", () ->
            new VictoryItem(Tiers.NETHERITE, 1, -3.2f, new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    /**
     * Registered with a constructor reference as the supplier, so TimeShieldItem needs a
     * no-argument constructor and sets up its own properties. The same holds for every entry below
     * that is registered with ::new.
     */
    public static final RegistryObject<Item> TIME_SHIELD = ITEMS.register("time_shield", TimeShieldItem::new);

    public static final RegistryObject<Item> THE_SILENCE = ITEMS.register("the_silence", () ->
            new SilenceShieldItem(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    //注册盾牌
    public static final RegistryObject<Item> MIRROR_SHIELD = ITEMS.register("mirror_shield", () ->
            new MirrorShield(new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC)));

    //注册斗篷
    public static final RegistryObject<Item> PHANTOM_CLOAK = ITEMS.register("phantom_cloak", () ->
            new PhantomCloak(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    //注册御神苗木
    public static final RegistryObject<Item> Ochokochi = ITEMS.register("ochokochi", () ->
            new ochokochi(Tiers.DIAMOND, 6, -3.1f, new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * The charm uses the same EPIC, 1 and m_41486_ chain as the weapons around it.
     */
    public static final RegistryObject<Item> GUARDIAN_CHARM = ITEMS.register("guardian_charm", () ->
            new GuardianCharm(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    //注册雷矛
    public static final RegistryObject<Item> THUNDER_TRIDENT = ITEMS.register("thunder_trident", () ->
            new ThunderTrident(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    //注册影戟
    public static final RegistryObject<Item> YING_JIE = ITEMS.register("ying_jie", () ->
            new YingJie(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    /**
     * The tab icon lambda above reads this field. The forward reference works because that lambda
     * runs only after class initialisation and registration, when get() can resolve. Unlike most
     * entries, its chain has no m_41486_ call.
     */
    public static final RegistryObject<Item> AVALON_PURIFICATION_MATRIX = ITEMS.register("avalon_purification_matrix", () ->
            new AvalonPurificationMatrix(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1)));

    /**
     * PALADIN also omits m_41486_ from its property chain.
     */
    public static final RegistryObject<Item> PALADIN = ITEMS.register("paladin", () ->
            new Paladin(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1)));

    public static final RegistryObject<Item> VOID_WALKER = ITEMS.register("void_walker", () ->
            new VoidWalker(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1).m_41486_()));

    /**
     * Loot token with default rarity and 64 passed to m_41487_. Its menu type comes from
     * MenuTypeInit, and its screen is bound in doClientStuff.
     */
    public static final RegistryObject<Item> LOOT_TOKEN = ITEMS.register("loot_token", () ->
            new LootToken(new Item.Properties().m_41487_(64)));

    /**
     * CustomSword and RebirthSword each take a vanilla tier, an int and a float before the
     * properties. Neither passes m_41487_.
     */
    public static final RegistryObject<Item> CUSTOM_SWORD = ITEMS.register("custom_sword", () ->
            new CustomSword(Tiers.WOOD, 3, -2.4f, new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Uses Tiers.IRON, where CUSTOM_SWORD above uses Tiers.WOOD; the int and float arguments are
     * the same for both.
     */
    public static final RegistryObject<Item> REBIRTH_SWORD = ITEMS.register("rebirth_sword", () ->
            new RebirthSword(Tiers.IRON, 3, -2.4f, new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * The four starlight pieces are registered by no-argument constructor, so their slot, material
     * and properties are fixed inside each class.
     */
    public static final RegistryObject<Item> STARLIGHT_CROWN = ITEMS.register("starlight_crown", StarlightCrown::new);

    public static final RegistryObject<Item> STARLIGHT_CHESTPLATE = ITEMS.register("starlight_chestplate", StarlightChestplate::new);

    public static final RegistryObject<Item> STARLIGHT_LEGGINGS = ITEMS.register("starlight_leggings", StarlightLeggings::new);

    public static final RegistryObject<Item> STARLIGHT_BOOTS = ITEMS.register("starlight_boots", StarlightBoots::new);

    /**
     * The kings set follows the same one-class-per-piece, ::new pattern as the starlight pieces.
     */
    public static final RegistryObject<Item> KINGS_CROWN = ITEMS.register("kings_crown", KingsCrown::new);
    public static final RegistryObject<Item> KINGS_CHESTPLATE = ITEMS.register("kings_chestplate", KingsChestplate::new);
    public static final RegistryObject<Item> KINGS_LEGGINGS = ITEMS.register("kings_leggings", KingsLeggings::new);
    public static final RegistryObject<Item> KINGS_BOOTS = ITEMS.register("kings_boots", KingsBoots::new);

    /**
     * The three relic weapons pass a number to m_41503_ (1561, 1561 and 650) instead of calling
     * m_41487_, and are marked Rarity.EPIC with m_41486_.
     */
    public static final RegistryObject<Item> BLAZING_SUN = ITEMS.register("blazing_sun", () ->
            new BlazingSunAxe(new Item.Properties().m_41503_(1561).m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<Item> MOON_RITE = ITEMS.register("moon_rite", () ->
            new MoonRiteBlade(new Item.Properties().m_41503_(1561).m_41497_(Rarity.EPIC).m_41486_()));
    public static final RegistryObject<Item> SPIRIT_FOX = ITEMS.register("spirit_fox", () ->
            new SpiritFoxBow(new Item.Properties().m_41503_(650).m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Two relic materials share OldKingdomRelicItem. The second argument is a key string following
     * the tooltip.fantasyweapons.<registry name> pattern, one per item, and it is handed to the
     * item's constructor.
     */
    public static final RegistryObject<Item> OLD_KINGDOM_COIN = ITEMS.register("old_kingdom_coin", () ->
            new OldKingdomRelicItem(new Item.Properties().m_41487_(64), "tooltip.fantasyweapons.old_kingdom_coin"));
    public static final RegistryObject<Item> KINGDOM_TEMPERED_STEEL_PLATE = ITEMS.register("kingdom_tempered_steel_plate", () ->
            new OldKingdomRelicItem(new Item.Properties().m_41487_(64), "tooltip.fantasyweapons.kingdom_tempered_steel_plate"));

    /**
     * The four iron guard pieces share one class and are told apart by the ArmorItem.Type slot
     * they pass. They get a bare Item.Properties, so no rarity or other property is set for them
     * here.
     */
    public static final RegistryObject<Item> KINGDOM_IRON_GUARD_HELMET = ITEMS.register("kingdom_iron_guard_helmet", () ->
        new KingdomIronGuardArmorItem(ArmorItem.Type.HELMET, new Item.Properties()));

    public static final RegistryObject<Item> KINGDOM_IRON_GUARD_CHESTPLATE = ITEMS.register("kingdom_iron_guard_chestplate", () ->
        new KingdomIronGuardArmorItem(ArmorItem.Type.CHESTPLATE, new Item.Properties()));

    public static final RegistryObject<Item> KINGDOM_IRON_GUARD_LEGGINGS = ITEMS.register("kingdom_iron_guard_leggings", () ->
        new KingdomIronGuardArmorItem(ArmorItem.Type.LEGGINGS, new Item.Properties()));

    public static final RegistryObject<Item> KINGDOM_IRON_GUARD_BOOTS = ITEMS.register("kingdom_iron_guard_boots", () ->
        new KingdomIronGuardArmorItem(ArmorItem.Type.BOOTS, new Item.Properties()));

    /**
     * The stasis set is again one class per piece, registered by ::new.
     */
    public static final RegistryObject<Item> STASIS_CROWN = ITEMS.register("stasis_crown", StasisCrown::new);

    public static final RegistryObject<Item> STASIS_CHESTPLATE = ITEMS.register("stasis_chestplate", StasisChestplate::new);

    /**
     * The field name STASIS_LEGGINGSS differs from the registry name stasis_leggings. Java code
     * refers to the field, while saved stacks use the registry name.
     */
    public static final RegistryObject<Item> STASIS_LEGGINGSS = ITEMS.register("stasis_leggings", StasisLeggings::new);

    public static final RegistryObject<Item> STASIS_BOOTS = ITEMS.register("stasis_boots", StasisBoots::new);

    /**
     * The divine pieces sit in separate packages, but each is registered by ::new, with its
     * properties set inside its own class.
     */
    public static final RegistryObject<Item> WATCHER_HELMET = ITEMS.register("watcher_helmet", WatcherHelmet::new);

    public static final RegistryObject<Item> AZURE_COMMAND_CHESTPLATE = ITEMS.register("azure_command_chestplate", AzureCommandChestplate::new);

    public static final RegistryObject<Item> WHITE_ASH = ITEMS.register("white_ash", WhiteAsh::new);

    public static final RegistryObject<Item> DIVINE_BOOTS = ITEMS.register("divine_boots", DivineBoots::new);

    /**
     * The adventurer gear is grouped roughly by slot and registered by ::new, so stats and rarity
     * for these pieces live in their own classes.
     */
    public static final RegistryObject<Item> PATHFINDER_HELMET = ITEMS.register("pathfinder_helmet", PathfinderHelmet::new);
    public static final RegistryObject<Item> EAGLE_EYE_HELMET = ITEMS.register("eagle_eye_helmet", EagleEyeHelmet::new);
    public static final RegistryObject<Item> STRONG_SAILOR_HELMET = ITEMS.register("strong_sailor_helmet", StrongSailorHelmet::new);
    public static final RegistryObject<Item> BERSERKER_HELMET = ITEMS.register("berserker_helmet", BerserkerHelmet::new);
    public static final RegistryObject<Item> LAVA_WALKER_BOOTS = ITEMS.register("lava_walker_boots", LavaWalkerBoots::new);
    public static final RegistryObject<Item> CAT_KING_BOOTS = ITEMS.register("cat_king_boots", CatKingBoots::new);
    public static final RegistryObject<Item> SAND_WYRM_BOOTS = ITEMS.register("sand_wyrm_boots", SandWyrmBoots::new);
    public static final RegistryObject<Item> STAGGERING_LEGGINGS = ITEMS.register("staggering_leggings", StaggeringLeggings::new);
    public static final RegistryObject<Item> ZHOU_SHUREN_LEGGINGS = ITEMS.register("zhou_shuren_leggings", ZhouShurenLeggings::new);
    public static final RegistryObject<Item> STEADY_STEP_LEGGINGS = ITEMS.register("steady_step_leggings", SteadyStepLeggings::new);
    /**
     * The chestplate, leggings, food bag and boots below use the same pattern, split over two
     * lines.
     */
    public static final RegistryObject<Item> GIANT_BUTCHER_CHESTPLATE =
        ITEMS.register("giant_butcher_chestplate", GiantButcherChestplate::new);
    public static final RegistryObject<Item> INTER_CHESTPLATE =
        ITEMS.register("inter_chestplate", InterChestplate::new);
    public static final RegistryObject<Item> UNYIELDING_CHESTPLATE =
        ITEMS.register("unyielding_chestplate", UnyieldingChestplate::new);
    public static final RegistryObject<Item> LAZING_LEGGINGS =
        ITEMS.register("lazing_leggings", LazingLeggings::new);
    public static final RegistryObject<Item> MAMAS_DRY_FOOD_BAG =
        ITEMS.register("mamas_dry_food_bag", MamasDryFoodBag::new);
    public static final RegistryObject<Item> TRAVELER_BOOTS =
        ITEMS.register("traveler_boots", TravelerBoots::new);

    /**
     * Unlike the other adventurer weapons, the incendiary axe is built here with Tiers.IRON, 6,
     * -3.1f, Rarity.RARE and a number passed to m_41503_.
     */
    public static final RegistryObject<Item> INCENDIARY_AXE = ITEMS.register("incendiary_axe", () ->
        new IncendiaryAxe(Tiers.IRON, 6, -3.1f, new Item.Properties().m_41503_(1250).m_41497_(Rarity.RARE)));

    /**
     * The adventurer sword and armour breaker axe are registered by ::new and carry their own
     * properties.
     */
    public static final RegistryObject<Item> SOUL_DRAIN_SWORD =
        ITEMS.register("soul_drain_sword", SoulDrainSword::new);
    public static final RegistryObject<Item> ARMOR_BREAKER_AXE =
        ITEMS.register("armor_breaker_axe", ArmorBreakerAxe::new);

    /**
     * The shield and rune tablet still show up in the tab, because its callback walks every ITEMS
     * entry.
     */
    public static final RegistryObject<Item> IRON_PLATE_SHIELD =
        ITEMS.register("iron_plate_shield", IronPlateShield::new);
    public static final RegistryObject<Item> LOST_RUNE_TABLET =
        ITEMS.register("lost_rune_tablet", LostRuneTablet::new);

    // 注册效果
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, MODID);
    /**
     * EFFECTS is declared just above its first use because static fields are initialised top to
     * bottom. A register declared below the fields that call it would not yet be set when they
     * run.
     */
    public static final RegistryObject<MobEffect> LIGHT_BLESSING_CURSE = EFFECTS.register("light_blessing_curse", LightBlessingCurse::new);
    public static final RegistryObject<MobEffect> MARK_OF_GANELON = EFFECTS.register("mark_of_ganelon", MarkOfGanelon::new);
    /**
     * The three legion effects use registry names such as jinjun_shu_wei that differ from their
     * class names. Id-based lookups use the registry name.
     */
    public static final RegistryObject<MobEffect> JINJUN_SHU_WEI_EFFECT = EFFECTS.register("jinjun_shu_wei", JinjunShuWeiEffect::new);
    public static final RegistryObject<MobEffect> YUESHEN_JI_SI_EFFECT = EFFECTS.register("yueshen_ji_si", YueshenJiSiEffect::new);
    public static final RegistryObject<MobEffect> HUGUAN_GUI_CE_EFFECT = EFFECTS.register("huguan_gui_ce", HuguanGuiCeEffect::new);

    // 声音注册
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
        DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, MODID);

    /**
     * Each sound registers under a name and builds its SoundEvent from a ResourceLocation in
     * MODID's namespace with the same string. The two strings are kept equal by hand in every
     * entry here.
     */
    public static final RegistryObject<SoundEvent> GUARD_LEAP_CRY =
        SOUND_EVENTS.register("guard.leap_cry",
            () -> SoundEvent.m_262824_(new ResourceLocation(MODID, "guard.leap_cry")));
    public static final RegistryObject<SoundEvent> GUARD_RALLY_CRY =
        SOUND_EVENTS.register("guard.rally_cry",
            () -> SoundEvent.m_262824_(new ResourceLocation(MODID, "guard.rally_cry")));
    public static final RegistryObject<SoundEvent> METEOR_FALL_SOUND =
        SOUND_EVENTS.register("legion.meteor_fall",
            () -> SoundEvent.m_262824_(new ResourceLocation(MODID, "legion.meteor_fall")));
    public static final RegistryObject<SoundEvent> MOON_RITE_CHARGE_SOUND =
        SOUND_EVENTS.register("relic.moon_rite_charge",
            () -> SoundEvent.m_262824_(new ResourceLocation(MODID, "relic.moon_rite_charge")));
    public static final RegistryObject<SoundEvent> ASCENDWITH_SOUND =
            SOUND_EVENTS.register("ascendwith", () -> SoundEvent.m_262824_(new ResourceLocation(MODID, "ascendwith")));
    public static final RegistryObject<SoundEvent> GUARD_ATTACK =
        SOUND_EVENTS.register("guard.attack", () -> SoundEvent.m_262824_(new ResourceLocation(MODID, "guard.attack")));

    public static final RegistryObject<SoundEvent> PARRY_SOUND = SOUND_EVENTS.register("parry",
        () -> SoundEvent.m_262824_(new ResourceLocation(MODID, "parry")));
    public static final RegistryObject<SoundEvent> GUARD_IDLE =
        SOUND_EVENTS.register("guard.idle", () -> SoundEvent.m_262824_(new ResourceLocation(MODID, "guard.idle")));

    // **构造函数**：模组的主构造函数，初始化模组的各个组件
    public MyMod() {
        // ModMessages.register() is called first, before any register is attached to the bus, and
        // it takes no bus argument.
        ModMessages.register();
        // 获取当前模组的事件总线
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Entity types live in ModEntityTypes but are attached to the same mod bus. Each
        // DeferredRegister must be attached in this constructor, before the registry events fire,
        // or its entries never get created.
        ModEntityTypes.ENTITY_TYPES.register(modEventBus);

        // 注册物品延迟注册器到模组的事件总线
        ITEMS.register(modEventBus);

        // 注册游戏中的音效
        SOUND_EVENTS.register(FMLJavaModLoadingContext.get().getModEventBus());

        // 注册创造模式选项卡到模组的事件总线
        TABS.register(modEventBus);

        // 注册游戏中的各种效果到模组的事件总线
        EFFECTS.register(FMLJavaModLoadingContext.get().getModEventBus());

        // Attaches the menu register. doClientStuff calls get() on LOOT_TOKEN_MENU, which resolves
        // only after this registration has run.
        MenuTypeInit.register(modEventBus);

        // setup runs on FMLCommonSetupEvent, which fires on both client and dedicated server after
        // the registries are filled.
        modEventBus.addListener(this::setup);
        // doClientStuff listens for FMLClientSetupEvent, which Forge fires only on the physical
        // client.
        modEventBus.addListener(this::doClientStuff);
    }

    // 客户端设置
    @SuppressWarnings("unused")
    private void doClientStuff(final FMLClientSetupEvent event) {
        // Binds the loot token menu type to LootTokenScreen's constructor, so opening that menu on
        // the client creates this screen. Without this binding, the client would have no screen to
        // open for that menu type.
        MenuScreens.m_96206_(MenuTypeInit.LOOT_TOKEN_MENU.get(), LootTokenScreen::new);
    }

    /**
     * Common setup hook, whose only work is registering the advancement trigger.
     */
    private void setup(final FMLCommonSetupEvent event) {
        // Hands the shared StarlightArmorCountTrigger.INSTANCE to CriteriaTriggers so advancements
        // can use it as a criterion. CriteriaTriggers rejects a second trigger with the same id,
        // so this is done once, here.
        CriteriaTriggers.m_10595_(StarlightArmorCountTrigger.INSTANCE);
    }
}
