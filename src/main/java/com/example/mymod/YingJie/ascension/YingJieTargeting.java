/*
 * Decides whether a living entity is a fair target for a YingJie owner, and tracks recent fights
 * between players so that those fights can make players count as enemies. Each hurt event between
 * two players stores an expiry one minute ahead under an unordered pair key. isEnemyPlayer reads
 * those expiries, a server tick every 100 ticks removes the expired ones, and server stop clears
 * them all. All this state lives in one static map shared by the event handlers and the queries.
 */
package com.example.mymod.YingJie.ascension;

import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.legion.KingDiplomacyManager;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieTargeting {
    /**
     * That is 1200 ticks, which is one minute at twenty ticks per second.
     */
    private static final long PLAYER_HOSTILITY_TICKS = 20L * 60L;
    /**
     * Maps an unordered pair of players to the game time when their mutual hostility ends.
     */
    private static final Map<PlayerPair, Long> RECENT_COMBAT = new HashMap<>();

    private YingJieTargeting() {
    }

    /**
     * Every exclusion runs before the player and non-player split, so allies, owned legion members
     * and the owner's tames are rejected whatever the two flags say.
     */
    public static boolean isValidTarget(
            ServerPlayer owner,
            LivingEntity target,
            boolean allowEnemyPlayers,
            boolean requireLineOfSight) {
        if (target == owner || !target.m_6084_() || target.m_213877_() || !target.m_6097_()) {
            return false;
        }
        if (target.m_7307_(owner) || owner.m_7307_(target)) {
            return false;
        }
        if (EmberThroneTeamRules.areAllied(owner, target)) {
            return false;
        }
        if (LegionRelations.isOwnedLegionMember(owner, target)) {
            return false;
        }
        if (isOwnersTame(owner, target)) {
            return false;
        }
        // Players need allowEnemyPlayers and also isEnemyPlayer, while other entities need
        // isHostileNonPlayer.
        if (target instanceof Player player) {
            if (!allowEnemyPlayers || !isEnemyPlayer(owner, player)) {
                return false;
            }
        } else if (!isHostileNonPlayer(owner, target)) {
            return false;
        }
        // Line of sight is checked last, and only when it is asked for.
        return !requireLineOfSight || owner.m_142582_(target);
    }

    public static boolean isEnemyPlayer(ServerPlayer owner, Player target) {
        if (target == owner || target.m_5833_() || target.m_7500_() || target.m_7307_(owner) || owner.m_7307_(target)) {
            return false;
        }
        if (EmberThroneTeamRules.areAllied(owner, target)) {
            return false;
        }
        // Once the ally checks above have failed, a non-null m_5647_ result on both sides is
        // enough to make them enemies.
        if (owner.m_5647_() != null && target.m_5647_() != null) {
            return true;
        }
        if (KingDiplomacyManager.isHostile(owner.m_20148_(), target.m_20148_(), owner.m_20194_())) {
            return true;
        }
        // The time is taken from the owner's level and compared against the expiry written by
        // onPlayerCombat.
        long now = owner.m_284548_().m_46467_();
        Long hostileUntil = RECENT_COMBAT.get(PlayerPair.of(owner.m_20148_(), target.m_20148_()));
        // The test is inclusive: a hit at tick 5000 stores 6200, so the pair stays hostile through
        // tick 6200.
        return hostileUntil != null && hostileUntil >= now;
    }

    public static boolean isHostileNonPlayer(ServerPlayer owner, LivingEntity target) {
        if (target instanceof Enemy) {
            return true;
        }
        // A mob counts as hostile when its current target is the owner.
        if (target instanceof Mob mob && mob.m_5448_() == owner) {
            return true;
        }
        // A neutral mob counts when its stored UUID equals the owner's.
        if (target instanceof NeutralMob neutral && owner.m_20148_().equals(neutral.m_6120_())) {
            return true;
        }
        // The last fallback checks the two m_21188_ and m_21214_ links in both directions.
        return target.m_21188_() == owner || owner.m_21214_() == target;
    }

    private static boolean isOwnersTame(ServerPlayer owner, LivingEntity target) {
        if (target instanceof TamableAnimal tame && tame.m_21824_()) {
            LivingEntity tameOwner = tame.m_269323_();
            // A tame is spared when its owner is this player, or when its owner is allied with
            // this player.
            return tameOwner == owner || tameOwner != null && tameOwner.m_7307_(owner);
        }
        return false;
    }

    /**
     * LOWEST priority lets this handler run after other handlers have had their chance to cancel
     * the hit, and cancelled hits record nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerCombat(LivingHurtEvent event) {
        // Only the logical server records combat.
        if (event.isCanceled() || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (!(event.getEntity() instanceof Player victim)
                || !(event.getSource().m_7639_() instanceof Player attacker)
                || victim == attacker
                || victim.m_7307_(attacker)) {
            return;
        }
        long now = event.getEntity().m_9236_().m_46467_();
        // put overwrites the old entry, so every new hit restarts the one-minute window. Because
        // the pair key ignores order, the victim and the attacker share one entry.
        RECENT_COMBAT.put(PlayerPair.of(victim.m_20148_(), attacker.m_20148_()), now + PLAYER_HOSTILITY_TICKS);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The sweep runs only at the END phase, and only once every 100 server ticks.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 100 != 0) {
            return;
        }
        long now = event.getServer().m_129783_().m_46467_();
        // Removing entries strictly below now keeps any entry expiring this very tick, which
        // matches the inclusive check in isEnemyPlayer.
        RECENT_COMBAT.values().removeIf(expiresAt -> expiresAt < now);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing the map keeps pairs from one server session from leaking into the next one in
        // the same process.
        RECENT_COMBAT.clear();
    }

    // Order-independent key for a pair of players.
    private record PlayerPair(UUID first, UUID second) {
        /**
         * A record's equality compares its fields in order, so sorting the two UUIDs makes of(a,
         * b) and of(b, a) equal keys.
         */
        private static PlayerPair of(UUID left, UUID right) {
            return left.compareTo(right) <= 0
                    ? new PlayerPair(left, right)
                    : new PlayerPair(right, left);
        }
    }
}
