/*
 * Builds companies, terminals and driver cards in memory by writing their binary records with
 * DataOutputStream and reading them back through the constructors. The tests then exercise
 * Mainwindow's selection methods, its static session and manual-download helpers, the Download all
 * dialog and the Login dialog. Window tests create Main.MainWindow on the event thread, drive it
 * with invokeAndWait, and in finally dispose it and clear the field so later tests start without
 * one. Main's static fields MainCompany, selectedCompany, selectedTerminal and selectedDriver
 * carry the state the asserts read. The bundle is loaded once before all tests because the windows
 * take their texts from Main.messages.
 */
package IxteNix;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import org.jdesktop.swingx.JXDatePicker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mainwindow's selection and terminal actions, and the Login dialog's OK path (the window tests need a display). */
class MainwindowTest {

    @BeforeAll
    static void bundle() {
        // Set directly so the windows find their texts without the client being started.
        Main.messages = ResourceBundle.getBundle("Language/Language");
    }

    /**
     * Runs the writer into a byte buffer and returns a stream over exactly those bytes, so a
     * constructor reads just what was written.
     */
    static DataInputStream record(IOConsumer w) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        w.accept(new DataOutputStream(b));
        return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
    }

    /**
     * Like a Consumer, but allowed to throw the IOException that DataOutputStream methods declare.
     */
    interface IOConsumer {
        void accept(DataOutputStream o) throws IOException;
    }

    /**
     * Record of id, parent id and a name ended by a newline; these tests use parent 0 for a
     * top-level company.
     */
    static Company company(int id, int parent, String name) throws IOException {
        return new Company(record(o -> {
            o.writeInt(id);
            o.writeInt(parent);
            o.write((name + "\n").getBytes(StandardCharsets.UTF_8));
        }));
    }

    /** A ready terminal of the company, as the 0x17 list record gives it. */
    static Terminal terminal(String id, Company c) throws IOException {
        // Writes the id bytes, the company id and fixed bytes and ints in the order the Terminal
        // constructor reads them, then newline-separated texts; only the id and company vary
        // between calls.
        Terminal t = new Terminal(record(o -> {
            o.write(id.getBytes(StandardCharsets.US_ASCII));
            o.writeInt(c.getId());
            o.writeByte(1);
            o.writeByte(0);
            for (int i = 0; i < 9; i++)
                o.writeInt(0);
            o.writeByte(0);
            o.writeInt(0);
            o.write("Truck\nB 1 ABC\nVIN\n\n\n".getBytes(StandardCharsets.UTF_8));
        }));
        // Adding the terminal to the company is what lists it under that company.
        c.addTerminal(t);
        return t;
    }

    @Test
    void selectionMovesBetweenCompanyTerminalAndDriverTables() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Main and child each get one terminal; only the child gets the driver card.
        Company main = company(901, 0, "Main"), child = company(902, 901, "Child");
        main.addChildCompany(child);
        Terminal own = terminal("TWIN0000000000901", main), sub = terminal("TWIN0000000000902", child);
        DriverCard driver = new DriverCard("DWIN000000000902".getBytes(StandardCharsets.US_ASCII), 0, "", "Doe", "Jane", 902);
        child.addDriverCard(driver);
        Main.MainCompany = main;
        // The window is built after MainCompany is set, and on the event thread.
        SwingUtilities.invokeAndWait(() -> Main.MainWindow = new Mainwindow());
        Mainwindow w = Main.MainWindow;
        try {
            SwingUtilities.invokeAndWait(() -> w.CompanySelected(child));
            assertSame(child, w.getCompanyTreeJtree().getLastSelectedPathComponent());
            // A click left of the company's row, where its expand handle is, keeps it selected.
            JTree tree = w.getCompanyTreeJtree();
            Rectangle row = tree.getRowBounds(1);
            // The click lands 4 px left of the row's bounds, at half its height.
            SwingUtilities.invokeAndWait(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0,
                    row.x - 4, row.y + row.height / 2, 1, false, MouseEvent.BUTTON1)));
            assertSame(child, Main.selectedCompany);
            // A terminal of another company selects that company first.
            SwingUtilities.invokeAndWait(() -> w.TerminalSelected(own));
            assertSame(main, Main.selectedCompany);
            assertSame(own, Main.selectedTerminal);
            // Tab 0 is shown for a terminal and tab 1 for a driver, as the asserts below check.
            assertEquals(0, w.InformationjTabbedPane.getSelectedIndex());
            // The sub-company's driver is listed under the main company; selecting it drops the terminal.
            SwingUtilities.invokeAndWait(() -> w.DriverCardSelected(driver));
            assertSame(main, Main.selectedCompany);
            assertSame(driver, Main.selectedDriver);
            assertNull(Main.selectedTerminal);
            assertEquals(1, w.InformationjTabbedPane.getSelectedIndex());
            SwingUtilities.invokeAndWait(() -> w.TerminalSelected(sub));
            assertSame(sub, Main.selectedTerminal);
            assertNull(Main.selectedDriver);
        } finally {
            SwingUtilities.invokeAndWait(w::dispose);
            Main.MainWindow = null;
        }
    }

    @Test
    void terminalActionStartsItsSessionUnlessOneIsRunning() throws Exception {
        Company c = company(911, 0, "Actions");
        Terminal t = terminal("TWIN0000000000911", c);
        Thread running = new Thread(() -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
            }
        });
        running.start();
        // A live thread in TerminalThread makes StartSession refuse: it returns false and leaves
        // t.Socket null.
        t.TerminalThread = running;
        TachographRemote restart = new TachographRemote(t);
        assertFalse(Mainwindow.StartSession(t, restart, MainConnection.State.Restart));
        assertNull(t.Socket);
        running.interrupt();
        running.join();
        // Once the old thread has ended, the same call succeeds: it installs the remote as
        // t.Socket, sets its state from the read-config request and starts a new thread.
        TachographRemote config = new TachographRemote(t);
        config.setReadConfig(CommProt.CONFIGURATION_SECTION_DEBUG);
        assertTrue(Mainwindow.StartSession(t, config, null));
        assertSame(config, t.Socket);
        assertEquals(MainConnection.State.ReadConfig, config.tstate);
        assertNotSame(running, t.TerminalThread);
        // Waits up to 60 s for the started session so that it does not outlive the test.
        t.TerminalThread.join(60000);
    }

    @Test
    void downloadDialogResultBecomesAManualDownload() throws Exception {
        Company c = company(921, 0, "Download");
        Terminal days = terminal("TWIN0000000000921", c), interval = terminal("TWIN0000000000922", c);
        long now = System.currentTimeMillis();
        // With the second argument false, from and to are ignored and the window is the 7 days up
        // to now, 7 × 86400 = 604800 s wide; with it true, 1000000 and 2000000 are kept as they
        // are.
        Mainwindow.SetManualDownload(days, false, 0, 0, 7, true, false, true);
        Mainwindow.SetManualDownload(interval, true, 1000000, 2000000, 7, false, true, false);
        assertTrue(days.isManualdownload() && days.isDownloadTachograph() && days.isDontupdatedownloaddate());
        assertEquals(7 * 86400L, days.getDownloadto() - days.getDownloadfrom());
        // Download dates are in seconds, so now is divided by 1000; the next download date below
        // is compared in milliseconds.
        assertTrue(days.getDownloadto() >= now / 1000);
        assertTrue(days.getTachographNextDownloadDate() <= System.currentTimeMillis());
        assertEquals(1000000, interval.getDownloadfrom());
        assertEquals(2000000, interval.getDownloadto());
        assertTrue(interval.isDownloadInterfaceVersion() && !interval.isDownloaddetailedspeed());
    }

    @Test
    void downloadAllSetsTheDownloadOnTheCompanysOwnTerminals() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Company main = company(941, 0, "All"), child = company(942, 941, "Sub");
        main.addChildCompany(child);
        Terminal own = terminal("TWIN0000000000941", main), sub = terminal("TWIN0000000000942", child);
        Main.MainCompany = main;
        SwingUtilities.invokeAndWait(() -> Main.MainWindow = new Mainwindow());
        Mainwindow w = Main.MainWindow;
        try {
            SwingUtilities.invokeLater(w.getJMenuBar().getMenu(0).getItem(0)::doClick); // Company -> Download all, modal
            // The click was posted with invokeLater because the modal dialog blocks the event
            // call; the test thread finds the dialog once it shows.
            Window d = TerminalCommandsTest.window(x -> x instanceof DownloadAll);
            JCheckBox cards = (JCheckBox) TerminalCommandsTest.field(d, "DownloadAllDriverCardsjCheckBox");
            JButton ok = (JButton) TerminalCommandsTest.field(d, "okButton");
            // an emptied date keeps the dialog open with a message, and nothing is set
            JXDatePicker from = (JXDatePicker) TerminalCommandsTest.field(d, "DownloadFromjXDatePicker");
            Date start = from.getDate();
            SwingUtilities.invokeAndWait(() -> from.setDate(null));
            SwingUtilities.invokeLater(ok::doClick); // the message is modal
            String title = Main.GetName() + Main.messages.getString("ErrorTitle");
            // The error dialog is found by its title, the program name plus ErrorTitle, and
            // closed, which lets the Download all dialog go on.
            TerminalCommandsTest.window(x -> x instanceof JDialog && title.equals(((JDialog) x).getTitle())).dispose();
            assertTrue(d.isShowing());
            assertFalse(own.isManualdownload());
            // With the date restored and driver cards ticked, OK closes the dialog and sets the
            // download on the main company's terminal.
            SwingUtilities.invokeAndWait(() -> {
                from.setDate(start);
                cards.setSelected(true);
                ok.doClick();
            });
            assertFalse(d.isShowing());
            assertTrue(own.isCompanydownload() && own.isManualdownload() && own.isDontupdatedownloaddate());
            assertTrue(own.isDownloadTachograph() && own.isDownloadCard1() && own.isDownloadCard2());
            // Without edited dates the dialog covers 30 days: 30 × 86400 = 2592000 s between from
            // and to.
            assertEquals(30 * 86400L, own.getDownloadto() - own.getDownloadfrom());
            // the sub-company's terminal is not the company's own
            assertFalse(sub.isManualdownload() || sub.isDownloadTachograph());
        } finally {
            SwingUtilities.invokeAndWait(w::dispose);
            Main.MainWindow = null;
        }
    }

    @Test
    void loginOkStoresTheCredentialsAndConnects() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        new Settings();
        // Empty credentials make Main.login show the Login dialog instead of connecting.
        Settings.setUsername("");
        Settings.setPassword("");
        // login needs a splash screen and a main connection to exist; both are closed in finally.
        Main.splash = new ProgressScreen();
        Main.Mainconnection = new MainConnection();
        SwingUtilities.invokeAndWait(Main::login);
        Login l = null;
        // If several Login windows are visible, the last one found is used.
        for (Window w : Window.getWindows())
            if (w instanceof Login && w.isVisible())
                l = (Login) w;
        assertNotNull(l);
        // Before OK the dialog reports cancel.
        assertEquals(Login.RET_CANCEL, l.getReturnStatus());
        Login login = l;
        SwingUtilities.invokeAndWait(() -> {
            // Every password field gets "secret" and every other text field "demo"; the password
            // check comes first because a JPasswordField is itself a JTextField.
            for (Component f : login.getContentPane().getComponents()) {
                if (f instanceof JPasswordField)
                    ((JPasswordField) f).setText("secret");
                else if (f instanceof JTextField)
                    ((JTextField) f).setText("demo");
            }
            login.getRootPane().getDefaultButton().doClick();
        });
        try {
            assertEquals(Login.RET_OK, login.getReturnStatus());
            assertFalse(login.isDisplayable());
            assertEquals("demo", Settings.getUsername());
            assertEquals("secret", Settings.getPassword());
            // A list thread shows that OK also started the connection.
            assertNotNull(Main.ListThread);
        } finally {
            Main.Close();
            Main.splash.close();
        }
    }
}
