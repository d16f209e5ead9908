/*
 * Stand-in for the maker's file-parser library (not published): an ActivityChangeInfo, two bytes
 * 'scpaattttttttttt' (slot, driving status, card status, activity, minutes since 00:00).
 */
package com.svt.tachosafe.api.models.legacy;

public class ActivityChangeInfo {
    private final int timeOfChange;

    public ActivityChangeInfo(int value) {
        timeOfChange = value & 0x7FF;
    }

    public int getTimeOfChange() {
        return timeOfChange;
    }
}
