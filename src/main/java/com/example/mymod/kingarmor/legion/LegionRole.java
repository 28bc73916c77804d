/*
 * Lists the four roles inside a legion, each with a string id stored in member data and a
 * target-priority number; fromId maps a stored id back to its role.
 */
package com.example.mymod.kingarmor.legion;

/** Tactical responsibilities inside one owner's legion. */
public enum LegionRole {
    LEADER("leader", 0),
    VANGUARD("vanguard", 1),
    GUARD("guard", 2),
    SUPPORT("support", 3);

    private final String id;
    private final int targetPriority;

    LegionRole(String id, int targetPriority) {
        this.id = id;
        this.targetPriority = targetPriority;
    }

    public String id() {
        return this.id;
    }

    public int targetPriority() {
        return this.targetPriority;
    }

    public static LegionRole fromId(String id) {
        for (LegionRole role : values()) {
            if (role.id.equals(id)) {
                return role;
            }
        }
        // An unknown, empty or null id falls through the loop and becomes GUARD.
        return GUARD;
    }
}
