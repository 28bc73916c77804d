/*
 * Drives a thrown lightning trident in three modes: a normal throw that speeds up in stages and
 * calls lightning on nearby non-allied entities, an enhanced throw that holds a constant speed,
 * keeps its current chunk forced and ends in lightning plus nine explosions, and a Grand Judgment
 * mode whose state lives in synced entity data so clients can draw a projection. m_8119_ picks the
 * path: an undispelled Grand Judgment replaces the base tick and pins itself to its owner,
 * otherwise the base logic runs, then the mode handler, the client particles and, for dispelled
 * projections, the dissolve counter. Hits go through the same mode split in m_6532_. A weak static
 * set tracks server-side Grand Judgments so other code can find them by area, and the configure,
 * dispel and release calls move a projectile between these states.
 */
package com.example.mymod.trident;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayEffectPacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;

/**
 * The shared static ACTIVE_GRAND_JUDGMENTS holds each server copy registered by
 * configureGrandJudgment until m_142687_ removes it or pruning drops it. All other state is per
 * instance, split between synced entity data that both sides read and plain fields that only one
 * side updates: lifeTime, struckEntities and chunk tracking on the server, and random on the
 * client.
 */
public class ThunderTridentEntity extends ThrownTrident implements ItemSupplier {

    // region Grand Judgment dedicated synced state
    private static final Set<ThunderTridentEntity> ACTIVE_GRAND_JUDGMENTS =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * The enhanced flag is synced rather than kept as a plain field because client particle code
     * and m_142389_ branch on it. Only the player constructor writes it, after m_8097_ has
     * registered its false default.
     */
    private static final EntityDataAccessor<Boolean> DATA_ENHANCED_MODE =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_GRAND_JUDGMENT =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_GRAND_DISPELLED =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Phase counter in steps; the visual path stays at the origin until the phase passes
     * GRAND_JUDGMENT_WINDUP_TICKS.
     */
    private static final EntityDataAccessor<Integer> DATA_GRAND_PHASE =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Holds 0 while the projection is intact; dispelGrandProjection sets it to 1 and
     * advanceGrandJudgmentPhase raises it up to GRAND_JUDGMENT_DISSOLVE_TICKS, which drives the
     * fade.
     */
    private static final EntityDataAccessor<Integer> DATA_GRAND_DISSOLVE =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135028_);
    /**
     * The locked direction is stored as three floats, so getGrandDirection renormalizes it after
     * the float round trip.
     */
    private static final EntityDataAccessor<Float> DATA_GRAND_DIR_X =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_DIR_Y =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_DIR_Z =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    /**
     * The target point is only stored here and returned by getGrandTarget; nothing else in this
     * class reads it.
     */
    private static final EntityDataAccessor<Float> DATA_GRAND_TARGET_X =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_TARGET_Y =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_TARGET_Z =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    /**
     * The origin is the start of the visual path that getGrandVisualPosition and
     * dispelGrandProjection walk along the locked direction.
     */
    private static final EntityDataAccessor<Float> DATA_GRAND_ORIGIN_X =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_ORIGIN_Y =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_ORIGIN_Z =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Number of phase steps during which the visual stays at the origin; at phase 20 with
     * partialTick 0 the travel depth is still 0.
     */
    public static final int GRAND_JUDGMENT_WINDUP_TICKS = 20;
    /**
     * Cap for the dissolve counter; the opacity fade reaches zero when the counter plus
     * partialTick reaches 12.
     */
    public static final int GRAND_JUDGMENT_DISSOLVE_TICKS = 12;
    /**
     * Blocks covered per phase step after the windup. It is also the floor for the max travel
     * distance and the speed given on dispel.
     */
    private static final double GRAND_JUDGMENT_SPEED = 24.0D;

    // 接受一个布尔值来决定是否是强化版
    public ThunderTridentEntity(Level level, Player player, ItemStack stack, boolean isEnhanced) {
        // The owner and stack are set first and the enhanced flag last. Writing DATA_ENHANCED_MODE
        // needs the default that m_8097_ registered during the super constructor.
        super(ModEntityTypes.THUNDER_TRIDENT_ENTITY.get(), level);
        this.m_5602_(player);
        this.itemStack = stack;
        this.m_20242_(true);
        this.f_19804_.m_135381_(DATA_ENHANCED_MODE, isEnhanced);
    }

    @Override
    protected void m_8097_() {
        // super must run first so the base trident entries exist. Every accessor declared above
        // gets its default here, and any new accessor that is read elsewhere needs one too.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_GRAND_JUDGMENT, false);
        this.f_19804_.m_135372_(DATA_GRAND_DISPELLED, false);
        this.f_19804_.m_135372_(DATA_GRAND_PHASE, 0);
        this.f_19804_.m_135372_(DATA_GRAND_DISSOLVE, 0);
        this.f_19804_.m_135372_(DATA_GRAND_DIR_X, 0.0F);
        // The default direction points straight down, the same fallback that getGrandDirection and
        // configureGrandJudgment use for a zero vector.
        this.f_19804_.m_135372_(DATA_GRAND_DIR_Y, -1.0F);
        this.f_19804_.m_135372_(DATA_GRAND_DIR_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_TARGET_X, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_TARGET_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_TARGET_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_ORIGIN_X, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_ORIGIN_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_ORIGIN_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_ENHANCED_MODE, false);
    }
    // endregion

    // 元素战记：闪电三叉戟区块强加载相关变量
    public static final TicketType<Integer> TRIDENT_TICKET = TicketType.m_9465_(
            "thunder_trident_forced", Comparator.comparingInt(x -> x), 120);
    /**
     * Chunk that currently holds this entity's forced-chunk entry. It stays null until the first
     * force, which tells m_142687_ whether there is anything to release.
     */
    private ChunkPos lastKnownChunkPos = null;

    /**
     * Read from synced data so the client particle code sees the same mode as the server.
     */
    public boolean isEnhanced() {
        return this.f_19804_.m_135370_(DATA_ENHANCED_MODE);
    }

    // 审判神罚锁定 — velocity-locked trajectory for Grand Judgment
    private double grandJudgmentTravelDistance = 0.0D;
    /**
     * Farthest distance the locked path may cover; configureGrandJudgment raises it to at least
     * GRAND_JUDGMENT_SPEED.
     */
    private double grandJudgmentMaxTravelDistance = 512.0D;
    private int clientLastGrandPhase = Integer.MIN_VALUE;
    private int clientGrandPhaseStallTicks = 0;

    /**
     * Switches the projectile into a locked Grand Judgment. The direction is normalized, and a
     * vector with squared length under 1e-8 becomes straight down. Target and origin are stored as
     * floats, phase and dissolve restart at 0, and the dispelled flag clears. The max travel is
     * floored at one step, so a requested 10 becomes 24. Velocity is zeroed because the visual
     * path is computed from synced origin, direction and phase, not from motion. Only the server
     * copy joins ACTIVE_GRAND_JUDGMENTS, so findActiveGrandJudgments sees server entities only.
     */
    public void configureGrandJudgment(Vec3 fixedDirection, Vec3 targetPoint, Vec3 visualOrigin, double maxTravelDistance) {
        Vec3 normalizedDirection = fixedDirection.m_82556_() < 0.00000001D
                ? new Vec3(0.0D, -1.0D, 0.0D)
                : fixedDirection.m_82541_();
        this.f_19804_.m_135381_(DATA_GRAND_JUDGMENT, true);
        this.f_19804_.m_135381_(DATA_GRAND_DIR_X, (float) normalizedDirection.f_82479_);
        this.f_19804_.m_135381_(DATA_GRAND_DIR_Y, (float) normalizedDirection.f_82480_);
        this.f_19804_.m_135381_(DATA_GRAND_DIR_Z, (float) normalizedDirection.f_82481_);
        this.f_19804_.m_135381_(DATA_GRAND_TARGET_X, (float) targetPoint.f_82479_);
        this.f_19804_.m_135381_(DATA_GRAND_TARGET_Y, (float) targetPoint.f_82480_);
        this.f_19804_.m_135381_(DATA_GRAND_TARGET_Z, (float) targetPoint.f_82481_);
        this.f_19804_.m_135381_(DATA_GRAND_ORIGIN_X, (float) visualOrigin.f_82479_);
        this.f_19804_.m_135381_(DATA_GRAND_ORIGIN_Y, (float) visualOrigin.f_82480_);
        this.f_19804_.m_135381_(DATA_GRAND_ORIGIN_Z, (float) visualOrigin.f_82481_);
        this.f_19804_.m_135381_(DATA_GRAND_PHASE, 0);
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 0);
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, false);
        this.grandJudgmentTravelDistance = 0.0D;
        this.grandJudgmentMaxTravelDistance = Math.max(GRAND_JUDGMENT_SPEED, maxTravelDistance);
        this.m_20256_(Vec3.f_82478_);
        this.m_36790_(true);
        if (!this.m_9236_().f_46443_) {
            ACTIVE_GRAND_JUDGMENTS.add(this);
        }
    }

    /**
     * Marks the projectile as a Grand Judgment and freezes it, without storing a direction, target
     * or origin and without joining ACTIVE_GRAND_JUDGMENTS, so those synced values keep whatever
     * they held before. While the flag is set and undispelled, m_8119_ routes to tickGrandJudgment
     * and m_6532_ returns early. releaseGrandAnchor clears the flag again.
     */
    public void configureGrandAnchor() {
        this.f_19804_.m_135381_(DATA_GRAND_JUDGMENT, true);
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, false);
        this.f_19804_.m_135381_(DATA_GRAND_PHASE, 0);
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 0);
        this.m_20256_(Vec3.f_82478_);
        this.m_36790_(true);
        this.m_20242_(true);
    }

    public boolean isGrandJudgment() {
        return this.f_19804_.m_135370_(DATA_GRAND_JUDGMENT);
    }

    public boolean isGrandProjectionDispelled() {
        return this.f_19804_.m_135370_(DATA_GRAND_DISPELLED);
    }

    public int getGrandPhase() {
        return this.f_19804_.m_135370_(DATA_GRAND_PHASE);
    }

    public int getGrandDissolveTicks() {
        return this.f_19804_.m_135370_(DATA_GRAND_DISSOLVE);
    }

    /**
     * Rebuilds the vector from three floats and renormalizes it, since float rounding can leave
     * its length slightly off 1. An all-zero stored value yields straight down.
     */
    public Vec3 getGrandDirection() {
        Vec3 direction = new Vec3(
                this.f_19804_.m_135370_(DATA_GRAND_DIR_X),
                this.f_19804_.m_135370_(DATA_GRAND_DIR_Y),
                this.f_19804_.m_135370_(DATA_GRAND_DIR_Z));
        return direction.m_82556_() < 0.00000001D ? new Vec3(0.0D, -1.0D, 0.0D) : direction.m_82541_();
    }

    public Vec3 getGrandTarget() {
        return new Vec3(
                this.f_19804_.m_135370_(DATA_GRAND_TARGET_X),
                this.f_19804_.m_135370_(DATA_GRAND_TARGET_Y),
                this.f_19804_.m_135370_(DATA_GRAND_TARGET_Z));
    }

    public Vec3 getGrandOrigin() {
        return new Vec3(
                this.f_19804_.m_135370_(DATA_GRAND_ORIGIN_X),
                this.f_19804_.m_135370_(DATA_GRAND_ORIGIN_Y),
                this.f_19804_.m_135370_(DATA_GRAND_ORIGIN_Z));
    }

    // 审判神罚锁定 — visual travel position along the locked direction after the windup
    public Vec3 getGrandVisualPosition(float partialTick) {
        // Depth counts the phase steps past the windup, including the frame fraction. Phase 22
        // with partialTick 0.5 gives 2.5 steps, or 60 blocks from the origin. Phase 19 with 0.5
        // would give -0.5, which clamps to 0 and leaves the visual at the origin.
        double travelDepth = Math.max(0.0D, this.getGrandPhase() + partialTick - GRAND_JUDGMENT_WINDUP_TICKS);
        return getGrandOrigin().m_82549_(getGrandDirection().m_82490_(travelDepth * GRAND_JUDGMENT_SPEED));
    }

    /**
     * Returns 0 for projectiles that are not Grand Judgments. The appearance ramps over 14 steps
     * through the smoothstep curve a²(3−2a), and the fade drops linearly over the dissolve ticks.
     * For example, phase 7 with partialTick 0 gives a = 0.5, which smooths to 0.5. With dissolve 6
     * the fade is 0.5, so the opacity is 0.25.
     */
    public float getGrandProjectionOpacity(float partialTick) {
        if (!this.isGrandJudgment()) {
            return 0.0F;
        }
        float appearance = Mth.m_14036_((this.getGrandPhase() + partialTick) / 14.0F, 0.0F, 1.0F);
        float fade = 1.0F - Mth.m_14036_((this.getGrandDissolveTicks() + partialTick) / GRAND_JUDGMENT_DISSOLVE_TICKS, 0.0F, 1.0F);
        return appearance * appearance * (3.0F - 2.0F * appearance) * fade;
    }

    public boolean isGrandVisualStalled() {
        return this.m_9236_().f_46443_ && this.clientGrandPhaseStallTicks > 40;
    }

    /**
     * Does nothing unless the projectile is an undispelled Grand Judgment, so repeated calls don't
     * restart the dissolve. It moves the entity to the point grandJudgmentTravelDistance along the
     * locked direction, sets dissolve to 1 so the fade starts, and gives it a velocity of one full
     * step, 24 blocks, along the direction. Once the flag is set, m_8119_ stops taking the locked
     * branch and runs the normal tick, and m_6532_ handles hits again.
     */
    public void dispelGrandProjection() {
        if (!this.isGrandJudgment() || this.isGrandProjectionDispelled()) return;
        Vec3 currentVisualPosition = getGrandOrigin().m_82549_(getGrandDirection().m_82490_(grandJudgmentTravelDistance));
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, true);
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 1);
        this.m_6034_(currentVisualPosition.f_82479_, currentVisualPosition.f_82480_, currentVisualPosition.f_82481_);
        this.m_20256_(getGrandDirection().m_82490_(GRAND_JUDGMENT_SPEED));
        this.f_19864_ = true;
        this.m_36790_(false);
    }

    /**
     * Clears the Grand Judgment flag entirely, unlike dispel, so m_8119_ and m_6532_ return to
     * their normal paths at once. The projectile is moved to location and given launchVelocity,
     * while the phase and stored vectors are left as they are. The entity stays in
     * ACTIVE_GRAND_JUDGMENTS, but isGrandVisualInside returns false once the flag is off, so
     * findActiveGrandJudgments skips it.
     */
    public void releaseGrandAnchor(Vec3 location, Vec3 launchVelocity) {
        this.f_19804_.m_135381_(DATA_GRAND_JUDGMENT, false);
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, false);
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 0);
        this.m_6034_(location.f_82479_, location.f_82480_, location.f_82481_);
        this.m_20256_(launchVelocity);
        this.m_36790_(false);
        this.m_20242_(true);
        this.f_19864_ = true;
    }

    /**
     * Tests the visual position at partialTick 0 against the area grown by one block on every
     * side. Dispelled projections and projectiles that are not Grand Judgments never match.
     */
    public boolean isGrandVisualInside(AABB searchArea) {
        return this.isGrandJudgment()
                && !this.isGrandProjectionDispelled()
                && searchArea.m_82400_(1.0D).m_82390_(this.getGrandVisualPosition(0.0F));
    }

    /**
     * Prunes the shared set first, dropping null entries and those for which m_213877_ is true. It
     * then collects the members in the given level whose visual lies in the area and returns them
     * in a new list, which is empty when nothing matches. The set is weak-keyed, so entities no
     * longer referenced elsewhere can leave it without any removal call.
     */
    public static List<ThunderTridentEntity> findActiveGrandJudgments(ServerLevel level, AABB searchArea) {
        ACTIVE_GRAND_JUDGMENTS.removeIf(proj -> proj == null || proj.m_213877_());
        List<ThunderTridentEntity> result = new ArrayList<>();
        for (ThunderTridentEntity proj : ACTIVE_GRAND_JUDGMENTS) {
            if (proj.m_9236_() == level && proj.isGrandVisualInside(searchArea)) {
                result.add(proj);
            }
        }
        return result;
    }

    /**
     * Server-side countdown shared by both tick paths. It is decremented once per m_8119_ call,
     * and the entity is removed via m_146870_ when it reaches 0, so a projectile gets at most 200
     * ticks.
     */
    private int lifeTime = 200;
    /**
     * The player constructor sets this to the thrown stack, and the type-and-level constructor
     * sets it to a fresh trident item; m_7846_ returns it.
     */
    private final ItemStack itemStack;
    /**
     * Entities already hit by this projectile's lightning sweeps. handleNormalTick and
     * triggerEnhancedEffects check it before each strike, so a sweep never strikes the same entity
     * twice. The delayed lightning in triggerNormalHitEffects reads it again. It holds strong
     * references for as long as the projectile exists.
     */
    private final Set<LivingEntity> struckEntities = new HashSet<>();
    /**
     * Source of the random offsets for the normal-mode client particles.
     */
    private final Random random = new Random();

    /**
     * Constructor that takes an explicit entity type. It sets no owner, stores a fresh trident
     * stack and leaves the enhanced flag at its false default.
     */
    public ThunderTridentEntity(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
        this.itemStack = new ItemStack(MyMod.THUNDER_TRIDENT.get());
    }

    @Override
    public net.minecraft.world.item.ItemStack m_7941_() {
        // 返回一个EMPTY的ItemStack - 客户端渲染用
        return net.minecraft.world.item.ItemStack.f_41583_;
    }

    @Override
    public net.minecraft.world.item.ItemStack m_7846_() {
        // 返回正确的物品 - 服务端掉落用
        return itemStack;
    }

    @Override
    public void m_8119_() {
        // 审判神罚锁定 — completely replaces base tick for locked trajectory projectiles
        if (this.isGrandJudgment() && !this.isGrandProjectionDispelled()) {
            tickGrandJudgment();
            return;
        }

        // Reached by ordinary throws and by dispelled Grand Judgments. The base tick runs first,
        // then the lifetime check, so an expired projectile returns before any mode handler or
        // particle code runs.
        super.m_8119_();

        // 基础计时器和生命周期逻辑对所有版本都适用
        if (!this.m_9236_().f_46443_ && --this.lifeTime <= 0) {
            this.m_146870_();
            return;
        }

        // 根据模式调用不同的逻辑处理器
        if (this.isEnhanced()) {
            handleEnhancedTick();
        } else {
            handleNormalTick();
        }

        // 客户端粒子逻辑也根据模式调用
        if (this.m_9236_().f_46443_) {
            // Particles are drawn only on the client copy, after the mode handler has adjusted the
            // velocity, because the normal branch aims its particles along the current motion.
            handleClientParticles();
        }

        // Only dispelled Grand Judgments reach this line, because undispelled ones returned at the
        // top. On this path each server tick therefore advances the dissolve counter until it caps
        // at 12. Projectiles for which m_213877_ is already true are skipped.
        if (!this.m_9236_().f_46443_ && this.isGrandJudgment() && !this.m_213877_()) {
            advanceGrandJudgmentPhase();
        }
    }

    /**
     * Replaces the base tick for a locked Grand Judgment. The flags and zero velocity are
     * reasserted on every call so nothing drifts, and the server lifetime still counts down. The
     * entity is moved onto its owner's m_146892_ point while the owner is alive and in the same
     * level; otherwise it stays where it is.
     */
    private void tickGrandJudgment() {
        this.m_36790_(true);
        this.m_20242_(true);
        this.m_20256_(Vec3.f_82478_);

        if (!this.m_9236_().f_46443_ && --this.lifeTime <= 0) {
            this.m_146870_();
            return;
        }

        Entity owner = this.m_19749_();
        if (owner != null && owner.m_6084_() && owner.m_9236_() == this.m_9236_()) {
            Vec3 anchor = owner.m_146892_();
            this.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        }
    }

    // 审判神罚锁定 — client-side stall watchdog for visual phase changes
    private void updateClientGrandVisualWatchdog() {
        int currentPhase = getGrandPhase();
        if (currentPhase != clientLastGrandPhase) {
            clientLastGrandPhase = currentPhase;
            clientGrandPhaseStallTicks = 0;
        } else {
            clientGrandPhaseStallTicks++;
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // 审判神罚锁定 — Grand Judgment projectiles ignore normal trident hit handling
        if (this.isGrandJudgment() && !this.isGrandProjectionDispelled()) {
            return;
        }
        // The base hit handling runs on both sides, and the effects below run only on the server.
        super.m_6532_(result);

        // 服务端才执行效果
        if (!this.m_20193_().f_46443_) {
            // The enhanced path reads the hit location before removing the entity and then runs
            // the effects from that point. The normal path runs its effects first and removes the
            // entity afterwards. Both paths end with the projectile removed.
            if (this.isEnhanced()) {
                // 元素战记：闪电三叉戟强化版逻辑
                Vec3 hitPos = result.m_82450_();
                this.m_146870_(); // 销毁实体
                triggerEnhancedEffects(hitPos); // 触发强化效果
            } else {
                // 元素战记：闪电三叉戟普通版逻辑
                triggerNormalHitEffects(result); // 普通范围闪电攻击
                this.m_146870_(); // 普通版也会销毁
            }
        }
    }

    /**
     * 元素战记：播放闪电三叉戟普通版击中效果
     */
    private void triggerNormalHitEffects(HitResult result) {
        // The owner is cast to Player. With no owner, the hit produces no damage, lightning or
        // sound.
        Player owner = (Player) this.m_19749_();
        if (owner == null) return;

        // 计算伤害
        Vec3 hitPos = result.m_82450_();
        // Direct-hit damage is 20 plus the owner's m_21223_ value, so an owner at 15 gives 35.
        float flatDamage = 20.0f;
        float playerHpDamage = owner.m_21223_() * 1.0f;
        float totalDamage = flatDamage + playerHpDamage;

        // 定义闪电打击范围
        AABB strikeBox = new AABB(hitPos, hitPos).m_82400_(4.0D);

        // The splash box is the hit point grown by 4 in every direction, an 8-block cube. Living
        // entities in it that are neither the owner nor allied with the owner take 1 damage and a
        // knockback of strength 1, whose direction is the hit point minus the entity's position.
        List<LivingEntity> nearbyEntities = this.m_9236_().m_6443_(LivingEntity.class, strikeBox,
                e -> e.m_6084_() && e != owner && !EmberThroneTeamRules.areAllied(owner, e));

        for (LivingEntity entity : nearbyEntities) {
            // 对范围内所有敌对生物造成少量伤害和击退
            entity.m_6469_(owner.m_269291_().m_269075_(owner), 1.0F);
            entity.m_147240_(1.0, hitPos.f_82479_ - entity.m_20185_(), hitPos.f_82481_ - entity.m_20189_());
        }

        // The full damage goes only to a living entity that the hit result names directly. If that
        // entity was inside the box, the splash loop above has already hit it for 1.
        LivingEntity directHitTarget = null;
        if (result.m_6662_() == HitResult.Type.ENTITY) {
            Entity entity = ((EntityHitResult) result).m_82443_();
            if (entity instanceof LivingEntity) {
                directHitTarget = (LivingEntity) entity;
                // This damage source names both this projectile and the owner, while the splash
                // source is built from the owner alone.
                directHitTarget.m_6469_(owner.m_269291_().m_269525_(this, owner), totalDamage);
            }
        }

        // 播放音效和粒子效果
        this.m_9236_().m_6263_(null, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 2.0F, 1.0F);
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123812_, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        // The delayed lightning is scheduled only after a direct living hit. After 30 ticks it
        // strikes every still-living entity that handleNormalTick's sweeps collected in
        // struckEntities, not just the target. The target only supplies the level used to spawn
        // the bolts.
        if (directHitTarget != null) {
            final LivingEntity finalTarget = directHitTarget;
            DelayedTaskScheduler.scheduleTask(30L, () -> {
                // The level is cast to ServerLevel only after the m_5776_ check has passed.
                if (!finalTarget.m_9236_().m_5776_()) {
                    ServerLevel world = (ServerLevel) finalTarget.m_9236_();
                    for (LivingEntity struckEntity : this.struckEntities) {
                        if (struckEntity != null && struckEntity.m_6084_()) {
                            LightningBolt lightning = EntityType.f_20465_.m_20615_(world);
                            if (lightning != null) {
                                // Each bolt is placed where its entity stands when the delayed
                                // task runs, not where it stood at the hit.
                                lightning.m_20219_(struckEntity.m_20182_());
                                if (owner instanceof ServerPlayer serverPlayer) {
                                    lightning.m_20879_(serverPlayer);
                                }
                                world.m_7967_(lightning);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 元素战记：处理普通版的Tick逻辑
     */
    private void handleNormalTick() {
        // A cue sound plays one tick ahead of the burst.
        if (this.f_19797_ == 29) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_215772_, SoundSource.PLAYERS, 1.5F, 1.0F);
        }

        // 在第30 tick添加超加速
        if (this.f_19797_ == 30) {
            // At f_19797_ 30 the velocity is multiplied by 10, and two scheduled tasks then
            // multiply it by 2 after 5 ticks and by 1.5 after 10, for ×30 overall. A throw moving
            // 2.5 per tick ends at 75. The multipliers inside the tasks apply unconditionally;
            // only their sounds and packets check m_6084_.
            this.m_20256_(this.m_20184_().m_82490_(10.0)); // 第30 tick的速度增加到原来的10倍

            // 初始音爆效果
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12519_, SoundSource.PLAYERS, 2.0F, 0.8F);
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, 1.5F);

            // 发送初始音爆粒子效果 - 网络同步
            if (!this.m_9236_().m_5776_()) {
                // The sonic-boom packet goes to clients within 64 blocks and is aimed along the
                // new velocity. Its strength is 3 here, then 2 and 1 in the later stages.
                ModMessages.sendToAllAround(
                        PlayEffectPacket.createSonicBoom(this.m_20182_(), this.m_20184_().m_82541_(), 3.0f),
                        this.m_9236_().m_46472_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), 64.0
                );
            }

            // 5 tick后速度再翻倍
            DelayedTaskScheduler.scheduleTask(5L, () -> {
                this.m_20256_(this.m_20184_().m_82490_(2.0)); // 当前速度乘以2

                // 第二阶段音爆效果
                if (!this.m_9236_().m_5776_() && this.m_6084_()) {
                    // 音效
                    this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                            SoundEvents.f_11913_, SoundSource.PLAYERS, 0.7F, 1.8F);

                    // 粒子效果 - 网络同步
                    ModMessages.sendToAllAround(
                            PlayEffectPacket.createSonicBoom(this.m_20182_(), this.m_20184_().m_82541_(), 2.0f),
                            this.m_9236_().m_46472_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), 64.0
                    );
                }
            });

            // 10 tick后速度再乘以1.5
            DelayedTaskScheduler.scheduleTask(10L, () -> {
                this.m_20256_(this.m_20184_().m_82490_(1.5)); // 当前速度乘以1.5

                // 第三阶段音爆效果
                if (!this.m_9236_().m_5776_() && this.m_6084_()) {
                    // 音效
                    this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                            SoundEvents.f_12317_, SoundSource.PLAYERS, 0.5F, 2.0F);

                    // 粒子效果 - 网络同步
                    ModMessages.sendToAllAround(
                            PlayEffectPacket.createSonicBoom(this.m_20182_(), this.m_20184_().m_82541_(), 1.0f),
                            this.m_9236_().m_46472_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), 64.0
                    );
                }
            });
        }



        // 维持高速
        if (this.f_19797_ > 41) {
            Vec3 currentVel = this.m_20184_();
            if (currentVel.m_82556_() > 0) {
                this.m_20256_(currentVel.m_82541_().m_82490_(currentVel.m_82553_()));
            }
        }

        // 在30 tick后开始触发闪电
        if (!this.m_9236_().f_46443_ && this.f_19797_ > 30) {
            // From f_19797_ 31 on, each server tick sweeps a box around the block position, grown
            // by 30 on every side, for living entities that are neither the owner nor allied with
            // the owner. Each new entity gets the 400-tick effect and one lightning bolt, credited
            // to the owner when the owner is a ServerPlayer, and is then recorded so later sweeps
            // skip it.
            Player owner = (Player) this.m_19749_();
            // 定义一个30格半径的检测区域
            AABB effectArea = new AABB(this.m_20183_()).m_82400_(30.0);
            List<LivingEntity> entities = this.m_9236_().m_6443_(LivingEntity.class, effectArea,
                    e -> e != owner && !EmberThroneTeamRules.areAllied(owner, e));

            for (LivingEntity entity : entities) {
                // 检查是否已经被击中过，防止重复
                if (!this.struckEntities.contains(entity)) {
                    // 添加20秒发光效果
                    entity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 400));

                    // 闪电效果
                    if (this.m_9236_() instanceof ServerLevel serverLevel) {
                        LightningBolt lightning = EntityType.f_20465_.m_20615_(serverLevel);
                        if (lightning != null) {
                            lightning.m_6027_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                            if (owner instanceof ServerPlayer serverPlayer) {
                                lightning.m_20879_(serverPlayer);
                            }
                            serverLevel.m_7967_(lightning);
                        }
                    }
                    // 将实体加入集合，这样它就不会再被击中
                    this.struckEntities.add(entity);
                }
            }
        }
    }

    private boolean prepareGrandJudgmentTick() {
        if (this.isGrandProjectionDispelled()) {
            this.m_36790_(false);
            return false;
        }

        int phase = this.getGrandPhase();
        Vec3 direction = this.getGrandDirection();
        if (this.getPersistentData().m_128471_("mymod:silence_frozen")) {
            this.dispelGrandProjection();
            return false;
        }

        if (phase < GRAND_JUDGMENT_WINDUP_TICKS) {
            this.m_20256_(Vec3.f_82478_);
            return false;
        }

        if (phase == GRAND_JUDGMENT_WINDUP_TICKS) {
            this.m_20256_(Vec3.f_82478_);
            this.f_19864_ = true;
            Entity owner = this.m_19749_();
            BlockPos soundPos = owner == null ? this.m_20183_() : owner.m_20183_();
            this.m_9236_().m_5594_(null, soundPos, SoundEvents.f_12519_, SoundSource.PLAYERS, 4.0F, 0.62F);
            this.m_9236_().m_5594_(null, BlockPos.m_274446_(this.getGrandOrigin()), SoundEvents.f_12090_, SoundSource.WEATHER, 12.0F, 0.72F);
        }

        double remainingTravel = this.grandJudgmentMaxTravelDistance - this.grandJudgmentTravelDistance;
        if (remainingTravel <= 0.0D) {
            Vec3 endPoint = this.getGrandOrigin().m_82549_(direction.m_82490_(this.grandJudgmentTravelDistance));
            this.m_146870_();
            triggerEnhancedEffects(endPoint);
            return true;
        }

        double step = Math.min(GRAND_JUDGMENT_SPEED, remainingTravel);
        Vec3 movement = direction.m_82490_(step);
        Vec3 start = this.getGrandOrigin().m_82549_(direction.m_82490_(this.grandJudgmentTravelDistance));
        Vec3 end = start.m_82549_(movement);

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            ChunkPos chunkPos = new ChunkPos(BlockPos.m_274446_(end));
            serverLevel.m_6325_(chunkPos.f_45578_, chunkPos.f_45579_);
            forceTravelChunk(serverLevel, chunkPos);
        }

        BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            Vec3 hitPos = hit.m_82450_();
            this.m_146870_();
            triggerEnhancedEffects(hitPos);
            return true;
        }

        this.m_20256_(Vec3.f_82478_);
        this.f_19864_ = true;
        this.grandJudgmentTravelDistance += step;
        return false;
    }

    /**
     * While dispelled, each call raises the dissolve counter by one, capped at 12, so 11 becomes
     * 12 and then stays 12. Otherwise each call raises the phase by one. These are the counters
     * that getGrandVisualPosition and getGrandProjectionOpacity read on the client.
     */
    private void advanceGrandJudgmentPhase() {
        if (this.isGrandProjectionDispelled()) {
            int nextDissolve = Math.min(GRAND_JUDGMENT_DISSOLVE_TICKS, this.getGrandDissolveTicks() + 1);
            this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, nextDissolve);
            return;
        }
        this.f_19804_.m_135381_(DATA_GRAND_PHASE, this.getGrandPhase() + 1);
    }

    /**
     * 元素战记：处理客户端粒子效果
     */
    private void handleClientParticles() {
        // The particle drift runs against the locked direction for Grand Judgments and against the
        // normalized motion otherwise.
        Vec3 particleDraft = this.isGrandJudgment()
                ? this.getGrandDirection()
                : this.m_20184_().m_82541_();
        if (this.isEnhanced()) {
            // Enhanced mode traces the segment covered since the last tick. For Grand Judgments it
            // runs from the visual position one step back to the current one, and otherwise from
            // f_19790_, f_19791_ and f_19792_ to the current position.
            Vec3 segmentStart = this.isGrandJudgment()
                    ? this.getGrandVisualPosition(-1.0F)
                    : new Vec3(this.f_19790_, this.f_19791_, this.f_19792_);
            Vec3 segmentEnd = this.isGrandJudgment()
                    ? this.getGrandVisualPosition(0.0F)
                    : this.m_20182_();
            double length = segmentStart.m_82554_(segmentEnd);
            // The sample count is one per 0.65 blocks, clamped to 2..12, and the inclusive loop
            // draws samples+1 points. A 24-block Grand step gives 37, clamped to 12, so 13 points;
            // a 0.5-block move rounds up to 1, clamps to 2, and gives 3 points. Every third point
            // also gets a second, slower particle.
            int samples = Mth.m_14045_(Mth.m_14165_(length / 0.65D), 2, 12);
            for (int i = 0; i <= samples; i++) {
                Vec3 point = segmentStart.m_165921_(segmentEnd, i / (double) samples);
                this.m_9236_().m_6493_(ParticleTypes.f_175830_, true,
                        point.f_82479_, point.f_82480_, point.f_82481_,
                        -particleDraft.f_82479_ * 0.04D, -particleDraft.f_82480_ * 0.04D,
                        -particleDraft.f_82481_ * 0.04D);
                if (i % 3 == 0) {
                    this.m_9236_().m_6493_(ParticleTypes.f_123810_, true,
                            point.f_82479_, point.f_82480_, point.f_82481_,
                            -particleDraft.f_82479_ * 0.015D, -particleDraft.f_82480_ * 0.015D,
                            -particleDraft.f_82481_ * 0.015D);
                }
            }
            // Enhanced mode returns here, so it never draws the normal scatter below.
            return;
        }
        // 普通版粒子效果
        for (int i = 0; i < 2; i++) {
            // Normal mode scatters 2 still particles within ±0.4 of the position, then 3 more
            // within ±0.25 that drift along the motion at a tenth of its unit direction.
            double offsetX = (this.random.nextDouble() - 0.5) * 0.8;
            double offsetY = (this.random.nextDouble() - 0.5) * 0.8;
            double offsetZ = (this.random.nextDouble() - 0.5) * 0.8;
            this.m_9236_().m_7106_(ParticleTypes.f_123809_,
                    this.m_20185_() + offsetX, this.m_20186_() + offsetY, this.m_20189_() + offsetZ,
                    0.0D, 0.0D, 0.0D);
        }

        for (int i = 0; i < 3; i++) {
            double offsetX = (this.random.nextDouble() - 0.5) * 0.5;
            double offsetY = (this.random.nextDouble() - 0.5) * 0.5;
            double offsetZ = (this.random.nextDouble() - 0.5) * 0.5;
            this.m_9236_().m_7106_(ParticleTypes.f_123762_,
                    this.m_20185_() + offsetX, this.m_20186_() + offsetY, this.m_20189_() + offsetZ,
                    particleDraft.f_82479_ * 0.1, particleDraft.f_82480_ * 0.1, particleDraft.f_82481_ * 0.1);
        }
    }

    /**
     * 审判神罚锁定 — forces chunks along the travel path for Grand Judgment
     */
    private void forceTravelChunk(ServerLevel serverLevel, ChunkPos chunkPos) {
        if (chunkPos.equals(this.lastKnownChunkPos)) {
            return;
        }
        ForgeChunkManager.forceChunk(serverLevel, "fantasyweapons", this, chunkPos.f_45578_, chunkPos.f_45579_, true, true);
        if (this.lastKnownChunkPos != null) {
            ForgeChunkManager.forceChunk(serverLevel, "fantasyweapons", this, this.lastKnownChunkPos.f_45578_, this.lastKnownChunkPos.f_45579_, false, true);
        }
        this.lastKnownChunkPos = chunkPos;
    }

    /**
     * 元素战记：处理强化版的Tick逻辑
     */
    private void handleEnhancedTick() {
        // 关闭重力
        if (!this.m_20068_()) {
            this.m_20242_(true);
        }

        // Outside Grand Judgment, the first call stores the velocity's length under InitialSpeed
        // in persistent data. Each later call rescales the velocity to that length while keeping
        // its direction, so a stored 3.0 pulls a current 2.9 back to 3.0.
        if (!this.isGrandJudgment()) {
            if (!this.getPersistentData().m_128441_("InitialSpeed")) {
                this.getPersistentData().m_128347_("InitialSpeed", this.m_20184_().m_82553_());
            }
            double speed = this.getPersistentData().m_128459_("InitialSpeed");
            Vec3 vel = this.m_20184_();
            // A zero velocity is left alone, since it has no direction to keep.
            if (vel.m_82556_() > 0) {
                this.m_20256_(vel.m_82541_().m_82490_(speed));
            }
        }

        // Server only. Whenever the entity's chunk changes, the new chunk is forced before the
        // previous one is released, so one of them is always held. lastKnownChunkPos then tracks
        // the chunk to release on removal.
        if (!this.m_9236_().f_46443_ && !this.isGrandJudgment()) {
            ServerLevel serverLevel = (ServerLevel) this.m_9236_();
            ChunkPos currentChunkPos = this.m_146902_();
            if (!currentChunkPos.equals(this.lastKnownChunkPos)) {
                // 为新的区块添加强制加载票据
                ForgeChunkManager.forceChunk(serverLevel, "fantasyweapons", this, currentChunkPos.f_45578_, currentChunkPos.f_45579_, true, true);
                if (this.lastKnownChunkPos != null) {
                    // 为旧的区块移除强制加载票据
                    ForgeChunkManager.forceChunk(serverLevel, "fantasyweapons", this, this.lastKnownChunkPos.f_45578_, this.lastKnownChunkPos.f_45579_, false, true);
                }
                this.lastKnownChunkPos = currentChunkPos;
            }
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // For enhanced projectiles on the server, releases the last chunk that handleEnhancedTick
        // forced, then drops the entity from ACTIVE_GRAND_JUDGMENTS before the base handling runs.
        if (!this.m_9236_().f_46443_ && this.isEnhanced() && this.lastKnownChunkPos != null) {
            ForgeChunkManager.forceChunk((ServerLevel) this.m_9236_(), "fantasyweapons", this, this.lastKnownChunkPos.f_45578_, this.lastKnownChunkPos.f_45579_, false, true);
        }
        ACTIVE_GRAND_JUDGMENTS.remove(this);
        super.m_142687_(reason);
    }

    /**
     * The result follows only the synced enhanced flag, so both sides give the same answer.
     */
    @Override
    public boolean m_142389_() {
        // 强化版返回true
        return this.isEnhanced();
    }

    // ====================================================================
    // 元素战记：闪电三叉戟强化版效果
    // ====================================================================

    /**
     * 元素战记：闪电三叉戟强化版触发的效果，冲击特效沿投射物的锁定方向播放
     */
    private void triggerEnhancedEffects(Vec3 hitPos) {
        // Grand Judgments use their locked direction as the impact axis because their velocity
        // stays zero while locked; other projectiles use their velocity.
        Vec3 launchAxis = this.isGrandJudgment() ? this.getGrandDirection() : this.m_20184_();
        triggerEnhancedEffects(hitPos, launchAxis);
    }

    /**
     * Applies the impact at hitPos: a packet and particle, three sounds, lightning on each living
     * entity within 50 of the strike block that is neither the owner nor allied with the owner,
     * and nine explosions, one at the hit, four around it and four ahead along the axis. The
     * packet, lightning and explosions need a ServerLevel; on any other level only the sounds and
     * the effect on entities run.
     */
    void triggerEnhancedEffects(Vec3 hitPos, Vec3 launchAxis) {
        Level world = this.m_20193_();
        BlockPos strikePos = BlockPos.m_274446_(hitPos);
        Player owner = (Player) this.m_19749_();

        Vec3 axis = launchAxis;
        // If the launch axis is near zero, it is replaced by the displacement from f_19790_,
        // f_19791_ and f_19792_ to the current position. If that is also near zero, it becomes
        // straight down. The result is then normalized.
        if (axis.m_82556_() < 0.00000001D) {
            axis = this.m_20182_().m_82546_(new Vec3(this.f_19790_, this.f_19791_, this.f_19792_));
        }
        if (axis.m_82556_() < 0.00000001D) {
            axis = new Vec3(0.0D, -1.0D, 0.0D);
        }
        axis = axis.m_82541_();

        if (world instanceof ServerLevel serverLevel) {
            var judgmentPacket = com.example.mymod.networking.PlayEffectPacket.createJudgmentfallImpact(hitPos, axis);
            // The impact packet reaches clients within 192 blocks.
            com.example.mymod.networking.ModMessages.sendToAllAround(judgmentPacket,
                    world.m_46472_(), hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 192.0);
            serverLevel.m_8767_(ParticleTypes.f_123747_, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        world.m_6263_(null, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_,
                SoundEvents.f_12521_, SoundSource.PLAYERS, 5.0F, 0.72F);
        world.m_6263_(null, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_,
                SoundEvents.f_12090_, SoundSource.WEATHER, 3.2F, 0.62F);
        world.m_6263_(null, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_,
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.6F, 0.58F);

        // 主要命中点闪电效果
        double radius = 50.0D;
        // The lightning sweep box is the strike block grown by 50 on each side. Entities already
        // in struckEntities are skipped, and new ones are recorded so no entity is struck twice.
        AABB areaAroundStrike = new AABB(strikePos).m_82400_(radius);
        List<LivingEntity> entities = world.m_6443_(LivingEntity.class, areaAroundStrike, entity -> {
            return entity != owner && !EmberThroneTeamRules.areAllied(owner, entity);
        });

        for (LivingEntity entity : entities) {
            if (!this.struckEntities.contains(entity)) {
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 400));
                if (world instanceof ServerLevel serverLevel) {
                    LightningBolt lightning = EntityType.f_20465_.m_20615_(serverLevel);
                    if (lightning != null) {
                        lightning.m_6027_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                        if (owner instanceof ServerPlayer serverPlayer) {
                            lightning.m_20879_(serverPlayer);
                        }
                        serverLevel.m_7967_(lightning);
                    }
                }
                this.struckEntities.add(entity);
            }
        }

        // 爆炸效果
        if (world instanceof ServerLevel serverLevel) {
            // The central explosion has power 125, the four around the hit 100, and the four ahead
            // along the axis 125. All use this entity as the source and MOB interaction.
            serverLevel.m_254849_(this, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 125.0F, Level.ExplosionInteraction.MOB);
        }

        // 额外的四个爆炸点
        Vec3 dir = axis;

        // 取冲击方向的水平分量
        Vec3 perpendicularDir = new Vec3(dir.f_82479_, 0, dir.f_82481_);
        // The side directions come from the axis's horizontal part. For axis (1,0,0), the cross
        // product with up gives left (0,0,1) and right (0,0,-1). A vertical axis has no horizontal
        // part, so (0,0,1) is used instead, giving left (-1,0,0).
        if (perpendicularDir.m_82556_() < 1.0E-4) {
            // 如果水平分量接近于零向量（方向竖直），使用默认方向
            perpendicularDir = new Vec3(0, 0, 1);
        } else {
            perpendicularDir = perpendicularDir.m_82541_();
        }

        // 竖直向上向量
        Vec3 verticalDir = new Vec3(0, 1, 0);

        // 获取左右两个方向
        Vec3 leftDir = perpendicularDir.m_82537_(verticalDir).m_82541_();
        Vec3 rightDir = leftDir.m_82490_(-1);

        // 分别在10格距离处添加爆炸点
        double distance = 10.0;
        // The up and down points sit 10 blocks above and below the hit whatever the axis is; the
        // left and right points lie 10 blocks to either side.
        Vec3 upExplosionPos = hitPos.m_82520_(0, distance, 0);
        Vec3 downExplosionPos = hitPos.m_82520_(0, -distance, 0);
        Vec3 leftExplosionPos = hitPos.m_82549_(leftDir.m_82490_(distance));
        Vec3 rightExplosionPos = hitPos.m_82549_(rightDir.m_82490_(distance));

        if (world instanceof ServerLevel serverLevel) {
            serverLevel.m_254849_(this, upExplosionPos.f_82479_, upExplosionPos.f_82480_, upExplosionPos.f_82481_, 100.0F, Level.ExplosionInteraction.MOB);
        }
        if (world instanceof ServerLevel serverLevel) {
            serverLevel.m_254849_(this, downExplosionPos.f_82479_, downExplosionPos.f_82480_, downExplosionPos.f_82481_, 100.0F, Level.ExplosionInteraction.MOB);
        }
        if (world instanceof ServerLevel serverLevel) {
            serverLevel.m_254849_(this, leftExplosionPos.f_82479_, leftExplosionPos.f_82480_, leftExplosionPos.f_82481_, 100.0F, Level.ExplosionInteraction.MOB);
        }
        if (world instanceof ServerLevel serverLevel) {
            serverLevel.m_254849_(this, rightExplosionPos.f_82479_, rightExplosionPos.f_82480_, rightExplosionPos.f_82481_, 100.0F, Level.ExplosionInteraction.MOB);
        }

        // 沿冲击方向在25、45、65、85格处的爆炸点
        Vec3 dir3 = axis;
        // The points 25, 45, 65 and 85 blocks ahead along the axis are cast to int, which
        // truncates toward zero, so -3.7 becomes -3 and 3.7 becomes 3. The explosions then use
        // those integer coordinates.
        Vec3 pt2 = hitPos.m_82549_(dir3.m_82490_(25));
        BlockPos strikePos2 = new BlockPos((int) pt2.f_82479_, (int) pt2.f_82480_, (int) pt2.f_82481_);
        Vec3 pt3 = hitPos.m_82549_(dir3.m_82490_(45));
        BlockPos strikePos3 = new BlockPos((int) pt3.f_82479_, (int) pt3.f_82480_, (int) pt3.f_82481_);
        Vec3 pt4 = hitPos.m_82549_(dir3.m_82490_(65));
        BlockPos strikePos4 = new BlockPos((int) pt4.f_82479_, (int) pt4.f_82480_, (int) pt4.f_82481_);
        Vec3 pt5 = hitPos.m_82549_(dir3.m_82490_(85));
        BlockPos strikePos5 = new BlockPos((int) pt5.f_82479_, (int) pt5.f_82480_, (int) pt5.f_82481_);

        if (world instanceof ServerLevel serverLevel) {
            serverLevel.m_254849_(this, strikePos2.m_123341_(), strikePos2.m_123342_(), strikePos2.m_123343_(), 125.0F, Level.ExplosionInteraction.MOB);
        }

        if (world instanceof ServerLevel serverLevel) {
            serverLevel.m_254849_(this, strikePos3.m_123341_(), strikePos3.m_123342_(), strikePos3.m_123343_(), 125.0F, Level.ExplosionInteraction.MOB);
        }

        if (world instanceof ServerLevel serverLevel) {
            serverLevel.m_254849_(this, strikePos4.m_123341_(), strikePos4.m_123342_(), strikePos4.m_123343_(), 125.0F, Level.ExplosionInteraction.MOB);
        }

        if (world instanceof ServerLevel serverLevel) {
            serverLevel.m_254849_(this, strikePos5.m_123341_(), strikePos5.m_123342_(), strikePos5.m_123343_(), 125.0F, Level.ExplosionInteraction.MOB);
        }

    }


}
