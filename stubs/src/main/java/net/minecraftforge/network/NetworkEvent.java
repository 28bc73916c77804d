// Stand-in for Forge 1.20.1 net.minecraftforge.network.NetworkEvent: holds the Context a message handler gets; its enqueued work runs on the receiving side's next tick.
package net.minecraftforge.network;

import com.mojang.logging.LogUtils;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;

public class NetworkEvent {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** What a handler knows about the message it handles: its direction, its sender (server side), whether it was handled. */
    public static class Context {
        private final NetworkDirection direction;
        @Nullable
        private final ServerPlayer sender;
        private boolean packetHandled;
        @Nullable
        private Throwable failure;
        private boolean onMainThread;

        public Context(NetworkDirection direction, @Nullable ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The player who sent a client-to-server message; null on the client. */
        @Nullable
        public ServerPlayer getSender() {
            return sender;
        }

        /**
         * Hands the work to the receiving side's main thread: a message to the server is handled on that server's next
         * tick, one to the client on the client's next tick. Work enqueued from that work is already on the main thread
         * and runs at once. A failure is logged and kept.
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            if (onMainThread) {
                work.run();
                return CompletableFuture.completedFuture(null);
            }
            CompletableFuture<Void> done = new CompletableFuture<>();
            Executor side = direction == NetworkDirection.PLAY_TO_SERVER && sender != null ? sender.m_20194_() : Minecraft.m_91087_();
            side.execute(() -> {
                onMainThread = true;
                try {
                    work.run();
                    done.complete(null);
                } catch (RuntimeException | Error e) {
                    LOGGER.error("Error handling a {} message", direction, e);
                    if (failure == null) {
                        failure = e;
                    }
                    done.completeExceptionally(e);
                } finally {
                    onMainThread = false;
                }
            });
            return done;
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }

        /** Stand-in: the first failure of the enqueued work, once it has run. */
        @Nullable
        public Throwable failure() {
            return failure;
        }
    }
}
