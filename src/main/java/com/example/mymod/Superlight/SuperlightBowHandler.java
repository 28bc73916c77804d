/*
 * Keeps per-player state for a bow whose arrows carry the "mymod:from_superlight_bow" flag: a
 * marked target that lasts 200 ticks, a 40-tick teleport window, and a return point that lasts
 * RETURN_WINDOW_TICKS. onArrowHit writes these static maps, onServerTick counts them down and
 * purges them, and the logout and server-stopping handlers empty them. The class also launches
 * LightArrowEntity volleys aimed through setTarget, and chain attacks that hop up to four times to
 * the nearest eligible entity. Delayed work goes through DelayedTaskScheduler, and each scheduled
 * task looks its player and target up again by UUID when it runs.
 */
package com.example.mymod.Superlight;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayEffectPacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class SuperlightBowHandler {

    /**
     * Caps the total number of arrows fireVolley queues across all requested targets together, not
     * the number per target.
     */
    private static final int MAX_VOLLEY_ARROWS = 8;
    /**
     * Stored squared so it can be compared directly with m_20280_; it is the square of a 50-block
     * reach.
     */
    private static final double MAX_TARGET_DISTANCE_SQR = 50.0 * 50.0;
    /**
     * Game-time ticks that a recorded return point stays usable, which is five seconds at the
     * standard 20 ticks per second.
     */
    private static final int RETURN_WINDOW_TICKS = 100;
    /**
     * Added on every side of the player's bounding box when fireImperialVolley searches for
     * targets.
     */
    private static final double IMPERIAL_VOLLEY_RADIUS = 16.0;

    /**
     * Keyed by player UUID. Each entry needs a matching markDurations entry, because onServerTick
     * only expires marks by walking markDurations.
     */
    public static final Map<UUID, UUID> markedTargets = new HashMap<>();
    /**
     * Remaining ticks of the window opened by an arrow hit. When it reaches zero, the bow's
     * teleport data is cleared.
     */
    private static final Map<UUID, Integer> teleportTimers = new HashMap<>();
    public static final Map<UUID, Integer> markDurations = new HashMap<>();
    /**
     * A pending return point is removed when it is used, when it expires, when a new mark is set,
     * or when attunement 6 is lost.
     */
    private static final Map<UUID, ReturnState> returnStates = new HashMap<>();

    /**
     * Replaces any existing mark and restarts its countdown. It also drops a pending return point,
     * so setting a new mark cancels tryReturn.
     */
    public static void setMark(Player player, LivingEntity target) {
        markedTargets.put(player.m_20148_(), target.m_20148_());
        markDurations.put(player.m_20148_(), 200);
        returnStates.remove(player.m_20148_());
    }

    /**
     * Leaves teleportTimers and returnStates alone.
     */
    public static void clearMark(Player player) {
        markedTargets.remove(player.m_20148_());
        markDurations.remove(player.m_20148_());
    }

    /**
     * Returns null when there is no mark or the entity can't be found. The stale mark stays in
     * place until its duration runs out.
     */
    public static LivingEntity getMarkedTarget(Player player) {
        if (!markedTargets.containsKey(player.m_20148_())) {
            return null;
        }

        UUID targetUUID = markedTargets.get(player.m_20148_());
        Level level = player.m_9236_();

        // When f_46443_ is set, the level is not cast to ServerLevel. Instead, entities in the
        // player's box grown by 256 are scanned for the matching UUID.
        if (level.f_46443_) {
            for (Entity entity : level.m_45933_(player, player.m_20191_().m_82400_(256.0))) {
                if (entity.m_20148_().equals(targetUUID) && entity instanceof LivingEntity livingEntity) {
                    return livingEntity;
                }
            }
            return null;
        }

        Entity target = ((ServerLevel) level).m_8791_(targetUUID);
        return target instanceof LivingEntity livingTarget ? livingTarget : null;
    }

    @SubscribeEvent
    public static void onArrowHit(ProjectileImpactEvent event) {
        // Only arrows whose m_19749_ is a Player are handled; all other projectiles keep their
        // normal impact.
        if (!(event.getProjectile() instanceof AbstractArrow arrow) || !(arrow.m_19749_() instanceof Player player)) {
            return;
        }

        // The persistent-data flag is what ties an arrow to this bow. Unflagged arrows from
        // players are ignored here.
        if (!arrow.getPersistentData().m_128471_("mymod:from_superlight_bow")) {
            return;
        }
        // Returns when f_46443_ is set, so the maps are only written on the path that
        // getMarkedTarget treats as the ServerLevel side.
        if (player.m_9236_().f_46443_) {
            return;
        }

        HitResult hit = event.getRayTraceResult();
        // A hit on one of the player's own legion members skips that entity. In that case no
        // teleport point or mark is recorded.
        if (hit instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity hitEntity
                && LegionRelations.isOwnedLegionMember(player, hitEntity)) {
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
            return;
        }

        // Every other hit, on a block or an entity, stores the hit location and opens a 40-tick
        // window. A second hit inside the window overwrites both.
        SuperLightBowItem.setCanTeleport(player, hit.m_82450_());
        teleportTimers.put(player.m_20148_(), 40);

        if (hit.m_6662_() == HitResult.Type.ENTITY) {
            Entity hitEntity = ((EntityHitResult) hit).m_82443_();
            // An entity becomes the mark only when no mark resolves. A mark whose entity can no
            // longer be found is therefore replaced by the next hit.
            if (hitEntity instanceof LivingEntity livingTarget && getMarkedTarget(player) == null) {
                setMark(player, livingTarget);
            }
        }

        arrow.m_146870_();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick logic runs once per server tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Iterates over a copy of the keys so entries can be removed during the loop. setMark's
        // 200 reaches zero on the 200th tick, so a mark lasts 200 ticks.
        for (UUID playerId : new ArrayList<>(markDurations.keySet())) {
            int duration = markDurations.get(playerId) - 1;
            if (duration <= 0) {
                markedTargets.remove(playerId);
                markDurations.remove(playerId);
            } else {
                markDurations.put(playerId, duration);
            }
        }

        // 渲染标记效果
        renderMarkEffects(event);

        // When no teleport timers are pending, only stale return states are purged before
        // returning.
        if (event.phase != TickEvent.Phase.END || teleportTimers.isEmpty()) {
            if (!returnStates.isEmpty()) {
                long gameTime = event.getServer().m_129783_().m_46467_();
                // The expiry check uses the game time of the level from m_129783_, while
                // activateTeleportAttunements stamps expiresAt from the player's own level.
                returnStates.entrySet().removeIf(entry -> entry.getValue().expiresAt() < gameTime);
            }
            return;
        }

        // Counts down the same way as marks, so the 40 from onArrowHit gives 40 ticks. Teleport
        // data is cleared only if the player is still online; otherwise just the timer is dropped.
        for (UUID playerId : new ArrayList<>(teleportTimers.keySet())) {
            int duration = teleportTimers.get(playerId) - 1;
            if (duration <= 0) {
                teleportTimers.remove(playerId);
                Player player = event.getServer().m_6846_().m_11259_(playerId);
                if (player != null) {
                    SuperLightBowItem.clearTeleportData(player);
                }
            } else {
                teleportTimers.put(playerId, duration);
            }
        }

        // Repeats the purge on this path, so return states expire whether or not teleport timers
        // exist.
        if (!returnStates.isEmpty()) {
            long gameTime = event.getServer().m_129783_().m_46467_();
            returnStates.entrySet().removeIf(entry -> entry.getValue().expiresAt() < gameTime);
        }
    }

    /**
     * 渲染光能之弓标记目标的标记效果
     */
    private static void renderMarkEffects(TickEvent.ServerTickEvent event) {
        // Makes sure each target is rendered at most once per tick, even when several players have
        // marked it.
        Set<UUID> renderedTargets = new HashSet<>();

        for (Map.Entry<UUID, UUID> entry : new ArrayList<>(markedTargets.entrySet())) {
            ServerPlayer owner = event.getServer().m_6846_().m_11259_(entry.getKey());
            // Marks held by offline players are not drawn, but they are still counted down and
            // expire normally.
            if (owner == null) continue;

            if (renderedTargets.add(entry.getValue())) {
                Entity entity = owner.m_284548_().m_8791_(entry.getValue());
                // The target is looked up in the level from the owner's m_284548_, and only drawn
                // if it passes m_6084_.
                if (entity instanceof LivingEntity target && target.m_6084_()) {
                    SuperlightMarkEffects.render(owner.m_284548_(), target, owner.m_284548_().m_46467_());
                }
            }
        }
    }

    /**
     * Maps entity ids to requested arrow counts, checks each target, and queues one arrow per
     * entry of launchQueue. Arrow i is scheduled with delay i. Requests are read in map order and
     * dropped whole rather than trimmed. For example, with {A:5, B:5}, A gets 5 arrows and B is
     * skipped because 5 > 8 - 5.
     */
    public static void fireVolley(ServerPlayer player, Map<Integer, Integer> targets) {
        Level level = player.m_9236_();
        if (!player.m_21205_().m_150930_((Item) MyMod.SUPER_LIGHT.get())) {
            return;
        }

        // Damage is base 5, plus 1 each for attunements 3 and 5, plus 0.5 per Power level. With
        // both attunements and Power III: 5 + 2 + 1.5 = 8.5.
        float baseDamage = 5.0f + attunementDamageBonus(player);
        ItemStack bowStack = player.m_21205_();
        if (bowStack.m_41720_() != MyMod.SUPER_LIGHT.get()) {
            bowStack = player.m_21206_();
        }
        if (bowStack.m_41720_() == MyMod.SUPER_LIGHT.get()) {
            int powerLevel = EnchantmentHelper.m_44843_(Enchantments.f_44988_, bowStack);
            if (powerLevel > 0) {
                baseDamage += powerLevel * 0.5f;
            }
        }
        // Copied into effectively final variables so the scheduled lambdas can capture them.
        final float finalDamage = baseDamage;
        float speedMultiplier = SuperLightBowItem.projectileSpeedMultiplier(player);

        List<LivingEntity> launchQueue = new ArrayList<>();
        int totalArrows = 0;

        for (Map.Entry<Integer, Integer> entry : targets.entrySet()) {
            int count = entry.getValue();
            // Rejects counts below 1 and counts that would push the running total past
            // MAX_VOLLEY_ARROWS.
            if (count < 1 || count > MAX_VOLLEY_ARROWS - totalArrows) {
                continue;
            }

            Entity entity = level.m_6815_(entry.getKey());
            if (!isValidVolleyTarget(player, entity)) {
                continue;
            }

            for (int i = 0; i < count; i++) {
                launchQueue.add((LivingEntity) entity);
            }
            totalArrows += count;
        }

        for (int i = 0; i < launchQueue.size(); i++) {
            // The index is captured so the sound pitch rises by 0.1 per arrow; the eighth arrow
            // plays at 1.9.
            final int index = i;
            final LivingEntity target = launchQueue.get(i);
            DelayedTaskScheduler.schedulePlayerTask(player, i, () -> {
                // Checked when the task runs, because the player or target may fail m_6084_ during
                // the delay. A skipped arrow is never fired later.
                if (!player.m_6084_() || !target.m_6084_()) {
                    return;
                }

                spawnSingleLightArrow(player, target, level, finalDamage, speedMultiplier, false, 0.0f, 0, false);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11687_, SoundSource.PLAYERS, 0.5f, 1.2f + index * 0.1f);
            });
        }
    }

    /**
     * Accepts living entities that are not the player's own legion members and are either Enemy or
     * EnderDragon instances, or other players when the server's m_129799_ and the player's m_7099_
     * both allow it. Every accepted target must also be within 50 blocks and pass m_142582_.
     */
    private static boolean isValidVolleyTarget(ServerPlayer player, Entity entity) {
        if (!(entity instanceof LivingEntity living) || !living.m_6084_() || LegionRelations.isOwnedLegionMember(player, living)) {
            return false;
        }

        if (living instanceof Player targetPlayer) {
            if (targetPlayer == player
                    || player.m_20194_() == null
                    || !player.m_20194_().m_129799_()
                    || !player.m_7099_(targetPlayer)) {
                return false;
            }
        } else if (!(living instanceof Enemy) && !(living instanceof EnderDragon)) {
            return false;
        }

        return living.m_20280_(player) <= MAX_TARGET_DISTANCE_SQR && player.m_142582_(living);
    }

    /**
     * Drops the player's entries from all four maps. The item's teleport data is separate, and
     * onLogout clears it alongside.
     */
    public static void clearRuntimeData(UUID playerId) {
        markedTargets.remove(playerId);
        teleportTimers.remove(playerId);
        markDurations.remove(playerId);
        returnStates.remove(playerId);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SuperLightBowItem.clearTeleportData(event.getEntity());
        clearRuntimeData(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Clears each online player's teleport data, then the maps. Static fields live as long as
        // the class, so entries would otherwise carry over into a later server start in the same
        // JVM.
        event.getServer().m_6846_().m_11314_().forEach(SuperLightBowItem::clearTeleportData);
        markedTargets.clear();
        teleportTimers.clear();
        markDurations.clear();
        returnStates.clear();
    }

    /**
     * Spawns the arrow at the player's position with random x and y offsets, the y offset centred
     * on half the player's height, and no z offset. Chain settings are applied only when
     * triggerChain is true.
     */
    private static void spawnSingleLightArrow(ServerPlayer player, LivingEntity target, Level level, float damage,
            float speedMultiplier, boolean triggerChain, float chainDamage, int chainPunch, boolean chainNoFalloff) {
        LightArrowEntity lightArrow = new LightArrowEntity(ModEntityTypes.LIGHT_ARROW.get(), level);

        double offsetX = (player.m_217043_().m_188500_() - 0.5D) * 0.8D;
        double offsetY = (player.m_20206_() / 2.0F) + (player.m_217043_().m_188500_() - 0.5D) * 0.5D;

        lightArrow.m_6034_(player.m_20185_() + offsetX, player.m_20186_() + offsetY, player.m_20189_());
        lightArrow.m_5602_(player);
        lightArrow.setTarget(target);
        lightArrow.setDamage(damage);
        lightArrow.setSpeedMultiplier(speedMultiplier);
        if (triggerChain) {
            lightArrow.configureDelayedChain(chainDamage, chainPunch, chainNoFalloff);
        }
        level.m_7967_(lightArrow);
    }

    /**
     * Damage is base 7 plus the attunement bonus. Power adds 0.5 per level plus a flat 0.5, so
     * Power II with no attunements gives 7 + 1 + 0.5 = 8.5.
     */
    public static float superlightDamage(Player player, ItemStack bowStack) {
        float damage = 7.0f + attunementDamageBonus(player);
        int powerLevel = EnchantmentHelper.m_44843_(Enchantments.f_44988_, bowStack);
        if (powerLevel > 0) {
            damage += powerLevel * 0.5f + 0.5f;
        }
        return damage;
    }

    public static void performChainAttack(Player player, LivingEntity initialTarget, float initialDamage,
            ItemStack bowStack, boolean noFalloff) {
        // The legion check applies to the first target; isChainTarget applies the same rule to
        // later hops.
        if (player.m_9236_().f_46443_ || !initialTarget.m_6084_() || LegionRelations.isOwnedLegionMember(player, initialTarget)) {
            return;
        }

        int punchLevel = EnchantmentHelper.m_44843_(Enchantments.f_44989_, bowStack);
        performChainAttack(player, initialTarget, initialDamage, punchLevel, noFalloff);
    }

    /**
     * Damages the first target, then makes up to 4 bounces, so at most five entities are hit. Each
     * bounce goes to the nearest eligible, not-yet-hit entity inside the previous target's box
     * grown by 4. Without noFalloff, damage drops by 30% per hop: 10, 7, 4.9, 3.43, 2.401.
     */
    private static void performChainAttack(Player player, LivingEntity initialTarget, float initialDamage, int punchLevel, boolean noFalloff) {
        List<LivingEntity> hitTargets = new ArrayList<>();
        hitTargets.add(initialTarget);
        float currentDamage = initialDamage;

        dealDamageAndEffects(player, initialTarget, currentDamage, punchLevel);

        LivingEntity currentTarget = initialTarget;
        for (int bounce = 0; bounce < 4; bounce++) {
            LivingEntity source = currentTarget;
            // Nearness is measured from the current source, not from the player, so the chain can
            // walk away from the shooter.
            LivingEntity nextTarget = player.m_9236_().m_6443_(
                            LivingEntity.class,
                            source.m_20191_().m_82400_(4.0),
                            target -> isChainTarget(player, target) && !hitTargets.contains(target))
                    .stream()
                    .min(Comparator.comparingDouble(target -> target.m_20280_(source)))
                    .orElse(null);

            if (nextTarget == null) {
                break;
            }

            // The beam runs between the two entities at mid-height. It is sent to clients within
            // 64 blocks of the source.
            Vec3 start = source.m_20182_().m_82520_(0.0D, source.m_20206_() * 0.5D, 0.0D);
            Vec3 end = nextTarget.m_20182_().m_82520_(0.0D, nextTarget.m_20206_() * 0.5D, 0.0D);
            ModMessages.sendToAllAround(
                    new PlayEffectPacket(PlayEffectPacket.EffectType.CHAIN_LIGHTNING, start, end),
                    player.m_9236_().m_46472_(),
                    source.m_20185_(), source.m_20186_(), source.m_20189_(),
                    64.0);
            // Falloff is applied before the hit, so the first bounce already takes reduced damage.
            if (!noFalloff) {
                currentDamage *= 0.7f;
            }
            dealDamageAndEffects(player, nextTarget, currentDamage, punchLevel);
            hitTargets.add(nextTarget);
            currentTarget = nextTarget;
        }
    }

    private static void dealDamageAndEffects(Player player, LivingEntity target, float damage, int punchLevel) {
        target.m_6469_(player.m_269291_().m_269418_(null, player), damage);
        if (punchLevel > 0) {
            // The vector is scaled by -punchLevel * 0.6 (-1.2 for Punch II). Only its x and z
            // parts are used, with a fixed 0.1 for y.
            Vec3 knockback = player.m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(-punchLevel * 0.6);
            target.m_5997_(knockback.f_82479_, 0.1, knockback.f_82481_);
        }
        player.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.7f, 1.8f);
    }

    /**
     * Same target rules as isValidVolleyTarget, but with no range or sight check. An attacker that
     * is not a ServerPlayer can never chain onto players.
     */
    private static boolean isChainTarget(Player player, LivingEntity target) {
        if (!target.m_6084_() || target == player || LegionRelations.isOwnedLegionMember(player, target)) {
            return false;
        }
        if (target instanceof Player targetPlayer) {
            return player instanceof ServerPlayer serverPlayer
                    && serverPlayer.m_20194_() != null
                    && serverPlayer.m_20194_().m_129799_()
                    && serverPlayer.m_7099_(targetPlayer);
        }
        return target instanceof Enemy || target instanceof EnderDragon;
    }

    /**
     * Requires attunement 6. It records a return point at returnPos with the player's current
     * facing, expiring 100 ticks later. After 5 ticks it fires the imperial volley, but only if
     * the player is still online, passes m_6084_, is in the same dimension and still has
     * attunement 6.
     */
    public static void activateTeleportAttunements(ServerPlayer player, ItemStack bowStack, Vec3 returnPos) {
        if (!SuperLightBowItem.hasAttunement(player, 6)) {
            return;
        }

        long expiresAt = player.m_9236_().m_46467_() + RETURN_WINDOW_TICKS;
        returnStates.put(player.m_20148_(), new ReturnState(
                player.m_9236_().m_46472_(),
                returnPos,
                player.m_146908_(),
                player.m_146909_(),
                expiresAt));
        player.m_5661_(Component.m_237115_("message.fantasyweapons.superlight.return_ready"), true);

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        // The UUID and dimension are captured so the task can find the player again, rather than
        // relying on the old player object.
        UUID playerId = player.m_20148_();
        ResourceKey<Level> dimension = player.m_9236_().m_46472_();
        ItemStack capturedBow = bowStack.m_41777_();
        DelayedTaskScheduler.schedulePlayerTask(player, 5L, () -> {
            ServerPlayer currentPlayer = server.m_6846_().m_11259_(playerId);
            if (currentPlayer == null || !currentPlayer.m_6084_()) {
                return;
            }
            if (!currentPlayer.m_9236_().m_46472_().equals(dimension) || !SuperLightBowItem.hasAttunement(currentPlayer, 6)) {
                return;
            }
            fireImperialVolley(currentPlayer, capturedBow);
        });
    }

    /**
     * Picks up to 8 chain-eligible entities, nearest first, and fires one arrow at each in the
     * same tick. Each arrow carries chain settings: superlightDamage, the Punch level, and no
     * falloff when attunement 1 is held. Arrow damage uses the same formula as fireVolley.
     */
    private static void fireImperialVolley(ServerPlayer player, ItemStack bowStack) {
        List<LivingEntity> targets = player.m_9236_().m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(IMPERIAL_VOLLEY_RADIUS),
                        candidate -> isChainTarget(player, candidate))
                .stream()
                .sorted(Comparator.comparingDouble(player::m_20280_))
                .limit(8)
                .toList();
        if (targets.isEmpty()) {
            return;
        }

        float arrowDamage = 5.0f + attunementDamageBonus(player);
        int powerLevel = EnchantmentHelper.m_44843_(Enchantments.f_44988_, bowStack);
        if (powerLevel > 0) {
            arrowDamage += powerLevel * 0.5f;
        }
        float chainDamage = superlightDamage(player, bowStack);
        int punchLevel = EnchantmentHelper.m_44843_(Enchantments.f_44989_, bowStack);
        boolean noFalloff = SuperLightBowItem.hasAttunement(player, 1);
        float speedMultiplier = SuperLightBowItem.projectileSpeedMultiplier(player);

        for (LivingEntity target : targets) {
            spawnSingleLightArrow(player, target, player.m_9236_(), arrowDamage, speedMultiplier,
                    true, chainDamage, punchLevel, noFalloff);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11687_, SoundSource.PLAYERS, 1.0f, 1.6f);
    }

    /**
     * Runs a chain attack 10 ticks later, starting from the target found again by UUID.
     */
    public static void scheduleDelayedChain(ServerPlayer owner, LivingEntity target, float damage,
            int punchLevel, boolean noFalloff) {
        MinecraftServer server = owner.m_20194_();
        if (server == null) {
            return;
        }

        UUID ownerId = owner.m_20148_();
        UUID targetId = target.m_20148_();
        ResourceKey<Level> dimension = target.m_9236_().m_46472_();
        DelayedTaskScheduler.schedulePlayerTask(owner, 10L, () -> {
            ServerPlayer currentOwner = server.m_6846_().m_11259_(ownerId);
            ServerLevel level = server.m_129880_(dimension);
            // The chain is cancelled if the owner has logged out or is no longer in the level the
            // target was in when the chain was scheduled.
            if (currentOwner == null || level == null || currentOwner.m_9236_() != level) {
                return;
            }

            Entity currentTarget = level.m_8791_(targetId);
            if (currentTarget instanceof LivingEntity living && living.m_6084_()) {
                performChainAttack(currentOwner, living, damage, punchLevel, noFalloff);
            }
        });
    }

    /**
     * The state is removed before any check, so a failed attempt also discards it. A return needs
     * attunement 6, an unexpired state, the same dimension, and no resolvable mark. On success it
     * teleports the player, restores their facing, and plays effects at both ends.
     */
    public static boolean tryReturn(ServerPlayer player) {
        ReturnState state = returnStates.remove(player.m_20148_());
        if (state == null
                || !SuperLightBowItem.hasAttunement(player, 6)
                || state.expiresAt() < player.m_9236_().m_46467_()
                || !player.m_9236_().m_46472_().equals(state.dimension())
                || getMarkedTarget(player) != null) {
            return false;
        }

        // The departure point is captured before the move so the first effect shows where the
        // player left from.
        Vec3 departure = player.m_20182_();
        player.m_6021_(state.position().f_82479_, state.position().f_82480_, state.position().f_82481_);
        player.m_146922_(state.yaw());
        player.m_146926_(state.pitch());
        sendTeleportEffect(player.m_9236_(), departure);
        sendTeleportEffect(player.m_9236_(), state.position());
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.35f);
        return true;
    }

    private static void sendTeleportEffect(Level level, Vec3 position) {
        ModMessages.sendToAllAround(
                new PlayEffectPacket(PlayEffectPacket.EffectType.SUPERLIGHT_TELEPORT_IMPACT, position),
                level.m_46472_(),
                position.f_82479_, position.f_82480_, position.f_82481_,
                64.0);
    }

    /**
     * Keeps returnStates consistent when attunements change: losing attunement 6 discards the
     * pending return point.
     */
    public static void refreshAttunement(ServerPlayer player) {
        if (!SuperLightBowItem.hasAttunement(player, 6)) {
            returnStates.remove(player.m_20148_());
        }
    }

    /**
     * Adds 1 each for attunements 3 and 5, giving a bonus between 0 and 2.
     */
    private static float attunementDamageBonus(Player player) {
        float bonus = 0.0f;
        if (SuperLightBowItem.hasAttunement(player, 3)) {
            bonus += 1.0f;
        }
        if (SuperLightBowItem.hasAttunement(player, 5)) {
            bonus += 1.0f;
        }
        return bonus;
    }

    /**
     * Holds what tryReturn needs: the dimension to match, the position and facing to restore, and
     * the game-time deadline.
     */
    private record ReturnState(ResourceKey<Level> dimension, Vec3 position, float yaw, float pitch, long expiresAt) {
    }
}
