/*
 * Intercepts lethal damage to a server player. If the player carries the item and
 * VoidWalkerStateHandler.startAutomatic succeeds, the damage is cancelled and the automatic void
 * walk takes the hit's place. LOWEST priority means it judges the amount after higher-priority
 * listeners have run. It stands aside for one damage source and for two other protective states.
 */
package com.example.mymod.VoidWalker;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.Paladin.PaladinHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VoidWalkerAutoActivationHandler {
    private VoidWalkerAutoActivationHandler() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (event.isCanceled() || event.getAmount() <= 0F) {
            return;
        }
        // Only lethal damage triggers the automatic escape
        if (event.getAmount() < player.m_21223_() + player.m_6103_() || player.m_21224_()) {
            return;
        }

        if (event.getSource().m_276093_(ModDamageSources.TRIBULATION_LIGHTNING)) {
            return;
        }

        CompoundTag persistentData = player.getPersistentData();
        // When the GuardianStatus flag or an active Paladin sacrifice is present, the hit is left
        // untouched for those to deal with.
        if (persistentData.m_128471_("GuardianStatus")
                || PaladinHandler.isSacrificeActive(player)) {
            return;
        }

        ItemStack voidWalker = findVoidWalker(player);
        // The damage is cancelled only when a start actually succeeds; during cooldown, in
        // spectator mode or while already active, the hit still lands.
        if (voidWalker.m_41619_()
                || !VoidWalkerStateHandler.startAutomatic(player)) {
            return;
        }

        event.setCanceled(true);
    }

    /**
     * Searches f_35974_ first, then f_35976_, and returns the first matching stack or the shared
     * empty stack. The caller only tests the result for emptiness.
     */
    private static ItemStack findVoidWalker(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(MyMod.VOID_WALKER.get())) {
                return stack;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_150930_(MyMod.VOID_WALKER.get())) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }
}
