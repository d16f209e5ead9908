/*
 * Models one smart card reader as a node in a Swing tree. It connects to the inserted card, reads
 * the card's serial number and type, and links the card to a known company card when the serial is
 * registered in CompanyCard.map. A regular reader built with an index of zero or more connects,
 * reads and registers itself at once in the static map keyed by terminal name; CardInserted and
 * CardRemoved later repeat or undo that work and refresh the main window. Every command goes
 * through getCommandResponseBytes, which reshapes it when the protocol it was framed for differs
 * from the card's, and then through sendCardData, which reconnects and retries while errorcount is
 * below ERROR_COUNT. setWorking and clearWorking lock the reader to one Terminal, and
 * getSmartCardChange packs the node's state into a 29-byte record.
 */
package IxteNix;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.slf4j.Logger;

import ro.svt.comsmartcardio.Smartcardio;

/**
 * The tree label is the user object, which CardInserted and CardRemoved reset from toString after
 * each card change, so the label follows whatever toString builds.
 */
public final class SmartCardReaderNode extends DefaultMutableTreeNode {

    /**
     * Null only in the placeholder node from the no-argument constructor; ConnectToCard,
     * isCardConnected and toString test for it.
     */
    private javax.smartcardio.CardTerminal terminal = null;
    /**
     * Set by ConnectToCard and left in place by Close, so a later reconnect or reset can still
     * reach the previous card object.
     */
    private javax.smartcardio.Card card;
    private javax.smartcardio.CardChannel cardchannel;
    /**
     * Lock flag paired with LockedTerminal; isFree treats a true flag with no holder as stale and
     * clears it.
     */
    private boolean working = false;
    /**
     * Holder of the lock; while set, getLogger writes to this terminal's logger instead of the
     * main one.
     */
    private Terminal LockedTerminal;
    private java.awt.Component parent = null;
    /**
     * 0 for T=0, 1 for T=1, 2 for DIRECT; an unrecognised protocol string leaves the previous
     * value.
     */
    private int CardProtocol = 0;
    /**
     * Protocol that the current command appears to be framed for, inferred from its length in
     * getCommandResponseBytes; -1 means not yet known, and no conversion happens while it is -1.
     */
    private int DtcoProtocol;
    /**
     * Holds the last command padded with one trailing byte; in the T=0-on-T=1 case it is what a
     * later 0xC0 command actually sends.
     */
    private byte[] T0T1Buffer;
    /**
     * Serial bytes from the last successful read, without the status word; null until then and
     * after CardRemoved.
     */
    private byte[] cardnumber;
    private final String name;
    private final int index;
    private final int localindex;
    /**
     * Null means no error; hasError and the status byte of getSmartCardChange depend on it.
     */
    private String errorString = null;
    /**
     * Counts failed attempts shared by sendCardData, AnalyzeCardResponse and
     * ReadCompanyCardSerialNumber; only ClearErrorCount, called from setWorking, resets it.
     */
    private int errorcount = 0;
    private final int ERROR_COUNT = 5;
    /**
     * Null until the first read; ReadCompanyCardSerialNumber sets NoCard if the read leaves it
     * null.
     */
    private CardType cardtype;
    private CompanyCard companycard;
    /**
     * Raw map from terminal name to node, filled only by the main constructor; a second node with
     * the same name replaces the first.
     */
    public static HashMap map = new HashMap();
    /**
     * Master nodes neither connect nor register, toString shows only their name, and only they can
     * use the card hotel calls at the end of the class.
     */
    private boolean masterReader;
    /**
     * True when the terminal is a Smartcardio.comCardTerminal; every cast to that type is gated on
     * this flag.
     */
    private boolean comSmartcard;

    /**
     * The first six constants follow the one-byte type code read from the card, 0 through 5 in
     * declaration order; UnknownCard is set only by AnalyzeCardResponse on specific errors.
     */
    private enum CardType {

        NoCard, DriverCard, WorkshopCard, ControlCard, CompanyCard, ManufacturingCard, UnknownCard
    };

    /**
     * Placeholder shown when no reader exists; with terminal null and index 0, toString returns
     * just this localized name.
     */
    SmartCardReaderNode() {
        name = Main.messages.getString("NoSmartCardReaders");
        index = 0;
        localindex = 0;
    }

    /**
     * An index of -1 skips the connect, read and registration step in the main constructor.
     */
    SmartCardReaderNode(javax.smartcardio.CardTerminal t, boolean com) {
        this(t, -1, com, false);
    }

    /**
     * Like the constructor above, with index -1, but can mark the node as a master reader.
     */
    SmartCardReaderNode(javax.smartcardio.CardTerminal t, boolean com, boolean master) {
        this(t, -1, com, master);
    }

    /**
     * Not a master; an index of zero or more makes it connect and register at once.
     */
    SmartCardReaderNode(javax.smartcardio.CardTerminal t, int i, boolean com) {
        this(t, i, com, false);
    }

    /**
     * name and localindex must be set before ConnectToCard runs, because the connect logging and
     * toString use them.
     */
    SmartCardReaderNode(javax.smartcardio.CardTerminal t, int i, boolean com, boolean master) {
        terminal = t;
        index = i;
        name = terminal.getName();
        comSmartcard = com;
        if (com) {
            // Reader number from the COM terminal; toString shows it in place of index whenever it
            // is positive.
            localindex = ((Smartcardio.comCardTerminal) terminal).getNumber();
        } else {
            localindex = 0;
        }
        masterReader = master;
        if (i > -1 && !master) {
            // The boolean result is not checked; when no card connected, card stays null and
            // ReadCompanyCardSerialNumber returns at once.
            ConnectToCard();
            ReadCompanyCardSerialNumber();
            // Registration comes after the read, so getCompanyIdFromCompanyCardNumber finds the
            // node with its company card already resolved.
            map.put(terminal.getName(), SmartCardReaderNode.this);
        }
    }

    /**
     * Lets every log line from a locked reader go to the terminal that holds it.
     */
    public Logger getLogger() {
        if (LockedTerminal == null) {
            return Main.getLogger();
        }
        return LockedTerminal.getLogger();
    }

    public int getCardProtocol() {
        return CardProtocol;
    }

    /**
     * "*" lets the terminal choose any protocol the card offers.
     */
    public boolean ConnectToCard() {
        return ConnectToCard("*");
    }

    /**
     * Returns true only after a connection is opened and a basic channel is obtained; no reader,
     * no card or any CardException gives false.
     */
    public boolean ConnectToCard(String Protocol) {
        if (terminal == null) {
            return false;
        }
        try {
            // Clearing the error here drops a message left by a card that has since been removed.
            if (!terminal.isCardPresent()) {
                errorString = null;
                return false;
            }
            card = terminal.connect(Protocol);
            getLogger().info("Connected to card :" + name + " with protocol: " + Protocol);
        } catch (CardException ex) {
            // The branch is chosen by the message of the exception's underlying cause, not of the
            // CardException itself.
            switch (ex.getCause().getMessage()) {
                case "SCARD_W_REMOVED_CARD":
                case "Card has been disconnected":
                    getLogger().info("No card in the card reader.");
                    // Resets the node to the empty-reader state and refreshes the tree.
                    CardRemoved();
                    break;
                case "SCARD_W_UNRESPONSIVE_CARD":
                    setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), terminal.getName()));
                    getLogger().error(errorString);
                    break;
                case "SCARD_W_UNPOWERED_CARD":
                    setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardUnpowered"), terminal.getName()));
                    getLogger().error(errorString);
                    break;
                case "SCARD_E_SHARING_VIOLATION":
                    setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), terminal.getName()));
                    getLogger().error("Sharing violation", ex);
                    break;
                case "SCARD_E_PROTO_MISMATCH":
                    // No log line is written for a protocol mismatch, only the error string is
                    // set.
                    setErrorString(Main.messages.getString("SCARD_E_PROTO_MISMATCH"));
                    break;
                case "SCARD_E_NO_SMARTCARD":
                    CardRemoved();
                    break;
                default:
                    setErrorString("Smart card reader unknown error" + ex.getMessage());
                    getLogger().error("Smart card reader:" + name + " unknown error", ex);
                    break;
            }
            // Every failed connect ends here, disconnecting any card object left from an earlier
            // connection.
            Close();
            return false;
        }
        // The basic channel is logical channel 0; sendCardData transmits every command on it.
        cardchannel = card.getBasicChannel();
        String protocol = card.getProtocol();
        switch (protocol) {
            case "T=0":
                CardProtocol = 0;
                getLogger().info("Smart card:" + name + " protocol 0.");
                break;
            case "T=1":
                CardProtocol = 1;
                getLogger().info("Smart card:" + name + " protocol 1.");
                break;
            case "DIRECT":
                CardProtocol = 2;
                getLogger().info("Direct smart card:" + name + " protocol.");
                break;
            default:
                // CardProtocol keeps its previous value here, so later protocol conversion uses
                // stale data.
                getLogger().error("Unknown smart card protocol:" + name + ": {}", new Object[]{protocol});
                break;
        }
        // Set directly rather than through setErrorString, so clearing the error does not notify
        // Main.Mainconnection.
        errorString = null;
        // Resetting to -1 makes the next command re-infer the framing protocol from scratch.
        DtcoProtocol = -1;
        return true;
    }

    public boolean RecconnectCard() {
        return RecconnectCard("*");
    }

    /**
     * Resets the card before connecting again; disconnect(true) resets the card rather than just
     * leaving it.
     */
    public boolean RecconnectCard(String Protocol) {
        try {
            // Skipped when no card object exists or the card is gone; for non-COM readers the
            // method then falls straight to ConnectToCard, which returns false without a card.
            if (card != null && terminal.isCardPresent()) {
                card.disconnect(true);
            } else if (Main.CardReaders.isComsmartcardio()) {
                // COM port smart card readers
                if (!SmartCardReaders.isNoreader()) {
                    // A COM reader with no card object is connected once only so it can be reset
                    // before the real connect below.
                    card = terminal.connect(Protocol);
                    card.disconnect(true);
                } else {
                    // With no reader known, the list is rebuilt first; the method gives up if
                    // still no reader is found, else the window is redrawn from the new root.
                    Main.CardReaders.UpdateSmartCardReaders();
                    if (SmartCardReaders.isNoreader()) {
                        return false;
                    } else {
                        Main.MainWindow.UpdateSmartCardReaders(SmartCardReaders.getRoot());
                    }
                }
            }
        } catch (CardException ex) {
            // "No card present" failures close the connection without setting an error string.
            if (!ex.getMessage().startsWith("No card present")) {
                setErrorString("Smart card reader unknown error" + ex.getMessage());
                getLogger().error("Smart card reader:" + name + " unknown error", ex);
            }
            Close();
            return false;
        }
        return ConnectToCard(Protocol);
    }

    /**
     * disconnect(false) leaves the card unreset; the card field is not cleared, so a later Close
     * or reset reuses the same object.
     */
    public void Close() {
        try {
            if (card != null) {
                card.disconnect(false);
            }
        } catch (CardException ex) {
            switch (ex.getCause().getMessage()) {
                case "WINDOWS_ERROR_INVALID_HANDLE":
                    getLogger().error("WINDOWS_ERROR_INVALID_HANDLE");
                    break;
                default:
                    getLogger().error(null, ex);
                    break;
            }
        }
    }

    /**
     * Runs five commands in order, each of which must pass AnalyzeCardResponse: the select the
     * exception text calls EF ICC, the serial read, the Tacho selection, the Application
     * Information selection and the type read. Only the first failure may return quietly, while
     * errorcount is below ERROR_COUNT; any later failure throws and is logged. The finally block
     * runs on every path, including that early return, and resolves companycard from whatever
     * serial is held.
     */
    public void ReadCompanyCardSerialNumber() {
        byte[] ret = null;
        if (card == null) {
            return;
        }
        byte[] send4 = {0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x00, 0x02};
        try {
            byte[] resp = getCommandResponseBytes(send4, getLogger());
            // On a 6A 82 reply, AnalyzeCardResponse has already reconnected and run this whole
            // method again, so returning here keeps the result of that nested run instead of
            // overwriting it.
            if (!AnalyzeCardResponse(resp)) {
                if (errorcount < ERROR_COUNT) {
                    return;
                } else {
                    throw new Exception("Select EF ICC : " + Globals.getHexString(resp));
                }
            }
            byte[] send5 = {0x00, (byte) 0xB0, 0x00, 0x01, 0x08};

            resp = getCommandResponseBytes(send5, getLogger());
            if (!AnalyzeCardResponse(resp)) {
                throw new Exception("Read cardExtendedSerialNumber : " + Globals.getHexString(resp));
            }
            // The last two bytes are the status word; for example a 10-byte reply gives an 8-byte
            // serial. A null reply cannot reach here because AnalyzeCardResponse returns false for
            // null.
            ret = new byte[resp.length - 2];
            System.arraycopy(resp, 0, ret, 0, resp.length - 2);

            byte[] send1 = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F};
            resp = getCommandResponseBytes(send1, getLogger());

            if (!AnalyzeCardResponse(resp)) {
                throw new Exception("Select Tacho : " + Globals.getHexString(resp));
            }
            byte[] send2 = {0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x05, 0x01};
            resp = getCommandResponseBytes(send2, getLogger());
            if (!AnalyzeCardResponse(resp)) {
                throw new Exception("Select Application Information : " + Globals.getHexString(resp));
            }

            byte[] send3 = {0x00, (byte) 0xB0, 0x00, 0x00, 0x01};
            resp = getCommandResponseBytes(send3, getLogger());
            if (!AnalyzeCardResponse(resp)) {
                throw new Exception("Read typeofCardId : " + Globals.getHexString(resp));
            }
            // A code outside 0 to 5 leaves cardtype as it was, which on a first read is null until
            // the finally block sets NoCard.
            switch (resp[0]) {
                case 0x00:
                    cardtype = CardType.NoCard;
                    break;
                case 0x01:
                    cardtype = CardType.DriverCard;
                    break;
                case 0x02:
                    cardtype = CardType.WorkshopCard;
                    break;
                case 0x03:
                    cardtype = CardType.ControlCard;
                    break;
                case 0x04:
                    cardtype = CardType.CompanyCard;
                    break;
                case 0x05:
                    cardtype = CardType.ManufacturingCard;
                    break;
                default:
                    break;
            }

            // Any card other than a company card ends the read through this exception, after
            // cardtype and ret are already set.
            if (resp[0] != 0x04) {
                throw new Exception("No Company Card : " + cardtype.toString() + " : " + Globals.getHexString(resp));
            }
        } catch (Exception ex) {
            // The message prefix separates this expected case, logged without a stack trace, from
            // real failures, which are logged with one.
            if (ex.getMessage().startsWith("No Company Card :")) {
                getLogger().info(ex.getMessage());
            } else {
                getLogger().info(ex.getMessage(), ex);
            }
        } finally {
            if (cardtype == null) {
                cardtype = CardType.NoCard;
            }
            // cardnumber changes only when the serial read succeeded; otherwise it keeps the
            // previous value.
            if (ret != null) {
                cardnumber = new byte[ret.length];
                System.arraycopy(ret, 0, cardnumber, 0, ret.length);
            }
            String serialstring = Globals.getHexString(cardnumber);
            // The hex serial is the key: a registered serial links that company card to this
            // reader and adds it to its company, and an unregistered serial clears companycard.
            if (CompanyCard.map.containsKey(serialstring)) {
                companycard = (CompanyCard) CompanyCard.map.get(serialstring);
                if (companycard != null) {
                    companycard.setReader(this);

                    Company company = Company.getCompanybyId(companycard.getCompanyid());

                    if (company != null) {

                        company.addCompanyCard(companycard);

                        // The company node in the tree is redrawn only when the card type read is
                        // a company card.
                        if (isKnownCompanyCard()) {
                            if (Main.MainWindow != null) {
                                ((javax.swing.tree.DefaultTreeModel) Main.MainWindow.getCompanyTreeJtree().getModel()).nodeChanged(company);
                            }
                        }
                    }
                }
            } else {
                companycard = null;
            }
        }
    }

    /**
     * Adjusts a command to the card's transmission protocol and sends it. A first byte of 0x20 is
     * dropped, so the checks below and the send see the command itself. The method may change the
     * caller's array and T0T1Buffer, and returns null when transmission fails.
     */
    public byte[] getCommandResponseBytes(byte[] Comand, Logger log) {
        // Passed to sendCardData as the start offset; 0 sends the array from its first byte.
        byte Dad = 0;
        if (Comand[0] == 0x20) {
            Comand = Arrays.copyOfRange(Comand, 1, Comand.length);
        }
        // An instruction 0x86 command (the log calls it general authenticate) whose last byte is
        // not 0 is sent with a 0x00 appended, on any protocol; for example an 11-byte command goes
        // out as 12 bytes ending in 00.
        if (Comand[1] == (byte) 0x86 && Comand[Comand.length - 1] != 0) {

            T0T1Buffer = new byte[Comand.length + 1];
            System.arraycopy(Comand, 0, T0T1Buffer, 0, Comand.length);
            T0T1Buffer[Comand.length] = 0;
            byte[] Answer = sendCardData(T0T1Buffer, Dad, T0T1Buffer.length);
            log.info("Missing 00 from end of general authenticate.");
            log.info("Send to card :{}", Globals.getHexString(T0T1Buffer));
            log.info("Received from card :{}", Globals.getHexString(Answer));
            return Answer;

        } else if (CardProtocol != 2 && Comand[0] == 0x0C && Comand[1] == (byte) 0xA4 && (Comand[2] == 0x04 || Comand[2] == 0x02) && Comand[3] == 0x0C && Comand[Comand.length - 1] != 0) {

            // Same padding for class 0x0C select commands (instruction 0xA4, P1 0x04 or 0x02, P2
            // 0x0C) not ending in 0, but only when the card protocol is not DIRECT; the padded
            // copy also becomes T0T1Buffer.
            T0T1Buffer = new byte[Comand.length + 1];
            System.arraycopy(Comand, 0, T0T1Buffer, 0, Comand.length);
            T0T1Buffer[Comand.length] = 0;
            byte[] Answer = sendCardData(T0T1Buffer, Dad, T0T1Buffer.length);
            log.info("Missing 00 from end of secure messaging select");
            log.info("Send to card :{}", Globals.getHexString(T0T1Buffer));
            log.info("Received from card :{}", Globals.getHexString(Answer));
            return Answer;

        } else if (CardProtocol != 2 && Comand[0] == 0x0C && Comand[1] == (byte) 0xD6 && Comand[Comand.length - 1] != 0) {

            // Same padding for class 0x0C commands with instruction 0xD6 not ending in 0, again
            // only when the protocol is not DIRECT.
            T0T1Buffer = new byte[Comand.length + 1];
            System.arraycopy(Comand, 0, T0T1Buffer, 0, Comand.length);
            T0T1Buffer[Comand.length] = 0;
            byte[] Answer = sendCardData(T0T1Buffer, Dad, T0T1Buffer.length);
            log.info("Missing 00 from end of secure messaging update binary");
            log.info("Send to card :{}", Globals.getHexString(T0T1Buffer));
            log.info("Received from card :{}", Globals.getHexString(Answer));
            return Answer;

        } else if (Comand[1] == (byte) 0x88 || Comand[1] == (byte) 0xC0 || Comand[1] == (byte) 0xD6 || Comand[0] == 0x0C) {
            // Covers instructions 0x88, 0xC0 and 0xD6 and any class 0x0C command not padded above.
            // It first infers DtcoProtocol from the command length, then converts between framings
            // when that differs from CardProtocol.
            if (Comand[0] == 0x00 && Comand[1] == (byte) 0x88) {
                // A 21-byte command means 0 and a 22-byte one means 1; for any other length the
                // value is copied from a T=1 card, and otherwise the earlier value is kept.
                switch (Comand.length) {
                    case 21:
                        DtcoProtocol = 0;
                        break;
                    case 22:
                        DtcoProtocol = 1;
                        break;
                    default:
                        if (CardProtocol == 1) {
                            log.info("Set DTCO prtocol (" + DtcoProtocol + ") to same protocol as card protocol :" + CardProtocol);
                            DtcoProtocol = CardProtocol;
                        } else {
                            log.info("DTCO prtocol: " + DtcoProtocol + " Card protocol :" + CardProtocol);
                        }
                        break;
                }
            } else if (Comand[0] == 0x0C && Comand[1] == (byte) 0xB0) {
                // Each length in the second group is one byte longer than one in the first, so a
                // 14-byte read gives 0 and a 15-byte read gives 1.
                switch (Comand.length) {
                    case 14:
                    case 18:
                    case 22:
                    case 26:
                        DtcoProtocol = 0;
                        break;
                    case 15:
                    case 19:
                    case 23:
                    case 27:
                        DtcoProtocol = 1;
                        break;
                    default:
                        if (CardProtocol == 1) {
                            log.info("Set DTCO protocol (" + DtcoProtocol + ") to same protocol as card protocol :" + CardProtocol);
                            DtcoProtocol = CardProtocol;
                        } else {
                            log.info("DTCO protocol: " + DtcoProtocol + " Card protocol :" + CardProtocol);
                        }
                        break;
                }
            } else if (Comand[0] == 0x0C && Comand[1] == (byte) 0xD6) {
                // Length equal to Comand[6] plus 13 means 0, anything else 1; with Comand[6] = 4 a
                // 17-byte command gives 0 and an 18-byte one gives 1. Comand[6] is a signed byte,
                // so values above 0x7F count as negative.
                if (Comand[6] + 13 == Comand.length) {
                    DtcoProtocol = 0;
                } else {
                    DtcoProtocol = 1;
                }
            }
            // Conversion happens only when both framings are known and differ; an unknown
            // DtcoProtocol of -1 falls through to the plain send below.
            if (CardProtocol != DtcoProtocol && DtcoProtocol != -1) {
                // Case of a command framed for T=0 arriving at a T=1 card.
                if (DtcoProtocol == 0 && CardProtocol == 1) {
                    // A 0xC0 command sends the stored T0T1Buffer, the padded command kept by an
                    // earlier call, or the command itself if none is stored.
                    if (Comand[1] == (byte) 0xC0) {
                        byte[] Answer;
                        if (T0T1Buffer == null) {
                            Answer = sendCardData(Comand, Dad, Comand.length);
                            log.info("Send on protocol : {} to card : {}", new Object[]{Integer.toString(CardProtocol), Globals.getHexString(Comand)});
                        } else {
                            Answer = sendCardData(T0T1Buffer, Dad, T0T1Buffer.length);
                            log.info("Send on protocol : {} to card : {}", new Object[]{Integer.toString(CardProtocol), Globals.getHexString(T0T1Buffer)});
                        }
                        log.info("Received on protocol : {} from card : {}", new Object[]{Integer.toString(DtcoProtocol), Globals.getHexString(Answer)});
                        return Answer;
                    } else {
                        // Other commands are not sent. The command plus one trailing byte is
                        // stored, and a made-up two-byte reply starting 0x61 is returned; the
                        // stored command reaches the card only when a 0xC0 command follows. Second
                        // reply byte and trailing byte are 0x80 for 0x88, Comand[7] and 0 for
                        // 0xB0, 10 and 0 for 0xD6; any other instruction leaves both at 0.
                        T0T1Buffer = new byte[Comand.length + 1];
                        System.arraycopy(Comand, 0, T0T1Buffer, 0, Comand.length);
                        byte[] Answer = new byte[2];
                        Answer[0] = (byte) 0x61;
                        if (Comand[1] == (byte) 0x88) {
                            T0T1Buffer[Comand.length] = (byte) 0x80;
                            Answer[1] = (byte) 0x80;
                        } else if (Comand[1] == (byte) 0xB0) {
                            T0T1Buffer[Comand.length] = 0;
                            Answer[1] = Comand[7];
                        } else if (Comand[1] == (byte) 0xD6) {
                            T0T1Buffer[Comand.length] = 0;
                            Answer[1] = 10;
                        }
                        log.info("Send on protocol : {} to card : {}", new Object[]{Integer.toString(CardProtocol), Globals.getHexString(Comand)});
                        log.info("Received on protocol : {} from card : {}", new Object[]{Integer.toString(DtcoProtocol), Globals.getHexString(Answer)});
                        return Answer;
                    }
                } else if (DtcoProtocol == 1 && CardProtocol == 0) {
                    // Case of a command framed for T=1 arriving at a T=0 card. Commands 0x88 and
                    // 0xB0 go out without their last byte; any other instruction sends nothing and
                    // gets a zeroed two-byte reply.
                    byte[] Answer;
                    if (Comand[1] == (byte) 0x88 || Comand[1] == (byte) 0xB0) {
                        Answer = sendCardData(Comand, Dad, Comand.length - 1);
                        log.info("Send on protocol : {} to card : {}", new Object[]{Integer.toString(CardProtocol), Globals.getHexString(Comand, Dad, Comand.length - 1)});
                        if (Answer != null) {
                            log.info("Received on protocol : {} from card : {}", new Object[]{Integer.toString(DtcoProtocol), Globals.getHexString(Answer)});
                        }
                    } else {
                        log.error("No answer.");
                        Answer = new byte[2];
                    }
                    if (Answer != null) {
                        if (Answer.length >= 2) {
                            // When the card replies 0x61 in the second-to-last byte, the caller's
                            // array is rewritten in place into a five-byte 00 C0 00 00 xx command,
                            // where xx is Answer[1], and only those five bytes are sent. For
                            // example a reply of 61 20 sends 00 C0 00 00 20, and that second reply
                            // is what the method returns.
                            if (Answer[Answer.length - 2] == (byte) 0x61) {
                                Comand[0] = 0;
                                Comand[1] = (byte) 0xC0;
                                Comand[2] = 0;
                                Comand[3] = 0;
                                Comand[4] = Answer[1];
                                Dad = 0x0;
                                Answer = sendCardData(Comand, Dad, 5);
                                log.info("Send on protocol : {} to card : {}", new Object[]{Integer.toString(CardProtocol), Globals.getHexString(Comand, Dad, 5)});
                                if (Answer != null) {
                                    log.info("Received on protocol : {} from card : {}", new Object[]{Integer.toString(DtcoProtocol), Globals.getHexString(Answer)});
                                }
                            }
                        }
                    }
                    return Answer;
                } else if (CardProtocol == 2) {
                    // On a DIRECT card the command goes out unchanged, whichever framing it was
                    // inferred to use.
                    byte[] Answer = sendCardData(Comand, Dad, Comand.length);
                    log.info("Send on protocol : {} to card : {}", new Object[]{Integer.toString(CardProtocol), Globals.getHexString(Comand)});
                    log.info("Received on protocol : {} from card : {}", new Object[]{Integer.toString(DtcoProtocol), Globals.getHexString(Answer)});
                    return Answer;
                }
                return null;
            }
            // Framings agree or are unknown, so the command is sent as is.
            byte[] Answer = sendCardData(Comand, Dad, Comand.length);
            log.info("Send on protocol : {} to card : {}", new Object[]{Integer.toString(CardProtocol), Globals.getHexString(Comand)});
            log.info("Received on protocol : {} from card : {}", new Object[]{Integer.toString(DtcoProtocol), Globals.getHexString(Answer)});
            return Answer;
        } else {
            // Commands outside every case above are sent unchanged, with only a plain log line.
            byte[] Answer = sendCardData(Comand, Dad, Comand.length);
            log.info("Send to card :{}", Globals.getHexString(Comand));
            log.info("Received from card :{}", Globals.getHexString(Answer));
            return Answer;
        }
    }

    /**
     * CommandAPDU is built from len bytes of apdu starting at offset, so callers can send a prefix
     * of a longer array. The method returns the full reply including the status word, or null on
     * failure. The branch is chosen by the cause's message, or by the exception's own message when
     * there is no cause.
     */
    private byte[] sendCardData(byte[] apdu, int offset, int len) {
        boolean error = false;
        try {
            javax.smartcardio.ResponseAPDU r = cardchannel.transmit(new CommandAPDU(apdu, offset, len));
            return r.getBytes();
        } catch (CardException | IllegalStateException ex) {
            String messagecause;
            if (ex.getCause() == null) {
                messagecause = ex.getMessage();
            } else {
                messagecause = ex.getCause().getMessage();
            }
            switch (messagecause) {
                case "SCARD_W_REMOVED_CARD":
                case "Card has been disconnected":
                    getLogger().info("No card in the card reader.");
                    break;
                case "SCARD_W_UNRESPONSIVE_CARD":
                    setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), terminal.getName()));
                    getLogger().error(errorString);
                    // This case and the sharing violation below also show a modal dialog, so a
                    // failed transmit can block until the user dismisses it.
                    Globals.showMessageDialog(parent,
                            Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), terminal.getName()),
                            Main.messages.getString("SmartCardNotRespondToResetTitle"), JOptionPane.ERROR_MESSAGE);
                    break;
                case "SCARD_E_SHARING_VIOLATION":
                    // Card is in use by another application
                    getLogger().error("Sharing violation", ex);
                    setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), terminal.getName()));
                    Globals.showMessageDialog(parent,
                            Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), terminal.getName()),
                            Main.messages.getString("SmartCardReaderWarning"), JOptionPane.WARNING_MESSAGE);
                    break;
                case "SCARD_E_NO_READERS_AVAILABLE":
                    // Asks the user for the company card, naming it through companycard.
                    Main.setMessage(Messages.MessageType.Warning, Globals.Stringformat(Main.messages.getString("PleaseInsertTheCompanyCard"), companycard.getCompanyCard()));
                    break;
                case "WINDOWS_ERROR_INVALID_HANDLE":
                case "SCARD_E_INVALID_HANDLE":
                case "SCARD_F_COMM_ERROR":
                    // For COM readers, the terminal's event state is appended to the message to
                    // record what the reader reported.
                    if (comSmartcard) {
                        messagecause = messagecause + " : " + ((Smartcardio.comCardTerminal) terminal).getEventState().toString();
                    }
                    setErrorString(messagecause);
                    getLogger().error(messagecause);
                    error = true;
                    // Raising errorcount to the limit blocks the retry below and also the quiet
                    // early return in ReadCompanyCardSerialNumber.
                    errorcount = ERROR_COUNT;
                    break;
                case "Unknown error 0x8010002f":
                case "SCARD_E_COMM_DATA_LOST":
                case "SCARD_E_COMM_DATA_LOST ":
                    if (comSmartcard) {
                        messagecause = messagecause + " : " + ((Smartcardio.comCardTerminal) terminal).getEventState().toString();
                    }
                    setErrorString(messagecause);
                    getLogger().error("SCARD_E_COMM_DATA_LOST");
                    error = true;
                    break;
                default:
                    if (comSmartcard) {
                        messagecause = messagecause + " : " + ((Smartcardio.comCardTerminal) terminal).getEventState().toString();
                    }
                    setErrorString(messagecause);
                    error = true;
                    getLogger().error("Smart card reader unknown error", ex);
                    break;
            }

            // Only the data-lost group and unrecognised errors set error while leaving room to
            // retry; each retry reconnects and calls this method again. Starting at errorcount 3
            // with a limit of 5, two more attempts are made before null is returned.
            if (error && errorcount < ERROR_COUNT) {
                errorcount++;
                RecconnectCard();
                return sendCardData(apdu, offset, len);
            }
        }
        // Reached after every failure that is not retried, and after a last retry that also
        // failed.
        return null;
    }

    /**
     * Reads the status word from the last two bytes, so it expects at least two bytes when not
     * null. Only 90 00 returns true; every other reply returns false, and some 6A replies also
     * change errorString and cardtype first.
     */
    public boolean AnalyzeCardResponse(byte[] resp) {
        if (resp == null) {
            return false;
        }
        int swstart = resp.length - 2;
        switch (resp[swstart]) {
            case (byte) 0x90:
                if (resp[swstart + 1] == 0x00) {
                    return true;
                }
                break;
            case (byte) 0x6A:
                switch (resp[swstart + 1]) {
                    case (byte) 0x82:
                        getLogger().error("File not found.");
                        if (errorcount < ERROR_COUNT) {
                            errorcount++;
                            // While retries remain, a missing file triggers a reset and a full
                            // re-read; the nested read updates cardtype, cardnumber and
                            // companycard, yet this call still returns false.
                            RecconnectCard();
                            ReadCompanyCardSerialNumber();
                        } else {
                            setErrorString(Main.messages.getString("FileNotFound"));
                            // Once retries run out, the card is marked unknown and toString shows
                            // it as such.
                            cardtype = CardType.UnknownCard;
                        }
                        break;
                    case (byte) 0x86:
                        getLogger().error("Wrong parameters P1-P2");
                        setErrorString(Main.messages.getString("WrongParameters"));
                        cardtype = CardType.UnknownCard;
                        break;
                    case (byte) 0x88:
                        getLogger().error("Referenced data not found");
                        setErrorString(Main.messages.getString("ReferencedDataNotFound"));
                        cardtype = CardType.UnknownCard;
                        break;
                }
                break;
            default:
                return false;
        }
        return false;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds the tree label. A master shows its name; the placeholder shows its name plus the
     * index when that is nonzero. A reader with no company card shows "name - index - NoCard" text
     * or a bracketed type label, and one with a company card shows the company name. For example,
     * localindex 3, a driver card and serial AB12 give "3 - <" plus the localized driver card
     * label plus " - AB12>".
     */
    public String toString() {
        if (masterReader) {
            return name;
        }
        if (terminal == null) {
            if (index == 0) {
                return name;
            } else {
                return name + " - " + index;
            }
        } else {
            if (companycard == null) {
                String ret = name;
                if (cardtype == null || cardtype == CardType.NoCard) {
                    // With no card read yet, the index is shown even when it is 0.
                    ret = name + " - " + index + " - " + Main.messages.getString("NoCard");
                } else {
                    if (index > 0 || localindex > 0) {
                        ret = (localindex > 0 ? localindex : index) + " - ";
                    } else {
                        ret = "";
                    }
                    switch (cardtype) {
                        // A company-type card reaches this branch only when its serial is not
                        // registered, hence the unknown company card label.
                        case CompanyCard:
                            ret += "<" + Main.messages.getString("UnknownCompanyCard");
                            break;
                        case DriverCard:
                            ret += "<" + Main.messages.getString("DriverCard");
                            break;
                        case ManufacturingCard:
                            ret += "<" + Main.messages.getString("ManufacturingCard");
                            break;
                        case UnknownCard:
                            ret += "<" + name + " " + Main.messages.getString("UnknownCard");
                            break;
                        case WorkshopCard:
                            ret += "<" + Main.messages.getString("WorkshopCard");
                            break;
                        case ControlCard:
                            ret += "<" + Main.messages.getString("ControlCard");
                            break;
                    }

                    if (getCardnumberString().length() > 0) {
                        ret += " - " + getCardnumberString();
                    }
                    ret += ">";
                }
                return ret;
            } else {
                // A positive localindex is shown in place of index here as well.
                Company comp = Company.getCompanybyId(companycard.getCompanyid());
                // A company id with no company record shows the unknown-company label.
                String ret = (comp == null ? Main.messages.getString("UnknownCompanyCard") : comp.getName()) + (index > 0 || localindex > 0 ? " - " + (localindex > 0 ? localindex : index) : "") + " - " + companycard.getCompanyCard();
                if (isExpiredCompanyCard()) {
                    ret += " - " + Main.messages.getString("CompanyCardExpired");
                }
                return ret;
            }
        }
    }

    /**
     * Returns the field itself, so callers share the array with this node.
     */
    public byte[] getCardnumber() {
        return cardnumber;
    }

    public String getCardnumberString() {
        return Globals.getHexString(cardnumber);
    }

    public CardType getCardtype() {
        return cardtype;
    }

    public CompanyCard getCompanycard() {
        return companycard;
    }

    public void setCompanycard(CompanyCard companycard) {
        this.companycard = companycard;
    }

    /**
     * Only a company card matched by serial can count as expired.
     */
    public boolean isExpiredCompanyCard() {
        if (isKnownCompanyCard()) {
            return companycard.isCardExpired();
        } else {
            return false;
        }
    }

    public boolean isExpiringCompanyCard() {
        if (isKnownCompanyCard()) {
            // The expiry must be above a fixed lower bound and earlier than 30 days from now.
            // Dates already in the past also count as expiring.
            if (companycard.getCardExpiryDate() > 315532800000L && companycard.getCardExpiryDate() < (System.currentTimeMillis() + 30 * Globals.ONEDAYmS)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Company card type, but its serial was not found in CompanyCard.map.
     */
    public boolean isUnknownCompanyCard() {
        if (companycard == null && cardtype == CardType.CompanyCard) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Company card type and matched to a registered company card; the expiry checks and the
     * company tree redraw depend on this.
     */
    public boolean isKnownCompanyCard() {
        if (companycard != null && cardtype == CardType.CompanyCard) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any card type read other than company card or no card, which includes UnknownCard; a null
     * type is false.
     */
    public boolean isNotCompanyCard() {
        if (cardtype != null && cardtype != CardType.CompanyCard && cardtype != CardType.NoCard) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasError() {
        if (errorString != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires a card from an earlier successful connect.
     */
    public byte[] getATRBytes() {
        return card.getATR().getBytes();
    }

    /**
     * Asks the terminal each time instead of trusting cached state. On any CardException it
     * returns false, and when the reader or the service has gone it rebuilds the reader list and
     * resets this node through CardRemoved.
     */
    public boolean isCardConnected() {
        if (terminal == null) {
            return false;
        }
        try {
            return terminal.isCardPresent();
        } catch (CardException ex) {
            switch (ex.getCause().getMessage()) {
                case "SCARD_W_UNRESPONSIVE_CARD":
                    setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), terminal.getName()));
                    getLogger().error(errorString);
                    break;
                case "SCARD_E_UNKNOWN_READER":
                    getLogger().warn("SCARD_E_UNKNOWN_READER");
                    // The card is reset before its state is forgotten; if that disconnect throws,
                    // CardRemoved is skipped and the error is only logged.
                    Main.CardReaders.UpdateSmartCardReaders(true);
                    try {
                        if (card != null) {
                            card.disconnect(true);
                        }
                        CardRemoved();
                    } catch (CardException ex1) {
                        getLogger().error(null, ex1);
                    }
                    break;
                case "SCARD_E_NO_READERS_AVAILABLE":
                    getLogger().warn("SCARD_E_NO_READERS_AVAILABLE");
                    Main.CardReaders.UpdateSmartCardReaders(true);
                    try {
                        if (card != null) {
                            card.disconnect(true);
                        }
                        CardRemoved();
                    } catch (CardException ex1) {
                        getLogger().error(null, ex1);
                    }
                    break;
                case "SCARD_E_NO_SERVICE":
                    getLogger().warn("SCARD_E_NO_SERVICE");
                    // Without the service there is no card to disconnect, so the node is reset
                    // first and the reader list rebuilt after.
                    CardRemoved();
                    Main.CardReaders.UpdateSmartCardReaders(true);
                    break;
                case "SCARD_E_SERVICE_STOPPED":
                    getLogger().warn("SCARD_E_SERVICE_STOPPED");
                    Main.setMessage(Messages.MessageType.Critical, Main.messages.getString("SmartCardReaderServiceStopped"));
                    Main.CardReaders.UpdateSmartCardReaders(true);
                    CardRemoved();
                    break;
                default:
                    getLogger().error(null, ex);
                    break;
            }
            return false;
        }
    }

    /**
     * Clears the error count on every call, even when the lock is refused. The first caller takes
     * the lock and peers and the tree are notified; the holder asking again gets true, and any
     * other terminal gets false. Whether a card is present is not checked here; isFree does that.
     */
    public boolean setWorking(Terminal t) {
        ClearErrorCount();
        if (!working) {
            LockedTerminal = t;
            working = true;

            if (Main.Mainconnection != null) {
                Main.Mainconnection.AddCompanyCardChange(SmartCardReaderNode.this);
            }

            if (Main.MainWindow != null) {
                Main.MainWindow.updateSmartCardReaderJtree();
            }
            getLogger().info("Locked Company Card: " + getCardnumberString());

            return true;
        } else if (t == LockedTerminal) {
            return true;
        } else {
            getLogger().error("Smart Card locked to another terminal: {}. We tried to access it from: {}", new Object[]{LockedTerminal.getID(), t.getID()});
            return false;
        }
    }

    /**
     * Returns the lock holder, or null when unlocked.
     */
    public Terminal getWroking() {
        return LockedTerminal;

    }

    /**
     * Only the holder can release the lock; calls from other terminals are ignored without
     * logging.
     */
    public void clearWorking(Terminal t) {
        if (LockedTerminal == t) {
            getLogger().info("Unlocked Company Card: " + getCardnumberString());
            working = false;
            LockedTerminal = null;

            if (Main.Mainconnection != null) {
                Main.Mainconnection.AddCompanyCardChange(SmartCardReaderNode.this);
            }

            if (Main.MainWindow != null) {
                Main.MainWindow.updateSmartCardReaderJtree();
            }
        }
    }

    /**
     * Free means a company card is matched by serial, the card is present, and either no one holds
     * it or the lock is held by t. A working flag with no holder is reset here so that t can take
     * the lock.
     */
    public boolean isFree(Terminal t) {
        if (companycard != null && isCardConnected()) {
            if (working) {
                if (LockedTerminal == null) {
                    working = false;
                    return true;
                }
                return LockedTerminal.equals(t);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public String getErrorString() {
        return errorString;
    }

    /**
     * Every call notifies Main.Mainconnection, even when error is null; assigning errorString
     * directly, as ConnectToCard and CardRemoved do, skips that notice.
     */
    public void setErrorString(String error) {
        errorString = error;
        if (Main.Mainconnection != null) {
            Main.Mainconnection.AddCompanyCardChange(SmartCardReaderNode.this);
        }
    }

    public void CardInserted() {
        // Card I/O runs on a separate thread so the caller is not blocked; the label is refreshed
        // before the window so the tree shows the new text.
        Thread cardInsertedThread = new Thread(() -> {
            ConnectToCard();
            ReadCompanyCardSerialNumber();
            setUserObject(toString());
            if (Main.MainWindow != null) {
                Main.MainWindow.UpdateSmartCardReaders(SmartCardReaderNode.this);
            }
        });
        cardInsertedThread.start();
    }

    /**
     * The card is removed from its company before companycard is cleared, because afterwards the
     * company id can no longer be found. All card and lock state is then reset, and both the
     * reader tree and the company node are redrawn.
     */
    public void CardRemoved() {
        Company company = null;
        if (isKnownCompanyCard()) {
            company = Company.getCompanybyId(companycard.getCompanyid());
            if (company != null) {
                company.removeCompanyCard(companycard);
            }
        }

        working = false;
        LockedTerminal = null;
        cardtype = CardType.NoCard;
        companycard = null;
        cardnumber = null;
        errorString = null;
        setUserObject(toString());
        if (Main.MainWindow != null) {
            Main.MainWindow.UpdateSmartCardReaders(SmartCardReaderNode.this);
        }

        if (company != null && Main.MainWindow != null) {
            ((javax.swing.tree.DefaultTreeModel) Main.MainWindow.getCompanyTreeJtree().getModel()).nodeChanged(company);
        }
    }

    /**
     * The only reset of errorcount, so the retry budget otherwise carries across calls.
     */
    public void ClearErrorCount() {
        errorcount = 0;
    }

    /**
     * Byte 0 is the first status that applies: 4 for an error or unregistered company card, 5 for
     * another card type, 3 when locked, 1 when a card is present, else 0. With a matched card,
     * four bytes from offset 1 are set aside for the company id, then 8 serial bytes and the first
     * 16 bytes of the company card string. With only an 8-byte serial, bytes 1 to 4 stay 0 and the
     * serial goes at offset 5. Any exception is logged and the partly filled array is still
     * returned.
     */
    public byte[] getSmartCardChange() {
        byte[] ret = new byte[29]; // status (1) + company id (4) + serial number (8) + company card (16)

        int i = 0;
        if (hasError()) {
            ret[i] = (byte) 04;
        } else if (isUnknownCompanyCard()) {
            ret[i] = (byte) 04;
        } else if (isNotCompanyCard()) {
            ret[i] = (byte) 05;
        } else if (working) {
            ret[i] = (byte) 03;
        } else if (isCardConnected()) {
            ret[i] = (byte) 01;
        } else {
            ret[i] = (byte) 00;
        }

        i++;
        try {
            if (companycard != null && companycard.getCompanySerialNumber().length >= 8 && companycard.getCompanyCard().length() >= 16) {
                Globals.WriteLongToArray(companycard.getCompanyid(), ret, i);
                i += 4;
                System.arraycopy(companycard.getCompanySerialNumber(), 0, ret, i, 8);
                i += 8;
                // getBytes uses the platform default charset; if the encoded text is shorter than
                // 16 bytes, the copy throws and the trailing bytes stay 0.
                System.arraycopy(companycard.getCompanyCard().getBytes(), 0, ret, i, 16);
            } else if (cardnumber != null && cardnumber.length >= 8) {
                i += 4;
                System.arraycopy(cardnumber, 0, ret, i, 8);
            }
        } catch (Exception ex) {
            getLogger().info(ex.getMessage(), ex);
        }

        return ret;
    }

    /**
     * Compares the first 13 characters of cardNumber with the number of each registered reader's
     * matched company card, where that reader's card is present and known, and returns the first
     * match's company id or -1. A cardNumber shorter than 13 characters throws
     * StringIndexOutOfBoundsException. HashMap order is unspecified, so with several matches the
     * one chosen is not fixed.
     */
    public static int getCompanyIdFromCompanyCardNumber(String cardNumber) {
        Main.getLogger().info("cardNumber: " + cardNumber + " substring(0, 13): " + cardNumber.substring(0, 13));
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry thisEntry = (HashMap.Entry) it.next();
            SmartCardReaderNode screader = ((SmartCardReaderNode) thisEntry.getValue());
            if (screader != null && screader.getCompanycard() != null) {
                // isCardConnected queries the terminal here for the log and again in the test
                // below.
                Main.getLogger().info("getCardnumberString:" + screader.getCompanycard().getCardNumber() + " substring(0, 13): " + screader.getCompanycard().getCardNumber().substring(0, 13) + " isCardConnected: " + screader.isCardConnected() + " isKnownCompanyCard: " + screader.isKnownCompanyCard());
                if (screader != null && screader.isCardConnected() && screader.isKnownCompanyCard() && screader.getCompanycard().getCardNumber().substring(0, 13).equals(cardNumber.substring(0, 13))) {
                    return screader.getCompanycard().getCompanyid();
                }
            }
        }

        return -1;
    }

    public int getIndex() {
        return index;
    }

    public boolean isMasterReader() {
        return masterReader;
    }

    public boolean isComSmartcard() {
        return comSmartcard;
    }

    /**
     * Card hotel operations apply only to a master node on a COM reader; others do nothing.
     */
    public void restartSmartCardHotel() {
        if (isMasterReader() && isComSmartcard()) {
            ((Smartcardio.comCardTerminal) terminal).restartCardHotel();
        }
    }

    /**
     * False for any node that is not a master COM reader.
     */
    public boolean refreshSmartCardHotel() {
        if (isMasterReader() && isComSmartcard()) {
            return ((Smartcardio.comCardTerminal) terminal).refreshSmartCardHotel();
        }
        return false;
    }

    /**
     * A non-COM node returns the bytes of a fixed message instead of firmware data; unlike the
     * other hotel calls, any COM node passes this check, not only a master.
     */
    public byte[] readFWVersion() {
        if (!isComSmartcard()) {
            return "No Comport Card Hotel.".getBytes();
        } else {
            return ((Smartcardio.comCardTerminal) terminal).readFWVersion();
        }
    }

    /**
     * False unless the node is a master COM reader whose terminal reports this hotel type.
     */
    public boolean isTachoSafeCardHotel() {
        if (isMasterReader() && isComSmartcard()) {
            return ((Smartcardio.comCardTerminal) terminal).isTachoSafeCardHotel();
        }
        return false;
    }
}
