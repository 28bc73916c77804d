/*
 * Runs a single shared post-victory court in the arena dimension, where players who hold the
 * first-clear advancement can visit the king and three champions as non-hostile NPCs. visit()
 * creates or joins the court, saves the player's position, game mode and XP in persistent data,
 * and teleports them in. leave, onLogout, recoverPlayer and stopAll undo this through
 * removeVisitor and restoreReturn, and the court and its NPCs are discarded when the last visitor
 * goes. tick(server) advances every session each call: it pulls stray visitors back, plays the
 * first-visit cinematic or queued chatter, and resets the NPCs to idle. Dialogue is picked from
 * persistent flags written by the record* methods, with per-topic seen flags so unread topics come
 * first.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.social.LegionSocialAnimation;
import com.example.mymod.kingarmor.legion.social.LegionSocialManager;
import com.example.mymod.networking.EmberEpilogueDialoguePacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.logging.LogUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;
import org.slf4j.Logger;

public final class EmberThroneEpilogueManager
{
   /**
    * Used only when restoreReturn cannot resolve a usable return dimension.
    */
   private static final Logger LOGGER = LogUtils.getLogger();
   /**
    * The RETURN_* keys form one snapshot written by rememberReturn and removed by clearReturn;
    * RETURN_PRESENT marks that a snapshot exists and gates rememberReturn, restoreReturn and
    * recoverPlayer.
    */
   private static final String RETURN_PRESENT = "fantasyweapons:epilogue_return_present";
   private static final String RETURN_DIMENSION = "fantasyweapons:epilogue_return_dimension";
   private static final String RETURN_X = "fantasyweapons:epilogue_return_x";
   private static final String RETURN_Y = "fantasyweapons:epilogue_return_y";
   private static final String RETURN_Z = "fantasyweapons:epilogue_return_z";
   private static final String RETURN_YAW = "fantasyweapons:epilogue_return_yaw";
   private static final String RETURN_PITCH = "fantasyweapons:epilogue_return_pitch";
   private static final String RETURN_MODE = "fantasyweapons:epilogue_return_mode";
   private static final String RETURN_XP_PROGRESS = "fantasyweapons:epilogue_return_xp_progress";
   private static final String RETURN_XP_TOTAL = "fantasyweapons:epilogue_return_xp_total";
   private static final String RETURN_XP_LEVEL = "fantasyweapons:epilogue_return_xp_level";
   /**
    * Set on every visit; when it is absent at visit time the visitor plays the first-visit
    * cinematic instead of normal court behaviour.
    */
   private static final String VISITED = "fantasyweapons:epilogue_visited";
   /**
    * These three flags are set by the record* methods and only ever set to true here; the dialogue
    * builders read them to unlock topics.
    */
   private static final String SOLO_CLEAR = "fantasyweapons:epilogue_solo_clear";
   private static final String OCHOKOCHI_DEATH = "fantasyweapons:epilogue_ochokochi_death";
   private static final String CELESTIAL_RIFT_CLEAR = "fantasyweapons:epilogue_celestial_rift_clear";
   /**
    * Wall-clock milliseconds, written only by the first recordClearMemory call and formatted by
    * firstClearDate.
    */
   private static final String FIRST_CLEAR_EPOCH = "fantasyweapons:epilogue_first_clear_epoch";
   /**
    * Every LAST_CLEAR_* value is overwritten by each recordClearMemory call, so the dialogue
    * always describes the most recent clear.
    */
   private static final String LAST_CLEAR_PARTY_SIZE = "fantasyweapons:epilogue_last_clear_party_size";
   private static final String LAST_CLEAR_DIFFICULTY = "fantasyweapons:epilogue_last_clear_difficulty";
   private static final String LAST_CLEAR_TICKS = "fantasyweapons:epilogue_last_clear_ticks";
   private static final String LAST_CLEAR_PARTY = "fantasyweapons:epilogue_last_clear_party";
   private static final String LAST_CLEAR_CHAMPION_ORDER = "fantasyweapons:epilogue_last_clear_champion_order";
   private static final String LAST_CLEAR_FINAL_BLOW = "fantasyweapons:epilogue_last_clear_final_blow";
   private static final String LAST_CLEAR_DIED = "fantasyweapons:epilogue_last_clear_died";
   private static final String LAST_CLEAR_WEAPON = "fantasyweapons:epilogue_last_clear_weapon";
   /**
    * Every court is built at this one arena slot, and visit() reuses any existing session, so at
    * most one session exists at a time.
    */
   private static final int SHARED_EPILOGUE_SLOT = -1;
   /**
    * 88 squared is 7744; compared against squared distances from the court center to pull visitors
    * back and to decide which guards count as inside the court.
    */
   private static final int SAFE_RADIUS_SQR = 88 * 88;
   /**
    * Maps a visitor's UUID to the session they are in; a key here is what isVisiting tests, and
    * visit, removeVisitor and destroySession keep it in step with Session.visitors.
    */
   private static final Map<UUID, Session> SESSIONS_BY_PLAYER = new HashMap<>();
   /**
    * Keyed by session UUID, which is also the encounter id handed to spawned NPCs, so ownsNpc can
    * recognise court NPCs by it.
    */
   private static final Map<UUID, Session> SESSIONS_BY_ID = new HashMap<>();
   /**
    * Holds a player's UUID only while transfer() runs its teleport, so isAuthorizedTransfer lets
    * other handlers tell these teleports apart from others.
    */
   private static final Set<UUID> AUTHORIZED_TRANSFERS = new HashSet<>();
   /**
    * Slots whose epilogue build has been run; visit() runs NewKingArenaBuilder.prepareEpilogue
    * only when the slot is newly added, and only stopAll clears this set, so destroying a session
    * does not trigger a rebuild.
    */
   private static final Set<Integer> PREPARED_SLOTS = new HashSet<>();

   private EmberThroneEpilogueManager()
   {
   }

   /**
    * A player may enter only with the first-clear advancement and while not assigned to an Ember
    * Throne room or a New King encounter.
    */
   public static boolean canVisit(ServerPlayer player)
   {
      return AdvancementHelper.hasAdvancementPath(
            player,
            "boss_battles/ember_throne_first_clear"
         )
         && EmberThroneRoomManager.roomIdForPlayer(player.m_20148_()).isEmpty()
         && NewKingEncounterManager.encounterForPlayer(player.m_20148_()).isEmpty();
   }

   public static boolean isVisiting(UUID playerId)
   {
      return SESSIONS_BY_PLAYER.containsKey(playerId);
   }

   public static boolean isSessionId(UUID sessionId)
   {
      return SESSIONS_BY_ID.containsKey(sessionId);
   }

   public static boolean isAuthorizedTransfer(UUID playerId)
   {
      return AUTHORIZED_TRANSFERS.contains(playerId);
   }

   /**
    * Returns false without side effects when the player cannot visit, is already visiting, or the
    * arena level is missing; otherwise joins or creates the court, snapshots the return point and
    * teleports the player in.
    */
   public static boolean visit(ServerPlayer player)
   {
      if (canVisit(player) && !isVisiting(player.m_20148_())) {
         MinecraftServer server = player.m_20194_();
         // Null when the player has no server or the arena dimension is not loaded.
         ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
         if (level == null) {
            player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_epilogue.unavailable"));
            return false;
         } else {
            // Takes whichever session exists; since one is only created when the map is empty,
            // this is the single shared court.
            Session session = SESSIONS_BY_ID.values().stream().findFirst().orElse(null);
            boolean newCourt = session == null;
            if (newCourt) {
               UUID sessionId = UUID.randomUUID();
               BlockPos center = NewKingArena.centerForSlot(SHARED_EPILOGUE_SLOT);
               session = new Session(sessionId, SHARED_EPILOGUE_SLOT, center);
               SESSIONS_BY_ID.put(sessionId, session);
            }

            // Read before VISITED is set below, so the first-visit cinematic plays exactly on the
            // first ever visit.
            boolean firstVisit = !persistent(player).m_128471_(VISITED);
            VisitorState visitor = new VisitorState(player.m_20148_(), firstVisit);
            session.visitors.put(player.m_20148_(), visitor);
            SESSIONS_BY_PLAYER.put(player.m_20148_(), session);
            // Must run before the teleport so the snapshot records where the player came from; it
            // will not overwrite a snapshot left by an earlier unrestored visit.
            rememberReturn(player);
            persistent(player).m_128379_(VISITED, true);
            // Set.add returns false for a slot already prepared, so the arena build runs once per
            // slot until stopAll.
            if (PREPARED_SLOTS.add(session.slot)) {
               NewKingArenaBuilder.prepareEpilogue(level, session.center);
            }

            // NPCs are spawned only with a fresh court; later visitors join the existing king and
            // champions.
            if (newCourt) {
               spawnCourt(level, session);
            }

            // Spreads arrivals over three spots two blocks apart: with 1 visitor floorMod(0,3)-1 =
            // -1 gives x offset -2, with 2 visitors 0, with 3 visitors +2, and the 4th visitor
            // lands back at -2; all arrive 28 blocks along z from the center.
            int arrivalOffset = Math.floorMod(session.visitors.size() - 1, 3) - 1;
            transfer(
               player,
               level,
               Vec3.m_82512_(session.center.m_7918_(arrivalOffset * 2, 0, 28)),
               180.0F,
               0.0F
            );
            // Adventure mode for the stay; the previous mode is in the snapshot and restoreReturn
            // puts it back.
            player.m_143403_(GameType.ADVENTURE);
            player.m_20256_(Vec3.f_82478_);
            // Starts the court theme on the RECORDS source, the same event and source that
            // stopTheme later stops.
            player.m_6330_(SoundEvents.f_283910_, SoundSource.RECORDS, 0.24F, 0.72F);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Removes the visitor first, which may destroy the session if they were the last, then stops
    * the theme and teleports them back; returns false if the player was not visiting.
    */
   public static boolean leave(ServerPlayer player)
   {
      Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      if (session == null) {
         return false;
      } else {
         removeVisitor(session, player.m_20148_(), player.m_20194_());
         stopTheme(player);
         restoreReturn(player);
         return true;
      }
   }

   /**
    * For a visitor, replaces the death with a full heal, zeroed motion and a teleport back to the
    * central arrival spot, and returns true; returns false for anyone not in a session.
    */
   public static boolean handleArenaDeath(ServerPlayer player)
   {
      Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      if (session == null) {
         return false;
      } else {
         player.m_21153_(player.m_21233_());
         player.m_20095_();
         player.m_20256_(Vec3.f_82478_);
         transfer(
            player,
            player.m_284548_(),
            Vec3.m_82512_(session.center.m_7918_(0, 0, 28)),
            180.0F,
            0.0F
         );
         return true;
      }
   }

   /**
    * Works on copies because removeVisitor can remove visitors and whole sessions during the loop.
    */
   public static void tick(MinecraftServer server)
   {
      for (Session session : List.copyOf(SESSIONS_BY_ID.values())) {
         session.tick++;
         List<ServerPlayer> visitors = new ArrayList<>();

         for (VisitorState visitor : List.copyOf(session.visitors.values())) {
            // Visitors not found online are skipped but stay in the session, and their tick does
            // not advance while absent.
            ServerPlayer player = server.m_6846_().m_11259_(visitor.playerId);
            if (player == null) {
               continue;
            }

            // A visitor who left the arena dimension by any other route is dropped from the
            // session here.
            if (!player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) {
               removeVisitor(session, player.m_20148_(), server);
               continue;
            }

            visitors.add(player);
            visitor.tick++;
            // A visitor further than 88 blocks from the center is teleported back to the central
            // arrival spot.
            if (player.m_20238_(Vec3.m_82512_(session.center)) > SAFE_RADIUS_SQR) {
               transfer(
                  player,
                  player.m_284548_(),
                  Vec3.m_82512_(session.center.m_7918_(0, 0, 28)),
                  180.0F,
                  0.0F
               );
            }

            tickVisitor(player, session, visitor);
         }

         // Court upkeep runs only while at least one visitor is present; all visitors reaching
         // this point are in the arena dimension, so the first one's level is the arena level.
         if (!visitors.isEmpty()) {
            maintainCourt(visitors.get(0).m_284548_(), session, visitors);
         }
      }
   }

   /**
    * Removes the visitor without restoring the return point, so the snapshot stays in persistent
    * data for recoverPlayer to use later.
    */
   public static void onLogout(ServerPlayer player)
   {
      Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      if (session != null) {
         removeVisitor(session, player.m_20148_(), player.m_20194_());
         stopTheme(player);
      }
   }

   /**
    * Depends only on the persistent snapshot, so it works with no live session, for example after
    * a logout inside the court; returns false when no snapshot exists.
    */
   public static boolean recoverPlayer(ServerPlayer player)
   {
      if (!persistent(player).m_128471_(RETURN_PRESENT)) {
         return false;
      } else {
         stopTheme(player);
         restoreReturn(player);
         return true;
      }
   }

   /**
    * Restores every online visitor and destroys every session, then clears all static state,
    * including PREPARED_SLOTS so the next visit rebuilds the epilogue. Offline visitors keep their
    * snapshot for recoverPlayer.
    */
   public static void stopAll(MinecraftServer server)
   {
      for (Session session : List.copyOf(SESSIONS_BY_ID.values())) {
         for (UUID playerId : List.copyOf(session.visitors.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) {
               stopTheme(player);
               restoreReturn(player);
            }
         }
         destroySession(session, server);
      }
      SESSIONS_BY_PLAYER.clear();
      SESSIONS_BY_ID.clear();
      AUTHORIZED_TRANSFERS.clear();
      PREPARED_SLOTS.clear();
   }

   /**
    * Court NPCs are created with the session id as their encounter id, which is what this matches.
    */
   public static boolean ownsNpc(Entity entity)
   {
      return entity instanceof BossFactionEntity faction && isSessionId(faction.getEncounterId());
   }

   /**
    * True when the target is one of the player's court NPCs, another visitor of the same session,
    * or an entity whose owner under either ownership lookup is a visitor of that session; false
    * when the player is not visiting.
    */
   public static boolean isCourtAlly(UUID playerId, LivingEntity target)
   {
      Session session = SESSIONS_BY_PLAYER.get(playerId);
      if (session == null) {
         return false;
      } else if (session.entityIds.contains(target.m_20148_())) {
         return true;
      } else if (target instanceof ServerPlayer player) {
         return session.visitors.containsKey(player.m_20148_());
      } else {
         return NewKingCombatRules.ownerId(target)
               .filter(session.visitors::containsKey)
               .isPresent()
            || LegionRelations.ownerId(target)
               .filter(session.visitors::containsKey)
               .isPresent();
      }
   }

   /**
    * Both entities must resolve through sessionForEntity to the same non-null session.
    */
   public static boolean areCourtAllies(Entity first, Entity second)
   {
      Session firstSession = sessionForEntity(first);
      return firstSession != null && firstSession == sessionForEntity(second);
   }

   /**
    * Builds keys from the kind's string id, such as the epilogue_first_ and epilogue_last_ keys
    * the dialogue builders test for jinjun, yueshen and huguan; flags are only ever set, never
    * cleared.
    */
   public static void recordChampionKill(ServerPlayer player, OldKingdomLegionKind kind,
      boolean first, boolean last)
   {
      CompoundTag data = persistent(player);
      if (first) {
         data.m_128379_("fantasyweapons:epilogue_first_" + kind.m_7912_(), true);
      }

      if (last) {
         data.m_128379_("fantasyweapons:epilogue_last_" + kind.m_7912_(), true);
      }
   }

   public static void recordSoloClear(ServerPlayer player)
   {
      persistent(player).m_128379_(SOLO_CLEAR, true);
   }

   public static void recordOchokochiDeath(ServerPlayer player)
   {
      persistent(player).m_128379_(OCHOKOCHI_DEATH, true);
   }

   public static void recordCelestialRiftClear(ServerPlayer player)
   {
      persistent(player).m_128379_(CELESTIAL_RIFT_CLEAR, true);
   }

   /**
    * Writes a summary of the latest clear, clamping inputs: a party size of 0 is stored as 1,
    * negative ticks as 0, and a null difficulty as "normal". Party names are joined by newlines
    * for partyCompanionText to split, and champion ids by commas for championOrderText, with an
    * empty order stored as "".
    */
   public static void recordClearMemory(ServerPlayer player, int partySize, Difficulty difficulty,
      int clearTicks, List<OldKingdomLegionKind> championOrder, List<String> partyNames,
      boolean dealtFinalBlow, boolean died, ItemStack representativeWeapon)
   {
      CompoundTag data = persistent(player);
      // The first-clear time is written only when absent, so later clears never move it.
      if (!data.m_128441_(FIRST_CLEAR_EPOCH)) {
         data.m_128356_(FIRST_CLEAR_EPOCH, System.currentTimeMillis());
      }

      data.m_128405_(LAST_CLEAR_PARTY_SIZE, Math.max(1, partySize));
      data.m_128359_(
         LAST_CLEAR_DIFFICULTY,
         difficulty == null ? "normal" : difficulty.name().toLowerCase()
      );
      data.m_128405_(LAST_CLEAR_TICKS, Math.max(0, clearTicks));
      data.m_128359_(LAST_CLEAR_PARTY, String.join("\n", partyNames));
      data.m_128359_(
         LAST_CLEAR_CHAMPION_ORDER,
         championOrder.stream()
            .map(OldKingdomLegionKind::m_7912_)
            .reduce((left, right) -> left + "," + right)
            .orElse("")
      );
      data.m_128379_(LAST_CLEAR_FINAL_BLOW, dealtFinalBlow);
      data.m_128379_(LAST_CLEAR_DIED, died);
      // A null or empty weapon stores the key of the empty-item constant, which lastWeaponName
      // treats as no weapon.
      ResourceLocation weaponId = representativeWeapon == null || representativeWeapon.m_41619_()
         ? ForgeRegistries.ITEMS.getKey(Items.f_41852_)
         : ForgeRegistries.ITEMS.getKey(representativeWeapon.m_41720_());
      data.m_128359_(
         LAST_CLEAR_WEAPON,
         weaponId == null ? "minecraft:air" : weaponId.toString()
      );
   }

   /**
    * Opens an actor's root dialogue when the target is one of this session's NPCs within a squared
    * distance of 81.0 (9 blocks); setting activeActor pauses queued court lines for this visitor
    * and marks the actor as busy for the idle routines.
    */
   public static boolean interact(ServerPlayer player, Entity target)
   {
      Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      VisitorState visitor = visitor(session, player.m_20148_());
      if (session == null
         || !session.entityIds.contains(target.m_20148_())
         || visitor == null
         || player.m_20280_(target) > 81.0) {
         return false;
      } else {
         String actor = actorFor(session, target.m_20148_());
         if (actor.isBlank()) {
            return false;
         } else {
            visitor.activeActor = actor;
            openRootDialogue(player, actor);
            return true;
         }
      }
   }

   /**
    * A quick remark when a visitor within 7 blocks (49.0 squared) taps a court NPC; one 80-tick
    * cooldown per visitor covers all actors, so tapping two NPCs in a row gives one reply.
    */
   public static void onFriendlyTap(ServerPlayer player, Entity target)
   {
      Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      VisitorState visitor = visitor(session, player.m_20148_());
      if (session == null
         || visitor == null
         || !session.entityIds.contains(target.m_20148_())
         || player.m_20280_(target) > 49.0) {
         return;
      }

      String actor = actorFor(session, target.m_20148_());
      // Entities without an actor, such as a king whose id was never recorded, get no response.
      if (actor.isBlank() || visitor.tick < visitor.nextTapResponseAt) {
         return;
      }

      visitor.nextTapResponseAt = visitor.tick + 80;
      face(target, player.m_20182_().m_82520_(0.0, 1.0, 0.0));
      if (target instanceof LivingEntity living) {
         living.m_21011_(InteractionHand.MAIN_HAND, true);
      }

      // Each line is queued rather than shown at once, so it waits behind earlier lines and while
      // a dialogue is open.
      String response = switch (actor) {
         case "king" -> "王座容得下勝者的無禮。次數有限。";
         case "jinjun" -> "若要試甲，請先說明。";
         case "yueshen" -> "這不會使紀錄更準確。";
         case "huguan" -> "你在確認我這次不會先跑？";
         default -> "";
      };
      enqueue(visitor, actor, response);
   }

   /**
    * Ignores choices for any actor other than the one whose dialogue this visitor opened, so a
    * choice cannot drive a different NPC.
    */
   public static void handleChoice(ServerPlayer player, String actor, String choice)
   {
      Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      VisitorState visitor = visitor(session, player.m_20148_());
      if (session == null || visitor == null || !actor.equals(visitor.activeActor)) {
         return;
      }

      // Clearing activeActor lets drainCourtLines resume and frees the actor for patrol, perch and
      // idle animations.
      if ("close".equals(choice)) {
         visitor.activeActor = "";
         return;
      }

      if ("return".equals(choice)) {
         openRootDialogue(player, actor);
         return;
      }

      if ("shop".equals(choice)) {
         EmberThroneRewardService.openShop(player, actor);
         return;
      }

      // Only the king offers departure; a "depart" sent for another actor goes on to
      // responseLines, which returns nothing for it.
      if ("depart".equals(choice) && "king".equals(actor)) {
         leave(player);
         return;
      }

      // Unknown choices give an empty list and nothing is sent, leaving the current dialogue state
      // unchanged.
      List<EmberEpilogueDialoguePacket.Line> lines = responseLines(player, actor, choice);
      if (lines.isEmpty()) {
         return;
      }

      sendDialogue(player, actor, lines, List.of(
         option("return", "繼續交談"),
         option("close", "告辭")
      ));
   }

   /**
    * Returns "" when the player is not visiting or no shopkeeper is set.
    */
   public static String activeShopkeeper(UUID playerId)
   {
      Session session = SESSIONS_BY_PLAYER.get(playerId);
      VisitorState visitor = visitor(session, playerId);
      return visitor == null ? "" : visitor.activeShopkeeper;
   }

   public static void setActiveShopkeeper(UUID playerId, String actor)
   {
      Session session = SESSIONS_BY_PLAYER.get(playerId);
      VisitorState visitor = visitor(session, playerId);
      if (visitor != null) {
         visitor.activeShopkeeper = actor;
      }
   }

   /**
    * With no visitor or no active shopkeeper every offer is allowed; otherwise each actor permits
    * only its listed offers, and an unrecognised shopkeeper permits none.
    */
   public static boolean mayPurchase(UUID playerId, EmberRewardOffer offer)
   {
      Session session = SESSIONS_BY_PLAYER.get(playerId);
      VisitorState visitor = visitor(session, playerId);
      if (visitor == null || visitor.activeShopkeeper.isBlank()) {
         return true;
      }

      return switch (visitor.activeShopkeeper) {
         case "jinjun" -> offer == EmberRewardOffer.BLAZING_SUN
            || offer == EmberRewardOffer.JINJUN_BANNER;
         case "yueshen" -> offer == EmberRewardOffer.MOON_RITE
            || offer == EmberRewardOffer.YUESHEN_BANNER;
         case "huguan" -> offer == EmberRewardOffer.SPIRIT_FOX
            || offer == EmberRewardOffer.HUGUAN_BANNER;
         case "king" -> offer == EmberRewardOffer.BANNER_APPEARANCE
            || offer == EmberRewardOffer.TEMPERED_STEEL
            || offer == EmberRewardOffer.ARMY_STANDARD
            || offer == EmberRewardOffer.LONE_KING_PROOF
            || offer == EmberRewardOffer.KING_SLAYER_TITLE
            || offer == EmberRewardOffer.VICTORY;
         default -> false;
      };
   }

   /**
    * Sends a thank-you from the active shopkeeper; the king has one line for ARMY_STANDARD and
    * another for every other offer.
    */
   public static void onPurchase(ServerPlayer player, EmberRewardOffer offer)
   {
      String actor = activeShopkeeper(player.m_20148_());
      if (actor.isBlank()) {
         return;
      }

      String text = switch (actor) {
         case "jinjun" -> "烈日不認懦弱之手。希望你配得上它。";
         case "yueshen" -> "祭月需要耐心。你在戰場上的表現……勉強足夠。";
         case "huguan" -> "靈狐給你可以。但若你射不中，可別說是武器的問題。";
         case "king" -> offer == EmberRewardOffer.ARMY_STANDARD
            ? "你曾使三軍俯首。現在，試著讓自己的軍隊不辱王命。"
            : "王印既已承認，朕便不收回。";
         default -> "";
      };
      if (!text.isBlank()) {
         player.m_213846_(Component.m_237113_(text));
      }
   }

   /**
    * Building the lines can set first-dialogue and seen-topic flags, so each opening uses up one
    * topic; the options list always ends with shop, then depart for the king only, then close.
    */
   private static void openRootDialogue(ServerPlayer player, String actor)
   {
      List<EmberEpilogueDialoguePacket.Line> lines = rootLines(player, actor);
      List<EmberEpilogueDialoguePacket.Option> options = new ArrayList<>();
      switch (actor) {
         case "king" -> {
            options.add(option("why_alive", "我不是已經殺了你嗎？"));
            options.add(option("was_acting", "所以剛才只是演給我看的？"));
            // The same telescope check is repeated in responseLines, so the answer stays locked if
            // the item leaves the inventory after the menu opens.
            if (hasItem(player, MyMod.LILITH_TELESCOPE.get())) {
               options.add(option("lilith", "那名遠征者死在哪裡？"));
            }
            options.add(option("who_hardest", "三軍之中，誰最難對付？"));
         }
         case "jinjun" -> {
            options.add(option("death", "你們真的死過嗎？"));
            options.add(option("meteor", "那些場地損毀呢？"));
            options.add(option("who_hardest", "三軍之中，誰最難對付？"));
         }
         case "yueshen" -> {
            options.add(option("moon", "你仍在記錄那場戰鬥？"));
            options.add(option("who_hardest", "三軍之中，誰最難對付？"));
         }
         case "huguan" -> {
            options.add(option("chase", "你一直記得我追著你？"));
            options.add(option("was_acting", "所以剛才只是演給我看的？"));
            options.add(option("who_hardest", "三軍之中，誰最難對付？"));
         }
      }
      options.add(option("shop", "以烽火王印兌換"));
      if ("king".equals(actor)) {
         options.add(option("depart", "離開王座"));
      }
      options.add(option("close", "告辭"));
      sendDialogue(player, actor, lines, options);
   }

   /**
    * Unknown actors get no lines, but openRootDialogue still sends them the shop and close
    * options.
    */
   private static List<EmberEpilogueDialoguePacket.Line> rootLines(ServerPlayer player, String actor)
   {
      return switch (actor) {
         case "king" -> kingRoot(player);
         case "jinjun" -> jinjunRoot(player);
         case "yueshen" -> yueshenRoot(player);
         case "huguan" -> huguanRoot(player);
         default -> List.of();
      };
   }

   /**
    * The first call returns a fixed greeting and marks it; later calls offer the telescope and
    * lone-king topics before any others, then conditional and always-available topics, then the
    * fallback.
    */
   private static List<EmberEpilogueDialoguePacket.Line> kingRoot(ServerPlayer player)
   {
      CompoundTag data = persistent(player);
      if (firstDialogue(data, "king")) {
         return List.of(
            line("king", "既已走到此處，便不必再跪。"),
            line("king", "你從三軍面前奪來的位置，理應由你自己站穩。")
         );
      }

      // Without player data the lone-king topic is simply not offered.
      PlayerData playerData = PlayerDataAccess.get(player).resolve().orElse(null);
      List<Topic> priority = new ArrayList<>();
      if (hasItem(player, MyMod.LILITH_TELESCOPE.get())) {
         priority.add(topic(
            "lilith_presence",
            line("king", "你仍帶著那支望遠鏡。"),
            line("king", "若要問遠征者之事，便問。")
         ));
      }
      if (playerData != null && playerData.isLoneKingAuraUnlocked()) {
         priority.add(topic(
            "lone_king",
            line("king", "你連朕最後的烽火也帶走了。"),
            line("king", "莫要讓它在比王座更卑微的地方熄滅。")
         ));
      }

      List<Topic> normal = new ArrayList<>();
      if (data.m_128471_(SOLO_CLEAR)) {
         normal.add(topic(
            "solo_clear",
            line("king", "無軍、無援，獨自走到朕面前。"),
            line("king", "至少這一次，王印沒有選錯人。")
         ));
      }
      if (KingsFullSetBonusHandler.isWearingFullKingsSet(player)) {
         normal.add(topic(
            "king_regalia",
            line("king", "又戴著那頂王冠。"),
            line("king", "很好。王可以並立，前提是其中一方不先低頭。")
         ));
      }
      if (data.m_128471_(LAST_CLEAR_FINAL_BLOW)) {
         normal.add(topic(
            "final_blow",
            line("king", "最後一擊出自你手。朕記得那道鋒芒。"),
            line("king", "奪下王座的人，至少應敢看著舊王倒下。")
         ));
      }
      if (data.m_128471_(LAST_CLEAR_DIED)) {
         normal.add(topic(
            "returned_after_fall",
            line("king", "你曾倒在王庭，仍隨軍陣重返戰場。"),
            line("king", "倒下無損王者之志。拒絕再起才是。")
         ));
      }
      // A missing key reads as 0, so the war-band topic needs a recorded clear with at least two
      // players; with 3 players and companions the middle line names up to two of them.
      int partySize = data.m_128451_(LAST_CLEAR_PARTY_SIZE);
      if (partySize > 1) {
         String companions = partyCompanionText(data, player);
         normal.add(topic(
            "war_band",
            line("king", "你帶著" + partySize + "名挑戰者踏入王庭。"),
            companions.isBlank()
               ? line("king", "王座記得那支一同進退的軍陣。")
               : line("king", companions + "亦在那場戰役之中。"),
            line("king", "王印分予眾人，王座只記得誰站到了最後。")
         ));
      }
      // Offered only once a clear has been recorded, since clearTime reads LAST_CLEAR_TICKS.
      if (data.m_128441_(LAST_CLEAR_TICKS)) {
         normal.add(topic(
            "battle_duration",
            line("king", "那場戰役延續了" + clearTime(data) + "。"),
            line("king", "對一座王國而言很短。對戰場上的人，已足夠漫長。")
         ));
      }
      normal.add(topic(
         "quiet_throne",
         line("king", "烽火熄滅後，王庭反而聽得見腳步。"),
         line("king", "勝者常把寂靜誤認作終結。")
      ));
      normal.add(topic(
         "returning_guest",
         line("king", "王座容許你再來，並非因為遺忘。"),
         line("king", "恰恰因為朕記得。")
      ));
      // The fallback is reached only through chooseTopic's final pool, after every listed topic
      // has been seen.
      return chooseTopic(player, "king", priority, normal, topic(
         "ordinary",
         line("king", "你又回到了王座之前。"),
         line("king", "這一次，三軍不會列陣。")
      ));
   }

   /**
    * jinjun has no priority topics, so unread topics are picked at random among the normal ones.
    */
   private static List<EmberEpilogueDialoguePacket.Line> jinjunRoot(ServerPlayer player)
   {
      CompoundTag data = persistent(player);
      if (firstDialogue(data, "jinjun")) {
         return List.of(line(
            "jinjun",
            "止步。……陛下已允許你靠近，但我仍建議你止步。"
         ));
      }

      List<Topic> normal = new ArrayList<>();
      if (data.m_128471_("fantasyweapons:epilogue_first_jinjun")) {
         normal.add(topic(
            "first_kill",
            line("jinjun", "你優先突破王座正面，判斷正確。"),
            line("jinjun", "下一次，我會站得更近一些。")
         ));
      }
      normal.add(topic(
         "discipline",
         line("jinjun", "軍人服從王命。"),
         line("jinjun", "王座命我在此守候，我便仍在此處。")
      ));
      if (data.m_128471_(LAST_CLEAR_FINAL_BLOW)) {
         normal.add(topic(
            "saw_final_blow",
            line("jinjun", "最後一擊乾淨，沒有多餘動作。"),
            line("jinjun", "若那是偶然，下一戰便會證明。")
         ));
      }
      if (data.m_128471_(LAST_CLEAR_DIED)) {
         normal.add(topic(
            "fell_and_returned",
            line("jinjun", "你倒過一次，復戰後的步伐卻更穩。"),
            line("jinjun", "軍陣留下席位，能否重返則看本人。")
         ));
      }
      // Offered only when the last clear had more than one player.
      if (data.m_128451_(LAST_CLEAR_PARTY_SIZE) > 1) {
         normal.add(topic(
            "party_formation",
            line("jinjun", "你們的陣形稱不上整齊。"),
            line("jinjun", "但有人退時，總有人補上缺口。可以。")
         ));
      }
      // Empty when no weapon was recorded or the recorded id no longer resolves to an item.
      String weaponName = lastWeaponName(data);
      if (!weaponName.isBlank()) {
         normal.add(topic(
            "weapon_observation",
            line("jinjun", "我記得你持著「" + weaponName + "」走到王座前。"),
            line("jinjun", "武器不替主人承擔判斷。你沒有辜負它。")
         ));
      }
      normal.add(topic(
         "guard_shift",
         line("jinjun", "此處仍需守衛。和平只改變了威脅的方向。")
      ));
      return chooseTopic(player, "jinjun", List.of(), normal, topic(
         "ordinary",
         line("jinjun", "王庭尚未修復。請勿站在新的落點誤差附近。")
      ));
   }

   /**
    * Some topics include lines spoken by huguan; they are all sent in yueshen's dialogue packet
    * with each line labelled by its own speaker.
    */
   private static List<EmberEpilogueDialoguePacket.Line> yueshenRoot(ServerPlayer player)
   {
      CompoundTag data = persistent(player);
      if (firstDialogue(data, "yueshen")) {
         return List.of(line(
            "yueshen",
            "戰鬥紀錄尚未完成。你造成的傷亡，使其中幾頁失去了參考價值。"
         ));
      }

      List<Topic> normal = new ArrayList<>();
      if (data.m_128471_("fantasyweapons:epilogue_first_yueshen")) {
         normal.add(topic(
            "first_kill",
            line("yueshen", "你又先選擇了我。"),
            line("yueshen", "明智。也很無禮。")
         ));
      }
      // Unlocked when the ying_jie attunement level is at least 6; absent player data leaves it
      // locked.
      PlayerData playerData = PlayerDataAccess.get(player).resolve().orElse(null);
      if (playerData != null
         && playerData.getConceptAttunementLevel("fantasyweapons:ying_jie") >= 6) {
         normal.add(topic(
            "high_output",
            line("yueshen", "上一次的戰鬥紀錄沒有參考價值。"),
            line("yueshen", "軍團長的生命下降速度，超出了正常範圍。"),
            line("huguan", "簡單說，就是你打得太不講理。"),
            line("yueshen", "我已經說得很簡單了。")
         ));
      }
      normal.add(topic(
         "moon_ward",
         line("yueshen", "從戰術而言，我理解你們先阻止月光。"),
         line("yueshen", "從個人而言，我會記住。")
      ));
      if (data.m_128441_(LAST_CLEAR_TICKS)) {
         normal.add(topic(
            "clear_record",
            line("yueshen", "本次紀錄：" + clearTime(data) + "，" + difficultyName(data) + "。"),
            line("yueshen", "數字不會讚美你，但它們也不會說謊。")
         ));
      }
      if (data.m_128441_(FIRST_CLEAR_EPOCH)) {
         normal.add(topic(
            "first_clear_date",
            line("yueshen", "王座第一次記下你的名字，是" + firstClearDate(data) + "。"),
            line("yueshen", "日期很普通。那一日發生的事並不普通。")
         ));
      }
      if (data.m_128471_(LAST_CLEAR_DIED)) {
         normal.add(topic(
            "death_record",
            line("yueshen", "你的名字曾從有效戰力中劃去，又被重新添回。"),
            line("huguan", "祂的筆停了一下。我看見了。"),
            line("yueshen", "你看見得太多。")
         ));
      }
      String championOrder = championOrderText(data);
      if (!championOrder.isBlank()) {
         normal.add(topic(
            "champion_order",
            line("yueshen", "軍團長陣亡次序：" + championOrder + "。"),
            line("yueshen", "下一次，這個次序未必仍然有效。")
         ));
      }
      // Needs a last clear with four or more players.
      if (data.m_128451_(LAST_CLEAR_PARTY_SIZE) >= 4) {
         normal.add(topic(
            "crowded_battle",
            line("yueshen", "參戰者太多時，個人的失誤常被軍勢掩去。"),
            line("yueshen", "你的紀錄沒有因此變得模糊。")
         ));
      }
      normal.add(topic(
         "quiet_page",
         line("yueshen", "戰後的空白頁不代表遺忘。"),
         line("yueshen", "只是今日沒有新的名字需要記下。")
      ));
      return chooseTopic(player, "yueshen", List.of(), normal, topic(
         "ordinary",
         line("yueshen", "今日沒有傷亡數字。這樣的頁面，偶爾也不壞。")
      ));
   }

   /**
    * Several keys here are written out literally and equal OCHOKOCHI_DEATH, LAST_CLEAR_FINAL_BLOW,
    * LAST_CLEAR_DIED and the epilogue_first_/epilogue_last_ keys, so renaming a constant means
    * changing these strings too.
    */
   private static List<EmberEpilogueDialoguePacket.Line> huguanRoot(ServerPlayer player)
   {
      CompoundTag data = persistent(player);
      if (firstDialogue(data, "huguan")) {
         return List.of(
            line("huguan", "上一次有位挑戰者追了我半座王庭。"),
            line("huguan", "跑得氣喘吁吁，劍倒是一刻沒停。"),
            line("huguan", "等等……不會就是你吧？")
         );
      }

      List<Topic> normal = new ArrayList<>();
      if (data.m_128471_("fantasyweapons:epilogue_ochokochi_death")) {
         normal.add(topic(
            "ochokochi_death",
            line("huguan", "你上次被陛下一斧送出去時，飛得相當漂亮。"),
            line("huguan", "禁軍說不應該笑。我沒答應。")
         ));
      }
      if (data.m_128471_(CELESTIAL_RIFT_CLEAR)) {
         normal.add(topic(
            "celestial_rift",
            line("huguan", "你的次元斬把我的部下、月神院的人和禁軍一起捲進去了。"),
            line("huguan", "難得三軍如此團結。")
         ));
      }
      if (data.m_128471_("fantasyweapons:epilogue_first_huguan")) {
         normal.add(topic(
            "first_kill",
            line("huguan", "三名軍團長，你第一個便選我。"),
            line("huguan", "是因為我最危險，還是因為你特別喜歡追狐狸？")
         ));
      }
      if (data.m_128471_("fantasyweapons:epilogue_last_huguan")) {
         normal.add(topic(
            "last_kill",
            line("huguan", "禁軍倒了，月神院也倒了，你最後才想起我。"),
            line("huguan", "真傷人。我明明一直在射你。")
         ));
      }
      PlayerData playerData = PlayerDataAccess.get(player).resolve().orElse(null);
      if (playerData != null
         && playerData.getConceptAttunementLevel("fantasyweapons:ying_jie") >= 6) {
         normal.add(topic(
            "ying_jie",
            line("huguan", "那把三叉戟是不是有些不講道理？"),
            line("huguan", "我閃了三次，你在我落地前又開了一次大羅。"),
            line("huguan", "下次能不能至少假裝需要喘氣？")
         ));
      }
      normal.add(topic(
         "more_interesting",
         line("huguan", "又來找我？"),
         line("huguan", "你不會真覺得我比王印商店有趣吧？"),
         line("huguan", "……好吧，我確實比商店有趣。")
      ));
      if (data.m_128471_("fantasyweapons:epilogue_last_clear_final_blow")) {
         normal.add(topic(
            "stole_final_blow",
            line("huguan", "最後一擊也被你拿走了。"),
            line("huguan", "下回記得留一點風頭給陪你進場的人。")
         ));
      }
      if (data.m_128471_("fantasyweapons:epilogue_last_clear_died")) {
         normal.add(topic(
            "watched_death",
            line("huguan", "你倒下時，我本來已經轉身。"),
            line("huguan", "結果五秒後又看見你從入口跑回來。很掃興。")
         ));
      }
      int partySize = data.m_128451_(LAST_CLEAR_PARTY_SIZE);
      if (partySize > 1) {
         normal.add(topic(
            "party_visit",
            line("huguan", "上次你們一共來了" + partySize + "人。"),
            line("huguan", "我換了三次射擊位置，仍然有人追在後面。")
         ));
      }
      normal.add(topic(
         "perch",
         line("huguan", "王庭那幾根斷柱很適合看風景。"),
         line("jinjun", "那裡不是座位。"),
         line("huguan", "現在是了。")
      ));
      normal.add(topic(
         "quiet_is_suspicious",
         line("huguan", "三軍都不拔刀時，你反而更戒備。"),
         line("huguan", "這說明我們上次給你留下了好印象。")
      ));
      return chooseTopic(player, "huguan", List.of(), normal, topic(
         "ordinary",
         line("huguan", "這次還先殺我嗎？")
      ));
   }

   /**
    * Sets the flag as it reads it, so it returns true exactly once per actor per player; calling
    * it anywhere uses up that first greeting.
    */
   private static boolean firstDialogue(CompoundTag data, String actor)
   {
      String key = "fantasyweapons:epilogue_first_dialogue_" + actor;
      if (data.m_128471_(key)) {
         return false;
      }
      data.m_128379_(key, true);
      return true;
   }

   /**
    * Returns the first unseen priority topic in list order; otherwise a random unseen normal
    * topic; otherwise a uniform pick from all topics plus the fallback. For example 1 priority, 4
    * normal and the fallback give 6 entries at 1/6 each. Only the first two branches mark topics
    * seen, so the fallback is never marked, and topics whose conditions fail are absent from the
    * lists regardless of their flags.
    */
   private static List<EmberEpilogueDialoguePacket.Line> chooseTopic(
      ServerPlayer player,
      String actor,
      List<Topic> priority,
      List<Topic> normal,
      Topic fallback
   )
   {
      CompoundTag data = persistent(player);
      for (Topic topic : priority) {
         if (!topicSeen(data, actor, topic.id)) {
            markTopicSeen(data, actor, topic.id);
            return topic.lines;
         }
      }

      List<Topic> unread = normal.stream()
         .filter(candidate -> !topicSeen(data, actor, candidate.id))
         .toList();
      if (!unread.isEmpty()) {
         // Draws an index in [0, size) from the player's random source.
         Topic selected = unread.get(player.m_217043_().m_188503_(unread.size()));
         markTopicSeen(data, actor, selected.id);
         return selected.lines;
      }

      List<Topic> pool = new ArrayList<>(priority.size() + normal.size() + 1);
      pool.addAll(priority);
      pool.addAll(normal);
      pool.add(fallback);
      return pool.get(player.m_217043_().m_188503_(pool.size())).lines;
   }

   /**
    * A key never written reads as false, so every topic starts unseen.
    */
   private static boolean topicSeen(CompoundTag data, String actor, String topic)
   {
      return data.m_128471_("fantasyweapons:epilogue_seen_" + actor + "_" + topic);
   }

   private static void markTopicSeen(CompoundTag data, String actor, String topic)
   {
      data.m_128379_("fantasyweapons:epilogue_seen_" + actor + "_" + topic, true);
   }

   private static Topic topic(String id, EmberEpilogueDialoguePacket.Line... lines)
   {
      return new Topic(id, List.of(lines));
   }

   /**
    * Several answers check the actor, so they play only for the NPC that offers them; was_acting
    * and who_hardest play for any actor and include other speakers.
    */
   private static List<EmberEpilogueDialoguePacket.Line> responseLines(
      ServerPlayer player,
      String actor,
      String choice
   )
   {
      return switch (choice) {
         case "why_alive" -> "king".equals(actor)
            ? List.of(
               line("king", "你確實殺過朕。"),
               line("king", "王座記得那一刻，朕亦記得。"),
               line("king", "但王座從不會空著。")
            )
            : List.of();
         case "lilith" -> "king".equals(actor)
               && hasItem(player, MyMod.LILITH_TELESCOPE.get())
            ? List.of(
               line("king", "若朕說出一處埋骨之地，等待便能因此得到補償嗎？"),
               line("king", "祂死於遠征。與無數人一樣。"),
               line("king", "朕記得那場勝利。"),
               line("king", "她只記得那一個沒有歸來的人。")
            )
            : List.of();
         case "was_acting" -> List.of(
            line("king", "若你認為那些傷勢是假的，下次可以不必閃躲。"),
            line("huguan", "我贊成。尤其是陛下拿斧頭衝過來的時候。"),
            line("jinjun", "那不是演戲。"),
            line("yueshen", "祂確實死了。"),
            line("huguan", "你看，祂們就是缺乏幽默。")
         );
         case "who_hardest" -> List.of(
            line("huguan", "自然是我。"),
            line("jinjun", "錯誤。"),
            line("yueshen", "兩位都不是。最危險的是不肯停止攻擊的挑戰者。"),
            line("king", "安靜。")
         );
         case "death" -> "jinjun".equals(actor)
            ? List.of(
               line("jinjun", "軍人服從王命。"),
               line("jinjun", "王座命我赴死，我便赴死。"),
               line("jinjun", "王座命我在此守候，我便仍在此處。")
            )
            : List.of();
         case "meteor" -> "jinjun".equals(actor)
            ? List.of(
               line("jinjun", "戰場損毀皆為必要代價。"),
               line("yueshen", "上次王座左側的牆並沒有必要。"),
               line("jinjun", "那是落點誤差。")
            )
            : List.of();
         case "moon" -> "yueshen".equals(actor)
            ? List.of(
               line("yueshen", "你們似乎不喜歡我救治其他軍團長。"),
               line("yueshen", "從戰術而言，我理解。"),
               line("yueshen", "從個人而言，我會記住。")
            )
            : List.of();
         case "chase" -> "huguan".equals(actor)
            ? List.of(
               line("huguan", "三名軍團長，你追我追了半座王庭。"),
               line("huguan", "是因為我最危險，還是因為你特別喜歡追狐狸？")
            )
            : List.of();
         default -> List.of();
      };
   }

   /**
    * Checks the king id first, then the champions; any other entity gives "", which callers treat
    * as no actor.
    */
   private static String actorFor(Session session, UUID targetId)
   {
      if (targetId.equals(session.kingId)) {
         return "king";
      }
      for (Map.Entry<OldKingdomLegionKind, UUID> entry : session.champions.entrySet()) {
         if (!targetId.equals(entry.getValue())) {
            continue;
         }
         // This switch has no default, so adding a kind to OldKingdomLegionKind will not compile
         // until it is mapped here, as also in lookAt.
         return switch (entry.getKey()) {
            case JINJUN -> "jinjun";
            case YUESHEN -> "yueshen";
            case HUGUAN -> "huguan";
         };
      }
      return "";
   }

   /**
    * The speaker is a translation key, with "king" mapped to the new_king key the same way
    * speakerName does; the text is literal.
    */
   private static EmberEpilogueDialoguePacket.Line line(String actor, String text)
   {
      return new EmberEpilogueDialoguePacket.Line(
         Component.m_237115_(
            "dialogue.fantasyweapons."
               + ("king".equals(actor) ? "new_king" : actor)
               + ".name"
         ),
         Component.m_237113_(text)
      );
   }

   private static EmberEpilogueDialoguePacket.Option option(String id, String label)
   {
      return new EmberEpilogueDialoguePacket.Option(id, Component.m_237113_(label));
   }

   private static void sendDialogue(ServerPlayer player, String actor,
      List<EmberEpilogueDialoguePacket.Line> lines,
      List<EmberEpilogueDialoguePacket.Option> options)
   {
      ModMessages.sendToPlayer(
         new EmberEpilogueDialoguePacket(actor, lines, options),
         player
      );
   }

   /**
    * Scans every slot index of the player's inventory container and stops at the first match.
    */
   private static boolean hasItem(ServerPlayer player, Item item)
   {
      for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
         if (player.m_150109_().m_8020_(slot).m_150930_(item)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Converts ticks at 20 per second: 3725 ticks give 186 seconds, shown as 3 minutes 6 seconds;
    * 900 ticks give 45 seconds with no minute part.
    */
   private static String clearTime(CompoundTag data)
   {
      int totalSeconds = Math.max(0, data.m_128451_(LAST_CLEAR_TICKS) / 20);
      int minutes = totalSeconds / 60;
      int seconds = totalSeconds % 60;
      return minutes > 0 ? minutes + "分" + seconds + "秒" : seconds + "秒";
   }

   /**
    * Uses the server's default time zone, so the day shown can differ from the player's local
    * date; fields are not zero-padded.
    */
   private static String firstClearDate(CompoundTag data)
   {
      LocalDate date = Instant.ofEpochMilli(data.m_128454_(FIRST_CLEAR_EPOCH))
         .atZone(ZoneId.systemDefault())
         .toLocalDate();
      return date.getYear() + "年" + date.getMonthValue() + "月" + date.getDayOfMonth() + "日";
   }

   /**
    * Skips blank entries and the player's own name and stops after two, so names A, B, C, D seen
    * by player B give "A、C".
    */
   private static String partyCompanionText(CompoundTag data, ServerPlayer player)
   {
      List<String> companions = new ArrayList<>();
      for (String name : data.m_128461_(LAST_CLEAR_PARTY).split("\\n")) {
         if (!name.isBlank() && !name.equals(player.m_36316_().getName())) {
            companions.add(name);
            if (companions.size() >= 2) {
               break;
            }
         }
      }
      return String.join("、", companions);
   }

   /**
    * "normal", a missing key and any unrecognised value all map to the default label.
    */
   private static String difficultyName(CompoundTag data)
   {
      return switch (data.m_128461_(LAST_CLEAR_DIFFICULTY)) {
         case "peaceful" -> "和平難度";
         case "easy" -> "簡單難度";
         case "hard" -> "困難難度";
         default -> "普通難度";
      };
   }

   /**
    * Unknown ids are dropped, so a stored "huguan,unknown" shows only the huguan name.
    */
   private static String championOrderText(CompoundTag data)
   {
      String raw = data.m_128461_(LAST_CLEAR_CHAMPION_ORDER);
      if (raw.isBlank()) {
         return "";
      }

      List<String> names = new ArrayList<>();
      for (String id : raw.split(",")) {
         String name = switch (id) {
            case "jinjun" -> "禁軍";
            case "yueshen" -> "月神院";
            case "huguan" -> "狐冠士";
            default -> "";
         };
         if (!name.isBlank()) {
            names.add(name);
         }
      }
      return String.join("、", names);
   }

   /**
    * Returns "" when the stored id does not parse, is the empty-item key, or has no registered
    * item; otherwise the item's default display name.
    */
   private static String lastWeaponName(CompoundTag data)
   {
      ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_(LAST_CLEAR_WEAPON));
      if (id == null || id.equals(ForgeRegistries.ITEMS.getKey(Items.f_41852_))) {
         return "";
      }
      Item item = ForgeRegistries.ITEMS.getValue(id);
      return item == null ? "" : new ItemStack(item).m_41786_().getString();
   }

   /**
    * Spawns the king at center + (0.5, 1.0, 1.5) facing yaw 180, then the three champions at fixed
    * offsets around it. If createBoss returns null, kingId stays null and no "king" actor exists,
    * but the champions are still spawned.
    */
   private static void spawnCourt(ServerLevel level, Session session)
   {
      NewKingBossEntity king = NewKingUnitFactory.createBoss(level, session.id, 1.0D);
      if (king != null) {
         king.setEpilogueNpc(true);
         king.setEncounterPhase(NewKingEncounterPhase.VICTORY);
         king.m_146915_(false);
         king.m_20124_(Pose.CROUCHING);
         king.m_7678_(
            session.center.m_123341_() + 0.5,
            session.center.m_123342_() + 1.0,
            session.center.m_123343_() + 1.5,
            180.0F,
            0.0F
         );
         level.m_7967_(king);
         session.kingId = king.m_20148_();
         session.entityIds.add(king.m_20148_());
      }

      spawnChampion(level, session, OldKingdomLegionKind.JINJUN,
         session.center.m_7918_(-10, 0, 6), 35.0F);
      spawnChampion(level, session, OldKingdomLegionKind.YUESHEN,
         session.center.m_7918_(-8, 0, -8), 135.0F);
      spawnChampion(level, session, OldKingdomLegionKind.HUGUAN,
         session.center.m_7918_(11, 0, 7), -55.0F);
   }

   /**
    * A null from the factory skips this champion entirely, leaving no champions entry or entity id
    * for its kind.
    */
   private static void spawnChampion(ServerLevel level, Session session,
      OldKingdomLegionKind kind, BlockPos position, float yaw)
   {
      OldKingdomLegionEntity champion = NewKingUnitFactory.createLegionMember(
         level,
         session.id,
         kind,
         true,
         1.0D
      );
      if (champion == null) {
         return;
      }

      champion.setEpilogueNpc(true);
      champion.setEntranceTicks(0);
      champion.m_21557_(true);
      champion.m_20331_(true);
      // Only yueshen gets the offhand item and crouching pose, which maintainCourt keeps
      // reapplying.
      if (kind == OldKingdomLegionKind.YUESHEN) {
         champion.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42614_));
         champion.m_20124_(Pose.CROUCHING);
      }
      champion.m_7678_(
         position.m_123341_() + 0.5,
         position.m_123342_(),
         position.m_123343_() + 0.5,
         yaw,
         0.0F
      );
      level.m_7967_(champion);
      session.champions.put(kind, champion.m_20148_());
      session.entityIds.add(champion.m_20148_());
   }

   /**
    * Runs each tick while visitors are present and resets every court NPC: full health, zero
    * motion, cleared target, plus the same flags set at spawn, so nothing done to them lasts
    * beyond a tick. It then orients them, runs patrol, idle and perch routines, and emits periodic
    * particles and hostile-mob sweeps.
    */
   private static void maintainCourt(ServerLevel level, Session session, List<ServerPlayer> visitors)
   {
      for (UUID entityId : session.entityIds) {
         // NPCs in unloaded chunks are not found and are skipped this tick.
         Entity entity = level.m_8791_(entityId);
         if (entity == null) {
            continue;
         }

         entity.m_20331_(true);
         if (entity instanceof LivingEntity living) {
            living.m_21219_();
            living.m_20095_();
            living.m_21153_(living.m_21233_());
            living.m_20256_(Vec3.f_82478_);
         }

         if (entity instanceof NewKingBossEntity king) {
            king.m_6710_(null);
            king.m_21557_(true);
            king.m_20124_(Pose.CROUCHING);
            ServerPlayer observer = nearestVisitor(king, visitors);
            // The king faces the nearest visitor within 12 blocks (144.0 squared); otherwise,
            // during the first 90 ticks of each 260-tick cycle, it faces a point 34 blocks behind
            // the center and 4 up; e.g. session tick 530 gives 530 % 260 = 10, which is in that
            // window.
            if (observer != null && observer.m_20280_(king) < 144.0) {
               face(king, observer.m_20182_().m_82520_(0.0, 1.0, 0.0));
            } else if (session.tick % 260 < 90) {
               face(king, Vec3.m_82512_(session.center.m_7918_(0, 4, -34)));
            }
         } else if (entity instanceof OldKingdomLegionEntity champion) {
            champion.m_6710_(null);
            champion.m_21557_(true);
            // attentionUntil holds a session tick set by lookAt or detectArmyInteractions; a
            // missing entry reads as 0, which has already passed.
            int attentionUntil = session.attentionUntil.getOrDefault(champion.getLegionKind(), 0);
            champion.m_21561_(champion.getLegionKind() == OldKingdomLegionKind.JINJUN
               && session.tick <= attentionUntil);
            if (champion.getLegionKind() == OldKingdomLegionKind.YUESHEN) {
               champion.m_20124_(Pose.CROUCHING);
            }

            ServerPlayer observer = nearestVisitor(champion, visitors);
            // A champion faces its nearest visitor during its attention window or when within 10
            // blocks (100.0 squared); jinjun otherwise faces a fixed point during the first 70
            // ticks of each 220-tick cycle.
            if (observer != null
               && (session.tick <= attentionUntil || observer.m_20280_(champion) < 100.0)) {
               face(champion, observer.m_20182_().m_82520_(0.0, 1.0, 0.0));
            } else if (champion.getLegionKind() == OldKingdomLegionKind.JINJUN
               && session.tick % 220 < 70) {
               face(champion, Vec3.m_82512_(session.center.m_7918_(-13, 0, -9)));
            }
         }
      }

      tickJinjunPatrol(level, session, visitors);
      tickCourtIdles(level, session);
      tickHuguanPerch(level, session, visitors);

      // Every 80 session ticks, 3 dust particles at the center.
      if (session.tick % 80 == 0) {
         level.m_8767_(
            new DustParticleOptions(new Vector3f(0.45F, 0.09F, 0.03F), 0.7F),
            session.center.m_123341_() + 0.5,
            session.center.m_123342_() + 1.2,
            session.center.m_123343_() + 0.5,
            3,
            1.8,
            0.3,
            1.8,
            0.01
         );
      }

      if (session.tick % 180 == 0) {
         emitCourtAura(level, session, OldKingdomLegionKind.JINJUN,
            ParticleTypes.f_175834_, 3, 0.18D);
         emitCourtAura(level, session, OldKingdomLegionKind.YUESHEN,
            ParticleTypes.f_123810_, 2, 0.025D);
         emitCourtAura(level, session, OldKingdomLegionKind.HUGUAN,
            ParticleTypes.f_123745_, 2, 0.020D);
      }

      // Every 40 ticks, removes Enemy mobs within 88 blocks horizontally and 32 vertically of the
      // center, sparing court NPCs and mobs owned by any visitor.
      if (session.tick % 40 == 0) {
         AABB bounds = new AABB(session.center).m_82377_(88.0, 32.0, 88.0);
         for (Mob mob : level.m_6443_(Mob.class, bounds, candidate ->
            candidate instanceof Enemy && !session.entityIds.contains(candidate.m_20148_())
               && !isVisitorCompanion(session, candidate)
         )) {
            mob.m_146870_();
         }
      }
   }

   /**
    * While the first-visit cinematic runs, nothing else happens for this visitor, so crouch
    * replies, scans, ambient chatter and queued lines wait until it ends.
    */
   private static void tickVisitor(ServerPlayer player, Session session, VisitorState visitor)
   {
      if (visitor.firstVisit) {
         tickFirstVisit(player, session, visitor);
         return;
      }

      tickVisitorCrouch(player, session, visitor);
      // The guard, army and relic scans run on every 20th visitor tick.
      if (visitor.tick % 20 == 0) {
         maintainVisitorLegions(player, session);
         detectArmyInteractions(player, session, visitor);
         detectRelicInteractions(player, visitor);
      }

      // The first ambient exchange comes at visitor tick 1500; each later one 1400 plus a random 0
      // to 800 ticks after the previous.
      if (visitor.tick >= visitor.nextAmbientAt) {
         queueAmbientExchange(player, visitor);
         visitor.nextAmbientAt = visitor.tick + 1400
            + player.m_217043_().m_188503_(801);
      }
      drainCourtLines(player, visitor);
   }

   /**
    * Fires each beat on an exact visitor tick; the tick is incremented before this runs and does
    * not advance while the visitor is offline, so no beat is skipped. Tick 380 ends the cinematic
    * and normal ticking starts on the next tick.
    */
   private static void tickFirstVisit(ServerPlayer player, Session session, VisitorState visitor)
   {
      switch (visitor.tick) {
         case 30 -> lookAt(session, player.m_284548_(), OldKingdomLegionKind.HUGUAN, player);
         case 48 -> lookAt(session, player.m_284548_(), OldKingdomLegionKind.YUESHEN, player);
         case 64 -> lookAt(session, player.m_284548_(), OldKingdomLegionKind.JINJUN, player);
         case 84 -> {
            raiseKingsHand(player.m_284548_(), session);
            cinematicLine(player, "dialogue.fantasyweapons.new_king.name",
               "dialogue.fantasyweapons.epilogue.intro.king.1");
         }
         case 126 -> cinematicLine(player, "dialogue.fantasyweapons.new_king.name",
            "dialogue.fantasyweapons.epilogue.intro.king.2");
         case 176 -> cinematicLine(player, "dialogue.fantasyweapons.huguan.name",
            "dialogue.fantasyweapons.epilogue.intro.huguan.1");
         case 212 -> cinematicLine(player, "dialogue.fantasyweapons.huguan.name",
            "dialogue.fantasyweapons.epilogue.intro.huguan.2");
         case 252 -> cinematicLine(player, "dialogue.fantasyweapons.yueshen.name",
            "dialogue.fantasyweapons.epilogue.intro.yueshen");
         case 292 -> cinematicLine(player, "dialogue.fantasyweapons.jinjun.name",
            "dialogue.fantasyweapons.epilogue.intro.jinjun");
         case 334 -> cinematicLine(player, "dialogue.fantasyweapons.new_king.name",
            "dialogue.fantasyweapons.epilogue.intro.king.3");
         case 380 -> visitor.firstVisit = false;
         default -> {
         }
      }
   }

   /**
    * Holds the champion's gaze for a per-kind number of session ticks, e.g. yueshen at session
    * tick 500 is held until 578; maintainCourt and tickJinjunPatrol read this window.
    */
   private static void lookAt(Session session, ServerLevel level, OldKingdomLegionKind kind,
      ServerPlayer player)
   {
      UUID id = session.champions.get(kind);
      Entity entity = id == null ? null : level.m_8791_(id);
      if (!(entity instanceof OldKingdomLegionEntity champion)) {
         return;
      }

      int holdTicks = switch (kind) {
         case JINJUN -> 42;
         case YUESHEN -> 78;
         case HUGUAN -> 28;
      };
      session.attentionUntil.put(kind, session.tick + holdTicks);
      face(champion, player.m_20182_().m_82520_(0.0, 1.0, 0.0));
   }

   private static void raiseKingsHand(ServerLevel level, Session session)
   {
      Entity entity = session.kingId == null ? null : level.m_8791_(session.kingId);
      if (entity instanceof NewKingBossEntity king) {
         king.m_21011_(InteractionHand.OFF_HAND, true);
         level.m_8767_(
            ParticleTypes.f_123809_,
            king.m_20185_(),
            king.m_20186_() + 1.6,
            king.m_20189_(),
            8,
            0.35,
            0.2,
            0.35,
            0.01
         );
      }
   }

   /**
    * Every 360 session ticks (not at tick 0), moves huguan to the next of three perches, unless
    * huguan is in a dialogue or the nearest visitor is within 7 blocks (49.0 squared).
    */
   private static void tickHuguanPerch(ServerLevel level, Session session,
      List<ServerPlayer> visitors)
   {
      if (session.tick == 0 || session.tick % 360 != 0
         || isActorInConversation(session, "huguan")) {
         return;
      }

      UUID id = session.champions.get(OldKingdomLegionKind.HUGUAN);
      Entity entity = id == null ? null : level.m_8791_(id);
      ServerPlayer nearest = entity == null ? null : nearestVisitor(entity, visitors);
      if (!(entity instanceof OldKingdomLegionEntity huguan)
         || (nearest != null && nearest.m_20280_(huguan) < 49.0)) {
         return;
      }

      BlockPos[] perches = {
         session.center.m_7918_(11, 0, 7),
         session.center.m_7918_(15, 0, 1),
         session.center.m_7918_(8, 0, -7)
      };
      // huguanPerch starts at 0, the spawn spot, so the first move goes to index 1 and the cycle
      // continues 2, 0, 1 and so on.
      session.huguanPerch = (session.huguanPerch + 1) % perches.length;
      BlockPos destination = perches[session.huguanPerch];
      // Particles are emitted at the old position, then again after the teleport at the new one.
      level.m_8767_(
         ParticleTypes.f_123789_,
         huguan.m_20185_(),
         huguan.m_20186_() + 1.0,
         huguan.m_20189_(),
         16,
         0.3,
         0.7,
         0.3,
         0.03
      );
      huguan.m_6021_(
         destination.m_123341_() + 0.5,
         destination.m_123342_(),
         destination.m_123343_() + 0.5
      );
      level.m_8767_(
         ParticleTypes.f_123789_,
         huguan.m_20185_(),
         huguan.m_20186_() + 1.0,
         huguan.m_20189_(),
         16,
         0.3,
         0.7,
         0.3,
         0.03
      );
      level.m_5594_(
         null,
         destination,
         SoundEvents.f_11953_,
         SoundSource.NEUTRAL,
         0.45F,
         1.25F
      );
   }

   /**
    * Walks jinjun between two posts, switching target every 320 session ticks, unless jinjun is in
    * a dialogue, inside an attention window, or the nearest visitor is within 8 blocks (64.0
    * squared).
    */
   private static void tickJinjunPatrol(ServerLevel level, Session session,
      List<ServerPlayer> visitors)
   {
      UUID id = session.champions.get(OldKingdomLegionKind.JINJUN);
      Entity entity = id == null ? null : level.m_8791_(id);
      if (!(entity instanceof OldKingdomLegionEntity jinjun)
         || isActorInConversation(session, "jinjun")
         || session.tick <= session.attentionUntil.getOrDefault(OldKingdomLegionKind.JINJUN, 0)) {
         return;
      }

      ServerPlayer nearest = nearestVisitor(jinjun, visitors);
      if (nearest != null && nearest.m_20280_(jinjun) < 64.0) {
         return;
      }

      BlockPos destination = (session.tick / 320) % 2 == 0
         ? session.center.m_7918_(-10, 0, 6)
         : session.center.m_7918_(-14, 0, 3);
      Vec3 delta = Vec3.m_82539_(destination).m_82546_(jinjun.m_20182_());
      Vec3 horizontal = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
      // Once the horizontal offset falls to 0.05 or less, jinjun stops and keeps its current
      // facing.
      if (horizontal.m_82556_() <= 0.05) {
         return;
      }

      // Moves 0.035 blocks per tick on the horizontal plane only; the posts are 5 blocks apart,
      // about 143 ticks of walking, which fits within one 320-tick half-cycle.
      Vec3 step = horizontal.m_82541_().m_82490_(0.035D);
      jinjun.m_6034_(
         jinjun.m_20185_() + step.f_82479_,
         jinjun.m_20186_(),
         jinjun.m_20189_() + step.f_82481_
      );
      // Faces along the step by aiming at a point four steps ahead.
      face(jinjun, jinjun.m_20182_().m_82549_(step.m_82490_(4.0)));
   }

   /**
    * yueshen animates its offhand with a quiet sound every 180 ticks and the king every 240, each
    * skipped while that actor is in a dialogue.
    */
   private static void tickCourtIdles(ServerLevel level, Session session)
   {
      if (session.tick % 180 == 0 && !isActorInConversation(session, "yueshen")) {
         UUID id = session.champions.get(OldKingdomLegionKind.YUESHEN);
         Entity entity = id == null ? null : level.m_8791_(id);
         if (entity instanceof OldKingdomLegionEntity yueshen) {
            yueshen.m_21011_(InteractionHand.OFF_HAND, true);
            level.m_5594_(
               null,
               yueshen.m_20183_(),
               SoundEvents.f_11713_,
               SoundSource.NEUTRAL,
               0.18F,
               0.88F + yueshen.m_217043_().m_188501_() * 0.08F
            );
         }
      }

      if (session.tick % 240 == 0 && !isActorInConversation(session, "king")) {
         Entity king = session.kingId == null ? null : level.m_8791_(session.kingId);
         if (king instanceof LivingEntity living) {
            living.m_21011_(InteractionHand.OFF_HAND, true);
         }
      }
   }

   /**
    * Does nothing when the champion was never spawned or its entity is not loaded.
    */
   private static void emitCourtAura(ServerLevel level, Session session,
      OldKingdomLegionKind kind, ParticleOptions particle,
      int count, double speed)
   {
      UUID id = session.champions.get(kind);
      Entity entity = id == null ? null : level.m_8791_(id);
      if (entity == null) {
         return;
      }

      level.m_8767_(
         particle,
         entity.m_20185_(),
         entity.m_20186_() + 0.25,
         entity.m_20189_(),
         count,
         0.45,
         0.08,
         0.45,
         speed
      );
   }

   /**
    * Stops any of this visitor's live guards within the court radius from targeting a court NPC,
    * by clearing the target and stopping navigation.
    */
   private static void maintainVisitorLegions(ServerPlayer player, Session session)
   {
      for (Skeleton guard : KingGuardTracker.ownedGuards(player.m_20148_())) {
         if (guard.m_9236_() != player.m_9236_() || !guard.m_6084_()
            || guard.m_20238_(Vec3.m_82512_(session.center)) > SAFE_RADIUS_SQR) {
            continue;
         }
         if (guard.m_5448_() != null && session.entityIds.contains(guard.m_5448_().m_20148_())) {
            guard.m_6710_(null);
            guard.m_21573_().m_26573_();
         }
      }
   }

   /**
    * Counts the visitor's live guards in the same level within the court radius. More than 9
    * triggers a one-time king warning per visit, and each jinjun-type guard leader is greeted once
    * per visit with a bow and a short exchange.
    */
   private static void detectArmyInteractions(ServerPlayer player, Session session,
      VisitorState visitor)
   {
      List<Skeleton> courtGuards = KingGuardTracker.ownedGuards(player.m_20148_()).stream()
         .filter(LivingEntity::m_6084_)
         .filter(guard -> guard.m_9236_() == player.m_9236_())
         .filter(guard -> guard.m_20238_(Vec3.m_82512_(session.center)) <= SAFE_RADIUS_SQR)
         .toList();

      if (!visitor.armyWarningShown && courtGuards.size() > 9) {
         visitor.armyWarningShown = true;
         enqueue(visitor, "king", "拜訪王座，不必帶來一整支軍隊。");
      }

      Skeleton commander = courtGuards.stream()
         .filter(guard -> guard.getPersistentData().m_128471_("IsGuardLeader"))
         .filter(guard -> "jinjun"
            .equals(guard.getPersistentData().m_128461_("LegionType")))
         .filter(guard -> !visitor.greetedLegionLeaders.contains(guard.m_20148_()))
         .findFirst()
         .orElse(null);
      if (commander == null) {
         return;
      }

      UUID courtCommanderId = session.champions.get(OldKingdomLegionKind.JINJUN);
      Entity courtCommander = courtCommanderId == null
         ? null
         : player.m_284548_().m_8791_(courtCommanderId);
      // Without a loaded jinjun champion the leader is not marked greeted, so the greeting can
      // happen on a later scan.
      if (!(courtCommander instanceof OldKingdomLegionEntity jinjun)) {
         return;
      }

      visitor.greetedLegionLeaders.add(commander.m_20148_());
      commander.m_6710_(null);
      commander.m_21573_().m_26573_();
      face(commander, jinjun.m_20182_().m_82520_(0.0, 1.0, 0.0));
      face(jinjun, commander.m_20182_().m_82520_(0.0, 1.0, 0.0));
      // Gives jinjun 90 session ticks of attention, pausing its patrol and keeping it facing the
      // nearest visitor.
      session.attentionUntil.put(OldKingdomLegionKind.JINJUN, session.tick + 90);
      LegionSocialManager.playScriptedGesture(
         commander,
         LegionSocialAnimation.FORMAL_BOW,
         30
      );
      enqueue(visitor, "jinjun", "姿態尚可。");
      // "player_jinjun" has no translation key; speakerName gives it a literal name.
      enqueue(visitor, "player_jinjun", "承教。");
   }

   /**
    * Set.add returns true only the first time, so each relic draws one remark per visit; a new
    * VisitorState starts empty on each visit.
    */
   private static void detectRelicInteractions(ServerPlayer player, VisitorState visitor)
   {
      ItemStack mainHand = player.m_21205_();
      ItemStack offHand = player.m_21206_();

      if ((mainHand.m_150930_(MyMod.BLAZING_SUN.get())
         || offHand.m_150930_(MyMod.BLAZING_SUN.get()))
         && visitor.observedRelics.add("blazing_sun")) {
         enqueue(visitor, "jinjun", "烈日已認了新主。握柄仍需再穩半分。");
      }
      if ((mainHand.m_150930_(MyMod.MOON_RITE.get())
         || offHand.m_150930_(MyMod.MOON_RITE.get()))
         && visitor.observedRelics.add("moon_rite")) {
         enqueue(visitor, "yueshen", "祭月的刃光尚在。看來你沒有把耐心留在戰場。");
      }
      if ((mainHand.m_150930_(MyMod.SPIRIT_FOX.get())
         || offHand.m_150930_(MyMod.SPIRIT_FOX.get()))
         && visitor.observedRelics.add("spirit_fox")) {
         enqueue(visitor, "huguan", "靈狐在你手裡比從前安分。這未必是稱讚。");
      }
   }

   private static void queueAmbientExchange(ServerPlayer player, VisitorState visitor)
   {
      // Draws 0 to 6 with equal odds; 6 falls to the default single line.
      switch (player.m_217043_().m_188503_(7)) {
         case 0 -> {
            enqueue(visitor, "huguan", "月神院，那本戰記還剩多少空頁？");
            enqueue(visitor, "yueshen", "若你少說幾句，足夠再用很多年。");
         }
         case 1 -> {
            enqueue(visitor, "jinjun", "外廊的警戒線又被人挪動。");
            enqueue(visitor, "huguan", "也許它只是想看看另一邊的風景。");
            enqueue(visitor, "jinjun", "警戒線沒有這種需要。");
         }
         case 2 -> {
            enqueue(visitor, "yueshen", "王庭今日沒有新的傷亡紀錄。");
            enqueue(visitor, "king", "那便讓這一頁空著。");
         }
         case 3 -> {
            enqueue(visitor, "huguan", "禁軍，下一次流星能避開我的落腳處嗎？");
            enqueue(visitor, "jinjun", "你可以先離開預定落點。");
            enqueue(visitor, "huguan", "那就仍是不能。");
         }
         case 4 -> {
            enqueue(visitor, "king", "烽火已熄，軍令未廢。");
            enqueue(visitor, "jinjun", "三軍仍在候命。");
         }
         case 5 -> {
            enqueue(visitor, "yueshen", "狐冠士，你又換了位置。");
            enqueue(visitor, "huguan", "固定不動的東西通常叫作靶子。");
         }
         default -> {
            enqueue(visitor, "huguan", "你站得這麼安靜，我幾乎要懷疑下一次挑戰已經開始了。");
         }
      }
   }

   /**
    * Reacts to a quick crouch tap: pressed and released within 10 ticks. Crouching at tick 100 and
    * releasing at 108 gives 8 ≤ 10, so the focused actor replies and the next reply waits until
    * tick 188; a 15-tick hold gives nothing.
    */
   private static void tickVisitorCrouch(ServerPlayer player, Session session, VisitorState visitor)
   {
      boolean crouching = player.m_6144_();
      if (crouching && !visitor.wasCrouching) {
         visitor.crouchStartedAt = visitor.tick;
      } else if (!crouching && visitor.wasCrouching
         && visitor.tick - visitor.crouchStartedAt <= 10
         && visitor.tick >= visitor.nextCrouchResponseAt) {
         String actor = focusedActor(player, session);
         if (!actor.isBlank()) {
            visitor.nextCrouchResponseAt = visitor.tick + 80;
            Entity entity = actorEntity(player.m_284548_(), session, actor);
            if (entity != null) {
               face(entity, player.m_20182_().m_82520_(0.0, 1.0, 0.0));
            }
            String response = switch (actor) {
               case "king" -> "免禮。這裡已沒有需要跪伏的敗者。";
               case "jinjun" -> "軍禮準確。只是場合過於安靜。";
               case "yueshen" -> "我會把這次記作拜會，不記作挑釁。";
               case "huguan" -> "你若再蹲一次，我便當作暗號了。";
               default -> "";
            };
            enqueue(visitor, actor, response);
         }
      }
      // Updated last so the next call can see the press and release edges.
      visitor.wasCrouching = crouching;
   }

   /**
    * Picks the court NPC closest to the player's line of sight within 6 blocks (36.0 squared) that
    * passes the visibility check; a dot product above 0.94 means within about 20 degrees of the
    * view direction, and the highest dot wins.
    */
   private static String focusedActor(ServerPlayer player, Session session)
   {
      Vec3 eye = player.m_146892_();
      Vec3 look = player.m_20154_();
      String selected = "";
      double bestDot = 0.94;
      for (UUID id : session.entityIds) {
         Entity entity = player.m_284548_().m_8791_(id);
         if (!(entity instanceof LivingEntity living)
            || player.m_20280_(living) > 36.0
            || !player.m_142582_(living)) {
            continue;
         }
         Vec3 direction = living.m_146892_().m_82546_(eye).m_82541_();
         double dot = look.m_82526_(direction);
         if (dot > bestDot) {
            bestDot = dot;
            selected = actorFor(session, id);
         }
      }
      return selected;
   }

   /**
    * Returns null for unknown actors, missing ids or unloaded entities.
    */
   private static Entity actorEntity(ServerLevel level, Session session, String actor)
   {
      if ("king".equals(actor)) {
         return session.kingId == null ? null : level.m_8791_(session.kingId);
      }
      OldKingdomLegionKind kind = switch (actor) {
         case "jinjun" -> OldKingdomLegionKind.JINJUN;
         case "yueshen" -> OldKingdomLegionKind.YUESHEN;
         case "huguan" -> OldKingdomLegionKind.HUGUAN;
         default -> null;
      };
      UUID id = kind == null ? null : session.champions.get(kind);
      return id == null ? null : level.m_8791_(id);
   }

   /**
    * Blank text is dropped, so switch defaults of "" queue nothing.
    */
   private static void enqueue(VisitorState visitor, String actor, String text)
   {
      if (!text.isBlank()) {
         visitor.pendingLines.addLast(new CourtLine(actor, text));
      }
   }

   /**
    * Shows one queued line at a time, at least 52 visitor ticks apart; e.g. three lines queued at
    * tick 1000 with no earlier line appear at 1000, 1052 and 1104. Lines wait during the
    * first-visit cinematic and while a dialogue is open.
    */
   private static void drainCourtLines(ServerPlayer player, VisitorState visitor)
   {
      if (visitor.firstVisit || !visitor.activeActor.isBlank()
         || visitor.tick < visitor.nextCourtLineAt || visitor.pendingLines.isEmpty()) {
         return;
      }
      CourtLine line = visitor.pendingLines.removeFirst();
      cinematicLiteral(player, speakerName(line.actor), line.text);
      visitor.nextCourtLineAt = visitor.tick + 52;
   }

   private static Component speakerName(String actor)
   {
      return switch (actor) {
         case "king" -> Component.m_237115_("dialogue.fantasyweapons.new_king.name");
         case "jinjun" -> Component.m_237115_("dialogue.fantasyweapons.jinjun.name");
         case "yueshen" -> Component.m_237115_("dialogue.fantasyweapons.yueshen.name");
         case "huguan" -> Component.m_237115_("dialogue.fantasyweapons.huguan.name");
         case "player_jinjun" -> Component.m_237113_("禁軍軍團長");
         default -> Component.m_237113_("烽火王座");
      };
   }

   private static void cinematicLiteral(ServerPlayer player, Component speaker, String text)
   {
      // Fade-in 5, stay 38 and fade-out 8 ticks total 51, just under the 52-tick spacing, so
      // queued titles do not overlap.
      player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 38, 8));
      player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(speaker));
      player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_(text)));
      player.m_6330_(SoundEvents.f_11713_, SoundSource.PLAYERS, 0.28F, 0.82F);
   }

   /**
    * Returns null for an empty list; on equal distances the earlier visitor wins.
    */
   private static ServerPlayer nearestVisitor(Entity entity, List<ServerPlayer> visitors)
   {
      ServerPlayer nearest = null;
      double nearestDistance = Double.POSITIVE_INFINITY;
      for (ServerPlayer visitor : visitors) {
         double distance = visitor.m_20280_(entity);
         if (distance < nearestDistance) {
            nearestDistance = distance;
            nearest = visitor;
         }
      }
      return nearest;
   }

   private static boolean isVisitorCompanion(Session session, Mob candidate)
   {
      return NewKingCombatRules.ownerId(candidate)
            .filter(session.visitors::containsKey)
            .isPresent()
         || LegionRelations.ownerId(candidate)
            .filter(session.visitors::containsKey)
            .isPresent();
   }

   /**
    * True when any visitor of the session has this actor's dialogue open.
    */
   private static boolean isActorInConversation(Session session, String actor)
   {
      return session.visitors.values().stream()
         .anyMatch(visitor -> actor.equals(visitor.activeActor));
   }

   private static VisitorState visitor(Session session, UUID playerId)
   {
      return session == null ? null : session.visitors.get(playerId);
   }

   /**
    * Players resolve through their visitor entry, court NPCs by scanning entity ids, and other
    * living entities through their owner under either ownership lookup; anything else gives null.
    */
   private static Session sessionForEntity(Entity entity)
   {
      if (entity == null) {
         return null;
      }
      if (entity instanceof ServerPlayer player) {
         return SESSIONS_BY_PLAYER.get(player.m_20148_());
      }
      for (Session session : SESSIONS_BY_ID.values()) {
         if (session.entityIds.contains(entity.m_20148_())) {
            return session;
         }
      }
      if (entity instanceof LivingEntity living) {
         UUID ownerId = NewKingCombatRules.ownerId(living)
            .or(() -> LegionRelations.ownerId(living))
            .orElse(null);
         return ownerId == null ? null : SESSIONS_BY_PLAYER.get(ownerId);
      }
      return null;
   }

   /**
    * Converts the horizontal offset to a yaw: a target straight along +z gives atan2(1, 0) = 90
    * degrees, so yaw 0; one along +x gives -90. The same yaw goes to three rotation setters.
    */
   private static void face(Entity entity, Vec3 target)
   {
      double dx = target.f_82479_ - entity.m_20185_();
      double dz = target.f_82481_ - entity.m_20189_();
      float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
      entity.m_146922_(yaw);
      entity.m_5616_(yaw);
      entity.m_5618_(yaw);
   }

   /**
    * Same title display as cinematicLiteral but with translation keys and a 34-tick hold, 47 ticks
    * in total.
    */
   private static void cinematicLine(ServerPlayer player, String speakerKey, String lineKey)
   {
      player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 34, 8));
      player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
         Component.m_237115_(speakerKey)
      ));
      player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
         Component.m_237115_(lineKey)
      ));
      player.m_6330_(SoundEvents.f_11713_, SoundSource.PLAYERS, 0.35F, 0.78F);
   }

   /**
    * The two-argument remove deletes the mapping only when it still points at this session;
    * removing the last visitor destroys the session.
    */
   private static void removeVisitor(Session session, UUID playerId, MinecraftServer server)
   {
      session.visitors.remove(playerId);
      SESSIONS_BY_PLAYER.remove(playerId, session);
      if (session.visitors.isEmpty()) {
         destroySession(session, server);
      }
   }

   /**
    * Unlinks any remaining visitors, forgets the session and removes its NPCs from the arena
    * level; if that level is unavailable the entities are left in place. PREPARED_SLOTS is
    * untouched, so a later session skips the arena build.
    */
   private static void destroySession(Session session, MinecraftServer server)
   {
      for (UUID playerId : List.copyOf(session.visitors.keySet())) {
         SESSIONS_BY_PLAYER.remove(playerId, session);
      }
      session.visitors.clear();
      SESSIONS_BY_ID.remove(session.id, session);
      ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
      if (level == null) {
         return;
      }
      for (UUID entityId : session.entityIds) {
         Entity entity = level.m_8791_(entityId);
         if (entity != null) {
            entity.m_146870_();
         }
      }
   }

   /**
    * Returns early when a snapshot already exists, so a player who logged out inside keeps their
    * original return point rather than one inside the arena. The game mode is stored as its
    * numeric id.
    */
   private static void rememberReturn(ServerPlayer player)
   {
      CompoundTag data = persistent(player);
      if (data.m_128471_(RETURN_PRESENT)) {
         return;
      }

      data.m_128379_(RETURN_PRESENT, true);
      data.m_128359_(RETURN_DIMENSION, player.m_9236_().m_46472_().m_135782_().toString());
      data.m_128347_(RETURN_X, player.m_20185_());
      data.m_128347_(RETURN_Y, player.m_20186_());
      data.m_128347_(RETURN_Z, player.m_20189_());
      data.m_128350_(RETURN_YAW, player.m_146908_());
      data.m_128350_(RETURN_PITCH, player.m_146909_());
      data.m_128405_(RETURN_MODE, player.f_8941_.m_9290_().m_46392_());
      data.m_128350_(RETURN_XP_PROGRESS, player.f_36080_);
      data.m_128405_(RETURN_XP_TOTAL, player.f_36079_);
      data.m_128405_(RETURN_XP_LEVEL, player.f_36078_);
   }

   /**
    * Does nothing when there is no server or no snapshot. If the saved dimension is missing,
    * unknown or the arena itself, it logs and returns with the snapshot kept so a later call can
    * try again.
    */
   private static void restoreReturn(ServerPlayer player)
   {
      CompoundTag data = persistent(player);
      MinecraftServer server = player.m_20194_();
      if (server == null || !data.m_128471_(RETURN_PRESENT)) {
         return;
      }

      ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_(RETURN_DIMENSION));
      ResourceKey<Level> key = id == null ? null : ResourceKey.m_135785_(Registries.f_256858_, id);
      ServerLevel destination = key == null ? null : server.m_129880_(key);
      if (destination == null || destination.m_46472_().equals(NewKingArena.DIMENSION)) {
         LOGGER.error(
            "Cannot restore {} from Ember Throne epilogue: invalid return dimension {}",
            player.m_36316_().getName(),
            data.m_128461_(RETURN_DIMENSION)
         );
         return;
      }

      double x = data.m_128459_(RETURN_X);
      double y = data.m_128459_(RETURN_Y);
      double z = data.m_128459_(RETURN_Z);
      float yaw = data.m_128457_(RETURN_YAW);
      float pitch = data.m_128457_(RETURN_PITCH);
      GameType mode = GameType.m_46393_(data.m_128451_(RETURN_MODE));
      // XP is restored only when all three XP keys exist.
      boolean hasXpSnapshot = data.m_128441_(RETURN_XP_PROGRESS)
         && data.m_128441_(RETURN_XP_TOTAL)
         && data.m_128441_(RETURN_XP_LEVEL);

      // Fetches the chunk at the saved position before teleporting there.
      destination.m_46865_(BlockPos.m_274561_(x, y, z));
      transfer(player, destination, new Vec3(x, y, z), yaw, pitch);
      if (hasXpSnapshot) {
         player.f_36080_ = data.m_128457_(RETURN_XP_PROGRESS);
         player.f_36079_ = data.m_128451_(RETURN_XP_TOTAL);
         player.f_36078_ = data.m_128451_(RETURN_XP_LEVEL);
      }
      // Cleared only after the teleport, so a later recoverPlayer cannot restore the same snapshot
      // twice.
      clearReturn(data);
      player.m_143403_(mode);
      // Sends the XP values to the client explicitly, then resyncs the player's state and
      // inventory menu.
      player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(
         player.f_36080_,
         player.f_36079_,
         player.f_36078_
      ));
      player.m_6885_();
      player.f_36095_.m_38946_();
   }

   /**
    * The finally block removes the flag even if the teleport throws, so isAuthorizedTransfer
    * cannot stay true for a player.
    */
   private static void transfer(ServerPlayer player, ServerLevel destination, Vec3 position,
      float yaw, float pitch)
   {
      AUTHORIZED_TRANSFERS.add(player.m_20148_());
      try {
         player.m_8999_(
            destination,
            position.f_82479_,
            position.f_82480_,
            position.f_82481_,
            yaw,
            pitch
         );
      } finally {
         AUTHORIZED_TRANSFERS.remove(player.m_20148_());
      }
   }

   private static void stopTheme(ServerPlayer player)
   {
      player.f_8906_.m_9829_(new ClientboundStopSoundPacket(
         SoundEvents.f_283910_.m_11660_(),
         SoundSource.RECORDS
      ));
   }

   private static CompoundTag persistent(ServerPlayer player)
   {
      return player.getPersistentData();
   }

   private static void clearReturn(CompoundTag data)
   {
      data.m_128473_(RETURN_PRESENT);
      data.m_128473_(RETURN_DIMENSION);
      data.m_128473_(RETURN_X);
      data.m_128473_(RETURN_Y);
      data.m_128473_(RETURN_Z);
      data.m_128473_(RETURN_YAW);
      data.m_128473_(RETURN_PITCH);
      data.m_128473_(RETURN_MODE);
      data.m_128473_(RETURN_XP_PROGRESS);
      data.m_128473_(RETURN_XP_TOTAL);
      data.m_128473_(RETURN_XP_LEVEL);
   }

   /**
    * One court: its NPC ids, its visitors and the session tick that the court timers count
    * against. entityIds holds the king and each champion that was spawned.
    */
   private static final class Session
   {
      private final UUID id;
      private final int slot;
      private final BlockPos center;
      private final Map<UUID, VisitorState> visitors = new HashMap<>();
      private final List<UUID> entityIds = new ArrayList<>();
      private final Map<OldKingdomLegionKind, UUID> champions =
         new EnumMap<>(OldKingdomLegionKind.class);
      private final Map<OldKingdomLegionKind, Integer> attentionUntil =
         new EnumMap<>(OldKingdomLegionKind.class);
      private UUID kingId;
      /**
       * Counts tick() calls for this session and drives every court timer and cycle.
       */
      private int tick;
      /**
       * Index into the three perch positions in tickHuguanPerch; starts at 0, the spawn perch.
       */
      private int huguanPerch;

      private Session(UUID id, int slot, BlockPos center)
      {
         this.id = id;
         this.slot = slot;
         this.center = center;
      }
   }

   /**
    * Per-visit state for one player, created fresh on each visit, so remarks, greetings and the
    * army warning can repeat on a later visit.
    */
   private static final class VisitorState
   {
      private final UUID playerId;
      private final Set<UUID> greetedLegionLeaders = new HashSet<>();
      private final Set<String> observedRelics = new HashSet<>();
      private final Deque<CourtLine> pendingLines = new ArrayDeque<>();
      /**
       * Advances only on ticks when this player is online in the arena; every next*At field is
       * compared against it.
       */
      private int tick;
      private boolean firstVisit;
      /**
       * Actor whose dialogue menu is open, or "" when none is open.
       */
      private String activeActor = "";
      private String activeShopkeeper = "";
      private boolean armyWarningShown;
      /**
       * Visitor tick of the first ambient exchange; each exchange reschedules it.
       */
      private int nextAmbientAt = 1_500;
      private int nextCourtLineAt;
      private int nextTapResponseAt;
      private int nextCrouchResponseAt;
      private int crouchStartedAt;
      private boolean wasCrouching;

      private VisitorState(UUID playerId, boolean firstVisit)
      {
         this.playerId = playerId;
         this.firstVisit = firstVisit;
      }
   }

   /**
    * A queued court line with its speaker id, resolved to a name by speakerName when shown.
    */
   private record CourtLine(String actor, String text)
   {
   }

   /**
    * A dialogue topic whose id forms part of its persistent seen key.
    */
   private record Topic(String id, List<EmberEpilogueDialoguePacket.Line> lines)
   {
   }
}
