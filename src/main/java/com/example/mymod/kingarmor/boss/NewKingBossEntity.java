/*
 * Defines the encounter's main boss: a monster with fixed attributes, a small goal set, king's
 * gear with zero drop chance, and a block of synched values that carry encounter state to clients,
 * such as phase, masks, counters and per-kind champion health. Most accessors are thin reads and
 * writes of those values; phase reads are clamped to a valid ordinal, and two expedition counters
 * are floored at zero. The team color brightens with conquest layers, and entities of the same
 * encounter count as allies. Saving stores only the encounter id, the phase and the epilogue flag.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** 新版王战的主Boss。 */
public final class NewKingBossEntity extends Monster implements BossFactionEntity {
    /**
     * Divisor that turns a target maximum health into the base attribute value.
     */
    private static final double CROWN_MAX_HEALTH_FACTOR = 1.40;
    private static final EntityDataAccessor<Optional<UUID>> ENCOUNTER_ID =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CONQUEST_LAYERS =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CHAMPION_MASK =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ARMY_MASK =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SOLDIER_COUNT =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> REMAINING_REVIVES =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EXPEDITION_COUNT =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EXPEDITION_KILLS =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EXPEDITION_REINFORCEMENT_TICKS =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> EXPEDITION_ARRIVED =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> REINFORCEMENT_KIND =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> WARNING =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> JINJUN_HEALTH =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> YUESHEN_HEALTH =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> HUGUAN_HEALTH =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> EPILOGUE_NPC =
            SynchedEntityData.m_135353_(NewKingBossEntity.class, EntityDataSerializers.f_135035_);

    public NewKingBossEntity(EntityType<? extends Monster> type, Level level) {
        // Gives no experience, is kept from despawning and cannot pick up items.
        super(type, level); f_21364_ = 0; m_21530_(); m_21553_(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Apart from max health the values are fixed: damage 1, armor 1, no toughness, speed 0.29,
        // follow range 128 and knockback resistance 0.55.
        return Monster.m_33035_()
                // 按王冠系数折算基础血量，使穿戴王冠后达到目标最大值。
                .m_22268_(Attributes.f_22276_, baseHealthForTarget(500.0))
                .m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22284_, 1.0)
                .m_22268_(Attributes.f_22285_, 0.0).m_22268_(Attributes.f_22279_, 0.29)
                .m_22268_(Attributes.f_22277_, 128.0).m_22268_(Attributes.f_22278_, 0.55);
    }

    // 由目标最大血量反推未计王冠加成的基础血量。
    static double baseHealthForTarget(double targetMaximum) {
        // Example: a target of 500 gives 500 / 1.40, about 357.14, and multiplying by 1.40 again
        // returns 500.
        return targetMaximum / CROWN_MAX_HEALTH_FACTOR;
    }

    @Override
    protected void m_8099_() {
        // Floating has top priority, and only looking goals follow (players within 32). No
        // movement or attack goal is registered here.
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 32.0f));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults: no encounter id, the INTRO phase stored as an ordinal, 7 revives, -1 for
        // reinforcement ticks and kind, and 1000 for each champion health value.
        f_19804_.m_135372_(ENCOUNTER_ID, Optional.empty());
        f_19804_.m_135372_(PHASE, NewKingEncounterPhase.INTRO.ordinal());
        f_19804_.m_135372_(CONQUEST_LAYERS, 0); f_19804_.m_135372_(CHAMPION_MASK, 0);
        f_19804_.m_135372_(ARMY_MASK, 0); f_19804_.m_135372_(SOLDIER_COUNT, 0);
        f_19804_.m_135372_(REMAINING_REVIVES, 7); f_19804_.m_135372_(EXPEDITION_COUNT, 0);
        f_19804_.m_135372_(EXPEDITION_KILLS, 0); f_19804_.m_135372_(EXPEDITION_REINFORCEMENT_TICKS, -1);
        f_19804_.m_135372_(EXPEDITION_ARRIVED, false);
        f_19804_.m_135372_(REINFORCEMENT_KIND, -1); f_19804_.m_135372_(WARNING, 0);
        f_19804_.m_135372_(JINJUN_HEALTH, 1000);
        f_19804_.m_135372_(YUESHEN_HEALTH, 1000);
        f_19804_.m_135372_(HUGUAN_HEALTH, 1000);
        f_19804_.m_135372_(EPILOGUE_NPC, false);
    }

    /**
     * Fills head, chest, legs, feet and main hand with the mod's items; the offhand is not set
     * here.
     */
    public void configureEquipment() {
        m_146915_(true);
        m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
        m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
        m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
        m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
        m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.Ochokochi.get()));
        // Zero drop chance for every hand and armor slot keeps the equipped gear from dropping on
        // death.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.HAND || slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                m_21409_(slot, 0.0f);
            }
        }
    }

    /**
     * Never returns null: with no id set, it returns a UUID built from two zero longs, and that is
     * the value saving writes.
     */
    public UUID getEncounterId() { return f_19804_.m_135370_(ENCOUNTER_ID).orElse(new UUID(0L, 0L)); }
    /**
     * Always stores a present value, so once an id is set this setter cannot clear it.
     */
    public void setEncounterId(UUID id) { f_19804_.m_135381_(ENCOUNTER_ID, Optional.of(id)); }
    public NewKingEncounterPhase getEncounterPhase() {
        NewKingEncounterPhase[] values = NewKingEncounterPhase.values();
        // The stored ordinal is clamped, so a negative value reads as the first phase and any
        // value past the end reads as the last.
        return values[Math.max(0, Math.min(values.length - 1, f_19804_.m_135370_(PHASE)))];
    }
    public void setEncounterPhase(NewKingEncounterPhase value) { f_19804_.m_135381_(PHASE, value.ordinal()); }
    public int getConquestLayers() { return f_19804_.m_135370_(CONQUEST_LAYERS); }
    public void setConquestLayers(int value) { f_19804_.m_135381_(CONQUEST_LAYERS, value); }
    public int getChampionMask() { return f_19804_.m_135370_(CHAMPION_MASK); }
    public void setChampionMask(int value) { f_19804_.m_135381_(CHAMPION_MASK, value); }
    public int getArmyMask() { return f_19804_.m_135370_(ARMY_MASK); }
    public void setArmyMask(int value) { f_19804_.m_135381_(ARMY_MASK, value); }
    public int getSoldierCount() { return f_19804_.m_135370_(SOLDIER_COUNT); }
    public void setSoldierCount(int value) { f_19804_.m_135381_(SOLDIER_COUNT, value); }
    public int getRemainingRevives() { return f_19804_.m_135370_(REMAINING_REVIVES); }
    public void setRemainingRevives(int value) { f_19804_.m_135381_(REMAINING_REVIVES, value); }
    public int getExpeditionCount() { return f_19804_.m_135370_(EXPEDITION_COUNT); }
    /**
     * Expedition count and kill progress are floored at 0; the other setters store values as
     * given.
     */
    public void setExpeditionCount(int value) { f_19804_.m_135381_(EXPEDITION_COUNT, Math.max(0, value)); }
    public int getExpeditionKillProgress() { return f_19804_.m_135370_(EXPEDITION_KILLS); }
    public void setExpeditionKillProgress(int value) {
        f_19804_.m_135381_(EXPEDITION_KILLS, Math.max(0, value));
    }
    /** Ticks until the next expedition reinforcement; starts at -1. */
    public int getExpeditionReinforcementTicks() { return f_19804_.m_135370_(EXPEDITION_REINFORCEMENT_TICKS); }
    public void setExpeditionReinforcementTicks(int value) {
        f_19804_.m_135381_(EXPEDITION_REINFORCEMENT_TICKS, value);
    }
    public boolean hasExpeditionArrived() { return f_19804_.m_135370_(EXPEDITION_ARRIVED); }
    public void setExpeditionArrived(boolean value) { f_19804_.m_135381_(EXPEDITION_ARRIVED, value); }
    public int getReinforcementKind() { return f_19804_.m_135370_(REINFORCEMENT_KIND); }
    public void setReinforcementKind(int value) { f_19804_.m_135381_(REINFORCEMENT_KIND, value); }
    public int getWarning() { return f_19804_.m_135370_(WARNING); }
    public void setWarning(int value) { f_19804_.m_135381_(WARNING, value); }
    public boolean isEpilogueNpc() { return f_19804_.m_135370_(EPILOGUE_NPC); }
    public void setEpilogueNpc(boolean value) { f_19804_.m_135381_(EPILOGUE_NPC, value); }

    /**
     * Team color as a packed RGB integer built from three shifted channels.
     */
    @Override public int m_19876_() {
        // A warning value of exactly 1 replaces the layer-based color.
        if (getWarning() == 1) return 0xFFF3A0;
        // Each channel moves linearly from (198, 118, 28) at 0 layers to (255, 220, 96) at 30
        // layers or more. At 15 layers the factor is 0.5, which gives (227, 169, 62).
        float factor = Math.min(1.0f, getConquestLayers() / 30.0f);
        return (Math.round(198 + 57 * factor) << 16) | (Math.round(118 + 102 * factor) << 8)
                | Math.round(28 + 68 * factor);
    }

    /**
     * The switch covers every kind, so each kind maps to its own synched value.
     */
    public int getChampionHealth(OldKingdomLegionKind kind) {
        return f_19804_.m_135370_(switch (kind) { case JINJUN -> JINJUN_HEALTH; case YUESHEN -> YUESHEN_HEALTH; case HUGUAN -> HUGUAN_HEALTH; });
    }

    public void setChampionHealth(OldKingdomLegionKind kind, int value) {
        // Writes go to the same per-kind value that getChampionHealth reads, with no range check.
        f_19804_.m_135381_(switch (kind) { case JINJUN -> JINJUN_HEALTH; case YUESHEN -> YUESHEN_HEALTH; case HUGUAN -> HUGUAN_HEALTH; }, value);
    }

    /**
     * Any entity the combat rules place in the same encounter counts as an ally; otherwise the
     * inherited team check decides.
     */
    @Override public boolean m_7307_(Entity entity) { return NewKingCombatRules.sameEncounter(this, entity) || super.m_7307_(entity); }
    /**
     * Left empty, so no custom death loot is added.
     */
    @Override protected void m_7472_(DamageSource source, int looting, boolean killerPlayer) {}

    @Override public void m_7380_(CompoundTag tag) {
        // Only the id, the phase ordinal and the epilogue flag are saved. Every other synched
        // value starts from its defineSynchedData default when the entity is loaded.
        super.m_7380_(tag); tag.m_128362_("EncounterId", getEncounterId());
        tag.m_128405_("EncounterPhase", getEncounterPhase().ordinal());
        tag.m_128379_("EpilogueNpc", isEpilogueNpc());
    }

    @Override public void m_7378_(CompoundTag tag) {
        // A tag without a UUID leaves the current id. A missing phase reads as 0 and, like any
        // out-of-range value, is clamped into the phase list.
        super.m_7378_(tag); if (tag.m_128403_("EncounterId")) setEncounterId(tag.m_128342_("EncounterId"));
        int loadedPhase = tag.m_128451_("EncounterPhase"); NewKingEncounterPhase[] phases = NewKingEncounterPhase.values();
        setEncounterPhase(phases[Math.max(0, Math.min(phases.length - 1, loadedPhase))]);
        setEpilogueNpc(tag.m_128471_("EpilogueNpc"));
    }
}
