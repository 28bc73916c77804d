/*
 * Drives the Blazing Sun weapon through simulated client mouse input to check its two hold
 * lengths. hold presses and releases the left button around a number of ticks, then waits two more
 * ticks so the release and the state reply both arrive. A 25-tick hold must leap the player past z
 * 10 and hurt the creeper there. A 45-tick hold must start Iron Cavalry on both server and client,
 * draw its HUD text and accept a strike packet, and the ride must end with the player off any
 * vehicle. The player's held item and position are restored afterwards.
 */
package com.example.mymod.kingarmor.relic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingWorld;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.relic.client.ClientIronCavalryState;
import com.example.mymod.networking.BlazingSunLeapPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J69: Blazing Sun: held attack -> BlazingSunLeapPacket BEGIN/RELEASE -> leap, or Iron Cavalry (state packet, HUD, STRIKE). */
class BlazingSunTest {
    static void hold(Minecraft mc, int ticks) {
        mc.pressMouse(0);
        Game.tick(ticks);
        mc.releaseMouse(0);
        Game.tick(2); // the release reaches the server on its next tick, the state packet the client on its own
    }

    @Test
    void shortHoldLeapsAndLongHoldRidesTheIronCavalry() {
        Minecraft mc = Minecraft.m_91087_();
        ServerPlayer player = Game.player();
        Vec3 home = player.m_20182_();
        ItemStack held = player.m_21205_();
        KingWorld.floor(10000, 0);
        // Two floors, at z 0 and z 13, give ground where the player starts and where the creeper
        // stands at the landing.
        KingWorld.floor(10000, 13);
        player.m_7678_(10000.5, 64, 0.5, 0.0F, 0.0F);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.BLAZING_SUN.get()));
        Mob creeper = KingWorld.spawn(EntityType.f_20558_, 10000.5, 13.5);
        SimpleChannel channel = Game.channel();
        channel.clearDeliveries();
        Game.tick(1);

        // A 25-tick hold counts as short, so the release starts a leap, not the cavalry.
        hold(mc, 25);
        assertTrue(BlazingSunLeapHandler.isActive(player));
        for (int i = 0; i < 40 && BlazingSunLeapHandler.isActive(player); i++) Game.tick(1);
        assertTrue(player.m_20182_().f_82481_ > 10.0, "landed at " + player.m_20182_());
        assertTrue(creeper.m_21223_() < creeper.m_21233_());

        // A 45-tick hold counts as long and must start Iron Cavalry on the server and in the
        // client state.
        hold(mc, 45);
        assertTrue(IronCavalryHandler.isActive(player));
        assertTrue(ClientIronCavalryState.isActive());
        mc.renderFrame(0.0F);
        assertTrue(mc.lastFrame().drawnText().stream().anyMatch(t -> t.startsWith("hud.fantasyweapons.iron_cavalry.")));
        // A one-tick click while riding sends a strike; every delivery on the channel must have
        // been handled with no failure.
        mc.pressMouse(0);
        Game.tick(1);
        mc.releaseMouse(0);
        Game.tick(1);
        assertTrue(channel.deliveries().stream().anyMatch(d -> d.type() == BlazingSunLeapPacket.class && d.handled()));
        assertTrue(channel.deliveries().stream().allMatch(d -> d.failure() == null));
        for (int i = 0; i < 500 && IronCavalryHandler.isActive(player); i++) Game.tick(1);
        assertFalse(IronCavalryHandler.isActive(player));
        // The client sees the end one tick after the server.
        Game.tick(1);
        assertFalse(ClientIronCavalryState.isActive());
        assertNull(player.m_20202_());

        creeper.m_146870_();
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
    }
}
