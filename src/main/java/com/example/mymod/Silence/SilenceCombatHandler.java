/*
 * Implements a Forge event handler for the offhand SilenceShieldItem while it is not broken. Light
 * hits are cancelled and slowly repair the shield, heavier hits taken while it is raised are
 * cancelled and charged to its integrity, and knockback is zeroed. Each server tick that it stays
 * raised, projectiles within 8 blocks are held still. They are let go when the player stops
 * raising it, logs out or dies. State is kept in player NBT (cooldown times and a was-using flag),
 * per-projectile NBT (a frozen flag and per-player timers) and the static FROZEN map, which all
 * have to be cleared together on release.
 */
package com.example.mymod.Silence;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.trident.GrandJudgmentManager;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.NoteBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class SilenceCombatHandler {

    /**
     * Hits of 2.0 or less are cancelled whether or not the shield is raised; only heavier hits
     * need it raised.
     */
    private static final float FILTER_THRESHOLD = 2.0f;
    /**
     * Holds the currentTime of the last repair; a missing key reads as 0, so the first repair is
     * never held back.
     */
    private static final String KEY_LAST_RECOVERY = "mymod:last_silence_recovery";
    /**
     * Holds the currentTime of the last integrity charge, with the same default of 0.
     */
    private static final String KEY_LAST_ABSORB = "mymod:last_silence_absorb";
    // 记录每位玩家冻结过的投射物，以便在任何情况下都能释放
    private static final Map<UUID, Set<Projectile>> FROZEN = new HashMap<>();

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Returns unless the target is a Player and m_5776_ is false, so the ServerLevel cast
        // further down can be made.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_()) return;

        CompoundTag data = player.getPersistentData();
        ItemStack offhand = player.m_21206_();

        if (!(offhand.m_41720_() instanceof SilenceShieldItem)) return;
        if (offhand.m_41784_().m_128471_(SilenceShieldItem.NBT_IS_BROKEN)) return;

        float amount = event.getAmount();
        long currentTime = player.m_9236_().m_46467_();
        boolean isUsingShield = player.m_6117_() && player.m_21211_() == offhand;

        // The hit is cancelled on every pass, but repair and effects run at most once per 10
        // ticks. A hit of 0.3 rounds to 0 and is lifted to 1 by Math.max, while a hit of 1.6
        // repairs 2.
        if (amount <= FILTER_THRESHOLD) {
            event.setCanceled(true);
            long lastRec = data.m_128454_(KEY_LAST_RECOVERY);
            if (currentTime - lastRec >= 10) {
                SilenceShieldItem.repairIntegrity(offhand, Math.max(1, Math.round(amount)));
                data.m_128356_(KEY_LAST_RECOVERY, currentTime);
                ServerLevel serverLevel = (ServerLevel) player.m_9236_();
                serverLevel.m_8767_(ParticleTypes.f_123789_,
                        player.m_20185_(), player.m_20186_() + 1.1, player.m_20189_(),
                        15, 0.2, 0.2, 0.2, 0.05);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11915_, SoundSource.PLAYERS, 0.5f, 0.1f);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 0.5f);
            }
        } else if (isUsingShield) {
            // Every hit is cancelled while the shield is raised, but integrity is charged at most
            // once per 4 ticks, so further hits inside that window cost nothing.
            event.setCanceled(true);
            long lastAbs = data.m_128454_(KEY_LAST_ABSORB);
            if (currentTime - lastAbs >= 4) {
                // Checked before damageIntegrity so it reads the integrity the shield had before
                // the hit. With integrity 40 and a hit of 60, 40 − 60 = −20 ≤ 0, so the
                // advancement is awarded.
                if (amount > 50.0f) {
                    float currentInteg = SilenceShieldItem.getIntegrity(offhand);
                    if (currentInteg - amount <= 0) {
                        if (player instanceof ServerPlayer sp) {
                            AdvancementHelper.awardAdvancement(sp, "whale_fall");
                        }
                    }
                }
                // The amount is rounded to an int, so a hit of 7.5 costs 8.
                SilenceShieldItem.damageIntegrity(offhand, Math.round(amount), player);
                data.m_128356_(KEY_LAST_ABSORB, currentTime);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 0.5f);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKnockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof Player player) {
            ItemStack offhand = player.m_21206_();
            if (offhand.m_41720_() instanceof SilenceShieldItem && !offhand.m_41784_().m_128471_(SilenceShieldItem.NBT_IS_BROKEN)) {
                if (player.m_6117_() && player.m_21211_() == offhand) {
                    // Applies only while the shield is raised, and is not limited by the absorb
                    // cooldown.
                    event.setStrength(0.0f);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onVibration(NoteBlockEvent.Play event) {
    }

    @SubscribeEvent
    public static void onVanillaGameEvent(VanillaGameEvent event) {
        if (event.getCause() instanceof Player player) {
             ItemStack offhand = player.m_21206_();
             if (offhand.m_41720_() instanceof SilenceShieldItem && !offhand.m_41784_().m_128471_(SilenceShieldItem.NBT_IS_BROKEN)) {
             }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the START phase and only on the side where m_5776_ is false.
        if (event.phase != TickEvent.Phase.START || event.player.m_9236_().m_5776_()) return;

        Player player = event.player;
        ItemStack offhand = player.m_21206_();
        CompoundTag playerData = player.getPersistentData();

        boolean isCurrentlyUsing = player.m_6117_()
                && player.m_21211_() == offhand
                && offhand.m_41720_() instanceof SilenceShieldItem
                && !offhand.m_41784_().m_128471_(SilenceShieldItem.NBT_IS_BROKEN);

        // Tracks the previous tick's state, so the release branch below runs once, on the first
        // tick the shield is no longer raised.
        boolean wasUsing = playerData.m_128471_("mymod:was_using_silence");

        if (isCurrentlyUsing) {
            playerData.m_128379_("mymod:was_using_silence", true);
            ServerLevel serverLevel = (ServerLevel) player.m_9236_();

            // 1. 结界范围
            AABB area = player.m_20191_().m_82400_(8.0D);
            // Copied into an ArrayList so the tridents found by GrandJudgmentManager can be
            // appended.
            List<Projectile> projectiles = new ArrayList<>(serverLevel.m_45976_(Projectile.class, area));
            
            // 将“千鸟正义”投射物也纳入冻结范围
            List<ThunderTridentEntity> grandTridents = GrandJudgmentManager.releaseInside(serverLevel, area);
            for (ThunderTridentEntity tte : grandTridents) {
                // Skips tridents already found by the box search, so none is handled twice in one
                // tick.
                if (!projectiles.contains(tte)) {
                    projectiles.add(tte);
                }
            }

            for (Projectile p : projectiles) {
                // 处理千鸟投射物
                if (p instanceof ThunderTridentEntity tte) {
                    if (tte.isEnhanced()) {
                        tte.dispelGrandProjection();
                        
                        // 成就记账 - 针对此投射物对特定玩家记账
                        String timerKey = "mymod:freeze_timer_" + player.m_20148_().toString();
                        int currentTicks = p.getPersistentData().m_128451_(timerKey);
                        currentTicks++;
                        p.getPersistentData().m_128405_(timerKey, currentTicks);
                        
                        // The count goes up once per tick while the trident is enhanced, so 24 × 5
                        // = 120 ticks of freezing award the advancement on that tick and on every
                        // later one.
                        if (currentTicks >= 24 * 5 && player instanceof ServerPlayer sp) {
                            AdvancementHelper.awardAdvancement(sp, "the_day_the_heavens_fell_silent");
                        }
                    }
                }
                
                // Velocity is zeroed and m_20242_(true) is applied again on every tick, so the
                // projectile cannot keep moving between ticks.
                p.m_20256_(Vec3.f_82478_);
                p.m_20242_(true);
                // Kept in FROZEN so releaseProjectiles can find the projectile even if it ends up
                // outside its 16-block search.
                FROZEN.computeIfAbsent(player.m_20148_(), k -> new HashSet<>()).add(p);
                
                if (player.f_19797_ % 2 == 0) p.f_19864_ = true;

                // Tridents get the struggle effects and drain the shield; other projectiles only
                // get a particle every 10 ticks.
                if (p instanceof ThunderTridentEntity) {
                    handleTridentStruggle(serverLevel, p, player, offhand);
                } else if (player.f_19797_ % 10 == 0) {
                    serverLevel.m_8767_(ParticleTypes.f_123765_, p.m_20185_(), p.m_20186_(), p.m_20189_(), 1, 0.0, 0.0, 0.0, 0.01);
                }

                // The flag makes the capture effect and sound play only on the first tick a
                // projectile is frozen; releaseProjectiles clears it, so a later capture plays
                // them again.
                if (!p.getPersistentData().m_128471_("mymod:silence_frozen")) {
                    p.getPersistentData().m_128379_("mymod:silence_frozen", true);
                    drawCaptureEffect(serverLevel, p.m_20182_());
                    serverLevel.m_5594_(null, p.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 1.5f);
                }
            }
        } else if (wasUsing) {
            playerData.m_128473_("mymod:was_using_silence");
            releaseProjectiles(player);
        }
    }

    /**
     * Called once per tick for each frozen trident, so two tridents drain the shield twice as
     * fast. Each trident drains 4 integrity every 5 ticks, which is 80 over 100 ticks.
     */
    private static void handleTridentStruggle(ServerLevel level, Projectile p, Player player, ItemStack offhand) {
        RandomSource random = player.m_217043_();
        int tick = player.f_19797_;
        double jitter = 0.08;
        // Each axis moves by (r − 0.5) × 0.08 with r in [0, 1), which is at most ±0.04 per tick.
        p.m_6034_(p.m_20185_() + (random.m_188500_() - 0.5) * jitter, p.m_20186_() + (random.m_188500_() - 0.5) * jitter, p.m_20189_() + (random.m_188500_() - 0.5) * jitter);
        
        playHighTierStruggleSound(level, p.m_20183_(), tick);
        
        if (tick % 2 == 0) level.m_8767_(ParticleTypes.f_175830_, p.m_20185_(), p.m_20186_(), p.m_20189_(), 10, 0.2, 0.2, 0.2, 0.5);
        if (tick % 8 == 0) {
            level.m_8767_(ParticleTypes.f_123789_, p.m_20185_(), p.m_20186_(), p.m_20189_(), 20, 0.4, 0.4, 0.4, 0.15);
            if (random.m_188501_() < 0.2f) level.m_8767_(ParticleTypes.f_123747_, p.m_20185_(), p.m_20186_(), p.m_20189_(), 1, 0, 0, 0, 0.0);
        }
        // 挣扎期间持续消耗护盾完整度
        if (tick % 5 == 0) SilenceShieldItem.damageIntegrity(offhand, 4, player);
    }

    /**
     * Timing is keyed to the player's f_19797_ value, passed in as tick.
     */
    private static void playHighTierStruggleSound(ServerLevel level, BlockPos pos, int tick) {
        if (tick % 40 == 0) {
            level.m_5594_(null, pos, SoundEvents.f_11737_, SoundSource.PLAYERS, 1.5f, 0.5f);
        }
        
        if (tick % 10 == 0) {
            // This line runs only when tick % 10 == 0, so tick % 20 is 0 or 10, and the pitch is
            // 0.8 or 0.9.
            level.m_5594_(null, pos, SoundEvents.f_215762_, SoundSource.PLAYERS, 1.2f, 0.8f + (tick % 20) * 0.01f);
        }
        
        // Rolled on every call, so with one trident these sounds play on about one tick in ten.
        if (level.f_46441_.m_188501_() < 0.1f) {
            level.m_5594_(null, pos, SoundEvents.f_12557_, SoundSource.PLAYERS, 0.4f, 0.5f);
            level.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.3f, 0.1f);
        }
    }

    private static void drawCaptureEffect(ServerLevel level, Vec3 pos) {
        level.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0.0);
        double radius = 0.6; 
        // Places 8 particles at 45° steps on a ring of radius 0.6 at the projectile's height.
        for (int i = 0; i < 360; i += 45) {
            double rad = Math.toRadians(i);
            double x = pos.f_82479_ + Math.cos(rad) * radius;
            double z = pos.f_82481_ + Math.sin(rad) * radius;
            level.m_8767_(ParticleTypes.f_123810_, x, pos.f_82480_, z, 1, 0, 0, 0, 0.01);
        }
        // Draws a small cross along the x and z axes, stepping by 0.2 between −0.4 and 0.4.
        for (double offset = -0.4; offset <= 0.4; offset += 0.2) {
            level.m_8767_(ParticleTypes.f_123751_, pos.f_82479_ + offset, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0.0);
            level.m_8767_(ParticleTypes.f_123751_, pos.f_82479_, pos.f_82480_, pos.f_82481_ + offset, 1, 0, 0, 0, 0.0);
        }
        level.m_8767_(ParticleTypes.f_123771_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 5, 0.1, 0.1, 0.1, 0.05);
    }

    private static void releaseProjectiles(Player player) {
        Level level = player.m_9236_();
        // Searches a box twice as wide as the 8-block freeze box so projectiles that drifted are
        // still found.
        AABB area = player.m_20191_().m_82400_(16.0D);
        List<Projectile> projectiles = new ArrayList<>(level.m_45976_(Projectile.class, area));
        // Removes the player's FROZEN entry and merges its projectiles into the list.
        Set<Projectile> tracked = FROZEN.remove(player.m_20148_());
        if (tracked != null) {
            for (Projectile tp : tracked) {
                if (!projectiles.contains(tp)) projectiles.add(tp);
            }
        }
        String timerKey = "mymod:freeze_timer_" + player.m_20148_().toString();
        for (Projectile p : projectiles) {
             // Only projectiles still carrying the frozen flag are released, so others caught in
             // the box are left as they are.
             if (p.getPersistentData().m_128471_("mymod:silence_frozen")) {
                p.getPersistentData().m_128473_("mymod:silence_frozen");
                
                p.m_20242_(false);
                p.m_20256_(new Vec3(0, -0.01, 0));
                
                // Only this player's timer is removed; timers other players keep on the same
                // trident stay.
                p.getPersistentData().m_128473_(timerKey); // 清理该玩家专用的计时器
                
                // 矢量恢复逻辑
                p.getPersistentData().m_128473_("mymod:silence_frozen");
                p.m_20242_(false);
                // This assignment overwrites the one above, so the released velocity ends up as
                // (0, −0.05, 0).
                p.m_20256_(new Vec3(0, -0.05, 0)); // 给一个初始向下的“惯性下坠”矢量
                p.f_19864_ = true;
            }
        }
    }
    
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        releaseOnExit(event.getEntity());
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof Player player && !player.m_9236_().m_5776_()) {
            releaseOnExit(player);
        }
    }

    private static void releaseOnExit(Player player) {
        // Either the flag or a FROZEN entry is enough to trigger a release, so projectiles are let
        // go on logout or death even when the tick handler never saw the shield lowered.
        if (player.getPersistentData().m_128471_("mymod:was_using_silence") || FROZEN.containsKey(player.m_20148_())) {
            player.getPersistentData().m_128473_("mymod:was_using_silence");
            releaseProjectiles(player);
        }
    }

    /**
     * Unlike the attack and knockback handlers, this one only needs the unbroken shield in the
     * offhand and does not require it to be raised. Only events that report themselves as
     * cancelable are cancelled.
     */
    @SubscribeEvent
    public static void onGameEvent(VanillaGameEvent event) {
        if (event.getCause() instanceof Player player) {
            ItemStack offhand = player.m_21206_();
            if (offhand.m_41720_() instanceof SilenceShieldItem && !offhand.m_41784_().m_128471_(SilenceShieldItem.NBT_IS_BROKEN)) {
                if (event.isCancelable()) {
                    event.setCanceled(true);
                }
            }
        }
    }
}
