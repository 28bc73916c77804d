/*
 * Runs the Golden Rush hymn on the server. A concurrent set records which players are hymning.
 * setHymning adds or removes a player, resets the per-player skill timer stored through
 * PlayerDataAccess, and sends start (type 0) and stop (type 1) visuals. On each end-phase player
 * tick, an active holder's timer counts up to a cooldown that depends on radiance. When the timer
 * reaches it, executeHymnSweep damages targets in front of the player, sends a type 2 visual and
 * turns the hit count into radiance on the stack.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.MyMod;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GoldenRushServerHandler {
    public static final String HYMN_TIMER_KEY = "golden_rush_hymn";
    private static final Set<UUID> ACTIVE_PLAYERS = ConcurrentHashMap.newKeySet();

    private GoldenRushServerHandler() {
    }

    public static void setHymning(ServerPlayer player, boolean hymning) {
        if (hymning && player.m_21205_().m_150930_(MyMod.GOLDEN_RUSH.get())) {
            // Set.add returns false for a player who is already active, so a repeated start
            // request neither resets the timer nor resends the start visual.
            if (ACTIVE_PLAYERS.add(player.m_20148_())) {
                PlayerDataAccess.update(player, data -> data.clearSkillTimer(HYMN_TIMER_KEY), false);
                GoldenRushVisualBroadcaster.send(player.m_284548_(), player, (byte) 0, player.m_146892_(), player.m_20154_(), 0.0F, 0);
            }
        } else {
            boolean wasActive = ACTIVE_PLAYERS.remove(player.m_20148_());
            // The timer is cleared even when the player was not active, so a later start always
            // begins from zero.
            PlayerDataAccess.update(player, data -> data.clearSkillTimer(HYMN_TIMER_KEY), false);
            if (wasActive && player.m_6084_()) {
                GoldenRushVisualBroadcaster.send(player.m_284548_(), player, (byte) 1, player.m_146892_(), player.m_20154_(), 0.0F, 0);
            }
        }
    }

    /**
     * Drops only the set entry, with no timer reset and no visual, so it needs nothing but the
     * UUID.
     */
    public static void clearRuntimeData(UUID playerId) {
        ACTIVE_PLAYERS.remove(playerId);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only end-phase ticks pass, and client-side players are filtered out here, which is what
        // makes the cast to ServerPlayer on the next line hold.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;
        ServerPlayer player = (ServerPlayer) event.player;
        ItemStack stack = player.m_21205_();
        if (!stack.m_150930_(MyMod.GOLDEN_RUSH.get())) {
            // Switching away from the item ends an active hymn through the normal stop path, so
            // the stop visual is still sent.
            if (ACTIVE_PLAYERS.contains(player.m_20148_())) setHymning(player, false);
            return;
        }
        if (!ACTIVE_PLAYERS.contains(player.m_20148_())) return;
        int radiance = RadianceHelper.getRadiance(stack);
        int cooldownTicks = getHymnCooldown(player, radiance);
        // A missing data entry counts as 0, so the first tick reads 1. With radiance 45 the
        // cooldown is 6: the timer runs 1 to 6, the sweep fires on the sixth tick, and the timer
        // is reset to 0.
        long timer = PlayerDataAccess.get(player).map(data -> data.getSkillTimer(HYMN_TIMER_KEY)).orElse(0L) + 1L;
        if (timer >= cooldownTicks) {
            timer = 0L;
            executeHymnSweep(player, stack, cooldownTicks);
        }
        // Effectively final copy so the lambda below can capture the possibly reset value.
        long updatedTimer = timer;
        PlayerDataAccess.update(player, data -> data.setSkillTimer(HYMN_TIMER_KEY, updatedTimer), false);
    }

    private static int getHymnCooldown(ServerPlayer player, int radiance) {
        // Peak hymn overrides both the radiance table and attunement.
        if (GoldenRushDashHandler.hasPeakHymn(player)) return 3;
        int cooldown;
        if (radiance >= 80) cooldown = 3;
        else if (radiance >= 60) cooldown = 4;
        else if (radiance >= 40) cooldown = 6;
        else if (radiance >= 20) cooldown = 7;
        else cooldown = 8;
        // Attunement 2 caps the cooldown at 6, so it only changes radiance below 40. For example,
        // radiance 10 gives 8 without it and 6 with it.
        return GoldenRushItem.hasAttunement(player, 2) ? Math.min(cooldown, 6) : cooldown;
    }

    private static void executeHymnSweep(ServerPlayer player, ItemStack stack, int cooldownTicks) {
        ServerLevel level = player.m_284548_();
        var eyePos = player.m_146892_();
        var lookVec = player.m_20154_();
        // The box is 4 blocks out horizontally and 1.5 vertically. The loop below narrows it to a
        // forward half-sphere.
        AABB area = player.m_20191_().m_82377_(4.0D, 1.5D, 4.0D);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, candidate -> GoldenRushCombat.isValidTarget(player, candidate));
        int hitsCount = 0;
        for (LivingEntity target : targets) {
            var targetOffset = target.m_146892_().m_82546_(eyePos);
            // Only targets within 4 blocks and in front of the player are hit
            if (targetOffset.m_82556_() > 16.0D || lookVec.m_82526_(targetOffset.m_82541_()) <= 0.0D) continue;
            // Invulnerability time is zeroed so that sweeps as often as every 3 ticks are not
            // swallowed. It is restored when the damage fails, so a miss does not strip the
            // target's protection.
            int previousInvulnerableTime = target.f_19802_;
            target.f_19802_ = 0;
            if (TrueDamageService.deal(target, GoldenRushCombat.hymnTrueDamage(player), 1.0F)) {
                // A 20-tick effect at amplifier 1, with both boolean flags false.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 1, false, false));
                GoldenRushCombat.alertTarget(player, target);
                hitsCount++;
            } else {
                target.f_19802_ = previousInvulnerableTime;
            }
        }
        // The ratio is measured before this sweep's radiance gain. Math.max(1, …) avoids dividing
        // by zero, and the clamp on the next line keeps it within 0 to 1. The cooldown is passed
        // as the variant.
        var radianceRatio = (float) RadianceHelper.getRadiance(stack) / Math.max(1, RadianceHelper.getMaxRadiance(stack));
        GoldenRushVisualBroadcaster.send(level, player, (byte) 2, eyePos.m_82549_(lookVec.m_82490_(0.28D)), lookVec, Mth.m_14036_(radianceRatio, 0.0F, 1.0F), cooldownTicks);
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        // With no hits there is no radiance gain and no sound.
        if (hitsCount <= 0) return;
        RadianceHelper.addRadiance(stack, player, hitsCount);
        // The pitch uses radiance after the gain and runs from 0.8 to 2.0. For example, 60 of 100
        // gives 0.8 + 0.6 × 1.2 = 1.52.
        float pitch = 0.8F + (float) RadianceHelper.getRadiance(stack) / Math.max(1, RadianceHelper.getMaxRadiance(stack)) * 1.2F;
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.7F, pitch);
    }
}
