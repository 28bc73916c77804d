/*
 * Handles LivingHurtEvent for server players wearing the full king set. It ignores the listed
 * environmental damage types and attackers owned by the player, and checks a per-player game-time
 * cooldown. The player's eligible leaders are then narrowed and sorted, and the one closest to the
 * attacker is ordered to leap at it. The rally cry and the cooldown both follow only a successful
 * leap start.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.ai.EliteGuardAiHandler;
import com.example.mymod.kingarmor.legion.LegionCommand;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 国王的护卫队保护：全套玩家受到伤害时，若附近有我方高阶首领，呼叫其向攻击者发动「护卫冲刺」。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class KingProtectionHandler {

    /**
     * Persistent key storing the game time before which no new leap is triggered, written as now +
     * 300.
     */
    private static final String PROTECTIVE_LEAP_COOLDOWN_KEY = "mymod:protective_leap_cooldown";

    @SubscribeEvent
    public static void onKingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer king)) return;
        if (!KingsFullSetBonusHandler.isWearingFullKingsSet(king)) return;

        DamageSource src = event.getSource();
        // 排除环境/无来源伤害，确保是战斗触发
        if (src.m_276093_(DamageTypes.f_268671_)
            || src.m_276093_(DamageTypes.f_268722_)
            || src.m_276093_(DamageTypes.f_268468_)
            || src.m_276093_(DamageTypes.f_268546_)
            || src.m_276093_(DamageTypes.f_268631_)
            || src.m_276093_(DamageTypes.f_268612_)) {
            return;
        }

        Entity attacker = src.m_7639_();
        if (!(attacker instanceof LivingEntity target)) return;
        if (LegionRelations.isOwnedBy(target, king.m_20148_())) return;

        // 冷却检查（例如 15 秒）
        long now = king.m_9236_().m_46467_();
        long last = king.getPersistentData().m_128454_(PROTECTIVE_LEAP_COOLDOWN_KEY);
        // For example, a leap at time 1000 stores 1300; a hit at 1299 returns, and a hit at 1300
        // proceeds.
        if (now < last) return;

        // 找到 32 格内离攻击者最近的我方首领
        List<Skeleton> allLeaders = KingGuardTracker.ownedLeaders(king.m_20148_()).stream()
            .filter(l -> l.m_9236_() == king.m_9236_() && l.m_6084_())
            .filter(LegionManager::isHighRank)
            .filter(l -> l.m_20280_(king) <= 32.0 * 32.0)
            .filter(l -> LegionCommand.read(l.getPersistentData()) != LegionCommand.HOLD)
            .filter(l -> !MeteorFallHandler.isActive(l))
            .sorted(Comparator.comparingDouble(l -> l.m_20280_(target)))
            .toList();

        // With no candidate, no cooldown is written, so the next qualifying hit tries again.
        if (allLeaders.isEmpty()) return;

        // 取最近的
        Skeleton chosenOne = allLeaders.get(0);

        // A false result from forceStartLeap also leaves the cooldown unset.
        if (!EliteGuardAiHandler.forceStartLeap(chosenOne, target, 100)) return;

        // 播放呼喊语音
        if (chosenOne.getPersistentData().m_128471_("IsGuardLeader")) {
            chosenOne.m_9236_().m_5594_(null, chosenOne.m_20183_(), MyMod.GUARD_RALLY_CRY.get(), SoundSource.HOSTILE, 1.8f, 1.0f);
        }
        // The cooldown starts only here, after a leap has actually begun.
        king.getPersistentData().m_128356_(PROTECTIVE_LEAP_COOLDOWN_KEY, now + 300L);
    }
}
