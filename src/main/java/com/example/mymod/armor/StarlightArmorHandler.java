/*
 * Applies the Starlight armor set bonuses on the server side, driven by Forge events. Equipment
 * changes, login, respawn and refreshAttunement all go through refresh. It counts the worn pieces,
 * reads the attunement levels, rewrites attribute modifiers, toggles marked effects and updates
 * the shared ABSORPTION_PLAYERS set. The per-tick handler reads that set to reapply a periodic
 * effect and, every 20 ticks, recomputes the attunement health top-up. Logout removes the player
 * from the set. The hurt and effect-applicable handlers count the pieces themselves, so they do
 * not depend on refresh having run.
 */
package com.example.mymod.armor;

import com.example.mymod.advancement.StarlightArmorCountTrigger;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.StarlightDodgePacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StarlightArmorHandler {
    /**
     * Fixed ids let each refresh remove and replace the same modifier instead of stacking a new
     * one every time.
     */
    private static final UUID FULL_SET_HEALTH_ID = UUID.fromString("3700c160-31a7-4ad5-ae24-4cfed0c09891");
    private static final UUID PIECE_HEALTH_ID = UUID.fromString("3c181a40-e932-4c40-b90d-5a8d7038c8aa");
    private static final UUID PIECE_SPEED_ID = UUID.fromString("9b3de9cb-c93b-4e8f-b10a-64ec32d54908");
    private static final UUID ATTUNEMENT_HEALTH_ID = UUID.fromString("72221afc-b5cb-4cb0-b736-8bbbc3b153fd");
    private static final String ENTRY_ID = CodexEntries.STARLIGHT_SET.entryId();
    /**
     * These persistent-data keys record that this handler granted the matching effect. Changing a
     * key string leaves effects granted under the old key without cleanup.
     */
    private static final String NIGHT_VISION_MARKER = "mymod:starlight_night_vision";
    private static final String RESISTANCE_MARKER = "mymod:starlight_resistance";
    private static final String FIRE_RESISTANCE_MARKER = "mymod:starlight_fire_resistance";
    private static final String LUCK_MARKER = "fantasyweapons:starlight_luck";
    private static final String WATER_BREATHING_MARKER = "fantasyweapons:starlight_water_breathing";
    /**
     * Holds the ids of players who had at least two pieces at their last refresh. It is kept in
     * memory only: login and respawn rebuild an entry, and logout removes it.
     */
    private static final Set<UUID> ABSORPTION_PLAYERS = new HashSet<>();

    private StarlightArmorHandler() {
    }

    /**
     * Checks the item class in each of the four armor slots, so the result is 0 to 4. Callers
     * treat 4 as the full set and use 2 and 3 as thresholds.
     */
    public static int countEquippedSetPieces(Player player) {
        int count = 0;
        if (player.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof StarlightCrown) {
            count++;
        }
        if (player.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof StarlightChestplate) {
            count++;
        }
        if (player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof StarlightLeggings) {
            count++;
        }
        if (player.m_6844_(EquipmentSlot.FEET).m_41720_() instanceof StarlightBoots) {
            count++;
        }
        return count;
    }

    /**
     * A full set gives every slot the transparent texture. Otherwise legs use layer 2 and all
     * other slots use layer 1. Only players can reach the full-set branch.
     */
    public static String armorTexture(Entity entity, EquipmentSlot slot) {
        if (entity instanceof Player player && countEquippedSetPieces(player) == 4)
            return "fantasyweapons:textures/models/armor/transparent_armor.png";
        String layer = slot == EquipmentSlot.LEGS ? "2" : "1";
        return "fantasyweapons:textures/models/armor/starlight_layer_" + layer + ".png";
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_)
            return;
        // Only armor-slot changes matter here, so swapping hand items never triggers a refresh.
        if (event.getSlot().m_20743_() != EquipmentSlot.Type.ARMOR)
            return;
        refresh(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        refresh(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        refresh(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the runtime set membership is dropped. Attributes and marked effects stay on the
        // player until the login refresh reconciles them.
        clearRuntimeData(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_)
            return;
        if (countEquippedSetPieces(player) != 4)
            return;
        boolean sixthAttunement = hasAttunement(player, 6);
        // The roll is a float in [0, 1), and the hit is dodged when the roll is below the chance.
        // For example, a roll of 0.3 dodges only with the sixth attunement (1/3), not at the base
        // 1/4.
        float triggerChance = sixthAttunement ? 1.0F / 3.0F : 0.25F;
        if (player.m_217043_().m_188501_() >= triggerChance)
            return;
        // All the damage is cancelled, then the player is healed. With the sixth attunement the
        // heal equals the damage; otherwise it is a third, so a 9-damage hit heals 3.
        event.setCanceled(true);
        player.m_5634_(sixthAttunement ? event.getAmount() : event.getAmount() / 3.0F);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 2.0F, 1.5F);
        // Clients within 64 blocks receive the player's entity id so they can show the dodge.
        ModMessages.sendToAllAround(
                new StarlightDodgePacket(player.m_19879_()),
                player.m_9236_().m_46472_(),
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                64.0D);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, on the server only.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_)
            return;
        Player player = event.player;
        long gameTime = player.m_9236_().m_46467_();
        if (ABSORPTION_PLAYERS.contains(player.m_20148_())) {
            boolean fourthAttunement = hasAttunement(player, 4);
            // The effect lasts exactly one interval, so it is renewed as it runs out. The interval
            // is 100 ticks with the fourth attunement and 200 otherwise. Because it fires only
            // when game time is a multiple of the interval, the first application can lag joining
            // the set by up to one interval.
            int interval = fourthAttunement ? 100 : 200;
            int amplifier = fourthAttunement || hasAttunement(player, 1) ? 1 : 0;
            if (gameTime % interval == 0L)
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, interval, amplifier, false, false, true));
        }
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        int pieces = countEquippedSetPieces(player);
        // Players still carrying the attunement modifier are included so it gets removed once the
        // set breaks or the attunement is lost between refreshes.
        if (gameTime % 20L == 0L && (pieces == 4 || maxHealth != null && maxHealth.m_22111_(ATTUNEMENT_HEALTH_ID) != null))
            updateAttunementHealth(player, pieces, hasAttunement(player, 6));
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player))
            return;
        // There is no side check, and the effect is blocked under the same condition in which
        // refresh removes an existing copy.
        if (event.getEffectInstance().m_19544_() == MobEffects.f_19599_
                && countEquippedSetPieces(player) >= 3
                && hasAttunement(player, 5))
            event.setResult(Event.Result.DENY);
    }

    public static void clearRuntimeData(UUID playerId) {
        ABSORPTION_PLAYERS.remove(playerId);
    }

    /**
     * Public entry point for attunement changes; it does the same work as an equipment refresh.
     */
    public static void refreshAttunement(Player player) {
        refresh(player);
    }

    private static void refresh(Player player) {
        if (player.m_9236_().f_46443_)
            return;
        int pieces = countEquippedSetPieces(player);
        boolean thirdAttunement = hasAttunement(player, 3);
        boolean fifthAttunement = hasAttunement(player, 5);
        boolean sixthAttunement = hasAttunement(player, 6);
        // Amounts work out as follows: +8 flat health for a full set, +10% total health per piece
        // (3 pieces give 0.30), and 10% speed per piece, or 11% with the third attunement. A zero
        // amount only removes the modifier.
        updateModifier(player.m_21051_(Attributes.f_22276_), FULL_SET_HEALTH_ID,
                "Starlight Health Boost", pieces == 4 ? 8.0D : 0.0D, AttributeModifier.Operation.ADDITION);
        updateModifier(player.m_21051_(Attributes.f_22276_), PIECE_HEALTH_ID,
                "Starlight health bonus", pieces * 0.10D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        updateModifier(player.m_21051_(Attributes.f_22279_), PIECE_SPEED_ID,
                "Starlight speed bonus", pieces * (thirdAttunement ? 0.11D : 0.10D), AttributeModifier.Operation.MULTIPLY_TOTAL);
        // This must run after the other health modifiers because it reads the resulting maximum.
        updateAttunementHealth(player, pieces, sixthAttunement);
        updateOwnedEffect(player, MobEffects.f_19611_, NIGHT_VISION_MARKER, pieces >= 2);
        updateOwnedEffect(player, MobEffects.f_19606_, RESISTANCE_MARKER, pieces >= 3);
        updateOwnedEffect(player, MobEffects.f_19607_, FIRE_RESISTANCE_MARKER, pieces >= 3);
        updateOwnedEffect(player, MobEffects.f_19621_, LUCK_MARKER, pieces >= 2 && hasAttunement(player, 2));
        updateOwnedEffect(player, MobEffects.f_19608_, WATER_BREATHING_MARKER, pieces >= 3 && fifthAttunement);
        // An instance already on the player is cleared here, since the applicable event only
        // blocks new ones.
        if (pieces >= 3 && fifthAttunement)
            player.m_21195_(MobEffects.f_19599_);
        if (pieces >= 2)
            ABSORPTION_PLAYERS.add(player.m_20148_());
        else
            ABSORPTION_PLAYERS.remove(player.m_20148_());
        // Current health is clamped when the recalculated maximum fell below it.
        if (player.m_21223_() > player.m_21233_())
            player.m_21153_(player.m_21233_());
        // The advancement trigger fires on every server refresh, whether or not the count changed.
        if (player instanceof ServerPlayer serverPlayer)
            StarlightArmorCountTrigger.INSTANCE.trigger(serverPlayer);
    }

    private static boolean hasAttunement(Player player, int attunement) {
        return ConceptDeconstructionService.active(player, ENTRY_ID, attunement);
    }

    /**
     * The old modifier is removed before reading the maximum, so the top-up is measured without
     * it. A new one is added only for a full set with the sixth attunement while the maximum is
     * below 60.
     */
    private static void updateAttunementHealth(Player player, int pieces, boolean enabled) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22276_);
        if (attribute == null)
            return;
        attribute.m_22120_(ATTUNEMENT_HEALTH_ID);
        if (pieces != 4 || !enabled)
            return;
        double currentMaximum = attribute.m_22135_();
        if (currentMaximum >= 60.0D)
            return;
        // The added amount is scaled down by the total multipliers so that the final maximum reaches 60.
        double totalMultiplier = 1.0D;
        for (AttributeModifier modifier : attribute.m_22122_()) {
            if (modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL)
                totalMultiplier *= 1.0D + modifier.m_22218_();
        }
        // Skipping here avoids dividing by zero or by a negative factor.
        if (totalMultiplier <= 0.0D)
            return;
        double addition = (60.0D - currentMaximum) / totalMultiplier;
        attribute.m_22118_(new AttributeModifier(
                ATTUNEMENT_HEALTH_ID,
                "Starlight sixth attunement health",
                addition,
                AttributeModifier.Operation.ADDITION));
    }

    /**
     * Each call while enabled reapplies an endless (-1 duration) level-0 effect and sets the
     * marker. When disabled, the effect is removed only if the marker shows this handler granted
     * it.
     */
    private static void updateOwnedEffect(Player player, MobEffect effect, String marker, boolean enabled) {
        if (enabled) {
            player.m_7292_(new MobEffectInstance(effect, -1, 0, true, false));
            player.getPersistentData().m_128379_(marker, true);
        } else if (player.getPersistentData().m_128471_(marker)) {
            player.m_21195_(effect);
            player.getPersistentData().m_128473_(marker);
        }
    }

    private static void updateModifier(AttributeInstance attribute, UUID id, String name, double amount,
                                       AttributeModifier.Operation operation) {
        if (attribute == null)
            return;
        // Drop leftover modifiers that carry the same name under a different id.
        for (AttributeModifier modifier : new ArrayList<>(attribute.m_22122_())) {
            if (modifier.m_22214_().equals(name) && !modifier.m_22209_().equals(id))
                attribute.m_22130_(modifier);
        }
        // Removing by id and then re-adding means a changed amount replaces the old modifier
        // rather than adding to it.
        attribute.m_22120_(id);
        if (amount != 0.0D)
            attribute.m_22118_(new AttributeModifier(id, name, amount, operation));
    }
}
