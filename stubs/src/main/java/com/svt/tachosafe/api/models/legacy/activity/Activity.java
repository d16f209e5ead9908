/*
 * Stand-in for the maker's file-parser library (not published): one activity day of a VU
 * download (TREP 02), its date and its activity changes.
 */
package com.svt.tachosafe.api.models.legacy.activity;

import com.svt.tachosafe.api.core.helper.Bytes;
import com.svt.tachosafe.api.models.legacy.ActivityChangeInfo;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Activity {
    private final long timeReal;
    private final VuActivityDailyData vuActivityDailyData = new VuActivityDailyData();

    /** Reads the block data up to its signature. */
    public Activity(ByteBuffer b) {
        timeReal = Bytes.u32(b);
        Bytes.skip(b, 3); // odometer at midnight
        Bytes.skip(b, (b.getShort() & 0xFFFF) * 129); // card insertion/withdrawal records
        int n = b.getShort() & 0xFFFF;
        for (int i = 0; i < n; i++)
            vuActivityDailyData.activityChangeInfos.add(new ActivityChangeInfo(b.getShort()));
        Bytes.skip(b, (b.get() & 0xFF) * 28); // places
        Bytes.skip(b, (b.getShort() & 0xFFFF) * 5); // specific conditions
    }

    /** The day, TimeReal seconds at 00:00. */
    public long getTimeReal() {
        return timeReal;
    }

    public VuActivityDailyData getVuActivityDailyData() {
        return vuActivityDailyData;
    }

    public static class VuActivityDailyData {
        private final List<ActivityChangeInfo> activityChangeInfos = new ArrayList<>();

        public List<ActivityChangeInfo> getActivityChangeInfos() {
            return activityChangeInfos;
        }
    }
}
