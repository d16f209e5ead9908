/*
 * Holds the constants and static helpers shared across the program: per-region file names, server
 * endpoint paths and ports, retry and polling delays, and size limits. Its helpers pack and unpack
 * little- and big-endian integers in byte arrays, convert bytes to and from hex text, and turn
 * timestamps into localized text through the Main.messages bundle. When no parent component is
 * given, the dialog wrappers create a temporary undecorated frame as owner and dispose it once the
 * modal dialog returns; the countdown versions always create one. Most delay fields are non-final
 * statics, so a change made by any code is seen by every later reader.
 */
package IxteNix;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class Globals {

    /**
     * Region codes; each has a pair of file-name constants below, one starting FN_C_ and one
     * FN_V_.
     */
    public static final byte EUROPE = 0, FRANCE = 1, ITALY = 2, SPAIN = 3, CUSTOM = 4;

    public static final String FN_C_EUROPE = "cn_f_s_dt.DDD", FN_V_EUROPE = "cr_dt.DDD";
    public static final String FN_C_FRANCE = "cnd2t4.C1B", FN_V_FRANCE = "crd2t4.V1B";
    public static final String FN_C_SPAIN = "C_n_c_d_t4.TGD", FN_V_SPAIN = "V_r_c_d_t4.TGD";
    public static final String FN_C_ITALY = "C_d_t_f1_s_n.DDD", FN_V_ITALY = "M_d_t_r_v.DDD";
    /**
     * The CUSTOM names are the same strings as the EUROPE ones.
     */
    public static final String FN_C_CUSTOM = "cn_f_s_dt.DDD", FN_V_CUSTOM = "cr_dt.DDD";

    public static final byte LastServerVersion = 4;
    public static final byte UploadSource = 2;
    public static final String APILink = "/TachoSafe/fileUpload";
    public static final String APILogin = "/TachoSafe/auth/login";
    public static final String SettingsSavelink = "/web/companysettings/save";
    public static final String SettingsLoadlink = "/web/companysettings/load";

    public static final boolean DEBUG = true;

    /**
     * ONEDAY is one day in seconds and ONEDAYmS is one day in milliseconds; the day-based values
     * below use the millisecond form.
     */
    public static final long ONEDAY = 86400, ONEDAYmS = 86400000;
    /**
     * Values built from 1000 or 3600000 are milliseconds: 1000 * 60 is one minute, 3600000 is one
     * hour, and 1000 * 60 * 3 is 180,000, three minutes.
     */
    public static int LoginErrorConnectionRetry = 1000 * 60;
    public static int CheckTerminalsDownloadingWaitingTime = 60;
    public static long CheckTerminalsOfflineInterval = ONEDAYmS;
    public static int CheckTerminalsOnlineInterval = 3600000;
    public static int CheckTerminalsCANErrorInterval = 300000;
    /**
     * 3600000 * 2 is 7,200,000 ms, two hours, which still fits in an int.
     */
    public static int DelayCardDownload = 3600000 * 2;
    public static int DelayCardDownloadShort = 1000 * 60 * 3;
    public static int DelayTachographSignatureError = 86400000;
    public static int DelayTachographDownload = 3600000 * 2;
    public static int DelayTachographDownloadShort = 1000 * 60 * 3;
    public static int CheckDriverCardInterval = 3600000;
    public static int WaitDriverCardDownloadTime = 1000 * 60;
    /**
     * 50,000 ms here and 10,000 ms for MainWaitTimeout.
     */
    public static int ResponseTimeout = 1000 * 50;
    public static int MainWaitTimeout = 1000 * 10;
    public static int RetryCount = 5;
    public static final int DaysOffline = 5;
    public static final int DaysOfflineCritical = 15;

    public static final int DriverCardDownloadPast = 5;
    public static final int DriverCardDownloadPastCritical = 15;
    /**
     * 14 * 86,400,000 is 1,209,600,000 ms, fourteen days; it is computed as a long because
     * ONEDAYmS is a long.
     */
    public static final long DriverCardExpireWarning = 14 * ONEDAYmS;

    public static final int RowCount = 10000;

    public static final int FTPRetryTimeout = 3600000 * 2, FTPWaitTimeout = 3600000, FTPRetryCount = 20;
    /**
     * APIFirstRetryTimeout is two hours minus two minutes: 7,200,000 - 120,000 = 7,080,000 ms.
     */
    public static final int APIRetryTimeout = 3600000 * 2, APIFirstRetryTimeout = 3600000 * 2 - 60000 * 2, APIWaitTimeout = 3600000, APIRetryCount = 20;
    public static final int AWSRetryTimeout = 3600000 * 2, AWSWaitTimeout = 3600000, AWSRetryCount = 20;

    public static final int UnsecureServerPort = 4040;
    public static final int SecureServerPort = 4044;

    /**
     * MIN_DISC_SPACE and MAX_TACHO_SIZE both equal 1,048,576, and MAX_DRIVER_CARD_SIZE is half of
     * that, 524,288.
     */
    public static final long MIN_DISC_SPACE = 1024 * 1024;
    public static final int MAX_TACHO_SIZE = 1048576; 
    public static final int MAX_DRIVER_CARD_SIZE = 512 * 1024;
    
    /**
     * Each row holds a language code followed by an empty second column.
     */
    public static final String[][] Languages = {{"bg", ""},
                                                {"en", ""},
                                                {"fr", ""},
                                                {"de", ""},
                                                {"el", ""},
                                                {"sk", ""},
                                                {"es", ""}};

    /**
     * 12 h, 1, 2, 4 and 6 days in ms.
     */
    public static final long Intervals[] = {3600000 * 12, ONEDAYmS, ONEDAYmS * 2, ONEDAYmS * 4, ONEDAYmS * 6};
    /**
     * Has five entries, as do Intervals and DownloadDecrease; the first entry is 0 both here and
     * in DownloadDecrease.
     */
    public static final long Downloadcount[] = {0, 5, 5, 5, 5};
    public static final long DownloadDecrease[] = {0, 2, 2, 2, 2};


    /**
     * Reads four bytes little-endian as an unsigned 32-bit value, so {0x01, 0x02, 0x03, 0x04}
     * gives 0x04030201. The long cast on the top byte matters: without it a byte of 0x80 or more
     * would shift into the int sign bit, and the OR would fill the upper 32 bits with ones.
     * Reading past off + 3 beyond the array end throws ArrayIndexOutOfBoundsException.
     */
    public static long ReadLongFromArray(byte[] arr, int off) {
        long l = arr[off++] & 0xFF;
        l |= (arr[off++] & 0xFF) << 8;
        l |= (arr[off++] & 0xFF) << 16;
        l |= (long) (arr[off++] & 0xFF) << 24;
        return l;
    }

    /**
     * Reads two bytes little-endian as an unsigned value from 0 to 65535, so {0x34, 0x12} gives
     * 0x1234.
     */
    public static int ReadIntFromArray(byte[] arr, int off) {
        int l = arr[off++] & 0xFF;
        l |= (arr[off++] & 0xFF) << 8;
        return l;
    }

    /**
     * Big-endian counterpart of ReadLongFromArray: {0x01, 0x02, 0x03, 0x04} gives 0x01020304. The
     * long cast on the first byte keeps every result between 0 and 4,294,967,295.
     */
    public static long ReadLongFromArrayBE(byte[] arr, int off) {
        long l = (long) (arr[off++] & 0xFF) << 24;
        l |= (arr[off++] & 0xFF) << 16;
        l |= (arr[off++] & 0xFF) << 8;
        l |= (arr[off++] & 0xFF);
        return l;
    }

    /**
     * Writes the low 32 bits, most significant first, into arr[off..off+3] and drops any higher
     * bits. ReadLongFromArrayBE reads them back.
     */
    public static void WriteLongToArray(long l, byte[] arr, int off) {
        arr[off++] = (byte) ((l & 0xFF000000L) >> 24);
        arr[off++] = (byte) ((l & 0x00FF0000L) >> 16);
        arr[off++] = (byte) ((l & 0x0000FF00L) >> 8);
        arr[off++] = (byte) ((l & 0x000000FFL));
    }

    /**
     * Adding 0x100 forces a three-digit hex string whose first digit is then dropped, which keeps
     * the leading zero: 0x0A becomes "10a", then "0A".
     */
    public static String getHexString(byte b) {
        return Integer.toString((b & 0xFF) + 0x100, 16).substring(1).toUpperCase();
    }

    /**
     * Emits two bytes of hex, bits 8-15 and then bits 0-7; higher bits are ignored, so 0x1234 and
     * 0x51234 both give "1234".
     */
    public static String getHexString(int b) {
        return Integer.toString(((b >> 8) & 0xFF) + 0x100, 16).substring(1).toUpperCase() + Integer.toString((b & 0xFF) + 0x100, 16).substring(1).toUpperCase();
    }

    public static String getHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        return getHexString(b, 0, b.length);
    }

    /**
     * len acts as an end index; a len beyond the array length stops at the array end.
     */
    public static String getHexString(byte[] b, int len) {
        if (b == null) {
            return "";
        }
        return getHexString(b, 0, len);
    }

    /**
     * Hex of b[from] up to but excluding b[to], or to the end of b if that comes first. If an
     * exception occurs, it is logged and the text built so far is returned.
     */
    public static String getHexString(byte[] b, int from, int to) {
        String result = "";
        if (b == null) {
            return "";
        }
        try {
            // Both bounds are checked, so a too-large to is cut at the array end; a negative from
            // throws on the first index, and after logging the method returns the empty string.
            for (int i = from; i < to && i < b.length; i++) {
                result += Integer.toString((b[i] & 0xFF) + 0x100, 16).substring(1).toUpperCase();
            }
        } catch (Exception ex) {
            Main.getLogger().error(null, ex);
        }
        return result.toUpperCase();
    }

    /**
     * Parses pairs of hex digits in either case, so "0aFF" gives {0x0A, (byte) 0xFF}. A trailing
     * odd character is ignored, and a pair that is not hex throws NumberFormatException.
     */
    public static byte[] getByteArray(String s) {
        int len = s.length() / 2;
        byte[] ret = new byte[len];
        for (int i = 0; i < len; i++) {
            ret[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return ret;
    }

    /**
     * Encodes with the platform default charset and appends one zero byte as a terminator, so "ab"
     * gives three bytes.
     */
    public static byte[] getBytesFromString(String s) {
        byte[] bytearray = s.getBytes();
        byte[] output = new byte[bytearray.length + 1];
        System.arraycopy(bytearray, 0, output, 0, bytearray.length);
        output[bytearray.length] = 0;
        return output;
    }

    /**
     * Logs the message, then shows a modal message dialog. With a null comp, a visible undecorated
     * frame centred on screen becomes the owner, and it is disposed after the user closes the
     * dialog.
     */
    public static void showMessageDialog(Component comp, Object message, String title, int messageType) {
        try {
            Main.getLogger().info(message.toString());
        } catch (Error e) {
        } //Just to avoid problems so program doesn't stop running
        if (comp == null) {
            JFrame frame = new JFrame(title);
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
     * Shows a modal, always-on-top dialog with one OK button whose label counts down from time. A
     * one-second Swing timer lowers the counter on each tick and disposes the dialog on the tick
     * after the counter reaches zero. With time 3 the label shows 3, 2, 1, 0, and the dialog
     * closes on the fourth tick, about four seconds in.
     */
    public static void showMessageDialogCountDown(Component comp, Object message, String title, int messageType, int time) {
        Main.getLogger().info(message.toString());
        JFrame frame = new JFrame(title);
        frame.setUndecorated(true);
        frame.setVisible(true);
        frame.setLocationRelativeTo(comp);
        // The first label is the bundle's OK text followed by the starting count in parentheses.
        String[] options = new String[]{Main.messages.getString("SettingsWindow.ButtonOK") +" (" + Integer.toString(time) + ")"};
        JOptionPane op = new JOptionPane(message,
                messageType, JOptionPane.DEFAULT_OPTION, null,
                options);
        JDialog dialog = op.createDialog(frame, title);
        dialog.setAlwaysOnTop(true);
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        Timer timer = new Timer(1000, new ActionListener() {

            // The counter lives in the listener, so each dialog keeps its own countdown.
            int counter = time;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (counter > 0) {
                    counter--;
                    String[] options = new String[]{Main.messages.getString("SettingsWindow.ButtonOK") + " (" + Integer.toString(counter) + ")"};
                    // Replacing the options array makes the pane rebuild its button with the new
                    // label.
                    op.setOptions(options);
                } else {
                    dialog.dispose();
                }
            }
        });
        timer.start();
        // setVisible blocks because the dialog is modal; meanwhile the timer keeps firing on the
        // event thread, and the following lines run once the user clicks or the timer disposes the
        // dialog.
        dialog.setVisible(true);
        timer.stop();
        frame.dispose();
    }

    /**
     * Uses the same owner-frame handling as showMessageDialog. Returns the typed text, or null
     * when the dialog is cancelled or closed.
     */
    public static String showInputDialog(Component comp, Object message, String title, int messageType) {
        Main.getLogger().info(message.toString());
        if (comp == null) {
            JFrame frame = new JFrame(title);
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
     * The last argument reaches JOptionPane as its option type, which picks the buttons shown; the
     * result is the chosen option constant, or CLOSED_OPTION when the window is closed.
     */
    public static int showConfirmDialog(Component comp, Object message, String title, int messageType) {
        int r;
        if (comp == null) {
            JFrame frame = new JFrame(title);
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
     * Shows OK and a Cancel button whose label counts down, closing itself on the tick after the
     * count reaches zero, the same way showMessageDialogCountDown does.
     */
    public static int showConfirmDialogCountDown(Component comp, Object message, String title, int time) {
        JFrame frame = new JFrame(title);
        frame.setUndecorated(true);
        frame.setVisible(true);
        frame.setLocationRelativeTo(comp);
        String[] options = new String[]{Main.messages.getString("SettingsWindow.ButtonOK"), Main.messages.getString("SettingsWindow.ButtonCancel") + " (" + Integer.toString(time) + ")"};
        JOptionPane op = new JOptionPane(message,
                JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null,
                options);
        JDialog dialog = op.createDialog(frame, title);
        dialog.setAlwaysOnTop(true);
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        Timer timer = new Timer(1000, new ActionListener() {

            int counter = time;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (counter > 0) {
                    counter--;
                    String[] options = new String[]{Main.messages.getString("SettingsWindow.ButtonOK")
                        , Main.messages.getString("SettingsWindow.ButtonCancel") + " (" + Integer.toString(counter) + ")"
                    };
                    op.setOptions(options);
                } else {
                    dialog.dispose();
                }
            }
        });
        timer.start();
        dialog.setVisible(true);
        timer.stop();
        int r;
        Object selectedValue = op.getValue();
        // A dialog disposed by the timer keeps JOptionPane's uninitialized value, and closing the
        // window leaves null; both give CLOSED_OPTION, so a timeout does not count as Cancel.
        if (selectedValue == null || selectedValue == "uninitializedValue") {
            r = JOptionPane.CLOSED_OPTION;
        } else if (selectedValue == Main.messages.getString("SettingsWindow.ButtonOK")) {
            r = JOptionPane.OK_OPTION;
        } else {
            r = JOptionPane.CANCEL_OPTION;
        }

        frame.dispose();
        return r;
    }

    /**
     * Returns an ImageIcon, or null if the path was invalid.
     */
    public static ImageIcon createImageIcon(String path) {
        return createImageIcon(path, "");
    }

    /**
     * Looks up the path through the current thread's context class loader, so it is relative to
     * the classpath root; a missing resource is reported on stderr and null is returned.
     */
    public static ImageIcon createImageIcon(String path, String description) {
        URL imageURL = Thread.currentThread().getContextClassLoader().getResource(path);
        if (imageURL == null) {
            System.err.println("Resource not found: "
                    + path);
            return null;
        } else {
            return new ImageIcon(imageURL, description);
        }
    }

    /**
     * Performs the same lookup as createImageIcon but returns the raw URL, or null when the
     * resource is missing.
     */
    public static URL getURLResource(String path) {
        URL imageURL = Thread.currentThread().getContextClassLoader().getResource(path);
        if (imageURL == null) {
            System.err.println("Resource not found: "
                    + path);
            return null;
        }
        return imageURL;
    }

    /**
     * Turns a string into something usable as a file name. It drops one trailing dot, then
     * replaces spaces, slashes, wildcards, quotes, colons, semicolons, angle brackets, pipes and
     * NUL with underscores, so "a b:c." gives "a_b_c".
     */
    public static String ReplaceSpecialChars(String name) {
        if (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        name = name.replace(" ", "_").replace("%", "_").replace("*", "_").replace("\\", "_").replace("/", "_")
                .replace(":", "_").replace("?", "_").replace("\"", "_").replace("<", "_")
                .replace(">", "_").replace("|", "_").replace(";", "_").replace("'", "_")
                .replace("\"", "_").replaceAll("\\x00", "_");
        return name;
    }

    /**
     * Returns whole days elapsed, truncated toward zero: 36 hours ago gives 1, and a future date
     * gives 0 or a negative count.
     */
    public static long getDayDifference(long date) {
        return (System.currentTimeMillis() - date) / ONEDAYmS;
    }

    /**
     * Counts calendar days from today's local midnight. Dividing as a double and flooring also
     * rounds negatives down, so later today gives 0, tomorrow at 10:00 gives 1, and yesterday
     * evening gives -1.
     */
    public static long getDayIn(long date) {
        Calendar midnight = new GregorianCalendar();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return (long) Math.floor((date - midnight.getTimeInMillis()) / 86400000d);
    }

    /**
     * Builds relative text for a timestamp. Zero or anything before a fixed cutoff reads as NOW
     * when now is set and Never otherwise, and Long.MAX_VALUE reads as Never. Past times use the
     * largest unit that fits, truncated, so 90 minutes ago gives 1 hour and 30 hours ago gives 1
     * day. Future times count calendar days through getDayIn, and 0 is shown as Today.
     */
    public static String getDateReadable(long date, boolean now) {
        long time = System.currentTimeMillis();

        if (date == 0 || date < 946684800000l) {
            if (now) {
                return Main.messages.getString("NOW");
            }
            return Main.messages.getString("Never");
        } else if (date == Long.MAX_VALUE) {
            return Main.messages.getString("Never");
        } else if (date < time) {
            if (time - date < 3600000) {
                time = (time - date) / 60000;
                return Stringformat(Main.messages.getString("MinutesAgo"), time);
            } else if (time - date < ONEDAYmS) {
                time = (time - date) / 3600000;
                return Stringformat(Main.messages.getString("HoursAgo"), time);
            } else {
                time = getDayDifference(date);
                return Stringformat(Main.messages.getString("DaysAgo"), time);
            }
        } else {
            time = getDayIn(date);
            if (time == 0) {
                return Main.messages.getString("Today");
            }
            return Stringformat(Main.messages.getString("InDays"), time);
        }
    }
    
    /**
     * The byte at start selects the ISO-8859 part, so 1 gives "ISO-8859-1", and the next length -
     * 1 bytes are the text, returned trimmed. An unsupported part number is logged with the whole
     * array in hex, and the bytes are then decoded with the default charset instead.
     */
    public static String GetStringFromByteArray(byte[] src, int start, int length) {
        String Return;
        try {
            Return = new String(src, start + 1, length - 1, "ISO-8859-" + src[start]);
        } catch (UnsupportedEncodingException ex) {
            Main.getLogger().error("GetStringFromByteArray UnsupportedEncoding start:" + start + " length: " + length + " : " +  getHexString(src, 0, src.length));
            Return = new String(src, start + 1, length - 1);
        }

        return Return.trim();
    }

    public static String getFormatedDay(long timestamp, boolean now) {
        return getFormatedDate(timestamp, now, false);
    }

    public static String getFormatedDayHour(long timestamp, boolean now) {
        return getFormatedDate(timestamp, now, true);
    }

    public static String getFormatedDate(long timestamp, boolean now, boolean hour) {
        return getFormatedDate(timestamp, now, hour, false);
    }    
    
    /**
     * Zero and Long.MAX_VALUE give the same NOW/Never words as getDateReadable, but there is no
     * cutoff check here. Other values are formatted with the bundle's DateDisplayFormat when hour
     * is set and DayDisplayFormat otherwise, in UTC when utc is set and in the default time zone
     * otherwise.
     */
    public static String getFormatedDate(long timestamp, boolean now, boolean hour, boolean utc) {
        if (timestamp == 0) {
            if (now) {
                return Main.messages.getString("NOW");
            }
            return Main.messages.getString("Never");
        }
        if (timestamp == Long.MAX_VALUE) {
            return Main.messages.getString("Never");
        }

        SimpleDateFormat formatter;
        if (hour) {
            formatter = new SimpleDateFormat(Main.messages.getString("DateDisplayFormat"));
        } else {
            formatter = new SimpleDateFormat(Main.messages.getString("DayDisplayFormat"));
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        if (utc) {
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        
        return formatter.format(cal.getTime());
    }

    /**
     * MessageFormat treats a single quote as the start of quoted text, so every apostrophe is
     * doubled first to print it literally: "l'heure {0}" with 5 gives "l'heure 5" instead of
     * dropping the placeholder. As a result, patterns cannot use quotes to escape braces.
     */
    public static String Stringformat(String pattern, Object... arguments) {
        pattern = pattern.replaceAll("\'", "''");
        return MessageFormat.format(pattern, arguments);
    }

    /**
     * Replaces the file's permissions with a set of five: owner read and execute, group read and
     * execute, and others read, which removes owner write. Missing files and directories are
     * skipped, and an IOException is logged rather than thrown.
     */
    public static void setExecutable(File file) {
        if (file.exists() && file.isFile()) {
            Set<PosixFilePermission> perms = new HashSet<>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.OTHERS_READ);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.GROUP_EXECUTE);

            try {
                Files.setPosixFilePermissions(file.toPath(), perms);
            } catch (IOException ex) {
                Main.getLogger().error("setExecutable IOException", ex);
            }
        }
    }

    /**
     * Returns true when every character is 7-bit ASCII; the empty string also gives true.
     */
    public static boolean isASCII(String str) {
        CharsetEncoder asciiEncoder = StandardCharsets.US_ASCII.newEncoder(); // or "ISO-8859-1" for ISO Latin 1
        return asciiEncoder.canEncode(str);
    }

    /**
     * The tooltip is cut to its first 64 characters, and any failure, including a null text, is
     * logged rather than thrown.
     */
    public static void setTrayIconToolTip(URL img, String text) {
        try {
            Main.systemTray.setImage(img);
            Main.systemTray.setTooltip(text.substring(0, Math.min(text.length(), 64))); //limit to 64 characters
        } catch (Exception ex) {
            Main.getLogger().error("setTrayIconToolTip Exception", ex);
        }
    }

    /**
     * The dorkbox tray shows no balloons, so the message goes to Main's status messages.
     */
    public static void DisplayTrayMessage(String title, String text, java.awt.TrayIcon.MessageType type) {
        // ERROR and WARNING map to the matching status type, and every other AWT type, such as
        // NONE or INFO, maps to Info; only text is passed on.
        Main.setMessage(type == java.awt.TrayIcon.MessageType.ERROR ? Messages.MessageType.Error
                : type == java.awt.TrayIcon.MessageType.WARNING ? Messages.MessageType.Warning : Messages.MessageType.Info, text);
    }

    /**
     * Wraps words greedily. Words are split on spaces and each is counted with a space appended,
     * and a newline goes before any word that would push the line past maxLineLength. With a limit
     * of 10, "aaa bbb ccc" gives "aaa bbb \nccc ". Runs of spaces collapse to one and the result
     * keeps a trailing space. A word longer than the limit sits alone on its own line, with a
     * leading newline if it is the first word.
     */
    public static String addLinebreaks(String input, int maxLineLength) {
        StringTokenizer tok = new StringTokenizer(input, " ");
        StringBuilder output = new StringBuilder(input.length());
        int lineLen = 0;
        while (tok.hasMoreTokens()) {
            String word = tok.nextToken() + " ";

            if (lineLen + word.length() > maxLineLength) {
                output.append("\n");
                lineLen = 0;
            }
            output.append(word);
            lineLen += word.length();
        }
        return output.toString();
    }
}
