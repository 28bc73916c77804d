/*
 * Projectile tied to a Golden Rush stack by that stack's UUID. Hitting a valid living target
 * writes signpost target, owner and timer tags onto the source stack and changes the item's
 * cooldown state. A block hit, an invalid target or 60 ticks of flight counts as a miss, which can
 * refund 100 ticks of cooldown when the owner has attunement 1. The resolved flag, which is saved
 * to NBT, lets only one outcome apply per spear.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class GoldenSpearEntity extends ThrowableItemProjectile {
    private static final String SOURCE_STACK_KEY = "SourceGoldenRush";
    private static final String RESOLVED_KEY = "Resolved";

    @Nullable
    private UUID sourceStackId;
    private boolean resolved;

    public GoldenSpearEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public GoldenSpearEntity(Level level, LivingEntity owner, UUID sourceStackId) {
        super(ModEntityTypes.GOLDEN_SPEAR.get(), owner, level);
        this.sourceStackId = sourceStackId;
        m_20242_(true);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_41852_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Client-only trail: each tick one particle spawns 0.25 to 0.8 velocity-lengths behind the
        // spear and drifts backwards at 1.5% of the velocity.
        if (m_9236_().f_46443_) {
            double trail = 0.25D + f_19796_.m_188500_() * 0.55D;
            var velocity = m_20184_();
            m_9236_().m_7106_(ParticleTypes.f_175828_, m_20185_() - velocity.f_82479_ * trail, m_20186_() - velocity.f_82480_ * trail, m_20189_() - velocity.f_82481_ * trail, -velocity.f_82479_ * 0.015D, -velocity.f_82480_ * 0.015D, -velocity.f_82481_ * 0.015D);
        }
        // A spear still flying after 60 ticks counts as a miss.
        if (f_19797_ >= 60) {
            resolveMiss();
            m_146870_();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (!m_9236_().f_46443_ && result.m_82443_() instanceof LivingEntity target) {
            if (m_19749_() instanceof ServerPlayer player && sourceStackId != null && GoldenRushCombat.isValidSignpostTarget(player, target)) {
                ItemStack sourceStack = GoldenRushItem.findOwnedStack(player, sourceStackId);
                // If the owner no longer holds the source stack, the spear resolves with no
                // signpost and no refund, and no visual is sent.
                if (sourceStack.m_41619_()) {
                    resolved = true;
                    m_146870_();
                    return;
                }
                CompoundTag tag = sourceStack.m_41784_();
                tag.m_128362_("mymod:signpost_target", target.m_20148_());
                tag.m_128362_("mymod:signpost_owner", player.m_20148_());
                // The timer is an absolute game time, 200 ticks after the hit.
                tag.m_128356_("mymod:signpost_timer", player.m_9236_().m_46467_() + 200L);
                player.m_36335_().m_41527_(MyMod.GOLDEN_RUSH.get());
                sourceStack.m_41784_().m_128473_("mymod:last_cd_duration");
                player.f_36095_.m_38946_();
                resolved = true;
                m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 0.5F);
            }
            Entity actor = m_19749_() == null ? this : m_19749_();
            // A spear that set a signpost sends strength 1.0 and variant 1. Other living hits send
            // 0.55 and 0.
            GoldenRushVisualBroadcaster.send((ServerLevel) m_9236_(), actor, (byte) 7, target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D), m_20184_(), resolved ? 1.0F : 0.55F, resolved ? 1 : 0);
        }
        // After a successful signpost, resolved is already true, so this refund attempt does
        // nothing. It only acts for invalid targets or non-living entities.
        resolveMiss();
        m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (sourceStackId != null) tag.m_128362_(SOURCE_STACK_KEY, sourceStackId);
        tag.m_128379_(RESOLVED_KEY, resolved);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Without the key the id becomes null, which disables both the signpost path and the
        // refund.
        sourceStackId = tag.m_128403_(SOURCE_STACK_KEY) ? tag.m_128342_(SOURCE_STACK_KEY) : null;
        resolved = tag.m_128471_(RESOLVED_KEY);
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        if (!m_9236_().f_46443_ && m_9236_() instanceof ServerLevel serverLevel) {
            Entity actor = m_19749_() == null ? this : m_19749_();
            GoldenRushVisualBroadcaster.send(serverLevel, actor, (byte) 7, result.m_82450_(), m_20184_(), 0.65F, 0);
        }
        resolveMiss();
        super.m_8060_(result);
        m_146870_();
    }

    private void resolveMiss() {
        if (resolved || m_9236_().f_46443_ || sourceStackId == null) {
            return;
        }
        // Marked resolved before the attunement check, so an owner without attunement 1 still uses
        // up the spear's single outcome.
        resolved = true;
        if (!(m_19749_() instanceof ServerPlayer player) || !GoldenRushItem.hasAttunement(player, 1)) return;
        ItemStack sourceStack = GoldenRushItem.findOwnedStack(player, sourceStackId);
        if (sourceStack.m_41619_()) return;
        GoldenRushItem.reduceCooldown(player, sourceStack, 100, true);
    }
}
