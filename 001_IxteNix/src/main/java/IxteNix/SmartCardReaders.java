/*
 * Builds and maintains a tree of smart card readers from two sources: the comsmartcardio PC/SC
 * provider and the default javax.smartcardio terminal factory. UpdateSmartCardReaders closes the
 * current tree, lists the terminals from each factory, adds a node for each under the static root,
 * records it in a name-keyed map, and starts or reuses one SmartCardReaderChange listener thread
 * per source. Each listener polls for changes, adds or removes reader nodes and reports card
 * insertion and removal to the main connection. On service-level PC/SC errors a listener calls
 * UpdateSmartCardReaders again to rebuild everything. The root node and the noreader and sizeerror
 * flags are static, so the instance, its listener threads and the static getters all share them.
 */
package IxteNix;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import ro.svt.comsmartcardio.SmartCardReader;
import ro.svt.comsmartcardio.Smartcardio;

public final class SmartCardReaders {
    /**
     * Static, so listener threads and the static getters see the same tree the instance rebuilds;
     * it is created in the constructor, so static getters called before construction see null.
     */
    private static SmartCardReaderNode root;
    /**
     * True when neither source produced a terminal; recomputed on each UpdateSmartCardReaders
     * call.
     */
    private static boolean noreader=false;
    TerminalFactory factory;
    TerminalFactory comfactory;
    CardTerminals terminals=null;
    Smartcardio.comCardTerminals comterminals=null;
    List<CardTerminal> terminallist=null;
    List<CardTerminal> comterminallist=null;
    /**
     * Maps each node's getCardnumberString() to the node; entries are added when readers are
     * listed or connected.
     */
    public static HashMap map=new HashMap();
    /**
     * The standard-factory listener and its thread; the pair below serves the comsmartcardio
     * terminals.
     */
    private SmartCardReaderChange cardchange;
    private Thread cardchangeThread;
    public SmartCardReaderChange comcardchange;
    public Thread comcardchangeThread;   
    /**
     * Set by a listener on an unrecoverable card error and cleared by UpdateCardChangeThread;
     * while it is true the standard listener's loop stops.
     */
    private static boolean sizeerror;
    private boolean comsmartcardio;


    /**
     * Construction fills the tree at once, so it also starts the listener threads as a side
     * effect.
     */
    SmartCardReaders(){
        root=new SmartCardReaderNode();
        UpdateSmartCardReaders();
    }

    public void UpdateSmartCardReaders(){
        UpdateSmartCardReaders(true);
    }

    public void UpdateSmartCardReaders(boolean reinitialize){
        // Closing first stops listeners from using the old lists and empties the tree before new
        // nodes are added to the same root.
        CloseAllCardReaders();
        comsmartcardio=true;
        comterminals=null;
        boolean nocomreader=true;       //Default no reader connected
        boolean nostandardreader=true;
        if (comsmartcardio)             //try to load comsmartcardio first
        {
            try {
                Main.getLogger().info("Trying comsmartcardio");
                // Security.addProvider returns -1 without adding anything if a provider with the
                // same name is already installed, so repeated updates do not stack providers.
                Security.addProvider(new ro.svt.comsmartcardio.Smartcardio());
                // Asks the provider registered as "COM2PCSC" for a PC/SC factory; if that provider
                // is absent, this throws NoSuchProviderException, which is handled below.
                comfactory=TerminalFactory.getInstance("PC/SC", null, "COM2PCSC");
                try {
                    // The provider-specific type is needed later for the master-reader lookup and
                    // for close() in CloseAllCardReaders.
                    comterminals=(Smartcardio.comCardTerminals) comfactory.terminals();
                    if(comterminals==null)
                        nocomreader=true;
                    else{
                        comterminallist=comterminals.list();
                        nocomreader=comterminallist.isEmpty();
                    }
                } catch (CardException ex) {
                    // The PC/SC code is read from the cause's message text: having no readers is a
                    // normal state, a stopped service raises a critical message, and anything else
                    // is logged as an error.
                    switch (ex.getCause().getMessage()) {
                        case "SCARD_E_NO_READERS_AVAILABLE":
                            nocomreader=true;
                            break;
                        case "SCARD_E_NO_SERVICE":
                        case "SCARD_E_SERVICE_STOPPED":
                            nocomreader=true;
                            Main.setMessage(Messages.MessageType.Critical, Main.messages.getString("SmartCardReaderServiceStopped"));
                            break;
                        default:
                            Main.getLogger().error(null, ex);
                            Main.setMessage(Messages.MessageType.Error, Main.messages.getString("SmartCardReaderUnknownError"));
                            break;
                    }
                }
                catch (Smartcardio.EstablishContextException ex){
                    //We have no readers
                    nocomreader=true;
                    // The context could not be established, so the reason is kept on the root for
                    // display.
                    root.setErrorString(ex.getMessage());
                }              
            } catch (NoSuchAlgorithmException | NoSuchProviderException ex) {
                Main.getLogger().error(null, ex);
                // Cleared so no factory from a failed lookup is left in use.
                comfactory=null;
                nocomreader=true;
            } 
        }
        
        if (reinitialize && !comsmartcardio)
            nostandardreader=ReinitializeService(comsmartcardio);
     
        
        // The default factory is always queried after the provider, so both kinds of reader can
        // appear in one tree.
        factory=TerminalFactory.getDefault();
        try {
            terminals=factory.terminals();
            if (terminals==null) 
                nostandardreader=true;
            else{
                terminallist=terminals.list();
                nostandardreader=terminallist.isEmpty();
            }
        } catch (CardException ex) {
            switch (ex.getCause().getMessage()) {
                case "SCARD_E_NO_READERS_AVAILABLE":
                    nostandardreader=true;
                    break;
                case "SCARD_E_NO_SERVICE":
                case "SCARD_E_SERVICE_STOPPED":
                    nostandardreader=true;
                    Main.setMessage(Messages.MessageType.Critical, Main.messages.getString("SmartCardReaderServiceStopped"));
                    break;
                default:
                    Main.getLogger().error(null, ex);
                    Main.setMessage(Messages.MessageType.Error, Main.messages.getString("SmartCardReaderUnknownError"));
                    break;
            }
        } 
        catch (Smartcardio.EstablishContextException ex){
            //We have no readers
            nostandardreader=true;
            root.setErrorString(ex.getMessage());
        }                    
        
        // Both operands are evaluated by &; noreader is true just when both sources found nothing,
        // e.g. an empty provider list with two standard readers gives false.
        noreader=nostandardreader&nocomreader;
        if(cardchangeThread!=null){
            // The old listener loses its list before it is interrupted, so if it is reused it
            // treats every current reader as newly connected.
            cardchange.setTerminallist(null);
            cardchangeThread.interrupt();
        }
        // The standard listener is set up only when a list was obtained; standard readers hang
        // directly under the root.
        if (terminallist!=null){
            CreateSmartCardList(root, terminallist, false);
            Object[] result=UpdateCardChangeThread(cardchangeThread, cardchange, terminals, terminallist, false);
            cardchangeThread=(Thread)result[0];
            cardchange=(SmartCardReaderChange)result[1];            
        }
        
        if(comcardchangeThread!=null){
            comcardchange.setTerminallist(null);
            comcardchangeThread.interrupt();
        }
        
        // The provider tree and listener are updated even when the provider list is null;
        // CreateSmartCardList simply returns in that case.
        CreateSmartCardList(root, comterminallist, true);
        Object[] result=UpdateCardChangeThread(comcardchangeThread, comcardchange, comterminals, comterminallist, true);
        comcardchangeThread=(Thread)result[0];
        comcardchange=(SmartCardReaderChange)result[1];
        
        // The window is refreshed with the rebuilt tree.
        if(Main.MainWindow!=null)
            Main.MainWindow.UpdateSmartCardReaders(getRoot());
    }
    
    /**
     * Numbers readers from 1 in list order across the whole list; provider readers are grouped
     * under a node for their master reader, standard readers go straight under the root.
     */
    private void   CreateSmartCardList(SmartCardReaderNode root, List<CardTerminal> terminallist, boolean com){
        int i=1;
        SmartCardReaderNode current=root;
        SmartCardReader currentmaster=null;
        
        SmartCardReaderNode cardreader;
        if(terminallist==null) return;
        
        Main.getLogger().info("Smart card reader count :"+terminallist.size());
        for (CardTerminal t : terminallist){
            cardreader= new SmartCardReaderNode(t, i, com);
            i++;
            //The map stores the smart card ID Strings vs SmartCardReader objects to reach the smart cards from the terminal list
            //This map is used in changed event reporting
            map.put(cardreader.getCardnumberString(), cardreader);  
            if (com){
                // Masters are compared by reference with the previous terminal's master, so
                // consecutive terminals share a node. Example: A and B on master M1, then C on M2
                // gives M1{A,B} and M2{C}.
                if(currentmaster!=((Smartcardio.comCardTerminal)t).getMaster()){
                    current=new SmartCardReaderNode(((Smartcardio.comCardTerminal)t).getMaster().getCardTerminal(), com, true);
                    currentmaster=((Smartcardio.comCardTerminal)t).getMaster();
                    root.add(current);
                }
                current.add(cardreader);
            }
            else{
                root.add(cardreader);
            }
        }     
    }
    
    //This method tries to restart the smart card reader service as required
    
    private boolean ReinitializeService(boolean comsmartcardio) { 
        // Returns true when no reader was found; every failure path also returns true, so callers
        // treat errors as "no reader".
        try {
            Main.getLogger().info("Reinitializing Smart Card Service.");
            if (comsmartcardio){
                Security.addProvider(new Smartcardio());
                comfactory = TerminalFactory.getInstance("PC/SC", null, "COM2PCSC");
                comterminals=(ro.svt.comsmartcardio.Smartcardio.comCardTerminals)comfactory.terminals();
                comterminallist=comterminals.list();
                return comterminallist.isEmpty();
            }
            else{
                // Reaches JDK-internal PC/SC classes by reflection; before Java 9 the static
                // context id is replaced with a freshly established context so that a restarted
                // service is reached.
                final Class<?> pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
                if (!isJava9OrLater()) {
                    final Field contextId = pcscterminal.getDeclaredField("contextId");
                    contextId.setAccessible(true);

                    final Class<?> pcsc = Class.forName("sun.security.smartcardio.PCSC");
                    final Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", new Class[]{int.class});
                    SCardEstablishContext.setAccessible(true);

                    final Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
                    SCARD_SCOPE_USER.setAccessible(true);

                    // The scope constant is read as an int and passed to SCardEstablishContext;
                    // the returned long is written into the static contextId field.
                    final long newId = (long) SCardEstablishContext.invoke(pcsc, new Object[]{SCARD_SCOPE_USER.getInt(pcsc)});
                    contextId.setLong(pcscterminal, newId);
                }
                factory = TerminalFactory.getDefault();
                terminals = factory.terminals();
                if (!isJava9OrLater()) {
                    // Clears the internal terminal cache through Map.clear so that list() creates
                    // fresh terminal objects instead of stale ones.
                    final Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
                    fieldTerminals.setAccessible(true);
                    final Class<?> classMap = Class.forName("java.util.Map");
                    final Method clearMap = classMap.getDeclaredMethod("clear", new Class[]{});
                    clearMap.invoke(fieldTerminals.get(terminals));
                }
                terminallist=terminals.list();
                return terminallist.isEmpty();
            }
        } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException | NoSuchMethodException | SecurityException ex) {
                // Reflection failures are logged at info level and reported as no reader.
                Main.getLogger().info("ReinitializeService exception", ex);
                return true;
           } catch (CardException ex) {
                switch (ex.getCause().getMessage()) {
                    case "SCARD_E_NO_READERS_AVAILABLE":
                        Main.getLogger().warn("SCARD_E_NO_READERS_AVAILABLE");
                        root.setErrorString(null);
                        break;
                    case "SCARD_E_UNKNOWN_READER":
                    case "SCARD_E_NO_SERVICE":
                    case "SCARD_E_SYSTEM_CANCELLED":
                    case "SCARD_E_SERVICE_STOPPED":
                    case "Unknown error 0x6c6":
                    case "SCARD_E_INSUFFICIENT_BUFFER":
                        Main.getLogger().error(ex.getCause().getMessage());
                        break;
                    default:
                        Main.getLogger().error(null, ex);
                        break;
                }
            } catch (InvocationTargetException ex){
                // Errors thrown inside the reflected PC/SC calls arrive wrapped here; the method
                // waits five seconds before reporting no reader, and an interrupt during the wait
                // is re-flagged on the thread.
                Main.getLogger().error("InvocationTargetException while invoking PCSC restart functionality. Wait 5 seconds.");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                }
            } catch (NoSuchAlgorithmException | NoSuchProviderException ex) {
                Main.getLogger().error(null, ex);
                comfactory=null;
            }
            // Reached after every CardException, InvocationTargetException and provider-lookup
            // failure.
            return true;
     }

    //Detects the Java version on the fly. The version string starts with the major number from Java 9 on,
    //before that it was 1.major.minor.
    
    private boolean isJava9OrLater() 
    {        
        // Example: "1.8.0_292" splits to a first part of "1", giving 1 and false; "17.0.2" gives
        // 17 and true; "21" has no dot and still parses to 21.
        String version = System.getProperty("java.version");
        String[] versionParts = version.split("\\.");
        int majorVersion = Integer.parseInt(versionParts[0]);        
        return majorVersion >= 9;
    }


    //Setup a smart card change listening thread. It will detect the card in the smart card readers and also it will
    //detect the change if a new smart card reader added to the system.
    
    public Object[] UpdateCardChangeThread(Thread cardchangeThread, SmartCardReaderChange cardchange, CardTerminals terminals, List<CardTerminal> terminallist, boolean com){
        // Reset so a new or reused standard listener may loop again after a previous error.
        sizeerror=false;
        Main.getLogger().info("UpdateCardChangeThread: "+cardchangeThread+(cardchangeThread!=null?" isAlive : "+cardchangeThread.isAlive():"")); 
        //If there is already a cardchangelistener thead we do not start a new one rather update the thereadmessages.
        //This update is enough to modify the thread behavior according to the new smartcard terminal settings
        //A listener that rebuilds after the card service dropped returns afterwards, so it is not reused.
        if(cardchangeThread!=null && cardchangeThread.isAlive() && cardchangeThread!=Thread.currentThread()){
            cardchange.setTerminals(terminals);
            cardchange.setTerminallist(terminallist);                
        }
        //No thread or the thread is dead. We need a new one.
        else{
            // Any previous thread is interrupted before the replacement starts.
            if (cardchangeThread!=null)
                 cardchangeThread.interrupt();
            cardchange=new SmartCardReaderChange(terminals, terminallist, com);
            cardchangeThread=new Thread(cardchange);
            cardchangeThread.setName("Card Change Thread "+new Date().toString());
            cardchangeThread.start();
        }
        // The thread and listener are returned together; callers cast element 0 to Thread and
        // element 1 to SmartCardReaderChange.
        return new Object[] {cardchangeThread, cardchange};
    }
    
    public void CloseAllCardReaders(){
        // Live listeners lose their lists; the standard terminals fields are cleared as well, so
        // the next update must list them again.
        if(comcardchange!=null && comcardchangeThread.isAlive())
            comcardchange.setTerminallist(null);
        if(cardchange!=null && cardchangeThread.isAlive()){
            cardchange.setTerminallist(null);
            terminallist=null;
            terminals=null;
        }        

        // Only the root's direct children are closed before the whole tree is removed; the window
        // then shows the empty tree.
        int count=root.getChildCount();
        if (count > 0){
            for (int i=0;i<count;i++){
                ((SmartCardReaderNode)root.getChildAt(i)).Close();
            }
            root.removeAllChildren();
            if (Main.MainWindow!=null)
                Main.MainWindow.UpdateSmartCardReaders(root);
        }
        
        // The provider's terminals are closed; a close error is logged and the fields are cleared
        // anyway.
        if(comsmartcardio && comterminals!=null){
            try {
                comterminals.close();
            } catch (Smartcardio.comPCSCException ex) {
                Main.getLogger().error(null, ex);
            } 
            comterminallist =null;
            comterminals=null;
        }
    }
    
    //The SmartCardReadeChange class is a runnable thread that waits for the change in smart card terminals
    //It can be set into 2 modos; watch change in reader terminals and watch change in smart card insertion or removal
    public class SmartCardReaderChange implements Runnable{

        /**
         * The terminals object being polled; setTerminals swaps it when the listener is reused.
         */
        private CardTerminals terminals;
        /**
         * Snapshot used to work out which readers came and went; null makes every current reader
         * count as newly connected at the next change.
         */
        private List<CardTerminal> terminallist;
        /**
         * A provider listener keeps looping even when sizeerror is set and builds nodes grouped
         * under master readers.
         */
        private boolean comterminal;

        
        @Override
        public void run() {
            boolean change;
            try {
                Main.getLogger().info("SmartCardReaderChange started: "+this.toString()+" : "+comterminal);
                change = false;
                // Because sizeerror is static, an error in either listener also ends the standard
                // listener's loop.
                while (!sizeerror ||comterminal) {
                    try {
                        // Waits up to one second; a timeout returns false and the loop simply
                        // polls again.
                        change =  terminals.waitForChange(1000);
                    } catch (ConcurrentModificationException ex) {
                        Main.getLogger().error("SmartCardReaderChange: ", ex);
                    }
                                        
                    if (terminals!= null && change) {
                            Main.getLogger().info("Card Change Occured.");
                            // The difference of the lists gives the changes. Example: old [R1,R2]
                            // and new [R2,R3] give connected [R3] and removed [R1].
                            List<CardTerminal> removedterminals=new ArrayList<>();
                            if (terminallist!=null)
                                removedterminals=new ArrayList<>(terminallist);
                            terminallist = terminals.list();
                            List<CardTerminal> connectedterminals = new ArrayList<>(terminallist);
                            connectedterminals.removeAll(removedterminals);
                            removedterminals.removeAll(terminallist);
                            // Card removals on unplugged readers are dropped, so unplugging R1
                            // with a card reports only the reader removal.
                            List<CardTerminal> insertedcards = terminals.list(CardTerminals.State.CARD_INSERTION);
                            List<CardTerminal> removedcardslist = terminals.list(CardTerminals.State.CARD_REMOVAL);
                            List<CardTerminal> removedcards = new ArrayList<>(removedcardslist);
                            removedcards.removeAll(removedterminals);
                            SmartCardReaderNode smartcard;
                            
                            if (!removedterminals.isEmpty()){
                                for (CardTerminal terminal : removedterminals) {
                                    Main.getLogger().info("Smart card reader removed: " + terminal.getName());
                                    // The node is found by terminal name, dropped from the name
                                    // map and removed from anywhere in the tree.
                                    smartcard=((SmartCardReaderNode) SmartCardReaderNode.map.get(terminal.getName()));
                                    SmartCardReaderNode.map.remove(terminal.getName());
                                    removeNode(root, smartcard);
                                }
                                if(Main.MainWindow!=null)
                                    Main.MainWindow.UpdateSmartCardReaders(getRoot());
                            }
                            
                            if (!connectedterminals.isEmpty()) {
                                for (CardTerminal terminal : connectedterminals) {
                                    Main.getLogger().info("Smart card reader connected: " + terminal.getName());
                                    // The reader number follows the readers already in the tree.
                                    SmartCardReaderNode cardreader=new SmartCardReaderNode(terminal, root.getChildCount()+1, comterminal, false);
                                    map.put(cardreader.getCardnumberString(), cardreader);
                                    if (cardreader.isComSmartcard()){
                                        // A provider reader joins the existing node whose name
                                        // matches its master's reader name, otherwise a new master
                                        // node is added.
                                        SmartCardReaderNode found=searchNode(root, ((Smartcardio.comCardTerminal)terminal).getMaster().getReaderName());
                                        if(found!=null)
                                            found.add(cardreader);
                                        else{
                                            SmartCardReaderNode masterreader=new SmartCardReaderNode(((Smartcardio.comCardTerminal)terminal).getMaster().getCardTerminal(), root.getChildCount()+1, comterminal, true);
                                            root.add(masterreader);
                                            masterreader.add(cardreader);                                        
                                        }
                                    }
                                    else
                                        root.add(cardreader);
                                }
                                if(Main.MainWindow!=null)
                                    Main.MainWindow.UpdateSmartCardReaders(getRoot());    
                            }
                            
                            // Each inserted or removed card updates its node and queues the change
                            // on the main connection; names missing from the map are only logged.
                            for (CardTerminal terminal : insertedcards) {
                                Main.getLogger().info("Card Inserted :" + terminal.getName());
                                smartcard=((SmartCardReaderNode) SmartCardReaderNode.map.get(terminal.getName()));
                                if(smartcard!=null){
                                    smartcard.CardInserted();
                                    Main.Mainconnection.AddCompanyCardChange(smartcard);
                                }
                                else
                                    Main.getLogger().error("Card not in the terminal list map:" + terminal.getName());
                            }
                            for (CardTerminal terminal : removedcards) {
                                Main.getLogger().info("Card Removed :" + terminal.getName());
                                smartcard=((SmartCardReaderNode) SmartCardReaderNode.map.get(terminal.getName()));
                                if(smartcard!=null){
                                    smartcard.CardRemoved();
                                    Main.Mainconnection.AddCompanyCardChange(smartcard);
                                }
                                else
                                    Main.getLogger().error("Card not in the terminal list map:" + terminal.getName());
                            }
                    }   
                }
            } catch (CardException ex) {
                // Service-level errors rebuild all readers from this thread and then end it, since
                // UpdateCardChangeThread starts a replacement listener.
                switch (ex.getCause().getMessage()) {
                    case "SCARD_E_SERVICE_STOPPED":
                    case "SCARD_E_NO_READERS_AVAILABLE":
                    case "SCARD_E_NO_SERVICE":
                    case "SCARD_E_INSUFFICIENT_BUFFER":                        
                    case "SCARD_E_UNKNOWN_READER":
                    case "SCARD_E_SYSTEM_CANCELLED":
                        Main.getLogger().warn(ex.getCause().getMessage());
                        UpdateSmartCardReaders(true);
                        return;
                    case "Unknown error 0x6c6":
                        Main.getLogger().error(ex.getCause().getMessage());
                        // Other card errors set sizeerror, which ends the standard loop and shows
                        // the "can't detect changes" warning below.
                        sizeerror=true;
                        break;
                    default:
                        Main.getLogger().error(null, ex);
                        sizeerror=true;
                        break;
                }
            } catch (Exception ex){
                // Any other exception ends the thread without setting sizeerror, so no warning is
                // shown.
                Main.getLogger().error("SmartCardReaderChange",ex);
            }
            if(sizeerror){
                Main.setMessage(Messages.MessageType.Warning, Main.messages.getString("CantDetectSmartcardChange"));
                if (Main.MainWindow!=null)
                    Main.MainWindow.SetInformationText(Main.messages.getString("CantDetectSmartcardChange"));
            }
            Main.getLogger().info("SmartCardReaderChange stopped: "+this.toString()+" : "+comterminal);
            // The list is cleared on exit so a stopped listener holds no stale readers.
            setTerminallist(null);
        }
        
        SmartCardReaderChange(CardTerminals terminals, List<CardTerminal> terminallist, boolean comterminal){
            this.terminals=terminals;            
            this.terminallist=terminallist;
            this.comterminal=comterminal;
            // A new listener clears any earlier information text, such as the detection warning.
            if (Main.MainWindow!=null)
                Main.MainWindow.SetInformationText("");
        }

        public void setTerminals(CardTerminals terminals) {
            this.terminals = terminals;
        }

        public void setTerminallist(List<CardTerminal> terminallist) {
            this.terminallist = terminallist;
        }
          
        /**
         * Depth-first search that checks the node itself first and returns the first node whose
         * name matches, or null.
         */
        private SmartCardReaderNode searchNode(SmartCardReaderNode node, String name){
            if(node.getName().equals(name))
                return node;
            Enumeration children=node.children();
            while(children.hasMoreElements()){
                SmartCardReaderNode child=(SmartCardReaderNode)children.nextElement();
                SmartCardReaderNode found=searchNode(child, name);
                if(found!=null)
                    return found;
            }
            return null;
        }
        
        /**
         * Depth-first removal; a master reader left without children is removed from its own
         * parent too. Example: root→M{A}; removing A leaves M a leaf, so M is removed from root.
         */
        private boolean removeNode(SmartCardReaderNode root, SmartCardReaderNode cardreader){           
            if(root==null) return false;
            if(root.isNodeChild(cardreader)){
                root.remove(cardreader);
                return true;
            }
            Enumeration children=root.children();
            while(children.hasMoreElements()){
                SmartCardReaderNode child=(SmartCardReaderNode)children.nextElement();
                boolean result=removeNode(child, cardreader);
                if(result){
                    if(child.isLeaf()&&child.isMasterReader())
                        result=removeNode(root, child);
                    return result;
                }
            }
            return false;
        }                
    }
    
    /**
     * Counts only the root's direct children: [0] all, [1] known, [2] unknown, [3] non-company
     * cards; provider readers count through their master node, and byte counts wrap above 127.
     */
    public static byte[] getSmartCardValues(){
        byte[] ret={0,0,0,0};
        Enumeration en=root.children();
        SmartCardReaderNode reader;
        while (en.hasMoreElements()){
            reader=(SmartCardReaderNode)en.nextElement();
            ret[0]++;
            if(reader.isKnownCompanyCard())
                ret[1]++;
            if(reader.isUnknownCompanyCard())
                ret[2]++;
            if(reader.isNotCompanyCard())
                ret[3]++;
        }
        return ret;
    }
    
    public static SmartCardReaderNode getRoot() {
        return root;
    }

    public static boolean isSizeerror() {
        // Reports whether a listener has stopped detecting changes because of a card error.
        return sizeerror;
    }

    public boolean isComsmartcardio() {
        return comsmartcardio;
    }

    public static boolean isNoreader() {
        // Reflects the last UpdateSmartCardReaders call; listener changes do not update it.
        return noreader;
    }
}
