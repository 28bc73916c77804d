// Stand-in for Forge 1.20.1 net.minecraftforge.network.NetworkEvent: holds the Context a message handler gets.
package net.minecraftforge.network;

import com.mojang.logging.LogUtils;
import java.util.concurrent.CompletableFuture;
import javax.annotation.Nullable;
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

        /** Runs the work now (the stand-in handles messages on the game's one thread); a failure is logged and kept. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException | Error e) {
                LOGGER.error("Error handling a {} message", direction, e);
                if (failure == null) {
                    failure = e;
                }
                return CompletableFuture.failedFuture(e);
            }
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }

        /** Stand-in: the first failure of the enqueued work, if any. */
        @Nullable
        public Throwable failure() {
            return failure;
        }
    }
}
