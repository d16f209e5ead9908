package IxteNix;

import java.awt.TrayIcon;
import java.nio.charset.StandardCharsets;
import java.util.Queue;

import org.slf4j.Logger;

public class TachographRemote implements Runnable {
    private Terminal term;
    /**
     * Company card used by the company card command.
     */
    private CompanyCard compcard;
    /**
     * Selected company card command to be executed.
     */
    private byte compcardcommand;
    private byte[] send;
    /**
     * Last APDU data.
     */
    private byte[] apdu;
    /**
     * Card protocol in use "*", "T=0" or "T=1"
     */
    private String CardProtocol = "*";
    /**
     * Number of errors during download
     */
    private int errorcount;
    /**
     * Holds days when passed to setDownloadTimes, but RemoteDownloadDataRequest stores a range in
     * seconds here.
     */
    private long downloaddays;
    /**
     * Packet sequence number.
     */
    private byte seq;
    /**
     * Queue of driver cards that display is changed. Values are drivercard numbers.
     */
    private Queue<String> UpdateDriverCardDislpayError;
    /**
     * Queue of changed smart card readers.
     */
    public Queue<SmartCardReaderNode> CardReaderChange;
    /**
     * Set when the smart card reader is used by another terminal.
     */
    private boolean smartcardbusy = false;
    /**
     * Current state
     */
    public State state;
    /**
     * Waiting state to trigger and then go to state
     */
    public Queue<State> wstate;
    public Logger logger;

    /**
     * Sends username, password, version, smart card reader state and download intervals.
     */
    private void SendUsernamePassword() {
        // An empty password triggers a reload of the settings before anything is sent.
        if (Settings.getPassword().isEmpty())
            Settings.Load();
        byte[] username = Settings.getUsername().getBytes(StandardCharsets.UTF_8);
        byte[] password = Settings.getPassword().getBytes(StandardCharsets.UTF_8);
        byte[] version = Main.GetVersionStr().getBytes(StandardCharsets.UTF_8);
        byte main;
        // The main byte is 1 only when no terminal is attached to this connection.
        if (term == null)
            main = 1;
        else
            main = 0;
        int index = 0;
        // Layout: username, 0, password, 0, version, 0, one flag byte, two 4 byte intervals, and
        // the main byte, which makes 13 fixed bytes. For example, a 5 byte username, an 8 byte
        // password and a 5 byte version give 31 bytes.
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
        if (Main.sc != null && Main.sc.isReaderConnected()) {
            send[index] |= 0x01;
        }
        if (Main.sc != null && Main.sc.isCardConnected()) {
            send[index] |= 0x02;
        }
        index++;
        Globals.WriteLongToArray(Settings.getTachographDownloadDaysInterval(), send, index);
        index += 4;
        Globals.WriteLongToArray(Settings.getCardDownloadDaysInterval(), send, index);
        index += 4;
        send[index] = main;
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x02, (byte) 0x00, Globals.ResponseTimeout);
    }

    /**
     * Sends connect to terminal
     */
    private void ConnectToTerminal() {
        send = term.getIDBytes();
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x20, (byte) 0x00, Globals.ResponseTimeout);
    }

    /**
     * Requests the terminal ids that belong to the company.
     */
    private void SendTerminalIds() {
        // The company serial number is sent only with the first packet. Later sequence numbers, or
        // a missing serial, send an empty payload.
        if (seq == 0 && Settings.getCompanySerialNumber() != null) {
            Main.LoadingTerminals = true;
            Main.trayIcon.setImage(Main.ClientTerminalList);
            Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("LoadingTerminalsTrayIconTitle"));
            send = new byte[8];
            send = Settings.getCompanySerialNumber();
        } else
            send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x10, seq, Globals.ResponseTimeout);
    }

    /**
     * Terminal list loaded. Continue with sending the smart card reader count.
     */
    private void TerminalListLoaded() {
        Main.DataLoaded();
        state = State.SendSmartCardReaderCount;
    }

    /**
     * Requests all company card numbers with serial numbers.
     */
    private void SendCompanyCards() {
        if (seq == 0) {
            Main.trayIcon.setImage(Main.ClientCompanyList);
            Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("LoadingCompanyCardsTrayIconTitle"));
        }
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x76, seq, Globals.ResponseTimeout);
    }

    /**
     * Company card list loaded.
     */
    private void CompanyCardsSent() {
        if (!Main.sc.isCardConnected()) {
            Main.trayIcon.setImage(Main.ClientSmartCardList);
            Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("ReadingSmartcards"));
            //connect to smart card
            Main.sc.InitSmartCard(true);
            // ** Send smart card reader count again after card connect **/
            Main.Mainconnection.wstate.add(State.SendSmartCardReaderCount);
            if (Main.sc.getCompanycard() != null && Main.sc.getCompanycard().isCardExpired())
                Globals.showMessageDialog(null, Globals.Stringformat(Main.messages.getString("CompanyCardProbablyExpired"), Main.sc.getCompanycard().getCardNumber()), Main.messages.getString("CompanyCardExpired"), 0);
        }
        // The terminal id request starts again from sequence 0, which is the packet that carries
        // the company serial number.
        seq = 0;
        state = State.SendTerminalIds;
    }

    /**
     * Requests all drivercard numbers with serial numbers.
     */
    private void SendDriverCards() {
        // The tray icon changes only on the first packet of the list.
        if (seq == 0) {
            Main.trayIcon.setImage(Main.ClientDriverCardList);
            Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("LoadingDriverCardsTrayIconTitle"));
        }
        send = new byte[0];
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x80, seq, Globals.ResponseTimeout);
    }

    /**
     * Executes the selected company card command.
     */
    private void ExecuteCompanyCardCommand() {
        // Byte 0 is the command and the serial number is copied from byte 1. The card number
        // starts at byte 9, so at most 16 bytes fit; a longer one makes arraycopy throw.
        send = new byte[25];
        send[0] = compcardcommand;
        byte[] temp = compcard.getCompanySerialNumber();
        System.arraycopy(temp, 0, send, 1, temp.length);
        temp = compcard.getCompanyCard().getBytes();
        System.arraycopy(temp, 0, send, 9, temp.length);
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x72, seq, Globals.ResponseTimeout);
    }

    /**
     * Sends whether the display error is shown for the next queued driver card.
     */
    private void UpdateDriverDisplayError() {
        String cardnumber = UpdateDriverCardDislpayError.poll();
        if (cardnumber == null) {
            state = State.Waiting;
            return;
        }
        // Payload is the card number bytes (platform default charset) followed by one display
        // error flag byte. Only one card is sent per call.
        byte[] temp = cardnumber.getBytes();
        int len = temp.length;
        send = new byte[len + 1];
        System.arraycopy(temp, 0, send, 0, temp.length);
        if (DriverCard.getDriverCardbyCardNumber(cardnumber).isDisplayError())
            send[len] = 1;
        else
            send[len] = 0;
        SendCommand(send, (byte) 0x02, (byte) 0x01, (byte) 0x86, seq);
        if (UpdateDriverCardDislpayError.isEmpty())
            state = State.Waiting;
        else
            state = State.UpdateDriverDisplayError;
    }

    /**
     * Send smart card reader values and, if a card is connected, its data.
     */
    private void SendSmartCardReaderCount() {
        send = Main.sc.getSmartCardValues();
        // Reader values go with sequence 0 and the card change with sequence 1. The sequence is
        // reset to 0 afterwards for the next exchange.
        seq = 0;
        SendCommand(send, (byte) 0x02, (byte) 0x01, (byte) 0x7A, seq);
        seq++;
        if (Main.sc.isCardConnected()) {
            send = Main.sc.getSmartCardChange();
            SendCommand(send, (byte) 0x02, (byte) 0x01, (byte) 0x7A, seq);
        }
        seq = 0;
        state = State.Waiting;
    }

    /**
     * Add smart card reader to the change queue if it isn't already in it and queue the CompanyCardChange state.    <br>
     *
     * @param smartcard Smart card reader
     */
    public void AddCompanyCardChange(SmartCardReaderNode smartcard) {
        // A reader already in the queue is not added again, so each queued reader gets exactly one
        // CompanyCardChange waiting state. Nothing happens while the queue is null.
        if (CardReaderChange != null && (CardReaderChange.isEmpty() || !CardReaderChange.contains(smartcard))) {
            CardReaderChange.add(smartcard);
            wstate.add(State.CompanyCardChange);
        }
    }

    /**
     * Sends the next queued smart card reader change.
     */
    private void CompanyCardChange() {
        // Only one reader change is sent per call, with sequence 1. The state stays unchanged
        // until the queue is empty, so the remaining readers are sent on later calls.
        if (!CardReaderChange.isEmpty()) {
            SmartCardReaderNode reader = CardReaderChange.poll();
            send = reader.getSmartCardChange();
            SendCommand(send, (byte) 0x02, (byte) 0x01, (byte) 0x7A, (byte) 0x01);
        }
        seq = 0;
        if (CardReaderChange.isEmpty())
            state = State.Waiting;
    }

    /**
     * Starts reading data of the current tachograph download.
     */
    private void ReadCurrentTachographDownload() {
        // Reading of the current download starts from sequence 0.
        seq = 0;
        ReadData();
    }

    /**
     * Aborts the download when the smart card reader is locked by another terminal.
     */
    private boolean CheckSmartCard() {
        // The null-safe comparison treats a null lock id as belonging to this terminal only when
        // this terminal's id is also null. A true result has already set AbortDownload, so callers
        // must return at once.
        if (Main.sc.isWorking() && (Main.sc.getLockedTerminalId() == null ? term.getID() != null : !Main.sc.getLockedTerminalId().equals(term.getID()))) {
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
        // The roaming check comes first and the busy check second. The terminal state 32 is set
        // only after both pass.
        if (!CheckRoamingDownload())
            return;
        // ** Abort download, smartcart in use ** //
        if (CheckSmartCard())
            return;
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
        if (!CheckRoamingDownload())
            return;
        // Card 2 is cleared before the download flags are encoded below.
        term.clearDownloadCard2();
        // Layout: bytes 0-3 are the current time in seconds, 4-7 are download from, 8-11 are
        // download to, and 12 holds the type flags.
        send = new byte[13];
        // Company and web-initialized downloads keep their own period. Only other downloads take
        // it from downloaddays.
        if (!term.isCompanydownload() && !term.isWebinitializeddownload())
            term.setDownloadTimes(downloaddays);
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
        // The success message and the WaitingDownload state are set only when the command is sent.
        // Otherwise the state is left unchanged.
        if (SendCommand(send, (byte) 0x02, (byte) 0x04, (byte) 0x30, seq)) {
            if (term.isDownloadTachograph() && (term.isDownloadCard1() || term.isDownloadCard2())) {
                SendSuccess(Main.messages.getString("RequestDownloadAll"));
            } else if (term.isDownloadTachograph()) {
                SendSuccess(Main.messages.getString("RequestDownloadTachograph"));
            } else if (term.isDownloadCard1() || term.isDownloadCard2()) {
                SendSuccess(Main.messages.getString("RequestDownloadDriverCard"));
            }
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
        // The caller must allocate send with at least 5 bytes before calling this. The last byte
        // selects the function: 0x01 for the ATR, 0x03 for card data, 0x07 for the download
        // request.
        send[0] = 0x31; //RoutineControl - Routine
        send[1] = 0x01; //StartRoutine
        send[2] = 0x01; //Routine ID High Byte
        send[3] = (byte) 0x80; //Routine Id Low Byte
        send[4] = (byte) b;
    }

    /**
     * Send connected company card ATR.
     */
    private void RemoteCompanyCardReady() {
        // Card connect, busy check, lock and reconnect are done under the lock on this object, so
        // another thread synchronized on the same object cannot interleave between them. The early
        // returns release the lock.
        synchronized (this) {
            logger.info("synchronized started");
            if (!Main.sc.isCardConnected()) {
                //Connect to one company card
                boolean connected = Main.sc.InitSmartCard(true, term);
                if (!connected) {
                    ClearDownload(term);
                    state = State.AbortDownload;
                    return;
                }
            }
            // ** Abort download, smartcart in use ** //
            if (CheckSmartCard())
                return;
            // This locks the reader to this terminal only after the busy check has passed.
            Main.sc.setWorking(term.getID());
            // The protocol changes only on every second error (2, 4, 6...), so each protocol is
            // tried twice before switching. Card protocol 2 is left unchanged, and the reconnect
            // below runs on every call.
            if (errorcount > 0 && (errorcount % 2 == 0)) {
                switch (CardProtocol) {
                    case "*":
                        switch (Main.sc.getCardProtocol()) {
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
                                logger.info("Changing card protocol from {} to T=0", Main.sc.getCardProtocol());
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
            Main.sc.RecconnectCard(CardProtocol);
            logger.info("synchronized ended");
        }
        byte[] atrb = Main.sc.getATRBytes();
        // The ATR follows the 5 byte header. The header is written after the copy, which is fine
        // because the two regions don't overlap.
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
        byte[] rapdu = Main.sc.getCommandResponseBytes(apdu, logger);
        // A null card response aborts the download before anything is sent to the terminal.
        if (rapdu == null) {
            state = State.AbortDownload;
            SendError(Main.messages.getString("SmartCardError"), 1);
            return;
        }
        logger.info("CARD : {}", Globals.getHexString(rapdu));
        if (rapdu.length == 2) {
            if (rapdu[0] == 0x6A && rapdu[1] == (byte) 0x82) {
                logger.error(Main.messages.getString("FileNotFound"));
                Main.sc.Close();
                Main.sc.RecconnectCard(CardProtocol);
            } else if (rapdu[0] == 0x6A && rapdu[1] == 0x00) {
                logger.error("6A00 received change it to 6A88");
                rapdu[1] = (byte) 0x88;
            } else if (rapdu[0] == 0x6E && rapdu[1] == 0x00) {
                if (Main.sc.getCardProtocol() == 0)
                    CardProtocol = "T=1";
                else if (Main.sc.getCardProtocol() == 1)
                    CardProtocol = "T=0";
                Main.sc.Close();
                Main.sc.RecconnectCard(CardProtocol);
            }
        }
        byte[] CardIdentification;
        // A response of at least 142 bytes starting with 81 81 8B holds the card identification as
        // 139 bytes from offset 3, because 3 + 139 = 142.
        if (rapdu.length >= 142 && rapdu[0] == (byte) 0x81 && rapdu[1] == (byte) 0x81 && rapdu[2] == (byte) 0x8B) {
            CardIdentification = new byte[139];
            System.arraycopy(rapdu, 3, CardIdentification, 0, 139);
            logger.info("CardIdentification :{}", Globals.getHexString(CardIdentification));
            if (Main.sc.getCompanycard() != null) {
                Main.sc.getCompanycard().UpdateCompanyCardData(CardIdentification);
                // Integer division truncates toward zero, so 36 hours left gives 1 day, and an
                // already expired card gives zero or a negative value that falls into the under 7
                // days branch.
                long expdays = (Main.sc.getCompanycard().getCardExpiryDate() - System.currentTimeMillis()) / 86400000; //60 * 60 * 24 * 1000;

                if (expdays < 7) {
                    String msg = Globals.Stringformat(Main.messages.getString("CompanyCardWillExpire"), Settings.getCompanyCard(), expdays);
                    Globals.showMessageDialogCountDown(Main.TermTable, msg, Main.GetName() + Main.messages.getString("ErrorTitle"), 0, 20);
                    Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), msg, TrayIcon.MessageType.ERROR);
                } else if (expdays < 30) {
                    String msg = Globals.Stringformat(Main.messages.getString("CompanyCardWillExpire"), Settings.getCompanyCard(), expdays);
                    Globals.showMessageDialogCountDown(Main.TermTable, msg, Main.GetName() + Main.messages.getString("WarningTitle"), 2, 20);
                    Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("WarningTitle"), msg, TrayIcon.MessageType.WARNING);
                }
            }
        }
        // The card response is forwarded after the 5 byte header with function byte 0x03, so the
        // terminal also receives 6A82 and 6E00 answers after the reconnect.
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
        int i = 5;
        // A due date in the past or a nonzero downloaddays forces the tachograph download. Cards
        // are forced only when neither card is already selected.
        if ((term.getTachographNextDownloadDate() <= System.currentTimeMillis() || downloaddays != 0) && !term.isDownloadTachograph())
            term.setDownloadTachograph();
        if (term.getCardNextDownloadDate() <= System.currentTimeMillis() && !term.isDownloadCard1() && !term.isDownloadCard2()) {
            term.setDownloadCard1();
            term.setDownloadCard2();
        }
        // The length must match the bytes written below. The fixed tachograph part is 01 00 02 0A
        // 02 + 4 byte from + 03 + 4 byte to = 14. Each option adds 2 and each card adds 3. For
        // example, tachograph with events and faults plus both cards gives 5 + 14 + 2 + 3 + 3 =
        // 27.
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
        // The from and to values are seconds since the epoch, which is why they are multiplied by
        // 1000 for formatting below.
        if (term.getDownloadfrom() == 0 && term.getDownloadto() == 0 && downloaddays != 0) {
            term.setDownloadTimes(downloaddays, true);
        } else if (term.isDownloadTachograph()) {
            if (term.getDownloadfrom() == 0 && term.getDownloadto() == 0)
                term.setDownloadTimes(Settings.getTachographDownloadDays(), true);
            else
                downloaddays = term.getDownloadto() - term.getDownloadfrom() + 86400;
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
        send = Main.sc.getCompanycard().GetUpdateCompanyCardData();
        SendAnalyzeResp(send, (byte) 0x02, (byte) 0x01, (byte) 0x78, (byte) 0x00, Globals.ResponseTimeout);
    }
}
