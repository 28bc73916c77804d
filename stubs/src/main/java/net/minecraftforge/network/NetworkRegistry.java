// Stand-in for Forge 1.20.1 net.minecraftforge.network.NetworkRegistry: builds named channels; knows the in-process client's player.
package net.minecraftforge.network;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();
    private static Supplier<ServerPlayer> clientPlayer = () -> null;

    private NetworkRegistry() {
    }

    /** Stand-in: the channels built so far, by name. */
    public static Map<ResourceLocation, SimpleChannel> channels() {
        return Collections.unmodifiableMap(CHANNELS);
    }

    /**
     * Stand-in (set by the loader): the server player the in-process client plays as. Its client-to-server messages
     * arrive with it as sender; server-to-client messages that reach it are handled on the client.
     */
    public static void setClientPlayer(Supplier<ServerPlayer> player) {
        clientPlayer = player == null ? () -> null : player;
    }

    /** Stand-in: the in-process client's server player, or null while no client is connected. */
    @Nullable
    public static ServerPlayer clientPlayer() {
        return clientPlayer.get();
    }

    public static class ChannelBuilder {
        private final ResourceLocation name;
        private Supplier<String> version = () -> "";
        private Predicate<String> clientAccepted = v -> true;
        private Predicate<String> serverAccepted = v -> true;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            this.version = version;
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            this.clientAccepted = accepted;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            this.serverAccepted = accepted;
            return this;
        }

        /** Builds and registers the channel; the in-process client and server speak its version, so both sides must accept it. */
        public SimpleChannel simpleChannel() {
            if (CHANNELS.containsKey(name)) {
                throw new IllegalArgumentException("Network channel " + name + " already registered.");
            }
            String v = version.get();
            if (!clientAccepted.test(v) || !serverAccepted.test(v)) {
                throw new IllegalStateException("Channel " + name + " does not accept its own version " + v);
            }
            SimpleChannel channel = new SimpleChannel(name, v);
            CHANNELS.put(name, channel);
            return channel;
        }
    }
}
