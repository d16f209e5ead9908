// Stands in for the maker's COM reader library (ro.svt.comsmartcardio): a java.security.Provider
// named "COM2PCSC" whose "PC/SC" TerminalFactory lists the slots of the card hotels on the COM
// ports, here the hotels of the card-reader stand-in's data file (standin.cards.Bench).
package ro.svt.comsmartcardio;

import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

import standin.cards.Bench;
import standin.cards.Reader;
import standin.cards.Readers;

public class Smartcardio extends Provider {

    /** Receives the enumeration's progress: a message and a percentage of the caller's bar. */
    public interface ProgressCallback {
        void update(String message, int percent);
    }

    private static ProgressCallback progress;
    private static int progressStart, progressCount;

    public Smartcardio() {
        super("COM2PCSC", 1.0, "Card hotels on COM ports (stand-in)");
        put("TerminalFactory.PC/SC", Factory.class.getName());
    }

    /** The enumeration reports its progress from start to start + count. */
    public static void setProgressCallback(ProgressCallback callback, int start, int count) {
        progress = callback;
        progressStart = start;
        progressCount = count;
    }

    public static class Factory extends TerminalFactorySpi {

        public Factory(Object parameter) {
        }

        /** Opens the COM ports: enumerates the hotels and reports the progress. */
        @Override
        protected CardTerminals engineTerminals() {
            Bench bench = Bench.get();
            if (bench.error != null) {
                throw new EstablishContextException(bench.error);
            }
            for (int i = 0; i < bench.hotels.size(); i++) {
                if (progress != null) {
                    progress.update(bench.hotels.get(i).getReaderName(), progressStart + progressCount * (i + 1) / bench.hotels.size());
                }
            }
            return new comCardTerminals(bench);
        }
    }

    /** The slots of all hotels, hotel by hotel. */
    public static class comCardTerminals extends Readers {

        private boolean closed;

        comCardTerminals(Bench bench) {
            super(bench);
        }

        @Override
        protected List<? extends Reader> readers() {
            List<comCardTerminal> l = new ArrayList<>();
            for (SmartCardReader h : bench.hotels) {
                l.addAll(h.slots);
            }
            return l;
        }

        /** Releases the COM ports. */
        public void close() throws comPCSCException {
            synchronized (bench) {
                if (closed) {
                    throw new comPCSCException("COM ports already released");
                }
                closed = true;
            }
        }
    }

    /** One slot of a card hotel, or (number 0) the hotel itself. */
    public static class comCardTerminal extends Reader {

        private final SmartCardReader master;
        private final int number;

        comCardTerminal(Bench bench, SmartCardReader master, String name, int number) {
            super(bench, name, "T=1");
            this.master = master;
            this.number = number;
        }

        public SmartCardReader getMaster() {
            return master;
        }

        public int getNumber() {
            return number;
        }

        /** The slot's PC/SC reader state. */
        public Object getEventState() {
            return isCardPresent() ? "SCARD_STATE_PRESENT" : "SCARD_STATE_EMPTY";
        }

        public void restartCardHotel() {
            master.restart();
        }

        /** Rescans the slots; false when the hotel has none left. */
        public boolean refreshSmartCardHotel() {
            bench.changed();
            return !master.slots.isEmpty();
        }

        public byte[] readFWVersion() {
            return master.readFWVersion();
        }

        public boolean isTachoSafeCardHotel() {
            return true;
        }

        void powerCycle() {
            lose("SCARD_W_RESET_CARD");
        }
    }

    /** No COM port or PC/SC context could be opened. */
    public static class EstablishContextException extends RuntimeException {
        public EstablishContextException(String message) {
            super(message);
        }
    }

    /** A COM port operation failed. */
    public static class comPCSCException extends Exception {
        public comPCSCException(String message) {
            super(message);
        }
    }
}
