/*
 * A homing projectile that ignores blocks, cannot be picked up, and neither collides with nor
 * harms entities that LegionRelations reports as the owner's legion members. setTarget stores the
 * target locally and in synced data; each server tick the arrow then scatters for its first 10
 * ticks and afterwards bends toward the target's centre, or flies straight at it once
 * configureDelayedChain has switched on direct flight. A swept bounding-box test calls the hit
 * handler, which deals damage, may schedule a delayed chain through SuperlightBowHandler and
 * counts stacks in the victim's persistent data, bursting at 8. The arrow removes itself after 100
 * ticks, when its target is gone, or after hitting a living entity.
 */
package com.example.mymod.Superlight;

import com.example.mymod.kingarmor.legion.LegionRelations;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class LightArrowEntity extends AbstractArrow {
    /**
     * 是否允许碰撞特定实体
     */
    @Override
    protected boolean m_5603_(Entity entity) {
        // A missing owner simply fails the instanceof check below and falls back to default
        // collision.
        Entity owner = this.m_19749_();

        // 如果是军团成员，不发生碰撞（直接穿过）
        if (owner instanceof Player player && entity instanceof LivingEntity target) {
            // Returning false lets the arrow pass through allies instead of hitting them.
            if (LegionRelations.isOwnedLegionMember(player, target)) {
                return false;
            }
        }

        // 其他情况使用默认碰撞逻辑
        return super.m_5603_(entity);
    }
    // 防止箭矢被拾取
    @Override
    public void m_6123_(Player player) {
        // 空实现，防止被拾取
    }

    // 防止箭矢嵌入方块
    @Override
    protected void m_6532_(HitResult hitResult) {
        // 只处理实体碰撞
        if (hitResult.m_6662_() == HitResult.Type.ENTITY) {
            // Block results fall through unhandled; together with the empty block-hit override
            // below, the arrow never sticks in a block.
            this.m_5790_((EntityHitResult) hitResult);
        }
        // 方块碰撞：不执行任何操作，箭矢会穿过方块
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        // 完全忽略方块碰撞
    }

    /**
     * Synced entity id of the target so every side can resolve it; -1 means no target.
     */
    private static final EntityDataAccessor<Integer> TARGET_ID = SynchedEntityData.m_135353_(LightArrowEntity.class, EntityDataSerializers.f_135028_);
    private LivingEntity target;
    private Vec3 scatterDir;
    private float steerPower;
    private int trackDelay;

    public LightArrowEntity(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        // Gravity and physics are turned off here and re-asserted every tick.
        this.m_20242_(true);
        this.m_36790_(true); // 关闭物理碰撞
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(TARGET_ID, -1);
    }
    /**
     * Scales every velocity the arrow sets itself; the setter keeps it at 0.1 or more.
     */
    private float speedMultiplier = 1.0F;

    /**
     * These chain fields stay unset until configureDelayedChain fills them.
     */
    private boolean triggerDelayedChain;
    private float delayedChainDamage;
    private int delayedChainPunch;
    private boolean delayedChainNoFalloff;
    private boolean directFlight;

    /**
     * target must be non-null because its id is read immediately.
     */
    public void setTarget(LivingEntity target) {
        this.target = target;
        this.f_19804_.m_135381_(TARGET_ID, target.m_19879_());

        // 初始发散方向
        this.scatterDir = new Vec3(
                (this.f_19796_.m_188500_() - 0.5) * 2.0,
                (this.f_19796_.m_188500_() - 0.1) * 2.0,
                (this.f_19796_.m_188500_() - 0.5) * 2.0
        ).m_82541_();

        // 每根箭随机的转向强度与追踪延迟（8-15 tick）
        this.steerPower = 0.15f + (this.f_19796_.m_188501_() * 0.25f);
        // steerPower ends up in [0.15, 0.4) and trackDelay in 8..15 since the bounded random int
        // yields 0..7.
        this.trackDelay = 8 + this.f_19796_.m_188503_(8);
    }

    @Override
    public void m_8119_() {
        // Captured before the base tick moves the arrow, so the swept test below covers the whole
        // step.
        Vec3 previousPosition = this.m_20182_();
        this.m_36790_(true);
        // The flag is cleared both before and after the base tick so base logic never leaves the
        // arrow in a stuck state.
        this.f_36703_ = false;
        super.m_8119_();
        this.f_36703_ = false;

        if (this.target == null) {
            // When the field is empty, as on a client that only received synced data, the target
            // is looked up by its synced id.
            Entity resolved = this.m_9236_().m_6815_(this.f_19804_.m_135370_(TARGET_ID));
            if (resolved instanceof LivingEntity living) {
                this.target = living;
            }
        }

        // Everything below runs only on the server.
        if (this.m_9236_().f_46443_) {
            return;
        }

        // 1. 生命周期管理
        if (this.f_19797_ > 100) {
            // Past 100 ticks a small puff is sent to each player and the arrow is removed.
            if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel serverLevel) {
                for (ServerPlayer serverPlayer : serverLevel.m_6907_()) {
                    serverLevel.m_8624_(serverPlayer, ParticleTypes.f_123762_, true, this.m_20185_(), this.m_20186_(), this.m_20189_(), 5, 0.1, 0.1, 0.1, 0.02);
                }
            }
            this.m_146870_();
            return;
        }

        // 2. 粒子表现（向所有玩家广播）
        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel serverLevel) {
            // Position is read once and reused for every player's particles.
            double x = this.m_20185_();
            double y = this.m_20186_();
            double z = this.m_20189_();

            for (ServerPlayer serverPlayer : serverLevel.m_6907_()) {
                // 飞行轨迹粒子
                serverLevel.m_8624_(serverPlayer, ParticleTypes.f_123810_, true, x, y, z, 3, 0.05, 0.05, 0.05, 0.02);
                // 飞行超过 10 tick 后每 3 tick 额外闪一下
                if (this.f_19797_ > 10 && this.f_19797_ % 3 == 0) {
                    // The extra flash fires on ticks 12, 15, 18 and so on.
                    serverLevel.m_8624_(serverPlayer, ParticleTypes.f_123747_, true, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
                }

                // 箭矢位于非空气方块内时额外喷出火花
                if (!this.m_9236_().m_8055_(this.m_20183_()).m_60795_()) {
                    // Sparks are added only while the arrow's block position is not air.
                    serverLevel.m_8624_(serverPlayer, ParticleTypes.f_175830_, true, x, y, z, 5, 0.1, 0.1, 0.1, 0.1);
                }
            }
        }

        // 3. 碰撞检测
        if (this.target != null && this.target.m_6084_()) {
            // The target box is grown by 0.35 on each side; a hit counts if the arrow is inside it
            // or the segment from the previous position crosses it, so a fast arrow cannot skip
            // past.
            AABB targetBounds = this.target.m_20191_().m_82400_(0.35D);
            boolean sweptHit = targetBounds.m_82390_(this.m_20182_()) || targetBounds.m_82371_(previousPosition, this.m_20182_()).isPresent();
            if (sweptHit) {
                // Returning here skips steering for the tick of the hit.
                this.m_5790_(new EntityHitResult(this.target));
                return;
            }

            if (this.directFlight) {
                this.aimDirectlyAtTarget(this.target);
            } else if (this.f_19797_ < 10) {
                // 阶段 1：初始随机发散
                Vec3 moveVec = this.m_20184_().m_82549_(this.scatterDir.m_82490_(0.2)).m_82541_();
                // During the first 10 ticks 0.2 of the scatter direction is added to the heading,
                // which is renormalised to speed 1.2 times the multiplier.
                this.m_20256_(moveVec.m_82490_(1.2D * speedMultiplier));
            } else {
                // Aims at the target's mid-height rather than its feet.
                Vec3 targetPos = this.target.m_20182_().m_82520_(0.0, this.target.m_20206_() / 2.0f, 0.0);
                Vec3 targetDir = targetPos.m_82546_(this.m_20182_()).m_82541_();
                Vec3 currentDir = this.m_20184_().m_82541_();
                // Each tick the heading moves 30% toward the target; with perpendicular headings
                // the mix is 0.7 and 0.3, a turn of about 23 degrees, at speed 1.5 times the
                // multiplier.
                Vec3 finalDir = currentDir.m_165921_(targetDir, 0.3).m_82541_();
                this.m_20256_(finalDir.m_82490_(1.5D * speedMultiplier));
                this.f_36703_ = false;
            }

            this.m_20242_(true);
        } else {
            // A dead or missing target ends the arrow.
            this.m_146870_();
        }
    }

    private float damage = 5.0f;

    public void setDamage(float damage) {
        this.damage = damage;
    }
    public void setSpeedMultiplier(float multiplier) {
        this.speedMultiplier = Math.max(0.1f, multiplier);
    }

    /**
     * Also switches on direct flight; if no living target is set yet, aiming waits for the next
     * tick.
     */
    public void configureDelayedChain(float damage, int punchLevel, boolean noFalloff) {
        this.triggerDelayedChain = true;
        this.delayedChainDamage = damage;
        this.delayedChainPunch = punchLevel;
        this.delayedChainNoFalloff = noFalloff;
        this.directFlight = true;

        LivingEntity currentTarget = this.target;
        if (currentTarget != null && currentTarget.m_6084_()) {
            this.aimDirectlyAtTarget(currentTarget);
        }
    }

    private void aimDirectlyAtTarget(LivingEntity currentTarget) {
        Vec3 targetCenter = currentTarget.m_20182_().m_82520_(0.0, currentTarget.m_20206_() * 0.5D, 0.0);
        Vec3 direction = targetCenter.m_82546_(this.m_20182_());
        // A squared distance of 1e-6 or less is skipped so a zero vector is never normalised.
        if (direction.m_82556_() > 1.0E-6D) {
            this.m_20256_(direction.m_82541_().m_82490_(2.0D * this.speedMultiplier));
            this.f_36703_ = false;
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        Entity entity = result.m_82443_();
        Entity owner = this.m_19749_();

        // 如果是军团成员，则不进行任何伤害处理（保护）
        if (owner instanceof Player player && entity instanceof LivingEntity target) {
            // Allies take no damage and the arrow is not removed here.
            if (LegionRelations.isOwnedLegionMember(player, target)) {
                return;
            }
        }

        if (entity instanceof LivingEntity living && !this.m_9236_().f_46443_) {
            // Resetting the invulnerability timer lets several arrows damage the same entity in
            // quick succession.
            living.f_19802_ = 0;
            boolean damaged = living.m_6469_(this.m_269291_().m_269425_(), this.damage);
            // The chain is scheduled only if the damage actually applied and the owner is a server
            // player.
            if (damaged && this.triggerDelayedChain && this.m_19749_() instanceof ServerPlayer serverPlayer) {
                SuperlightBowHandler.scheduleDelayedChain(serverPlayer, living, this.delayedChainDamage, this.delayedChainPunch, this.delayedChainNoFalloff);
            }

            // 层数记录与爆发逻辑
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                // 获取层数并 +1
                int hits = living.getPersistentData().m_128451_("superlight_hits") + 1;
                // A missing counter reads as 0, so the first hit stores 1; the timer is refreshed
                // to 10 on every hit.
                living.getPersistentData().m_128405_("superlight_hits", hits);
                living.getPersistentData().m_128405_("superlight_hit_timer", 10); // 刷新超时

                // On the eighth stacked hit the burst plays and the counter is removed, so the
                // next hit starts again from 1.
                if (hits >= 8) {
                    // 达到 8 层：触发爆发
                    for (ServerPlayer sp : serverLevel.m_6907_()) {
                        // 视觉：大量爆发粒子
                        serverLevel.m_8624_(sp, ParticleTypes.f_123789_, true,
                                living.m_20185_(), living.m_20188_(), living.m_20189_(),
                                40, 0.2, 0.2, 0.2, 0.1);

                        // 视觉：受害者身上的闪光
                        serverLevel.m_8624_(sp, ParticleTypes.f_123747_, true,
                                living.m_20185_(), living.m_20188_(), living.m_20189_(),
                                2, 0.0, 0.0, 0.0, 0.0);
                    }

                    // 音效
                    living.m_9236_().m_5594_(null, living.m_20183_(),
                            SoundEvents.f_215771_,
                            SoundSource.PLAYERS, 1.0f, 1.5f);

                    // 清空层数
                    living.getPersistentData().m_128473_("superlight_hits");
                } else {
                    // 未达 8 层：释放单个普通命中的微闪光
                    for (ServerPlayer sp : serverLevel.m_6907_()) {
                        // The small flash is placed at the arrow's position, not the victim's.
                        serverLevel.m_8624_(sp, ParticleTypes.f_123747_, true,
                                this.m_20185_(), this.m_20186_(), this.m_20189_(),
                                1, 0.0, 0.0, 0.0, 0.0);
                    }
                }
            }

            // Removal happens only after a living entity was handled on the server; other entities
            // leave the arrow in flight.
            this.m_146870_();
        }
    }

    // 禁用拾取
    @Override
    protected ItemStack m_7941_() {
        // Returning the empty stack means nothing can be recovered from the arrow.
        return ItemStack.f_41583_;
    }
}
