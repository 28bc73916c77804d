// Stand-in for Forge 1.20.1 net.minecraftforge.common.capabilities.CapabilityManager: one Capability per type name, marked when registered.
package net.minecraftforge.common.capabilities;

import java.util.HashMap;
import java.util.Map;

public final class CapabilityManager {
    private static final Map<String, Capability<?>> CAPABILITIES = new HashMap<>();

    private CapabilityManager() {
    }

    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return get(type.getType(), false);
    }

    @SuppressWarnings("unchecked")
    static synchronized <T> Capability<T> get(String name, boolean register) {
        Capability<T> cap = (Capability<T>) CAPABILITIES.computeIfAbsent(name, Capability::new);
        // Registering the same name twice is accepted here, while Forge throws
        // IllegalArgumentException on a repeat registration.
        if (register) cap.registered = true;
        return cap;
    }
}
