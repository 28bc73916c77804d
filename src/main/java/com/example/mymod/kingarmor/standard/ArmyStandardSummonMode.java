/*
 * Chooses between summoning a full legion or one champion, each with a lowercase id.
 */
package com.example.mymod.kingarmor.standard;

public enum ArmyStandardSummonMode
{
    LEGION("legion"),
    CHAMPION("champion");

    private final String id;

    ArmyStandardSummonMode(String id)
    {
        this.id = id;
    }

    public String id()
    {
        return id;
    }
}
