package com.example.mymod.kingarmor.legion;

import java.util.UUID;

/** Random identifier generated once when this class is loaded. */
public final class ArmyStandardSession {
    private static final UUID ID = UUID.randomUUID();

    private ArmyStandardSession() {}

    public static UUID id() {
        return ID;
    }
}
