/*
 * Wraps one smart card reader as a Swing tree node: it opens a session with the inserted card over
 * javax.smartcardio, reads the card's serial number and type, and links a known company card
 * record to this reader. The constructor or CardInserted calls ConnectToCard and then
 * ReadCompanyCardSerialNumber. Every command goes through getCommandResponseBytes, which can adapt
 * it between the card's protocol and the protocol the sender appears to use, and then through
 * sendCardData, which retries via RecconnectCard. errorcount limits retries across sendCardData
 * and AnalyzeCardResponse. working and LockedTerminal lock the reader to one Terminal. toString
 * and getSmartCardChange report the resulting state.
 */
package IxteNix;

import java.awt.Component;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.slf4j.Logger;

import ro.svt.comsmartcardio.Smartcardio;

public final class SmartCardReaderNode extends DefaultMutableTreeNode {

    /**
     * Null only in the placeholder node from the no-argument constructor; ConnectToCard and
     * isCardConnected return false while it is null.
     */
    private CardTerminal terminal = null;
    private Card card;
    private CardChannel cardchannel;
    /**
     * Together with LockedTerminal this forms the lock set by setWorking and released by
     * clearWorking or CardRemoved; while it is held, getLogger uses the owner's logger.
     */
    private boolean working = false;
    private Terminal LockedTerminal;
    private Component parent = null;

    /**
     * Protocol the session was opened with: 0 for T=0, 1 for T=1, 2 for DIRECT. A protocol string
     * outside these keeps the previous value.
     */
    private int CardProtocol = 0;
    /**
     * Protocol the sender seems to format its commands for, inferred from command lengths in
     * getCommandResponseBytes; -1 after each successful connect means no guess yet, so commands
     * pass straight through.
     */
    private int DtcoProtocol;
    /**
     * Holds a padded copy of a command between calls, so that a later 0xC0 command sends the
     * buffered command instead of itself; the value survives from one call to the next.
     */
    private byte[] T0T1Buffer;
    /**
     * Card serial bytes without the status word, filled by ReadCompanyCardSerialNumber; as a hex
     * string it is also the key into CompanyCard.map.
     */
    private byte[] cardnumber;
    private final String name;
    private final int index;
    private final int localindex;
    private String errorString = null;
    /**
     * Shared retry counter for sendCardData and the file-not-found path of AnalyzeCardResponse;
     * once it reaches ERROR_COUNT no further reconnects are tried until ClearErrorCount resets it,
     * which setWorking does on every call.
     */
    private int errorcount = 0;
    private final int ERROR_COUNT = 5;

    private CardType cardtype;
    private CompanyCard companycard;
    /**
     * Static registry of reader nodes that read their card during construction, keyed by terminal
     * name and scanned by getCompanyIdFromCompanyCardNumber; a later reader with the same name
     * replaces the earlier entry.
     */
    public static HashMap map = new HashMap();

    /**
     * The first six constants follow the order of the type byte read from the card, 0 through 5;
     * only status-word errors in AnalyzeCardResponse set UnknownCard.
     */
    private enum CardType {
        NoCard,
        DriverCard,
        WorkshopCard,
        ControlCard,
        CompanyCard,
        ManufacturingCard,
        UnknownCard
    }

    private boolean masterReader;
    private boolean comSmartcard;

    /**
     * Placeholder node for when there are no readers: it has no terminal, so toString returns just
     * this localized name.
     */
    SmartCardReaderNode() {
        name = Main.messages.getString("NoSmartCardReaders");
        index = 0;
        localindex = 0;
    }

    SmartCardReaderNode(CardTerminal t, boolean com) {
        this(t, -1, com, false);
    }

    SmartCardReaderNode(CardTerminal t, boolean com, boolean master) {
        this(t, -1, com, master);
    }

    SmartCardReaderNode(CardTerminal t, int i, boolean com) {
        this(t, i, com, false);
    }

    /**
     * Only a non-master node with an index of zero or more opens its card at once, identifies it
     * and registers itself in map; master readers and nodes with index -1 stay unconnected. For a
     * com-port reader, localindex takes the reader's own number, which toString prefers over
     * index.
     */
    SmartCardReaderNode(CardTerminal t, int i, boolean com, boolean master) {
        terminal = t;
        index = i;
        name = terminal.getName();
        comSmartcard = com;
        if (com) {
            localindex = ((Smartcardio.comCardTerminal) terminal).getNumber();
        } else {
            localindex = 0;
        }
        masterReader = master;
        if (i > -1 && master == false) {
            if (Main.splash.isVisible()) {
                Main.splash.updateProgress(name + ": Read company card serial number.");
            }
            ConnectToCard();
            ReadCompanyCardSerialNumber();
            map.put(terminal.getName(), this);
        }
    }

    /**
     * While a terminal holds the lock, logs go to that terminal's logger; otherwise they go to the
     * application logger.
     */
    public Logger getLogger() {
        if (LockedTerminal == null) {
            return Main.getLogger();
        } else {
            return LockedTerminal.getLogger();
        }
    }

    public int getCardProtocol() {
        return CardProtocol;
    }

    /**
     * "*" lets the terminal pick any protocol the card supports.
     */
    public boolean ConnectToCard() {
        return ConnectToCard("*");
    }

    /**
     * Opens a session, records the negotiated protocol and resets the protocol guess. An absent
     * card clears errorString and returns false. Any CardException is mapped to an error string or
     * to a CardRemoved reset, after which Close runs and the method returns false.
     */
    public boolean ConnectToCard(String Protocol) {
        if (terminal == null) {
            return false;
        }
        try {
            if (!terminal.isCardPresent()) {
                errorString = null;
                return false;
            }
            card = terminal.connect(Protocol);
            getLogger().info("Connected to card :" + name + " with protocol: " + Protocol);
        } catch (CardException ex) {
            // The cause's message, a PC/SC error name, selects the reaction; a removed card and a
            // missing card both reset the node through CardRemoved instead of setting an error.
            switch (ex.getCause().getMessage()) {
                case "SCARD_W_REMOVED_CARD":
                case "Card has been disconnected":
                    getLogger().info("No card in the card reader.");
                    CardRemoved();
                    break;
                case "SCARD_W_UNRESPONSIVE_CARD":
                    // Card not responding to a reset (ATR)
                    setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), terminal.getName()));
                    getLogger().error(errorString);
                    break;
                case "SCARD_W_UNPOWERED_CARD":
                    // Card unpowered.
                    setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardUnpowered"), terminal.getName()));
                    getLogger().error(errorString);
                    break;
                case "SCARD_E_SHARING_VIOLATION":
                    // The card is in use by another application.
                    setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), terminal.getName()));
                    getLogger().error("Sharing violation", ex);
                    break;
                case "SCARD_E_PROTO_MISMATCH":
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
            Close();
            return false;
        }
        cardchannel = card.getBasicChannel();
        String protocol = card.getProtocol();
        // Example: a session on T=1 sets CardProtocol to 1, and getCommandResponseBytes compares
        // that value with the guessed sender protocol.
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
                getLogger().error("Unknown smart card protocol:" + name + ": {}", protocol);
                break;
        }
        // A successful connect clears any earlier error and forgets the guessed sender protocol,
        // so the commands that follow infer it again.
        errorString = null;
        DtcoProtocol = -1;
        return true;
    }

    public boolean RecconnectCard() {
        return RecconnectCard("*");
    }

    /**
     * When a card is held and present, disconnect(true) resets it before a new session is opened.
     * Otherwise, and only for com-port readers, a throwaway connect and reset is made; if no
     * reader is listed, the reader list and main window are refreshed instead, and the method
     * returns false if there is still no reader. A "No card present" failure closes the session
     * without setting an error. Every path that doesn't return early ends in ConnectToCard.
     */
    public boolean RecconnectCard(String Protocol) {
        try {            
            if (card != null && terminal.isCardPresent()) {
                card.disconnect(true);
            } else {
                if (Main.CardReaders.isComsmartcardio()) {
                    if (!SmartCardReaders.isNoreader()) {
                        card = terminal.connect(Protocol);
                        card.disconnect(true);
                    } else {
                        Main.CardReaders.UpdateSmartCardReaders();
                        if(SmartCardReaders.isNoreader()){
                            return false; 
                        }
                        Main.MainWindow.UpdateSmartCardReaders(SmartCardReaders.getRoot());
                    }
                }
            }
        } catch (CardException ex) {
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
     * Ends the session without resetting the card; the card field keeps its reference afterwards,
     * so the card == null checks elsewhere still pass.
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
     * Identifies the card. It selects the ICC file and reads the extended serial number, then
     * selects the tachograph application and reads the card type byte, and ends with a log entry
     * unless that byte marks a company card. Each select sets the file the next read uses, so the
     * steps cannot be reordered. Failures are logged rather than thrown.
     */
    public void ReadCompanyCardSerialNumber() {
        if (card == null) {
            return;
        }
        byte[] send, resp, ret = null;
        try {
            /* Select EF ICC */
            send = new byte[]{0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x00, 0x02};
            resp = getCommandResponseBytes(send, getLogger());
            // On file-not-found, AnalyzeCardResponse may already have reconnected and re-run this
            // method, so while retries remain this call just returns; the failure is logged only
            // once the count reaches the limit.
            if (!AnalyzeCardResponse(resp)) {
                if (errorcount < ERROR_COUNT) {
                    return;
                }
                throw new Exception("Select EF ICC : " + Globals.getHexString(resp));
            }
            /* Read Card_Extended_Serial_Number */
            send = new byte[]{0x00, (byte) 0xB0, 0x00, 0x01, 0x08};
            resp = getCommandResponseBytes(send, getLogger());
            if (!AnalyzeCardResponse(resp)) {
                throw new Exception("Read cardExtendedSerialNumber : " + Globals.getHexString(resp));
            }
            // The last two bytes are the status word; example: a 10-byte answer leaves 8 serial
            // bytes.
            ret = new byte[resp.length - 2];
            System.arraycopy(resp, 0, ret, 0, resp.length - 2);
            /* Select DF.Tacho */
            send = new byte[]{0x00, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F};
            resp = getCommandResponseBytes(send, getLogger());
            if (!AnalyzeCardResponse(resp)) {
                throw new Exception("Select Tacho : " + Globals.getHexString(resp));
            }
            /* Select EF.Application Information */
            send = new byte[]{0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x05, 0x01};
            resp = getCommandResponseBytes(send, getLogger());
            if (!AnalyzeCardResponse(resp)) {
                throw new Exception("Select Application Information : " + Globals.getHexString(resp));
            }
            /* Read Card_Identification.Card_Number.Type_Of_Tacho_Card_Id  */
            send = new byte[]{0x00, (byte) 0xB0, 0x00, 0x00, 0x01};
            resp = getCommandResponseBytes(send, getLogger());
            if (!AnalyzeCardResponse(resp)) {
                throw new Exception("Read typeofCardId : " + Globals.getHexString(resp));
            }
            // Example: a type byte of 4 sets CompanyCard and passes the check below; 1 sets
            // DriverCard and ends in the "No Company Card" log; a value above 5 leaves cardtype as
            // it was.
            switch (resp[0]) {
                case 0:
                    cardtype = CardType.NoCard;
                    break;
                case 1:
                    cardtype = CardType.DriverCard;
                    break;
                case 2:
                    cardtype = CardType.WorkshopCard;
                    break;
                case 3:
                    cardtype = CardType.ControlCard;
                    break;
                case 4:
                    cardtype = CardType.CompanyCard;
                    break;
                case 5:
                    cardtype = CardType.ManufacturingCard;
                    break;
                default:
                    break;
            }
            if (resp[0] != 4) {
                throw new Exception("No Company Card : " + cardtype.toString() + " : " + Globals.getHexString(resp));
            }
        } catch (Exception ex) {
            // A card of another kind is an expected outcome, so it is logged without a stack
            // trace.
            if (ex.getMessage().startsWith("No Company Card :")) {
                getLogger().info(ex.getMessage());
            } else {
                getLogger().info(ex.getMessage(), ex);
            }
        } finally {
            // The finally block runs on every exit, including the early return: an unread type
            // becomes NoCard, and a serial that was read is used to find a known company card.
            if (cardtype == null) {
                cardtype = CardType.NoCard;
            }
            // cardnumber is replaced only when the serial was read; after a failed read it keeps
            // its previous value.
            if (ret != null) {
                cardnumber = new byte[ret.length];
                System.arraycopy(ret, 0, cardnumber, 0, ret.length);
            }
            String serialstring = Globals.getHexString(cardnumber);
            // A serial found in CompanyCard.map binds that record to this reader and to its
            // company; an unknown serial clears companycard, which makes isUnknownCompanyCard true
            // for a company-type card.
            if (CompanyCard.map.containsKey(serialstring)) {
                companycard = (CompanyCard) CompanyCard.map.get(serialstring);
                if (companycard != null) {
                    companycard.setReader(this);
                    assignCompanyToCompanyCard();
                }
            } else {
                companycard = null;
            }
        }
    }

    /**
     * Assign this company card to company
     */
    private void assignCompanyToCompanyCard() {
        Company company = Company.getCompanybyId(companycard.getCompanyid());
        if (company != null) {
            company.addCompanyCard(companycard);
            // The company is updated in every case; its tree node is redrawn only for a
            // company-type card and only when a main window exists.
            if (isKnownCompanyCard() && Main.MainWindow != null) {
                ((DefaultTreeModel) Main.MainWindow.getCompanyTreeJtree().getModel()).nodeChanged(company);
            }
        }
    }

    /**
     * Reads the identification file of the tachograph application and returns its data without the
     * status word, or null. A not-found answer to the select and a not-authorized answer to the
     * read both return null with an info log, since the log text treats them as a first-generation
     * card. Any other failure is logged and also returns null.
     */
    public byte[] ReadEFIdentificationCompanyData() {
        if (card == null) {
            return null;
        }
        // doar pt generatia a 2-a 052o

        try {
            // SELECT DF Tahcograph 
            byte[] SelectTacho = {(byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x0C, (byte) 0x06, (byte) 0xFF, (byte) 0x54, (byte) 0x41, (byte) 0x43, (byte) 0x48, (byte) 0x4F};
            byte[] resp = getCommandResponseBytes(SelectTacho, getLogger());
            if (!AnalyzeCardResponse(resp)) {
                throw new Exception("Select DF.Tachograph failed: " + Globals.getHexString(resp));
            }

            // Select EF.Identification (0520)
            byte[] SelectEF0520Identification = {(byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02, (byte) 0x05, (byte) 0x20};
            resp = getCommandResponseBytes(SelectEF0520Identification, getLogger());
            if (resp.length >= 2 && resp[resp.length - 2] == 0x6A && resp[resp.length - 1] == (byte) 0x82) {
                getLogger().info("EF.Identification (0520) not found on this card. Possibly Generation 1.");
                return null;
            }
            if (!AnalyzeCardResponse(resp)) {
                throw new Exception("Select EF.Identification failed: " + Globals.getHexString(resp));
            }
            // Read EF.Identification (0520)
            byte[] ReadEF0520Identification = {(byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x8B};
            resp = getCommandResponseBytes(ReadEF0520Identification, getLogger());

            if (resp.length >= 2 && resp[resp.length - 2] == 0x69 && resp[resp.length - 1] == (byte) 0x82) {
                getLogger().info("EF.Identification (0520) not authorized. Possibly Generation 1.");
                return null;
            }
            if (!AnalyzeCardResponse(resp)) {
                throw new Exception("Read EF.Identification failed: " + Globals.getHexString(resp));

            }
            byte[] data = new byte[resp.length - 2];
            System.arraycopy(resp, 0, data, 0, data.length);
            return data;
        } catch (Exception ex) {
            getLogger().info("Failed to read EF.Identification", ex);
        }
        return null;

    }

    /**
     * Sends one command and returns the raw answer with its status word, or null when sending
     * fails. First it pads some commands with a trailing 0x00. It then guesses from the command's
     * length which protocol the sender formatted it for. When that guess differs from the card's
     * protocol, it either answers locally or splits the exchange, so a sender written for one
     * protocol still works with a card on the other. Dad is always 0 and serves as the array
     * offset.
     */
    public byte[] getCommandResponseBytes(byte[] Comand, Logger log) {
        byte Dad = 0;
        byte[] Answer;

        // A leading 0x20 byte is dropped, so the checks below and the send see the command itself.
        if (Comand[0] == 0x20) {
            Comand = Arrays.copyOfRange(Comand, 1, Comand.length);
        }
        // A command with 0x86 as its second byte and no trailing 0x00 gets one appended and is
        // sent at once; example: a 10-byte command goes out as 11 bytes. This check also runs in
        // DIRECT mode.
        if (Comand[1] == (byte) 0x86 && Comand[Comand.length - 1] != (byte) 0x00) {
            T0T1Buffer = new byte[Comand.length + 1];
            System.arraycopy(Comand, 0, T0T1Buffer, 0, Comand.length);
            T0T1Buffer[Comand.length] = (byte) 0x00;
            Answer = sendCardData(T0T1Buffer, Dad, T0T1Buffer.length);
            log.info("Missing 00 from end of general authenticate.");
            log.info("Send to card :{}", Globals.getHexString(T0T1Buffer));
            log.info("Received from card :{}", Globals.getHexString(Answer));
            return Answer;
        }

        // A secure-messaging select (class 0x0C, instruction 0xA4, P1 0x04 or 0x02, P2 0x0C) with
        // no trailing 0x00 gets one appended, except in DIRECT mode.
        if (CardProtocol != 2 && Comand[0] == (byte) 0x0C && Comand[1] == (byte) 0xA4
                && (Comand[2] == (byte) 0x04 || Comand[2] == (byte) 0x02)
                && Comand[3] == (byte) 0x0C && Comand[Comand.length - 1] != (byte) 0x00) {
            T0T1Buffer = new byte[Comand.length + 1];
            System.arraycopy(Comand, 0, T0T1Buffer, 0, Comand.length);
            T0T1Buffer[Comand.length] = (byte) 0x00;
            Answer = sendCardData(T0T1Buffer, Dad, Comand.length + 1);
            log.info("Missing 00 from end of secure messaging select");
            log.info("Send to card :{}", Globals.getHexString(T0T1Buffer));
            log.info("Received from card :{}", Globals.getHexString(Answer));
            return Answer;
        }
        // A class 0x0C update with instruction 0xD6 and no trailing 0x00 is padded the same way,
        // again except in DIRECT mode.
        if (CardProtocol != 2 && Comand[0] == (byte) 0x0C && Comand[1] == (byte) 0xD6
                && Comand[Comand.length - 1] != (byte) 0x00) {
            T0T1Buffer = new byte[Comand.length + 1];
            System.arraycopy(Comand, 0, T0T1Buffer, 0, Comand.length);
            T0T1Buffer[Comand.length] = (byte) 0x00;
            Answer = sendCardData(T0T1Buffer, Dad, Comand.length + 1);
            log.info("Missing 00 from end of secure messaging update binary");
            log.info("Send to card :{}", Globals.getHexString(T0T1Buffer));
            log.info("Received from card :{}", Globals.getHexString(Answer));
            return Answer;
        }

        // A command whose class is not 0x0C and whose instruction is not 0x88, 0xC0 or 0xD6 is
        // sent unchanged; only the remaining commands reach the protocol handling below.
        if (Comand[1] != (byte) 0x88 && Comand[1] != (byte) 0xC0 && Comand[1] != (byte) 0xD6
                && Comand[0] != (byte) 0x0C) {
            Answer = sendCardData(Comand, Dad, Comand.length);
            log.info("Send to card :{}", Globals.getHexString(Comand));
            log.info("Received from card :{}", Globals.getHexString(Answer));
            return Answer;
        }

        // The guess comes from the length: a 0x00 0x88 command of 21 bytes means 0 and one of 22
        // bytes means 1. Any other length copies CardProtocol only when that is 1; otherwise the
        // previous guess stays.
        if (Comand[0] == (byte) 0x00 && Comand[1] == (byte) 0x88) {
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
        } else {
            // For class 0x0C reads the same rule covers several lengths: 14, 18, 22 or 26 bytes
            // give 0, and one byte more gives 1.
            if (Comand[0] == (byte) 0x0C && Comand[1] == (byte) 0xB0) {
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
            } else {
                // For class 0x0C updates, the byte at index 6 plus 13 is the length without a
                // trailing byte; example: Comand[6] of 4 with a 17-byte command gives 0, and with
                // an 18-byte command gives 1.
                if (Comand[0] == (byte) 0x0C && Comand[1] == (byte) 0xD6) {
                    if (Comand[6] + 13 == Comand.length) {
                        DtcoProtocol = 0;
                    } else {
                        DtcoProtocol = 1;
                    }
                }
            }
        }

        // Adaptation happens only when a guess exists and differs from the card's protocol;
        // otherwise the command goes out unchanged at the end.
        if (CardProtocol != DtcoProtocol && DtcoProtocol != -1) {
            if (DtcoProtocol == 0 && CardProtocol == 1) {
                // A 0xC0 fetch that follows a buffered command sends the buffered copy instead, so
                // the card receives the original command once and in its padded form; with nothing
                // buffered, the 0xC0 command itself is sent.
                if (Comand[1] == (byte) 0xC0) {
                    if (T0T1Buffer == null) {
                        Answer = sendCardData(Comand, Dad, Comand.length);
                        log.info("Send on protocol : {} to card : {}", Integer.toString(CardProtocol), Globals.getHexString(Comand));
                    } else {
                        Answer = sendCardData(T0T1Buffer, Dad, T0T1Buffer.length);
                        log.info("Send on protocol : {} to card : {}", Integer.toString(CardProtocol), Globals.getHexString(T0T1Buffer));
                    }
                    log.info("Received on protocol : {} from card : {}", Integer.toString(DtcoProtocol), Globals.getHexString(Answer));
                    return Answer;
                } else {
                    // Other commands are not sent yet. A copy with one extra byte is kept in
                    // T0T1Buffer, and a two-byte answer starting with 0x61 is built without
                    // contacting the card, giving the sender the length to fetch next. Example: a
                    // 0x88 command is buffered with a trailing 0x80 and answered 0x61 0x80; a 0xB0
                    // read is answered 0x61 followed by its byte at index 7.
                    T0T1Buffer = new byte[Comand.length + 1];
                    System.arraycopy(Comand, 0, T0T1Buffer, 0, Comand.length);
                    Answer = new byte[2];
                    Answer[0] = (byte) 0x61;
                    if (Comand[1] == (byte) 0x88) {
                        T0T1Buffer[Comand.length] = (byte) 0x80;
                        Answer[1] = (byte) 0x80;
                    } else {
                        if (Comand[1] == (byte) 0xB0) {
                            T0T1Buffer[Comand.length] = (byte) 0x00;
                            Answer[1] = Comand[7];
                        } else if (Comand[1] == (byte) 0xD6) {
                            T0T1Buffer[Comand.length] = (byte) 0x00;
                            Answer[1] = (byte) 0x0a;
                        }
                    }
                    log.info("Send on protocol : {} to card : {}", Integer.toString(CardProtocol), Globals.getHexString(Comand));
                    log.info("Received on protocol : {} from card : {}", Integer.toString(DtcoProtocol), Globals.getHexString(Answer));
                    return Answer;
                }
            } else if (DtcoProtocol == 1 && CardProtocol == 0) {
                if (Comand[1] == (byte) 0x88 || Comand[1] == (byte) 0xB0) {

                    Answer = sendCardData(Comand, Dad, Comand.length - 1);
                    log.info("Send on protocol : {} to card : {}", Integer.toString(CardProtocol), Globals.getHexString(Comand, Dad, Comand.length - 1));
                    if (Answer != null) {
                        log.info("Received on protocol : {} from card : {}", Integer.toString(DtcoProtocol), Globals.getHexString(Answer));
                    }

                } else {
                    log.error("No answer.");
                    Answer = new byte[2];
                }
                // A 0x61 status means data is waiting on the card. The caller's array is
                // overwritten in place with a five-byte 0xC0 fetch whose length is the answer's
                // byte at index 1, and the answer to that fetch is returned instead.
                if (Answer != null && Answer.length >= 2 && Answer[Answer.length - 2] == (byte) 0x61) {
                    Comand[0] = (byte) 0x00;
                    Comand[1] = (byte) 0xC0;
                    Comand[2] = (byte) 0x00;
                    Comand[3] = (byte) 0x00;
                    Comand[4] = Answer[1];

                    Dad = 0;
                    Answer = sendCardData(Comand, Dad, 5);

                    log.info("Send on protocol : {} to card : {}", Integer.toString(CardProtocol), Globals.getHexString(Comand, Dad, 5));
                    if (Answer != null) {
                        log.info("Received on protocol : {} from card : {}", Integer.toString(DtcoProtocol), Globals.getHexString(Answer));
                    }
                }
                return Answer;
            } else if (CardProtocol == 2) {
                Answer = sendCardData(Comand, Dad, Comand.length);
                log.info("Send on protocol : {} to card : {}", Integer.toString(CardProtocol), Globals.getHexString(Comand));
                log.info("Received on protocol : {} from card : {}", Integer.toString(DtcoProtocol), Globals.getHexString(Answer));
                return Answer;
            } else {
                return null;
            }
        } else {
            Answer = sendCardData(Comand, Dad, Comand.length);
            log.info("Send on protocol : {} to card : {}", Integer.toString(CardProtocol), Globals.getHexString(Comand));
            log.info("Received on protocol : {} from card : {}", Integer.toString(DtcoProtocol), Globals.getHexString(Answer));
            return Answer;
        }        
    }

    /**
     * Transmits apdu[offset, offset + len) and returns the whole answer, including the status
     * word. On failure, the cause's message selects the reaction. Errors marked for retry raise
     * errorcount, reconnect and call this method again, so at most ERROR_COUNT retries happen
     * before null is returned; a removed card, an unresponsive card and a sharing violation return
     * null without a retry.
     */
    private byte[] sendCardData(byte[] apdu, int offset, int len) {
        boolean error = false;
        String messagecause;
        try {
            ResponseAPDU r = cardchannel.transmit(new CommandAPDU(apdu, offset, len));
            return r.getBytes();
        } catch (CardException | IllegalStateException ex) {
            // When there is no cause, the exception's own message is the one matched below.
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
                    // Card did not respond to a ATR request
                    // The smart card might have been removed, or the reset failed.
                    setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), terminal.getName()));
                    getLogger().error(errorString);
                    Globals.showMessageDialogCountDown(parent,
                            Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), terminal.getName()),
                            Main.messages.getString("SmartCardNotRespondToResetTitle"), JOptionPane.ERROR_MESSAGE, 60);
                    break;
                case "SCARD_E_SHARING_VIOLATION":
                    // The card is in use by another application.
                    getLogger().error("Sharing violation", ex);
                    setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), terminal.getName()));
                    Globals.showMessageDialog(parent,
                            Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), terminal.getName()),
                            Main.messages.getString("SmartCardReaderWarning"), JOptionPane.WARNING_MESSAGE);
                    break;
                case "SCARD_E_NO_READERS_AVAILABLE": // no smart card reader available
                    Main.setMessage(Messages.MessageType.Warning, Globals.Stringformat(Main.messages.getString("PleaseInsertTheCompanyCard"), companycard.getCompanyCard()));
                    break;
                // Handle and communication failures record the error and set errorcount to the
                // limit, so the retry check below is skipped and null is returned at once.
                case "WINDOWS_ERROR_INVALID_HANDLE":
                case "SCARD_E_INVALID_HANDLE":
                case "SCARD_F_COMM_ERROR":
                    if (comSmartcard) {
                        messagecause = messagecause + " : " + ((Smartcardio.comCardTerminal) terminal).getEventState().toString();
                    }
                    setErrorString(messagecause);
                    getLogger().error(messagecause);
                    error = true;
                    errorcount = ERROR_COUNT;
                    break;
                // Lost-data errors, like unknown ones in the default case, are retried through
                // RecconnectCard while errorcount is below ERROR_COUNT.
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
            // Example: starting from errorcount 0, a card that keeps losing data is retried five
            // times, and the sixth failure returns null.
            if (error == true && errorcount < ERROR_COUNT) {
                errorcount++;
                RecconnectCard();
                return sendCardData(apdu, offset, len);
            }
            return null;
        }
    }

    /**
     * Returns true only for status 0x90 0x00 in the last two bytes; every other status returns
     * false, some after side effects. While retries remain, file-not-found reconnects and re-runs
     * ReadCompanyCardSerialNumber, even when the failing command came from another sequence; at
     * the limit it sets an error and marks the card unknown.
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
            case (byte) 0x6a:
                switch (resp[swstart + 1]) {
                    case (byte) 0x82:
                        getLogger().error("File not found.");
                        if (errorcount < ERROR_COUNT) {
                            errorcount++;
                            RecconnectCard();
                            ReadCompanyCardSerialNumber();
                        } else {
                            setErrorString(Main.messages.getString("FileNotFound"));
                            cardtype = CardType.UnknownCard;
                        }
                        break;
                    case (byte) 0x86:
                        getLogger().error("Wrong parameters P1-P2");
                        setErrorString(Main.messages.getString("WrongParameters"));
                        cardtype = CardType.UnknownCard;
                        break;
                    case (byte) 0x88:
                        // 0x88 Referenced data not found
                        getLogger().error("Referenced data not found");
                        setErrorString(Main.messages.getString("ReferencedDataNotFound"));
                        cardtype = CardType.UnknownCard;
                        break;
                    default:
                        break;
                }
            // The 0x6A cases fall through to here, so every one of them returns false.
            default:
                return false;
        }
        return false;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds the label for the reader tree. Master readers and the placeholder show their name,
     * and terminal-less numbered nodes add their index. Without a known company card, the card
     * kind and serial appear in angle brackets after the reader number. A known company card shows
     * the company name, number and card number, plus a mark if expired.
     */
    @Override
    public String toString() {
        if (masterReader) {
            return name;
        } else if (terminal == null) {
            if (index == 0) {
                return name;
            } else {
                return name + " - " + index;
            }
        } else if (companycard == null) {
            String ret = name;
            if (cardtype != null && cardtype != CardType.NoCard) {
                // Example: localindex 3 with a driver card gives "3 - <", the DriverCard text, " -
                // ", the hex serial and ">"; with both indexes at 0 no number prefix is written.
                ret = (index > 0 || localindex > 0) ? ((localindex > 0 ? localindex : index) + " - ") : "";

                switch (cardtype) {
                    case DriverCard:
                        ret += ("<" + Main.messages.getString("DriverCard"));
                        break;
                    case WorkshopCard:
                        ret += ("<" + Main.messages.getString("WorkshopCard"));
                        break;
                    case ControlCard:
                        ret += ("<" + Main.messages.getString("ControlCard"));
                        break;
                    case CompanyCard:
                        ret += ("<" + Main.messages.getString("UnknownCompanyCard"));
                        break;
                    case ManufacturingCard:
                        ret += ("<" + Main.messages.getString("ManufacturingCard"));
                        break;
                    case UnknownCard:
                        ret += ("<" + name + " " + Main.messages.getString("UnknownCard"));
                        break;
                }
                if (getCardnumberString().length() > 0) {
                    ret += " - " + getCardnumberString();
                }
                ret += ">";
            } else {
                // With no card type, or NoCard, the label is the reader name, the index and the
                // NoCard text.
                ret = name + " - " + index + " - " + Main.messages.getString("NoCard");
            }
            return ret;
        } else {
            String ret;
            Company comp = Company.getCompanybyId(companycard.getCompanyid());
            if (comp == null) {
                ret = Main.messages.getString("UnknownCompanyCard");
            } else {
                ret = comp.getName();
            }
            ret += (index > 0 || localindex > 0) ? (" - " + (localindex > 0 ? localindex : index)) : "";
            ret += (" - " + companycard.getCompanyCard());

            if (isExpiredCompanyCard()) {
                ret += (" - " + Main.messages.getString("CompanyCardExpired"));
            }
            return ret;
        }
    }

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
     * by expiry date (compare with current time)
     */
    public boolean isExpiredCompanyCard() {
        if (isKnownCompanyCard()) {
            return companycard.isCardExpired();
        }
        else return false;
    }

    /**
     * A known company card counts as expiring when its expiry time in milliseconds falls before
     * now plus 30 days, so a card that has already expired qualifies too.
     */
    public boolean isExpiringCompanyCard() {
        // The expiry must be above this lower bound, so an unset or zero date is not reported as
        // expiring.
        if (isKnownCompanyCard() && companycard.getCardExpiryDate() > 315532800000L && companycard.getCardExpiryDate() < System.currentTimeMillis() + 30 * Globals.ONEDAYmS) {
            return true;
        }
        return false;
    }

    /**
     * Unknown means the type byte said company card but the serial is not in CompanyCard.map;
     * isKnownCompanyCard below needs both the type and a record.
     */
    public boolean isUnknownCompanyCard() {
        if (companycard == null && cardtype == CardType.CompanyCard) {
            return true;
        }
        return false;
    }

    public boolean isKnownCompanyCard() {
        if (companycard != null && cardtype == CardType.CompanyCard) {
            return true;
        }
        return false;
    }

    /**
     * True for a card of any other kind, UnknownCard included; false while the type is unread or
     * NoCard.
     */
    public boolean isNotCompanyCard() {
        if (cardtype != null && cardtype != CardType.CompanyCard && cardtype != CardType.NoCard) {
            return true;
        }
        return false;
    }

    public boolean hasError() {
        if (errorString != null) {
            return true;
        }
        return false;
    }

    /**
     * Needs a session; card is null until the first successful connect.
     */
    public byte[] getATRBytes() {
        return card.getATR().getBytes();
    }

    /**
     * Reports whether a card is present, not whether a session is open. On failure the cause's
     * message decides: a lost reader or a stopped service refreshes the reader list and resets the
     * node through CardRemoved. Every failure returns false.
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
                    // The smart card might have been removed, or the reset failed.
                    setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), terminal.getName()));
                    getLogger().error(errorString);
                    break;
                case "SCARD_E_UNKNOWN_READER":
                    getLogger().warn("SCARD_E_UNKNOWN_READER");
                    Main.CardReaders.UpdateSmartCardReaders();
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
                    Main.CardReaders.UpdateSmartCardReaders();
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
                    CardRemoved();
                    Main.CardReaders.UpdateSmartCardReaders();
                    break;
                case "SCARD_E_SERVICE_STOPPED":
                    getLogger().warn("SCARD_E_SERVICE_STOPPED");
                    Main.setMessage(Messages.MessageType.Critical, Main.messages.getString("SmartCardReaderServiceStopped"));
                    Main.CardReaders.UpdateSmartCardReaders();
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
     * Lock the card if it is free or already locked to this terminal. Log if it fails.
     */
    public boolean setWorking(Terminal t) {
        // The retry budget restarts on every lock attempt, even one that fails.
        ClearErrorCount();
        if (working == false) {
            LockedTerminal = t;
            working = true;
            if (Main.Mainconnection != null) {
                Main.Mainconnection.AddCompanyCardChange(this);
            }
            if (Main.MainWindow != null) {
                Main.MainWindow.updateSmartCardReaderJtree();
            }
            getLogger().info("Locked Company Card: " + getCardnumberString());
            return true;
        } else {
            // A lock request from the current owner succeeds without changing anything.
            if (t == LockedTerminal) {
                return true;
            }
            getLogger().error("Smart Card locked to another terminal: {}. We tried to access it from: {}", LockedTerminal.getID(), t.getID());
            return false;
        }
    }

    public Terminal getWroking() {
        return LockedTerminal;
    }

    /**
     * Only the owning terminal can release the lock; a call from any other terminal does nothing.
     */
    public void clearWorking(Terminal t) {
        if (LockedTerminal == t) {
            getLogger().info("Unlocked Company Card: " + getCardnumberString());
            working = false;
            LockedTerminal = null;
            if (Main.Mainconnection != null) {
                Main.Mainconnection.AddCompanyCardChange(this);
            }
            if (Main.MainWindow != null) {
                Main.MainWindow.updateSmartCardReaderJtree();
            }
        }
    }

    /**
     * A reader is free for a terminal only when it has a company card record. With checkcard, an
     * absent card triggers a reconnect and returns false for this call. A working flag with no
     * owner is cleared and counts as free; otherwise only the owner sees the reader as free.
     */
    public boolean isFree(Terminal t, boolean checkcard) {
        if (companycard != null) {
            if (checkcard) {
                if (!isCardConnected()) {
                    getLogger().info("Card not connected recconect.");
                    RecconnectCard();
                    return false;
                }
            }
            if (working) {
                if (LockedTerminal == null) {
                    working = false;
                    return true;
                } else {
                    return LockedTerminal.equals(t);
                }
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
     * Each change, including clearing the error with null, is passed to
     * Main.Mainconnection.AddCompanyCardChange, which receives this node.
     */
    public void setErrorString(String error) {
        errorString = error;
        if (Main.Mainconnection != null) {
            Main.Mainconnection.AddCompanyCardChange(this);
        }
    }

    /**
     * Runs connect, identify and relabel on a new thread, so the card I/O does not block the
     * caller. The order matters: reading needs an open session, and the label depends on what was
     * read.
     */
    public void CardInserted() {
        Thread cardInsertedThread = new Thread(() -> {
            ConnectToCard();
            ReadCompanyCardSerialNumber();
            setUserObject(toString());
            if (Main.MainWindow != null) {
                Main.MainWindow.UpdateSmartCardReaders(this);
            }
        });
        cardInsertedThread.start();
    }

    /**
     * The company is looked up before companycard is cleared, because it is found by the card's
     * company id. All card state, the lock and the error are then reset, and the tree label is
     * rebuilt.
     */
    public void CardRemoved() {
        Company company = null;
        if (isKnownCompanyCard()) {
            company = Company.getCompanybyId(companycard.getCompanyid());
            if (company != null)
                company.removeCompanyCard(companycard);
        }

        working = false;
        LockedTerminal = null;
        cardtype = CardType.NoCard;
        companycard = null;
        cardnumber = null;
        errorString = null;
        setUserObject(toString());
        if (Main.MainWindow != null) {
            Main.MainWindow.UpdateSmartCardReaders(this);
        }

        if (company != null && Main.MainWindow != null) {
            ((DefaultTreeModel) Main.MainWindow.getCompanyTreeJtree().getModel()).nodeChanged(company);
        }
    }

    public void ClearErrorCount() {
        errorcount = 0;
    }

    /**
     * Builds a fixed 29-byte status record: one state byte, a 4-byte company id, 8 serial bytes
     * and 16 bytes of company card number, 1 + 4 + 8 + 16 = 29. States are tested in priority
     * order, so a reader with an error reports 0x04 even while working, the same byte as an
     * unknown company card.
     */
    public byte[] getSmartCardChange() {
        byte[] ret = new byte[29];
        int i = 0;
        if (hasError()) {
            ret[i] = 0x04; // Reader with Error
        } else if (isUnknownCompanyCard()) {
            ret[i] = 0x04; // Unknown Company Card
        } else if (isNotCompanyCard()) {
            ret[i] = 0x05; // Not Company Card
        } else if (working) {
            ret[i] = 0x03; // Reader Working
        } else if (isCardConnected()) {
            ret[i] = 0x01; // Free Reader with Card 
        } else {
            ret[i] = 0x00; // Free Reader without Card
        }
        i++;
        try {
            // With no company record but a serial of at least 8 bytes, the id bytes stay zero and
            // the serial starts at offset 5; otherwise everything after the state byte stays zero.
            // The card number string is encoded with the platform default charset, and a failure
            // part way leaves a partly filled record.
            if (companycard != null && companycard.getCompanySerialNumber().length >= 8 && companycard.getCompanyCard().length() >= 16) {
                Globals.WriteLongToArray(companycard.getCompanyid(), ret, i);
                i += 4;
                System.arraycopy(companycard.getCompanySerialNumber(), 0, ret, i, 8);
                i += 8;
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
     * Returns the company id of a present, known company card whose card number matches the given
     * one in its first 13 characters, or -1 when none matches. Both the argument and each stored
     * number need at least 13 characters, or substring throws.
     */
    public static int getCompanyIdFromCompanyCardNumber(String cardNumber) {
        Main.getLogger().info("cardNumber: " + cardNumber + " substring(0, 13): " + cardNumber.substring(0, 13));
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry thisEntry = (Map.Entry) it.next();
            SmartCardReaderNode screader = (SmartCardReaderNode) thisEntry.getValue();
            if (screader != null && screader.getCompanycard() != null) {

                Main.getLogger().info("getCardnumberString:" + screader.getCompanycard().getCardNumber() + " substring(0, 13): " + screader.getCompanycard().getCardNumber().substring(0, 13) + " isCardConnected: " + screader.isCardConnected() + " isKnownCompanyCard: " + screader.isKnownCompanyCard());

                if (screader.isCardConnected() && screader.isKnownCompanyCard()) {
                    if (screader.getCompanycard().getCardNumber().substring(0, 13).equals(cardNumber.substring(0, 13))) {
                        return screader.getCompanycard().getCompanyid();
                    }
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
     * Card hotel commands apply only to a master com-port reader; for other readers this does
     * nothing, and refreshSmartCardHotel returns false.
     */
    public void restartSmartCardHotel() {
        if (isMasterReader() && isComSmartcard()) {
            ((Smartcardio.comCardTerminal) terminal).restartCardHotel();
        }
    }
    
    public boolean refreshSmartCardHotel() {
        if (isMasterReader() && isComSmartcard()) {
            return ((Smartcardio.comCardTerminal) terminal).refreshSmartCardHotel();
        }
        return false;
    }
    
    /**
     * A reader that is not on a com port returns a fixed text as bytes in place of a firmware
     * version.
     */
    public byte[] readFWVersion() {
        if (!isComSmartcard()) {
            return "No Comport Card Hotel.".getBytes();
        }
        return((Smartcardio.comCardTerminal) terminal).readFWVersion();
    }

    public boolean isTachoSafeCardHotel() {
        if (isMasterReader() && isComSmartcard()) {
            return((Smartcardio.comCardTerminal) terminal).isTachoSafeCardHotel();
        }
        return false;
    }

}
