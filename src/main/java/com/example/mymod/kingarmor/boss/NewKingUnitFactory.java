/*
 * Builds and outfits the entities of the king encounter: the boss, old-kingdom legion members and
 * expedition members. Each create method gets a fresh entity from its registered type and returns
 * null if none comes back. It then stamps the shared encounter id, applies flag calls and equips
 * gear, and marks damageable equipment unbreakable before setting health. Old-kingdom members are
 * dressed through equip, which uses trimmed for kind-specific armor trims and createBanner for
 * champion headgear, with addPattern building each banner layer. Equipment has to be in its slots
 * before makeEquipmentUnbreakable runs, because it only touches stacks already equipped.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.legion.LegionBannerFactory;

import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.armortrim.TrimMaterials;
import net.minecraft.world.item.armortrim.TrimPattern;
import net.minecraft.world.item.armortrim.TrimPatterns;

final class NewKingUnitFactory {
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private NewKingUnitFactory() {
    }

    /**
     * Health is 500 times healthMultiplier. For 1.5 that gives 750, which goes straight to
     * m_21153_, while the attribute base receives baseHealthForTarget(750) rather than 750 itself.
     */
    static NewKingBossEntity createBoss(ServerLevel level, UUID encounterId, double healthMultiplier) {
        NewKingBossEntity boss = ModEntityTypes.NEW_KING_BOSS.get().m_20615_(level);
        if (boss == null) {
            return null;
        }

        boss.setEncounterId(encounterId);
        boss.configureEquipment();
        // Runs after configureEquipment so that the boss's own gear is already present to be
        // tagged.
        makeEquipmentUnbreakable(boss);
        boss.m_6593_(null);
        boss.m_20340_(false);
        boss.m_21557_(true);
        boss.m_20331_(true);

        double maximum = 500.0D * healthMultiplier;
        boss.m_21051_(Attributes.f_22276_).m_22100_(NewKingBossEntity.baseHealthForTarget(maximum));
        boss.m_21153_((float) maximum);
        return boss;
    }

    /**
     * Unlike the boss, only champions scale with healthMultiplier; ordinary members always get 25
     * whatever multiplier is passed.
     */
    static OldKingdomLegionEntity createLegionMember(ServerLevel level,
                                                     UUID encounterId,
                                                     OldKingdomLegionKind kind,
                                                     boolean champion,
                                                     double healthMultiplier) {
        OldKingdomLegionEntity member = ModEntityTypes.OLD_KINGDOM_LEGION.get().m_20615_(level);
        if (member == null) {
            return null;
        }

        member.setEncounterId(encounterId);
        member.setLegionKind(kind);
        member.setChampion(champion);
        member.m_6593_(null);
        member.m_20340_(false);
        member.m_21530_();
        member.m_21553_(false);
        member.suppressEquipmentDrops();
        // Equipping comes before the unbreakable pass so the new stacks are included in it.
        equip(level, member, kind, champion);
        makeEquipmentUnbreakable(member);

        // Example: a JINJUN champion with multiplier 2 gets 450 * 2 = 900. A non-champion of any
        // kind gets 25 with no scaling.
        double maximum = champion ? championBaseHealth(kind) : 25.0D;
        if (champion) {
            maximum *= healthMultiplier;
        }
        member.m_21051_(Attributes.f_22276_).m_22100_(maximum);
        member.m_21051_(Attributes.f_22281_).m_22100_(champion ? 1.0D : 1.0D);
        member.m_21051_(Attributes.f_22284_).m_22100_(champion ? 4.0D : 0.0D);
        member.m_21051_(Attributes.f_22285_).m_22100_(champion ? 2.0D : 0.0D);
        member.m_21153_((float) maximum);
        return member;
    }

    /**
     * These are the champion health values before scaling. The switch expression has no default,
     * so adding a new kind breaks compilation here and in every other kind switch until each one
     * handles it.
     */
    static double championBaseHealth(OldKingdomLegionKind kind) {
        return switch (kind) {
            case YUESHEN -> 350.0D;
            case JINJUN -> 450.0D;
            case HUGUAN -> 300.0D;
        };
    }

    /**
     * Expedition members take no health multiplier, and their gear depends only on the captain and
     * archer flags, not on any kind.
     */
    static ExpeditionLegionEntity createExpeditionMember(ServerLevel level,
                                                         UUID encounterId,
                                                         boolean captain,
                                                         boolean archer) {
        ExpeditionLegionEntity member = ModEntityTypes.EXPEDITION_LEGION.get().m_20615_(level);
        if (member == null) {
            return null;
        }

        member.setEncounterId(encounterId);
        member.setCaptain(captain);
        member.setArcher(archer);
        member.m_6593_(null);
        member.m_20340_(false);
        member.m_21530_();
        member.m_21553_(false);
        member.suppressEquipmentDrops();

        member.m_8061_(EquipmentSlot.HEAD,
                captain ? LegionBannerFactory.createExpeditionBanner() : new ItemStack(MyMod.KINGDOM_IRON_GUARD_HELMET.get()));
        member.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGDOM_IRON_GUARD_CHESTPLATE.get()));
        member.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGDOM_IRON_GUARD_LEGGINGS.get()));
        member.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGDOM_IRON_GUARD_BOOTS.get()));
        // The archer flag is checked before captain here, while the health choice below checks
        // captain first. A member that is both therefore carries the archer weapon but gets 70
        // health.
        member.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(archer
                ? Items.f_42411_
                : captain ? Items.f_42386_ : Items.f_42383_));
        // Only captains receive an offhand item.
        if (captain) {
            member.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        }
        makeEquipmentUnbreakable(member);

        // Captain 70, else archer 25, else 30.
        double maximum = captain ? 70.0D : archer ? 25.0D : 30.0D;
        member.m_21051_(Attributes.f_22276_).m_22100_(maximum);
        member.m_21051_(Attributes.f_22281_).m_22100_(1.0D);
        member.m_21153_((float) maximum);
        return member;
    }

    /**
     * Champions wear the kind's banner as headgear, three trimmed armor pieces, an offhand item
     * and a kind-specific main-hand item from the mod. Other members wear four trimmed pieces from
     * a different armor set and hold a common main-hand item.
     */
    private static void equip(ServerLevel level,
                              OldKingdomLegionEntity member,
                              OldKingdomLegionKind kind,
                              boolean champion) {
        if (champion) {
            member.m_8061_(EquipmentSlot.HEAD, createBanner(kind));
            member.m_8061_(EquipmentSlot.CHEST, trimmed(level, Items.f_42481_, kind));
            member.m_8061_(EquipmentSlot.LEGS, trimmed(level, Items.f_42482_, kind));
            member.m_8061_(EquipmentSlot.FEET, trimmed(level, Items.f_42483_, kind));
            member.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
            Item item = switch (kind) {
                case YUESHEN -> MyMod.MOON_RITE.get();
                case JINJUN -> MyMod.BLAZING_SUN.get();
                case HUGUAN -> MyMod.SPIRIT_FOX.get();
            };
            member.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        } else {
            member.m_8061_(EquipmentSlot.HEAD, trimmed(level, Items.f_42468_, kind));
            member.m_8061_(EquipmentSlot.CHEST, trimmed(level, Items.f_42469_, kind));
            member.m_8061_(EquipmentSlot.LEGS, trimmed(level, Items.f_42470_, kind));
            member.m_8061_(EquipmentSlot.FEET, trimmed(level, Items.f_42471_, kind));
            member.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
        }
    }

    /**
     * Reads the trim material and pattern registries from the level's registry access. Each kind
     * picks one material key and one pattern key, and both are looked up in those registries and
     * attached to a new stack of the source item.
     */
    private static ItemStack trimmed(ServerLevel level, Item source, OldKingdomLegionKind kind) {
        RegistryAccess access = level.m_9598_();
        Registry<TrimMaterial> materials = access.m_175515_(Registries.f_266076_);
        Registry<TrimPattern> patterns = access.m_175515_(Registries.f_266063_);
        ResourceKey<TrimMaterial> materialKey = switch (kind) {
            case YUESHEN -> TrimMaterials.f_265872_;
            case JINJUN -> TrimMaterials.f_265937_;
            case HUGUAN -> TrimMaterials.f_265870_;
        };
        ResourceKey<TrimPattern> patternKey = switch (kind) {
            case YUESHEN -> TrimPatterns.f_265866_;
            case JINJUN -> TrimPatterns.f_276573_;
            case HUGUAN -> TrimPatterns.f_266091_;
        };
        // The cast requires source to be an ArmorItem; any other item throws ClassCastException
        // here.
        ItemStack result = new ItemStack((ArmorItem) source);
        ArmorTrim.m_266570_(
                access,
                result,
                new ArmorTrim(materials.m_246971_(materialKey), patterns.m_246971_(patternKey)));
        return result;
    }

    /**
     * Produces a banner whose base item and three layers depend on kind. The list order is the
     * layer order: "gra" first, then "mc", then a kind-specific pattern on top.
     */
    static ItemStack createBanner(OldKingdomLegionKind kind) {
        ItemStack banner = new ItemStack(switch (kind) {
            case JINJUN -> Items.f_42664_;
            case YUESHEN -> Items.f_42671_;
            case HUGUAN -> Items.f_42660_;
        });
        ListTag patterns = new ListTag();
        addPattern(patterns, "gra", switch (kind) {
            case JINJUN -> DyeColor.ORANGE;
            case YUESHEN -> DyeColor.LIGHT_BLUE;
            case HUGUAN -> DyeColor.BROWN;
        });
        addPattern(patterns, "mc", switch (kind) {
            case JINJUN -> DyeColor.RED;
            case YUESHEN -> DyeColor.WHITE;
            case HUGUAN -> DyeColor.BLACK;
        });
        addPattern(patterns, switch (kind) {
            case JINJUN -> "flo";
            case YUESHEN -> "moj";
            case HUGUAN -> "cre";
        }, switch (kind) {
            case JINJUN -> DyeColor.ORANGE;
            case YUESHEN -> DyeColor.LIGHT_GRAY;
            case HUGUAN -> DyeColor.BROWN;
        });
        // The patterns are stored under BlockEntityTag as a list named Patterns.
        banner.m_41698_("BlockEntityTag").m_128365_("Patterns", patterns);
        return banner;
    }

    /**
     * Each layer is a compound holding the pattern id as a string and the dye color's numeric id
     * from m_41060_.
     */
    private static void addPattern(ListTag patterns, String id, DyeColor color) {
        CompoundTag pattern = new CompoundTag();
        pattern.m_128359_("Pattern", id);
        pattern.m_128405_("Color", color.m_41060_());
        patterns.add(pattern);
    }

    /**
     * Walks every equipment slot. Empty stacks and stacks that fail m_41763_ are skipped; each
     * remaining stack gets Unbreakable set to true in its tag.
     */
    private static void makeEquipmentUnbreakable(LivingEntity entity) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.m_6844_(slot);
            if (!stack.m_41619_() && stack.m_41763_()) {
                stack.m_41784_().m_128379_("Unbreakable", true);
            }
        }
    }
}
