/*
 * Three Forge listeners implement the full-set guard feature. When a server player wearing all
 * four King pieces is hurt, a 13 percent roll may spawn a timed legion squad. When a skeleton
 * tagged as a king guard with an owner UUID hurts something, the victim is recorded in
 * GuardKillTracker against that owner. This happens only if the owner is online in the same level
 * and still in the full set. When a recorded victim drops loot, its tracker entry is taken and an
 * experience orb is spawned at the victim.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.legion.LegionSpawnRequest;
import com.example.mymod.kingarmor.legion.LegionSpawner;
import com.example.mymod.kingarmor.legion.LegionType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KingsFullSetBonusHandler {
    private KingsFullSetBonusHandler() {
    }
    
    public static boolean isWearingFullKingsSet(Player player) {
        // Armor list index 3 is checked against the crown, 2 the chestplate, 1 the leggings and 0
        // the boots. Items are compared by identity, so stack data plays no part.
        return player.m_150109_().f_35975_.get(3).m_41720_() == MyMod.KINGS_CROWN.get()
                && player.m_150109_().f_35975_.get(2).m_41720_() == MyMod.KINGS_CHESTPLATE.get()
                && player.m_150109_().f_35975_.get(1).m_41720_() == MyMod.KINGS_LEGGINGS.get()
                && player.m_150109_().f_35975_.get(0).m_41720_() == MyMod.KINGS_BOOTS.get();
    }
    
    @SubscribeEvent
    public static void onPlayerHurtForGuard(LivingHurtEvent event) {
        // Only ServerPlayer victims pass, so the spawn happens on the server side.
        if (!(event.getEntity() instanceof ServerPlayer damaged)) {
            return;
        }
        
        // 仅当玩家穿着完整的国王套装时才可能触发
        if (isWearingFullKingsSet(damaged)) {
            // 13% 触发几率
            if (damaged.m_217043_().m_188501_() >= 0.13F) {
                return;
            }
            
            // The legion type is drawn from the same player random source as the chance roll.
            LegionSpawner.spawn(LegionSpawnRequest.timedSquad(damaged, LegionType.random(damaged.m_217043_())));
        }
    }
    
    @SubscribeEvent
public static void onLivingHurtByGuard(LivingHurtEvent event) {
        // The source's m_7639_ result must be a Skeleton; anything else, including null, returns
        // here.
        if (!(event.getSource().m_7639_() instanceof Skeleton guard)) {
            return;
        }
        
        // 检查是否为追随者（使用持久化数据）
    boolean isFollower = guard.getPersistentData().m_128471_("IsKingGuard");
        boolean hasOwner = guard.getPersistentData().m_128403_("OwnerUUID");
        
        // Both persistent tags are required, and the level must be a ServerLevel to reach the
        // server's player list.
        if ((isFollower && hasOwner) && guard.m_9236_() instanceof ServerLevel level) {
            // 获取主人玩家
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(guard.getPersistentData().m_128342_("OwnerUUID"));
            
            // A null owner means no player with that UUID was found. An owner in another level or
            // not in the full set records nothing.
            if (owner != null && owner.m_9236_() == level && isWearingFullKingsSet(owner)) {
                GuardKillTracker.track(event.getEntity(), owner);
            }
        }
    }
    
    /**
     * LOWEST priority runs this after higher-priority listeners on the same drops event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
public static void onMobKilledByGuard(LivingDropsEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        
        // Victims never tracked by onLivingHurtByGuard yield null here and produce no orb.
        Player player = GuardKillTracker.removeResponsiblePlayer(victim);
        if (player == null) {
            return;
        }
        
        // 获取实体的标准经验掉落并给予玩家
        int xpReward = 0;
        // Only Mob victims can report a reward. Any other LivingEntity falls through to the
        // fallback of 5, as does a mob reporting 0 or less.
        if (victim instanceof Mob mobVictim) {
            mobVictim.m_6598_(player);
            xpReward = mobVictim.m_213860_();
        }
        
        // 如果没有配置默认经验则使用默认值
        if (xpReward <= 0) {
            xpReward = 5; // 默认经验值
        }
        
        // The orb is placed at the victim's coordinates in the victim's own level.
        level.m_7967_(new ExperienceOrb(level, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), xpReward));
    }
}
