/*
 * Drives legion guard abilities from Forge events. Every 20th server tick it walks
 * KingGuardTracker leaders whose owner is online in the same level and wears the full Kings set.
 * For each, it fires the yueshen recovery on a cooldown stored on the guard, then lets high-rank
 * guards try their type's ultimate. Separate handlers redirect monsters aiming at the owner onto
 * nearby jinjun guards, and let huguan hits mark a victim so later hits from the same owner's
 * guards deal 15% more.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.legion.ability.HuguanBlinkAssaultHandler;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.legion.ability.YueshenMoonWardHandler;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionAbilityHandler {

    /**
     * Per-guard game time when the yueshen recovery may fire next.
     */
    private static final String PASSIVE_READY_AT_KEY = "fantasyweapons:legion_passive_ready_at";
    /**
     * Exposure mark, stored on the victim rather than the guard: the owner whose guards get the
     * bonus, and the time the mark expires.
     */
    private static final String EXPOSED_OWNER_KEY = "fantasyweapons:huguan_exposed_owner";
    private static final String EXPOSED_UNTIL_KEY = "fantasyweapons:huguan_exposed_until";
    private static final int TEN_SECONDS = 200;

    private LegionAbilityHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only END-phase ticks where m_129921_() is a multiple of 20 pass, so abilities are polled
        // at that stride rather than every tick.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) {
            return;
        }

        for (Skeleton guard : KingGuardTracker.leaders()) {
            if (!guard.getPersistentData().m_128403_("fantasyweapons:legion_id")
                    || !guard.getPersistentData().m_128403_("OwnerUUID")
                    || !(guard.m_9236_() instanceof ServerLevel level)) {
                continue;
            }
            ServerPlayer owner = event.getServer().m_6846_().m_11259_(guard.getPersistentData().m_128342_("OwnerUUID"));
            // Without an online owner in the guard's level wearing the full set, this guard gets
            // neither its passive nor its ultimate on this pass.
            if (owner == null || owner.m_9236_() != level || !KingsFullSetBonusHandler.isWearingFullKingsSet(owner)) {
                continue;
            }

            long now = level.m_46467_();
            String type = guard.getPersistentData().m_128461_("LegionType");
            // Runs for every rank, before the high-rank gate. Because it is only checked on the
            // 20-tick passes, firing can come somewhat after the stored ready time.
            if ("yueshen".equals(type) && now >= guard.getPersistentData().m_128454_(PASSIVE_READY_AT_KEY)) {
                applyYueshenRecovery(owner, guard);
                guard.getPersistentData().m_128356_(PASSIVE_READY_AT_KEY, now + TEN_SECONDS);
            }

            if (!LegionManager.isHighRank(guard)) {
                continue;
            }
            switch (type) {
                case "jinjun" -> tryJinjunMountedUltimate(owner, guard);
                case "yueshen" -> YueshenMoonWardHandler.tryStart(owner, guard);
                case "huguan" -> HuguanBlinkAssaultHandler.tryStart(owner, guard);
                default -> {
                }
            }
        }
    }

    /**
     * If only one ability is ready, that one goes first; if both are, m_188499_() picks the order.
     * When the first fails to start, the other is tried only if it was also ready, so each pass
     * makes at most one attempt per ability.
     */
    private static void tryJinjunMountedUltimate(ServerPlayer owner, Skeleton guard) {
        boolean ironReady = IronCavalryHandler.isReadyForLegion(guard);
        boolean meteorReady = MeteorFallHandler.isReadyForLegion(guard);
        if (!ironReady && !meteorReady) {
            return;
        }
        boolean ironFirst = ironReady && (!meteorReady || guard.m_217043_().m_188499_());
        if (ironFirst) {
            if (!tryIronCavalry(guard) && meteorReady) {
                MeteorFallHandler.tryStart(owner, guard);
            }
        } else {
            if (!MeteorFallHandler.tryStart(owner, guard) && ironReady) {
                tryIronCavalry(guard);
            }
        }
    }

    /**
     * Short-circuits so tryStartLegion is called only for a present target that passes m_6084_()
     * and canTarget; any false result lets the caller fall back to Meteor Fall.
     */
    private static boolean tryIronCavalry(Skeleton guard) {
        LivingEntity target = guard.m_5448_();
        return target != null
                && target.m_6084_()
                && LegionRelations.canTarget(guard, target)
                && IronCavalryHandler.tryStartLegion(guard, target);
    }

    /**
     * Needs a valid target at least 7.0 away by m_20270_, plus either mounted ultimate ready; a
     * target at 6.9 gives false even when both are ready.
     */
    public static boolean shouldReserveMountedUltimate(Skeleton guard) {
        LivingEntity target = guard.m_5448_();
        return target != null && target.m_6084_() && LegionRelations.canTarget(guard, target)
                && guard.m_20270_(target) >= 7.0
                && (IronCavalryHandler.isReadyForLegion(guard) || MeteorFallHandler.isReadyForLegion(guard));
    }

    /**
     * Refreshes the effect on the owner and on up to five owned guards in the source's level with
     * m_20280_ at most 576 (24 squared), lowest m_21223_() first. Guards whose effect still has an
     * m_19557_() of 180 or more are skipped; for example, 190 left is skipped and 150 left is
     * refreshed.
     */
    private static void applyYueshenRecovery(ServerPlayer owner, Skeleton source) {
        owner.m_7292_(new MobEffectInstance(MyMod.YUESHEN_JI_SI_EFFECT.get(), TEN_SECONDS, 0, true, false, true));
        KingGuardTracker.ownedGuards(owner.m_20148_()).stream()
                .filter(guard -> guard.m_9236_() == source.m_9236_())
                .filter(guard -> guard.m_20280_(source) <= 24.0 * 24.0)
                .filter(guard -> {
                    MobEffectInstance effect = guard.m_21124_(MyMod.YUESHEN_JI_SI_EFFECT.get());
                    return effect == null || effect.m_19557_() < TEN_SECONDS - 20;
                })
                .sorted(Comparator.comparingDouble(LivingEntity::m_21223_))
                .limit(5)
                .forEach(guard -> guard.m_7292_(
                        new MobEffectInstance(MyMod.YUESHEN_JI_SI_EFFECT.get(), TEN_SECONDS, 0, true, false, true)));
        if (source.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123810_, source.m_20185_(), source.m_20186_() + 1.2D, source.m_20189_(),
                    8, 0.8D, 0.4D, 0.8D, 0.01D);
        }
    }

    /**
     * HIGH priority, so it runs after LegionAllegianceHandler's HIGHEST handler. The owner is
     * swapped out for the nearest living jinjun guard in the same level whose m_20280_ to the mob
     * is within 144 (12 squared); with no such guard, the owner stays targeted.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMonsterTargetKing(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(event.getNewTarget() instanceof ServerPlayer owner)) {
            return;
        }
        if (!KingsFullSetBonusHandler.isWearingFullKingsSet(owner)) {
            return;
        }
        KingGuardTracker.ownedGuards(owner.m_20148_()).stream()
                .filter(guard -> guard.m_9236_() == owner.m_9236_() && guard.m_6084_())
                .filter(guard -> "jinjun".equals(guard.getPersistentData().m_128461_("LegionType")))
                .filter(guard -> guard.m_20280_(mob) <= 12.0 * 12.0)
                .min(Comparator.comparingDouble(guard -> guard.m_20280_(mob)))
                .ifPresent(event::setNewTarget);
    }

    /**
     * The mark is read before it is written, so a huguan hit on an unmarked victim gets no bonus;
     * only later hits inside the window do. The bonus multiplies damage by 1.15, for example 10
     * becomes 11.5.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onGuardDamage(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof Skeleton guard)
                || !guard.getPersistentData().m_128471_("IsKingGuard")
                || !guard.getPersistentData().m_128403_("OwnerUUID")) {
            return;
        }

        UUID owner = guard.getPersistentData().m_128342_("OwnerUUID");
        CompoundTag tag = event.getEntity().getPersistentData();
        long now = event.getEntity().m_9236_().m_46467_();
        if (tag.m_128403_(EXPOSED_OWNER_KEY)
                && tag.m_128342_(EXPOSED_OWNER_KEY).equals(owner)
                && tag.m_128454_(EXPOSED_UNTIL_KEY) >= now) {
            event.setAmount(event.getAmount() * 1.15F);
        }

        // Huguan hits mark the target so the same owner's guards deal bonus damage for a short time
        if ("huguan".equals(guard.getPersistentData().m_128461_("LegionType"))) {
            // Each huguan hit overwrites the owner and resets expiry to now + 120, so another
            // owner's huguan takes the mark over.
            tag.m_128362_(EXPOSED_OWNER_KEY, owner);
            tag.m_128356_(EXPOSED_UNTIL_KEY, now + 120L);
        }
    }
}
