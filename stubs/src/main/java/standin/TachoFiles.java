/*
 * Stand-in for the files of a vehicle unit and a driver card (made by the terminals in vehicles):
 * writes a Gen1 VU download (EU Reg. 3821/85 Annex 1B, Appendix 7: SID 0x76 blocks TREP 01
 * overview, 02 one per activity day, 03 events and faults, 05 technical data) and a driver card
 * download (EF records: file ID, type 0 data / 1 signature, length, value; EF_Identification and
 * EF_Driver_Activity_Data), in the layout the parser stand-in (com.svt.tachosafe.api) reads.
 * Fields nobody reads are zero; certificates and signatures are filler (nothing verifies them).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TachoFiles {

    /** A company lock of the VU; out 0 while the lock is open. Times in seconds. */
    public static class Lock {
        final long in, out;
        final String company, card;

        public Lock(long in, long out, String company, String card) {
            this.in = in;
            this.out = out;
            this.company = company;
            this.card = card;
        }
    }

    /**
     * A VU download at time (s) by the company card card of company. days: each day (s, 00:00
     * UTC) with its activity changes (minute of the day in the low 11 bits, activity in bits 11-12).
     */
    public static byte[] vuDownload(String vin, int nation, String vrn, long time, String card, String company,
            List<Lock> locks, Map<Long, int[]> days, boolean eventsAndFaults, boolean technicalData) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        TreeMap<Long, int[]> sorted = new TreeMap<>(days);
        block(d, 1);
        fill(d, 2 * 194, 0x11); // member state and VU certificates
        text(d, vin, 17);
        d.write(nation);
        name(d, vrn, 14);
        d.writeInt((int) time);
        d.writeInt((int) (sorted.isEmpty() ? time : sorted.firstKey())); // downloadable period
        d.writeInt((int) time);
        d.write(0); // card slots status
        d.writeInt((int) time); // last download: time, company card, company
        fullCardNumber(d, nation, card);
        name(d, company, 36);
        d.write(locks.size());
        for (Lock l : locks) {
            d.writeInt((int) l.in);
            d.writeInt((int) l.out);
            name(d, l.company, 36);
            name(d, "", 36);
            fullCardNumber(d, nation, l.card);
        }
        d.write(0); // controls
        signature(d);
        for (Map.Entry<Long, int[]> day : sorted.entrySet()) {
            block(d, 2);
            d.writeInt(day.getKey().intValue());
            fill(d, 3 + 2, 0); // odometer, no card insertions
            d.writeShort(day.getValue().length);
            for (int change : day.getValue())
                d.writeShort(change);
            fill(d, 1 + 2, 0); // no places, no specific conditions
            signature(d);
        }
        if (eventsAndFaults) {
            block(d, 3);
            fill(d, 1 + 1 + 9 + 1 + 1, 0); // no faults, events, over speeding, time adjustments
            signature(d);
        }
        if (technicalData) {
            block(d, 5);
            fill(d, 116 + 20 + 1, 0); // VU identification, paired sensor, no calibrations
            signature(d);
        }
        return bytes.toByteArray();
    }

    /** A driver card download; expiry and the days (as for vuDownload) in seconds. */
    public static byte[] driverCard(int nation, String number, long expiry, String surname, String firstNames,
            String language, Map<Long, int[]> days) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(), value = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes), v = new DataOutputStream(value);
        v.write(nation);
        text(v, number, 16);
        name(v, "", 36); // issuing authority
        fill(v, 8, 0); // issue date, validity begin
        v.writeInt((int) expiry);
        name(v, surname, 36);
        name(v, firstNames, 36);
        fill(v, 4, 0); // birth date
        text(v, language, 2);
        ef(d, 0x0520, value);
        // Cyclic buffer of daily records, written from its start: oldest at 0, then newest.
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(records);
        int previous = 0, newest = 0;
        for (Map.Entry<Long, int[]> day : new TreeMap<>(days).entrySet()) {
            newest = records.size();
            int length = 12 + 2 * day.getValue().length;
            r.writeShort(previous);
            r.writeShort(length);
            r.writeInt(day.getKey().intValue());
            fill(r, 4, 0); // presence counter, distance
            for (int change : day.getValue())
                r.writeShort(change);
            previous = length;
        }
        v.writeShort(0);
        v.writeShort(newest);
        records.writeTo(v);
        ef(d, 0x0504, value);
        return bytes.toByteArray();
    }

    /** A data EF with its signature record; value is emptied for the next EF. */
    private static void ef(DataOutputStream d, int fid, ByteArrayOutputStream value) throws IOException {
        d.writeShort(fid);
        d.write(0);
        d.writeShort(value.size());
        value.writeTo(d);
        value.reset();
        d.writeShort(fid);
        d.write(1);
        d.writeShort(128);
        signature(d);
    }

    private static void block(DataOutputStream d, int trep) throws IOException {
        d.write(0x76);
        d.write(trep);
    }

    private static void signature(DataOutputStream d) throws IOException {
        fill(d, 128, 0x5A);
    }

    private static void fill(DataOutputStream d, int n, int b) throws IOException {
        byte[] t = new byte[n];
        Arrays.fill(t, (byte) b);
        d.write(t);
    }

    private static void text(DataOutputStream d, String s, int n) throws IOException {
        d.write(Arrays.copyOf((s + String.format("%" + n + "s", "")).getBytes(StandardCharsets.ISO_8859_1), n));
    }

    /** Code page 1 (ISO/IEC 8859-1), then the text. */
    private static void name(DataOutputStream d, String s, int n) throws IOException {
        d.write(1);
        text(d, s, n - 1);
    }

    /** A company card (type 4) of the nation. */
    private static void fullCardNumber(DataOutputStream d, int nation, String card) throws IOException {
        d.write(4);
        d.write(nation);
        text(d, card, 16);
    }
}
