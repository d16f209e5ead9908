/*
 * Runs a tray client that logs in to a server, loads companies, terminals and driver cards, and
 * then supervises terminal downloads and queued uploads. The constructor prepares encoding,
 * logging and OS-specific launching. It queues tray setup, temp cleanup, update handling and login
 * to the Swing thread, then blocks in splash() until DataLoaded clears LoadingList. DataLoaded
 * opens the window and schedules CheckTaskRunnable every second and UploaderTaskRunnable every two
 * seconds; the check task restarts the LoadTimerTask retry loop whenever the listening thread is
 * down. Public static fields such as MainCompany, ListThread and uploader are shared by the event
 * thread, executor threads and timer.
 */
package IxteNix;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import dorkbox.systemTray.Menu;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.Separator;
import dorkbox.systemTray.SystemTray;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.SplashScreen;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.slf4j.LoggerFactory;

public class Main
{
    /**
     * File logger built by CreateLogger once Settings knows the temp directory; getLogger builds a
     * fallback while it is still null, but DecreasUploadCount, the upload and check tasks, launch
     * and deleteTempFiles use this field directly and so expect the constructor to have set it.
     */
    private static Logger logger;
    /**
     * Kept across login() calls so repeated retries from the timer reuse one dialog; cleared again
     * after a successful entry.
     */
    private static Login loginDialog = null;
    
    /**
     * Set by CreateAndShowTray and stays null when no tray can be obtained; loginError, Online,
     * logout, DataLoaded and Exit all expect it to be set.
     */
    public static SystemTray systemTray;
    private static Properties properties;
    /**
     * Icon URLs resolved once at class load; they are passed with a tooltip to
     * Globals.setTrayIconToolTip to show the current phase, such as online, offline, reading smart
     * cards or deleting temp files.
     */
    public final static URL ClientOnline = Globals.getURLResource("images/client_online_32x32.png");
    public final static URL ClientOffline = Globals.getURLResource("images/client_offline_32x32.png");
    public final static URL ClientCompanyList = Globals.getURLResource("images/company_32x32.png");
    public final static URL ClientCompanyCardList = Globals.getURLResource("images/company_withreader_32x32.png");
    public final static URL ClientDriverCardList = Globals.getURLResource("images/driver_32x32.png");
    public final static URL ClientSmartCardList = Globals.getURLResource("images/smartcard_reader_32x32.png");
    public final static URL ClientTerminalList = Globals.getURLResource("images/client_icon_32x32.png");
    public final static URL DeletingTempFile = Globals.getURLResource("images/delete_32x32.png");
    /**
     * Daemon timer driving LoadTimerTask retries; a cancelled Timer can't accept new tasks, so
     * ConnectionError replaces it with a new one each time it schedules instead of reusing it.
     */
    public static Timer Timer;
    /**
     * Non-null only while a reconnection retry is scheduled; ConnectionError uses it as the guard
     * against a second timer, and Close and DataLoaded cancel it and reset it to null.
     */
    private static TimerTask loadTimerTask;
    /**
     * Executors for CheckTaskRunnable and UploaderTaskRunnable; DataLoaded shuts down the old ones
     * and creates new ones on every call, and Close shuts them down.
     */
    private static ScheduledExecutorService CheckScheduledExecutorService;
    private static ScheduledFuture CheckscheduledFuture;
    private static ScheduledExecutorService UploadScheduledExecutorService;
    private static ScheduledFuture UploadscheduledFuture;
    public static byte UserMode = 0;
    public static Thread ListThread;
    public static MainConnection Mainconnection;
    /**
     * True until DataLoaded runs; splash() polls it from the constructing thread to know when to
     * close the splash screen.
     */
    public static boolean LoadingList = true;
    public static Mainwindow MainWindow;
    /**
     * Whether the main window opens shown; the constructor sets it from the arguments, and
     * DataLoaded uses it for the window and for the first tray entry's text.
     */
    public static boolean Visible = true;
    public static boolean ShowSubTerminals = true;
    public static boolean ShowOnlyProblems = false;
    public static Company selectedCompany = null;
    public static Terminal selectedTerminal = null;
    /**
     * The prev* fields hold the selection to restore: DataLoaded looks each one up again by id or
     * card number in the reloaded data and reselects it in the window.
     */
    public static Company prevselectedCompany = null;
    public static Terminal prevselectedTerminal = null;
    public static DriverCard selectedDriver = null;
    public static DriverCard prevselectedDriver = null;
    /**
     * Created lazily by setMessage, with the newest message at index 0.
     */
    public static ArrayList<Messages> Statusmessages;
    public static int ServerVersion = 0;
    public static Company MainCompany;
    public static long UserId = 0L;
    public static Uploader uploader = new Uploader();
    public static Settings settings;
    public static ProgressScreen splash;
    public static SmartCardReaders CardReaders;
    public static boolean displayconnectionerror = true;
    public static Locale currentLocale;
    public static ResourceBundle messages;
	/**
	 * Set by Close and cleared by StartMainConnection; while it is true ConnectionError schedules
	 * no retry timer, so a check task still running during shutdown can't restart logins.
	 */
	private static boolean closing = false;
    /**
     * Counts LoadTimerTask ticks that found the listening thread still alive; reset only when
     * ConnectionError schedules a new timer.
     */
    private static int listtreadcount = 0;
    /**
     * Runs the whole startup on the calling thread: process settings, logging, OS-specific launch
     * handling, then hands tray setup, cleanup, update check and login to the Swing event thread
     * and finally blocks in splash() until the lists load or the wait ends. On Windows it may
     * instead start the executable and return early, leaving tray, login and splash undone in this
     * JVM.
     */
    Main (String[] args)
    {    
        // Lets the JDK fetch missing intermediate certificates from the Authority Information
        // Access data of server certificates, which affects HTTPS connections made later in this
        // process.
        System.setProperty("com.sun.security.enableAIAcaIssuers", "true");
        // Loaded first with the default locale so the error dialog below and CreateLogger's
        // failure message have texts before Settings supplies the configured language; it is
        // reloaded with that language further down.
        messages = ResourceBundle.getBundle("Language/Language");
	
        System.out.println(Charset.defaultCharset().toString());
        // When the JVM did not start with UTF-8, file.encoding is set and the default charset
        // cached inside Charset is cleared by reflection so the next defaultCharset() call
        // computes it again from the new property. If the reflective access throws, the user is
        // told how to start the program with UTF-8, and startup continues with the old charset.
        if (!Charset.defaultCharset().toString().equalsIgnoreCase("UTF-8"))
        {
	        try
	        {
				System.setProperty("file.encoding","UTF-8");
				Field charset;
				charset = Charset.class.getDeclaredField("defaultCharset");
				charset.setAccessible(true);
				charset.set(null,null);
	        }
                catch (Exception ex)
                {
                    java.util.logging.Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                    Globals.showMessageDialog(null , "Please use the executable to run the program.\nOr add the \"-Dfile.encoding=UTF-8\" argument to the java call command.", messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
                }
            // Prints the charset again so the console shows whether the reset took effect.
            System.out.println(Charset.defaultCharset().toString());
        }
        // Settings must exist before the logger because the log directory comes from
        // Settings.getTempDirectory().
        settings = new Settings();
        logger = CreateLogger("com.svt.Tachosafe.Main", Settings.getTempDirectory());
        splash = new ProgressScreen();
        Mainconnection = new MainConnection();

        try
        {
            logger.info("File location : " + Main.class.getProtectionDomain().getCodeSource().getLocation().getPath());
            switch (getOperatingSystemType())
            {
                case Windows:
                    // Continues in this JVM when the first argument is exactly executable or when
                    // no executable file sits in the current directory; otherwise the executable
                    // is started and the constructor returns. String.matches tests the whole
                    // argument, so executable2 would not count.
                    if ((args.length >= 1 && !args[0].isEmpty() && args[0].matches("executable")) 
                        || !new File(Settings.getCurrentDir() + Settings.getExecutableFileName()).exists())
                    {
                        // Disable stateful FTP in the Windows firewall.
                        String Command = "netsh advfirewall set global StatefulFTP disable";
                        // waitFor blocks until the command ends; its output is then read to the
                        // end and discarded.
                        Process p = Runtime.getRuntime().exec(Command);
                        p.waitFor();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        String line = reader.readLine();
                        while (line != null)
                        {
                            line = reader.readLine();
                        }
                    } 
                    else
                    {
                        // launch starts the executable detached and returns at once; the return
                        // below skips visibility, tray, login and splash for this JVM.
                        launch(Arrays.asList(new String[]
                        {
                            Settings.getCurrentDir() + Settings.getExecutableFileName()
                        }));
                        return;
                    }
                    break;
                case MacOS:
                case Linux:
                    // Passes the jar's own location and then the Downloader.jar path in the
                    // current directory to Globals.setExecutable, in that order.
                    Globals.setExecutable(new File (Main.class.getProtectionDomain().getCodeSource().getLocation().getPath()));
                    Globals.setExecutable(new File(Settings.getCurrentDir() + "Downloader.jar"));
                    break;
                case Other:
                    break;
                default:
                    getLogger().warn("Unknown operating system {}", getOperatingSystemType().name());
                    break;
            }
		// Visible is false when either of the first two arguments is exactly totray. Example:
		// arguments executable and totray give false because the second matches; no arguments give
		// true.
		Visible = ((args.length < 1 || args[0].isEmpty() || !args[0].matches("totray")) && (args.length < 2 || args[1].isEmpty() || !args[1].matches("totray")));
        // Now that Settings is loaded, the bundle is reloaded for the configured language and
        // country.
        currentLocale = new Locale(Settings.getLanguage(), Settings.getCountry());
	messages = ResourceBundle.getBundle("Language/Language", currentLocale);
		// Version, build and build date come from this classpath file; GetVersionStr() without
		// arguments and CheckUpdate both need it loaded.
		properties = LoadProperties(Main.class.getClassLoader().getResourceAsStream("IxteNix/version.properties"));
		// Tray creation, dialogs and window work are queued to the Swing event thread while this
		// thread goes on into splash().
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					CreateAndShowTray();
					// With at least three arguments, a second argument of exactly success or error
					// reports the third one as a message, and success also lowers the retry counts
					// of the API and FTP upload queues. Example: arguments x, success, Done add a
					// success message Done and call DecreasUploadCount.
					if (args.length >= 3 && !args[1].isEmpty() && !args[2].isEmpty())
					{
						if (args[1].matches("success"))
						{
							setMessage(Messages.MessageType.Success, args[2]);
							DecreasUploadCount();
						}
						if (args[1].matches("error"))
						{
							setMessage(Messages.MessageType.Critical, args[2]);
						}
					}

					getLogger().info("This is build {}", GetVersionStr(properties));
					getLogger().info("Using Java version : {} {} bit", System.getProperty("java.version"), System.getProperty("sun.arch.data.model"));

					// The cleanup is announced in tray status, tooltip and splash (progress 0)
					// before it runs, since deleteTempFiles walks the whole companies directory on
					// the event thread.
					String delete = Globals.Stringformat(messages.getString("DeletingTempFiles"), Settings.getCompaniesDirectory());
					getLogger().info(delete);
					systemTray.setStatus(GetStatus(delete));
					Globals.setTrayIconToolTip(DeletingTempFile, delete);
					splash.updateProgress(delete, 0);
					deleteTempFiles(new File(Settings.getCompaniesDirectory()));
					getLogger().info("Deleting complete.");
					// Puts the tray into the offline icon and not-logged-in status until a login
					// succeeds.
					loginError(messages.getString("Login"));
					// A Downloader.jar waiting in the update directory replaces the one in the
					// current directory. The old file is deleted first because File.renameTo can
					// fail when the target exists; the update directory is removed only after a
					// successful move, so a failed move leaves the new jar for the next start.
					File f = new File(Settings.getUpdateDirectory() + "Downloader.jar");
					if (f.exists())
					{
						getLogger().info("File {} was found.", f.getAbsolutePath());
						File nf = new File(Settings.getCurrentDir() + "Downloader.jar");
						nf.delete();
						if (f.renameTo(nf))
						{
							getLogger().info("File {} was moved to {}.", new Object[]
							{
								f.getAbsolutePath(), nf.getAbsolutePath()
							});
							deleteFolder(new File(Settings.getUpdateDirectory()));
						}
						else
						{
							getLogger().info("Couldn't move file {} to {} .", new Object[]
							{
								f.getAbsolutePath(), nf.getAbsolutePath()
							});
						}
					}

					// The update check runs once more than Settings.getUpdateInterval() units of
					// Globals.ONEDAYmS have passed since the last one: with interval 7 and last
					// check T it runs only after T plus 7 such units. CheckUpdate stores the new
					// time only after fetching the version file.
					if (System.currentTimeMillis() > Settings.getUpdateLastCheck() + Globals.ONEDAYmS * Settings.getUpdateInterval())
					{
						getLogger().info("Chek for update.");
						CheckUpdate(null, false);
					}

					getLogger().info("Login.");
					// Either starts the server connection with stored credentials or shows the
					// login dialog.
					login();
				}
				catch (Exception ex)
				{
					getLogger().error("Main invokeLater", ex);
				}
			}
		});

		// Blocks the constructing thread while the splash is shown; tray setup and login were
		// queued to the event thread so they can run meanwhile.
		splash();
	}
	catch (Exception ex)
	{
		// A failure in the startup steps above is only logged here, so startup stops at that point
		// without a dialog.
		getLogger().error("main", ex);
		
	}
    }
    /**
     * Builds a logback logger writing to tempdir plus Logfile.log with monthly zip archives. All
     * parts share one LoggerContext and start in dependency order: encoder, rolling policy,
     * appender. Called again with the same name, it first detaches and stops the earlier appenders
     * so events aren't written twice. If the file appender can't start and the bundle is loaded,
     * the failure goes through setMessage.
     */
    public static ch.qos.logback.classic.Logger CreateLogger(String name, String tempdir)
    {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        SizeAndTimeBasedRollingPolicy sizeandtimeBasedRollingPolicy = new SizeAndTimeBasedRollingPolicy();
        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender();
        ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender();
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%-46thread] %-17logger{0} [%21.21file:%-4.4line] - %msg %ex%n");
        encoder.setContext(context);
        sizeandtimeBasedRollingPolicy.setContext(context);
        // The archive name holds year-month and an index %i; the .zip suffix makes logback
        // compress each rolled file. A file rolls at 200MB or when the month changes, archives
        // older than 12 months are removed and all archives together are capped at 10GB.
        sizeandtimeBasedRollingPolicy.setFileNamePattern(tempdir + "%d{yyyy-MM} log %i.zip");
        sizeandtimeBasedRollingPolicy.setMaxHistory(12);
        sizeandtimeBasedRollingPolicy.setMaxFileSize(FileSize.valueOf("200MB"));
        sizeandtimeBasedRollingPolicy.setTotalSizeCap(FileSize.valueOf("10GB"));
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(context);
        rollingFileAppender.setEncoder(encoder);
        rollingFileAppender.setFile(tempdir + "Logfile.log");
        rollingFileAppender.setName("FILE");
        rollingFileAppender.setPrudent(false);
        rollingFileAppender.setRollingPolicy(sizeandtimeBasedRollingPolicy);
        // The policy needs its parent appender to know the active file name, so setParent must
        // come before the policy is started.
        sizeandtimeBasedRollingPolicy.setParent(rollingFileAppender);
        consoleAppender.setEncoder(encoder);
        consoleAppender.setContext(context);
        encoder.start();
        sizeandtimeBasedRollingPolicy.start();
        rollingFileAppender.start();
        if (!rollingFileAppender.isStarted() && messages != null)
            setMessage(Messages.MessageType.Critical, Globals.Stringformat(messages.getString("NoWriteAccessToDirectory"), rollingFileAppender.getFile()));
        consoleAppender.start();
        ch.qos.logback.classic.Logger log = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(name);
        log.detachAndStopAllAppenders();
        log.addAppender(rollingFileAppender);
        log.setLevel(ch.qos.logback.classic.Level.DEBUG);
        // Additive, so events also reach any appenders on the root logger; level DEBUG lets the
        // timing lines of the check task through.
        log.setAdditive(true);
        return log;
    }
    /**
     * Reads key/value pairs from the stream; on an IOException the error is logged and whatever
     * was read, possibly nothing, is returned, so callers then get null for missing keys. The
     * stream is not closed here.
     */
    public static Properties LoadProperties(InputStream stream)
    {
        Properties prop = new Properties();
        try
        {
            prop.load(stream);
        }
        catch (FileNotFoundException ex)
        {
            getLogger().error(null, ex);
        }
        catch (IOException ex)
        {
            getLogger().error(null, ex);
        }
        return prop;
    }
    /**
     * Example: VERSION 3, BUILD 7 and no BUILD_DATE give 3.7 (null), since concatenating a missing
     * property adds the text null.
     */
    public static String GetVersionStr(Properties prop)
    {
        return prop.getProperty("VERSION") + "." + prop.getProperty("BUILD") + " (" + prop.getProperty("BUILD_DATE") + ")";
    }
    public static String GetVersionStr()
    {
        return properties.getProperty("VERSION") + "." + properties.getProperty("BUILD") + " (" + properties.getProperty("BUILD_DATE") + ")";
    }
    /**
     * Window title: program name, dash and user, keeping the trailing separator when no user is
     * set. Example: program P and user ann give P - ann, while GetName below gives P - ann - .
     */
    public static String GetTitle()
    {
        if (Settings.getUsername().isEmpty())
            return Settings.getProgramName() + " - ";
        return Settings.getProgramName() + " - " + Settings.getUsername();
    }
    public static String GetName()
    {
        if (Settings.getUsername().isEmpty())
            return Settings.getProgramName() + " - ";
        return Settings.getProgramName() + " - " + Settings.getUsername() + " - ";
    }
    /**
     * Builds the tray status from program name (one long name is swapped for a short form), user
     * and text, cut to at most 64 characters. Example: program P, user ann and text Login give P -
     * ann - Login; an empty text adds no separator, giving P - ann.
     */
    public static String GetStatus(String text)
    {
	String s;
	if (Settings.getProgramName().equals("TachoSafe RDU Multi Company Manager")) {
		s = "TachoSafe RDU MCM";
	} else {
		s = Settings.getProgramName();
	}
        if (!Settings.getUsername().isEmpty())
        {
            s += " - " + Settings.getUsername();
        }
        if (text.length() > 0)
        {
            s += " - ";
        }
        s += text;
        return s.substring(0, Math.min(s.length(), 64));
    }
    /**
     * Keeps the JVM splash screen painted until DataLoaded clears LoadingList or 1000 rounds of 30
     * ms pass, then closes it. A missing screen or graphics is only logged; the
     * IllegalStateException thrown once the screen is already closed is logged at info level.
     */
    private static void splash() {
    try {
        SplashScreen splash = SplashScreen.getSplashScreen();
        if (splash == null) {
            getLogger().error("SplashScreen.getSplashScreen() returned null");
        } else {
            Graphics2D g = splash.createGraphics();
            if (g == null) {
                getLogger().error("g is null");
            } else {
                int i = 0;
                // Shown while the lists load, for 30 seconds at most.
                while (LoadingList && i < 1000) {
                    i++;
                    splash.update();
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ex) {
                        getLogger().error(null, ex);
                    }
                }
                splash.close();
            }
        }
    } catch (IllegalStateException ex) {
        getLogger().info("no splash screen available");
    }
}
    /**
     * Returns the file logger, building a fallback when called before the constructor set it, for
     * example from setMessage during CreateLogger.
     */
    public static Logger getLogger()
    {
        if (logger == null)
        {
            // Used while the file logger is made, so that a failure it reports through setMessage
            // does not make another one.
            logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.svt.Tachosafe.Main");
            logger = CreateLogger("com.svt.Tachosafe.Main", "");
            return logger;
        }
        return logger;
    }
    /**
     * Each queue is read from its CSV, decremented in memory and written back, in that order, so
     * the write stores the lowered counts; an exception skips the remaining steps, including the
     * FTP queue when the API part fails. The AWS queue is not touched.
     */
    private static void DecreasUploadCount()
    {
        try
        {
            uploader.ReadAPICsv();
            uploader.DecreasAPIRetryCount();
            uploader.WriteAPICsv();
            uploader.ReadFTPCsv();
            uploader.DecreasFTPRetryCount();
            uploader.WriteFTPCsv();
        }
        catch (Exception e)
        {
            logger.error("DecreasUploadCount error", e);
        }
    }
    /**
     * With missing or empty stored credentials, hides the splash and works through one shared
     * Login dialog: only when its return status is 1 are the entered username and password saved
     * and the connection started. With stored credentials it goes straight to StartMainConnection.
     * LoadTimerTask calls this repeatedly, so the dialog is created once and reused.
     */
    public static void login()
    {
        if (Settings.getUsername() == null || Settings.getUsername().equals("") || Settings.getPassword() == null || Settings.getPassword().equals(""))
        {
            splash.hide();
            if (loginDialog == null)
            {
                loginDialog = new Login(null, false);
            }
            if (loginDialog.getReturnStatus() == 1)
            {
                Settings.setUsername(loginDialog.getUsername());
                Settings.setPassword(loginDialog.getPassword());
                Settings.Save();
                loginDialog.dispose();
                loginDialog = null;
                StartMainConnection();
            }
        }
        else
        {
            StartMainConnection();
        }

    }
    /**
     * Close runs first so executors, terminal connections and the listening thread stop before the
     * credentials are cleared; the first tray entry goes back to Login and, with the credentials
     * now empty, login() prepares the dialog that is then made visible.
     */
    public static void logout()
    {
        Close();
        Settings.setUsername("");
        Settings.setPassword("");
        Settings.Save();
        loginError(messages.getString("Login"));
        ((MenuItem) systemTray.getMenu().getFirst()).setText(messages.getString("Login"));
        login();
        if (loginDialog != null)
            loginDialog.setVisible(true);
    }
    public static void loginError(String message)
    {
        Globals.setTrayIconToolTip(ClientOffline, messages.getString("LoginErrorTitle"));
        systemTray.setStatus(GetStatus(messages.getString("NotLoggedIn")));
    }
    /**
     * Shows the online icon with the title as tooltip and a status of just program name and user.
     */
    public static void Online()
    {
        Globals.setTrayIconToolTip(ClientOnline, GetTitle());
        systemTray.setStatus(GetStatus(""));
    }
    /**
     * Starts the retry loop at most once: only when no retry task exists and the client is not
     * closing does it replace the timer and run LoadTimerTask at once and then every
     * Globals.LoginErrorConnectionRetry ms. The check task calls this every second while the
     * listening thread is down, so the guard keeps timers from stacking. display only controls the
     * offline icon and status.
     */
    public static void ConnectionError(boolean display)
    {
        if (display)
        {
            loginError(messages.getString("CantConnectToServerTitle"));
        }
        if (loadTimerTask == null && !closing)
        {
            if (Timer != null)
                Timer.cancel();
            Timer = new Timer(true);
            loadTimerTask = new LoadTimerTask();
            listtreadcount = 0;
            Timer.schedule(loadTimerTask, 0, Globals.LoginErrorConnectionRetry);
        }
    }
	/**
	 * Sets closing first so a check task still running can't start a retry timer during shutdown.
	 * The executors are shut down without interrupting a run in progress; terminal sockets are
	 * closed before the listening thread is touched, and the main connection is closed before that
	 * thread is interrupted. Timer is cancelled but kept; ConnectionError replaces it when needed.
	 */
	public static void Close()
	{
		closing = true;
		if (CheckScheduledExecutorService != null)
			CheckScheduledExecutorService.shutdown();
		if (UploadScheduledExecutorService != null)
			UploadScheduledExecutorService.shutdown();

		CloseAllConnections();

		if (ListThread != null)
		{
			if (ListThread.isAlive())
			{
				Mainconnection.Close();
				ListThread.interrupt();
			}
			ListThread = null;
		}

		if (MainWindow != null)
		{
			MainWindow.dispose();
			MainWindow = null;
		}

		if (CardReaders != null)
		{
			CardReaders.CloseAllCardReaders();
		}

		if (loadTimerTask != null)
		{
			loadTimerTask.cancel();
			loadTimerTask = null;
		}

		if (Timer != null)
		{
			Timer.cancel();
		}
	}
    /**
     * Only terminals whose thread is still alive get their socket closed; null entries and
     * terminals without a socket are skipped, and nothing happens while MainCompany is not loaded.
     */
    public static void CloseAllConnections()
    {
        if (MainCompany != null)
        {
            ArrayList<Terminal> terms = MainCompany.getAllChildTerminals();
            for (Terminal t : terms)
            {
                if (t == null || t.Socket == null)
                    continue;
                if (t.TerminalThread != null && t.TerminalThread.isAlive())
                {
                    t.Socket.Close();
                }
            }
        }
    }
    /**
     * Collects MainCompany and all its child companies into one Vector sorted by
     * Company.CompanyComparator(); MainCompany must be loaded, otherwise the call on it throws
     * NullPointerException.
     */
    public static Vector<Company> getAllCompanies()
    {
        Vector<Company> comp = new Vector<Company>();
        comp.add(MainCompany);
        comp.addAll(MainCompany.getAllChildCompanies());
        Collections.sort(comp, Company.CompanyComparator());
        return comp;
    }
    /**
     * Runs every two seconds over three queues in turn: API rows only when the upload setting in
     * Settings is on, then FTP rows, then AWS rows. Each queue has at most one uploader thread:
     * when none is alive the CSV is reread and scanned from the last row down, the first eligible
     * row gets a thread and the scan stops; a thread alive too long is interrupted. One try block
     * covers everything because an exception escaping a scheduled task stops its later runs.
     */
    private static class UploaderTaskRunnable implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                long time = System.currentTimeMillis();
                if (Settings.isUploadeToTachosafe())
                {
                    if (uploader.APIUploaderThread == null || !uploader.APIUploaderThread.isAlive())
                    {
                        uploader.ReadAPICsv();
                        if (uploader.APIUploads != null && uploader.APIUploads.size() > 0)
                        {
                            for (int i = (uploader.APIUploads.size() - 1); i >= 0; i--)
                            {
                                APIUpload row = uploader.APIUploads.get(i);
                                // A row is eligible when its last try is more than
                                // Globals.APIRetryTimeout old and its retry count is below
                                // Globals.APIRetryCount. Example: last tried at T, it is picked on
                                // the first tick after T plus the timeout.
                                if (row.getLastuploadtime() + Globals.APIRetryTimeout < time && row.getRetryCount() < Globals.APIRetryCount)
                                {
                                    uploader.APIUploaderThread = new Thread(row);
                                    uploader.APIUploaderThread.setName("API Uploader thread " + new Date().toString());
                                    // The start time feeds the timeout check below; the row's
                                    // last-upload time is stamped and the CSV written before the
                                    // thread starts, so the row's retry wait is already on disk
                                    // while the upload runs.
                                    uploader.APIUploaderStarted = time;
                                    row.setLastuploadtime(time);
                                    uploader.WriteAPICsv();
                                    uploader.APIUploaderThread.start();
                                    logger.info("API Uploader started: " + uploader.APIUploaderThread.getName());
                                    logger.info("Trying to upload row number :" + i + " file: " + row.getFilename());
                                    uploader.APIUploads.set(i, row);
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        // An upload still running Globals.APIWaitTimeout after its start is
                        // interrupted, and the start time is reset to 0 so the interrupt is sent
                        // once; a later tick picks a new row after the thread has ended.
                        if (uploader.APIUploaderStarted > 0 && (uploader.APIUploaderThread != null || uploader.APIUploaderThread.isAlive()) && time > uploader.APIUploaderStarted + Globals.APIWaitTimeout)
                        {
                            // if uploads are taking too long, cancel current upload and retry
                            logger.error("API Uploader timeout error. Interrupting the uploader.");
                            uploader.APIUploaderThread.interrupt();
                            uploader.APIUploaderStarted = 0;
                        }
                    }
                }
				
                if (uploader.FTPUploaderThread == null || !uploader.FTPUploaderThread.isAlive())
                {
                    // Same selection as the API queue, with the FTP retry timeout and retry limit.
                    uploader.ReadFTPCsv();
                    if (uploader.FTPUploads != null && uploader.FTPUploads.size() > 0)
                    {
                        for (int i = (uploader.FTPUploads.size() - 1); i >= 0; i--)
                        {
                            FTPUpload row = uploader.FTPUploads.get(i);
                            if (row.getLastuploadtime() + Globals.FTPRetryTimeout < time && row.getRetryCount() < Globals.FTPRetryCount)
                            {
                                uploader.FTPUploaderThread = new Thread(row);
                                uploader.FTPUploaderThread.setName("FTP Uploader thread " + new Date().toString());
                                uploader.FTPUploaderStarted = time;
                                uploader.FTPUploaderThread.start();
                                logger.info("FTP Uploader started: " + uploader.FTPUploaderThread.getName());
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // Same timeout rule with Globals.FTPWaitTimeout; the log line gives start and
                    // current time in milliseconds.
                    if (uploader.FTPUploaderStarted > 0 && (uploader.FTPUploaderThread != null || uploader.FTPUploaderThread.isAlive()) && time > uploader.FTPUploaderStarted + Globals.FTPWaitTimeout)
                    { 
                        // if uploads are taking too long, cancel current upload and retry
                        logger.error("FTP Uploader timeout error. Interrupting the uploader. Start time: " + uploader.FTPUploaderStarted + ", Current time: " + time);
                        uploader.FTPUploaderThread.interrupt();
                        uploader.FTPUploaderStarted = 0;
                    }
                }
				
                if (uploader.AWSUploaderThread == null || !uploader.AWSUploaderThread.isAlive())
                {
                    // Same selection with the AWS limits, including stamping and saving the row
                    // before its thread starts.
                    uploader.ReadAWSCsv();
                    if (uploader.AWSUploads != null && uploader.AWSUploads.size() > 0)
                    {
                        for (int i = (uploader.AWSUploads.size() - 1); i >= 0; i--)
                        {
                            AWSUpload row = uploader.AWSUploads.get(i);
                            if (row.getLastuploadtime() + Globals.AWSRetryTimeout < time && row.getRetryCount() < Globals.AWSRetryCount)
                            {
                                uploader.AWSUploaderThread = new Thread(row);
                                uploader.AWSUploaderThread.setName("AWS Uploader thread " + new Date().toString());
                                uploader.AWSUploaderStarted = time;
                                row.setLastuploadtime(time);
                                uploader.WriteAWSCsv();
                                uploader.AWSUploaderThread.start();
                                logger.info("AWS Uploader started: " + uploader.AWSUploaderThread.getName());
                                logger.info("Trying to upload row number :" + i + " file: " + row.getFilename());
                                uploader.AWSUploads.set(i, row);
                                break;
                            }
                        }
                    }
                }
                else
                {
                    if (uploader.AWSUploaderStarted > 0 && (uploader.AWSUploaderThread != null || uploader.AWSUploaderThread.isAlive()) && time > uploader.AWSUploaderStarted + Globals.AWSWaitTimeout)
                    {
                        // if uploads are taking too long, cancel current upload and retry
                        logger.error("AWS Uploader timeout error. Interrupting the uploader.");
                        uploader.AWSUploaderThread.interrupt();
                        uploader.AWSUploaderStarted = 0;
                    }
                }
            }
            catch (Exception e)
            {
                logger.error("CheckTask error", e);
            }
        }
    }
    /**
     * Retry step of the reconnection timer. While the listening thread is alive it only counts
     * ticks and, from the 31st such tick on, interrupts that thread on every tick; once the thread
     * is gone it calls login(). Exceptions are caught because one escaping a TimerTask would end
     * the timer's thread and all later retries.
     */
    private static class LoadTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            try
            {
                if (ListThread != null && ListThread.isAlive())
                {
                    listtreadcount++;
                    logger.info("ListThread up and running, no login needed " + listtreadcount + ".");
                    if (listtreadcount > 30) {
                        logger.info("ListThread interrupted .");
                        ListThread.interrupt();
                    }
                }
                else
                    login();
            }
            catch (Exception e)
            {
                logger.error("LoadTimerTask error", e);
            }
        }
    }
    /**
     * Once-a-second supervisor: restarts the reconnection loop when the listening thread is down,
     * walks every terminal of MainCompany to start the download or status thread its state asks
     * for, then raises overdue driver card messages. An exception, including one from a null
     * MainCompany, ends only this run through the catch, and the next run tries again. Slow parts
     * are logged at debug level and slow runs as warnings.
     */
    private static class CheckTaskRunnable implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                long time = System.currentTimeMillis();
                if (ListThread == null || !ListThread.isAlive())
                {
                    ConnectionError(false);
                }
                ArrayList<Terminal> Terminals = MainCompany.getAllChildTerminals();
		Terminal prevt = null;
		long prevtime = System.currentTimeMillis();
		long dif;
                if (Terminals != null)
                {
                    for (Terminal t : Terminals)
                    {
			if (t == null)
				continue;
			// Logs how long the previous terminal's handling took: prevtime marks the start of its
			// iteration, so the difference up to now covers it; only spans over 1 ms are logged.
			if (prevt != null) {
				dif = prevtime;
				prevtime = System.currentTimeMillis();
				dif = prevtime - dif;
				if (dif > 1){
					getLogger().debug(prevt.getID() + " State: 0x" + Globals.getHexString(prevt.getTerminalState()) + " runtime: " + dif + " mS");
				}
                    }
			prevt = t;
                        byte s = t.getTerminalState();
                        // A terminal with a live thread is skipped before the state switch and the
                        // Close cleanup below, so this loop never replaces the socket of a running
                        // thread.
                        if (t.TerminalThread != null && t.TerminalThread.isAlive())
                            continue;
                        // bit 0 is only significant for the ready state
                        switch (s == 1 ? 1 : s & 0xfe)
                        {
                            case 0:
                                // Rechecked only once Globals.CheckTerminalsOfflineInterval has
                                // passed since the terminal's last check.
                                if (t.getTerminalLastChecked() + Globals.CheckTerminalsOfflineInterval <= time)
                                {
                                    CheckOnlineState(t);
                                }
                                break;
                            case 1:
                                // Front downloads: the tachograph download starts when due and
                                // flagged. The card download starts only if no thread is alive at
                                // that moment, so on a tick where the tachograph thread was just
                                // started the cards wait for a later tick instead of replacing its
                                // socket; the state becomes 16 before the card thread starts.
                                if (t.isFrontdownload())
                                {
                                    if (t.getTachographNextDownloadDate() <= time && t.isDownloadTachograph())
                                    {
                                        t.Socket = new TachographRemote(t, t.getCompany().getSettings().getTachographDownloadDays());
                                        t.Socket.tstate = MainConnection.State.ReadCurrentTachographDownload;
                                        StartTerminalThread(t);
                                    }
                                    if (t.getCardNextDownloadDate() <= time && !t.getCompany().getSettings().isDisableDriverCardDownload() && (t.isDownloadCard1() || t.isDownloadCard2()))
                                    {
                                        if (t.TerminalThread == null || !t.TerminalThread.isAlive())
                                        {
                                            t.Socket = new TachographRemote(t);
                                            t.Socket.tstate = MainConnection.State.DownloadCard1Data;
                                            t.setTerminalState((byte) 16);
                                            StartTerminalThread(t);
                                        }
                                    }
                                }
								else if (t.getCompany().getFreeSmartCardReader(t, false) != null)
								{
                                    // Branch order sets priority: a pending company,
                                    // web-initialised or manual download first, then a due
                                    // tachograph download, then a card download because the card
                                    // interval has passed, and last a card download whose next
                                    // date is due.
                                    if ((t.isCompanydownload() || t.isWebinitializeddownload() || t.isManualdownload())
                                            && (t.getTachographNextDownloadDate() <= time || t.getCardNextDownloadDate() <= time))
                                    {
                                        // A due tachograph or card download is flagged only when
                                        // its own flag isn't set yet and the terminal doesn't
                                        // report isDontupdatedownloaddate().
                                        if (t.getTachographNextDownloadDate() <= time && !t.isDownloadTachograph() && !t.isDontupdatedownloaddate())
                                            t.setDownloadTachograph();
                                        if (t.getCardNextDownloadDate() <= time && !t.isDownloadCard1() && !t.isDownloadCard2() && !t.isDontupdatedownloaddate())
                                        {
                                            t.setDownloadCard1();
                                            t.setDownloadCard2();
                                        }
                                        if (t.isDownloadTachograph())
                                        {
                                            if (t.isCompanydownload() || t.isWebinitializeddownload() || t.isManualdownload())
                                            {
                                                t.Socket = new TachographRemote(t);
                                            }
                                            else
                                            {
                                                t.Socket = new TachographRemote(t, t.getCompany().getSettings().getTachographDownloadDays());
                                            }
                                        }
                                        else
                                        {
                                            t.Socket = new TachographRemote(t);
                                        }
                                        // Every path of this branch starts its thread from
                                        // InitializeDownload, whatever was flagged.
                                        t.Socket.tstate = MainConnection.State.InitializeDownload;
                                        StartTerminalThread(t);
                                    }
                                    else if (t.getTachographNextDownloadDate() <= time)
                                    {
                                        t.clearDownload();
                                        t.setDownloadTachograph();
                                        // Except for manual downloads, cards are taken along when
                                        // their next date is less than Globals.ONEDAYmS ahead, so
                                        // a tachograph run also covers cards that would be due
                                        // soon after.
                                        if (!t.isManualdownload() && t.getCardNextDownloadDate() - Globals.ONEDAYmS <= time)
                                        {
                                            t.setDownloadAll();
                                        }
                                        t.Socket = new TachographRemote(t, t.getCompany().getSettings().getTachographDownloadDays());
                                        t.Socket.tstate = MainConnection.State.ReadCurrentTachographDownload;
                                        StartTerminalThread(t);
                                    }
                                    else if (t.getCardLastDownloadDate() + t.getCarddownloadinterval() <= time && !t.SendingDriverCardChange() && !t.getCompany().getSettings().isDisableDriverCardDownload())
                                    {
                                        t.clearDownload();
                                        t.setDownloadCard1();
                                        t.setDownloadCard2();
                                        t.Socket = new TachographRemote(t);
                                        t.Socket.tstate = MainConnection.State.InitializeDownload;
                                        StartTerminalThread(t);
                                    }
                                    else if (t.getCardNextDownloadDate() <= time && !t.getCompany().getSettings().isDisableDriverCardDownload())
                                    {
                                        t.Socket = new TachographRemote(t);
                                        // With card flags already set, card 1 goes first and card
                                        // 2 only when card 1 isn't flagged; both mark the terminal
                                        // state 16. Without flags both cards are flagged and the
                                        // download starts from InitializeDownload.
                                        if (t.isDownloadCard1() || t.isDownloadCard2())
                                        {
                                            if (t.isDownloadCard1())
                                            {
                                                t.Socket.tstate = MainConnection.State.DownloadCard1Data;
                                                t.setTerminalState((byte) 16);
                                            }
                                            else
                                            {
                                                t.Socket.tstate = MainConnection.State.DownloadCard2Data;
                                                t.setTerminalState((byte) 16);
                                            }
                                        }
                                        else
                                        {
                                            t.Socket.tstate = MainConnection.State.InitializeDownload;
                                            t.clearDownload();
                                            t.setDownloadCard1();
                                            t.setDownloadCard2();
                                        }
                                        StartTerminalThread(t);
                                    }
                                }
                                break;
                            case 2:
                            case 4:
                                if (t.TerminalThread == null || !t.TerminalThread.isAlive())
                                    CheckOnlineState(t);
                                break;
                            case 8:
                                // States 8 and 32 go back to 1 and state 16 falls to 4 once no
                                // thread is running, so the next tick handles the terminal under
                                // that state.
                                if (t.TerminalThread == null || !t.TerminalThread.isAlive())
                                    t.setTerminalState((byte) 1);
                                break;
                            case 16:
                                if (t.TerminalThread == null || !t.TerminalThread.isAlive())
                                    t.setTerminalState((byte) 4);
                                break;
                            case 32:
                                if (t.TerminalThread == null || !t.TerminalThread.isAlive())
                                    t.setTerminalState((byte) 1);
                                break;
                            case 64:
                                // Rechecked after Globals.CheckTerminalsCANErrorInterval only
                                // while SendCANErrorResolved() returns false.
                                if (t.getTerminalLastChecked() + Globals.CheckTerminalsCANErrorInterval <= time && !t.SendCANErrorResolved())
                                {
                                    CheckOnlineState(t);
                                }
                                break;
                            default: getLogger().error("Terminal {} state : {}", t.getID(), s);
                                break;
                        }
                        // A socket that reached State.Close is dropped together with its thread
                        // reference, interrupting the thread if not already interrupted, so a
                        // later tick sees no thread and may start a new one.
                        if (t.Socket != null && t.Socket.state != null && t.Socket.state == MainConnection.State.Close)
                        {
                            t.Socket = null;
                            if (t.TerminalThread != null)
                            {
                                if (!t.TerminalThread.isInterrupted())
                                    t.TerminalThread.interrupt();
                                t.TerminalThread = null;
                            }
                        }
                    }
                }
		// Times the last terminal, which the loop never logs because it only reports the previous
		// one.
		dif = prevtime;
		prevtime = System.currentTimeMillis();
		dif = prevtime - dif;
		if (dif > 1) {
			getLogger().debug((prevt != null ? prevt.getID() : "") + " runtime: " + dif + " mS");
		}
                // A card qualifies when its company allows card downloads, no message was shown
                // for it within Globals.CheckDriverCardInterval, and the company's next download
                // date computed from its last download has passed. Severity grows with the delay:
                // Warning, then Error past Globals.DriverCardDownloadPast days, Critical past
                // Globals.DriverCardDownloadPastCritical days.
                ArrayList<DriverCard> DriverCards = MainCompany.getAllDriverCards();

                if (DriverCards != null)
                    DriverCards.stream()
                            .filter((driver) -> (driver != null && driver.getCompany() != null
                                    && driver.getCompany().getSettings() != null
                                    && !driver.getCompany().getSettings().isDisableDriverCardDownload()
                                    && time - driver.getLastDisplayMessageDate() > Globals.CheckDriverCardInterval
                                    && time > driver.getCompany().getNextCardDownloadDate(driver.getLastDownloadDate())))
                            .map((driver) ->
                            {
                                // Days ago uses integer division, so 10.5 days since the last
                                // download shows as 10.
                                String msg = Globals.Stringformat(messages.getString("DriverCardDownloadDaysAgo"), driver.getFirstName(), driver.getLastName(), driver.getCardNumberString(), Long.toString((time - driver.getLastDownloadDate()) / Globals.ONEDAYmS));
                                if (time > driver.getCompany().getNextCardDownloadDate(driver.getLastDownloadDate()) + Globals.DriverCardDownloadPastCritical * Globals.ONEDAYmS)
                                    driver.setMessage(Messages.MessageType.Critical, msg);
                                else if (time > driver.getCompany().getNextCardDownloadDate(driver.getLastDownloadDate()) + Globals.DriverCardDownloadPast * Globals.ONEDAYmS)
                                    driver.setMessage(Messages.MessageType.Error, msg);
                                else
                                    driver.setMessage(Messages.MessageType.Warning, msg);
                                return driver;
                            })
                            .forEachOrdered((driver) ->
                            {
                                // Stamping the display time holds the next message for this card
                                // back for Globals.CheckDriverCardInterval.
                                driver.setLastDisplayMessageDate(time);
                            });

                // Measured from the end of the terminal loop, so it covers only the driver card
                // part; logged above 100 ms.
                long drivercardtime = System.currentTimeMillis() - prevtime;
                if (drivercardtime > 100) {
			getLogger().debug("DriverCards runtime: " + drivercardtime + " mS"); 
                }
                // Whole-run time from the tick's start; runs over a second are warned about
                // because the task is due every second and fixed-rate runs of one task never
                // overlap, so a longer run delays the next.
                long rtime = System.currentTimeMillis() - time;
                if (rtime > 1000)
                    logger.warn("Time: " + Globals.getFormatedDayHour(time, true) + " Runtime: " +rtime + "mS");
            }
            catch (Exception e)
            {
                logger.error("CheckTask error", e);
            }
        }
    }
    /**
     * Starts t.Socket on a new thread named after the terminal id and the current time and stores
     * it in t.TerminalThread, which the check task reads to tell whether the terminal is busy. An
     * IllegalThreadStateException is logged; starts slower than 10 ms are logged at debug level.
     */
    public static void StartTerminalThread(Terminal t)
    {
        long time = System.currentTimeMillis();
        try
        {
            t.TerminalThread = new Thread(t.Socket);
            t.TerminalThread.setName(t.getID() + " " + new Date().toString());
            t.TerminalThread.start();
        }
        catch (IllegalThreadStateException ex)
        {
            logger.error("StartTerminalThread", ex);
        }
        time = System.currentTimeMillis() - time;
        if (time > 10)
            logger.debug("Starting Termina Thread:" + t.getID() + " time:" + time + "mS");
    }
    /**
     * Locking on the terminal keeps two callers from both seeing no live thread and starting two
     * status checks. Returns true when a CheckOnlineStatus thread was started, false when a thread
     * was already alive.
     */
    public static boolean CheckOnlineState(Terminal t)
    {
        synchronized (t)
        {
            if (t.TerminalThread == null || !t.TerminalThread.isAlive())
            {
                t.Socket = new TachographRemote(t);
                t.Socket.tstate = MainConnection.State.CheckOnlineStatus;
                StartTerminalThread(t);
                return true;
            }
        }
        return false;
    }
    /**
     * Clears closing so connection errors may schedule retries again. With a live listening thread
     * the request is queued: the state switches to sending username and password when not logged
     * in, and SendCompanyList is added to wstate. Otherwise cstate asks for the company list and a
     * new listening thread starts on the shared MainConnection.
     */
    public static void StartMainConnection()
    {
	closing = false;

        splash.updateProgress(Globals.Stringformat(messages.getString("LoginWithUsername"), Settings.getUsername()), 10);
        if (ListThread != null && ListThread.isAlive())
        {
            if (!Mainconnection.logedin)
                Mainconnection.state = MainConnection.State.SendUsernamePassword;
            Mainconnection.wstate.add(MainConnection.State.SendCompanyList);
        }
        else
        {
            Mainconnection.cstate = MainConnection.State.SendCompanyList;
            ListThread = new Thread(Mainconnection);
            ListThread.setName("Listening Thread " + new Date().toString());
            ListThread.start();
        }
    }
    /**
     * Logs at a level matching the type, then stores the message newest-first together with
     * MainCompany, which is still null for messages raised before the data is loaded, and tells
     * the window a row was inserted.
     */
    public static void setMessage(Messages.MessageType type, String msg)
    {

        switch (type)
        {
            case Critical:
            case Error:
                getLogger().error(msg);
                break;
            case Success:
            case Info:
                getLogger().info(msg);
                break;
            case Warning:
                getLogger().warn(msg);
                break;
        }

        Messages messg = new Messages(type, msg, MainCompany);
        if (Statusmessages != null)
            Statusmessages.add(0, messg);
        else
        {
            Statusmessages = new ArrayList<>();
            Statusmessages.add(messg);
        }
        if (MainWindow != null)
            MainWindow.MessageTableDataInserted();
    }
    /**
     * Runs once the lists are loaded: ends the splash loop, sets up or refreshes card readers,
     * shows the window on first load or restores earlier selections later, stops the reconnection
     * timer and restarts both scheduled executors. Each call shuts the previous executors down
     * first, so only one check and one upload schedule exist at a time.
     */
    public static void DataLoaded()
    {
        LoadingList = false;
        Globals.setTrayIconToolTip(ClientSmartCardList, messages.getString("ReadingSmartcards"));
        splash.updateProgress(messages.getString("ReadingSmartcards"), 45);
        getLogger().info("CardReaders: " + CardReaders);
        // Readers are created on the first load and updated on later ones, when the window also
        // gets the new reader tree.
        if (CardReaders == null)
        {
            CardReaders = new SmartCardReaders();
        }
        else
        {
            CardReaders.UpdateSmartCardReaders();
            if (MainWindow != null)
                MainWindow.UpdateSmartCardReaders(SmartCardReaders.getRoot());
        }
        Online();
        if (MainWindow == null)
        {
            MainWindow = new Mainwindow();
            MainWindow.setVisible(Visible);
        }
        else
        {
            // Earlier selections are looked up again by id or card number in the current data;
            // without an earlier company, MainCompany is selected.
            if (prevselectedCompany != null)
            {
                MainWindow.CompanySelected(Company.getCompanybyId(prevselectedCompany.getId()));
            }
            else
                MainWindow.CompanySelected(MainCompany);
            if (prevselectedTerminal != null)
            {
                MainWindow.TerminalSelected(Terminal.getTerminalbyId(prevselectedTerminal.getID()));
            }
            if (prevselectedDriver != null)
            {
                MainWindow.DriverCardSelected(DriverCard.getDriverCardbyCardNumber(prevselectedDriver.getCardNumberString()));
            }
        }
        if (Visible)
            ((MenuItem) systemTray.getMenu().getFirst()).setText(messages.getString("HideWindow"));
        else
            ((MenuItem) systemTray.getMenu().getFirst()).setText(messages.getString("ShowWindow"));
        ((MenuItem) systemTray.getMenu().get(6)).setEnabled(true);
	// Loading succeeded, so the reconnection retry stops; from here on the check task calls
	// ConnectionError when the listening thread is down.
	if (loadTimerTask != null) {
		loadTimerTask.cancel();
		loadTimerTask = null;
	}
	if (Timer != null) {
		Timer.cancel();
	}
        if (CheckScheduledExecutorService != null && !CheckScheduledExecutorService.isShutdown())
			CheckScheduledExecutorService.shutdown();
        // Pools of 10 and 5 threads; with an initial delay of 0 the first check and upload run
        // right away.
        CheckScheduledExecutorService = Executors.newScheduledThreadPool(10);
        CheckscheduledFuture = CheckScheduledExecutorService.scheduleAtFixedRate(new CheckTaskRunnable(), 0, 1, TimeUnit.SECONDS);
        if (UploadScheduledExecutorService != null && !UploadScheduledExecutorService.isShutdown())
			UploadScheduledExecutorService.shutdown();
        UploadScheduledExecutorService = Executors.newScheduledThreadPool(5);
        UploadscheduledFuture = UploadScheduledExecutorService.scheduleAtFixedRate(new UploaderTaskRunnable(), 0, 2, TimeUnit.SECONDS);
    }
    /**
     * Handler of the first tray entry. Before a window exists it acts only when the listening
     * thread is down: it prepares the login dialog through login(), hides it if shown, or shows it
     * and runs login() again, keeping the label Login. With a window it toggles visibility,
     * restoring a minimized window when showing it, and switches the label between show and hide.
     */
    private static final ActionListener LoginShowHideClick = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            MenuItem entry = (MenuItem) e.getSource();
            if (MainWindow == null)
            {
                if (ListThread == null || !ListThread.isAlive())
                {
                    displayconnectionerror = true;
                    if (loginDialog == null)
                        login();
                    else if (loginDialog.isVisible())
                    {
                        loginDialog.setVisible(false);
                    }
                    else
                    {
                        loginDialog.setVisible(true);
                        login();
                    }
                    entry.setText(messages.getString("Login"));
                }
            }
            else if (MainWindow.isVisible())
            {
                MainWindow.setVisible(false);
                entry.setText(messages.getString("ShowWindow"));
            }
            else
            {
                MainWindow.setVisible(true);
                MainWindow.setState(Frame.NORMAL);
                entry.setText(messages.getString("HideWindow"));
            }

        }
    };
    /**
     * Gets the system tray and fills its menu; without a tray an error dialog is shown and nothing
     * else is set up. The first entry added is the login/show/hide item that other methods reach
     * through getFirst(), so it must stay first. Logout starts disabled when no window exists yet.
     */
    private static void CreateAndShowTray()
    {
        try
        {
            systemTray = SystemTray.get();
            if (systemTray == null)
            {
                Globals.showMessageDialog(null, messages.getString("TrayIconNotSupported"), messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        catch (Exception e)
        {
            Globals.showMessageDialog(null, messages.getString("TrayIconNotSupported") + "\n" + e.toString(), messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
            return;

        }
        loginError(messages.getString("Login"));
        Menu mainMenu = systemTray.getMenu();

        MenuItem mainItem = new MenuItem(messages.getString("Login"), LoginShowHideClick);
        mainMenu.add(mainItem);
        // Opens the companies directory in the desktop file browser; nothing happens when the
        // desktop isn't supported, and an IOException is only logged.
        MenuItem openItem = new MenuItem(messages.getString("ShowDownloads"), (ActionEvent e) ->
        {
            if (Desktop.isDesktopSupported())
            {
                Desktop desktop = Desktop.getDesktop();
                if (desktop != null)
                {
                    try
                    {
                        desktop.open(new File (Settings.getCompaniesDirectory()));
                    }
                    catch (IOException ex)
                    {
                        getLogger().error(null, ex);
                    }
                }
            }
        });
        openItem.setImage(Globals.getURLResource("images/download_24x24.png"));
        openItem.setShortcut('D');
        MenuItem settingsItem = new MenuItem(messages.getString("Settings"), (ActionEvent e) ->
        {
            SettingsWindow settingsWindow = new SettingsWindow();
            settingsWindow.setVisible(true);
        });
        settingsItem.setImage(Globals.getURLResource("images/global_settings_24x24.png"));
        settingsItem.setShortcut('S');
        // Manual check with display set, so the user gets an answer even when no update exists.
        MenuItem updateItem = new MenuItem(messages.getString("SettingsWindow.CheckUpdateButton"), (ActionEvent e) ->
        {
            CheckUpdate(null, true);
        });
        updateItem.setImage(Globals.getURLResource("images/refresh_24x24.png"));
        updateItem.setShortcut('U');
        MenuItem helpItem = new MenuItem(messages.getString("Help"), (ActionEvent e) ->
        {
            Mainwindow.showHelp();
        });
        helpItem.setImage(Globals.getURLResource("images/help_24x24.png"));
        helpItem.setShortcut('H');
        MenuItem aboutItem = new MenuItem(messages.getString("About"), (ActionEvent e) ->
        {
            AboutWindow aboutWindow = new AboutWindow();
            aboutWindow.show();
        });
        aboutItem.setImage(Globals.getURLResource("images/about_24x24.png"));
        aboutItem.setShortcut('A');
        MenuItem logoutItem = new MenuItem(messages.getString("Logout"), (ActionEvent e) ->
        {
            logout();
        });
        logoutItem.setImage(Globals.getURLResource("images/logout_24x24.png"));
        logoutItem.setShortcut('L');
        MenuItem exitItem = new MenuItem(messages.getString("Exit"), (ActionEvent e) ->
        {
            Exit();
        });
        exitItem.setImage(Globals.getURLResource("images/exit_24x24.png"));
        exitItem.setShortcut('X');

        mainMenu.add(openItem);
        mainMenu.add(new Separator());
	mainMenu.add(settingsItem);
        mainMenu.add(updateItem);
        mainMenu.add(new Separator());
        mainMenu.add(helpItem);
        mainMenu.add(aboutItem);
        mainMenu.add(new Separator());
        if (MainWindow == null)
            logoutItem.setEnabled(false);
        mainMenu.add(logoutItem);
        mainMenu.add(exitItem);
    }
    /**
     * Downloads version.properties from the update server into the update directory, compares its
     * VERSION.BUILD with the running build and offers to start Downloader.jar for a newer one. A
     * non-200 status or a network or IO failure returns false, the first with a dialog when
     * display is set. Returns true when a newer version exists, whatever the answer, or when none
     * exists and display is false.
     */
    public static boolean CheckUpdate(Component parent, boolean display)
    {
        String url = Settings.getUpdateServer() + "version.properties";
        String Filename = Settings.getUpdateDirectory() + "version.properties";

        // LaxRedirectStrategy follows redirects, so a redirected update URL still reaches the
        // file; the client is closed in the finally block on every path.
        CloseableHttpClient httpclient = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy()).build();
        HttpGet httpget = new HttpGet(url);

        CloseableHttpResponse response;
        HttpEntity entity;
        try
        {
            response = httpclient.execute(httpget);
            int code = response.getStatusLine().getStatusCode();
            if (code != HttpStatus.SC_OK)
            {
                if (display)
                    Globals.showMessageDialog(parent, messages.getString("YouHaveTheLatestVersion"), messages.getString("NoUpdateAvailable"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            entity = response.getEntity();
            if (entity != null)
            {
                // The body is copied in 1024-byte chunks into the file, overwriting an earlier
                // copy; try-with-resources closes both streams.
                try (InputStream inStream = entity.getContent();
                    BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(new File(Filename)))) {
						byte[] buffer = new byte[1024];
						int length;
						while ((length = inStream.read(buffer)) > 0)
						{
							outStream.write(buffer, 0, length);
						}
				}
			}
		}
		catch (ClientProtocolException ex)
		{
			getLogger().error(null, ex);
			return false;
		}
		catch (IOException ex)
		{
			getLogger().error(null, ex);
			return false;
		}
		catch (IllegalStateException ex)
		{
			getLogger().error(null, ex);
			httpget.abort();
			return false;
		}
		finally
		{
			HttpClientUtils.closeQuietly(httpclient);
		}
		try
		{
			Properties update = LoadProperties(new FileInputStream(Settings.getUpdateDirectory() + "/version.properties"));
			// The check time is saved only after a version file was fetched, so a failed check is
			// repeated at the next start.
			Settings.setUpdateLastCheck(System.currentTimeMillis());
			Settings.Save();
			// Missing keys count as 0: a file without BUILD gives VERSION.0. Only a compareTo
			// result of exactly -1 counts as a newer web version.
			Version current = new Version(properties.getProperty("VERSION", "0") + "." + properties.getProperty("BUILD", "0"));
			Version web = new Version(update.getProperty("VERSION", "0") + "." + update.getProperty("BUILD", "0"));

			if (current.compareTo(web) == -1)
			{
				// The confirmation dialog gets a countdown value of 60; yes starts Downloader.jar
				// from the current directory with java -jar and exits, and without that file the
				// user may pick another jar, again exiting after the launch.
				int n = Globals.showConfirmDialogCountDown(parent, Globals.Stringformat(messages.getString("UpdateAvailableDescription"), GetVersionStr(update), GetVersionStr(properties)), messages.getString("UpdateAvailable"), 60);

				if (n == JOptionPane.YES_OPTION)
				{
					if (new File(Settings.getCurrentDir() + "Downloader.jar").exists())
					{
							launch(Arrays.asList(new String[]
							{
								"java", "-jar", Settings.getCurrentDir() + "Downloader.jar"
							}));
							// System.exit ends the JVM here, so the return line after it is not
							// reached.
							System.exit(0);
							return true;
					}
					JFileChooser fc = new JFileChooser();
					FileNameExtensionFilter filter = new FileNameExtensionFilter("Downloader.jar", "jar");
					fc.setFileFilter(filter);
					fc.setCurrentDirectory(new File(Settings.getCurrentDir()));
					int returnVal = fc.showOpenDialog(parent);
					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
						String file = fc.getSelectedFile().getAbsolutePath();
						launch(Arrays.asList(new String[]
						{
							"java", "-jar", file
						}));
						System.exit(0);
						return true;
					}
				}
				return true;
			}
			else if (display)
			{
				Globals.showMessageDialog(parent, messages.getString("YouHaveTheLatestVersion"), messages.getString("NoUpdateAvailable"), JOptionPane.INFORMATION_MESSAGE);
			}
			else
			{
				return true;
			}
		}
		catch (FileNotFoundException ex)
		{
			getLogger().error(null, ex);
			return false;
		}
		return false;
	}
	public enum OSType
	{
		Windows, MacOS, Linux, Other
	};
	/**
	 * Cached by getOperatingSystemType; concurrent first calls can only compute the same value.
	 */
	protected static OSType detectedOS;

	/**
	 * Examples: Mac OS X lowercases to mac os x and gives MacOS, Linux contains nux and gives
	 * Linux, Windows 10 gives Windows since win is tested first; a missing os.name falls back to
	 * generic and gives Other.
	 */
	public static OSType getOperatingSystemType()
	{
		if (detectedOS == null)
		{
			String OS = System.getProperty("os.name", "generic").toLowerCase();
			if (OS.contains("win"))
			{
				detectedOS = OSType.Windows;
			}
			else if (OS.contains("mac") || OS.contains("darwin"))
			{
				detectedOS = OSType.MacOS;
			}
			else if (OS.contains("nux"))
			{
				detectedOS = OSType.Linux;
			}
			else
			{
				detectedOS = OSType.Other;
			}
		}
		return detectedOS;
	}
	/**
	 * Relative paths without a leading dot prefix, such as data/x, count as a mismatch on both
	 * Windows and macOS or Linux.
	 */
	public static boolean isPathMismatch(String path)
	{
		// If path is empty or null, we can't determine a mismatch.
		if (path == null || path.isEmpty())
		{
			return false;
		}

		OSType currentOS = getOperatingSystemType();

		switch (currentOS)
		{
			case Windows:
				// On Windows, anything that is not a drive letter path (C:\), UNC path (\\server\share)
				// or explicit relative path (.\ or ..\) is a mismatch.
				return !path.matches("^[a-zA-Z]:\\\\.*") && !path.startsWith("\\\\") && !path.startsWith("\\\\?\\") && !path.startsWith(".\\") && !path.startsWith("..\\");

			case MacOS:
			case Linux:
				// A valid macOS/Linux path should start with a '/' or a '.' (for relative paths)
				// or '~' (for home directory).
				return !path.startsWith("/") && !path.startsWith("./") && !path.startsWith("../") && !path.startsWith("~");

			default:
				// If OS is unknown, we can't be certain, so no mismatch is reported.
				return false;
		}
	}
	/**
	 * True only for Windows 98 and ME names; launch then copies the child's error stream on the
	 * caller's thread and waits for the child to exit.
	 */
	public static boolean mustMonitorChildren()
	{
		String osname = System.getProperty("os.name").toLowerCase();
		return osname.contains("windows 98") || osname.contains("windows me");
	}
	/**
	 * Reads the stream line by line until it ends, flushing after each line; a read failure is
	 * logged as a warning and ends the copy.
	 */
	protected static void copyStream(InputStream in, PrintStream out)
	{
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null)
			{
				out.print(line);
				out.flush();
			}
		}
		catch (IOException ioe)
		{
			getLogger().warn("Failure copying in :{}out : {}error : {}", new Object[]
			{
				in.toString(), out.toString(), ioe.toString()
			});
		}
	}
    /**
     * Starts cmd as a separate process without holding on to it: stderr is merged into stdout,
     * which is discarded, and the child's stdin is closed. Only on mustMonitorChildren systems
     * does it wait; elsewhere a daemon thread copies the error stream, and being a daemon it
     * doesn't keep the JVM alive when callers exit right after launching. Start failures are
     * logged and the caller carries on.
     */
    private static void launch(List<String> cmd)
    {
	try
	{
            logger.info("Launching {}", cmd.toString());
	    final ProcessBuilder builder = new ProcessBuilder(cmd);
	    builder.redirectErrorStream(true);
	    builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
	    final Process proc = builder.start();
	    
	    proc.getInputStream().close();
	    proc.getOutputStream().close();
	    
	    final InputStream stderr = proc.getErrorStream();
	    
	    if (mustMonitorChildren())
	    {
		copyStream(stderr, System.err);
		getLogger().info("Process exited: {}", proc.waitFor());
	    } else
	    {
		Thread t = new Thread()
		{
		    @Override
		    public void run()
		    {
			copyStream(stderr, System.err);
		    }
		};
		t.setDaemon(true);
		t.start();
	    }
	} catch (InterruptedException | IOException ex)
	{
            getLogger().error(null,ex);
	}
}
    /**
     * Deletes the tree depth-first, since File.delete only removes empty directories; each file's
     * result is logged and the folder itself is removed last.
     */
    public static void deleteFolder(File folder)
    {
        File[] files = folder.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                if (f.isDirectory())
                {
                    deleteFolder(f);
                }
                else
                {
                    if (f.delete())
                    {
                        getLogger().info("File {} was deleted succesfully.", f.getName());
                    }
                    else
                    {
                        getLogger().warn("Couldn''t delete file {} .", f.getName());
                    }
                }
            }
        }
        folder.delete();
    }
    /**
     * Removes only files ending in .tmp anywhere below the folder and keeps every directory and
     * other file: a/b/x.tmp goes, a/b/x.tmp.bak stays. A folder that can't be listed is skipped.
     */
    public static void deleteTempFiles(File folder)
    {
        File[] files = folder.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                if (f.isDirectory())
                {
                    deleteTempFiles(f);
                }
                else if (f.getName().endsWith(".tmp"))
                {
                    if (f.delete())
                    {
                        logger.info("Temp file {} was deleted succesfully.", f.getName());
                    }
                    else
                    {
                        logger.warn("Couldn''t delete temp file {} .", f.getName());
                    }
                }
            }
        }
    }
    /**
     * Stops connections and schedules through Close, removes the tray icon, then ends the JVM with
     * status 0.
     */
    public static void Exit()
    {
        Close();
        systemTray.shutdown();
        System.exit(0);

    }
}
