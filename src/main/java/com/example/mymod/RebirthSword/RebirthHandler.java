/*
 * Implements the Rebirth Sword's combat and pact rules as Forge event handlers that share
 * per-player pact progress stored in PlayerData. Hurt and damage events scale melee damage against
 * undead targets, or against any target while the mirror is active, and raise finishing blows to
 * lethal amounts. Death events heal, feed and count kills per entity type, completing a pact at
 * 108 credits (72 with attunement 4). Target events then stop undead of a pacted type from
 * aggroing on the player. Old counters in persistent NBT are copied into PlayerData once, and each
 * public path that reads pact data calls migrateLegacyPacts first.
 */
package com.example.mymod.RebirthSword;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class RebirthHandler {
    /**
     * Credits at which a pact is complete; stored progress is capped here, so a stored 108 means
     * the pact is done.
     */
    private static final int BASE_KILL_THRESHOLD = 108;
    /**
     * Completion point with attunement 4; reaching it raises the stored count straight to
     * BASE_KILL_THRESHOLD.
     */
    private static final int REDUCED_KILL_THRESHOLD = 72;
    /**
     * Persistent-data flag set after the old per-key counters are copied, so later migration calls
     * return at once.
     */
    private static final String LEGACY_MIGRATED_KEY = "mymod.rebirth_pacts_migrated";

    private RebirthHandler() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The migrated flag makes migration idempotent, so running it here and again in later
        // handlers is harmless.
        migrateLegacyPacts(event.getEntity());
    }

    /**
     * Adjusts melee damage: with the Rebirth Sword, targets treated as undead take 2.5x (3.75x
     * with attunement 1) and others 0.2x (0.6x with attunement 5); a 10-damage swing becomes 25 or
     * 37.5 against undead and 2 or 6 otherwise.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only damage of the single type and outside the tag tested in isDirectPlayerAttack,
        // caused by this player, is adjusted.
        if (!(event.getSource().m_7639_() instanceof Player player) || !isDirectPlayerAttack(event, player)) {
            return;
        }

        LivingEntity target = event.getEntity();
        ItemStack weapon = player.m_21205_();
        boolean treatedAsUndead = isTreatedAsUndead(player, target);
        float damage = event.getAmount();

        if (weapon.m_150930_(MyMod.REBIRTH_SWORD.get())) {
            if (treatedAsUndead) {
                damage *= RebirthSword.hasAttunement(player, 1) ? 3.75f : 2.5f;
            } else {
                damage *= RebirthSword.hasAttunement(player, 5) ? 0.6f : 0.2f;
            }
        } else if (isMirrorActive(player)) {
            // With the mirror active, Smite on any other weapon adds its bonus against every target.
            int smiteLevel = EnchantmentHelper.m_44831_(weapon).getOrDefault(Enchantments.f_44978_, 0);
            if (smiteLevel > 0) {
                // Each Smite level adds a flat 2.5, so Smite V adds 12.5.
                damage += smiteLevel * 2.5f;
            }
        }

        event.setAmount(damage);
    }

    /**
     * Running at HIGHEST lets later death-preventing listeners see a lethal amount;
     * receiveCanceled delivers canceled events, but applyExecutionDamage returns on them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void exposeExecutionToDeathPrevention(LivingDamageEvent event) {
        applyExecutionDamage(event);
    }

    /**
     * Running again at LOWEST raises the amount back to lethal if a listener in between lowered
     * it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void preserveExecutionDamage(LivingDamageEvent event) {
        applyExecutionDamage(event);
    }

    /**
     * Fires for any death caused by a server player holding the Rebirth Sword with the Mirror
     * Shield in the other hand; unlike onKill, it has no direct-attack or boss check.
     */
    @SubscribeEvent
    public static void onEyeNoLife(LivingDeathEvent event) {
        if (event.getSource().m_7639_() instanceof ServerPlayer player
                && player.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get())
                && player.m_21206_().m_150930_(MyMod.MIRROR_SHIELD.get())) {
            award(player, "legendary/eye_no_life");
        }
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || !isDirectPlayerAttack(event, player)
                || !player.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get())) {
            return;
        }

        LivingEntity victim = event.getEntity();
        if (victim instanceof BossFactionEntity) {
            // Boss faction entities never count toward pacts or trigger healing and hunger.
            return;
        }

        // The two flags are exclusive: the mirror matters only for victims that are not already
        // undead, and only natural undead count toward pacts.
        boolean naturallyUndead = victim.m_6336_() == MobType.f_21641_;
        boolean mirrorUndead = !naturallyUndead && isMirrorActive(player);
        if (RebirthSword.hasAttunement(player, 3) && (naturallyUndead || mirrorUndead)) {
            // Attunement 3 heals 2 per undead kill; mirror-undead kills also restore 1 food
            // through addFood.
            player.m_5634_(2.0f);
            if (mirrorUndead) {
                addFood(player, 1);
            }
        }

        if (!naturallyUndead) {
            return;
        }
        // Migration must run before pactKills so old counters are merged before the new count is
        // written.
        migrateLegacyPacts(player);
        String typeId = entityTypeId(victim);
        // Attunement 4 plus a critical hit gives 2 credits per kill, otherwise 1.
        int credit = RebirthSword.hasAttunement(player, 4) && isCriticalAttack(player) ? 2 : 1;
        int threshold = killThreshold(player);
        int previous = pactKills(player, typeId);
        // Finished pacts are left untouched, so extra kills never trigger completion again.
        if (previous >= BASE_KILL_THRESHOLD) {
            return;
        }

        // With attunement 4: previous 70 plus credit 2 gives 72, which meets the threshold and is
        // raised to 108, completing the pact; without it, 107 plus 2 is capped at 108.
        int next = Math.min(BASE_KILL_THRESHOLD, previous + credit);
        if (next >= threshold) {
            next = BASE_KILL_THRESHOLD;
        }
        setPactKills(player, typeId, next);
        // The early return already ensures previous is below 108, so completion fires exactly when
        // next reaches 108.
        if (previous < BASE_KILL_THRESHOLD && next >= BASE_KILL_THRESHOLD) {
            completePact(player, victim.m_6095_());
        }
        // The held sword's tooltip is refreshed after every counted kill, including one that
        // completes a pact.
        updateProgressTooltip(player.m_21205_(), player);
    }

    /**
     * Clears the new target when an undead mob turns on a player for whose type PlayerData reports
     * a pact; other mobs and targets pass through.
     */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        if (!(event.getNewTarget() instanceof Player player)
                || event.getEntity().m_6336_() != MobType.f_21641_) {
            return;
        }
        migrateLegacyPacts(player);
        if (hasPact(player, entityTypeId(event.getEntity()))) {
            event.setNewTarget(null);
        }
    }

    /**
     * When a player carrying the Rebirth Sword finishes eating f_42583_, the f_19612_ effect is
     * removed, and attunement 2 also heals 2 and restores 2 food.
     */
    @SubscribeEvent
    public static void onEat(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof Player player)
                || !event.getItem().m_150930_(Items.f_42583_)
                || !hasRebirthSword(player)) {
            return;
        }
        player.m_21195_(MobEffects.f_19612_);
        if (RebirthSword.hasAttunement(player, 2)) {
            player.m_5634_(2.0f);
            addFood(player, 2);
        }
    }

    /**
     * Returns the completed pact count, widened to float (3 pacts give 3.0), only for the Rebirth
     * Sword with attunement 2; otherwise, or without PlayerData, it returns 0.
     */
    public static float getPactBaseDamageBonus(Player player, ItemStack weapon) {
        if (!weapon.m_150930_(MyMod.REBIRTH_SWORD.get()) || !RebirthSword.hasAttunement(player, 2)) {
            return 0.0f;
        }
        migrateLegacyPacts(player);
        return PlayerDataAccess.get(player).resolve()
                .map(PlayerData::getCompletedRebirthPactCount)
                .orElse(0);
    }

    /**
     * With attunement 4, completes every type holding 72 to 107 credits, then rebuilds the tooltip
     * on each Rebirth Sword in the two inventory lists.
     */
    public static void refreshAttunement(ServerPlayer player) {
        migrateLegacyPacts(player);
        if (RebirthSword.hasAttunement(player, 4)) {
            Map<String, Integer> progress = PlayerDataAccess.get(player).resolve()
                    .map(PlayerData::getRebirthPactProgress)
                    .orElse(Map.of());
            progress.forEach((typeId, kills) -> {
                if (kills >= REDUCED_KILL_THRESHOLD && kills < BASE_KILL_THRESHOLD) {
                    setPactKills(player, typeId, BASE_KILL_THRESHOLD);
                    // A key that does not parse yields a null type, so completePact still awards
                    // and messages but skips the mob reset.
                    ResourceLocation id = ResourceLocation.m_135820_(typeId);
                    EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
                    completePact(player, type);
                }
            });
        }
        player.m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_150930_(MyMod.REBIRTH_SWORD.get()))
                .forEach(stack -> updateProgressTooltip(stack, player));
        player.m_150109_().f_35976_.stream()
                .filter(stack -> stack.m_150930_(MyMod.REBIRTH_SWORD.get()))
                .forEach(stack -> updateProgressTooltip(stack, player));
    }

    /**
     * While the mirror is active, every target counts as undead for damage scaling and execution.
     */
    public static boolean isTreatedAsUndead(Player player, LivingEntity target) {
        return target.m_6336_() == MobType.f_21641_ || isMirrorActive(player);
    }

    /**
     * Active only with the Mirror Shield in the other hand and no Watcher Helmet on the head.
     */
    private static boolean isMirrorActive(Player player) {
        return !player.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.WATCHER_HELMET.get())
                && player.m_21206_().m_150930_(MyMod.MIRROR_SHIELD.get());
    }

    /**
     * The three overloads apply the same test to each event type.
     */
    private static boolean isDirectPlayerAttack(LivingHurtEvent event, Player player) {
        return event.getSource().m_276093_(DamageTypes.f_268464_)
                && !event.getSource().m_269533_(DamageTypeTags.f_268524_)
                && event.getSource().m_7639_() == player;
    }

    private static boolean isDirectPlayerAttack(LivingDeathEvent event, Player player) {
        return event.getSource().m_276093_(DamageTypes.f_268464_)
                && !event.getSource().m_269533_(DamageTypeTags.f_268524_)
                && event.getSource().m_7639_() == player;
    }

    private static boolean isDirectPlayerAttack(LivingDamageEvent event, Player player) {
        return event.getSource().m_276093_(DamageTypes.f_268464_)
                && !event.getSource().m_269533_(DamageTypeTags.f_268524_)
                && event.getSource().m_7639_() == player;
    }

    /**
     * Raises the damage to a lethal amount when an attuned Rebirth Sword strikes a non-immune target
     * treated as undead that is below 20% of its max health. Runs at both highest and lowest priority.
     */
    private static void applyExecutionDamage(LivingDamageEvent event) {
        // Canceled or non-positive damage is left alone even though the listener receives canceled
        // events.
        if (event.isCanceled() || event.getAmount() <= 0.0f
                || !(event.getSource().m_7639_() instanceof Player player)
                || !isDirectPlayerAttack(event, player)
                || !player.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get())
                || !RebirthSword.hasAttunement(player, 6)) {
            return;
        }
        LivingEntity target = event.getEntity();
        // The window is strictly below 20% of max health: a 100-max target qualifies at 19.9 but
        // not at 20; dead, zero-max and execution-immune targets are skipped.
        if (!target.m_6084_() || target.m_21233_() <= 0.0f
                || target.m_21223_() >= target.m_21233_() * 0.20f
                || NewKingCombatRules.isExecutionImmune(target)
                || !isTreatedAsUndead(player, target)) {
            return;
        }

        // Current health plus m_6103_ plus 1, so 15 and 4 give 20; max keeps a larger incoming hit
        // unchanged.
        float lethalAmount = target.m_21223_() + target.m_6103_() + 1.0f;
        event.setAmount(Math.max(event.getAmount(), lethalAmount));
    }

    /**
     * Reads the player's state at the moment the death event fires and follows the vanilla
     * critical-hit conditions.
     */
    private static boolean isCriticalAttack(Player player) {
        return player.f_19789_ > 0.0f
                && !player.m_20096_()
                && !player.m_6147_()
                && !player.m_20069_()
                && !player.m_21023_(MobEffects.f_19610_)
                && !player.m_20159_()
                && !player.m_20142_();
    }

    private static boolean hasRebirthSword(Player player) {
        return player.m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_150930_(MyMod.REBIRTH_SWORD.get()))
                || player.m_150109_().f_35976_.stream().anyMatch(stack -> stack.m_150930_(MyMod.REBIRTH_SWORD.get()));
    }

    private static int killThreshold(Player player) {
        return RebirthSword.hasAttunement(player, 4) ? REDUCED_KILL_THRESHOLD : BASE_KILL_THRESHOLD;
    }

    /**
     * Unregistered types map to an empty string, which setPactKills refuses to store.
     */
    private static String entityTypeId(LivingEntity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id == null ? "" : id.toString();
    }

    /**
     * A player without PlayerData reads as 0 kills.
     */
    private static int pactKills(Player player, String typeId) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.getRebirthPactKills(typeId))
                .orElse(0);
    }

    private static boolean hasPact(Player player, String typeId) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.hasRebirthPact(typeId))
                .orElse(false);
    }

    private static void setPactKills(Player player, String typeId, int kills) {
        if (typeId.isBlank()) {
            return;
        }
        PlayerDataAccess.update(player, data -> data.setRebirthPactKills(typeId, kills), false);
    }

    /**
     * Awards legendary/no_one_left and sends the completion message, then makes mobs of that type
     * within 64 blocks that target the player drop their target.
     */
    private static void completePact(ServerPlayer player, EntityType<?> type) {
        award(player, "legendary/no_one_left");
        player.m_213846_(Component.m_237115_("message.fantasyweapons.rebirth.pact_complete"));
        if (type == null) {
            return;
        }
        AABB area = player.m_20191_().m_82400_(64.0);
        player.m_9236_().m_6443_(Mob.class, area, mob -> mob.m_6095_() == type && mob.m_5448_() == player)
                .forEach(mob -> mob.m_6710_(null));
    }

    /**
     * Stores the unfinished pact with the most credits as "path:kills/threshold", such as
     * "zombie:40/108", and removes the tag when no pact has progress.
     */
    private static void updateProgressTooltip(ItemStack weapon, Player player) {
        Map<String, Integer> progress = PlayerDataAccess.get(player).resolve()
                .map(PlayerData::getRebirthPactProgress)
                .orElse(Map.of());
        Map.Entry<String, Integer> best = progress.entrySet().stream()
                .filter(entry -> entry.getValue() < BASE_KILL_THRESHOLD)
                .max(Map.Entry.comparingByValue())
                .orElse(null);
        if (best == null || best.getValue() <= 0) {
            weapon.m_41784_().m_128473_("progress");
            return;
        }
        ResourceLocation id = ResourceLocation.m_135820_(best.getKey());
        // Only the path is shown; a key that does not parse is shown whole.
        String displayId = id == null ? best.getKey() : id.m_135815_();
        weapon.m_41784_().m_128359_("progress", displayId + ":" + best.getValue() + "/" + killThreshold(player));
    }

    private static void addFood(Player player, int amount) {
        // Food is clamped to 20, and negative amounts add nothing.
        player.m_36324_().m_38705_(Math.min(20, player.m_36324_().m_38702_() + Math.max(0, amount)));
    }

    private static void award(ServerPlayer player, String path) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(
                new ResourceLocation("fantasyweapons", path));
        if (advancement != null) {
            player.m_8960_().m_135988_(advancement, "impossible");
        }
    }

    /**
     * Copies each old int counter stored under "rebirth:<type>" into PlayerData, keeping the
     * larger of the old and new values; a set "<key>:neutral" flag counts as finished, so
     * "rebirth:minecraft:zombie" at 30 with the flag becomes 108.
     */
    private static void migrateLegacyPacts(Player player) {
        CompoundTag legacy = player.getPersistentData();
        if (legacy.m_128471_(LEGACY_MIGRATED_KEY)) {
            return;
        }
        for (String key : legacy.m_128431_()) {
            // Tag type 3 is the NBT int type; other value types are skipped.
            if (!key.startsWith("rebirth:") || !legacy.m_128425_(key, 3)) {
                continue;
            }
            String typeId = key.substring("rebirth:".length());
            int kills = legacy.m_128451_(key);
            if (legacy.m_128471_(key + ":neutral")) {
                kills = BASE_KILL_THRESHOLD;
            }
            int migratedKills = kills;
            PlayerDataAccess.update(player, data -> data.setRebirthPactKills(
                    typeId, Math.max(data.getRebirthPactKills(typeId), migratedKills)), false);
        }
        // The flag is written after the loop, and the old keys stay in place.
        legacy.m_128379_(LEGACY_MIGRATED_KEY, true);
    }
}
