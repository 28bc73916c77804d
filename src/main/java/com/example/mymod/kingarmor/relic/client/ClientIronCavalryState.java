/*
 * Client copy of the iron cavalry mode, set by server states through update and read by the input
 * handler and HUD. onClientTick adds to chargeTicks up to CHARGE_TICKS while running and not
 * winding up, which gives chargeProgress from 0 to 1. While active it sets the player's and
 * current vehicle's m_274367_ value to 5.0 and remembers the values they had before. clear puts
 * those values back on END or on a level change.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.networking.IronCavalryStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientIronCavalryState {
    /**
     * Progress reaches 1.0 after 40 counted ticks; 20 ticks gives 0.5.
     */
    private static final int CHARGE_TICKS = 40;

    private static boolean active;
    private static boolean running;
    private static boolean windingUp;
    private static int chargeTicks;
    private static Object lastLevel;
    private static Entity stepVehicle;
    /**
     * These defaults are put back if START arrived without a player or no vehicle value was
     * recorded.
     */
    private static float originalPlayerStepHeight = 0.6F;
    private static float originalVehicleStepHeight = 1.0F;

    private ClientIronCavalryState() {}

    public static void update(IronCavalryStatePacket.State state) {
        switch (state) {
            case START -> {
                Minecraft minecraft = Minecraft.m_91087_();
                // The player's value is recorded at START, before onClientTick begins setting it
                // to 5.0.
                if (minecraft.f_91074_ != null) {
                    originalPlayerStepHeight = minecraft.f_91074_.m_274421_();
                }
                active = true;
                running = false;
                windingUp = false;
                chargeTicks = 0;
            }
            case GLAIVE_READY -> {
                active = true;
                running = true;
                windingUp = false;
                // GLAIVE_READY sets the charge to full at once instead of waiting 40 ticks.
                chargeTicks = CHARGE_TICKS;
            }
            case STRIKE_WINDUP -> {
                active = true;
                running = true;
                windingUp = true;
                chargeTicks = 0;
            }
            // Recovery starts from 0 with running set and windingUp clear, so the tick handler
            // charges it again.
            case STRIKE_RECOVER -> {
                active = true;
                running = true;
                windingUp = false;
                chargeTicks = 0;
            }
            case END -> clear();
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isWindingUp() {
        return windingUp;
    }

    public static float chargeProgress() {
        return Math.min(1.0F, chargeTicks / (float) CHARGE_TICKS);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Leaving a level clears the state, so a mode left over from the old level is not kept.
        if (minecraft.f_91073_ != lastLevel) {
            clear();
            lastLevel = minecraft.f_91073_;
        }
        if (active && running && !windingUp && chargeTicks < CHARGE_TICKS) {
            ++chargeTicks;
        }
        if (active && minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_274367_(5.0F);
            Entity vehicle = minecraft.f_91074_.m_20202_();
            // On a vehicle change the previous vehicle's value is restored first, then the new
            // one's is read before it is overwritten with 5.0.
            if (vehicle != null && vehicle != stepVehicle) {
                restoreVehicleStepHeight();
                stepVehicle = vehicle;
                originalVehicleStepHeight = vehicle.m_274421_();
            }
            // stepVehicle is kept after dismounting and still set to 5.0 until a vehicle change or
            // clear.
            if (stepVehicle != null) {
                stepVehicle.m_274367_(5.0F);
            }
        }
    }

    private static void clear() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_274367_(originalPlayerStepHeight);
        }
        restoreVehicleStepHeight();
        active = false;
        running = false;
        windingUp = false;
        chargeTicks = 0;
    }

    private static void restoreVehicleStepHeight() {
        // The write is skipped when m_213877_() is true; the reference is dropped either way.
        if (stepVehicle != null && !stepVehicle.m_213877_()) {
            stepVehicle.m_274367_(originalVehicleStepHeight);
        }
        stepVehicle = null;
    }
}
