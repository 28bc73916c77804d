package com.example.mymod.kingarmor.boss;

import java.util.UUID;

/** Entity that belongs to a boss encounter's faction, identified by the encounter id. */
public interface BossFactionEntity {
    UUID getEncounterId();
    void setEncounterId(UUID encounterId);
}
