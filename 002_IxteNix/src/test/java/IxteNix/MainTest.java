/*
 * Drives the running client from outside, inside this JVM. The BeforeAll step seeds the upload
 * queues, a partial file and empty credentials, calls Start.main with an update result, and the
 * tests then read the tray menu, windows and Main's static fields it leaves behind. A tray click
 * is imitated by finding a menu item by its bundle text and calling its callback directly, and
 * await polls a condition for about 20 s. Actions that end the JVM run in a child process that
 * enters this class's own main, which starts the client, picks one item and confirms the update
 * dialog. Tests share Main's static state and the client's files, so those that change a setting
 * put it back in finally.
 */
package IxteNix;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;
import dorkbox.systemTray.Entry;
import dorkbox.systemTray.MenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client's start, its tray menu, the update check and the driver-card reminders. Needs a display
 * with a tray (Xvfb and trayer). Items that end the program (Exit, an accepted update) run in a child
 * JVM started through main below.
 */
class MainTest {

    /**
     * Passed to Start.main as the text after "success"; the startup test expects it as the message
     * of the first status entry, with type Success.
     */
    static final String UPDATED = "System updated to version 2.7 (2024-05-01)";
    /**
     * Both files sit in one company folder: tmp ends in .tmp and must be gone after the start,
     * kept ends in .ddd and must survive it.
     */
    static File tmp, kept;

    @BeforeAll
    static void start() throws Exception {
        // Skips the whole class without a display or a tray, so no test runs against a
        // half-started client.
        assumeFalse(GraphicsEnvironment.isHeadless());
        assumeTrue(dorkbox.systemTray.SystemTray.get() != null);
        String dir = Settings.getCurrentDir();
        // The queues are written before the client starts, so its start-up pass over them can be
        // checked: the FTP rows carry counts 25 and 19, one above the limit and one below it, and
        // the API row sits exactly on 20.
        Files.write(Paths.get(dir, "FTP.csv"), ("FileName,RDUid,companyid,directory,lastuploadtime,retrycount,lasterror\n"
                + "a.ddd,T1,1,d,0,25,e\nb.ddd,T1,1,d,0,19,e\n").getBytes(StandardCharsets.UTF_8));
        Files.write(Paths.get(dir, "API.csv"), ("FileName,RDUid,companyid,lastuploadtime,retrycount,lasterror\n"
                + "a.ddd,T1,1,0,20,e\n").getBytes(StandardCharsets.UTF_8));
        // The start is expected to delete the partial file and leave the complete one alone.
        tmp = new File(Settings.getCompaniesDirectory() + "MainTest/part.tmp");
        kept = new File(tmp.getParent(), "whole.ddd");
        tmp.getParentFile().mkdirs();
        tmp.createNewFile();
        kept.createNewFile();
        // Deleting the old log means the "This is build" check can only match a line from this
        // start.
        Files.deleteIfExists(Paths.get(Settings.getTempDirectory(), "Logfile.log"));
        // no stored user: the Login dialog waits; no update check at the start
        Settings.set("Username", "");
        Settings.set("Password", "");
        Settings.setUpdateLastCheck(System.currentTimeMillis());
        // Saved before Start.main so the values are on disk when the client starts.
        Settings.Save();
        // The second and third arguments hand over an update result, which the startup test finds
        // as the first status message.
        Start.main(new String[]{"executable", "success", UPDATED});
        SwingUtilities.invokeAndWait(() -> { }); // the start's own invokeLater has run
    }

    /**
     * Polls up to 200 times at 100 ms, about 20 s, then asserts once more so that a timeout fails
     * the test instead of passing.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns null while the tray is not yet built or when no item has the bundle text of key;
     * main relies on this to wait for the tray.
     */
    static MenuItem item(String key) {
        if (Main.systemTray != null)
            for (Entry e : Main.systemTray.getMenu().getEntries())
                if (e instanceof MenuItem && ((MenuItem) e).getText().equals(Main.messages.getString(key)))
                    return (MenuItem) e;
        return null;
    }

    /** What the tray does on a click: the item's callback, off the event thread. */
    static void pick(String key) {
        MenuItem m = item(key);
        // The handler runs on the caller's thread, so an item that opens a modal dialog blocks the
        // caller until the dialog closes; main therefore picks on a thread of its own.
        m.getCallback().actionPerformed(new ActionEvent(m, ActionEvent.ACTION_PERFORMED, ""));
    }

    /**
     * Returns the first showing window of the type; when a title is given, the window is cast to
     * JDialog and its title must match too.
     */
    static Window showing(Class<? extends Window> type, String title) {
        for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle())))
                return w;
        return null;
    }

    @Test
    void startShowsTheTrayCleansUpAndTakesTheUpdateResult() throws Exception {
        List<String> texts = new ArrayList<>(), menu = new ArrayList<>();
        // The expected menu, in order, by bundle key; only MenuItem entries are compared, so other
        // entries do not count.
        for (String key : new String[]{"Login", "ShowDownloads", "Settings", "SettingsWindow.CheckUpdateButton", "Help", "About", "Logout", "Exit"})
            texts.add(Main.messages.getString(key));
        for (Entry e : Main.systemTray.getMenu().getEntries())
            if (e instanceof MenuItem)
                menu.add(((MenuItem) e).getText());
        assertEquals(texts, menu);
        // No user is stored, so Logout starts disabled.
        assertFalse(item("Logout").getEnabled());
        assertTrue(Files.readAllLines(Paths.get(Settings.getTempDirectory(), "Logfile.log")).stream().anyMatch(l -> l.contains("This is build")));
        // The start removed the partial .tmp file but kept the .ddd file.
        assertFalse(tmp.exists());
        assertTrue(kept.exists());
        Messages m = Main.Statusmessages.get(0);
        assertEquals(Messages.MessageType.Success, m.getType());
        assertEquals(UPDATED, m.getMessage());
        // retry counts of 20 and more go back to 18
        Main.uploader.ReadFTPCsv();
        Main.uploader.ReadAPICsv();
        assertEquals(18, Main.uploader.FTPUploads.get(0).getRetryCount());
        assertEquals(19, Main.uploader.FTPUploads.get(1).getRetryCount());
        assertEquals(18, Main.uploader.APIUploads.get(0).getRetryCount());
        // `java -jar IxteNix.jar` shows the splash image that the jar's manifest names
        try (JarFile jar = new JarFile("../install/IxteNix.jar")) {
            String image = jar.getManifest().getMainAttributes().getValue("SplashScreen-Image");
            // A manifest without the attribute and an image that the jar does not contain both end
            // as null, so the one assertion fails in either case.
            assertNotNull(image == null ? null : jar.getEntry(image), "SplashScreen-Image");
        }
    }

    @Test
    void aboutHelpAndShowDownloadsFromTheTray() throws Exception {
        pick("About");
        // About opens its window asynchronously, hence the wait; the window is then disposed on
        // the event thread.
        await(() -> showing(AboutWindow.class, null) != null);
        SwingUtilities.invokeAndWait(showing(AboutWindow.class, null)::dispose);
        // the desktop may have no browser or file manager (Xvfb): the failure is logged, nothing escapes
        pick("Help");
        pick("ShowDownloads");
    }

    @Test
    void settingsWindowSavesAnEditedValue() throws Exception {
        // The old name is put back in finally, so a failed assertion does not leave the edited
        // server in Settings.properties.
        String name = Settings.getServerName();
        pick("Settings");
        await(() -> showing(SettingsWindow.class, null) != null);
        Window w = showing(SettingsWindow.class, null);
        JTextField server = (JTextField) TerminalCommandsTest.field(w, "ServerNamejTextField");
        try {
            // Edit and default-button click run in one event-thread step; OK is expected to save
            // and close the window, which the next two asserts check.
            SwingUtilities.invokeAndWait(() -> {
                server.setText("127.0.0.1");
                ((SettingsWindow) w).getRootPane().getDefaultButton().doClick();
            });
            assertFalse(w.isDisplayable());
            // Reading the file rather than Settings proves the value reached the disk.
            assertEquals("127.0.0.1", savedSettings().getProperty("ServerName"));
        } finally {
            Settings.set("ServerName", name);
            Settings.Save();
        }
    }

    /** Settings.properties as the client saved it. */
    static Properties savedSettings() throws Exception {
        Properties saved = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(Settings.getCurrentDir(), "Settings.properties"))) {
            saved.load(in);
        }
        return saved;
    }

    @Test
    void overdueDriverCardsGetReminders() throws Exception {
        // Company 931 has no terminals, so any reminder the check task gives can only come from a
        // driver card.
        Company c = MainwindowTest.company(931, 0, "Reminders"); // no terminals
        Main.MainCompany = c;
        // A main window must exist before the task runs; it is disposed and the field cleared in
        // finally.
        SwingUtilities.invokeAndWait(() -> Main.MainWindow = new Mainwindow());
        // due is the company's card download interval in ms, so a card last downloaded due plus n
        // days ago is n days overdue.
        long day = Globals.ONEDAYmS, due = c.getSettings().getCardDownloadDaysInterval() * day, now = System.currentTimeMillis();
        DriverCard[] cards = new DriverCard[4];
        // Overdue by -1, 1, 6 and 16 days: the first is not yet due and gets no message, the
        // others expect Warning, Error and Critical in turn.
        int[] overdue = {-1, 1, 6, 16};
        for (int i = 0; i < 4; i++) {
            // Each card number ends in its index, so card 3 can be found in its own message by
            // "DREM000000000933".
            cards[i] = new DriverCard(("DREM00000000093" + i).getBytes(StandardCharsets.US_ASCII), now - due - overdue[i] * day, "", "Doe", "Jo" + i, 931);
            c.addDriverCard(cards[i]);
        }
        try {
            // The nested task is reached by reflection, made accessible, and run once on the test
            // thread instead of waiting for its schedule.
            Constructor<?> task = Class.forName("IxteNix.Main$CheckTaskRunnable").getDeclaredConstructor();
            task.setAccessible(true);
            ((Runnable) task.newInstance()).run();
            assertTrue(cards[0].getMessages().isEmpty());
            assertEquals(Messages.MessageType.Warning, cards[1].getMessages().get(0).getType());
            assertEquals(Messages.MessageType.Error, cards[2].getMessages().get(0).getType());
            assertEquals(Messages.MessageType.Critical, cards[3].getMessages().get(0).getType());
            assertTrue(cards[3].getLastMessage().contains("DREM000000000933"));
        } finally {
            SwingUtilities.invokeAndWait(Main.MainWindow::dispose);
            Main.MainWindow = null;
        }
    }

    /** Runs main below in a child JVM; its exit code, or -1 if it still runs after 60 s. */
    static int child(String key) throws Exception {
        // Starts the same java binary with this test's classpath and this class as main class,
        // passing the bundle key; output is merged and discarded.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), MainTest.class.getName(), key).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A child still running after 60 s is killed and reported as -1, which fails any exit-code
        // assert.
        if (p.waitFor(60, TimeUnit.SECONDS))
            return p.exitValue();
        p.destroyForcibly();
        return -1;
    }

    @Test
    void exitFromTheTrayEndsTheProgram() throws Exception {
        // Exit must end the child JVM with status 0.
        assertEquals(0, child("Exit"));
    }

    @Test
    void checkUpdateFindsANewerVersionAndStartsTheDownloader() throws Exception {
        // the stand-in Downloader.jar records its start beside itself
        Path jar = Paths.get(Settings.getCurrentDir(), "Downloader.jar"), started = jar.resolveSibling("Downloader.started");
        // The old marker and version file are deleted so both checks below see only this run.
        Files.deleteIfExists(started);
        Files.deleteIfExists(Paths.get(Settings.getUpdateDirectory(), "version.properties"));
        // Builds a runnable jar holding only the nested Downloader class, copied from the test
        // classes, with it as Main-Class.
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Downloader.class.getName());
        String cls = Downloader.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), mf)) {
            out.putNextEntry(new JarEntry(cls));
            out.write(Files.readAllBytes(Paths.get(Downloader.class.getResource("/" + cls).toURI())));
        }
        // A local HTTP server on a free port answers version.properties with a higher version, so
        // the check finds an update.
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/version.properties", x -> {
            byte[] b = "VERSION=99\nBUILD=0\nBUILD_DATE=2099-01-01\n".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(b);
            }
        });
        web.start();
        String server = Settings.getUpdateServer();
        // Saved before the child starts, because a separate JVM can only learn the server address
        // from the file.
        Settings.set("UpdateServer", "http://localhost:" + web.getAddress().getPort() + "/");
        Settings.Save();
        try {
            // The child picks the update check and clicks OK; status 0 means the client ended
            // itself after the answer.
            assertEquals(0, child("SettingsWindow.CheckUpdateButton"));
            // The marker appears only if the client launched the jar.
            await(() -> Files.exists(started));
            // The version file fetched from the server is kept in the update directory.
            assertTrue(new File(Settings.getUpdateDirectory() + "version.properties").exists());
        } finally {
            web.stop(0);
            Settings.set("UpdateServer", server);
            Settings.Save();
        }
    }

    /** Stands in for Downloader.jar: records that it was started. */
    public static class Downloader {
        public static void main(String[] args) throws Exception {
            // Resolves the jar the class was loaded from, so the marker lands beside
            // Downloader.jar whatever the working directory is.
            Path jar = Paths.get(Downloader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // createFile fails when the marker already exists, which is why the test deletes it
            // first.
            Files.createFile(jar.resolveSibling("Downloader.started"));
        }
    }

    /**
     * The user in a child JVM: starts the client as `java -jar` does, picks the tray item of the
     * bundle key args[0] and answers OK to the update question (System.exit ends the client).
     */
    public static void main(String[] args) throws Exception {
        // No arguments, so no update result is handed over.
        Start.main(new String[0]);
        // Waits until the tray is built and holds the item.
        await(() -> item(args[0]) != null);
        // Picked on its own thread because the handler blocks on the modal update dialog.
        new Thread(() -> pick(args[0])).start();
        String title = Main.messages.getString("UpdateAvailable");
        // the dialog is fully up once its countdown has ticked ("Cancel (59)"): a click while it is still
        // being shown can hang the modal dialog
        String tick = "(59)";
        await(() -> showing(JDialog.class, title) != null && buttons(showing(JDialog.class, title)).stream().anyMatch(b -> b.getText().endsWith(tick)));
        SwingUtilities.invokeAndWait(() -> {
            // Buttons are searched through all nested containers; after OK the client is expected
            // to exit, so main does no clean-up.
            for (AbstractButton b : buttons(showing(JDialog.class, title)))
                if (b.getText().equals(Main.messages.getString("SettingsWindow.ButtonOK")))
                    b.doClick();
        });
    }

    /**
     * Depth-first; a button that is also a container is taken as a button and not searched
     * further.
     */
    static List<AbstractButton> buttons(Container c) {
        List<AbstractButton> l = new ArrayList<>();
        for (Component k : c.getComponents())
            if (k instanceof AbstractButton)
                l.add((AbstractButton) k);
            else if (k instanceof Container)
                l.addAll(buttons((Container) k));
        return l;
    }
}
