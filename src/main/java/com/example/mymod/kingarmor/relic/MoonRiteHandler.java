/*
 * Runs the server side of the Moon Rite blade. A per-player tick handler adds a +2 attack modifier
 * while the blade is in the main hand in dimension Level.f_46429_, and removes it otherwise. The
 * same handler heals 1 point every 20 ticks while the blade is in either hand. release schedules
 * one staged slash per tier through DelayedTaskScheduler. Each slash damages living targets in a
 * box and forward arc filtered by OldKingdomCombat.canHarm, then sends a PlayEffectPacket to
 * nearby clients and plays server particles and sounds.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayEffectPacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoonRiteHandler {
    /**
     * A fixed UUID lets the tick handler find and remove exactly the modifier it added.
     */
    private static final UUID NETHER_ATTACK_UUID = UUID.fromString("5dd7c964-3647-44e9-985f-ad4dd7a57ea5");
    private static final AttributeModifier NETHER_ATTACK = new AttributeModifier(
            NETHER_ATTACK_UUID, "Moon Rite nether attack", 2.0, AttributeModifier.Operation.ADDITION);

    /**
     * Blue and violet dust alternate in the sigil and the crescent; the trailing float is the
     * particle scale.
     */
    private static final DustParticleOptions MOON_BLUE = new DustParticleOptions(
            new Vector3f(0.22f, 0.62f, 1.0f), 1.0f);
    private static final DustParticleOptions RITUAL_VIOLET = new DustParticleOptions(
            new Vector3f(0.58f, 0.31f, 0.92f), 0.85f);

    private MoonRiteHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick in the END phase, and only on the server.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        boolean holding = player.m_21205_().m_150930_(MyMod.MOON_RITE.get())
                || player.m_21206_().m_150930_(MyMod.MOON_RITE.get());
        AttributeInstance attack = player.m_21051_(Attributes.f_22281_);
        // The attack bonus needs the blade in the main hand, but healing below accepts either
        // hand.
        boolean netherMainHand = player.m_21205_().m_150930_(MyMod.MOON_RITE.get())
                && player.m_9236_().m_46472_() == Level.f_46429_;

        if (attack != null) {
            // The null check keeps the same modifier from being added again each tick; removal
            // outside the condition is a no-op when it is absent.
            if (netherMainHand && attack.m_22111_(NETHER_ATTACK_UUID) == null) {
                attack.m_22118_(NETHER_ATTACK);
            } else if (!netherMainHand) {
                attack.m_22120_(NETHER_ATTACK_UUID);
            }
        }

        // f_19797_ % 20 limits healing to one tick in twenty, and no healing or particles happen
        // at full health.
        if (holding && player.f_19797_ % 20 == 0 && player.m_21223_() < player.m_21233_()) {
            player.m_5634_(1.0f);
            if (player.m_9236_() instanceof ServerLevel level) {
                level.m_8767_(ParticleTypes.f_175827_, player.m_20185_(),
                        player.m_20186_() + 1.0D, player.m_20189_(), 3, 0.35D, 0.55D, 0.35D, 0.01D);
            }
        }
    }

    public static void release(ServerPlayer player, int tier, ItemStack stack) {
        MinecraftServer server = player.m_20194_();
        // Without a server, nothing is scheduled and the stack takes no damage.
        if (server == null) return;
        // Only the UUID and dimension are captured, so each delayed slash looks the player up
        // again when it runs.
        UUID playerId = player.m_20148_();
        ResourceKey<Level> dimension = player.m_9236_().m_46472_();

        // Tier 3 schedules slashes at delays 0, 3 and 6 ticks with indices 0, 1 and 2; the lambda
        // needs the effectively final copy in index.
        for (int slash = 0; slash < tier; slash++) {
            int index = slash;
            DelayedTaskScheduler.schedulePlayerTask(player, slash * 3L, () ->
                    executeSlash(server, playerId, dimension, index, tier));
        }
        // Durability drops once per release, whatever the number of slashes or hits.
        stack.m_41622_(1, player, p -> p.m_21190_(player.m_7655_()));
    }

    private static void executeSlash(MinecraftServer server, UUID playerId, ResourceKey<Level> dimension,
                                     int slashIndex, int tier) {
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        // The slash is skipped if the UUID no longer resolves, m_6084_ is false, or the player
        // left the dimension captured at release.
        if (player == null || !player.m_6084_() || player.m_9236_().m_46472_() != dimension
                || !(player.m_9236_() instanceof ServerLevel level)) return;

        // Damage is 80% of the attack attribute read at slash time, so the +2 modifier counts when
        // it is present.
        float damage = (float) (player.m_21133_(Attributes.f_22281_) * 0.8D);
        Vec3 look = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        // When the flattened look is nearly zero, a direction built only from m_146908_ is used
        // instead.
        if (look.m_82556_() < 0.01D) look = Vec3.m_82498_(0.0F, player.m_146908_());

        // The box centre sits 3 blocks ahead and 1 up, and inflating it spans 11 by 5.2 by 11
        // blocks.
        Vec3 center = player.m_20182_().m_82549_(look.m_82490_(3.0D)).m_82520_(0.0D, 1.0D, 0.0D);
        AABB area = new AABB(center, center).m_82377_(5.5D, 2.6D, 5.5D);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, target ->
                OldKingdomCombat.canHarm(player, target)
                        && player.m_142582_(target)
                        && isInsideArc(player, target, 0.10D));
        for (LivingEntity target : targets) {
            target.f_19802_ = 0; // Let each staged slash register despite hurt invulnerability.
            // Impact particles appear only when the damage call reports success.
            if (target.m_6469_(player.m_269291_().m_269075_(player), damage)) {
                spawnSlashImpact(level, target, slashIndex);
            }
        }
        // The slash visual recomputes the facing direction and plays even when nothing was hit.
        playSlashVisual(level, player, horizontalLook(player), slashIndex, tier, SoundSource.PLAYERS);
    }

    /**
     * Both vectors are flattened and normalised, so height difference is ignored: a dot of 1 is
     * dead ahead and 0 is square to the side.
     */
    private static boolean isInsideArc(ServerPlayer player, LivingEntity target, double minDot) {
        Vec3 forward = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 toward = target.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        return forward.m_82526_(toward) >= minDot;
    }

    public static void playChargeCue(ServerLevel level, LivingEntity wielder, int tier, SoundSource source, float volume) {
        // Tier is clamped to 1..3, so the pitch is 0.88, 1.02 or 1.16.
        int clampedTier = Mth.m_14045_(tier, 1, MoonRiteBlade.MAX_TIER);
        level.m_5594_(null, wielder.m_20183_(), MyMod.MOON_RITE_CHARGE_SOUND.get(),
                source, volume, 0.88f + (clampedTier - 1) * 0.14f);
        spawnChargeSigil(wielder, clampedTier);
    }

    public static void spawnChargeSigil(LivingEntity wielder, int tier) {
        if (!(wielder.m_9236_() instanceof ServerLevel level)) return;
        Vec3 forward = horizontalLook(wielder);
        // side is forward turned a quarter turn in the horizontal plane.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        int clampedTier = Mth.m_14045_(tier, 1, MoonRiteBlade.MAX_TIER);
        // Tier 2 gives radius 1.47 with 36 ring points.
        double radius = 0.75D + clampedTier * 0.36D;
        int points = 24 + clampedTier * 6;
        // Rotation is derived from m_46467_, so successive cues start the ring at different
        // angles.
        double rotation = level.m_46467_() * 0.08D;

        for (int index = 0; index < points; index++) {
            double angle = rotation + Math.PI * 2.0D * index / points;
            // Every third point is pulled in to 62% of the radius; even-indexed points are blue
            // and odd ones violet.
            double innerRadius = radius * ((index % 3 == 0) ? 0.62D : 1.0D);
            level.m_8767_(index % 2 == 0 ? MOON_BLUE : RITUAL_VIOLET,
                    wielder.m_20185_() + Math.cos(angle) * innerRadius,
                    wielder.m_20186_() + 0.10D,
                    wielder.m_20189_() + Math.sin(angle) * innerRadius,
                    1, 0.0D, 0.018D, 0.0D, 0.0D);
        }

        Vec3 moonCenter = wielder.m_20182_()
                .m_82549_(forward.m_82490_(1.35D + clampedTier * 0.24D))
                .m_82520_(0.0D, 1.15D, 0.0D);
        int crescentPoints = 18 + clampedTier * 3;
        double crescentRadius = 0.45D + clampedTier * 0.14D;
        for (int index = 0; index < crescentPoints; index++) {
            // Angles run from -2.25 to +2.25 radians around the top, leaving a gap below. Dividing
            // by points minus one puts the first and last points exactly at the ends.
            double angle = -2.25D + index * 4.50D / (crescentPoints - 1.0D);
            double x = Math.sin(angle) * crescentRadius;
            double y = Math.cos(angle) * crescentRadius;
            Vec3 outer = moonCenter.m_82549_(side.m_82490_(x)).m_82520_(0.0D, y, 0.0D);
            level.m_8767_(MOON_BLUE, outer.f_82479_, outer.f_82480_, outer.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            if (index % 2 == 0) {
                // Every other point adds a smaller inner arc at 58% width and 74% height, nudged
                // 0.04 forward.
                Vec3 inner = moonCenter.m_82549_(side.m_82490_(x * 0.58D))
                        .m_82549_(forward.m_82490_(0.04D))
                        .m_82520_(0.0D, y * 0.74D, 0.0D);
                level.m_8767_(RITUAL_VIOLET, inner.f_82479_, inner.f_82480_, inner.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
        level.m_8767_(ParticleTypes.f_123809_, moonCenter.f_82479_, moonCenter.f_82480_, moonCenter.f_82481_,
                5 + clampedTier * 2, 0.38D, 0.42D, 0.10D, 0.08D);
    }

    public static void playSlashVisual(ServerLevel level, LivingEntity wielder, Vec3 direction,
                                       int slashIndex, int tier, SoundSource source) {
        Vec3 forward = direction.m_82542_(1.0D, 0.0D, 1.0D);
        // A near-zero flattened direction falls back to the wielder's horizontal look before
        // normalising.
        if (forward.m_82556_() < 0.01D) forward = horizontalLook(wielder);
        forward = forward.m_82541_();
        Vec3 origin = wielder.m_20182_();
        // Clients within 64 blocks in this dimension receive the origin, direction, slash index
        // and tier.
        ModMessages.sendToAllAround(PlayEffectPacket.createMoonRiteSlash(origin, forward, slashIndex, tier),
                level.m_46472_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, 64.0D);
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // The sideways offset (index - 1) * 0.35 gives -0.35, 0 and +0.35 for slashes 0, 1 and 2,
        // so staged flashes sweep across.
        Vec3 flash = origin.m_82549_(forward.m_82490_(3.1D))
                .m_82549_(side.m_82490_((slashIndex - 1) * 0.35D))
                .m_82520_(0.0D, 1.05D, 0.0D);
        level.m_8767_(ParticleTypes.f_175827_, flash.f_82479_, flash.f_82480_, flash.f_82481_,
                8 + tier * 2, 0.75D, 0.48D, 0.25D, 0.018D);
        level.m_8767_(ParticleTypes.f_123808_, flash.f_82479_, flash.f_82480_, flash.f_82481_,
                9 + slashIndex * 3, 1.15D, 0.55D, 0.60D, 0.05D);
        // Pitch rises with slash index: 0.86, 0.99 and 1.12 for this sound.
        level.m_5594_(null, wielder.m_20183_(), SoundEvents.f_12317_, source, 1.15f, 0.86f + slashIndex * 0.13f);
        level.m_5594_(null, wielder.m_20183_(), SoundEvents.f_276532_, source, 0.58f, 1.18f + slashIndex * 0.10f);
    }

    public static void spawnSlashImpact(ServerLevel level, LivingEntity target, int slashIndex) {
        // Spread scales with the target's width and height, and the count grows per slash: slash 2
        // emits 11.
        level.m_8767_(MOON_BLUE, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D, target.m_20189_(),
                7 + slashIndex * 2, target.m_20205_() * 0.42D, target.m_20206_() * 0.32D,
                target.m_20205_() * 0.42D, 0.025D);
        level.m_8767_(ParticleTypes.f_123808_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.50D,
                target.m_20189_(), 5, 0.28D, 0.38D, 0.28D, 0.08D);
    }

    private static Vec3 horizontalLook(LivingEntity wielder) {
        Vec3 forward = wielder.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        // Uses the flattened look when its squared length exceeds 0.01, otherwise a yaw-only
        // direction from m_146908_.
        if (forward.m_82556_() > 0.01D) return forward.m_82541_();
        return Vec3.m_82498_(0.0F, wielder.m_146908_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
    }
}
