package com.example.mymod.event;

import com.example.mymod.Game;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The hardcore world J15/J16/J62 need: a second stand-in server started hardcore (the loader's -Dfantasyweapons.hardcore does it for a whole run); the shared server stays the current one. */
public final class HardcoreWorld {
    public static final MinecraftServer SERVER = start();

    private HardcoreWorld() {
    }

    private static MinecraftServer start() {
        MinecraftServer shared = Game.server();
        MinecraftServer hardcore = new MinecraftServer(true);
        ServerLifecycleHooks.handleServerAboutToStart(shared);
        return hardcore;
    }

    public static ServerLevel overworld() {
        return SERVER.m_129783_();
    }

    /** A player logging into the hardcore world; as the client's player, its client-bound packets reach the in-process client. */
    public static ServerPlayer join(String name, boolean asClient) {
        ServerPlayer player = new ServerPlayer(SERVER, overworld(), new GameProfile(UUID.nameUUIDFromBytes(("hardcore:" + name).getBytes()), name));
        if (asClient) NetworkRegistry.setClientPlayer(() -> player);
        SERVER.m_6846_().placeNewPlayer(player, overworld());
        if (asClient) Minecraft.m_91087_().runTick(); // the client takes what the login sent it
        return player;
    }

    /** Logs the player out and gives the client back to the shared server's player. */
    public static void leave(ServerPlayer player) {
        if (SERVER.m_6846_().m_11314_().contains(player)) SERVER.m_6846_().m_11286_(player);
        NetworkRegistry.setClientPlayer(() -> Game.LOADER.player);
    }
}
