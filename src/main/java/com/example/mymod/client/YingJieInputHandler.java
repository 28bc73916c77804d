/*
 * Turns left clicks, use clicks and a cast key on the client into Ying Jie actions sent to the
 * server. A left click with the item in the main hand latches the attack and starts a charge. The
 * end-of-tick handler counts ticks while the attack key stays down, and on release either throws
 * or falls back to a predicted four-step combo swing. The static fields are shared by every
 * handler and are cleared together. reconcileServerStep lets server replies correct the predicted
 * combo step.
 */
package com.example.mymod.client;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ClientSideYingJieData;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.YingJie.ascension.client.ClientYingJieAscensionState;
import com.example.mymod.YingJie.client.YingJieComboVisualEffects;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.YingJieAscensionActionPacket;
import com.example.mymod.networking.YingJieAttackPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class YingJieInputHandler {
    /**
     * Largest gap, in game ticks, between short attacks that still continues the combo; a longer
     * gap restarts it at step 0.
     */
    private static final int COMBO_RESET_TICKS = 30;

    /**
     * Set from the press until the tick handler sees the key released; while it is set, further
     * attack triggers are swallowed, so BEGIN_XUAN_DU is sent once per press.
     */
    private static boolean attackLatched;
    private static int heldTicks;
    private static int predictedStep;
    /**
     * Game time of the last short attack; Long.MIN_VALUE marks that none has been recorded.
     */
    private static long lastShortAttackTick = Long.MIN_VALUE;

    private YingJieInputHandler() {
    }

    @SubscribeEvent
    public static void onLeftClick(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_21205_().m_150930_(MyMod.YING_JIE.get())) {
            return;
        }
        // When the ascension state is sealed the event is left alone, so the normal attack happens
        // instead of a charge.
        boolean sealed = ClientYingJieAscensionState.get(minecraft.f_91074_.m_20148_())
                .map(state -> state.sealed())
                .orElse(false);
        if (sealed) {
            return;
        }

        // Cancelled before the latch check so that repeated triggers during a held press still
        // suppress the normal attack.
        event.setCanceled(true);
        if (attackLatched) {
            return;
        }

        attackLatched = true;
        heldTicks = 0;
        ModMessages.sendToServer(new YingJieAscensionActionPacket(YingJieAscensionActionPacket.Action.BEGIN_XUAN_DU));
    }

    @SubscribeEvent
    public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is sent while a screen is open; the use click is cancelled only when ending
        // Daluo is allowed, otherwise normal use goes ahead.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
            return;
        }
        if (ClientYingJieAscensionState.canRequestDaluoEnd(minecraft.f_91074_.m_20148_())) {
            event.setCanceled(true);
            ModMessages.sendToServer(new YingJieAscensionActionPacket(YingJieAscensionActionPacket.Action.END_DALUO));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        boolean holdingYingJie = minecraft.f_91074_ != null && minecraft.f_91074_.m_21205_().m_150930_(MyMod.YING_JIE.get());
        // One queued key press is consumed per tick, so each press casts once; the item in either
        // hand counts.
        if (minecraft.f_91074_ != null && MyModClient.ModKeyBindings.YING_JIE_DALUO_KEY.m_90859_()
                && (holdingYingJie || minecraft.f_91074_.m_21206_().m_150930_(MyMod.YING_JIE.get()))) {
            ModMessages.sendToServer(new YingJieAscensionActionPacket(YingJieAscensionActionPacket.Action.CAST_DALUO));
        }
        // Opening a screen while holding the item drops the charge but keeps the combo position;
        // switching away also restarts the combo.
        if (!holdingYingJie || minecraft.f_91080_ != null) {
            resetInput(!holdingYingJie);
            return;
        }

        if (attackLatched && minecraft.f_91066_.f_92096_.m_90857_()) {
            heldTicks++;
            return;
        }
        if (attackLatched) {
            releaseAttack(minecraft);
            attackLatched = false;
            heldTicks = 0;
        }

        if (!minecraft.f_91066_.f_92096_.m_90857_() && !holdingYingJie) {
            predictedStep = 0;
            lastShortAttackTick = Long.MIN_VALUE;
        }
    }

    private static void releaseAttack(Minecraft minecraft) {
        if (minecraft.f_91074_ == null) {
            return;
        }

        // Throwing needs all three conditions; a short press, or a long one without ascension or
        // the concept at level 3, becomes a combo swing.
        boolean shouldThrow = heldTicks >= YingJieAscensionManager.minimumXuanDuChargeTicks()
                && ClientSideYingJieData.isAscended()
                && ConceptDeconstructionService.active(minecraft.f_91074_, "fantasyweapons:ying_jie", 3);

        if (shouldThrow) {
            ModMessages.sendToServer(new YingJieAscensionActionPacket(YingJieAscensionActionPacket.Action.RELEASE_XUAN_DU));
            minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
            return;
        }

        ModMessages.sendToServer(new YingJieAscensionActionPacket(YingJieAscensionActionPacket.Action.CANCEL_XUAN_DU));
        long now = minecraft.f_91074_.m_9236_().m_46467_();
        // Example: with the last short attack at tick 100, tick 131 gives 31 > 30 and the combo
        // restarts, while tick 130 continues it.
        if (now - lastShortAttackTick > COMBO_RESET_TICKS) {
            predictedStep = 0;
        }

        int step = predictedStep;
        predictedStep = (predictedStep + 1) % 4;
        lastShortAttackTick = now;
        // The pose plays locally at once rather than waiting for the server's answer.
        YingJieComboVisualEffects.playPredictedPose(
                minecraft.f_91074_.m_19879_(),
                step,
                YingJieComboVisualEffects.animationDuration(step));
        ModMessages.sendToServer(new YingJieAttackPacket());
        minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
    }

    private static void resetInput(boolean resetCombo) {
        // An open charge is cancelled on the server before the latch is cleared.
        if (attackLatched) {
            ModMessages.sendToServer(new YingJieAscensionActionPacket(YingJieAscensionActionPacket.Action.CANCEL_XUAN_DU));
        }
        attackLatched = false;
        heldTicks = 0;
        if (resetCombo) {
            predictedStep = 0;
            lastShortAttackTick = Long.MIN_VALUE;
        }
    }

    public static int heldAttackTicks() {
        // Reports 0 whenever no press is latched, so a leftover count is never read.
        return attackLatched ? heldTicks : 0;
    }

    public static void reconcileServerStep(int completedStep) {
        // The server's completed step sets the next one, so completed step 3 gives 0; the combo
        // window restarts from the current game time when a level is loaded.
        predictedStep = (completedStep + 1) % 4;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null) {
            lastShortAttackTick = minecraft.f_91073_.m_46467_();
        }
    }
}
