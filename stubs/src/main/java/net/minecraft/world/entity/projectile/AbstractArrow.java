// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.projectile.AbstractArrow: flies by its motion, hits the first entity or block on its path, sticks, can be picked up.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public abstract class AbstractArrow extends Projectile {
    protected boolean f_36703_;
    public Pickup f_36705_ = Pickup.DISALLOWED;
    private boolean noPhysics;
    private boolean critArrow;
    private double baseDamage = 2.0D;
    private int knockback;
    private int life;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        this.m_6034_(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_(), level);
        this.m_5602_(shooter);
        if (shooter instanceof Player) {
            this.f_36705_ = Pickup.ALLOWED;
        }
    }

    protected abstract ItemStack m_7941_();

    public void m_36790_(boolean noPhysics) {
        this.noPhysics = noPhysics;
    }

    public void m_36781_(double damage) {
        this.baseDamage = damage;
    }

    public double m_36789_() {
        return this.baseDamage;
    }

    public void m_36762_(boolean crit) {
        this.critArrow = crit;
    }

    public void m_36735_(int knockback) {
        this.knockback = knockback;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // A stuck arrow stays stuck here even once nothing solid is around it, whereas Minecraft
        // makes such an arrow fall again.
        if (this.f_36703_ && !this.noPhysics) {
            if (!this.m_9236_().f_46443_) {
                this.touchPlayers();
                if (++this.life >= 1200) {
                    this.m_146870_();
                }
            }
            return;
        }
        Vec3 start = this.m_20182_();
        Vec3 motion = this.m_20184_();
        Vec3 end = start.m_82549_(motion);
        if (!this.noPhysics) {
            HitResult hit = this.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                end = hit.m_82450_();
            }
            EntityHitResult entityHit = this.m_6351_(start, end);
            // Entity hits are not filtered by player-versus-player rules here, whereas Minecraft
            // drops the hit when a player shooter cannot harm the target player.
            if (entityHit != null) {
                hit = entityHit;
            }
            if (hit.m_6662_() != HitResult.Type.MISS) {
                ProjectileImpactEvent.ImpactResult result = this.postImpact(hit);
                switch (result) {
                    case SKIP_ENTITY -> {
                        if (hit.m_6662_() != HitResult.Type.ENTITY) {
                            this.m_6532_(hit);
                            this.f_19812_ = true;
                        }
                    }
                    case STOP_AT_CURRENT_NO_DAMAGE -> this.m_146870_();
                    default -> {
                        this.m_6532_(hit);
                        this.f_19812_ = true;
                    }
                }
            }
            if (this.m_213877_() || this.f_36703_) {
                return;
            }
        }
        motion = this.m_20184_();
        this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
        if (!this.noPhysics) {
            this.faceMotion(motion);
        }
        // Drag is 0.99 even in water, whereas Minecraft slows arrows in water by 0.6.
        motion = motion.m_82490_(0.99D);
        if (!this.m_20068_() && !this.noPhysics) {
            motion = motion.m_82520_(0.0D, -0.05D, 0.0D);
        }
        this.m_20256_(motion);
    }

    /** Touching players pick this up (the player-side touch check, done from here). */
    private void touchPlayers() {
        for (Player player : this.m_9236_().m_6443_(Player.class, this.m_20191_().m_82377_(1.0D, 0.5D, 1.0D),
                p -> p.m_6084_() && !p.m_5833_())) {
            if (this.m_213877_()) {
                return;
            }
            this.m_6123_(player);
        }
    }

    /** The first entity the arrow's path from start to end passes through, if any. */
    protected EntityHitResult m_6351_(Vec3 start, Vec3 end) {
        return ProjectileUtil.m_37304_(this.m_9236_(), this, start, end,
                this.m_20191_().m_82369_(this.m_20184_()).m_82400_(1.0D), this::m_5603_);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        double speed = this.m_20184_().m_82553_();
        int damage = (int) Math.ceil(Math.max(0.0D, Math.min(speed * this.baseDamage, Integer.MAX_VALUE)));
        if (this.critArrow) {
            damage += this.f_19796_.m_188503_(damage / 2 + 2);
        }
        Entity owner = this.m_19749_();
        DamageSource source = this.m_269291_().m_269418_(this, owner == null ? this : owner);
        if (this.m_6060_()) {
            target.m_20254_(5);
        }
        if (target.m_6469_(source, (float) damage)) {
            if (target instanceof LivingEntity living) {
                if (this.knockback > 0) {
                    Vec3 push = this.m_20184_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_().m_82490_(this.knockback * 0.6D);
                    if (push.m_82556_() > 0.0D) {
                        living.m_5997_(push.f_82479_, 0.1D, push.f_82481_);
                    }
                }
                this.m_7761_(living);
            }
            // The arrow is discarded after any successful hit, whereas Minecraft's arrows with a
            // pierce level carry on through further targets.
            this.m_146870_();
        } else {
            this.m_20256_(this.m_20184_().m_82490_(-0.1D));
            this.m_146922_(this.m_146908_() + 180.0F);
            this.f_19859_ += 180.0F;
        }
    }

    protected void m_7761_(LivingEntity target) {
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        super.m_8060_(hit);
        Vec3 toHit = hit.m_82450_().m_82546_(this.m_20182_());
        Vec3 back = toHit.m_82556_() > 0.0D ? toHit.m_82541_().m_82490_(0.05D) : Vec3.f_82478_;
        this.m_6034_(hit.m_82450_().f_82479_ - back.f_82479_, hit.m_82450_().f_82480_ - back.f_82480_,
                hit.m_82450_().f_82481_ - back.f_82481_);
        this.m_20256_(Vec3.f_82478_);
        this.f_36703_ = true;
        this.critArrow = false;
    }

    @Override
    public void m_6123_(Player player) {
        if (this.m_9236_().f_46443_ || !(this.f_36703_ || this.noPhysics)) {
            return;
        }
        boolean taken = switch (this.f_36705_) {
            case ALLOWED -> player.m_150109_().m_36054_(this.m_7941_());
            case CREATIVE_ONLY -> player.m_150110_().f_35937_;
            default -> false;
        };
        if (taken) {
            this.m_146870_();
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128347_("damage", this.baseDamage);
        tag.m_128379_("inGround", this.f_36703_);
        tag.m_128344_("pickup", (byte) this.f_36705_.ordinal());
        tag.m_128379_("crit", this.critArrow);
        tag.m_128405_("life", this.life);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("damage")) this.baseDamage = tag.m_128459_("damage");
        this.f_36703_ = tag.m_128471_("inGround");
        this.f_36705_ = Pickup.m_36808_(tag.m_128445_("pickup"));
        this.critArrow = tag.m_128471_("crit");
        this.life = tag.m_128451_("life");
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY;

        public static Pickup m_36808_(int ordinal) {
            return ordinal < 0 || ordinal >= values().length ? DISALLOWED : values()[ordinal];
        }
    }
}
