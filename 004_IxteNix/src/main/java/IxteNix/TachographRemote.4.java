package IxteNix;

import java.awt.TrayIcon;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Queue;

import org.slf4j.Logger;

public class TachographRemote implements Runnable {
    private CommProt com;

    private int TerminalCount;
    private int TerminalIndex;
    private Terminal term = null;

    private int CompanyCardCount = -1;
    private int CompanyCardIndex;
    private CompanyCard compcard;
    private byte compcardcommand;

    private int DriverCardCount;
    private int DriverCardIndex;

    private byte[] send;
    private byte[] resp;
    private int resplength;

    private String filename;
    private String datetext;
    private FileOutputStream f;
    private FileInputStream fi;
    private long fsize;
    private long cfsize;
    private int errorcount;
    private int crcerrorcount = 0;
    private long downloaddays;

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

    private int waitingdownload;
    private int waitingdownloadcount;

    private int timeout = 0;
    private boolean duplicate = false;
    private int APListCount;
    private int APListIndex;
    private RDI RDI = new RDI();

    private boolean smartcardbusy = false;

    private byte ReadConfig;
    private int ReadConfigsource;
    private int CANPrevious;
    private byte[] ReadConfigResponse;
    private byte WriteConfig;
    private byte[] WriteConfigData;

    private TachoParser tachoParser;

    public boolean logedin = false;
    public State state;
    public State cstate;
    public State tstate;
    public Queue<State> wstate;
    public Logger logger;

    private void AnalyzeResp(int wait) {
        byte[] receive = new byte[1024];
        long starttime;
        starttime = System.currentTimeMillis();
        resplength = com.ReadResponse(receive, wait);
        wait -= (System.currentTimeMillis() - starttime);
        if (term != null && wstate.peek() == State.Break) {
            term.setTerminalState((byte) 1);
            state = State.Break;
            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("CommandCanceld"));
            ClearDownload(term);
            return;
        }
        switch (resplength) {
            case -1:
                if (state != State.Break) {
                    if (term == null) {
                        logger.error("Disconnected, reconnecting.");
                        Disconnected();
                    } else {
                        SendError(Main.messages.getString("TerminalNotResponding"), 1);
                        if (Main.sc == null && (term.isDownloadCard1() || term.isDownloadCard2() || term.isDownloadTachograph())) {
                            term.DelayDownload(true);
                        }
                        term.setTerminalState((byte) 1);
                        state = State.Break;
                    }
                } else if (term != null) {
                }
                break;
            case 0:
                switch (state) {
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
                    case CheckOnlineStatus:
                        break;
                    case WaitingDownload:
                        if (waitingdownload == 0 && Globals.CheckTerminalsDownloadingWaitingTime / (Settings.getKeepAliveTime() / 60) > waitingdownloadcount) {
                            break;
                        }
                        return;
                    case Waiting:
                        timeout++;
                        if (wstate != null && !wstate.isEmpty()) {
                            state = wstate.poll();
                            seq = 0;
                        }
                        return;
                    default:
                        timeout++;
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
                if (Main.trayIcon.getImage().equals(Main.ClientOffline)) {
                    Main.trayIcon.setImage(Main.ClientOnline);
                    Main.trayIcon.setToolTip(Main.GetTitle());
                }
                timeout = 0;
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
                rprevseq = rseq;
                rseq = (byte) (receive[2] & 0xFF);
                if (resplength >= 5) {
                    resplength -= 5;
                }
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
                byte ccrc = 0;
                for (int i = 0; i < resplength + 4; i++) {
                    ccrc ^= receive[i];
                }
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
                }
                switch (rparam) {
                    case (byte) 0xf2:
                        if (term != null) {
                            SendError(Main.messages.getString("TerminalDisconnected"), 1);
                        }
                        state = State.Break;
                        return;
                    case (byte) 0xf3:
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
                switch (rsource) {
                    case 0x01:
                        switch (rdest) {
                            case 0:
                                switch (rparam) {
                                    case (byte) 0x01:
                                        state = State.SendUsernamePassword;
                                        break;
                                }
                                break;
                            case (byte) 0x02:
                                switch (rparam) {
                                    case (byte) 0x81: {
                                        DataInputStream in;
                                        try (ByteArrayInputStream stream = new ByteArrayInputStream(resp)) {
                                            in = new DataInputStream(stream);
                                            try {
                                                if (rseq == 0 && rprevseq != -1) {
                                                    DriverCardCount = in.readInt();
                                                    DriverCardIndex = 0;
                                                    if (DriverCardCount <= 0) {
                                                        state = State.TerminalListLoaded;
                                                        break;
                                                    }
                                                    Main.DriverCards.clear();
                                                    DriverCard.setCardCount(0);
                                                } else {
                                                    Main.DriverCards.add(new DriverCard(in));
                                                    DriverCardIndex++;
                                                    if (DriverCardIndex >= DriverCardCount) {
                                                        state = State.TerminalListLoaded;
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
                                    case (byte) 0x83:
                                        break;
                                    case (byte) 0xF6:
                                        break;
                                    case (byte) 0x85:
                                        if (resp.length > 0) {
                                            term.setStatusMsg(Terminal.MessageType.Error, new String(resp));
                                        }
                                        break;
                                    case (byte) 0xB0: {
                                        if (resp.length >= 18 && term == null) {
                                            Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                                            if (terminal != null) {
                                                switch (resp[17]) {
                                                    case (byte) 0x89:
                                                        CardInsertedRemoved(terminal, true);
                                                        break;
                                                    case (byte) 0x8A:
                                                        CardInsertedRemoved(terminal, false);
                                                        break;
                                                    case (byte) 0x01:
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
                                                    case 0x02:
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
                                                    case 0x03:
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
                                                                terminal.setDownloadfrom(Globals.ReadLongFromArrayLE(resp, 19));
                                                                terminal.setDownloadto(Globals.ReadLongFromArrayLE(resp, 23));
                                                            }
                                                        }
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
                                                    case 0x04:
                                                        if (resp.length >= 20) {
                                                            SendWarning(Globals.Stringformat(Main.messages.getString("CANAddressChanged"), "0x" + Globals.getHexString(resp[18]), "0x" + Globals.getHexString(resp[19])), terminal);
                                                        }
                                                        break;
                                                    case 0x31:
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
                                                    case 0x32:
                                                        terminal.clearLastMessage();
                                                        SendError(Main.messages.getString("DownloadFailed"), terminal);
                                                        ClearDownload(terminal);
                                                        terminal.setTachographNextDownloadDate();
                                                        break;
                                                    case (byte) 'a':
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
                                    case (byte) 0x03:
                                        seq = 0;
                                        state = cstate;
                                        logedin = true;
                                        if (resp.length > 0) {
                                            Main.UserMode = resp[0];
                                            if (resp.length > 1) {
                                                Main.ServerVersion = resp[1];
                                                if (Main.ServerVersion > 4) {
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
                                                            Main.CompanyId = in.readInt();
                                                        } catch (IOException ex) {
                                                            logger.error(null, ex);
                                                        }
                                                    }
                                                } catch (IOException ex) {
                                                }
                                            }
                                        }

                                        break;
                                    case (byte) 0x04:
                                        DisplayError(Globals.Stringformat(Main.messages.getString("LoginErrorDescripton"), Settings.getEmail()));
                                        if (logedin) {
                                            Disconnected();
                                            break;
                                        } else {
                                            Settings.setPassword("");
                                            Main.loginError();
                                            Main.Close();
                                            if (term != null) {
                                            }
                                        }
                                        state = State.Break;
                                        break;
                                    case (byte) 0x05:
                                        if (term != null) {
                                            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TerminalNotConnected"));
                                            term.setTerminalState((byte) 0);
                                        }
                                        state = State.Break;
                                        break;
                                    case (byte) 0x07:
                                        DisplayError(Main.messages.getString("UserNotActive"));
                                        if (logedin) {
                                            Disconnected();
                                        } else {
                                            Main.loginError();
                                            Main.Close();
                                        }
                                        state = State.Break;
                                        break;
                                    case (byte) 0x11: {
                                        DataInputStream in;
                                        try (ByteArrayInputStream stream = new ByteArrayInputStream(resp)) {
                                            in = new DataInputStream(stream);
                                            try {
                                                if (rseq == 0) {
                                                    TerminalCount = in.readInt();
                                                    TerminalIndex = 0;
                                                    Main.Terminals.clear();
                                                    if (TerminalCount == 0) {
                                                        seq = 0;
                                                        state = State.SendDriverCards;
                                                        break;
                                                    }
                                                } else {
                                                    Main.Terminals.add(new Terminal(in));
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
                                    case (byte) 0x12: {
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
                                                    long FW = Globals.ReadLongFromArrayLE(resp, 19);
                                                    if (FW != 0) {
                                                        terminal.setFw(FW);
                                                    }
                                                }
                                                terminal.setTerminalLastonline();
                                                terminal.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalOnline"));
                                                if (term != null && term.getID().compareTo(terminal.getID()) == 0) {
                                                    term = terminal;
                                                }
                                            }
                                        }
                                        AnalyzeResp(wait);
                                        break;
                                    }
                                    case (byte) 0x13: {
                                        if (resp.length >= 17) {
                                            Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                                            if (term == null) {
                                                if (terminal != null && terminal.TerminalThread != null && terminal.TerminalThread.isAlive() == false && terminal.getTerminalLastOnline() < System.currentTimeMillis() - 2000) {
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
                                    case (byte) 0x21:
                                        state = tstate;
                                        break;
                                    case (byte) 0x22:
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
                                    case (byte) 0x23:
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("AccessDeniedToTerminal"));
                                        term.setTerminalState((byte) 0);
                                        state = State.Break;
                                        break;
                                    case (byte) 0x24:
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TerminalNotInDatabase"));
                                        term.setTerminalState((byte) 0);
                                        state = State.Break;
                                        break;
                                    case (byte) 0x25:
                                        term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalConnectedToAnotherClient"));
                                        term.setTerminalState((byte) 1);
                                        term.clearDeleteDownload();
                                        term.DelayDownload(true);
                                        if (!term.isManualdownload()) {
                                            term.clearDownload();
                                        }
                                        state = State.Break;
                                        break;
                                    case (byte) 0x3C:
                                        if (resp.length > 0) {
                                            term.setStatusMsg(Terminal.MessageType.Error, new String(resp));
                                        }
                                        break;
                                    case (byte) 'e':
                                        state = State.Waiting;
                                        break;
                                    case (byte) 's': {
                                        if (resp.length == 0) {
                                            state = State.Waiting;
                                            break;
                                        }
                                        if ((resp[0] & 0x80) == 0x80) {
                                            switch (resp[0] & 0x0F) {
                                                case 0x01:
                                                    compcardcommand = 2;
                                                    return;
                                                case 0x02:
                                                    DisplayError(Main.messages.getString("CompanyCardUpdateError"));
                                                    break;
                                                case 0x03:
                                                    DisplayError(Main.messages.getString("CompanyCardDeleteError"));
                                                    break;
                                                default:
                                                    DisplayError(Globals.Stringformat(Main.messages.getString("CompanyCardErrorResponse"), new String(resp, 1, resp.length - 1)));
                                                    break;
                                            }
                                        } else {
                                            switch (resp[0] & 0x0F) {
                                                case 0x01:
                                                    Globals.DisplayTrayMessage(Main.GetTitle(), Main.messages.getString("CompanyCardInsertedIntoDatabase"), TrayIcon.MessageType.INFO);
                                                    Main.CompanyCards.add(compcard);
                                                    CompanyCardIndex++;
                                                    Settings.setCompanyCard(compcard.getCompanySerialNumber(), compcard.getCompanyCard());
                                                    Settings.Save();
                                                    break;
                                                case 0x02:
                                                    Globals.DisplayTrayMessage(Main.GetTitle(), Main.messages.getString("CompanyCardDataUpdated"), TrayIcon.MessageType.INFO);
                                                    if (CompanyCard.map.containsKey(compcard.getCompanySerialNumberString()) == false) {
                                                        Main.CompanyCards.add(compcard);
                                                        CompanyCardIndex++;
                                                    }
                                                    Settings.setCompanyCard(compcard.getCompanySerialNumber(), compcard.getCompanyCard());
                                                    Settings.Save();
                                                    break;
                                                case 0x03:
                                                    Globals.DisplayTrayMessage(Main.GetTitle(), Main.messages.getString("CompanyCardDeleted"), TrayIcon.MessageType.INFO);
                                                    break;
                                            }
                                        }
                                        state = State.Waiting;
                                        break;
                                    }
                                    case (byte) 'w': {
                                        DataInputStream in;
                                        try (ByteArrayInputStream stream = new ByteArrayInputStream(resp)) {
                                            in = new DataInputStream(stream);
                                            try {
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
                                                    Main.CompanyCards.add(companycard);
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
                                    case (byte) 'y':
                                        if (resp.length > 0) {
                                            term.setStatusMsg(Terminal.MessageType.Error, new String(resp));
                                            Main.sc.getCompanycard().setChange(false);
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
                    case 0x04:
                        switch (rdest) {
                            case 1:
                                term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("OnlineCheck"));
                                if (state != State.WaitingDownload) {
                                    state = State.WaitResponse;
                                }
                                break;
                            case 2:
                                DataInputStream in;
                                switch (rparam) {
                                    case (byte) 0xA1:
                                        try (ByteArrayInputStream stream = new ByteArrayInputStream(resp)) {
                                            in = new DataInputStream(stream);
                                            try {
                                                if (rseq == 0) {
                                                    APListCount = in.readByte();
                                                    boolean useopen = APListCount == 1;
                                                    APListData.setUseopen(useopen);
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
                                    case (byte) 0xA3:
                                        seq = rseq;
                                        state = State.SetAPList;
                                        break;
                                    case (byte) 0xA4:
                                        SendSuccess(Main.messages.getString("APListUpdated"));
                                        state = State.Break;
                                        break;
                                    case (byte) 0xF1:
                                        if (state == State.UploadingFW && send.length > 0 && resp.length > 0 && rseq - 1 == resp[0]) {
                                            seq++;
                                            break;
                                        }
                                        WrongSequence(rseq);
                                        break;
                                    case (byte) 0x31:
                                        if (resp.length > 0) {
                                            Downloaded((byte) (resp[0] & 0x07));
                                            term.setIgnition((resp[0] & 0x08) == 0x08);
                                        }
                                        break;
                                    case (byte) 0x32:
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
                                    case (byte) 0x39:
                                        term.setStatusMsg(Terminal.MessageType.Success, Main.messages.getString("DownloadComplete"));
                                        term.setTerminalState((byte) 1);
                                        ClearDownload(term);
                                        state = State.Break;
                                        break;
                                    case (byte) 0x3A:
                                        switch (param) {
                                            case 0x33:
                                                if (state == State.ReadCurrentTachographDownload) {
                                                    state = State.InitializeDownload;
                                                    break;
                                                } else {
                                                    SendWarning(Main.messages.getString("NoTachographDownloadedData"));
                                                    if (dsize > 0) {
                                                        SendWarning(Main.messages.getString("TachographDownloadResend"));
                                                        term.setDeletetachograph(true);
                                                    }
                                                }
                                                CheckDownloadCards();
                                                break;
                                            case 0x35:
                                                SendWarning(Main.messages.getString("NoDataFromCardSlot1"));
                                                if (cdsize > 0) {
                                                    term.setDeletecard1(true);
                                                }
                                                DownloadNext();
                                                break;
                                            case 0x37:
                                                SendWarning(Main.messages.getString("NoDataFromCardSlot2"));
                                                if (cdsize > 0) {
                                                    term.setDeletecard2(true);
                                                }
                                                DownloadNext();
                                                break;
                                        }
                                        break;
                                    case (byte) 0x3F:
                                        if (smartcardbusy) {
                                            smartcardbusy = false;
                                            state = State.Break;
                                            return;
                                        }
                                        if (!term.SendingDriverCardChange()) {
                                            int i = 0;
                                            long interval = term.getCarddownloadinterval();
                                            long count = term.getCarddownloadcount();
                                            if (interval < Globals.Intervals[0]) {
                                                interval = Globals.Intervals[0];
                                            } else if (interval > Globals.Intervals[Globals.Intervals.length - 1]) {
                                                interval = Globals.Intervals[Globals.Intervals.length - 1];
                                            }
                                            // Count downloads in the current interval and step to the next interval once its count is reached.
                                            do {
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
                                            byte S = 0;
                                            if (term.isDownloadCard1()) {
                                                card = term.getLastdrivercard1number();
                                                S = 1;
                                            } else if (term.isDownloadCard2()) {
                                                card = term.getLastdrivercard2number();
                                                S = 2;
                                            }
                                            if (card.length > 0) {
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
                                                SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x84, S, Globals.ResponseTimeout);
                                            }
                                        }
                                        DownloadNext();
                                        break;
                                    case (byte) 'G':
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
                                    case (byte) 'I':
                                        SendWarning(Main.messages.getString("Card1DataErased"));
                                        term.setDeletecard1(false);
                                        if (term.isDeletecard2()) {
                                            state = State.DeleteCard2Data;
                                        } else {
                                            term.setTerminalState((byte) 1);
                                            state = State.Break;
                                        }
                                        break;
                                    case (byte) 'K':
                                        SendWarning(Main.messages.getString("Card2DataErased"));
                                        term.setDeletecard2(false);
                                        term.setTerminalState((byte) 1);
                                        state = State.Break;
                                        break;
                                    case (byte) 'M':
                                        SendWarning(Main.messages.getString("FileSystemFormated"));
                                        term.setTerminalState((byte) 1);
                                        term.clearDeleteDownload();
                                        state = State.Break;
                                        break;
                                    case (byte) 'Q':
                                        term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalRestarting"));
                                        state = State.Break;
                                        break;
                                    case (byte) 'S':
                                        term.setStatusMsg(Terminal.MessageType.Info, new String(resp));
                                        state = State.Break;
                                        break;
                                    case (byte) 'W':
                                        state = State.Break;
                                        if (resp.length == 0) {
                                            break;
                                        } else if (ReadConfig != resp[0]) {
                                            term.setStatusMsg(Terminal.MessageType.Info, Globals.Stringformat(Main.messages.getString("ConfigurationNotChanged"), ReadConfig, resp[0]));
                                        } else {
                                            ReadConfigResponse = new byte[resp.length - 1];
                                            System.arraycopy(resp, 1, ReadConfigResponse, 0, ReadConfigResponse.length);
                                            switch (ReadConfig) {
                                                case 6:
                                                    TerminalSettings tsettings = new TerminalSettings(Main.TermTable, term.getType(), ReadConfigResponse, 0, ReadConfigsource, term);
                                                    switch (ReadConfigsource) {
                                                        case 0x01:
                                                            if (tsettings.getReturnStatus() == 0x01) {
                                                                state = State.WriteConfig;
                                                                WriteConfig = 6;
                                                                WriteConfigData = tsettings.getReturnData();
                                                            }
                                                            break;
                                                        case 0x02:
                                                            if (tsettings.getCANAddress() != 0xFB) {
                                                                CANPrevious = tsettings.getCANAddress();
                                                                tsettings.setCANAddress(0xFB);
                                                                state = State.WriteConfig;
                                                                WriteConfig = 6;
                                                                WriteConfigData = tsettings.getReturnData();
                                                            }
                                                            break;
                                                    }
                                                    break;
                                            }
                                        }
                                        break;
                                    case (byte) 'Y':
                                        state = State.Break;
                                        if (resp.length == 0) {
                                            break;
                                        } else if (WriteConfig != resp[0]) {
                                            term.setStatusMsg(Terminal.MessageType.Error, Globals.Stringformat(Main.messages.getString("ConfigurationNotChanged"), WriteConfig, resp[0]));
                                            break;
                                        } else if (resp.length > 1 && resp[1] == 1) {
                                            switch (ReadConfigsource) {
                                                case 0x01:
                                                    term.setStatusMsg(Terminal.MessageType.Success, Main.messages.getString("ConfigurationChanged"));
                                                    break;
                                                case 0x02:
                                                    SendSuccess(Globals.Stringformat(Main.messages.getString("CANAddressChanged"), "0x" + Globals.getHexString((byte) CANPrevious), "0x" + Globals.getHexString((byte) 0xFB)), term);
                                                    break;
                                            }
                                        } else {
                                            term.setStatusMsg(Terminal.MessageType.Error, Globals.Stringformat(Main.messages.getString("ConfigurationNotChanged"), Globals.getHexString(resp), Globals.getHexString(WriteConfigData)));
                                        }
                                        break;
                                    case (byte) 'a':
                                        if (resp.length == 0) {
                                            state = State.Break;
                                            break;
                                        }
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
                                            switch (s & 0xFE) {
                                                case 0x02: {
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
                                                    if (resp.length >= 2 && resp[1] != 0) {
                                                        Downloaded((byte) (resp[1] & 0x07));
                                                        term.setIgnition((resp[1] & 0x08) == 0x08);
                                                        term.setManualdownload(true);
                                                    } else {
                                                        term.setDownloadAll();
                                                        state = State.ReadCurrentTachographDownload;
                                                    }
                                                    break;
                                                case 0x08:
                                                    term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("DownloadFailed"));
                                                    state = State.InitializeDownload;
                                                    break;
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
                                    case (byte) 'g':
                                        ProcessStatus();
                                        break;
                                    case (byte) 'i':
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
                            case 7:
                                switch (rparam) {
                                    case (byte) 0xF1:
                                        WrongSequence(rseq);
                                        break;
                                    default:
                                        if (rseq == 0) {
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
                                            dsize = Globals.ReadLongFromArray(resp, 0);
                                            downloadtime = Globals.ReadLongFromArray(resp, 4) * 1000;
                                            downloadstartdate = Globals.ReadLongFromArray(resp, 8) * 1000;
                                            downloadeddays = Globals.ReadLongFromArray(resp, 12) + 1;
                                            downloadflag = resp[16];
                                            long minDownloadableTime = 0;
                                            long maxDownloadableTime = 0;
                                            long downloadingTime = 0;
                                            byte CardSlotStatus = 0;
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
                                                if (resplength >= 70) {
                                                    long CurrentDateTime = Globals.ReadLongFromArray(resp, 52) * 1000;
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
                                                        + " days: " + downloaddays + " flag: " + downloadflag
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
                                            if (state == State.ReadCurrentTachographDownload || state == State.Resend) {
                                                if (term.getTachographDownloaded() - 86400000 > downloadtime || term.getTachographDownloaded() == downloadtime) {
                                                    state = State.InitializeDownload;
                                                    break;
                                                } else if (Math.abs(term.getTachographDownloaded() - downloadtime) < 86400000 && Math.abs(term.getTachographDownloadEnd() - downloadtime) % 1800000 == 0) {
                                                    long time = System.currentTimeMillis();
                                                    if (term.getTachographNextDownloadDate() > time && !term.isManualdownload()) {
                                                        long daysleft = (term.getTachographNextDownloadDate() - time) / 86400000;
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
                                            if (dsize > 0 && dsize < 0x100000) {
                                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm");
                                                datetext = term.getID() + " " + formatter.format(downloadtime);
                                                filename = Settings.getTempDirectory() + datetext + " Tachograph.tmp";
                                                if (CheckFreeSpace(filename)) {
                                                    return;
                                                }
                                                try {
                                                    f = new FileOutputStream(filename);
                                                    cdsize = 0;
                                                    SendNotification(Main.messages.getString("TachographDownloadStarted"));
                                                    seq = 1;
                                                } catch (FileNotFoundException ex) {
                                                    logger.error("TachographDownloadStarted", ex);
                                                    DisplayError(Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"), filename));
                                                    term.setTerminalState((byte) 1);
                                                    term.clearDownload();
                                                    state = State.Break;
                                                }
                                            } else {
                                                SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadSizeIncorrect"), Long.toString(dsize)), 0);
                                                term.setTerminalState((byte) 1);
                                                term.clearDownload();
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
                                                if (resp.length < 255 || cdsize == dsize) {
                                                    f.close();
                                                    if (!Settings.isDisableSignatureCheck() && CheckTachographFile(filename)) {
                                                        break;
                                                    }
                                                    term.setStatusMsg(Terminal.MessageType.Success, Globals.Stringformat(Main.messages.getString("TachographDownloadedDays"), Long.toString(downloadeddays)));
                                                    if (!term.isDontupdatedownloaddate()) {
                                                        if (term.getTachographDownloaded() > 0 && term.getTachographDownloadEnd() < downloadstartdate) {
                                                            SendError(Globals.Stringformat(Main.messages.getString("MissingDownloadData"), Globals.getFormatedDate(term.getTachographDownloadEnd(), false, true), Globals.getFormatedDate(downloadstartdate, false, true)));
                                                        }
                                                        term.setTachographDownloaded(downloadtime, downloadstartdate, downloadeddays);

                                                    } else {
                                                        term.setDeletetachograph(true);
                                                    }
                                                    term.setTachographNextDownloadDate();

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
                                                                SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x3B, (byte) 0x00, Globals.ResponseTimeout);
                                                            }
                                                            if (Settings.isUploadeToTachosafe()) {
                                                                // Add file to upload list.
                                                                Main.uploader.AddNewAPIFile(newfile.getAbsolutePath(), term.getID(), -1);
                                                            }
                                                            if (Settings.isFTP()) {
                                                                Main.uploader.AddNewFTPFile(newfile.getAbsolutePath(), term.getID(), -1, Globals.ReplaceSpecialChars(newfilename.getCountryString() + " " + newfilename.getVRN()));
                                                            }
                                                            CheckDownloadCards();
                                                        } else {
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
                                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("WrongSequenceReceived"));
                                        }
                                }
                                break;
                            case 8:
                                switch (rparam) {
                                    case (byte) 0xF1:
                                        WrongSequence(rseq);
                                        break;
                                    default:
                                        if (rseq == 0) {
                                            if (getCardData()) {
                                                break;
                                            }
                                            if ((downloadflag & 1) != 1) {
                                                SendError(Main.messages.getString("Card1DownloadError"), 0);
                                                state = State.DownloadComplete;
                                            }
                                            if (dsize > 0 && dsize < 0x080000) {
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
                            case 9:
                                switch (rparam) {
                                    case (byte) 0xF1:
                                        WrongSequence(rseq);
                                        break;
                                    default:
                                        if (rseq == 0) {
                                            duplicate = false;
                                            if (getCardData()) {
                                                break;
                                            }
                                            if ((downloadflag & 1) != 1) {
                                                SendError(ErrorMessages.Error.fromMessage("Card2DownloadError"), 0);
                                                state = State.DownloadComplete;
                                            }
                                            if (dsize > 0 && dsize < 0x080000) {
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
                            case 0x0A:
                                switch (rparam) {
                                    case (byte) 0xF1:
                                        try {
                                            fi.reset();
                                            fi.skip((rseq - 1) * 255);
                                        } catch (IOException ex) {
                                            term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("FWWriteErrorFileResetNotAllowed"));
                                            state = State.Break;
                                        }
                                        break;
                                    case 0x40:
                                        if (++seq != rseq) {
                                            term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("FWWriteErrorBadSequenceRequested"));
                                            term.setTerminalState((byte) 1);
                                            state = State.Break;
                                            break;
                                        }
                                        term.setDownloadState(Main.messages.getString("FWUploadPercentComplete"), fsize, cfsize);
                                        if (cfsize >= fsize) {
                                            state = State.UploadComplete;
                                        } else {
                                            state = State.UploadingFW;
                                        }
                                        break;
                                    case 0x43:
                                        term.setStatusMsg(Terminal.MessageType.Success, ErrorMessages.Error.fromMessage("FWWritenOK"));
                                        state = State.Break;
                                        break;
                                    case 0x44:
                                        term.setStatusMsg(Terminal.MessageType.Error, ErrorMessages.Error.fromMessage("FWWriteErrorToBig"));
                                        state = State.Break;
                                        break;
                                    case 0x45:
                                        term.setStatusMsg(Terminal.MessageType.Error, Globals.Stringformat(ErrorMessages.Error.fromMessage("FWWriteError"), resp.length > 0 ? resp[0] : 0));
                                        state = State.Break;
                                        break;
                                }
                                break;
                        }
                        break;
                    case 0x05:
                        if (resp.length == 0) {
                            SendError(ErrorMessages.Error.fromMessage("ZeroLengthReceivedFromTachograph"), 1);
                            state = State.Break;
                            break;
                        }
                        AnalyzeCANResp();
                        break;
                    case 7:
                    case 8:
                    case 9:
                        switch (rparam) {
                            case (byte) 0xF1:
                                WrongSequence(rseq);
                                break;
                            case (byte) 'g':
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
}
