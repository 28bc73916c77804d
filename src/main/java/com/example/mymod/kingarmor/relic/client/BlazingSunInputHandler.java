/*
 * Turns client attack and use key presses into BlazingSunLeapPacket messages. While
 * ClientIronCavalryState is active, use sends STOMP and attack sends STRIKE. Otherwise an attack
 * while holding BLAZING_SUN sends BEGIN once and latches. The tick handler then sends RELEASE when
 * f_92096_ reports not down, or CANCEL through cancel when the level changes or the hold
 * conditions fail. BEGIN and RELEASE carry the same initialTargetId.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.BlazingSunLeapPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlazingSunInputHandler {
    /**
     * True from BEGIN until RELEASE or CANCEL; it keeps repeated trigger events during one hold
     * from sending more than one BEGIN.
     */
    private static boolean attackLatched;
    /**
     * -1 means no entity was under the crosshair when BEGIN was sent.
     */
    private static int initialTargetId = -1;
    private static ClientLevel lastLevel;

    private BlazingSunInputHandler() {}

    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is handled without a player or while f_91080_ is set.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
            return;
        }
        // The use check comes before the attack filter, since a use event would otherwise return
        // at the isAttack test.
        if (ClientIronCavalryState.isActive() && event.isUseItem()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            ModMessages.sendToServer(new BlazingSunLeapPacket(BlazingSunLeapPacket.Action.STOMP, -1));
            return;
        }
        if (!event.isAttack()) {
            return;
        }
        if (ClientIronCavalryState.isActive()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            ModMessages.sendToServer(new BlazingSunLeapPacket(BlazingSunLeapPacket.Action.STRIKE, -1));
            return;
        }
        if (!minecraft.f_91074_.m_21205_().m_150930_((Item) MyMod.BLAZING_SUN.get())) {
            return;
        }

        // The vanilla attack and swing are cancelled even while latched, so holding the key does
        // nothing beyond the first BEGIN.
        event.setCanceled(true);
        event.setSwingHand(false);
        if (attackLatched) {
            return;
        }
        attackLatched = true;
        // If f_91077_ is an EntityHitResult, that entity's id becomes the target for both BEGIN
        // and the later RELEASE.
        if (minecraft.f_91077_ instanceof EntityHitResult entityHit) {
            initialTargetId = entityHit.m_82443_().m_19879_();
        } else {
            initialTargetId = -1;
        }
        ModMessages.sendToServer(new BlazingSunLeapPacket(BlazingSunLeapPacket.Action.BEGIN, initialTargetId));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // A level change, including going to no level, cancels a pending hold before the new level
        // is remembered.
        if (minecraft.f_91073_ != lastLevel) {
            cancel();
            lastLevel = minecraft.f_91073_;
        }
        // The hold stays valid only with a player, no f_91080_, and either cavalry mode or
        // BLAZING_SUN in hand; otherwise cancel runs.
        boolean valid = minecraft.f_91074_ != null
                && minecraft.f_91080_ == null
                && (ClientIronCavalryState.isActive()
                || minecraft.f_91074_.m_21205_().m_150930_((Item) MyMod.BLAZING_SUN.get()));
        if (!valid) {
            cancel();
            return;
        }
        // RELEASE sends the stored target id and then clears the latch, so no CANCEL follows it.
        if (attackLatched && !minecraft.f_91066_.f_92096_.m_90857_()) {
            ModMessages.sendToServer(new BlazingSunLeapPacket(BlazingSunLeapPacket.Action.RELEASE, initialTargetId));
            attackLatched = false;
            initialTargetId = -1;
        }
    }

    /**
     * CANCEL is sent only when a hold is latched, so invalid ticks without a hold send nothing.
     */
    private static void cancel() {
        if (!attackLatched) {
            return;
        }
        attackLatched = false;
        initialTargetId = -1;
        ModMessages.sendToServer(new BlazingSunLeapPacket(BlazingSunLeapPacket.Action.CANCEL, -1));
    }
}
