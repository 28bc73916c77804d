/*
 * Fires an arrow-like projectile that never drops an item and, instead of striking one target,
 * detonates in a small area when it hits an entity or block or after 60 ticks. Guided shots steer
 * once, on their tenth tick, toward the best-scored living entity ahead of them. Each detonation
 * damages and fatigues every eligible entity near the projectile and reports hits through
 * YingJieAscensionManager, keyed by volley id and projectile index. The shot is discarded early if
 * its owning player is removed or can no longer use abilities.
 */
package com.example.mymod.YingJie;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.YingJie.ascension.YingJieDamage;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.WorldEffectPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.phys.Vec3;

public class YingJieProjectile extends AbstractArrow {
/**
 * Synced to clients so isGuided() gives the same answer on both sides; it is also written to
 * persistent data and to the save tag.
 */
private static final EntityDataAccessor<Boolean> GUIDED =
SynchedEntityData.m_135353_(YingJieProjectile.class, EntityDataSerializers.f_135035_);
private static final String IS_GUIDED_KEY = "mymod:is_guided";
private static final String COURSE_CORRECTED_KEY = "mymod:course_corrected";

	/**
	 * Set once the tick-10 steering has run, so a reloaded projectile does not steer again.
	 */
	private boolean hasCorrectedCourse = false;
    /**
     * Guards handleImpact so a projectile that both hits and times out, or times out on several
     * ticks, detonates only once.
     */
    private boolean impacted;
	    /**
	     * Null and -1 when built by the three-argument constructor; both are passed unchanged to
	     * recordLuoHit.
	     */
	    private UUID volleyId;
	    private int projectileIndex = -1;

		public YingJieProjectile(EntityType<? extends AbstractArrow> type, Level level) {
			super(type, level);
	    }

		public YingJieProjectile(Level level, LivingEntity owner, boolean isGuided) {
			this(level, owner, isGuided, null, -1);
	    }

		public YingJieProjectile(Level level, LivingEntity owner, boolean isGuided, UUID volleyId, int projectileIndex) {
			super(ModEntityTypes.YING_JIE_PROJECTILE.get(), owner, level);
			// Set here and again on load, so the projectile keeps this mark after a reload.
			this.getPersistentData().m_128379_("mymod:from_ying_jie", true);
			this.f_19804_.m_135381_(GUIDED, Boolean.valueOf(isGuided));
			this.getPersistentData().m_128379_(IS_GUIDED_KEY, isGuided);
	        this.volleyId = volleyId;
	        this.projectileIndex = projectileIndex;
	    }

	    @Override
	    protected void m_8097_() {
	        super.m_8097_();
			// Registers the guided flag with a default of false; the constructor overwrites it
			// afterwards.
			this.f_19804_.m_135372_(GUIDED, Boolean.valueOf(false));
	    }

	    public boolean isGuided() {
			return this.f_19804_.m_135370_(GUIDED);
	    }

	    @Override
	    protected ItemStack m_7941_() {
			// An empty stack means there is nothing to pick up once the projectile lands.
			return ItemStack.f_41583_;
	    }

	    @Override
	    protected void m_5790_(EntityHitResult result) {

	        // Hit recording happens only on the server and only when the owner is a server player
	        // and the target is not a member of that player's own legion.
	        if (!this.m_9236_().m_5776_()) {
                    if (this.m_19749_() instanceof ServerPlayer player
                            && result.m_82443_() instanceof net.minecraft.world.entity.LivingEntity target
                            && !com.example.mymod.kingarmor.legion.LegionRelations.isOwnedLegionMember(player, target)) {
                            YingJieAscensionManager.recordLuoHit(player, this.volleyId, this.projectileIndex, target);
                    }
	        }
	        // The inherited entity-hit handling is not called, so the target takes no arrow
	        // damage; the projectile is moved to the hit point so the blast is centred there.
	        this.m_146884_(result.m_82450_());
	        this.handleImpact();
	    }

	    @Override
	    protected void m_8060_(BlockHitResult result) {
	        super.m_8060_(result);

	        this.handleImpact();
	    }

	    @Override
	    public void m_8119_() {
			// A player-owned shot whose owner is removed or has lost ability use is discarded
			// without detonating, before any movement this tick.
			if (!this.m_9236_().m_5776_() && this.m_19749_() instanceof ServerPlayer player
					&& (player.m_213877_() || !YingJieAscension.canUseAbilities(player))) {
				this.m_146870_();
				return;
			}

	        super.m_8119_();

	        // Checked after the inherited tick, so the velocity being steered is this tick's.
	        if (!this.m_9236_().m_5776_() && this.isGuided() && !hasCorrectedCourse && this.f_19797_ == 10) {
	            hasCorrectedCourse = true;
	            Entity owner = this.m_19749_();
	            if (owner == null) return;

                    LivingEntity target = findBestTargetInFront();
	            if (target != null) {
					Vec3 currentVelocity = this.m_20184_();
					double currentSpeed = currentVelocity.m_82553_();
	                Vec3 toTargetDir = target.m_146892_().m_82546_(this.m_20182_()).m_82541_();

					// Blends 30% of the current heading with 70% toward the target's eyes, then
					// restores the old speed; e.g. heading (1,0,0) at speed 2 toward (0,1,0) gives
					// (0.3,0.7,0), normalized to about (0.39,0.92,0), scaled to about
					// (0.79,1.84,0).
					double correctionStrength = 0.7;
					Vec3 newDirection = currentVelocity.m_82541_().m_82490_(1.0 - correctionStrength).m_82549_(toTargetDir.m_82490_(correctionStrength));
	                Vec3 finalVelocity = newDirection.m_82541_().m_82490_(currentSpeed);

					this.m_20256_(finalVelocity);
					this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11687_, SoundSource.NEUTRAL, 0.5F, 2.0F);
	            }
	        }

			// A timeout that detonates in place, so a shot that never hits anything still
			// explodes.
			if (this.f_19797_ > 60) {
	            this.handleImpact();
	        }
	    }

	    @Override
	    public void m_7380_(CompoundTag tag) {
	        super.m_7380_(tag);

	        tag.m_128379_(IS_GUIDED_KEY, isGuided());
			tag.m_128379_(COURSE_CORRECTED_KEY, hasCorrectedCourse);
	        // The volley id is optional in the tag; readAdditionalSaveData restores null when it
	        // is absent.
	        if (this.volleyId != null) {
	            tag.m_128362_("mymod:ying_jie_volley", this.volleyId);
	        }
	        tag.m_128405_("mymod:ying_jie_projectile_index", this.projectileIndex);
	    }

	    @Override
	    public void m_7378_(CompoundTag tag) {
	        super.m_7378_(tag);

			this.f_19804_.m_135381_(GUIDED, Boolean.valueOf(tag.m_128471_(IS_GUIDED_KEY)));
			hasCorrectedCourse = tag.m_128471_(COURSE_CORRECTED_KEY);
	        this.volleyId = tag.m_128403_("mymod:ying_jie_volley") ? tag.m_128342_("mymod:ying_jie_volley") : null;
	        // If the index key is missing, CompoundTag reads 0 rather than the constructor's -1.
	        this.projectileIndex = tag.m_128451_("mymod:ying_jie_projectile_index");
			this.getPersistentData().m_128379_("mymod:from_ying_jie", true);
		}

	        private LivingEntity findBestTargetInFront() {
	            Entity owner = this.m_19749_();
	            if (owner == null) return null;

	            Vec3 currentPos = this.m_20182_();
	            Vec3 currentDir = this.m_20184_().m_82541_();
	            // Searches a box grown by 32 blocks on every side, excluding the owner, its allies
	            // and, for player owners, their own legion members.
	            AABB searchBox = this.m_20191_().m_82400_(32.0D);

	            List<LivingEntity> potentialTargets = this.m_9236_().m_6443_(LivingEntity.class, searchBox, entity -> {
	                return entity.m_6084_() && entity.m_6097_() &&
	                       !entity.m_7306_(owner) && !entity.m_7307_(owner) &&
	                       (!(owner instanceof net.minecraft.world.entity.player.Player player)
	                               || !com.example.mymod.kingarmor.legion.LegionRelations.isOwnedLegionMember(player, entity));
	            });

	            LivingEntity bestTarget = null;
	            double highestScore = 0.0D;

	            for (LivingEntity target : potentialTargets) {
	                Vec3 toTargetDir = target.m_20182_().m_82546_(currentPos);
	                double distance = toTargetDir.m_82553_();
	                // Skips an entity sitting exactly at the projectile, where the direction
	                // cannot be normalized.
	                if (distance == 0) continue;

	                toTargetDir = toTargetDir.m_82541_();

	                double dotProduct = currentDir.m_82526_(toTargetDir);
	                // A dot product above 0.5 keeps only entities within 60 degrees of the flight
	                // direction.
	                if (dotProduct > 0.5) {
		                    // Favours alignment over nearness: dot 1.0 at 10 blocks scores 0.1,
		                    // while dot 0.8 at 4 blocks scores 0.16 and wins; every candidate past
		                    // the cone check scores above the starting 0.
		                    double score = (dotProduct * dotProduct) / distance;
	                    if (score > highestScore) {
	                        highestScore = score;
	                        bestTarget = target;
	                    }
	                }
	            }

	            return bestTarget;
	        }

	    private void handleImpact() {
	        // An already removed projectile also skips detonation.
	        if (this.impacted || this.m_213877_()) {
	            return;
	        }
	        this.impacted = true;

	        if (!this.m_9236_().m_5776_()) {
	            Level level = this.m_9236_();
	            Entity owner = this.m_19749_();

	            // 处理伤害
	            DamageSource damageSource = null;
				// Player owners on the server get the ability's own damage source; other living
				// owners get a mob-attack source, and anything else gets a plain arrow source.
				if (owner instanceof net.minecraft.world.entity.player.Player player) {
					damageSource = (player instanceof ServerPlayer serverPlayer)
							? YingJieDamage.physical(serverPlayer, this)
	                            : player.m_269291_().m_269390_(this, player);
	            } else if (owner instanceof LivingEntity livingOwner) {
					damageSource = livingOwner.m_269291_().m_269333_(livingOwner);
	            } else {
	                damageSource = this.m_269291_().m_269390_(this, owner);
	            }

	            // 造成伤害
	            AABB area = this.m_20191_().m_82400_(3.0);
				// Only living entities within 3 blocks of the hitbox are hit, never the owner and,
				// for player owners, not their own legion members.
				List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, e -> e != owner && e.m_6084_() &&
						(!(owner instanceof net.minecraft.world.entity.player.Player player)
								|| !com.example.mymod.kingarmor.legion.LegionRelations.isOwnedLegionMember(player, e)));
				for (LivingEntity target : targets) {
						if (owner instanceof ServerPlayer player) {
						    YingJieAscensionManager.recordLuoHit(player, this.volleyId, this.projectileIndex, target);
						}
					// Clearing invulnerability frames lets blasts from several projectiles in one
					// volley each land on the same target.
					target.f_19802_ = 0;
					YingJieDebuffHandler.applyFatigue(target);
	                // Base damage of 5 is scaled by the owner player's multiplier; non-player
	                // owners deal the flat 5.
	                float baseDamage = 5.0F;
	                if (owner instanceof net.minecraft.world.entity.player.Player player) {
	                    baseDamage *= YingJieHelper.getYuhuaDamageMultiplier(player);
	                }
	                target.m_6469_(damageSource, baseDamage);
	            }

	            // 播放音效
	            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), 
	                          SoundEvents.f_12514_, this.m_5720_(), 1.0F, 1.2F);

	            // 发送视觉效果数据包
	            ModMessages.sendToAllAround(
	                new WorldEffectPacket(WorldEffectPacket.EffectType.LUO_ZHAO_XING_IMPACT, this.m_20182_()),
	                this.m_9236_().m_46472_(),
	                this.m_20185_(), this.m_20186_(), this.m_20189_(),
	                64.0D
	            );
	        }

	        // 移除弹射物
	        this.m_146870_();
	    }

		
	}
