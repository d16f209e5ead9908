// Stands in for the terminal (the remote download unit in a vehicle) in the commands a client sends
// it through the central server, besides the downloads (TerminalSession hands every other frame of a
// session here): delete the stored VU or driver card data (0x46/0x48/0x4A), format its file system
// (0x4C), restart (0x50), AT commands to its modem (0x52), its WiFi access point list (0xA0 get,
// 0xA2 set), configuration sections read and written (0x56/0x58, laid out as the client's
// TerminalSettings and DebugSettings read them), VU parameters read by identifier (0x68), the upload
// of its log file to the server (0x5A) and a firmware upload (0x41/0x42, size and CRC checked).
// Each terminal's state is kept here by terminal id for as long as the stand-in runs.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public final class TerminalCommands {

    /** The flash a firmware must fit in. */
    private static final int FLASH = 0x100000;
    private static final Map<String, Unit> UNITS = new ConcurrentHashMap<>();
    /** Per terminal id: the chunk the next firmware upload loses. */
    private static final Map<String, Integer> LOSE = new ConcurrentHashMap<>();

    /** One terminal: configuration sections, access points, log file, firmware. */
    private static final class Unit {
        final Map<Integer, byte[]> config = new HashMap<>();
        final String[] line;
        boolean open = true;
        List<byte[]> aps = new ArrayList<>(), incoming;
        final List<String> log = new ArrayList<>();
        byte[] firmware;
        /** The session of the AP list read, set or firmware upload in progress, and its progress. */
        TerminalSession reading, setting, uploading;
        int next, count, chunk;
        long size, crc;
        ByteArrayOutputStream received;

        Unit(String[] line) {
            this.line = line;
            int type = field(line, 3).isEmpty() ? 0 : Integer.decode(field(line, 3)) & 15;
            config.put(6, settings(type));
            config.put(8, new byte[2]); // debug flags: all off
        }

        void log(String event) {
            log.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + event);
        }
    }

    private TerminalCommands() {
    }

    /**
     * The factory settings (section 6) of a terminal type (the type code of the data file): baud
     * rates 115200 (UART) and 125000/500000 (CAN1/CAN2), front download with detailed speed, roaming,
     * CAN address 0xFB and an I/O option (GPRS_V1 and the newer types); ECOMOTIVE has none.
     */
    private static byte[] settings(int type) {
        switch (type) {
            case 0: // GPRS_V1: UART and CAN indices, roaming, front, button (01), detailed speed, address, I/O
                return new byte[]{0, 1, 0x17, (byte) 0xFB, 1};
            case 3: // WIFI: front, button, detailed speed
                return new byte[]{0, 1, 0x07, (byte) 0xFB};
            case 6: // uRDD_v1: front, button
                return new byte[]{0, 1, 0x03, (byte) 0xFB};
            case 5:
                return new byte[0];
            default: // UART, its 8N1, CAN1, CAN2, flags (front, detailed speed, 28 days from the last
                // download, roaming, keep-alive every 10 min), address, I/O option DriverLock
                return ByteBuffer.allocate(22).putInt(115200).putInt(3).putInt(125000).putInt(500000)
                        .putInt(1 | 0x200 | 1 << 10 | 28 << 13 | 1 << 22 | 1 << 23 | 10 << 24).put((byte) 0xFB).put((byte) 2).array();
        }
    }

    /**
     * The next firmware upload to terminal id loses chunk n (counted from 1) as a failed flash write
     * would: the terminal asks for it again.
     */
    public static void loseChunk(String id, int n) {
        LOSE.put(id, n);
    }

    /** A configuration section as the terminal holds it (once it has had a session). */
    public static byte[] configuration(String id, int section) {
        Unit u = UNITS.get(id);
        synchronized (u) {
            return u.config.get(section).clone();
        }
    }

    /** One client frame for the terminal; false if it is not a terminal command. */
    static boolean handle(TerminalSession s, int param, byte[] d) {
        Unit u = UNITS.computeIfAbsent(s.terminalId(), id -> new Unit(s.terminalLine()));
        synchronized (u) {
            switch (param) {
                case 0x46:
                case 0x48:
                case 0x4A:
                    u.log(param == 0x46 ? "VU data deleted" : "card " + (param == 0x48 ? 1 : 2) + " data deleted");
                    s.send(param + 1, new byte[0]);
                    break;
                case 0x4C:
                    u.log.clear();
                    u.log("file system formatted");
                    s.send(0x4D, new byte[0]);
                    break;
                case 0x50:
                    u.log("restart");
                    u.reading = u.setting = u.uploading = null;
                    s.send(0x51, new byte[0]);
                    break;
                case 0x52:
                    String at = new String(d, StandardCharsets.US_ASCII).replaceAll("[\\x00\\r\\n]+$", "").toUpperCase();
                    u.log(at);
                    s.send(0x53, modem(u, at).getBytes(StandardCharsets.US_ASCII));
                    break;
                case 0x56:
                    byte[] c = u.config.get(d[0] & 0xFF);
                    s.send(0x57, c == null ? new byte[]{0} : join(new byte[]{d[0]}, c));
                    break;
                case 0x58:
                    byte[] old = u.config.get(d[0] & 0xFF);
                    boolean ok = old != null && old.length == d.length - 1; // a section keeps its layout
                    if (ok) {
                        u.config.put(d[0] & 0xFF, Arrays.copyOfRange(d, 1, d.length));
                    }
                    u.log("configuration section " + d[0] + (ok ? " written" : " refused"));
                    s.send(0x59, new byte[]{d[0], (byte) (ok ? 1 : 0)});
                    break;
                case 0x68:
                    s.send(0x69, join(Arrays.copyOf(d, 2), parameter(u, (d[0] & 0xFF) << 8 | d[1] & 0xFF)));
                    break;
                case 0xA0:
                    if (u.reading != s) { // seq 0: open networks allowed and the count, then an entry each
                        u.reading = s;
                        u.next = 0;
                        s.send(0xA1, new byte[]{(byte) (u.open ? 1 : 0), (byte) u.aps.size()});
                    } else {
                        s.send(0xA1, u.next < u.aps.size() ? u.aps.get(u.next++) : new byte[0]);
                    }
                    break;
                case 0xA2:
                    setAccessPoints(s, u, d);
                    break;
                case 0x5A:
                    logFile(s, u);
                    break;
                case 0x41:
                case 0x42:
                    firmware(s, u, param, d);
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /** The modem's answer to an AT command. */
    private static String modem(Unit u, String at) {
        switch (at) {
            case "AT":
                return "OK";
            case "ATI":
                return "Stand-in terminal " + u.line[1] + "\r\nOK";
            case "AT+CSQ":
                return "+CSQ: 20,0\r\nOK";
            default:
                return "ERROR";
        }
    }

    /**
     * A VU parameter by record data identifier (the client's RDI list): date and time, odometer,
     * calibration (K, L, W, tyre size, next calibration, authorised speed), registration and VIN.
     */
    private static byte[] parameter(Unit u, int id) {
        long now = System.currentTimeMillis() / 1000;
        switch (id) {
            case 0xF90B:
                return ByteBuffer.allocate(4).putInt((int) now).array();
            case 0xF912:
                return new byte[]{0x01, (byte) 0xE2, 0x40}; // 123456 km
            case 0xF918:
            case 0xF91D:
                return new byte[]{0x1F, 0x40}; // 8000 pulses/km
            case 0xF91C:
                return new byte[]{0x63, (byte) 0xB8}; // 3191 mm in 1/8 mm
            case 0xF921:
                return "315/80 R 22.5  ".getBytes(StandardCharsets.US_ASCII);
            case 0xF922:
                return ByteBuffer.allocate(4).putInt((int) (now + 2 * 365 * 86400L)).array();
            case 0xF92C:
                return new byte[]{90};
            case 0xF97D:
                return new byte[]{0x0D};
            case 0xF97E:
                return join(new byte[]{1}, String.format("%-13.13s", field(u.line, 6)).getBytes(StandardCharsets.ISO_8859_1));
            case 0xF190:
                return String.format("%-17.17s", field(u.line, 7)).getBytes(StandardCharsets.US_ASCII);
            default:
                return new byte[0];
        }
    }

    /** 0xA2: seq 0 brings open networks allowed and the count, then the terminal asks for each entry (0xA3). */
    private static void setAccessPoints(TerminalSession s, Unit u, byte[] d) {
        if (u.setting != s) {
            u.setting = s;
            u.open = d[0] == 1;
            u.count = d[1] & 0xFF;
            u.incoming = new ArrayList<>();
        } else {
            u.incoming.add(d);
        }
        if (u.incoming.size() < u.count) {
            s.send(0xA3, new byte[0]);
            return;
        }
        u.aps = u.incoming;
        u.setting = null;
        u.log("access point list set: " + u.aps.size() + " entries");
        s.send(0xA4, new byte[0]);
    }

    /** 0x5A: the terminal uploads its log file to the server, which reports it to the clients (0xB0, 0x5B). */
    private static void logFile(TerminalSession s, Unit u) {
        String name = u.line[1] + " " + new SimpleDateFormat("yyyy-MM-dd HH_mm").format(new Date()) + " log.txt";
        u.log("log file uploaded");
        s.server().data.add(new String[]{"logfile", u.line[1], name, String.join("\n", u.log)});
        s.send(0x5B, new byte[]{0});
        byte[] id = String.format("%-17.17s", u.line[1]).getBytes(StandardCharsets.US_ASCII);
        byte[] push = join(join(id, new byte[]{0x5B, 0}), name.getBytes(StandardCharsets.UTF_8));
        for (ServerSession c : s.server().clients) {
            c.send((byte) 0xB0, (byte) 0, push);
        }
    }

    /**
     * 0x41 seq 0: size (and CRC32), big endian, then the chunks; each is acknowledged by asking for
     * the next (0x40). 0x42: written (0x43) when size and CRC match, else error 1 (size) or 2 (CRC).
     */
    private static void firmware(TerminalSession s, Unit u, int param, byte[] d) {
        if (param == 0x42) {
            byte[] f = u.uploading == s ? u.received.toByteArray() : new byte[0];
            CRC32 crc = new CRC32();
            crc.update(f);
            u.uploading = null;
            int error = f.length == 0 || f.length != u.size ? 1 : u.crc >= 0 && u.crc != crc.getValue() ? 2 : 0;
            u.log("firmware of " + f.length + " bytes " + (error == 0 ? "written" : "refused, error " + error));
            if (error == 0) {
                u.firmware = f;
                s.send(0x43, new byte[0]);
            } else {
                s.send(0x45, new byte[]{(byte) error});
            }
        } else if (u.uploading != s) {
            ByteBuffer b = ByteBuffer.wrap(d);
            u.size = b.getInt() & 0xFFFFFFFFL;
            u.crc = d.length >= 8 ? b.getInt() & 0xFFFFFFFFL : -1;
            if (u.size > FLASH) {
                s.send(0x44, new byte[0]);
                return;
            }
            u.uploading = s;
            u.received = new ByteArrayOutputStream();
            u.chunk = 1;
            s.send(0x40, new byte[0]);
        } else if (LOSE.remove(s.terminalId(), u.chunk)) {
            s.send(0xF1, new byte[0]); // this chunk again
        } else {
            u.received.write(d, 0, d.length);
            u.chunk++;
            s.send(0x40, new byte[0]);
        }
    }

    private static String field(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
