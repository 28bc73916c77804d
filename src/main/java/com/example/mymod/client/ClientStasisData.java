/*
 * Holds the last values passed to updateData in static fields, so every reader sees one shared
 * snapshot; all three start at zero and are replaced together.
 */
package com.example.mymod.client;

/**
 * Client-side cache for stasis data.
 */
public class ClientStasisData {
    private static float currentStasis = 0.0f;
    private static float maxStasis = 0.0f;
    private static int brokenTimerTicks = 0;

    public static void updateData(float current, float max, int brokenTimer) {
        currentStasis = current;
        maxStasis = max;
        brokenTimerTicks = brokenTimer;
    }

    public static float getCurrentStasis() {
        return currentStasis;
    }

    public static float getMaxStasis() {
        return maxStasis;
    }

    public static int getBrokenTimerTicks() {
        return brokenTimerTicks;
    }
}
