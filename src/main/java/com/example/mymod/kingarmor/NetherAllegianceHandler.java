/*
 * Keeps the mob types listed in NETHER_MINIONS from targeting a server player who wears all four
 * King's armour pieces. The truce lasts until that player hits one of those mobs. The attack
 * handler then stores an expiry value in the player's persistent data and calls
 * PunishmentSquadHandler. Both handlers read that value through isPeaceBroken, so while it has not
 * passed, targeting goes ahead normally.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class NetherAllegianceHandler {

    /**
     * Key of the long expiry value in the player's persistent data; both the writer and
     * isPeaceBroken use it.
     */
    private static final String PEACE_BROKEN_KEY = "mymod:nether_peace_broken_until";
    private static final Set<EntityType<?>> NETHER_MINIONS = Set.of(EntityType.f_20511_, EntityType.f_20512_, EntityType.f_20468_, EntityType.f_20453_, EntityType.f_20551_, EntityType.f_20497_);

    @SubscribeEvent
    public static void onTargetAcquired(LivingChangeTargetEvent event) {
        if (event.getNewTarget() instanceof ServerPlayer player && NETHER_MINIONS.contains(event.getEntity().m_6095_())) {
            // The mob's new target is cleared and the event cancelled only while all four pieces
            // are worn and no unexpired break value exists.
            if (isWearingFullKingSet(player) && !isPeaceBroken(player)) {
                ((Mob) event.getEntity()).m_6710_(null);
                event.setCanceled(true);
            }
        }
    }
    
    @SubscribeEvent
    public static void onPlayerAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        // Stops when the level's m_5776_ is true, so the expiry write and squad spawn below run
        // only otherwise.
        if (player.m_9236_().m_5776_()) return;

        if (event.getTarget() instanceof Mob targetMob) {
            // The isPeaceBroken check means only the hit that breaks the truce spawns a squad;
            // further hits before expiry do nothing here.
            if (isWearingFullKingSet(player) && NETHER_MINIONS.contains(targetMob.m_6095_()) && !isPeaceBroken(player)) {
                // Expiry is the m_46467_ value plus 20 * 60 = 1200; for example, at 5000 the truce
                // stays broken until 6200.
                long breakUntil = player.m_9236_().m_46467_() + 20 * 60;
                player.getPersistentData().m_128356_(PEACE_BROKEN_KEY, breakUntil);
                PunishmentSquadHandler.spawnPunishmentSquad((ServerPlayer) player);
            }
        }
    }

    private static boolean isWearingFullKingSet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.KINGS_CROWN.get()) &&
               player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.KINGS_CHESTPLATE.get()) &&
               player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.KINGS_LEGGINGS.get()) &&
               player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.KINGS_BOOTS.get());
    }

    private static boolean isPeaceBroken(Player player) {
        CompoundTag data = player.getPersistentData();
        // False when the key is absent, so a player who never attacked counts as at peace; true
        // only while m_46467_ is strictly below the stored value, e.g. 6199 < 6200.
        return data.m_128441_(PEACE_BROKEN_KEY) && player.m_9236_().m_46467_() < data.m_128454_(PEACE_BROKEN_KEY);
    }
}
