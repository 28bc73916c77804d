/*
 * A skeleton-based boss-faction mob whose encounter, legion kind, champion flag, entrance
 * countdown, dissolve start tick and epilogue flag are held in synced entity data. m_8119_ runs
 * the entrance countdown and dissolve timer on the server and emits dust in the kind's colour.
 * When the countdown ends, it clears the two entrance flags only if the linked encounter exists
 * and is not in a locked phase. getDissolveProgress turns the stored start tick into a 0-to-1
 * fraction over DISSOLVE_DURATION ticks, and m_7380_ and m_7378_ copy each synced value to and
 * from the tag.
 */
package com.example.mymod.kingarmor.boss;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public final class OldKingdomLegionEntity extends Skeleton implements BossFactionEntity {
    /**
     * Length of the dissolve in ticks; with 120, progress reaches 0.5 sixty ticks after
     * startDissolving.
     */
    public static final int DISSOLVE_DURATION = 120;

    private static final EntityDataAccessor<Optional<UUID>> ENCOUNTER_ID = SynchedEntityData
            .m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData
            .m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> CHAMPION = SynchedEntityData
            .m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> ENTRANCE_TICKS = SynchedEntityData
            .m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Game time at which dissolving began, or -1 while it has not started; the sign alone tells
     * whether dissolving is under way.
     */
    private static final EntityDataAccessor<Integer> DISSOLVE_START = SynchedEntityData
            .m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> EPILOGUE_NPC = SynchedEntityData
            .m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135035_);

    public OldKingdomLegionEntity(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21530_();
        this.m_21553_(false);
    }

    /**
     * Starts from the Skeleton attribute set and overrides seven values; f_22278_ starts at 0 and
     * is raised to 0.35 by setChampion.
     */
    public static AttributeSupplier.Builder m_32166_() {
        return Skeleton.m_32166_()
                .m_22268_(Attributes.f_22276_, 400.0D)
                .m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22284_, 4.0D)
                .m_22268_(Attributes.f_22285_, 2.0D)
                .m_22268_(Attributes.f_22279_, 0.29D)
                .m_22268_(Attributes.f_22277_, 128.0D)
                .m_22268_(Attributes.f_22278_, 0.0D);
    }

    @Override
    protected void m_8099_() {
        // Only floating and looking goals are registered, and super is not called, so none of the
        // superclass goals from this method are added.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 32.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults match the unset state: no encounter, the JINJUN kind, no champion, no entrance
        // countdown and a dissolve start of -1.
        this.f_19804_.m_135372_(ENCOUNTER_ID, Optional.empty());
        this.f_19804_.m_135372_(KIND, OldKingdomLegionKind.JINJUN.index());
        this.f_19804_.m_135372_(CHAMPION, false);
        this.f_19804_.m_135372_(ENTRANCE_TICKS, 0);
        this.f_19804_.m_135372_(DISSOLVE_START, -1);
        this.f_19804_.m_135372_(EPILOGUE_NPC, false);
    }

    @Override
    public UUID getEncounterId() {
        // Returns new UUID(0L, 0L) when no encounter is set, so the result is never null.
        return this.f_19804_.m_135370_(ENCOUNTER_ID).orElse(new UUID(0L, 0L));
    }

    @Override
    public void setEncounterId(UUID encounterId) {
        this.f_19804_.m_135381_(ENCOUNTER_ID, Optional.of(encounterId));
    }

    public OldKingdomLegionKind getLegionKind() {
        // The kind is stored as its index; byIndex maps it back, including indices read from a tag
        // in m_7378_.
        return OldKingdomLegionKind.byIndex(this.f_19804_.m_135370_(KIND));
    }

    public void setLegionKind(OldKingdomLegionKind kind) {
        this.f_19804_.m_135381_(KIND, kind.index());
    }

    public boolean isChampion() {
        return this.f_19804_.m_135370_(CHAMPION);
    }

    /**
     * Keeps the synced flag and the base of attribute f_22278_ in step: true sets 0.35, false sets
     * 0.0. If the attribute instance is absent, only the flag changes.
     */
    public void setChampion(boolean champion) {
        this.f_19804_.m_135381_(CHAMPION, champion);
        AttributeInstance resistance = this.m_21051_(Attributes.f_22278_);
        if (resistance != null) {
            resistance.m_22100_(champion ? 0.35D : 0.0D);
        }
    }

    public boolean isEpilogueNpc() {
        return this.f_19804_.m_135370_(EPILOGUE_NPC);
    }

    public void setEpilogueNpc(boolean epilogueNpc) {
        this.f_19804_.m_135381_(EPILOGUE_NPC, epilogueNpc);
    }

    public int getEntranceTicks() {
        return this.f_19804_.m_135370_(ENTRANCE_TICKS);
    }

    /**
     * Negative counts are stored as 0, and both setters receive ticks > 0. An entrance of 40 turns
     * both flags on, while 0 or less turns them off at once. m_8119_ then counts the stored value
     * down.
     */
    public void setEntranceTicks(int ticks) {
        this.f_19804_.m_135381_(ENTRANCE_TICKS, Math.max(0, ticks));
        this.m_20331_(ticks > 0);
        this.m_21557_(ticks > 0);
    }

    public void startDissolving() {
        // Records the game time only on the first call, so later calls leave the start, and the
        // progress, unchanged.
        if (this.f_19804_.m_135370_(DISSOLVE_START) < 0) {
            this.f_19804_.m_135381_(DISSOLVE_START, (int) this.m_9236_().m_46467_());
        }
    }

    public float getDissolveProgress(float partialTick) {
        int start = this.f_19804_.m_135370_(DISSOLVE_START);
        if (start < 0) {
            return 0.0F;
        }
        // Elapsed ticks plus partialTick, divided by DISSOLVE_DURATION and clamped to 0..1: a
        // start of 1000, time 1060 and partialTick 0 give 60/120 = 0.5.
        return Mth.m_14036_(((int) this.m_9236_().m_46467_() - start + partialTick) / (float) DISSOLVE_DURATION, 0.0F, 1.0F);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The greater-than-zero check keeps the one-per-tick countdown from going below zero.
        if (!this.m_9236_().m_5776_() && this.getEntranceTicks() > 0) {
            int remaining = this.getEntranceTicks() - 1;
            this.f_19804_.m_135381_(ENTRANCE_TICKS, remaining);
            // Dust appears only when remaining is even, so a 20-tick entrance emits ten bursts, at
            // remaining 18 down to 0.
            if (remaining % 2 == 0 && this.m_9236_() instanceof ServerLevel serverLevel) {
                int color = this.getLegionKind().color();
                // Splits the packed 0xRRGGBB colour into 0..1 channels: 0xFF8000 becomes 1.0,
                // about 0.502 and 0.0.
                Vector3f rgb = new Vector3f(((color >> 16) & 0xFF) / 255.0F,
                        ((color >> 8) & 0xFF) / 255.0F,
                        (color & 0xFF) / 255.0F);
                // Centred at 55% of the entity's height, with seven particles for a champion and
                // four otherwise, spread 0.28 sideways and 42% of the height vertically.
                serverLevel.m_8767_(new DustParticleOptions(rgb, 1.3F),
                        this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.55D, this.m_20189_(),
                        this.isChampion() ? 7 : 4, 0.28D, this.m_20206_() * 0.42D, 0.28D, 0.01D);
            }
            // Only the tick that reaches zero decides on release; calling setEntranceTicks(0)
            // instead would pass false to both setters with no phase check.
            if (remaining == 0) {
                // Stay frozen while the encounter is in a locked phase or missing
                boolean transitionLocked = NewKingEncounterManager.encounter(this)
                        .map(encounter -> encounter.phase() == NewKingEncounterPhase.LONE_KING_TRANSITION
                                || encounter.phase() == NewKingEncounterPhase.VICTORY
                                || encounter.phase() == NewKingEncounterPhase.RESETTING)
                        .orElse(true);
                // When locked, this method never releases the flags later, because the countdown
                // is already zero and this branch no longer runs.
                if (!transitionLocked) {
                    this.m_20331_(false);
                    this.m_21557_(false);
                }
            }
        }
        // Dissolve dust every eighth tick while a start is recorded and progress is below 1, so
        // emission stops once 120 ticks have elapsed.
        if (!this.m_9236_().m_5776_() && this.f_19804_.m_135370_(DISSOLVE_START) >= 0
                && this.f_19797_ % 8 == 0 && this.getDissolveProgress(0.0F) < 1.0F
                && this.m_9236_() instanceof ServerLevel serverLevel) {
            int color = this.getLegionKind().color();
            Vector3f rgb = new Vector3f(((color >> 16) & 0xFF) / 255.0F,
                    ((color >> 8) & 0xFF) / 255.0F,
                    (color & 0xFF) / 255.0F);
            serverLevel.m_8767_(new DustParticleOptions(rgb, 1.0F),
                    this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.55D, this.m_20189_(),
                    this.isChampion() ? 7 : 4, 0.30D, this.m_20206_() * 0.45D, 0.30D, 0.015D);
        }
    }

    @Override
    public boolean m_7307_(Entity entity) {
        // Any entity that NewKingCombatRules.sameEncounter matches with this one counts; otherwise
        // the superclass rule decides.
        return NewKingCombatRules.sameEncounter(this, entity) || super.m_7307_(entity);
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        // Drops no custom death loot.
    }

    public void suppressEquipmentDrops() {
        // Sets the drop chance of each hand and armour slot to 0 and leaves slots of other types
        // untouched.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.HAND || slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                this.m_21409_(slot, 0.0F);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128362_("EncounterId", this.getEncounterId());
        tag.m_128405_("LegionKind", this.getLegionKind().index());
        tag.m_128379_("Champion", this.isChampion());
        tag.m_128405_("EntranceTicks", this.getEntranceTicks());
        // DissolveStart is saved raw, so -1 round-trips as not started.
        tag.m_128405_("DissolveStart", this.f_19804_.m_135370_(DISSOLVE_START));
        tag.m_128379_("EpilogueNpc", this.isEpilogueNpc());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The encounter is applied only when the key is present, so the empty default survives a
        // tag without it.
        if (tag.m_128403_("EncounterId")) {
            this.setEncounterId(tag.m_128342_("EncounterId"));
        }
        this.setLegionKind(OldKingdomLegionKind.byIndex(tag.m_128451_("LegionKind")));
        // Goes through setChampion so the attribute base is restored along with the flag.
        this.setChampion(tag.m_128471_("Champion"));
        // Written directly rather than through setEntranceTicks, so loading does not call the two
        // flag setters; negative counts are clamped to 0.
        this.f_19804_.m_135381_(ENTRANCE_TICKS, Math.max(0, tag.m_128451_("EntranceTicks")));
        // A tag without DissolveStart loads as -1, meaning not dissolving.
        this.f_19804_.m_135381_(DISSOLVE_START, tag.m_128441_("DissolveStart") ? tag.m_128451_("DissolveStart") : -1);
        this.setEpilogueNpc(tag.m_128471_("EpilogueNpc"));
    }
}
