/*
 * Writes a generated VU download and a driver card file into a temporary folder. It reads each one
 * through FileNameExpander and checks the name built under the Europe, Spain and custom formats,
 * along with the country, hash, expiry and language it reports. A second test checks that Version
 * compares dotted versions part by part as numbers.
 */
package IxteNix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;
import java.util.ResourceBundle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.TachoFiles;

/** Names of stored downloads from their contents, and the update check's version order. */
class FileNameExpanderTest {
    static final Logger log = LoggerFactory.getLogger("test");
    static final long NOW = 1700000000L;

    /**
     * Formats NOW in the default time zone, so the expected names match only when the expander
     * also names files by local time.
     */
    static String at(String pattern) {
        return new SimpleDateFormat(pattern).format(NOW * 1000);
    }

    @Test
    void namesVuAndCardFiles(@TempDir Path dir) throws Exception {
        Main.messages = ResourceBundle.getBundle("Language/Language");
        // The single day's key is the start of NOW's UTC day: 1700000000 / 86400 = 19675, times
        // 86400 gives 1699920000.
        Map<Long, int[]> days = Collections.singletonMap(NOW / 86400 * 86400, new int[]{480});
        Path vu = dir.resolve("vu.tmp"), card = dir.resolve("card.tmp");
        Files.write(vu, TachoFiles.vuDownload("WDB9634031L123456", 0x29, "B 123 ABC", NOW, "RO000000000123", "Acme SRL",
                Collections.emptyList(), days, true, true));
        Files.write(card, TachoFiles.driverCard(0x29, "RO00000012345600", NOW + 86400, "Popescu", "Ion", "ro", days));

        // The expander takes milliseconds, hence NOW * 1000.
        FileNameExpander f = new FileNameExpander(NOW * 1000, log);
        f.setFormatFlags(Globals.EUROPE, "", "");
        f.setTachoFile(vu.toString(), null);
        assertEquals("ROB_123_ABC_" + at("yyyyMMddHHmmss") + ".DDD", f.getResult());
        assertEquals("RO", f.getCountryString());
        assertEquals(32, f.getHash().length());

        f = new FileNameExpander(NOW * 1000, log);
        f.setFormatFlags(Globals.SPAIN, "", "");
        f.setDriverFile(card.toString(), null);
        assertEquals("C_RO00000012345600_RO_" + at("yyyyMMdd") + "_" + at("HHmm") + ".TGD", f.getResult());
        // Changing the format after setDriverFile rebuilds the name from the card already read,
        // without reading the file again.
        f.setFormatFlags(Globals.CUSTOM, "f1s_d2.ddd", "");
        assertEquals("IPopescu_" + at("yyMMdd") + ".ddd", f.getResult());
        assertEquals(NOW + 86400, f.getCardexpirydate());
        assertEquals("ro", f.getCardHolderPreferredLanguage());
    }

    @Test
    void olderVersionComparesAsMinusOne() {
        // Parts compare as numbers: 9 < 10 gives -1, where a text comparison would put 1.9.5 last;
        // a missing third part counts as 0, so 2.0 equals 2.0.0.
        assertEquals(-1, new Version("1.9.5").compareTo(new Version("1.10.0")));
        assertEquals(1, new Version("2.0.10").compareTo(new Version("2.0.9")));
        assertEquals(0, new Version("2.0").compareTo(new Version("2.0.0")));
    }
}
