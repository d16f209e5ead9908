package IxteNix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One WiFi access point of a terminal's list. On the wire (replies 0xA1, requests 0xA2) an entry
 * is the SSID and the password, UTF-8, each ended by a 0 byte. The static flags describe the list
 * last read.
 */
public class APListData {

    private static boolean useopen;
    private static int count;
    private static boolean loaded;

    private final String ssid;
    private final String password;

    public APListData(Terminal term, DataInputStream in) throws IOException {
        ssid = readString(in);
        password = readString(in);
        term.getLogger().info("AP: " + ssid);
    }

    private static String readString(DataInputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte c = in.readByte(); c != 0; c = in.readByte()) b.write(c);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The entry as it goes to the terminal. */
    public byte[] getDataByte() {
        byte[] s = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] p = password.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[s.length + p.length + 2];
        System.arraycopy(s, 0, data, 0, s.length);
        System.arraycopy(p, 0, data, s.length + 1, p.length);
        return data;
    }

    /** Whether the terminal may also use open networks. */
    public static boolean isUseopen() {
        return useopen;
    }

    public static void setUseopen(boolean useopen) {
        APListData.useopen = useopen;
    }

    public static void setCount(int count) {
        APListData.count = count;
    }

    public static void setLoaded(boolean loaded) {
        APListData.loaded = loaded;
    }
}
