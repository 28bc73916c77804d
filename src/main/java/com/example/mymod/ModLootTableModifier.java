/*
 * Adds extra pools to vanilla loot tables as Forge loads them, picking tables by id and setting
 * each pool's odds through its rolls and an empty entry's weight. onLootTableLoad runs a chain of
 * independent if checks, not else-if, so one table can gain several pools. bastion_treasure
 * matches three branches, and every table whose name contains chests/ also gets the shared
 * five-roll pool. The two singleChancePool overloads build the one-roll item-or-nothing pools used
 * for bastions. No state is kept between calls: each load builds fresh pools.
 */
package com.example.mymod;

import java.util.Set;

import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.NbtPredicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemEntityPropertyCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Subscribed on the FORGE bus, where LootTableLoadEvent is posted, so the static handler needs no
 * manual registration.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ModLootTableModifier {
    private static final ResourceLocation SPAWN_BONUS_CHEST = new ResourceLocation("minecraft", "chests/spawn_bonus_chest");
    /**
     * The four bastion tables that share the blade, coin and steel pools below; Set.of throws at
     * class load on a duplicate entry.
     */
    private static final Set<ResourceLocation> BASTION_CHESTS = Set.of(
            new ResourceLocation("minecraft", "chests/bastion_treasure"),
            new ResourceLocation("minecraft", "chests/bastion_bridge"),
            new ResourceLocation("minecraft", "chests/bastion_hoglin_stable"),
            new ResourceLocation("minecraft", "chests/bastion_other")
    );

    /**
     * HIGH priority lets this run before handlers at NORMAL or lower, so those handlers already
     * see these pools in the table.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLootTableLoad(LootTableLoadEvent event) {
        ResourceLocation lootTable = event.getName();



        // Both pools have one roll and a single entry with no empty weight, so every bonus chest
        // yields exactly one axe and one helmet on top of its usual loot.
        if (SPAWN_BONUS_CHEST.equals(lootTable)){
            //给初始大礼包加点料。
            // ① 焚天战斧
            LootPool axePool = LootPool.m_79043_()
                    .name("mymod_bonus_axe")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.INCENDIARY_AXE.get()).m_79707_(1))
                    .m_79082_();

            // ② 探路者战盔
            LootPool helmetPool = LootPool.m_79043_()
                    .name("mymod_bonus_helmet")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.PATHFINDER_HELMET.get()).m_79707_(1))
                    .m_79082_();

            // 加入 loot table
            event.getTable().addPool(axePool);
            // Forge's addPool throws if the table already holds a pool with the same name, so pool
            // names added to one table must stay distinct.
            event.getTable().addPool(helmetPool);





        }


        // 沉没船宝箱、水下遗迹
        if (lootTable.equals(new ResourceLocation("minecraft", "chests/shipwreck_treasure")) ||
                lootTable.equals(new ResourceLocation("minecraft", "chests/underwater_ruin_big")) ||
                lootTable.equals(new ResourceLocation("minecraft", "chests/underwater_ruin_small"))) {

            // 构造实体 NBT 条件，检查玩家背包里的指定物品
            CompoundTag playerInventoryNbt = new CompoundTag();
            // The list holds one partial entry carrying only an id, so the predicate matches an
            // inventory stack with that id whatever its count or slot.
            ListTag itemsList = new ListTag();

            CompoundTag itemEntry = new CompoundTag();
            // The telescope's registry key in namespace:path text form, the form item stacks store
            // in their id tag.
            itemEntry.m_128359_("id", ForgeRegistries.ITEMS.getKey(MyMod.LILITH_TELESCOPE.get()).toString());

            itemsList.add(itemEntry);
            // The finished tag is {Inventory:[{id:"<telescope key>"}]}, tested against the NBT of
            // the THIS entity of the loot context; if it fails, the whole pool adds nothing, and
            // if it passes, one roll gives the telescope with weight 1 of 5, a 20% chance.
            playerInventoryNbt.m_128365_("Inventory", itemsList);

            // 构造组合 LootPool
            LootPool pool = LootPool.m_79043_()
                    .name("mymod_shipwreck_telescope")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79080_(LootItemEntityPropertyCondition.m_81867_(
                            LootContext.EntityTarget.THIS,
                            EntityPredicate.Builder.m_36633_().m_36654_(new NbtPredicate(playerInventoryNbt)).m_36662_()
                    ).m_81807_())
                    .m_79076_(LootItem.m_79579_(MyMod.LILITH_TELESCOPE.get()).m_79707_(1))
                    .m_79076_(EmptyLootItem.m_79533_().m_79707_(4))
                    .m_79082_();

            // 加入 loot table
            event.getTable().addPool(pool);
        }

        // 末地城宝箱，多次抽取
        if (lootTable.equals(new ResourceLocation("minecraft", "chests/end_city_treasure"))) {
            // Twenty independent rolls over total weight 1001: a weight-2 item comes with 2/1001 ≈
            // 0.2% per roll, and at least one item appears with 1-(991/1001)^20 ≈ 18%; duplicates
            // are possible.
            LootPool pool = LootPool.m_79043_()
                    .name("mymod_endcity")
                    .m_165133_(ConstantValue.m_165692_(20.0F)) // 主掉落池，多抽几次
                    .m_79076_(LootItem.m_79579_(MyMod.AZURE_COMMAND_CHESTPLATE.get()).m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.WATCHER_HELMET.get()).m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.DIVINE_BOOTS.get()).m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.WHITE_ASH.get()).m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.TIME_SHIELD.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.CELESTIA_DOWNFALL.get()).m_79707_(1))
                    .m_79076_(EmptyLootItem.m_79533_().m_79707_(991)) // 空的总权重影响掉落概率
                    .m_79082_();

            event.getTable().addPool(pool);
        }

        // 沙漠神殿的新奖吗
        if (lootTable.equals(new ResourceLocation("minecraft", "chests/desert_pyramid"))) {
            // One roll over weight 30: cloak and void walker each 1/30 ≈ 3.3%, together about
            // 6.7%.
            LootPool pool = LootPool.m_79043_()
                    .name("mymod_desert_pyramid")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.PHANTOM_CLOAK.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.VOID_WALKER.get()).m_79707_(1))
                    .m_79076_(EmptyLootItem.m_79533_().m_79707_(28))
                    .m_79082_();

            event.getTable().addPool(pool);
        }

        // 丛林神殿的新奖吗
        if (lootTable.equals(new ResourceLocation("minecraft", "chests/jungle_temple"))) {
            // One roll over weight 20: sword 10%, shield 10%, Ochokochi 5%, nothing 75%.
            LootPool pool = LootPool.m_79043_()
                    .name("mymod_jungle_temple")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.REBIRTH_SWORD.get()).m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.MIRROR_SHIELD.get()).m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.Ochokochi.get()).m_79707_(1))
                    .m_79076_(EmptyLootItem.m_79533_().m_79707_(15))
                    .m_79082_();

            event.getTable().addPool(pool);
        }

        // 普通的埋藏宝藏，具有一定的掉落率
        if (lootTable.equals(new ResourceLocation("minecraft", "chests/buried_treasure"))) {
            // Two rolls over weight 100, each giving either item with 10%; at least one item
            // appears with 1-0.8² = 36%, and both rolls can give the same item.
            LootPool pool = LootPool.m_79043_()
                    .name("mymod_buried_treasure")
                    .m_165133_(ConstantValue.m_165692_(2.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.AVALON_PURIFICATION_MATRIX.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.LILITH_TELESCOPE.get()).m_79707_(10))
                    .m_79076_(EmptyLootItem.m_79533_().m_79707_(80))
                    .m_79082_();

            event.getTable().addPool(pool);
        }

        // 远古城市
        if (lootTable.equals(new ResourceLocation("minecraft", "chests/ancient_city"))) {

            // 战利品池: 监守者头盔（1%）
            LootPool pool22 = LootPool.m_79043_()
                    .name("mymod_ancient_city_watcher")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.WATCHER_HELMET.get()).m_79707_(1))
                    .m_79076_(EmptyLootItem.m_79533_().m_79707_(99))
                    .m_79082_();
            event.getTable().addPool(pool22);
        }

        // 堡垒遗迹宝藏具有一定的掉率的新奖吗
        if (lootTable.equals(new ResourceLocation("minecraft", "chests/bastion_treasure"))) {
            // Twelve rolls over weight 900: each king piece has 2/900 per roll, the steel plate
            // 20/900 ≈ 2.2%, and at least one item appears with 1-(872/900)^12 ≈ 32%. This table
            // is also in BASTION_CHESTS, so it gets those pools too.
            LootPool pool1 =
                    LootPool.m_79043_().name("mymod_bastion_treasure").m_165133_(ConstantValue.m_165692_(12.0F)).m_79076_(LootItem.m_79579_(MyMod.KINGS_CROWN.get()).m_79707_(2)).m_79076_(LootItem.m_79579_(MyMod.KINGS_CHESTPLATE.get()).m_79707_(2)).m_79076_(LootItem.m_79579_(MyMod.KINGS_LEGGINGS.get()).m_79707_(2)).m_79076_(LootItem.m_79579_(MyMod.KINGS_BOOTS.get()).m_79707_(2)).m_79076_(LootItem.m_79579_(MyMod.KINGDOM_TEMPERED_STEEL_PLATE.get()).m_79707_(20)).m_79076_(EmptyLootItem.m_79533_().m_79707_(872)).m_79082_();
            event.getTable().addPool(pool1);
        }

        if (BASTION_CHESTS.contains(lootTable)) {

            // -------------------------
            // 1. 必定单抽（4%）的铭刀系统
            // -------------------------
            event.getTable().addPool(singleChancePool(
                    "fantasyweapons_bastion_blazing_sun",
                    MyMod.BLAZING_SUN.get(),
                    4, 96 // 总权重100
            ));

            // Rolled separately from the other blades, so a chest can hold several; the chance of
            // none of the three is 0.96³ ≈ 88.5%.
            event.getTable().addPool(singleChancePool(
                    "fantasyweapons_bastion_moon_rite",
                    MyMod.MOON_RITE.get(),
                    4, 96
            ));

            event.getTable().addPool(singleChancePool(
                    "fantasyweapons_bastion_spirit_fox",
                    MyMod.SPIRIT_FOX.get(),
                    4, 96
            ));

            // -------------------------
            // 硬币按概率掉落（随机 1~5）
            // -------------------------
            LootPool coinPool = LootPool.m_79043_()
                    .name("fantasyweapons_bastion_old_kingdom_coin")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.OLD_KINGDOM_COIN.get())
                            .m_79707_(10)
                            .m_79078_(SetItemCountFunction.m_165412_(UniformGenerator.m_165780_(1.0F, 5.0F)))
                    )
                    .m_79076_(EmptyLootItem.m_79533_().m_79707_(80))
                    .m_79082_();

            // -------------------------
            // 钢甲按概率掉落（1~4）
            // -------------------------
            LootPool steelPool = singleChancePool(
                    "fantasyweapons_bastion_tempered_steel",
                    MyMod.KINGDOM_TEMPERED_STEEL_PLATE.get(),
                    10, 90,
                    1, 4
            );

            // The coin weights total 90, not 100, so coins come with 10/90 ≈ 11.1% and a count of
            // 1 to 5.
            event.getTable().addPool(coinPool);
            // One roll at 10 of 100 = 10%; passing maximum 4 makes the helper attach a count of 1
            // to 4 plates.
            event.getTable().addPool(steelPool);
        }


        // 指定目录下的箱子追加掉落
        if (lootTable.m_135815_().contains("chests/")) {//全部箱子

            // Item weights sum to 283 (loot token 50, 21 entries at 10, the other 19 at 1 to 4)
            // against 3500 empty, 3783 in all. Each of the five rolls gives an item with 283/3783
            // ≈ 7.5%, so about 1-(3500/3783)^5 ≈ 32% of chests get at least one. A weight-1 item
            // has 1/3783 per roll; tokens come at 50/3783 ≈ 1.3%, 1 to 10 at a time.
            LootPool.Builder poolBuilder = LootPool.m_79043_()
                    .name("mymod_custom_pool")
                    .m_79076_(LootItem.m_79579_(MyMod.GOLDEN_RUSH.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.THE_SILENCE.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.CUSTOM_SWORD.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.STASIS_BOOTS.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.STASIS_CHESTPLATE.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.STASIS_CROWN.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.STASIS_LEGGINGSS.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.GUARDIAN_CHARM.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.PHANTOM_CLOAK.get()).m_79707_(2))
                    .m_79076_(LootItem.m_79579_(MyMod.Ochokochi.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.SUPER_LIGHT.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.CELESTIA_DOWNFALL.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.THUNDER_TRIDENT.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.YING_JIE.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.AVALON_PURIFICATION_MATRIX.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.VOID_WALKER.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.REBIRTH_SWORD.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.MIRROR_SHIELD.get()).m_79707_(4))
                    .m_79076_(LootItem.m_79579_(MyMod.PALADIN.get()).m_79707_(1))
                    .m_79076_(LootItem.m_79579_(MyMod.LOOT_TOKEN.get()).m_79707_(50)
                            .m_79078_(SetItemCountFunction.m_165412_(
                                    UniformGenerator.m_165780_(1.0F, 10.0F))))
                    .m_79076_(LootItem.m_79579_(MyMod.TRAVELER_BOOTS.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.MAMAS_DRY_FOOD_BAG.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.UNYIELDING_CHESTPLATE.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.INCENDIARY_AXE.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.PATHFINDER_HELMET.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.EAGLE_EYE_HELMET.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.STRONG_SAILOR_HELMET.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.BERSERKER_HELMET.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.LAVA_WALKER_BOOTS.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.CAT_KING_BOOTS.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.SAND_WYRM_BOOTS.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.STAGGERING_LEGGINGS.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.ZHOU_SHUREN_LEGGINGS.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.STEADY_STEP_LEGGINGS.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.SOUL_DRAIN_SWORD.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.ARMOR_BREAKER_AXE.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.IRON_PLATE_SHIELD.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.LOST_RUNE_TABLET.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.LAZING_LEGGINGS.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.GIANT_BUTCHER_CHESTPLATE.get()).m_79707_(10))
                    .m_79076_(LootItem.m_79579_(MyMod.INTER_CHESTPLATE.get()).m_79707_(10))

                // ✅ 空气
                .m_79076_(EmptyLootItem.m_79533_().m_79707_(3500))
                .m_165133_(ConstantValue.m_165692_(5.0F));

            // Rolls were set after the entries, which the builder accepts since nothing is fixed
            // until this build call; the substring test also reaches matching tables outside the
            // minecraft namespace.
            LootPool pool = poolBuilder.m_79082_();

            // ✅ 添加到战利品表中
            event.getTable().addPool(pool);
        }

        //-----------------下面是村庄英雄的赠礼-------------------
        // 盔甲匠-勇者的恩赐
        // 确保是 Minecraft 原版资源命名
        // 句意是，只验证mc 原版的村庄战利品
        if (event.getName().toString().equals("minecraft:gameplay/hero_of_the_village/armorer_gift")) {
            // 定义 pool：1 次，1 个 PALADIN，其他空置
            LootPool pool = LootPool.m_79043_()
                    .name("paladin_hero_gift")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.PALADIN.get()).m_79707_(1))  // 成功率 1%
                    .m_79076_(EmptyLootItem.m_79533_().m_79707_(99))                  // 空置物品权重大
                    .m_79082_();
            // The whole-string comparison skips a same-path table in another namespace; this pool
            // rolls alongside the gift table's own pools.
            event.getTable().addPool(pool);
        }

        //武器匠的注入，给武器匠创建新的奖励！
        if (event.getName().toString().equals("minecraft:gameplay/hero_of_the_village/weaponsmith_gift")) {
            // Mirrors the armorer pool under its own name, giving PALADIN in 1 of 100 weaponsmith
            // gifts.
            LootPool pool = LootPool.m_79043_()
                    .name("paladin_hero_gift_weaponsmith")
                    .m_165133_(ConstantValue.m_165692_(1.0F))
                    .m_79076_(LootItem.m_79579_(MyMod.PALADIN.get()).m_79707_(1))  // 成功率 1%
                    .m_79076_(EmptyLootItem.m_79533_().m_79707_(99))
                    .m_79082_();
            event.getTable().addPool(pool);
        }

    }

    // 统一封装成“最多掉1件”的pool（比如堡垒里的4%）
    private static LootPool singleChancePool(String name, Item item, int itemWeight, int emptyWeight) {
        // With maximum 1 the six-argument form adds no count function, so the item drops as a
        // single item.
        return singleChancePool(name, item, itemWeight, emptyWeight, 1, 1);
    }


    // -------------------------
    // 工具函数：单抽（可指定数量）
    // -------------------------
    private static LootPool singleChancePool(String name, Item item, int itemWeight, int emptyWeight,
                                             int minimum, int maximum) {
        net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer.Builder<?> entry =
                LootItem.m_79579_(item).m_79707_(itemWeight);
        // Only a range above one gets a count function, and minimum is then ignored when maximum
        // is 1; the steel pool's 1 and 4 yield 1 to 4 plates.
        if (maximum > 1) {
            entry.m_79078_(SetItemCountFunction.m_165412_(UniformGenerator.m_165780_(minimum, maximum)));
        }

        // One roll between the item and an empty entry gives the item with
        // itemWeight/(itemWeight+emptyWeight), e.g. 4/(4+96) = 4%, never more than one stack.
        return LootPool.m_79043_()
                .name(name)
                .m_165133_(ConstantValue.m_165692_(1.0F))
                .m_79076_(entry)
                .m_79076_(EmptyLootItem.m_79533_().m_79707_(emptyWeight))
                .m_79082_();
    }


}
