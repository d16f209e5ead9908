/*
 * Stand-in for the maker's file-parser library (not published): a VU download, its overview
 * (TREP 01) and its activity days (TREP 02), as read by ParseTachoDownload.
 */
package com.svt.tachosafe.api.models.legacy;

import com.svt.tachosafe.api.core.helper.Bytes;
import com.svt.tachosafe.api.models.legacy.activity.Activity;
import com.svt.tachosafe.api.models.legacy.overview.VuCompanyLocksRecord;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class TachoDownload {
    private final Overview overview;
    private final ArrayList<Activity> activities;
    private boolean signed;

    public TachoDownload(Overview overview, ArrayList<Activity> activities, boolean signed) {
        this.overview = overview;
        this.activities = activities;
        this.signed = signed;
    }

    public Overview getOverview() {
        return overview;
    }

    public ArrayList<Activity> getActivities() {
        return activities;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    /** The overview data after the two certificates, up to its signature. */
    public static class Overview {
        private final String vehicleIdentificationNumber;
        private final VehicleRegistrationIdentification vehicleRegistrationIdentification;
        private final long currentDateTime;
        private final VuDownloadActivityData vuDownloadActivityData;
        private final VuCompanyLocksData vuCompanyLocksData;

        public Overview(ByteBuffer b) {
            vehicleIdentificationNumber = Bytes.text(b, 17);
            vehicleRegistrationIdentification = new VehicleRegistrationIdentification(b);
            currentDateTime = Bytes.u32(b);
            Bytes.skip(b, 9); // downloadable period, card slots status
            vuDownloadActivityData = new VuDownloadActivityData(b);
            vuCompanyLocksData = new VuCompanyLocksData(b);
            Bytes.skip(b, (b.get() & 0xFF) * 31); // control activity records
        }

        public String getVehicleIdentificationNumber() {
            return vehicleIdentificationNumber;
        }

        public VehicleRegistrationIdentification getVehicleRegistrationIdentification() {
            return vehicleRegistrationIdentification;
        }

        /** TimeReal, seconds. */
        public long getCurrentDateTime() {
            return currentDateTime;
        }

        public VuDownloadActivityData getVuDownloadActivityData() {
            return vuDownloadActivityData;
        }

        public VuCompanyLocksData getVuCompanyLocksData() {
            return vuCompanyLocksData;
        }
    }

    public static class VehicleRegistrationIdentification {
        private final short vehicleRegistrationNation;
        private final VehicleRegistrationNumber vehicleRegistrationNumber;

        VehicleRegistrationIdentification(ByteBuffer b) {
            vehicleRegistrationNation = (short) (b.get() & 0xFF);
            vehicleRegistrationNumber = new VehicleRegistrationNumber(b);
        }

        public short get_vehicleRegistrationNation() {
            return vehicleRegistrationNation;
        }

        public VehicleRegistrationNumber getVehicleRegistrationNumber() {
            return vehicleRegistrationNumber;
        }
    }

    public static class VehicleRegistrationNumber extends Name {
        VehicleRegistrationNumber(ByteBuffer b) {
            super(b, 14);
        }

        public String getVehicleRegNumber() {
            return getName();
        }
    }

    /** The last download: time, the company card used and its company. */
    public static class VuDownloadActivityData {
        private final CardNumber fullCardNumber;
        private final Name companyOrWorkshopName;

        VuDownloadActivityData(ByteBuffer b) {
            Bytes.skip(b, 4); // downloadingTime
            fullCardNumber = CardNumber.full(b);
            companyOrWorkshopName = new Name(b, 36);
        }

        public CardNumber getFullCardNumber() {
            return fullCardNumber;
        }

        public Name getCompanyOrWorkshopName() {
            return companyOrWorkshopName;
        }
    }

    public static class VuCompanyLocksData {
        private final ArrayList<VuCompanyLocksRecord> vuCompanyLocksRecords = new ArrayList<>();

        VuCompanyLocksData(ByteBuffer b) {
            int n = b.get() & 0xFF;
            for (int i = 1; i <= n; i++)
                vuCompanyLocksRecords.add(new VuCompanyLocksRecord(i, b));
        }

        public ArrayList<VuCompanyLocksRecord> getVuCompanyLocksRecords() {
            return vuCompanyLocksRecords;
        }
    }
}
