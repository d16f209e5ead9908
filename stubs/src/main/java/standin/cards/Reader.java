// Stands in for one PC/SC smart card reader (javax.smartcardio.CardTerminal) and the connection to
// the card in it (javax.smartcardio.Card and its basic channel). Errors carry the PC/SC error name
// as the message of their cause, as the JDK's PC/SC provider does.
package standin.cards;

import java.nio.ByteBuffer;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class Reader extends CardTerminal {

    protected final Bench bench;
    private final String name;
    /** "T=0" or "T=1": the protocol the card in this reader speaks. */
    private final String protocol;
    private StandInCard card;
    private Connection connection;

    public Reader(Bench bench, String name, String protocol) {
        this.bench = bench;
        this.name = name;
        this.protocol = protocol;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isCardPresent() {
        synchronized (bench) {
            return card != null;
        }
    }

    StandInCard getCard() {
        synchronized (bench) {
            return card;
        }
    }

    @Override
    public Card connect(String p) throws CardException {
        synchronized (bench) {
            if (card == null) {
                throw new CardNotPresentException("No card present", new Exception("SCARD_E_NO_SMARTCARD"));
            }
            if (!p.equals("*") && !p.equalsIgnoreCase(protocol)) {
                throw Bench.error("connect() failed", "SCARD_E_PROTO_MISMATCH");
            }
            // A live connection is handed out again, as the JDK's provider does.
            if (connection == null || connection.lost != null || connection.closed) {
                connection = new Connection(card);
            }
            return connection;
        }
    }

    /** Card inserted: it is powered up. */
    void insert(StandInCard c) {
        card = c;
        c.reset();
    }

    /** Card taken out (or the reader unplugged): an open connection fails with SCARD_W_REMOVED_CARD. */
    StandInCard eject() {
        lose("SCARD_W_REMOVED_CARD");
        StandInCard c = card;
        card = null;
        return c;
    }

    /** The card loses power (a card hotel restart): an open connection fails with the given error. */
    protected void lose(String error) {
        if (connection != null) {
            connection.lost = error;
        }
        if (card != null) {
            card.reset();
        }
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        return waitFor(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        return waitFor(false, timeout);
    }

    private boolean waitFor(boolean present, long timeout) throws CardException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (bench) {
            while (isCardPresent() != present) {
                long left = end - System.currentTimeMillis();
                if (timeout != 0 && left <= 0) {
                    return false;
                }
                try {
                    bench.wait(timeout == 0 ? 0 : left);
                } catch (InterruptedException ex) {
                    throw Bench.error("wait interrupted", "SCARD_E_CANCELLED");
                }
            }
            return true;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    private final class Connection extends Card {

        private final StandInCard card;
        /** The PC/SC error of a connection whose card was removed or reset, else null. */
        private String lost;
        private boolean closed;
        private final CardChannel channel = new CardChannel() {
            @Override
            public Card getCard() {
                return Connection.this;
            }

            @Override
            public int getChannelNumber() {
                return 0;
            }

            @Override
            public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                synchronized (bench) {
                    if (closed) {
                        throw new IllegalStateException("Card has been disconnected");
                    }
                    if (lost != null) {
                        throw Bench.error("transmit() failed", lost);
                    }
                }
                return new ResponseAPDU(card.process(command, protocol.equals("T=0")));
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
                byte[] c = new byte[command.remaining()];
                command.get(c);
                byte[] r = transmit(new CommandAPDU(c)).getBytes();
                response.put(r);
                return r.length;
            }

            @Override
            public void close() throws CardException {
                throw new IllegalStateException("Cannot close basic logical channel");
            }
        };

        Connection(StandInCard card) {
            this.card = card;
        }

        @Override
        public ATR getATR() {
            // TS 3B; T=1 announced in TD1 with its check byte, T=0 by default
            return new ATR(protocol.equals("T=0") ? new byte[]{0x3B, 0x00} : new byte[]{0x3B, (byte) 0x80, 0x01, (byte) 0x81});
        }

        @Override
        public String getProtocol() {
            return protocol;
        }

        @Override
        public CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw Bench.error("openLogicalChannel() failed", "SCARD_E_UNSUPPORTED_FEATURE");
        }

        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int code, byte[] command) throws CardException {
            throw Bench.error("transmitControlCommand() failed", "SCARD_E_UNSUPPORTED_FEATURE");
        }

        @Override
        public void disconnect(boolean reset) throws CardException {
            synchronized (bench) {
                closed = true;
                if (reset && lost == null) {
                    card.reset();
                }
            }
        }
    }
}
