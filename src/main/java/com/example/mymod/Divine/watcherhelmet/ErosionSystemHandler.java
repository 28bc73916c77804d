/*
 * Tracks an erosion score for each player who wears the watcher helmet and is not godified,
 * raising it on server-side events and using it to drive random hallucinations. The tick,
 * dimension-change and boss-death handlers all add points through increaseErosion, which stores
 * the new total in the player's persistent data and syncs it to that player's client. The tick
 * handler also counts ticks toward a periodic roll in triggerHallucination, whose odds grow with
 * the score; executeRandomHallucination then makes a weighted pick from the auditory, visual and
 * physical lists. Effects either change nearby blocks on the server or send packets so only the
 * affected player's client shows them.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.StareAtPlayerPacket;
import com.example.mymod.networking.SyncErosionLevelToClientPacket;
import com.example.mymod.networking.VisualGlitchPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The handlers are static, so the event bus calls them without an instance of this class.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class ErosionSystemHandler {

    /**
     * Keys in the player's persistent data for the running erosion score and the darkness tick
     * counter.
     */
    private static final String EROSION_LEVEL_KEY = "mymod:erosion_level";
    private static final String EROSION_TIMER_KEY = "mymod:erosion_timer";
    /**
     * 1200 counted ticks in darkness add one erosion point; leaving darkness restarts the count.
     */
    private static final int DARKNESS_TICK_REQUIREMENT = 1200;
    private static final String HALLUCINATION_TIMER_KEY = "mymod:hallucination_timer";
    /**
     * Each 1200 counted ticks allow one hallucination roll, which may still produce nothing.
     */
    private static final int HALLUCINATION_CHECK_INTERVAL = 1200;
    /**
     * One generator is shared by the chance roll and by every random pick and offset below.
     */
    private static final Random random = new Random();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase and skips when m_5776_ reports true for the level; the cast
        // on the next line relies on that check.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;
        ServerPlayer player = (ServerPlayer) event.player;


        // Removing the helmet or being godified discards darkness progress, so the darkness time
        // must be continuous while eligible; the hallucination timer is kept.
        if (!isWearingWatcherHelmet(player) || GodformHandler.isGodified(player)) {
            player.getPersistentData().m_128473_(EROSION_TIMER_KEY);
            return;
        }

        // --- 每日侵蝕增加 +10 ---
        if (player.m_9236_().m_46468_() % 24000L == 0) { // 每 24000 tick (1 天) 檢查一次
            // The day-boundary time may come up on more than one tick, so the flag stops the 10
            // points from being added twice for the same boundary.
            if (!player.getPersistentData().m_128471_("mymod:daily_erosion_applied")) {
                increaseErosion(player, 10);
                player.getPersistentData().m_128379_("mymod:daily_erosion_applied", true); // 標記本日已增加
            }
        } else {
            // 重置每日標記，確保下一天能再次觸發
            player.getPersistentData().m_128473_("mymod:daily_erosion_applied");
        }
        // --- 每日侵蝕邏輯結束 ---


        if (player.m_9236_().m_45524_(player.m_20183_(), 0) == 0) {
            // Example: a stored 1199 becomes 1200 here, which meets the requirement, adds 1
            // erosion and stores 0.
            int timer = player.getPersistentData().m_128451_(EROSION_TIMER_KEY);
            timer++;
            if (timer >= DARKNESS_TICK_REQUIREMENT) {
                increaseErosion(player, 1);
                timer = 0;
            }
            player.getPersistentData().m_128405_(EROSION_TIMER_KEY, timer);
        } else {
            // Any tick where m_45524_ is not 0 clears the counter, so short dark spells never add
            // up.
            player.getPersistentData().m_128473_(EROSION_TIMER_KEY);
        }

        if (!isWearingWatcherHelmet(player) || GodformHandler.isGodified(player)) return;
        // Counts eligible ticks only; after 1200 of them a roll fires and the counter restarts at
        // 0.
        int hallucinationTimer = player.getPersistentData().m_128451_(HALLUCINATION_TIMER_KEY);
        hallucinationTimer++;
        if (hallucinationTimer >= HALLUCINATION_CHECK_INTERVAL) {
            triggerHallucination(player);
            hallucinationTimer = 0;
        }
        player.getPersistentData().m_128405_(HALLUCINATION_TIMER_KEY, hallucinationTimer);
    }

    private static void triggerHallucination(ServerPlayer player) {
        int erosionLevel = player.getPersistentData().m_128451_(EROSION_LEVEL_KEY);
        // A score of zero or below never hallucinates.
        if (erosionLevel <= 0) return;
        // Chance is 0.3% per point, raised by half when m_45524_ is 0: at 50 erosion that is 0.15
        // normally and 0.225 in the dark. From 334 points normally, or 223 in the dark, the
        // product is at least 1, so every roll succeeds.
        float baseChance = erosionLevel * 0.003f;
        float chanceModifier = 1.0f;
        if (player.m_9236_().m_45524_(player.m_20183_(), 0) == 0) {
            chanceModifier += 0.5f;
        }
        float finalChance = baseChance * chanceModifier;
        // nextFloat is in [0, 1), so continuing only below finalChance gives success with
        // probability finalChance.
        if (random.nextFloat() >= finalChance) return;

        executeRandomHallucination(player, erosionLevel);
    }
    private static void executeRandomHallucination(ServerPlayer player, int erosionLevel) {
        // Adding a list several times weights the pick. At 70 or more the pool holds 2 physical, 9
        // visual and 12 auditory entries, so a ghost interaction has 2 in 23 odds. At 45 to 69 it
        // holds 1, 9 and 12 entries.
        List<Consumer<ServerPlayer>> possibleHallucinations = new ArrayList<>();
        if (erosionLevel >= 70) {
            possibleHallucinations.addAll(PHYSICAL_HALLUCINATIONS);
            possibleHallucinations.addAll(PHYSICAL_HALLUCINATIONS);
            possibleHallucinations.addAll(VISUAL_HALLUCINATIONS);
            possibleHallucinations.addAll(VISUAL_HALLUCINATIONS);
            possibleHallucinations.addAll(VISUAL_HALLUCINATIONS);
            possibleHallucinations.addAll(AUDITORY_HALLUCINATIONS);
        } else if (erosionLevel >= 45) {
            possibleHallucinations.addAll(PHYSICAL_HALLUCINATIONS);
            possibleHallucinations.addAll(VISUAL_HALLUCINATIONS);
            possibleHallucinations.addAll(VISUAL_HALLUCINATIONS);
            possibleHallucinations.addAll(VISUAL_HALLUCINATIONS);
            possibleHallucinations.addAll(AUDITORY_HALLUCINATIONS);
        } else if (erosionLevel >= 25) {
            possibleHallucinations.addAll(VISUAL_HALLUCINATIONS);
            possibleHallucinations.addAll(AUDITORY_HALLUCINATIONS);
        } else if (erosionLevel >= 10) {
            possibleHallucinations.addAll(AUDITORY_HALLUCINATIONS);
        }

        // Below 10 erosion the pool stays empty, so a roll that succeeded still does nothing.
        if (possibleHallucinations.isEmpty()) return;
        Consumer<ServerPlayer> chosenHallucination = possibleHallucinations.get(random.nextInt(possibleHallucinations.size()));
        chosenHallucination.accept(player);
    }
    /**
     * Twelve entries; all but the last play a sound 5 to 10 blocks away through
     * playSoundAtRandomOffset, while the last plays at the player's own block position.
     */
    private static final List<Consumer<ServerPlayer>> AUDITORY_HALLUCINATIONS = List.<Consumer<ServerPlayer>>of(
            p -> playSoundAtRandomOffset(p, SoundEvents.f_12450_, 1.0f, 1.2f),
            p -> playSoundAtRandomOffset(p, SoundEvents.f_12116_, 1.0f, 1.2f),
            p -> playSoundAtRandomOffset(p, SoundEvents.f_12335_, 1.0f, 1.2f),
            p -> playSoundAtRandomOffset(p, SoundEvents.f_12340_, 1.0f, 1.2f),
            p -> playSoundAtRandomOffset(p, SoundEvents.f_12345_, 1.0f, 1.2f),
            p -> playSoundAtRandomOffset(p, SoundEvents.f_12483_, 1.0f, 1.2f),
            p -> playSoundAtRandomOffset(p, SoundEvents.f_12395_, 1.0f, 1.2f),
            p -> playSoundAtRandomOffset(p, SoundEvents.f_12400_, 1.0f, 1.2f),
            p -> playSoundAtRandomOffset(p, SoundEvents.f_12442_, 1.0f, 1.0f),
            p -> playSoundAtRandomOffset(p, SoundEvents.f_12630_, 1.0f, 1.2f),
            p -> playSoundAtRandomOffset(p, SoundEvents.f_12447_, 1.0f, 1.0f),
            p -> p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 0.5f, 1.5f)
    );
    private static final List<Consumer<ServerPlayer>> VISUAL_HALLUCINATIONS = List.of(
            ErosionSystemHandler::triggerStaringMobs,
            ErosionSystemHandler::triggerTextureGlitches,
            ErosionSystemHandler::triggerLightingGlitches
    );
    private static final List<Consumer<ServerPlayer>> PHYSICAL_HALLUCINATIONS = List.of(
            ErosionSystemHandler::triggerGhostInteraction
    );
    /**
     * Scans a 17 by 9 by 17 block box around the player for doors, furnaces whose f_61443_
     * property is false and single chests, then acts on one of them at random.
     */
    private static void triggerGhostInteraction(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos playerPos = player.m_20183_();
        List<BlockPos> interactableBlocks = new ArrayList<>();

        for (BlockPos pos : BlockPos.m_121940_(playerPos.m_7918_(-8, -4, -8), playerPos.m_7918_(8, 4, 8))) {
            BlockState state = level.m_8055_(pos);
            Block block = state.m_60734_();
            if (block instanceof DoorBlock) {
                interactableBlocks.add(pos.m_7949_());
            } else if (block instanceof AbstractFurnaceBlock && !(Boolean)state.m_61143_(BlockStateProperties.f_61443_)) {
                interactableBlocks.add(pos.m_7949_());
            } else if (block instanceof ChestBlock && state.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) {
                interactableBlocks.add(pos.m_7949_());
            }
        }

        // With no candidate in range the hallucination is silently skipped.
        if (interactableBlocks.isEmpty()) return;
        BlockPos targetPos = interactableBlocks.get(random.nextInt(interactableBlocks.size()));
        BlockState targetState = level.m_8055_(targetPos);
        Block targetBlock = targetState.m_60734_();

        // A door has its f_61446_ property flipped, and the previous value picks which of the two
        // sounds plays.
        if (targetBlock instanceof DoorBlock) {
            boolean isOpen = (Boolean)targetState.m_61143_(BlockStateProperties.f_61446_);
            level.m_7731_(targetPos, (BlockState)targetState.m_61124_(BlockStateProperties.f_61446_, !isOpen), 3);
            level.m_5594_((Player)null, targetPos, isOpen ? SoundEvents.f_12626_ : SoundEvents.f_12627_, SoundSource.BLOCKS, 1.0f, 1.0f);
        } else if (targetBlock instanceof AbstractFurnaceBlock) {
            level.m_7731_(targetPos, (BlockState)targetState.m_61124_(BlockStateProperties.f_61443_, true), 3);
            level.m_5594_((Player)null, targetPos, SoundEvents.f_11907_, SoundSource.BLOCKS, 1.0f, 1.0f);
        } else if (targetBlock instanceof ChestBlock && level.m_7702_(targetPos) instanceof ChestBlockEntity) {
            level.m_7696_(targetPos, targetBlock, 1, 1);
            level.m_5594_((Player)null, targetPos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.5f, level.f_46441_.m_188501_() * 0.1f + 0.9f);
        }
    }

    /**
     * Takes every living entity within 64 blocks of the player's bounding box, other than the
     * player, that passes m_6084_. Their ids go with a 200-tick duration to this player only, so
     * other players see nothing.
     */
    private static void triggerStaringMobs(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        AABB area = player.m_20191_().m_82400_(64.0);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, e -> e != player && e.m_6084_());
        if (targets.isEmpty()) return;

        List<Integer> targetIds = targets.stream().map(Entity::m_19879_).collect(Collectors.toList());
        int duration = 200;
        ModMessages.sendToPlayer(new StareAtPlayerPacket(targetIds, duration), player);
    }

    /**
     * Looks up to 20 blocks along the player's view and acts only on a block hit whose state
     * carries either of the two tags.
     */
    private static void triggerTextureGlitches(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        HitResult result = player.m_19907_(20.0, 0.0f, false);
        if (result.m_6662_() != HitResult.Type.BLOCK) return;

        BlockPos targetPos = ((BlockHitResult) result).m_82425_();
        BlockState originalState = level.m_8055_(targetPos);
        if (!originalState.m_204336_(BlockTags.f_13061_) && !originalState.m_204336_(BlockTags.f_144274_)) {
            return;
        }

        level.m_5594_(null, targetPos, SoundEvents.f_144212_, SoundSource.BLOCKS, 0.3f, 2.0f);
        // The block is swapped now, and the original state captured above goes into a RevertTask
        // with a 40-tick delay for DelayedBlockRevertHandler.
        level.m_7731_(targetPos, Blocks.f_220855_.m_49966_(), 3);
        long revertDelay = 40L;
        RevertTask task = new RevertTask(level, targetPos, originalState, revertDelay);
        DelayedBlockRevertHandler.addTask(task);
    }

    /**
     * Picks a point at a uniform random angle, 20 to 30 blocks away horizontally, at the y from
     * m_20188_, and sends a lighting flash there to this player's client alone.
     */
    private static void triggerLightingGlitches(ServerPlayer player) {
        Vec3 playerPos = player.m_20182_();
        double angle = random.nextDouble() * 2.0 * Math.PI;
        double distance = 20.0 + random.nextDouble() * 10.0;
        BlockPos glitchPos = BlockPos.m_274561_(
                playerPos.m_7096_() + Math.cos(angle) * distance, player.m_20188_(), playerPos.m_7094_() + Math.sin(angle) * distance
        );

        ModMessages.sendToPlayer(new VisualGlitchPacket(glitchPos, VisualGlitchPacket.GlitchType.LIGHTING_FLASH), player);
    }

    /**
     * A uniform angle and a 5 to 10 block radius put the sound on a horizontal ring at the
     * player's y. For example, angle 0 and distance 7 give x + 7 with y and z unchanged.
     */
    private static void playSoundAtRandomOffset(Player player, SoundEvent sound, float volume, float pitch) {
        Level level = player.m_9236_();
        Vec3 playerPos = player.m_20182_();
        double angle = random.nextDouble() * 2.0 * Math.PI;
        double distance = 5.0 + random.nextDouble() * 5.0;
        double x = playerPos.m_7096_() + Math.cos(angle) * distance;
        double y = playerPos.m_7098_();
        double z = playerPos.m_7094_() + Math.sin(angle) * distance;
        level.m_6263_(null, x, y, z, sound, SoundSource.AMBIENT, volume, pitch);
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only arrival in one of the two dimensions compared below adds 3 points, matched by the
        // location of the destination key.
        if (event.getEntity().m_9236_().m_5776_()) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (!isWearingWatcherHelmet(player) || GodformHandler.isGodified(player)) return;
        ResourceLocation toDim = event.getTo().m_135782_();
        if (toDim.equals(Level.f_46429_.m_135782_()) || toDim.equals(Level.f_46430_.m_135782_())) {
            increaseErosion(player, 3);
        }
    }

    @SubscribeEvent
    public static void onBossDefeated(LivingDeathEvent event) {
        // The death counts only when the source's m_7639_ entity is a ServerPlayer, which the
        // pattern binds as player.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        if (player.m_9236_().m_5776_() || !isWearingWatcherHelmet(player) || GodformHandler.isGodified(player)) return;
        if (isSpecificBoss(event.getEntity())) {
            increaseErosion(player, 10);
        }
    }

    /**
     * Adds amount to the stored score with no clamp in either direction and always pushes the new
     * total to that player's client.
     */
    public static void increaseErosion(ServerPlayer player, int amount) {
        int currentLevel = player.getPersistentData().m_128451_(EROSION_LEVEL_KEY);
        currentLevel += amount;
        player.getPersistentData().m_128405_(EROSION_LEVEL_KEY, currentLevel);
        ModMessages.sendToPlayer(new SyncErosionLevelToClientPacket(currentLevel), player);
    }

    // --- HELPER METHODS ---
    private static boolean isWearingWatcherHelmet(Player player) {
        // Compares the item in the head slot by identity with the registered helmet item.
        return player.m_6844_(EquipmentSlot.HEAD).m_41720_() == MyMod.WATCHER_HELMET.get();
    }

    private static boolean isSpecificBoss(LivingEntity entity) {
        // Instanceof checks, so subclasses of these three boss types also count.
        return entity instanceof WitherBoss || entity instanceof ElderGuardian || entity instanceof Warden;
    }



}
