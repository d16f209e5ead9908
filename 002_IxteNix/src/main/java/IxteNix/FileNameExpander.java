package IxteNix;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Names a downloaded VU or driver card file from its contents and the download time, with the
 * pattern of the chosen file format (Globals.FN_C_* for cards, FN_V_* for VUs; CUSTOM takes the
 * patterns of the settings). In the part before the last '.', these letters are replaced:
 * c nation, n card number, f first names, s surname, r registration number, v VIN,
 * d date yyyyMMdd (d2: yyMMdd), t time HHmmss; a digit after c, n, f, s, r, v or t keeps that
 * many leading characters (t4: HHmm). Every other character, and the extension, stays as it is.
 */
public class FileNameExpander {

    /** Nation codes of the tachograph regulation, indexed by the nation byte. */
    public static final String[] CA = new String[256];

    static {
        Arrays.fill(CA, "");
        String[] n = ("- A AL AND ARM AZ B BG BIH BY CH CY CZ D DK E EST F FIN FL FR UK GE GR H HR I IRL IS KZ L LT LV M MC MD MK "
                + "N NL P PL RO RSM RUS S SK SLO TM TR UA V YU MNE SRB UZ TJ").split(" ");
        System.arraycopy(n, 1, CA, 1, n.length - 1);
        CA[0xFD] = "EC";
        CA[0xFE] = "EUR";
        CA[0xFF] = "WLD";
    }

    private final long downloadtime;
    private final Logger logger;
    private int fileFormat;
    private String cardFilename;
    private String vehicleFilename;
    private boolean card;
    private String vin = "", vrn = "", firstname = "", lastname = "", cardnumber = "", language = "", hash = "";
    private byte country;
    private long cardexpirydate;

    /** downloadtime in ms */
    public FileNameExpander(long downloadtime, Logger logger) {
        this.downloadtime = downloadtime;
        this.logger = logger;
    }

    /** fileFormat is one of Globals.EUROPE ... CUSTOM. */
    public void setFormatFlags(int fileFormat, String cardFilename, String vehicleFilename) {
        this.fileFormat = fileFormat;
        this.cardFilename = cardFilename;
        this.vehicleFilename = vehicleFilename;
    }

    /** A parser that already parsed the file, or null. */
    public void setTachoFile(String filename, TachoParser parser) {
        if (parser == null) {
            parser = new TachoParser(logger, null);
            parser.ParseTachoDownload(filename);
        }
        vin = parser.getVIN();
        vrn = parser.getVRN();
        try {
            country = (byte) parser.getCountry();
        } catch (RuntimeException ex) {
            logger.warn("No overview in " + filename);
        }
        hash(filename);
    }

    /** A parser that already parsed the file, or null. */
    public void setDriverFile(String filename, TachoParser parser) {
        if (parser == null) {
            parser = new TachoParser(logger, null);
            parser.ParseDriverCard(filename);
        }
        card = true;
        cardnumber = parser.getDriverCardCardNumber();
        firstname = parser.getFirstName();
        lastname = parser.getLastName();
        language = parser.getCardHolderPreferredLanguage();
        cardexpirydate = parser.getCardExpiryDate();
        country = (byte) parser.getCountry();
        hash(filename);
    }

    /** MD5 of the file as 32 hex digits. */
    private void hash(String filename) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(filename)));
            hash = String.format("%032x", new BigInteger(1, md5));
        } catch (IOException | NoSuchAlgorithmException ex) {
            logger.error("hash " + filename, ex);
        }
    }

    private String pattern() {
        switch (fileFormat) {
            case Globals.FRANCE:
                return card ? Globals.FN_C_FRANCE : Globals.FN_V_FRANCE;
            case Globals.ITALY:
                return card ? Globals.FN_C_ITALY : Globals.FN_V_ITALY;
            case Globals.SPAIN:
                return card ? Globals.FN_C_SPAIN : Globals.FN_V_SPAIN;
            case Globals.CUSTOM:
                return card ? cardFilename : vehicleFilename;
            default:
                return card ? Globals.FN_C_EUROPE : Globals.FN_V_EUROPE;
        }
    }

    /** The file name, without a folder. */
    public String getResult() {
        String p = pattern();
        int ext = p.lastIndexOf('.');
        if (ext < 0) ext = p.length();
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < ext; i++) {
            char c = p.charAt(i);
            int width = i + 1 < ext && Character.isDigit(p.charAt(i + 1)) ? p.charAt(i + 1) - '0' : 0;
            String value;
            switch (c) {
                case 'c': value = getCountryString(); break;
                case 'n': value = cardnumber; break;
                case 'f': value = firstname; break;
                case 's': value = lastname; break;
                case 'r': value = vrn; break;
                case 'v': value = vin; break;
                case 't': value = new SimpleDateFormat("HHmmss").format(downloadtime); break;
                case 'd': value = new SimpleDateFormat(width == 2 ? "yyMMdd" : "yyyyMMdd").format(downloadtime); break;
                default:
                    name.append(c);
                    continue;
            }
            if (width > 0) {
                i++;
                if (c != 'd') value = value.substring(0, Math.min(width, value.length()));
            }
            name.append(Globals.ReplaceSpecialChars(value));
        }
        return name + p.substring(ext);
    }

    public String getCountryString() {
        return CA[country & 0xFF];
    }

    public byte getCountry() {
        return country;
    }

    public String getVRN() {
        return vrn;
    }

    public String getVIN() {
        return vin;
    }

    public String getHash() {
        return hash;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getCardNumberString() {
        return cardnumber;
    }

    /** The card number, at most 16 bytes. */
    public byte[] getCardNumber() {
        byte[] b = cardnumber.getBytes(StandardCharsets.ISO_8859_1);
        return b.length > 16 ? Arrays.copyOf(b, 16) : b;
    }

    /** seconds */
    public long getCardexpirydate() {
        return cardexpirydate;
    }

    /** Two letters, blank when unknown. */
    public String getCardHolderPreferredLanguage() {
        return (language + "  ").substring(0, Math.max(2, language.length()));
    }
}
