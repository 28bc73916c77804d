// Stand-in for Minecraft 1.20.1 net.minecraft.Util: the clock in milliseconds and description ids.
package net.minecraft;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

public final class Util {
    private Util() {
    }

    /** getMillis: a monotonic clock in milliseconds. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    /** makeDescriptionId: "type.namespace.path" (slashes become dots), "type.unregistered_sadface" without an id. */
    public static String m_137492_(String type, @Nullable ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
}
