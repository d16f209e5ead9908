/*
 * Stand-in for the maker's file-parser library (not published): a driver card download, from its
 * EF_Identification and EF_Driver_Activity_Data, as read by ParseDriverCard.
 */
package com.svt.tachosafe.api.models.legacy.card;

import com.svt.tachosafe.api.core.helper.Bytes;
import com.svt.tachosafe.api.models.legacy.CardNumber;
import com.svt.tachosafe.api.models.legacy.Name;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DriverCard {
    private final Identification identification;
    private final CardDriverActivity cardDriverActivity;
    private final boolean signed;

    /** identification and activity are the EF values; activity may be null. */
    public DriverCard(ByteBuffer identification, ByteBuffer activity, boolean signed) {
        this.identification = new Identification(identification);
        this.cardDriverActivity = new CardDriverActivity(activity);
        this.signed = signed;
    }

    public Identification getIdentification() {
        return identification;
    }

    public CardDriverActivity getCardDriverActivity() {
        return cardDriverActivity;
    }

    public boolean isSigned() {
        return signed;
    }

    public static class Identification {
        private final CardIdentification cardIdentification;
        private final DriverCardHolderIdentification driverCardHolderIdentification;

        Identification(ByteBuffer b) {
            cardIdentification = new CardIdentification(b);
            driverCardHolderIdentification = new DriverCardHolderIdentification(b);
        }

        public CardIdentification getCardIdentification() {
            return cardIdentification;
        }

        public DriverCardHolderIdentification getDriverCardHolderIdentification() {
            return driverCardHolderIdentification;
        }
    }

    public static class CardIdentification {
        private final short cardIssuingMemberState;
        private final CardNumber cardNumber;
        private final long cardExpiryDate;

        CardIdentification(ByteBuffer b) {
            cardIssuingMemberState = (short) (b.get() & 0xFF);
            cardNumber = new CardNumber(b);
            Bytes.skip(b, 36 + 4 + 4); // issuing authority, issue date, validity begin
            cardExpiryDate = Bytes.u32(b);
        }

        public short get_cardIssuingMemberState() {
            return cardIssuingMemberState;
        }

        public CardNumber getCardNumber() {
            return cardNumber;
        }

        /** TimeReal, seconds. */
        public long getCardExpiryDate() {
            return cardExpiryDate;
        }
    }

    public static class DriverCardHolderIdentification {
        private final CardHolderName cardHolderName;
        private final String cardHolderPreferredLanguage;

        DriverCardHolderIdentification(ByteBuffer b) {
            cardHolderName = new CardHolderName(b);
            Bytes.skip(b, 4); // birth date
            cardHolderPreferredLanguage = Bytes.text(b, 2);
        }

        public CardHolderName getCardHolderName() {
            return cardHolderName;
        }

        public String getCardHolderPreferredLanguage() {
            return cardHolderPreferredLanguage;
        }
    }

    public static class CardHolderName {
        private final Name holderSurname;
        private final Name holderFirstNames;

        CardHolderName(ByteBuffer b) {
            holderSurname = new Name(b, 36);
            holderFirstNames = new Name(b, 36);
        }

        public Name getHolderSurname() {
            return holderSurname;
        }

        public Name getHolderFirstNames() {
            return holderFirstNames;
        }
    }

    /** The daily records of the cyclic buffer, oldest to newest. */
    public static class CardDriverActivity {
        private final List<ActivityDailyRecord> activityDailyRecords = new ArrayList<>();

        CardDriverActivity(ByteBuffer b) {
            if (b == null || b.remaining() < 4)
                return;
            int oldest = b.getShort() & 0xFFFF, newest = b.getShort() & 0xFFFF;
            byte[] c = new byte[b.remaining()];
            b.get(c);
            // Walks from the oldest record by its length until the newest; a record shorter
            // than its header ends the walk (empty buffer).
            for (int p = oldest, n = 0; c.length > 0 && n <= c.length / 12; n++) {
                int len = (int) Bytes.cyclic(c, p + 2, 2);
                if (len < 12)
                    break;
                activityDailyRecords.add(new ActivityDailyRecord(c, p, len));
                if (p == newest)
                    break;
                p = (p + len) % c.length;
            }
        }

        public List<ActivityDailyRecord> getActivityDailyRecords() {
            return activityDailyRecords;
        }
    }
}
