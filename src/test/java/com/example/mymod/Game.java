package com.example.mymod;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLoader;

/** The tests' one fixture: the mod loaded by the stand-in host as the start does (once per JVM), and players. */
public final class Game {
    /**
     * Loaded once when this class initialises. Every test shares this server, client and player,
     * so a test puts back whatever it changes on them.
     */
    public static final StandInLoader LOADER = StandInLoader.load();

    private Game() {
    }

    public static MinecraftServer server() {
        return LOADER.server;
    }

    /** The player the in-process client plays as (client-bound packets reach the client for them). */
    public static ServerPlayer player() {
        return LOADER.player;
    }

    /** Another player logged into the overworld: a clean state for server-side jobs. */
    public static ServerPlayer newPlayer(String name) {
        // The UUID comes from the name, so one name always gives the same identity. Each test
        // therefore uses its own name.
        ServerPlayer player = new ServerPlayer(server(), server().m_129783_(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        server().m_6846_().placeNewPlayer(player, server().m_129783_());
        return player;
    }

    /** The mod's network channel, whose deliveries a test reads. */
    public static SimpleChannel channel() {
        return NetworkRegistry.channels().get(new ResourceLocation("fantasyweapons", "messages"));
    }

    /** A skeleton added to the level at the given position. */
    public static Skeleton skeleton(ServerLevel level, double x, double y, double z) {
        Skeleton skeleton = EntityType.f_20524_.m_20615_(level);
        skeleton.m_6034_(x, y, z);
        level.m_7967_(skeleton);
        return skeleton;
    }

    /** Runs the game for the given ticks: the server's tick, then the client's. */
    public static void tick(int ticks) {
        // The server runs before the client in each step, so the client tick follows what the
        // server did in that step.
        for (int i = 0; i < ticks; i++) {
            server().tickServer();
            Minecraft.m_91087_().runTick();
        }
    }
}
