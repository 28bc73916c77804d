/*
 * Runs a per-player sacrifice ability with three stages (inactive, waiting, shield) kept in
 * PlayerData and read through stage(). activateSacrifice arms the waiting stage; onDamage then
 * turns a hit that would bring m_21223_ to zero into a timed shield of layers. In the shield
 * stage, onPlayerHurt spends one layer per incoming hit, onPlayerAttack scales the player's
 * outgoing damage, and onPlayerTick ends the stage through completeSacrifice once the stored
 * expiry game time passes. Breaking the shield, dying while armed, or finishing without a re-arm
 * clears the state and starts a cooldown, which is held both as a PlayerData timer and as an item
 * cooldown that restoreItemCooldown re-syncs every tick.
 */
package com.example.mymod.Paladin;

import com.example.mymod.Avalon.AvalonEffectHandler;
import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class PaladinHandler {
    private PaladinHandler() {
    }

    /**
     * These stage codes are compared with getPaladinStage(); stage() returns STAGE_INACTIVE when
     * the player has no PlayerData.
     */
    private static final int STAGE_INACTIVE = 0;
    private static final int STAGE_WAITING = 1;
    private static final int STAGE_SHIELD = 2;
    /**
     * The shield breaks once a hit leaves one layer or fewer, so 12 layers absorb 11 hits (12 down
     * to 2). With attunement 4 there are 24 layers, which absorb 23 hits.
     */
    private static final int BASE_SHIELD_LAYERS = 12;
    /**
     * At 20 ticks per second this is 30 seconds. It serves both as the shield lifetime and as the
     * duration of the f_19607_ effect applied in onDamage.
     */
    private static final int SHIELD_DURATION_TICKS = 600;
    /**
     * With attunements 3 and 5 both present, 16000 - 2000 - 2000 = 12000 ticks. The Math.max(20,
     * …) floor in triggerCooldown never takes effect with these constants.
     */
    private static final int BASE_COOLDOWN_TICKS = 16000;
    private static final int COOLDOWN_REDUCTION_TICKS = 2000;
    private static final int CRUSADE_COOLDOWN_TICKS = 12000;
    /**
     * These are keys for PlayerData skill timers, which store an absolute game time rather than a
     * remaining count.
     */
    private static final String ITEM_COOLDOWN_TIMER = "paladin_item_cooldown_until";
    private static final String CRUSADE_COOLDOWN_TIMER = "paladin_crusade_cooldown_until";
    /**
     * This is the amount passed to m_82400_ on the player's bounding box to build the area
     * searched by the shockwave.
     */
    private static final double SHOCKWAVE_RADIUS = 4.5;

    /**
     * Maps a player UUID to the wall-clock milliseconds of the last traitor-effect trigger. It is
     * public so other code can read it, and its entries are dropped on logout and server stop.
     */
    public static final Map<UUID, Long> traitorTriggeredTime = new ConcurrentHashMap<>();

    /**
     * HIGHEST priority lets the hit be zeroed before other hurt listeners run, including
     * onPlayerAttack at LOW.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || stage(player) != STAGE_SHIELD) {
            return;
        }
        // Damage from TRIBULATION_LIGHTNING bypasses the shield and does not consume a layer.
        if (event.getSource().m_276093_(ModDamageSources.TRIBULATION_LIGHTNING)) {
            return;
        }

        int shield = getShieldLayer(player);
        // If the player is in the shield stage but has no layers left, the damage is let through
        // unchanged.
        if (shield <= 0) {
            return;
        }

        event.setAmount(0.0F);
        int newShield = shield - 1;
        if (Paladin.hasAttunement(player, 4)) {
            emitShieldShockwave(player);
        }
        // For example, a hit at 2 layers leaves 1, which triggers the traitor effects and the
        // cooldown instead of storing the new count. The hit that breaks the shield is still
        // zeroed.
        if (newShield <= 1) {
            applyTraitorEffects(player);
            clearCombatState(player);
            triggerCooldown(player);
        } else {
            PlayerDataAccess.update(player, data -> data.setPaladinShieldLayers(newShield), true);
        }
    }

    /**
     * Arming does not grant protection; the shield only forms later, when onDamage sees a lethal
     * hit during the waiting stage.
     */
    public static void activateSacrifice(ServerPlayer player) {
        PlayerDataAccess.update(player, data -> data.setPaladinWaiting(), true);
        player.m_9236_().m_5594_(
            null,
            player.m_20183_(),
            SoundEvents.f_11736_,
            SoundSource.PLAYERS,
            0.8F,
            1.1F
        );
    }

    /**
     * Returns true in both the waiting and the shield stage.
     */
    public static boolean isSacrificeActive(Player player) {
        return stage(player) != STAGE_INACTIVE;
    }
    public static int getShieldLayer(Player player) {
        return PlayerDataAccess.get(player).resolve().map(PlayerData::getPaladinShieldLayers).orElse(0);
    }

    /**
     * Runs at LOW priority on the same hurt event and applies when the damage's m_7639_ entity is
     * a Player in the shield stage.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerAttack(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof Player player) || stage(player) != STAGE_SHIELD) {
            return;
        }

        // The sword bonus needs both a SwordItem in the m_21205_ slot and a source without tag
        // f_268524_. For example, 8 damage becomes 20 with a sword and 16 otherwise.
        boolean swordAttack = !event.getSource().m_269533_(DamageTypeTags.f_268524_)
            && player.m_21205_().m_41720_() instanceof SwordItem;
        event.setAmount(event.getAmount() * (swordAttack ? 2.5F : 2.0F));
    }

    /**
     * The sacrifice only needs to be armed, so the waiting stage also counts. A qualifying weapon
     * with attunement 2 gets +2.0, and anything else gets 0.
     */
    public static float getWeaponBaseDamageBonus(Player player, ItemStack weapon) {
        return isSacrificeActive(player)
            && Paladin.hasAttunement(player, 2)
            && isWeapon(weapon)
            ? 2.0F
            : 0.0F;
    }
    /**
     * An empty stack is not a weapon. Otherwise the stack counts if it is a projectile weapon, a
     * trident, or its MAINHAND attribute map contains Attributes.f_22281_.
     */
    private static boolean isWeapon(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        return stack.m_41720_() instanceof ProjectileWeaponItem
            || stack.m_41720_() instanceof TridentItem
            || stack.m_41638_(EquipmentSlot.MAINHAND).containsKey(Attributes.f_22281_);
    }
    /**
     * The save fires on LivingDamageEvent, and only for server players in the waiting stage
     * without the GuardianStatus flag.
     */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.getPersistentData().m_128471_("GuardianStatus")) {
            return;
        }
        // Continues only when the damage would take m_21223_ to zero or below. For example, at 6
        // with 6 incoming damage, 6 - 6 = 0 is not above 0, so the save fires.
        if (stage(player) != STAGE_WAITING
            || player.m_21223_() - event.getAmount() > 0.0F) {
            return;
        }

        event.setAmount(0.0F);
        player.m_21153_(1.0F);
        // Gives 12 layers, or 24 with attunement 4.
        int shieldLayers = PaladinHandler.BASE_SHIELD_LAYERS
            + (Paladin.hasAttunement(player, 4) ? 12 : 0);
        // The expiry is stored as absolute game time; onPlayerTick compares it against gameTime().
        long expiresAt = gameTime(player) + SHIELD_DURATION_TICKS;
        PlayerDataAccess.update(player, data -> data.setPaladinShield(shieldLayers, expiresAt), true);
        player.m_20095_();
        // Harmful effects are removed before the f_19607_ effect is added, so the new effect is
        // not part of the cleared set.
        clearHarmfulEffects(player);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, SHIELD_DURATION_TICKS, 0, false, false, true));
        player.m_9236_().m_5594_(
            null,
            player.m_20183_(),
            SoundEvents.f_12513_,
            SoundSource.PLAYERS,
            1.0F,
            0.85F
        );
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server is handled. The cooldown re-sync runs every tick,
        // before the stage check, so it also runs while the player is inactive.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        restoreItemCooldown(player);
        if (stage(player) != STAGE_SHIELD) {
            return;
        }

        // Re-applies f_19607_ in 40-tick pieces whenever it is missing, so the effect lasts for
        // the whole shield stage.
        if (!player.m_21023_(MobEffects.f_19607_)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 40, 0, false, false, true));
        }

        long expiresAt = PlayerDataAccess.get(player).resolve()
            .map(PlayerData::getPaladinShieldExpiresAt)
            .orElse(0L);
        // An expiry of 0 (no data) is treated as never expiring.
        if (expiresAt > 0L && gameTime(player) >= expiresAt) {
            completeSacrifice(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Dying in either armed stage clears the state and starts the full cooldown.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isSacrificeActive(player)) {
            return;
        }
        clearCombatState(player);
        triggerCooldown(player);
    }

    /**
     * Runs only when the shield times out. Layers then number at least 2, because a count of 1 or
     * fewer ends the stage earlier.
     */
    private static void completeSacrifice(ServerPlayer player) {
        int remaining = getShieldLayer(player);
        if (remaining > 0 && Paladin.hasAttunement(player, 1)) {
            // Calls m_5634_ with m_21233_() × 0.1 per remaining layer. For example, 20 × 0.1 × 5 =
            // 10.
            player.m_5634_(player.m_21233_() * 0.1F * remaining);
        }
        player.getPersistentData().m_128379_("PaladinSacrificeCompleted", true);
        long now = gameTime(player);
        long crusadeReadyAt = getTimer(player, CRUSADE_COOLDOWN_TIMER);
        // An unset crusade timer reads as 0, so the first completion with attunement 6 always
        // re-arms.
        if (Paladin.hasAttunement(player, 6) && now >= crusadeReadyAt) {
            // Instead of going on cooldown, this returns the player to the waiting stage and
            // pushes the crusade timer 12000 ticks ahead. The return skips the cooldown below.
            PlayerDataAccess.update(player, data -> {
                data.setPaladinWaiting();
                data.setSkillTimer(CRUSADE_COOLDOWN_TIMER, now + CRUSADE_COOLDOWN_TICKS);
            }, true);
            player.m_5661_(Component.m_237115_("message.fantasyweapons.paladin.crusade_rearmed"), true);
            player.m_9236_().m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_215702_.get(0).get(),
                SoundSource.PLAYERS,
                1.0F,
                0.9F
            );
            return;
        }
        clearCombatState(player);
        triggerCooldown(player);
    }

    private static void emitShieldShockwave(ServerPlayer player) {
        AABB area = player.m_20191_().m_82400_(SHOCKWAVE_RADIUS);
        for (LivingEntity target : player.m_9236_().m_6443_(
            LivingEntity.class,
            area,
            candidate -> candidate != player && !LegionRelations.isOwnedLegionMember(player, candidate)
        )) {
            Vec3 direction = target.m_20182_().m_82546_(player.m_20182_());
            // A near-zero offset would give no usable direction to normalise, so a small +X vector
            // is used instead.
            if (direction.m_165925_() < 0.001) {
                direction = new Vec3(0.01, 0.0, 0.0);
            }
            // Pushes the target away at strength 1.05 horizontally, with a fixed 0.32 vertical
            // component.
            Vec3 push = direction.m_82541_().m_82490_(1.05);
            target.m_5997_(push.f_82479_, 0.32, push.f_82481_);
            target.f_19864_ = true;
        }

        for (Projectile projectile : player.m_9236_().m_6443_(
            Projectile.class,
            area,
            nearby -> nearby.m_6084_() && !isFriendlyProjectile(player, nearby)
        )) {
            Vec3 direction = projectile.m_20182_().m_82546_(player.m_146892_());
            if (direction.m_82556_() < 0.001) {
                // When a projectile sits at the m_146892_ position, it is sent opposite the
                // m_20154_ vector instead.
                direction = player.m_20154_().m_82548_();
            }
            // The new velocity is the outward direction scaled to 1.35, plus a 0.18 upward lift.
            projectile.m_20256_(direction.m_82541_().m_82490_(1.35).m_82520_(0.0, 0.18, 0.0));
            projectile.f_19864_ = true;
        }

        // Particles are only spawned on a ServerLevel; the sound below plays either way.
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(
                ParticleTypes.f_123796_,
                player.m_20185_(),
                player.m_20186_() + 1.0,
                player.m_20189_(),
                28,
                1.1,
                0.45,
                1.1,
                0.08
            );
            serverLevel.m_8767_(
                ParticleTypes.f_123810_,
                player.m_20185_(),
                player.m_20186_() + 1.0,
                player.m_20189_(),
                16,
                1.0,
                0.5,
                1.0,
                0.04
            );
        }
        player.m_9236_().m_5594_(
            null,
            player.m_20183_(),
            SoundEvents.f_12346_,
            SoundSource.PLAYERS,
            0.8F,
            1.25F
        );
    }

    private static void clearHarmfulEffects(Player player) {
        // The effects are collected into a list first so m_21195_ does not remove entries from the
        // collection the stream is still reading.
        player.m_21220_().stream()
            .map(effect -> effect.m_19544_())
            .filter(effect -> effect.m_19483_() == MobEffectCategory.HARMFUL)
            .toList()
            .forEach(player::m_21195_);
    }

    private static boolean isFriendlyProjectile(Player player, Projectile projectile) {
        // A projectile with no owner matches neither test and so counts as hostile.
        Entity owner = projectile.m_19749_();
        return owner == player
            || owner instanceof LivingEntity living && LegionRelations.isOwnedLegionMember(player, living);
    }

    private static void clearCombatState(ServerPlayer player) {
        PlayerDataAccess.update(player, data -> data.clearPaladinCombatState(), true);
        // Clearing the stage stops the per-tick re-application, and this removes the f_19607_
        // duration that is still left.
        player.m_21195_(MobEffects.f_19607_);
    }

    private static void triggerCooldown(ServerPlayer player) {
        int cooldown = BASE_COOLDOWN_TICKS;
        if (Paladin.hasAttunement(player, 3)) {
            cooldown -= COOLDOWN_REDUCTION_TICKS;
        }
        if (Paladin.hasAttunement(player, 5)) {
            cooldown -= COOLDOWN_REDUCTION_TICKS;
        }
        int finalCooldown = Math.max(20, cooldown);
        long cooldownUntil = gameTime(player) + finalCooldown;
        // The PlayerData timer lets restoreItemCooldown re-apply the item cooldown if the item
        // cooldown is missing while time remains.
        PlayerDataAccess.update(player, data -> data.setSkillTimer(ITEM_COOLDOWN_TIMER, cooldownUntil), true);
        player.m_36335_().m_41524_(MyMod.PALADIN.get(), finalCooldown);
        player.m_9236_().m_5594_(
            null,
            player.m_20183_(),
            SoundEvents.f_11738_,
            SoundSource.PLAYERS,
            1.0F,
            1.0F
        );
    }

    public static boolean isItemOnCooldown(Player player) {
        // The player counts as on cooldown if either the item cooldown or the stored timer says
        // so.
        return player.m_36335_().m_41519_(MyMod.PALADIN.get())
            || getTimer(player, ITEM_COOLDOWN_TIMER) > gameTime(player);
    }

    public static int remainingItemCooldownTicks(Player player) {
        // An unset timer (0) or a past one clamps to 0, and the int cast is capped at
        // Integer.MAX_VALUE.
        long remaining = Math.max(0L, getTimer(player, ITEM_COOLDOWN_TIMER) - gameTime(player));
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    private static void restoreItemCooldown(ServerPlayer player) {
        int remaining = remainingItemCooldownTicks(player);
        // Re-applies only the remaining ticks, and only when the item cooldown is absent. Once the
        // timer has run out, the stale timer is cleared.
        if (remaining > 0 && !player.m_36335_().m_41519_(MyMod.PALADIN.get())) {
            player.m_36335_().m_41524_(MyMod.PALADIN.get(), remaining);
        } else if (remaining <= 0 && getTimer(player, ITEM_COOLDOWN_TIMER) != 0L) {
            PlayerDataAccess.update(player, data -> data.clearSkillTimer(ITEM_COOLDOWN_TIMER), false);
        }
    }

    /**
     * Only re-syncs the item cooldown from the stored timer.
     */
    public static void refreshAttunement(ServerPlayer player) {
        restoreItemCooldown(player);
    }

    private static int stage(Player player) {
        return PlayerDataAccess.get(player).resolve().map(PlayerData::getPaladinStage).orElse(STAGE_INACTIVE);
    }

    private static long getTimer(Player player, String key) {
        return PlayerDataAccess.get(player).resolve().map(data -> data.getSkillTimer(key)).orElse(0L);
    }

    private static long gameTime(Player player) {
        // This is the level's m_46467_ tick count, the same clock used by every timer above.
        return player.m_9236_().m_46467_();
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the logged-out player's entry so the map does not keep players who are no longer
        // online.
        traitorTriggeredTime.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        traitorTriggeredTime.clear();
    }

    private static void applyTraitorEffects(Player player) {
        Level level = player.m_9236_();
        BlockPos pos = player.m_20183_();
        level.m_5594_(null, pos, SoundEvents.f_215750_, SoundSource.AMBIENT, 1.0F, 1.0F);
        player.m_21195_(MobEffects.f_19607_);

        // Four effects at amplifier 3 and MARK_OF_GANELON at amplifier 0, each lasting 200 ticks.
        List<MobEffect> traitorEffects = List.of(
            MobEffects.f_19597_,
            MobEffects.f_19613_,
            MobEffects.f_216964_,
            MobEffects.f_19610_,
            MyMod.MARK_OF_GANELON.get()
        );
        for (MobEffect effect : traitorEffects) {
            int amplifier = effect == MyMod.MARK_OF_GANELON.get() ? 0 : 3;
            player.m_7292_(new MobEffectInstance(effect, 200, amplifier));
        }

        // The advancement is awarded only when AvalonEffectHandler reports immunity to every
        // effect in the list.
        if (player instanceof ServerPlayer serverPlayer
            && AvalonEffectHandler.isImmuneToAll(player, traitorEffects)) {
            PaladinAdvancementHandler.awardAnEpicRewritten(serverPlayer);
        }

        // Wall-clock time is used here, unlike the game-time timers elsewhere in this class.
        traitorTriggeredTime.put(player.m_20148_(), System.currentTimeMillis());
    }
}
