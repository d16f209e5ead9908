// Stands in for the central server's side of one client connection (CommProt frames): identification,
// login, the company, company-card, terminal and driver-card lists, company-card commands, keep-alive,
// and the client's reports (reader state, display-error flags, log messages); after a connect to
// terminal (0x20) the session's frames go to the terminal stand-in (TerminalSession) first.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

class ServerSession implements Runnable {

    private final CentralServer server;
    private Socket socket;
    private OutputStream out;
    private String[] user;
    /** The terminal this session connected to (0x20), or null. */
    private TerminalSession terminal;

    ServerSession(CentralServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            // a TLS client speaks first (its hello starts with 0x16); a plain one waits for the identification
            InputStream in = socket.getInputStream();
            socket.setSoTimeout(500);
            int b = -1;
            try {
                b = in.read();
            } catch (SocketTimeoutException ex) {
                // plain client
            }
            socket.setSoTimeout(0);
            byte[] first = b < 0 ? new byte[0] : new byte[]{(byte) b};
            if (b == 0x16) {
                socket = server.tls.createSocket(socket, new ByteArrayInputStream(first), true);
                ((SSLSocket) socket).startHandshake();
                in = socket.getInputStream();
            } else {
                in = new SequenceInputStream(new ByteArrayInputStream(first), in);
            }
            out = socket.getOutputStream();
            DataInputStream din = new DataInputStream(in);
            frame(0x10, 0x01, 0, new byte[0]);
            byte[] h = new byte[4];
            while (true) {
                din.readFully(h);
                byte[] d = new byte[h[3] & 0xFF];
                din.readFully(d);
                byte crc = din.readByte();
                for (byte x : h) {
                    crc ^= x;
                }
                for (byte x : d) {
                    crc ^= x;
                }
                if (crc != 0) {
                    CentralServer.log("CRC error, frame dropped");
                } else if (h[1] == 0x08) {
                    break;
                } else {
                    try {
                        if ((terminal == null || !terminal.handle(h[0], h[1], h[2], d)) && !handle(h[1], h[2], d)) {
                            break;
                        }
                    } catch (RuntimeException ex) {
                        CentralServer.log("bad frame " + hex(h) + " " + hex(d) + ": " + ex);
                    }
                }
            }
        } catch (IOException ex) {
            CentralServer.log("connection ended: " + ex);
        } finally {
            server.clients.remove(this);
            if (terminal != null) {
                terminal.close();
            }
            try {
                socket.close();
            } catch (IOException ex) {
                CentralServer.log(ex.toString());
            }
        }
    }

    /** Handles one client frame; false ends the connection. */
    private boolean handle(byte param, byte seq, byte[] d) {
        if (user == null && param != 0x02) {
            CentralServer.log("not logged in, ignored param " + hex(param));
            return true;
        }
        switch (param) {
            case 0x02:
                return login(d);
            case 0x14:
                list(0x15, companies());
                break;
            case 0x76:
                list(0x77, companyCards());
                break;
            case 0x16:
                list(0x17, terminals());
                break;
            case (byte) 0x87:
                list(0x88, driverCards());
                break;
            case 0x64:
                send((byte) 0x65, (byte) 0, new byte[0]);
                break;
            case 0x72:
                send((byte) 0x73, (byte) 0, new byte[]{companyCardCommand(d)});
                break;
            case 0x7A:
                CentralServer.log(seq == 0 ? "readers (count, known, unknown, other cards): " + hex(d)
                        : "reader " + (seq & 0xFF) + " status " + d[0] + " company " + readInt(d, 1) + " serial " + hex(copy(d, 5, 8))
                        + " card " + new String(d, 13, 16, StandardCharsets.US_ASCII).trim());
                break;
            case (byte) 0x86:
                String card = new String(d, 0, d.length - 1, StandardCharsets.US_ASCII);
                server.displayError.put(card, d[d.length - 1] == 1);
                CentralServer.log("display error of " + card + ": " + d[d.length - 1]);
                break;
            case (byte) 0xF4:
            case (byte) 0xF5:
                CentralServer.log("client log " + seq + ": " + new String(d, StandardCharsets.UTF_8));
                break;
            case 0x20:
                terminal = TerminalSession.connect(this, server, new String(d, StandardCharsets.US_ASCII));
                break;
            default:
                CentralServer.log("unhandled param " + hex(param) + " data " + hex(d));
        }
        return true;
    }

    /** Login: user, password and version (NUL-terminated), flags, two intervals, "main" byte (2: main connection). */
    private boolean login(byte[] d) {
        int p1 = indexOf(d, 0), p2 = indexOf(d, p1 + 1), p3 = indexOf(d, p2 + 1);
        String name = new String(d, 0, p1, StandardCharsets.UTF_8);
        String[] u = server.line("user", name);
        if (p3 < 0 || u == null || !u[2].equals(new String(d, p1 + 1, p2 - p1 - 1, StandardCharsets.UTF_8))) {
            CentralServer.log("login refused: " + name);
            send((byte) 0x04, (byte) 0, new byte[0]);
            return false;
        }
        user = u;
        byte[] r = new byte[10];
        r[0] = Byte.parseByte(u[3]);
        r[1] = 4;
        writeInt(r, 2, Integer.parseInt(u[4]));
        writeInt(r, 6, server.lines("company").isEmpty() ? 0 : Integer.parseInt(root()[1]));
        send((byte) 0x03, (byte) 0, r);
        if (d[d.length - 1] == 2) {
            server.clients.add(this);
        }
        CentralServer.log("login " + name + " (" + new String(d, p2 + 1, p3 - p2 - 1, StandardCharsets.UTF_8) + ") main byte " + d[d.length - 1]);
        return true;
    }

    /** 0x72: command, serial (8), card number (16), company id; answers the 0x73 status. */
    private byte companyCardCommand(byte[] d) {
        String number = new String(d, 9, 16, StandardCharsets.US_ASCII);
        String[] f = server.line("companycard", number);
        boolean known = f != null && f[3].equals("1");
        String[] card = {"companycard", number, Integer.toString(readInt(d, 25)), "1", hex(copy(d, 1, 8)).replace(" ", "")};
        CentralServer.log("company card command " + d[0] + " " + String.join(";", card));
        switch (d[0]) {
            case 1:
            case 2:
                if (known == (d[0] == 1)) {
                    return (byte) (0x80 | d[0]);
                }
                break;
            case 3:
                if (!known) {
                    return (byte) 0x83;
                }
                card[3] = "0";
                break;
            default:
                return (byte) 0x84;
        }
        if (f != null) {
            server.data.set(server.data.indexOf(f), card);
        } else {
            server.data.add(card);
        }
        return d[0];
    }

    private void list(int param, List<byte[]> records) {
        byte[] count = new byte[4];
        writeInt(count, 0, records.size());
        send((byte) param, (byte) 0, count);
        int seq = 0;
        for (byte[] r : records) {
            seq = seq % 255 + 1;
            send((byte) param, (byte) seq, r);
        }
    }

    private String[] root() {
        for (String[] c : server.lines("company")) {
            if (c[2].equals("0")) {
                return c;
            }
        }
        return server.lines("company").get(0);
    }

    /** Companies, the root first and every parent before its children: id, parent id, name line. */
    private List<byte[]> companies() {
        List<String[]> order = new ArrayList<>();
        List<String[]> all = server.lines("company");
        if (!all.isEmpty()) {
            order.add(root());
        }
        for (int i = 0; i < order.size(); i++) {
            for (String[] c : all) {
                if (c[2].equals(order.get(i)[1]) && !order.contains(c)) {
                    order.add(c);
                }
            }
        }
        List<byte[]> l = new ArrayList<>();
        for (String[] c : order) {
            Record r = new Record();
            r.writeInt(Integer.parseInt(c[1]));
            r.writeInt(Integer.parseInt(c[2]));
            r.line(c[3]);
            l.add(r.toByteArray());
        }
        return l;
    }

    /** Known company cards (CompanyCard(DataInputStream)). */
    private List<byte[]> companyCards() {
        List<byte[]> l = new ArrayList<>();
        for (String[] c : server.lines("companycard")) {
            String[] comp = server.line("company", c[2]);
            if (c[3].equals("1") && comp != null) {
                Record r = new Record();
                r.writeInt(Integer.parseInt(c[2]));
                r.write(serial(c), 0, 8);
                r.fixed(c[1], 16);
                r.writeInt(ISSUED);
                r.writeInt(ISSUED);
                r.writeInt(EXPIRES);
                r.write(0);
                r.line("Stand-in authority");
                r.line(comp[3]);
                r.line("");
                r.line("en");
                l.add(r.toByteArray());
            }
        }
        return l;
    }

    /**
     * Terminals (Terminal(DataInputStream)): id (17), company id, state (1 online, 0 offline), type byte,
     * firmware, seven dates and counters (0: none yet), registration nation, own server port (0), then the
     * lines vehicle name, registration number, VIN, company card number and own server address ("").
     */
    private List<byte[]> terminals() {
        List<byte[]> l = new ArrayList<>();
        for (String[] t : server.lines("terminal")) {
            if (server.line("company", t[2]) != null) {
                Record r = new Record();
                r.fixed(t[1], 17);
                r.writeInt(Integer.parseInt(t[2]));
                r.write(server.offline.contains(t[1]) ? 0 : 1);
                r.write(field(t, 3).isEmpty() ? 0 : Integer.decode(field(t, 3)));
                r.writeInt(field(t, 4).isEmpty() ? 0 : Integer.decode(field(t, 4)));
                for (int i = 0; i < 7; i++) {
                    r.writeInt(0);
                }
                r.write(0);
                r.writeInt(0);
                r.line(field(t, 5));
                r.line(field(t, 6));
                r.line(field(t, 7));
                r.line("");
                r.line("");
                l.add(r.toByteArray());
            }
        }
        return l;
    }

    private static String field(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    /** Driver cards (DriverCard(DataInputStream), 001). */
    private List<byte[]> driverCards() {
        List<byte[]> l = new ArrayList<>();
        for (String[] c : server.lines("drivercard")) {
            if (server.line("company", c[2]) != null) {
                Record r = new Record();
                r.writeInt(Integer.parseInt(c[2]));
                r.fixed(c[1], 16);
                r.writeInt(0);
                r.line("");
                r.line(c[3]);
                r.line(c[4]);
                r.write(server.displayError.getOrDefault(String.format("%-16.16s", c[1]), true) ? 1 : 0);
                r.writeInt(EXPIRES);
                r.write("en".getBytes(StandardCharsets.US_ASCII), 0, 2);
                l.add(r.toByteArray());
            }
        }
        return l;
    }

    /** Card dates (epoch seconds) the data file does not hold: issued 2024-01-01, expiring 2034-01-01. */
    private static final int ISSUED = 1704067200, EXPIRES = 2019686400;

    /** The serial of a company card: the line's 5th field (16 hex digits). */
    private static byte[] serial(String[] c) {
        byte[] s = new byte[8];
        for (int i = 0; c.length > 4 && i < 8 && 2 * i + 2 <= c[4].length(); i++) {
            s[i] = (byte) Integer.parseInt(c[4].substring(2 * i, 2 * i + 2), 16);
        }
        return s;
    }

    /** Sends one frame from the server to the client. */
    void send(byte param, byte seq, byte[] data) {
        frame(0x12, param, seq, data);
    }

    /** Writes one whole frame in one write (one TLS record): header byte, param, seq, length, data, XOR. */
    synchronized void frame(int header, int param, int seq, byte[] data) {
        byte[] f = new byte[data.length + 5];
        f[0] = (byte) header;
        f[1] = (byte) param;
        f[2] = (byte) seq;
        f[3] = (byte) data.length;
        System.arraycopy(data, 0, f, 4, data.length);
        for (int i = 0; i < f.length - 1; i++) {
            f[f.length - 1] ^= f[i];
        }
        try {
            out.write(f);
            out.flush();
        } catch (IOException ex) {
            CentralServer.log("send failed: " + ex);
        }
    }

    /** A record in the big-endian layout the client's DataInputStream readers expect. */
    private static class Record extends ByteArrayOutputStream {

        void writeInt(int v) {
            byte[] b = new byte[4];
            ServerSession.writeInt(b, 0, v);
            write(b, 0, 4);
        }

        /** text, space-padded or cut to n ASCII bytes */
        void fixed(String s, int n) {
            write(String.format("%-" + n + "." + n + "s", s).getBytes(StandardCharsets.US_ASCII), 0, n);
        }

        /** a UTF-8 line ended by '\n' */
        void line(String s) {
            byte[] b = (s + "\n").getBytes(StandardCharsets.UTF_8);
            write(b, 0, b.length);
        }
    }

    private static int indexOf(byte[] d, int from) {
        for (int i = Math.max(from, 0); i < d.length; i++) {
            if (d[i] == 0) {
                return i;
            }
        }
        return -1;
    }

    private static int readInt(byte[] d, int off) {
        return (d[off] & 0xFF) << 24 | (d[off + 1] & 0xFF) << 16 | (d[off + 2] & 0xFF) << 8 | (d[off + 3] & 0xFF);
    }

    private static void writeInt(byte[] d, int off, int v) {
        d[off] = (byte) (v >> 24);
        d[off + 1] = (byte) (v >> 16);
        d[off + 2] = (byte) (v >> 8);
        d[off + 3] = (byte) v;
    }

    private static byte[] copy(byte[] d, int off, int len) {
        byte[] c = new byte[len];
        System.arraycopy(d, off, c, 0, len);
        return c;
    }

    private static String hex(byte... d) {
        StringBuilder s = new StringBuilder();
        for (byte x : d) {
            s.append(String.format("%02X ", x));
        }
        return s.toString().trim();
    }
}
