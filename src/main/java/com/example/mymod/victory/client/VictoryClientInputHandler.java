/*
 * Controls the local player's input around the Victory weapon. While VictoryVisualRenderer reports
 * the local ultimate as active, highest-priority listeners cancel attack, use and pick-block keys,
 * zero movement input, block scrolling and stop container screens from opening. Otherwise, holding
 * Victory in the main hand replaces vanilla attacks. Each press, and each client tick the attack
 * key stays down, goes through requestAttack. requestAttack swings locally and sends a
 * VictoryAttackPacket at most once per 10 game ticks.
 */
package com.example.mymod.victory.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.VictoryAttackPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryClientInputHandler {
    /**
     * Game time before which no further attack request is sent; key presses and held-key repeats
     * share it.
     */
    private static long nextAttackTick;
    private static ClientLevel lastLevel;

    private VictoryClientInputHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLockedInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!VictoryVisualRenderer.isLocalUltimateActive()) {
            return;
        }
        if (event.isAttack() || event.isUseItem() || event.isPickBlock()) {
            event.setCanceled(true);
            if (event.isAttack()) {
                // Also keeps the hand from swinging for the cancelled attack.
                event.setSwingHand(false);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!VictoryVisualRenderer.isLocalUltimateActive()) {
            return;
        }
        // Clears both impulse values and all six key flags on each input update, so the player
        // stays in place.
        event.getInput().f_108566_ = 0.0F;
        event.getInput().f_108567_ = 0.0F;
        event.getInput().f_108568_ = false;
        event.getInput().f_108569_ = false;
        event.getInput().f_108570_ = false;
        event.getInput().f_108571_ = false;
        event.getInput().f_108572_ = false;
        event.getInput().f_108573_ = false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (VictoryVisualRenderer.isLocalUltimateActive()) {
            // Cancelling the scroll keeps the selected hotbar slot, and so the held item, from
            // changing.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Only container screens are blocked; other screens still open.
        if (VictoryVisualRenderer.isLocalUltimateActive() && event.getNewScreen() instanceof AbstractContainerScreen<?>) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (!isHoldingVictory(minecraft)) {
            return;
        }

        // The vanilla attack is replaced. The swing happens in requestAttack instead, and only
        // when the cooldown allows it.
        event.setCanceled(true);
        event.setSwingHand(false);
        requestAttack(minecraft);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Another level has its own game time, so the cooldown is reset rather than compared
        // against a time from the old level.
        if (minecraft.f_91073_ != lastLevel) {
            lastLevel = minecraft.f_91073_;
            nextAttackTick = 0L;
        }
        if (VictoryVisualRenderer.isLocalUltimateActive()) {
            return;
        }
        // Repeats attacks while the f_92096_ key mapping is held, but not while a screen
        // (f_91080_) is open.
        if (!isHoldingVictory(minecraft) || minecraft.f_91080_ != null || !minecraft.f_91066_.f_92096_.m_90857_()) {
            return;
        }

        requestAttack(minecraft);
    }

    private static void requestAttack(Minecraft minecraft) {
        if (minecraft.f_91074_ == null || VictoryVisualRenderer.isLocalUltimateActive()) {
            return;
        }
        long gameTime = minecraft.f_91074_.m_9236_().m_46467_();
        // For example, a request at game time 100 sets the next allowed time to 110, so requests
        // from 101 to 109 are ignored.
        if (gameTime < nextAttackTick) {
            return;
        }
        nextAttackTick = gameTime + 10L;
        minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        ModMessages.sendToServer(new VictoryAttackPacket());
    }

    private static boolean isHoldingVictory(Minecraft minecraft) {
        // Compares the main-hand stack against the registered MyMod.VICTORY item.
        return minecraft.f_91074_ != null && minecraft.f_91074_.m_21205_().m_150930_(MyMod.VICTORY.get());
    }
}
