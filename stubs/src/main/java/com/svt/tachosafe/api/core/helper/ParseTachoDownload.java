/*
 * Stand-in for the maker's file-parser library (not published): parses a VU download file, the
 * responses of the Gen1 download protocol (EU Reg. 3821/85 Annex 1B, Appendix 7) one after the
 * other, each SID 0x76 and TREP: 00 interface version, 01 overview, 02 activities (one a day),
 * 03 events and faults, 04 detailed speed, 05 technical data. Every block but 00 ends in its
 * 128-byte signature. No signature cryptography: a signature counts when its record is present;
 * an all-zero one is told apart for events and faults and for technical data. Test devices are
 * known by their keys only, so none is reported.
 */
package com.svt.tachosafe.api.core.helper;

import com.svt.tachosafe.api.models.legacy.TachoDownload;
import com.svt.tachosafe.api.models.legacy.activity.Activity;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

public class ParseTachoDownload {

    public enum Errors {
        OverViewSignatureError, EventAndFaultsSignatureError, DetailedSpeedSignatureError, TechnicalDataSignatureError,
        CertificateError, EventAndFaultsZeroSignature, TechnicalDataZeroSignature, MissingEventsAndFaultsData,
        MissingTechnicalData
    }

    /** The signature error of each TREP when its signature is cut off (02 goes to the days). */
    private static final Errors[] SIGNATURE = {null, Errors.OverViewSignatureError, null,
        Errors.EventAndFaultsSignatureError, Errors.DetailedSpeedSignatureError, Errors.TechnicalDataSignatureError};

    private final ArrayList<Errors> signError = new ArrayList<>();
    private final ArrayList<Long> activitySignError = new ArrayList<>();
    private final ArrayList<int[]> otherDataIndex = new ArrayList<>();
    private final ArrayList<byte[]> otherData = new ArrayList<>();

    /** Throws when the file cannot be read, has no overview or a block's data is cut. */
    public TachoDownload parseFile(String filename) throws IOException {
        byte[] f = Files.readAllBytes(Paths.get(filename));
        ByteBuffer b = ByteBuffer.wrap(f);
        TachoDownload.Overview overview = null;
        ArrayList<Activity> days = new ArrayList<>();
        boolean events = false, technical = false;
        while (b.hasRemaining()) {
            int p = b.position();
            if (!isBlock(f, p)) {
                // Bytes that are no block run to the next block header.
                int e = p + 1;
                while (e < f.length && !isBlock(f, e))
                    e++;
                otherDataIndex.add(new int[]{p, e});
                otherData.add(Arrays.copyOfRange(f, p, e));
                b.position(e);
                continue;
            }
            int trep = f[p + 1];
            b.position(p + 2);
            switch (trep) {
                case 0:
                    Bytes.skip(b, 2); // generation, version
                    continue;
                case 1:
                    byte[] certificates = new byte[2 * 194]; // member state and VU certificates
                    b.get(certificates);
                    if (isBlank(certificates, 0, 194) || isBlank(certificates, 194, 388))
                        signError.add(Errors.CertificateError);
                    overview = new TachoDownload.Overview(b);
                    break;
                case 2:
                    days.add(new Activity(b));
                    break;
                case 3:
                    events = true;
                    Bytes.skip(b, (b.get() & 0xFF) * 82); // faults
                    Bytes.skip(b, (b.get() & 0xFF) * 83); // events
                    Bytes.skip(b, 9); // last over speeding control
                    Bytes.skip(b, (b.get() & 0xFF) * 31); // over speeding events
                    Bytes.skip(b, (b.get() & 0xFF) * 98); // time adjustments
                    break;
                case 4:
                    Bytes.skip(b, (b.getShort() & 0xFFFF) * 64); // speed blocks
                    break;
                default:
                    technical = true;
                    Bytes.skip(b, 116 + 20); // VU identification, paired sensor
                    Bytes.skip(b, (b.get() & 0xFF) * 167); // calibrations
            }
            if (b.remaining() < 128) {
                if (trep == 2)
                    activitySignError.add(days.get(days.size() - 1).getTimeReal() * 1000L);
                else
                    signError.add(SIGNATURE[trep]);
                break;
            }
            p = b.position();
            Bytes.skip(b, 128);
            if (isBlank(f, p, p + 128) && trep == 3)
                signError.add(Errors.EventAndFaultsZeroSignature);
            if (isBlank(f, p, p + 128) && trep == 5)
                signError.add(Errors.TechnicalDataZeroSignature);
        }
        if (overview == null)
            throw new IOException("No overview in " + filename);
        if (!events)
            signError.add(Errors.MissingEventsAndFaultsData);
        if (!technical)
            signError.add(Errors.MissingTechnicalData);
        return new TachoDownload(overview, days, signError.isEmpty() && activitySignError.isEmpty());
    }

    private static boolean isBlock(byte[] f, int p) {
        return f[p] == 0x76 && p + 1 < f.length && f[p + 1] >= 0 && f[p + 1] <= 5;
    }

    private static boolean isBlank(byte[] f, int from, int to) {
        for (int i = from; i < to; i++)
            if (f[i] != 0)
                return false;
        return true;
    }

    public ArrayList<Errors> getSignError() {
        return signError;
    }

    /** The days (ms) whose activity signature is missing. */
    public ArrayList<Long> getActivitySignError() {
        return activitySignError;
    }

    public boolean isTestTachograph() {
        return false;
    }

    public boolean hasOtherData() {
        return !otherDataIndex.isEmpty();
    }

    /** {start, end} offsets of the bytes that are no block, parallel to getOtherData(). */
    public ArrayList<int[]> getOtherDataIndex() {
        return otherDataIndex;
    }

    public ArrayList<byte[]> getOtherData() {
        return otherData;
    }
}
