/*
 * Runs the server side of the Army Standard item: it opens the control screen, turns screen
 * actions into summon, command and dismiss requests, and on each owner tick keeps the legion near
 * its owner and its champion boss bar current. The legion id, type, anchor position and cooldown
 * deadline live in the player's PlayerData, while boss bars sit in a static map keyed by legion
 * id. Members are found through KingGuardTracker by legion id, and tags on the leader decide the
 * current command and champion mode. Every path that ends a legion removes its boss bar, clears
 * the stored legion and raises the stored cooldown, then mirrors that cooldown onto the item.
 */
package com.example.mymod.kingarmor.standard;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.legion.LegionCommand;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionSpawnPlacement;
import com.example.mymod.kingarmor.legion.LegionSpawnRequest;
import com.example.mymod.kingarmor.legion.LegionSpawner;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.OpenArmyStandardScreenPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.Item;

import org.slf4j.Logger;

public final class ArmyStandardService
{
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Cooldown after a dismissal, a dimension change or a session end: 20 ticks per second times
     * 10 seconds, so 200 ticks.
     */
    public static final int DISMISS_COOLDOWN_TICKS = 20 * 10;
    /**
     * Longer cooldown used only after a defeat: 1200 ticks, one minute.
     */
    public static final int DEFEAT_COOLDOWN_TICKS = 20 * 60;

    /**
     * Only DEFEATED selects the long cooldown, and only DISMISSED and DEFEATED show a message in
     * endLegion.
     */
    public enum EndReason
    {
        DISMISSED,
        DEFEATED,
        DIMENSION_CHANGED,
        SESSION_ENDED
    }

    /**
     * A legion summon must report exactly this many spawned members or it counts as failed;
     * champion mode expects one instead.
     */
    private static final int LEGION_MEMBER_COUNT = 10;
    /**
     * Squared so it can be compared with a squared distance without a square root; members 128
     * blocks or more from the owner get recalled.
     */
    private static final double RECALL_DISTANCE_SQR = 128.0D * 128.0D;
    /**
     * Champion boss bars keyed by legion id and shared by all players; bars are created lazily in
     * syncChampionBossBar and emptied by clearRuntimeState.
     */
    private static final Map<UUID, ServerBossEvent> CHAMPION_BOSS_BARS = new HashMap<>();

    private ArmyStandardService()
    {
    }

    /**
     * Returns false after an action-bar message when PlayerData is missing, or when a cooldown is
     * running and no legion is active; an active legion can still be managed during a cooldown.
     */
    public static boolean openControlScreen(ServerPlayer player)
    {
        PlayerData data = playerData(player);
        if (data == null)
        {
            LOGGER.error("Army Standard could not access PlayerData for {} ({})",
                    player.m_36316_().getName(), player.m_20148_());
            player.m_5661_(Component.m_237115_(
                    "message.fantasyweapons.army_standard.data_unavailable")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        int remainingCooldown = remainingCooldown(player, data);
        if (remainingCooldown > 0 && data.getArmyStandardLegionId() == null)
        {
            applyVanillaCooldown(player, remainingCooldown);
            // Ticks are rounded up to whole seconds: 201 ticks gives (201 + 19) / 20 = 11, while
            // 200 gives exactly 10.
            player.m_5661_(Component.m_237110_(
                    "message.fantasyweapons.army_standard.cooldown", (remainingCooldown + 19) / 20)
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        // These defaults describe a fresh screen; with an active legion, the leader's stored
        // command and champion tag replace them.
        UUID activeLegionId = data.getArmyStandardLegionId();
        String activeCommand = LegionCommand.ESCORT.id();
        ArmyStandardSummonMode activeSummonMode = ArmyStandardSummonMode.LEGION;
        if (activeLegionId != null)
        {
            // Passing true loads the stored anchor chunk when no member is found, so a far legion
            // can still report its leader.
            List<Skeleton> activeMembers = activeMembers(player, true);
            Skeleton leader = activeMembers.stream()
                    .filter(member -> member.getPersistentData().m_128471_("IsGuardLeader"))
                    .findFirst().orElse(null);
            if (leader != null)
            {
                activeCommand = LegionCommand.read(leader.getPersistentData()).id();
                if (leader.getPersistentData().m_128471_("fantasyweapons:army_standard_champion"))
                {
                    activeSummonMode = ArmyStandardSummonMode.CHAMPION;
                }
            }
        }

        ModMessages.sendToPlayer(new OpenArmyStandardScreenPacket(
                activeLegionId != null, data.getArmyStandardType(), activeSummonMode,
                activeCommand, remainingCooldown), player);
        return true;
    }

    /**
     * Does nothing unless the standard is in either hand; summon applies its own active-legion and
     * cooldown checks.
     */
    public static void handleAction(ServerPlayer player, ArmyStandardAction action, LegionType type,
                                    ArmyStandardSummonMode summonMode)
    {
        if (!isHoldingStandard(player))
        {
            return;
        }

        PlayerData data = playerData(player);
        if (data == null)
        {
            return;
        }

        switch (action)
        {
            case SUMMON_ESCORT -> summon(player, data, type, summonMode, LegionCommand.ESCORT);
            case SUMMON_HOLD -> summon(player, data, type, summonMode, LegionCommand.HOLD);
            case ESCORT -> changeCommand(player, data, LegionCommand.ESCORT);
            case HOLD -> changeCommand(player, data, LegionCommand.HOLD);
            case DISMISS -> endLegion(player, EndReason.DISMISSED, true);
        }
    }

    /**
     * Clears a finished item cooldown first, so this runs even when no legion is active.
     */
    public static void tickOwner(ServerPlayer owner)
    {
        PlayerData data = playerData(owner);
        if (data == null)
        {
            return;
        }

        clearExpiredVanillaCooldown(owner, data);
        if (data.getArmyStandardLegionId() == null)
        {
            return;
        }

        // No chunk loading here, so when no member is found only the boss bar is removed and the
        // legion id stays stored.
        List<Skeleton> members = activeMembers(owner, false);
        if (members.isEmpty())
        {
            removeChampionBossBar(data.getArmyStandardLegionId());
            return;
        }

        // The leader is the anchor; without one, the first member found is used instead.
        Skeleton anchor = members.stream()
                .filter(member -> member.getPersistentData().m_128471_("IsGuardLeader"))
                .findFirst().orElse(members.get(0));
        syncChampionBossBar(owner, anchor);
        // Saves the anchor's dimension and packed position so activeMembers can later load that
        // chunk.
        PlayerDataAccess.update(owner, playerData -> playerData.updateArmyStandardAnchor(
                anchor.m_9236_().m_46472_().m_135782_().toString(), anchor.m_20183_().m_121878_()), false);
        ServerLevel ownerLevel = owner.m_284548_();

        // The legion is no longer in the owner's dimension.
        if (anchor.m_9236_() != ownerLevel)
        {
            handleUnexpectedDimensionMismatch(owner);
            return;
        }

        // No recall while the arena is in legion battle mode or the leader is holding position.
        if (NewKingArena.isLegionBattleMode(owner)
                || LegionCommand.read(anchor.getPersistentData()) == LegionCommand.HOLD)
        {
            return;
        }

        for (Skeleton member : members)
        {
            // Members may be split across levels; only those in the owner's level are recalled.
            if (member.m_9236_() != ownerLevel)
            {
                continue;
            }

            if (member.m_20280_(owner) >= RECALL_DISTANCE_SQR)
            {
                recallNearOwner(ownerLevel, owner, member);
            }
        }
    }

    /**
     * With loadAnchor false, only members the tracker already has are discarded, and no chunk is
     * loaded to find the rest.
     */
    public static void endLegion(ServerPlayer owner, EndReason reason, boolean loadAnchor)
    {
        PlayerData data = playerData(owner);
        if (data == null || data.getArmyStandardLegionId() == null)
        {
            return;
        }

        UUID legionId = data.getArmyStandardLegionId();
        List<Skeleton> members = loadAnchor ? activeMembers(owner, true)
                : KingGuardTracker.legionMembers(legionId);
        // Iterates a copy so the loop does not depend on the returned list staying unchanged while
        // members are discarded.
        for (Skeleton member : List.copyOf(members))
        {
            if (member.m_6084_())
            {
                member.m_146870_();
            }
        }
        removeChampionBossBar(legionId);

        // A defeat at game time 5000 stores 5000 + 1200 = 6200, unless a later deadline is already
        // stored, since Math.max never shortens it.
        int cooldown = reason == EndReason.DEFEATED
                ? DEFEAT_COOLDOWN_TICKS : DISMISS_COOLDOWN_TICKS;
        long cooldownUntil = gameTime(owner) + cooldown;
        PlayerDataAccess.update(owner, playerData -> {
            playerData.clearArmyStandardLegion();
            playerData.setArmyStandardCooldownUntil(Math.max(
                    playerData.getArmyStandardCooldownUntil(), cooldownUntil));
        }, false);
        applyVanillaCooldown(owner, cooldown);

        if (reason == EndReason.DISMISSED)
        {
            owner.m_5661_(Component.m_237115_("message.fantasyweapons.army_standard.dismissed")
                    .m_130940_(ChatFormatting.GOLD), true);
        }
        else if (reason == EndReason.DEFEATED)
        {
            owner.m_5661_(Component.m_237115_("message.fantasyweapons.army_standard.defeated")
                    .m_130940_(ChatFormatting.DARK_RED), true);
        }
    }

    /**
     * Clears the stored legion and boss bar and sets a dismiss-length cooldown, writing to data
     * directly; unlike endLegion it discards no members.
     */
    public static void resetAfterSession(ServerPlayer player)
    {
        PlayerData data = playerData(player);
        if (data == null)
        {
            return;
        }

        if (data.getArmyStandardLegionId() != null)
        {
            removeChampionBossBar(data.getArmyStandardLegionId());
            // At game time 3000 this gives 3200, kept only if it is later than the stored
            // deadline.
            long cooldownUntil = gameTime(player) + DISMISS_COOLDOWN_TICKS;
            data.clearArmyStandardLegion();
            data.setArmyStandardCooldownUntil(Math.max(data.getArmyStandardCooldownUntil(), cooldownUntil));
        }

        // Keep an existing cooldown even when no Legion was active at session end.
        applyVanillaCooldown(player, remainingCooldown(player, data));
    }

    /**
     * False when PlayerData is missing; legionId must not be null because equals is called on it.
     */
    public static boolean isActiveLegion(ServerPlayer owner, UUID legionId)
    {
        PlayerData data = playerData(owner);
        return data != null && legionId.equals(data.getArmyStandardLegionId());
    }

    /**
     * Clears the army without a cooldown; the cooldown and its message come from
     * finishDimensionChange.
     */
    public static void prepareDimensionChange(ServerPlayer player)
    {
        clearArmyForDimensionChange(player);
    }

    public static void finishDimensionChange(ServerPlayer player)
    {
        clearArmyForDimensionChange(player);
        applyDimensionCooldown(player);
    }

    /**
     * Reached from tickOwner when the anchor is in a different level from the owner; handled
     * exactly like a finished dimension change.
     */
    private static void handleUnexpectedDimensionMismatch(ServerPlayer player)
    {
        clearArmyForDimensionChange(player);
        applyDimensionCooldown(player);
    }

    /**
     * Takes the player off every boss bar first, because endLegion only removes the bar for the
     * currently stored legion.
     */
    private static void clearArmyForDimensionChange(ServerPlayer player)
    {
        PlayerData data = playerData(player);
        if (data == null)
        {
            return;
        }

        removeChampionBossBars(player);
        if (data.getArmyStandardLegionId() != null)
        {
            endLegion(player, EndReason.DIMENSION_CHANGED, true);
        }

        // Also remove any tagged Army Standard guards owned by this player.
        discardOwnedArmyStandardGuards(player);
    }

    /**
     * Always uses the dismiss length, raising but never lowering the stored deadline.
     */
    private static void applyDimensionCooldown(ServerPlayer player)
    {
        PlayerData data = playerData(player);
        if (data == null)
        {
            return;
        }

        long cooldownUntil = gameTime(player) + DISMISS_COOLDOWN_TICKS;
        PlayerDataAccess.update(player, playerData -> playerData.setArmyStandardCooldownUntil(
                Math.max(playerData.getArmyStandardCooldownUntil(), cooldownUntil)), false);
        applyVanillaCooldown(player, DISMISS_COOLDOWN_TICKS);
        showDimensionCooldown(player);
    }

    /**
     * Shows the full dimension cooldown of 200 ticks, that is 10 seconds, not the time actually
     * left.
     */
    private static void showDimensionCooldown(ServerPlayer player)
    {
        player.m_5661_(Component.m_237110_(
                "message.fantasyweapons.army_standard.cooldown",
                (DISMISS_COOLDOWN_TICKS + 19) / 20).m_130940_(ChatFormatting.RED), true);
    }

    /**
     * Returns silently while a legion exists or the cooldown is running; spawning and its checks
     * happen before any PlayerData write, so a rejected spawn records no legion.
     */
    private static void summon(ServerPlayer player, PlayerData data, LegionType type,
                               ArmyStandardSummonMode summonMode, LegionCommand initialCommand)
    {
        if (data.getArmyStandardLegionId() != null || remainingCooldown(player, data) > 0)
        {
            return;
        }

        LegionSpawnRequest request = summonMode == ArmyStandardSummonMode.CHAMPION
                ? LegionSpawnRequest.armyStandardCommander(player, type)
                : LegionSpawnRequest.armyStandard(player, type);
        int expectedMemberCount = summonMode == ArmyStandardSummonMode.CHAMPION ? 1 : LEGION_MEMBER_COUNT;
        LegionSpawner.SpawnResult result = LegionSpawner.spawn(request);
        if (!result.succeeded() || result.memberCount() != expectedMemberCount)
        {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.army_standard.spawn_failed")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }

        // Records the legion id, type, and the player's own dimension and packed position as the
        // first anchor.
        PlayerDataAccess.update(player, playerData -> playerData.activateArmyStandard(result.legionId(),
                type.id(), player.m_9236_().m_46472_().m_135782_().toString(),
                player.m_20183_().m_121878_()), false);
        // The initial command and boss bar are set only if the tracker already reports a leader
        // for the new legion.
        KingGuardTracker.legionLeader(result.legionId()).ifPresent(leader -> {
            LegionManager.setCommand(leader, initialCommand);
            syncChampionBossBar(player, leader);
        });
        player.m_5661_(Component.m_237110_(
                "message.fantasyweapons.army_standard.summoned",
                Component.m_237115_("entity.fantasyweapons.legion_commander." + type.id()),
                initialCommand.displayName()).m_130940_(ChatFormatting.GOLD), true);
    }

    /**
     * Requires a leader among the found members; the command is stored on the leader, which
     * tickOwner and openControlScreen read back.
     */
    private static void changeCommand(ServerPlayer player, PlayerData data, LegionCommand command)
    {
        if (data.getArmyStandardLegionId() == null)
        {
            return;
        }

        List<Skeleton> members = activeMembers(player, true);
        Skeleton leader = members.stream()
                .filter(member -> member.getPersistentData().m_128471_("IsGuardLeader"))
                .findFirst().orElse(null);
        if (leader == null)
        {
            return;
        }

        LegionManager.setCommand(leader, command);
        player.m_5661_(Component.m_237110_(
                "message.fantasyweapons.army_standard.command", command.displayName())
                .m_130940_(ChatFormatting.GOLD), true);
    }

    /**
     * Removes every player from each bar before dropping the map, so no client keeps showing an
     * orphaned bar.
     */
    static void clearRuntimeState()
    {
        CHAMPION_BOSS_BARS.values().forEach(ServerBossEvent::m_7706_);
        CHAMPION_BOSS_BARS.clear();
    }

    /**
     * Non-champion anchors drop any bar for their legion. Champion bars gain the owner and show
     * health as a fraction clamped to 0..1, for example 30 of 120 health gives 0.25, and hide once
     * the anchor is dead.
     */
    private static void syncChampionBossBar(ServerPlayer owner, Skeleton anchor)
    {
        if (!anchor.getPersistentData().m_128403_("fantasyweapons:legion_id"))
        {
            return;
        }

        UUID legionId = anchor.getPersistentData().m_128342_("fantasyweapons:legion_id");
        if (!anchor.getPersistentData().m_128471_("fantasyweapons:army_standard_champion"))
        {
            removeChampionBossBar(legionId);
            return;
        }

        LegionType type = LegionType.fromId(anchor.getPersistentData()
                .m_128461_("LegionType"));
        ServerBossEvent bossBar = CHAMPION_BOSS_BARS.computeIfAbsent(legionId,
                id -> new ServerBossEvent(Component.m_237115_(
                        "entity.fantasyweapons.legion_commander." + type.id()),
                        bossBarColor(type), BossEvent.BossBarOverlay.PROGRESS));
        bossBar.m_6543_(owner);
        bossBar.m_142711_(Mth.m_14036_(anchor.m_21223_() / anchor.m_21233_(), 0.0F, 1.0F));
        bossBar.m_8321_(anchor.m_6084_());
    }

    /**
     * Switch expression over all three legion types with no default, so adding a type without a
     * case fails to compile.
     */
    private static BossEvent.BossBarColor bossBarColor(LegionType type)
    {
        return switch (type)
        {
            case JINJUN -> BossEvent.BossBarColor.YELLOW;
            case YUESHEN -> BossEvent.BossBarColor.BLUE;
            case HUGUAN -> BossEvent.BossBarColor.WHITE;
        };
    }

    /**
     * Does nothing when no bar exists for the id.
     */
    private static void removeChampionBossBar(UUID legionId)
    {
        ServerBossEvent bossBar = CHAMPION_BOSS_BARS.remove(legionId);
        if (bossBar != null)
        {
            bossBar.m_7706_();
        }
    }

    /**
     * Removes the owner from every bar that shows them, and drops a bar from the map only when no
     * viewer is left.
     */
    private static void removeChampionBossBars(ServerPlayer owner)
    {
        CHAMPION_BOSS_BARS.entrySet().removeIf(entry -> {
            ServerBossEvent bossBar = entry.getValue();
            if (!bossBar.m_8324_().contains(owner))
            {
                return false;
            }

            bossBar.m_6539_(owner);
            return bossBar.m_8324_().isEmpty();
        });
    }

    /**
     * Matches any guard tagged as an Army Standard member whose stored owner is this player,
     * whatever its legion id.
     */
    private static void discardOwnedArmyStandardGuards(ServerPlayer owner)
    {
        for (Skeleton guard : KingGuardTracker.guards())
        {
            if (guard.getPersistentData().m_128471_("fantasyweapons:army_standard_legion")
                    && guard.getPersistentData().m_128403_("OwnerUUID")
                    && owner.m_20148_().equals(guard.getPersistentData().m_128342_("OwnerUUID")))
            {
                guard.m_146870_();
            }
        }
    }

    /**
     * Empty when no legion is active; with loadChunk true, the stored anchor chunk is loaded only
     * after a miss, then the tracker is asked again.
     */
    private static List<Skeleton> activeMembers(ServerPlayer player, boolean loadChunk)
    {
        PlayerData data = playerData(player);
        if (data == null || data.getArmyStandardLegionId() == null)
        {
            return List.of();
        }

        UUID legionId = data.getArmyStandardLegionId();
        List<Skeleton> members = KingGuardTracker.legionMembers(legionId);
        if (members.isEmpty() && loadChunk)
        {
            ServerLevel level = levelFromId(player.m_20194_(), data.getArmyStandardDimension());
            // Load the last known anchor chunk only when no member was found.
            if (level != null)
            {
                level.m_46745_(BlockPos.m_122022_(data.getArmyStandardAnchor()));
            }
            members = KingGuardTracker.legionMembers(legionId);
        }
        return members;
    }

    /**
     * Picks a spot near the owner with the level's random source, moves the member to that block's
     * centre, and shows particles at the old and new positions.
     */
    private static void recallNearOwner(ServerLevel level, ServerPlayer owner, Skeleton member)
    {
        BlockPos target = LegionSpawnPlacement.find(level, owner.m_20183_(), level.m_213780_());
        level.m_8767_(ParticleTypes.f_123760_, member.m_20185_(), member.m_20186_() + 1.0D,
                member.m_20189_(), 18, 0.35D, 0.7D, 0.35D, 0.10D);
        member.m_6021_(target.m_123341_() + 0.5D, target.m_123342_(), target.m_123343_() + 0.5D);
        level.m_8767_(ParticleTypes.f_123809_, member.m_20185_(), member.m_20186_() + 1.0D,
                member.m_20189_(), 12, 0.35D, 0.7D, 0.35D, 0.0D);
    }

    private static boolean isHoldingStandard(ServerPlayer player)
    {
        return player.m_21205_().m_150930_(MyMod.ARMY_STANDARD.get())
                || player.m_21206_().m_150930_(MyMod.ARMY_STANDARD.get());
    }

    /**
     * Ticks left until the stored deadline, never negative and capped to int range; a deadline of
     * 6200 at time 6000 gives 200.
     */
    private static int remainingCooldown(ServerPlayer player, PlayerData data)
    {
        return (int) Math.min(Integer.MAX_VALUE,
                Math.max(0L, data.getArmyStandardCooldownUntil() - gameTime(player)));
    }

    /**
     * Runs every tick so the item becomes usable as soon as the stored deadline passes.
     */
    private static void clearExpiredVanillaCooldown(ServerPlayer player, PlayerData data)
    {
        // The item cooldown mirrors the timestamp stored in PlayerData.
        if (remainingCooldown(player, data) <= 0
                && player.m_36335_().m_41519_(MyMod.ARMY_STANDARD.get()))
        {
            player.m_36335_().m_41527_(MyMod.ARMY_STANDARD.get());
        }
    }

    /**
     * Zero or negative ticks clear the item cooldown instead of setting one.
     */
    private static void applyVanillaCooldown(ServerPlayer player, int ticks)
    {
        if (ticks <= 0)
        {
            player.m_36335_().m_41527_(MyMod.ARMY_STANDARD.get());
            return;
        }
        player.m_36335_().m_41524_(MyMod.ARMY_STANDARD.get(), ticks);
    }

    /**
     * Reads the overworld game time, so deadlines use the same clock in every dimension.
     */
    private static long gameTime(ServerPlayer player)
    {
        return player.m_20194_().m_129783_().m_46467_();
    }

    /**
     * Null when the player's data cannot be resolved; every caller checks for that.
     */
    private static PlayerData playerData(ServerPlayer player)
    {
        return PlayerDataAccess.get(player).resolve().orElse(null);
    }

    /**
     * Null when the id does not parse or the server has no such level.
     */
    private static ServerLevel levelFromId(MinecraftServer server, String id)
    {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        return location == null ? null : server.m_129880_(
                ResourceKey.m_135785_(Registries.f_256858_, location));
    }
}
