/*
 * Keeps one marked target per player in two static maps keyed by the player's UUID, and boosts
 * damage from arrows whose persistent data carries the flag "mymod:from_celestial_downfall". A
 * flagged arrow's first hit marks its target if the shooter has no mark yet. The arrow is then
 * dropped on impact on the server side, and its damage is scaled by target type and attunement.
 * While any mark exists, each server tick counts the marks down, clears the expired ones and draws
 * effects once per target. Hurt events on a marked target are scaled by the strongest marker's
 * vulnerability. Death, logout and server stop remove entries, and executeObliteration spawns a
 * CelestialArrowEntity with precomputed damage.
 */
package com.example.mymod.celestial;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class CelestialDownfallHandler {

    // player UUID -> marked target UUID
    private static final Map<UUID, UUID> markedTargets = new HashMap<>();
    // player UUID -> remaining mark ticks
    private static final Map<UUID, Integer> markDurations = new HashMap<>();

    /**
     * While the player already holds a mark, later flagged hits neither move it nor refresh its
     * timer, because setMark is skipped.
     */
    @SubscribeEvent
    public static void onEntityAttackedByArrow(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        Entity attacker = source.m_7639_();
        net.minecraft.world.entity.Entity projectile = source.m_7640_();
        // A null or non-Player attacker, or a direct entity that is not a Projectile, fails the
        // instanceof checks and returns here.
        if (!source.m_269014_() || !(attacker instanceof Player player) || !(projectile instanceof Projectile)) return;
        if (projectile.getPersistentData().m_128471_("mymod:from_celestial_downfall")) {
            LivingEntity target = event.getEntity();
            // Cancelling the hurt event blocks the damage to the player's own legion member as
            // well as the mark.
            if (LegionRelations.isOwnedLegionMember(player, target)) {
                event.setCanceled(true);
                return;
            }
            if (!markedTargets.containsKey(player.m_20148_())) setMark(player, target);
        }
    }

    /**
     * The legion check needs an entity hit, a Player owner and a LivingEntity hit all at once; a
     * block hit or a non-player owner falls through to the last step.
     */
    @SubscribeEvent
    public static void onBlackArrowImpact(ProjectileImpactEvent event) {
        if (!event.getProjectile().getPersistentData().m_128471_("mymod:from_celestial_downfall")) return;
        if (event.getRayTraceResult() instanceof EntityHitResult entityHit
                && event.getProjectile().m_19749_() instanceof Player owner
                && entityHit.m_82443_() instanceof LivingEntity target
                && LegionRelations.isOwnedLegionMember(owner, target)) {
            // SKIP_ENTITY lets the projectile pass through the legion member and keep flying, and
            // the return leaves it otherwise untouched.
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
            return;
        }
        if (!event.getProjectile().m_9236_().m_5776_()) event.getProjectile().m_146870_();
    }

    /**
     * Used by both onBlackArrowDamage and executeObliteration for the attunement-1 bonus, so
     * editing it changes both paths; f_20565_ is also listed here and gets its own 1.5 factor on
     * top.
     */
    private static final Set<EntityType<?>> FLYING_TARGETS = Set.of(
            EntityType.f_217014_, EntityType.f_20549_, EntityType.f_20508_, EntityType.f_20550_,
            EntityType.f_20551_, EntityType.f_20453_, EntityType.f_20509_, EntityType.f_20491_,
            EntityType.f_20565_, EntityType.f_20496_
    );

    /**
     * The multipliers stack. For example, 8 damage against an f_20565_ with attunement 1 becomes 8
     * × 1.25 = 10, then 10 × 1.5 = 15. onMarkedTargetHurt multiplies the same event too, so the
     * order of the two handlers doesn't change the product.
     */
    @SubscribeEvent
    public static void onBlackArrowDamage(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        net.minecraft.world.entity.Entity projectile = source.m_7640_();
        // This handler sees every hurt event, including ones with no direct entity, hence the null
        // check.
        if (projectile == null || !projectile.getPersistentData().m_128471_("mymod:from_celestial_downfall")) return;

        LivingEntity target = event.getEntity();
        EntityType<?> targetType = target.m_6095_();
        if (source.m_7639_() instanceof Player player
                && CelestialDownfallBowItem.hasAttunement(player, 1)
                && FLYING_TARGETS.contains(targetType)) event.setAmount(event.getAmount() * 1.25F);
        // Unlike the bonus above, this one ignores the attacker and attunement.
        if (targetType == EntityType.f_20565_) event.setAmount(event.getAmount() * 1.5F);
    }

    /**
     * Returns with no arrow, particles or sound when the target is the player's legion member.
     * With powerLevel 3, damage is 10 + 1.5 + 0.5 = 12; attunement 1 against a flying type gives
     * 15, and an f_20565_ target then gives 22.5.
     */
    public static void executeObliteration(Player player, LivingEntity target, ItemStack bowStack) {
        if (LegionRelations.isOwnedLegionMember(player, target)) return;

        Level level = player.m_9236_();
        float damage = 10.0F;
        int powerLevel = EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44988_, bowStack);
        // Level 1 adds 1.0 and each further level adds another 0.5; level 0 adds nothing.
        if (powerLevel > 0) damage += (float) (powerLevel * 0.5 + 0.5);

        EntityType<?> targetType = target.m_6095_();
        if (CelestialDownfallBowItem.hasAttunement(player, 1)
                && FLYING_TARGETS.contains(targetType)) damage *= 1.25F;
        if (targetType == EntityType.f_20565_) damage *= 1.5F;

        // The attunement-6 result both picks the ratio (0.15 instead of 0.08) and is passed on to
        // setup as a flag, next to the attunement-4 result.
        boolean attunementSix = CelestialDownfallBowItem.hasAttunement(player, 6);
        float trueDamageRatio = attunementSix
                ? 0.15F
                : 0.08F;

        CelestialArrowEntity arrow = new CelestialArrowEntity(ModEntityTypes.CELESTIAL_ARROW.get(), level);
        arrow.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
        arrow.m_5602_(player);
        arrow.setup(target, damage, trueDamageRatio, CelestialDownfallBowItem.hasAttunement(player, 4), attunementSix, CelestialDownfallBowItem.ensureInstanceId(bowStack));
        level.m_7967_(arrow);

        // Particles are sent player by player instead of broadcast, so that the 128-block limit
        // can be applied to each receiver.
        if (!player.m_9236_().f_46443_ && player.m_9236_() instanceof ServerLevel serverLevel) {
            Vec3 look = player.m_20154_();
            Vec3 origin = player.m_146892_().m_82549_(look.m_82490_(1.5));
            // Only players within 128 blocks receive the launch particles
            for (ServerPlayer p : serverLevel.m_6907_()) {
                // 16384 is 128 × 128, matching the 128-block radius stated above.
                if (p.m_20275_(origin.f_82479_, origin.f_82480_, origin.f_82481_) > 16384.0) continue;
                serverLevel.m_8624_(p, ParticleTypes.f_123796_, true, origin.f_82479_, origin.f_82480_, origin.f_82481_, 20, 0.1, 0.1, 0.1, 0.2);
                serverLevel.m_8624_(p, ParticleTypes.f_123799_, true, origin.f_82479_, origin.f_82480_, origin.f_82481_, 15, 0.2, 0.2, 0.2, 0.05);
            }
            serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8F, 1.8F);
        }
    }

    /**
     * This scales damage from any source, not only arrows. Markers not found in the server's
     * player list are skipped. Each marker yields 0.25, plus 0.25 for attunement 3 and 0.25 for
     * attunement 5, giving 0.25 to 0.75. With markers at 0.5 and 0.75, a 10-damage hit becomes
     * 17.5, not a sum of the two.
     */
    @SubscribeEvent
    public static void onMarkedTargetHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel serverLevel)) return;
        // When several players mark the same target, only the strongest bonus applies
        float strongestVulnerability = 0.0F;
        for (Map.Entry<UUID, UUID> entry : markedTargets.entrySet()) {
            if (!entry.getValue().equals(target.m_20148_())) continue;
            ServerPlayer marker = serverLevel.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (marker == null) continue;
            float vulnerability = 0.25F;
            if (CelestialDownfallBowItem.hasAttunement(marker, 3)) vulnerability += 0.25F;
            if (CelestialDownfallBowItem.hasAttunement(marker, 5)) vulnerability += 0.25F;
            strongestVulnerability = Math.max(strongestVulnerability, vulnerability);
        }
        if (strongestVulnerability > 0.0F) event.setAmount(event.getAmount() * (1.0F + strongestVulnerability));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // With the maps paired, an empty markedTargets means there is nothing to count, and
        // checking the END phase runs this once per tick.
        if (event.phase != TickEvent.Phase.END || markedTargets.isEmpty()) return;
        // Iterates a copy because clearMarkByPlayerId removes keys during the loop, which would
        // otherwise throw ConcurrentModificationException.
        for (UUID playerId : new java.util.ArrayList<>(markDurations.keySet())) {
            // setMark stores 200, so the mark drops to 0 and is cleared on the 200th tick after it
            // was set.
            int duration = markDurations.get(playerId) - 1;
            if (duration <= 0) clearMarkByPlayerId(playerId);
            else markDurations.put(playerId, duration);
        }
        renderMarkEffects(event);
    }

    /**
     * renderedTargets lets a target marked by several players be drawn once per tick, by the first
     * online owner met, in that owner's level and using that level's game time. If the lookup
     * yields no LivingEntity or m_6084_ is false, nothing is drawn but the mark stays.
     */
    private static void renderMarkEffects(TickEvent.ServerTickEvent event) {
        Set<UUID> renderedTargets = new HashSet<>();
        for (Map.Entry<UUID, UUID> entry : new java.util.ArrayList<>(markedTargets.entrySet())) {
            ServerPlayer owner = event.getServer().m_6846_().m_11259_(entry.getKey());
            if (owner == null || !renderedTargets.add(entry.getValue())) continue;
            net.minecraft.world.entity.Entity entity = owner.m_284548_().m_8791_(entry.getValue());
            if (entity instanceof LivingEntity target && target.m_6084_()) {
                CelestialMarkEffects.render(owner.m_284548_(), target, owner.m_284548_().m_46467_());
            }
        }
    }

    /**
     * Replaces any earlier mark of this player and restarts the 200-tick timer; a legion-member
     * target leaves the maps unchanged.
     */
    public static void setMark(Player player, LivingEntity target) {
        if (LegionRelations.isOwnedLegionMember(player, target)) return;
        markedTargets.put(player.m_20148_(), target.m_20148_());
        markDurations.put(player.m_20148_(), 200);
    }

    /**
     * Removes both entries only when markedTargets holds the key.
     */
    private static void clearMarkByPlayerId(UUID playerId) {
        if (markedTargets.containsKey(playerId)) {
            markedTargets.remove(playerId);
            markDurations.remove(playerId);
        }
    }

    /**
     * Clears every player's mark on the dead entity, iterating a copy of the keys for the same
     * reason as onServerTick.
     */
    @SubscribeEvent
    public static void onMarkedTargetDeath(LivingDeathEvent event) {
        LivingEntity deadEntity = event.getEntity();
        UUID deadEntityId = deadEntity.m_20148_();
        for (UUID playerId : new java.util.ArrayList<>(markedTargets.keySet())) {
            if (markedTargets.get(playerId).equals(deadEntityId)) clearMarkByPlayerId(playerId);
        }
    }

    /**
     * When m_5776_ is true, it scans the entities from m_45933_ in a box grown by 256 around the
     * player; a target not found there returns null but keeps the mark. Otherwise it looks the
     * UUID up on the ServerLevel, and a missing or non-living entity clears the mark. A
     * legion-member target clears the mark on either path.
     */
    public static LivingEntity getMarkedTarget(Player player) {
        UUID targetId = markedTargets.get(player.m_20148_());
        if (targetId == null) return null;
        Level level = player.m_9236_();
        if (level.m_5776_()) {
            for (net.minecraft.world.entity.Entity entity : level.m_45933_(player, player.m_20191_().m_82400_(256.0))) {
                if (entity.m_20148_().equals(targetId) && entity instanceof LivingEntity livingTarget) {
                    if (LegionRelations.isOwnedLegionMember(player, livingTarget)) {
                        clearMarkByPlayerId(player.m_20148_());
                        return null;
                    }
                    return livingTarget;
                }
            }
            return null;
        }
        net.minecraft.world.entity.Entity entity = ((ServerLevel) level).m_8791_(targetId);
        if (entity instanceof LivingEntity livingTarget && !LegionRelations.isOwnedLegionMember(player, livingTarget)) return livingTarget;
        clearMarkByPlayerId(player.m_20148_());
        return null;
    }

    /**
     * Removes both entries without first checking for the key.
     */
    public static void clearRuntimeData(UUID playerId) {
        markedTargets.remove(playerId);
        markDurations.remove(playerId);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearRuntimeData(event.getEntity().m_20148_());
    }

    /**
     * The maps are static, so without this, marks would carry over into a later server started in
     * the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        markedTargets.clear();
        markDurations.clear();
    }
}
