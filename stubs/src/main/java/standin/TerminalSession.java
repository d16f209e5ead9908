// Stands in for a terminal (the remote download unit in a vehicle) and the vehicle unit (VU, the
// digital tachograph) behind it, as the central server relays them to one client session: the
// connect reply, online check, status, the company-card authentication the VU runs through the
// client's card reader, the downloads it then makes (the VU file and the driver cards in its two
// slots, built with TachoFiles from the terminal's line of the data file) and their transfer.
// The other terminal commands are TerminalCommands'.
package standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class TerminalSession {

    /** The terminals with an open session: a second client gets "connected to another client". */
    private static final Map<String, TerminalSession> OPEN = new ConcurrentHashMap<>();
    /** The expiry (s) the server and card stand-ins give every card: 2034-01-01. */
    private static final int EXPIRES = 2019686400;
    /** The stand-in's vehicles are registered in Germany (D). */
    private static final int NATION = 0x0D;
    /** In the online reply's data byte: the ignition is on. */
    private static final int IGNITION = 0x08;
    private static final byte[] OK = {(byte) 0x90, 0}, SM_OK = {(byte) 0x99, 2, (byte) 0x90, 0};

    private final ServerSession session;
    private final CentralServer server;
    private final String[] line;
    private final int type;
    /** The destination and seq of the client frame being answered; the time of the last one. */
    private int dst, seq;
    private volatile long last;
    /** The VU's card command in progress (-1: none), its challenge, what it read from the card. */
    private int step = -1;
    private byte[] challenge, car, identification;
    private boolean authenticated, refused;
    /** The downloads the terminal holds, by data bit (1 VU, 2 card slot 1, 4 slot 2): header, file. */
    private final Map<Integer, byte[][]> stored = new TreeMap<>();
    /** Downloads made whose "downloaded" (0x31) is not sent yet. */
    private boolean downloading;
    /** The file in transfer, its bytes sent and the seq and start of its last chunk. */
    private byte[] file;
    private int sent, chunkSeq, chunkAt;

    private TerminalSession(ServerSession session, CentralServer server, String[] line) {
        this.session = session;
        this.server = server;
        this.line = line;
        type = field(3).isEmpty() ? 0 : Integer.decode(field(3));
    }

    /** 0x20: the client asks for terminal id; answers 0x21 with the session, or a refusal and null. */
    static TerminalSession connect(ServerSession session, CentralServer server, String id) {
        String[] t = server.line("terminal", id);
        int reply = t == null ? 0x24 : server.line("company", t[2]) == null ? 0x23 : server.offline.contains(id) ? 0x22 : 0x21;
        TerminalSession s = reply == 0x21 ? new TerminalSession(session, server, t) : null;
        if (s != null && OPEN.putIfAbsent(id, s) != null) {
            reply = 0x25;
            s = null;
        }
        CentralServer.log("connect to terminal " + id + ": " + Integer.toHexString(reply));
        session.send((byte) reply, (byte) 0, new byte[0]);
        return s;
    }

    /** The client's connection ended. */
    void close() {
        OPEN.remove(terminalId(), this);
    }

    String terminalId() {
        return line[1];
    }

    String[] terminalLine() {
        return line;
    }

    /** The server relaying the terminal (TerminalCommands: the log file it uploads). */
    CentralServer server() {
        return server;
    }

    private String field(int i) {
        return i < line.length ? line[i] : "";
    }

    /**
     * One frame terminal -> client answering the client's frame: to the node it asked (the client
     * itself when it asked the terminal), with its seq; 0x40 and 0xA3, which ask for the next
     * firmware chunk or access point entry, carry the seq after it.
     */
    void send(int param, byte[] data) {
        reply(dst == 4 ? 2 : dst, param, param == 0x40 || param == 0xA3 ? seq + 1 : seq, data);
    }

    private void reply(int to, int param, int s, byte[] data) {
        session.frame(0x40 | to, param, s, data);
    }

    /** One client frame of the session; false for those the server itself answers. */
    synchronized boolean handle(byte header, byte param, byte seq, byte[] d) {
        last = System.currentTimeMillis();
        dst = header & 0x0F;
        this.seq = seq & 0xFF;
        int p = param & 0xFF;
        if (dst == 1) {
            return record(p, d);
        }
        if (dst == 5) {
            vu(d);
            return true;
        }
        switch (p) {
            case 0x60: // online check: state (0x80 roaming), data waiting and ignition
                reply(2, 0x61, 0, new byte[]{(byte) ((downloading ? 2 : 1) | ((type & 0x10) << 3)),
                    (byte) (IGNITION | (downloading ? 0 : bits()))});
                break;
            case 0x66:
                reply(2, 0x67, 0, status());
                break;
            case 0x30: // the download may start: the VU's data goes to the terminal
                if (authenticated && downloading) {
                    announce();
                }
                break;
            case 0x32:
                CentralServer.log(terminalId() + ": the client reports the download failed");
                break;
            case 0x33:
            case 0x35:
            case 0x37:
                transfer(p, p == 0x33 ? 1 : p == 0x35 ? 2 : 4);
                break;
            case 0x3D: // complete
                reply(2, 0x39, 0, new byte[0]);
                break;
            case 0x3E: // abort
                step = -1;
                downloading = false;
                reply(2, 0x3F, 0, new byte[0]);
                break;
            default:
                return TerminalCommands.handle(this, p, d);
        }
        return true;
    }

    /** The data bits of the downloads held. */
    private int bits() {
        int b = 0;
        for (int k : stored.keySet()) {
            b |= k;
        }
        return b;
    }

    /**
     * The status (Status.java): state (0 idle, 1 downloading, 2 downloaded, 3 the same roaming),
     * flags, the error word (the type's "remote download" bit after a refused card), no day in
     * download, bytes saved and in total.
     */
    private byte[] status() {
        int total = 0;
        for (byte[][] f : stored.values()) {
            total += f[1].length;
        }
        int state = downloading ? 1 : stored.isEmpty() ? 0 : (type & 0x10) != 0 ? 3 : 2;
        int flags = downloading ? 1 : (bits() & 1) << 1 | ((bits() & 6) != 0 ? 4 : 0);
        int remote = (type & 15) == 3 ? 0x02 : (type & 15) == 6 ? 0x10 : 0x80;
        return ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) state).put((byte) flags)
                .putInt(refused ? remote : 0).putInt(0).putInt(total).putInt(total).array();
    }

    /** Sends "downloaded" (0x31) once the client has been quiet for a second (the VU's download). */
    private void announce() {
        Thread t = new Thread(() -> {
            try {
                while (System.currentTimeMillis() - last < 1000) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException ex) {
                return;
            }
            synchronized (this) {
                if (downloading) {
                    downloading = false;
                    reply(2, 0x31, 0, new byte[]{(byte) (bits() | IGNITION)});
                }
            }
        }, "standin VU " + terminalId());
        t.setDaemon(true);
        t.start();
    }

    /** 0x33/0x35/0x37: seq 0 brings the header, then chunks of 255 bytes; a seq asked again, its chunk again. */
    private void transfer(int param, int bit) {
        byte[][] f = stored.get(bit);
        if (f == null) {
            reply(2, 0x3A, 0, new byte[0]);
        } else if (seq == 0) {
            file = f[1];
            sent = chunkSeq = 0;
            reply(dst, param + 1, 0, f[0]);
        } else {
            if (seq != chunkSeq) {
                chunkSeq = seq;
                chunkAt = sent;
                sent = Math.min(file.length, sent + 255);
            }
            reply(dst, param + 1, seq, Arrays.copyOfRange(file, chunkAt, sent));
        }
    }

    /** Frames to the server: the download records it keeps, answered as it answers them. */
    private boolean record(int param, byte[] d) {
        String[] r;
        switch (param) {
            case 0x3B: // VU download: time, start, days, VIN, nation, VRN, file name, hash
                int v = zero(d, 12), n = zero(d, v + 2), f = zero(d, n + 1);
                r = new String[]{"download", terminalId(), Long.toString(u32(d, 0)), Long.toString(u32(d, 4)),
                    Long.toString(u32(d, 8)), text(d, 12, v), Integer.toString(d[v + 1] & 0xFF), text(d, v + 2, n),
                    text(d, n + 1, f), text(d, f + 1, f + 33)};
                break;
            case 0x82: // driver card download: number, time, terminal, surname, first names, file name, hash
                int a = zero(d, 20), b = zero(d, a + 1), c = zero(d, b + 1), e = zero(d, c + 1);
                r = new String[]{"carddownload", text(d, 0, 16).trim(), Long.toString(u32(d, 16)), text(d, 20, a),
                    text(d, a + 1, b), text(d, b + 1, c), text(d, c + 1, e), text(d, e + 1, e + 33)};
                break;
            case 0x84: // card download interval of a slot: last download, interval, count, number
                r = new String[]{"cardinterval", text(d, 12, 28).trim(), Long.toString(u32(d, 0)), Long.toString(u32(d, 4)),
                    Long.toString(u32(d, 8))};
                break;
            case 0x78: // the company card's data as the card gave it
                r = new String[]{"companycarddata", text(d, 12, 28), Long.toString(u32(d, 36))};
                break;
            default:
                return false;
        }
        server.data.add(r);
        CentralServer.log("record " + String.join(";", r));
        session.send((byte) (param + 1), (byte) 0, new byte[0]);
        return true;
    }

    private static int zero(byte[] d, int from) {
        int i = from;
        while (d[i] != 0) {
            i++;
        }
        return i;
    }

    private static String text(byte[] d, int from, int to) {
        return new String(d, from, to - from, StandardCharsets.UTF_8);
    }

    private static long u32(byte[] d, int off) {
        return ByteBuffer.wrap(d, off, 4).getInt() & 0xFFFFFFFFL;
    }

    /** A UDS request to the VU (sent by the client as node 3, the company card's side). */
    private void vu(byte[] d) {
        int sid = d.length > 0 ? d[0] & 0xFF : 0;
        if (sid == 0x3E) { // tester present
            vuReply(0x7E, 0);
        } else if (sid == 0x10 && d.length > 1) { // start the remote session
            vuReply(0x50, d[1]);
        } else if (sid == 0x31 && d.length > 4 && d[1] == 1 && d[2] == 1 && d[3] == (byte) 0x80) {
            routine(d);
        } else {
            vuReply(0x7F, sid, 0x11); // service not supported
        }
    }

    private void vuReply(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = (byte) b[i];
        }
        session.frame(0x53, 0, 0, r);
    }

    /** Remote authentication routine 0180: the VU's status, with a card command after 04. */
    private void vuStatus(int status, byte[] apdu) {
        byte[] r = Arrays.copyOf(new byte[]{0x71, 1, 1, (byte) 0x80, (byte) status}, 5 + apdu.length);
        System.arraycopy(apdu, 0, r, 5, apdu.length);
        session.frame(0x53, 0, 0, r);
    }

    private void routine(byte[] d) {
        switch (d[4]) {
            case 1: // the company card is ready (its ATR follows): the authentication starts
                step = 0;
                authenticated = refused = false;
                vuStatus(4, command());
                break;
            case 3: // the card's answer to the last command
                if (step < 0) {
                    vuReply(0x7F, 0x31, 0x24);
                } else {
                    answer(Arrays.copyOfRange(d, 5, d.length));
                }
                break;
            case 7: // what to download
                if (!authenticated) {
                    vuReply(0x7F, 0x31, 0x24);
                } else {
                    download(d);
                    vuStatus(8, new byte[0]);
                }
                break;
            case 9: // closed: ready for a new session
                step = -1;
                vuStatus(0x0A, new byte[0]);
                break;
            default:
                vuReply(0x7F, 0x31, 0x31);
        }
    }

    /**
     * The card commands of the mutual authentication, in order: select the tachograph application,
     * read the card type, read the card and CA certificates, set the card CA's key, have the VU's
     * certificate verified, internal authentication (128-byte answer), get a challenge, external
     * authentication (opens secure messaging), then under secure messaging select and read the
     * card's identification (139 bytes).
     */
    private byte[] command() {
        switch (step) {
            case 0:
                return hex("00A4040C06FF544143484F");
            case 1:
                return hex("00A4020C020501");
            case 2:
                return hex("00B0000001");
            case 3:
                return hex("00A4020C02C100");
            case 5:
                return hex("00A4020C02C108");
            case 4:
            case 6:
                return hex("00B00000C2");
            case 7:
                return join(hex("0022C1B60A8308"), car);
            case 8: // the VU's certificate
                byte[] vin = field(7).getBytes(StandardCharsets.US_ASCII), cert = new byte[194];
                for (int i = 0; i < cert.length; i++) {
                    cert[i] = vin.length == 0 ? 0 : vin[i % vin.length];
                }
                return join(hex("002A00AEC2"), cert);
            case 9:
                return join(hex("0088000010"), random(16), hex("80"));
            case 10:
                return hex("0084000008");
            case 11: // the VU's answer to the card's challenge
                return join(hex("0082000080"), Arrays.copyOf(challenge, 128));
            case 12:
                return join(hex("0CA4020C0A810205208E04"), random(4));
            default:
                return join(hex("0CB000000997018B8E04"), random(4), hex("00"));
        }
    }

    /** The data length each command's answer must bring before its 9000 (-1: a secure messaging answer). */
    private static final int[] ANSWER = {0, 0, 1, 0, 194, 0, 194, 0, 0, 128, 8, 0, -1, -1};

    /** Checks the card's answer to the command of this step; sends the next command or the outcome. */
    private void answer(byte[] r) {
        int n = r.length - 2;
        boolean ok = n >= 0 && r[n] == OK[0] && r[n + 1] == OK[1] && (ANSWER[step] < 0 ? n >= 10 : n == ANSWER[step]);
        if (ok && step == 12) {
            ok = startsWith(r, 0, SM_OK);
        } else if (ok && step == 13) {
            ok = r[0] == (byte) 0x81 && r[1] == (byte) 0x81 && r[2] == (byte) 0x8B && n >= 142 + 4 && startsWith(r, 142, SM_OK);
            identification = Arrays.copyOfRange(r, 3, 142);
        }
        if (!ok) {
            CentralServer.log(terminalId() + " VU: card command " + step + " failed: " + hex(r));
            step = -1;
            vuStatus(0x0C, new byte[0]); // APDU error
            return;
        }
        if (step == 2 && r[0] != 4) {
            refuse("not a company card (type " + r[0] + ")");
            return;
        }
        if (step == 4) {
            car = Arrays.copyOfRange(r, 186, 194);
        } else if (step == 10) {
            challenge = Arrays.copyOf(r, 8);
        }
        if (++step < ANSWER.length) {
            vuStatus(4, command());
            return;
        }
        step = -1;
        // EF Identification: card number 1-16, expiry 61-64, company name 65-100 (code page, text)
        String company = new String(identification, 66, 35, StandardCharsets.ISO_8859_1).trim();
        String[] lock = server.line("company", line[2]);
        if (ByteBuffer.wrap(identification, 61, 4).getInt() * 1000L < System.currentTimeMillis()) {
            refuse("card expired");
        } else if (!company.equals(lock[3])) {
            refuse("company " + company + " holds no lock (locked by " + lock[3] + ")");
        } else {
            authenticated = true;
            CentralServer.log(terminalId() + " VU: company card " + card() + " of " + company + " authenticated");
            vuStatus(6, new byte[0]); // waiting for the download request
        }
    }

    private String card() {
        return new String(identification, 1, 16, StandardCharsets.US_ASCII);
    }

    private void refuse(String why) {
        CentralServer.log(terminalId() + " VU: card refused: " + why);
        step = -1;
        refused = true;
        vuStatus(0x10, new byte[0]);
    }

    /**
     * The download request: 00 interface version, 01 overview, 02 the activities from/to (s),
     * 03 events and faults, 04 detailed speed, 05 technical data, 06 a card slot. The VU makes the
     * files (detailed speed and the interface version it does not record).
     */
    private void download(byte[] d) {
        boolean overview = false, events = false, technical = false;
        long now = System.currentTimeMillis() / 1000, from = now - 28 * 86400L, to = now;
        stored.clear();
        for (int i = 5; i + 1 < d.length; i += 2 + (d[i + 1] & 0xFF)) {
            switch (d[i]) {
                case 1:
                    overview = true;
                    break;
                case 2:
                    from = u32(d, i + 3);
                    to = u32(d, i + 8);
                    break;
                case 3:
                    events = true;
                    break;
                case 5:
                    technical = true;
                    break;
                case 6:
                    slot(d[i + 2], now);
                    break;
            }
        }
        try {
            if (overview) {
                // the VU keeps a year of days; each day of the range up to now, with the day's activities
                TreeMap<Long, int[]> days = new TreeMap<>();
                for (long day = Math.max(from, now - 365 * 86400L) / 86400 * 86400; day <= Math.min(to, now); day += 86400) {
                    days.put(day, activities(day, now));
                }
                String company = server.line("company", line[2])[3];
                byte[] vu = TachoFiles.vuDownload(field(7), NATION, field(6), now, card(), company,
                        Collections.singletonList(new TachoFiles.Lock(now - 400 * 86400L, 0, company, card())), days, events, technical);
                long first = days.isEmpty() ? now : days.firstKey();
                ByteBuffer h = header(70, vu.length, now, first, days.size() - 1).put((byte) 0).put((byte) 1).put(text(field(7), 17))
                        .put((byte) NATION).put((byte) 1).put(text(field(6), 13)).put((byte) 0).putInt((int) now)
                        .putInt((int) (now - 365 * 86400L)).putInt((int) now).put((byte) 0).put((byte) 0).putInt((int) now);
                stored.put(1, new byte[][]{h.array(), vu});
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        downloading = true;
        CentralServer.log(terminalId() + " VU: downloaded " + stored.keySet() + " (1 VU, 2 card 1, 4 card 2)");
    }

    /** The driver card in slot 1 or 2 (the terminal line's fields 8, 9), downloaded with its last 28 days. */
    private void slot(int slot, long now) {
        String[] c = server.line("drivercard", field(7 + slot));
        if (c == null) {
            return;
        }
        Map<Long, int[]> days = new TreeMap<>();
        for (long day = (now - 27 * 86400L) / 86400 * 86400; day <= now; day += 86400) {
            days.put(day, activities(day, now));
        }
        try {
            byte[] f = TachoFiles.driverCard(NATION, c[1], EXPIRES, c[3], c[4], "en", days);
            ByteBuffer h = header(108, f.length, now, now - 27 * 86400L, days.size()).put((byte) 0).put(text(c[1], 16))
                    .put((byte) 1).put(Arrays.copyOf(c[3].getBytes(StandardCharsets.ISO_8859_1), 35))
                    .put((byte) 1).put(Arrays.copyOf(c[4].getBytes(StandardCharsets.ISO_8859_1), 35)).put((byte) NATION);
            stored.put(slot == 1 ? 2 : 4, new byte[][]{h.array(), f});
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A download header (little endian): size, time, first day, days, flag "valid". */
    private static ByteBuffer header(int length, int size, long time, long first, int days) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putInt(size).putInt((int) time)
                .putInt((int) first).putInt(days).put((byte) 1);
    }

    /** A day's activity changes (minute of the day, activity in bits 11-12): rest, driving, break, driving, work, rest; today's up to now. */
    private static int[] activities(long day, long now) {
        int[] all = {0, 3 << 11 | 360, 600, 3 << 11 | 645, 2 << 11 | 900, 960};
        int n = 0;
        while (n < all.length && day + (all[n] & 0x7FF) * 60L <= now) {
            n++;
        }
        return Arrays.copyOf(all, Math.max(n, 1));
    }

    private static byte[] text(String s, int n) {
        return Arrays.copyOf(String.format("%-" + n + "." + n + "s", s).getBytes(StandardCharsets.ISO_8859_1), n);
    }

    private static boolean startsWith(byte[] r, int at, byte[] p) {
        return r.length >= at + p.length && Arrays.equals(Arrays.copyOfRange(r, at, at + p.length), p);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    private static byte[] join(byte[]... parts) {
        byte[] r = new byte[0];
        for (byte[] p : parts) {
            int at = r.length;
            r = Arrays.copyOf(r, at + p.length);
            System.arraycopy(p, 0, r, at, p.length);
        }
        return r;
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String hex(byte[] d) {
        StringBuilder s = new StringBuilder();
        for (byte x : d) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }
}
