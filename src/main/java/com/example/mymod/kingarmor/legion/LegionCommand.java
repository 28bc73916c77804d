/*
 * Defines the three orders a legion can follow, each with a stored id and a translation key for
 * its display name, plus cycling and lookup from saved data.
 */
package com.example.mymod.kingarmor.legion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public enum LegionCommand {
    ESCORT("escort", "message.fantasyweapons.legion.command.escort"),
    ASSAULT("assault", "message.fantasyweapons.legion.command.assault"),
    HOLD("hold", "message.fantasyweapons.legion.command.hold");

    private final String id;
    private final String translationKey;

    LegionCommand(String id, String translationKey) {
        this.id = id;
        this.translationKey = translationKey;
    }

    public String id() {
        return id;
    }

    public Component displayName() {
        return Component.m_237115_(translationKey);
    }

    /**
     * Cycles ESCORT to ASSAULT to HOLD and back to ESCORT.
     */
    public LegionCommand next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public static LegionCommand read(CompoundTag data) {
        return fromId(data.m_128461_("fantasyweapons:legion_command"));
    }

    public static LegionCommand fromId(String id) {
        for (LegionCommand command : values()) {
            if (command.id.equals(id)) {
                return command;
            }
        }
        // Unknown ids fall back to ESCORT.
        return ESCORT;
    }
}
