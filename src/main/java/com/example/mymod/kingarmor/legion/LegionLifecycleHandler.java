/*
 * Manages how long summoned king guards live, using Forge server events. Every
 * CLEANUP_INTERVAL_TICKS ticks a sweep discards guards whose stored expiration time has passed.
 * When a guard joins a level it gets its goals back, its leader weapon is upgraded, and it is
 * given an expiration time if it has none. The join handler and the tick sweep share that
 * expiration time through each guard's persistent data. When a legion leader dies, the living
 * member with the best role priority is promoted and every other member is pointed at it, while
 * test and army-standard legions are exempt from timed expiry.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.legion.ability.YueshenMoonRiteHandler;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionLifecycleHandler {
    /**
     * The sweep runs once per second at the game's 20 ticks per second: for example, tick 40
     * passes the modulo check and tick 41 does not.
     */
    private static final int CLEANUP_INTERVAL_TICKS = 20;

    private LegionLifecycleHandler() {
    }

    // Removes only the given owner's guards that are marked as test legion members.
    public static int clearTestLegions(ServerPlayer owner) {
        int removed = 0;
        // The loop walks a snapshot copy, so discarding a guard cannot disturb iteration even if
        // it changes the tracker's collection.
        for (Skeleton guard : List.copyOf(KingGuardTracker.ownedGuards(owner.m_20148_()))) {
            // A missing flag reads as false, so guards from ordinary legions are skipped.
            if (!guard.getPersistentData().m_128471_("fantasyweapons:test_legion")) {
                continue;
            }
            guard.m_142687_(Entity.RemovalReason.DISCARDED);
            removed++;
        }
        // The count covers only discarded test guards: an owner with 5 guards, 3 of them test
        // guards, gets 3.
        return removed;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // Only the END phase of every 20th tick continues, so each eligible tick is handled once
        // rather than once per phase.
        if (event.phase != TickEvent.Phase.END || server.m_129921_() % CLEANUP_INTERVAL_TICKS != 0) {
            return;
        }

        // The sweep reads the time once, from the same source that ensureExpiration uses when it
        // stores deadlines, so every guard is compared against one clock.
        long now = server.m_129783_().m_46467_();
        for (Skeleton guard : KingGuardTracker.summonedGuards()) {
            CompoundTag data = guard.getPersistentData();
            // Test and army-standard legions are left out of timed expiry entirely, even if an
            // expiration value was written for them.
            if (data.m_128471_("fantasyweapons:test_legion")
                    || data.m_128471_("fantasyweapons:army_standard_legion")) {
                continue;
            }

            // A guard with no stored deadline gets one starting now, so it lives one full TIMED
            // duration from the first sweep that sees it.
            long expiresAt = ensureExpiration(data, now, (ServerLevel) guard.m_9236_());
            // The comparison is strict: a guard with expiresAt 1000 survives the sweep at now 1000
            // and is discarded at the next one, now 1020.
            if (guard.m_6084_() && now > expiresAt) {
                // The effect plays before the discard, while the guard's position is still at
                // hand.
                playRemovalEffect((ServerLevel) guard.m_9236_(), guard);
                guard.m_142687_(Entity.RemovalReason.DISCARDED);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // This also runs when a saved guard is loaded back into a level, and AI goals are not
        // saved with the entity, so legion goals must be applied again here.
        if (!(event.getEntity() instanceof Skeleton guard)
                || !(event.getLevel() instanceof ServerLevel level)
                || !guard.getPersistentData().m_128471_("IsSummonedKingGuard")) {
            return;
        }

        CompoundTag data = guard.getPersistentData();
        if (data.m_128403_(LegionManager.LEGION_ID_KEY)) {
            LegionGuardGoals.configure(guard);
        }
        // Leaders get their name display reset, a commander weapon upgrade if needed, and a Moon
        // Rite spawn cooldown each time they join.
        if (data.m_128471_("IsGuardLeader")) {
            guard.m_6593_(null);
            guard.m_20340_(false);
            migrateCommanderWeapon(guard);
            YueshenMoonRiteHandler.initializeSpawnCooldown(guard);
        }
        // This covers members whose spawn request stored no deadline because its duration was zero
        // or less: they fall back to the TIMED duration, counted from the moment they join.
        if (!data.m_128471_("fantasyweapons:test_legion")
                && !data.m_128471_("fantasyweapons:army_standard_legion")) {
            ensureExpiration(data, level.m_7654_().m_129783_().m_46467_(), level);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Discard every living summoned guard when the server stops.
        for (Skeleton guard : KingGuardTracker.summonedGuards()) {
            if (guard.m_6084_()) {
                guard.m_142687_(Entity.RemovalReason.DISCARDED);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // This applies to any living entity carrying NoDrops, not only guards; the factory sets
        // the flag on every legion member.
        CompoundTag data = event.getEntity().getPersistentData();
        if (data.m_128471_("NoDrops")) {
            event.getDrops().clear();
        }
    }

    @SubscribeEvent
    public static void onLeaderDeath(LivingDeathEvent event) {
        // Succession only happens for leaders that belong to a legion; leaders without a legion id
        // simply die.
        if (!(event.getEntity() instanceof Skeleton fallenLeader)
                || !fallenLeader.getPersistentData().m_128471_("IsGuardLeader")
                || !fallenLeader.getPersistentData().m_128403_(LegionManager.LEGION_ID_KEY)) {
            return;
        }

        UUID legionId = fallenLeader.getPersistentData().m_128342_(LegionManager.LEGION_ID_KEY);
        // The lowest targetPriority value among living members other than the fallen leader wins:
        // a candidate with priority 2 beats one with 5.
        Skeleton successor = KingGuardTracker.legionMembers(legionId).stream()
                .filter(candidate -> candidate != fallenLeader && candidate.m_6084_())
                .min(Comparator.comparingInt(candidate ->
                        LegionRole.fromId(candidate.getPersistentData().m_128461_(LegionManager.ROLE_KEY)).targetPriority()))
                .orElse(null);
        // If no member is alive, nothing changes and the members keep the dead leader's UUID.
        if (successor == null) {
            return;
        }

        // The living member with the best role priority takes over as leader,
        // inheriting the fallen leader's command and hold position.
        CompoundTag fallenData = fallenLeader.getPersistentData();
        CompoundTag successorData = successor.getPersistentData();
        successorData.m_128379_("IsGuardLeader", true);
        // With this key removed and a legion id present, isHighRank is false for the successor, so
        // migrateCommanderWeapon leaves its weapon alone on later joins.
        successorData.m_128473_(LegionManager.HIGH_RANK_KEY);
        successorData.m_128359_(LegionManager.ROLE_KEY, LegionRole.LEADER.id());
        // Slot 0 is the leader's formation slot, the same slot LegionMemberFactory gives to the
        // leader.
        successorData.m_128405_(LegionManager.FORMATION_SLOT_KEY, 0);
        successorData.m_128359_(LegionManager.COMMAND_KEY, LegionCommand.read(fallenData).id());
        // Copying the hold coordinates makes holdPosition on the successor return the old hold
        // point instead of the successor's own position.
        copyIfPresent(fallenData, successorData, LegionManager.HOLD_X_KEY);
        copyIfPresent(fallenData, successorData, LegionManager.HOLD_Y_KEY);
        copyIfPresent(fallenData, successorData, LegionManager.HOLD_Z_KEY);
        UUID successorId = successor.m_20148_();
        // The successor is included in this loop, so its leader UUID points at itself, just as a
        // spawned leader's does.
        for (Skeleton member : KingGuardTracker.legionMembers(legionId)) {
            if (member != fallenLeader) {
                member.getPersistentData().m_128362_(LegionManager.LEADER_UUID_KEY, successorId);
            }
        }
        successor.m_6593_(null);
        successor.m_20340_(false);
        // The tracker refresh runs after every flag is written, so it sees the successor's final
        // leader state.
        KingGuardTracker.refresh(successor);
    }

    /**
     * Returns the stored deadline, or writes and returns now plus the TIMED duration: with now
     * 5000 and a 24000-tick duration, it stores 29000.
     */
    private static long ensureExpiration(CompoundTag data, long now, ServerLevel level) {
        // Guards without an expiration get a timed lifetime starting now.
        if (!data.m_128441_("fantasyweapons:legion_expires_at")) {
            long expiresAt = now + LegionSpawnRequest.LifetimePolicy.TIMED.durationTicks(level);
            data.m_128356_("fantasyweapons:legion_expires_at", expiresAt);
            return expiresAt;
        }
        return data.m_128454_("fantasyweapons:legion_expires_at");
    }

    private static void playRemovalEffect(ServerLevel level, Skeleton guard) {
        double x = guard.m_20185_();
        // The effect is centred half the guard's height above its feet.
        double y = guard.m_20186_() + guard.m_20206_() / 2.0;
        double z = guard.m_20189_();
        level.m_8767_(ParticleTypes.f_123796_, x, y, z, 30, 0.5, 0.5, 0.5, 0.05);
        level.m_8767_(ParticleTypes.f_123759_, x, y, z, 10, 0.3, 0.3, 0.3, 0.0);
        level.m_8767_(ParticleTypes.f_123810_, x, y, z, 5, 0.2, 0.2, 0.2, 0.0);
        level.m_5594_(null, guard.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 0.8f);
    }

    private static void copyIfPresent(CompoundTag source, CompoundTag target, String key) {
        if (source.m_128441_(key)) {
            target.m_128405_(key, source.m_128451_(key));
        }
    }

    /**
     * Only high-rank jinjun and yueshen guards are affected. A guard already holding the right
     * item keeps that stack; any other weapon is replaced by a new one with a level-5 enchantment.
     */
    private static void migrateCommanderWeapon(Skeleton guard) {
        if (!LegionManager.isHighRank(guard)) {
            return;
        }
        String type = guard.getPersistentData().m_128461_("LegionType");
        ItemStack weapon;
        if ("jinjun".equals(type)) {
            if (guard.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())) {
                return;
            }
            weapon = new ItemStack(MyMod.BLAZING_SUN.get());
            weapon.m_41663_(Enchantments.f_44977_, 5);
        } else if ("yueshen".equals(type)) {
            if (guard.m_21205_().m_150930_(MyMod.MOON_RITE.get())) {
                return;
            }
            weapon = new ItemStack(MyMod.MOON_RITE.get());
            weapon.m_41663_(Enchantments.f_44978_, 5);
        } else {
            return;
        }
        guard.m_8061_(EquipmentSlot.MAINHAND, weapon);
    }
}
