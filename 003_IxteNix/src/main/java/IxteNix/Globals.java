/*
 * Static constants and helpers shared by the program: file names for each region, timing settings,
 * conversions between bytes, hex strings and 32-bit values, and day counts relative to the current
 * time. It also holds Swing dialogs that work without a parent window and the POSIX permission
 * setting that Downloader applies to downloaded jars. Errors and dialog messages go to the logger
 * that Downloader.getLogger exposes.
 */
package IxteNix;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Globals {

    /**
     * Region codes; each has an FN_C_ and FN_V_ file name pair below, and CUSTOM reuses the Europe
     * names.
     */
    public static final byte EUROPE = 0;
    public static final byte FRANCE = 1;
    public static final byte ITALY = 2;
    public static final byte SPAIN = 3;
    public static final byte CUSTOM = 4;

    public static final String FN_C_EUROPE = "cn_f_s_dt.DDD";
    public static final String FN_V_EUROPE = "cr_dt.DDD";

    public static final String FN_C_FRANCE = "cnd2t.C1B";
    public static final String FN_V_FRANCE = "crd2t.V1B";

    public static final String FN_C_SPAIN = "C_n_c_d_t.TGD";
    public static final String FN_V_SPAIN = "V_r_c_d_t.TGD";

    public static final String FN_C_ITALY = "C_d_t_f1_s_n.DDD";
    public static final String FN_V_ITALY = "M_d_t_r_v.DDD";
    public static final String FN_C_CUSTOM = FN_C_EUROPE;
    public static final String FN_V_CUSTOM = FN_V_EUROPE;

    public static final String APILink = "/TachoSafe/fileUpload";

    public static final boolean DEBUG = true;

    /**
     * ONEDAY is in seconds and ONEDAYmS in milliseconds; 86,400,000 fits in int before it is
     * widened to long.
     */
    public static final long ONEDAY = 24 * 60 * 60;
    public static final long ONEDAYmS = 24 * 60 * 60 * 1000;

    /**
     * Values below built with a factor of 1000 are milliseconds, e.g. CheckTerminalsOnlineInterval
     * is 3,600,000 ms, one hour.
     */
    public static int LoginErrorConnectionRetry = 60 * 1000;
    public static int CheckTerminalsDownloadingInterval = 5;
    public static int CheckTerminalsDownloadingWaitingTime = 60;
    public static long CheckTerminalsOfflineInterval = 24 * 60 * 60 * 1000;
    public static int CheckTerminalsOnlineInterval = 60 * 60 * 1000;
    public static int CheckTerminalsCANErrorInterval = 5 * 60 * 1000;
    public static int DelayCardDownload = 30 * 60 * 1000; // 30 min
    public static int DelayCardDownloadShort = 3 * 60 * 1000; // 3 min
    public static int DelayTachographDownload = 30 * 60 * 1000; // 30 min
    public static int DelayTachographDownloadShort = 3 * 60 * 1000; // 3 min
    public static int CheckDriverCardInterval = 60 * 60 * 1000; // 1 hour
    public static int ResponseTimeout = 45 * 1000; //45 sec
    public static int RetryCount = 5;

    public static final int DaysOffline = 5;
    public static final int DriverCardDownloadPast = 5;
    public static final int RowCount = 10000;

    public static final String[][] Languages = {
        {"en", ""},
        {"fr", ""}
    };
    /**
     * 12 hours and 1, 2, 4 and 6 days in milliseconds; Downloadcount and DownloadDecrease also
     * have five entries, so one index lines up across all three.
     */
    public static final long[] Intervals = {12 * 60 * 60 * 1000, 24 * 60 * 60 * 1000, 2 * 24 * 60 * 60 * 1000, 4 * 24 * 60 * 60 * 1000, 6 * 24 * 60 * 60 * 1000};
    public static final long[] Downloadcount = {0, Globals.DaysOffline, Globals.DaysOffline, Globals.DaysOffline, Globals.DaysOffline};
    public static final long[] DownloadDecrease = {0, 2, 2, 2, 2};

    /**
     * Reads four bytes starting at off as an unsigned 32-bit value, least significant first: bytes
     * 01 02 03 04 give 0x04030201. The & 0xff stops sign extension for bytes above 0x7F.
     */
    public static long ReadLongFromArray(byte[] arr, int off) {
        long l = arr[off++] & 0xff;
        l |= (long) (arr[off++] & 0xff) << 8;
        l |= (long) (arr[off++] & 0xff) << 16;
        l |= (long) (arr[off++] & 0xff) << 24;

        return l;
    }

    /**
     * Writes the low 32 bits of l as four bytes, most significant first: 0x01020304 becomes 01 02
     * 03 04; higher bits are dropped.
     */
    public static void WriteLongToArray(long l, byte[] arr, int off) {
        arr[off++] = (byte)((l & 0xFF000000L) >> 24);
        arr[off++] = (byte)((l & 0x00FF0000L) >> 16);
        arr[off++] = (byte)((l & 0x0000FF00L) >> 8);
        arr[off++] = (byte)(l & 0x000000FFL);
    }

    public static String getHexString(byte b) {
        // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero: 0x0A gives
        // 266, then "10a", then "0A".
        return Integer.toString((b & 0xff) + 0x100, 16).substring(1).toUpperCase();
    }

    public static String getHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        return getHexString(b, 0, b.length);
    }

    public static String getHexString(byte[] b, int len) {
        if (b == null) {
            return "";
        }
        return getHexString(b, 0, len);
    }

    /**
     * Converts bytes from index from up to but not including to, two uppercase digits each: {0x0A,
     * 0xFF} gives "0AFF". An index outside the array is logged, and the digits built so far are
     * returned.
     */
    public static String getHexString(byte[] b, int from, int to) {
        String result = "";
        if (b == null) {
            return "";
        }
        try {
            for (int i = from; i < to; i++) {
                result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1).toUpperCase();
            }
        } catch (Exception ex) {
            Downloader.getLogger().log(Level.SEVERE, null, ex);
        }
        return result.toUpperCase();
    }

    /**
     * Reverses getHexString, one byte per pair of hex digits: "0AFF" gives {0x0A, (byte) 0xFF}. An
     * odd trailing digit is ignored, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] getByteArray(String s) {
        int len = s.length() / 2;

        byte[] ret = new byte[len];

        for (int i = 0; i < len; i++) {
            ret[i] = (byte) Integer.parseInt(s.substring(i * 2, (i * 2) + 2), 16);
        }

        return ret;
    }

    /**
     * With no parent, a borderless frame centred on screen serves as owner so the modal dialog has
     * a window to appear over; the frame is disposed once the dialog closes.
     */
    public static void showMessageDialog(Component comp, Object message, String title, int messageType) {
        Downloader.getLogger().info(message.toString());
        if (comp == null) {
            final JFrame frame = new JFrame(title);
            frame.setUndecorated(true);
            frame.setVisible(true);
            frame.setLocationRelativeTo(comp);
            JOptionPane.showMessageDialog(frame, message, title, messageType);
            frame.dispose();
        } else {
            JOptionPane.showMessageDialog(comp, message, title, messageType);
        }
    }

    /**
     * Returns the typed text, or null if the user cancels.
     */
    public static String showInputDialog(Component comp, Object message, String title, int messageType) {
        Downloader.getLogger().info(message.toString());
        if (comp == null) {
            final JFrame frame = new JFrame(title);
            frame.setUndecorated(true);
            frame.setVisible(true);
            frame.setLocationRelativeTo(comp);
            String s = JOptionPane.showInputDialog(frame, message, title, messageType);
            frame.dispose();
            return s;
        } else {
            return JOptionPane.showInputDialog(comp, message, title, messageType);
        }

    }

    /**
     * The last argument reaches JOptionPane as the option type (such as YES_NO_OPTION), and the
     * chosen option's value is returned; unlike the other two dialogs, this one doesn't log the
     * message.
     */
    public static int showConfirmDialog(Component comp, Object message, String title, int messageType) {
        int r;
        if (comp == null) {
            final JFrame frame = new JFrame(title);
            frame.setUndecorated(true);
            frame.setVisible(true);
            frame.setLocationRelativeTo(comp);
            r = JOptionPane.showConfirmDialog(frame, message, title, messageType);
            frame.dispose();
        } else {
            r = JOptionPane.showConfirmDialog(comp, message, title, messageType);
        }

        return r;
    }

    /**
     * Whole days elapsed since date, given in milliseconds; integer division truncates, so 1.9
     * days ago gives 1.
     */
    public static long getDayDifference(long date) {
        return (new Date().getTime() - date) / ONEDAYmS;
    }

    /**
     * Days until date, rounded down: 1.5 days ahead gives 1, and 1.5 days ago gives -2.
     */
    public static long getDayIn(long date) {
        return (long) Math.floor((date - new Date().getTime()) / (ONEDAYmS * 1.0));
    }

    /**
     * Replaces the file's permissions with exactly this set, giving r-xr-xr--, so any write bits
     * are removed. Paths that are missing or are directories are left alone; Downloader calls this
     * only on Linux and macOS.
     */
    public static void setExecutable(File file) {
        if (file.exists() && file.isFile()) {
            Set<PosixFilePermission> perms = new HashSet<>();
            // read and execute permissions
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.OTHERS_READ);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            try {
                Files.setPosixFilePermissions(file.toPath(), perms);
            } catch (IOException ex) {
                Downloader.getLogger().log(Level.SEVERE, "setExecutable IOException", ex);
            }
        }
    }
}
