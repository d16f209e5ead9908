/*
 * Writes a VU download and a driver card file with TachoFiles into a temporary folder, parses each
 * with a new TachoParser and checks the decoded fields. It then cuts one byte off the card file
 * and expects a missing signature to be reported. Day keys are epoch seconds at UTC midnight, and
 * each array holds activity change minutes within that day.
 */
package IxteNix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import standin.TachoFiles;

/** TachoParser on a VU download and a driver card file written by the terminal stand-in's writer. */
class TachoParserTest {
    /**
     * Seconds per day; every day key is a multiple of it.
     */
    static final long DAY = 86400;

    @Test
    void parsesVuDownloadAndDriverCard(@TempDir Path dir) throws Exception {
        Main.messages = ResourceBundle.getBundle("Language/Language");
        // d0 is the UTC midnight five days back, and now is one hour into today: d0 + 5 × 86400 +
        // 3600.
        long d0 = (System.currentTimeMillis() / 1000 / DAY - 5) * DAY, now = d0 + 5 * DAY + 3600;
        // Days d0, d0 + 2 and d0 + 3 with activity changes (minutes); d0 + 1 is missing.
        Map<Long, int[]> days = new HashMap<>();
        days.put(d0, new int[]{90, 600});
        days.put(d0 + 2 * DAY, new int[]{480});
        days.put(d0 + 3 * DAY, new int[]{420, 700});
        Path vu = dir.resolve("vu.ddd"), card = dir.resolve("card.ddd");
        // Two lock-ins: one that ended 60 days before d0, and one still open (end 0) whose company
        // the parser must report.
        Files.write(vu, TachoFiles.vuDownload("WDB9634031L123456", 0x22, "B 123 ABC", now, "RO000000000123", "Acme SRL",
                Arrays.asList(new TachoFiles.Lock(d0 - 90 * DAY, d0 - 60 * DAY, "Other Ltd", "B000000000000900"),
                        new TachoFiles.Lock(d0 - 30 * DAY, 0, "Acme SRL", "RO000000000123")),
                days, true, true));
        Files.write(card, TachoFiles.driverCard(0x22, "RO00000012345600", now + 10 * DAY, "Popescu", "Ion", "ro", days));

        TachoParser p = new TachoParser(LoggerFactory.getLogger("test"), null);
        p.ParseTachoDownload(vu.toString());
        assertEquals(Collections.emptyList(), p.getError());
        assertEquals("WDB9634031L123456", p.getVIN());
        assertEquals("B 123 ABC", p.getVRN());
        assertEquals(0x22, p.getCountry());
        // The download time comes back in milliseconds, so it equals now × 1000.
        assertEquals(now * 1000, p.getDownloadTimes());
        assertTrue(p.isCompanyCardLockedIn());
        assertEquals("Acme SRL", p.getLockinCompanyName());
        // Four days from d0 to d0 + 3; d0 + 1 has no activity and is the single no-activity day.
        assertEquals(4, p.getDownloadDays());
        assertEquals(1, p.getNoActivityDay().size());
        // Milliseconds: (d0 + 1 + 5400) × 1000 − 86400 × 1000, which is (d0 − 86400 + 5401) ×
        // 1000.
        assertEquals((d0 + 1 + 90 * 60) * 1000 - DAY * 1000, p.getFirstActivity());
        assertEquals((d0 + 3 * DAY) * 1000, p.getLastActivity());

        p = new TachoParser(LoggerFactory.getLogger("test"), null);
        p.ParseDriverCard(card.toString());
        assertEquals(Collections.emptyList(), p.getError());
        assertEquals("RO00000012345600", p.getDriverCardCardNumber());
        assertEquals("Popescu", p.getLastName());
        assertEquals("Ion", p.getFirstName());
        // Unlike the VU getters, card expiry and last activity below are in seconds.
        assertEquals(now + 10 * DAY, p.getCardExpiryDate());
        // The 700-minute change on d0 + 3 gives d0 + 3 × 86400 + 42000.
        assertEquals(d0 + 3 * DAY + 700 * 60, p.GetLastActivityDate(card.toString()));

        // A card file cut short misses its last signature.
        Files.write(card, Arrays.copyOf(Files.readAllBytes(card), (int) Files.size(card) - 1));
        p = new TachoParser(LoggerFactory.getLogger("test"), null);
        p.ParseDriverCard(card.toString());
        assertTrue(p.getError().contains(TachoParser.Error.SignatureMissing));
    }
}
