/*
 * A thrown spear that, on the server, travels along its velocity, hurts valid living targets in
 * its path and ends embedded in place. Each m_8119_ call first checks that the owner is still a
 * qualifying ServerPlayer in the same level, ending the spear through m_146870_ otherwise, then
 * registers it once with YingJieAscensionManager. In flight, each step is clipped to blocks and to
 * MAX_DISTANCE from launchPosition. The spear embeds on a block, a boss or the range cap, dealing
 * area damage with a push and notifying the manager, then waits out its lifetime. Attack values
 * and the weapon are captured at launch and saved with the entity.
 */
package com.example.mymod.YingJie.ascension;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.YingJie.YingJieHelper;
import com.example.mymod.combat.PlayerAttackDamageService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class XuanDuSpearEntity extends Projectile {
    /**
     * The synced defaults are false and -1; -1 matches no QiColor id.
     */
    private static final EntityDataAccessor<Boolean> EMBEDDED = SynchedEntityData.m_135353_(XuanDuSpearEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> QI_COLOR = SynchedEntityData.m_135353_(XuanDuSpearEntity.class, EntityDataSerializers.f_135028_);
    private static final String EMBEDDED_KEY = "Embedded";
    private static final String QI_COLOR_KEY = "QiColor";
    private static final String EXPIRES_AT_KEY = "ExpiresAt";
    private static final String START_X_KEY = "StartX";
    private static final String START_Y_KEY = "StartY";
    private static final String START_Z_KEY = "StartZ";
    private static final String BASE_ATTACK_KEY = "BaseAttack";
    private static final String YUHUA_MULTIPLIER_KEY = "YuhuaMultiplier";
    private static final String WEAPON_KEY = "Weapon";
    private static final String LIFECYCLE_SESSION_KEY = "LifecycleSession";
    private static final String OWNER_EPOCH_KEY = "OwnerEpoch";
    private static final double MAX_DISTANCE = 64.0D;
    /**
     * Shared by damage and impact, so each entity takes at most one hit from this spear's flight
     * and impact together; the set is not saved and starts empty after a reload.
     */
    private final Set<UUID> pierced = new HashSet<>();
    private Vec3 launchPosition = Vec3.f_82478_;
    /**
     * Zero means no expiry check, as for an embedded spear loaded without ExpiresAt.
     */
    private long expiresAt;
    private float storedBaseAttack;
    private float storedYuhuaMultiplier = 1.0F;
    private ItemStack weaponSnapshot = ItemStack.f_41583_;
    private UUID lifecycleSession;
    private long ownerEpoch;
    /**
     * Not saved, so a reloaded spear registers again on its first valid m_8119_ call.
     */
    private boolean registered;

    public XuanDuSpearEntity(EntityType<? extends XuanDuSpearEntity> entityType, Level level) {
        super(entityType, level);
        m_20242_(true);
        this.f_19794_ = true;
    }

    public XuanDuSpearEntity(Level level, ServerPlayer owner, ItemStack sword, Vec3 start, Vec3 velocity) {
        this(ModEntityTypes.XUAN_DU_SPEAR.get(), level);
        m_5602_(owner);
        m_146884_(start);
        this.launchPosition = start;
        m_20256_(velocity);
        // Fixed at launch and saved, so damage and impact use these values rather than the owner's
        // current attributes.
        this.storedBaseAttack = (float) owner.m_21133_(Attributes.f_22281_) + PlayerAttackDamageService.collectFlatBaseBonus(owner, sword);
        this.storedYuhuaMultiplier = YingJieHelper.getYuhuaDamageMultiplier(owner);
        this.weaponSnapshot = sword.m_41777_();
        // Recorded at launch, saved with the tag and read through the package-private accessors.
        this.lifecycleSession = YingJieAscensionManager.currentSpearSession();
        this.ownerEpoch = YingJieAscensionManager.currentSpearEpoch(owner.m_20148_());
        getPersistentData().m_128379_("mymod:from_ying_jie", true);
        updateRotation(velocity);
    }

    protected void m_8097_() {
        this.f_19804_.m_135372_(EMBEDDED, false);
        this.f_19804_.m_135372_(QI_COLOR, -1);
    }

    public boolean isEmbedded() {
        return this.f_19804_.m_135370_(EMBEDDED);
    }

    public int getQiColor() {
        return this.f_19804_.m_135370_(QI_COLOR);
    }

    public void setQiColor(int color) {
        this.f_19804_.m_135381_(QI_COLOR, color);
    }

    public void resetLifetime(long gameTime) {
        // The expiry is 2400 (20 × 120) past gameTime and is compared with m_46467_ in m_8119_.
        this.expiresAt = gameTime + 20L * 120L;
    }

    /**
     * Unlike embed, plant marks the spear embedded without calling impact or onSpearEmbedded, so
     * it deals no damage; it resets the owner, the range origin and the lifetime.
     */
    public void plant(ServerPlayer owner, Vec3 position) {
        m_5602_(owner);
        this.launchPosition = position;
        this.f_19804_.m_135381_(EMBEDDED, true);
        m_20256_(Vec3.f_82478_);
        m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        updateRotation(new Vec3(0.0D, -1.0D, 0.0D));
        resetLifetime(m_9236_().m_46467_());
    }

    public UUID ownerId() {
        Entity owner = m_19749_();
        return owner == null ? null : owner.m_20148_();
    }

    UUID lifecycleSession() {
        return this.lifecycleSession;
    }

    long ownerEpoch() {
        return this.ownerEpoch;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_()) return;
        Entity rawOwner = m_19749_();
        // Registration below runs only after every check passes, so a spear that is ending is
        // never registered.
        if (!(rawOwner instanceof ServerPlayer owner) || !owner.m_6084_() || owner.m_5833_() || owner.m_9236_() != m_9236_()
                || YingJieAscension.isSealed(owner) || !YingJieAscension.hasAttunement(owner, 3)
                || !YingJieAscensionManager.isSpearLifecycleValid(owner, this)) {
            m_146870_();
            return;
        }
        registerWithManager();
        if (isEmbedded()) {
            // Velocity is held at zero on each call, and removal waits for the stored expiry.
            m_20256_(Vec3.f_82478_);
            if (this.expiresAt > 0L && m_9236_().m_46467_() >= this.expiresAt) m_146870_();
            return;
        }
        Vec3 start = m_20182_();
        Vec3 velocity = m_20184_();
        // With zero or near-zero distance remaining, the spear embeds where it stands.
        double remaining = MAX_DISTANCE - this.launchPosition.m_82554_(start);
        if (remaining <= 0.0001D) {
            embed(owner, start);
            return;
        }
        // When the step would reach the cap, intended is built from remaining rather than the full
        // velocity, and the step ends in embedding. With launchPosition.m_82554_(start) at 62 and
        // a velocity whose m_82553_ is 3, remaining is 2, so this step stops 2 further on.
        boolean attemptsMaxRange = velocity.m_82553_() >= remaining;
        Vec3 intended = attemptsMaxRange
                ? start.m_82549_(velocity.m_82541_().m_82490_(remaining))
                : start.m_82549_(velocity);
        BlockHitResult blockHit = m_9236_().m_45547_(new ClipContext(
                start, intended, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A block hit shortens the segment to the hit location, and availableDistance limits which
        // target intersections count.
        Vec3 effectiveEnd = blockHit.m_6662_() == HitResult.Type.MISS ? intended : blockHit.m_82450_();
        double availableDistance = start.m_82554_(effectiveEnd);
        List<LivingEntity> candidates = collectHits(owner, start, effectiveEnd);
        Vec3 endPosition = effectiveEnd;
        boolean bossImpact = false;
        for (LivingEntity target : candidates) {
            // Candidates already meet the segment; the m_82399_ fallback and the 1.0E-4 tolerance
            // only cover edge cases at the segment end.
            var hit = target.m_20191_().m_82400_(0.45D).m_82371_(start, effectiveEnd);
            Vec3 hitPoint = hit.orElse(target.m_20191_().m_82399_());
            if (start.m_82554_(hitPoint) > availableDistance + 1.0E-4D) continue;
            // Damage comes before the boss check, so a boss is hurt and then stops the spear at
            // its hit point; other targets are passed through.
            damage(owner, target);
            if (YingJieAscension.isBoss(target)) {
                endPosition = hitPoint;
                bossImpact = true;
                break;
            }
        }
        m_6034_(endPosition.f_82479_, endPosition.f_82480_, endPosition.f_82481_);
        updateRotation(velocity);
        // Otherwise the spear just moves to endPosition and continues with the same velocity on
        // the next call.
        if (bossImpact || blockHit.m_6662_() != HitResult.Type.MISS || attemptsMaxRange) {
            embed(owner, endPosition);
        }
    }

    /**
     * Keeps living entities in the segment's box grown by 1 that are not yet pierced, pass
     * YingJieTargeting, and whose box grown by 0.45 meets the segment. Sorting by start.m_82557_
     * of each box's m_82399_ sets the order in which m_8119_ visits them, which matters because a
     * boss ends that loop.
     */
    private List<LivingEntity> collectHits(ServerPlayer owner, Vec3 start, Vec3 end) {
        AABB searchBox = new AABB(start, end).m_82400_(1.0D);
        List<LivingEntity> result = new ArrayList<>(m_9236_().m_6443_(LivingEntity.class, searchBox, entity ->
                !this.pierced.contains(entity.m_20148_())
                        && YingJieTargeting.isValidTarget(owner, entity, true, false)
                        && entity.m_20191_().m_82400_(0.45D).m_82371_(start, end).isPresent()));
        result.sort(Comparator.comparingDouble(entity -> start.m_82557_(entity.m_20191_().m_82399_())));
        return result;
    }

    /**
     * Recording the target first keeps later steps and impact from hitting it again. The amount is
     * (stored base + enchantment bonus for the target's m_6336_) × multiplier, floored at 0: base
     * 10, bonus 2.5 and multiplier 1.2 give 15.
     */
    private void damage(ServerPlayer owner, LivingEntity target) {
        this.pierced.add(target.m_20148_());
        float enchantment = EnchantmentHelper.m_44833_(this.weaponSnapshot, target.m_6336_());
        float amount = Math.max(0.0F, (this.storedBaseAttack + enchantment) * this.storedYuhuaMultiplier);
        target.f_19802_ = 0;
        PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                owner, target, YingJieDamage.physical(owner, this), amount);
    }

    /**
     * The EMBEDDED guard makes impact and onSpearEmbedded happen at most once, and impact runs
     * before the flag is set.
     */
    private void embed(ServerPlayer owner, Vec3 position) {
        if (isEmbedded()) return;
        impact(owner, position);
        this.f_19804_.m_135381_(EMBEDDED, true);
        m_20256_(Vec3.f_82478_);
        m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        resetLifetime(m_9236_().m_46467_());
        YingJieAscensionManager.onSpearEmbedded(owner, this);
    }

    /**
     * Damages valid targets near center that the flight did not pierce, at half base attack plus
     * the full enchantment bonus: base 10, bonus 2 and multiplier 1 give 7. Every valid target
     * found, pierced or not, is pushed through m_5997_ using its offset from center, except when
     * that offset is near zero.
     */
    private void impact(ServerPlayer owner, Vec3 center) {
        AABB area = new AABB(center, center).m_82400_(3.0D);
        for (LivingEntity entity : m_9236_().m_6443_(LivingEntity.class, area,
                entity -> YingJieTargeting.isValidTarget(owner, entity, true, false))) {
            if (!this.pierced.contains(entity.m_20148_())) {
                float enchantment = EnchantmentHelper.m_44833_(this.weaponSnapshot, entity.m_6336_());
                float amount = Math.max(0.0F, (this.storedBaseAttack * 0.5F + enchantment) * this.storedYuhuaMultiplier);
                entity.f_19802_ = 0;
                PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                        owner, entity, YingJieDamage.physical(owner, this), amount);
                this.pierced.add(entity.m_20148_());
            }
            Vec3 impulse = entity.m_20182_().m_82546_(center);
            if (impulse.m_82556_() > 0.00001D) {
                impulse = impulse.m_82541_().m_82490_(0.35D);
                entity.m_5997_(impulse.f_82479_, 0.18D, impulse.f_82481_);
                entity.f_19864_ = true;
            }
        }
        YingJieAscensionManager.onSpearImpact(owner, center);
    }

    private void registerWithManager() {
        if (this.registered) return;
        Entity owner = m_19749_();
        if (owner instanceof ServerPlayer player) {
            this.registered = true;
            YingJieAscensionManager.registerSpear(player, this);
        }
    }

    private void updateRotation(Vec3 velocity) {
        if (velocity.m_82556_() < 1.0E-8D) return;
        double horizontal = Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
        m_146922_((float) (Mth.m_14136_(velocity.f_82479_, velocity.f_82481_) * 57.2957763671875D));
        m_146926_((float) (Mth.m_14136_(velocity.f_82480_, horizontal) * 57.2957763671875D));
        this.f_19859_ = m_146908_();
        this.f_19860_ = m_146909_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_(EMBEDDED_KEY, isEmbedded());
        tag.m_128405_(QI_COLOR_KEY, getQiColor());
        tag.m_128356_(EXPIRES_AT_KEY, this.expiresAt);
        tag.m_128347_(START_X_KEY, this.launchPosition.f_82479_);
        tag.m_128347_(START_Y_KEY, this.launchPosition.f_82480_);
        tag.m_128347_(START_Z_KEY, this.launchPosition.f_82481_);
        tag.m_128350_(BASE_ATTACK_KEY, this.storedBaseAttack);
        tag.m_128350_(YUHUA_MULTIPLIER_KEY, this.storedYuhuaMultiplier);
        // Weapon and session are written only when present; loading falls back to an empty stack,
        // null and a multiplier of 1.0 for missing keys.
        if (!this.weaponSnapshot.m_41619_()) tag.m_128365_(WEAPON_KEY, this.weaponSnapshot.m_41739_(new CompoundTag()));
        if (this.lifecycleSession != null) tag.m_128362_(LIFECYCLE_SESSION_KEY, this.lifecycleSession);
        tag.m_128356_(OWNER_EPOCH_KEY, this.ownerEpoch);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(EMBEDDED, tag.m_128471_(EMBEDDED_KEY));
        this.f_19804_.m_135381_(QI_COLOR, tag.m_128451_(QI_COLOR_KEY));
        this.expiresAt = tag.m_128454_(EXPIRES_AT_KEY);
        this.launchPosition = new Vec3(tag.m_128459_(START_X_KEY), tag.m_128459_(START_Y_KEY), tag.m_128459_(START_Z_KEY));
        this.storedBaseAttack = tag.m_128457_(BASE_ATTACK_KEY);
        this.storedYuhuaMultiplier = tag.m_128441_(YUHUA_MULTIPLIER_KEY) ? tag.m_128457_(YUHUA_MULTIPLIER_KEY) : 1.0F;
        this.weaponSnapshot = tag.m_128441_(WEAPON_KEY)
                ? ItemStack.m_41712_(tag.m_128469_(WEAPON_KEY)) : ItemStack.f_41583_;
        this.lifecycleSession = tag.m_128403_(LIFECYCLE_SESSION_KEY)
                ? tag.m_128342_(LIFECYCLE_SESSION_KEY) : null;
        this.ownerEpoch = tag.m_128454_(OWNER_EPOCH_KEY);
        getPersistentData().m_128379_("mymod:from_ying_jie", true);
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // The manager is told only on the server and only while m_213877_ is false, before the
        // superclass handles removal.
        if (!m_9236_().m_5776_() && !m_213877_()) YingJieAscensionManager.onSpearRemoved(this);
        super.m_142687_(reason);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    public boolean m_6097_() {
        return false;
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
