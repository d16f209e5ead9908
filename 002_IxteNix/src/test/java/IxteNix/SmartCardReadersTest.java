/*
 * Drives SmartCardReaders end to end against a simulated reader bench. start writes a card and
 * reader data file, makes StandInProvider's StandIn type the smartcardio default, and fills the
 * Main statics before SmartCardReaders and Mainwindow are created. Every test works on the one
 * reader tree held by SmartCardReaders.getRoot(), and the tests run in @Order because later ones
 * depend on card moves that earlier ones made through Bench commands; for example, test 5 starts
 * from the known card that test 3 put into reader C. await polls, because reader changes arrive
 * asynchronously.
 */
package IxteNix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

import javax.swing.tree.DefaultTreeCellRenderer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.cards.Bench;
import standin.cards.StandInProvider;

/**
 * The card readers through SmartCardReaders on the card-reader stand-in (readers A with the known
 * company card, B with a driver card on T=0, C empty) and the COM library stand-in (a hotel whose
 * slot 1 holds an unknown company card). Needs a display (Xvfb) for the splash and main window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SmartCardReadersTest {

    /**
     * Eight-byte serial of the one company card registered in start; test 2 expects it in bytes 5
     * to 12 of reader A's change record.
     */
    static final byte[] KNOWN = {1, 2, 3, 4, 5, 6, 7, 1};
    /**
     * Status word 90 00, which ISO 7816 uses for a successful command.
     */
    static final byte[] OK = {(byte) 0x90, 0};
    /**
     * SELECT (INS A4) by file identifier; P2 0x0C asks for no response data, so a success returns
     * only the status word.
     */
    static final byte[] SELECT_EF_ICC = {0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x00, 0x02};
    /**
     * Shared so later tests can check which cards the company currently holds.
     */
    static Company company;

    @BeforeAll
    static void start() throws Exception {
        // Each record is semicolon-separated with its kind first; the readers are listed A, B, C
        // and then the hotel, and child(i) indexes assume that order; reader C has an empty card
        // field and so starts empty.
        Path data = Files.createTempFile("cards", ".txt");
        Files.write(data, Arrays.asList("company;1;0;Demo Transport", "companycard;C000000000000101;1;1;0102030405060701",
                "companycard;C000000000000102;1;0;0102030405060702", "drivercard;D000000000000101;1;Smith;John",
                "company;3;0;Former Transport", "companycard;C000000000000103;3;1;0102030405060703",
                "reader;Reader A;C000000000000101;T=1", "reader;Reader B;D000000000000101;T=0", "reader;Reader C;;T=1",
                "hotel;Hotel;C000000000000102;"), StandardCharsets.UTF_8);
        // The bench reads its data file from this property, and the second property turns its
        // console option off.
        System.setProperty(Bench.DATA, data.toString());
        System.setProperty(Bench.DATA + ".console", "false");
        // With this property and the provider added next, TerminalFactory resolves to the StandIn
        // type; both are in place before SmartCardReaders is created at the end of start.
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "StandIn");
        Security.addProvider(new StandInProvider());
        // Loaded first because the node texts asserted below are built from this bundle.
        Main.messages = ResourceBundle.getBundle("Language/Language");
        Main.splash = new ProgressScreen();
        Main.Mainconnection = new MainConnection();
        // the company and its known card as the server's lists load them
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Company record in the stream form Company's constructor reads: int id 1, int 0, then the
        // name ending in a newline; id 1 matches the company field of the known card.
        d.writeInt(1);
        d.writeInt(0);
        d.write("Demo Transport\n".getBytes(StandardCharsets.UTF_8));
        company = new Company(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
        Main.MainCompany = company;
        // Only this card (serial KNOWN, company 1) is registered before SmartCardReaders is built,
        // so reader A's card can be matched, while the hotel's card with serial ending 02 stays
        // unknown.
        new CompanyCard(KNOWN, "C000000000000101", 1);
        Main.CardReaders = new SmartCardReaders();
        Main.MainWindow = new Mainwindow();
    }

    /**
     * Top-level reader node i of the shared tree.
     */
    static SmartCardReaderNode child(int i) {
        return (SmartCardReaderNode) SmartCardReaders.getRoot().getChildAt(i);
    }

    /**
     * Polls every 100 ms for at most 100 rounds, about 10 seconds, then asserts once more so a
     * timeout fails the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Asks the tree's renderer for node as unselected, expanded and unfocused at row 0, and
     * returns its non-selection background, which carries the state colour.
     */
    static Color colour(SmartCardReaderTree tree, SmartCardReaderNode node) {
        return ((DefaultTreeCellRenderer) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, true,
                node.isLeaf(), 0, false)).getBackgroundNonSelectionColor();
    }

    @Test
    @Order(1)
    void treeShowsReadersAndCards() {
        SmartCardReaderNode a = child(0), b = child(1), c = child(2), hotel = child(3);
        assertEquals(4, SmartCardReaders.getRoot().getChildCount());
        // Reader A's text is company name, reader number and card number; B shows number and card
        // kind in angle brackets; C shows reader name, number and the NoCard text.
        assertEquals("Demo Transport - 1 - C000000000000101", a.toString());
        assertEquals("2 - <" + Main.messages.getString("DriverCard") + " - " + b.getCardnumberString() + ">", b.toString());
        assertEquals("Reader C - 3 - " + Main.messages.getString("NoCard"), c.toString());
        // The protocol follows each reader's T= field: 1 for T=1 and 0 for T=0.
        assertEquals(1, a.getCardProtocol());
        assertEquals(0, b.getCardProtocol());
        assertTrue(hotel.isMasterReader());
        assertEquals(2, hotel.getChildCount());
        SmartCardReaderNode slot = (SmartCardReaderNode) hotel.getChildAt(0);
        // This slot's card was never registered, so it is unknown and identified by its serial.
        assertTrue(slot.isUnknownCompanyCard());
        assertEquals("0102030405060702", slot.getCardnumberString());

        SmartCardReaderTree tree = new SmartCardReaderTree(SmartCardReaders.getRoot());
        // Six rows: the four readers plus the hotel's two slots, so the hotel is shown expanded.
        assertEquals(6, tree.getRowCount());
        // Background colours by state: known company card, driver card, empty reader and unknown
        // company card.
        assertEquals(Color.GREEN, colour(tree, a));
        assertEquals(Color.ORANGE, colour(tree, b));
        assertEquals(Color.WHITE, colour(tree, c));
        assertEquals(Color.PINK, colour(tree, slot));
    }

    @Test
    @Order(2)
    void knownCompanyCardIsMatchedToItsCompany() {
        SmartCardReaderNode a = child(0);
        CompanyCard card = a.getCompanycard();
        assertSame(CompanyCard.map.get("0102030405060701"), card);
        assertSame(a, card.getReader());
        assertTrue(company.getCompanyCards().contains(card));
        assertTrue(company.hasSmartCardReader());
        // the reader state the server gets: card present, company 1, serial, card number
        byte[] change = a.getSmartCardChange();
        // Byte 0 is the presence flag, and bytes 1 to 4 hold company id 1 as a big-endian int;
        // then bytes 5 to 12 hold the serial and bytes 13 to 28 the 16 ASCII characters of the
        // card number.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 1}, Arrays.copyOf(change, 5));
        assertArrayEquals(KNOWN, Arrays.copyOfRange(change, 5, 13));
        assertEquals("C000000000000101", new String(change, 13, 16, StandardCharsets.US_ASCII));
        // the card's identification record fills the card data
        card.UpdateCompanyCardData(a.ReadEFIdentificationCompanyData());
        assertEquals("Demo Transport", card.getCompanyName());
        assertEquals(2019686400000L, card.getCardExpiryDate());
        // Applying the record sets the change flag on the card.
        assertTrue(card.isChange());
    }

    @Test
    @Order(3)
    void insertAndRemoveUpdateReadersCompanyAndServer() throws Exception {
        SmartCardReaderNode a = child(0), c = child(2);
        CompanyCard card = a.getCompanycard();
        // Cleared so the awaits below see only the changes this test causes.
        Main.Mainconnection.CardReaderChange.clear();
        // Bench commands take the 1-based reader number: remove 1 empties reader A, and insert 3
        // fills reader C.
        Bench.get().command("remove 1");
        await(() -> !a.isKnownCompanyCard() && Main.Mainconnection.CardReaderChange.contains(a));
        assertEquals("Reader A - 1 - " + Main.messages.getString("NoCard"), a.toString());
        // Removing the card also drops it from the company's card list.
        assertFalse(company.getCompanyCards().contains(card));

        // The same CompanyCard object follows the card to reader C, as assertSame on its reader
        // checks.
        Bench.get().command("insert 3 C000000000000101");
        await(() -> c.isKnownCompanyCard() && Main.Mainconnection.CardReaderChange.contains(c));
        assertSame(c, card.getReader());
        assertTrue(company.getCompanyCards().contains(card));

        // a reader plugged in later gets the next number, the reader id sent to the server
        Bench.get().command("plug Reader D");
        await(() -> SmartCardReaders.getRoot().getChildCount() == 5);
        // getIndex is 1-based, so the fifth reader gets 5.
        assertEquals(5, child(4).getIndex());
    }

    @Test
    @Order(4)
    void cardHotelCommandsAnswer() {
        SmartCardReaderNode hotel = child(3), slot = (SmartCardReaderNode) hotel.getChildAt(0);
        assertTrue(hotel.isTachoSafeCardHotel());
        // A slot's readFWVersion returns the hotel's firmware text, including its slot count.
        assertTrue(new String(slot.readFWVersion()).startsWith("Stand-in card hotel FW 1.0, 2 slots"));
        assertTrue(hotel.refreshSmartCardHotel());
        hotel.restartSmartCardHotel();
        // The restart counter in the firmware text shows that the restart reached the hotel.
        assertTrue(new String(slot.readFWVersion()).endsWith(", 1 restarts"));
        // the restart reset the card under the open connection: the node reconnects and resends
        assertArrayEquals(OK, slot.getCommandResponseBytes(SELECT_EF_ICC, Main.getLogger()));
        // No error flag may remain after the reconnect.
        assertFalse(slot.hasError());
    }

    @Test
    @Order(5)
    void removingAKnownCardOfACompanyNotLoadedClearsTheReader() throws Exception {
        SmartCardReaderNode c = child(2);
        // known to the client (as after an earlier login), but its company is not in this user's list
        new CompanyCard(new byte[]{1, 2, 3, 4, 5, 6, 7, 3}, "C000000000000103", 3);
        // Reader C still holds the card from test 3, so it is emptied first and the insert starts
        // from an empty reader.
        Bench.get().command("remove 3");
        await(() -> !c.isKnownCompanyCard());
        Bench.get().command("insert 3 C000000000000103");
        await(c::isKnownCompanyCard);
        Bench.get().command("remove 3");
        // The last removal must also bring back the NoCard text, not only clear the known flag.
        await(() -> !c.isKnownCompanyCard() && c.toString().endsWith(Main.messages.getString("NoCard")));
    }

    @Test
    void commandWithLeading20IsSentWithoutIt() {
        // SELECT by name (P1 04) with an extra leading 0x20 byte; the test expects reader B's T=0
        // card to answer 90 00.
        byte[] selectTacho = {0x20, 0x00, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xFF, 'T', 'A', 'C', 'H', 'O'};
        assertArrayEquals(OK, child(1).getCommandResponseBytes(selectTacho, Main.getLogger()));
    }
}
