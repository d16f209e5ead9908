/*
 * Stand-in for the maker's file-parser library (not published): one company lock of the VU
 * overview (lock-in, lock-out, company name and address, company card).
 */
package com.svt.tachosafe.api.models.legacy.overview;

import com.svt.tachosafe.api.core.helper.Bytes;
import com.svt.tachosafe.api.models.legacy.CardNumber;
import com.svt.tachosafe.api.models.legacy.Name;
import java.nio.ByteBuffer;

public class VuCompanyLocksRecord {
    private final int id;
    private final long lockInTime;
    private final long lockOutTime;
    private final Name comapnyName;
    private final CardNumber companyCardNumber;

    /** id: the record's place in the overview, from 1. */
    public VuCompanyLocksRecord(int id, ByteBuffer b) {
        this.id = id;
        lockInTime = Bytes.u32(b);
        long out = Bytes.u32(b);
        // A lock still open has no lock-out time (0); it reads as the last TimeReal.
        lockOutTime = out == 0 ? 0xFFFFFFFFL : out;
        comapnyName = new Name(b, 36);
        Bytes.skip(b, 36); // company address
        companyCardNumber = CardNumber.full(b);
    }

    public int getId() {
        return id;
    }

    public long getLockInTime() {
        return lockInTime;
    }

    public long getLockOutTime() {
        return lockOutTime;
    }

    public Name getComapnyName() {
        return comapnyName;
    }

    public CardNumber getCompanyCardNumber() {
        return companyCardNumber;
    }
}
