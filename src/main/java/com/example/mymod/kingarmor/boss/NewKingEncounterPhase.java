/*
 * Seven encounter phases. Three count as active combat and the other four protect combatants, so
 * each phase falls in exactly one group.
 */
package com.example.mymod.kingarmor.boss;

public enum NewKingEncounterPhase {
    INTRO,
    THREE_ARMIES,
    THRONE_UNSTEADY,
    LONE_KING_TRANSITION,
    LONE_KING,
    VICTORY,
    RESETTING;

    public boolean isCombatActive() {
        return this == THREE_ARMIES || this == THRONE_UNSTEADY || this == LONE_KING;
    }

    public boolean protectsCombatants() {
        return this == INTRO || this == LONE_KING_TRANSITION || this == VICTORY || this == RESETTING;
    }
}
