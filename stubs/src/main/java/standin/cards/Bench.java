// Stands in for the desk the smart card readers stand on: the readers, the card hotel and the cards
// of the stand-in data file (coord DATA.md: company, companycard, drivercard, reader and hotel
// lines), and the hands that insert and remove cards and plug readers in and out: command() on a
// line typed on the client's console (see command() for the commands).
package standin.cards;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.smartcardio.CardException;

import ro.svt.comsmartcardio.SmartCardReader;

public final class Bench {

    /** System property naming the data file (default standin.txt in the working folder). */
    public static final String DATA = "standin.cards";
    private static Bench bench;

    final Map<String, StandInCard> cards = new LinkedHashMap<>();
    /** The plain readers, in the order plugged in. */
    final List<Reader> readers = new CopyOnWriteArrayList<>();
    public final List<SmartCardReader> hotels = new ArrayList<>();
    /** Why the data file could not be read, or null. */
    public final String error;

    private Bench(File file) {
        String err = null;
        try {
            List<String[]> lines = new ArrayList<>();
            for (String l : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!l.trim().isEmpty() && !l.startsWith("#")) {
                    lines.add((l + ";;;;").split(";", -1)); // missing optional fields read as empty
                }
            }
            Map<String, String> companies = new HashMap<>();
            for (String[] f : lines) {
                if (f[0].equals("company")) {
                    companies.put(f[1], f[3]);
                }
            }
            for (String[] f : lines) {
                if (f[0].equals("companycard")) {
                    cards.put(f[1], new StandInCard(4, f[1], serial(f[4], f[1], 4), companies.get(f[2]), null, null));
                } else if (f[0].equals("drivercard")) {
                    cards.put(f[1], new StandInCard(1, f[1], serial("", f[1], 1), null, f[3], f[4]));
                }
            }
            for (String[] f : lines) {
                if (f[0].equals("reader")) {
                    Reader r = new Reader(this, f[1], f[3].isEmpty() ? "T=1" : f[3]);
                    readers.add(r);
                    put(r, f[2]);
                } else if (f[0].equals("hotel")) {
                    int n = f.length - 6; // the fields after the name, less the 4 added above
                    SmartCardReader h = new SmartCardReader(this, f[1], n);
                    hotels.add(h);
                    for (int i = 0; i < n; i++) {
                        put(h.slots.get(i), f[i + 2]);
                    }
                }
            }
        } catch (IOException | RuntimeException ex) {
            err = "Stand-in data file " + file.getAbsolutePath() + ": " + ex;
            log(err);
        }
        error = err;
    }

    /** The bench of the data file named by the system property standin.cards, read on first use. */
    public static synchronized Bench get() {
        if (bench == null) {
            bench = new Bench(new File(System.getProperty(DATA, "standin.txt")));
            // Commands are read from the console when the client runs in a terminal, or when
            // -Dstandin.cards.console=true asks for it (a pipe).
            if (Boolean.parseBoolean(System.getProperty(DATA + ".console", Boolean.toString(System.console() != null)))) {
                Thread t = new Thread(() -> {
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                        for (String l; (l = in.readLine()) != null; ) {
                            if (!l.trim().isEmpty()) {
                                log(bench.command(l));
                            }
                        }
                    } catch (IOException ex) {
                        log("console: " + ex);
                    }
                }, "standin cards console");
                t.setDaemon(true);
                t.start();
            }
        }
        return bench;
    }

    /** Serial from its hex field; otherwise 4 bytes of the number's hash, month/year 01 24, type, maker 01. */
    private static byte[] serial(String hex, String number, int type) {
        byte[] s = ByteBuffer.allocate(8).putInt(number.hashCode()).put((byte) 0x01).put((byte) 0x24)
                .put((byte) type).put((byte) 1).array();
        for (int i = 0; i < 8 && 2 * i + 2 <= hex.length(); i++) {
            s[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return s;
    }

    private void put(Reader r, String number) {
        if (!number.isEmpty() && cards.containsKey(number)) {
            r.insert(cards.get(number));
        }
    }

    /** Every reader a command can name: the plain readers, then the hotels' slots. */
    private List<Reader> all() {
        List<Reader> l = new ArrayList<>(readers);
        for (SmartCardReader h : hotels) {
            l.addAll(h.slots);
        }
        return l;
    }

    /**
     * One command; returns the answer to print.
     * <pre>
     * list                  the readers, numbered, with their cards, then the cards on the desk
     * insert N CARDNUMBER   put a card of the data file (on the desk) into empty reader N
     * remove N              take the card out of reader N
     * plug NAME [T=0|T=1]   plug in a new empty reader (its cards speak T=1 unless told)
     * unplug N              unplug reader N (a hotel slot too); its card goes back to the desk
     * </pre>
     */
    public synchronized String command(String line) {
        String[] a = line.trim().split("\\s+");
        List<Reader> all = all();
        try {
            Reader r = a.length > 1 && a[1].matches("\\d+") ? all.get(Integer.parseInt(a[1]) - 1) : null;
            switch (a[0]) {
                case "list":
                    StringBuilder s = new StringBuilder();
                    List<StandInCard> desk = new ArrayList<>(cards.values());
                    for (int i = 0; i < all.size(); i++) {
                        StandInCard c = all.get(i).getCard();
                        desk.remove(c);
                        s.append(String.format("%n%2d %-28s %s", i + 1, all.get(i).getName(), c == null ? "-" : describe(c)));
                    }
                    for (StandInCard c : desk) {
                        s.append("\n   on the desk: ").append(describe(c));
                    }
                    return s.toString();
                case "insert":
                    StandInCard c = cards.get(a[2]);
                    for (Reader x : all) {
                        if (x.getCard() == c) {
                            return "card " + a[2] + " is in " + x.getName();
                        }
                    }
                    if (c == null || r.getCard() != null) {
                        return c == null ? "no card " + a[2] : r.getName() + " holds a card";
                    }
                    r.insert(c);
                    break;
                case "remove":
                    r.eject();
                    break;
                case "plug":
                    boolean p = a[a.length - 1].matches("T=[01]");
                    String name = line.trim().substring(4, line.trim().length() - (p ? 3 : 0)).trim();
                    readers.add(new Reader(this, name, p ? a[a.length - 1] : "T=1"));
                    break;
                case "unplug":
                    r.eject();
                    if (!readers.remove(r)) {
                        for (SmartCardReader h : hotels) {
                            h.slots.remove(r);
                        }
                    }
                    break;
                default:
                    return "commands: list | insert N CARDNUMBER | remove N | plug NAME [T=0|T=1] | unplug N";
            }
            notifyAll();
            return "ok: " + line.trim();
        } catch (RuntimeException ex) {
            return "bad command (" + ex + "): " + line.trim();
        }
    }

    private static String describe(StandInCard c) {
        return c.number + (c.type == 4 ? " company card " : " driver card ") + hex(c.serial) + " " + c.holder;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    /** Wakes whoever waits for a change of readers or cards. */
    public synchronized void changed() {
        notifyAll();
    }

    /** A CardException whose cause carries the PC/SC error name, as the JDK's provider gives it. */
    public static CardException error(String message, String pcsc) {
        return new CardException(message, new Exception(pcsc));
    }

    static void log(String s) {
        System.out.println("[cards] " + s);
    }
}
