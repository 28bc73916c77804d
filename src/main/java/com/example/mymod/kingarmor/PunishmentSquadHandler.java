/*
 * Summons eight tagged skeletons around a player and later removes them, keeping their behaviour
 * and lifetime across saves. spawnPunishmentSquad builds each soldier, writes tags into its
 * persistent data and records a start value in the static squadMemberLifespan map. The server tick
 * handler discards members whose 12000-tick span has passed. When a tagged skeleton joins a level,
 * the join handler rebuilds the map entry from the stored spawn time and rebuilds the AI goals.
 * The drops handler empties loot for tagged entities.
 */
package com.example.mymod.kingarmor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PunishmentSquadHandler {

    /**
     * Maps soldier UUID to its start value on the server counter read through m_129921_. The map
     * is held only in memory, so onEntityJoinLevel refills it when soldiers load again.
     */
    private static final Map<UUID, Long> squadMemberLifespan = new HashMap<>();

    public static void spawnPunishmentSquad(ServerPlayer king) {
        ServerLevel level = king.m_284548_();
        final int numberOfSoldiers = 8;

        for (int i = 0; i < numberOfSoldiers; i++) {
			Skeleton soldier = EntityType.f_20524_.m_20615_(level);
            // A null soldier is skipped, so fewer than eight may spawn.
            if (soldier == null) continue;

			RandomSource random = level.m_213780_();
			// The random value is multiplied by 6 and reduced by 3, so the spawn point lies within
			// 3 blocks of the player on each axis: with x = 100 and a random value of 0.25, x
			// becomes 98.5, the block is 98, and the soldier is placed at 98.5.
			double offsetX = king.m_20185_() + random.m_188500_() * 6.0 - 3.0;
			double offsetZ = king.m_20189_() + random.m_188500_() * 6.0 - 3.0;
			BlockPos spawnPos = BlockPos.m_274561_(offsetX, king.m_20186_() + 1.0, offsetZ);
			
			// The target filters read these tags so squad members and guards never pick each other
			// as targets. The join handler uses OwnerUUID to exclude the summoning player after a
			// reload.
			soldier.getPersistentData().m_128379_("IsKingGuard", true);
            soldier.getPersistentData().m_128379_("IsPunishmentSquad", true);
			soldier.getPersistentData().m_128362_("OwnerUUID", king.m_20148_());
            soldier.m_6593_(Component.m_237113_("懲戒部隊").m_130940_(ChatFormatting.RED));
            soldier.m_20340_(true);
			soldier.m_7678_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5, random.m_188501_() * 360F, 0);

            soldier.m_21553_(false);
            soldier.m_21530_();
            soldier.getPersistentData().m_128379_("NoDrops", true);
            // Level time is stored in persistent data, unlike the map entry, so the join handler
            // can work out the elapsed time after a reload.
            soldier.getPersistentData().m_128356_("SquadSpawnTime", level.m_46467_());

            soldier.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
            soldier.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
            soldier.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_));
            soldier.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42471_));
            soldier.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
			
            soldier.m_21051_(Attributes.f_22276_).m_22100_(20.0D);
            soldier.m_21153_(20.0F);
            // The 12000-tick duration equals the squad lifespan, so the effect lasts as long as
            // the soldier.
            soldier.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 12000, 0, false, false, false));

            // Removing every existing goal leaves only the goals added below running.
            soldier.f_21345_.m_262460_(goal -> true);
            soldier.f_21346_.m_262460_(goal -> true);

            soldier.f_21345_.m_25352_(2, new MeleeAttackGoal(soldier, 1.2D, false));
            soldier.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(soldier, 1.0D, 20.0F));
            soldier.f_21345_.m_25352_(6, new RandomLookAroundGoal(soldier));
            
            // Priority 1 puts retaliation ahead of the monster search at priority 2.
            soldier.f_21346_.m_25352_(1, new HurtByTargetGoal(soldier) {
                @Override protected boolean m_26150_(@Nullable LivingEntity target, TargetingConditions condition) {
                    if (target == null) return false;
                    // The summoning player is never accepted as a retaliation target.
                    if (target.m_20148_().equals(king.m_20148_())) return false;
                    if (target.getPersistentData().m_128471_("IsPunishmentSquad") || target.getPersistentData().m_128471_("IsKingGuard")) return false;
                    return super.m_26150_(target, condition);
                }
            });
            
            // Only mobs in the MONSTER category qualify, and other squad members and guards are
            // excluded.
            soldier.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(soldier, Mob.class, 10, true, false, (target) -> {
				if (!target.m_6095_().m_20674_().equals(MobCategory.MONSTER)) return false;
                if (target.getPersistentData().m_128471_("IsPunishmentSquad")) return false;
                if (target.getPersistentData().m_128471_("IsKingGuard")) return false;
                return true;
            }));

            level.m_7967_(soldier);
            // The join handler writes the same key, so whichever runs last sets the start value.
            squadMemberLifespan.put(soldier.m_20148_(), (long) level.m_7654_().m_129921_());
        }
        
        level.m_5594_(null, king.m_20183_(), SoundEvents.f_12561_, SoundSource.PLAYERS, 1.0F, 0.5F);
    }

    @SubscribeEvent
    public static void onServerTickSquadRemoval(TickEvent.ServerTickEvent event) {
        // Running only in the END phase handles each tick once, and an empty map exits at once.
        if (event.phase != TickEvent.Phase.END || squadMemberLifespan.isEmpty()) return;
        
        long currentTime = event.getServer().m_129921_();
        long maxLifeSpan = 12000L;
        var it = squadMemberLifespan.entrySet().iterator();

        while(it.hasNext()) {
            var entry = it.next();
            // An entry stored at 500 expires once the counter passes 12500.
            if (currentTime > entry.getValue() + maxLifeSpan) {
                // The filter ensures only an entity still tagged as squad is discarded.
                KingGuardTracker.find(entry.getKey())
                    .filter(soldier -> soldier.getPersistentData().m_128471_("IsPunishmentSquad"))
                    .ifPresent(soldier -> soldier.m_142687_(Entity.RemovalReason.DISCARDED));
                // The entry is dropped through the iterator, which avoids a concurrent
                // modification error. It is dropped even when no soldier is found.
                it.remove();
            }
        }
    }
    
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Tagged soldiers leave no loot, which covers their armour and weapon.
        if (event.getEntity().getPersistentData().m_128471_("NoDrops")) {
            event.getDrops().clear();
        }
    }

    // AI goals are not saved with the entity, so they are set up again when a squad member is loaded
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof Skeleton soldier)) return;
        
        if (soldier.getPersistentData().m_128471_("IsPunishmentSquad")) {
            // The lifetime bookkeeping runs only when m_5776_ is false. Goals are rebuilt in both
            // cases.
            if (!event.getLevel().m_5776_()) {
                // Elapsed time comes from the stored level time, so time spent unloaded still
                // counts.
                long elapsed = event.getLevel().m_46467_() - soldier.getPersistentData().m_128454_("SquadSpawnTime");
                if (elapsed > 12000L) {
                    // A soldier past its lifespan is kept from joining, which removes it on load.
                    event.setCanceled(true);
                    return;
                }
                // The start value is moved back by the elapsed time: with 6000 elapsed and the
                // counter at 500, the entry is -5500, so it expires after 6000 more counter ticks.
                squadMemberLifespan.put(soldier.m_20148_(), event.getLevel().m_7654_().m_129921_() - elapsed);
            }
            UUID ownerUUID = soldier.getPersistentData().m_128342_("OwnerUUID");
			// Without an owner id, the soldier keeps whatever goals it already has.
			if (ownerUUID == null) return;

            soldier.f_21345_.m_262460_(g -> true);
            soldier.f_21346_.m_262460_(g -> true);

            soldier.f_21345_.m_25352_(2, new MeleeAttackGoal(soldier, 1.2D, false));
            soldier.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(soldier, 1.0D, 20.0F));
            soldier.f_21345_.m_25352_(6, new RandomLookAroundGoal(soldier));

            soldier.f_21346_.m_25352_(1, new HurtByTargetGoal(soldier) {
                @Override protected boolean m_26150_(@Nullable LivingEntity target, TargetingConditions condition) {
                    if (target == null) return false;
                    // The stored owner id replaces the live player reference used at spawn time.
                    if (target.m_20148_().equals(ownerUUID)) return false;
                    if (target.getPersistentData().m_128471_("IsPunishmentSquad") || target.getPersistentData().m_128471_("IsKingGuard")) return false;
                    return super.m_26150_(target, condition);
                }
            });
			
			soldier.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(soldier, Mob.class, 10, true, false, (target) -> {
				if (!target.m_6095_().m_20674_().equals(MobCategory.MONSTER)) return false;
                if (target.getPersistentData().m_128471_("IsPunishmentSquad") || target.getPersistentData().m_128471_("IsKingGuard")) return false;
                return true;
            }));
        }
    }
}
