/*
 * Spawns bands of skeleton patrols near players whose four armor slots all hold the KINGS_ items,
 * retires those patrols later, and adjusts their loot and damage. Forge calls the static handlers
 * on server ticks, drop events and hurt events. The tick handler counts down a shared static
 * timer, picks a qualifying player, searches for a spawn spot and builds one leader plus
 * followers. Each member is tagged in its persistent data, and the lifespan sweep, the targeting
 * filters and the event handlers all read those tags. The sweep gets its list of members from
 * KingGuardTracker.royalPatrols().
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.ai.FollowLeaderGoal;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class RoyalPatrolHandler {

    /**
     * This is only the base delay; the real delay is 6000 plus nextInt(7000), so anywhere from
     * 6000 to 12999 ticks.
     */
    private static final int SPAWN_INTERVAL_TICKS = 6000;
    /**
     * The timer starts at 0, so the first tick that reaches the countdown rolls at once. One timer
     * is shared by every player and level, and it is not saved.
     */
    private static int spawnTicker = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases; without this filter every step would
        // run twice per tick.
        if (event.phase != TickEvent.Phase.END) return;

        // The sweep runs on every hundredth value of m_129921_. It sits before the m_7035_ check,
        // so it still runs when spawning is skipped.
        if (event.getServer().m_129921_() % 100 == 0) {
            handlePatrolLifespan();
        }

        // When m_7035_ is false the countdown does not advance at all.
        if (!event.getServer().m_7035_()) return;

        spawnTicker--;
        if (spawnTicker > 0) return;

        Random random = new Random();
        // The timer is reset before any roll, so having no eligible player, a failed chance roll
        // or no spawn spot each costs a full interval.
        spawnTicker = SPAWN_INTERVAL_TICKS + random.nextInt(SPAWN_INTERVAL_TICKS + 1000);

        // A player qualifies only with the full set on and a dimension key equal to one of the two
        // Level constants.
        List<ServerPlayer> eligiblePlayers = event.getServer().m_6846_().m_11314_().stream()
                .filter(p -> isWearingFullKingsSet(p) && (p.m_9236_().m_46472_() == Level.f_46428_ || p.m_9236_().m_46472_() == Level.f_46429_))
                .toList();

        if (eligiblePlayers.isEmpty()) return;

        // Any nextFloat below 0.8 goes on, so roughly 80 percent of intervals that have eligible
        // players try a spawn.
        if (random.nextFloat() >= 0.8f) return;

        ServerPlayer targetPlayer = eligiblePlayers.get(random.nextInt(eligiblePlayers.size()));
        ServerLevel level = targetPlayer.m_284548_();
        BlockPos spawnPos = findSpawnPosition(level, targetPlayer.m_20183_(), random);
        if (spawnPos == null) return;

        spawnPatrol(level, spawnPos, random);
    }

    /**
     * Makes up to 50 tries at a random column 24 to 47 blocks from the player on each axis, with
     * an independent sign per axis. Example: player x 100, nextInt 10, negative sign gives x 66.
     * Returns null when every try fails.
     */
    private static BlockPos findSpawnPosition(ServerLevel level, BlockPos playerPos, Random random) {
        for (int i = 0; i < 50; i++) {
            int x = playerPos.m_123341_() + (24 + random.nextInt(24)) * (random.nextBoolean() ? 1 : -1);
            int z = playerPos.m_123343_() + (24 + random.nextInt(24)) * (random.nextBoolean() ? 1 : -1);
            // In level f_46429_ the column is scanned downward from the player's own height
            // instead of using the heightmap. The first position that passes the placement test
            // wins; a column with none moves on to the next try.
            if (level.m_46472_() == Level.f_46429_) {
                for (int y = playerPos.m_123342_(); y > level.m_141937_(); y--) {
                    BlockPos candidate = new BlockPos(x, y, z);
                    if (NaturalSpawner.m_47051_(SpawnPlacements.m_21752_(EntityType.f_20524_), level, candidate, EntityType.f_20524_)) {
                        return candidate;
                    }
                }
                continue;
            }
            // Other levels take the position the level reports for the MOTION_BLOCKING_NO_LEAVES
            // heightmap at that column.
            BlockPos topPos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            // The same placement rules for the spawned entity type are checked, and a height at or
            // below the m_141937_ value is rejected.
            if (topPos.m_123342_() > level.m_141937_() && NaturalSpawner.m_47051_(SpawnPlacements.m_21752_(EntityType.f_20524_), level, topPos, EntityType.f_20524_)) {
                return topPos;
            }
        }
        return null;
    }

    /**
     * Removes tracked members whose service time has passed or that have no player within 128
     * blocks. Because it runs only every 100 server ticks, removal can come up to that many ticks
     * late.
     */
    private static void handlePatrolLifespan() {
        for (Skeleton patrolMember : KingGuardTracker.royalPatrols()) {
            ServerLevel level = (ServerLevel) patrolMember.m_9236_();
            long currentTime = level.m_46467_();
            long spawnTime = patrolMember.getPersistentData().m_128454_("PatrolSpawnTime");

            // A stored time of 0 exempts the member from both removal checks.
            if (spawnTime == 0) continue;

            // Example: a member stamped at 10000 is removed at the first sweep where the level
            // time exceeds 34000.
            if (currentTime > spawnTime + 24000) {
                dissolvePatrolMember(patrolMember, "執勤時間結束");
                continue;
            }

            if (level.m_45930_(patrolMember, 128) == null) {
                dissolvePatrolMember(patrolMember, "遠離玩家");
            }
        }
    }

    /**
     * The member is removed with the DISCARDED reason rather than killed; the particles and sound
     * are only a visual cue. The reason argument is not used in the body.
     */
    private static void dissolvePatrolMember(Skeleton member, String reason) {
        ServerLevel level = (ServerLevel) member.m_9236_();
        // Twenty particles are centered one block above the feet, with spread 0.3, 0.5, 0.3 and
        // speed 0.05.
        level.m_8767_(ParticleTypes.f_123759_, member.m_20185_(), member.m_20186_() + 1.0, member.m_20189_(), 20, 0.3, 0.5, 0.3, 0.05);
        level.m_5594_(null, member.m_20183_(), SoundEvents.f_11953_, SoundSource.NEUTRAL, 1.0f, 1.5f);
        member.m_142687_(Entity.RemovalReason.DISCARDED);
    }

    /**
     * Creates the leader first so that followers can be bound to it, then 4 to 8 soldiers. If the
     * leader cannot be created, no soldiers are made.
     */
    private static void spawnPatrol(ServerLevel level, BlockPos centerPos, Random random) {
        int soldierCount = 4 + random.nextInt(5);
        Skeleton leader = createPatrolMember(level, centerPos, true);
        if (leader == null) return;

        level.m_5594_(null, centerPos, SoundEvents.f_215702_.get(0).get(), SoundSource.NEUTRAL, 2.0f, 1.0f);

        for (int i = 0; i < soldierCount; i++) {
            // Each soldier is offset by -2 to 2 on x and z at the center's height, with no
            // placement test.
            BlockPos soldierPos = centerPos.m_7918_(random.nextInt(5) - 2, 0, random.nextInt(5) - 2);
            Skeleton soldier = createPatrolMember(level, soldierPos, false);
            if (soldier != null) {
                // The follow goal goes in at priority 2, between melee (1) and strolling (4). A
                // soldier that failed to create is skipped, so fewer than soldierCount may appear.
                soldier.f_21345_.m_25352_(2, new FollowLeaderGoal(soldier, leader, 1.2D, 7.0F));
            }
        }
    }

    /**
     * Steps run in a fixed order: create, position at the block center with a random yaw, tag,
     * equip, replace the AI, stamp the spawn time, and only then add the member to the level.
     */
    private static Skeleton createPatrolMember(ServerLevel level, BlockPos pos, boolean isLeader) {
        Skeleton member = EntityType.f_20524_.m_20615_(level);
        if (member == null) return null;

        member.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, member.m_217043_().m_188501_() * 360.0F, 0.0F);

        // IsKingGuard is read by the targeting filters, IsRoyalPatrol by the drop and hurt
        // handlers, and PatrolSpawnTime by the sweep.
        if (isLeader) member.getPersistentData().m_128379_("IsGuardLeader", true);
        member.getPersistentData().m_128379_("IsKingGuard", true);
        member.getPersistentData().m_128379_("IsRoyalPatrol", true);
        member.getPersistentData().m_128379_("NoDrops", true);

        member.m_21553_(false);
        member.m_21530_(); // 設為永久存在，不會自然消失

        // The leader differs from a soldier by its banner on the head, the f_42740_ item in the
        // offhand, armor from the f_42481_ group, and 60 instead of 30 for f_22276_ and m_21153_.
        if (isLeader) {
            member.m_6593_(null);
            member.m_20340_(false);
            ItemStack banner = new ItemStack(Items.f_42660_);
            member.m_8061_(EquipmentSlot.HEAD, banner);
            member.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
            member.m_8061_(EquipmentSlot.CHEST, createEnchantedArmor(Items.f_42481_, Enchantments.f_44969_, 1));
            member.m_8061_(EquipmentSlot.LEGS, createEnchantedArmor(Items.f_42482_, Enchantments.f_44969_, 1));
            member.m_8061_(EquipmentSlot.FEET, createEnchantedArmor(Items.f_42483_, Enchantments.f_44969_, 1));
            member.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            member.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(60.0D);
            member.m_21153_(60.0f);
        } else {
            member.m_6593_(Component.m_237113_("巡邏衛士"));
            ItemStack helmet = new ItemStack(Items.f_42468_);
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Damage", 0);
            tag.m_128405_("Unbreakable", 1);
            // The helmet's whole tag is replaced by one holding only Damage 0 and Unbreakable 1.
            helmet.m_41751_(tag);
            member.m_8061_(EquipmentSlot.HEAD, helmet);
            member.m_8061_(EquipmentSlot.CHEST, createEnchantedArmor(Items.f_42469_, Enchantments.f_44969_, 1));
            member.m_8061_(EquipmentSlot.LEGS, createEnchantedArmor(Items.f_42470_, Enchantments.f_44969_, 1));
            member.m_8061_(EquipmentSlot.FEET, createEnchantedArmor(Items.f_42471_, Enchantments.f_44969_, 1));
            member.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            member.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(30.0D);
            member.m_21153_(30.0f);
        }

        // Both selectors are cleared with a match-all predicate, so only the goals added below
        // remain.
        member.f_21345_.m_262460_(goal -> true);
        member.f_21346_.m_262460_(goal -> true);

        member.f_21345_.m_25352_(1, new MeleeAttackGoal(member, 1.2D, false));
        member.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(member, 0.8D));
        member.f_21345_.m_25352_(5, new LookAtPlayerGoal(member, Player.class, 8.0F));
        member.f_21345_.m_25352_(6, new RandomLookAroundGoal(member));

        if (isLeader) {
            // The f_22277_ attribute is changed only on the leader and only when present.
            net.minecraft.world.entity.ai.attributes.AttributeInstance followRange = member.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_);
            if (followRange != null) {
                followRange.m_22100_(40.0D);
            }
        }

        // The retaliation filter ignores players in the full set, any entity tagged IsKingGuard
        // (so members never answer one another's hits) and creepers; anything else gets the
        // default check.
        member.f_21346_.m_25352_(1, new HurtByTargetGoal(member) {
            @Override
            protected boolean m_26150_(@Nullable LivingEntity target, TargetingConditions conditions) {
                if (target == null) return false;
                if (target instanceof Player && RoyalPatrolHandler.isWearingFullKingsSet((Player) target)) return false;
                if (target.getPersistentData().m_128471_("IsKingGuard")) return false;
                if (target instanceof Creeper) return false;
                return super.m_26150_(target, conditions);
            }
        });

        // The arguments are a random interval of 10, must see true and must reach false. Members
        // are themselves Monsters, so the IsKingGuard exclusion keeps them from targeting one
        // another.
        member.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(member, Monster.class, 10, true, false, (target) -> {
            if (target instanceof Creeper) return false;
            if (target.getPersistentData().m_128471_("IsKingGuard")) return false;
            return true;
        }));
        // Slimes get a separate goal because this Monster filter does not cover them.
        member.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(member, Slime.class, true));

        member.getPersistentData().m_128356_("PatrolSpawnTime", level.m_46467_());
        level.m_7967_(member);
        return member;
    }

    /**
     * All four slots must match; an empty or different item in any one slot returns false.
     */
    private static boolean isWearingFullKingsSet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.KINGS_CROWN.get()) &&
                player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.KINGS_CHESTPLATE.get()) &&
                player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.KINGS_LEGGINGS.get()) &&
                player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.KINGS_BOOTS.get());
    }

    /**
     * Every call in this class passes f_44969_ at level 1.
     */
    private static ItemStack createEnchantedArmor(Item armorItem, net.minecraft.world.item.enchantment.Enchantment enchantment, int level) {
        ItemStack stack = new ItemStack(armorItem);
        stack.m_41663_(enchantment, level);
        return stack;
    }

    /**
     * There are two independent clears: a patrol member's own drops, and the drops of any victim
     * killed by a patrol member unless the victim carries a true mymod:was_hurt_by_player tag.
     */
    @SubscribeEvent
    public static void onPatrolMemberDeath(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        DamageSource lastSource = event.getSource();

        // 巡邏隊成員死亡時不掉落物品
        if (entity.getPersistentData().m_128471_("IsRoyalPatrol")) {
            event.getDrops().clear();
        }

        // 被巡邏隊殺死、且未曾被玩家傷害過的生物 → 清空掉落物
        if (lastSource.m_7639_() instanceof Skeleton attacker) {
            if (attacker.getPersistentData().m_128471_("IsRoyalPatrol")) {
                if (!entity.getPersistentData().m_128471_("mymod:was_hurt_by_player")) {
                    event.getDrops().clear();
                }
            }
        }
    }

    /**
     * HIGH priority sets the amount before normal-priority listeners see the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPatrolAttacksCreeper(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        if (source.m_7639_() instanceof Skeleton attacker) {
            if (!attacker.getPersistentData().m_128471_("IsRoyalPatrol")) return;

            // 巡邏隊攻擊苦力怕時造成固定 25 點傷害
            if (event.getEntity() instanceof Creeper creeper) {
                // The computed damage is replaced rather than added to; a hit of 3 becomes 25.
                // Targets that are not creepers keep their amount.
                event.setAmount(25.0F);
            }
        }
    }
}
