package IxteNix;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.zip.CRC32;

import org.slf4j.Logger;

/**
 * Runnable that drives one server session through the State machine. The constructor chosen sets
 * the task, mostly via tstate, that the session performs.
 */
public class TachographRemote implements Runnable {

    private CommProt com_2;
    private int TerminalCount;
    private int TerminalIndex;
    private Terminal term;
    private int CompanyCardCount = -1;
    private int CompanyCardIndex;
    private CompanyCard compcard;
    private byte compcardcommand;
    private int DriverCardCount;
    private int DriverCardIndex;
    private byte[] send;
    private byte[] resp;
    private byte[] apdu;
    private String CardProtocol = "*";
    private int resplength;
    private String filename;
    private String datetext;
    private FileOutputStream f;
    private FileInputStream fi;
    private long fsize;
    private long cfsize;
    private long fcrc;
    private int errorcount;
    private int crcerrorcount;
    private int apduerror;
    /**
     * Download span in seconds; the constructors store days * 86400.
     */
    private long downloaddays;
    private byte source;
    private byte dest;
    private byte param;
    private byte seq;
    private byte rseq;
    private byte rprevseq;
    private long dsize;
    private long cdsize;
    private long downloadtime;
    private long downloadstartdate;
    private long downloadeddays;
    private byte downloadflag;
    private byte[] VechicleIdentificationNumber;
    private byte VechicleRegistrationNation;
    private byte[] VechicleRegistrationNumber;
    private String CardNumber;
    private String HolderSurename;
    private String HolderFirstName;
    private byte CardIssuingMemberState;
    private int waitingdownload;
    private int waitingdownloadcount;
    private int timeout = 0;
    private boolean duplicate = false;
    private int APListCount;
    private int APListIndex;
    private Queue<String> UpdateDriverCardDislpayError;
    public Queue<SmartCardReaderNode> CardReaderChange;
    private RDI RDI = new RDI();
    private boolean smartcardbusy = false;
    private byte[] ATCommand;
    private byte ReadConfig;
    private int ReadConfigsource;
    private int CANPrevious;
    private byte[] ReadConfigResponse;
    private byte WriteConfig;
    private byte[] WriteConfigData;

    private TachoParser tachoParser;

    public boolean logedin = false;

    public State state;
    public State prevstate;
    public State cstate;
    public State tstate;

    public Queue<State> wstate;

    public Logger logger;

    public enum State {

        ConnectToServer,
        SendUsernamePassword,
        ConnectToTerminal,
        SendTerminalIds,
        TerminalListLoaded,
        SendCompanyCards,
        CompanyCardsSent,
        SendDriverCards,
        ExecuteCompanyCardCommand,
        UpdateDriverDisplayError,
        SendSmartCardReaderCount,
        CompanyCardChange,
        ReadCurrentTachographDownload,
        InitializeDownload,
        StartRemoteSession,
        RemoteCompanyCardReady,
        CompanyCardToVUDataNoData,
        CompanyCardToVUData,
        RemoteDownloadAccessGranted,
        RemoteAuthenticationSucceeded,
        CloseRemoteAuthentication,
        RemoteDownloadDataRequest,
        UpdateCompanyCard,
        Authentificated,
        AuthenticationFailed,
        RequestTransferExit,
        DownloadTachographData,
        DownloadCard1Data,
        DownloadCard2Data,
        DeleteTachographData,
        DeleteCard1Data,
        DeleteCard2Data,
        FormatFileSystem,
        DownloadComplete,
        AbortDownload,
        StartFWUpload,
        UploadingFW,
        UploadComplete,
        CheckOnlineStatus,
        Restart,
        GetAPList,
        SetAPList,
        KeepAliveConnection,
        Break,
        WaitResponse,
        WaitingDownload,
        Resend,
        Waiting,
        CheckFile,
        CheckDriverFile,
        ReadParameter,
        ReadStatus,
        ReadConfig,
        WriteConfig,
        SendATCommand
    }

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

    private g2RecordHeaderType g2header = new g2RecordHeaderType();

    TachographRemote() {
        init(null);
        logger = Main.getLogger();
        // Must come after init(), which sets cstate to ConnectToTerminal.
        cstate = State.SendTerminalIds;
    }

    TachographRemote(Terminal t) {
        init(t);
    }

    /**
     * Copies the download options onto the terminal before the session starts, so they apply to
     * this download.
     */
    TachographRemote(Terminal t, int dd, boolean dds, boolean iv) {
        init(t);
        // downloaddays holds seconds, not days: 7 days becomes 604800. The long literal makes the
        // product a long, so large day counts do not overflow int.
        downloaddays = dd * 86400l;
        t.setDownloaddetailedspeed(dds);
        t.setDownloadTimes(downloaddays);
        t.setDownloadInterfaceVersion(iv);
        tstate = State.InitializeDownload;
    }

    TachographRemote(Terminal t, int dd) {
        this(t, dd, Settings.isDownloadDetailedSpeed(), Settings.isDownloadInterfaceVersion());
    }

    TachographRemote(Terminal t, File file) {
        init(t);
        tstate = State.StartFWUpload;
        try {
            fi = new FileInputStream(file.getAbsolutePath());
            fsize = file.length();
            fi.mark((int) fsize);
            if (term.FWUpdateSendCRC()) {
                // map() reads through the channel by absolute index and does not move the stream
                // position, so fi still starts at byte 0 for the upload.
                fcrc = getCRCFileInputStream(fi);
            } else {
                fcrc = 0;
            }
            t.setStatusMsg(Terminal.MessageType.Info, Globals.Stringformat(Main.messages.getString("StartingFWUpload"), file.getName()));
        } catch (FileNotFoundException ex) {
            DisplayError(ex.getMessage());
        }
    }

    TachographRemote(Terminal t, String filename) {
        this(t, filename, true);
    }

    /**
     * tacho selects checking a tachograph file, with the day span from Settings, or a driver card
     * file.
     */
    TachographRemote(Terminal t, String filename, boolean tacho) {
        init(t);
        this.filename = filename;
        if (tacho) {
            downloaddays = Settings.getTachographDownloadDays() * 86400l;
            tstate = State.CheckFile;
        } else {
            tstate = State.CheckDriverFile;
        }
    }

    TachographRemote(Terminal t, byte[] command) {
        init(t);
        ATCommand = command;
        tstate = State.SendATCommand;
    }

    private long getCRCFileInputStream(FileInputStream inputStream) {
        try {
            FileChannel fileChannel = inputStream.getChannel();
            // The size is cast to int, so only files smaller than 2 GiB can be mapped.
            int len = (int) fileChannel.size();
            MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, len);
            int i, cnt;
            CRC32 crc = new CRC32();
            for (cnt = 0; cnt < len; cnt++) {
                // The byte is sign-extended to int, but CRC32.update(int) uses only the low 8
                // bits, so negative bytes give the same checksum.
                i = buffer.get(cnt);
                crc.update(i);
            }
            return crc.getValue();
        } catch (IOException ex) {
            logger.error("getCRCFileInputStream : ", ex);
        }
        // An IOException yields 0, the same value used when the terminal does not want a CRC.
        return 0;
    }

    /**
     * Only one pending card and command are kept. A second call before the state runs overwrites
     * them, yet still queues another ExecuteCompanyCardCommand.
     */
    public void AddCompanyCard(CompanyCard c, byte command) {
        compcard = c;
        compcardcommand = command;
        wstate.add(State.ExecuteCompanyCardCommand);
    }

    /**
     * Each card number is queued once, so repeated errors for the same card add no extra
     * UpdateDriverDisplayError states.
     */
    public void UpdateDriverCardDisplayError(String cardnumber) {
        if (!UpdateDriverCardDislpayError.contains(cardnumber)) {
            UpdateDriverCardDislpayError.add(cardnumber);
            wstate.add(State.UpdateDriverDisplayError);
        }
    }

    /**
     * Returns false after already setting state to Break and re-marking the terminal; the caller
     * must stop its step on false.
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
     * With a null terminal, term and logger stay unset, so the caller has to provide a logger.
     * cstate set here can be overridden by the constructor afterwards.
     */
    private void init(Terminal t) {
        if (t != null) {
            term = t;
            logger = t.logger;
        }
        errorcount = 0;
        crcerrorcount = 0;
        apduerror = 0;
        waitingdownloadcount = 0;
        cstate = State.ConnectToTerminal;
        UpdateDriverCardDislpayError = new LinkedList<String>();
        wstate = new LinkedList<State>();
        CardReaderChange = new LinkedList<SmartCardReaderNode>();
    }

    /**
     * Runs one session. Exceptions from the state machine are only logged, so Close() and the
     * notify() to threads waiting on this instance always follow.
     */
    @Override
    public void run() {
        try {
            Main.displayconnectionerror = true;
            TachographStateMachine();
        } catch (Exception ex) {
            logger.error("TachographStateMachine : ", ex);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            logger.error("TachographStateMachine sleep : ", ex);
        }
        Close();
        synchronized (this) {
            notify();
        }
        try {
            tachoParser = null;
            finalize();
        } catch (Throwable e) {
            Main.getLogger().error("finalize()", e);
        }
    }

    /**
     * Forces state to Break before closing. com_2 is still null if the connection was never
     * created, and the NullPointerException from that case is swallowed. logedin is cleared only
     * for the instance without a terminal.
     */
    public void Close() {
        if (term == null) {
            logedin = false;
        }
        try {
            state = State.Break;
            com_2.Close();
        } catch (CommException ex) {
            DisplayError(ex.getMessage());
        } catch (NullPointerException e) {
        }
    }

    public void Disconnected() {
        Main.ConnectionError(true);
        state = State.Break;
    }

    /**
     * Every session starts with a fresh server connection.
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
                    // Front download needs firmware support; otherwise the download is cleared
                    // with a firmware message and the session ends.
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
                    // When the terminal can format, every delete request is turned into a
                    // file-system format instead.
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
                case FormatFileSystem:
                    if (term.FormatAvailable()) {
                        FormatFileSystem();
                    } else {
                        // Without format support the request falls back to deleting the tachograph
                        // data, flagged as delete-all.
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
                case Resend:
                    // Resend needs a live socket, a stored packet, a terminal and a non-zero
                    // terminal state. Otherwise the session ends with a socket-closed message.
                    if (com_2.isConnected() && send != null && term != null && term.getTerminalState() != 0) {
                        // prevstate is restored before the packet is resent, so whatever state
                        // SendAnalyzeResp sets from the reply wins over it.
                        state = prevstate;
                        SendAnalyzeResp(send, source, dest, param, seq, Globals.ResponseTimeout);
                    } else {
                        state = State.Break;
                        if (term != null) {
                            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("SocketClosed"));
                        }
                    }
                    break;
                case WaitResponse:
                    logger.info(Main.messages.getString("WaitResponse"));
                    AnalyzeResp(Globals.ResponseTimeout);
                    break;
                case WaitingDownload:
                    waitingdownload++;
                    logger.info(Main.messages.getString("WaitDownload"));
                    AnalyzeResp(Globals.ResponseTimeout);
                    // The status checks run only if AnalyzeResp left the state unchanged; a
                    // response that already moved the machine on takes precedence.
                    if (state == State.WaitingDownload) {
                        if (term.DownloadStatusAvailable()) {
                            CheckDownloadStatus();
                            waitingdownload = 0;
                            waitingdownloadcount++;
                        } else if (waitingdownload >= Settings.getKeepAliveTime() / (Globals.ResponseTimeout / 1000)) {
                            waitingdownload = 0;
                            waitingdownloadcount++;
                            // For example, CheckTerminalsDownloadingWaitingTime 30 with keep-alive
                            // 120 gives 30 / 2 = 15 online checks before the download is started
                            // again. A keep-alive below 60 divides by zero here.
                            if (Globals.CheckTerminalsDownloadingWaitingTime / (Settings.getKeepAliveTime() / 60) > waitingdownloadcount) {
                                CheckOnlineStatus();
                            } else {
                                waitingdownloadcount = 0;
                                state = State.InitializeDownload;
                            }
                        }
                    }
                    break;
                case Waiting:
                    AnalyzeResp(Globals.MainWaitTimeout);
                    // Same scheme as WaitingDownload, with MainWaitTimeout in place of
                    // ResponseTimeout. MainWaitTimeout must be at least 1000. Reaching the limit
                    // resets the counter and sends a keep-alive.
                    if (timeout >= Settings.getKeepAliveTime() / (Globals.MainWaitTimeout / 1000)) {
                        timeout = 0;
                        state = State.KeepAliveConnection;
                    }
                    break;
                case CheckFile:
                    CheckTachographFile(filename);
                    // If the check did not choose a next state, the session ends.
                    if (state == State.CheckFile) {
                        state = State.Break;
                    }
                    break;
                case CheckDriverFile:
                    // A true result from CheckDriverFile is reported as a driver card signature
                    // error.
                    if (CheckDriverFile(filename)) {
                        SendError(Main.messages.getString("DriverCardSignatureError"));
                    }
                    if (state == State.CheckDriverFile) {
                        state = State.Break;
                    }
                    break;
                case ReadParameter:
                    ReadParameter();
                    try {
                        // The RDI iterator ends the parameter read: running past the last entry
                        // shows the collected map and stops.
                        RDI.next();
                    } catch (NoSuchElementException ex) {
                        RDI.viewMap();
                        state = State.Break;
                    }
                    break;
                case ReadStatus:
                    // Status is read only on a live connection with a non-zero terminal state.
                    if (com_2.isConnected() && term.getTerminalState() != 0) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ex) {
                            logger.error("ReadStatus sleep : ", ex);
                        }
                        CheckDownloadStatus();
                        if (state == State.ReadStatus) {
                            // Configuration is read afterwards only if CheckDownloadStatus left
                            // the state unchanged and the terminal reports state 64, no automatic
                            // CAN change and settings support.
                            if (com_2.isConnected() && term.getTerminalState() == 64 && !term.AutomaticCANchange() && term.TerminalSettingsAvailable()) {
                                ReadConfig = 6;
                                ReadConfigsource = 2;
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
                case Break:
                    // With terminal state 0 no delete is started; clearDeleteDownload runs
                    // instead, and the loop condition below keeps the machine going until all
                    // three delete flags read false.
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
        if (term != null) {
            Main.sc.clearWorking(term.getID());
            // The terminal is released from the working set even after an error. The download is
            // pushed back only if the terminal state is non-zero and the scheduler has no other
            // work.
            term.setTerminalLastChecked();
            if (term.getTerminalState() != 0 && Main.sc.isFree()) {
                term.DelayDownload(true);
            }
        }
    }

    /**
     * Remembers the current state so Resend can return to it after resending the stored packet.
     */
    private void SetResendState() {
        prevstate = state;
        state = State.Resend;
    }

    private void ConnectToServer() {
        try {
            // A terminal's own server is used only when both its address is non-empty and its port
            // is positive; otherwise the Settings server applies.
            if (term != null && term.getServertaddress().length() > 0 && term.getServerport() > 0) {
                com_2 = new CommProt(term.getServertaddress(), term.getServerport(), logger, Settings.isSecure());
            } else {
                com_2 = new CommProt(Settings.getServerName(), Settings.getServerPort(), logger, Settings.isSecure());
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
                // getDownloadfrom/getDownloadto are in seconds. They are logged raw above and here
                // converted to milliseconds for formatting.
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
            resp = new byte[30];
            AnalyzeResp(Globals.ResponseTimeout);
        } catch (CommException ex) {
            logger.error(ex.getMessage());
            String server;
            // Disconnected() is raised only when the default server from Settings fails. A failure
            // of a terminal-specific server is reported but does not set the global connection
            // error.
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
}
