/*
 * Spawns 16 particles in a ring around the feet of a player wearing all four King pieces, once
 * every 100 ticks, from the END phase of player ticks.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;

import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side particle ring for the King's armor aura.
 * Spawns particles around players wearing the full King's armor set.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class KingAuraRenderer {
    
    @SubscribeEvent
    public static void onClientTick(TickEvent.PlayerTickEvent evt) {
        // Player ticks fire in two phases, and acting only on END stops the ring from spawning
        // twice per tick.
        if (evt.phase != TickEvent.Phase.END) return;
        Player player = evt.player;
        Level world = player.m_20193_();
        // Returns unless m_5776_ is true for the level and the King set is worn.
        if (!world.m_5776_() || !hasFullSet(player)) return;
        
        // Only add subtle aura particles
        if (evt.player.f_19797_ % 100 == 0) { // Every 5 seconds
            double x = player.m_20185_();
            double y = player.m_20186_() + 0.1; // Closer to feet
            double z = player.m_20189_();

            // Simple ground-level ring only
            for (int i = 0; i < 16; i++) {
                // Each step adds 22.5 degrees at radius 0.7; e.g. i = 4 gives angle π/2, so dx = 0
                // and dz = 0.7.
                double angle = 2 * Math.PI * i / 16;
                double dx = Math.cos(angle) * 0.7;
                double dz = Math.sin(angle) * 0.7;
                world.m_7106_(
                    ParticleTypes.f_123809_,
                    x + dx, y, z + dz, 
                    0, 0.02, 0 // Very slow upward drift
                );
            }
            
        }
    }
    
    /**
     * Slot 3 to slot 0 must hold crown, chestplate, leggings and boots; an empty or different item
     * in any slot returns false.
     */
    private static boolean hasFullSet(Player player) {
        NonNullList<ItemStack> inv = player.m_150109_().f_35975_;
        return inv.get(3).m_41720_() == MyMod.KINGS_CROWN.get()
            && inv.get(2).m_41720_() == MyMod.KINGS_CHESTPLATE.get()
            && inv.get(1).m_41720_() == MyMod.KINGS_LEGGINGS.get()
            && inv.get(0).m_41720_() == MyMod.KINGS_BOOTS.get();
    }
}
