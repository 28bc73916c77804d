/*
 * Listens on the Forge event bus for shield blocks and gives a short Resistance effect to the
 * blocking player. The effect applies only when the item in use is the registered Iron Plate
 * Shield and the block stopped some damage.
 */
package com.example.mymod.adventurer.shield;

import com.example.mymod.MyMod;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Grants Resistance I when the Iron Plate Shield blocks an incoming attack.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IronPlateShieldHandler {
    /**
     * At 20 ticks per second, 100 ticks gives five seconds of Resistance.
     */
    private static final int RESISTANCE_TICKS = 100;

    private IronPlateShieldHandler() {
    }

    /**
     * Apply Resistance I after a blocked hit unless the player already has Resistance.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onShieldBlock(ShieldBlockEvent event) {
        // Non-players, the client-side level and blocks that stopped no damage return early.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_ || event.getBlockedDamage() <= 0.0F) {
            return;
        }
        if (!player.m_21211_().m_150930_(MyMod.IRON_PLATE_SHIELD.get()) || player.m_21023_(MobEffects.f_19606_)) {
            return;
        }
        // Amplifier 0 is level I; the flags make it non-ambient, with visible particles and an
        // icon.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, RESISTANCE_TICKS, 0, false, true, true));
    }
}
