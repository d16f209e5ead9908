/*
 * Holds the client's settings in one static Properties object, filled from Settings.properties in
 * the program's directory by Load and written back whole by Save. The keyed getters read through
 * get with a built-in default, so a missing file or key never stops the program, while numeric
 * keys holding text that is not a number throw when parsed. Setters change only the in-memory
 * table until Save runs. The directory getters also create the directory they return.
 */
package IxteNix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * The client's settings, static, kept in <CurrentDir>Settings.properties (the file the Downloader's
 * Settings reads too). Keys are the getter names without get/is; a missing key gives the default.
 * Company settings live in the same file (see CompanySettings).
 */
public class Settings {

    /**
     * Shared by every caller and every instance; Load adds the file's keys to it without clearing
     * what is already there.
     */
    private static final Properties properties = new Properties();
    /**
     * Cached by getCurrentDir after the first call, so the path is worked out once per run.
     */
    private static String currentDir;

    /**
     * Each construction reloads the file, which replaces in-memory values whose keys are in the
     * file.
     */
    public Settings() {
        Load();
    }

    public static void Load() {
        // The file sits next to the program, so its location depends on getCurrentDir and not on
        // the working directory.
        try (InputStream in = new FileInputStream(getCurrentDir() + "Settings.properties")) {
            properties.load(in);
        } catch (FileNotFoundException ex) {
            // first start: the defaults apply
        } catch (IOException ex) {
            Main.getLogger().warn("Settings not loaded, defaults used: {}", ex.toString());
        }
    }

    public static void Save() {
        try (OutputStream out = new FileOutputStream(getCurrentDir() + "Settings.properties")) {
            // Writes every key in the table, including ones no setter here touches; a null comment
            // adds no comment text of its own.
            properties.store(out, null);
        } catch (IOException ex) {
            Main.getLogger().error("Settings not saved", ex);
        }
    }

    /**
     * Package-visible so CompanySettings and others can read keys that have no typed getter.
     */
    static String get(String key, String def) {
        return properties.getProperty(key, def);
    }

    /**
     * Stores a value under its key (the getter name without get/is); Save() persists it.
     */
    public static void set(String key, Object value) {
        // String.valueOf turns a boolean into "true" or "false" and a number into its decimal
        // text, the forms is, getInt and Long.parseLong read back.
        properties.setProperty(key, String.valueOf(value));
    }

    private static int getInt(String key, int def) {
        // A missing key gives the default's text, which parses back to the default; any
        // non-numeric text throws NumberFormatException.
        return Integer.parseInt(get(key, Integer.toString(def)));
    }

    private static boolean is(String key) {
        // Anything other than "true", ignoring case, reads as false, and so does a missing key.
        return Boolean.parseBoolean(get(key, "false"));
    }

    public static String getCurrentDir() {
        if (currentDir == null) {
            try {
                // The parent of the code source location is the folder holding the jar, with a
                // separator added so file names can simply be appended.
                currentDir = new File(Settings.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent() + File.separator;
            } catch (URISyntaxException ex) {
                Main.getLogger().error("getCurrentDir", ex);
                // With an empty prefix, later files resolve against the process's working
                // directory.
                currentDir = "";
            }
        }
        return currentDir;
    }

    private static String getDirectory(String key, String def) {
        String dir = get(key, def);
        // A configured value such as "D:\data" becomes "D:\data\", so callers can append a file
        // name directly.
        if (!dir.endsWith(File.separator)) {
            dir += File.separator;
        }
        // The result of mkdirs is not checked, so the path is returned even when the directory
        // could not be created.
        new File(dir).mkdirs();
        return dir;
    }

    public static String getTempDirectory() {
        return getDirectory("TempDirectory", getCurrentDir() + "temp");
    }

    public static String getUpdateDirectory() {
        return getDirectory("UpdateDirectory", getCurrentDir() + "update");
    }

    public static String getCompaniesDirectory() {
        return getDirectory("CompaniesDirectory", getCurrentDir() + "Companies");
    }

    /** Where downloaded files are stored; the companies directory unless set. */
    public static String getStorageDirectory() {
        // getCompaniesDirectory is called for the default even when StorageDirectory is set, so
        // the companies directory is always created as well.
        return getDirectory("StorageDirectory", getCompaniesDirectory());
    }

    public static boolean getSeparateDir() {
        return is("SeparateDir");
    }

    public static String getExecutableFileName() {
        return get("ExecutableFileName", "IxteNix.exe");
    }

    public static String getUpdateServer() {
        return get("UpdateServer", "http://localhost:8000/");
    }

    /** Days between automatic update checks. */
    public static int getUpdateInterval() {
        return getInt("UpdateInterval", 1);
    }

    public static long getUpdateLastCheck() {
        // Zero when no check has ever been stored.
        return Long.parseLong(get("UpdateLastCheck", "0"));
    }

    public static void setUpdateLastCheck(long time) {
        set("UpdateLastCheck", time);
    }

    public static String getLanguage() {
        return get("Language", "en");
    }

    public static String getCountry() {
        return get("Country", "");
    }

    public static String getProgramName() {
        return get("ProgramName", "IxteNix");
    }

    public static String getWebsite() {
        return get("Website", "http://localhost/");
    }

    public static String getEmail() {
        return get("Email", "");
    }

    public static String getPhone() {
        return get("Phone", "");
    }

    public static String getAddress() {
        return get("Address", "");
    }

    public static String getServerName() {
        return get("ServerName", "localhost");
    }

    public static int getServerPort() {
        return getInt("ServerPort", Globals.UnsecureServerPort);
    }

    public static void setServerPort(int port) {
        set("ServerPort", port);
    }

    public static boolean isSecure() {
        return is("Secure");
    }

    public static void setSecure(boolean secure) {
        set("Secure", secure);
    }

    /** 0 direct, 1 through the SOCKS proxy, 2 direct. */
    public static int getConnectionType() {
        return getInt("ConnectionType", 0);
    }

    public static String getProxySOCKSServername() {
        return get("ProxySOCKSServername", "localhost");
    }

    public static int getProxySOCKSPort() {
        return getInt("ProxySOCKSPort", 1080);
    }

    public static String getProxySOCKSUsername() {
        return get("ProxySOCKSUsername", "");
    }

    public static String getProxySOCKSPassword() {
        return get("ProxySOCKSPassword", "");
    }

    /** Seconds without traffic before a keep-alive; at least 60. */
    public static int getKeepAliveTime() {
        return getInt("KeepAliveTime", 120);
    }

    public static String getUsername() {
        return get("Username", "");
    }

    public static void setUsername(String username) {
        set("Username", username);
    }

    public static String getPassword() {
        return get("Password", "");
    }

    public static void setPassword(String password) {
        set("Password", password);
    }

    public static boolean isUploadeToTachosafe() {
        return is("UploadeToTachosafe");
    }

    /** Base URL of the web upload API, without a trailing "/". */
    public static String getUploadeToTachosafeURL() {
        return get("UploadeToTachosafeURL", "http://localhost:8080");
    }

    public static boolean isFTP() {
        return is("FTP");
    }

    public static boolean isS3() {
        return is("S3");
    }

    public static int getTachographDownloadDays() {
        return getInt("TachographDownloadDays", 30);
    }

    /** Days between VU downloads. */
    public static int getTachographDownloadDaysInterval() {
        return getInt("TachographDownloadDaysInterval", 28);
    }

    /** Days between driver card downloads. */
    public static int getCardDownloadDaysInterval() {
        return getInt("CardDownloadDaysInterval", 21);
    }

    public static long getNextCardDownloadDate(long lastDownload) {
        // With the default interval of 21, a download at time T gives T plus 21 times
        // Globals.ONEDAYmS.
        return lastDownload + getCardDownloadDaysInterval() * Globals.ONEDAYmS;
    }

    public static boolean isDownloadDetailedSpeed() {
        return is("DownloadDetailedSpeed");
    }

    public static boolean isDownloadInterfaceVersion() {
        return is("DownloadInterfaceVersion");
    }

    public static boolean isDownloadRoaming() {
        return is("DownloadRoaming");
    }

    public static boolean isDisableSignatureCheck() {
        return is("DisableSignatureCheck");
    }

    /** Globals.EUROPE ... CUSTOM: the file name pattern set. */
    public static byte getFileFormat() {
        // Byte.parseByte only accepts -128 to 127, so larger stored values throw.
        return Byte.parseByte(get("FileFormat", "0"));
    }

    public static String getCardFilename() {
        return get("CardFilename", Globals.FN_C_CUSTOM);
    }

    public static String getVehicleFilename() {
        return get("VehicleFilename", Globals.FN_V_CUSTOM);
    }

    /** The company card's card number, "" if none. */
    public static String getCompanyCard() {
        return get("CompanyCard", "");
    }

    /** The company card's 8-byte serial number, null if none. */
    public static byte[] getCompanySerialNumber() {
        String serial = get("CompanySerialNumber", "");
        // Stored as hex by setCompanyCard, so getByteArray turns the text back into the serial's
        // bytes.
        return serial.isEmpty() ? null : Globals.getByteArray(serial);
    }

    public static void setCompanyCard(byte[] serial, String cardnumber) {
        set("CompanySerialNumber", Globals.getHexString(serial));
        set("CompanyCard", cardnumber);
    }
}
