// Stands in for a card hotel of the maker's COM reader library (ro.svt.comsmartcardio): one device
// on a COM port with numbered slots, each slot a reader holding a card of the card-reader stand-in
// (standin.cards). It answers the hotel commands: firmware version, restart, refresh.
package ro.svt.comsmartcardio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.cards.Bench;

public class SmartCardReader {

    private final Bench bench;
    private final String name;
    private final Smartcardio.comCardTerminal terminal;
    /** The slots, numbered from 1. */
    public final List<Smartcardio.comCardTerminal> slots = new CopyOnWriteArrayList<>();
    private long started = System.currentTimeMillis();
    private int restarts;

    public SmartCardReader(Bench bench, String name, int slotCount) {
        this.bench = bench;
        this.name = name;
        terminal = new Smartcardio.comCardTerminal(bench, this, name, 0);
        for (int i = 1; i <= slotCount; i++) {
            slots.add(new Smartcardio.comCardTerminal(bench, this, name + " " + i, i));
        }
    }

    /** The hotel itself as a terminal (slot number 0, never holds a card). */
    public Smartcardio.comCardTerminal getCardTerminal() {
        return terminal;
    }

    public String getReaderName() {
        return name;
    }

    byte[] readFWVersion() {
        synchronized (bench) {
            return String.format("Stand-in card hotel FW 1.0, %d slots, up %d s, %d restarts", slots.size(),
                    (System.currentTimeMillis() - started) / 1000, restarts).getBytes();
        }
    }

    /** Power-cycles every slot: open connections fail with SCARD_W_RESET_CARD, cards are reset. */
    void restart() {
        synchronized (bench) {
            restarts++;
            started = System.currentTimeMillis();
            for (Smartcardio.comCardTerminal s : slots) {
                s.powerCycle();
            }
        }
        bench.changed();
    }
}
