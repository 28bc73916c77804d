// Stand-in for Forge 1.20.1 net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent: mod-bus event registering capability types.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
    public <T> void register(Class<T> type) {
        CapabilityManager.get(type.getName(), true);
    }
}
