/*
 * Runs a purification shield made of layers stored in player data. When a harmful effect is about
 * to be applied, the handler refuses it, spends one layer through AvalonPurificationMatrix and
 * gives a short immunity to that effect. A per-player tick task refills layers on a timer.
 * Spending the last layer either opens a brief paradise window, where harmful effects are stripped
 * and damage is halved, or starts the item cooldown. Timers are absolute game times in player
 * data, where 0 means unset; immunity and streak maps live in memory and are dropped on logout or
 * activation; attunement indexes 1 to 6 switch individual bonuses on.
 */
package com.example.mymod.Avalon;

import com.example.mymod.MyMod;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AvalonEffectHandler {
    private static final String ENTRY_ID = "fantasyweapons:avalon_purification_matrix";
    private static final String RESTORE_TIMER = "avalon_layer_restore";
    private static final String COOLDOWN_TIMER = "avalon_cooldown_until";
    private static final String PARADISE_TIMER = "avalon_paradise_until";

    /**
     * Layer caps; the expanded cap applies while attunement 4 is active.
     */
    private static final int BASE_MAXIMUM_LAYERS = 14;
    private static final int EXPANDED_MAXIMUM_LAYERS = 18;
    /**
     * Ticks between restores: RESTORE_REDUCTION is 800, so the interval is 1600 base, 800 with one
     * of attunements 3 or 5, and 0 with both.
     */
    private static final long BASE_RESTORE_INTERVAL = 1600L;
    private static final long RESTORE_REDUCTION = 10L * 20L * 2L;
    /**
     * BASE_COOLDOWN is 12000 ticks, EXPANDED_COOLDOWN of 9000 replaces it under attunement 4, and
     * paradise lasts 200 ticks.
     */
    private static final int BASE_COOLDOWN = 10 * 60 * 20;
    private static final int EXPANDED_COOLDOWN = 9000;
    private static final int PARADISE_DURATION = 10 * 20;

    /**
     * In-memory state keyed by player UUID and not saved with player data: per-effect immunity
     * expiry times, plus the last purified effect and its streak count, which attunement 2 uses.
     */
    private static final Map<UUID, Map<MobEffect, Long>> IMMUNITIES = new HashMap<>();
    private static final Map<UUID, MobEffect> LAST_PURIFIED_EFFECT = new HashMap<>();
    private static final Map<UUID, Integer> CONSECUTIVE_PURIFICATIONS = new HashMap<>();

    private AvalonEffectHandler() {
    }

    /**
     * Lowest priority lets a DENY from any other listener be seen first, so no layer is spent on
     * an effect that is already refused. Only harmful effects on the server side are handled.
     * Paradise or an unexpired immunity refuses the effect for free; otherwise one layer is spent.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) {
            return;
        }
        if (event.getResult() == Event.Result.DENY) {
            return;
        }
        MobEffect effect = event.getEffectInstance().m_19544_();
        if (effect.m_19486_()) {
            return;
        }

        long now = gameTime(player);
        if (isParadiseActive(player, now) || hasTemporaryImmunity(player, effect, now)) {
            event.setResult(Event.Result.DENY);
            return;
        }
        if (AvalonPurificationMatrix.getPurificationLayers(player) > 0) {
            purify(player, effect, now);
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Halves incoming damage during paradise, so 8 becomes 4; high priority makes it act before
     * normal and lower priority listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof Player player
                && !player.m_9236_().f_46443_
                && isParadiseActive(player, gameTime(player))) {
            event.setAmount(event.getAmount() * 0.50F);
        }
    }

    /**
     * Runs at the end of each server tick. While paradise lasts, harmful effects are swept on
     * every tenth tick and layer restoring pauses; the first tick past its end closes it. After
     * that, layers above the current cap are clamped, e.g. 18 down to 14 once attunement 4 is
     * gone.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }

        Player player = event.player;
        long now = gameTime(player);

        long paradiseUntil = timer(player, PARADISE_TIMER);
        if (paradiseUntil > 0L) {
            if (now < paradiseUntil) {
                if ((player.f_19797_ % 10) == 0) {
                    removeAllHarmfulEffects(player);
                }
                return;
            }
            finishParadise(player, now);
        }

        int layers = AvalonPurificationMatrix.getPurificationLayers(player);
        int maximum = maximumLayers(player);
        if (layers > maximum) {
            setLayers(player, maximum, true);
            layers = maximum;
        }

        // Zero layers means the matrix is inactive and nothing refills; a full stack needs no
        // restore timer.
        if (layers <= 0 || layers >= maximum) {
            if (layers >= maximum) {
                clearTimer(player, RESTORE_TIMER);
            }
            return;
        }

        // A missing timer is scheduled rather than restored at once, so a layer never comes back
        // before one full interval. After a restore, the next one is scheduled only while still
        // below the cap; otherwise the timer is reset to 0.
        long restoreAt = timer(player, RESTORE_TIMER);
        if (restoreAt == 0L) {
            setTimer(player, RESTORE_TIMER, now + restoreInterval(player));
        } else if (now >= restoreAt) {
            AvalonPurificationMatrix.restorePurificationLayer(player);
            int updated = AvalonPurificationMatrix.getPurificationLayers(player);
            setTimer(player, RESTORE_TIMER, updated < maximum ? now + restoreInterval(player) : 0L);
        }
    }

    /**
     * Re-applies the item cooldown from the stored expiry so the visible cooldown matches the
     * timer after login or respawn.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            applyVisibleCooldown(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            applyVisibleCooldown(player);
        }
    }

    /**
     * Drops only the in-memory immunity and streak state; the timers stay in player data.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearRuntimeData(event.getEntity().m_20148_());
    }

    /**
     * Called after the item has filled the layers. It wipes all three timers and the in-memory
     * state so each activation starts fresh, then spends layers on effects the player already has.
     */
    public static void onActivated(Player player) {
        PlayerDataAccess.update(player, data -> {
            data.clearSkillTimer(RESTORE_TIMER);
            data.clearSkillTimer(COOLDOWN_TIMER);
            data.clearSkillTimer(PARADISE_TIMER);
        }, false);
        player.m_36335_().m_41527_(MyMod.AVALON_PURIFICATION_MATRIX.get());
        clearRuntimeData(player.m_20148_());
        purifyActiveEffects(player);
    }

    /**
     * Re-checks state after attunements change: losing attunement 6 during paradise ends it at
     * once, an over-cap count is clamped, and the restore timer restarts a full interval from now.
     * The range check uses the count read before clamping, so a clamped count clears the timer
     * instead.
     */
    public static void refreshAttunement(Player player) {
        if (player.m_9236_().f_46443_) {
            return;
        }

        long now = gameTime(player);
        if (timer(player, PARADISE_TIMER) > 0L && !hasAttunement(player, 6)) {
            finishParadise(player, now);
            return;
        }

        int maximum = maximumLayers(player);
        int layers = AvalonPurificationMatrix.getPurificationLayers(player);
        if (layers > maximum) {
            setLayers(player, maximum, true);
        }
        if (layers > 0 && layers < maximum) {
            setTimer(player, RESTORE_TIMER, now + restoreInterval(player));
        } else {
            clearTimer(player, RESTORE_TIMER);
        }
    }

    public static void purifyActiveEffects(Player player) {
        // Iterates a copied array because effects are removed inside the loop. Paradise is
        // rechecked for each effect, since spending the last layer can start it partway through;
        // until then each harmful effect costs one layer while any remain.
        for (MobEffectInstance instance : player.m_21220_().toArray(MobEffectInstance[]::new)) {
            MobEffect effect = instance.m_19544_();
            if (effect.m_19486_()) {
                continue;
            }
            if (isParadiseActive(player, gameTime(player))) {
                player.m_21195_(effect);
            } else if (AvalonPurificationMatrix.getPurificationLayers(player) > 0) {
                player.m_21195_(effect);
                purify(player, effect, gameTime(player));
            }
        }
    }

    public static void clearRuntimeData(UUID playerId) {
        IMMUNITIES.remove(playerId);
        LAST_PURIFIED_EFFECT.remove(playerId);
        CONSECUTIVE_PURIFICATIONS.remove(playerId);
    }

    /**
     * Returns true only when every listed effect is covered; an empty collection or a client-side
     * call gives false, and paradise covers everything.
     */
    public static boolean isImmuneToAll(Player player, Collection<MobEffect> effects) {
        if (player.m_9236_().f_46443_ || effects.isEmpty()) {
            return false;
        }
        long now = gameTime(player);
        if (isParadiseActive(player, now)) {
            return true;
        }
        return effects.stream().allMatch(effect -> hasTemporaryImmunity(player, effect, now));
    }

    public static int maximumLayers(Player player) {
        return hasAttunement(player, 4) ? EXPANDED_MAXIMUM_LAYERS : BASE_MAXIMUM_LAYERS;
    }

    /**
     * An absent timer reads 0, which makes the difference negative and the result 0; the clamp
     * also keeps a far-off expiry inside int range.
     */
    public static int remainingCooldownTicks(Player player) {
        long remaining = timer(player, COOLDOWN_TIMER) - gameTime(player);
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, remaining));
    }

    /**
     * With attunement 2, the streak counts repeats of the same effect and resets to 1 on any other
     * effect. Without attunement 2, the state is dropped and every purification counts as 1.
     */
    private static void purify(Player player, MobEffect effect, long now) {
        int consecutive = 1;
        if (hasAttunement(player, 2)) {
            MobEffect previous = LAST_PURIFIED_EFFECT.put(player.m_20148_(), effect);
            consecutive = effect.equals(previous)
                    ? CONSECUTIVE_PURIFICATIONS.getOrDefault(player.m_20148_(), 1) + 1
                    : 1;
            CONSECUTIVE_PURIFICATIONS.put(player.m_20148_(), consecutive);
        } else {
            LAST_PURIFIED_EFFECT.remove(player.m_20148_());
            CONSECUTIVE_PURIFICATIONS.remove(player.m_20148_());
        }

        // Immunity lasts longer each time the same effect is purified in a row
        long immunity = 200L + Math.max(0, consecutive - 1) * 100L;
        // Example: a third identical purification in a row gives 200 + 2 * 100 = 400 ticks.
        // Merging with max keeps the later expiry, so a shorter new immunity never cuts an
        // existing one short.
        IMMUNITIES.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>())
                .merge(effect, now + immunity, Math::max);
        AvalonPurificationMatrix.consumePurificationLayer(player);

        // Attunement 1 adds an extra bonus on each purification.
        if (hasAttunement(player, 1)) {
            player.m_5634_(1.0F);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, false, true, true));
        }

        // Spending the last layer opens paradise when attunement 6 is active and no cooldown is
        // running; otherwise a cooldown starts unless one is already running. Opening paradise
        // sets no cooldown here; finishParadise does that.
        int remaining = AvalonPurificationMatrix.getPurificationLayers(player);
        if (remaining == 0) {
            clearTimer(player, RESTORE_TIMER);
            if (hasAttunement(player, 6) && remainingCooldownTicks(player) == 0) {
                beginParadise(player, now);
            } else if (remainingCooldownTicks(player) == 0) {
                startCooldown(player, now);
            }
        } else {
            setTimer(player, RESTORE_TIMER, now + restoreInterval(player));
        }
    }

    /**
     * Stores only the end time; onPlayerTick keeps sweeping effects until then and afterwards
     * calls finishParadise.
     */
    private static void beginParadise(Player player, long now) {
        setTimer(player, PARADISE_TIMER, now + PARADISE_DURATION);
        removeAllHarmfulEffects(player);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 1.3F, 1.2F);
        player.m_5661_(Component.m_237115_("message.fantasyweapons.avalon.paradise_begins"), true);
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                    48, 1.0D, 1.2D, 1.0D, 0.04D);
        }
    }

    /**
     * Leaves the player with 3 layers, below either cap, so refilling is scheduled, and then
     * starts the full cooldown.
     */
    private static void finishParadise(Player player, long now) {
        clearTimer(player, PARADISE_TIMER);
        int layers = Math.min(3, maximumLayers(player));
        setLayers(player, layers, true);
        if (layers < maximumLayers(player)) {
            setTimer(player, RESTORE_TIMER, now + restoreInterval(player));
        }
        startCooldown(player, now);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11738_,
                SoundSource.PLAYERS, 1.0F, 1.25F);
        player.m_5661_(Component.m_237115_("message.fantasyweapons.avalon.paradise_ends"), true);
    }

    /**
     * Writes the expiry to player data and shows the same tick count as the item's cooldown;
     * attunement 4 shortens it from 12000 to 9000 ticks.
     */
    private static void startCooldown(Player player, long now) {
        int cooldownTicks = hasAttunement(player, 4) ? EXPANDED_COOLDOWN : BASE_COOLDOWN;
        setTimer(player, COOLDOWN_TIMER, now + cooldownTicks);
        player.m_36335_().m_41524_(MyMod.AVALON_PURIFICATION_MATRIX.get(), cooldownTicks);
    }

    /**
     * An expired timer is cleared so it reads as unset afterwards.
     */
    private static void applyVisibleCooldown(ServerPlayer player) {
        int remaining = remainingCooldownTicks(player);
        if (remaining > 0) {
            player.m_36335_().m_41524_(MyMod.AVALON_PURIFICATION_MATRIX.get(), remaining);
        } else {
            clearTimer(player, COOLDOWN_TIMER);
        }
    }

    /**
     * Copies the active effects first, like purifyActiveEffects, because effects are removed while
     * looping.
     */
    private static void removeAllHarmfulEffects(Player player) {
        for (MobEffectInstance instance : player.m_21220_().toArray(MobEffectInstance[]::new)) {
            if (!instance.m_19544_().m_19486_()) {
                player.m_21195_(instance.m_19544_());
            }
        }
    }

    /**
     * Prunes expired entries on every check and drops the player's map once it is empty, so stale
     * immunities do not pile up. An effect that was never purified reads 0, which is never later
     * than now.
     */
    private static boolean hasTemporaryImmunity(Player player, MobEffect effect, long now) {
        Map<MobEffect, Long> immunities = IMMUNITIES.get(player.m_20148_());
        if (immunities == null) {
            return false;
        }
        immunities.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (immunities.isEmpty()) {
            IMMUNITIES.remove(player.m_20148_());
            return false;
        }
        return immunities.getOrDefault(effect, 0L) > now;
    }

    /**
     * An unset timer reads 0, so paradise counts as active only while a stored end time is still
     * in the future.
     */
    private static boolean isParadiseActive(Player player, long now) {
        return timer(player, PARADISE_TIMER) > now;
    }

    private static boolean hasAttunement(Player player, int index) {
        return ConceptDeconstructionService.active(player, ENTRY_ID, index);
    }

    private static long restoreInterval(Player player) {
        long interval = BASE_RESTORE_INTERVAL;
        if (hasAttunement(player, 3)) {
            interval -= RESTORE_REDUCTION;
        }
        if (hasAttunement(player, 5)) {
            interval -= RESTORE_REDUCTION;
        }
        return interval;
    }

    /**
     * Uses the time of the level the server returns from m_129783_ when a server is present, so
     * every timer is compared against that one clock; without a server it falls back to the
     * player's own level.
     */
    private static long gameTime(Player player) {
        if (player instanceof ServerPlayer serverPlayer && serverPlayer.m_20194_() != null) {
            return serverPlayer.m_20194_().m_129783_().m_46467_();
        }
        return player.m_9236_().m_46467_();
    }

    /**
     * Missing player data reads as 0, the value that means unset for every timer key.
     */
    private static long timer(Player player, String key) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.getSkillTimer(key))
                .orElse(0L);
    }

    private static void setTimer(Player player, String key, long value) {
        PlayerDataAccess.update(player, data -> data.setSkillTimer(key, value), false);
    }

    private static void clearTimer(Player player, String key) {
        PlayerDataAccess.update(player, data -> data.clearSkillTimer(key), false);
    }

    private static void setLayers(Player player, int layers, boolean sync) {
        PlayerDataAccess.update(player, data -> data.setPurificationLayers(layers), sync);
    }
}
