package com.example.mymod.kingarmor.boss;

/**
 * Room access modes. next cycles PUBLIC, then INVITE_ONLY, then LOCKED, then back to PUBLIC.
 */
public enum EmberThroneRoomAccess {
    PUBLIC,
    INVITE_ONLY,
    LOCKED;

    public EmberThroneRoomAccess next() {
        return switch (this) {
            case PUBLIC -> INVITE_ONLY;
            case INVITE_ONLY -> LOCKED;
            case LOCKED -> PUBLIC;
        };
    }
}
