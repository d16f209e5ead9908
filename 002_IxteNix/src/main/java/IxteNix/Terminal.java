package IxteNix;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A terminal (remote download unit in a vehicle) of the server's list: its state, what to download
 * next and when, and the session (Socket) and thread that serve it.
 */
public class Terminal {

    /** The type code (low nibble of the type byte) is the ordinal. */
    public enum Terminal_Type {
        GPRS_V1, GPRS_V2, GPRS_V3, WIFI, MALUX_VALID_START, ECOMOTIVE, uRDD_v1, uRDD_v2, RDU_4G, LTE
    }

    public enum MessageType {
        Info, Warning, Error, Success
    }

    /** The types with the long configuration layout, the newer generation. */
    private static final EnumSet<Terminal_Type> NEW = EnumSet.of(Terminal_Type.GPRS_V2, Terminal_Type.GPRS_V3,
            Terminal_Type.MALUX_VALID_START, Terminal_Type.uRDD_v2, Terminal_Type.RDU_4G, Terminal_Type.LTE);
    private static final Icon ONLINE = Globals.createImageIcon("images/client_online_32x32.png");
    private static final Icon OFFLINE = Globals.createImageIcon("images/client_offline_32x32.png");
    static final Map<String, Terminal> map = new ConcurrentHashMap<>();

    public TachographRemote Socket;
    public Thread TerminalThread;
    public Logger logger;
    public ArrayList<APListData> AP;

    private final String id;
    private final int companyid;
    private final String name;
    private final String companycardnumber;
    private final String serveraddress;
    private final int serverport;
    private String registrationnumber;
    private String identificationnumber;
    private byte registrationnation;
    private Terminal_Type type = Terminal_Type.GPRS_V1;
    private long fw;
    private byte state;
    private boolean roaming, ignition, frontdownload;
    private long lastonline, lastchecked;
    private long tachographdownloaded, tachographdownloadstart, tachographdownloaddays, tachographnextdownload;
    private long cardlastdownload, cardnextdownload, carddownloadinterval, carddownloadcount;
    private String lastdrivercard1number = "", lastdrivercard2number = "";
    private boolean downloadtachograph, downloadcard1, downloadcard2;
    private boolean downloaddetailedspeed, downloadeventsandfaults = true, downloadtechnicaldata = true, downloadinterfaceversion;
    private boolean manualdownload, webinitializeddownload, companydownload, dontupdatedownloaddate;
    private boolean deletetachograph, deletecard1, deletecard2;
    private long downloadfrom, downloadto;
    private Status downloadstatus;
    private String downloadstate;
    private final ArrayList<Messages> messages = new ArrayList<>();

    /**
     * Reads one terminal record (list reply 0x17, seq >= 1), big-endian, times in epoch seconds
     * (unsigned, 0 = never):
     * 17 bytes ID (ASCII) | int32 company id | 1 byte state | 1 byte type and flags as in the 0x12
     * push (bits 0-3 Terminal_Type ordinal, 0x10 roaming, 0x20 front download) | uint32 firmware |
     * uint32 last online | uint32 last VU download | uint32 start of its data | uint32 its days |
     * uint32 last card download | uint32 card download interval (s) | uint32 card download count |
     * 1 byte registration nation | uint32 own server port (0 = the Settings server) |
     * UTF-8 lines each ending '\n': vehicle name, registration number, VIN, company card number,
     * own server address ("" = the Settings server).
     */
    Terminal(DataInputStream in) throws IOException {
        byte[] b = new byte[17];
        in.readFully(b);
        id = new String(b, StandardCharsets.US_ASCII);
        companyid = in.readInt();
        state = in.readByte();
        byte flags = in.readByte();
        setType((byte) (flags & 15));
        roaming = (flags & 0x10) != 0;
        frontdownload = (flags & 0x20) != 0;
        fw = readU32(in);
        lastonline = readU32(in) * 1000;
        tachographdownloaded = readU32(in) * 1000;
        tachographdownloadstart = readU32(in) * 1000;
        tachographdownloaddays = readU32(in);
        cardlastdownload = readU32(in) * 1000;
        carddownloadinterval = Math.max(readU32(in) * 1000, Globals.Intervals[0]);
        carddownloadcount = readU32(in);
        registrationnation = in.readByte();
        serverport = in.readInt();
        name = Company.readLine(in);
        registrationnumber = Company.readLine(in);
        identificationnumber = Company.readLine(in);
        companycardnumber = Company.readLine(in);
        serveraddress = Company.readLine(in);
        logger = LoggerFactory.getLogger(getCompany().getLogger().getName() + "." + id);
        setTachographNextDownloadDate();
        setCardNextDownloadDate();
        map.put(id, this);
    }

    private static long readU32(DataInputStream in) throws IOException {
        return in.readInt() & 0xFFFFFFFFL;
    }

    /** The terminal with this 17-character ID, or null. */
    public static Terminal getTerminalbyId(String id) {
        return id == null ? null : map.get(id);
    }

    public String getID() {
        return id;
    }

    public byte[] getIDBytes() {
        return id.getBytes(StandardCharsets.US_ASCII);
    }

    public Company getCompany() {
        return Company.getCompanybyId(companyid);
    }

    public Logger getLogger() {
        return logger;
    }

    public String getName() {
        return name;
    }

    public String getCompanyCardNumber() {
        return companycardnumber;
    }

    public String getServertaddress() {
        return serveraddress;
    }

    public int getServerport() {
        return serverport;
    }

    public String getRegistrationNumber() {
        return registrationnumber;
    }

    public void setRegistrationNumber(byte[] number) {
        registrationnumber = new String(number).trim();
    }

    public String getIdentificationnNumber() {
        return identificationnumber;
    }

    public void setIdentificationNumber(byte[] number) {
        identificationnumber = new String(number).trim();
    }

    public void setRegistrationNation(byte nation) {
        registrationnation = nation;
    }

    public Terminal_Type getType() {
        return type;
    }

    public void setType(byte code) {
        if (code >= 0 && code < Terminal_Type.values().length) {
            type = Terminal_Type.values()[code];
        }
    }

    public long getFw() {
        return fw;
    }

    public void setFw(long fw) {
        this.fw = fw;
    }

    // Capabilities by type
    public boolean FWUpdateSendCRC() {
        return NEW.contains(type);
    }

    public boolean FrontDownloadAvailable() {
        return type != Terminal_Type.GPRS_V1;
    }

    public boolean FormatAvailable() {
        return NEW.contains(type);
    }

    public boolean DownloadStatusAvailable() {
        return NEW.contains(type);
    }

    /** The terminal corrects its CAN address itself. */
    public boolean AutomaticCANchange() {
        return NEW.contains(type);
    }

    public boolean TerminalSettingsAvailable() {
        return type != Terminal_Type.ECOMOTIVE;
    }

    public boolean CanDisableTechnicalDataDownload() {
        return NEW.contains(type);
    }

    public boolean HasInterfaceDownloadOption() {
        return NEW.contains(type);
    }

    /** The terminal adds the interface version record to every VU download. */
    public boolean HasInterfaceDefaultDownload() {
        return type == Terminal_Type.RDU_4G || type == Terminal_Type.LTE;
    }

    /** The terminal does not check its free space, so the client formats it after file errors. */
    public boolean NoFreeSpaceCheck() {
        return !NEW.contains(type);
    }

    /** The terminal reports a failed download itself. */
    public boolean SendDownloadFailed() {
        return NEW.contains(type);
    }

    /** The terminal reports driver card changes itself, so cards need no periodic download. */
    public boolean SendingDriverCardChange() {
        return NEW.contains(type);
    }

    /** The terminal reports a resolved CAN error itself, so it needs no recheck. */
    public boolean SendCANErrorResolved() {
        return NEW.contains(type);
    }

    /** The terminal has no clock: its download times are not to be trusted. */
    public boolean DateNotSet() {
        return type == Terminal_Type.GPRS_V1;
    }

    public boolean HasInputOutputOption() {
        return NEW.contains(type);
    }

    // State
    public byte getTerminalState() {
        return state;
    }

    public void setTerminalState(byte state) {
        this.state = state;
        refresh();
    }

    public Icon getStateIcon() {
        return state == 0 ? OFFLINE : ONLINE;
    }

    public boolean isRoaming() {
        return roaming;
    }

    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    public boolean isIgnition() {
        return ignition;
    }

    public void setIgnition(boolean ignition) {
        this.ignition = ignition;
    }

    public boolean isFrontdownload() {
        return frontdownload;
    }

    public void setFrontdownload(boolean frontdownload) {
        this.frontdownload = frontdownload;
    }

    public long getTerminalLastOnline() {
        return lastonline;
    }

    public void setTerminalLastonline() {
        lastonline = System.currentTimeMillis();
    }

    public long getTerminalLastChecked() {
        return lastchecked;
    }

    public void setTerminalLastChecked() {
        lastchecked = System.currentTimeMillis();
    }

    // Messages
    public ArrayList<Messages> getMessages() {
        return messages;
    }

    public String getLastMessage() {
        if (downloadstate != null) {
            return downloadstate;
        }
        return messages.isEmpty() ? "" : messages.get(0).getMessage();
    }

    public void setMessage(Messages.MessageType type, String msg) {
        switch (type) {
            case Critical:
            case Error:
                logger.error(msg);
                break;
            case Warning:
                logger.warn(msg);
                break;
            default:
                logger.info(msg);
                break;
        }
        downloadstate = null;
        messages.add(0, new Messages(type, msg, getCompany(), this));
        refresh();
    }

    public void setStatusMsg(MessageType type, String msg) {
        setMessage(Messages.MessageType.valueOf(type.name()), msg);
    }

    public void clearLastMessage() {
        downloadstate = null;
        messages.clear();
        refresh();
    }

    /** Shows the progress of a transfer as the last message: "<text> <percent>%". */
    public void setDownloadState(String text, long total, long done) {
        downloadstate = text + " " + (total > 0 ? done * 100 / total : 0) + "%";
        refresh();
    }

    private void refresh() {
        if (Main.MainWindow != null) {
            Main.MainWindow.repaint();
        }
    }

    public Status getDownloadstatus() {
        return downloadstatus;
    }

    public void setDownloadstatus(Status status) {
        downloadstatus = status;
    }

    // What to download
    public boolean isDownloadTachograph() {
        return downloadtachograph;
    }

    public void setDownloadTachograph() {
        downloadtachograph = true;
    }

    public void clearDownloadTachograph() {
        downloadtachograph = false;
    }

    public boolean isDownloadCard1() {
        return downloadcard1;
    }

    public void setDownloadCard1() {
        downloadcard1 = true;
    }

    public void clearDownloadCard1() {
        downloadcard1 = false;
    }

    public boolean isDownloadCard2() {
        return downloadcard2;
    }

    public void setDownloadCard2() {
        downloadcard2 = true;
    }

    public void clearDownloadCard2() {
        downloadcard2 = false;
    }

    public void setDownloadAll() {
        downloadtachograph = downloadcard1 = downloadcard2 = true;
    }

    /** Clears the download selection and the download range. */
    public void clearDownload() {
        downloadtachograph = downloadcard1 = downloadcard2 = false;
        downloadfrom = downloadto = 0;
    }

    // How to download
    public boolean isDownloaddetailedspeed() {
        return downloaddetailedspeed;
    }

    public void setDownloaddetailedspeed(boolean b) {
        downloaddetailedspeed = b;
    }

    public boolean isDownloadeventsandfaults() {
        return downloadeventsandfaults;
    }

    public void setDownloadeventsandfaults(boolean b) {
        downloadeventsandfaults = b;
    }

    public boolean isDownloadtechnicaldata() {
        return downloadtechnicaldata;
    }

    public void setDownloadtechnicaldata(boolean b) {
        downloadtechnicaldata = b;
    }

    public boolean isDownloadInterfaceVersion() {
        return downloadinterfaceversion;
    }

    public void setDownloadInterfaceVersion(boolean b) {
        downloadinterfaceversion = b;
    }

    public boolean isManualdownload() {
        return manualdownload;
    }

    public void setManualdownload(boolean b) {
        manualdownload = b;
    }

    public boolean isWebinitializeddownload() {
        return webinitializeddownload;
    }

    public void setWebinitializeddownload(boolean b) {
        webinitializeddownload = b;
    }

    public boolean isCompanydownload() {
        return companydownload;
    }

    public void setCompanydownload(boolean b) {
        companydownload = b;
    }

    public boolean isDontupdatedownloaddate() {
        return dontupdatedownloaddate;
    }

    public void setDontupdatedownloaddate(boolean b) {
        dontupdatedownloaddate = b;
    }

    // What to delete on the terminal
    public boolean isDeletetachograph() {
        return deletetachograph;
    }

    public void setDeletetachograph(boolean b) {
        deletetachograph = b;
    }

    public boolean isDeletecard1() {
        return deletecard1;
    }

    public void setDeletecard1(boolean b) {
        deletecard1 = b;
    }

    public boolean isDeletecard2() {
        return deletecard2;
    }

    public void setDeletecard2(boolean b) {
        deletecard2 = b;
    }

    public void setDeleteAll() {
        deletetachograph = deletecard1 = deletecard2 = true;
    }

    public void clearDeleteDownload() {
        deletetachograph = deletecard1 = deletecard2 = false;
    }

    // Download range, epoch seconds
    public long getDownloadfrom() {
        return downloadfrom;
    }

    public void setDownloadfrom(long from) {
        downloadfrom = from;
    }

    public long getDownloadto() {
        return downloadto;
    }

    public void setDownloadto(long to) {
        downloadto = to;
    }

    /** The range of span seconds up to now. */
    public void setDownloadTimes(long span) {
        setDownloadTimes(span, false);
    }

    /** The range of span seconds up to now; with wholedays, up to the end of today (UTC). */
    public void setDownloadTimes(long span, boolean wholedays) {
        downloadto = System.currentTimeMillis() / 1000;
        if (wholedays) {
            downloadto += Globals.ONEDAY - 1 - downloadto % Globals.ONEDAY;
        }
        downloadfrom = downloadto - span + (wholedays ? 1 : 0);
    }

    /** Moves the due downloads back: shortly (busy, retry soon) or for longer. */
    public void DelayDownload(boolean shortdelay) {
        long now = System.currentTimeMillis();
        if (tachographnextdownload <= now) {
            tachographnextdownload = now + (shortdelay ? Globals.DelayTachographDownloadShort : Globals.DelayTachographDownload);
        }
        if (cardnextdownload <= now) {
            cardnextdownload = now + (shortdelay ? Globals.DelayCardDownloadShort : Globals.DelayCardDownload);
        }
        refresh();
    }

    // VU downloads, epoch ms
    public long getTachographDownloaded() {
        return tachographdownloaded;
    }

    public long getTachographDownloadStart() {
        return tachographdownloadstart;
    }

    /** The end of the data of the last VU download. */
    public long getTachographDownloadEnd() {
        return tachographdownloadstart + tachographdownloaddays * Globals.ONEDAYmS;
    }

    public int getTachographDownloadDays() {
        return (int) tachographdownloaddays;
    }

    public void setTachographDownloaded(long time, long start, long days) {
        tachographdownloaded = time;
        tachographdownloadstart = start;
        tachographdownloaddays = days;
        refresh();
    }

    public long getTachographNextDownloadDate() {
        return tachographnextdownload;
    }

    /** Due the company's VU interval after the last download. */
    public void setTachographNextDownloadDate() {
        setTachographNextDownloadDate(tachographdownloaded + getCompany().getSettings().getTachographDownloadDaysInterval() * Globals.ONEDAYmS);
    }

    public void setTachographNextDownloadDate(long date) {
        tachographnextdownload = date;
        refresh();
    }

    public String getTachographDownloadedFormatString() {
        return Globals.getFormatedDayHour(tachographdownloaded, false);
    }

    public String getTachographDownloadStartFormatString() {
        return Globals.getFormatedDayHour(tachographdownloadstart, false);
    }

    public String getTachographNextDownloadDateFormatString() {
        return Globals.getFormatedDayHour(tachographnextdownload, true);
    }

    // Driver card downloads, epoch ms
    public long getCardLastDownloadDate() {
        return cardlastdownload;
    }

    /** With next, the next card download is due the company's card interval later. */
    public void setCardLastDownloadDate(long date, boolean next) {
        cardlastdownload = date;
        if (next) {
            setCardNextDownloadDate();
        }
    }

    public long getCardNextDownloadDate() {
        return cardnextdownload;
    }

    public void setCardNextDownloadDate() {
        setCardNextDownloadDate(getCompany().getNextCardDownloadDate(cardlastdownload));
    }

    public void setCardNextDownloadDate(long date) {
        cardnextdownload = date;
        refresh();
    }

    public String getCardLastDownloadDateFormatString() {
        return Globals.getFormatedDayHour(cardlastdownload, false);
    }

    public String getCardNextDownloadDateFormatString() {
        return Globals.getFormatedDayHour(cardnextdownload, true);
    }

    /** Interval in ms of the periodic card downloads (one of Globals.Intervals). */
    public long getCarddownloadinterval() {
        return carddownloadinterval;
    }

    public void setCarddownloadinterval(long interval) {
        carddownloadinterval = interval;
    }

    public long getCarddownloadcount() {
        return carddownloadcount;
    }

    public void setCarddownloadcount(long count) {
        carddownloadcount = count;
    }

    public byte[] getLastdrivercard1number() {
        return lastdrivercard1number.getBytes();
    }

    public void setLastdrivercard1number(String number) {
        lastdrivercard1number = number;
    }

    public byte[] getLastdrivercard2number() {
        return lastdrivercard2number.getBytes();
    }

    public void setLastdrivercard2number(String number) {
        lastdrivercard2number = number;
    }
}
