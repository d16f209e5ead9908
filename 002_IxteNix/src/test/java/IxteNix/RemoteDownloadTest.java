/*
 * Starts the client against CentralServer, which plays the terminals and VUs of standin.txt, with
 * smart cards served by a registered security provider and uploads going to a separate process
 * started by UploadTest.s3rver. Setup saves the client's settings and queue files and points its
 * companies directory into a JUnit temp folder. The AfterAll step closes everything, then writes
 * the saved files back or deletes those that did not exist. The tests run in a fixed order and
 * build on each other: the first waits for the scheduled download, and later ones send commands to
 * the server and watch its log lines, the terminal's messages and its session thread.
 */
package IxteNix;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.CentralServer;
import standin.cards.Bench;
import standin.cards.StandInProvider;

/**
 * Remote VU and driver-card downloads and the S3 queue: the client as a user starts it, on the central-server stand-in that plays the
 * terminals and their VUs of stubs/data/standin.txt (terminal 1: company 1, whose company card is
 * in reader A; driver cards in both VU slots) and the card-reader stand-in. Needs a display with a
 * tray (Xvfb and trayer).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemoteDownloadTest {

    /**
     * A relative path, resolved from the working directory; it lists the terminals and VUs the
     * server plays.
     */
    static final File DATA = new File("../stubs/data/standin.txt");
    static final String T1 = "TERM0000000000001", T2 = "TERM0000000000002";
    /**
     * JUnit creates this folder once for the class and removes it afterwards; it holds company
     * data, the key store and server files.
     */
    @TempDir
    static Path dir;
    static CentralServer server;
    static Process s3;
    /** The client's files in its folder as they were, put back at the end. */
    static final Map<Path, byte[]> kept = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        assumeTrue(dorkbox.systemTray.SystemTray.get() != null);
        for (String f : new String[]{"Settings.properties", "FTP.csv", "API.csv", "AWS.csv"}) {
            Path p = Paths.get(Settings.getCurrentDir(), f);
            // null marks a file that did not exist, so stop deletes it instead of writing it back.
            kept.put(p, Files.exists(p) ? Files.readAllBytes(p) : null);
        }
        // Makes smartcardio's default terminal factory come from the registered provider, whose
        // readers and cards the client then uses.
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "StandIn");
        Security.addProvider(new StandInProvider());
        Settings.set("CompaniesDirectory", dir.resolve("Companies"));
        // All three queues are on, so the first test can find the file in FTP.csv, API.csv and
        // AWS.csv.
        Settings.set("FTP", true);
        Settings.set("UploadeToTachosafe", true);
        Settings.set("S3", true);
        // The upload server is up before login, so the upload task can reach it from the first
        // download on.
        s3 = UploadTest.s3rver(dir, UploadTest.keystore(dir), UploadTest.freePort());
        // Returns the running server, which the tests query through lines and command.
        server = MainConnectionTest.login(DATA, dir.resolve("standin.p12").toFile());
    }

    @AfterAll
    static void stop() throws Exception {
        // Main.Close and server.close run only if setup got as far as the server.
        if (server != null) {
            Main.Close();
            server.close();
        }
        if (s3 != null)
            s3.destroy();
        for (Map.Entry<Path, byte[]> e : kept.entrySet()) {
            if (e.getValue() == null) {
                Files.deleteIfExists(e.getKey());
            } else {
                Files.write(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * 600 tries at 100 ms, about 60 s, because downloads run on the client's own threads.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** No session runs for the terminal (Main's check task drops an ended one). */
    static boolean idle(Terminal t) {
        Thread session = t.TerminalThread;
        // null means no session has been started.
        return session == null || !session.isAlive();
    }

    /** Whether the terminal shows text (its message list changes while a session runs). */
    static boolean shown(Terminal t, String text) {
        // The session thread may add messages during the scan; the exception counts as not shown
        // and await tries again.
        try {
            return t.getMessages().stream().anyMatch(m -> m.getMessage().equals(text));
        } catch (java.util.ConcurrentModificationException ex) {
            return false;
        }
    }

    @Test
    @Order(1)
    void scheduledDownloadAuthenticatesWithTheCompanyCardAndStoresTheVuFile() throws Exception {
        // The client learns its terminals from the server after login, so T1 may not exist yet.
        await(() -> Terminal.getTerminalbyId(T1) != null);
        Terminal t = Terminal.getTerminalbyId(T1);
        // idle makes sure the session has ended before the terminal's fields are read.
        await(() -> !server.lines("download").isEmpty() && idle(t));
        // Fields used below: 1 the terminal id, 2 the time in seconds that the terminal keeps in
        // ms, 5 the VIN the parsed file repeats, 8 the file's path under the storage directory.
        String[] record = server.lines("download").get(0);
        assertEquals(T1, record[1]);
        assertEquals("WDB0000000000TR01", record[5]);
        assertEquals("B-TR-101", record[7]);
        String path = Settings.getStorageDirectory() + record[8];
        // Parsing the stored file again proves it is a complete download locked by the company
        // card of reader A.
        TachoParser file = new TachoParser(Main.getLogger(), null);
        file.ParseTachoDownload(path);
        assertTrue(file.getError().isEmpty(), file.getError().toString());
        assertEquals("WDB0000000000TR01", file.getVIN());
        assertEquals("C000000000000101", file.getLockinCardNumber());
        assertEquals(Long.parseLong(record[2]) * 1000, t.getTachographDownloaded());
        assertEquals(file.getDownloadDays(), t.getTachographDownloadDays());
        // The stored path must appear in each of the three queue files.
        for (String queue : new String[]{"FTP.csv", "API.csv", "AWS.csv"}) {
            assertTrue(new String(Files.readAllBytes(Paths.get(Settings.getCurrentDir(), queue))).contains(path), queue);
        }
        // Main's upload task takes it from AWS.csv to S3
        await(() -> UploadTest.inS3(record[8]));
    }

    @Test
    @Order(2)
    void driverStartedCardDownloadStoresSlotOneAndTwo() throws Exception {
        Terminal t = Terminal.getTerminalbyId(T1);
        // Counted before the command, so only the two new records are checked.
        int before = server.lines("carddownload").size();
        assertTrue(server.command("driver " + T1));
        await(() -> server.lines("carddownload").size() == before + 2 && idle(t));
        List<String[]> records = server.lines("carddownload").subList(before, before + 2);
        // Slot one and slot two card numbers, in the order their records arrive.
        String[] slots = {"D000000000000100", "D000000000000200"};
        for (int i = 0; i < 2; i++) {
            String[] r = records.get(i);
            assertEquals(slots[i], r[1]);
            TachoParser file = new TachoParser(Main.getLogger(), null);
            file.ParseDriverCard(Settings.getStorageDirectory() + r[6]);
            assertTrue(file.getError().isEmpty(), file.getError().toString());
            assertEquals(slots[i], file.getDriverCardCardNumber());
            // The card's last download date is the record's seconds times 1000.
            assertEquals(Long.parseLong(r[2]) * 1000, DriverCard.getDriverCardbyCardNumber(slots[i]).getLastDownloadDate());
        }
        assertEquals(slots[0], new String(t.getLastdrivercard1number()));
        assertEquals(slots[1], new String(t.getLastdrivercard2number()));
    }

    @Test
    @Order(3)
    void driverStartedDownloadOfAllTakesTheDefaultDays() throws Exception {
        Terminal t = Terminal.getTerminalbyId(T1);
        int before = server.lines("download").size();
        // Without days given, the terminal takes the global default.
        assertTrue(server.command("tacho " + T1));
        await(() -> server.lines("download").size() > before && idle(t));
        assertEquals(Settings.getTachographDownloadDays(), t.getTachographDownloadDays());
    }

    @Test
    @Order(4)
    void failedCopyIsNotReportedAsStoredAndTheDownloadIsRetried() throws Exception {
        Terminal t = Terminal.getTerminalbyId(T1);
        int before = server.lines("download").size();
        // StorageDirectory is made a plain file, so moving the download into it fails.
        Settings.set("StorageDirectory", Files.createFile(dir.resolve("blocked")));
        assertTrue(server.command("tacho " + T1));
        await(() -> shown(t, Main.messages.getString("TachographDownloadedFileRenameError")));
        // The failed copy leaves no download record.
        assertEquals(before, server.lines("download").size());
        // With the directory back, the client retries without a new command.
        Settings.set("StorageDirectory", dir.resolve("Companies"));
        await(() -> server.lines("download").size() > before && idle(t));
        assertTrue(Files.exists(Paths.get(Settings.getStorageDirectory(), server.lines("download").get(before)[8])));
    }

    @Test
    @Order(5)
    void vuRefusesTheCardOfAnotherCompany() throws Exception {
        // terminal 2 (company 2) gets the mother company's card in reader A; its VU is locked by company 2
        Terminal t = Terminal.getTerminalbyId(T2);
        // Company 2 now takes the mother company's card, whose number and company name the refusal
        // message must carry.
        Settings.set("Company.2.UseMotherCompanyCompanyCard", true);
        String refused = Globals.Stringformat(Main.messages.getString("CompanyCardExpiredOrNotLocked"), "C000000000000101", "Demo Transport");
        await(() -> shown(t, refused) && idle(t));
        Settings.set("Company.2.UseMotherCompanyCompanyCard", false);
        // No placeholder may be left unfilled in any message.
        assertFalse(t.getMessages().stream().anyMatch(m -> m.getMessage().contains("{0}")));
        assertTrue(t.getDownloadstatus().getError().isRemote());
        assertEquals(0, t.getTachographDownloaded());
    }

    @Test
    @Order(6)
    void downloadWithoutCompanyCardInTheReaderIsAborted() throws Exception {
        Terminal t = Terminal.getTerminalbyId(T1);
        int before = server.lines("download").size();
        Bench.get().command("remove 1");
        // The command empties reader 1; await then sees no free reader for T1.
        await(() -> t.getCompany().getFreeSmartCardReader(t, false) == null);
        // A session with the default days is started directly, bypassing the schedule.
        t.Socket = new TachographRemote(t, Settings.getTachographDownloadDays());
        Main.StartTerminalThread(t);
        await(() -> shown(t, Main.messages.getString("SmartCardReaderBusy")) && idle(t));
        assertEquals(before, server.lines("download").size());
    }

    @Test
    @Order(7)
    void unreadableCardNumberIsShownInHex() throws Exception {
        Terminal t = Terminal.getTerminalbyId(T2);
        // The line sent as T2 carries bytes outside ASCII; the client is expected to show the card
        // number as hex digits rather than as text.
        assertTrue(server.command("send " + T2 + " 89 00 01 C3 A9 20 FF"));
        await(() -> shown(t, Globals.Stringformat(Main.messages.getString("NonASCIIInserted"), Main.messages.getString("DriverCard"), "C3A920FF", "1")));
    }
}
