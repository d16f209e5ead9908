// Stands in for the central server the client logs in to (CommProt, server side): it serves users,
// companies, company cards, terminals and driver cards from the stand-in data file and pushes terminal
// events to the logged-in clients when told so by a line on its console (see command()).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class CentralServer {

    public static final String KEYSTORE_PASSWORD = "standin";

    /** Lines of the data file, split at ';'; the cards the clients add or delete change this list. */
    final List<String[]> data = new CopyOnWriteArrayList<>();
    /** Logged-in main connections (login "main" byte 2), the receivers of the pushes. */
    final List<ServerSession> clients = new CopyOnWriteArrayList<>();
    /** Terminals the console last pushed offline; the others count as online. */
    final Set<String> offline = ConcurrentHashMap.newKeySet();
    /** Driver cards' display-error flags as the clients set them (0x86), by card number. */
    final Map<String, Boolean> displayError = new ConcurrentHashMap<>();
    final SSLSocketFactory tls;
    private final ServerSocket server;

    /** Reads the data file, creates the TLS key store if missing and listens on port (0: any free one). */
    public CentralServer(int port, File dataFile, File keyStore) throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    data.add(line.split(";", -1));
                }
            }
        }
        if (!keyStore.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                    "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore.toPath())) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getSocketFactory();
        server = new ServerSocket(port);
        new Thread(this::accept, "standin accept").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(new ServerSession(this, s), "standin " + s.getRemoteSocketAddress());
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
                if (!server.isClosed()) {
                    log("accept: " + ex);
                }
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    /** The data lines of one kind (with the download records the sessions sent: download, carddownload ...). */
    public List<String[]> lines(String kind) {
        List<String[]> l = new ArrayList<>();
        for (String[] f : data) {
            if (f[0].equals(kind)) {
                l.add(f);
            }
        }
        return l;
    }

    /** The line of the kind whose field 1 is key, or null. */
    String[] line(String kind, String key) {
        for (String[] f : lines(kind)) {
            if (f[1].equals(key)) {
                return f;
            }
        }
        return null;
    }

    static void log(String s) {
        System.out.println("[standin] " + s);
    }

    /**
     * One console command; the pushes go to every logged-in client.
     * <pre>
     * online ID [STATE [TYPE [FW]]]  0x12 terminal online (state 1, TYPE = type code | 0x10 roaming | 0x20 front download)
     * offline ID                     0x13 terminal offline
     * driver ID / tacho ID           0xB0 0x01 driver-started card download / 0x02 driver-started download of all
     * web ID FLAGS DAYS              0xB0 0x03 web-started download of the last DAYS days (FLAGS: 1 cards, 2 VU, 4 events,
     *                                8 detailed speed, 0x10 technical data, 0x20 update the download date)
     * card ID in|out SLOT TYPE NUMBER  0xB0 0x89/0x8A card inserted/removed (SLOT 0/1, TYPE 1 driver .. 5)
     * send ID SUB [HEX]              0xB0 with any sub-command and data bytes (all hex)
     * </pre>
     * Numbers are decimal unless written 0x...; returns false for an unknown command.
     */
    public boolean command(String line) {
        String[] a = line.trim().split("\\s+");
        if (a.length < 2) {
            return false;
        }
        byte[] id = String.format("%-17.17s", a[1]).getBytes(StandardCharsets.US_ASCII);
        byte param = (byte) 0xB0;
        byte[] extra;
        switch (a[0]) {
            case "online":
                offline.remove(a[1]);
                param = 0x12;
                long fw = a.length > 4 ? num(a[4]) : 0;
                extra = new byte[]{(byte) (a.length > 2 ? num(a[2]) : 1), (byte) (a.length > 3 ? num(a[3]) : 0),
                    (byte) (fw >> 24), (byte) (fw >> 16), (byte) (fw >> 8), (byte) fw};
                break;
            case "offline":
                offline.add(a[1]);
                param = 0x13;
                extra = new byte[0];
                break;
            case "driver":
                extra = new byte[]{1};
                break;
            case "tacho":
                extra = new byte[]{2};
                break;
            case "web":
                long to = System.currentTimeMillis() / 1000, from = to - num(a[3]) * 86400;
                extra = new byte[]{3, (byte) num(a[2]), (byte) (from >> 24), (byte) (from >> 16), (byte) (from >> 8), (byte) from,
                    (byte) (to >> 24), (byte) (to >> 16), (byte) (to >> 8), (byte) to};
                break;
            case "card":
                byte[] n = a[5].getBytes(StandardCharsets.US_ASCII);
                extra = new byte[3 + n.length];
                extra[0] = (byte) (a[2].equals("in") ? 0x89 : 0x8A);
                extra[1] = (byte) num(a[3]);
                extra[2] = (byte) num(a[4]);
                System.arraycopy(n, 0, extra, 3, n.length);
                break;
            case "send":
                extra = new byte[a.length - 2];
                for (int i = 2; i < a.length; i++) {
                    extra[i - 2] = (byte) Integer.parseInt(a[i].replace("0x", ""), 16);
                }
                break;
            default:
                return false;
        }
        byte[] payload = new byte[17 + extra.length];
        System.arraycopy(id, 0, payload, 0, 17);
        System.arraycopy(extra, 0, payload, 17, extra.length);
        for (ServerSession c : clients) {
            c.send(param, (byte) 0, payload);
        }
        log("pushed " + line.trim() + " to " + clients.size() + " client(s)");
        return true;
    }

    private static long num(String s) {
        return s.startsWith("0x") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
    }

    /** Arguments: port, data file, optionally the TLS key store (created if missing). */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: standin.CentralServer PORT DATAFILE [KEYSTORE]");
            System.exit(1);
        }
        File ks = new File(args.length > 2 ? args[2] : System.getProperty("java.io.tmpdir") + File.separator + "ixtenix-standin.p12");
        CentralServer s = new CentralServer(Integer.parseInt(args[0]), new File(args[1]), ks);
        log("listening on port " + s.getPort() + ", plain or TLS as the client chooses; the client trusts TLS with"
                + " -Djavax.net.ssl.trustStore=" + ks.getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + KEYSTORE_PASSWORD);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) {
                System.exit(0);
            }
            try {
                if (!line.trim().isEmpty() && !s.command(line)) {
                    log("unknown command: " + line);
                }
            } catch (RuntimeException ex) {
                log("bad command: " + ex);
            }
        }
    }
}
