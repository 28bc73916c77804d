/*
 * Player-tick logic that, for each player holding the Lilith telescope in the scanned inventory
 * list, counts consecutive ticks in water and in a small set of coastal biomes, applies potion
 * effects while in water, and after enough coastal ticks awards an advancement that unlocks the
 * item's tooltip. Per-player state lives in static maps keyed by UUID, with inventory and biome
 * lookups cached and rechecked every 10 and 20 game ticks. Applied effects are recorded as
 * persistent-data flags, so removeTelescopeEffects strips only effects whose flag is set.
 * clearRuntimeData drops one player's entries from every map.
 */
package com.example.mymod.LilithTelescope;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class LilithTelescopeEffectHandler {

    /** 在沿海生物群系中停留所需的刻数。注意：20 TPS 下 1200 刻≈1分钟，真实时长会依服务器性能略有缩放 */
    private static final int COASTAL_TICKS_REQUIRED = 1200;

    /**
     * Between scans the cached telescopePresence value is reused, so picking up or dropping the
     * telescope is noticed up to 10 ticks late.
     */
    private static final int INVENTORY_SCAN_INTERVAL = 10;
    /**
     * The biome is only resampled this often, but coastalTicks still grows every tick from the
     * cached result, so COASTAL_TICKS_REQUIRED counts ticks, not samples.
     */
    private static final int BIOME_SAMPLE_INTERVAL = 20;
    /**
     * The gap starts only after a tick that actually applied an effect.
     */
    private static final int EFFECT_REFRESH_INTERVAL = 20;

    /**
     * Exact biome IDs counted as coastal; any other sampled biome resets the coastal counter to
     * zero.
     */
    private static final Set<ResourceLocation> COASTAL_BIOMES = Set.of(
            new ResourceLocation("minecraft","mushroom_fields"),
            new ResourceLocation("minecraft","beach"),
            new ResourceLocation("minecraft","stony_shore"),
            new ResourceLocation("minecraft","snowy_beach")
    );

    /**
     * Per-player state keyed by UUID; entries persist across ticks until resetEffectCounters or
     * clearRuntimeData removes them.
     */
    private static final Map<UUID, Integer> waterTicks = new HashMap<>();
    private static final Map<UUID, Integer> coastalTicks = new HashMap<>();
    private static final Map<UUID, Boolean> telescopePresence = new HashMap<>();
    private static final Map<UUID, Long> nextInventoryScan = new HashMap<>();
    private static final Map<UUID, Boolean> coastalPresence = new HashMap<>();
    private static final Map<UUID, Long> nextBiomeSample = new HashMap<>();
    private static final Map<UUID, Long> nextEffectRefresh = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The event fires in two phases, so handling only START counts each tick once; levels
        // where m_5776_() is true are ignored.
        if (event.phase != TickEvent.Phase.START || event.player.m_20193_().m_5776_()) return;

        var player = event.player;
        UUID id = player.m_20148_();
        long gameTime = player.m_20193_().m_46467_();

        boolean hasTelescope = telescopePresence.getOrDefault(id, false);
        // A missing entry forces a scan, so a player's first tick never relies on the default
        // false.
        if (!telescopePresence.containsKey(id) || gameTime >= nextInventoryScan.getOrDefault(id, 0L)) {
            hasTelescope = hasTelescope(player);
            telescopePresence.put(id, hasTelescope);
            nextInventoryScan.put(id, gameTime + INVENTORY_SCAN_INTERVAL);
        }

        // Without the telescope, water and coastal progress restarts from zero and flagged effects
        // are removed; only the inventory cache survives so scans stay throttled.
        if (!hasTelescope) {
            resetEffectCounters(id);
            removeTelescopeEffects(player);
            return;
        }

        boolean unlocked = player.getPersistentData().m_128471_("TelescopeAchieved");
        boolean inWater = player.m_20070_();

        // waterTicks counts consecutive in-water ticks; each tick out of water zeroes it and
        // strips flagged effects.
        if (inWater) {
            waterTicks.put(id, waterTicks.getOrDefault(id, 0) + 1);
        } else {
            waterTicks.put(id, 0);
            // 出水就移除所有望远镜相关效果
            removeTelescopeEffects(player);
        }

        boolean isCoastal = coastalPresence.getOrDefault(id, false);
        if (!coastalPresence.containsKey(id) || gameTime >= nextBiomeSample.getOrDefault(id, 0L)) {
            isCoastal = isCoastalBiome(player);
            coastalPresence.put(id, isCoastal);
            nextBiomeSample.put(id, gameTime + BIOME_SAMPLE_INTERVAL);
        }

        // Example: 1200 consecutive ticks with a coastal sample make ticks reach 1200 and trigger
        // the award; a single non-coastal sample in between resets it to 0.
        if (isCoastal) {
            int ticks = coastalTicks.getOrDefault(id, 0) + 1;
            coastalTicks.put(id, ticks);

            // unlocked was read at the start of this tick, so once awardLilithWatch sets
            // TelescopeAchieved the next tick stops calling it.
            if (!unlocked && ticks >= COASTAL_TICKS_REQUIRED && player instanceof ServerPlayer sp) {
                awardLilithWatch(sp);
            }
        } else {
            coastalTicks.put(id, 0);
        }

        // The stored refresh time defaults to 0, so the first eligible tick applies effects
        // immediately; later ones wait for the refresh interval.
        if (gameTime < nextEffectRefresh.getOrDefault(id, 0L)) return;

        boolean refreshed = false;
        if (!unlocked) {
            // 未解锁：在水中连续 3 秒后给予效果
            if (waterTicks.getOrDefault(id, 0) >= 60) {
                // Each effect lasts 400 ticks and is reapplied at most every 20, so it stays
                // active while the conditions hold.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 400, 0, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 400, 0, false, false));
                var data = player.getPersistentData();
                // This flag lets removeTelescopeEffects remove exactly these two effects later.
                data.m_128379_("TelescopeUnderwater", true);
                refreshed = true;
            }
        } else {
            // 已解锁：在水中给予潮涌能量（conduit_power）
            if (inWater) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19592_, 400, 0, false, false)); // CONDUIT_POWER
                player.getPersistentData().m_128379_("TelescopeConduit", true);
                refreshed = true;
            }
        }

        // A tick that applied nothing leaves the refresh time alone, so the check repeats on the
        // next tick.
        if (refreshed) {
            nextEffectRefresh.put(id, gameTime + EFFECT_REFRESH_INTERVAL);
        }
    }

    private static boolean hasTelescope(Player p) {
        var inv = p.m_150109_();
        for (var it : inv.f_35974_) {
            // Stacks whose m_41619_() is true are skipped; the first matching stack ends the scan.
            if (!it.m_41619_() && it.m_41720_() == MyMod.LILITH_TELESCOPE.get()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCoastalBiome(Player p) {
        var level = p.m_20193_();
        // A biome holder with no key gives a null ID, which counts as non-coastal.
        Holder<Biome> holder = level.m_204166_(p.m_20183_());
        ResourceLocation bid = holder.m_203543_()
                .map(ResourceKey::m_135782_)
                .orElse(null);
        return bid != null && COASTAL_BIOMES.contains(bid);
    }

    private static void awardLilithWatch(ServerPlayer sp) {
        var srv = sp.m_20194_();
        var loc = new ResourceLocation("fantasyweapons", "legendary/lilith_watch");
        Advancement adv = srv.m_129889_().m_136041_(loc);
        // With no advancement under this ID nothing is set, so the next coastal tick calls this
        // again.
        if (adv == null) return;
        sp.m_8960_().m_135988_(adv, "impossible");

        sp.m_240418_(
                Component.m_237115_("chat.fantasyweapons.lilith_awakening")
                        .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC),
                false
        );
        // Only matching stacks in this list get UnlockedTooltip; other telescope stacks keep the
        // locked name and tooltip.
        for (var stack : sp.m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_41720_() == MyMod.LILITH_TELESCOPE.get()) {
                stack.m_41784_().m_128379_("UnlockedTooltip", true);
            }
        }
        // onPlayerTick reads this flag as unlocked, switching the in-water reward from the two
        // timed effects to f_19592_ whenever in water.
        sp.getPersistentData().m_128379_("TelescopeAchieved", true);
    }

    private static void removeTelescopeEffects(Player p) {
        var data = p.getPersistentData();
        // Each effect is removed only when its flag shows it was applied here, and the flag is
        // cleared so repeated calls do nothing.
        if (data.m_128471_("TelescopeUnderwater")) {
            p.m_21195_(MobEffects.f_19608_);
            p.m_21195_(MobEffects.f_19611_);
            data.m_128473_("TelescopeUnderwater");
        }
        if (data.m_128471_("TelescopeConduit")) {
            p.m_21195_(MobEffects.f_19592_);
            data.m_128473_("TelescopeConduit");
        }
    }

    /**
     * telescopePresence and nextInventoryScan are kept so inventory scans stay throttled while the
     * player lacks the telescope.
     */
    private static void resetEffectCounters(UUID playerId) {
        waterTicks.remove(playerId);
        coastalTicks.remove(playerId);
        coastalPresence.remove(playerId);
        nextBiomeSample.remove(playerId);
        nextEffectRefresh.remove(playerId);
    }

    public static void clearRuntimeData(UUID playerId) {
        // Together with the two removals below this clears the player's entry from all seven maps.
        resetEffectCounters(playerId);
        telescopePresence.remove(playerId);
        nextInventoryScan.remove(playerId);
    }
}
