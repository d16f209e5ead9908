/*
 * Starts the client the way a user does, against a CentralServer on a free port that serves the
 * shared data file. Ordered tests then run on one logged-in session: the lists filled at login,
 * the server's pushes for one terminal, a log file reply, adding an unknown company card from the
 * reader tree, a refused login and a logout from the tray. The tests share the server, the static
 * Main state and the terminal's fields, so their order matters, and logout runs last because it
 * drops the main window. Without a display or a tray, the assumptions skip the class.
 */
package IxteNix;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.CentralServer;
import standin.cards.Bench;

/**
 * The client started as a user starts it, logged in to the central-server stand-in that serves
 * stubs/data/standin.txt: the lists, the server's pushes and a refused login. Needs a display with a
 * tray (Xvfb and trayer).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainConnectionTest {

    /**
     * Resolved against the working directory; the same file feeds both the server and the checks
     * of the first test.
     */
    static final File DATA = new File("../stubs/data/standin.txt");
    static final String TERMINAL = "TERM0000000000002"; // company 2 holds no company card: no download starts
    /**
     * Stays null when an assumption skips the class, which stop() checks before closing anything.
     */
    static CentralServer server;

    @BeforeAll
    static void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        assumeTrue(dorkbox.systemTray.SystemTray.get() != null);
        server = login(DATA, new File("target/standin.p12"));
        // A driver card from the data file and the main window both being present show that the
        // login lists have arrived.
        await(() -> DriverCard.getDriverCardbyCardNumber("D000000000000200") != null && Main.MainWindow != null);
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) {
            Main.Close();
            server.close();
        }
    }

    /** The server stand-in on a free port with this data file, and the client logged in to it as a user starts it with totray. */
    static CentralServer login(File data, File keystore) throws Exception {
        // Port 0 lets the system pick a free port, and getPort reads it back into the client's
        // settings.
        CentralServer server = new CentralServer(0, data, keystore);
        // The card bench reads the same data file, with its console turned off.
        System.setProperty(Bench.DATA, data.getPath());
        System.setProperty(Bench.DATA + ".console", "false");
        Settings.setServerPort(server.getPort());
        Settings.setSecure(false);
        Settings.setUsername("demo");
        Settings.setPassword("demo");
        // Marks the update check as just done and saves all settings, so they are stored before
        // Main starts.
        Settings.setUpdateLastCheck(System.currentTimeMillis());
        Settings.Save();
        new Main(new String[]{"totray"});
        return server;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 100 ms, up to 300 times, so it waits about 30 s at most.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { // a queued command waits for the connection's 10 s read
            Thread.sleep(100);
        }
        // Checks once more after the loop, so a timeout fails the test.
        assertTrue(done.getAsBoolean());
    }

    @Test
    @Order(1)
    void loginFillsTheListsFromTheDataFile() throws Exception {
        assertEquals(42, Main.UserId);
        assertEquals(4, Main.ServerVersion);
        assertEquals(1, Main.MainCompany.getId());
        // started with totray: the main window stays hidden and the tray offers to show it
        await(() -> ((dorkbox.systemTray.MenuItem) Main.systemTray.getMenu().getFirst()).getText().equals(Main.messages.getString("ShowWindow")));
        assertFalse(Main.MainWindow.isVisible());
        // Splitting with limit -1 keeps trailing empty fields, so every index stays present; field
        // 0 names the record type.
        for (String line : Files.readAllLines(DATA.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split(";", -1);
            switch (f[0]) {
                case "company":
                    Company c = Company.getCompanybyId(Integer.parseInt(f[1]));
                    assertEquals(f[3], c.getName());
                    // A parent id of "0" means a company with no parent.
                    assertSame(f[2].equals("0") ? null : Company.getCompanybyId(Integer.parseInt(f[2])), c.getParent());
                    break;
                case "companycard":
                    // Flag "1" in field 3 means the company must list this card with this serial,
                    // and any other flag means it must not; the line itself is the failure
                    // message.
                    assertEquals(f[3].equals("1"), Company.getCompanybyId(Integer.parseInt(f[2])).getCompanyCards().stream()
                            .anyMatch(k -> k.getCompanyCard().equals(f[1]) && k.getCompanySerialNumberString().equals(f[4])), line);
                    break;
                case "terminal":
                    assertSame(Company.getCompanybyId(Integer.parseInt(f[2])), Terminal.getTerminalbyId(f[1]).getCompany());
                    break;
                case "drivercard":
                    DriverCard d = DriverCard.getDriverCardbyCardNumber(f[1]);
                    assertEquals(f[3] + f[4], d.getLastName() + d.getFirstName());
                    assertSame(Company.getCompanybyId(Integer.parseInt(f[2])), d.getCompany());
                    // the expiry date's bytes reach 0xF8 and come through unchanged
                    assertEquals(2019686400000L, d.getCardExpireDate());
                    assertEquals("en", d.getCardHolderPreferredLanguage());
                    break;
            }
        }
    }

    @Test
    @Order(2)
    void pushesMarkTheTerminalAndStartAWebDownload() throws Exception {
        Terminal t = Terminal.getTerminalbyId(TERMINAL);
        // The web push must select the VU and card 1 for a manual download, with a range of 7
        // days, 604800 s, measured as to minus from.
        assertTrue(server.command("web " + TERMINAL + " 3 7"));
        await(() -> t.isWebinitializeddownload() && t.isManualdownload() && t.isDownloadTachograph() && t.isDownloadCard1());
        assertEquals(7 * 86400, t.getDownloadto() - t.getDownloadfrom());

        // In type byte 0x17, the low nibble 7 is the ordinal of uRDD_v2 and bit 0x10 sets roaming,
        // the same layout as the Terminal record's type byte.
        assertTrue(server.command("online " + TERMINAL + " 1 0x17 0x010203"));
        await(() -> t.getFw() == 0x010203);
        assertEquals(1, t.getTerminalState());
        assertEquals(Terminal.Terminal_Type.uRDD_v2, t.getType());
        assertTrue(t.isRoaming());

        // offline counts while no session runs (Main's check task leaves TerminalThread null) and
        // the terminal was last online over 2 s ago
        Thread.sleep(2100);
        t.setTerminalLastChecked();
        t.Socket = null;
        t.TerminalThread = null;
        assertTrue(server.command("offline " + TERMINAL));
        await(() -> t.getTerminalState() == 0);
        // setMessage clears any progress text, so getLastMessage returns the newest message, the
        // offline notice.
        assertEquals(Main.messages.getString("TerminalOffline"), t.getLastMessage());
    }

    @Test
    @Order(3)
    void logFileReplyShowsItsErrorCodeAndText() throws Exception {
        assertTrue(server.command("send " + TERMINAL + " 5B 07 6C 6F 67"));
        // The expected text is built from the same error code 7 and text that the reply carries.
        String shown = Globals.Stringformat(Main.messages.getString("LogFileDownloadError"), (byte) 7, "log");
        await(() -> Main.Statusmessages != null && Main.Statusmessages.get(0).getMessage().equals(shown));
    }

    @Test
    @Order(4)
    void unknownCompanyCardIsAddedFromTheReaderTree() throws Exception {
        // Walks every reader node and keeps the last one holding an unknown company card.
        SmartCardReaderNode found = null; // C000000000000102 in the card hotel
        for (Enumeration<?> e = SmartCardReaders.getRoot().depthFirstEnumeration(); e.hasMoreElements(); ) {
            SmartCardReaderNode n = (SmartCardReaderNode) e.nextElement();
            if (n.isUnknownCompanyCard())
                found = n;
        }
        // An effectively final copy, so the lambdas below can use it.
        SmartCardReaderNode slot = found;
        Company north = Company.getCompanybyId(2);
        // The window's private tree and Add button, fetched by field name.
        JTree tree = (JTree) TerminalCommandsTest.field(Main.MainWindow, "SmartCardReaderjTree");
        JButton add = (JButton) TerminalCommandsTest.field(Main.MainWindow, "AddjButton");
        // Runs on the event thread in this order: company 2 is selected first, and it becomes the
        // owner of the card the Add button registers.
        SwingUtilities.invokeAndWait(() -> {
            Main.MainWindow.CompanySelected(north);
            tree.setSelectionPath(new TreePath(slot.getPath()));
            add.doClick();
        });
        // Waits, since the slot may turn known only after the click has returned.
        await(slot::isKnownCompanyCard);
        assertEquals("C000000000000102", slot.getCompanycard().getCompanyCard());
        assertTrue(north.getCompanyCards().contains(slot.getCompanycard()));
        // the server keeps it as a known card of company 2
        assertTrue(server.lines("companycard").stream().anyMatch(f -> f[1].equals("C000000000000102") && f[2].equals("2") && f[3].equals("1")));
    }

    @Test
    @Order(5)
    void wrongPasswordIsRefused() throws Exception {
        // A second connection, on its own thread, logs in with the wrong password that is now
        // stored.
        MainConnection refused = new MainConnection();
        Settings.setPassword("wrong");
        Thread login = new Thread(refused);
        login.start();
        String title = Main.GetName() + Main.messages.getString("LoginErrorTitle");
        // A refusal empties the stored password and shows a dialog titled with the program name
        // and the login error title.
        await(() -> Settings.getPassword().isEmpty() && refusal(title) != null);
        assertFalse(refused.logedin);
        // The password is restored before the dialog closes, so the later login with the stored
        // user succeeds.
        Settings.setPassword("demo");
        refusal(title).dispose();
        login.join(10000); // it logs in again with the stored user (Main.login) and ends
    }

    @Test
    @Order(6)
    void logoutFromTheTrayClosesTheConnectionAndShowsLogin() throws Exception {
        assertTrue(MainTest.item("Logout").getEnabled());
        assertNull(MainTest.showing(Login.class, null));
        MainTest.pick("Logout");
        // After Logout in the tray, the list thread is gone, the connection is neither logged in
        // nor connected, and the main window is dropped.
        assertNull(Main.ListThread);
        assertFalse(Main.Mainconnection.logedin || Main.Mainconnection.com.isConnected());
        assertNull(Main.MainWindow);
        // The saved settings file keeps an empty user name and password.
        Properties saved = MainTest.savedSettings();
        assertEquals("", saved.getProperty("Username"));
        assertEquals("", saved.getProperty("Password"));
        await(() -> MainTest.showing(Login.class, null) != null);
        assertEquals(Main.messages.getString("Login"), ((dorkbox.systemTray.MenuItem) Main.systemTray.getMenu().getFirst()).getText());
    }

    /**
     * Returns the showing dialog with this title, or null when none is showing.
     */
    static Window refusal(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().equals(title)) {
                return w;
            }
        }
        return null;
    }
}
