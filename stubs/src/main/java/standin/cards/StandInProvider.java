// Stands in for the PC/SC layer (the JDK's SunPCSC provider with pcscd and real readers): a
// java.security.Provider whose TerminalFactory of type "StandIn" lists the readers of the stand-in
// data file. It is installed by -Djava.security.properties=stubs/data/cards.security and chosen as
// the default factory by -Djavax.smartcardio.TerminalFactory.DefaultType=StandIn.
package standin.cards;

import java.security.Provider;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class StandInProvider extends Provider {

    public StandInProvider() {
        super("StandIn", 1.0, "Stand-in smart card readers");
        put("TerminalFactory.StandIn", Factory.class.getName());
    }

    public static final class Factory extends TerminalFactorySpi {

        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Readers(Bench.get());
        }
    }
}
