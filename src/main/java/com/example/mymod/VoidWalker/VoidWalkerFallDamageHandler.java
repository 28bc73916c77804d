/*
 * Softens falls for players tied to the void walk. A one-shot immunity flag, left behind when a
 * walk ends, cancels the next fall entirely, and merely carrying the item scales fall damage down.
 */
package com.example.mymod.VoidWalker;

import com.example.mymod.MyMod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VoidWalkerFallDamageHandler {

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        // The flag is cleared by the first fall event that sees it, so it covers a single landing,
        // and the return skips the multiplier for that fall.
        if (data.m_128471_("VoidWalkerFallImmune")) {
            event.setCanceled(true);
            data.m_128379_("VoidWalkerFallImmune", false);
            return;
        }

        if (hasVoidWalker(player)) {
            // Multiplies rather than sets, so other listeners' changes survive: a multiplier of
            // 1.0 becomes 0.3, cutting the damage by 70 percent.
            event.setDamageMultiplier(event.getDamageMultiplier() * 0.3f);
        }
    }

    private static boolean hasVoidWalker(Player player) {
        return player.m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_150930_(MyMod.VOID_WALKER.get()))
                || player.m_150109_().f_35976_.stream().anyMatch(stack -> stack.m_150930_(MyMod.VOID_WALKER.get()));
    }
}
