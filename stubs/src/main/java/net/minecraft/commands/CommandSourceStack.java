// Stand-in for Minecraft 1.20.1 net.minecraft.commands.CommandSourceStack: who runs a command (entity, level, server, permission); keeps every reply.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType(Component.m_237115_("permissions.requires.player"));

    /** One reply sent to this source: success (sendSuccess) or failure (sendFailure). */
    public record Reply(Component message, boolean success) {
        @Override
        public String toString() {
            return (success ? "" : "[failure] ") + message.getString();
        }
    }

    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    @Nullable
    private final Entity entity;
    private final List<Reply> replies = new ArrayList<>();

    /** The host's constructor without the rotation. */
    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server, @Nullable Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    /** Stand-in (for the loader and tests): a player's source, as the host's player.createCommandSourceStack() at a permission level. */
    public static CommandSourceStack forPlayer(ServerPlayer player, int permissionLevel) {
        CommandSource toPlayer = new CommandSource() {
            @Override
            public void m_213846_(Component message) {
                player.m_213846_(message);
            }

            @Override
            public boolean m_6999_() {
                return true;
            }

            @Override
            public boolean m_7028_() {
                return true;
            }
        };
        return new CommandSourceStack(toPlayer, player.m_20182_(), player.m_284548_(), permissionLevel,
                player.m_36316_().getName(), player.m_5446_(), player.m_20194_(), player);
    }

    /** Stand-in: every reply this source was sent, in order. */
    public List<Reply> replies() {
        return Collections.unmodifiableList(replies);
    }

    /** getEntity */
    @Nullable
    public Entity m_81373_() {
        return entity;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw NOT_PLAYER.create();
    }

    @Override
    public String toString() {
        return "CommandSourceStack{" + textName + ", permission " + permissionLevel + "}";
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess: the message goes to the source when it accepts successes; always kept. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        replies.add(new Reply(text, true));
        if (source.m_6999_()) {
            source.m_213846_(text);
        }
    }

    /** sendFailure: the message, in red, goes to the source when it accepts failures; always kept. */
    public void m_81352_(Component message) {
        replies.add(new Reply(message, false));
        if (source.m_7028_()) {
            source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
        }
    }
}
