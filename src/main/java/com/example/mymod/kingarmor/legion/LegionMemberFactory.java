/*
 * Creates one legion guard per call from a spawn request and a legion definition, then adds it to
 * the level. It creates the entity, picks a role from the slot, and writes the legion and lifetime
 * data. It then places the guard near the owner, equips it, sets its attributes and configures its
 * goals before spawning it. It returns null if the entity could not be created or added to the
 * level. Slot 0 is the leader, and its UUID is set to leaderUuid so that every member's leader
 * reference, including its own, points at it.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.GuardVoiceHandler;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.armortrim.TrimPattern;

final class LegionMemberFactory {
    private LegionMemberFactory() {
    }

    static Skeleton create(ServerLevel level,
                           LegionSpawnRequest request,
                           LegionDefinition definition,
                           UUID legionId,
                           UUID leaderUuid,
                           int slot,
                           int totalUnits,
                           RandomSource random) {
        Skeleton guard = EntityType.f_20524_.m_20615_(level);
        if (guard == null) {
            return null;
        }

        boolean leader = slot == 0;
        if (leader) {
            // The leader must carry leaderUuid as its own id, because initializeMember writes that
            // same value into every member's leader field.
            guard.m_20084_(leaderUuid);
        }
        // With totalUnits 5: slot 0 is leader, 1 is vanguard, 4 is support, and 2 and 3 are
        // guards. With totalUnits 2, slot 1 becomes vanguard because that check comes first.
        LegionRole role = leader ? LegionRole.LEADER
                : slot == 1 ? LegionRole.VANGUARD
                : slot == totalUnits - 1 ? LegionRole.SUPPORT
                : LegionRole.GUARD;
        LegionManager.initializeMember(
                guard,
                request.owner().m_20148_(),
                legionId,
                leaderUuid,
                definition.type().id(),
                role,
                slot
        );
        initializePersistentData(level, guard, request);

        // The position is centred on the chosen block with +0.5, and the yaw is random between 0
        // and 360 degrees.
        BlockPos target = LegionSpawnPlacement.find(level, request.owner().m_20183_(), random);
        guard.m_7678_(
                target.m_123341_() + 0.5,
                target.m_123342_(),
                target.m_123343_() + 0.5,
                random.m_188501_() * 360.0f,
                0.0f
        );
        guard.m_21553_(false);
        guard.m_6863_(false);
        guard.m_20225_(true);
        guard.m_21530_();
        configureEquipment(level, guard, definition, leader);
        // The multiplier depends on the spawn mode, not the slot, so in commander mode every
        // member gets 2.5 times health.
        double healthMultiplier = request.mode()
                == LegionSpawnRequest.SpawnMode.ARMY_STANDARD_COMMANDER ? 2.5 : 1.0;
        applyAttributes(guard, leader ? definition.commander() : definition.soldier(), healthMultiplier);
        // Goals are set before the guard is added; the join handler applies them again when a
        // saved guard is loaded.
        LegionGuardGoals.configure(guard);

        // If the level refuses the guard, it is discarded and null is returned, so callers must
        // handle null.
        if (!level.m_7967_(guard)) {
            guard.m_146870_();
            return null;
        }
        if (leader) {
            GuardVoiceHandler.playGuardVoice(level, guard.m_20183_(), MyMod.GUARD_ATTACK, 6.0f);
        }
        return guard;
    }

    private static void initializePersistentData(ServerLevel level, Skeleton guard, LegionSpawnRequest request) {
        CompoundTag data = guard.getPersistentData();
        data.m_128379_("IsKingGuard", true);
        data.m_128379_("IsSummonedKingGuard", true);
        data.m_128379_("NoDrops", true);
        // The spawn tick uses the same server tick counter that the cleanup sweep's interval check
        // uses, while the expiration below uses the game-time clock the sweep compares deadlines
        // against.
        data.m_128356_("mymod:summoned_guard_spawn_tick", level.m_7654_().m_129921_());
        LegionSpawnRequest.LifetimePolicy lifetime = request.lifetimePolicy();
        long durationTicks = lifetime.durationTicks(level);
        // Lifetimes of zero or less store no deadline here; the join handler may then assign the
        // TIMED duration.
        if (durationTicks > 0L) {
            long expiresAt = level.m_7654_().m_129783_().m_46467_() + durationTicks;
            data.m_128356_("fantasyweapons:legion_expires_at", expiresAt);
        }
        if (lifetime.isTestLegion()) {
            data.m_128379_("fantasyweapons:test_legion", true);
        }
        // Army-standard members are tagged with the current ArmyStandardSession id besides the
        // exemption flag.
        if (lifetime == LegionSpawnRequest.LifetimePolicy.ARMY_STANDARD) {
            data.m_128379_("fantasyweapons:army_standard_legion", true);
            data.m_128362_("fantasyweapons:server_session", ArmyStandardSession.id());
        }
        if (request.mode() == LegionSpawnRequest.SpawnMode.ARMY_STANDARD_COMMANDER) {
            data.m_128379_("fantasyweapons:army_standard_champion", true);
        }
    }

    private static void configureEquipment(ServerLevel level,
                                           Skeleton guard,
                                           LegionDefinition definition,
                                           boolean leader) {
        LegionDefinition.MemberProfile profile = leader ? definition.commander() : definition.soldier();
        ItemStack weapon = new ItemStack(profile.weapon());
        weapon.m_41663_(profile.enchantment(), profile.enchantmentLevel());
        guard.m_21008_(InteractionHand.MAIN_HAND, weapon);

        // The leader wears a banner from LegionBannerFactory in the head slot and three trimmed
        // armour pieces, while soldiers get all four pieces.
        if (leader) {
            guard.m_6593_(null);
            guard.m_20340_(false);
            guard.m_8061_(EquipmentSlot.HEAD, LegionBannerFactory.create(definition));
            guard.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
            equipCommanderArmor(level, guard, definition);
        } else {
            equipSoldierArmor(level, guard, definition);
        }
    }

    private static void applyAttributes(Skeleton guard,
                                        LegionDefinition.MemberProfile profile,
                                        double healthMultiplier) {
        // Health is set to the new maximum right after it is raised, so the guard spawns at full
        // health: a profile of 40 in commander mode gives 100.
        double maxHealth = profile.maxHealth() * healthMultiplier;
        guard.m_21051_(Attributes.f_22276_).m_22100_(maxHealth);
        guard.m_21153_((float) maxHealth);
        guard.m_21051_(Attributes.f_22281_).m_22100_(profile.attackDamage());
    }

    private static void equipCommanderArmor(ServerLevel level, Skeleton guard, LegionDefinition definition) {
        guard.m_8061_(EquipmentSlot.CHEST, makeTrimmedArmor(
                Items.f_42481_,
                definition.trimMaterial(),
                definition.trimPattern(),
                level));
        guard.m_8061_(EquipmentSlot.LEGS, makeTrimmedArmor(
                Items.f_42482_,
                definition.trimMaterial(),
                definition.trimPattern(),
                level));
        guard.m_8061_(EquipmentSlot.FEET, makeTrimmedArmor(
                Items.f_42483_,
                definition.trimMaterial(),
                definition.trimPattern(),
                level));
    }

    private static void equipSoldierArmor(ServerLevel level, Skeleton guard, LegionDefinition definition) {
        guard.m_8061_(EquipmentSlot.HEAD, makeTrimmedArmor(Items.f_42468_,
                definition.trimMaterial(), definition.trimPattern(), level));
        guard.m_8061_(EquipmentSlot.CHEST, makeTrimmedArmor(Items.f_42469_,
                definition.trimMaterial(), definition.trimPattern(), level));
        guard.m_8061_(EquipmentSlot.LEGS, makeTrimmedArmor(Items.f_42470_,
                definition.trimMaterial(), definition.trimPattern(), level));
        guard.m_8061_(EquipmentSlot.FEET, makeTrimmedArmor(Items.f_42471_,
                definition.trimMaterial(), definition.trimPattern(), level));
    }

    /**
     * Builds one armour stack with the definition's trim applied, resolving the material and
     * pattern from the level's registries on each call.
     */
    private static ItemStack makeTrimmedArmor(Item armorItem,
                                              ResourceKey<TrimMaterial> materialKey,
                                              ResourceKey<TrimPattern> patternKey,
                                              ServerLevel level) {
        RegistryAccess registryAccess = level.m_9598_();
        Registry<TrimMaterial> materialRegistry = registryAccess.m_175515_(Registries.f_266076_);
        Registry<TrimPattern> patternRegistry = registryAccess.m_175515_(Registries.f_266063_);
        Holder<TrimMaterial> material = materialRegistry.m_246971_(materialKey);
        Holder<TrimPattern> pattern = patternRegistry.m_246971_(patternKey);

        ItemStack armor = new ItemStack((ArmorItem) armorItem);
        ArmorTrim trim = new ArmorTrim(material, pattern);
        ArmorTrim.m_266570_(registryAccess, armor, trim);
        return armor;
    }
}
