/*
 * Runs one server connection as a looping state machine. A constructor or setter picks the first
 * state for after login (cstate) or for after the terminal link is made (tstate).
 * TachographStateMachine then calls one step method per state; each builds send and calls
 * SendAnalyzeResp, and AnalyzeResp decodes the reply and picks the next state. With no terminal
 * the instance is the main connection: it logs in, loads the terminal, driver card and company
 * card lists, then idles, handles server pushes and runs requests queued in wstate. With a
 * terminal it relays remote company card authentication to the tachograph, downloads tachograph
 * and driver card data into temp files that are checked and moved to storage, or deletes data,
 * uploads firmware, edits configuration, Wi-Fi lists or sends AT commands. The loop stops at Break
 * unless that terminal still has delete requests pending.
 */
package IxteNix;

import static IxteNix.Globals.DisplayTrayMessage;
import static IxteNix.Globals.DownloadDecrease;
import static IxteNix.Globals.Downloadcount;
import static IxteNix.Globals.Intervals;
import static IxteNix.Globals.ReplaceSpecialChars;
import static IxteNix.Globals.ResponseTimeout;
import static IxteNix.Globals.Stringformat;
import static IxteNix.Globals.WriteLongToArray;

import com.svt.tachosafe.api.core.helper.ParseTachoDownload;
import java.awt.TrayIcon;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import org.slf4j.Logger;

import IxteNix.Terminal.MessageType;

/**
 * Fields used here but not declared here (com, send, resp, resplength, seq, source, dest, param,
 * state, prevstate, cstate, tstate, wstate, logger, logedin, crcerrorcount, CardReaderChange) come
 * from MainConnection and carry the protocol state between the step methods. run() ends each
 * instance in state Close.
 */
public class TachographRemote extends MainConnection {

    /**
     * Count of terminal records announced by the rseq 0 packet of the terminal list. The list ends
     * when TerminalIndex reaches it, and a count of 0 ends it at once.
     */
    private int TerminalCount;
    /**
     * Terminal records parsed so far from the current list; reset to 0 with each count packet.
     */
    private int TerminalIndex;
    /**
     * The terminal this session serves. It stays null only for the main connection built by the
     * no-argument constructor, and many branches test it to choose between main-connection and
     * per-terminal behaviour. A TERMINAL_CONNECTED push for the same ID replaces it with the
     * instance returned by Terminal.getTerminalbyId.
     */
    private Terminal term;
    /**
     * -1 means the count packet of the company card list has not been read yet. The V2 list
     * handler reads a count only while the field is -1, and puts -1 back when the announced count
     * is 0.
     */
    private int CompanyCardCount = -1;
    /**
     * Company card records read so far. A successful insert response, or an update response for a
     * card not yet in CompanyCard.map, also increments it.
     */
    private int CompanyCardIndex;
    /**
     * Company card used by the company card command.
     */
    private CompanyCard compcard;
    /**
     * Selected company card command to be executed.
     */
    private byte compcardcommand;
    /**
     * Count of driver card records announced by the first driver card list packet; a count of 0 or
     * less ends the list at once.
     */
    private int DriverCardCount;
    /**
     * Driver card records read so far; TerminalListLoaded follows once it reaches DriverCardCount.
     */
    private int DriverCardIndex;
    /**
     * Last APDU data.
     * Card data taken from a 0x04 authentication status, with the status byte removed.
     */
    private byte[] apdu;
    /**
     * Card protocol in use "*", "T=0" or "T=1"
     */
    private String CardProtocol = "*";
    /**
     * Path of the file being worked on: the file given to a checking constructor, or the temp file
     * of the current tachograph or driver card download. CardDownloaded and CheckTachographFile
     * read it after the last chunk.
     */
    private String filename;
    /**
     * Terminal ID, a space and the download time as "yyyy-MM-dd HH_mm"; the start of every temp
     * download file name.
     */
    private String datetext;
    /**
     * Output stream of the temp download file. It is opened at sequence 0 of each download and
     * closed when the last chunk arrives.
     */
    private FileOutputStream f;
    /**
     * Firmware file being uploaded. UploadingFW reads at most 255 bytes per packet from it, and a
     * firmware sequence error moves its channel position back.
     */
    private FileInputStream fi;
    /**
     * Length in bytes of the firmware file; the upload is complete once cfsize reaches it.
     */
    private long fsize;
    /**
     * Firmware bytes sent so far. StartFWUpload resets it, and a sequence error sets it back to
     * the start of the requested chunk.
     */
    private long cfsize;
    /**
     * CRC32 of the whole firmware file, or 0 when the terminal does not take a CRC or the file
     * could not be mapped.
     */
    private long fcrc;
    /**
     * Number of errors during download
     * Shared counter for negative responses, authentication errors and malformed responses.
     * Several limits (5, 10, 20) are checked against it.
     */
    private int errorcount;
    /**
     * Count of APDU error statuses (0x0C) from the tachograph. More than 20 makes the reader
     * reconnect and the session go to Restart; below that each one closes remote authentication.
     */
    private int apduerror;
    /**
     * Download span in seconds; the constructors store days * ONEDAY.
     * RemoteDownloadDataRequest also stores a range in seconds here.
     */
    private long downloadspan;
    /**
     * Sequence byte of the last received packet. Download handlers compare it with seq to tell the
     * expected chunk (rseq == seq) from a repeat (rseq == seq - 1).
     */
    private byte rseq;
    /**
     * Sequence byte of the packet before the last one. The driver card list handler uses it so
     * that a sequence that wraps from 0xFF (-1) to 0 is not read as a new count packet.
     */
    private byte rprevseq;
    /**
     * Total size in bytes announced in the sequence 0 header of the current download; it must be
     * above 0 and below the tachograph or card maximum.
     */
    private long dsize;
    /**
     * Bytes written so far to the temp file; equality with dsize, or a chunk shorter than 255
     * bytes, ends the download.
     */
    private long cdsize;
    /**
     * Download time in milliseconds: the header's seconds times 1000. It may be replaced by the
     * tachograph's current time, by the parsed file's download time, or by the current time for
     * card headers with no usable date.
     */
    private long downloadtime;
    /**
     * First day of the downloaded data in milliseconds, from header seconds times 1000; compared
     * with the previous download end to warn about missing days.
     */
    private long downloadstartdate;
    /**
     * Number of downloaded days: a tachograph header's value plus one, a card header's value as
     * sent. CheckTachographFile replaces it with the parsed count when they differ.
     */
    private long downloadeddays;
    /**
     * Flags byte 16 of a download header; bit 0 must be set or the download is reported as failed.
     */
    private byte downloadflag;
    /**
     * Vehicle identification number from a tachograph header of at least 50 bytes, or from the
     * parsed file when the header gave none.
     */
    private byte[] VechicleIdentificationNumber;
    private byte VechicleRegistrationNation;
    private byte[] VechicleRegistrationNumber;
    private String CardNumber;
    private String HolderSurename;
    private String HolderFirstName;
    private byte CardIssuingMemberState;
    /**
     * Number of WaitingDownload read passes since the last status or online check; the
     * WaitingDownload branch resets it to 0 when it starts a new round.
     */
    private int waitingdownload;
    /**
     * Number of waiting rounds finished. It also sets the number of dots in the "waiting for
     * terminal" message; at the round limit it goes back to 0 and the download is started again.
     */
    private int waitingdownloadcount;
    /**
     * Consecutive empty reads. Waiting compares it with the keep-alive time; other states compare
     * it with Globals.RetryCount before giving up. Any received packet resets it to 0.
     */
    private int timeout = 0;
    /**
     * Set after a packet that repeats the previous sequence. The first repeat waits for another
     * reply (WaitResponse); a second repeat in a row asks again for the same chunk.
     */
    private boolean duplicate = false;
    /**
     * Number of Wi-Fi access point entries announced by the terminal; APListIndex counts the
     * entries read.
     */
    private int APListCount;
    private int APListIndex;
    /**
     * Queue of driver cards that display is changed. Values are drivercard numbers.
     */
    private Queue<String> UpdateDriverCardDislpayError;
    /**
     * Collects the parameters read one at a time by the ReadParameter state; its iterator decides
     * when that loop ends.
     */
    private RDI RDI = new RDI();
    /**
     * Set when the smart card reader is used by another terminal.
     */
    private boolean smartcardbusy = false;
    /** The session's reader: the free reader of the terminal's company when the session is made. */
    private SmartCardReaderNode sc;
    /**
     * Raw AT command bytes, sent unchanged with PROTOCOL_PARAM_AT_COMMAND_SEND.
     */
    private byte[] ATCommand;
    /**
     * Configuration section requested by ReadConfiguration. The read response must echo it in its
     * first byte before the rest is used.
     */
    private byte ReadConfig;
    /**
     * Who asked for the configuration read: CONFIGURATION_SOURCE_GUI opens the settings dialog and
     * writes back on OK; CONFIGURATION_SOURCE_CAN_ERROR resets a non-default CAN address without
     * the user.
     */
    private int ReadConfigsource;
    /**
     * CAN address found before it was reset to CAN_DEFAULT_ADDRESS; shown in the success message
     * after the write.
     */
    private int CANPrevious;
    private byte[] ReadConfigResponse;
    /**
     * Section byte sent first by WriteConfiguration; the write response must echo it.
     */
    private byte WriteConfig;
    /**
     * Configuration bytes sent after the section byte by WriteConfiguration, taken from the
     * settings or debug dialog.
     */
    private byte[] WriteConfigData;

    /**
     * Parser of the last checked tachograph or driver card file. FileNameExpander reads it when
     * naming the stored file, and run() clears it when the session ends.
     */
    private TachoParser tachoParser;

    /**
     * Header of one record in a downloaded file, as read by extractG2Record: a type byte, then
     * size and count as big-endian 16-bit values. The record body is size times count bytes.
     */
    class g2RecordHeaderType {

        byte recType;
        short recSize;
        short recCount;

        g2RecordHeaderType() {
            recType = 0x0;
            recSize = 0;
            recCount = 0;
        }

        public void setRecType(byte recType) {
            this.recType = recType;
        }

        public byte getRecType() {
            return recType;
        }

        public void setRecSize(short recSize) {
            this.recSize = recSize;
        }

        public short getRecSize() {
            return recSize;
        }

        public void setRecCount(short recCount) {
            this.recCount = recCount;
        }

        public short getRecCount() {
            return recCount;
        }
    }

    /**
     * One header object reused by every extractG2Record call; getInterfaceVersionIndex reads it
     * right after each call.
     */
    private g2RecordHeaderType g2header = new g2RecordHeaderType();

    /**
     * Main connection. init(null) leaves term and sc null, so the logger comes from Main. cstate
     * is set after init, which had set ConnectToTerminal, so a successful login goes on to load
     * the terminal list.
     */
    TachographRemote() {
        init(null);
        logger = Main.getLogger();
        cstate = State.SendTerminalIds;
    }

    /**
     * Session whose first terminal state is left to the caller: AnalyzeResp sets Socket.tstate
     * right after constructing one, e.g. WaitingDownload or DownloadCard1Data.
     */
    TachographRemote(Terminal t) {
        init(t);
    }

    /**
     * Remote download session covering dd days. The span, detailed speed and interface version
     * choices are copied to the terminal before the session starts at InitializeDownload.
     */
    TachographRemote(Terminal t, int dd, boolean dds, boolean iv) {
        init(t);
        // downloadspan holds seconds: 7 days becomes 604800. ONEDAY is a long, so it makes the
        // product a long, and large day counts do not overflow int.
        downloadspan = dd * Globals.ONEDAY;
        // RequestFrontDownload and RemoteDownloadDataRequest later build their request flags from
        // these terminal settings, not from the arguments.
        t.setDownloaddetailedspeed(dds);
        t.setDownloadTimes(downloadspan);
        t.setDownloadInterfaceVersion(iv);
        tstate = State.InitializeDownload;
    }

    /**
     * Download session that takes the detailed speed and interface version choices from Settings.
     */
    TachographRemote(Terminal t, int dd) {
        this(t, dd, Settings.isDownloadDetailedSpeed(), Settings.isDownloadInterfaceVersion());
    }

    /**
     * Firmware upload session. The file is opened and its size and optional CRC taken here, so
     * StartFWUpload only has to send them.
     */
    TachographRemote(Terminal t, File file) {
        init(t);
        tstate = State.StartFWUpload;
        try {
            fi = new FileInputStream(file.getAbsolutePath());
            fsize = file.length();
            // The CRC is computed only when the terminal's firmware takes one; StartFWUpload then
            // sends 8 header bytes instead of 4.
            if (term.FWUpdateSendCRC()) {
                // Mapping the channel does not move the stream's position, so UploadingFW still
                // starts reading at byte 0 after this.
                fcrc = getCRCFileInputStream(fi);
            } else {
                fcrc = 0;
            }
            t.setStatusMsg(Terminal.MessageType.Info, Globals.Stringformat(Main.messages.getString("StartingFWUpload"), file.getName()));
        } catch (FileNotFoundException ex) {
            // On a missing file fi stays null; the error goes through DisplayError.
            DisplayError(ex.getMessage());
        }
    }

    /**
     * Checks a local tachograph file; same as passing tacho = true.
     */
    TachographRemote(Terminal t, String filename) {
        this(t, filename, true);
    }

    /**
     * Checks a local file instead of downloading. A tachograph file gets the download span from
     * Settings and the state CheckFile; any other file is checked as a driver card with
     * CheckDriverFile.
     */
    TachographRemote(Terminal t, String filename, boolean tacho) {
        init(t);
        this.filename = filename;
        if (tacho) {
            downloadspan = Settings.getTachographDownloadDays() * Globals.ONEDAY;
            tstate = State.CheckFile;
        } else {
            tstate = State.CheckDriverFile;
        }
    }

    /**
     * Session that sends one AT command to the terminal and shows its text reply.
     */
    TachographRemote(Terminal t, byte[] command) {
        init(t);
        ATCommand = command;
        tstate = State.SendATCommand;
    }

    /**
     * Reads configuration section 'section' for the GUI, which shows it and writes it back on OK.
     */
    void setReadConfig(byte section) {
        // Reads configuration section 'section' for the GUI, which shows it and writes it back on
        // OK.
        ReadConfig = section;
        ReadConfigsource = CommProt.CONFIGURATION_SOURCE_GUI;
        tstate = State.ReadConfig;
    }

    /**
     * Maps the whole file read-only and feeds each byte to CRC32 in order. CRC32.update(int) uses
     * only the low 8 bits, so the sign of the byte does not matter. An IOException is logged and 0
     * is returned, the same value used when no CRC is wanted.
     */
    private long getCRCFileInputStream(FileInputStream inputStream) {
        try {
            FileChannel fileChannel = inputStream.getChannel();
            int len = (int) fileChannel.size();
            MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, len);
            int i, cnt;
            CRC32 crc = new CRC32();
            for (cnt = 0; cnt < len; cnt++) {
                i = buffer.get(cnt);
                crc.update(i);
            }
            return crc.getValue();
        } catch (IOException ex) {
            logger.error("getCRCFileInputStream : ", ex);
        }
        return 0;
    }

    /**
     * Keeps the card and command in single fields and queues ExecuteCompanyCardCommand. The queued
     * state runs only when the Waiting state gets an empty read and polls wstate, and it uses
     * whatever card and command were set last.
     */
    public void AddCompanyCard(CompanyCard c, byte command) {
        compcard = c;
        compcardcommand = command;
        wstate.add(State.ExecuteCompanyCardCommand);
    }

    /**
     * Queues each card number once. Every new number adds one UpdateDriverDisplayError state, and
     * that step sends one queued card per run.
     */
    public void UpdateDriverCardDisplayError(String cardnumber) {
        if (!UpdateDriverCardDislpayError.contains(cardnumber)) {
            UpdateDriverCardDislpayError.add(cardnumber);
            wstate.add(State.UpdateDriverDisplayError);
        }
    }

    /**
     * Guards every download step. A roaming terminal is stopped unless Settings allow roaming
     * downloads: the download is delayed, a notification is sent, the terminal state becomes 0x01
     * and the loop goes to Break. false tells the caller to return at once.
     */
    private boolean CheckRoamingDownload() {
        if (term.isRoaming() && !Settings.isDownloadRoaming()) {
            term.DelayDownload(false);
            SendNotification(Main.messages.getString("CantDownloadTachographInRoaming"));
            term.setTerminalState((byte) 0x01);
            state = State.Break;
            return false;
        }
        return true;
    }

    /**
     * Common reset for all constructors. With a terminal it takes that terminal's logger and a
     * free smart card reader of its company; without one, term, sc and logger are left for the
     * caller. cstate ConnectToTerminal means a terminal session links to its terminal right after
     * login.
     */
    private void init(Terminal t) {
        if (t != null) {
            term = t;
            logger = t.logger;
            sc = t.getCompany().getFreeSmartCardReader(t, false);
        }
        // The retry counters start at 0 for every session; errorcount in particular is shared by
        // sequence, authentication and CAN error limits.
        errorcount = 0;
        crcerrorcount = 0;
        apduerror = 0;
        waitingdownloadcount = 0;
        cstate = State.ConnectToTerminal;
        // Fresh queues per instance, so display-error requests and queued states of one session
        // never reach another.
        UpdateDriverCardDislpayError = new LinkedList<String>();
        wstate = new LinkedList<State>();
    }

    /**
     * Thread body. It lets the next connection error show one tray message (DisplayError clears
     * the flag), runs the loop, pauses 100 ms, closes the connection, wakes waiters and ends in
     * state Close.
     */
    @Override
    public void run() {
        try {
            Main.displayconnectionerror = true;
            // Any exception from the loop is only logged, so the close and notify steps below
            // still run.
            TachographStateMachine();
        } catch (Exception ex) {
            logger.error("TachographStateMachine : ", ex);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            logger.error("TachographStateMachine sleep : ", ex);
        }
        // Close runs before notify, so a thread woken below already sees the connection closed and
        // state Break.
        Close();
        // Wakes any thread blocked in wait() on this instance.
        synchronized (this) {
            notify();
        }
        try {
            tachoParser = null;
            // finalize is called directly here; a Throwable from it is only logged.
            finalize();
        } catch (Throwable e) {
            Main.getLogger().error("finalize()", e);
        }
        // Close is set last, after Close() forced Break, so a finished session can be told apart
        // from one still in its loop.
        state = State.Close;
    }

    /**
     * Forces state to Break before closing. com is still null if the connection was never
     * created, and the NullPointerException from that case is swallowed. logedin is cleared only
     * for the instance without a terminal.
     */
    public void Close() {
        if (term == null) {
            logedin = false;
        }
        try {
            state = State.Break;
            if (fi != null) {
                fi.close(); // the firmware file of an upload, finished or not
            }
            // Closes the server connection; a CommException or IOException is passed to
            // DisplayError.
            com.Close();
        } catch (CommException | IOException ex) {
            DisplayError(ex.getMessage());
        } catch (NullPointerException e) {
        }
    }

    /**
     * Reports the lost connection through Main.ConnectionError(true) and ends the loop at once.
     */
    public void Disconnected() {
        Main.ConnectionError(true);
        state = State.Break;
    }

    /**
     * Main loop. Every session starts at ConnectToServer; the identification reply leads to
     * SendUsernamePassword, the login reply to cstate, and CONNECTED_TO_TERMINAL to tstate. Each
     * pass runs the step for the current state, and the step or the reply it reads chooses the
     * next one.
     */
    public void TachographStateMachine() {
        state = State.ConnectToServer;
        do {
            switch (state) {
                case ConnectToServer:
                    ConnectToServer();
                    break;
                case SendUsernamePassword:
                    SendUsernamePassword();
                    break;
                case ConnectToTerminal:
                    ConnectToTerminal();
                    break;
                case SendTerminalIds:
                    SendTerminalIds();
                    break;
                case TerminalListLoaded:
                    TerminalListLoaded();
                    break;
                case SendCompanyCards:
                    SendCompanyCards();
                    break;
                case CompanyCardsSent:
                    CompanyCardsSent();
                    break;
                case SendDriverCards:
                    SendDriverCards();
                    break;
                case ExecuteCompanyCardCommand:
                    ExecuteCompanyCardCommand();
                    break;
                case UpdateDriverDisplayError:
                    UpdateDriverDisplayError();
                    break;
                case SendSmartCardReaderCount:
                    SendSmartCardReaderCount();
                    break;
                case CompanyCardChange:
                    CompanyCardChange();
                    break;
                case ReadCurrentTachographDownload:
                    ReadCurrentTachographDownload();
                    break;
                case InitializeDownload:
                    // A front-download terminal gets one request and the terminal does the
                    // download itself; a firmware too old for it ends the session. Otherwise the
                    // remote authentication path starts with TesterPresent.
                    if (term != null && term.isFrontdownload()) {
                        if (term.FrontDownloadAvailable()) {
                            RequestFrontDownload();
                        } else {
                            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("ToOldFW"));
                            ClearDownload(term);
                            state = State.Break;
                        }
                    } else {
                        SendTesterPresent();
                    }
                    break;
                case StartRemoteSession:
                    StartRemoteSession();
                    break;
                case RemoteCompanyCardReady:
                    RemoteCompanyCardReady();
                    break;
                case CompanyCardToVUDataNoData:
                    CompanyCardToVUData();
                    break;
                case CompanyCardToVUData:
                    CompanyCardToVUData(apdu);
                    break;
                case CloseRemoteAuthentication:
                    CloseRemoteAuthentication();
                    break;
                case RemoteDownloadDataRequest:
                    RemoteDownloadDataRequest();
                    break;
                case UpdateCompanyCard:
                    UpdateCompanyCard();
                    break;
                case Authentificated:
                    Authentificated();
                    break;
                case AuthenticationFailed:
                    AuthenticationFailed();
                    break;
                case RequestTransferExit:
                    RequestTransferExit();
                    break;
                case DownloadTachographData:
                    ReadData();
                    break;
                case DownloadCard1Data:
                    ReadCardData(1);
                    break;
                case DownloadCard2Data:
                    ReadCardData(2);
                    break;
                case DownloadComplete:
                    DownloadComplete();
                    break;
                case AbortDownload:
                    AbortDownload();
                    break;
                case DeleteTachographData:
                    // A terminal that can format its file system gets one format instead of
                    // separate deletes of tachograph and card data.
                    if (term.FormatAvailable()) {
                        state = State.FormatFileSystem;
                    } else {
                        DeleteTachographData();
                    }
                    break;
                case DeleteCard1Data:
                    if (term.FormatAvailable()) {
                        state = State.FormatFileSystem;
                    } else {
                        DeleteCardData(1);
                    }
                    break;
                case DeleteCard2Data:
                    if (term.FormatAvailable()) {
                        state = State.FormatFileSystem;
                    } else {
                        DeleteCardData(2);
                    }
                    break;
                // Without format support all delete flags are set through setDeleteAll() and the
                // separate deletes run, starting with the tachograph data.
                case FormatFileSystem:
                    if (term.FormatAvailable()) {
                        FormatFileSystem();
                    } else {
                        term.setDeleteAll();
                        state = State.DeleteTachographData;
                    }
                    break;
                case StartFWUpload:
                    StartFWUpload();
                    break;
                case UploadingFW:
                    UploadingFW();
                    break;
                case UploadComplete:
                    UploadComplete();
                    break;
                case Restart:
                    Restart();
                    break;
                case DownloadLogfile:
                    DownloadLogfile();
                    break;
                case CheckOnlineStatus:
                    CheckOnlineStatus();
                    break;
                case GetAPList:
                    GetAPList();
                    break;
                case SetAPList:
                    SetAPList();
                    break;
                case KeepAliveConnection:
                    KeepAliveConnection();
                    break;
                // Sends again the last remembered command (send, source, dest, param, seq) and
                // returns to the state that was current before SetResendState. This needs a live
                // connection, a command to resend, a terminal and a terminal state other than 0;
                // otherwise the session ends with the socket closed message.
                case Resend:
                    if (com.isConnected() && send != null && term != null && term.getTerminalState() != 0) {
                        state = prevstate;
                        SendAnalyzeResp(send, source, dest, param, seq, Globals.ResponseTimeout);
                    } else {
                        state = State.Break;
                        if (term != null) {
                            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("SocketClosed"));
                        }
                    }
                    break;
                // Reads again without sending; used after a responsePending (0x78) answer and
                // after the first repeated sequence.
                case WaitResponse:
                    logger.info(Main.messages.getString("WaitResponse"));
                    AnalyzeResp(Globals.ResponseTimeout);
                    break;
                // Each pass reads once for up to ResponseTimeout. If the read left the state
                // unchanged, a terminal that reports download status is asked for it on every
                // pass. Otherwise, once the passes add up to the keep-alive time, a round ends
                // with an online check, and after enough rounds the download starts again.
                case WaitingDownload:
                    waitingdownload++;
                    logger.info(Main.messages.getString("WaitDownload"));
                    AnalyzeResp(Globals.ResponseTimeout);
                    if (state == State.WaitingDownload) {
                        if (term.DownloadStatusAvailable()) {
                            CheckDownloadStatus();
                            waitingdownload = 0;
                            waitingdownloadcount++;
                        } else if (waitingdownload >= Settings.getKeepAliveTime() / (Globals.ResponseTimeout / 1000)) {
                            waitingdownload = 0;
                            waitingdownloadcount++;
                            // Round limit = CheckTerminalsDownloadingWaitingTime / (keep-alive
                            // minutes); with a keep-alive of 300 s that divides by 5. Below the
                            // limit the terminal is asked whether it is online; at the limit the
                            // count starts over and InitializeDownload asks for the download
                            // again.
                            if (Globals.CheckTerminalsDownloadingWaitingTime / (Settings.getKeepAliveTime() / 60) > waitingdownloadcount) {
                                CheckOnlineStatus();
                            } else {
                                waitingdownloadcount = 0;
                                state = State.InitializeDownload;
                            }
                        }
                    }
                    break;
                // Idle state of the main connection. AnalyzeResp adds to timeout on each empty
                // read and then starts the next queued request from wstate, if any. After the
                // keep-alive time in empty reads a keep-alive packet is sent.
                case Waiting:
                    AnalyzeResp(Globals.MainWaitTimeout);
                    // For example a keep-alive of 300 s and a MainWaitTimeout of 5000 ms send a
                    // keep-alive after 300 / 5 = 60 empty reads.
                    if (timeout >= Settings.getKeepAliveTime() / (Globals.MainWaitTimeout / 1000)) {
                        timeout = 0;
                        state = State.KeepAliveConnection;
                    }
                    break;
                case CheckFile:
                    // CheckTachographFile may choose the next state itself (e.g. through
                    // CheckDownloadCards); the session ends here only if it did not.
                    CheckTachographFile(filename);
                    if (state == State.CheckFile) {
                        state = State.Break;
                    }
                    break;
                case CheckDriverFile:
                    // true means a driver card signature error or missing signature; the error
                    // message is sent before the session ends.
                    if (CheckDriverFile(filename)) {
                        SendError(Main.messages.getString("DriverCardSignatureError"));
                    }
                    if (state == State.CheckDriverFile) {
                        state = State.Break;
                    }
                    break;
                // Sends the current parameter request, then moves the RDI iterator. At the end
                // RDI.next() throws NoSuchElementException, and the loop shows the collected
                // values and ends.
                case ReadParameter:
                    ReadParameter();
                    try {
                        RDI.next();
                    } catch (NoSuchElementException ex) {
                        RDI.viewMap();
                        state = State.Break;
                    }
                    break;
                case ReadStatus:
                    // Only for a connected terminal whose state is not 0; it waits 300 ms, then
                    // asks for the download status.
                    if (com.isConnected() && term.getTerminalState() != 0) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ex) {
                            logger.error("ReadStatus sleep : ", ex);
                        }
                        CheckDownloadStatus();
                        if (state == State.ReadStatus) {
                            // A terminal left in state 64 (0x40, the state reported with the
                            // no-response-from-CAN message) that does not change its CAN address
                            // by itself gets its settings read, so the CAN_ERROR path can reset
                            // the address.
                            if (com.isConnected() && term.getTerminalState() == 64 && !term.AutomaticCANchange() && term.TerminalSettingsAvailable()) {
                                ReadConfig = CommProt.CONFIGURATION_SECTION_SETTINGS;
                                ReadConfigsource = CommProt.CONFIGURATION_SOURCE_CAN_ERROR;
                                state = State.ReadConfig;
                            } else {
                                state = State.Break;
                            }
                        }
                    } else {
                        state = State.Break;
                    }
                    break;
                case SendATCommand:
                    SendATCommand();
                    break;
                case ReadConfig:
                    ReadConfiguration();
                    break;
                case WriteConfig:
                    WriteConfiguration();
                    break;
                // The loop only comes back to Break when term is non-null and a delete flag is
                // still set. An online terminal then gets the pending delete; an offline one
                // (state 0) has its delete flags cleared, which ends the loop.
                case Break:
                    if (term.getTerminalState() != 0) {
                        if (term.isDeletetachograph()) {
                            state = State.DeleteTachographData;
                        } else if (term.isDeletecard1()) {
                            state = State.DeleteCard1Data;
                        } else if (term.isDeletecard2()) {
                            state = State.DeleteCard2Data;
                        }
                    } else {
                        term.clearDeleteDownload();
                    }
                    break;
                default:
                    state = State.Break;
                    break;
            }
            // keep running while pending delete requests remain
        } while (state != State.Break || (term != null && (term.isDeletetachograph() || term.isDeletecard1() || term.isDeletecard2())));
        // After the loop the reader is released for this terminal and the check time stored. If
        // the terminal is still online and the reader is free, DelayDownload(true) is called.
        if (term != null) {
            if (sc != null) sc.clearWorking(term);
            term.setTerminalLastChecked();
            if (term.getTerminalState() != 0 && sc != null && sc.isFree(term, false)) {
                term.DelayDownload(true);
            }
        }
    }

    /**
     * Keeps the current state so the Resend state can return to it after sending the same command
     * again.
     */
    protected void SetResendState() {
        prevstate = state;
        state = State.Resend;
    }

    /**
     * Opens the connection and waits for the server's first packet. A terminal with its own server
     * address and port uses them; otherwise Settings decide. On failure the main connection is
     * marked disconnected, checkServerSettings switches port or secure mode for the next attempt,
     * and the session ends.
     */
    protected void ConnectToServer() {
        try {
            if (term != null && term.getServertaddress().length() > 0 && term.getServerport() > 0) {
                com = new CommProt(term.getServertaddress(), term.getServerport(), logger, Settings.isSecure());
            } else {
                com = new CommProt(Settings.getServerName(), Settings.getServerPort(), logger, Settings.isSecure());
            }
            String info = "";
            if (term != null) {
                info += "Terminal State: 0x" + Globals.getHexString(term.getTerminalState());
                info += " isManualdownload: " + term.isManualdownload();
                info += " isWebinitializeddownload: " + term.isWebinitializeddownload();
                info += " isCompanydownload: " + term.isCompanydownload();
                info += " isDontupdatedownloaddate: " + term.isDontupdatedownloaddate();
                info += " isDownloaddetailedspeed: " + term.isDownloaddetailedspeed();
                info += " isDownloadeventsandfaults: " + term.isDownloadeventsandfaults();
                info += " isDownloadtechnicaldata: " + term.isDownloadtechnicaldata();
                info += " isFrontdownload: " + term.isFrontdownload();
                info += " getDownloadTachograph: " + term.isDownloadTachograph();
                info += " getTachographLastDownloaded: " + term.getTachographDownloadedFormatString();
                info += " getTachographDownloadStart: " + term.getTachographDownloadStartFormatString();
                info += " getTachographDownloadDays: " + term.getTachographDownloadDays();
                info += " getTachographDownloadEnd: " + Globals.getFormatedDayHour(term.getTachographDownloadEnd(), false);
                info += " getTachographNextDownload: " + term.getTachographNextDownloadDateFormatString();
                info += " getDownloadfrom: " + term.getDownloadfrom();
                info += " getDownloadto: " + term.getDownloadto();
                info += " getDownloadfrom: " + Globals.getFormatedDayHour(term.getDownloadfrom() * 1000l, false);
                info += " getDownloadto: " + Globals.getFormatedDayHour(term.getDownloadto() * 1000l, false);
                info += " getDownloadCard1: " + term.isDownloadCard1();
                info += " getDownloadCard2: " + term.isDownloadCard2();
                info += " getCardLastDownloadDateFormatString: " + term.getCardLastDownloadDateFormatString();
                info += " getCardNextDownloadDateFormatString: " + term.getCardNextDownloadDateFormatString();
                info += " SendingDriverCardChange: " + term.SendingDriverCardChange();
                info += " getFw: " + term.getFw();
                info += " getType: " + term.getType();
                info += " getCarddownloadinterval: " + term.getCarddownloadinterval();
                info += " isDeletetachograph: " + term.isDeletetachograph();
                info += " isDeletecard1: " + term.isDeletecard1();
                info += " isDeletecard2: " + term.isDeletecard2();
                info += " isIgnition: " + term.isIgnition();
                info += " isRoaming: " + term.isRoaming();
            }
            // The chosen next states and the queued requests are logged along with the terminal
            // flags, so each connection attempt records what the session was meant to do.
            if (tstate != null) {
                info += " tstate: " + tstate.toString();
            }
            if (cstate != null) {
                info += " cstate: " + cstate.toString();
            }
            if (wstate != null) {
                info += " wstate: " + wstate.toString();
            }
            if (info.length() > 0) {
                logger.info(info);
            }
            // AnalyzeResp replaces resp with the data of the packet it reads.
            resp = new byte[30];
            // The awaited packet is the server's identification; its handler moves on to
            // SendUsernamePassword.
            AnalyzeResp(Globals.ResponseTimeout);
        } catch (CommException ex) {
            logger.error(ex.getMessage());
            String server;
            if (term != null && term.getServertaddress().length() > 0 && term.getServerport() > 0) {
                server = term.getServertaddress() + ":" + term.getServerport();
            } else {
                server = Settings.getServerName() + ":" + Settings.getServerPort();
                Disconnected();
            }
            DisplayError(ErrorMessages.Error.fromMessage("CantConnectToServer", server));
            checkServerSettings();
            state = State.Break;
        }
    }

    /**
     * Sends username, password, version, smart card reader state and download intervals.
     */
    private void SendUsernamePassword() {
        // An empty password makes the settings load again before the login is built.
        if (Settings.getPassword().isEmpty())
            Settings.Load();
        byte[] username = Settings.getUsername().getBytes(StandardCharsets.UTF_8);
        byte[] password = Settings.getPassword().getBytes(StandardCharsets.UTF_8);
        byte[] version = Main.GetVersionStr().getBytes(StandardCharsets.UTF_8);
        byte main;
        if (term == null)
            main = 1;
        else
            main = 0;
        int index = 0;
        // Layout: username, 0, password, 0, version, 0, one flag byte, two 4-byte intervals and
        // the main byte, so 13 bytes more than the three strings. For example "user", "pw" and
        // "1.0" give 4 + 2 + 3 + 13 = 22 bytes.
        send = new byte[username.length + password.length + version.length + 13];
        System.arraycopy(username, 0, send, index, username.length);
        index += username.length;
        send[index++] = (byte) 0x00;
        System.arraycopy(password, 0, send, index, password.length);
        index += password.length;
        send[index++] = (byte) 0x00;
        System.arraycopy(version, 0, send, index, version.length);
        index += version.length;
        send[index++] = (byte) 0x00;
        //Reader and card connection flags
        send[index] = 0;
        // Bit 0 says this session has a smart card reader, bit 1 that a card is connected in it;
        // e.g. a reader with a card gives 0x03.
        if (sc != null) {
            send[index] |= 0x01;
        }
        if (sc != null && sc.isCardConnected()) {
            send[index] |= 0x02;
        }
        index++;
        Globals.WriteLongToArray(Settings.getTachographDownloadDaysInterval(), send, index);
        index += 4;
        Globals.WriteLongToArray(Settings.getCardDownloadDaysInterval(), send, index);
        index += 4;
        // 1 marks the main connection (no terminal), 0 a terminal session.
        send[index] = main;
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_CONNECTING, (byte) 0x00, Globals.ResponseTimeout);
    }

    /**
     * Sends connect to terminal
     */
    private void ConnectToTerminal() {
        // The reply CONNECTED_TO_TERMINAL moves the loop to tstate; the not-connected, access
        // denied, busy and not-in-database replies end the session.
        send = term.getIDBytes();
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_CONNECT_TO_TERMINAL, (byte) 0x00, Globals.ResponseTimeout);
    }

    /**
     * Requests the terminal ids that belong to the company.
     */
    private void SendTerminalIds() {
        // The request with seq 0 carries the company serial number and marks the list as loading;
        // any other seq sends an empty body.
        if (seq == 0 && Settings.getCompanySerialNumber() != null) {
            Main.LoadingList = true;
            Globals.setTrayIconToolTip(Main.ClientTerminalList, Main.GetName() + Main.messages.getString("LoadingTerminalsTrayIconTitle"));
            send = Settings.getCompanySerialNumber();
        } else
            send = new byte[0];
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_TERMINAL_IDS, seq, Globals.ResponseTimeout);
    }

    /**
     * Terminal list loaded. Continue with sending the smart card reader count.
     */
    private void TerminalListLoaded() {
        // Driver cards are loaded by now, since the driver card list is what leads here.
        Main.DataLoaded();
        state = State.SendSmartCardReaderCount;
    }

    /**
     * Requests all company card numbers with serial numbers.
     */
    private void SendCompanyCards() {
        // The tray tooltip is set only for the first request (seq 0).
        if (seq == 0) {
            Globals.setTrayIconToolTip(Main.ClientCompanyList, Main.GetName() + Main.messages.getString("LoadingCompanyCardsTrayIconTitle"));
        }
        send = new byte[0];
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_ALL_COMPANY_CARDS_V2, seq, Globals.ResponseTimeout);
    }

    /**
     * Company card list loaded.
     */
    private void CompanyCardsSent() {
        // A reader without a card gets it connected, and another reader report is queued on the
        // main connection so the server sees the new card. The expiry warning is checked after
        // connecting.
        if (!sc.isCardConnected()) {
            Globals.setTrayIconToolTip(Main.ClientSmartCardList, Main.GetName() + Main.messages.getString("ReadingSmartcards"));
            //connect to smart card
            sc.ConnectToCard();
            // ** Send smart card reader count again after card connect **/
            Main.Mainconnection.wstate.add(State.SendSmartCardReaderCount);
            if (sc.getCompanycard() != null && sc.getCompanycard().isCardExpired())
                Globals.showMessageDialog(null, Globals.Stringformat(Main.messages.getString("CompanyCardProbablyExpired"), sc.getCompanycard().getCardNumber()), Main.messages.getString("CompanyCardExpired"), 0);
        }
        // The terminal list is asked for next, starting again at sequence 0.
        seq = 0;
        state = State.SendTerminalIds;
    }

    /**
     * Requests all drivercard numbers with serial numbers.
     */
    private void SendDriverCards() {
        if (seq == 0) {
            Globals.setTrayIconToolTip(Main.ClientDriverCardList, Main.GetName() + Main.messages.getString("LoadingDriverCardsTrayIconTitle"));
        }
        send = new byte[0];
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_DRIVER_CARDS, seq, Globals.ResponseTimeout);
    }

    /**
     * Executes the selected company card command.
     */
    private void ExecuteCompanyCardCommand() {
        // Layout: command byte, company serial number from byte 1, company card number from byte
        // 9; 1 + 8 + 16 = 25 bytes, so the serial must fit in 8 bytes and the card number in 16.
        send = new byte[25];
        send[0] = compcardcommand;
        byte[] temp = compcard.getCompanySerialNumber();
        System.arraycopy(temp, 0, send, 1, temp.length);
        temp = compcard.getCompanyCard().getBytes();
        System.arraycopy(temp, 0, send, 9, temp.length);
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_EXECUTE_COMPANY_CARD_COMMAND, seq, Globals.ResponseTimeout);
    }

    /**
     * Sends whether the display error is shown for the next queued driver card.
     */
    private void UpdateDriverDisplayError() {
        // One card per run. An empty queue goes back to Waiting without sending.
        String cardnumber = UpdateDriverCardDislpayError.poll();
        if (cardnumber == null) {
            state = State.Waiting;
            return;
        }
        byte[] temp = cardnumber.getBytes();
        int len = temp.length;
        // The card number bytes are followed by one flag byte: 1 when that driver card shows a
        // display error, else 0.
        send = new byte[len + 1];
        System.arraycopy(temp, 0, send, 0, temp.length);
        // DriverCard.getDriverCardbyCardNumber must find the queued number here.
        if (DriverCard.getDriverCardbyCardNumber(cardnumber).isDisplayError())
            send[len] = 1;
        else
            send[len] = 0;
        // Sent without reading a reply, so several queued cards go out on consecutive passes.
        SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DISPLAY_ERROR, seq);
        if (UpdateDriverCardDislpayError.isEmpty())
            state = State.Waiting;
        else
            state = State.UpdateDriverDisplayError;
    }

    /**
     * Send smart card reader values and, if a card is connected, its data.
     */
    private void SendSmartCardReaderCount() {
        // Two packets with the same parameter and no reply read: seq 0 carries all reader values,
        // seq 1 this session's reader change data when a card is connected.
        send = SmartCardReaders.getSmartCardValues();
        seq = 0;
        SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_COMPANY_CARD_CHANGE, seq);
        seq++;
        if (sc.isCardConnected()) {
            send = sc.getSmartCardChange();
            SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_COMPANY_CARD_CHANGE, seq);
        }
        // seq is back at 0 so the next queued request starts a fresh sequence.
        seq = 0;
        state = State.Waiting;
    }

    /**
     * Add smart card reader to the change queue if it isn't already in it and queue the CompanyCardChange state.    <br>
     *
     * @param smartcard Smart card reader
     */
    public void AddCompanyCardChange(SmartCardReaderNode smartcard) {
        // A null queue drops the request. A reader already waiting in the queue is not added or
        // queued a second time.
        if (CardReaderChange != null && (CardReaderChange.isEmpty() || !CardReaderChange.contains(smartcard))) {
            CardReaderChange.add(smartcard);
            wstate.add(State.CompanyCardChange);
        }
    }

    /**
     * Sends the next queued smart card reader change.
     */
    private void CompanyCardChange() {
        // Sends one reader change with seq 1 and reads no reply. The state stays CompanyCardChange
        // until the queue is empty, so one change goes out per pass.
        if (!CardReaderChange.isEmpty()) {
            SmartCardReaderNode reader = CardReaderChange.poll();
            send = reader.getSmartCardChange();
            SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_COMPANY_CARD_CHANGE, (byte) 0x01);
        }
        seq = 0;
        if (CardReaderChange.isEmpty())
            state = State.Waiting;
    }

    /**
     * Starts reading data of the current tachograph download.
     */
    private void ReadCurrentTachographDownload() {
        // seq 0 asks for the header of the data already on the terminal; its handler compares that
        // download time with the last stored one before reading any chunks.
        seq = 0;
        ReadData();
    }

    /**
     * Aborts the download when the smart card reader is locked by another terminal.
     */
    private boolean CheckSmartCard() {
        // A missing reader, or one locked to another terminal, counts as busy. A true result has
        // already set AbortDownload, so callers must return at once.
        if (sc == null || !sc.isFree(term, false)) {
            SendNotification(Main.messages.getString("SmartCardReaderBusy"));
            smartcardbusy = true;
            term.setTerminalState((byte) 1);
            state = State.AbortDownload;
            return true;
        }
        return false;
    }

    /**
     * Sends TesterPresent to the terminal.
     */
    private void SendTesterPresent() {
        if (!CheckRoamingDownload())
            return;
        // ** Abort download, smartcart in use ** //
        if (CheckSmartCard())
            return;
        // 32 is kept as the terminal state while authentication runs; the reply 0x7E 0x00 leads to
        // StartRemoteSession in AnalyzeCANResp.
        term.setTerminalState((byte) 32);
        send = new byte[2];
        send[0] = 0x3E; //TesterPresent
        send[1] = 0x00;
        // ** Send smart card reader notification, Initialize remote session ** //
        SendNotification(Main.messages.getString("InitializeRemoteSession"));
        SendAnalyzeResp(send);
    }

    /**
     * Starts the diagnostic session with the terminal.
     */
    private void StartRemoteSession() {
        if (!CheckRoamingDownload())
            return;
        // ** Abort download, smartcart in use ** //
        if (CheckSmartCard())
            return;
        // The tachograph's answer 0x50 0x7E leads to RemoteCompanyCardReady.
        term.setTerminalState((byte) 32);
        send = new byte[2];
        send[0] = 0x10; //Start diagnostic session - Start communication
        send[1] = 0x7E;
        SendAnalyzeResp(send);
    }

    /**
     * Request front download with download period and download types.
     */
    private void RequestFrontDownload() {
        // Front download: the terminal downloads by itself, so one request is sent and the session
        // then waits in WaitingDownload.
        if (!CheckRoamingDownload())
            return;
        // The flags below are built after card 2 is cleared.
        term.clearDownloadCard2();
        send = new byte[13];
        // Company and web-initialized downloads keep their own period. Only other downloads take
        // it from downloadspan.
        if (!term.isCompanydownload() && !term.isWebinitializeddownload())
            term.setDownloadTimes(downloadspan);
        // 13 bytes: current time in seconds, from and to in seconds, and a flag byte.
        Globals.WriteLongToArray(System.currentTimeMillis() / 1000, send, 0);
        Globals.WriteLongToArray(term.getDownloadfrom(), send, 4);
        Globals.WriteLongToArray(term.getDownloadto(), send, 8);
        //Download types
        if (term.CanDisableTechnicalDataDownload())
            send[12] = (byte) ((term.isDownloadTachograph() ? 1 : 0) | (term.isDownloadCard1() ? 2 : 0)
                    | (term.isDownloadCard2() ? 4 : 0) | (term.isDownloaddetailedspeed() ? 16 : 0)
                    | (term.isDownloadeventsandfaults() ? 0 : 32) | (term.isDownloadtechnicaldata() ? 0 : 64));
        else
            send[12] = (byte) ((term.isDownloadTachograph() ? 1 : 0) | (term.isDownloadCard1() ? 2 : 0)
                    | (term.isDownloadCard2() ? 4 : 0) | (term.isDownloaddetailedspeed() ? 16 : 0));
        seq = 0;
        // No reply is read here; WaitingDownload reads the terminal's later packets. If the send
        // fails, SendCommand has already chosen the state.
        if (SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_AUTHENTIFICATED, seq)) {
            if (term.isDownloadTachograph() && (term.isDownloadCard1() || term.isDownloadCard2())) {
                SendSuccess(Main.messages.getString("RequestDownloadAll"));
            } else if (term.isDownloadTachograph()) {
                SendSuccess(Main.messages.getString("RequestDownloadTachograph"));
            } else if (term.isDownloadCard1() || term.isDownloadCard2()) {
                SendSuccess(Main.messages.getString("RequestDownloadDriverCard"));
            }
            // 2 is the terminal state kept while waiting for the terminal to finish.
            term.setTerminalState((byte) 2);
            state = State.WaitingDownload;
        }
    }

    /**
     * Create 5 byte header
     *
     * @param b Last header byte
     */
    private void CreateHeader(int b) {
        // send must already be allocated with at least 5 bytes; the routine data starts at index
        // 5. AnalyzeCANResp expects the start routine answer 0x71 to repeat 0x01, 0x01, 0x80
        // before it reads the status byte at index 4.
        send[0] = 0x31; //RoutineControl - Routine
        send[1] = 0x01; //StartRoutine
        send[2] = 0x01; //Routine ID High Byte
        send[3] = (byte) 0x80; //Routine Id Low Byte
        // Step byte: 0x01 sends the card ATR, 0x03 card data, 0x07 the download request, 0x09
        // closes the authentication.
        send[4] = (byte) b;
    }

    /**
     * Send connected company card ATR.
     */
    private void RemoteCompanyCardReady() {
        // The card work is done while holding this instance's lock: connect if needed, check the
        // reader is free, mark it working, maybe change protocol, then reconnect.
        synchronized (this) {
            logger.info("synchronized started");
            if (!sc.isCardConnected()) {
                //Connect to one company card
                boolean connected = sc.ConnectToCard();
                // With no card, the download flags are reset and the tachograph is told the
                // download is aborted.
                if (!connected) {
                    ClearDownload(term);
                    state = State.AbortDownload;
                    return;
                }
            }
            // ** Abort download, smartcart in use ** //
            if (CheckSmartCard())
                return;
            sc.setWorking(term);
            // Every second counted error (2, 4, 6, ...) tries another card protocol; e.g.
            // errorcount 2 with "T=0" switches to "T=1". From "*" it picks the one opposite the
            // reader's current protocol (0 gives T=1, 1 gives T=0, any other value except 2 gives
            // T=0); 2 keeps "*".
            if (errorcount > 0 && (errorcount % 2 == 0)) {
                switch (CardProtocol) {
                    case "*":
                        switch (sc.getCardProtocol()) {
                            case 0:
                                CardProtocol = "T=1";
                                logger.info("Changing card protocol from * to T=1");
                                break;
                            case 1:
                                CardProtocol = "T=0";
                                logger.info("Changing card protocol from * to T=0");
                                break;
                            case 2:
                                logger.info("Won't change card protocol because it is direct connection.");
                                break;
                            default:
                                CardProtocol = "T=0";
                                logger.info("Changing card protocol from {} to T=0", sc.getCardProtocol());
                                break;
                        }
                        break;
                    case "T=0":
                        CardProtocol = "T=1";
                        logger.info("Changing card protocol from T=0 to T=1");
                        break;
                    case "T=1":
                        CardProtocol = "T=0";
                        logger.info("Changing card protocol from T=1 to T=0");
                        break;
                    default:
                        logger.info("Changing card protocol from {} to *", CardProtocol);
                        CardProtocol = "*";
                        break;
                }
            }
            //Reconnect card
            sc.RecconnectCard(CardProtocol);
            logger.info("synchronized ended");
        }
        // The ATR goes to the tachograph after the 5-byte header with step 0x01.
        byte[] atrb = sc.getATRBytes();
        send = new byte[5 + atrb.length];
        System.arraycopy(atrb, 0, send, 5, atrb.length);
        CreateHeader(0x01);
        SendAnalyzeResp(send);
        SendNotification(Main.messages.getString("StartRemoteSession"));
    }

    /**
     * Sends the header without company card response data.
     */
    private void CompanyCardToVUData() {
        // Sent when the tachograph reports status 0x02: the step 0x03 header with no card data.
        send = new byte[5];
        CreateHeader(0x03);
        SendAnalyzeResp(send);
    }

    /**
     * Sends the APDU to the company card and forwards the card response.
     *
     * @param apdu Apdu data
     */
    private void CompanyCardToVUData(byte[] apdu) {
        // A null card response aborts the download and sends an error whose sequence byte is 1.
        byte[] rapdu = sc.getCommandResponseBytes(apdu, logger);
        if (rapdu == null) {
            state = State.AbortDownload;
            SendError(Main.messages.getString("SmartCardError"), 1);
            return;
        }
        logger.info("CARD : {}", Globals.getHexString(rapdu));
        // Two-byte status words are handled before forwarding. 6A82 reconnects the card with the
        // same protocol; 6A00 is rewritten to 6A88; 6E00 switches protocol to the opposite of the
        // reader's current one (0 to T=1, 1 to T=0) and reconnects. In every case the response is
        // still forwarded.
        if (rapdu.length == 2) {
            if (rapdu[0] == 0x6A && rapdu[1] == (byte) 0x82) {
                logger.error(Main.messages.getString("FileNotFound"));
                sc.Close();
                sc.RecconnectCard(CardProtocol);
            } else if (rapdu[0] == 0x6A && rapdu[1] == 0x00) {
                logger.error("6A00 received change it to 6A88");
                rapdu[1] = (byte) 0x88;
            } else if (rapdu[0] == 0x6E && rapdu[1] == 0x00) {
                if (sc.getCardProtocol() == 0)
                    CardProtocol = "T=1";
                else if (sc.getCardProtocol() == 1)
                    CardProtocol = "T=0";
                sc.Close();
                sc.RecconnectCard(CardProtocol);
            }
        }
        byte[] CardIdentification;
        // A response of at least 142 bytes starting 0x81 0x81 0x8B holds 139 bytes of card
        // identification from offset 3; these update the stored company card and its expiry date.
        if (rapdu.length >= 142 && rapdu[0] == (byte) 0x81 && rapdu[1] == (byte) 0x81 && rapdu[2] == (byte) 0x8B) {
            CardIdentification = new byte[139];
            System.arraycopy(rapdu, 3, CardIdentification, 0, 139);
            logger.info("CardIdentification :{}", Globals.getHexString(CardIdentification));
            if (sc.getCompanycard() != null) {
                sc.getCompanycard().UpdateCompanyCardData(CardIdentification);
                // Whole days until expiry, cut toward zero; e.g. 10.6 days gives 10.
                long expdays = (sc.getCompanycard().getCardExpiryDate() - System.currentTimeMillis()) / Globals.ONEDAYmS;

                // Under 7 days shows an error dialog that counts down 20 and a tray error; under
                // 30 days the same as a warning.
                if (expdays < 7) {
                    String msg = Globals.Stringformat(Main.messages.getString("CompanyCardWillExpire"), Settings.getCompanyCard(), expdays);
                    Globals.showMessageDialogCountDown(Main.MainWindow, msg, Main.GetName() + Main.messages.getString("ErrorTitle"), 0, 20);
                    Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), msg, TrayIcon.MessageType.ERROR);
                } else if (expdays < 30) {
                    String msg = Globals.Stringformat(Main.messages.getString("CompanyCardWillExpire"), Settings.getCompanyCard(), expdays);
                    Globals.showMessageDialogCountDown(Main.MainWindow, msg, Main.GetName() + Main.messages.getString("WarningTitle"), 2, 20);
                    Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("WarningTitle"), msg, TrayIcon.MessageType.WARNING);
                }
            }
        }
        // The whole card response, status word included, goes back to the tachograph behind a step
        // 0x03 header.
        send = new byte[5 + rapdu.length];
        System.arraycopy(rapdu, 0, send, 5, rapdu.length);
        CreateHeader(0x03);
        SendAnalyzeResp(send);
    }

    /**
     * Sends the download data request to the terminal.    <br>
     * Selects tachograph and driver card data to download.
     */
    private void RemoteDownloadDataRequest() {
        // The length is counted first: 5 header bytes, 14 for the tachograph overview and time
        // range, 2 for each optional part, 3 for each card. For example tachograph with events and
        // detailed speed, no interface version or technical data, plus card 1: 5 + 14 + 2 + 2 + 3
        // = 26 bytes.
        int i = 5;
        // A due date in the past or a nonzero downloadspan forces the tachograph download. Cards
        // are forced only when neither card is already selected.
        if ((term.getTachographNextDownloadDate() <= System.currentTimeMillis() || downloadspan != 0) && !term.isDownloadTachograph())
            term.setDownloadTachograph();
        // When the card download date has passed and no card is chosen, both slots are asked for.
        if (term.getCardNextDownloadDate() <= System.currentTimeMillis() && !term.isDownloadCard1() && !term.isDownloadCard2()) {
            term.setDownloadCard1();
            term.setDownloadCard2();
        }
        if (term.isDownloadTachograph()) {
            i += 14;
            if (term.isDownloadInterfaceVersion())
                i += 2; //Interface version
            if (term.isDownloaddetailedspeed())
                i += 2; //Detailed speed
            if (term.isDownloadeventsandfaults())
                i += 2; //Events and faults
            if (term.isDownloadtechnicaldata())
                i += 2; //Tehnical data
        }
        if (term.isDownloadCard1())
            i += 3; //Driver 1
        if (term.isDownloadCard2())
            i += 3; //Driver 2
        send = new byte[i];
        CreateHeader(0x07);
        i = 5;
        // No range on the terminal but a span set here: the range is derived from downloadspan. A
        // tachograph download with no range takes the Settings day count; an existing range sets
        // downloadspan to to - from + ONEDAY. For example from 0 to 604800 gives 691200 s, 8 days
        // when ONEDAY is 86400.
        if (term.getDownloadfrom() == 0 && term.getDownloadto() == 0 && downloadspan != 0) {
            term.setDownloadTimes(downloadspan, true);
        } else if (term.isDownloadTachograph()) {
            if (term.getDownloadfrom() == 0 && term.getDownloadto() == 0)
                term.setDownloadTimes(Settings.getTachographDownloadDays() * Globals.ONEDAY, true);
            else
                downloadspan = term.getDownloadto() - term.getDownloadfrom() + Globals.ONEDAY;
        }
        String info = "";
        if (term != null) {
            info += "isManualdownload: " + term.isManualdownload();
            info += " isWebinitializeddownload: " + term.isWebinitializeddownload();
            info += " isCompanydownload: " + term.isCompanydownload();
            info += " isDontupdatedownloaddate: " + term.isDontupdatedownloaddate();
            info += " isDownloaddetailedspeed: " + term.isDownloaddetailedspeed();
            info += " isDownloadInterfaceVersion: " + term.isDownloadInterfaceVersion();
            info += " HasInterfaceDownloadOption: " + term.HasInterfaceDownloadOption();
            info += " isDownloadeventsandfaults: " + term.isDownloadeventsandfaults();
            info += " isDownloadtechnicaldata: " + term.isDownloadtechnicaldata();
            info += " isFrontdownload: " + term.isFrontdownload();
            info += " getDownloadTachograph: " + term.isDownloadTachograph();
            info += " getTachographLastDownloaded: " + term.getTachographDownloadedFormatString();
            info += " getTachographDownloadStart: " + term.getTachographDownloadStartFormatString();
            info += " getTachographNextDownload: " + term.getTachographNextDownloadDateFormatString();
            info += " getDownloadfrom: " + term.getDownloadfrom();
            info += " getDownloadto: " + term.getDownloadto();
            info += " getDownloadfrom: " + Globals.getFormatedDayHour(term.getDownloadfrom() * 1000, false);
            info += " getDownloadto: " + Globals.getFormatedDayHour(term.getDownloadto() * 1000, false);
            info += " getTachographDownloadDays: " + term.getTachographDownloadDays();
            info += " getDownloadCard1: " + term.isDownloadCard1();
            info += " getDownloadCard2: " + term.isDownloadCard2();
            info += " getCardLastDownloadDateFormatString: " + term.getCardLastDownloadDateFormatString();
            info += " getCardNextDownloadDateFormatString: " + term.getCardNextDownloadDateFormatString();
        }
        logger.info(info);
        // The same order as the length count: optional interface version 0x00 0x00, the overview
        // part 0x01 0x00, the time range part 0x02 0x0A with 0x02 + from and 0x03 + to as 4-byte
        // values, then events (0x03), detailed speed (0x04) and technical data (0x05) when chosen.
        if (term.isDownloadTachograph()) {
            if (term.isDownloadInterfaceVersion()) {
                send[i++] = 0x00;
                send[i++] = 0x00;
            }
            send[i++] = 0x01;
            send[i++] = 0x00;
            send[i++] = 0x02;
            send[i++] = 0x0A;
            send[i++] = 0x02;
            Globals.WriteLongToArray(term.getDownloadfrom(), send, i); //1 command 4 value
            i += 4;
            send[i++] = 0x03;
            Globals.WriteLongToArray(term.getDownloadto(), send, i); //1 command 4 value
            i += 4;
            if (term.isDownloadeventsandfaults()) {
                send[i++] = 0x03;
                send[i++] = 0x00;
            }
            if (term.isDownloaddetailedspeed()) {
                send[i++] = 0x04;
                send[i++] = 0x00;
            }
            if (term.isDownloadtechnicaldata()) {
                send[i++] = 0x05;
                send[i++] = 0x00;
            }
        }
        // Each card part is 0x06 0x01 and the slot number; the tachograph answers with status 0x08
        // once authenticated.
        if (term.isDownloadCard1()) {
            send[i++] = 0x06;
            send[i++] = 0x01;
            send[i++] = 0x01; //Driver 1
        }
        if (term.isDownloadCard2()) {
            send[i++] = 0x06;
            send[i++] = 0x01;
            send[i++] = 0x02; //Driver 2
        }
        SendAnalyzeResp(send);
    }

    /**
     * Sends updated company card data.
     */
    public void UpdateCompanyCard() {
        // Sent when Authentificated found changed company card data; the response handler then
        // moves to WaitingDownload.
        send = sc.getCompanycard().GetUpdateCompanyCardData();
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_UPDATE_COMPANY_CARD_DATA, (byte) 0x00, Globals.ResponseTimeout);
    }

    public void Authentificated()
    {
        // The reader is released for other terminals as soon as authentication has succeeded.
        sc.clearWorking(term);

        // 12 bytes: current time, from and to, each 4 bytes of seconds; the same parameter as
        // RequestFrontDownload, but without the flag byte.
        send = new byte[12];

        Globals.WriteLongToArray(System.currentTimeMillis() / 1000, send, 0);
        Globals.WriteLongToArray(term.getDownloadfrom(), send, 4);
        Globals.WriteLongToArray(term.getDownloadto(), send, 8);

        seq = (byte) 0x00;
        // A failed send leaves the state chosen by SendCommand.
        if (!SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_AUTHENTIFICATED, seq)) return;

        String type;

        // The first match of company, web, manual or automatic names the download type in the
        // message.
        if (term.isCompanydownload()) type = Main.messages.getString("CompanyDownload");
        else if (term.isWebinitializeddownload()) type = Main.messages.getString("WebDownload");
        else if (term.isManualdownload()) type = Main.messages.getString("Manual");
        else type = Main.messages.getString("Automatic");

        if (term.isDownloadTachograph() && term.isDownloadCard1() && term.isDownloadCard2())
        {
            // downloadspan is in seconds; 2592000 / ONEDAY shows 30 days.
            SendSuccess(Globals.Stringformat(Main.messages.getString("AuthenticatedStartingDownloadAll"), type) + Main.messages.getString("SettingsWindow.DownloadNrDays") + Long.toString(downloadspan / Globals.ONEDAY));
        }
        else if (term.isDownloadTachograph())
        {
            SendSuccess(Globals.Stringformat(Main.messages.getString("AuthenticatedStartingDownloadTachograph"), type) + Main.messages.getString("SettingsWindow.DownloadNrDays") + Long.toString(downloadspan / Globals.ONEDAY));
        }
        else if (term.isDownloadCard1() || term.isDownloadCard2())
        {
            SendSuccess(Globals.Stringformat(Main.messages.getString("AuthenticatedStartingDownloadDriverCards"), type));
        }

        // 0x02 is the terminal state used while the terminal downloads; WaitingDownload follows
        // unless company card data must be sent first.
        term.setTerminalState((byte) 0x02);

        if (sc.getCompanycard().isChange() && Main.MainCompany != null) state = State.UpdateCompanyCard;
        else state = State.WaitingDownload;
    }

    private void AuthenticationFailed()
    {
        // Only a terminal whose state is not 0 is told the download failed, and only if it
        // supports that message.
        if (term.getTerminalState() != (byte) 0x00)
        {
            if (term.SendDownloadFailed()) SendCommand(new byte[0], CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_DOWNLOAD_FAILED, seq);
        }
        term.clearDownload();
        // ReadStatus asks the terminal for its download status, which may narrow the range or
        // retry without the interface version.
        state = State.ReadStatus;
    }

    //********************************** Overhead Download Functions *********************************************

    private void RequestTransferExit()
    {
        send = new byte[2];
        // 0x37 0x00 asks the tachograph to end the transfer; its answers are handled under 0x37
        // and 0x77 in AnalyzeCANResp.
        send[0] = 0x37;
        send[1] = 0x00;
        SendAnalyzeResp(send);
    }

    private void CloseRemoteAuthentication()
    {
        send = new byte[5];
        // Step 0x09 with no data closes the remote authentication; many error paths go here before
        // trying again.
        CreateHeader(9);
        SendAnalyzeResp(send);
    }

    private void ReadData()
    {
        if (!CheckRoamingDownload()) return;
        // The request has an empty body; its seq picks what comes back: 0 the header, n chunk n.
        send = new byte[0];
        // 0x10 is the terminal state kept while data is read from the terminal.
        term.setTerminalState((byte) 0x10);

        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_DOWNLOAD, CommProt.PROTOCOL_PARAM_SEND_TACHOGRAPH_DATA, seq, Globals.ResponseTimeout);
    }

    private void ReadCardData(int card)
    {
        if (!CheckRoamingDownload()) return;
        send = new byte[0];
        term.setTerminalState((byte) 0x10);

        if (card == 1)
        {
            // param is also stored by SendCommand; the NO_LAST_DOWNLOAD handler switches on it to
            // know which slot had no data.
            param = CommProt.PROTOCOL_PARAM_SEND_CARD1_DATA;
            SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_CARD1, param, seq, Globals.ResponseTimeout);
        }
        else
        {
            param = CommProt.PROTOCOL_PARAM_SEND_CARD2_DATA;
            SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_CARD2, param, seq, Globals.ResponseTimeout);
        }
    }


    private void DownloadComplete()
    {
        send = new byte[0];
        // The terminal's SENDING_COMPLETE reply reports success, resets the flags and ends the
        // session.
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_DOWNLOAD_COMPLETE, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void AbortDownload()
    {
        send = new byte[0];
        // The terminal's SEND_DOWNLOAD_ABORTED reply runs the card interval bookkeeping and then
        // DownloadNext.
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_ABORT_SEND_DOWNLOAD, (byte) 0x00, Globals.ResponseTimeout);
    }

    //********************************** Overhead Delete Data Functions *********************************************

    private void DeleteTachographData()
    {
        // Sends the erase only if the delete flag is set. The ERASED reply clears the flag and
        // moves on to pending card deletes.
        if (term.isDeletetachograph())
        {
            send = new byte[0];
            SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_ERASE_TACHOGRAPH_DOWNLOAD, seq, Globals.ResponseTimeout);
        }
        else
        {
            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TachographDataEraseNotSet"));
        }
    }

    private void DeleteCardData(int card)
    {
        send = new byte[0];
        // The same pattern per slot; the card 1 erased reply goes on to card 2 when that is
        // pending.
        if (card == 1)
        {
            if (term.isDeletecard1())
            {
                param = CommProt.PROTOCOL_PARAM_ERASE_CARD_1_DOWNLOAD;
                SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, param, seq, Globals.ResponseTimeout);
            }
            else
            {
                term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("Card1DataEraseNotSet"));
            }
        }
        else
        {
            if (term.isDeletecard2())
            {
                param = CommProt.PROTOCOL_PARAM_ERASE_CARD_2_DOWNLOAD;
                SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, param, seq, Globals.ResponseTimeout);
            }
            else
            {
                term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("Card2DataEraseNotSet"));
            }
        }
    }

    private void FormatFileSystem()
    {
        send = new byte[0];
        // The FILES_SYSTEM_FORMATED reply clears all delete flags and ends the session.
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_FORMAT_FILES_SYSTEM, seq, Globals.ResponseTimeout);
    }

    //********************************** Overhead Firmware Upgrade Functions *********************************************

    private void StartFWUpload()
    {
        // Header: file size, plus the CRC32 when the terminal takes one (8 bytes); else the size
        // alone (4 bytes).
        if (term.FWUpdateSendCRC())
        {
            send = new byte[8];
            Globals.WriteLongToArray(fsize, send, 0);
            Globals.WriteLongToArray(fcrc, send, 4);
        }
        else
        {
            send = new byte[4];
            Globals.WriteLongToArray(fsize, send, 0);
        }
        seq = 0x00;
        cfsize = 0;
        // The state is changed before sending, so the reply is handled as part of the upload.
        state = State.UploadingFW;

        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_FW, CommProt.PROTOCOL_PARAM_SENDING_FW, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void UploadingFW()
    {
        try
        {
            // Chunks of at most 255 bytes; for example a 600-byte file goes as 255, 255 and 90.
            // The bytes the stream reports as available are taken as what is left of the file.
            if (fi.available() > 255) send = new byte[255];
            else send = new byte[fi.available()];
            fi.read(send);

            // cfsize counts the bytes sent; the SEND_FW reply compares it with fsize to choose
            // UploadComplete or another chunk.
            cfsize += send.length;

            // seq is not changed here; the SEND_FW reply handler increments it and checks it
            // against the terminal's sequence.
            SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_FW, CommProt.PROTOCOL_PARAM_SENDING_FW, seq, Globals.ResponseTimeout);
        }
        catch (IOException ex)
        {
            DisplayError(ex.getMessage());
        }
    }

    private void UploadComplete()
    {
        send = new byte[0];

        seq = 0x00;
        // Break is set before sending, so the session ends after this reply; the 100000 ms wait
        // gives the terminal time to write the firmware.
        state = State.Break;

        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_FW, CommProt.PROTOCOL_PARAM_FW_SENT, (byte) 0, 100000);
    }

    //********************************** Overhead Functions *********************************************

    private void CheckOnlineStatus()
    {
        send = new byte[0];
        // The ONLINE reply decodes the terminal state; when the send itself fails in this state
        // the terminal is marked offline.
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_CHECK_ONLINE_STATUS, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void CheckDownloadStatus()
    {
        send = new byte[0];
        // The SEND_DOWNLOAD_STATUS reply goes to ProcessStatus.
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_CHECK_DOWNLOAD_STATUS, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void Restart()
    {
        send = new byte[0];

        // Break is set first, so the session ends after the terminal answers that it is
        // restarting.
        state = State.Break;
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_RESTART_TERMINAL, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void DownloadLogfile()
    {
        send = new byte[0];
        // The terminal uploads its log file to the server, whose result comes later to the main
        // connection (0xB0 with 0x5B); this session ends after the reply.
        state = State.Break;
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_DOWNLOAD_LOGFILE, (byte) 0x00, Globals.ResponseTimeout);
    }

    private void GetAPList()
    {
        send = new byte[0];

        // The terminal answers with one packet per sequence: seq 0 a header, then one access point
        // per packet.
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_GET_WIFI_AP_LIST, seq, Globals.ResponseTimeout);
    }

    private void SetAPList()
    {
        // Without a list loaded on the terminal object there is nothing to send.
        if (term.AP == null)
        {
            state = State.Break;
            return;
        }

        // seq 0 sends the header: 1 when open networks may be used, then the entry count; seq n
        // sends entry n - 1. For example 3 entries go as seq 0, 1, 2 and 3.
        if (seq == 0)
        {
            send = new byte[2];
            if (APListData.isUseopen()) send[0] = 0x01;
            else send[0] = 0x00;
            send[1] = (byte) term.AP.size();
        }
        else
        {
            send = term.AP.get(seq - 0x01).getDataByte();
        }
        // The terminal answers RECEIVE_WIFI_AP_LIST with the next seq until it reports
        // AP_LIST_SENT.
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_SET_WIFI_AP_LIST, seq, Globals.ResponseTimeout);
    }

    private void KeepAliveConnection()
    {
        send = new byte[0];
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_CHECK_CONNECTION_STATUS, seq, Globals.ResponseTimeout);
        // A reply that chose another state keeps it; otherwise idling goes on.
        if (state == State.KeepAliveConnection) state = State.Waiting;
    }

    private void SendATCommand()
    {
        seq = 0x00;
        // The terminal's AT_COMMAND_RESPONSE text is shown as the status and ends the session.
        SendAnalyzeResp(ATCommand, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_AT_COMMAND_SEND, seq, Globals.ResponseTimeout);
    }

    private void ReadConfiguration()
    {
        send = new byte[1];
        // One byte naming the section; the reply is checked against ReadConfig.
        send[0] = ReadConfig;
        seq = 0x00;
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_CONFIG_READ, seq, Globals.ResponseTimeout);
    }

    private void WriteConfiguration()
    {
        // The section byte followed by the data from the dialog or the CAN reset.
        send = new byte[WriteConfigData.length + 1];
        send[0] = WriteConfig;
        System.arraycopy(WriteConfigData, 0, send, 1, WriteConfigData.length);
        seq = 0x00;
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_CONFIG_WRITE, seq, Globals.ResponseTimeout);
    }

    //********************************* Overhead Communication Functions *******************************************

    private void SendAnalyzeResp(byte[] send)
    {
        // Tachograph messages relayed through the terminal use smartcard-to-CAN routing with
        // parameter and seq 0; the tachograph's answers come back with source CAN and go to
        // AnalyzeCANResp.
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_SMARTCARD, CommProt.PROTOCOL_DEST_CAN, (byte) 0, (byte) 0, Globals.ResponseTimeout);
    }

    protected void SendAnalyzeResp(byte[] send, byte source, byte dest, byte parameter, byte seq, int responsetimeout)
    {
        // A reply is read only when the send succeeded; after a failed send SendCommand has
        // already chosen the state.
        if (SendCommand(send, source, dest, parameter, seq)) AnalyzeResp(responsetimeout);
    }

    protected boolean SendCommand(byte[] send, byte source, byte dest, byte parameter, byte seq)
    {
        // No connection yet: nothing is sent and false is returned, so callers skip reading.
        if (com == null)
        {
            logger.info("No connection");
            return false;
        }

        try
        {
            // Parameters 0xF5 and 0xF4 do not replace the remembered last command
            if (parameter != CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE && parameter != CommProt.PROTOCOL_PARAM_SEND_ERROR_MESSAGE)
            {
                this.source = source;
                this.dest = dest;
                this.param = parameter;
                this.seq = seq;
                this.send = send;
            }

            // com.SendCommand returns the checksum byte it used; it is logged with the header.
            byte crc = com.SendCommand(send, source, dest, parameter, seq);
            logger
                    .info("Send Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC: {}",
                            new Object[]{Globals.getHexString(source), Globals.getHexString(dest),
                            Globals.getHexString(parameter), Globals.getHexString(seq),
                            Integer.toString(send.length), send.length > 0 ? " Data : " + Globals.getHexString(send) : "",
                            Globals.getHexString(crc)});
            return true;
        }
        catch (CommException ex)
        {
            // On a send failure the main connection reconnects. A failed online check marks the
            // terminal offline. A closed or reset socket clears delete flags and ends the session.
            // Any other error also clears delete flags but moves on to CheckOnlineStatus to probe
            // the terminal.
            if (term == null) Disconnected();
            else if (state == State.CheckOnlineStatus)
            {
                term.setTerminalState((byte) 0);
                //Terminal Offline
                term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                state = State.Break;
            }
            else if (ex
                    .getMessage()
                    .equals("Write Error : Connection Closed")
                    || ex
                    .getMessage()
                    .equals("Write Error :  java.net.SocketException: Connection reset by peer: socket write error")
                    || ex
                    .getMessage()
                    .equals("Write Error :  java.net.SocketException: Connection or outbound has closed"))
            {
                term.clearDeleteDownload();
                term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                state = State.Break;
            }
            else
            {
                term.setStatusMsg(Terminal.MessageType.Error, ex.getMessage());
                term.clearDeleteDownload();
                term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                state = State.CheckOnlineStatus;
            }
            return false;
        }
    }

    /**
     * Reads one packet and acts on it. Byte 0 holds source (high nibble) and destination (low
     * nibble), byte 1 the parameter, byte 2 the sequence; data starts at byte 4 and the last byte
     * is the XOR checksum. For example 9 bytes read give 4 data bytes at 4 to 7 and the checksum
     * at 8.
     */
    protected void AnalyzeResp(int wait) {
        byte[] receive = new byte[1024];
        long starttime;
        starttime = System.currentTimeMillis();
        resplength = com.ReadResponse(receive, wait);
        // The time already spent is taken from wait, so the extra reads done for pushes and text
        // lines share the first read's time limit.
        wait -= (System.currentTimeMillis() - starttime);
        // A Break at the head of wstate cancels the running command. The queue is only peeked, not
        // polled, so the cancel stays visible.
        if (term != null && wstate.peek() == State.Break) {
            term.setTerminalState((byte) 1);
            state = State.Break;
            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("CommandCanceld"));
            ClearDownload(term);
            return;
        }
        switch (resplength) {
            // -1 means the connection was lost. The main connection reconnects. A terminal session
            // reports the terminal as not responding, calls DelayDownload(true) when it has no
            // reader and a download was wanted, sets state 1 and ends.
            case -1:
                if (state != State.Break) {
                    if (term == null) {
                        logger.error("Disconnected, reconnecting.");
                        Disconnected();
                    } else {
                        SendError(Main.messages.getString("TerminalNotResponding"), 1);
                        if (sc == null && (term.isDownloadCard1() || term.isDownloadCard2() || term.isDownloadTachograph())) {
                            term.DelayDownload(true);
                        }
                        term.setTerminalState((byte) 1);
                        state = State.Break;
                    }
                } else if (term != null) {
                }
                break;
            // 0 means nothing arrived within wait; what follows depends on the state.
            case 0:
                switch (state) {
                    // No answer to the first packet or the login is reported; checkServerSettings
                    // switches port or secure mode for the next attempt.
                    case ConnectToServer:
                    case SendUsernamePassword:
                        DisplayError(Main.messages.getString("NoResponseFromServer"));
                        checkServerSettings();
                        if (term != null) {
                            state = State.Break;
                        } else {
                            Disconnected();
                        }
                        return;
                    // An unanswered online check falls through to the offline report below.
                    case CheckOnlineStatus:
                        break;
                    case WaitingDownload:
                        // Only the online check started by the WaitingDownload branch, which sets
                        // waitingdownload to 0 just before, is reported offline here, and only
                        // while the round limit is not reached. Ordinary empty reads while waiting
                        // return quietly.
                        if (waitingdownload == 0 && Globals.CheckTerminalsDownloadingWaitingTime / (Settings.getKeepAliveTime() / 60) > waitingdownloadcount) {
                            break;
                        }
                        return;
                    case Waiting:
                        // Each empty read counts toward the keep-alive time and starts the next
                        // queued request, with seq back at 0.
                        timeout++;
                        if (wstate != null && !wstate.isEmpty()) {
                            state = wstate.poll();
                            seq = 0;
                        }
                        return;
                    default:
                        timeout++;
                        // Other states resend the same command until Globals.RetryCount empty
                        // reads in a row have passed.
                        if (timeout > Globals.RetryCount) {
                            if (term != null) {
                                SendError(Main.messages.getString("TerminalNotResponding"), 1);
                                term.clearDeleteDownload();
                                term.setTerminalState((byte) 1);
                                state = State.Break;
                            } else {
                                DisplayError(Main.messages.getString("NoResponseFromServer"));
                                Disconnected();
                            }
                            state = State.Break;
                            return;
                        }
                        SetResendState();
                        return;
                }
                // No answer from the terminal: report it as offline.
                term.setTerminalState((byte) 0);
                // A terminal never seen online gets an info message; one offline for more than 5
                // days gets an error log; otherwise a warning.
                if (term.getTerminalLastOnline() == 0) {
                    term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalWasNeverOnline"));
                } else {
                    long days = Globals.getDayDifference(term.getTerminalLastOnline());
                    if (days > 5) {
                        SendError(Globals.Stringformat(Main.messages.getString("TerminalOfflineForMoreDays"), Long.toString(days)));
                    } else {
                        term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                    }
                }
                state = State.Break;
                return;
            default:
                // The first packet after a not-logged-in tray status makes Main.Online() run.
                if (Main.systemTray.getStatus().equals(Main.GetStatus(Main.messages.getString("NotLoggedIn")))) {
                    Main.Online();
                }
                timeout = 0;
                // A packet starting with CR LF is text from the server, not a protocol packet.
                // Three CR LF pairs end the session; any other text is shown or logged and then
                // the next packet is read with the time left.
                if (receive[0] == 13 && receive[1] == 10) {
                    if (term != null) {
                        if (receive[0] == 13 && receive[1] == 10 && receive[2] == 13 && receive[3] == 10 && receive[4] == 13 && receive[5] == 10) {
                            logger.info("Server sent new lines.");
                            state = State.Break;
                            return;
                        } else {
                            term.setStatusMsg(Terminal.MessageType.Info, Globals.Stringformat(Main.messages.getString("TextMessageReceived"), new String(receive)));
                        }
                    } else {
                        logger.info(Globals.Stringformat(Main.messages.getString("TextMessageReceived"), new String(receive)));
                    }
                    AnalyzeResp(wait);
                    return;
                }
                byte rsource = (byte) ((receive[0] & 0xF0) >> 4);
                byte rdest = (byte) (receive[0] & 0x0F);
                byte rparam = (byte) (receive[1] & 0xFF);
                // The previous sequence is kept before rseq is overwritten; the driver card list
                // handler needs both.
                rprevseq = rseq;
                rseq = (byte) (receive[2] & 0xFF);
                // The 5 bytes of header and checksum are taken off, leaving the data length.
                if (resplength >= 5) {
                    resplength -= 5;
                }
                // resp is a new array for each packet; ProcessStatus, getCardData and
                // CardInsertedRemoved all read this packet's data from it.
                resp = new byte[resplength];
                System.arraycopy(receive, 4, resp, 0, resplength);
                logger.info("Receive Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC : {}", new Object[]{
                    Globals.getHexString(rsource),
                    Globals.getHexString(rdest),
                    Globals.getHexString(rparam),
                    Globals.getHexString(rseq),
                    Integer.toString(resp.length),
                    resp.length > 0 ? (" Data : " + Globals.getHexString(resp, 0, resp.length)) : "",
                    Globals.getHexString(receive[resplength + 4])
                });
                // XOR of every byte before the checksum. For example 0x21, 0x10, 0x01, 0x00 give
                // 0x21 ^ 0x10 = 0x31, then 0x30, then 0x30, so the checksum byte must be 0x30.
                byte ccrc = 0;
                for (int i = 0; i < resplength + 4; i++) {
                    ccrc ^= receive[i];
                }
                // On a mismatch whatever follows on the line is read and logged. A terminal
                // session resends the command until 30 checksum errors, then reports too many and
                // ends; the main connection drops the packet.
                if (ccrc != receive[resplength + 4]) {
                    crcerrorcount++;
                    logger.error("CRC ERROR : Calculated : {} Package received : {}", Globals.getHexString(ccrc), Globals.getHexString(receive, resplength + 5));
                    try {
                        com.Read(receive, 10, 255);
                        logger.error("Dummy bytes left : {}", Globals.getHexString(receive, 255));
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        logger.error(null, ex);
                    }
                    if (term != null) {
                        if (crcerrorcount < 30) {
                            SetResendState();
                            return;
                        } else {
                            crcerrorcount = 0;
                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TooManyCRCErrors"));
                            state = State.Break;
                        }
                    }
                    // A corrupted packet is never processed.
                    return;
                }
                // These two parameters are checked before the source is looked at. DISCONNECTED
                // returns at once; TO_MANY_CONNECTIONS only sets Break, so the packet is still
                // routed below.
                switch (rparam) {
                    case CommProt.PROTOCOL_PARAM_DISCONNECTED:
                        if (term != null) {
                            SendError(Main.messages.getString("TerminalDisconnected"), 1);
                        }
                        state = State.Break;
                        return;
                    case CommProt.PROTOCOL_PARAM_TO_MANY_CONNECTIONS:
                        String server;
                        if (term != null && term.getServertaddress().length() > 0 && term.getServerport() > 0) {
                            server = term.getServertaddress() + ":" + term.getServerport();
                        } else {
                            server = Settings.getServerName() + ":" + Settings.getServerPort();
                        }
                        DisplayError(ErrorMessages.Error.fromMessage("CantConnectToServerTooManyConnections", server));
                        if (term != null) {
                            term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("CantConnectToServerTooManyConnections", server));
                        } else {
                            Disconnected();
                        }
                        state = State.Break;
                        break;
                }
                // Packets are routed by source, then destination, then parameter.
                switch (rsource) {
                    case CommProt.PROTOCOL_SOURCE_SERVER:
                        switch (rdest) {
                            // The server's identification packet starts the login.
                            case CommProt.PROTOCOL_DEST_IDENT:
                                switch (rparam) {
                                    case CommProt.PROTOCOL_PARAM_IDENTIFICATION:
                                        state = State.SendUsernamePassword;
                                        break;
                                }
                                break;
                            case CommProt.PROTOCOL_DEST_CLIENT:
                                switch (rparam) {
                                    case CommProt.PROTOCOL_PARAM_SENDING_DRIVER_CARDS: {
                                        DataInputStream in;
                                        try (ByteArrayInputStream stream = new ByteArrayInputStream(resp)) {
                                            in = new DataInputStream(stream);
                                            try {
                                                // The first packet (rseq 0) holds the count, unless
                                                // the packet before it had sequence -1: then a 0 is
                                                // the sequence wrapping after 0xFF and the packet is
                                                // a card record. For example after 256 records the
                                                // next sequence is 0 again.
                                                if (rseq == 0 && rprevseq != -1) {
                                                    DriverCardCount = in.readInt();
                                                    DriverCardIndex = 0;
                                                    if (DriverCardCount <= 0) {
                                                        state = State.TerminalListLoaded;
                                                        break;
                                                    }
                                                } else {
                                                    DriverCard driver = new DriverCard(in);
                                                    Company.getCompanybyId(driver.getCompanyid()).addDriverCard(driver);
                                                    DriverCardIndex++;
                                                    if (DriverCardIndex >= DriverCardCount) {
                                                        state = State.TerminalListLoaded;
                                                        break;
                                                    }
                                                }
                                                // The list goes on: Waiting reads the next packet
                                                // the server sends.
                                                state = State.Waiting;
                                            } catch (IOException ex) {
                                                DisplayError(ex.getMessage());
                                            }
                                        } catch (IOException ex) {
                                        }
                                        break;
                                    }
                                    case CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_RESPONSE:
                                        break;
                                    case CommProt.PROTOCOL_PARAM_LOG_MESSAGE_WRITTEN:
                                        break;
                                    case CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DOWNLOAD_INFORMATION_RESPONSE:
                                        // A non-empty body is an error text from the server.
                                        if (resp.length > 0) {
                                            term.setStatusMsg(Terminal.MessageType.Error, new String(resp));
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SEND_COMMAND_TO_CLIENT: {
                                        // Only the main connection (term null) acts on these
                                        // pushes. Body: 17-byte terminal ID, byte 17 the command,
                                        // then command data. After handling it reads again, since
                                        // a push is not the reply to a request.
                                        if (resp.length >= 18 && term == null) {
                                            Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                                            if (terminal != null) {
                                                switch (resp[17]) {
                                                    case CommProt.PROTOCOL_PARAM_DRIVER_CARD_INSERTED:
                                                        CardInsertedRemoved(terminal, true);
                                                        break;
                                                    case CommProt.PROTOCOL_PARAM_DRIVER_CARD_REMOVED:
                                                        CardInsertedRemoved(terminal, false);
                                                        break;
                                                    // The driver asked for a card download. A
                                                    // front-download terminal without a live thread gets
                                                    // a new session started in WaitingDownload; other
                                                    // terminals get their card download date set to now,
                                                    // and state 64 becomes 1.
                                                    case CommProt.PROTOCOL_COMMAND_INITIALIZE_DRIVER_CARD_DOWNLOAD:
                                                        terminal.setManualdownload(true);
                                                        if (terminal.isFrontdownload()) {
                                                            if (terminal.Socket == null || terminal.TerminalThread.isAlive() == false) {
                                                                terminal.Socket = new TachographRemote(terminal);
                                                                terminal.Socket.tstate = State.WaitingDownload;
                                                                terminal.setTerminalState((byte) 2);
                                                                Main.StartTerminalThread(terminal);
                                                            }
                                                        } else {
                                                            terminal.setCardNextDownloadDate(System.currentTimeMillis());
                                                            if (terminal.getTerminalState() == 64) {
                                                                terminal.setTerminalState((byte) 1);
                                                            }
                                                        }
                                                        SendNotification(Main.messages.getString("DriverInitializedDriverCardDownload"), terminal);
                                                        break;
                                                    // The same for tachograph and cards, with both
                                                    // download dates set to now.
                                                    case CommProt.PROTOCOL_COMMAND_INITIALIZE_TACHOGRAPH_DOWNLOAD:
                                                        terminal.setManualdownload(true);
                                                        if (terminal.isFrontdownload()) {
                                                            if (terminal.Socket == null || terminal.TerminalThread.isAlive() == false) {
                                                                terminal.Socket = new TachographRemote(terminal);
                                                                terminal.Socket.tstate = State.WaitingDownload;
                                                                terminal.setTerminalState((byte) 2);
                                                                Main.StartTerminalThread(terminal);
                                                            }
                                                        } else {
                                                            terminal.setTachographNextDownloadDate(System.currentTimeMillis());
                                                            terminal.setCardNextDownloadDate(System.currentTimeMillis());
                                                            if (terminal.getTerminalState() == 64) {
                                                                terminal.setTerminalState((byte) 1);
                                                            }
                                                        }
                                                        SendNotification(Main.messages.getString("DriverInitializedAllDownload"), terminal);
                                                        break;
                                                    // Byte 18 flags: 0x01 cards, 0x02 tachograph, 0x04
                                                    // events, 0x08 detailed speed, 0x10 technical data,
                                                    // 0x20 update the download date. Bytes 19 to 22 and
                                                    // 23 to 26 give from and to in seconds. For example
                                                    // 0x27 asks for cards and tachograph with events and
                                                    // the date updated.
                                                    case CommProt.PROTOCOL_COMMAND_WEB_INITIALIZED_DOWNLOAD:
                                                        if (resp.length < 19) {
                                                            break;
                                                        }
                                                        terminal.setWebinitializeddownload(true);
                                                        terminal.setManualdownload(true);
                                                        if ((resp[18] & 0x01) == 0x01) {
                                                            terminal.setDownloadCard1();
                                                            terminal.setDownloadCard2();
                                                            terminal.setCardNextDownloadDate(System.currentTimeMillis());
                                                        } else {
                                                            terminal.clearDownloadCard1();
                                                            terminal.clearDownloadCard2();
                                                        }
                                                        if ((resp[18] & 0x02) == 0x02) {
                                                            terminal.setDownloadTachograph();
                                                            terminal.setTachographNextDownloadDate(System.currentTimeMillis());
                                                        } else {
                                                            terminal.clearDownloadTachograph();
                                                        }
                                                        if (terminal.getTerminalState() == 64) {
                                                            terminal.setTerminalState((byte) 1);
                                                        }
                                                        if (terminal.isDownloadTachograph()) {
                                                            terminal.setDownloadeventsandfaults((resp[18] & 0x04) == 0x04);
                                                            terminal.setDownloaddetailedspeed((resp[18] & 0x08) == 0x08);
                                                            terminal.setDownloadtechnicaldata((resp[18] & 0x10) == 0x10);
                                                            if (resp.length >= 27) {
                                                                terminal.setDownloadfrom(Globals.ReadLongFromArrayBE(resp, 19));
                                                                terminal.setDownloadto(Globals.ReadLongFromArrayBE(resp, 23));
                                                            }
                                                        }
                                                        // The date is kept unchanged unless bit 0x20 is set.
                                                        terminal.setDontupdatedownloaddate((resp[18] & 0x20) != 0x20);
                                                        String info = "Web initialized download received:";
                                                        info += " card download: " + terminal.isDownloadCard1();
                                                        info += " tachograph: " + terminal.isDownloadTachograph();
                                                        if (terminal.isDownloadTachograph()) {
                                                            info += " Events and Faults: " + terminal.isDownloadeventsandfaults();
                                                            info += " Detailed Speed: " + terminal.isDownloaddetailedspeed();
                                                            info += " Technical Data: " + terminal.isDownloadtechnicaldata();
                                                            info += " From: " + Globals.getFormatedDay(terminal.getDownloadfrom() * 1000L, true);
                                                            info += " To: " + Globals.getFormatedDay(terminal.getDownloadto() * 1000L, true);
                                                        }
                                                        info += " Dont update download date: " + terminal.isDontupdatedownloaddate();
                                                        SendNotification(info, terminal);
                                                        break;
                                                    case CommProt.PROTOCOL_COMMAND_CAN_ADDRESS_CHANGED:
                                                        // Bytes 18 and 19 are shown in hex; the message
                                                        // names the previous and new CAN address.
                                                        if (resp.length >= 20) {
                                                            SendWarning(Globals.Stringformat(Main.messages.getString("CANAddressChanged"), "0x" + Globals.getHexString(resp[18]), "0x" + Globals.getHexString(resp[19])), terminal);
                                                        }
                                                        break;
                                                    // The terminal finished a download by itself. Byte
                                                    // 18 bits: 0x01 tachograph, 0x02 card 1, 0x04 card
                                                    // 2. A new session reads the tachograph data first,
                                                    // or the card data when only cards were downloaded;
                                                    // nothing is started while the terminal's thread is
                                                    // alive.
                                                    case CommProt.PROTOCOL_PARAM_DOWNLOADED:
                                                        if (resp.length < 19) {
                                                            break;
                                                        }
                                                        if (terminal.TerminalThread != null && terminal.TerminalThread.isAlive()) {
                                                            terminal.logger.warn("Downloaded command received but terminal thread is alive.");
                                                        } else {
                                                            if ((resp[18] & 0x01) == 0x01) {
                                                                terminal.setDownloadTachograph();
                                                                terminal.setManualdownload(true);
                                                            }
                                                            if ((resp[18] & 0x02) == 0x02) {
                                                                terminal.setDownloadCard1();
                                                                terminal.setManualdownload(true);
                                                            }
                                                            if ((resp[18] & 0x04) == 0x04) {
                                                                terminal.setDownloadCard2();
                                                                terminal.setManualdownload(true);
                                                            }
                                                            if (terminal.isDownloadTachograph()) {
                                                                terminal.Socket = new TachographRemote(terminal, Settings.getTachographDownloadDays());
                                                                terminal.Socket.tstate = State.ReadCurrentTachographDownload;
                                                            } else if (terminal.isDownloadCard1() || terminal.isDownloadCard2()) {
                                                                terminal.Socket = new TachographRemote(terminal);
                                                                terminal.Socket.tstate = State.DownloadCard1Data;
                                                                terminal.setTerminalState((byte) 0x10);
                                                            } else {
                                                                terminal.logger.warn("Downloaded command received but nothing was downloaded.");
                                                                SendWarning(Main.messages.getString("NoDataToDownload"), terminal);
                                                                break;
                                                            }
                                                            Main.StartTerminalThread(terminal);
                                                        }
                                                        break;
                                                    // Resets the download flags and calls
                                                    // setTachographNextDownloadDate().
                                                    case CommProt.PROTOCOL_PARAM_DOWNLOAD_FAILED:
                                                        terminal.clearLastMessage();
                                                        SendError(Main.messages.getString("DownloadFailed"), terminal);
                                                        ClearDownload(terminal);
                                                        terminal.setTachographNextDownloadDate();
                                                        break;
                                                    // Byte 18: low 7 bits the terminal state, bit 7
                                                    // roaming; byte 19 bit 3 ignition. Messages are sent
                                                    // only when a value changes, e.g. ignition going
                                                    // from off to on.
                                                    case CommProt.PROTOCOL_PARAM_ONLINE:
                                                        if (resp.length >= 20) {
                                                            if ((byte) (resp[18] & 0x7F) == 0x01 && terminal.getTerminalState() != 0x01) {
                                                                terminal.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalOnline"));
                                                            }
                                                            if ((resp[18] & 0x80) == 0x80) {
                                                                terminal.setRoaming(true);
                                                            } else {
                                                                terminal.setRoaming(false);
                                                            }
                                                            if ((resp[19] & 0x08) == 0x08) {
                                                                if (!terminal.isIgnition()) {
                                                                    SendNotification(Main.messages.getString("IgnitionTurnedOn"), terminal);
                                                                }
                                                                terminal.setIgnition(true);
                                                            } else {
                                                                if (terminal.isIgnition()) {
                                                                    SendWarning(Main.messages.getString("IgnitionTurnedOff"), terminal);
                                                                }
                                                                terminal.setIgnition(false);
                                                            }
                                                            if ((byte) (resp[18] & 0x7F) == 0x40 && terminal.getTerminalState() != 0x40) {
                                                                SendError(Main.messages.getString("NoResponseReceivedFromCAN"), terminal);
                                                            }
                                                            terminal.setTerminalState((byte) (resp[18] & 0x7F));
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        AnalyzeResp(wait);
                                        break;
                                    }
                                    // Login accepted; the loop goes on with cstate. Body: byte 0
                                    // user mode, byte 1 server version, bytes 2 to 5 the user ID
                                    // as a big-endian int, bytes 6 to 9 read and not used.
                                    case CommProt.PROTOCOL_PARAM_CONNECTED_TO_SERVER:
                                        seq = 0;
                                        state = cstate;
                                        logedin = true;
                                        if (resp.length > 0) {
                                            Main.UserMode = resp[0];
                                            if (resp.length > 1) {
                                                Main.ServerVersion = resp[1];
                                                // A server newer than the client's known version
                                                // shows the too-old message and starts an update
                                                // check.
                                                if (Main.ServerVersion > Globals.LastServerVersion) {
                                                    DisplayError(Main.messages.getString("ClientToOld"));
                                                    Main.CheckUpdate(null, false);
                                                }
                                            }
                                            if (resp.length >= 5) {
                                                DataInputStream in;
                                                try (ByteArrayInputStream stream = new ByteArrayInputStream(resp, 2, resp.length - 2)) {
                                                    in = new DataInputStream(stream);
                                                    try {
                                                        Main.UserId = in.readInt();
                                                    } catch (IOException ex) {
                                                        logger.error(null, ex);
                                                    }
                                                    if (resp.length >= 10) {
                                                        try {
                                                            in.readInt();
                                                        } catch (IOException ex) {
                                                            logger.error(null, ex);
                                                        }
                                                    }
                                                } catch (IOException ex) {
                                                }
                                            }
                                        }

                                        break;
                                    case CommProt.PROTOCOL_PARAM_LOGIN_ERROR:
                                        DisplayError(Globals.Stringformat(Main.messages.getString("LoginErrorDescripton"), Settings.getEmail()));
                                        // An already logged-in connection reconnects; a first
                                        // login failure clears the saved password, shows the login
                                        // error and closes the client.
                                        if (logedin) {
                                            Disconnected();
                                            break;
                                        } else {
                                            Settings.setPassword("");
                                            Main.loginError(Globals.Stringformat(Main.messages.getString("LoginErrorDescripton"), Settings.getEmail()));
                                            Main.Close();
                                            if (term != null) {
                                            }
                                        }
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_NOT_CONNECTED_TO_TERMINAL:
                                        if (term != null) {
                                            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TerminalNotConnected"));
                                            term.setTerminalState((byte) 0);
                                        }
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_USER_NOT_ACTIVE:
                                        DisplayError(Main.messages.getString("UserNotActive"));
                                        if (logedin) {
                                            Disconnected();
                                        } else {
                                            Main.loginError(Main.messages.getString("UserNotActive"));
                                            Main.Close();
                                        }
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SENDING_TERMINAL_IDS: {
                                        DataInputStream in;
                                        try (ByteArrayInputStream stream = new ByteArrayInputStream(resp)) {
                                            in = new DataInputStream(stream);
                                            try {
                                                // The same count-then-records pattern as the driver
                                                // cards: a count of 0, or the last record read, goes
                                                // on to SendDriverCards at sequence 0.
                                                if (rseq == 0) {
                                                    TerminalCount = in.readInt();
                                                    TerminalIndex = 0;
                                                    if (TerminalCount == 0) {
                                                        seq = 0;
                                                        state = State.SendDriverCards;
                                                        break;
                                                    }
                                                } else {
                                                    // Each record is read by the Terminal constructor
                                                    // from the stream and added to its company.
                                                    Terminal terminal = new Terminal(in);
                                                    terminal.getCompany().addTerminal(terminal);
                                                    TerminalIndex++;
                                                    if (TerminalIndex >= TerminalCount) {
                                                        seq = 0;
                                                        state = State.SendDriverCards;
                                                        break;
                                                    }
                                                }
                                                state = State.Waiting;
                                            } catch (IOException ex) {
                                                DisplayError(ex.getMessage());
                                            }
                                        } catch (IOException ex) {
                                        }
                                        break;
                                    }
                                    case CommProt.PROTOCOL_PARAM_TERMINAL_CONNECTED: {
                                        // Body: 17-byte ID, byte 17 state with bit 7 masked (0 is
                                        // taken as 1), byte 18 low nibble type, bit 0x10 roaming,
                                        // bit 0x20 front download, bytes 19 to 22 firmware version
                                        // big-endian (0 is ignored).
                                        if (resp.length >= 17) {
                                            Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                                            if (terminal != null) {
                                                terminal.setIgnition(true);
                                                if (resp.length >= 18 && resp[17] != 0) {
                                                    terminal.setTerminalState((byte) (resp[17] & 0x7F));
                                                } else {
                                                    terminal.setTerminalState((byte) 0x01);
                                                }
                                                if (resp.length >= 19 && resp[18] != 0) {
                                                    terminal.setType((byte) (resp[18] & 0x0F));
                                                    if ((resp[18] & 0x10) == 0x10) {
                                                        terminal.setRoaming(true);
                                                    } else {
                                                        terminal.setRoaming(false);
                                                    }
                                                    if ((resp[18] & 0x20) == 0x20) {
                                                        terminal.setFrontdownload(true);
                                                    } else {
                                                        terminal.setFrontdownload(false);
                                                    }
                                                }
                                                if (resp.length >= 23) {
                                                    long FW = Globals.ReadLongFromArrayBE(resp, 19);
                                                    if (FW != 0) {
                                                        terminal.setFw(FW);
                                                    }
                                                }
                                                terminal.setTerminalLastonline();
                                                terminal.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalOnline"));
                                                // The session's own terminal is replaced with the
                                                // looked-up instance, so later changes apply to the
                                                // same object.
                                                if (term != null && term.getID().compareTo(terminal.getID()) == 0) {
                                                    term = terminal;
                                                }
                                            }
                                        }
                                        AnalyzeResp(wait);
                                        break;
                                    }
                                    case CommProt.PROTOCOL_PARAM_TERMINAL_DISCONNECTED: {
                                        if (resp.length >= 17) {
                                            Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                                            if (term == null) {
                                                // A terminal seen online within the last 2000 ms is
                                                // not marked offline. The main connection skips
                                                // terminals with a live thread; a terminal session
                                                // acts only on its own terminal and then ends.
                                                if (terminal != null && (terminal.TerminalThread == null || terminal.TerminalThread.isAlive() == false) && terminal.getTerminalLastOnline() < System.currentTimeMillis() - 2000) {
                                                    terminal.setTerminalState((byte) 0);
                                                    terminal.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                                                }
                                            } else {
                                                if (terminal != null && terminal.getTerminalLastOnline() < System.currentTimeMillis() - 2000 && term.getID().equals(terminal.getID())) {
                                                    terminal.setTerminalState((byte) 0);
                                                    terminal.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                                                    state = State.Break;
                                                    break;
                                                }
                                            }
                                        }
                                        AnalyzeResp(wait);
                                        break;
                                    }
                                    case CommProt.PROTOCOL_PARAM_CONNECTED_TO_TERMINAL:
                                        // The terminal link is up; the session's own task now
                                        // starts.
                                        state = tstate;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_TERMINAL_NOT_CONNECTED:
                                        term.setTerminalState((byte) 0);
                                        if (term.getTerminalLastOnline() == 0) {
                                            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalWasNeverOnline"));
                                        } else {
                                            long days = Globals.getDayDifference(term.getTerminalLastOnline());
                                            if (days > 5) {
                                                term.setStatusMsg(Terminal.MessageType.Error, Globals.Stringformat(Main.messages.getString("TerminalOfflineForMoreDays"), Long.toString(days)));
                                            } else {
                                                term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                                            }
                                        }
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_ACCESS_DENEID:
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("AccessDeniedToTerminal"));
                                        term.setTerminalState((byte) 0);
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_TERMINAL_NOT_IN_DATABASE:
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TerminalNotInDatabase"));
                                        term.setTerminalState((byte) 0);
                                        state = State.Break;
                                        break;
                                    // Another client holds the terminal. The download is delayed
                                    // and delete flags cleared; only an automatic download has its
                                    // flags cleared too, so a manual one is kept for later.
                                    case CommProt.PROTOCOL_PARAM_TERMINAL_BUSY:
                                        term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalConnectedToAnotherClient"));
                                        term.setTerminalState((byte) 1);
                                        term.clearDeleteDownload();
                                        term.DelayDownload(true);
                                        if (!term.isManualdownload()) {
                                            term.clearDownload();
                                        }
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_RESPONSE_TACHOGRAPH_DOWNLOAD:
                                        if (resp.length > 0) {
                                            term.setStatusMsg(Terminal.MessageType.Error, new String(resp));
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_CONNECTION_OK:
                                        state = State.Waiting;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_RESPONSE_COMPANY_CARD_COMMAND: {
                                        if (resp.length == 0) {
                                            state = State.Waiting;
                                            break;
                                        }
                                        // Bit 7 marks an error, the low nibble names the command.
                                        // A failed insert changes the pending command to update
                                        // and returns without changing the state, so the loop
                                        // sends the same card again as an update.
                                        if ((resp[0] & 0x80) == 0x80) {
                                            switch (resp[0] & 0x0F) {
                                                case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_INSERT:
                                                    compcardcommand = CommProt.PROTOCOL_COMPANY_CARD_COMMAND_UPDATE;
                                                    return;
                                                case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_UPDATE:
                                                    DisplayError(Main.messages.getString("CompanyCardUpdateError"));
                                                    break;
                                                case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_DELETE:
                                                    DisplayError(Main.messages.getString("CompanyCardDeleteError"));
                                                    break;
                                                default:
                                                    DisplayError(Globals.Stringformat(Main.messages.getString("CompanyCardErrorResponse"), new String(resp, 1, resp.length - 1)));
                                                    break;
                                            }
                                        } else {
                                            switch (resp[0] & 0x0F) {
                                                case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_INSERT:
                                                    // A successful insert adds the card to its company
                                                    // and saves it as the configured company card.
                                                    Globals.DisplayTrayMessage(Main.GetTitle(), Main.messages.getString("CompanyCardInsertedIntoDatabase"), TrayIcon.MessageType.INFO);
                                                    Company.getCompanybyId(compcard.getCompanyid()).addCompanyCard(compcard);
                                                    CompanyCardIndex++;
                                                    Settings.setCompanyCard(compcard.getCompanySerialNumber(), compcard.getCompanyCard());
                                                    Settings.Save();
                                                    break;
                                                case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_UPDATE:
                                                    Globals.DisplayTrayMessage(Main.GetTitle(), Main.messages.getString("CompanyCardDataUpdated"), TrayIcon.MessageType.INFO);
                                                    // An update for a card not yet in CompanyCard.map
                                                    // adds it, as an insert would.
                                                    if (CompanyCard.map.containsKey(compcard.getCompanySerialNumberString()) == false) {
                                                        Company.getCompanybyId(compcard.getCompanyid()).addCompanyCard(compcard);
                                                        CompanyCardIndex++;
                                                    }
                                                    Settings.setCompanyCard(compcard.getCompanySerialNumber(), compcard.getCompanyCard());
                                                    Settings.Save();
                                                    break;
                                                case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_DELETE:
                                                    Globals.DisplayTrayMessage(Main.GetTitle(), Main.messages.getString("CompanyCardDeleted"), TrayIcon.MessageType.INFO);
                                                    break;
                                            }
                                        }
                                        state = State.Waiting;
                                        break;
                                    }
                                    case CommProt.PROTOCOL_PARAM_SENDING_ALL_COMPANY_CARDS_V2: {
                                        DataInputStream in;
                                        try (ByteArrayInputStream stream = new ByteArrayInputStream(resp)) {
                                            in = new DataInputStream(stream);
                                            try {
                                                // The count is read only while CompanyCardCount is
                                                // -1; a count of 0 puts -1 back so the next list
                                                // starts with a count again.
                                                if (rseq == 0 && CompanyCardCount == -1) {
                                                    CompanyCardCount = in.readInt();
                                                    CompanyCardIndex = 0;
                                                    if (CompanyCardCount == 0) {
                                                        seq = 0;
                                                        state = State.CompanyCardsSent;
                                                        CompanyCardCount = -1;
                                                        break;
                                                    }
                                                } else {
                                                    CompanyCard companycard = new CompanyCard(in);
                                                    Company.getCompanybyId(companycard.getCompanyid()).addCompanyCard(companycard);
                                                    CompanyCardIndex++;
                                                    if (CompanyCardIndex >= CompanyCardCount) {
                                                        state = State.CompanyCardsSent;
                                                        break;
                                                    }
                                                }
                                                state = State.Waiting;
                                            } catch (IOException ex) {
                                                DisplayError(ex.getMessage());
                                            }
                                        } catch (IOException ex) {
                                        }
                                        break;
                                    }
                                    case CommProt.PROTOCOL_PARAM_RESPONSE_UPDATE_COMPANY_CARD_DATA:
                                        // A non-empty body is an error text, and the card's change
                                        // flag is cleared; either way the session goes on to
                                        // WaitingDownload.
                                        if (resp.length > 0) {
                                            term.setStatusMsg(Terminal.MessageType.Error, new String(resp));
                                            sc.getCompanycard().setChange(false);
                                        } else {
                                            term.setStatusMsg(Terminal.MessageType.Success, Main.messages.getString("CompanyCardDataUpdated"));
                                        }
                                        state = State.WaitingDownload;
                                        break;
                                    default:
                                        logger.error("Unrecognized command.");
                                        break;
                                }
                                break;
                            default:
                                logger.error("Unrecognized command.");
                                break;
                        }
                        break;
                    case CommProt.PROTOCOL_SOURCE_TERMINAL:
                        switch (rdest) {
                            case CommProt.PROTOCOL_DEST_SERVER:
                                // The terminal reported to the server; while WaitingDownload the
                                // waiting goes on, otherwise the next reply is read.
                                term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("OnlineCheck"));
                                if (state != State.WaitingDownload) {
                                    state = State.WaitResponse;
                                }
                                break;
                            case CommProt.PROTOCOL_DEST_CLIENT:
                                DataInputStream in;
                                switch (rparam) {
                                    case CommProt.PROTOCOL_PARAM_SENDING_WIFI_AP_LIST:
                                        try (ByteArrayInputStream stream = new ByteArrayInputStream(resp)) {
                                            in = new DataInputStream(stream);
                                            try {
                                                // First packet: byte 0 is 1 when open networks may
                                                // be used, byte 1 the count. Each later packet holds
                                                // one entry. seq becomes rseq + 1 to ask for the
                                                // next one.
                                                if (rseq == 0) {
                                                    APListCount = in.readByte();
                                                    APListData.setUseopen(APListCount == 1);
                                                    APListCount = in.readByte();
                                                    APListIndex = 0;
                                                    APListData.setCount(0);
                                                    APListData.setLoaded(false);
                                                    term.AP = new ArrayList<>();
                                                    if (APListCount == 0) {
                                                        state = State.Break;
                                                        break;
                                                    }
                                                } else {
                                                    term.AP.add(APListIndex++, new APListData(term, in));
                                                    if (APListIndex >= APListCount) {
                                                        APListData.setLoaded(true);
                                                        state = State.Break;
                                                        break;
                                                    }
                                                }
                                                seq = ++rseq;
                                            } catch (IOException ex) {
                                                DisplayError(ex.getMessage());
                                            }
                                        } catch (IOException ex) {
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_RECEIVE_WIFI_AP_LIST:
                                        seq = rseq;
                                        state = State.SetAPList;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_WIFI_AP_LIST_SENT:
                                        SendSuccess(Main.messages.getString("APListUpdated"));
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                        // During a firmware upload a sequence error whose first
                                        // body byte equals rseq - 1 advances seq by one and the
                                        // upload goes on; any other sequence error ends the
                                        // session.
                                        if (state == State.UploadingFW && send.length > 0 && resp.length > 0 && rseq - 1 == resp[0]) {
                                            seq++;
                                            break;
                                        }
                                        WrongSequence(rseq);
                                        break;
                                    case CommProt.PROTOCOL_PARAM_DOWNLOADED:
                                        if (resp.length > 0) {
                                            // Low 3 bits name what the terminal downloaded; bit 3
                                            // gives ignition.
                                            Downloaded((byte) (resp[0] & 0x07));
                                            term.setIgnition((resp[0] & 0x08) == 0x08);
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_DOWNLOAD_FAILED:
                                        // A cards-only download with nothing on the cards is only
                                        // a warning and calls DelayDownload(false); anything else
                                        // is an error. Either way the flags are reset and
                                        // ReadStatus checks the terminal.
                                        if ((term.isDownloadCard1() || term.isDownloadCard2()) && !term.isDownloadTachograph()) {
                                            SendWarning(Main.messages.getString("NoCardDataToDownload"));
                                            if (term.isManualdownload()) {
                                                term.setCardNextDownloadDate();
                                            }
                                            term.DelayDownload(false);
                                        } else {
                                            SendError(Main.messages.getString("DownloadFailed"), 0);
                                        }
                                        term.setTerminalState((byte) 1);
                                        ClearDownload(term);
                                        term.setTachographNextDownloadDate();
                                        state = State.ReadStatus;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SENDING_COMPLETE:
                                        term.setStatusMsg(Terminal.MessageType.Success, Main.messages.getString("DownloadComplete"));
                                        term.setTerminalState((byte) 1);
                                        ClearDownload(term);
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_NO_LAST_DOWNLOAD:
                                        // param is the last request sent, so it tells which item
                                        // had no data.
                                        switch (param) {
                                            case CommProt.PROTOCOL_PARAM_SEND_TACHOGRAPH_DATA:
                                                // No stored tachograph data while checking the
                                                // current download means a new download is started.
                                                if (state == State.ReadCurrentTachographDownload) {
                                                    state = State.InitializeDownload;
                                                    break;
                                                } else {
                                                    SendWarning(Main.messages.getString("NoTachographDownloadedData"));
                                                    // A size already known from a header means a partial
                                                    // download; the tachograph data is marked for
                                                    // deletion.
                                                    if (dsize > 0) {
                                                        SendWarning(Main.messages.getString("TachographDownloadResend"));
                                                        term.setDeletetachograph(true);
                                                    }
                                                }
                                                // Card data still wanted is read next, or the
                                                // download is completed.
                                                CheckDownloadCards();
                                                break;
                                            case CommProt.PROTOCOL_PARAM_SEND_CARD1_DATA:
                                                SendWarning(Main.messages.getString("NoDataFromCardSlot1"));
                                                // A partial card download marks that slot for
                                                // deletion before going to the next slot.
                                                if (cdsize > 0) {
                                                    term.setDeletecard1(true);
                                                }
                                                DownloadNext();
                                                break;
                                            case CommProt.PROTOCOL_PARAM_SEND_CARD2_DATA:
                                                SendWarning(Main.messages.getString("NoDataFromCardSlot2"));
                                                if (cdsize > 0) {
                                                    term.setDeletecard2(true);
                                                }
                                                DownloadNext();
                                                break;
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SEND_DOWNLOAD_ABORTED:
                                        // An abort caused by a busy reader only ends the session;
                                        // no interval bookkeeping is done.
                                        if (smartcardbusy) {
                                            smartcardbusy = false;
                                            state = State.Break;
                                            return;
                                        }
                                        if (!term.SendingDriverCardChange()) {
                                            int i = 0;
                                            long interval = term.getCarddownloadinterval();
                                            long count = term.getCarddownloadcount();
                                            // The interval is clamped to the first and last values
                                            // of Globals.Intervals.
                                            if (interval < Globals.Intervals[0]) {
                                                interval = Globals.Intervals[0];
                                            } else if (interval > Globals.Intervals[Globals.Intervals.length - 1]) {
                                                interval = Globals.Intervals[Globals.Intervals.length - 1];
                                            }
                                            // Count downloads in the current interval and step to the next interval once its count is reached.
                                            do {
                                                // Finds band i with Intervals[i] <= interval <
                                                // Intervals[i+1] - 1. Below that band's
                                                // Downloadcount the count goes up by one; at it, the
                                                // interval moves to the next band and the count
                                                // starts at 0. For example with bands of 7 and 14
                                                // and a count of 3 allowed for the first, interval 7
                                                // with count 3 becomes interval 14 with count 0.
                                                if (Globals.Intervals[i] <= interval && interval < Globals.Intervals[i + 1] - 1) {
                                                    if (count < Globals.Downloadcount[i]) {
                                                        count++;
                                                    } else if (i < Globals.Intervals.length - 1) {
                                                        i++;
                                                        interval = Globals.Intervals[i];
                                                        count = 0;
                                                    } else {
                                                        count++;
                                                    }
                                                    break;
                                                }
                                                i++;
                                            } while (i < Globals.Intervals.length - 1);
                                            term.setCarddownloadinterval(interval);
                                            term.setCarddownloadcount(count);
                                            byte[] card = new byte[0];
                                            byte slot = 0;
                                            if (term.isDownloadCard1()) {
                                                card = term.getLastdrivercard1number();
                                                slot = 1;
                                            } else if (term.isDownloadCard2()) {
                                                card = term.getLastdrivercard2number();
                                                slot = 2;
                                            }
                                            if (card.length > 0) {
                                                // Body: last card download date and interval in
                                                // seconds and the count (4 bytes each), then the
                                                // last card number and a 0; the slot number goes in
                                                // the sequence byte.
                                                send = new byte[12 + card.length + 1];
                                                int index = 0;
                                                Globals.WriteLongToArray(term.getCardLastDownloadDate() / 1000, send, index);
                                                index += 4;
                                                Globals.WriteLongToArray(term.getCarddownloadinterval() / 1000, send, index);
                                                index += 4;
                                                Globals.WriteLongToArray(term.getCarddownloadcount(), send, index);
                                                index += 4;
                                                System.arraycopy(card, 0, send, index, card.length);
                                                index += card.length;
                                                send[index++] = 0;
                                                SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DOWNLOAD_INFORMATION, slot, Globals.ResponseTimeout);
                                            }
                                        }
                                        DownloadNext();
                                        break;
                                    case CommProt.PROTOCOL_PARAM_TACHOGRAPH_DOWNLOAD_ERASED:
                                        // The erase chain goes on: card 1, then card 2, then the
                                        // session ends with state 1.
                                        SendWarning(Main.messages.getString("TachographDataErased"));
                                        term.setDeletetachograph(false);
                                        if (term.isDeletecard1()) {
                                            state = State.DeleteCard1Data;
                                        } else if (term.isDeletecard2()) {
                                            state = State.DeleteCard2Data;
                                        } else {
                                            term.setTerminalState((byte) 1);
                                            state = State.Break;
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_CARD_1_DOWNLOAD_ERASED:
                                        SendWarning(Main.messages.getString("Card1DataErased"));
                                        term.setDeletecard1(false);
                                        if (term.isDeletecard2()) {
                                            state = State.DeleteCard2Data;
                                        } else {
                                            term.setTerminalState((byte) 1);
                                            state = State.Break;
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_CARD_2_DOWNLOAD_ERASED:
                                        SendWarning(Main.messages.getString("Card2DataErased"));
                                        term.setDeletecard2(false);
                                        term.setTerminalState((byte) 1);
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_FILES_SYSTEM_FORMATED:
                                        SendWarning(Main.messages.getString("FileSystemFormated"));
                                        term.setTerminalState((byte) 1);
                                        term.clearDeleteDownload();
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_TERMINAL_RESTARTING:
                                        term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalRestarting"));
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_AT_COMMAND_RESPONSE:
                                        term.setStatusMsg(Terminal.MessageType.Info, new String(resp));
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_DOWNLOAD_LOGFILE_RESPONSE: // the log file's result comes to the main connection
                                    case CommProt.PROTOCOL_PARAM_CONFIG_READ_RESPONSE:
                                        state = State.Break;
                                        // Byte 0 must repeat the requested section; the rest is
                                        // the configuration.
                                        if (resp.length == 0) {
                                            break;
                                        } else if (ReadConfig != resp[0]) {
                                            term.setStatusMsg(Terminal.MessageType.Info, Globals.Stringformat(Main.messages.getString("ConfigurationNotChanged"), ReadConfig, resp[0]));
                                        } else {
                                            ReadConfigResponse = new byte[resp.length - 1];
                                            System.arraycopy(resp, 1, ReadConfigResponse, 0, ReadConfigResponse.length);
                                            switch (ReadConfig) {
                                                case CommProt.CONFIGURATION_SECTION_SETTINGS:
                                                    TerminalSettings tsettings = new TerminalSettings(Main.MainWindow, term.getType(), ReadConfigResponse, 0, ReadConfigsource, term);
                                                    // GUI reads are written back only when the dialog
                                                    // returns status 1. CAN error reads are written back
                                                    // only when the address is not the default, after
                                                    // setting it to the default.
                                                    switch (ReadConfigsource) {
                                                        case CommProt.CONFIGURATION_SOURCE_GUI:
                                                            if (tsettings.getReturnStatus() == 0x01) {
                                                                state = State.WriteConfig;
                                                                WriteConfig = CommProt.CONFIGURATION_SECTION_SETTINGS;
                                                                WriteConfigData = tsettings.getReturnData();
                                                            }
                                                            break;
                                                        case CommProt.CONFIGURATION_SOURCE_CAN_ERROR:
                                                            if (tsettings.getCANAddress() != CommProt.CAN_DEFAULT_ADDRESS) {
                                                                CANPrevious = tsettings.getCANAddress();
                                                                tsettings.setCANAddress(CommProt.CAN_DEFAULT_ADDRESS);
                                                                state = State.WriteConfig;
                                                                WriteConfig = CommProt.CONFIGURATION_SECTION_SETTINGS;
                                                                WriteConfigData = tsettings.getReturnData();
                                                            }
                                                            break;
                                                    }
                                                    break;
                                                case CommProt.CONFIGURATION_SECTION_DEBUG:
                                                    DebugSettings debug = new DebugSettings(Main.MainWindow, ReadConfigResponse, 0);
                                                    // The debug dialog's data is written back only on
                                                    // OK.
                                                    if (debug.getReturnStatus() == DebugSettings.RET_OK) {
                                                        state = State.WriteConfig;
                                                        WriteConfig = CommProt.CONFIGURATION_SECTION_DEBUG;
                                                        WriteConfigData = debug.getDebug();
                                                    }
                                                    break;
                                            }
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_CONFIG_WRITE_RESPONSE:
                                        state = State.Break;
                                        // Byte 0 must repeat the written section, and byte 1 equal
                                        // to 1 means the write succeeded.
                                        if (resp.length == 0) {
                                            break;
                                        } else if (WriteConfig != resp[0]) {
                                            term.setStatusMsg(Terminal.MessageType.Error, Globals.Stringformat(Main.messages.getString("ConfigurationNotChanged"), WriteConfig, resp[0]));
                                            break;
                                        } else if (resp.length > 1 && resp[1] == 1) {
                                            switch (ReadConfigsource) {
                                                case CommProt.CONFIGURATION_SOURCE_GUI:
                                                    term.setStatusMsg(Terminal.MessageType.Success, Main.messages.getString("ConfigurationChanged"));
                                                    break;
                                                case CommProt.CONFIGURATION_SOURCE_CAN_ERROR:
                                                    SendSuccess(Globals.Stringformat(Main.messages.getString("CANAddressChanged"), "0x" + Globals.getHexString((byte) CANPrevious), "0x" + Globals.getHexString((byte) CommProt.CAN_DEFAULT_ADDRESS)), term);
                                                    break;
                                            }
                                        } else {
                                            term.setStatusMsg(Terminal.MessageType.Error, Globals.Stringformat(Main.messages.getString("ConfigurationNotChanged"), Globals.getHexString(resp), Globals.getHexString(WriteConfigData)));
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_ONLINE:
                                        if (resp.length == 0) {
                                            state = State.Break;
                                            break;
                                        }
                                        // Byte 0: bit 7 roaming, low 7 bits the terminal state. In
                                        // state 1, byte 1 low 3 bits say what the terminal has
                                        // downloaded and bit 3 gives ignition.
                                        byte s = resp[0];
                                        if ((s & 0x80) == 0x80) {
                                            term.setRoaming(true);
                                        } else {
                                            term.setRoaming(false);
                                        }
                                        s &= 0x7F;
                                        term.setTerminalState(s);
                                        if (s == 0x01) {
                                            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalOnline"));
                                            if (resp.length >= 2) {
                                                if ((resp[1] & 0x07) != 0) {
                                                    Downloaded((byte) (resp[1] & 0x07));
                                                    term.setManualdownload(true);
                                                } else {
                                                    state = State.Break;
                                                }
                                                if ((resp[1] & 0x08) == 0x08) {
                                                    if (!term.isIgnition()) {
                                                        SendNotification(Main.messages.getString("IgnitionTurnedOn"), term);
                                                    }
                                                    term.setIgnition(true);
                                                } else {
                                                    if (term.isIgnition()) {
                                                        SendWarning(Main.messages.getString("IgnitionTurnedOff"), term);
                                                    }
                                                    term.setIgnition(false);
                                                }
                                            } else {
                                                state = State.Break;
                                            }
                                            break;
                                        } else if ((s & 0xFE) != 0) {
                                            // The state with bit 0 masked picks the case, so for
                                            // example state 0x03 is handled as 0x02.
                                            switch (s & 0xFE) {
                                                case 0x02: {
                                                    // One dot per waiting round; e.g.
                                                    // waitingdownloadcount 3 shows "...".
                                                    char[] fill = new char[waitingdownloadcount];
                                                    Arrays.fill(fill, '.');
                                                    String pont = new String(fill);
                                                    String msg = Main.messages.getString("WaitingForTerminalToCompleteTacographDownload");
                                                    if (term.isDownloadTachograph() && term.isDownloadCard1() && term.isDownloadCard2()) {
                                                        msg = Main.messages.getString("WaitingForTerminalToCompleteAllDownload");
                                                    } else if (term.isDownloadTachograph()) {
                                                        msg = Main.messages.getString("WaitingForTerminalToCompleteTacographDownload");
                                                    } else if (term.isDownloadCard1() || term.isDownloadCard2()) {
                                                        msg = Main.messages.getString("WaitingForTerminalToCompleteDriverCardDownload");
                                                    }
                                                    term.setStatusMsg(Terminal.MessageType.Info, Globals.Stringformat(msg, pont));
                                                    state = State.WaitingDownload;
                                                    break;
                                                }
                                                case 0x04:
                                                case 0x10:
                                                    term.setTerminalState((byte) 0x10);
                                                    // Data is ready: byte 1 names the downloaded items,
                                                    // or, when it is missing or 0, everything is assumed
                                                    // and the current tachograph data is read.
                                                    if (resp.length >= 2 && resp[1] != 0) {
                                                        Downloaded((byte) (resp[1] & 0x07));
                                                        term.setIgnition((resp[1] & 0x08) == 0x08);
                                                        term.setManualdownload(true);
                                                    } else {
                                                        term.setDownloadAll();
                                                        state = State.ReadCurrentTachographDownload;
                                                    }
                                                    break;
                                                // A failed terminal download starts a new one.
                                                case 0x08:
                                                    term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("DownloadFailed"));
                                                    state = State.InitializeDownload;
                                                    break;
                                                // Authentication is still running elsewhere, so this
                                                // session aborts instead of starting another.
                                                case 0x20:
                                                    term.setTerminalState((byte) 0x01);
                                                    term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("AuthenticationInProgress"));
                                                    state = State.AbortDownload;
                                                    break;
                                                case 0x40:
                                                    SendError(Main.messages.getString("NoResponseReceivedFromCAN"), 0);
                                                    term.setTerminalState((byte) 0x40);
                                                    state = State.ReadStatus;
                                                    break;
                                                default:
                                                    term.setStatusMsg(Terminal.MessageType.Warning, Globals.Stringformat(Main.messages.getString("TerminalState"), Byte.toString(s)));
                                                    term.setTerminalState((byte) 0x01);
                                                    state = State.Break;
                                                    break;
                                            }
                                        } else {
                                            logger.error("Terminal offline state received : {}", Globals.getHexString(s));
                                            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalOnline"));
                                            term.setTerminalState((byte) 1);
                                            state = State.Break;
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SEND_DOWNLOAD_STATUS:
                                        ProcessStatus();
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SENDING_RDI:
                                        // Bytes 0 and 1 identify the parameter, the rest is its
                                        // value; ReadParameter sends the next request.
                                        if (resp.length < 2) {
                                            state = State.Break;
                                            break;
                                        }
                                        logger.info("RDI : {} Data : {}", Globals.getHexString(resp, 0, 2), Globals.getHexString(resp, 2, resp.length));
                                        byte[] data = new byte[resp.length - 2];
                                        System.arraycopy(resp, 2, data, 0, resp.length - 2);
                                        RDI.addValue(resp[0], resp[1], data);
                                        state = State.ReadParameter;
                                        break;
                                    default:
                                        logger.error("Unrecognized command.");
                                        break;
                                }
                                break;
                            case CommProt.PROTOCOL_DEST_DOWNLOAD:
                                switch (rparam) {
                                    case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                        WrongSequence(rseq);
                                        break;
                                    default:
                                        // Sequence 0 is the header of a tachograph download.
                                        if (rseq == 0) {
                                            // A header arriving again once a file was started (seq
                                            // 1), on a terminal with NoFreeSpaceCheck, counts as
                                            // an error; more than 10 format the terminal's file
                                            // system.
                                            if (seq == 1 && term.NoFreeSpaceCheck()) {
                                                errorcount++;
                                                if (errorcount > 10) {
                                                    SendWarning(Main.messages.getString("TachographDownloadResend"));
                                                    state = State.FormatFileSystem;
                                                    return;
                                                }
                                            }
                                            duplicate = false;
                                            if (resp.length < 17) {
                                                SendError(Main.messages.getString("TachographDownloadError"), 0);
                                                term.setTerminalState((byte) 1);
                                                term.clearDownload();
                                                state = State.Break;
                                                break;
                                            }
                                            // Header: bytes 0, 4, 8 and 12 hold size, download
                                            // time, start date (both seconds) and day count; byte
                                            // 16 the flags.
                                            dsize = Globals.ReadLongFromArray(resp, 0);
                                            downloadtime = Globals.ReadLongFromArray(resp, 4) * 1000;
                                            downloadstartdate = Globals.ReadLongFromArray(resp, 8) * 1000;
                                            downloadeddays = Globals.ReadLongFromArray(resp, 12) + 1;
                                            downloadflag = resp[16];
                                            long minDownloadableTime = 0;
                                            long maxDownloadableTime = 0;
                                            long downloadingTime = 0;
                                            byte CardSlotStatus = 0;
                                            // 50 bytes or more add vehicle data: 18-byte VIN from
                                            // byte 18, nation at 36, 14-byte registration from 37.
                                            // A first byte of 0xFF is replaced with 1 before the
                                            // string is taken.
                                            if (resplength >= 50) {
                                                if (resp[18] == (byte) 0xFF) {
                                                    resp[18] = (byte) 1;
                                                }
                                                String s = Globals.GetStringFromByteArray(resp, 18, 18);
                                                VechicleIdentificationNumber = s.getBytes(StandardCharsets.UTF_8);
                                                VechicleRegistrationNation = resp[36];
                                                if (resp[37] == (byte) 0xFF) {
                                                    resp[37] = (byte) 1;
                                                }
                                                s = Globals.GetStringFromByteArray(resp, 37, 14);
                                                VechicleRegistrationNumber = s.getBytes(StandardCharsets.UTF_8);
                                                term.setRegistrationNumber(VechicleRegistrationNumber);
                                                term.setRegistrationNation(VechicleRegistrationNation);
                                                term.setIdentificationNumber(VechicleIdentificationNumber);
                                                // 70 bytes or more add the tachograph's current time
                                                // (52), minimum and maximum downloadable time (56,
                                                // 60), card slot status (65) and downloading time
                                                // (66).
                                                if (resplength >= 70) {
                                                    long CurrentDateTime = Globals.ReadLongFromArray(resp, 52) * 1000;
                                                    // A non-zero current time that differs from the
                                                    // download time replaces it.
                                                    if (CurrentDateTime != 0 && downloadtime != CurrentDateTime) {
                                                        logger.warn("Current tachograph time : " + CurrentDateTime + " - " + Globals.getFormatedDayHour(CurrentDateTime, false) + " doesn't match download time: " + downloadtime + " - " + Globals.getFormatedDayHour(downloadtime, false));
                                                        downloadtime = CurrentDateTime;
                                                    }
                                                    minDownloadableTime = Globals.ReadLongFromArray(resp, 56) * 1000;
                                                    maxDownloadableTime = Globals.ReadLongFromArray(resp, 60) * 1000;
                                                    CardSlotStatus = resp[65];
                                                    downloadingTime = Globals.ReadLongFromArray(resp, 66) * 1000;
                                                }
                                            }
                                            if ((downloadflag & 1) != 1) {
                                                SendError(Main.messages.getString("TachographDownloadError"), 0);
                                                if (state == State.ReadCurrentTachographDownload) {
                                                    state = State.InitializeDownload;
                                                } else {
                                                    state = State.DownloadComplete;
                                                }
                                                return;
                                            } else {
                                                logger.info("State : " + state.toString()
                                                        + "Download size : " + dsize
                                                        + " time : " + downloadtime + " - " + Globals.getFormatedDayHour(downloadtime, false)
                                                        + " start date: " + downloadstartdate + " - " + Globals.getFormatedDayHour(downloadstartdate, false)
                                                        + " days: " + downloadspan + " flag: " + downloadflag
                                                        + " VechicleIdentificationNumber: " + term.getIdentificationnNumber()
                                                        + " VechicleRegistrationNation: " + VechicleRegistrationNation + " - " + FileNameExpander.CA[VechicleRegistrationNation & 0xFF]
                                                        + " VechicleRegistrationNumber: " + term.getRegistrationNumber()
                                                        + " cardslot status: " + CardSlotStatus
                                                        + " minDownloadableTime: " + minDownloadableTime + " - " + Globals.getFormatedDayHour(minDownloadableTime, false)
                                                        + " maxDownloadableTime: " + maxDownloadableTime + " - " + Globals.getFormatedDayHour(maxDownloadableTime, false)
                                                        + " downloadingTime: " + downloadingTime + " - " + Globals.getFormatedDayHour(downloadingTime, false)
                                                        + " last download: " + term.getTachographDownloaded()
                                                        + " Manual downlod: " + Boolean.toString(term.isManualdownload())
                                                        + " Download tachograph: " + Boolean.toString(term.isDownloadTachograph())
                                                        + " Front download: " + Boolean.toString(term.isFrontdownload())
                                                );
                                            }
                                            // Checking the current download: a header older than
                                            // the last download by more than a day, or equal to
                                            // it, starts a new download. For example the same
                                            // download time as last time means nothing new is
                                            // stored.
                                            if (state == State.ReadCurrentTachographDownload || state == State.Resend) {
                                                if (term.getTachographDownloaded() - Globals.ONEDAYmS > downloadtime || term.getTachographDownloaded() == downloadtime) {
                                                    state = State.InitializeDownload;
                                                    break;
                                                } else if (Math.abs(term.getTachographDownloaded() - downloadtime) < Globals.ONEDAYmS && Math.abs(term.getTachographDownloadEnd() - downloadtime) % 1800000 == 0) {
                                                    long time = System.currentTimeMillis();
                                                    if (term.getTachographNextDownloadDate() > time && !term.isManualdownload()) {
                                                        long daysleft = (term.getTachographNextDownloadDate() - time) / Globals.ONEDAYmS;
                                                        String msg = Globals.Stringformat(Main.messages.getString("TachographNoDownloadNeeded"), Long.toString(daysleft));
                                                        term.setTachographNextDownloadDate();
                                                        term.clearDownload();
                                                        term.setTerminalState((byte) 1);
                                                        SendNotification(msg);
                                                        state = State.Break;
                                                        break;
                                                    } else {
                                                        if (!term.isFrontdownload()) {
                                                            state = State.InitializeDownload;
                                                            break;
                                                        } else {
                                                            state = State.DownloadTachographData;
                                                        }
                                                    }
                                                } else {
                                                    state = State.DownloadTachographData;
                                                }
                                            }
                                            // The size must be above 0 and below
                                            // Globals.MAX_TACHO_SIZE. The temp file is "<terminal
                                            // ID> yyyy-MM-dd HH_mm Tachograph.tmp" in the temp
                                            // directory.
                                            if (dsize > 0 && dsize < Globals.MAX_TACHO_SIZE) {
                                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm");
                                                datetext = term.getID() + " " + formatter.format(downloadtime);
                                                filename = Settings.getTempDirectory() + datetext + " Tachograph.tmp";
                                                // Too little disk space ends the session before the
                                                // file is opened.
                                                if (CheckFreeSpace(filename)) {
                                                    return;
                                                }
                                                try {
                                                    f = new FileOutputStream(filename);
                                                    cdsize = 0;
                                                    SendNotification(Main.messages.getString("TachographDownloadStarted"));
                                                    // The next request asks for chunk 1.
                                                    seq = 1;
                                                } catch (FileNotFoundException ex) {
                                                    logger.error("TachographDownloadStarted", ex);
                                                    DisplayError(Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"), filename));
                                                    term.setTerminalState((byte) 1);
                                                    term.clearDownload();
                                                    state = State.Break;
                                                }
                                            } else {
                                                // A bad size marks the tachograph data for deletion
                                                // and goes there at once.
                                                SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadSizeIncorrect"), Long.toString(dsize)), 0);
                                                term.setTerminalState((byte) 1);
                                                term.clearDownload();
                                                term.setDeletetachograph(true);
                                                state = State.DeleteTachographData;
                                            }
                                            break;
                                        } else if (rseq == seq) {
                                            duplicate = false;
                                            try {
                                                f.write(resp, 0, resp.length);
                                                cdsize += resp.length;
                                                term.setDownloadState(Main.messages.getString("TachographDownloadPercentComplete"), dsize, cdsize);
                                                if (rseq == -1) {
                                                    seq = 1;
                                                } else {
                                                    seq = ++rseq;
                                                }
                                                if (state == State.Resend) {
                                                    state = State.DownloadTachographData;
                                                }
                                                // A chunk shorter than 255 bytes or reaching dsize
                                                // is the last; e.g. dsize 600 arrives as 255, 255
                                                // and 90.
                                                if (resp.length < 255 || cdsize == dsize) {
                                                    f.close();
                                                    // true means CheckTachographFile found errors and
                                                    // has chosen the next state, so storing stops here.
                                                    if (!Settings.isDisableSignatureCheck() && CheckTachographFile(filename)) {
                                                        break;
                                                    }
                                                    term.setStatusMsg(Terminal.MessageType.Success, Globals.Stringformat(Main.messages.getString("TachographDownloadedDays"), Long.toString(downloadeddays)));
                                                    // A previous download ending before the new start
                                                    // date is reported as missing data before the new
                                                    // times are stored. With dontupdatedownloaddate the
                                                    // times are kept and the terminal's data is marked
                                                    // for deletion.
                                                    if (!term.isDontupdatedownloaddate()) {
                                                        if (term.getTachographDownloaded() > 0 && term.getTachographDownloadEnd() < downloadstartdate) {
                                                            SendError(Globals.Stringformat(Main.messages.getString("MissingDownloadData"), Globals.getFormatedDate(term.getTachographDownloadEnd(), false, true), Globals.getFormatedDate(downloadstartdate, false, true)));
                                                        }
                                                        term.setTachographDownloaded(downloadtime, downloadstartdate, downloadeddays);

                                                    } else {
                                                        term.setDeletetachograph(true);
                                                    }
                                                    term.setTachographNextDownloadDate();

                                                    // A terminal whose default download includes the
                                                    // interface version, when it was not asked for, has
                                                    // 4 bytes removed at the record found by
                                                    // getInterfaceVersionIndex.
                                                    if (term.HasInterfaceDefaultDownload() && !term.isDownloadInterfaceVersion()) {
                                                        long patternIndex = getInterfaceVersionIndex(filename);
                                                        if (patternIndex != -1) {
                                                            try {
                                                                removeBytesFromFile(filename, patternIndex, 4);
                                                                SendWarning(Main.messages.getString("RemoveInterfaceVersion"));
                                                            } catch (IOException e) {
                                                            }

                                                        }

                                                    }

                                                    // The storage name comes from the file format
                                                    // settings and the parsed file; vehicle folders use
                                                    // the country and registration.
                                                    FileNameExpander newfilename = new FileNameExpander(downloadtime, logger);
                                                    newfilename.setFormatFlags(Settings.getFileFormat(), Settings.getCardFilename(), Settings.getVehicleFilename());
                                                    newfilename.setTachoFile(filename, tachoParser);
                                                    String newname = Settings.getStorageDirectory();
                                                    if (Settings.getSeparateDir()) {
                                                        newname += Globals.ReplaceSpecialChars(newfilename.getCountryString() + " " + newfilename.getVRN()) + File.separator;
                                                    }
                                                    newname += newfilename.getResult();
                                                    seq = 0;
                                                    if (newname.equals("") == false) {
                                                        File newfile = move(filename, newname);
                                                        if (newfile != null) {
                                                            String FileName = newfile.getName();
                                                            term.setStatusMsg(Terminal.MessageType.Success, Globals.Stringformat(Main.messages.getString("TachographDownloadedAs"), FileName));
                                                            byte[] fn = FileName.getBytes(StandardCharsets.UTF_8);
                                                            // Vehicle data missing from the header is taken from
                                                            // the parsed file name data.
                                                            if (VechicleIdentificationNumber == null || VechicleIdentificationNumber.length == 0) {
                                                                VechicleIdentificationNumber = newfilename.getVIN().getBytes();
                                                                term.setIdentificationNumber(VechicleIdentificationNumber);
                                                            }
                                                            if (VechicleRegistrationNumber == null || VechicleRegistrationNumber.length == 0) {
                                                                VechicleRegistrationNumber = newfilename.getVRN().getBytes();
                                                                term.setRegistrationNumber(VechicleRegistrationNumber);
                                                            }
                                                            if (VechicleRegistrationNation == 0) {
                                                                VechicleRegistrationNation = newfilename.getCountry();
                                                                term.setRegistrationNation(VechicleRegistrationNation);
                                                            }
                                                            // Prosledi datum downloada
                                                            // Prosledi Identification number
                                                            // Prosledi Registration number i nation
                                                            // Prosledi filename
                                                            // Prosledi hash
                                                            if (!term.isDontupdatedownloaddate()) {
                                                                // Layout: download time, start date and days (4
                                                                // bytes each), VIN, 0, nation byte, registration, 0,
                                                                // file name, 0, hash, then 2. The size counts a
                                                                // 32-byte hash: 12 + VIN + 1 + 1 + VRN + 1 + name +
                                                                // 1 + 32 + 1 equals the allocation.
                                                                send = new byte[13 + VechicleIdentificationNumber.length
                                                                        + 1 + VechicleRegistrationNumber.length + 1
                                                                        + fn.length + 1 + 32 + 1];
                                                                int index = 0;
                                                                Globals.WriteLongToArray(downloadtime / 1000, send, index);
                                                                index += 4;
                                                                Globals.WriteLongToArray(downloadstartdate / 1000, send, index);
                                                                index += 4;
                                                                Globals.WriteLongToArray(downloadeddays, send, index);
                                                                index += 4;
                                                                System.arraycopy(VechicleIdentificationNumber, 0, send, index, VechicleIdentificationNumber.length);
                                                                index += VechicleIdentificationNumber.length;
                                                                send[index++] = 0;
                                                                send[index++] = VechicleRegistrationNation;
                                                                System.arraycopy(VechicleRegistrationNumber, 0, send, index, VechicleRegistrationNumber.length);
                                                                index += VechicleRegistrationNumber.length;
                                                                send[index++] = 0;
                                                                System.arraycopy(fn, 0, send, index, fn.length);
                                                                index += fn.length;
                                                                send[index++] = 0;
                                                                fn = newfilename.getHash().getBytes(StandardCharsets.UTF_8);
                                                                System.arraycopy(fn, 0, send, index, fn.length);
                                                                index += fn.length;
                                                                send[index++] = 2;
                                                                SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_UPDATE_TACHOGRAPH_DOWNLOAD, (byte) 0x00, Globals.ResponseTimeout);
                                                            }
                                                            // The stored file is queued for each upload target
                                                            // enabled in Settings.
                                                            if (Settings.isUploadeToTachosafe()) {
                                                                // Add file to upload list.
                                                                Main.uploader.AddNewAPIFile(newfile.getAbsolutePath(), term.getID(), -1);
                                                            }
                                                            if (Settings.isFTP()) {
                                                                Main.uploader.AddNewFTPFile(newfile.getAbsolutePath(), term.getID(), -1, Globals.ReplaceSpecialChars(newfilename.getCountryString() + " " + newfilename.getVRN()));
                                                            }
                                                            if (Settings.isS3()) {
                                                                Main.uploader.AddNewAWSFile(newfile.getAbsolutePath(), term.getID(), -1, Globals.ReplaceSpecialChars(newfilename.getCountryString() + " " + newfilename.getVRN()));
                                                            }
                                                            // The tachograph is done; card data is read next if
                                                            // wanted.
                                                            CheckDownloadCards();
                                                        } else {
                                                            // A failed move reads the tachograph data again.
                                                            SendError(Main.messages.getString("TachographDownloadedFileRenameError"), 0);
                                                            state = State.DownloadTachographData;
                                                        }
                                                    } else {
                                                        SendError(Main.messages.getString("TachographDownloadedFileError"), 0);
                                                        state = State.InitializeDownload;
                                                    }
                                                }
                                                break;
                                            } catch (IOException ex) {
                                                logger.error(null, ex);
                                            } catch (NullPointerException ex) {
                                                logger.error(null, ex);
                                                state = State.Break;
                                            }
                                        } else if (rseq == seq - 1) {
                                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("DuplicateSequenceReceived"));
                                            if (duplicate == false) {
                                                state = State.WaitResponse;
                                            } else {
                                                state = State.DownloadTachographData;
                                            }
                                            duplicate = true;
                                            errorcount++;
                                            if (errorcount > 30) {
                                                state = State.Break;
                                            }
                                        } else {
                                            // Any other sequence only shows a warning; the state
                                            // is unchanged, so the same request is sent again.
                                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("WrongSequenceReceived"));
                                        }
                                }
                                break;
                            case CommProt.PROTOCOL_DEST_CARD1:
                                switch (rparam) {
                                    case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                        WrongSequence(rseq);
                                        break;
                                    default:
                                        if (rseq == 0) {
                                            // true means getCardData chose to abort or format, so
                                            // this header is not used.
                                            if (getCardData()) {
                                                break;
                                            }
                                            if ((downloadflag & 1) != 1) {
                                                SendError(Main.messages.getString("Card1DownloadError"), 0);
                                                state = State.DownloadComplete;
                                            }
                                            // The size must be above 0 and below
                                            // Globals.MAX_DRIVER_CARD_SIZE; the temp file ends in
                                            // " Card 1.tmp".
                                            if (dsize > 0 && dsize < Globals.MAX_DRIVER_CARD_SIZE) {
                                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm");
                                                datetext = term.getID() + " " + formatter.format(downloadtime);
                                                filename = Settings.getTempDirectory() + datetext + " Card 1.tmp";
                                                if (CheckFreeSpace(filename)) {
                                                    return;
                                                }
                                                try {
                                                    f = new FileOutputStream(filename);
                                                    cdsize = 0;
                                                    SendNotification(Main.messages.getString("Card1DownloadStarted"));
                                                    seq = 1;
                                                } catch (FileNotFoundException ex) {
                                                    logger.error("Card1DownloadStarted", ex);
                                                    DisplayError(Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"), filename));
                                                    term.setTerminalState((byte) 1);
                                                    term.clearDownloadCard1();
                                                    term.clearDownloadCard2();
                                                    state = State.Break;
                                                }
                                            } else {
                                                SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadSizeIncorrect"), Long.toString(dsize)), 0);
                                                term.setTerminalState((byte) 1);
                                                term.clearDownloadCard1();
                                                // A bad size marks slot 1 for deletion and goes
                                                // there at once.
                                                term.setDeletecard1(true);
                                                state = State.DeleteCard1Data;
                                            }
                                        } else if (rseq == seq) {
                                            duplicate = false;
                                            try {
                                                f.write(resp, 0, resp.length);
                                                cdsize += resp.length;
                                                term.setDownloadState(Main.messages.getString("Card1DownloadPercentComplete"), dsize, cdsize);
                                                if (rseq == -1) {
                                                    seq = 1;
                                                } else {
                                                    seq = ++rseq;
                                                }
                                                if (state == State.Resend) {
                                                    state = State.DownloadCard1Data;
                                                }
                                                if (resp.length < 255 || cdsize == dsize) {
                                                    f.close();
                                                    term.setStatusMsg(Terminal.MessageType.Success, ErrorMessages.Error.fromMessage("Card1DownloadSuccessfully"));
                                                    // Checks, names, stores and reports the card file,
                                                    // then moves on with DownloadNext.
                                                    CardDownloaded();

                                                }
                                                break;
                                            } catch (IOException ex) {
                                                logger.error(null, ex);
                                            }
                                        } else if (rseq == seq - 1) {
                                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("DuplicateSequenceReceived"));
                                            if (duplicate == false) {
                                                state = State.WaitResponse;
                                            } else {
                                                state = State.DownloadCard1Data;
                                            }
                                            duplicate = true;
                                            errorcount++;
                                            if (errorcount > 30) {
                                                state = State.Break;
                                            }
                                        } else {
                                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("SequenceError"));
                                        }
                                }
                                break;
                            case CommProt.PROTOCOL_DEST_CARD2:
                                switch (rparam) {
                                    case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                        WrongSequence(rseq);
                                        break;
                                    default:
                                        // Slot 2 header, handled as slot 1 with a " Card 2.tmp"
                                        // file.
                                        if (rseq == 0) {
                                            duplicate = false;
                                            if (getCardData()) {
                                                break;
                                            }
                                            if ((downloadflag & 1) != 1) {
                                                SendError(ErrorMessages.Error.fromMessage("Card2DownloadError"), 0);
                                                state = State.DownloadComplete;
                                            }
                                            if (dsize > 0 && dsize < Globals.MAX_DRIVER_CARD_SIZE) {
                                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm");
                                                datetext = term.getID() + " " + formatter.format(downloadtime);
                                                filename = Settings.getTempDirectory() + datetext + " Card 2.tmp";
                                                if (CheckFreeSpace(filename)) {
                                                    return;
                                                }
                                                try {
                                                    f = new FileOutputStream(filename);
                                                    cdsize = 0;
                                                } catch (FileNotFoundException ex) {
                                                    logger.error("Card2DownloadStarted", ex);
                                                    DisplayError(Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"), filename));
                                                    term.setTerminalState((byte) 1);
                                                    term.clearDownloadCard2();
                                                    state = State.Break;
                                                }
                                                SendNotification(ErrorMessages.Error.fromMessage("Card2DownloadStarted"));
                                                seq = 1;
                                            } else {
                                                SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadSizeIncorrect"), Long.toString(dsize)), 0);
                                                term.setTerminalState((byte) 1);
                                                term.clearDownloadCard2();
                                                term.setDeletecard2(true);
                                                state = State.DeleteCard2Data;
                                            }
                                        } else if (rseq == seq) {
                                            duplicate = false;
                                            try {
                                                f.write(resp, 0, resp.length);
                                                cdsize += resp.length;
                                                term.setDownloadState(Main.messages.getString("Card2DownloadPercentComplete"), dsize, cdsize);
                                                if (rseq == -1) {
                                                    seq = 1;
                                                } else {
                                                    seq = ++rseq;
                                                }
                                                if (state == State.Resend) {
                                                    state = State.DownloadCard2Data;
                                                }
                                                if (resp.length < 255 || cdsize == dsize) {
                                                    f.close();
                                                    term.setStatusMsg(Terminal.MessageType.Success, ErrorMessages.Error.fromMessage("Card2DownloadSuccessfully"));
                                                    CardDownloaded();
                                                }
                                                break;
                                            } catch (IOException ex) {
                                                logger.error(null, ex);
                                                SendError(Main.messages.getString("Card2DownloadError") + ":" + ex.getMessage(), 0);
                                                term.setTerminalState((byte) 1);
                                                term.clearDownloadCard2();
                                                state = State.Break;
                                            }
                                        } else if (rseq == seq - 1) {
                                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("DuplicateSequenceReceived"));
                                            if (duplicate == false) {
                                                state = State.WaitResponse;
                                            } else {
                                                state = State.DownloadCard2Data;
                                            }
                                            duplicate = true;
                                            errorcount++;
                                            if (errorcount > 30) {
                                                state = State.Break;
                                            }
                                        } else {
                                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("SequenceError"));
                                        }
                                }
                                break;
                            case CommProt.PROTOCOL_DEST_FW:
                                switch (rparam) {
                                    case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                        try {
                                            // resend from chunk rseq (255 bytes each): rewind the file, the count and seq
                                            cfsize = ((rseq & 0xFF) - 1) * 255L;
                                            // Moving the channel position also moves the
                                            // FileInputStream, so the next UploadingFW reads from
                                            // there. For example rseq 3 gives (3 - 1) * 255 = 510.
                                            fi.getChannel().position(cfsize);
                                            seq = rseq;
                                        } catch (IOException ex) {
                                            term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("FWWriteErrorFileResetNotAllowed"));
                                            state = State.Break;
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SEND_FW:
                                        // The terminal's request names the next chunk; seq is
                                        // incremented first and must equal it, otherwise the
                                        // upload stops.
                                        if (++seq != rseq) {
                                            term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("FWWriteErrorBadSequenceRequested"));
                                            term.setTerminalState((byte) 1);
                                            state = State.Break;
                                            break;
                                        }
                                        term.setDownloadState(Main.messages.getString("FWUploadPercentComplete"), fsize, cfsize);
                                        // Once every byte was sent, UploadComplete tells the
                                        // terminal to write the firmware.
                                        if (cfsize >= fsize) {
                                            state = State.UploadComplete;
                                        } else {
                                            state = State.UploadingFW;
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_FW_WRITTEN:
                                        // Firmware written; the session ends.
                                        term.setStatusMsg(Terminal.MessageType.Success, ErrorMessages.Error.fromMessage("FWWritenOK"));
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_FW_TO_BIG:
                                        term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("FWWriteErrorToBig"));
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_FW_ERROR:
                                        term.setStatusMsg(Terminal.MessageType.Error, Globals.Stringformat(ErrorMessages.Error.fromMessage("FWWriteError"), resp.length > 0 ? resp[0] : 0));
                                        state = State.Break;
                                        break;
                                }
                                break;
                        }
                        break;
                    case CommProt.PROTOCOL_SOURCE_CAN:
                        // A reply relayed from the tachograph; an empty one is an error that ends
                        // the session.
                        if (resp.length == 0) {
                            SendError(ErrorMessages.Error.fromMessage("ZeroLengthReceivedFromTachograph"), 1);
                            state = State.Break;
                            break;
                        }
                        AnalyzeCANResp();
                        break;
                    // Download and card data sources: only sequence errors and status packets
                    // arrive with these.
                    case CommProt.PROTOCOL_SOURCE_DOWNLOAD:
                    case CommProt.PROTOCOL_SOURCE_CARD1:
                    case CommProt.PROTOCOL_SOURCE_CARD2:
                        switch (rparam) {
                            case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                WrongSequence(rseq);
                                break;
                            case CommProt.PROTOCOL_PARAM_SEND_DOWNLOAD_STATUS:
                                ProcessStatus();
                                break;
                        }
                        break;
                    default:
                        logger.error("Unrecognized command.");
                        break;
                }
        }
    }

    // Switches between the secure and the unsecure server port after a failed connection.
    protected void checkServerSettings() {
        // The port switch only applies to this host. There, UnsecureServerPort is paired with
        // unsecure and SecureServerPort with secure. Any other host only has its secure flag
        // toggled, and its port is kept.
        if ( Settings.getServerName().equals("tacho-server.example") ) {
            // This pair of ports is switched in a cycle: secure on the unsecure port moves to the
            // secure port; secure on the secure port falls back to unsecure; unsecure on the
            // secure port turns secure on; unsecure on the unsecure port moves to secure.
            if ( Settings.isSecure() ) {
                if ( Settings.getServerPort() == Globals.UnsecureServerPort ) {
                    logger.info("Terminal Port insecure but secure checked changing port to secure.");
                    Settings.setServerPort(Globals.SecureServerPort);
                }
                else
                if ( Settings.getServerPort() == Globals.SecureServerPort ) {
                    logger.info("Secure not responding changing to unsecure port.");
                    Settings.setServerPort(Globals.UnsecureServerPort);
                    Settings.setSecure(false);
                }
            }
            else {
                if ( Settings.getServerPort() == Globals.SecureServerPort ) {
                    logger.info("Terminal port secure but secure unchecked checking secure.");
                    Settings.setSecure(true);
                }
                else
                if ( Settings.getServerPort() == Globals.UnsecureServerPort ) {
                    logger.info("Unsecure not responding changing to secure port.");
                    Settings.setServerPort(Globals.SecureServerPort);
                    Settings.setSecure(true);
                }
            }
        }
        else {
            Settings.setSecure(!Settings.isSecure());
        }
    }
    /**
     * Resets all download choices to the defaults: no company, web or manual download, date
     * updating on, and events, faults and technical data wanted again.
     */
    protected void ClearDownload( Terminal term ) {
        term.clearDownload();
        term.setCompanydownload(false);
        term.setWebinitializeddownload(false);
        term.setManualdownload(false);
        term.setDontupdatedownloaddate(false);
        term.setDownloadeventsandfaults(true);
        term.setDownloadtechnicaldata(true);
    }
    
    /**
     * Stores the parsed status on the terminal and acts on it. A missing Bluetooth dongle on a
     * front-download terminal is reported first. In ReadStatus the range may be narrowed or the
     * interface version dropped; otherwise upload or download progress is shown, a stalled
     * download is given up, or a finished one is read.
     */
    private void ProcessStatus() {
        try {
            term.setDownloadstatus(new Status(resp, term));
            if ( term.isFrontdownload() && term.getDownloadstatus().getError().isBlueToothDongle() ) {
                SendError(Main.messages.getString("BlueToothDongleNotFound"));
            }
            else
                if ( state == State.ReadStatus ) {
                    // A damaged activity day inside the range cuts the range to end the day
                    // before; a day at the range start, or one day after it, moves the start to
                    // the day after. For example with from = F and day D = F + 5 days, the new
                    // range is F to D - 1 day. Both end in CloseRemoteAuthentication.
                    if ( term.getDownloadstatus().isActivityDownloadError() ) {
                        SendError(Globals.Stringformat(Main.messages.getString("ProbablyDamagedActivity"), term.getDownloadstatus().getcurrentDownloadTimeFormated()));
                        if ( downloadspan != 0 ) {
                            long datetime = term.getDownloadstatus().getcurrentDownloadTime() / 1000;
                            logger.info("datetime: " + datetime );
                            if ( term.getDownloadfrom() < datetime && datetime < term.getDownloadto() ) {
                                setDownloadTachogaph(term.getDownloadfrom(), datetime - Globals.ONEDAY );
                            }
                            else {
                                if ( term.getDownloadfrom() == datetime || term.getDownloadfrom() + Globals.ONEDAY == datetime ) {
                                    setDownloadTachogaph(datetime + Globals.ONEDAY, term.getDownloadto() );
                                }
                            }
                        }
                        else {
                            DisplayError(Main.messages.getString("PleaseCheckTachograph"));
                        }
                    }
                    else
                    if ( term.getDownloadstatus().isRemodeDownloadUnhadledError() ) {
                        SendWarning(Globals.Stringformat(Main.messages.getString("DownloadUnknownError"), Globals.getHexString(term.getDownloadstatus().getNegativeResponse())));
                        byte[] nr = {(byte) 0x7f, (byte) 0x36, (byte) 0x93 };
                        // This negative response with the interface version requested turns the
                        // interface version off and starts the authentication again.
                        if ( Arrays.equals(term.getDownloadstatus().getNegativeResponse(), nr ) ) {
                            if ( term.isDownloadInterfaceVersion() ) {
                                term.setDownloadInterfaceVersion(false);
                                SendWarning(Globals.Stringformat(Main.messages.getString("DownloadTachographWithoutInterfaceVersion" )));
                                state = State.CloseRemoteAuthentication;
                            }
                        }
                    }
                }
                else
                if ( term.getDownloadstatus().LogFileUploading() ) {
                    term.setStatusMsg(Terminal.MessageType.Info, term.getDownloadstatus().getUploadLogFileProgress());
                }
                else
                    if ( term.getDownloadstatus().Downloading() &&
                            term.getDownloadstatus().TerminalStatus() != Status.Terminal_Status.STATE_DOWNLOADED &&
                            term.getDownloadstatus().TerminalStatus() != Status.Terminal_Status.STATE_DOWNLOADED_ROAMING) {
                        term.setStatusMsg(Terminal.MessageType.Info, term.getDownloadstatus().getDownloadProgress());
                        term.setStatusMsg(Terminal.MessageType.Info, term.getDownloadstatus().getDownloadSize());
                        if ( isDownloadStopped() ) {
                            SendWarning(Main.messages.getString("DownloadNotInProgress2"));
                            term.setDeleteAll();
                            state = State.Break;
                        }
                    }
                    else {
                        logger.info("Download finished, but download message not received.");
                        // The terminal finished without sending the message: its tachograph data
                        // is read, else its card data, else a new download is started.
                        if ( term.getDownloadstatus().TacographDownloaded() ) {
                            logger.info("ReadCurrentTachographDownload");
                            state = State.ReadCurrentTachographDownload;
                        }
                        else
                        if ( term.getDownloadstatus().DriverCardDownloaded() ) {
                            state = State.DownloadCard1Data;
                            logger.info("DownloadCard1Data");
                        }
                        else {
                            SendWarning(Main.messages.getString("DownloadNotInProgress"));
                            state = State.InitializeDownload;
                        }
                    }
        }
        catch( Error ex ) {
            logger.error("DownloadStatus", ex);
        }
                
                        
    }
    private long PreviousSavedDataSize = 0;
    private int SameSizeCounter = 0;
    // Reports a stalled download after 30 status reads without a change in the saved data size.
    public boolean isDownloadStopped() {
        // Each read with the same saved size as the previous one adds one; a change resets the
        // count. For example 30 equal reads in a row return true. The first read compares with 0.
        if ( PreviousSavedDataSize == term.getDownloadstatus().getSavedDataSize() ) {
            SameSizeCounter++;
            if ( SameSizeCounter >= 30 ) {
                return true;
            }
        }
        else {
            SameSizeCounter = 0;
        }
        PreviousSavedDataSize = term.getDownloadstatus().getSavedDataSize();
        return false;
    }
    /**
     * Picks what to read after the tachograph: card 1, card 2 or completion. seq 0 makes the next
     * request ask for a header.
     */
    private void CheckDownloadCards() {
        if ( term.isDownloadCard1() ) {
            state = State.DownloadCard1Data;
            seq = 0;
        }           
        else 
        if ( term.isDownloadCard2() ) {
            state = State.DownloadCard2Data;
            seq = 0;
        }
        else {
            state = State.DownloadComplete;
            seq = 0;
        }           
    }
    
    /**
     * Checks the disk of the file's folder. Below Globals.MIN_DISC_SPACE the download is stopped,
     * DelayDownload(false) is called, the error is shown and true is returned. An IOException is
     * only logged and the download goes on.
     */
    private boolean CheckFreeSpace( String filename ) {
        try {
            Path path = Paths.get(filename).getParent();
            FileStore store = Files.getFileStore(path);
            if ( store.getUsableSpace() < Globals.MIN_DISC_SPACE)  {
                term.setTerminalState((byte) 1);
                term.clearDownload();
                term.DelayDownload(false);
                DisplayError(Globals.Stringformat(Main.messages.getString("NotEnoughFreeSpace"), path.toString()));
                state = State.Break;
                return true;
            }
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(TachographRemote.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Clears the slot just finished and chooses the next: card 2 after card 1, else completion.
     * cdsize is reset for card 2 so its progress starts from 0.
     */
    private void DownloadNext() {
        if ( term.isDownloadCard1() ) {
            term.clearDownloadCard1();
            if ( term.isDownloadCard2() ) {
                seq = 0;
                cdsize = 0L;
                state = State.DownloadCard2Data;
            }
            else {
                state = State.DownloadComplete;
            }
        }
        else               
        if ( term.isDownloadCard2() ) {
            term.clearDownloadCard2();
            state = State.DownloadComplete;
        }
        else {
            state = State.DownloadComplete;
        }           
    }
    
    /**
     * Sets a new range, in seconds, for a tachograph download and restarts authentication. A 'to'
     * of 0 means today's UTC midnight: millis / ONEDAYmS * ONEDAY; e.g. 1000050000000 ms gives
     * 11574 days, 999993600 s, when ONEDAY is 86400. The span counts both end days, and the
     * download is marked manual.
     */
    private void setDownloadTachogaph(long from, long to) {
        if ( to == 0 ) {
            to = (System.currentTimeMillis()/Globals.ONEDAYmS) * Globals.ONEDAY;
        }
        term.setDownloadfrom(from);
        term.setDownloadto(to);
        downloadspan = (to - from + Globals.ONEDAY);
        term.setDownloadTachograph();
        term.setManualdownload(true);
        state = State.CloseRemoteAuthentication;
    }

    /**
     * Parses the driver card file and reports test cards and expiry, with expired cards as errors
     * and cards near Globals.DriverCardExpireWarning as warnings. Returns true for a signature
     * error or a missing signature.
     */
    private boolean CheckDriverFile( String filename ) {
        tachoParser = new TachoParser(logger,sc);
        tachoParser.ParseDriverCard(filename);
        ArrayList<TachoParser.Error> error = tachoParser.getError();
        boolean ret = false;
        logger.info(error.toString());
        if ( tachoParser.isTest() ) {
            SendWarning(Main.messages.getString("TestDriverCard"));
        }
        long expirydate = tachoParser.getCardExpiryDate();
        if ( expirydate > 0 ) {
            // The parser gives seconds; they become milliseconds for the comparisons.
            expirydate *= 1000;
            if ( expirydate < System.currentTimeMillis()) {
                String stringerror = Globals.Stringformat(Main.messages.getString("DriverCardExpired"),tachoParser.getDriverCardCardNumber(),Globals.getDayDifference(expirydate),Globals.getFormatedDayHour(expirydate ,true) );
                SendError(stringerror);
            }
            else {                                 
                if ( expirydate - Globals.DriverCardExpireWarning < System.currentTimeMillis() ) {
                    String stringerror = Globals.Stringformat(Main.messages.getString("DriverCardWillExpire"), tachoParser.getDriverCardCardNumber(), -Globals.getDayDifference(expirydate), Globals.getFormatedDayHour(expirydate ,true));
                    SendWarning(stringerror);                    
                }
            }
        }
        for(TachoParser.Error errors:error) {
            switch ( errors ) {
                case Signature:
                    ret = true;
                    break;
                case SignatureMissing:
                    SendWarning(Main.messages.getString("ProbablyTruncatedFile"));
                    ret = true;
                    break;
            }
        }
        return ret;
    }

	/**
	 * Checks a downloaded or local tachograph file and reports lock-in, lock-out, missing data and
	 * signature problems. true tells the caller not to store or go on, because a next state was
	 * chosen here; several branches also push back the next download date or mark the data for
	 * deletion.
	 */
	private boolean CheckTachographFile(String filename) {
		tachoParser = new TachoParser(logger, sc);
		tachoParser.ParseTachoDownload(filename);
		ArrayList<TachoParser.Error> error = tachoParser.getError();
		logger.info(error.toString());
		String stringerror;

		boolean ret = false;
		// A card that is not locked in is reported only when there is no signature error.
		if (!tachoParser.isCompanyCardLockedIn() && !error.contains(TachoParser.Error.Signature)) {
			stringerror = Globals.Stringformat(Main.messages.getString("CompanyCardNotLockedIn"), tachoParser.getCardNumber(), tachoParser.getCompanyName());
			DisplayError(stringerror);
		}
		if (tachoParser.isCompanyCardLockedOut()) {
			stringerror = Globals.Stringformat(Main.messages.getString("CompanyCardLockedOut"), Globals.getFormatedDayHour(tachoParser.getLastLockOutDate(), true));
			SendError(stringerror);
			// Next try in ONEDAYmS, which is 24 hours.
			term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.ONEDAYmS);
		}
		// Another company's card locked in is reported, and the next try is moved one ONEDAYmS
		// ahead.
		if (tachoParser.isOtherCompanyCardLockedIn()) {
			if (tachoParser.isSameCompanyCompanyCard()) {
				stringerror = Globals.Stringformat(Main.messages.getString("OtherCompanycardSaneCompanyLockedIn"), tachoParser.getLastLockInCardNumber(), tachoParser.getLastLockInCompanyName());
			} else {
				stringerror = Globals.Stringformat(Main.messages.getString("OtherCompanycardLockedIn"), tachoParser.getLastLockInCardNumber(), tachoParser.getLastLockInCompanyName());
			}
			SendError(stringerror);
			term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.ONEDAYmS);
		}
		if (tachoParser.isNoCompanyCardLockedIn()) {
			SendError(Main.messages.getString("NoCompanyCardLockedIn"));
		}
		if (tachoParser.isTest()) {
			SendWarning(Main.messages.getString("TestTachograph"));
		}
		if (tachoParser.isNoActivityRecord()) {
			if (!tachoParser.getNoActivityDay().isEmpty()) {
				String days = String.join(",", tachoParser.getNoActivityDay());
				stringerror = Globals.Stringformat(Main.messages.getString("NoActivityRecord"), days);
				SendError(stringerror);
			}
			if (!tachoParser.getNoActivityStart().isEmpty()) {
				// Start and end lists are paired by index, so the end list must be at least as
				// long as the start list.
				for (int i = 0; i < tachoParser.getNoActivityStart().size(); i++) {
					stringerror = Globals.Stringformat(Main.messages.getString("NoActivityRecordBetween"), tachoParser.getNoActivityStart().get(i), tachoParser.getNoActivityEnd().get(i));
					SendError(stringerror);
				}
			}
		}
		if (tachoParser.isNoEventAndFaults()) {
			SendError(Main.messages.getString("MissingEventAndFaults"));
			// Only an automatic download marks the data for deletion, turns the missing part back
			// on and delays the next try.
			if (!term.isManualdownload()) {
				term.setDeletetachograph(true);
				term.setDownloadeventsandfaults(true);
				term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
			}
			CheckDownloadCards();
			ret = true;
		}
		if (tachoParser.isNoTechnicalData()) {
			SendError(Main.messages.getString("MissingTechnicalData"));
			if (!term.isManualdownload()) {
				term.setDeletetachograph(true);
				term.setDownloadtechnicaldata(true);
				term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
			}
			CheckDownloadCards();
			ret = true;
		}
		if (tachoParser.isOtherDataInIt()) {
			ArrayList<int[]> index = tachoParser.getOtherDataIndex();
			ArrayList<byte[]> otherdata = tachoParser.getOtherData();
			for (int i = 0; i < index.size(); i++) {
				SendError(Globals.Stringformat(Main.messages.getString("HasOtherDataInIt"), "0x" + Integer.toHexString(index.get(i)[0]), "0x" + Integer.toHexString(index.get(i)[1]),
						(index.get(i)[1] - index.get(i)[0])));
				byte[] data = otherdata.get(i);
				// log the unexpected data as hex in chunks of 124 bytes
				for (int j = 0; j < data.length; j += 124) {
					int to = j + 124 > data.length ? data.length : j + 124;
					String senderror = Integer.toHexString(index.get(i)[0] + j) + ":" + Globals.getHexString(data, j, to);
					SendLog(senderror, Terminal.MessageType.Error, term, false);
				}
			}
			if (!term.isManualdownload()) {
				term.setDeletetachograph(true);
				term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographDownload);
			}
			CheckDownloadCards();
			ret = true;
		}
		// Only an error-free downloaded file resyncs the local download time, day count and start
		// date (a local file check has no download header to compare). A time or day-count
		// mismatch also marks the tachograph file for deletion.
		if (error.isEmpty() && state != State.CheckFile) {
			// Only done for an error-free file that was downloaded; a local check in state
			// CheckFile has no header values to compare.
			if (tachoParser.getDownloadTimes() != downloadtime) {
				logger.info("Download time didn't match. Sent download time : " + downloadtime + " in overview : " + tachoParser.getDownloadTimes());
				downloadtime = tachoParser.getDownloadTimes();
				term.setDeletetachograph(true);
			}
			if (downloadeddays != tachoParser.getDownloadDays()) {
				logger.info("Downloaded days: " + downloadeddays + " not equal with activities count: " + tachoParser.getDownloadDays());
				downloadeddays = tachoParser.getDownloadDays();
				term.setDeletetachograph(true);
			}
			if (downloadstartdate != tachoParser.getFirstActivity()) {
				logger.info("Downloaded start date: " + downloadstartdate + " not equal with activities count: " + tachoParser.getDownloadDays());
				downloadstartdate = tachoParser.getFirstActivity();
			}
		} else {
			Iterator er = error.iterator();
			while (er.hasNext()) {
				TachoParser.Error e = (TachoParser.Error) er.next();
				switch (e) {
				case EventAndFaultsZeroSignature:
					SendError(Main.messages.getString("EventAndFaultsZeroSignatureExplain"));
					break;
				case TechnicalDataZeroSignature:
					SendWarning(Main.messages.getString("TechnicalDataZeroSignatureExplain"));
					break;
				case NoActivityRecord:
				case NoActivityChangeInfo:
					DisplayError(Main.messages.getString("NoActivityFound"));
					// Compares UTC day numbers: both sides become days times ONEDAY. A card locked
					// in today has no activity yet, so the next try is one day after the lock-in.
					if (tachoParser.getLockinDate() / Globals.ONEDAYmS * Globals.ONEDAY == System.currentTimeMillis() / Globals.ONEDAYmS * Globals.ONEDAY) {
						DisplayError(Main.messages.getString("CompanyCardLockedInToday"));
						term.setDeletetachograph(true);
						term.setTachographNextDownloadDate(tachoParser.getLockinDate() + Globals.ONEDAYmS);
						CheckDownloadCards();
						ret = true;
					} else {
						if (tachoParser.isCompanyCardLockedIn()) {
							// Data starting before the lock-in restarts the range at the lock-in
							// UTC day; an automatic download is made manual for that retry.
							if (downloadstartdate < tachoParser.getLockinDate()) {
								// Restarts the range at the lock-in UTC day, in seconds. The day
								// count shown below is downloadspan divided by ONEDAY.
								setDownloadTachogaph(tachoParser.getLockinDate() / Globals.ONEDAYmS * Globals.ONEDAY, term.getDownloadto());
								if (term.isManualdownload()) {
									SendNotification(Globals.Stringformat(Main.messages.getString("DownloadNrOfDaysToGetActivity"), downloadspan / Globals.ONEDAY));
									state = State.InitializeDownload;
									ret = true;
								} else {
									SendNotification(Globals.Stringformat(Main.messages.getString("TryingToDownloadNrOfDaysToGetActivity"), downloadspan / Globals.ONEDAY));
									state = State.InitializeDownload;
									term.setManualdownload(true);
									ret = true;
								}
							} else {
								DisplayError(Main.messages.getString("PleaseCheckTachograph"));
								term.setDeletetachograph(true);
								term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
								CheckDownloadCards();
								ret = true;
							}
						} else {
							term.setDeletetachograph(true);
							term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
							CheckDownloadCards();
							ret = true;
						}
					}
					break;
				case Signature:
					boolean downloadagain = false;
					// The last matching entry decides: a detailed speed error asks for a retry
					// without detailed speed, while events, technical data, overview or
					// certificate errors cancel the retry. Web and automatic downloads only get a
					// delayed next date.
					if (!tachoParser.getSignError().isEmpty()) {
						SendError(Globals.Stringformat(Main.messages.getString("SignatureErrors"),
								tachoParser.getSignError().stream().distinct().map(e1 -> Main.messages.getString(e1.toString())).collect(Collectors.joining(", "))));
						if (term.isManualdownload() && !term.isWebinitializeddownload()) {
							Iterator it = tachoParser.getSignError().iterator();
							while (it.hasNext()) {
								ParseTachoDownload.Errors e1 = (ParseTachoDownload.Errors) it.next();
								logger.error("Signature error : " + e1.name());
								switch (e1) {
								case DetailedSpeedSignatureError:
									// retry the download without detailed speed data
									term.setDownloaddetailedspeed(false);
									downloadagain = true;
									break;
								case EventAndFaultsSignatureError:
								case TechnicalDataSignatureError:
								case OverViewSignatureError:
								case CertificateError:
									downloadagain = false;
									break;
								}
							}
						} else {
							term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
						}
					}
					if (!tachoParser.getActivitySignError().isEmpty()) {
						SendError(Globals.Stringformat(Main.messages.getString("ActivitySignatureError"),
								tachoParser.getActivitySignError().stream().map(date -> Globals.getFormatedDate(((Long) date).longValue(), false, false, true)).collect(Collectors.joining(", "))));
						term.logger.info("isManualdownload : " + term.isManualdownload() + " isWebinitializeddownload : " + term.isWebinitializeddownload());
						// Each faulty activity day narrows the range, and later days compare
						// against the already narrowed range. A day strictly between from + 1 day
						// and to ends the range the day before; a day equal to from or from + 1
						// day starts it the day after.
						if (term.isManualdownload() && !term.isWebinitializeddownload()) {
							Iterator it = tachoParser.getActivitySignError().iterator();
							while (it.hasNext()) {
								// day of the faulty activity record, in seconds
								long datetime = (Long) it.next() / 1000L;
								datetime = datetime - datetime % Globals.ONEDAY;
								term.logger.info("getDownloadfrom : " + term.getDownloadfrom() + " getDownloadto : " + term.getDownloadto() + " datetime : " + datetime + " downloadagain : " + downloadagain);
								if (term.getDownloadfrom() + Globals.ONEDAY < datetime && datetime < term.getDownloadto()) {
									setDownloadTachogaph(term.getDownloadfrom(), datetime - Globals.ONEDAY);
									downloadagain = true;
								} else if (term.getDownloadfrom() == datetime || term.getDownloadfrom() + Globals.ONEDAY == datetime) {
									setDownloadTachogaph(datetime + Globals.ONEDAY, term.getDownloadto());
									downloadagain = true;
								}
								term.logger.info("getDownloadfrom : " + term.getDownloadfrom() + " getDownloadto : " + term.getDownloadto() + " datetime : " + datetime + " downloadagain : " + downloadagain);
							}
						}
					}
					// Without a retry, a non-test tachograph reports the signature error, marks
					// the data for deletion and goes on with the cards.
					if (!tachoParser.isTest() && !downloadagain) {
						SendError(Main.messages.getString("TachographSignatureError"));
						term.setDeletetachograph(true);
						term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
						CheckDownloadCards();
					}
					// A retry goes back through CloseRemoteAuthentication with the tachograph
					// selected.
					if (downloadagain) {
						term.setDownloadTachograph();
						state = State.CloseRemoteAuthentication;
					} else {
						term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.DelayTachographSignatureError);
					}
					ret = true;
					break;
				case NoActivityOnTheFirstDate:
					String from = Globals.getFormatedDayHour(tachoParser.getFirstActivity(), true);
					String to = Globals.getFormatedDayHour(tachoParser.getLastActivity(), true);
					SendWarning(Globals.Stringformat(Main.messages.getString("ActivitysFromTo"), from, to));
					break;
				case NoActivityOnTheLastDate:
					from = Globals.getFormatedDayHour(tachoParser.getFirstActivity(), true);
					to = Globals.getFormatedDayHour(tachoParser.getLastActivity(), true);
					SendWarning(Globals.Stringformat(Main.messages.getString("ActivitysFromTo"), from, to));
					if (tachoParser.isCompanyCardLockedIn()) {
						// Whole days from the download time to the last activity, cut toward zero.
						long days = (tachoParser.getLastActivity() - downloadtime) / Globals.ONEDAYmS;
						SendWarning(Globals.Stringformat(Main.messages.getString("NoActivityDays"), days));
					}
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Reports a card put in or taken out of a terminal. resp holds byte 18 the 0-based slot, byte
	 * 19 the card type (1 to 5) and the card number from byte 20. An unknown driver card, or a
	 * known one due soon, moves the terminal's card download date to now +
	 * WaitDriverCardDownloadTime.
	 */
	private void CardInsertedRemoved(Terminal terminal, boolean inserted) {
		String cardtype;
		// resp[18] holds the slot index, resp[19] the card type, the card number follows
		String slot = Integer.toString(resp[18] + 1);
		switch (resp[19]) {
		case 1:
			cardtype = Main.messages.getString("DriverCard");
			break;
		case 2:
			cardtype = Main.messages.getString("WorkshopCard");
			break;
		case 3:
			cardtype = Main.messages.getString("ControlCard");
			break;
		case 4:
			cardtype = Main.messages.getString("CompanyCard");
			break;
		case 5:
			cardtype = Main.messages.getString("ManufacturingCard");
			break;
		default:
			cardtype = Main.messages.getString("UnknownCard");
			break;
		}
		String cardnumber = new String(resp, 20, resplength - 20, StandardCharsets.US_ASCII);
		if (Globals.isASCII(cardnumber)) {
			DriverCard card;
			card = DriverCard.getDriverCardbyCardNumber(cardnumber);
			long now = System.currentTimeMillis();
			if (card == null) {
				String msg;
				if (inserted) {
					msg = Main.messages.getString("DriverCardInserted");
					if (resp[19] == 1) {
						terminal.setCardNextDownloadDate(now + Globals.WaitDriverCardDownloadTime);
						// States 64, 8 and 0 are set to 1 so the new download date can be acted
						// on.
						if (terminal.getTerminalState() == 64 || terminal.getTerminalState() == 8
								|| terminal.getTerminalState() == 0)
							terminal.setTerminalState((byte) 1);
					}
				} else {
					msg = Main.messages.getString("DriverCardRemoved");
				}
				SendNotification(Globals.Stringformat(msg, cardtype, cardnumber, slot), terminal);
			} else {
				String msg;
				if (inserted) {
					msg = Main.messages.getString("DriverCardOwnerInserted");
					// A known card is not moved up unless its own next download is within
					// DelayCardDownload.
					if (card.getNextDownloadDate() < now + Globals.DelayCardDownload) {
						terminal.setCardNextDownloadDate(now + Globals.WaitDriverCardDownloadTime);
						if (terminal.getTerminalState() == 64 || terminal.getTerminalState() == 8
								|| terminal.getTerminalState() == 0)
							terminal.setTerminalState((byte) 1);
					}
					// The card number is kept per slot for the later interval report.
					if (slot.equals("1")) {
						terminal.setLastdrivercard1number(cardnumber);
					} else
						terminal.setLastdrivercard2number(cardnumber);
				} else {
					msg = Main.messages.getString("DriverCardOwnerRemoved");
				}
				SendNotification(Globals.Stringformat(msg, cardtype, cardnumber, card.getFirstName(), card.getLastName(), slot), terminal);
			}
		} else {
			String msg;
			if (inserted)
				msg = Main.messages.getString("NonASCIIInserted");
			else
				msg = Main.messages.getString("NonASCIIRemoved");

			// A card number that is not ASCII is shown in hex instead.
			SendWarning(Globals.Stringformat(msg, cardtype, Globals.getHexString(resp, 20, resplength), slot), terminal);
		}
	}

	/**
	 * Acts on the 3 bits of what the terminal downloaded. 0 warns and ends the session; a
	 * cards-only request gets the card warning. Otherwise the flags are set from the bits and
	 * reading starts with the tachograph, then card 1, then card 2. For example 0x06 selects both
	 * cards and starts at DownloadCard1Data.
	 */
	private void Downloaded(byte downloaded) {
		if (downloaded == 0) {
			if ((!term.isDownloadCard1() && !term.isDownloadCard2()) || term.isDownloadTachograph()) {
				SendWarning(Main.messages.getString("NoDataToDownload"));
			} else {
				SendWarning(Main.messages.getString("NoCardDataToDownload"));
				if (term.isManualdownload()) {
					term.setCardNextDownloadDate();
				}
				term.DelayDownload(false);
			}
			term.setTerminalState((byte) 1);
			ClearDownload(term);
			state = State.Break;
		} else {
			// bit 0: tachograph, bit 1: card slot 1, bit 2: card slot 2
			if (term.isDownloadCard1() || term.isDownloadCard2()) {
				// Cards were wanted but not both came back, so DelayDownload(false) is called.
				if (((downloaded & 0x02) != 0x02 || (downloaded & 0x04) != 0x04)) {
					term.DelayDownload(false);
				}
			}
			term.clearDownload();
			if ((downloaded & 0x01) == 1) {
				term.setDownloadTachograph();
				state = State.DownloadTachographData;
			}
			if ((downloaded & 0x02) == 0x02) {
				term.setDownloadCard1();
				if (state != State.DownloadTachographData)
					state = State.DownloadCard1Data;
			}
			if ((downloaded & 0x04) == 0x04) {
				term.setDownloadCard2();
				if (state != State.DownloadTachographData && state != State.DownloadCard1Data)
					state = State.DownloadCard2Data;
			}
		}
	}

	private void WrongSequence(byte rseq) {
		// Any unrecoverable sequence error shows the message and ends the session.
		term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("SequenceError"));
		state = State.Break;
	} 

    /**
     * Decodes a tachograph reply relayed over CAN; resp[0] is the service answer. 0x50, 0x7E and
     * 0x71 move the authentication on; 0x7F is a negative answer with the service in byte 1 and
     * the code in byte 2; a bare even status byte from 0x02 to 0x10 goes to ProcessAuthentication.
     */
    private void AnalyzeCANResp()
    {
        try
        {
        // responsePending answers (0x78 in byte 2) are not logged, since they can repeat many
        // times.
        if (resp.length > 2) {
        	  if ((resp[2] != 0x78)) 
        		logger.info("Tacograf : {}", Globals.getHexString(resp));    
        } else
      		logger.info("Tacograf : {}", Globals.getHexString(resp)); 
        switch (resp[0])
        {

            case (byte) 0x50:
                if (resp[1] == 0x7e)
                    state = State.RemoteCompanyCardReady;
                break;
                
            case (byte) 0x71: //Start routine response
                // Only the answer to routine 0x01 0x80 carries an authentication status, at index
                // 4.
                if ((resp.length >= 4) && (resp[1] == 1) && (resp[2] == 1) && (resp[3] == (byte) 0x80)) {
                    ProcessAuthentication(resp,4);
                }
                else {
                	term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("UnknownSubfunctionSetOrRoutineIdentifier"));
                }
                break;
                
            case (byte) 0x62: // Read Data By Communication Parameters
            	logger.info("RDI : {} Data : {}", new Object[]{Globals.getHexString(resp,1,3), Globals.getHexString(resp,3,resp.length)});
            	RDI.addValue(resp);
                break;
                
            case (byte) 0x77: //Transfer exit
                {
                	term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("ExitTransfer"));
                	state = State.Break;	
                }
                break;
            case (byte) 0x7e: //Test preset
                if (resp[1]==0x00) {
                    state = State.StartRemoteSession;
                }
                else {
                	SendError(ErrorMessages.Error.fromMessage("CANUnknownError", Globals.getHexString(resp)), term);
                    state = State.AuthenticationFailed;
                }
                break;
            case (byte) 0x7f:
            	// Each negative answer counts, and responsePending takes its count back, so
            	// pending answers alone never reach the limit of 20.
            	errorcount++;
            	if (errorcount>20) {
            		SendError(ErrorMessages.Error.fromMessage("TooManyAuthenticationErrors"));
					state = State.Restart;
					break;
            	}
                switch (resp[1])
                {
                    case (byte) 0x10:
                            switch (resp[2])
                            {
                                // The tachograph refuses remote download or has it disabled: the
                                // error is sent, DelayDownload(false) is called and the
                                // authentication fails.
                                case (byte) 0x10: //generalReject
                                	SendError(ErrorMessages.Error.fromMessage("RemoteDownloadNotSupported"), 0);
                                	term.DelayDownload(false);
                            		state = State.AuthenticationFailed;
                            		break;
								case (byte) 0x12: //subFunctionNotSupported
								case (byte) 0x22: //conditionsNotCorrect
									SendError(ErrorMessages.Error.fromMessage("RemoteDownloadNotEnabled"), 0);
                                	term.DelayDownload(false);
                            		state = State.AuthenticationFailed;
                            		break;
                                case (byte) 0x78: //responsePending
                                    state = State.WaitResponse;
                                    if (errorcount > 0) errorcount--;
                                    break;
	                            default:
	                                SendError(ErrorMessages.Error.fromMessage("CANUnknownError", Globals.getHexString(resp)), term);
	                    			term.DelayDownload(false);
	                        		state = State.AuthenticationFailed;
                            	break;
                            }
                            
                        break;
                   case (byte) 0x22: //Read Data By Communication Parameters Response
                	   switch (resp[2])
                	   {
                	   case (byte) 0x22: // conditionsNotCorrect
                		   logger.warn("RDI conditionsNotCorrect");
                		   break;
                	   case (byte) 0x31: // requestOutOfRange
                		   logger.warn("RDI requestOutOfRange");
                		   break;
                	   }
                	   break;
                   case (byte) 0x31:
                   {
                           switch (resp[2])
                           {
                               case (byte) 0x10: //generalReject
                            	   // An expired authentication, or a bad request to the routine,
                            	   // closes the authentication so it is started again.
                            	   SendWarning(ErrorMessages.Error.fromMessage("TauthExpired", Main.messages.getString("AuthenticationError")));
                            	   	logger.warn("generalReject");
                            		state = State.CloseRemoteAuthentication;
                            		break;
                               case (byte) 0x11: //serviceNotSupported
                            	   SendError(ErrorMessages.Error.fromMessage("ServiceNotSupported", Main.messages.getString("AuthenticationError")));
                           			logger.error("serviceNotSupported");
                            		state = State.CloseRemoteAuthentication;
                                   break;
                               case (byte) 0x12: //subFunctionNotSupported
                            	   SendError(ErrorMessages.Error.fromMessage("SubFunctionNotSupported", Main.messages.getString("AuthenticationError")));
                           			logger.error("subFunctionNotSupported");
                            		state = State.CloseRemoteAuthentication;
                                   break;
                               case (byte) 0x13: //incorrectMessageLengthOrInvalidFormat
                            	   SendError(ErrorMessages.Error.fromMessage("IncorrectMessageLength", Main.messages.getString("AuthenticationError")));
                           			logger.error("incorrectMessageLengthOrInvalidFormat");
                            		state = State.CloseRemoteAuthentication;
                                   break;
                               // A busy tachograph fails this attempt and calls
                               // DelayDownload(true) so the download is tried later.
                               case (byte) 0x21: //busyRepeatRequest
                            	   SendError(ErrorMessages.Error.fromMessage("TachographBusy", Main.messages.getString("AuthenticationError")));
                           			logger.error("busyRepeatRequest");
                           			term.DelayDownload(true);
                            		state = State.AuthenticationFailed;
                                   break;
                               case (byte) 0x22: //conditionsNotCorrect
                            	   SendWarning(ErrorMessages.Error.fromMessage("TauthIsActive", Main.messages.getString("AuthenticationError")));
                           			logger.error("conditionsNotCorrect");
                            		state = State.CloseRemoteAuthentication;
                                   break;
                               case (byte) 0x24: //requestSequenceError
                            	   SendError(ErrorMessages.Error.fromMessage("RequestSequenceError", Main.messages.getString("AuthenticationError")));
                           			logger.error("requestSequenceError");
                            		state = State.CloseRemoteAuthentication;
                                   break;
                               case (byte) 0x31: //requestOutOfRange
                            	   SendError(ErrorMessages.Error.fromMessage("RequestOutOfRange", Main.messages.getString("AuthenticationError")));
                           			logger.error("requestOutOfRange");
                            		state = State.CloseRemoteAuthentication;
                                   break;
                               case (byte) 0x33: //securityAccessDenied
                                   break;
                               case (byte) 0x35: //invalidKey
                                   break;
                               case (byte) 0x36: //exceedNumberOfAttempts
                                   break;
                               case (byte) 0x37: //requiredTimeDelayNotExpired
                                   break;
                               case (byte) 0x78: //responsePending
                                   state = State.WaitResponse;
                                   if (errorcount > 0) errorcount--;
                                   break;
                               // The routine is not allowed in the current session, so a new
                               // session is started.
                               case (byte) 0x7F: //serviceNotSupportedInActiveSession
                            	   SendError(ErrorMessages.Error.fromMessage("ServiceNotSupportedInActiveSession", Main.messages.getString("AuthenticationError")));
                           			logger.error("serviceNotSupportedInActiveSession");
                                state = State.StartRemoteSession;
                                   break;
                               default:
                           			break;
                           }
                           
                           
                   }
                  
                   break;
                    
                    case (byte) 0x35: //Transfer request response
                        switch (resp[2])
                        {
                            case (byte) 0x10: //generalReject
                            		term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("TauthExpired", Main.messages.getString("RequestUploasError")));
                            		logger.warn("generalReject");
                            		state = State.CloseRemoteAuthentication;
                                    break;
                            case (byte) 0x11: //serviceNotSupported
                            	 // Up to 5 counted errors resend the same request; more give up
                            	 // and close the authentication.
                            	 if (errorcount>5) {
                            		 DisplayError(ErrorMessages.Error.fromMessage("ServiceNotSupported", Main.messages.getString("RequestUploasError")));
                            		 state = State.CloseRemoteAuthentication;
                            	 } else {
                            		 logger.warn("serviceNotSupported");
                            		 SetResendState();
                            	 }
                                break;
                            case (byte) 0x13: //incorrectMessageLengthOrInvalidFormat
                           	 	if (errorcount>5){
                           	 		term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("IncorrectMessageLength", Main.messages.getString("RequestUploasError")));
                           	 		state = State.CloseRemoteAuthentication;
                           	 	} else {
                           	 		logger.warn("RequestUploasErrorIncorrectMessageLength");
                           	 		SetResendState();
                           	 		}
                                break;
                            case (byte) 0x21: //busyRepeatRequest
                         	   SendError(ErrorMessages.Error.fromMessage("TachographBusy", Main.messages.getString("AuthenticationError")));
                       			logger.error("busyRepeatRequest");
                       			term.DelayDownload(true);
                        		state = State.AuthenticationFailed;
                               break;
                            case (byte) 0x22: //conditionsNotCorrect
                            	if (errorcount>5) {
									term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("DataTransferAlreadyInProgress", Main.messages.getString("RequestUploasError")));
									state = State.CloseRemoteAuthentication;
								} else {
									logger.warn("conditionsNotCorrect");
									SetResendState();
								}
                                break;
                            case (byte) 0x31: //requestOutOfRange
                            	if (errorcount>5) {
									term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("RequestOutOfRange", Main.messages.getString("RequestUploasError")));
									state = State.CloseRemoteAuthentication;
								} else {
									logger.warn("requestOutOfRange");
									SetResendState();
								}
                                break;
                            case (byte) 0x78: //responsePending
                                state = State.WaitResponse;
                                if (errorcount > 0) errorcount--;
                                break;
                            case (byte) 0x7f: //serviceNotSupportedInActiveSession
                            	term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("ServiceNotSupportedInActiveSession", Main.messages.getString("RequestUploasError")));
                           			logger.warn("serviceNotSupportedInActiveSession");
                                // A new session is started at once, and the request is resent only
                                // if that reply moved the state to RemoteCompanyCardReady.
                                StartRemoteSession();
                                if (state == State.RemoteCompanyCardReady) {
                                	SetResendState();
                                }
                                break;
                        }
                        
                        break;
                    case (byte) 0x37: //Transfer exit response
                    	
                        switch (resp[2])
                        {
                            case (byte) 0x10: //generalReject
                                term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("TauthExpired", Main.messages.getString("TransferExitError")));
                                break;
                            case (byte) 0x11: //serviceNotSupported
                            	 if (errorcount>5) {
                            		 term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("ServiceNotSupported", Main.messages.getString("TransferExitError")));
                            		 state = State.CloseRemoteAuthentication;
                            	 } else {
                            		 logger.warn("serviceNotSupported");
                            		 SetResendState();
                            	 }
                                break;
                            case (byte) 0x13: //incorrectMessageLengthOrInvalidFormat
                           	 	if (errorcount>5){
                           	 		term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("IncorrectMessageLength", Main.messages.getString("TransferExitError")));
                           	 		state = State.CloseRemoteAuthentication;
                           	 	} else {
                           	 		logger.warn("incorrectMessageLengthOrInvalidFormat");
                           	 		SetResendState();
                           	 	}
                                break;
                            case (byte) 0x21: //busyRepeatRequest
                           	   SendError(ErrorMessages.Error.fromMessage("TachographBusy", Main.messages.getString("AuthenticationError")));
                          			logger.error("busyRepeatRequest");
                          			term.DelayDownload(true);
                           		state = State.AuthenticationFailed;
                                  break;
                            case (byte) 0x22: //conditionsNotCorrect
                            	if (errorcount>5) {
									term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("ConditionNotCorrect", Main.messages.getString("TransferExitError")));
									state = State.CloseRemoteAuthentication;
								} else {
									logger.warn("conditionsNotCorrect");
									SetResendState();
								}
                                break;
                            case (byte) 0x24: //requestSequenceError
                            	if (errorcount>5) {
									term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("RequestSequenceError", Main.messages.getString("TransferExitError")));
									// After too many sequence errors on exit the session goes on
									// as authenticated.
									state = State.Authentificated;
								} else {
									logger.warn("requestSequenceError");
									SetResendState();
								}
                                break;
                            case (byte) 0x31: //requestOutOfRange
                            	if (errorcount>5) {
									term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("RequestOutOfRange", Main.messages.getString("TransferExitError")));
									state = State.CloseRemoteAuthentication;
								} else {
									logger.warn("requestOutOfRange");
									SetResendState();
								}
                                break;
                            case (byte) 0x78: //responsePending
                                state = State.WaitResponse;
                                if (errorcount > 0) errorcount--;
                                break;
                            case (byte) 0x7f: //serviceNotSupportedInActiveSession
                            	term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("ServiceNotSupportedInActiveSession", Main.messages.getString("TransferExitError")));
                           			logger.warn("serviceNotSupportedInActiveSession");
                                StartRemoteSession();
                                state = State.Authentificated;
                                break;
                        }
                        
                        break;
                    case (byte) 0x3e:
                    	 switch (resp[2])
                         {
                             case (byte) 0x78: //responsePending
                                 state = State.WaitResponse;
                                 if (errorcount > 0) errorcount--;
                                 break;
                         }
                    default:
                        switch (resp[2])
                        {
                            case (byte) 0x78: //responsePending
                                state = State.WaitResponse;
                                if (errorcount > 0) errorcount--;
                                break;
                            default:
                            	SendError(ErrorMessages.Error.fromMessage("CANUnknownError", Globals.getHexString(resp)), term);
                        		state = State.AuthenticationFailed;
                                break;
                        }
                         
                        
                }
                break;
            default:
                {
                	// A bare even status byte from 0x02 to 0x10 is an authentication status at
                	// index 0; anything else is unknown and closes the authentication.
                	if ((resp[0]!=0x02) && (resp[0]!=0x04) && (resp[0]!=0x06) &&  (resp[0]!=0x08) && (resp[0]!=0x0a) &&
                	 (resp[0] != 0x0c) && (resp[0] != 0x0e) && (resp[0] != 0x10)) {
                    	SendError(ErrorMessages.Error.fromMessage("CANUnknownError", Globals.getHexString(resp)), term);
                    	state = State.CloseRemoteAuthentication;
                	} else {
                		ProcessAuthentication(resp,0);
                	}
                }
                break;
        }
        } catch (ArrayIndexOutOfBoundsException e) {
        	// A reply too short for the bytes read is retried until 10 counted errors, then the
        	// authentication fails.
        	logger.error("AnalyzeCANResp", e);
        	errorcount++;
	           	if (errorcount<10) {
	           		SetResendState();
	           	} else {
	           		state = State.AuthenticationFailed;
	           	}
        }
    }

    /**
     * Acts on the authentication status at resp[index] and sets the next step.
     */
    private void ProcessAuthentication(byte[] resp,int index)
    {
        switch (resp[index])
        {   
            case (byte) 0x02: // Company card waiting for download
                state = State.CompanyCardToVUDataNoData;
                break;
            case (byte) 0x04: // Company card data for VU
            	state = State.CompanyCardToVUData;
            	// The data after the status byte is the APDU for the card; for example index 4 and
            	// a 10-byte resp give the 5 bytes from 5 to 9.
            	apdu=new byte[resp.length-(index+1)];
                System.arraycopy(resp, index+1, apdu, 0, resp.length-(index+1));
            	break;
            case (byte) 0x06: // Company card waiting for upload
                state = State.RemoteDownloadDataRequest;
                break;
            case (byte) 0x08: // Company card authentificated
                state = State.Authentificated;
                break;
            case (byte) 0x0a: // Company card ready for start session
                state = State.StartRemoteSession;
                break;
            case (byte) 0x0c: // APDU error
            	term.setStatusMsg(Terminal.MessageType.Warning, "APDUError.");
                apduerror++;
            	// More than 20 APDU errors reconnect the card and restart the terminal; fewer
            	// close the authentication to try again.
            	if (apduerror>20)  {
	            	DisplayError(ErrorMessages.Error.fromMessage("TooManyAPDUErrors"));
	            	sc.RecconnectCard();
	                state = State.Restart;
            	} else {
            		state = State.CloseRemoteAuthentication;
            	}
                break;
            case (byte) 0x0e: // Authentification error
                errorcount++;
                // More than 20 authentication errors restart the terminal and call
                // DelayDownload(false); fewer warn and try again.
                if (errorcount > 20) {
                	SendError(ErrorMessages.Error.fromMessage("TooManyAuthenticationErrors"));
            		state = State.Restart;
            		term.DelayDownload(false);
                } else {
                	SendWarning(Main.messages.getString("AuthenticationError"));
                	state = State.CloseRemoteAuthentication;
                }
                break;    
            case (byte)0x10:
            	errorcount++;
            	// From the fifth counted error on, the user is alerted and both next download
            	// dates are pushed back by DelayTachographSignatureError. The error below is sent
            	// every time.
            	if (errorcount>=5) {
	            	String msg = Globals.Stringformat(Main.messages.getString("CompanyCardProbablyExpired"), Settings.getCompanyCard());
	            	Globals.showMessageDialogCountDown(Main.MainWindow, msg , Main.GetName() + Main.messages.getString("ErrorTitle") , 0, 20 );
	            	Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), msg, TrayIcon.MessageType.ERROR);
	            	term.setTachographNextDownloadDate(System.currentTimeMillis()+Globals.DelayTachographSignatureError);
	            	term.setCardNextDownloadDate(System.currentTimeMillis()+Globals.DelayTachographSignatureError);
            	}
            	SendError(Globals.Stringformat(ErrorMessages.Error.fromMessage("CompanyCardExpiredOrNotLocked"), sc.getCompanycard().getCardNumber(), sc.getCompanycard().getCompanyName()), 0);
            	state = State.AuthenticationFailed;
            	break;
            default:
                term.setStatusMsg(Terminal.MessageType.Error,
                		ErrorMessages.Error.fromMessage("UnknownSubfunctionSetOrRoutineIdentifier"));
                break;
        }
    }
    
    /**
     * Reads a card download header and decides whether to go on. Returns true when it set
     * AbortDownload or FormatFileSystem and the caller must stop. Layout: bytes 0, 4, 8 and 12
     * hold size, time, start and days, byte 16 the flags; from 108 bytes, card number (16 bytes at
     * 18), surname (36 at 34), first name (36 at 70) and issuing state (106).
     */
    private boolean getCardData() {
        duplicate = false;
        dsize = Globals.ReadLongFromArray(resp, 0);
        downloadtime =  Globals.ReadLongFromArray(resp, 4)*1000L;
        // An unset terminal date, a zero time, or a time more than one day (ONEDAYmS) in the
        // future is replaced by the current time.
        if (term.DateNotSet() || (downloadtime ==0) || (downloadtime>(System.currentTimeMillis()+Globals.ONEDAYmS))) downloadtime = System.currentTimeMillis();
        downloadstartdate =  Globals.ReadLongFromArray(resp, 8)*1000L;
        downloadeddays = Globals.ReadLongFromArray(resp, 12);
        downloadflag = resp[16];
        if (resplength>=108) {
            CardNumber = new String(resp, 18 ,16);
            HolderSurename = Globals.GetStringFromByteArray(resp, 34, 36);
            HolderFirstName = Globals.GetStringFromByteArray(resp, 70, 36);
            CardIssuingMemberState = resp[106];
            // Automatic downloads whose data is more than 31536000000 ms (365 days of 86400000 ms)
            // old are aborted with a warning.
            if (!term.isManualdownload() && (System.currentTimeMillis()-downloadtime>31536000000l)) {
            		SendWarning(Globals.Stringformat(Main.messages.getString("DriverCardDownloadToOld"), CardNumber, Globals.getFormatedDayHour(downloadtime, false)));
            		state=State.AbortDownload;
            		return true;
            }
            // Find can we accept card
            DriverCard d = DriverCard.getDriverCardbyCardNumber(CardNumber);
            if (d==null) {
            	logger.info("Can't find driver : " + HolderFirstName + " " + 
            			HolderSurename + " card number : " + CardNumber);
            	 // An unknown card whose number has characters other than letters and digits
            	 // formats the file system of a terminal with NoFreeSpaceCheck.
            	 if ((!CardNumber.matches("[A-Za-z0-9]+")) && term.NoFreeSpaceCheck()) {
             		SendWarning(Globals.Stringformat(Main.messages.getString("CardNumberNotValidFormat"), CardNumber));
             		state= State.FormatFileSystem;
             		return true;
             	}
            }
            logger.info("isManualdownload: " + term.isManualdownload() + " isWebinitializeddownload: " + term.isWebinitializeddownload() + " isCompanydownload: " + term.isCompanydownload());
            // Only automatic downloads of a known card are checked against the card's own
            // schedule.
            if (d!=null && !term.isManualdownload() && !term.isWebinitializeddownload() && !term.isCompanydownload()) {
            	
            	long daysleft = (Settings.getNextCardDownloadDate(d.getLastDownloadDate())-System.currentTimeMillis())/Globals.ONEDAYmS;
            	logger.info("Days left for driver " + HolderFirstName + " " + HolderSurename + " : "+Long.toString(daysleft));
                logger.info("Last download :"+d.getLastDownloadDate() +" : "+Globals.getFormatedDayHour(d.getLastDownloadDate(),true));

                long nextdownload = Settings.getNextCardDownloadDate(d.getLastDownloadDate());
                logger.info("Download date :"+downloadtime + " : " +Globals.getFormatedDayHour(downloadtime,true));
                logger.info("Should be downloaded on :"+nextdownload + " : " +Globals.getFormatedDayHour(nextdownload,true));
                logger.info("Remainer : " + Math.abs(d.getLastDownloadDate() - downloadtime) % 3600000l + " difference :" + Math.abs(d.getLastDownloadDate() - downloadtime));
                // Days are cut toward zero, so 1.9 days left gives 1 and the download goes on.
                // More than one day aborts it; the terminal's next card date is moved to the
                // card's date when it was later or already past.
                if (daysleft > 1) {
                	 String msg = Globals.Stringformat(Main.messages.getString("NoDriverCardDownload"), HolderSurename, HolderFirstName, CardNumber, Long.toString(daysleft));
                	 SendNotification(msg);
                     term.setCardLastDownloadDate(downloadtime,false);
                     
                     if (term.getCardNextDownloadDate() > nextdownload) {
                         logger.info("Terminal next card download date (" +Globals.getFormatedDayHour(term.getCardNextDownloadDate(),true) + ") was greater than card next download date(" +Globals.getFormatedDayHour(nextdownload,true) +")");
                         term.setCardNextDownloadDate(nextdownload);
                     }
                     if (term.getCardNextDownloadDate() < System.currentTimeMillis()) {
                         logger.info("Terminal next card download date (" +Globals.getFormatedDayHour(term.getCardNextDownloadDate(),true) + ") was in the past.");
                         term.setCardNextDownloadDate(nextdownload);
                     }
                     
                     state =State.AbortDownload;
                     return true;
                } else if (d.getLastDownloadDate()>=downloadtime) {
                	String msg;
                	if (d.getLastDownloadDate()==downloadtime) {
                		msg = Globals.Stringformat(Main.messages.getString("DriverCardAlreadyDownloaded"), HolderSurename, HolderFirstName, CardNumber, d.getLastDownloadDateFormatString());
                	} else {
                		msg = Globals.Stringformat(Main.messages.getString("DriverCardNewerDownload"), HolderSurename, HolderFirstName, CardNumber, d.getLastDownloadDateFormatString(), Globals.getFormatedDayHour(downloadtime, false));
                	}
                	SendNotification(msg);
                	state =State.AbortDownload;
                	return true;
                } else if ((Math.abs(d.getLastDownloadDate() - downloadtime) % 3600000l) == 0) {
                	// For example, a difference of exactly 3600000 ms (one hour) aborts. A
                	// difference of ONEDAYmS or more lets the download go on.
                	if (Math.abs(d.getLastDownloadDate() - downloadtime)<Globals.ONEDAYmS) {
                		String msg = Globals.Stringformat(Main.messages.getString("DriverCardAlreadyDownloadedDate"), HolderSurename, HolderFirstName, CardNumber, d.getLastDownloadDateFormatString(), Globals.getFormatedDayHour(downloadtime, false));
                    	SendNotification(msg);
                    	state =State.AbortDownload;
                    	return true;
                	}
                } 
            }
        }
        return false;
    }
 
    /**
     * Stores a finished card file. The slot comes from the state, or from the flags when the state
     * was changed. The signature is checked, the file named and moved, the server told, the local
     * card record and interval count updated, and then DownloadNext runs.
     */
    private void CardDownloaded() {
        byte slot = 0;
        if (state == State.DownloadCard1Data) slot = 1;
        else if (state == State.DownloadCard2Data) slot = 2;
        else {
            if (term.isDownloadCard1()) slot = 1;
            else if (term.isDownloadCard2()) slot = 2;
        }
        // A signature failure marks the slot (or both, when unknown) for deletion, calls
        // DelayDownload(false) and goes to the next slot without storing.
        if (!Settings.isDisableSignatureCheck() && CheckDriverFile(filename)) {
            SendError(Main.messages.getString("DriverCardSignatureError"));
            switch (slot) {
            case 1:
                term.setDeletecard1(true);                
                break;
            case 2:
                term.setDeletecard2(true);
                break;
            default:
                term.setDeletecard1(true);
                term.setDeletecard2(true);                
            }
            term.DelayDownload(false);
            DownloadNext();
            return;
        }
        // A download time of 0 is replaced with the card's last activity date.
        if (downloadtime == 0) {
            TachoParser tachoParser = new TachoParser(logger, sc);
            downloadtime = tachoParser.GetLastActivityDate(filename)*1000L;
            logger.info("The download date was 0, changed it to the last activity date.");
        }
        FileNameExpander newfilename = new FileNameExpander(downloadtime, logger);
        newfilename.setFormatFlags(Settings.getFileFormat(), Settings.getCardFilename(), Settings.getVehicleFilename());
        newfilename.setDriverFile(filename, tachoParser);
        String newname = Settings.getStorageDirectory();
        if (Settings.getSeparateDir()) {
            newname += ReplaceSpecialChars(newfilename.getFirstname()+" "+newfilename.getLastname())+File.separator;
        }
        newname += newfilename.getResult();
        byte[] cardnumber = newfilename.getCardNumber();
        String LastName = newfilename.getLastname();
        String FirstName = newfilename.getFirstname();
        DriverCard c = DriverCard.getDriverCardbyCardNumber(newfilename.getCardNumberString());
        seq = 0;        
        if (!newname.equals("")) {
            File newfile = move(filename, newname);
            if (newfile != null) {
                String FileName = newfile.getName();
                term.setStatusMsg(MessageType.Success, Stringformat(Main.messages.getString("CardDateDownloadedTo"),FileName));
                if( c!= null)
                    c.setMessage(Messages.MessageType.Success, Stringformat(Main.messages.getString("CardDateDownloadedTo"),FileName));
                    
                if (!term.isDontupdatedownloaddate()) {
                    byte[] termid = term.getID().getBytes();          
                    byte[] lastname = LastName.getBytes(StandardCharsets.UTF_8);
                    byte[] firstname = FirstName.getBytes(StandardCharsets.UTF_8);            
                    byte[] fn = FileName.getBytes(StandardCharsets.UTF_8);
                    // Layout: card number padded to 16, time (4), terminal ID, 0, last name, 0,
                    // first name, 0, file name, 0, hash, 2, expiry (4), language (2). With a
                    // 32-byte hash the used bytes equal the sum here. A total over 255 is cut to
                    // 255 and the cut is taken from the file name; e.g. 270 drops 15 name bytes.
                    int buffsize = 23 + lastname.length + firstname.length + termid.length + fn.length + 1 + 32 + 1;
                    buffsize +=6;
                    int oversize = 0;
                    if (buffsize>255) {
                        oversize = buffsize - 255;
                        buffsize = 255;
                    }
                    send = new byte[buffsize];
                    int index = 0;            
                    System.arraycopy(cardnumber, 0, send, index, cardnumber.length);
                    index += cardnumber.length;
                    if (cardnumber.length < 16) {                    
                        for (int remaining = 16 - cardnumber.length;remaining>0;remaining--) {
                            send[index++]=0x0;
                        }   
                    }                                
                    WriteLongToArray(downloadtime/1000, send, index);
                    index += 4;
                    System.arraycopy(termid, 0, send, index, termid.length);
                    index += termid.length;
                    send[index++]=0;
                    System.arraycopy(lastname, 0, send, index, lastname.length);
                    index += lastname.length;
                    send[index++]=0;
                    System.arraycopy(firstname, 0, send, index, firstname.length);
                    index += firstname.length;
                    send[index++]=0;
                    System.arraycopy(fn, 0, send, index, fn.length-oversize);
                    index += fn.length-oversize;
                    send[index++]=0;
                    fn = newfilename.getHash().getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(fn, 0, send, index, fn.length);
                    index += fn.length;
                    send[index++]=2;
                    WriteLongToArray(newfilename.getCardexpirydate(), send, index);
                    index += 4;
                    System.arraycopy(newfilename.getCardHolderPreferredLanguage().getBytes(), 0, send, index, 2);
                    index += 2;
                    // The server gets the record only for a new card or one whose stored download
                    // is not newer.
                    if ((c==null) || (c !=null && c.getLastDownloadDate()<=downloadtime))                                                    
                        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_COMMAND, (byte)0, ResponseTimeout);
                    if (c==null) {                
                        DriverCard driverCard = new DriverCard(cardnumber, downloadtime, term.getID(), LastName, FirstName, term.getCompany().getId());                    
                        term.getCompany().addDriverCard(driverCard);
                        Main.MainWindow.DriverTableDataInserted(driverCard);
                    } else {                                
                        c.setCardNumber(cardnumber);
                        c.setLastRDU(term);
                        c.setFirstName(FirstName);
                        c.setLastName(LastName);
                        c.setLastDownloadDate(downloadtime);
                    }
                    term.setCardLastDownloadDate(downloadtime, true);                  
                    if (!term.SendingDriverCardChange()) {
                        int i = 0;                    
                        long interval = term.getCarddownloadinterval();
                        long count = term.getCarddownloadcount();
                        // The interval is clamped to the table. In its band the count drops by
                        // DownloadDecrease[i]; at 0 or below, the previous band's Downloadcount is
                        // added back (floor 0), or in the first band it stays 0. interval itself
                        // is not reassigned here.
                        if(interval<Intervals[0]) interval = Intervals[0];
                        else if (interval>Intervals[Intervals.length-1]) interval = Intervals[Intervals.length-1];
                        for(;i<Intervals.length-1;i++) {
                            if (Intervals[i]<=interval && interval<Intervals[i+1]-1) {
                                count-=DownloadDecrease[i];                    
                                if (count<=0) {
                                    if (i>0) {
                                        count+=Downloadcount[--i];
                                        if (count<0) count=0;
                                    }
                                    else count = 0;
                                }
                                break;
                            }                    
                        }                    
                        term.setCarddownloadinterval(interval);
                        term.setCarddownloadcount(count);                    
                        // 29 bytes: last download date and interval in seconds and the count (4
                        // bytes each), card number padded to 16, then 0; the slot goes in the
                        // sequence byte.
                        send = new byte[29];
                        index = 0;                    
                        WriteLongToArray(term.getCardLastDownloadDate()/1000, send, index);
                        index += 4;
                        WriteLongToArray(term.getCarddownloadinterval()/1000, send, index);
                        index += 4;
                        WriteLongToArray(term.getCarddownloadcount(), send, index);
                        index += 4;
                        System.arraycopy(cardnumber, 0, send, index, cardnumber.length);
                        index += cardnumber.length;
                        if (cardnumber.length < 16) {                    
                            for (int remaining = 16 - cardnumber.length;remaining>0;remaining--) {
                                send[index++]=0x0;
                            }
                        }
                        send[index++]=0;                    
                        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DOWNLOAD_INFORMATION, slot,ResponseTimeout);
                    }
                    if (slot==1) term.setLastdrivercard1number(CardNumber);
                    else if (slot==2) term.setLastdrivercard2number(CardNumber);
                } else {
                    // With date updating off the card data is marked for deletion on the terminal
                    // and the next card date reset instead of reporting.
                    switch (slot) {
                    case 1:
                        term.setDeletecard1(true);
                        break;
                    case 2:
                        term.setDeletecard2(true);
                        break;
                    default:
                        term.setDeletecard1(true);
                        term.setDeletecard2(true);
                    }
                    term.setCardNextDownloadDate();
                }               
                DownloadNext();
                if (Settings.isUploadeToTachosafe()) Main.uploader.AddNewAPIFile(newfile.getAbsolutePath(), term.getID(), -1L);
                if (Settings.isFTP()) Main.uploader.AddNewFTPFile(newfile.getAbsolutePath(), term.getID(), -1L, ReplaceSpecialChars(newfilename.getFirstname()+" "+newfilename.getLastname()));
                if (Settings.isS3()) Main.uploader.AddNewAWSFile(newfile.getAbsolutePath(), term.getID(), -1L, ReplaceSpecialChars(newfilename.getFirstname()+" "+newfilename.getLastname()));
            } else {                
                term.setStatusMsg(MessageType.Error, Main.messages.getString("CantRenameTheDownloadedDriverCard"));                
                if( c!= null)
                    c.setMessage(Messages.MessageType.Error, Main.messages.getString("CantRenameTheDownloadedDriverCard"));
            }
        } else {
            term.setStatusMsg(MessageType.Error, Main.messages.getString("TachographDownloadedFileError"));
            if( c!= null)
                c.setMessage(Messages.MessageType.Error, Main.messages.getString("TachographDownloadedFileError"));
            // A failed name asks for everything again with a new download.
            term.setDownloadAll();
            state=State.InitializeDownload;
        }
    }

    

    /**
     * Copies the file to newname in 1024-byte blocks and deletes the source, or marks it for
     * deletion at exit. An existing target gets "(1)", "(2)" and so on before the extension; for
     * example "a.ddd" becomes "a(1).ddd". Any failure is shown and null returned.
     */
    protected File move(String filename, String newname) {                        
        File file = new File(filename);                        
        File newfile = new File(newname);
        if (!newfile.getParentFile().exists()) {            
            boolean res = newfile.getParentFile().mkdirs();
            if(!res) DisplayError(Stringformat(Main.messages.getString("CantCreateDirectory"),newfile.getParent()));
        }
        if (newfile.exists()) {
            int i = 1;
            int extplace = newname.lastIndexOf(".");
            String name = newname.substring(0, extplace);
            String ext = newname.substring(extplace, newname.length());
            while(newfile.exists() && i<Integer.MAX_VALUE) {                
                newfile = new File(name + "("+String.valueOf(i++)+")"+ext);
            }
        }
        try {            
            try (InputStream inStream = new FileInputStream(file); OutputStream outStream = new FileOutputStream(newfile)) {
                byte[] buffer = new byte[1024];                    
                int length;                    
                while ((length = inStream.read(buffer)) > 0) {                        
                    outStream.write(buffer, 0, length);                                
                }                    
                inStream.close();
                outStream.close();
                if(!file.delete()) {
                    logger.warn("Can't delete, will be deleted on exit.");
                    file.deleteOnExit();
                }
            }
        } catch (SecurityException | NullPointerException | IOException ex) {
            logger.error("",ex);
            DisplayError(ex.getMessage());
            newfile = null;
        }                        
        return newfile;
    }
    /**
     * The tray message shows once per run; run() sets the flag and the first error clears it. A
     * terminal without a connection gets the error as status, otherwise it is sent as an error
     * log.
     */
    protected void DisplayError(String error) {
        if (Main.displayconnectionerror) {
            Main.displayconnectionerror = false;                                
            DisplayTrayMessage(Main.GetName()+ Main.messages.getString("ErrorTitle"), error,TrayIcon.MessageType.ERROR);
        }        
        if (term != null)
            if (com == null) term.setStatusMsg(MessageType.Error, error);
            else SendError(error);
    }
            
    /**
     * Sends the error with PROTOCOL_PARAM_SEND_ERROR_MESSAGE and the disconnect value in the
     * sequence byte; term must not be null.
     */
    public void SendError(String error, int disconnect) {
        logger.error(error);
        term.setStatusMsg(MessageType.Error, error);
        byte[] msg = error.getBytes(StandardCharsets.UTF_8);        
        SendCommand(msg,CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_ERROR_MESSAGE, (byte)disconnect);        
    }

    public void SendError(String message) {
        SendLog(message, MessageType.Error, term);
    }
    
    public void SendError(String message, Terminal terminal) {
        SendLog(message, MessageType.Error, terminal);
    }
    
    public void SendNotification(String message) {
        SendLog(message, MessageType.Info, term);
    }

    public void SendNotification(String message, Terminal terminal) {
        SendLog(message, MessageType.Info, terminal);
    }

    public void SendWarning(String message) {
        SendLog(message, MessageType.Warning, term);
    }

    public void SendWarning(String message, Terminal terminal) {
        SendLog(message, MessageType.Warning, terminal);
    }

    public void SendSuccess(String message) {
        SendLog(message, MessageType.Success, term);
    }

    public void SendSuccess(String message, Terminal terminal) {
        SendLog(message, MessageType.Success, terminal);
    }

    private void SendLog(String message, MessageType type, Terminal terminal) {
        SendLog(message, type, terminal, true);
    }
    
    /**
     * Sends a log line to the server, level in the sequence byte (1 error, 2 info, 3 warning, 4
     * success). An empty message sends nothing. Text is cut to 254 bytes, or to 255 bytes in all
     * with the terminal ID and a space; e.g. a 17-byte ID leaves 237. display false only logs
     * locally but still sends.
     */
    private void SendLog(String message, MessageType type, Terminal terminal, boolean display) {
        if(message.length()==0) return;
        byte[] m = message.getBytes(StandardCharsets.UTF_8);        
        int length = m.length;
        if (length>254) length = 254;
        int pos;
        byte[] msg;        
        if (terminal == null) {
            pos = 0;
            msg = new byte[1+length];        
        } else {
            pos = terminal.getIDBytes().length;
            if (length+pos+1>255) length = 255-(pos+1);
            msg = new byte[terminal.getID().length()+1+length];
            System.arraycopy(terminal.getIDBytes(), 0, msg, 0, pos);        
        }
        msg[pos]=' ';
        System.arraycopy(m, 0, msg, pos+1, length);
        // seq is put back afterwards and the log parameter is not remembered for Resend, so a log
        // line between request and reply does not change what is resent.
        byte prevseq = seq;
        switch(type) {
          case Info : 
            if (terminal == null || !display) logger.info(message);
            else terminal.setStatusMsg(MessageType.Info, message);
            SendCommand(msg,CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte)2); 
            break;
         case Warning : 
            if (terminal == null || !display) logger.warn(message);
            else terminal.setStatusMsg(MessageType.Warning, message);
            SendCommand(msg,CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte)3);             
            break;
         case Error:
            if (terminal == null || !display) logger.error(message);
            else terminal.setStatusMsg(MessageType.Error, message);
            SendCommand(msg,CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte)1);             
            break;
         case Success:
            if (terminal == null || !display) logger.info(message);
            else terminal.setStatusMsg(MessageType.Success, message);
            SendCommand(msg,CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte)4);             
            break;
        }
        try {            
            // A 100 ms pause follows every log message.
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            logger.error("SendLog sleep : ",ex) ;
        }
        seq = prevseq;
    }
    void ReadParameter() {        
        // The SENDING_RDI reply stores the value and returns to ReadParameter, which asks for the
        // next one.
        send = RDI.getRDIByte();        
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_SEND_RDI, (byte)0,ResponseTimeout);
    }
    /**
     * Returns the offset of the first record with type 118, size 1 and count 374, or -1. The file
     * must start with the bytes 118 and 49; record headers are read in turn from offset 2, each
     * followed by size times count bytes. For example a record at 2 with size 10 and count 3 puts
     * the next at 2 + 5 + 30 = 37.
     */
    public long getInterfaceVersionIndex(String path) 
    {
        long patternIndex = -1;
        boolean patternFound=false;
        byte[] fileHeader;
        
        try (FileInputStream in = new FileInputStream(path)) {//try with resources
            fileHeader=new byte[2];
            in.read(fileHeader);
            long index=2;
            if (fileHeader[0]==118 && fileHeader[1]==49) {
                while ((in.available()>0) &&(!patternFound)) {

                    int length = extractG2Record(in, g2header);

                    if (g2header.getRecType()==118 && 
                        g2header.getRecSize()==1 && 
                        g2header.getRecCount() == 374) {

                        patternFound = true;
                        patternIndex = index;

                    } else {
                        index += length;
                        // The header was already read, so only the body is skipped; index moves by
                        // header plus body.
                        in.skip(g2header.getRecSize()*g2header.getRecCount());
                    }
                } 
                if (patternFound) {
                        return patternIndex;
                }else{
                        return -1;
                }        

            }

        }catch (IOException ex) {
                logger.error("getInterfaceVersionIndex : ",ex) ;
                return -1;
            }
        return -1;
    }
    /**
     * Reads the 5-byte header into g2header and returns header plus body length, size times count
     * plus 5.
     */
    private int extractG2Record(FileInputStream in, g2RecordHeaderType g2header) throws IOException{

        byte[] byteArray = new byte[1];
        in.read(byteArray);
        g2header.setRecType(byteArray[0]);
        // sizes and counts are stored big-endian

        byteArray = new byte[2];
        in.read(byteArray);
        // Big-endian: e.g. bytes 0x01 0x76 give 0x0176 = 374.
        short temp = (short)(((0xff & byteArray[1])) + ((0xff &byteArray[0])<<8));
        g2header.setRecSize(temp);

        byteArray = new byte[2];
        in.read(byteArray);
        temp = (short)(((0xff & byteArray[1])) + ((0xff &byteArray[0])<<8));
        g2header.setRecCount(temp);

        return g2header.getRecSize()*g2header.getRecCount()+5;
    }
    /**
     * Removes numBytes at index by reading everything after them, cutting the file at index and
     * writing that tail back. For example a 100-byte file with index 40 and 4 bytes keeps the 56
     * bytes from 44 and ends at 96 bytes.
     */
    public static void removeBytesFromFile(String path, long index, int numBytes) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(path, "rw");
        raf.seek(index+numBytes);
        byte[] restOfFile = new byte[(int) (raf.length() - index-numBytes)];

        raf.readFully(restOfFile);
        raf.setLength(index);
        raf.seek(index);
        raf.write(restOfFile);
        raf.close();
    }
}
