// Stand-in for Forge 1.20.1 net.minecraftforge.network.simple.SimpleChannel: indexed messages, really encoded and decoded, handled on the other side; keeps a log of deliveries.
package net.minecraftforge.network.simple;

import com.mojang.logging.LogUtils;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import org.slf4j.Logger;

public class SimpleChannel {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final ResourceLocation name;
    private final String version;
    private final Map<Integer, Message<?>> byIndex = new TreeMap<>();
    private final Map<Class<?>, Message<?>> byClass = new LinkedHashMap<>();
    private final List<Delivery> deliveries = new ArrayList<>();

    /** Built by NetworkRegistry.ChannelBuilder. */
    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * Stand-in: one message sent. {@code player} is the receiving player (server to client) or the sender (client to
     * server); {@code handled} says whether it was decoded and its consumer called; {@code failure()} what went wrong.
     */
    public record Delivery(NetworkDirection direction, Class<?> type, @Nullable ServerPlayer player, boolean handled,
                           @Nullable Throwable error, @Nullable NetworkEvent.Context context) {
        /** A failure to decode or handle it, or of its enqueued work once that has run on the receiving side's tick. */
        @Nullable
        public Throwable failure() {
            return error != null || context == null ? error : context.failure();
        }
    }

    private record Message<M>(int index, Class<M> type, @Nullable NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    /** Stand-in: the protocol version both sides speak. */
    public String version() {
        return version;
    }

    /** Stand-in: the registered message classes, in index order. */
    public List<Class<?>> registeredMessages() {
        List<Class<?>> list = new ArrayList<>();
        byIndex.values().forEach(m -> list.add(m.type()));
        return list;
    }

    /** Stand-in: the registered direction of a message class (null when it is not registered). */
    @Nullable
    public NetworkDirection directionOf(Class<?> type) {
        Message<?> m = byClass.get(type);
        return m == null ? null : m.direction();
    }

    /** Stand-in: every delivery so far, in order. */
    public List<Delivery> deliveries() {
        return Collections.unmodifiableList(deliveries);
    }

    /** Stand-in: how many messages of each class were handled in a direction. */
    public Map<Class<?>, Integer> handledCounts(NetworkDirection direction) {
        Map<Class<?>, Integer> counts = new LinkedHashMap<>();
        for (Delivery d : deliveries) {
            if (d.direction() == direction && d.handled()) {
                counts.merge(d.type(), 1, Integer::sum);
            }
        }
        return counts;
    }

    /** Stand-in: forgets the deliveries so far. */
    public void clearDeliveries() {
        deliveries.clear();
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    /** Sends a server-to-client message to the target's players; the in-process client handles it when it is one of them. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Message<M> m = lookup(message);
        FriendlyByteBuf encoded = encode(m, message);
        ServerPlayer client = NetworkRegistry.clientPlayer();
        if (client != null && target.reaches(client)) {
            deliver(m, encoded, NetworkDirection.PLAY_TO_CLIENT, client, null);
        } else {
            ServerPlayer addressed = target.player();
            deliveries.add(new Delivery(NetworkDirection.PLAY_TO_CLIENT, m.type(), addressed, false, null, null));
        }
    }

    /** Sends a client-to-server message; the server handles it with the in-process client's player as sender. */
    public <M> void sendToServer(M message) {
        Message<M> m = lookup(message);
        FriendlyByteBuf encoded = encode(m, message);
        ServerPlayer sender = NetworkRegistry.clientPlayer();
        if (sender == null) {
            LOGGER.warn("{} sent to the server on {} while no client player is connected", m.type().getSimpleName(), name);
            deliveries.add(new Delivery(NetworkDirection.PLAY_TO_SERVER, m.type(), null, false, null, null));
            return;
        }
        deliver(m, encoded, NetworkDirection.PLAY_TO_SERVER, sender, sender);
    }

    @SuppressWarnings("unchecked")
    private <M> Message<M> lookup(M message) {
        Message<M> m = (Message<M>) byClass.get(message.getClass());
        if (m == null) {
            throw new IllegalArgumentException("Invalid message " + message.getClass().getName());
        }
        return m;
    }

    private <M> FriendlyByteBuf encode(Message<M> m, M message) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(m.index());
        m.encoder().accept(message, buf);
        return buf;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Message<?> sent, FriendlyByteBuf encoded, NetworkDirection direction, ServerPlayer player, @Nullable ServerPlayer sender) {
        FriendlyByteBuf buf = new FriendlyByteBuf(encoded.copy());
        Message<Object> m = (Message<Object>) byIndex.get((int) buf.readUnsignedByte());
        if (m.direction() != null && m.direction() != direction) {
            IllegalStateException wrong = new IllegalStateException(m.type().getSimpleName() + " is registered " + m.direction() + " but was sent " + direction);
            LOGGER.error("Received invalid message {} on channel {}", m.type().getName(), name, wrong);
            deliveries.add(new Delivery(direction, m.type(), player, false, wrong, null));
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        Throwable failure = null;
        try {
            Object decoded = m.decoder().apply(buf);
            if (buf.isReadable()) {
                LOGGER.warn("{} left {} unread bytes after decoding", m.type().getSimpleName(), buf.readableBytes());
            }
            m.consumer().accept(decoded, () -> context);
        } catch (RuntimeException e) {
            LOGGER.error("Error decoding or handling {} on channel {}", m.type().getName(), name, e);
            failure = e;
        }
        deliveries.add(new Delivery(direction, m.type(), player, true, failure, context));
    }

    private void add(Message<?> message) {
        if (byIndex.containsKey(message.index()) || byClass.containsKey(message.type())) {
            throw new IllegalArgumentException("Message " + message.type().getName() + " or index " + message.index() + " already registered on " + name);
        }
        if (message.index() < 0 || message.index() > 255) {
            throw new IllegalArgumentException("Message index out of range: " + message.index());
        }
        byIndex.put(message.index(), message);
        byClass.put(message.type(), message);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        @Nullable
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int index, @Nullable NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the receiving side's main thread (enqueued), and the message is marked handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, context) -> {
                context.get().enqueueWork(() -> handler.accept(msg, context));
                context.get().setPacketHandled(true);
            };
            return this;
        }

        /** The handler runs as the message arrives and marks it handled itself. */
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = handler;
            return this;
        }

        public void add() {
            if (encoder == null || decoder == null || consumer == null) {
                throw new IllegalStateException("Message " + type.getName() + " needs an encoder, a decoder and a consumer");
            }
            channel.add(new Message<>(index, type, direction, encoder, decoder, consumer));
        }
    }
}
