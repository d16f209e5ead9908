/*
 * Stand-in for the maker's file-parser library (not published): one CardActivityDailyRecord of
 * EF_Driver_Activity_Data (previous length, length, date, presence counter, distance, changes).
 */
package com.svt.tachosafe.api.models.legacy.card;

import com.svt.tachosafe.api.core.helper.Bytes;
import com.svt.tachosafe.api.models.legacy.ActivityChangeInfo;
import java.util.ArrayList;
import java.util.List;

public class ActivityDailyRecord {
    private final long activityRecordDate;
    private final List<ActivityChangeInfo> activityChangeInfos = new ArrayList<>();

    /** The record at p of the cyclic buffer c, len bytes long. */
    public ActivityDailyRecord(byte[] c, int p, int len) {
        activityRecordDate = Bytes.cyclic(c, p + 4, 4);
        for (int i = 12; i + 1 < len; i += 2)
            activityChangeInfos.add(new ActivityChangeInfo((int) Bytes.cyclic(c, p + i, 2)));
    }

    /** TimeReal seconds at 00:00. */
    public long getActivityRecordDate() {
        return activityRecordDate;
    }

    public List<ActivityChangeInfo> getActivityChangeInfos() {
        return activityChangeInfos;
    }
}
