/*
 * Gives set bonuses to players wearing KingdomIronGuardArmorItem pieces, counted over the stacks
 * from m_6168_. At the END phase of each server tick where m_129921_ is a multiple of 10, refresh
 * toggles a stance modifier on every player. It also collects each full-set wearer and the
 * friendly entities within 16 blocks of them into a desired map. RESONANCE_TARGETS remembers who
 * currently holds the resonance modifiers, so entities that drop out of the desired set lose them.
 * The hurt handler scales damage taken by wearers, and server stop strips every remembered entity
 * before clearing the map.
 */
package com.example.mymod.kingarmor.iron_guard;

import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KingdomIronGuardHandler {
    /**
     * Fixed UUIDs let presence checks and removals find the same modifier on every refresh, so one
     * entity never gets a second copy.
     */
    private static final UUID STANCE_KNOCKBACK_UUID = UUID.fromString("8504ef0b-e7d8-4ba3-bbfa-0eb099295910");
    private static final UUID RESONANCE_ARMOR_UUID = UUID.fromString("0e0c19f6-019d-4b2e-8212-a213d3c65d71");
    private static final UUID RESONANCE_SPEED_UUID = UUID.fromString("21ed0ace-bcac-4e60-a7c2-0f3249a52488");
    private static final AttributeModifier STANCE_KNOCKBACK = new AttributeModifier(STANCE_KNOCKBACK_UUID, "Kingdom iron guard stance", 1.0, AttributeModifier.Operation.ADDITION);
    private static final AttributeModifier RESONANCE_ARMOR = new AttributeModifier(RESONANCE_ARMOR_UUID, "Kingdom iron guard resonance armor", 1.0, AttributeModifier.Operation.ADDITION);
    /**
     * MULTIPLY_TOTAL with 0.05 scales the final value by 1.05, for example 0.10 becomes 0.105.
     */
    private static final AttributeModifier RESONANCE_SPEED = new AttributeModifier(RESONANCE_SPEED_UUID, "Kingdom iron guard resonance speed", 0.05, AttributeModifier.Operation.MULTIPLY_TOTAL);
    /**
     * Keyed by entity UUID and holds the entity itself, so removeResonance can reach entities that
     * are no longer in range.
     */
    private static final Map<UUID, LivingEntity> RESONANCE_TARGETS = new HashMap<>();

    private KingdomIronGuardHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only on END phases where m_129921_ divides by 10, for example at 120 but not at
        // 125.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 10 != 0) return;
        refresh(event.getServer());
    }

    @SubscribeEvent
    public static void onDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        int pieces = countPieces(player);
        // Needs two or more pieces plus the holding-line pose, for example 10 damage becomes 8.5.
        if (pieces >= 2 && isHoldingLine(player)) event.setAmount(event.getAmount() * 0.85F);
        // Only four pieces with a source matching the tag applies this, and it stacks after the
        // stance cut: 10 becomes 8.5 and then 2.55.
        if (pieces == 4 && event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
            event.setAmount(event.getAmount() * 0.30F);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Strips the modifiers before clearing, so buffed entities are not left carrying them once
        // the map forgets them.
        for (LivingEntity target : RESONANCE_TARGETS.values()) removeResonance(target);
        RESONANCE_TARGETS.clear();
    }

    private static void refresh(MinecraftServer server) {
        Map<UUID, LivingEntity> desired = new HashMap<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            updateStance(player);
            // Stance is updated for every player, but only four-piece wearers go on to look for
            // friendlies.
            if (countPieces(player) != 4) continue;
            AABB area = player.m_20191_().m_82400_(16.0);
            // isFriendly rejects the player itself, so the set holds only other entities.
            Set<LivingEntity> friendlies = new HashSet<>(player.m_9236_().m_6443_(LivingEntity.class, area, entity -> isFriendly(player, entity)));
            // A wearer with nobody friendly nearby gets no resonance either.
            if (friendlies.isEmpty()) continue;
            desired.put(player.m_20148_(), player);
            // Because desired is keyed by UUID, an entity near two full-set wearers is entered
            // once.
            for (LivingEntity friendly : friendlies) desired.put(friendly.m_20148_(), friendly);
        }
        // Iterates over a copy because entries are removed from RESONANCE_TARGETS inside the loop.
        for (var entry : new HashMap<>(RESONANCE_TARGETS).entrySet()) {
            if (!desired.containsKey(entry.getKey())) {
                removeResonance(entry.getValue());
                RESONANCE_TARGETS.remove(entry.getKey());
            }
        }
        for (var entry : desired.entrySet()) {
            // Safe to repeat on every refresh, because applyResonance adds each modifier only when
            // its UUID is absent.
            applyResonance(entry.getValue());
            RESONANCE_TARGETS.put(entry.getKey(), entry.getValue());
        }
    }

    private static void updateStance(ServerPlayer player) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22278_);
        if (attribute == null) return;
        boolean active = countPieces(player) >= 2 && isHoldingLine(player);
        // Adds only when no modifier with this UUID exists, so repeated refreshes keep a single
        // copy. Leaving the stance removes it by UUID.
        if (active && attribute.m_22111_(STANCE_KNOCKBACK_UUID) == null) attribute.m_22118_(STANCE_KNOCKBACK);
        else if (!active) attribute.m_22120_(STANCE_KNOCKBACK_UUID);
    }

    private static boolean isHoldingLine(ServerPlayer player) {
        // The pose counts when m_6047_ is true, or when m_6117_ is true while the item from
        // m_21211_ is a ShieldItem.
        return player.m_6047_() || (player.m_6117_() && player.m_21211_().m_41720_() instanceof ShieldItem);
    }

    private static int countPieces(ServerPlayer player) {
        int count = 0;
        for (ItemStack armor : player.m_6168_()) if (armor.m_41720_() instanceof KingdomIronGuardArmorItem) count++;
        return count;
    }

    private static boolean isFriendly(ServerPlayer player, LivingEntity entity) {
        // Dead entities, the player itself and Enemy implementers are rejected before any
        // ownership rule is checked.
        if (!entity.m_6084_() || entity == player || entity instanceof Enemy) return false;
        if (LegionRelations.isOwnedLegionMember(player, entity)) return true;
        // A TamableAnimal not owned by this player returns false here and never reaches the
        // m_7307_ fallback.
        if (entity instanceof TamableAnimal tame) return tame.m_21830_(player);
        if (entity instanceof IronGolem golem) return golem.m_28876_();
        return player.m_7307_(entity);
    }

    private static void applyResonance(LivingEntity entity) {
        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        if (armor != null && armor.m_22111_(RESONANCE_ARMOR_UUID) == null) armor.m_22118_(RESONANCE_ARMOR);
        if (speed != null && speed.m_22111_(RESONANCE_SPEED_UUID) == null) speed.m_22118_(RESONANCE_SPEED);
    }

    private static void removeResonance(LivingEntity entity) {
        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        if (armor != null) armor.m_22120_(RESONANCE_ARMOR_UUID);
        if (speed != null) speed.m_22120_(RESONANCE_SPEED_UUID);
    }
}
