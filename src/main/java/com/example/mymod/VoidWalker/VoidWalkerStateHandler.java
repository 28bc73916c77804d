/*
 * Runs the void-walk lifecycle. begin snapshots the player's game mode, night vision, dimension,
 * position and rotation into PlayerData, switches them to spectator and sets an active-until
 * deadline. finish restores mode and night vision, grants one fall immunity, starts the manual
 * cooldown and clears the snapshot. Deadlines are absolute game-time values kept as PlayerData
 * skill timers, mirrored on the item's cooldown tracker. Tick, login, logout, respawn and
 * server-stop events all route active players into finish, and attunements 1 to 6 adjust speed,
 * cooldowns, manual return and timeout.
 */
package com.example.mymod.VoidWalker;

import com.example.mymod.MyMod;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VoidWalkerStateHandler {
    public static final String ENTRY_ID = "fantasyweapons:void_walker";

    /**
     * Keys into PlayerData's skill timers; each holds an absolute game-time deadline, and a
     * missing one reads as 0.
     */
    private static final String ACTIVE_UNTIL_TIMER = "void_walker_active_until";
    private static final String COOLDOWN_UNTIL_TIMER = "void_walker_cooldown_until";
    /**
     * Persistent-data keys read only by migrateLegacyState and removed whenever a walk begins or
     * ends.
     */
    private static final String LEGACY_ACTIVE_KEY = "VoidWalkerActive";
    private static final String LEGACY_MODE_KEY = "VoidWalkerOriginalMode";

    /**
     * Ticks at 20 per second: a 6-second walk, and a 30-second manual cooldown cut by 5 seconds
     * for each of attunements 3 and 5, down to 400 ticks. The automatic cooldown is 5 minutes,
     * halved to 2.5 with attunement 4.
     */
    private static final int ACTIVE_DURATION = 120;
    private static final int MANUAL_COOLDOWN = 600;
    private static final int MANUAL_COOLDOWN_REDUCTION = 100;
    private static final int AUTOMATIC_COOLDOWN = 6000;
    private static final int AUTOMATIC_RESONANCE_COOLDOWN = 3000;

    private VoidWalkerStateHandler() {
    }

    public static boolean startManual(ServerPlayer player) {
        if (isActive(player) || isCoolingDown(player)
                || player.f_8941_.m_9290_() == GameType.SPECTATOR) {
            return false;
        }
        begin(player, false);
        return true;
    }

    public static boolean startAutomatic(ServerPlayer player) {
        if (isActive(player) || isCoolingDown(player)
                || player.f_8941_.m_9290_() == GameType.SPECTATOR) {
            return false;
        }
        // Unlike a manual start, the cooldown is set at activation, so finish's manual-cooldown
        // branch is skipped for automatic walks.
        begin(player, true);
        startCooldown(player, automaticCooldown(player));
        if (hasAttunement(player, 4)) {
            player.m_21153_(player.m_21233_());
        }
        return true;
    }

    public static boolean requestReturn(ServerPlayer player) {
        // Needs attunement 2 or 6. The return grants fall immunity and syncs, and a manual walk's
        // cooldown begins inside finish.
        if (!isActive(player) || !canManuallyReturn(player)) {
            return false;
        }
        finish(player, true, true);
        return true;
    }

    public static boolean isActive(Player player) {
        return PlayerDataAccess.get(player).resolve()
                .map(PlayerData::isVoidWalkerActive).orElse(false);
    }

    public static boolean canManuallyReturn(Player player) {
        return isActive(player) && (hasAttunement(player, 2)
                || hasAttunement(player, 6));
    }

    public static float flightSpeedMultiplier(Player player) {
        if (!isActive(player)) {
            return 1F;
        }
        // Attunements 1 and 6 each add 0.33, so the result is 1.0, 1.33 or 1.66 while active and
        // 1.0 otherwise.
        float multiplier = 1F;
        if (hasAttunement(player, 1)) {
            multiplier += 0.33F;
        }
        if (hasAttunement(player, 6)) {
            multiplier += 0.33F;
        }
        return multiplier;
    }

    public static int remainingCooldownTicks(Player player) {
        // Example: a deadline of 1600 at game time 1000 gives 600. A missing timer reads 0, so the
        // difference goes negative and clamps to 0, and distant deadlines clamp to
        // Integer.MAX_VALUE before the cast.
        long remaining = timer(player, COOLDOWN_UNTIL_TIMER) - gameTime(player);
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, remaining));
    }

    public static void refreshAttunement(ServerPlayer player) {
        // Lets an attunement change end an overdue walk at once: without attunement 6, a walk past
        // its deadline is finished here rather than on the next tick. m_6885_ is called either
        // way.
        if (isActive(player)
                && !hasAttunement(player, 6)
                && gameTime(player) >= timer(player, ACTIVE_UNTIL_TIMER)) {
            finish(player, true, true);
        }
        player.m_6885_();
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || !isActive(player)) {
            return;
        }

        // If the player left spectator mode while the stored state still says active, finish
        // closes it out so mode, night vision and cooldown stay consistent.
        if (player.f_8941_.m_9290_() != GameType.SPECTATOR) {
            finish(player, true, true);
            return;
        }

        maintainNightVision(player);
        // Attunement 6 suspends the timeout, so such a walk lasts until a manual return or another
        // event ends it.
        if (!hasAttunement(player, 6)
                && gameTime(player) >= timer(player, ACTIVE_UNTIL_TIMER)) {
            finish(player, true, true);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Flags under the legacy keys are handled first. Any walk still stored as active is then
        // ended with sync on, and the item tracker is refilled from the stored deadline.
        migrateLegacyState(player);
        if (isActive(player)) {
            finish(player, true, true);
        }
        applyVisibleCooldown(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            // Sync is off because the player is leaving. Fall immunity is still written to
            // persistent data and applies to their next fall.
            finish(player, true, false);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (isActive(player)) {
            finish(player, true, true);
        }
        applyVisibleCooldown(player);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (isActive(player)) {
                finish(player, true, false);
            }
        }
    }

    private static void begin(ServerPlayer player, boolean automatic) {
        // Every snapshot is taken before maintainNightVision and the switch to spectator, since
        // both overwrite what is being recorded and finish reads these values back.
        GameType originalMode = player.f_8941_.m_9290_();
        MobEffectInstance originalNightVision =
                player.m_21124_(MobEffects.f_19611_);
        boolean hadNightVision = originalNightVision != null;
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();

        PlayerDataAccess.update(player, data -> {
            data.beginVoidWalker(originalMode.m_46405_(), automatic,
                    hadNightVision,
                    originalNightVision == null ? 0
                            : originalNightVision.m_19557_(),
                    originalNightVision == null ? 0
                            : originalNightVision.m_19564_(),
                    originalNightVision != null && originalNightVision.m_19571_(),
                    originalNightVision != null && originalNightVision.m_19572_(),
                    originalNightVision != null && originalNightVision.m_19575_(),
                    dimension, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    player.m_146908_(), player.m_146909_());
            // Begun at 1000, the walk times out at 1120; finish derives the start time back from
            // this value. The true sync flag lets the client see the active state that
            // VoidWalkerClientInputHandler checks.
            data.setSkillTimer(ACTIVE_UNTIL_TIMER,
                    gameTime(player) + ACTIVE_DURATION);
        }, true);

        player.getPersistentData().m_128473_(LEGACY_ACTIVE_KEY);
        player.getPersistentData().m_128473_(LEGACY_MODE_KEY);
        maintainNightVision(player);
        player.m_143403_(GameType.SPECTATOR);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 0.8F, 0.65F);

        // The hint appears only when a manual return is possible, that is with attunement 2 or 6.
        if (canManuallyReturn(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.fantasyweapons.void_walker.return_hint"), true);
        }
    }

    private static void finish(ServerPlayer player, boolean grantFallImmunity,
                               boolean sync) {
        // Returns early when there is no data or no active walk, so repeated or overlapping calls
        // from different events do nothing.
        PlayerData state = PlayerDataAccess.get(player).resolve().orElse(null);
        if (state == null || !state.isVoidWalkerActive()) {
            return;
        }

        boolean automatic = state.isVoidWalkerAutomatic();
        // Start time is derived from the active-until timer to know how much night vision was used up
        long startedAt = Math.max(0L,
                timer(player, ACTIVE_UNTIL_TIMER) - ACTIVE_DURATION);
        // Example: a deadline of 1120 gives a start of 1000; at time 1100 elapsed is 100, so an
        // original 300-tick night vision comes back with 200 ticks.
        int elapsedTicks = (int) Math.max(0L, Math.min(Integer.MAX_VALUE,
                gameTime(player) - startedAt));
        GameType originalMode = GameType.m_46400_(state.getVoidWalkerOriginalMode());
        // A missing or spectator mode falls back to survival, so finish never leaves the player in
        // spectator.
        if (originalMode == null || originalMode == GameType.SPECTATOR) {
            originalMode = GameType.SURVIVAL;
        }

        player.m_9213_(player);
        player.m_143403_(originalMode);
        player.f_19789_ = 0F;
        restoreNightVision(player, state, elapsedTicks);
        if (grantFallImmunity) {
            player.getPersistentData().m_128379_("VoidWalkerFallImmune", true);
        }
        // Automatic walks set their longer cooldown at start, and the remaining-ticks check keeps
        // a running cooldown from being replaced.
        if (!automatic && remainingCooldownTicks(player) <= 0) {
            startCooldown(player, manualCooldown(player));
        }

        // Cleared last because restoreNightVision above reads the snapshot from this state object.
        PlayerDataAccess.update(player, data -> {
            data.clearVoidWalkerState();
            data.clearSkillTimer(ACTIVE_UNTIL_TIMER);
        }, sync);
        player.getPersistentData().m_128473_(LEGACY_ACTIVE_KEY);
        player.getPersistentData().m_128473_(LEGACY_MODE_KEY);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 0.7F, 1.25F);
    }

    private static void maintainNightVision(ServerPlayer player) {
        MobEffectInstance current = player.m_21124_(MobEffects.f_19611_);
        // Reapplies a 260-tick effect whenever fewer than 220 ticks remain, so it refreshes about
        // every 40 ticks and never lapses during the walk.
        if (current == null || current.m_19557_() < 220) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 260, 0,
                    false, false, true));
        }
    }

    private static void restoreNightVision(ServerPlayer player, PlayerData state,
                                           int elapsedTicks) {
        // The walk's own effect is always removed. The saved one returns only if it existed and
        // outlasts the elapsed ticks, with its amplifier and display flags.
        player.m_21195_(MobEffects.f_19611_);
        if (!state.hadVoidWalkerNightVision()) {
            return;
        }
        int remaining = state.getVoidWalkerNightVisionDuration() - elapsedTicks;
        if (remaining <= 0) {
            return;
        }
        player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, remaining,
                state.getVoidWalkerNightVisionAmplifier(),
                state.isVoidWalkerNightVisionAmbient(),
                state.isVoidWalkerNightVisionVisible(),
                state.isVoidWalkerNightVisionIcon()));
    }

    private static int manualCooldown(Player player) {
        int cooldown = MANUAL_COOLDOWN;
        if (hasAttunement(player, 3)) {
            cooldown -= MANUAL_COOLDOWN_REDUCTION;
        }
        if (hasAttunement(player, 5)) {
            cooldown -= MANUAL_COOLDOWN_REDUCTION;
        }
        return cooldown;
    }

    private static int automaticCooldown(Player player) {
        return hasAttunement(player, 4)
                ? AUTOMATIC_RESONANCE_COOLDOWN : AUTOMATIC_COOLDOWN;
    }

    private static void startCooldown(ServerPlayer player, int duration) {
        // Stores the deadline unsynced and also sets the item tracker, which isCoolingDown and the
        // item's use check both consult.
        PlayerDataAccess.update(player, data -> data.setSkillTimer(
                COOLDOWN_UNTIL_TIMER, gameTime(player) + duration), false);
        player.m_36335_().m_41524_(MyMod.VOID_WALKER.get(), duration);
    }

    private static void applyVisibleCooldown(ServerPlayer player) {
        // Rebuilds the tracker from the stored deadline after login or respawn, or drops an
        // expired timer.
        int remaining = remainingCooldownTicks(player);
        if (remaining > 0) {
            player.m_36335_().m_41524_(MyMod.VOID_WALKER.get(), remaining);
        } else {
            PlayerDataAccess.update(player,
                    data -> data.clearSkillTimer(COOLDOWN_UNTIL_TIMER), false);
        }
    }

    private static boolean isCoolingDown(ServerPlayer player) {
        return remainingCooldownTicks(player) > 0
                || player.m_36335_().m_41519_(MyMod.VOID_WALKER.get());
    }

    private static void migrateLegacyState(ServerPlayer player) {
        // For a player flagged under LEGACY_ACTIVE_KEY who is still in spectator mode, restores
        // the mode named under LEGACY_MODE_KEY (survival when missing or spectator) and grants
        // fall immunity. The keys are removed either way.
        if (!player.getPersistentData().m_128471_(LEGACY_ACTIVE_KEY)) {
            return;
        }
        String modeName = player.getPersistentData().m_128461_(LEGACY_MODE_KEY);
        GameType mode = GameType.m_46400_(modeName);
        if (mode == null || mode == GameType.SPECTATOR) {
            mode = GameType.SURVIVAL;
        }
        if (player.f_8941_.m_9290_() == GameType.SPECTATOR) {
            player.m_9213_(player);
            player.m_143403_(mode);
            player.f_19789_ = 0F;
            player.getPersistentData().m_128379_("VoidWalkerFallImmune", true);
        }
        player.getPersistentData().m_128473_(LEGACY_ACTIVE_KEY);
        player.getPersistentData().m_128473_(LEGACY_MODE_KEY);
    }

    private static boolean hasAttunement(Player player, int attunement) {
        return ConceptDeconstructionService.active(player, ENTRY_ID,
                attunement);
    }

    private static long timer(Player player, String key) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.getSkillTimer(key)).orElse(0L);
    }

    private static long gameTime(Player player) {
        // Server players read the time of the level returned by m_129783_, so every deadline is
        // set and compared against that one level's time whichever level the player is in.
        if (player instanceof ServerPlayer serverPlayer && serverPlayer.m_20194_() != null) {
            return serverPlayer.m_20194_().m_129783_().m_46467_();
        }
        return player.m_9236_().m_46467_();
    }
}
