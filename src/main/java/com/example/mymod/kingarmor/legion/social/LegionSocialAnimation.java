/*
 * Social gesture kinds sent by ordinal; fromNetworkId maps out-of-range ids to NONE, so reordering
 * constants changes their network meaning.
 */
package com.example.mymod.kingarmor.legion.social;

public enum LegionSocialAnimation {
    NONE,
    FORMAL_BOW,
    QUICK_CROUCH,
    DOUBLE_CROUCH,
    KNEEL;

    public static LegionSocialAnimation fromNetworkId(int id) {
        LegionSocialAnimation[] values = values();
        return id >= 0 && id < values.length ? values[id] : NONE;
    }
}
