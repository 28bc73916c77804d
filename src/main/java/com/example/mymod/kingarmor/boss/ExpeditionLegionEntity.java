/*
 * A skeleton-based boss minion keeps its encounter id, captain and archer roles, retreat flag and
 * entrance countdown in synced entity data, and its server-side tick counts down the entrance and
 * tracks leaps. Captains launch through tryStartLeap at a living target or startArrivalLeap at a
 * point. Both set a velocity, switch AI off with m_21557_(true) and start leapTicks at 1. The tick
 * then calls landLeap, which restores AI and strikes nearby boss-faction mobs of the same
 * encounter. Arrows it fires are tagged and cannot be picked up, and save and load carry the flags
 * and the leap cooldown.
 */
package com.example.mymod.kingarmor.boss;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ExpeditionLegionEntity extends Skeleton {
    /**
     * Each arrow this mob fires stores true under this key in its persistent data, so other code
     * can recognise it.
     */
    public static final String EXPEDITION_ARROW_KEY = "fantasyweapons:expedition_arrow";
    /**
     * An empty Optional means no encounter is assigned; getEncounterId substitutes a constant UUID
     * so callers never receive null.
     */
    private static final EntityDataAccessor<Optional<UUID>> ENCOUNTER_ID =
            SynchedEntityData.m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> CAPTAIN =
            SynchedEntityData.m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ARCHER =
            SynchedEntityData.m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> RETREATING =
            SynchedEntityData.m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135035_);
    /**
     * A positive value means the mob is still in its entrance phase; the server tick lowers it by
     * one per tick.
     */
    private static final EntityDataAccessor<Integer> ENTRANCE_TICKS =
            SynchedEntityData.m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Zero means no leap is in flight; during a leap it counts up from 1 on each server tick until
     * landLeap resets it.
     */
    private int leapTicks;
    /**
     * Game time before which tryStartLeap refuses to start; both leap methods set it 160 ticks
     * past launch, and it is saved.
     */
    private long nextLeapAt;

    public ExpeditionLegionEntity(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21530_();
        this.m_21553_(false);
    }

    public static AttributeSupplier.Builder m_32166_() {
        return Skeleton.m_32166_()
                .m_22268_(Attributes.f_22276_, 60.0D)
                .m_22268_(Attributes.f_22281_, 1.0D)
                .m_22268_(Attributes.f_22284_, 0.0D)
                .m_22268_(Attributes.f_22285_, 0.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22283_, 4.0D)
                .m_22268_(Attributes.f_22277_, 128.0D)
                .m_22268_(Attributes.f_22278_, 0.35D);
    }

    @Override
    protected void m_8099_() {
        // super is not called, so only these three goals are registered here.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // super runs first so the parent's keys exist; every key read by the getters needs its
        // default defined here.
        this.f_19804_.m_135372_(ENCOUNTER_ID, Optional.empty());
        this.f_19804_.m_135372_(CAPTAIN, false);
        this.f_19804_.m_135372_(ARCHER, false);
        this.f_19804_.m_135372_(RETREATING, false);
        this.f_19804_.m_135372_(ENTRANCE_TICKS, 0);
    }

    public UUID getEncounterId() {
        return this.f_19804_.m_135370_(ENCOUNTER_ID).orElse(new UUID(0L, 0L));
    }

    /**
     * The id is also copied into the persistent data under a second key, which stays in step only
     * through this setter.
     */
    public void setEncounterId(UUID id) {
        this.f_19804_.m_135381_(ENCOUNTER_ID, Optional.of(id));
        this.getPersistentData().m_128362_("fantasyweapons:ember_throne_team_id", id);
    }

    public boolean isCaptain() {
        return this.f_19804_.m_135370_(CAPTAIN);
    }

    public void setCaptain(boolean value) {
        this.f_19804_.m_135381_(CAPTAIN, value);
    }

    public boolean isArcher() {
        return this.f_19804_.m_135370_(ARCHER);
    }

    public void setArcher(boolean value) {
        this.f_19804_.m_135381_(ARCHER, value);
    }

    public boolean isRetreating() {
        return this.f_19804_.m_135370_(RETREATING);
    }

    /**
     * AI is re-enabled, the target and aggression are cleared and m_20331_ is set to true; zeroing
     * leapTicks cancels a pending landing, so no landLeap blast follows a retreat.
     */
    public void beginRetreat() {
        this.f_19804_.m_135381_(RETREATING, true);
        this.f_19804_.m_135381_(ENTRANCE_TICKS, 0);
        this.m_21557_(false);
        this.m_6710_(null);
        this.m_21561_(false);
        this.m_5810_();
        this.m_20331_(true);
        this.leapTicks = 0;
    }

    public int getEntranceTicks() {
        return this.f_19804_.m_135370_(ENTRANCE_TICKS);
    }

    public void setEntranceTicks(int ticks) {
        // Only the stored value is clamped: both flags test the raw ticks, so a negative input
        // acts like 0.
        this.f_19804_.m_135381_(ENTRANCE_TICKS, Math.max(0, ticks));
        // While the countdown is positive, m_20331_ is on and AI is off; the tick reverses both
        // when the count reaches 0.
        this.m_20331_(ticks > 0);
        this.m_21557_(ticks > 0);
    }

    public boolean tryStartLeap(LivingEntity target) {
        // The leap needs a captain that is not retreating, is not already leaping, stands on the
        // ground, has passed its cooldown and has a live target.
        if (!this.isCaptain() || this.isRetreating() || this.leapTicks > 0 || !this.m_20096_()
                || this.m_9236_().m_46467_() < this.nextLeapAt
                || target == null || !target.m_6084_()) {
            return false;
        }
        // Y is zeroed, so height differences do not count toward the distance.
        Vec3 flat = target.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        double distance = flat.m_82553_();
        if (distance < 4.0D || distance > 15.0D) {
            return false;
        }
        Vec3 dir = flat.m_82541_();
        // AI stays off while airborne; landLeap turns it back on
        this.m_21557_(true);
        this.m_21573_().m_26573_();
        // Horizontal speed grows with distance up to a cap: at 8 blocks it is 8 × 0.075 = 0.6, and
        // from about 10.9 blocks on it stays at 0.82, always with 0.78 upward.
        this.m_20256_(dir.m_82490_(Math.min(0.82D, distance * 0.075D)).m_82520_(0.0, 0.78D, 0.0));
        this.f_19812_ = true;
        this.leapTicks = 1;
        this.nextLeapAt = this.m_9236_().m_46467_() + 160L;
        if (this.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_12518_, SoundSource.HOSTILE, 0.8F, 0.88F);
        }
        return true;
    }

    /**
     * Unlike tryStartLeap, this ignores the cooldown, the ground, the distance band and any leap
     * already running, and it uses a fixed horizontal speed of 0.92.
     */
    public void startArrivalLeap(Vec3 target) {
        if (this.isRetreating() || !this.isCaptain()) {
            return;
        }
        Vec3 flat = target.m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // A squared length below 0.01 means the point is within 0.1 blocks, where normalising the
        // near-zero offset would give no usable direction.
        if (flat.m_82556_() < 0.01D) {
            return;
        }
        // Clears the m_20331_ state the entrance phase may have set, while AI stays off for the
        // flight.
        this.m_20331_(false);
        this.m_21557_(true);
        this.m_21573_().m_26573_();
        this.m_20256_(flat.m_82541_().m_82490_(0.92D).m_82520_(0.0, 0.82D, 0.0));
        this.f_19812_ = true;
        this.leapTicks = 1;
        this.nextLeapAt = this.m_9236_().m_46467_() + 160L;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Clients return here, so the countdown and leaps run only on the server and reach clients
        // through the synced data.
        if (this.m_9236_().m_5776_()) {
            return;
        }
        if (this.getEntranceTicks() > 0) {
            int ticks = this.getEntranceTicks() - 1;
            this.f_19804_.m_135381_(ENTRANCE_TICKS, ticks);
            // Dust appears on every other tick, with 8 particles for captains and 4 for the
            // others.
            if (ticks % 2 == 0 && this.m_9236_() instanceof ServerLevel level) {
                level.m_8767_(new DustParticleOptions(new Vector3f(0.92F, 0.90F, 0.78F), 1.15F),
                        this.m_20185_(), this.m_20186_() + 1.0D, this.m_20189_(),
                        this.isCaptain() ? 8 : 4, 0.30D, 0.72D, 0.30D, 0.01D);
            }
            // A retreating mob keeps the state beginRetreat gave it, so AI and m_20331_ are
            // restored only for non-retreating mobs.
            if (ticks == 0 && !this.isRetreating()) {
                this.m_20331_(false);
                this.m_21557_(false);
            }
        }
        if (this.leapTicks > 0) {
            ++this.leapTicks;
            // The first six ticks are excluded because the mob is still on the ground right after
            // launch; 32 ticks forces a landing as a timeout. For example, a leap starting at 1
            // can land from tick 7 onward.
            if ((this.m_20096_() && this.leapTicks > 6) || this.leapTicks >= 32) {
                this.landLeap();
            }
        }
    }

    private void landLeap() {
        this.leapTicks = 0;
        this.m_21557_(false);
        this.m_20256_(Vec3.f_82478_);
        if (this.m_9236_() instanceof ServerLevel level) {
            final double radius = 4.75D;
            // Targets are searched in this mob's own box grown 4.75 blocks horizontally and 2.5
            // vertically.
            AABB area = this.m_20191_().m_82377_(radius, 2.5D, radius);
            // Hits boss faction members of the same encounter and pulls them toward the landing spot
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    candidate -> candidate instanceof BossFactionEntity entity
                            && entity.getEncounterId().equals(this.getEncounterId()))) {
                target.f_19802_ = 0;
                // Each matching mob takes 2 damage sourced from this mob.
                target.m_6469_(this.m_269291_().m_269333_(this), 2.0F);
                // The pull points from the target toward this mob, flattened and scaled to 0.32
                // with a 0.12 lift; it is skipped within 0.1 blocks, where there is no direction.
                Vec3 push = this.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (push.m_82556_() > 0.01D) {
                    push = push.m_82541_().m_82490_(0.32D);
                    target.m_5997_(push.f_82479_, 0.12D, push.f_82481_);
                }
            }
            level.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 0.10D, this.m_20189_(),
                    38, 1.9D, 0.18D, 1.9D, 0.045D);
            level.m_8767_(new DustParticleOptions(new Vector3f(0.92F, 0.90F, 0.78F), 1.45F),
                    this.m_20185_(), this.m_20186_() + 0.15D, this.m_20189_(),
                    44, 2.2D, 0.20D, 2.2D, 0.0D);
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 0.72F, 1.18F);
        }
    }

    @Override
    public boolean m_7307_(Entity other) {
        // Either EmberThroneTeamRules or the parent's own rule is enough to make two entities
        // allied.
        return EmberThroneTeamRules.areAllied(this, other) || super.m_7307_(other);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected AbstractArrow m_7932_(ItemStack arrow, float power) {
        AbstractArrow projectile = super.m_7932_(arrow, power);
        // The tag is added after the parent builds the arrow, so every arrow this mob shoots
        // carries it.
        projectile.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        projectile.getPersistentData().m_128379_(EXPEDITION_ARROW_KEY, true);
        return projectile;
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
    }

    /**
     * Callers choose when to call this; it sets a 0 drop chance for every hand and armor slot.
     */
    public void suppressEquipmentDrops() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.HAND || slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                this.m_21409_(slot, 0.0F);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Writes getEncounterId's value, so an unassigned mob saves the fallback UUID, and loading
        // then assigns that through setEncounterId.
        tag.m_128362_("EncounterId", this.getEncounterId());
        tag.m_128379_("Captain", this.isCaptain());
        tag.m_128379_("Archer", this.isArcher());
        tag.m_128379_("Retreating", this.isRetreating());
        tag.m_128405_("EntranceTicks", this.getEntranceTicks());
        tag.m_128356_("NextLeapAt", this.nextLeapAt);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("EncounterId")) {
            this.setEncounterId(tag.m_128342_("EncounterId"));
        }
        this.setCaptain(tag.m_128471_("Captain"));
        this.setArcher(tag.m_128471_("Archer"));
        // RETREATING is written directly rather than through beginRetreat, so loading does not
        // clear the target or AI state.
        this.f_19804_.m_135381_(RETREATING, tag.m_128471_("Retreating"));
        // setEntranceTicks sets m_20331_ from the countdown; the retreat check below runs
        // afterwards so a retreating mob ends with m_20331_ set to true.
        this.setEntranceTicks(tag.m_128451_("EntranceTicks"));
        // leapTicks is not saved, so a reloaded mob never resumes a leap or runs its landing.
        this.nextLeapAt = tag.m_128454_("NextLeapAt");
        if (this.isRetreating()) {
            this.m_20331_(true);
        }
    }
}
