/*
 * Commands the army standard screen sends to the server in ArmyStandardActionPacket.
 */
package com.example.mymod.kingarmor.standard;

public enum ArmyStandardAction
{
    SUMMON_ESCORT,
    SUMMON_HOLD,
    ESCORT,
    HOLD,
    DISMISS
}
