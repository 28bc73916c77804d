// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.TicketType: a named kind of chunk ticket.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;

    private TicketType(String name) {
        this.name = name;
    }

    /** create: the ordering and lifespan only matter to a chunk ticket system, which the stand-in has not. */
    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name);
    }

    @Override
    public String toString() { return name; }
}
