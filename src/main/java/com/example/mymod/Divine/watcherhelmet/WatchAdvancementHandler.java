/*
 * Grants two watcher helmet advancements, each at most once, and records each completion as a flag
 * in the player's persistent data. The tick check looks for the helmet worn together with the
 * mirror shield. The hurt check uses damage saved by WatcherHelmetHandler together with a
 * CrumblingFutureUsed flag to see whether m_21223_() minus that damage reaches zero.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.MyMod;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class WatchAdvancementHandler {
    /**
     * Looks up fantasyweapons:legendary/<id> and, if that advancement exists, passes it with its
     * "impossible" criterion to m_135988_; a missing advancement is skipped without error.
     */
    private static void award(ServerPlayer p, String id) {
        Advancement adv = p.m_20194_().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + id));
        if (adv != null) p.m_8960_().m_135988_(adv, "impossible");
    }

    @SubscribeEvent
    public static void onPlayerTick_GodDoesNotReflect(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || e.player.m_20193_().m_5776_()) return;
        ServerPlayer p = (ServerPlayer) e.player;
        // The persistent flag ends the check, and the award, after the first success.
        if (p.getPersistentData().m_128471_("GodDoesNotReflectAchieved")) return;

        boolean hasWatcherHelmet = p.m_6844_(EquipmentSlot.HEAD).m_41720_() == MyMod.WATCHER_HELMET.get();
        boolean hasMirrorShield = p.m_21206_().m_41720_() == MyMod.MIRROR_SHIELD.get();

        if (hasWatcherHelmet && hasMirrorShield) {
            award(p, "god_does_not_reflect");
            p.getPersistentData().m_128379_("GodDoesNotReflectAchieved", true);
        }
    }

    @SubscribeEvent
    public static void onPlayerHurt_WhoWatchesTheWatcher(LivingHurtEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || p.m_20193_().m_5776_()) return;
        if (p.m_6844_(EquipmentSlot.HEAD).m_41720_() != MyMod.WATCHER_HELMET.get()) return;

        // Prefers the damage WatcherHelmetHandler stored for this player and falls back to the
        // event amount; e.g. m_21223_() of 6 and a stored 8 give -2, so wouldDie is true.
        float originalDamage = WatcherHelmetHandler.originalDamageMap.getOrDefault(p.m_20148_(), e.getAmount());
        boolean crumblingUsed = p.getPersistentData().m_128471_("CrumblingFutureUsed");
        boolean wouldDie = (p.m_21223_() - originalDamage) <= 0.0F;
        if (wouldDie && crumblingUsed && !p.getPersistentData().m_128471_("WhoWatchesTheWatcherAchieved")) {
            award(p, "who_watches_the_watcher");
            p.getPersistentData().m_128379_("WhoWatchesTheWatcherAchieved", true);
        }
        // Both cleanup steps run on every hurt event while the helmet is worn, after the values
        // are read, so the stored damage and the CrumblingFutureUsed flag count only for this one
        // hit.
        WatcherHelmetHandler.originalDamageMap.remove(p.m_20148_());
        p.getPersistentData().m_128473_("CrumblingFutureUsed");
    }
}
