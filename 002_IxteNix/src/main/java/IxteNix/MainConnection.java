/*
 * Runs the client side of a framed request and response protocol with the server as a
 * single-threaded state machine. run calls TachographStateMachine, which dispatches on the shared
 * state field to handlers. Each handler builds a payload in send and calls SendCommand or
 * SendAnalyzeResp. AnalyzeResp reads one frame, checks its XOR checksum and picks the next state
 * from the source, destination and parameter fields. After login this loads the company list,
 * company cards, terminal IDs and driver cards in that order. Other threads queue work through
 * wstate and two pending queues, which are taken up only when a read times out in Waiting.
 */
package IxteNix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;

public class MainConnection implements Runnable
{
    /**
     * Created by ConnectToServer and used for every send and read; it stays null until then, and
     * Close shuts it down.
     */
    protected CommProt com;
    /**
     * CompanyCount and CompanyIndex hold the announced size of the company list and how many
     * records have been parsed so far.
     */
    private int CompanyCount;
    private int CompanyIndex;
    /**
     * Announced terminal count and the number of terminals parsed so far, both reset by the seq 0
     * header frame.
     */
    private int TerminalCount;
    private int TerminalIndex;
    /**
     * Announced driver card count and the number of driver cards parsed so far, both reset by the
     * seq 0 header frame.
     */
    private int DriverCardCount;
    private int DriverCardIndex;
    /**
     * -1 means the count header of the company card list has not been read yet. CompanyListSent
     * and Disconnected put it back to -1, so the next seq 0 frame is parsed as the header and not
     * as card records.
     */
    private int CompanyCardCount = -1;
    private int CompanyCardIndex;
    /**
     * Single pending card and command set by CompanyCardCommand and sent by
     * ExecuteCompanyCardCommand. A rejected insert rewrites compcardcommand to an update.
     */
    private CompanyCard compcard;
    private byte compcardcommand;
    /**
     * Payload of the last remembered command. Resend sends it again together with source, dest,
     * param and seq.
     */
    protected byte[] send;
    /**
     * Payload of the last received frame with header and checksum removed; resplength is its
     * length.
     */
    protected byte[] resp;
    protected int resplength;
    /**
     * Header of the last command that was not a log message, kept so a timeout can resend it. seq
     * is also the sequence byte for the next request, and handlers reset it to 0 at phase
     * boundaries.
     */
    protected byte source;
    protected byte dest;
    protected byte param;
    protected byte seq;
    /**
     * Counts consecutive empty reads. In Waiting it drives the keep-alive threshold, and in other
     * states it counts retries against Globals.RetryCount. Any received frame resets it to 0.
     */
    private int timeout = 0;
    /**
     * Card numbers whose display-error flag must be sent; duplicates are rejected when adding.
     */
    private final Queue<String> UpdateDriverCardDislpayError;
    /**
     * Readers whose card change still has to be reported, drained one per pass by
     * CompanyCardChange.
     */
    public final Queue<SmartCardReaderNode> CardReaderChange;
    /**
     * Checksum failures since the last reset; reaching 30 gives a warning and a return to Waiting.
     */
    protected int crcerrorcount;
    /**
     * Set when the server confirms the connection; it decides whether a later login error only
     * disconnects or sends the user back to the login dialog.
     */
    public boolean logedin = false;
    /**
     * state is the current step, and prevstate is what Resend restores before sending again.
     */
    public State state;
    public State prevstate;
    /**
     * cstate is the state entered after a successful login. tstate is assigned on TachographRemote
     * instances before their thread starts and is not read in this class.
     */
    public State cstate;
    public State tstate;
    /**
     * Deferred states queued by other threads. AnalyzeResp polls one only after an empty read in
     * Waiting.
     */
    public Queue<State> wstate;
    public Logger logger = Main.getLogger();
    
    /**
     * TachographStateMachine handles only part of these values; any other state hits its default
     * branch and ends the loop with Break.
     */
    public enum State
    {
	ConnectToServer, SendUsernamePassword, SendCompanyList, CompanyListSent,
	SendTerminalIds, TerminalIdsSent, SendCompanyCards, CompanyCardsSent, SendDriverCards, DriverCardsSent, ExecuteCompanyCardCommand, UpdateDriverDisplayError, SendSmartCardReaderCount, CompanyCardChange, KeepAliveConnection,
	ConnectToTerminal, ReadCurrentTachographDownload, InitializeDownload, StartRemoteSession, RemoteCompanyCardReady, CompanyCardToVUDataNoData, CompanyCardToVUData, RemoteDownloadAccessGranted, RemoteAuthenticationSucceeded,
	CloseRemoteAuthentication, RemoteDownloadDataRequest, UpdateCompanyCard, Authentificated, AuthenticationFailed, RequestTransferExit, DownloadTachographData, DownloadCard1Data, DownloadCard2Data, DeleteTachographData,
	DeleteCard1Data, DeleteCard2Data, FormatFileSystem, DownloadComplete, AbortDownload, StartFWUpload, UploadingFW, UploadComplete, CheckOnlineStatus, Restart, GetAPList, SetAPList, Break, WaitResponse, WaitingDownload,
	ReadStatus, DownloadLogfile, ReadConfig, WriteConfig, TerminalListLoaded, CheckFile, CheckDriverFile, ReadParameter, SendATCommand,
	Resend, Waiting, Close;
    }
    
    /**
     * Starts with SendCompanyList as the post-login state and empty queues. The connection is
     * created later in ConnectToServer.
     */
    MainConnection()
    {
	cstate = State.SendCompanyList;
	crcerrorcount = 0;
	wstate = new LinkedList<>();
	UpdateDriverCardDislpayError = new LinkedList<>();
	CardReaderChange = new LinkedList<>();
    }

    /**
     * Holds only one card and command, so a second call before the queued state runs replaces the
     * values that both queued entries will send.
     */
    public void CompanyCardCommand(CompanyCard c, byte command)
    {
	compcard = c;
	compcardcommand = command;
	wstate.add(State.ExecuteCompanyCardCommand);
    }

    /**
     * A card number is queued, and the state added, only if it is not already pending, so repeated
     * calls for one card produce one update.
     */
    public void UpdateDriverCardDisplayError(String cardnumber)
    {
	if (!UpdateDriverCardDislpayError.contains(cardnumber))
	{
	    UpdateDriverCardDislpayError.add(cardnumber);
	    wstate.add(State.UpdateDriverDisplayError);
	}
    }

    /**
     * Setting displayconnectionerror first makes the first error of this session appear as a local
     * message (see DisplayError). When the loop ends, the connection is closed and waiters on this
     * object's monitor are notified. Finally the state is set to Close to mark the run as
     * finished.
     */
    @Override
    public void run()
    {
	try
	{
	    Main.displayconnectionerror = true;
	    TachographStateMachine();	    
	} catch (NullPointerException ex)
	{
	    logger.error("TachographStateMachine : ", ex);
	    logger.error("TachographStateMachine : ", ex.toString());
	}catch (Exception ex)
	{
	    logger.error("TachographStateMachine : ", ex);
	}
	Close();
	synchronized (this)
	{
	    notify();
	}
	state = State.Close;
    }

    /**
     * Setting Break first stops the state machine loop. logedin is cleared only when the runtime
     * class is exactly MainConnection, so subclasses keep their own flag.
     */
    protected void Close()
    {
        try
        {
            state = State.Break;
            if (com != null)
            {
                com.Close();
            }
            if (getClass() == MainConnection.class)
            {
                logedin = false;
            }
        } catch (CommException ex)
        {
            DisplayError(ex.getMessage());
        }catch (NullPointerException ex)
        {
            logger.error(null, ex);
        }
    }

    /**
     * Closes all card readers and reports the connection error. Resetting CompanyCardCount to -1
     * makes the next company card download start again with its header frame. Break then ends the
     * loop.
     */
    public void Disconnected()
    {
	if (Main.CardReaders != null)
	    Main.CardReaders.CloseAllCardReaders();
	Main.ConnectionError(true);
	CompanyCardCount = -1;
	state = State.Break;
    }

    /**
     * Each pass runs one handler, and the handler sets state for the next pass. The loop ends only
     * when some path sets Break, for example Disconnected, Close, a server disconnect frame or an
     * unknown state.
     */
    public void TachographStateMachine()
    {
        state = State.ConnectToServer;
        do
        {
            switch (state)
            {
                case ConnectToServer:
                    ConnectToServer();
                    break;
                case SendUsernamePassword:
                    SendUsernamePassword((byte) 2, 0, 0);
                    break;
                case SendCompanyList:
                    SendCompanyList();
                    break;
                case CompanyListSent:
                    CompanyListSent();
                    break;
                case SendCompanyCards:
                    SendCompanyCards();
                    break;
                case CompanyCardsSent:
                    CompanyCardsSent();
                    break;
                case SendTerminalIds:
                    SendTerminalIds();
                    break;
                case TerminalIdsSent:
                    TerminalIdsSent();
                    break;
                case SendDriverCards:
                    SendDriverCards();
                    break;
                case DriverCardsSent:
                    DriverCardsSent();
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
                case KeepAliveConnection:
                    KeepAliveConnection();
                    break;
                case Resend:
                    // prevstate is restored before sending again so that AnalyzeResp handles the
                    // reply as it would for the original request; when the link is down the loop
                    // ends instead.
                    if(com.isConnected())
                    {
                        state = prevstate;
                        SendAnalyzeResp(send, source, dest, param, seq, Globals.ResponseTimeout);
                    }else
                    {
                        state = State.Break;
                    }
                    break;
                case Waiting:
		    // Idles by reading unsolicited frames. The threshold is the keep-alive time divided by
		    // the wait in seconds: a keep-alive time of 60 and a MainWaitTimeout of 5000 give 60 /
		    // 5 = 12 empty waits before a keep-alive is sent.
		    AnalyzeResp(Globals.MainWaitTimeout);
                    if (timeout >= Settings.getKeepAliveTime() / (Globals.MainWaitTimeout / 1000))
                    {
                        timeout = 0;
                        state = State.KeepAliveConnection;
                    }
                    break;
                default:
                    state = State.Break;
                    break;
            }
        } while (state != State.Break);
    }

    /**
     * Called after an empty read outside Waiting; the next loop pass then sends the remembered
     * command again.
     */
    protected void SetResendState()
    {
        prevstate = state;
        state = State.Resend;
    }

    /**
     * A fresh 30-byte resp buffer is set up, and the server's first frame is awaited. An
     * identification frame moves to SendUsernamePassword. On failure the server settings are
     * switched by checkServerSettings and Disconnected ends the loop.
     */
    protected void ConnectToServer()
    {
        try
        {
            com = new CommProt(Settings.getServerName(), Settings.getServerPort(), logger, Settings.isSecure());
	    resp = new byte[30];
	    AnalyzeResp(Globals.ResponseTimeout);
	} catch (CommException ex)
        {
	    logger.error(ex.getMessage());
	    logger.info("Server : " + Settings.getServerName() + ":" + Settings.getServerPort() + (Settings.isSecure() ? " secure" : " unsecure"));
	    String error = ErrorMessages.Error.fromMessage("CantConnectToServer",
		    Settings.getServerName() + ":" + Settings.getServerPort());
	    DisplayError(error);
	    if (Main.splash.isVisible())
            {
		Main.splash.updateProgress(error, 0);
	    }
	    checkServerSettings();
	    Disconnected();
	}
    }

    protected void SendUsernamePassword(byte main, int tachographdownloadinterval, int drivercarddownloadinterval)
    {
	// An empty password triggers a reload of the stored settings before the credentials are read.
	if (Settings.getPassword().isEmpty())
	{
	    Settings.Load();
	}
	// Layout: username, 0, password, 0, version, 0, 0, two 4-byte intervals, then the main byte,
	// which is 13 bytes beyond the three strings. With a 5-byte username, 8-byte password and
	// 5-byte version the buffer is 31 bytes, the intervals sit at 22 and 26, and main lands at
	// index 30.
	byte[] username = Settings.getUsername().getBytes(StandardCharsets.UTF_8);
	byte[] password = Settings.getPassword().getBytes(StandardCharsets.UTF_8);
	byte[] version = Main.GetVersionStr().getBytes(StandardCharsets.UTF_8);
	int index = 0;
	send = new byte[username.length + password.length + version.length + 13];
	System.arraycopy(username, 0, send, index, username.length);
	index += username.length;
	send[index++] = 0;
	System.arraycopy(password, 0, send, index, password.length);
	index += password.length;
	send[index++] = 0;
	System.arraycopy(version, 0, send, index, version.length);
	index += version.length;
	send[index++] = 0;
	send[index] = 0;
	index++;
	Globals.WriteLongToArray(tachographdownloadinterval, send, index);
	index += 4;
	Globals.WriteLongToArray(drivercarddownloadinterval, send, index);
	index += 4;
	send[index] = main;
	SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_CONNECTING, (byte) 0, Globals.ResponseTimeout);
    }

    /**
     * Starts the initial data load with an empty request; the splash screen shows 12% and the
     * company list reply follows in AnalyzeResp.
     */
    private void SendCompanyList()
    {
	Main.LoadingList = true;
	Globals.setTrayIconToolTip(Main.ClientCompanyList, Main.messages.getString("LoadingCompaniesTrayIconTitle"));
	Main.splash.updateProgress(Main.messages.getString("LoadingCompaniesTrayIconTitle"), 12);
	send = new byte[0];
	SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_COMPANY_LIST, seq, Globals.ResponseTimeout);
    }

    /**
     * Runs after the last company record. It sorts the tree, deletes uploaded files and refreshes
     * the window if one exists. CompanyCardCount is reset so the card download that follows begins
     * with its header.
     */
    private void CompanyListSent()
    {
	Main.MainCompany.sortAllChildCompanys();
        Main.MainCompany.DeleteAllUploadedFiles();
	if (Main.MainWindow != null)
	{
	    Main.MainWindow.ReloadCompanyList();
	}
	CompanyCardCount = -1;
	state = State.SendCompanyCards;
    }

    /**
     * Requests all terminals with an empty payload and moves the splash screen to 25%.
     */
    private void SendTerminalIds()
    {
	Globals.setTrayIconToolTip(Main.ClientTerminalList, Main.messages.getString("LoadingTerminalsTrayIconTitle"));
	Main.splash.updateProgress(Main.messages.getString("LoadingTerminalsTrayIconTitle"), 25);
	send = new byte[0];
	SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_ALL_TERMINAL_IDS, seq, Globals.ResponseTimeout);
    }

    /**
     * Called after the last terminal record; sorts the terminals, then moves on to driver cards.
     */
    private void TerminalIdsSent()
    {
	Main.MainCompany.sortAllChildTerminals();
	state = State.SendDriverCards;
    }

    /**
     * After driver cards, Main.DataLoaded ends the initial load and the reader state is reported
     * next.
     */
    private void DriverCardsSent()
    {
	Main.DataLoaded();
	state = State.SendSmartCardReaderCount;
    }

    /**
     * The tray and splash text is set only when seq is 0, that is, on the first request of this
     * phase. Servers above version 2 get the V2 request, whose reply carries one card per frame.
     */
    private void SendCompanyCards()
    {
	if (seq == 0)
	{
	    Globals.setTrayIconToolTip(Main.ClientCompanyCardList, Main.messages.getString("LoadingCompanyCardsTrayIconTitle"));
	    Main.splash.updateProgress(Main.messages.getString("LoadingCompanyCardsTrayIconTitle"), 22);
	}
	send = new byte[0];
	if (Main.ServerVersion > 2)
	{
	    SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_ALL_COMPANY_CARDS_V2, seq, Globals.ResponseTimeout);
	} else
	{
	    SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_ALL_COMPANY_CARDS, seq, Globals.ResponseTimeout);
	}
    }

    /**
     * seq is cleared so the terminal request that follows starts from 0.
     */
    private void CompanyCardsSent()
    {
	seq = 0;
	state = State.SendTerminalIds;
    }

    /**
     * Same pattern as SendCompanyCards: progress is shown only on the first request, and the
     * splash screen shows 35%.
     */
    private void SendDriverCards()
    {
	if (seq == 0)
	{
	    Globals.setTrayIconToolTip(Main.ClientDriverCardList, Main.messages.getString("LoadingDriverCardsTrayIconTitle"));
	    Main.splash.updateProgress(Main.messages.getString("LoadingDriverCardsTrayIconTitle"), 35);
	}
	send = new byte[0];
	SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_ALL_DRIVER_CARDS, seq, Globals.ResponseTimeout);
    }

    /**
     * Payload: command byte, serial number, card number bytes, then the company id as 4 bytes. The
     * 29 bytes fit 1 + 8 + 16 + 4 when the serial and card number have the 8 and 16 byte lengths
     * used when parsing the card list.
     */
    private void ExecuteCompanyCardCommand()
    {
	send = new byte[29];
	int index = 0;
	send[index++] = compcardcommand;
	byte[] temp = compcard.getCompanySerialNumber();
	System.arraycopy(temp, 0, send, index, temp.length);
	index += temp.length;
	temp = compcard.getCompanyCard().getBytes();
	System.arraycopy(temp, 0, send, index, temp.length);
	index += temp.length;
	Globals.WriteLongToArray(compcard.getCompanyid(), send, index);
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_EXECUTE_COMPANY_CARD_COMMAND, seq, Globals.ResponseTimeout);
    }

    /**
     * Sends one queued card per loop pass without waiting for a reply; an empty queue returns
     * straight to Waiting.
     */
    private void UpdateDriverDisplayError()
    {
	String cardnumber = UpdateDriverCardDislpayError.poll();
	if (cardnumber == null)
	{
	    state = State.Waiting;
	    return;
	}
	// The card number is followed by one flag byte, 1 if the card's display error is set and 0
	// otherwise, so "ABC" becomes four bytes ending in 1 or 0.
	byte[] temp = cardnumber.getBytes();
	int len = temp.length;
	send = new byte[len + 1];
	System.arraycopy(temp, 0, send, 0, temp.length);
	if (DriverCard.getDriverCardbyCardNumber(cardnumber).isDisplayError())
	{
	    send[len] = 1;
	} else
	{
	    send[len] = 0;
	}
	SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DISPLAY_ERROR, seq);
	// Staying in this state while entries remain lets the loop send the rest, one per pass.
	if (UpdateDriverCardDislpayError.isEmpty())
	{
	    state = State.Waiting;
	} else
	{
	    state = State.UpdateDriverDisplayError;
	}
    }

    /**
     * Sends a summary frame with seq 0, then one change frame for each reader that holds a card.
     * Its seq is the reader's 1-based position: with three readers and a card only in the second,
     * frames go out with seq 0 and 2. No replies are awaited.
     */
    private void SendSmartCardReaderCount()
    {
	send = SmartCardReaders.getSmartCardValues();
	seq = 0;
	SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_COMPANY_CARD_CHANGE, seq);
	Enumeration en = SmartCardReaders.getRoot().children();
	while (en.hasMoreElements())
	{
	    SmartCardReaderNode reader = (SmartCardReaderNode) en.nextElement();
	    seq++;
	    if (reader.isCardConnected())
	    {
		send = reader.getSmartCardChange();
		SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_COMPANY_CARD_CHANGE, seq);
	    }
	}
	seq = 0;
	state = State.Waiting;
    }

    /**
     * A reader is queued only once at a time; each queued reader adds one CompanyCardChange state.
     */
    public void AddCompanyCardChange(SmartCardReaderNode smartcard)
    {
	if (this.CardReaderChange != null && (CardReaderChange.isEmpty() || !CardReaderChange.contains(smartcard)))
	{
	    CardReaderChange.add(smartcard);
	    wstate.add(State.CompanyCardChange);
	}
    }

    /**
     * Sends one queued reader per pass, with seq set to the reader's own index. The state stays
     * CompanyCardChange until the queue is empty, then returns to Waiting.
     */
    private void CompanyCardChange()
    {
	if (CardReaderChange != null && !CardReaderChange.isEmpty())
	{
	    SmartCardReaderNode reader = CardReaderChange.poll();
	    if (reader != null)
	    {
		send = reader.getSmartCardChange();
		SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_COMPANY_CARD_CHANGE, (byte) reader.getIndex());
	    }
	}
	seq = 0;
	if (CardReaderChange != null && CardReaderChange.isEmpty())
	{
	    state = State.Waiting;
	}
    }

    /**
     * The reply normally sets the next state, for example CONNECTION_OK gives Waiting or a timeout
     * gives Resend. Only if the state is still KeepAliveConnection does it fall back to Waiting,
     * so a second keep-alive is not sent at once.
     */
    private void KeepAliveConnection()
    {
	send = new byte[0];
	SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_CHECK_CONNECTION_STATUS, seq, Globals.ResponseTimeout);
	if (state == State.KeepAliveConnection)
	{
	    state = State.Waiting;
	}
    }

    /**
     * The reply is read only if SendCommand returned true; a false return means the connection was
     * already closed.
     */
    protected void SendAnalyzeResp(byte[] send, byte s, byte d, byte p, byte sq, int wait)
    {
	if (SendCommand(send, s, d, p, sq))
	{
	    AnalyzeResp(wait);
	}
    }

    /**
     * Returns true even when the link is down, where it only logs a warning. False is returned
     * only after a CommException, once Disconnected and Close have set Break.
     */
    protected boolean SendCommand(byte[] send, byte s, byte d, byte p, byte sq)
    {
	try
	{
	    // log messages are not remembered for a resend
	    if (p != CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE && p != CommProt.PROTOCOL_PARAM_SEND_ERROR_MESSAGE)
	    {
		source = s;
		dest = d;
		param = p;
		seq = sq;
		this.send = send;
	    }
	    // The checksum returned by the protocol layer is only logged; AnalyzeResp checks the
	    // checksum of incoming frames itself.
	    if (com != null && com.isConnected())
	    {
		byte crc = com.SendCommand(send, s, d, p, sq);
		logger.info("Send Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC: {}",
			Globals.getHexString(s),
			Globals.getHexString(d),
			Globals.getHexString(p),
			Globals.getHexString(sq),
			Integer.toString(send.length),
			send.length > 0 ? " Data : " + Globals.getHexString(send) : "",
			Globals.getHexString(crc));
	    } else
	    {
		logger.warn("CAN't Send Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{}",
			Globals.getHexString(s),
			Globals.getHexString(d),
			Globals.getHexString(p),
			Globals.getHexString(sq),
			Integer.toString(send.length),
			send.length > 0 ? " Data : " + Globals.getHexString(send) : "");
	    }
	    return true;
	} catch (CommException ex)
	{
	    Disconnected();
	    Close();
	}
	return false;
    }

    /**
     * Reads one frame into a 1024-byte buffer. A result of -1 means the connection is lost, and 0
     * means nothing arrived within wait. Otherwise the frame is decoded and either sets the next
     * state or, for unsolicited terminal events, handles them and reads again.
     */
    protected void AnalyzeResp(int wait)
    {
	try
	{
	    byte[] response = new byte[1024];
	    long runtime = System.currentTimeMillis();
	    resplength = com.ReadResponse(response, wait);
	    // The time already spent is taken off wait, so the recursive reads after text or terminal
	    // events share one time budget and do not each start a full timeout.
	    wait = (int) (wait - (System.currentTimeMillis() - runtime));
	    if (resplength == -1)
	    {
                // A loss of connection is reported only if nothing has already stopped the loop,
                // so Disconnected does not run twice.
                if(state != State.Break)
                {
                    logger.error("Disconnected, reconnecting.");
                    Disconnected();
                }
		return;
	    }
	    if (resplength == 0)
	    {
		// No reply while connecting or logging in means the server is unreachable. The secure and
		// port settings are switched for the next attempt and the loop stops.
		switch (state)
		{
		    case ConnectToServer:
		    case SendUsernamePassword:
			DisplayError(Main.messages.getString("NoResponseFromServer"));
			checkServerSettings();
			Disconnected();
			return;
		    case Waiting:
			// An idle timeout is normal. It counts toward the keep-alive threshold and is the only
			// place where a queued deferred state is picked up, with seq reset for it.
			timeout++;
			if (wstate != null && !wstate.isEmpty())
			{
			    state = wstate.poll();
			    seq = 0;
			}
			return;
		    default:
			// For a pending request, each timeout leads to a resend until more than
			// Globals.RetryCount timeouts have occurred; then the server is treated as gone.
			timeout++;
			if (timeout > Globals.RetryCount)
			{
			    DisplayError(Main.messages.getString("NoResponseFromServer"));
			    Disconnected();
			    return;
			}
			SetResendState();
			return;
		}
	    }
	    // The first frame that arrives while the tray shows the not-logged-in status switches it
	    // back to online.
	    if (Main.systemTray.getStatus().equals(Main.GetStatus(Main.messages.getString("NotLoggedIn"))))
	    {
		Main.Online();
	    }
	    timeout = 0;
	    // a response starting with CR LF is a plain text message
	    if (response[0] == 13 && response[1] == 10)
	    {
		Main.setMessage(Messages.MessageType.Info, Globals.Stringformat(Main.messages.getString("TextMessageReceived"), new String(response)));
		// After showing the text, the frame this call was waiting for is read with the remaining
		// time.
		AnalyzeResp(wait);
		return;
	    }
	    // Byte 0 holds the source in its high nibble and the destination in its low nibble. Byte 1
	    // is the parameter and byte 2 the sequence; the payload starts at byte 4.
	    byte rsource = (byte) ((response[0] & 0xF0) >> 4);
	    byte rdest = (byte) (response[0] & 0x0F);
	    byte rparam = (byte) (response[1] & 0xFF);
	    byte rseq = (byte) (response[2] & 0xFF);
	    // Five bytes of overhead are removed, the four header bytes and the trailing checksum. An
	    // 8-byte frame gives a 3-byte payload at offsets 4 to 6, with the checksum at 7.
	    if (resplength >= 5)
	    {
		resplength = resplength - 5;
	    }
	    resp = new byte[resplength];
	    System.arraycopy(response, 4, resp, 0, resplength);
	    logger.info("Receive Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC : {}",
		    Globals.getHexString(rsource),
		    Globals.getHexString(rdest),
		    Globals.getHexString(rparam),
		    Globals.getHexString(rseq),
		    Integer.toString(resp.length),
		    resp.length > 0 ? " Data : " + Globals.getHexString(resp, 0, resp.length) : "",
		    Globals.getHexString(response[resplength + 4]));
	    // The checksum is the XOR of every byte before the checksum byte. For an 8-byte frame,
	    // bytes 0 to 6 are XORed and compared with byte 7.
	    byte ccrc = 0;
	    for (int i = 0; i < resplength + 4; i++)
	    {
		ccrc ^= response[i];
	    }
	    if (ccrc != response[resplength + 4])
	    {
		crcerrorcount++;
		logger.error("CRC ERROR : Calculated : {} Package received : {}", Globals.getHexString(ccrc), Globals.getHexString(response, resplength + 5));
                try
                {
                    // A further read into the same buffer pulls and logs the bytes left over from
                    // the bad frame. If it throws an out-of-range exception, that is only logged.
                    com.Read(response, 10, 255);
                    logger.error("Dummy bytes left : {}", Globals.getHexString(response, 255));
                } catch(ArrayIndexOutOfBoundsException ex)
                {
                    logger.error(null, ex);
                }
		// Below 30 errors the state is left unchanged, so the loop runs the same handler again.
		// The 30th error resets the count, warns the user and returns to Waiting.
		if (crcerrorcount < 30)
		{
		    return;
		}else
                {
                    crcerrorcount = 0;
                    Main.setMessage(Messages.MessageType.Warning, Main.messages.getString("TooManyCRCErrors"));
                    state = State.Waiting;
                    return;
                }
	    }
	    // These parameters are checked before the source and destination routing. A
	    // too-many-connections reply disconnects but still goes through the routing that follows.
	    switch (rparam)
	    {
		case CommProt.PROTOCOL_PARAM_DISCONNECTED:
		    state = State.Break;
		    return;
		case CommProt.PROTOCOL_PARAM_TO_MANY_CONNECTIONS:
		    DisplayError(ErrorMessages.Error.fromMessage("CantConnectToServerTooManyConnections", Settings.getServerName() + ":" + Settings.getServerPort()));
		    Disconnected();
		    break;
	    }
	    switch (rsource)
	    {
		case CommProt.PROTOCOL_SOURCE_SERVER:
		    switch (rdest)
		    {
			case CommProt.PROTOCOL_DEST_IDENT :
			    switch (rparam)
			    {
				// The server asks for identification, so the credentials are sent on the next
				// pass.
				case CommProt.PROTOCOL_PARAM_IDENTIFICATION :
				    state = State.SendUsernamePassword;
				    return;
			    }
			    return;
			case CommProt.PROTOCOL_DEST_CLIENT :
			    switch (rparam)
			    {
				// Login succeeded: the state moves to cstate and logedin is set. The payload gives
				// the user mode at byte 0 and the server version at byte 1. When it has at least 5
				// bytes, the user id is read as a big-endian int starting at byte 2.
				case CommProt.PROTOCOL_PARAM_CONNECTED_TO_SERVER :
				    seq = 0;
				    state = this.cstate;
				    logedin = true;
				    if (resp.length > 0)
				    {
					Main.UserMode = resp[0];
					Main.ServerVersion = resp[1];
					if (Main.ServerVersion > Globals.LastServerVersion)
					{
					    DisplayError(Main.messages.getString("ClientToOld"));
					    Main.CheckUpdate(null, false);
					}
					if (resp.length >= 5)
					{
					    DataInputStream in = new DataInputStream(new ByteArrayInputStream(resp, 2, resp.length - 2));
					    try
					    {
						Main.UserId = in.readInt();
					    } catch (IOException ex)
					    {
						logger.error(null, ex);
					    }
					}
				    }
				    return;
				// After a session has already existed, a login error only disconnects. Before
				// that, the stored password is cleared, a dialog that counts down from 60 is
				// shown, the loop stops and the login screen opens.
				case CommProt.PROTOCOL_PARAM_LOGIN_ERROR :
				    DisplayError(Globals.Stringformat(Main.messages.getString("LoginErrorDescripton"), Settings.getEmail()));
				    if (logedin)
				    {
					Disconnected();
				    } else
				    {
					Settings.setPassword("");
					String errormessage = Globals.Stringformat(Main.messages.getString("LoginErrorDescripton"), Settings.getEmail());
					Main.loginError(errormessage);
					Globals.showMessageDialogCountDown(Main.MainWindow, errormessage, Main.GetName() + Main.messages.getString("LoginErrorTitle"), 0, 60);
					state = State.Break;
					Main.login();
				    }
				    return;
				// The loop always stops; the dialog is shown only if the user was never logged in
				// during this session.
				case CommProt.PROTOCOL_PARAM_USER_NOT_ACTIVE :
				    DisplayError(Main.messages.getString("UserNotActive"));
				    if (logedin)
				    {
					Disconnected();
				    } else
				    {
					Main.loginError(Main.messages.getString("UserNotActive"));
					Globals.showMessageDialogCountDown(Main.MainWindow, Main.messages.getString("UserNotActive"), Main.GetName() + Main.messages.getString("LoginErrorTitle"), 0, 60);
				    }
				    state = State.Break;
				    return;
				// The seq 0 frame carries the card count. Later frames pack 28-byte records: a
				// 4-byte company id, an 8-byte serial and a 16-byte card number, read until the
				// frame is empty. Each card is added to its company.
				case CommProt.PROTOCOL_PARAM_SENDING_ALL_COMPANY_CARDS :
				    DataInputStream in = new DataInputStream(new ByteArrayInputStream(resp));
				    try
				    {
					if (rseq == 0 && CompanyCardCount == -1)
					{
					    CompanyCardCount = in.readInt();
					    CompanyCardIndex = 0;
					    if (CompanyCardCount == 0)
					    {
						seq = 0;
						state = State.CompanyCardsSent;
						CompanyCardCount = -1;
						return;
					    }
					} else
					{
					    byte[] serial = new byte[8];
					    byte[] cardnumber = new byte[16];
					    while (in.available() > 0)
					    {
						int companyid = in.readInt();
						in.read(serial, 0, 8);
						in.read(cardnumber, 0, 16);
						CompanyCard companycardtemp = new CompanyCard(serial, new String(cardnumber), companyid);
						Company.getCompanybyId(companycardtemp.getCompanyid()).addCompanyCard(companycardtemp);
						CompanyCardIndex++;
					    }
					    if (CompanyCardIndex > 0)
					    {
						// Progress runs from 22 to 25: 10 of 40 cards gives 22 + 0.75, truncated
						// to 22, and 40 of 40 gives 25.
						int percent = 22 + (int) ((3.0 * CompanyCardIndex) / CompanyCardCount);
						Main.splash.updateProgress(Main.messages.getString("LoadingCompaniesTrayIconTitle") + " (" + CompanyCardIndex + "/" + CompanyCardCount + ")", percent);
					    }
					    if (CompanyCardIndex >= CompanyCardCount)
					    {
						state = State.CompanyCardsSent;
						return;
					    }
					}
					// Waiting reads the next frame of the list; the next request is not sent
					// again.
					state = State.Waiting;
					return;
				    } catch (IOException ex)
				    {
					DisplayError(ex.getMessage());
				    }
				    return;
				// Version 2 sends one card per frame, parsed by the CompanyCard stream
				// constructor, with the same seq 0 count header and no progress update.
				case CommProt.PROTOCOL_PARAM_SENDING_ALL_COMPANY_CARDS_V2 :
				    in = new DataInputStream(new ByteArrayInputStream(resp));
				    try
				    {
					if (rseq == 0 && CompanyCardCount == -1)
					{
					    CompanyCardCount = in.readInt();
					    CompanyCardIndex = 0;
					    if (CompanyCardCount == 0)
					    {
						seq = 0;
						state = State.CompanyCardsSent;
						return;
					    }
					} else
					{
					    CompanyCard companycard = new CompanyCard(in);
					    Company.getCompanybyId(companycard.getCompanyid()).addCompanyCard(companycard);
					    CompanyCardIndex++;
					    if (CompanyCardIndex >= CompanyCardCount)
					    {
						state = State.CompanyCardsSent;
						return;
					    }
					}
					state = State.Waiting;
					return;
				    } catch (IOException ex)
				    {
					DisplayError(ex.getMessage());
				    }
				    return;
				// Bit 7 of byte 0 marks a failure and the low nibble holds the command it answers.
				// If an insert fails, the command becomes an update and the method returns without
				// changing state, so the loop runs ExecuteCompanyCardCommand again as an update.
				case CommProt.PROTOCOL_PARAM_RESPONSE_COMPANY_CARD_COMMAND :
				    if ((resp[0] & 0x80) == 0x80)
				    {
					switch (resp[0] & 0x0F)
					{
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
						// For an unknown failed command, the rest of the payload after byte 0 is
						// shown as the error text.
						DisplayError(Globals.Stringformat(Main.messages.getString("CompanyCardErrorResponse"), new String(resp, 1, resp.length - 1)));
						break;
					}
				    } else
				    {
					switch (resp[0] & 0x0F)
					{
					    // A successful insert or update tells the card's reader that the card is
					    // inserted; a delete only shows a message.
					    case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_INSERT:
						Main.setMessage(Messages.MessageType.Success, Main.messages.getString("CompanyCardInsertedIntoDatabase"));
						compcard.getReader().CardInserted();
						break;
					    case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_UPDATE:
						Main.setMessage(Messages.MessageType.Success, Main.messages.getString("CompanyCardDataUpdated"));
						compcard.getReader().CardInserted();
						break;
					    case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_DELETE:
						Main.setMessage(Messages.MessageType.Success, Main.messages.getString("CompanyCardDeleted"));
						break;
					}
				    }
				    state = State.Waiting;
				    return;
				// A seq 0 header gives the count, and then each frame holds one terminal that is
				// added to its company. Progress runs from 25 to 35: 3 of 12 gives 25 + 2.5,
				// truncated to 27.
				case CommProt.PROTOCOL_PARAM_SENDING_ALL_TERMINAL_IDS :
				    in = new DataInputStream(new ByteArrayInputStream(resp));
				    try
				    {
					if (rseq == 0)
					{
					    TerminalCount = in.readInt();
					    TerminalIndex = 0;
					    if (TerminalCount == 0)
					    {
						seq = 0;
						state = State.TerminalIdsSent;
						return;
					    }
					} else
					{
					    Terminal term = new Terminal(in);
					    term.getCompany().addTerminal(term);
					    TerminalIndex++;
					    if (TerminalIndex > 0)
					    {
						int percent = 25 + (int) ((10.0 * TerminalIndex) / TerminalCount);
						Main.splash.updateProgress(Main.messages.getString("LoadingTerminalsTrayIconTitle") + " (" + TerminalIndex + "/" + TerminalCount + ")", percent);
					    }
					    if (TerminalIndex >= TerminalCount)
					    {
						seq = 0;
						state = State.TerminalIdsSent;
						return;
					    }
					}
					state = State.Waiting;
					return;
				    } catch (IOException ex)
				    {
					DisplayError(ex.getMessage());
				    }
				    return;
				// The seq 0 header clears the current tree. The first record becomes the root
				// MainCompany, and later ones are attached under the company whose id equals their
				// admin id, so a parent must arrive before its children. Progress runs from 12 to
				// 22: 5 of 20 gives 14.
				case CommProt.PROTOCOL_PARAM_SENDING_COMPANY_LIST :
				    in = new DataInputStream(new ByteArrayInputStream(resp));
				    try
				    {
					if (rseq == 0)
					{
					    CompanyCount = in.readInt();
					    CompanyIndex = 0;
					    if (Main.MainCompany != null)
					    {
						Main.MainCompany.clear();
					    }
					    if (CompanyCount == 0)
					    {
						seq = 0;
						state = State.CompanyListSent;
						return;
					    }
					} else
					{
					    if (CompanyIndex == 0)
					    {
						Main.MainCompany = new Company(in);
					    } else
					    {
						Company comp = new Company(in);
						if (Company.idmap.containsKey(comp.getAdminid()))
						{
						    Company mother = Company.getCompanybyId(comp.getAdminid());
						    mother.addChildCompany(comp);
						} else
						{
						    // A company whose parent is not in Company.idmap is logged and not
						    // added anywhere.
						    logger.error("No mother company found.");
						}
					    }
					    CompanyIndex++;
					    if (CompanyCount > 0)
					    {
						int percent = 12 + (int) ((10.0 * CompanyIndex) / CompanyCount);
						Main.splash.updateProgress(Main.messages.getString("LoadingCompaniesTrayIconTitle") + " (" + CompanyIndex + "/" + CompanyCount + ")", percent);
					    }
					    if (CompanyIndex >= CompanyCount)
					    {
						seq = 0;
						state = State.CompanyListSent;
						return;
					    }
					}
					state = State.Waiting;
					return;
				    } catch (IOException ex)
				    {
					DisplayError(ex.getMessage());
				    }
				    return;
				// Same header and record scheme as terminals, with progress from 35 to 45: 4 of 8
				// gives 40.
				case CommProt.PROTOCOL_PARAM_SENDING_ALL_DRIVER_CARDS :
				    in = new DataInputStream(new ByteArrayInputStream(resp));
				    try
				    {
					if (rseq == 0)
					{
					    DriverCardCount = in.readInt();
					    DriverCardIndex = 0;
					    if (DriverCardCount == 0)
					    {
						state = State.DriverCardsSent;
						return;
					    }
					} else
					{
					    DriverCard driver = new DriverCard(in);
					    Company.getCompanybyId(driver.getCompanyid()).addDriverCard(driver);
					    DriverCardIndex++;
					    if (DriverCardIndex > 0)
					    {
						int percent = 35 + (int) ((10.0 * DriverCardIndex) / DriverCardCount);
						Main.splash.updateProgress(Main.messages.getString("LoadingCompaniesTrayIconTitle") + " (" + DriverCardIndex + "/" + DriverCardCount + ")", percent);
					    }
					    if (DriverCardIndex >= DriverCardCount)
					    {
						state = State.DriverCardsSent;
						return;
					    }
					}
					state = State.Waiting;
					return;
				    } catch (IOException ex)
				    {
					DisplayError(ex.getMessage());
				    }
				    return;
				case CommProt.PROTOCOL_PARAM_SEND_COMMAND_TO_CLIENT :
				{
				    // Payload: a 17-byte terminal id, a sub-command at byte 17 and its data from
				    // byte 18. Unknown terminals and short payloads are skipped, but the next
				    // frame is still read.
				    if (resp.length >= 18)
				    {
					Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
					if (terminal != null)
					{
					    logger.info("Send command to client: {} data: {}", Globals.getHexString(resp[17]), Globals.getHexString(resp, 18, resp.length));
					    switch (resp[17])
					    {
						case CommProt.PROTOCOL_PARAM_DRIVER_CARD_INSERTED:
						    CardInsertedRemoved(terminal, true);
						    break;
						case CommProt.PROTOCOL_PARAM_DRIVER_CARD_REMOVED:
						    CardInsertedRemoved(terminal, false);
						    break;
						// For terminals with front download, a TachographRemote thread that waits
						// for the download is started if none is running. For others, the card
						// download is made due now and a terminal state of 64 is moved to 1.
						case CommProt.PROTOCOL_COMMAND_INITIALIZE_DRIVER_CARD_DOWNLOAD:
						    terminal.setManualdownload(true);
						    if (terminal.isFrontdownload())
						    {
							if (terminal.Socket == null || !terminal.TerminalThread.isAlive())
							{
							    terminal.Socket = new TachographRemote(terminal);
							    terminal.Socket.tstate = State.WaitingDownload;
							    terminal.setTerminalState((byte) 2);
							    Main.StartTerminalThread(terminal);
							}

						    } else
						    {
							terminal.setCardNextDownloadDate(System.currentTimeMillis());
							if (terminal.getTerminalState() == 64)
							{
							    terminal.setTerminalState((byte) 1);
							}
						    }
						    SendNotification(Main.messages.getString("DriverInitializedDriverCardDownload"), terminal);
						    break;
						// Same as the card case, but both the tachograph and the card download
						// dates are set to now.
						case CommProt.PROTOCOL_COMMAND_INITIALIZE_TACHOGRAPH_DOWNLOAD:
						    terminal.setManualdownload(true);
						    if (terminal.isFrontdownload())
						    {
							if (terminal.Socket == null || !terminal.TerminalThread.isAlive())
							{
							    terminal.Socket = new TachographRemote(terminal);
							    terminal.Socket.tstate = State.WaitingDownload;
							    terminal.setTerminalState((byte) 2);
							    Main.StartTerminalThread(terminal);
							}
						    } else
						    {
							terminal.setTachographNextDownloadDate(System.currentTimeMillis());
							terminal.setCardNextDownloadDate(System.currentTimeMillis());
							if (terminal.getTerminalState() == 64)
							{
							    terminal.setTerminalState((byte) 1);
							}
						    }
						    SendNotification(Main.messages.getString("DriverInitializedAllDownload"), terminal);
						    break;
						case CommProt.PROTOCOL_COMMAND_CAN_ADDRESS_CHANGED:
						    if (resp.length >= 20)
						    {
							// Bytes 18 and 19 are inserted as hex values into the warning text.
							SendWarning(Globals.Stringformat(Main.messages.getString("CANAddressChanged"), "0x" + Globals.getHexString(resp[18]), "0x" + Globals.getHexString(resp[19])), terminal);
						    }
						    break;
						case CommProt.PROTOCOL_COMMAND_WEB_INITIALIZED_DOWNLOAD:
						{
						    // Byte 18 is a bit set: 1 cards, 2 tachograph, 4 events and faults, 8
						    // detailed speed, 16 technical data, and 32 clear means do not update
						    // the download date. For example 0x23 selects cards and tachograph
						    // with none of the three extras and lets the date update. The from and
						    // to values are big-endian at bytes 19 and 23.
						    terminal.setWebinitializeddownload(true);
						    terminal.setManualdownload(true);
						    if ((resp[18] & 1) == 1)
						    {
							terminal.setDownloadCard1();
							terminal.setDownloadCard2();
							terminal.setCardNextDownloadDate(System.currentTimeMillis());
						    } else
						    {
							terminal.clearDownloadCard1();
							terminal.clearDownloadCard2();
						    }
						    if ((resp[18] & 2) == 2)
						    {
							terminal.setDownloadTachograph();
							terminal.setTachographNextDownloadDate(System.currentTimeMillis());
						    } else
						    {
							terminal.clearDownloadTachograph();
						    }
						    if (terminal.getTerminalState() == 64)
						    {
							terminal.setTerminalState((byte) 1);
						    }
						    if (terminal.isDownloadTachograph())
						    {
							terminal.setDownloadeventsandfaults((resp[18] & 4) == 4);
							terminal.setDownloaddetailedspeed((resp[18] & 8) == 8);
							terminal.setDownloadtechnicaldata((resp[18] & 16) == 16);
							terminal.setDownloadfrom(Globals.ReadLongFromArrayBE(resp, 19));
							terminal.setDownloadto(Globals.ReadLongFromArrayBE(resp, 23));
						    }
						    terminal.setDontupdatedownloaddate((resp[18] & 32) != 32);
						    String info = "Web initialized download received:";
						    info += " card download: " + terminal.isDownloadCard1();
						    info += " tachograph: " + terminal.isDownloadTachograph();
						    if (terminal.isDownloadTachograph())
						    {
							info += " Events and Faults: " + terminal.isDownloadeventsandfaults();
							info += " Detailed Speed: " + terminal.isDownloaddetailedspeed();
							info += " Technical Data: " + terminal.isDownloadtechnicaldata();
							// The from and to values are multiplied by 1000 before formatting, so
							// they are stored in seconds.
							info += " From: " + Globals.getFormatedDay(terminal.getDownloadfrom() * 1000L, true);
							info += " To: " + Globals.getFormatedDay(terminal.getDownloadto() * 1000L, true);
						    }
						    info += " Dont update download date: " + terminal.isDontupdatedownloaddate();
						    SendNotification(info, terminal);
						    break;
						}
						case CommProt.PROTOCOL_PARAM_DOWNLOADED:
						    // Ignored while a terminal thread is still running, so a running
						    // download is not replaced.
						    if (terminal.TerminalThread != null && terminal.TerminalThread.isAlive())
						    {
							terminal.logger.warn("Downloaded command received but terminal thread is alive.");
							break;
						    }
						    // Bit 1 selects the tachograph, bit 2 card 1 and bit 4 card 2. A
						    // tachograph download starts at ReadCurrentTachographDownload with the
						    // company's download days. A card download starts at DownloadCard1Data
						    // with terminal state 16. With no bits set, only a warning is sent and
						    // no thread is started.
						    if ((resp[18] & 1) == 1)
						    {
							terminal.setDownloadTachograph();
							terminal.setManualdownload(true);
						    }
						    if ((resp[18] & 2) == 2)
						    {
							terminal.setDownloadCard1();
							terminal.setManualdownload(true);
						    }
						    if ((resp[18] & 4) == 4)
						    {
							terminal.setDownloadCard2();
							terminal.setManualdownload(true);
						    }
						    if (terminal.isDownloadTachograph())
						    {
							terminal.Socket = new TachographRemote(terminal, terminal.getCompany().getSettings().getTachographDownloadDays());
							terminal.Socket.tstate = State.ReadCurrentTachographDownload;
						    } else if (terminal.isDownloadCard1() || terminal.isDownloadCard2())
						    {
							terminal.Socket = new TachographRemote(terminal);
							terminal.Socket.tstate = State.DownloadCard1Data;
							terminal.setTerminalState((byte) 16);
						    } else
						    {
							terminal.logger.warn("Downloaded command received but nothing was downloaded.");
							SendWarning(Main.messages.getString("NoDataToDownload"), terminal);
							break;
						    }
						    Main.StartTerminalThread(terminal);
						    break;
						case CommProt.PROTOCOL_COMMAND_GPS_SIGNAL:
						    if (resp.length >= 19)
						    {
							// A value up to 3 counts as signal lost; larger values are reported as
							// restored, with the value in the message.
							if (resp[18] <= 3)
							{
							    terminal.setMessage(Messages.MessageType.Warning, Main.messages.getString("GPSSignalLost"));
							} else
							{
							    terminal.setMessage(Messages.MessageType.Success, Globals.Stringformat(Main.messages.getString("GPSSignalRestored"), resp[18]));
							}
						    }
						    break;
						case CommProt.PROTOCOL_PARAM_DOWNLOAD_LOGFILE_RESPONSE:
						    // Status byte 18 equal to 0 means success; the text from byte 19 to
						    // the end of the payload fills the message either way.
						    if (resp[18] == 0)
						    {
							SendSuccess(Globals.Stringformat(Main.messages.getString("LogFileDownloadSuccessfully"), new String(resp, 19, resplength - 19)));
						    } else
						    {
							SendError(Globals.Stringformat(Main.messages.getString("LogFileDownloadError"), resp[18], new String(resp, 19, resplength - 19)));
						    }
						    break;
						case CommProt.PROTOCOL_PARAM_DOWNLOAD_FAILED:
						    SendError(Main.messages.getString("DownloadFailed"), terminal);
						    // A company download is delayed; otherwise the download flags are
						    // cleared and a new tachograph download date is set.
						    if (terminal.isCompanydownload())
						    {
							terminal.DelayDownload(true);
						    } else
						    {
							ClearDownload(terminal);
							terminal.setTachographNextDownloadDate();
						    }
						    break;
						case CommProt.PROTOCOL_PARAM_ONLINE:
						    if (resp.length >= 20)
						    {
							// The low 7 bits of byte 18 are the terminal state and bit 7 is the
							// roaming flag. Bit value 8 of byte 19 is ignition. Messages are sent
							// only when ignition or the state changes, for example state 1
							// reported while the stored state is different.
							if ((byte) (resp[18] & (byte) 127) == 1 && terminal.getTerminalState() != 1)
							{
							    terminal.setMessage(Messages.MessageType.Info, Main.messages.getString("TerminalOnline"));
							}
							if ((resp[18] & (byte) 128) == (byte) 128)
							{
							    terminal.setRoaming(true);
							} else
							{
							    terminal.setRoaming(false);
							}
							if ((resp[19] & (byte) 8) == (byte) 8)
							{
							    if (!terminal.isIgnition())
							    {
								SendNotification(Main.messages.getString("IgnitionTurnedOn"), terminal);
							    }
							    terminal.setIgnition(true);
							} else
							{
							    if (terminal.isIgnition())
							    {
								SendWarning(Main.messages.getString("IgnitionTurnedOff"), terminal);
							    }
							    terminal.setIgnition(false);
							}
							if ((byte) (resp[18] & (byte) 127) == 64 && terminal.getTerminalState() != 64)
							{
							    SendCritical(Main.messages.getString("NoResponseReceivedFromCAN"), terminal);
							}
							terminal.setTerminalState((byte) (resp[18] & (byte) 127));
						    }
						    break;
						default:
						    terminal.logger.warn("Unknown command received from terminal see above.");
						    break;
					    }
					}
				    }
				    AnalyzeResp(wait);
				    return;
				}
				// These acknowledgements need no action; the state stays as it is.
				case CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_RESPONSE :
				case CommProt.PROTOCOL_PARAM_LOG_MESSAGE_WRITTEN :
				    return;
				case CommProt.PROTOCOL_PARAM_TERMINAL_CONNECTED :
				{
				    // Byte 17, if nonzero, gives the state (low 7 bits), otherwise 1. In byte 18
				    // the low nibble is the type, 16 is roaming and 32 is front download. Bytes 19
				    // to 22 give the firmware, which is stored only when nonzero.
				    if (resp.length >= 17)
				    {
					Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
					if (terminal != null)
					{
					    terminal.setIgnition(true);
					    if (resp.length >= 18 && resp[17] != 0)
					    {
						terminal.setTerminalState((byte) (resp[17] & (byte) 127));
					    } else
					    {
						terminal.setTerminalState((byte) 1);
					    }
					    if (resp.length >= 19 && resp[18] != 0)
					    {
						terminal.setType((byte) (resp[18] & (byte) 15));
						if ((resp[18] & (byte) 16) == (byte) 16)
						{
						    terminal.setRoaming(true);
						} else
						{
						    terminal.setRoaming(false);
						}
						if ((resp[18] & (byte) 32) == (byte) 32)
						{
						    terminal.setFrontdownload(true);
						} else
						{
						    terminal.setFrontdownload(false);
						}
					    }
					    if (resp.length >= 23)
					    {
						long FW = Globals.ReadLongFromArrayBE(resp, 19);
						if (FW != 0 )
						{
						    terminal.setFw(FW);
						}
					    }
					    if ((terminal.getType() == Terminal.Terminal_Type.ECOMOTIVE ||
						terminal.getType() == Terminal.Terminal_Type.uRDD_v1 ||
						terminal.getType() == Terminal.Terminal_Type.uRDD_v2) &&
						    terminal.TerminalThread != null &&
						    terminal.TerminalThread.isAlive() &&
						    terminal.Socket.state == State.WaitingDownload)
					    {
						// For these terminal types, a thread still in WaitingDownload is
						// interrupted when the terminal connects.
						terminal.TerminalThread.interrupt();
						terminal.getLogger().info("Terminal thread interrupted.");
					    }
					    terminal.setTerminalLastonline();
					    terminal.setMessage(Messages.MessageType.Info, Main.messages.getString("TerminalOnline"));
					}
				    }
				    AnalyzeResp(wait);
				    return;
				}
				case CommProt.PROTOCOL_PARAM_TERMINAL_DISCONNECTED :
				{
				    if (resp.length >= 17)
				    {
					Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
					if (terminal != null)
					{
					    // The terminal is marked offline only if no thread is running and it was
					    // last online more than 2000 ms ago. A disconnect that arrives just after
					    // a reconnect therefore does not override it.
					    if ((terminal.TerminalThread == null || !terminal.TerminalThread.isAlive()) && terminal.getTerminalLastOnline() < System.currentTimeMillis() - 2000)
					    {
						terminal.setTerminalState((byte) 0);
						terminal.setMessage(Messages.MessageType.Warning, Main.messages.getString("TerminalOffline"));

					    }
					}
				    }
				    AnalyzeResp(wait);
				    return;
				}
				// The keep-alive answer; going back to Waiting restarts the idle cycle.
				case CommProt.PROTOCOL_PARAM_CONNECTION_OK :
				    state = State.Waiting;
				    return;
				default:
				    logger.error("Unrecognized command. PROTOCOL_DEST_CLIENT : " + Globals.getHexString(rparam));
				    return;
			    }
			default:
			    logger.error("Unrecognized command. PROTOCOL_SOURCE_SERVER : " + Globals.getHexString(rdest));
			    return;
		    }
		default:
		    logger.error("Unrecognized command. Source : " + rsource);
		    break;
	    }
	    return;
	} catch (ArrayIndexOutOfBoundsException ex)
	{
	    // Decoding errors are only logged, and the state is left as it was for the next loop pass.
	    logger.error("AnalyzeResp", ex);
	} catch (Exception ex)
        {
	    logger.error("AnalyzeResp", ex);
	}
    }

    // Switches between the secure and the insecure connection after the server did not answer
    protected void checkServerSettings()
    {
	// For the built-in host name the port and secure flag change together. Secure on the insecure
	// port moves to the secure port. Secure on the secure port falls back to the insecure port
	// with secure off. Insecure on the secure port turns secure on. Insecure on the insecure port
	// moves to the secure port with secure on.
	if (Settings.getServerName().equals("fleetserver.example"))
	{
	    if (Settings.isSecure())
	    {
		if (Settings.getServerPort() == Globals.UnsecureServerPort)
		{
		    logger.info("Terminal Port insecure but secure checked changing port to secure.");
		    Settings.setServerPort(Globals.SecureServerPort);
		} else if (Settings.getServerPort() == Globals.SecureServerPort)
		{
		    logger.info("Secure not responding changing to unsecure port.");
		    Settings.setServerPort(Globals.UnsecureServerPort);
		    Settings.setSecure(false);
		}
	    } else
	    {
		if (Settings.getServerPort() == Globals.SecureServerPort)
		{
		    logger.info("Terminal port secure but secure unchecked checking secure.");
		    Settings.setSecure(true);
		} else if (Settings.getServerPort() == Globals.UnsecureServerPort)
		{
		    logger.info("Unsecure not responding changing to secure port.");
		    Settings.setServerPort(Globals.SecureServerPort);
		    Settings.setSecure(true);
		}
	    }
	} else
	{
	    // For any other host only the secure flag is toggled, so each failed connection tries the
	    // other mode on the same port.
	    Settings.setSecure(!Settings.isSecure());
	}
    }

    // Reports a card inserted into or removed from a tachograph slot of the terminal
    private void CardInsertedRemoved(Terminal terminal, boolean inserted)
    {
	// Byte 18 is a zero-based slot, shown one-based, so 0 becomes "1". Byte 19 selects the card
	// type text, from 1 for a driver card to 5 for a manufacturing card. The card number runs from
	// byte 20 to the end of the payload.
	String slot = Integer.toString(resp[18] + 1);
	String cardtype;
	switch (resp[19])
	{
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
	// A card number that is not ASCII is not looked up; a warning with its hex bytes is sent
	// instead.
	if (Globals.isASCII(cardnumber))
        {
	    DriverCard card = DriverCard.getDriverCardbyCardNumber(cardnumber);
	    long now = System.currentTimeMillis();
	    if (card == null)
	    {
		String msg;
		if (inserted)
		{
		    msg = Main.messages.getString("DriverCardInserted");
		    // An unknown card of type 1 schedules a card download after WaitDriverCardDownloadTime
		    // and moves terminal states 64, 8 or 0 to 1.
		    if (resp[19] == 1)
		    {
			terminal.setCardNextDownloadDate(now + Globals.WaitDriverCardDownloadTime);
			if (terminal.getTerminalState() == 64 || terminal.getTerminalState() == 8 || terminal.getTerminalState() == 0)
			{
			    terminal.setTerminalState((byte) 1);
			}
		    }
		} else
		{
		    msg = Main.messages.getString("DriverCardRemoved");
		}
		SendNotification(Globals.Stringformat(msg, cardtype, cardnumber, slot), terminal);
	    } else
	    {
		String msg;
		if (inserted)
		{
		    msg = Main.messages.getString("DriverCardOwnerInserted");
                    String debug = "Card:" + card.getCardNumberString() + " (" + card.getName() + ") lastdownload: " + card.getLastDownloadDateFormatString() + " nextdownload:" + card.getNextDownloadDateFormatString() + " terminalstate: 0x" + Globals.getHexString(terminal.getTerminalState()) + " getLastDisplayMessageDate:" + card.getLastDisplayMessageDate();
                    terminal.getCompany().getLogger().debug(debug);
                    Main.getLogger().debug(debug);
		    // A known card whose next download is due before now plus DelayCardDownload gets a
		    // card download scheduled and the terminal state set to 1. The card number is then
		    // stored for slot 1 or, for any other slot, for slot 2.
		    if (card.getNextDownloadDate() < now + Globals.DelayCardDownload)
		    {
			terminal.setCardNextDownloadDate(now + Globals.WaitDriverCardDownloadTime);
			terminal.setTerminalState((byte) 1);
		    }
		    if (terminal.getTerminalState() == 64 || terminal.getTerminalState() == 8 || terminal.getTerminalState() == 0)
		    {
			terminal.setTerminalState((byte) 1);
		    }
		    if (slot.equals("1"))
		    {
			terminal.setLastdrivercard1number(cardnumber);
		    } else
		    {
			terminal.setLastdrivercard2number(cardnumber);
		    }
		} else
		{
		    msg = Main.messages.getString("DriverCardOwnerRemoved");
		}
		SendNotification(Globals.Stringformat(msg, cardtype, cardnumber, card.getFirstName(), card.getLastName(), slot), terminal);
	    }
	} else
        {
	    String msg;
	    if (inserted)
	    {
		msg = Main.messages.getString("NonASCIIInserted");
	    } else
	    {
		msg = Main.messages.getString("NonASCIIRemoved");
	    }
	    SendWarning(Globals.Stringformat(msg, cardtype, Globals.getHexString(resp, 20, resplength), slot), terminal);
	}
    }

    /**
     * Clears the download request and its flags. Events and faults and technical data are set back
     * to true, which is what the next download starts with.
     */
    protected void ClearDownload(Terminal term)
    {
	term.clearDownload();
	term.setWebinitializeddownload(false);
	term.setCompanydownload(false);
	term.setManualdownload(false);
	term.setDontupdatedownloaddate(false);
	term.setDownloadeventsandfaults(true);
	term.setDownloadtechnicaldata(true);
    }

    protected File move(String filename, String newname)
    {
	File file = new File(filename);
	File newfile = new File(newname);
	// Missing parent folders are created; if that fails, an error is shown, but the copy is still
	// attempted.
	if (!newfile.getParentFile().exists())
	{
	    if (!newfile.getParentFile().mkdirs())
	    {
		DisplayError(Globals.Stringformat(Main.messages.getString("CantCreateDirectory"), newfile.getParent()));
	    }
	}
	// An existing target gets a counter before its extension, so "a.ddd" becomes "a(1).ddd", then
	// "a(2).ddd", until a free name is found.
	if (newfile.exists())
	{
	    int i = 1;
	    int extplace = newname.lastIndexOf(".");
	    String name = newname.substring(0, extplace);
	    String ext = newname.substring(extplace, newname.length());
	    while (newfile.exists() && i < Integer.MAX_VALUE)
	    {
		newfile = new File(name + "(" + String.valueOf(i++) + ")" + ext);
	    }

	}
	try
	{
	    try (InputStream inStream = new FileInputStream(file))
            {
                OutputStream outStream = new FileOutputStream(newfile);
                byte[] buffer = new byte[1024];
                int length;
                //read from the input file, and write to the new file
                while ((length = inStream.read(buffer)) > 0)
                {
                    outStream.write(buffer, 0, length);
                }
                inStream.close();
                outStream.close();
                // The move is a copy followed by a delete. If the delete fails, the source is
                // scheduled for deletion when the JVM exits. The chosen target File is returned
                // even if copying failed.
                if (!file.delete())
                {
                    logger.warn("Can't delete, will be deleted on exit.");
                    file.deleteOnExit();
                }
            }
	} catch (SecurityException | NullPointerException | IOException ex)
	{
	    logger.error("", ex);
	    DisplayError(ex.getMessage());
	}
	return newfile;
    }

    /**
     * Only the first error after run starts is shown locally without being sent. Every later error
     * goes through SendCritical, which also shows it and sends it to the server.
     */
    protected void DisplayError(String error)
    {
	if (Main.displayconnectionerror)
	{
	    Main.displayconnectionerror = false;
	    Main.setMessage(Messages.MessageType.Critical, error);
	} else
	{
	    SendCritical(error);
	}
    }

    /**
     * The Send* helpers below only choose the message type and pass on the terminal, which is null
     * in the one-argument forms. SendLog does all the work.
     */
    protected void SendCritical(String message)
    {
	SendLog(message, Messages.MessageType.Critical, null);
    }

    public void SendCritical(String message, Terminal terminal)
    {
	SendLog(message, Messages.MessageType.Critical, terminal);
    }

    protected void SendError(String message)
    {
	SendLog(message, Messages.MessageType.Error, null);
    }

    public void SendError(String message, Terminal terminal)
    {
	SendLog(message, Messages.MessageType.Error, terminal);
    }

    protected void SendNotification(String message)
    {
	SendLog(message, Messages.MessageType.Info, null);
    }

    public void SendNotification(String message, Terminal terminal)
    {
	SendLog(message, Messages.MessageType.Info, terminal);
    }

    protected void SendWarning(String message)
    {
	SendLog(message, Messages.MessageType.Warning, null);
    }

    public void SendWarning(String message, Terminal terminal)
    {
	SendLog(message, Messages.MessageType.Warning, terminal);
    }

    protected void SendSuccess(String message)
    {
	SendLog(message, Messages.MessageType.Success, null);
    }

    public void SendSuccess(String message, Terminal terminal)
    {
	SendLog(message, Messages.MessageType.Success, terminal);
    }

    /**
     * Messages sent through this overload are always shown to the user.
     */
    protected void SendLog(String message, Messages.MessageType type, Terminal terminal)
    {
	SendLog(message, type, terminal, true);
    }

    protected void SendLog(String message, Messages.MessageType type, Terminal terminal, boolean display)
    {
	// Empty messages are dropped. Otherwise the frame is the terminal id bytes (none without a
	// terminal), a space, then the UTF-8 text, cut so the frame stays within 255 bytes.
	if(message.length() == 0) return;
	byte [] m;
	try
	{
	    m = message.getBytes("UTF-8");
	} catch(UnsupportedEncodingException ex){
	    logger.error(null, ex);
	    m = message.getBytes();
	}
	int length = m.length;
	// Without a terminal a 300-byte text is cut to 254, giving 1 + 254 = 255 bytes. With a 17-byte
	// id the limit is 255 - 18 = 237, giving 17 + 1 + 237 = 255.
	if(length + 1 > 255)
	{
	    length = 254;
	}
	int pos;
	byte[] msg;
	if (terminal == null)
	{
	    pos = 0;
	    msg = new byte[1 + length];
	} else
	{
	    pos = terminal.getIDBytes().length;
	    if(length + pos + 1 > 255)
	    {
		length = 255 - (pos + 1);
	    }
	    msg = new byte[terminal.getID().length() + 1 + length];
	    System.arraycopy(terminal.getIDBytes(), 0, msg, 0, pos);
	}
	msg[pos] = ' ';
	System.arraycopy(m, 0, msg, pos + 1, length);
	// The sequence byte carries the level: Info 2, Success 4, Warning 3, Error and Critical 1. seq
	// is saved and restored so a later resend keeps its own sequence byte.
	byte prevseq = seq;
	if (terminal == null)
	{
	    Main.setMessage(type, message);
	} else
	{
	    if (display)
	    {
		terminal.setMessage(type, message);
	    } else {
                logger.debug(message);
            }
	}
	// Log frames are sent without waiting for a reply. AnalyzeResp ignores the LOG_MESSAGE_WRITTEN
	// acknowledgement when it arrives later.
	switch (type)
	{
	    case Info:
		SendCommand(msg, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte) 2);
		break;
	    case Success:
		SendCommand(msg, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte) 4);
		break;
	    case Warning:
		SendCommand(msg, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte) 3);
		break;
	    case Error:
	    case Critical:
		SendCommand(msg, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte) 1);
		break;
	}
	try
	{
	    // A 100 ms pause after each log frame spaces out frames sent one after another.
	    Thread.sleep(100);
	} catch (InterruptedException ex)
	{
	    logger.error("SendLog sleep : ", ex);
	}
	seq = prevseq;
    }

}
