/*
 * Updates an installed program from an update server and then relaunches it. main first fetches
 * version.properties through Init and checks that the running Java version is at least the one it
 * names. It then downloads each listed file into the update directory, checking its hash and
 * retrying, and fetches again any file that is missing. Finally it clears the current lib folder,
 * moves each file into the current directory and reports the outcome to the relaunched jar as
 * command-line arguments. The static properties loaded by LoadProperties and the OS cached by
 * getOperatingSystemType are shared by every step, so Init and the OS detection must run before
 * any download starts.
 */
package IxteNix;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class Downloader {

    /**
     * Shared with Globals through getLogger; initLogger attaches a file handler to it at startup.
     */
    private final static Logger logger = Logger.getLogger("com.svt.Tachosafe.Downloader");
    /**
     * Filled by LoadProperties from the downloaded version.properties; main, downloadRetryFile and
     * GetVersionStr read the keys java.version, filecount, file<i>, hash<i>, VERSION, BUILD and
     * BUILD_DATE from it.
     */
    private static Properties properties; // version.properties info

    public static Settings settings;
    public static Locale currentLocale;
    public static ResourceBundle messages;

    ///////////////////////////////////////////////////////////////////////
    public enum OSType {
        Windows, MacOS, Linux, Other
    };

    // cached result of OS detection
    protected static OSType detectedOS;

    /**
     * detect the operating system from the os.name System property and cache the result
     *
     * @returns - the operating system detected
     */
    public static OSType getOperatingSystemType() {
        // Null until the first call; every later call reuses the first result.
        if (detectedOS == null) {
            // "generic" is the fallback when os.name is unset; it matches no branch and gives
            // Other.
            String OS = System.getProperty("os.name", "generic").toLowerCase();
            if (OS.contains("win")) {
                detectedOS = OSType.Windows;
            } else if (OS.contains("mac") || OS.contains("darwin")) {
                detectedOS = OSType.MacOS;
            } else if (OS.contains("nux")) {
                detectedOS = OSType.Linux;
            } else {
                detectedOS = OSType.Other;
            }
        }
        return detectedOS;
    }

    /**
     * Runs the whole update and ends by launching the program's jar with "success" or "error" and
     * a message, also when Init or the version check fails; an exception thrown on the way skips
     * the launch and is only logged.
     */
    public static void main(String[] args) {
        boolean fail = false;
        try {
            initLogger();
            logger.log(Level.INFO, "Downloader Started.");

            settings = new Settings();
            String type;
            String message;
            if (Init()) {

                String reqversion = properties.getProperty("java.version", "0");
                reqversion = reqversion.replace("_", ".");
                reqversion = normalisedVersion(reqversion, ".", 4);

                String runversion = System.getProperties().getProperty("java.version", "0");
                runversion = runversion.replace("_", ".");
                runversion = normalisedVersion(runversion, ".", 4);

                // Comparing padded parts as text works like a numeric comparison while each part
                // fits in four characters; "  11" sorts after "   1" because a space is below any
                // digit.
                if (runversion.compareTo(reqversion) >= 0) {
                    // Files are listed as file0 to file<filecount-1>, with matching hash<i>
                    // entries; a missing filecount means zero files, and a non-numeric one throws
                    // NumberFormatException, which the outer catch logs.
                    int filecount = Integer.valueOf(properties.getProperty("filecount", "0"));

                    // Caches detectedOS, which downloadRetryFile and noNeedDownload compare
                    // against; without this call both treat the OS as neither Linux nor macOS.
                    getOperatingSystemType();

                    for (int i = 0; i < filecount; i++) {
                        String filename = properties.getProperty("file" + String.valueOf(i));
                        // downloadRetryFile returns true on failure, so the first file that can't
                        // be fetched and verified stops the loop.
                        fail = downloadRetryFile(filename, i);
                        if (fail) {
                            break;
                        }
                    }

                    if (!fail) {
                        // Second pass: any file not found in the update directory is fetched again
                        // before anything is moved.
                        for (int i = 0; i < filecount; i++) {
                            String filename = properties.getProperty("file" + String.valueOf(i));
                            File f = new File(Settings.getUpdateDirectory() + filename);
                            if (!f.exists()) {
                                logger.log(Level.WARNING, (new Exception()).getStackTrace()[0] + "File {0} doesn't exist. Trying to download it again.", f.getAbsolutePath());

                                fail = downloadRetryFile(filename, i);
                                if (fail)
                                    break;
                            }
                        }
                    }

                    if (!fail) {
                        // The old lib folder under the current directory is removed before the
                        // moves, so library files of the previous version don't stay next to the
                        // new ones.
                        deleteFolder(new File(Settings.getCurrentDir() + "lib" + File.separator));

                        for (int i = 0; i < filecount; i++) {
                            String filename = properties.getProperty("file" + String.valueOf(i));

                            // Deletes any existing copy at the destination and creates its parent
                            // directory, so the move below has a free target.
                            TestFileExist(Settings.getCurrentDir() + filename);

                            File f = new File(Settings.getUpdateDirectory() + filename);
                            File nf = new File(Settings.getCurrentDir() + filename);
                            if (f.exists()) {
                                // A failed move marks the update as failed, but the loop goes on
                                // with the remaining files.
                                if (!moveFile(f, nf)) {
                                    fail = true;
                                }
                            } else {
                                logger.log(Level.WARNING, (new Exception()).getStackTrace()[0] + "File {0} doesn't exist", f.getAbsolutePath());
                            }
                        }
                    }
                    // A file that could not be moved into place leaves the update incomplete.
                    if (!fail) {
                        type = "success";
                        message = "System updated to version " + GetVersionStr();
                    } else {
                        type = "error";
                        message = "Couldn't update the system.";
                    }
                } else {
                    type = "error";
                    message = "Couldn't update the program to version " + GetVersionStr() + ". It requeres at least java version " + properties.getProperty("java.version", "0") + " please download it from www.java.com";
                }
            } else {
                type = "error";
                message = "Couldn't update the system.";
            }

            // Relaunches the program's jar, named after the executable with "exe" replaced by
            // "jar" (e.g. "App.exe" becomes "App.jar"), and passes the word "executable", the
            // status type and the message as arguments.
            launch(Arrays.asList("java", "-Dfile.encoding=UTF8", "-jar", Settings.getCurrentDir() + Settings.getExecutableFileName().replace("exe", "jar"), "executable", type, message));

            logger.log(Level.INFO, "Downloader Stoped.");

        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns true when the file could not be obtained, the opposite sense of downloadFile. Each
     * attempt clears the target, downloads it and compares the hex form of the hash that
     * CreateChecksum computes with property hash<i>; a mismatch or an exception counts as a failed
     * attempt.
     */
    private static boolean downloadRetryFile(String filename, int i) {
        boolean fail = false;

        if (filename == null) {
            logger.log(Level.SEVERE, (new Exception()).getStackTrace()[0] + " File name null");
            return true; // no point to continue, because both downloads will fail
        }

        // Rejects absolute names and names that climb out of the base directory, because the name
        // is appended to both the update and the current directory paths.
        if (!isRelativeInside(filename)) {
            logger.log(Level.SEVERE, (new Exception()).getStackTrace()[0] + " Invalid file name {0}", filename);
            return true;
        }

        // Files skipped here count as success, not failure.
        if (noNeedDownload(filename)) {
            logger.log(Level.INFO, "No need to download file: {0}", filename);
            return false;
        }

        boolean downloaded = false;
        int retrycount = 0;
        // At most 10 attempts; downloadFile itself waits 5 seconds after a 429 or 500 response,
        // which spaces out retries for those codes.
        while (!downloaded && retrycount < 10) {
            // Deletes a file left by an earlier attempt and creates the parent directory if it is
            // missing.
            TestFileExist(Settings.getUpdateDirectory() + filename);
            downloaded = downloadFile(Settings.getUpdateServer() + filename, Settings.getUpdateDirectory() + filename);
            try {
                if (downloaded) {
                    CreateChecksum file = new CreateChecksum(Settings.getUpdateDirectory() + filename);
                    // Globals.getHexString yields uppercase hex and equals is case-sensitive, so
                    // the stored hash must be uppercase to match; a missing hash<i> property is
                    // compared as an empty string.
                    if (!Globals.getHexString(file.hash).equals(properties.getProperty("hash" + String.valueOf(i), ""))) {
                        downloaded = false;
                        logger.log(Level.SEVERE, (new Exception()).getStackTrace()[0] + " Hash error.");
                    }
                }
            } catch (FileNotFoundException ex) {
                logger.log(Level.SEVERE, (new Exception()).getStackTrace()[0] + " File not found {0}", filename);
                downloaded = false;
            } catch (Exception ex) {
                logger.log(Level.SEVERE, null, ex);
                downloaded = false;
            }

            if (downloaded) {
                // On Linux and macOS each downloaded jar outside lib gets read and execute
                // permissions; the prefix test is textual, so a name such as "libfoo.jar" also
                // counts as lib.
                if (!filename.startsWith("lib") && filename.endsWith(".jar") && (detectedOS == OSType.Linux || detectedOS == OSType.MacOS)) {
                    Globals.setExecutable(new File(Settings.getUpdateDirectory() + filename));
                }
            }

            // Counts every attempt, successful or not; a success ends the loop through the
            // downloaded flag.
            retrycount++;
        }

        if (!downloaded) {
            fail = true;
        }

        return fail;
    }

    /**
     * Normalising first folds ".." segments: "lib/../x.jar" becomes "x.jar" and is accepted, while
     * "lib/../../x.jar" becomes "../x.jar" and is rejected. Names the platform can't parse as a
     * path are rejected too.
     */
    private static boolean isRelativeInside(String filename) {
        try {
            Path p = Paths.get(filename).normalize();
            return p.getRoot() == null && !p.isAbsolute() && !p.startsWith("..");
        } catch (InvalidPathException ex) {
            return false;
        }
    }

    /**
     * version.properties was already fetched by Init, and .exe files are skipped on Linux and
     * macOS; this depends on detectedOS having been set.
     */
    private static boolean noNeedDownload(String filename) {
        return filename.equals("version.properties") ||
               (filename.endsWith(".exe") && (detectedOS == OSType.Linux || detectedOS == OSType.MacOS));
    }

    /**
     * Tries a rename first; when renameTo returns false (for example across file systems), it
     * copies the bytes in 1 KB blocks and then deletes the source. Returns false only when an
     * exception is raised.
     */
    private static boolean moveFile(File file, File newfile) {
        try {
            boolean success = file.renameTo(newfile);
            if (!success) {
                OutputStream outStream;
                try (InputStream inStream = new FileInputStream(file)) {
                    outStream = new FileOutputStream(newfile);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                    }
                }

                outStream.close();
                file.delete();
                // The doubled quote is how MessageFormat prints one apostrophe; a single quote
                // would start quoted text and hide the placeholders.
                logger.log(Level.WARNING, "Couldn''t rename the file {0} to {1} copied.", new Object[] {file.toString(), newfile.toString() } );
            }
            return true;
        } catch (SecurityException | NullPointerException | IOException ex) {
            logger.log(Level.SEVERE, "moveFile", ex);
            return false;
        }
    }

    /**
     * Starts the command and returns without waiting, except on Windows 98 and ME, where it blocks
     * until the child exits. The child's output and error output are merged and discarded.
     */
    private static void launch(List<String> cmd) {
        try {
            logger.log(Level.INFO, "Launching {0}", cmd.toString());
            ProcessBuilder builder = new ProcessBuilder(cmd);
            builder.redirectErrorStream(true);
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process proc = builder.start();

            // Close child process's stdin to avoid messing with stuff how a user
            // at the console tries to type stuff into our launched Tachosafe.
            proc.getInputStream().close();
            proc.getOutputStream().close();

            final InputStream stderr = proc.getErrorStream();
            // On other systems the copy runs on a daemon thread, so it doesn't keep this JVM alive
            // after main returns.
            if (mustMonitorChildren()) {
                copyStream(stderr, System.err);
                logger.log(Level.INFO, "Process exited: {0}", proc.waitFor());
            } else {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        copyStream(stderr, System.err);
                    }
                };
                t.setDaemon(true);
                t.start();
            }
        } catch (InterruptedException | IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    public static boolean mustMonitorChildren() {
        String osname = System.getProperty("os.name").toLowerCase();
        return (osname.indexOf("windows 98") != -1) || (osname.indexOf("windows me") != -1);
    }

    // Copies the input stream line by line to the output stream
    // Doesn't close either stream
    protected static void copyStream(InputStream in, PrintStream out) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                out.print(line);
                out.flush();
            }
        } catch (IOException ioe) {
            logger.log(Level.WARNING, "Failure copying in :{0}out : {1}error : {2}", new Object[] {in.toString(), out.toString(), ioe.toString() } );
        }
    }

    /**
     * Downloads version.properties into the update directory and loads it. Returns false if the
     * download fails or the file yields no properties, and main then reports an error without
     * touching any files.
     */
    public static boolean Init() {
        // get version
        if (!downloadFile(Settings.getUpdateServer() + "version.properties", Settings.getUpdateDirectory() + "version.properties")) {
            return false;
        }

        // LoadProperties replaces properties before loading, so a failed read leaves an empty set
        // that the check below rejects.
        LoadProperties(Settings.getUpdateDirectory() + "/version.properties");

        // A version file that could not be read or holds nothing lists no files to update.
        return !properties.isEmpty();
    }

    /**
     * Prepares a target path: deletes an existing file there or, if there is none, creates its
     * parent directory. mkdir creates only the last level, so a missing grandparent makes this
     * return false; true means the path is ready.
     */
    public static boolean TestFileExist(String filename) {
        File f = new File(filename);
        if (f.exists()) {
            if (!f.delete()) {
                Downloader.getLogger().log(Level.SEVERE, (new Exception()).getStackTrace()[0] + " Can''t erase the {0} file.", f.getAbsolutePath());
                return false;
            } else {
                Downloader.getLogger().log(Level.INFO, "File {0} deleted.", f.getAbsolutePath());
            }
        } else {
            if (!f.getParentFile().exists()) {
                if (!f.getParentFile().mkdir()) {
                    Downloader.getLogger().log(Level.SEVERE, (new Exception()).getStackTrace()[0] + " Can''t create the {0} directory.", f.getParent());
                    return false;
                } else {
                    Downloader.getLogger().log(Level.INFO, "Directory {0} created.", f.getParent());
                }
            }
        }

        return true;
    }

    /**
     * Initiate Logger
     */
    private static void initLogger() {
        // Appends to Downloader.log in the temp directory, so logs of successive runs pile up; if
        // the handler can't be opened, the error goes to another logger and the run goes on with
        // the default handlers.
        try {
            FileHandler handler = new FileHandler(Settings.getTempDirectory() + java.io.File.separator + "Downloader.log", true);
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
            logger.setLevel(Level.ALL);

        } catch (IOException ex) {
            Logger.getLogger(Downloader.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            Logger.getLogger(Downloader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Get the logger
     *
     * @return The logger
     */
    public static Logger getLogger() {
        return logger;
    }
    ///////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////
    public static void LoadProperties(String file) {
        // A new instance on each call, so values from an earlier load never carry over, even when
        // this load fails.
        properties = new Properties();
        try {
            properties.load(new FileInputStream(file));
        } catch (FileNotFoundException ex) {
            getLogger().log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, null, ex);
        }
    }

    public static String GetVersionStr() {
        // E.g. VERSION=3.2, BUILD=7 and BUILD_DATE=x give "3.2.7 (x)"; a missing key shows as
        // "null".
        return properties.getProperty("VERSION") + "." + properties.getProperty("BUILD") + " (" + properties.getProperty("BUILD_DATE") + ")";
    }

    /**
     * Splits on the literal separator (Pattern.LITERAL, so "." is not a regex wildcard) and
     * right-aligns each part in maxWidth characters. A part longer than maxWidth is kept whole, so
     * "12345" stays five characters.
     */
    public static String normalisedVersion(String version, String sep, int maxWidth) {
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (String s : split) {
            sb.append(String.format("%" + maxWidth + 's', s));
        }
        return sb.toString();
    }
    ///////////////////////////////////////////////////////////////////////

    public static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) { // null if not a directory or on I/O error
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    if (f.delete()) {
                        logger.log(Level.INFO, "File {0} was deleted succesfully.", f.getName());
                    } else {
                        logger.log(Level.WARNING, "Couldn''t delete file {0} .", f.getName());
                    }
                }
            }
        }
        folder.delete();
    }

    /**
     * Sends a GET to url and writes the body to Filename, overwriting it. Only status 200 counts
     * as success; any other status, protocol error or I/O error returns false.
     */
    public static boolean downloadFile(String url, String Filename) {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpGet httpget = new HttpGet(url);

        logger.log(Level.INFO, "Trying to download file: {0} from: {1}", new Object[] {Filename, url } );
        try {
            CloseableHttpResponse response = httpclient.execute(httpget);

            int code = response.getStatusLine().getStatusCode(); //get the status code
            if (code == 200) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {

                    InputStream inStream = entity.getContent();

                    try (OutputStream outStream = new BufferedOutputStream(new FileOutputStream(new File(Filename)))) {
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = inStream.read(buffer)) > 0) {
                            outStream.write(buffer, 0, length);
                        }
                    }
                    inStream.close();
                }
            } else {
                logger.log(Level.SEVERE, (new Exception()).getStackTrace()[0] + " Error code received back: {0} .", code);
                // For 429 and 500 it pauses 5 seconds before returning, so the retry loop in
                // downloadRetryFile doesn't hit the server again at once; an interrupt only cuts
                // the pause short.
                if (code == 429 || code == 500) // Server just busy Retry after 5 sec later
                {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                    }
                }
                return false;
            }

        } catch (ClientProtocolException ex) {
            logger.log(Level.SEVERE, null, ex);
            return false;
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
            return false;
        } catch (IllegalStateException ex) {
            logger.log(Level.SEVERE, null, ex);
            // abort() cancels the request and releases its connection.
            httpget.abort();
            return false;
        }

        return true;
    }
}
