/*
 * Turns a player's gestures toward their own summoned legion into queued guard animations and
 * speech lines, and plays ambient squad dialogue when nothing threatens them. Forge events feed
 * shared static maps: attack events record combat times, and the end-of-tick pass reads crouch
 * taps, enforces holds, fires due gestures, runs ambient dialogue every 20 ticks and prunes state
 * every 200 ticks. Hits and crouch taps only enqueue PendingGesture entries with a future time.
 * tickPending checks safety again before broadcasting a packet to nearby players. A gesture with
 * an animation also starts a hold that pins the speaker and turns it toward the focus player.
 */
package com.example.mymod.kingarmor.legion.social;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.ai.EliteGuardAiHandler;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.legion.GuardLegion;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.kingarmor.legion.ability.HuguanBlinkAssaultHandler;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.legion.ability.YueshenMoonRiteHandler;
import com.example.mymod.kingarmor.legion.ability.YueshenMoonWardHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.networking.LegionSocialVisualPacket;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Routes player-directed legion body language and out-of-combat dialogue.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionSocialManager {

    /**
     * An entity counts as in combat for fewer than this many ticks after its last recorded attack.
     */
    private static final int COMBAT_GRACE_TICKS = 100;
    /**
     * Expansion applied to the squad's combined bounding box before isSafe scans for hostiles.
     */
    private static final int HOSTILE_SCAN_RADIUS = 24;
    /**
     * Serves both as the cleanup cadence and as the age after which a player's hit count on a
     * commander is dropped.
     */
    private static final int INTERACTION_RESET_TICKS = 200;
    /**
     * Hits on the same commander more than this many ticks apart restart the hit sequence at the
     * first reaction.
     */
    private static final int REPEATED_HIT_WINDOW = 100;
    /**
     * A crouch released within this many ticks of starting counts as a tap; longer crouches are
     * ignored.
     */
    private static final int SHORT_CROUCH_TICKS = 10;
    /**
     * Taps more than this many ticks apart restart the tap count at one.
     */
    private static final int DOUBLE_CROUCH_WINDOW = 14;
    private static final int TALK_RADIUS = 32;

    /**
     * Keyed by entity UUID and written only for players and player legion members; cleanup drops
     * entries older than 1200 ticks.
     */
    private static final Map<UUID, Long> LAST_COMBAT = new HashMap<>();
    /**
     * One hit counter per player and commander pair, so hitting two commanders keeps two separate
     * sequences.
     */
    private static final Map<HitKey, HitState> HIT_STATES = new HashMap<>();
    /**
     * Created lazily for each online player in tickCrouches and removed on logout.
     */
    private static final Map<UUID, CrouchState> CROUCH_STATES = new HashMap<>();
    /**
     * Per-legion cooldowns and the last ambient group, keyed by legion id.
     */
    private static final Map<UUID, SquadSocialState> SQUAD_STATES = new HashMap<>();
    /**
     * At most one hold per guard, because beginHold overwrites the entry; the latest call's
     * deadline wins even when it is earlier.
     */
    private static final Map<UUID, HoldState> ACTIVE_HOLDS = new HashMap<>();
    /**
     * Kept in insertion order and scanned in full every tick; entries leave only when due, when
     * their speaker is no longer tracked, or on logout.
     */
    private static final List<PendingGesture> PENDING_GESTURES = new ArrayList<>();

    private LegionSocialManager() {}

    /**
     * True only while the guard has a hold entry, m_5448_ returns null and none of the listed
     * abilities is running.
     */
    public static boolean suspendsFormation(Skeleton guard) {
        return ACTIVE_HOLDS.containsKey(guard.m_20148_())
            && guard.m_5448_() == null
            && !isAbilityActive(guard);
    }

    /**
     * Sends immediately with no text, no queue, no safety check and no hold, unlike the gestures
     * that go through schedule.
     */
    public static void playScriptedGesture(Skeleton guard,
                                           LegionSocialAnimation animation,
                                           int animationTicks) {
        if (guard == null || !guard.m_6084_()) return;
        broadcast(guard, animation, animationTicks, "", 0);
    }

    /**
     * Runs at the highest priority so the hit is cancelled before lower-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerAttacksCommander(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof Skeleton commander) || !isPlayerLegionMember(commander)) return;
        if (!commander.getPersistentData().m_128471_("IsGuardLeader") ||
            !LegionRelations.isOwnedBy(commander, player.m_20148_())) return;

        // Hits on an owned commander never deal damage; they only trigger a reaction.
        event.setCanceled(true);
        // The cancel above has already happened, so an unsafe situation suppresses only the
        // reaction, never the damage protection.
        Optional<GuardLegion> legion = resolveLegion(commander);
        if (legion.isEmpty() || !isSafe(player, legion.get())) return;
        handleCommanderHit(player, legion.get(), commander);
    }

    /**
     * Runs last and records combat for both the target and a living attacker; markCombat ignores
     * everything except players and player legion members.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        long now = event.getEntity().m_9236_().m_46467_();
        markCombat(event.getEntity(), now);
        Entity source = event.getSource().m_7639_();
        if (source instanceof LivingEntity attacker) markCombat(attacker, now);
    }

    /**
     * The order matters: holds run before pending gestures, so a hold started by a gesture in this
     * tick is first enforced on the next tick. At server tick 200 both the ambient pass and
     * cleanup run.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        int serverTick = event.getServer().m_129921_();
        tickCrouches(event);
        tickHolds(event);
        tickPending(event);
        if (Math.floorMod(serverTick, 20) == 0) tickAmbient(event);
        if (Math.floorMod(serverTick, INTERACTION_RESET_TICKS) == 0) cleanup(event);
    }

    /**
     * Holds and squad states are not removed here; tickHolds drops any hold whose focus player no
     * longer resolves.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        CROUCH_STATES.remove(playerId);
        HIT_STATES.keySet().removeIf(key -> key.playerId.equals(playerId));
        PENDING_GESTURES.removeIf(pending -> pending.focusPlayerId.equals(playerId));
    }

    /**
     * Clears every map so no state carries into the next server started in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST_COMBAT.clear();
        HIT_STATES.clear();
        CROUCH_STATES.clear();
        SQUAD_STATES.clear();
        ACTIVE_HOLDS.clear();
        PENDING_GESTURES.clear();
    }

    /**
     * Counts hits within the repeat window to pick an escalating reaction. Example: hits at 1000
     * and 1050 give count 2 and the double crouch; a hit at 1180 is 130 ticks later, so the count
     * restarts at 1 and the bow plays again. The commander is held 40 ticks so it stays put until
     * the first reaction begins.
     */
    private static void handleCommanderHit(ServerPlayer player,
                                           GuardLegion legion,
                                           Skeleton commander) {
        long now = player.m_9236_().m_46467_();
        HitKey key = new HitKey(player.m_20148_(), commander.m_20148_());
        HitState state = HIT_STATES.computeIfAbsent(key, ignored -> new HitState());
        // A fresh HitState has lastHitAt 0, so on any level time above 100 the first hit also
        // resets the count before incrementing to 1.
        if (now - state.lastHitAt > REPEATED_HIT_WINDOW) state.count = 0;
        state.count++;
        state.lastHitAt = now;

        commander.m_21573_().m_26573_();
        beginHold(commander, player, now + 40L);

        if (state.count == 1) {
            schedule(legion, commander, player, now + 10L, LegionSocialAnimation.FORMAL_BOW, 28,
                "message.fantasyweapons.legion.social.hit.first", 48);
        } else if (state.count == 2) {
            schedule(legion, commander, player, now + 5L, LegionSocialAnimation.DOUBLE_CROUCH, 28,
                "message.fantasyweapons.legion.social.hit.second", 52);
        } else if (state.count == 3) {
            schedule(legion, commander, player, now + 4L, LegionSocialAnimation.NONE, 0,
                "message.fantasyweapons.legion.social.hit.third", 56);
        } else {
            // From the fourth hit on, the line depends on the legion type and on a variant drawn
            // from the commander's random source.
            String type = LegionType.fromId(legion.type()).id();
            int variant = 1 + commander.m_217043_().m_188503_(3);
            schedule(legion, commander, player, now + 4L, LegionSocialAnimation.NONE, 0,
                "message.fantasyweapons.legion.social.hit." + type + "." + variant, 60);
        }
    }

    /**
     * Runs every tick for every online player, whether or not they own a legion, so the movement
     * time used by the camp dialogue is always current.
     */
    private static void tickCrouches(TickEvent.ServerTickEvent event) {
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            CrouchState state = CROUCH_STATES.computeIfAbsent(
                player.m_20148_(), ignored -> new CrouchState(player.m_20182_()));
            long now = player.m_9236_().m_46467_();
            // Only moves beyond the 0.040 threshold refresh lastMovedAt, so small jitter still
            // counts as standing still.
            if (player.m_20182_().m_82557_(state.lastPosition) > 0.040D) {
                state.lastPosition = player.m_20182_();
                state.lastMovedAt = now;
            }
            boolean crouching = player.m_6144_();
            if (crouching && !state.wasCrouching) state.crouchStartedAt = now;
            // Example: crouch starts at 500; releasing at 508 is 8 ticks, a tap, while releasing
            // at 512 is 12 ticks and does nothing.
            if (!crouching && state.wasCrouching && now - state.crouchStartedAt <= SHORT_CROUCH_TICKS) {
                handleCrouchTap(player, state, now);
            }
            state.wasCrouching = crouching;
        }
    }

    /**
     * Taps count only while looking at an owned commander in a safe situation. The tap counter
     * advances before the squad cooldown is checked, so a tap during the cooldown still raises the
     * count. Example: taps at 600 and 610 give count 2 and set the cooldown to 624; a tap at 620
     * makes the count 3 but returns early, and a tap at 630 makes it 4 and reaches the
     * repeated-tap branch.
     */
    private static void handleCrouchTap(ServerPlayer player,
                                        CrouchState playerState,
                                        long now) {
        Skeleton commander = viewedCommander(player);
        if (commander == null) return;
        GuardLegion legion = resolveLegion(commander).orElse(null);
        if (legion == null || !isSafe(player, legion)) return;

        if (now - playerState.lastTapAt > DOUBLE_CROUCH_WINDOW) playerState.tapCount = 0;
        playerState.tapCount++;
        playerState.lastTapAt = now;

        SquadSocialState squadState = stateFor(legion, now);
        if (now < squadState.nextCrouchAt) return;
        LegionType type = LegionType.fromId(legion.type());
        beginHold(commander, player, now + 32L);

        // The single-tap bow carries no text and sets only a 4-tick cooldown, leaving room for a
        // quick second tap.
        if (playerState.tapCount == 1) {
            schedule(legion, commander, player, now + 3L, LegionSocialAnimation.FORMAL_BOW, 24, "", 0);
            squadState.nextCrouchAt = now + 4L;
            return;
        }
        if (playerState.tapCount == 2) {
            schedule(legion, commander, player, now + 2L, LegionSocialAnimation.DOUBLE_CROUCH, 26,
                crouchLine(type, commander), 52);
            // Huguan legions echo the double crouch with two followers and others with one.
            // Followers are the first alive members in list order other than the commander, and
            // they start 2 ticks after the commander.
            int followers = type == LegionType.HUGUAN ? 2 : 1;
            legion.members().stream()
                .filter(member -> member != commander && member.m_6084_())
                .limit(followers)
                .forEach(member -> schedule(legion, member, player, now + 4L,
                    LegionSocialAnimation.DOUBLE_CROUCH, 26, "", 0));
            squadState.nextCrouchAt = now + 14L;
            return;
        }

        // Third and later taps: Huguan commanders repeat the double crouch, while other legions
        // only speak. The 30-tick cooldown throttles tap spam.
        LegionSocialAnimation animation = type == LegionType.HUGUAN
            ? LegionSocialAnimation.DOUBLE_CROUCH
            : LegionSocialAnimation.NONE;
        schedule(legion, commander, player, now + 2L, animation,
            animation == LegionSocialAnimation.NONE ? 0 : 24,
            "message.fantasyweapons.legion.social.crouch.repeated." + type.id(), 58);
        squadState.nextCrouchAt = now + 30L;
    }

    /**
     * The key combines the legion type id with a variant drawn from the commander's random source.
     */
    private static String crouchLine(LegionType type, Skeleton commander) {
        int variant = 1 + commander.m_217043_().m_188503_(2);
        return "message.fantasyweapons.legion.social.crouch." + type.id() + "." + variant;
    }

    /**
     * Candidates are owned guard leaders within 8 blocks of the player's box that pass m_142582_.
     * Each one is scored against the view direction; the score must reach 0.92, and the highest
     * score wins, so the commander nearest the centre of view is chosen.
     */
    private static Skeleton viewedCommander(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 view = player.m_20252_(1.0F).m_82541_();
        return player.m_9236_().m_6443_(
            Skeleton.class,
            player.m_20191_().m_82400_(8.0D),
            commander -> commander.m_6084_()
                && isPlayerLegionMember(commander)
                && commander.getPersistentData().m_128471_("IsGuardLeader")
                && LegionRelations.isOwnedBy(commander, player.m_20148_())
                && player.m_142582_(commander)
        ).stream()
            .filter(commander -> directionScore(eye, view, commander) >= 0.92D)
            .max(Comparator.comparingDouble(commander -> directionScore(eye, view, commander)))
            .orElse(null);
    }

    /**
     * Both vectors are normalized, so 1.0 means aiming straight at the box centre. A near-zero
     * direction would not normalize cleanly, so an eye sitting at the centre counts as a direct
     * look.
     */
    private static double directionScore(Vec3 eye, Vec3 view, LivingEntity target) {
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(eye);
        if (direction.m_82556_() < 0.0001D) return 1.0D;
        return view.m_82526_(direction.m_82541_());
    }

    /**
     * A hold ends when the guard is no longer tracked, the focus player is offline or in another
     * level, the deadline has passed, or the quick safety check fails. Otherwise each tick
     * re-applies the stop, clears the horizontal motion when m_20096_ is true and turns the
     * guard's look toward the player.
     */
    private static void tickHolds(TickEvent.ServerTickEvent event) {
        Iterator<Map.Entry<UUID, HoldState>> iterator = ACTIVE_HOLDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, HoldState> entry = iterator.next();
            Skeleton guard = KingGuardTracker.find(entry.getKey()).orElse(null);
            HoldState hold = entry.getValue();
            ServerPlayer focus = event.getServer().m_6846_().m_11259_(hold.focusPlayerId());
            // When the guard is missing, the condition below removes the entry before this time is
            // used; the placeholder value only avoids dereferencing null.
            long now = guard == null ? Long.MAX_VALUE : guard.m_9236_().m_46467_();
            if (guard == null || focus == null || focus.m_9236_() != guard.m_9236_()
                    || now >= hold.until || !quicklyStillSafe(guard, focus, now)) {
                iterator.remove();
                continue;
            }

            guard.m_21573_().m_26573_();
            if (guard.m_20096_()) {
                Vec3 movement = guard.m_20184_();
                // Keeps the second motion component and zeroes the other two.
                guard.m_20334_(0.0D, movement.f_82480_, 0.0D);
            }
            guard.m_21563_().m_24960_(focus, 45.0F, 45.0F);
        }
    }

    /**
     * A due gesture is removed before its checks, so a gesture that fails the safety check is
     * discarded rather than retried. Time comes from the speaker's own level.
     */
    private static void tickPending(TickEvent.ServerTickEvent event) {
        Iterator<PendingGesture> iterator = PENDING_GESTURES.iterator();
        while (iterator.hasNext()) {
            PendingGesture pending = iterator.next();
            Skeleton speaker = KingGuardTracker.find(pending.speakerId).orElse(null);
            if (speaker == null) {
                iterator.remove();
                continue;
            }
            long now = speaker.m_9236_().m_46467_();
            if (now < pending.executeAt) continue;
            iterator.remove();
            ServerPlayer focus = event.getServer().m_6846_().m_11259_(pending.focusPlayerId);
            GuardLegion legion = LegionManager.resolve(pending.legionId).orElse(null);
            if (focus == null || legion == null || focus.m_9236_() != speaker.m_9236_()
                    || !isSafe(focus, legion)) {
                continue;
            }
            if (pending.animation != LegionSocialAnimation.NONE) {
                // The hold lasts the animation plus 4 ticks. Example: a 28-tick bow fired at 1010
                // holds the speaker until 1042.
                beginHold(speaker, focus, now + pending.animationTicks + 4L);
            }
            broadcast(speaker, pending.animation, pending.animationTicks,
                pending.translationKey, pending.textTicks);
        }
    }

    /**
     * Called every 20 ticks. A legion speaks only when it is operational, its leader is a player
     * legion member, and its owner is online in the leader's level. An unsafe moment retries after
     * 100 ticks instead of waiting the full delay. After dialogue the next one waits 900 ticks
     * plus a random extra from the leader's random source.
     */
    private static void tickAmbient(TickEvent.ServerTickEvent event) {
        for (UUID legionId : KingGuardTracker.legionIds()) {
            GuardLegion legion = LegionManager.resolve(legionId).orElse(null);
            if (legion == null || !legion.isOperational() || !isPlayerLegionMember(legion.leader())) {
                continue;
            }
            Skeleton leader = legion.leader();
            if (!(leader.m_9236_() instanceof ServerLevel level)) continue;
            ServerPlayer owner = event.getServer().m_6846_().m_11259_(legion.ownerId());
            if (owner == null || owner.m_9236_() != level) continue;
            long now = level.m_46467_();
            SquadSocialState state = stateFor(legion, now);
            if (now < state.nextAmbientAt) continue;
            if (!isSafe(owner, legion)) {
                state.nextAmbientAt = now + 100L;
                continue;
            }

            String group = chooseAmbientGroup(level, owner, legion, state);
            playAmbientGroup(level, owner, legion, group, now);
            state.lastDialogueGroup = group;
            state.nextAmbientAt = now + 900L + leader.m_217043_().m_188503_(901);
        }
    }

    /**
     * Builds candidate groups from the owner's and leader's situation and then picks one at
     * random. march and road are always added, so removing the last group still leaves at least
     * one choice. Example: with only march and road present and road played last, march is chosen.
     * The initial last group is an empty string, which matches no candidate.
     */
    private static String chooseAmbientGroup(ServerLevel level,
                                             ServerPlayer owner,
                                             GuardLegion legion,
                                             SquadSocialState state) {
        List<String> candidates = new ArrayList<>();
        if (owner.m_5803_()) candidates.add("watch");
        if (owner.m_21223_() < owner.m_21233_() * 0.40F) candidates.add("wounded");
        if (level.m_8736_(legion.leader().m_20183_(), 2)) candidates.add("village");
        if (level.m_46758_(legion.leader().m_20183_())) candidates.add("rain");
        CrouchState ownerState = CROUCH_STATES.get(owner.m_20148_());
        // camp needs the owner to have stayed within the tap-tracking movement threshold for 200
        // ticks.
        if (ownerState != null && level.m_46467_() - ownerState.lastMovedAt >= 200L) {
            candidates.add("camp");
        }
        if (level.m_46462_()) candidates.add("night");
        candidates.add("march");
        candidates.add("road");

        if (candidates.size() > 1) candidates.remove(state.lastDialogueGroup);
        return candidates.get(legion.leader().m_217043_().m_188503_(candidates.size()));
    }

    /**
     * Lines go out 52 ticks apart and cycle through the speakers. Example: a three-line camp group
     * with only the leader and one other member gives the leader at now, the member at now + 52
     * and the leader again at now + 104. Any unmatched group, including march, falls to the
     * default lines.
     */
    private static void playAmbientGroup(ServerLevel level,
                                         ServerPlayer owner,
                                         GuardLegion legion,
                                         String group,
                                         long now) {
        List<Skeleton> speakers = dialogueSpeakers(legion);
        List<String> lines = switch (group) {
            case "watch" -> List.of(
                "message.fantasyweapons.legion.social.idle.watch.1",
                "message.fantasyweapons.legion.social.idle.watch.2");
            case "wounded" -> List.of(
                "message.fantasyweapons.legion.social.idle.wounded.1",
                "message.fantasyweapons.legion.social.idle.wounded.2");
            case "village" -> List.of(
                "message.fantasyweapons.legion.social.idle.village.1",
                "message.fantasyweapons.legion.social.idle.village.2");
            case "rain" -> List.of(
                "message.fantasyweapons.legion.social.idle.rain.1",
                "message.fantasyweapons.legion.social.idle.rain.2");
            case "camp" -> List.of(
                "message.fantasyweapons.legion.social.idle.camp.1",
                "message.fantasyweapons.legion.social.idle.camp.2",
                "message.fantasyweapons.legion.social.idle.camp.3");
            case "night" -> List.of(
                "message.fantasyweapons.legion.social.idle.night.1",
                "message.fantasyweapons.legion.social.idle.night.2",
                "message.fantasyweapons.legion.social.idle.night.3");
            case "road" -> List.of(
                "message.fantasyweapons.legion.social.idle.road.1",
                "message.fantasyweapons.legion.social.idle.road.2");
            default -> List.of(
                "message.fantasyweapons.legion.social.idle.march.1",
                "message.fantasyweapons.legion.social.idle.march.2");
        };

        // The look setups for rain and watch apply at once rather than through the queue.
        if ("rain".equals(group)) {
            // The leader looks up into the rain.
            legion.leader().m_21563_().m_24950_(
                legion.leader().m_20185_(), legion.leader().m_20186_() + 8.0D, legion.leader().m_20189_(),
                20.0F, 20.0F);
        } else if ("watch".equals(group)) {
            spreadWatchLooks(legion);
        }

        for (int index = 0; index < lines.size(); index++) {
            Skeleton speaker = speakers.get(index % speakers.size());
            schedule(legion, speaker, owner, now + (long) index * 52L,
                LegionSocialAnimation.NONE, 0, lines.get(index), 48);
        }

        // One time in four, when there is more than one member, a member from list index 1 onward
        // quick-crouches after the last line. With two lines that is now + 104.
        if (legion.leader().m_217043_().m_188501_() < 0.25F && legion.members().size() > 1) {
            Skeleton soldier = legion.members().get(
                1 + legion.leader().m_217043_().m_188503_(legion.members().size() - 1));
            schedule(legion, soldier, owner, now + (long) lines.size() * 52L,
                LegionSocialAnimation.QUICK_CROUCH, 16, "", 0);
        }
    }

    /**
     * The leader is always first, whether or not it is alive, followed by up to two other alive
     * members in list order. The list is never empty, so the modulo in playAmbientGroup cannot
     * divide by zero.
     */
    private static List<Skeleton> dialogueSpeakers(GuardLegion legion) {
        List<Skeleton> result = new ArrayList<>();
        result.add(legion.leader());
        legion.members().stream()
            .filter(member -> member != legion.leader() && member.m_6084_())
            .limit(2L)
            .forEach(result::add);
        return result;
    }

    /**
     * Points each member's look 8 blocks out at evenly spaced angles. Example: four members face
     * 0, 90, 180 and 270 degrees around themselves.
     */
    private static void spreadWatchLooks(GuardLegion legion) {
        int count = Math.max(1, legion.members().size());
        for (int index = 0; index < legion.members().size(); index++) {
            Skeleton member = legion.members().get(index);
            double angle = (Math.PI * 2.0D * index) / count;
            member.m_21563_().m_24950_(
                member.m_20185_() + Math.cos(angle) * 8.0D,
                member.m_20188_(),
                member.m_20189_() + Math.sin(angle) * 8.0D,
                20.0F, 20.0F);
        }
    }

    /**
     * Safe means the owner is outside the arena dimension, passes m_21224_ and is out of combat,
     * and every member is a player legion member in the owner's level that passes the quick check.
     * After that, no living entity the owner can target may be within 24 blocks of any member.
     */
    private static boolean isSafe(ServerPlayer owner, GuardLegion legion) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) return false;
        if (owner.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
            || owner.m_21224_()
            || recentlyInCombat(owner, level.m_46467_())) return false;
        long now = level.m_46467_();
        for (Skeleton member : legion.members()) {
            if (!isPlayerLegionMember(member)
                || member.m_9236_() != level
                || !quicklyStillSafe(member, owner, now)) return false;
        }
        // The union of all member boxes expanded by the scan radius is only a coarse query area;
        // the per-member squared distance of 576 below is the exact test.
        AABB squadBounds = legion.leader().m_20191_();
        for (Skeleton member : legion.members()) {
            squadBounds = squadBounds.m_82367_(member.m_20191_());
        }
        AABB scanArea = squadBounds.m_82400_(HOSTILE_SCAN_RADIUS);
        return level.m_6443_(
            LivingEntity.class, scanArea,
            target -> target != owner
                && LegionRelations.canTarget(owner.m_20148_(), target)
                && legion.members().stream().anyMatch(member -> member.m_20280_(target) <= 24.0D * 24.0D)
        ).isEmpty();
    }

    /**
     * Per-guard checks with no world scan, cheap enough for tickHolds to run every tick; combat
     * recency is checked for both the guard and the owner.
     */
    private static boolean quicklyStillSafe(Skeleton guard, ServerPlayer owner, long now) {
        return guard.m_6084_()
            && guard.m_5448_() == null
            && !guard.m_20159_()
            && guard.m_20197_().isEmpty()
            && !guard.m_21525_()
            && guard.f_20916_ <= 0
            && !guard.m_21023_(MobEffects.f_19620_)
            && Math.abs(guard.m_20184_().f_82480_) < 0.45D
            && !recentlyInCombat(guard, now)
            && !recentlyInCombat(owner, now)
            && !isAbilityActive(guard);
    }

    private static boolean isAbilityActive(Skeleton guard) {
        return MeteorFallHandler.isActive(guard)
            || HuguanBlinkAssaultHandler.isActive(guard)
            || YueshenMoonWardHandler.isActive(guard)
            || YueshenMoonRiteHandler.isActive(guard)
            || BlazingSunLeapHandler.isActive(guard)
            || IronCavalryHandler.isActive(guard)
            || EliteGuardAiHandler.isLeapActive(guard);
    }

    /**
     * Example: with last combat at 1000, now 1099 gives 99, still in combat, while 1100 gives
     * exactly 100 and ends it.
     */
    private static boolean recentlyInCombat(LivingEntity entity, long now) {
        // Half of Long.MIN_VALUE keeps the subtraction from overflowing.
        return now - LAST_COMBAT.getOrDefault(entity.m_20148_(), Long.MIN_VALUE / 2)
            < COMBAT_GRACE_TICKS;
    }

    /**
     * Recording only players and player legion members keeps the map limited to the entities this
     * class asks about.
     */
    private static void markCombat(LivingEntity entity, long now) {
        if (entity instanceof ServerPlayer || isPlayerLegionMember(entity)) {
            LAST_COMBAT.put(entity.m_20148_(), now);
        }
    }

    /**
     * Requires the IsSummonedKingGuard flag and excludes anything flagged IsRoyalPatrol, so
     * patrols never take part in social reactions.
     */
    private static boolean isPlayerLegionMember(LivingEntity entity) {
        return LegionRelations.isLegionMember(entity)
            && entity.getPersistentData().m_128471_("IsSummonedKingGuard")
            && !entity.getPersistentData().m_128471_("IsRoyalPatrol");
    }

    /**
     * Returns empty when the tag check fails, so guards without a stored legion id are ignored by
     * every handler.
     */
    private static Optional<GuardLegion> resolveLegion(Skeleton member) {
        return member.getPersistentData().m_128403_("fantasyweapons:legion_id")
            ? LegionManager.resolve(member.getPersistentData().m_128342_("fantasyweapons:legion_id"))
            : Optional.empty();
    }

    /**
     * The first call for a legion sets an initial ambient delay, so a new squad does not speak at
     * once. nextCrouchAt starts at zero, so crouch taps work immediately.
     */
    private static SquadSocialState stateFor(GuardLegion legion, long now) {
        return SQUAD_STATES.computeIfAbsent(legion.id(), ignored -> {
            SquadSocialState state = new SquadSocialState();
            state.nextAmbientAt = now + 900L
                + legion.leader().m_217043_().m_188503_(901);
            return state;
        });
    }

    private static void beginHold(Skeleton guard, ServerPlayer focus, long until) {
        ACTIVE_HOLDS.put(guard.m_20148_(), new HoldState(focus.m_20148_(), until));
    }

    /**
     * Only enqueues; nothing is sent until tickPending finds the entry due and the situation is
     * still safe.
     */
    private static void schedule(GuardLegion legion,
                                 Skeleton speaker,
                                 ServerPlayer focus,
                                 long executeAt,
                                 LegionSocialAnimation animation,
                                 int animationTicks,
                                 String translationKey,
                                 int textTicks) {
        PENDING_GESTURES.add(new PendingGesture(
            legion.id(), speaker.m_20148_(), focus.m_20148_(), executeAt,
            animation, animationTicks, translationKey, textTicks));
    }

    /**
     * An empty key sends an empty component, giving an animation without text. The packet goes to
     * players in the speaker's level within 32 blocks, a squared distance of 1024.
     */
    private static void broadcast(Skeleton speaker,
                                  LegionSocialAnimation animation,
                                  int animationTicks,
                                  String translationKey,
                                  int textTicks) {
        if (!(speaker.m_9236_() instanceof ServerLevel level)) return;
        Component message = translationKey.isEmpty()
            ? Component.m_237119_()
            : Component.m_237115_(translationKey);
        LegionSocialVisualPacket packet = new LegionSocialVisualPacket(
            speaker.m_19879_(), animation, animationTicks, message, textTicks);
        for (ServerPlayer observer : level.m_6907_()) {
            if (observer.m_20280_(speaker) <= 32.0D * 32.0D) {
                ModMessages.sendToPlayer(packet, observer);
            }
        }
    }

    /**
     * Time is taken from the level returned by m_129783_. Combat marks older than 1200 ticks and
     * hit sequences idle for more than 200 ticks are dropped, along with squad states whose legion
     * has no tracked members and holds for untracked guards.
     */
    private static void cleanup(TickEvent.ServerTickEvent event) {
        long minimumTime = event.getServer().m_129783_().m_46467_() - 1_200L;
        LAST_COMBAT.values().removeIf(time -> time < minimumTime);
        HIT_STATES.entrySet().removeIf(entry -> event.getServer()
            .m_129783_().m_46467_() - entry.getValue().lastHitAt
            > INTERACTION_RESET_TICKS);
        SQUAD_STATES.keySet().removeIf(id -> KingGuardTracker.legionMembers(id).isEmpty());
        ACTIVE_HOLDS.keySet().removeIf(id -> KingGuardTracker.find(id).isEmpty());
    }

    /**
     * Record equality on both ids gives each player a separate hit count per commander.
     */
    private record HitKey(UUID playerId, UUID commanderId) {}

    private static final class HitState {
        private int count;
        private long lastHitAt;
    }

    private static final class CrouchState {
        private boolean wasCrouching;
        private long crouchStartedAt;
        /**
         * Starting this far back means the first tap always resets the count, and the subtraction
         * cannot overflow.
         */
        private long lastTapAt = Long.MIN_VALUE / 2;
        private int tapCount;
        private Vec3 lastPosition;
        private long lastMovedAt;

        private CrouchState(Vec3 position) {
            this.lastPosition = position;
        }
    }

    private static final class SquadSocialState {
        private long nextAmbientAt;
        private long nextCrouchAt;
        private String lastDialogueGroup = "";
    }

    private record HoldState(UUID focusPlayerId, long until) {}

    /**
     * An empty translationKey means animation only, and animation NONE means text only with no
     * hold.
     */
    private record PendingGesture(UUID legionId,
                                  UUID speakerId,
                                  UUID focusPlayerId,
                                  long executeAt,
                                  LegionSocialAnimation animation,
                                  int animationTicks,
                                  String translationKey,
                                  int textTicks) {}
}
