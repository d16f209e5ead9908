// Stands in for the PC/SC reader list (javax.smartcardio.CardTerminals): the stand-in's readers,
// the same objects on every call; waitForChange notes cards inserted and removed and readers
// plugged in or out since the previous call, list(CARD_INSERTION / CARD_REMOVAL) reports them.
package standin.cards;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

public class Readers extends CardTerminals {

    protected final Bench bench;
    /** Card present per reader as the previous waitForChange saw it. */
    private Map<Reader, Boolean> seen;
    private final List<CardTerminal> inserted = new ArrayList<>(), removed = new ArrayList<>();

    public Readers(Bench bench) {
        this.bench = bench;
    }

    /** The readers this list covers: the plain readers (the card hotel's slots in the COM library). */
    protected List<? extends Reader> readers() {
        return bench.readers;
    }

    @Override
    public List<CardTerminal> list(State state) throws CardException {
        if (bench.error != null) {
            throw Bench.error("list() failed", "SCARD_E_NO_SERVICE");
        }
        synchronized (bench) {
            if (state == State.CARD_INSERTION || state == State.CARD_REMOVAL) {
                return new ArrayList<>(state == State.CARD_INSERTION ? inserted : removed);
            }
            List<CardTerminal> l = new ArrayList<>();
            for (Reader r : readers()) {
                if (state == State.ALL || (state == State.CARD_PRESENT) == r.isCardPresent()) {
                    l.add(r);
                }
            }
            return l;
        }
    }

    /**
     * Returns true as soon as a card or reader changed since the previous call (the first call only
     * takes note), false after timeout ms (0: no timeout) without change. Like the JDK's native
     * wait it is not cut short by an interrupt.
     */
    @Override
    public boolean waitForChange(long timeout) throws CardException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (bench) {
            if (seen == null) {
                seen = snapshot();
            }
            while (true) {
                Map<Reader, Boolean> now = snapshot();
                if (!now.equals(seen)) {
                    inserted.clear();
                    removed.clear();
                    for (Map.Entry<Reader, Boolean> e : now.entrySet()) {
                        // a reader plugged in with a card is read when its node is made, not here
                        if (e.getValue() && Boolean.FALSE.equals(seen.get(e.getKey()))) {
                            inserted.add(e.getKey());
                        }
                    }
                    for (Map.Entry<Reader, Boolean> e : seen.entrySet()) {
                        if (e.getValue() && !Boolean.TRUE.equals(now.get(e.getKey()))) {
                            removed.add(e.getKey());
                        }
                    }
                    seen = now;
                    return true;
                }
                long left = end - System.currentTimeMillis();
                if (timeout != 0 && left <= 0) {
                    return false;
                }
                try {
                    bench.wait(timeout == 0 ? 0 : left);
                } catch (InterruptedException ex) {
                    // ignored, as by the JDK's SCardGetStatusChange
                }
            }
        }
    }

    private Map<Reader, Boolean> snapshot() {
        Map<Reader, Boolean> m = new LinkedHashMap<>();
        for (Reader r : readers()) {
            m.put(r, r.isCardPresent());
        }
        return m;
    }
}
