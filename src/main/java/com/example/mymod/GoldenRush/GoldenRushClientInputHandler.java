/*
 * Client-side input for the golden rush weapon. A key press asks the server for a dash if the held
 * stack's radiance covers the cost. Vanilla attack triggers are cancelled while the weapon is
 * held. Each client tick sends the held state of the attack key as a hymn on or off packet.
 * clientIsHymning remembers the last state sent, so packets go out only on a change, and
 * stopHymning resets it when a screen opens or the player stops holding the weapon.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.MyMod;
import com.example.mymod.client.MyModClient;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PerformDashPacket;
import com.example.mymod.networking.SyncHymnStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GoldenRushClientInputHandler {

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {

        Minecraft mc = Minecraft.m_91087_();
        // With no local player, or with any screen open, key presses are ignored.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;


        // Each check consumes one queued press of the binding.
        if (MyModClient.ModKeyBindings.GOLDEN_RUSH_KEY.m_90859_()) {
            ItemStack stack = mc.f_91074_.m_21205_();


            if (stack.m_150930_(MyMod.GOLDEN_RUSH.get())) {
                // The radiance check is done on the client so that no packet is sent when the
                // stack cannot pay.
                double cost = com.example.mymod.GoldenRush.GoldenRushDashHandler.getDashCost(mc.f_91074_);



                // Only ask the server to dash when enough radiance is stored
                if (RadianceHelper.getRadiance(stack) >= cost) {
                     ModMessages.sendToServer(new PerformDashPacket());
                }
            }

        }
    }

    /**
     * The last hymn state sent to the server; ticks compare against it to avoid sending duplicate
     * packets.
     */
    private static boolean clientIsHymning = false;

    @SubscribeEvent
    public static void onLeftClickTrigger(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }

        ItemStack heldItem = mc.f_91074_.m_21205_();


        // Cancelling stops the vanilla attack, so holding attack only drives the hymn through the
        // tick poll below.
        if (event.isAttack() && heldItem.m_150930_(MyMod.GOLDEN_RUSH.get())) {

            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is used, so the check runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();


        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            // With no player or level there is no connection, so the flag is reset without sending
            // a packet.
            clientIsHymning = false;
            return;
        }

        if (mc.f_91080_ != null) {
            // Opening any screen ends the hymn and tells the server once.
            stopHymning();
            return;
        }

        ItemStack heldItem = mc.f_91074_.m_21205_();
        if (heldItem.m_150930_(MyMod.GOLDEN_RUSH.get())) {

            // Holding attack with the weapon keeps the hymn going; only changes are sent
            boolean isAttackKeyDown = mc.f_91066_.f_92096_.m_90857_();
            // Pressing attack sends true once; holding it sends nothing more; releasing it sends
            // false once.
            if (isAttackKeyDown != clientIsHymning) {
                clientIsHymning = isAttackKeyDown;

                ModMessages.sendToServer(new SyncHymnStatePacket(clientIsHymning));
            }
        }

        else if (clientIsHymning) {
            stopHymning();
        }
    }

    private static void stopHymning() {
        // The guard means false is sent only once per hymn.
        if (!clientIsHymning) return;
        clientIsHymning = false;
        ModMessages.sendToServer(new SyncHymnStatePacket(false));
    }
}
