/*
 * Lists the stages of an Ember Throne room; only preparation accepts members.
 */
package com.example.mymod.kingarmor.boss;

public enum EmberThroneRoomState {
    PREPARING,
    TRANSFERRING,
    IN_PROGRESS,
    FINISHING;

    public boolean acceptsMembers() {
        return this == PREPARING;
    }
}
