/*
 * Hooks the Forge entity-join event to toughen mobs once the world check at the top passes.
 * Entities in the NewKingArena dimension, BossFactionEntity instances and mobs tagged IsKingGuard
 * are left untouched. Otherwise two boss types get fixed maximum health, and eligible monsters
 * spawning after 48000 ticks may be armed through armCreature, which chains createRandomArmorPiece
 * and enchantArmorRandomly. Zombies with raised maximum health are healed and get a higher
 * reinforcement chance. Finally every non-creeper Monster gains a target goal aimed at skeletons
 * flagged IsRoyalPatrol.
 */
package com.example.mymod.event;

import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.kingarmor.boss.NewKingArena;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 硬核模式下的怪物增强机制：生物强制装备、原版BOSS加强、巡逻队援助、僵尸强化。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class HardcoreMobEnhancer {

    /**
     * 监听怪物加入世界事件，进行属性和装备的动态强化。
     */
    @SubscribeEvent
    public static void onEntitySpawn(EntityJoinLevelEvent event) {
        Level level = event.getLevel();


        // 1. 检查硬核模式总开关和世界状态
        if (level.m_5776_() || !level.m_6106_().m_5466_()) {
            return;
        }
        // ----------------------------------------------------

        // 2. 检查是否为新国王竞技场或王廷卫队 BOSS（禁用所有自定义逻辑）
        if (level.m_46472_().equals(NewKingArena.DIMENSION) ||
                event.getEntity() instanceof BossFactionEntity) { // 检查 BossFactionEntity
            // This returns from the whole handler, so such entities also skip the patrol-assist
            // goal in section E, not just the boosts.
            return;
        }

        if (event.getEntity() instanceof Mob entity) {

            // 3. 检查此生物是否是王廷卫队，如果是，跳过所有自定义强化逻辑。
            if (entity.getPersistentData().m_128471_("IsKingGuard")) {
                // Returning here also keeps king guards from getting the patrol goal in section E.
                return;
            }

            EntityType<?> type = entity.m_6095_();
            // ----------------------------------------------------

            // --- A. 原版 BOSS 强化 (末影龙) ---
            if (type == EntityType.f_20565_) {
                AttributeInstance maxHealthAttribute = entity.m_21051_(Attributes.f_22276_);

                if (maxHealthAttribute != null) {
                    maxHealthAttribute.m_22100_(1024.0D);
                    // Health is filled only on a fresh spawn, so a dragon reloaded from disk keeps
                    // its saved health while the 1024 cap is still applied.
                    if (!event.loadedFromDisk()) {
                        entity.m_21153_(1024.0F);
                    }
                }
            }

            // --- B. 远古守卫者强化 ---
            else if (type == EntityType.f_20563_) {
                AttributeInstance maxHealthAttribute = entity.m_21051_(Attributes.f_22276_);
                if (maxHealthAttribute != null) {
                    maxHealthAttribute.m_22100_(100.0D);
                    // Unlike the dragon branch, health is set to 100 on every join, including
                    // loads from disk.
                    entity.m_21153_(100.0F);
                }
            }

            // --- C. 动态装备（基于世界时间触发）---
            if (level.m_46468_() > 48000) { // 游戏时间 > 2 天 (48000 tick)

                // Only these types are eligible, so creepers, endermen and other monsters never
                // get gear from this step.
                boolean canBeEquipped = (entity instanceof Zombie || entity instanceof Skeleton ||
                        entity instanceof ZombifiedPiglin || entity instanceof Stray ||
                        entity instanceof Husk || entity instanceof Piglin ||
                        entity instanceof WitherSkeleton || entity instanceof ZombieVillager ||
                        entity instanceof Drowned || entity instanceof Vindicator ||
                        entity instanceof PiglinBrute ||
                        entity instanceof Pillager || entity instanceof Witch);


                // Loaded entities are skipped, so gear is rolled only at a mob's first join; with
                // this 0.75 roll and a 0.5 roll per armor slot, each slot ends up armored with
                // chance 0.375.
                if (canBeEquipped && !event.loadedFromDisk()) {
                    if (entity.m_217043_().m_188501_() < 0.75f) {
                        armCreature(entity, level);
                    }
                }
            }

            // --- D. 僵尸家族强化：回满生命值并提升增援几率 ---
            if (entity instanceof Zombie zombie) {
                if (zombie.m_9236_().m_46468_() > 48000) {
                    AttributeInstance maxHealthAttribute = zombie.m_21051_(Attributes.f_22276_);

                    // Only zombies whose max health is above 20 qualify, and they are healed to
                    // it; for example, max 30 gives 30 health.
                    if (maxHealthAttribute != null && maxHealthAttribute.m_22115_() > 20.0D) {
                        zombie.m_21153_((float) maxHealthAttribute.m_22115_());

                        AttributeInstance reinforcementChance = zombie.m_21051_(Attributes.f_22287_);
                        if (reinforcementChance != null) {
                            // For example, 0.05 becomes 0.15, while 0.95 is capped at 1.0.
                            double currentChance = reinforcementChance.m_22115_();
                            // 增援几率 +0.1，上限 1.0
                            reinforcementChance.m_22100_(Math.min(1.0D, currentChance + 0.1D));
                        }
                    }
                }
            }
        }

        // --- E. 巡逻队援助 ---
        if (event.getEntity() instanceof Monster monster) {
            // Creepers get no patrol goal, and since this is the last step, returning here skips
            // nothing else.
            if (monster instanceof Creeper) return;

            // 让所有非苦力怕的怪物都有寻找巡逻队的目标 (优先级 3)
            monster.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(monster, Skeleton.class, 10, true, false,
                    (target) -> target.getPersistentData().m_128471_("IsRoyalPatrol")));
        }
    }

    /**
     * 为生物装备随机的铠甲和武器。
     */
    private static void armCreature(Mob entity, Level level) {
        RandomSource random = entity.m_217043_();

        // 1. 装备铠甲
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Each armor-type slot gets an independent 50% roll, so a mob can end up with any
            // subset of armor pieces, including none.
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR && random.m_188501_() < 0.5f) {
                ItemStack armorPiece = createRandomArmorPiece(slot, random);
                enchantArmorRandomly(armorPiece, random, level);
                entity.m_8061_(slot, armorPiece);
                // A drop chance of 0.0f keeps this gear from being dropped on death.
                entity.m_21409_(slot, 0.0f);
            }
        }

        // 2. 装备武器
        if (entity.m_21205_().m_41619_() && random.m_188501_() < 0.4f) {
            ItemStack sword = new ItemStack(Items.f_42383_);
            entity.m_8061_(EquipmentSlot.MAINHAND, sword);
            entity.m_21409_(EquipmentSlot.MAINHAND, 0.0f);
        }
    }

    /**
     * 创建随机的铠甲部件 (70% 铁甲, 30% 钻石甲)。
     */
    private static ItemStack createRandomArmorPiece(EquipmentSlot slot, RandomSource random) {
        // Material is rolled per piece, so one mob can wear a mix of iron and diamond.
        boolean isDiamond = random.m_188501_() < 0.3f;
        return switch (slot) {
            case HEAD -> new ItemStack(isDiamond ? Items.f_42472_ : Items.f_42468_);
            case CHEST -> new ItemStack(isDiamond ? Items.f_42473_ : Items.f_42469_);
            case LEGS -> new ItemStack(isDiamond ? Items.f_42474_ : Items.f_42470_);
            case FEET -> new ItemStack(isDiamond ? Items.f_42475_ : Items.f_42471_);
            // armCreature only passes armor-type slots, so this branch is not reached from there.
            default -> ItemStack.f_41583_;
        };
    }

    /**
     * 对装备进行随机附魔。
     */
    private static void enchantArmorRandomly(ItemStack armor, RandomSource random, Level level) {
        Registry<Enchantment> enchantmentRegistry = level.m_9598_().m_175515_(Registries.f_256762_);
        Enchantment protectionEnchantment = enchantmentRegistry.m_7745_(
                new ResourceLocation("minecraft", "protection")
        );

        // If the protection enchantment cannot be resolved, the piece stays unenchanted.
        if (protectionEnchantment == null) return;

        // The draw is 0 to 9: 0-3 leaves the piece unenchanted (40%), 4-6 gives level 1 (30%), 7-8
        // level 2 (20%), and 9 level 4 (10%).
        int choice = random.m_188503_(10);

        if (choice < 4) {
            return;
        } else if (choice < 7) {
            armor.m_41663_(protectionEnchantment, 1);
        } else if (choice < 9) {
            armor.m_41663_(protectionEnchantment, 2);
        } else {
            armor.m_41663_(protectionEnchantment, 4);
        }
    }
}
