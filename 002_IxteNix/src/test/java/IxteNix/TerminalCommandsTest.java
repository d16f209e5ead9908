/*
 * Runs the Terminal menu's commands against a CentralServer that MainConnectionTest.login starts
 * and logs into, with two terminals appended to a copy of its data file. A test opens each session
 * through Mainwindow.StartSession, using start, or run, which also waits until
 * RemoteDownloadTest.idle reports the terminal idle again. It then checks the terminal's messages
 * and fields, the server's records or the dialog the session opened. The server, terminals and
 * status messages are shared by all tests, so every session first waits for an idle terminal.
 * Without a display and a system tray, the whole class is skipped.
 */
package IxteNix;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.CentralServer;
import standin.TachoFiles;
import standin.TerminalCommands;

/**
 * The Terminal menu's commands, started as the main window starts them, on the
 * central-server stand-in that plays the terminals of company 2 (no company card, so no download
 * starts by itself): the uRDD_v2 of stubs/data/standin.txt and a GPRS_V1 and a WIFI terminal added
 * to a copy of it. Needs a display with a tray (Xvfb and trayer).
 */
class TerminalCommandsTest {

    /**
     * Resolved against the working directory the tests run in.
     */
    static final File DATA = new File("../stubs/data/standin.txt");
    /**
     * T2 comes from the data file; T3 and T4 are appended to the copy in start.
     */
    static final String T2 = "TERM0000000000002", T3 = "TERM0000000000003", T4 = "TERM0000000000004";
    @TempDir
    static Path dir;
    static CentralServer server;

    @BeforeAll
    static void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        assumeTrue(dorkbox.systemTray.SystemTray.get() != null);
        List<String> lines = Files.readAllLines(DATA.toPath(), StandardCharsets.UTF_8);
        // Both new terminals belong to company 2, like T2; they differ in the fourth field (0 and
        // 3), which the configuration test treats as GPRS_V1 and WIFI.
        lines.add("terminal;" + T3 + ";2;0;65536;Truck 3;B-TR-103;WDB0000000000TR03");
        lines.add("terminal;" + T4 + ";2;3;65536;Truck 4;B-TR-104;WDB0000000000TR04");
        Path data = Files.write(dir.resolve("standin.txt"), lines, StandardCharsets.UTF_8);
        // Starts the server on the edited copy and logs in, keeping the key store in the temporary
        // folder.
        server = MainConnectionTest.login(data.toFile(), dir.resolve("standin.p12").toFile());
        // Setup is complete once the last added terminal is known and the main window exists.
        await(() -> Terminal.getTerminalbyId(T4) != null && Main.MainWindow != null);
    }

    @AfterAll
    static void stop() throws Exception {
        // server is null when an assumption skipped start, and then there is nothing to close.
        if (server != null) {
            Main.Close();
            server.close();
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 polls of 100 ms, about a minute, because whole sessions run while it waits.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the session as the Terminal menu does. */
    static Terminal start(String id, TachographRemote session, MainConnection.State tstate) throws InterruptedException {
        Terminal t = Terminal.getTerminalbyId(id);
        // A session starts only on an idle terminal, and StartSession must accept it.
        await(() -> RemoteDownloadTest.idle(t));
        assertTrue(Mainwindow.StartSession(t, session, tstate));
        return t;
    }

    /** Runs the session to its end. */
    static Terminal run(String id, TachographRemote session, MainConnection.State tstate) throws InterruptedException {
        Terminal t = start(id, session, tstate);
        await(() -> RemoteDownloadTest.idle(t));
        return t;
    }

    static TachographRemote session(String id) {
        return new TachographRemote(Terminal.getTerminalbyId(id));
    }

    static boolean shown(Terminal t, String key) {
        return has(t.getMessages(), Main.messages.getString(key));
    }

    /** Whether a message list (it changes while sessions run) holds text. */
    static boolean has(List<Messages> list, String text) {
        // Returns false when a session changes the list mid-scan, so the caller's await simply
        // polls again.
        try {
            return list.stream().anyMatch(m -> m.getMessage().equals(text));
        } catch (ConcurrentModificationException ex) {
            return false;
        }
    }

    /**
     * Each poll scans every showing window and keeps the last match; await fails before a null can
     * be returned.
     */
    static Window window(Predicate<Window> which) throws InterruptedException {
        Window[] found = new Window[1];
        await(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && which.test(w)) {
                    found[0] = w;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Reads a private field by reflection, so the test can drive the dialog's controls directly.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void deleteFormatRestartAtCommandAndLogFileReachTheirResults() throws Exception {
        // Sets all three delete flags, so the one DeleteTachographData session must report three
        // erasures and clear each flag.
        Terminal.getTerminalbyId(T3).setDeleteAll();
        Terminal t = run(T3, session(T3), MainConnection.State.DeleteTachographData);
        assertTrue(shown(t, "TachographDataErased") && shown(t, "Card1DataErased") && shown(t, "Card2DataErased"));
        assertFalse(t.isDeletetachograph() || t.isDeletecard1() || t.isDeletecard2());

        t = run(T2, session(T2), MainConnection.State.FormatFileSystem);
        assertTrue(shown(t, "FileSystemFormated"));
        run(T2, session(T2), MainConnection.State.Restart);
        assertTrue(shown(t, "TerminalRestarting"));
        // A session built from raw command bytes with no state; the terminal's reply ends up as
        // the last message.
        run(T2, new TachographRemote(t, Globals.getBytesFromString("ATI")), null);
        assertEquals("Stand-in terminal " + T2 + "\r\nOK", t.getLastMessage());

        run(T2, session(T2), MainConnection.State.DownloadLogfile);
        // The third field of the server's first logfile record is the file name that the success
        // status message carries.
        String name = server.lines("logfile").get(0)[2];
        String text = Globals.Stringformat(Main.messages.getString("LogFileDownloadSuccessfully"), name);
        await(() -> has(Main.Statusmessages, text));
    }

    @Test
    void accessPointListIsSetAndReadBack() throws Exception {
        Terminal t = run(T2, session(T2), MainConnection.State.GetAPList);
        // The list read back is empty at first.
        assertTrue(t.AP.isEmpty());
        // One entry as two NUL-terminated strings, the form APListData reads from the stream.
        byte[] entry = "Depot\0secret\0".getBytes(StandardCharsets.UTF_8);
        t.AP.add(new APListData(t, new DataInputStream(new ByteArrayInputStream(entry))));
        run(T2, session(T2), MainConnection.State.SetAPList);
        assertTrue(shown(t, "APListUpdated"));
        // Cleared, so the last GetAPList must rebuild the list from the terminal before the entry
        // is compared.
        t.AP = null;
        run(T2, session(T2), MainConnection.State.GetAPList);
        assertArrayEquals(entry, t.AP.get(0).getDataByte());
    }

    @Test
    void readParameterShowsTheVuValues() throws Exception {
        Terminal t = start(T2, session(T2), MainConnection.State.ReadParameter);
        String title = Main.GetName() + Main.messages.getString("ReadParameter");
        // The dialog title is the application name followed by the ReadParameter text; the option
        // pane's message holds the values.
        JDialog shown = (JDialog) window(w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
        String text = (String) ((JOptionPane) shown.getContentPane().getComponent(0)).getMessage();
        shown.dispose();
        await(() -> RemoteDownloadTest.idle(t));
        // Eleven lines, one of them the VIN in parentheses.
        assertEquals(11, text.split("\n").length, text);
        assertTrue(text.contains("(WDB0000000000TR02)"), text);
    }

    /**
     * The CAN address (and on the uRDD_v2 the keep-alive time) is edited; all else (I/O option,
     * CAN1 125000, which is not in the list, CAN2, detailed speed) goes back as read.
     */
    @Test
    void configurationReadEditWriteKeepsWhatWasNotEdited() throws Exception {
        Map<String, Integer> address = new HashMap<>();
        address.put(T2, 20); // uRDD_v2: five words, address, I/O option
        address.put(T3, 3); // GPRS_V1: five bytes, the last the I/O option
        address.put(T4, 3); // WIFI: four bytes
        for (Map.Entry<String, Integer> e : address.entrySet()) {
            TachographRemote r = session(e.getKey());
            // Reading the settings section makes the session open the TerminalSettings dialog.
            r.setReadConfig(CommProt.CONFIGURATION_SECTION_SETTINGS);
            Terminal t = start(e.getKey(), r, null);
            Window dialog = window(w -> w instanceof TerminalSettings);
            // expected starts from the terminal's current bytes, and only the CAN address byte is
            // changed to 0x20.
            byte[] expected = TerminalCommands.configuration(e.getKey(), 6);
            expected[e.getValue()] = 0x20;
            boolean keepAlive = e.getKey().equals(T2); // bits 24-29 of the flag word, bytes 16-19
            if (keepAlive)
                expected[16] = (byte) (expected[16] & 0xC0 | 11);
            JSpinner can = (JSpinner) field(dialog, "CANAddressjSpinner");
            JSpinner keep = (JSpinner) field(dialog, "KeepAliveTimejSpinner");
            JButton ok = (JButton) field(dialog, "OKjButton");
            // The controls are changed on the event thread, as Swing requires, and the OK click
            // starts the write.
            SwingUtilities.invokeAndWait(() -> {
                can.setValue(0x20);
                if (keepAlive)
                    keep.setValue(keep.getNextValue()); // the spinner's up arrow: 10 becomes 11
                ok.doClick();
            });
            await(() -> RemoteDownloadTest.idle(t));
            assertTrue(shown(t, "ConfigurationChanged"), e.getKey());
            // The terminal's bytes must now match expected exactly, which shows that every field
            // not edited was written back as read.
            assertArrayEquals(expected, TerminalCommands.configuration(e.getKey(), 6), e.getKey());
        }
    }

    @Test
    void firmwareUploadResendsALostChunk() throws Exception {
        byte[] firmware = new byte[1000];
        // Seeded, so the firmware bytes are the same on every run.
        new Random(1).nextBytes(firmware);
        Path file = Files.write(dir.resolve("firmware.bin"), firmware);
        // Makes the server lose a chunk of T2's upload; FWWritenOK then appears only if the
        // session sends that chunk again.
        TerminalCommands.loseChunk(T2, 2);
        Terminal t = run(T2, new TachographRemote(Terminal.getTerminalbyId(T2), file.toFile()), null);
        assertTrue(shown(t, "FWWritenOK"), t.getLastMessage());
    }

    @Test
    void checkingALocalVuFileLeavesTheTerminalsDataAlone() throws Exception {
        // d0 is the UTC midnight three days back, so the four days run up to today.
        long day = 86400, now = System.currentTimeMillis() / 1000, d0 = (now / day - 3) * day;
        Map<Long, int[]> days = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            days.put(d0 + i * day, new int[]{90, 600});
        }
        Path vu = Files.write(dir.resolve("vu.ddd"), TachoFiles.vuDownload("WDB0000000000TR04", 0x0D, "B-TR-104", now,
                "C000000000000102", "Demo Transport North",
                Collections.singletonList(new TachoFiles.Lock(d0 - 30 * day, 0, "Demo Transport North", "C000000000000102")),
                days, true, true));
        // With a file name and flag, the session checks this local VU file; the terminal's delete
        // flag must stay off, and no erasure may be reported.
        Terminal t = run(T4, new TachographRemote(Terminal.getTerminalbyId(T4), vu.toString(), true), null);
        assertFalse(t.isDeletetachograph());
        assertFalse(shown(t, "TachographDataErased"));
    }
}
