package IxteNix;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.JOptionPane;

/**
 * The VU parameters a parameter read asks for, one record data identifier after the other
 * (calibration identifiers of the tachograph regulation), and the values the terminal returned.
 */
public class RDI {

    private static final int[] IDS = {
        0xF90B, // current date and time
        0xF912, // total vehicle distance
        0xF918, // K constant
        0xF91C, // L tyre circumference
        0xF91D, // W characteristic coefficient
        0xF921, // tyre size
        0xF922, // next calibration date
        0xF92C, // authorised speed
        0xF97D, // registering member state
        0xF97E, // vehicle registration number
        0xF190  // VIN
    };

    private int index;
    private final Map<Integer, byte[]> values = new LinkedHashMap<>();

    /** The identifier to ask for now, high byte first. */
    public byte[] getRDIByte() {
        return new byte[]{(byte) (IDS[index] >> 8), (byte) IDS[index]};
    }

    /** Moves to the next identifier; throws NoSuchElementException after the last one. */
    public void next() {
        if (index + 1 >= IDS.length) throw new NoSuchElementException();
        index++;
    }

    public void addValue(byte idHi, byte idLo, byte[] data) {
        values.put(((idHi & 0xFF) << 8) | (idLo & 0xFF), data);
    }

    /** A ReadDataByIdentifier response: service byte, identifier (2), value. */
    public void addValue(byte[] response) {
        addValue(response[1], response[2], Arrays.copyOfRange(response, 3, response.length));
    }

    /** Shows every value as hex, with its text when it is plain ASCII. */
    public void viewMap() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Integer, byte[]> e : values.entrySet()) {
            String s = new String(e.getValue(), StandardCharsets.ISO_8859_1).trim();
            text.append(Globals.getHexString(e.getKey())).append(" : ").append(Globals.getHexString(e.getValue()));
            if (!s.isEmpty() && s.matches("[\\x20-\\x7E]*")) text.append(" (").append(s).append(')');
            text.append('\n');
        }
        Globals.showMessageDialog(null, text.toString(), Main.GetName() + Main.messages.getString("ReadParameter"), JOptionPane.INFORMATION_MESSAGE);
    }
}
