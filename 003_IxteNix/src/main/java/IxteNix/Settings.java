/*
 * Keeps the application's settings as static state. The constructor loads Settings.properties from
 * the folder holding the running code into one shared Properties object, and the static getters
 * read keys from it with defaults. Until an instance is constructed, or when loading fails, every
 * getter returns its default. The directory getters also create their folder on each call.
 */
package IxteNix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Properties;
import java.util.logging.Level;

public class Settings {

    private static final Properties properties = new Properties();
    private static String currentDir;

    public Settings() {
        try (InputStream in = new FileInputStream(getCurrentDir() + "Settings.properties")) {
            properties.load(in);
        } catch (IOException ex) {
            Downloader.getLogger().log(Level.WARNING, "Settings not loaded, defaults used: {0}", ex.toString());
        }
    }

    public static String getCurrentDir() {
        if (currentDir == null) {
            try {
                // getParent of the code location plus a separator: for a jar in /opt/app this
                // gives /opt/app/, so file names can be appended directly.
                currentDir = new File(Settings.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent() + File.separator;
            } catch (URISyntaxException ex) {
                Downloader.getLogger().log(Level.SEVERE, null, ex);
                currentDir = "";
            }
        }
        return currentDir;
    }

    private static String getDirectory(String key, String name) {
        // The default sits beside the jar, for example /opt/app/temp. A configured value is used
        // as given, so a relative one resolves against the working directory.
        String dir = properties.getProperty(key, getCurrentDir() + name);
        if (!dir.endsWith(File.separator)) {
            dir += File.separator;
        }
        // The result of mkdirs is ignored, so a folder that cannot be created still has its path
        // returned.
        new File(dir).mkdirs();
        return dir;
    }

    public static String getTempDirectory() {
        return getDirectory("TempDirectory", "temp");
    }

    public static String getUpdateDirectory() {
        return getDirectory("UpdateDirectory", "update");
    }

    public static String getUpdateServer() {
        return properties.getProperty("UpdateServer", "http://localhost:8000/");
    }

    public static String getExecutableFileName() {
        return properties.getProperty("ExecutableFileName", "IxteNix.exe");
    }
}
