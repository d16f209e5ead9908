// Stands in for a tachograph smart card (company card type 4 or driver card type 1): its files
// (EF_ICC under the MF; Application_Identification, the certificates, Identification and, on a
// company card, Company_Activity_Data under DF Tachograph) and its answers to the APDUs the client
// and a vehicle unit send. The authentication's cryptography is not rebuilt: signatures and MACs
// are SHA-256 digests without keys, and any certificate or EXTERNAL AUTHENTICATE is accepted.
package standin.cards;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CommandAPDU;

public final class StandInCard {

    /** Issue and expiry date (seconds), the same the server stand-in sends for its company cards. */
    static final int ISSUED = 1704067200, EXPIRES = 2019686400;
    private static final byte[] TACHO = {(byte) 0xFF, 'T', 'A', 'C', 'H', 'O'};

    final String number;
    final int type;
    final byte[] serial;
    final String holder;
    private final Map<Integer, byte[]> mf = new HashMap<>(), tacho = new HashMap<>();
    private Map<Integer, byte[]> df;
    private byte[] ef, pending, challenge;
    private boolean authenticated;

    /** type 4: company card of company; type 1: driver card of surname, firstNames. */
    StandInCard(int type, String number, byte[] serial, String company, String surname, String firstNames) {
        this.type = type;
        this.number = number;
        this.serial = serial;
        holder = type == 4 ? company : surname + " " + firstNames;
        mf.put(0x0002, ByteBuffer.allocate(25).put((byte) 0).put(serial).put(text("SI-APPR1", 8)).put((byte) 1)
                .put(text("RO", 2)).putShort((short) 0x0001).put((byte) 0).putShort((short) 0x1234).array());
        mf.put(0x0005, digest(8, serial));
        ByteBuffer app = ByteBuffer.allocate(type == 4 ? 5 : 10).put((byte) type).putShort((short) 0x0100);
        if (type == 4) {
            app.putShort((short) 10);
            tacho.put(0x050C, new byte[2 + 10 * 46]);
        } else {
            app.put((byte) 12).put((byte) 24).putShort((short) 13776).putShort((short) 84).put((byte) 112);
        }
        tacho.put(0x0501, app.array());
        tacho.put(0xC100, digest(194, serial, new byte[]{(byte) 0xC1, 0}));
        tacho.put(0xC108, digest(194, serial, new byte[]{(byte) 0xC1, 8}));
        ByteBuffer id = ByteBuffer.allocate(type == 4 ? 139 : 143).put((byte) 0).put(text(number, 16))
                .put(name("Stand-in authority")).putInt(ISSUED).putInt(ISSUED).putInt(EXPIRES);
        if (type == 4) {
            id.put(name(company)).put(name("")).put(text("en", 2));
        } else {
            id.put(name(surname)).put(name(firstNames)).putInt(0x19800101).put(text("en", 2));
        }
        tacho.put(0x0520, id.array());
        reset();
    }

    /** Power-up or warm reset: the MF is current, a session's security state is lost. */
    synchronized void reset() {
        df = mf;
        ef = pending = challenge = null;
        authenticated = false;
    }

    /**
     * One command; returns the response data and status word. On T=0 a response with data to a
     * command without Le is announced by 61xx and fetched with GET RESPONSE.
     */
    synchronized byte[] process(CommandAPDU c, boolean t0) {
        byte[] d = c.getData(), out = new byte[0];
        boolean sm = c.getCLA() == 0x0C;
        if (c.getCLA() != 0 && !sm) {
            return sw(out, 0x6E00);
        }
        if (sm && !authenticated) {
            return sw(out, 0x6982);
        }
        int sw = 0x9000, off = (c.getP1() & 0x7F) << 8 | c.getP2();
        switch (c.getINS()) {
            case 0xA4: // SELECT: DF by name (P1 04), EF or MF by file id (P1 00/02); P2 0C, no FCI
                sw = select(c.getP1(), sm ? tlv(d, 0x81) : d);
                break;
            case 0xB0: // READ BINARY, offset P1 P2; in secure messaging the length is in object 97
                byte[] le = sm ? tlv(d, 0x97) : null;
                int n = le != null ? ((le[0] & 0xFF) == 0 ? 256 : le[0] & 0xFF) : c.getNe();
                if (ef == null) {
                    sw = 0x6986;
                } else if (off > ef.length || n == 0) {
                    sw = off > ef.length ? 0x6B00 : 0x6700;
                } else {
                    out = Arrays.copyOfRange(ef, off, Math.min(ef.length, off + n));
                    sw = out.length < n ? 0x6282 : 0x9000;
                }
                break;
            case 0xD6: // UPDATE BINARY, secure messaging only, data in object 81
                byte[] v = sm ? tlv(d, 0x81) : null;
                if (v == null || ef == null) {
                    sw = v == null ? 0x6982 : 0x6986;
                } else if (off + v.length > ef.length) {
                    sw = 0x6700;
                } else {
                    System.arraycopy(v, 0, ef, off, v.length);
                }
                break;
            case 0xC0: // GET RESPONSE
                if (pending == null) {
                    sw = 0x6985;
                } else {
                    out = pending;
                    pending = null;
                }
                return sw(out, sw);
            case 0x84: // GET CHALLENGE
                challenge = new byte[8];
                new SecureRandom().nextBytes(challenge);
                out = challenge;
                break;
            case 0x88: // INTERNAL AUTHENTICATE: the 128-byte answer is a digest, not a signature
                out = digest(128, serial, d);
                break;
            case 0x82: // EXTERNAL AUTHENTICATE: accepted after GET CHALLENGE, opens secure messaging
                sw = challenge == null ? 0x6985 : 0x9000;
                authenticated = challenge != null;
                challenge = null;
                break;
            case 0x22: // MANAGE SECURITY ENVIRONMENT: key reference in object 83
                sw = tlv(d, 0x83) == null ? 0x6A88 : 0x9000;
                break;
            case 0x2A: // PERFORM SECURITY OPERATION, VERIFY CERTIFICATE (194 bytes)
                sw = d.length == 194 ? 0x9000 : 0x6A80;
                break;
            default:
                sw = 0x6D00;
        }
        if (sm && sw == 0x9000) {
            // 81 L data (when any), 99 02 status, 8E 04 MAC over both
            ByteBuffer b = ByteBuffer.allocate(out.length + 7);
            if (out.length > 0) {
                b.put((byte) 0x81);
                if (out.length > 0x7F) {
                    b.put((byte) 0x81);
                }
                b.put((byte) out.length).put(out);
            }
            b.put(new byte[]{(byte) 0x99, 2, (byte) 0x90, 0});
            byte[] objects = Arrays.copyOf(b.array(), b.position());
            out = ByteBuffer.allocate(objects.length + 6).put(objects).put((byte) 0x8E).put((byte) 4)
                    .put(digest(4, serial, objects)).array();
        }
        if (t0 && out.length > 0 && c.getNe() == 0 && sw == 0x9000) {
            pending = out;
            return sw(new byte[0], 0x6100 | out.length & 0xFF);
        }
        return sw(out, sw);
    }

    private int select(int p1, byte[] d) {
        if (p1 == 4) {
            if (Arrays.equals(d, TACHO)) {
                df = tacho;
                ef = null;
                return 0x9000;
            }
            return 0x6A82;
        }
        if ((p1 == 0 || p1 == 2) && d != null && d.length == 2) {
            int fid = (d[0] & 0xFF) << 8 | d[1] & 0xFF;
            if (fid == 0x3F00) {
                df = mf;
                ef = null;
                return 0x9000;
            }
            byte[] f = df.get(fid);
            ef = f == null ? ef : f;
            return f == null ? 0x6A82 : 0x9000;
        }
        return 0x6A86;
    }

    /** The value of the first data object with tag in d (BER lengths up to 81 xx), or null. */
    private static byte[] tlv(byte[] d, int tag) {
        for (int i = 0; i + 1 < d.length; ) {
            int t = d[i++] & 0xFF, len = d[i++] & 0xFF;
            if (len == 0x81 && i < d.length) {
                len = d[i++] & 0xFF;
            }
            if (t == tag && i + len <= d.length) {
                return Arrays.copyOfRange(d, i, i + len);
            }
            i += len;
        }
        return null;
    }

    private static byte[] sw(byte[] data, int sw) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }

    /** Fixed-length IA5 text padded with spaces. */
    private static byte[] text(String s, int len) {
        return Arrays.copyOf(pad(s, len).getBytes(StandardCharsets.US_ASCII), len);
    }

    /** Name: code page byte 1 (ISO-8859-1) and 35 bytes of text padded with spaces. */
    private static byte[] name(String s) {
        return ByteBuffer.allocate(36).put((byte) 1).put(pad(s, 35).getBytes(Charset.forName("ISO-8859-1")), 0, 35).array();
    }

    private static String pad(String s, int len) {
        return String.format("%-" + len + "." + len + "s", s);
    }

    /** n bytes of chained SHA-256 over parts. */
    static byte[] digest(int n, byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] out = new byte[n], h = new byte[0];
            for (int i = 0; i < n; i += h.length) {
                md.update(h);
                for (byte[] p : parts) {
                    md.update(p);
                }
                h = md.digest();
                System.arraycopy(h, 0, out, i, Math.min(h.length, n - i));
            }
            return out;
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
