/*
 * Names the three legion branches with string ids written to member data; fromId reads an id back
 * with JINJUN as the default, and random picks an entry of the cached VALUES array.
 */
package com.example.mymod.kingarmor.legion;

import net.minecraft.util.RandomSource;

/** Legion branch, stored by id on each member. */
public enum LegionType {
    JINJUN("jinjun"),
    YUESHEN("yueshen"),
    HUGUAN("huguan");

    /**
     * values() returns a new array on each call, so the array is cached once for random and
     * fromId.
     */
    private static final LegionType[] VALUES = values();
    private final String id;

    LegionType(String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }

    public static LegionType random(RandomSource random) {
        return VALUES[random.m_188503_(VALUES.length)];
    }

    public static LegionType fromId(String id) {
        for (LegionType type : VALUES) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return JINJUN;
    }
}
