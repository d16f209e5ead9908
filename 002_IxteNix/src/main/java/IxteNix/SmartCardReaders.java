/*
 * Finds smart card readers through two PC/SC terminal factories: a serial one from the Smartcardio
 * provider and the JDK default. It shows them as a tree of SmartCardReaderNode under a static root
 * and keeps one watcher thread per factory that reacts to reader and card changes.
 * UpdateSmartCardReaders first calls CloseAllCardReaders, then re-creates the factories and
 * terminal lists, builds the tree with CreateSmartCardList and passes each list to
 * UpdateCardChangeThread. The static root, map, noreader and sizeerror are shared by the instance,
 * both watcher threads and the static getters. Splash progress is reported throughout, with
 * separate percentage ranges for startup and refresh.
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
import javax.swing.tree.TreeNode;

import ro.svt.comsmartcardio.SmartCardReader;
import ro.svt.comsmartcardio.Smartcardio;

public final class SmartCardReaders {
    /**
     * Static tree root. Its direct children are standard reader nodes and serial master nodes, and
     * each serial reader sits under its master.
     */
    private static SmartCardReaderNode root;
    /**
     * True only when neither factory produced a non-empty reader list in the last update.
     */
    private static boolean noreader=false;
    TerminalFactory factory;
    TerminalFactory comfactory;
    CardTerminals terminals = null;
    Smartcardio.comCardTerminals comterminals = null;
    List<CardTerminal> terminallist = null;
    List<CardTerminal> comterminallist = null;
    /**
     * Keyed by each node's getCardnumberString. The watcher threads look up and remove nodes
     * through SmartCardReaderNode.map by terminal name instead.
     */
    public static HashMap map = new HashMap();
    /**
     * The watcher runnable and thread for the default factory. The com pair below serves the
     * serial factory, and the two pairs are always replaced together by UpdateCardChangeThread.
     */
    private SmartCardReaderChange cardchange;
    private Thread cardchangeThread;
    public SmartCardReaderChange comcardchange;
    public Thread comcardchangeThread;
    /**
     * Set by a watcher on an unrecognised CardException or "Unknown error 0x6c6". It stops the
     * standard watcher loop and is reset whenever UpdateCardChangeThread runs.
     */
    private static boolean sizeerror;
    /**
     * Set to true at the start of every update. CloseAllCardReaders closes the serial terminals
     * only while it is true.
     */
    private boolean comsmartcardio;
    // Variables for smartcardreaders setup, used for macro progressbar.
    private int totalreadercount = 0;
    /**
     * Together with totalreadercount this gives the per-reader progress. For example, with 2 of 4
     * readers done at startup the percentage is 65 + 35*2/4 = 82 under integer division.
     */
    private int processedreadercount = 0;
    
    /**
     * root must exist before the update, because CloseAllCardReaders reads its child count. Since
     * root is static, a new instance replaces the tree that getRoot returns.
     */
    SmartCardReaders() {
        root = new SmartCardReaderNode();
        UpdateSmartCardReaders();
    }
    
    /**
     * Uses the startup progress ranges.
     */
    public void UpdateSmartCardReaders() {
        UpdateSmartCardReaders(false);
    }
    /**
     * On refresh the splash moves from 0 to 30 for serial readers, to 30 for the service reset, to
     * 35 for standard readers and then from 40 to 100 per reader. At startup it moves from 45 to
     * 55, 55, 60 and then 65 to 100. Results are left in the fields, and nothing is returned.
     */
    public void UpdateSmartCardReaders(boolean refresh) {
        if(refresh)
            Main.splash.updateProgress(Main.messages.getString("ReadingSmartcards"), 0);
        // Releases the old nodes and terminals and stops the watchers by nulling their lists
        // before anything is discovered again.
        CloseAllCardReaders();
        if (refresh) {
            try {
                // Watchers poll with a 1000 ms timeout, so waiting just over one poll lets them
                // see the nulled terminals and leave their loops.
                Thread.sleep(1001);
            } catch (InterruptedException ex) {
                Main.getLogger().error("Wait for waitforchange execution.", ex);
            }
        }    
        // Because this is set just above, the serial branch below always runs.
        comsmartcardio = true;
        comterminals = null;
        // On Linux with no library configured, the JDK PC/SC provider is pointed at a fixed
        // libpcsclite path.
        if(Main.getOperatingSystemType() == Main.OSType.Linux && (System.getProperty("sun.security.smartcardio.library") == null || System.getProperty("sun.security.smartcardio.library").isEmpty()) )
            System.setProperty("sun.security.smartcardio.library","/usr/local/lib/x86_64-linux-gnu/libpcsclite.so");
            // Both flags start true. Each becomes false only when its factory lists at least one
            // reader.
            boolean nocomreader = true;
            boolean nostandardreader = true;
        if (comsmartcardio) {            
            try {
                Main.getLogger().info("Trying comsmartcardio");
                // Set callback for updating progress bar from Smartcardio
                int start, count;
                if (refresh) {
                    start = 0; count = 30;
                } else {
                    start = 45; count = 10;
                }
                // Smartcardio reports its own progress messages to the splash through this
                // callback. start and count mirror the splash range used for this phase.
                Smartcardio.setProgressCallback((message, percent) -> {
                    if (Main.splash != null) {
                        Main.splash.updateProgress(message, percent);
                    }
                }, start, count);
                // Registers the provider so that getInstance can find it by name.
                // Security.addProvider does not install an already installed provider again; it
                // returns -1 instead.
                Security.addProvider(new Smartcardio());
                comfactory = TerminalFactory.getInstance("PC/SC", null, "COM2PCSC");
                try {
                    if (refresh)
                        Main.splash.updateProgress(Main.messages.getString("ReadingSerialSmartcards"), 0);
                    else
                        Main.splash.updateProgress(Main.messages.getString("ReadingSerialSmartcards"), 45);
                    // The cast keeps the serial terminal type, whose close is used later by
                    // CloseAllCardReaders.
                    comterminals = (Smartcardio.comCardTerminals) comfactory.terminals();
                    if (comterminals == null) {
                        nocomreader = true;
                    } else {
                        comterminallist = comterminals.list();
                        nocomreader = comterminallist.isEmpty();  
                    }                
                } catch (CardException ex) {
                    // The PC/SC error name is carried in the cause's message. "No readers" is
                    // silent, and a stopped service raises a critical message. Any other error is
                    // logged and reported, with nocomreader left at its initial true.
                    switch(ex.getCause().getMessage()) {
                        case "SCARD_E_NO_READERS_AVAILABLE":
                            nocomreader = true;
                        break;
                        case "SCARD_E_NO_SERVICE":
                        case "SCARD_E_SERVICE_STOPPED":
                            nocomreader = true;
                            Main.setMessage(Messages.MessageType.Critical,Main.messages.getString("SmartCardReaderServiceStopped"));
                        break;
                        default:
                            Main.getLogger().error(null, ex);
                            Main.setMessage(Messages.MessageType.Error,Main.messages.getString("SmartCardReaderUnknownError"));
                    }
                } catch (Smartcardio.EstablishContextException ex) {
                    // The context error text is stored on the root node so it can be shown with
                    // the tree.
                    nocomreader = true;
                    root.setErrorString(ex.getMessage());
                }
            } catch (NoSuchAlgorithmException | NoSuchProviderException ex) {
                // A missing provider or algorithm disables the serial factory for this update.
                Main.getLogger().error(null, ex);                
                comfactory = null;
                nocomreader = true;
            }
        }
        
        if (refresh)
            Main.splash.updateProgress(Main.messages.getString("ReinitializingSmartCardService"), 30);
        else
            Main.splash.updateProgress(Main.messages.getString("ReinitializingSmartCardService"), 55);
        // Resets the standard PC/SC context and fills terminals and terminallist. The listing
        // below overwrites its result except when that listing fails with an unrecognised error.
        nostandardreader = ReinitializeService(false);
        factory = TerminalFactory.getDefault();
        try {
            if (refresh)
                Main.splash.updateProgress(Main.messages.getString("ReadingStandardSmartcards"), 35);
            else
                Main.splash.updateProgress(Main.messages.getString("ReadingStandardSmartcards"), 60);
            terminals = factory.terminals();                        
            if (terminals == null) {
                nostandardreader = true;
            } else {
                terminallist = terminals.list();                
                nostandardreader = terminallist.isEmpty();
            }
        } catch (CardException ex) {
            switch(ex.getCause().getMessage()) {
                case "SCARD_E_NO_READERS_AVAILABLE":
                    nostandardreader = true;
                break;
                case "SCARD_E_NO_SERVICE":
                case "SCARD_E_SERVICE_STOPPED":
                    nostandardreader = true;
                    Main.setMessage(Messages.MessageType.Critical,Main.messages.getString("SmartCardReaderServiceStopped"));
                    break;
                default:
                    Main.getLogger().error(null, ex);
                    Main.setMessage(Messages.MessageType.Error,Main.messages.getString("SmartCardReaderUnknownError"));
            }
        } catch (Smartcardio.EstablishContextException ex) {
            nostandardreader = true;
            root.setErrorString(ex.getMessage());
        }
        // Only when both sources found nothing is the system treated as having no reader.
        noreader = nostandardreader & nocomreader;
        
        // Reinitialize progress variables based on detected readers.
        totalreadercount = 0;
        // The total counts both lists so that the per-reader percentages run across standard and
        // serial readers together.
        if (terminallist != null && terminallist.size() > 0) totalreadercount += terminallist.size();
        if (comterminallist != null && comterminallist.size() > 0) totalreadercount += comterminallist.size();
        processedreadercount = 0;
        
        // Starting cardchange thread if reader found (non-com)
        if (cardchangeThread != null) {
            // Nulling the list before interrupting keeps the old watcher from comparing against
            // readers that are being rebuilt.
            cardchange.setTerminallist(null);
            cardchangeThread.interrupt();            
        }
        // The standard tree and watcher are rebuilt only when a list exists. Without one, the old
        // watcher stays interrupted and no new one is started.
        if (terminallist != null) {
            CreateSmartCardList(root,terminallist,false,refresh);
            Object res[] = UpdateCardChangeThread(cardchangeThread, cardchange, terminals, terminallist, false);
            cardchangeThread = (Thread) res[0];
            cardchange = (SmartCardReaderChange) res[1];
        }
        // Starting cardchange thread if com reader found
        if (comcardchangeThread != null) {
            comcardchange.setTerminallist(null);
            comcardchangeThread.interrupt();
        }        
        // The serial watcher is set up even when there is no serial list. CreateSmartCardList then
        // returns at once, and a watcher given null terminals leaves its loop on its first pass.
        CreateSmartCardList(root,comterminallist,true,refresh);
        Object res[] = UpdateCardChangeThread(comcardchangeThread, comcardchange, comterminals, comterminallist, true);
        comcardchangeThread = (Thread) res[0];
        comcardchange = (SmartCardReaderChange) res[1];
        
        // Sends the rebuilt tree to the main window if it exists.
        if(Main.MainWindow != null) {
            Main.MainWindow.UpdateSmartCardReaders(getRoot());
        }
        if (refresh)
            Main.splash.updateProgress(Main.messages.getString("RefreshSmartCardReaderFinished"), 100);    
        else 
            Main.splash.updateProgress(Main.messages.getString("ProgramStarted"), 100);        
    }
    
    /**
     * Numbers readers from 1 in list order and adds them to root. Serial readers are grouped under
     * master nodes, and a new master node is created each time the master object differs by
     * reference from the previous reader's. For example, masters m1, m1, m2 give two master nodes
     * with two readers and one reader, while m1, m2, m1 would give m1 two separate nodes.
     */
    private void CreateSmartCardList(SmartCardReaderNode root, List<CardTerminal> terminallist,boolean com,boolean refresh) {
        if (terminallist == null) return; // if null -- nothing to process
        Main.getLogger().info((com?"Serial smart":"Smart")+" card reader count :" + terminallist.size());
        int i = 1;
        SmartCardReaderNode current = root;
        SmartCardReader currentmaster = null;
        for (CardTerminal t : terminallist) {
            SmartCardReaderNode cardreader = new SmartCardReaderNode(t, i, com);
            i++;
            // Registers the node under its card-number string.
            map.put(cardreader.getCardnumberString(), cardreader);
            if (com) {
                if (currentmaster != ((Smartcardio.comCardTerminal) t).getMaster()) {
                    current = new SmartCardReaderNode(((Smartcardio.comCardTerminal) t).getMaster().getCardTerminal(), com, true);
                    currentmaster = ((Smartcardio.comCardTerminal) t).getMaster();
                    root.add(current);
                }
                current.add(cardreader);
            } else
                root.add(cardreader);
            processedreadercount++;
            // Macro progressbar update
            int start, count;
            if (refresh) {
                start = 40; count = 60;
            } else {
                start = 65; count = 35;
            }
            // totalreadercount includes this list, so once a reader is processed the divisor is at
            // least 1.
            if (processedreadercount > 0) {
                int percent = start + (count * processedreadercount / totalreadercount);
                Main.splash.updateProgress(Main.messages.getString("ReadingCompanyCard")+": (" + processedreadercount + "/" + totalreadercount +")", percent);
            }
        }  
    }
    
    /**
     * Returns true when no readers are listed or on any failure. It returns false only when a
     * non-empty list was obtained. With true it re-creates the serial factory instead; with false
     * it resets the JDK PC/SC state and refills terminals and terminallist.
     */
    private boolean ReinitializeService(boolean comsmartcardio) {
        try {
            Main.getLogger().info("Reinitializing Smart Card Service.");
            if(comsmartcardio) {
                Security.addProvider(new Smartcardio());
                comfactory = TerminalFactory.getInstance("PC/SC", null, "COM2PCSC");
                comterminals = (Smartcardio.comCardTerminals) comfactory.terminals();
                comterminallist = comterminals.list();
                return comterminallist.isEmpty();
            }
            Class pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
            // Before Java 9 the PC/SC context is re-established through reflection
            if (!isJava9OrLater()) {
                // A new user-scope context is created and its id is written into the static
                // contextId of PCSCTerminals, so the next terminals() call runs against a fresh
                // service connection.
                Field contextId = pcscterminal.getDeclaredField("contextId");
                contextId.setAccessible(true);
                Class pcsc = Class.forName("sun.security.smartcardio.PCSC");
                Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", new Class[]{int.class});
                SCardEstablishContext.setAccessible(true);
                Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
                SCARD_SCOPE_USER.setAccessible(true);
                long newId = (long) SCardEstablishContext.invoke(pcsc, new Object[]{SCARD_SCOPE_USER.getInt(pcsc)});
                contextId.setLong(pcscterminal, newId);
            }
            factory = TerminalFactory.getDefault();
            terminals = factory.terminals();
            // Empties the terminal cache kept in PCSCTerminals so that stale terminal objects from
            // the previous context are not handed out again.
            if (!isJava9OrLater()) {
                Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
                fieldTerminals.setAccessible(true);
                Class classMap = Class.forName("java.util.Map");
                Method clearMap = classMap.getDeclaredMethod("clear");
                clearMap.invoke(fieldTerminals.get(terminals));
            }
            terminallist = terminals.list();
            return terminallist.isEmpty();
        } catch(ClassNotFoundException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException | NoSuchMethodException | SecurityException ex) {
            Main.getLogger().info("ReinitializeService exception",ex);
            return true;
        } catch (CardException ex) {
            // Every PC/SC error returns true, and the cases differ only in logging. "No readers"
            // also clears the root's error string.
            switch(ex.getCause().getMessage()) {
                case "SCARD_E_NO_READERS_AVAILABLE":
                    Main.getLogger().warn("SCARD_E_NO_READERS_AVAILABLE");
                    root.setErrorString(null);
                    return true;
                default:
                    Main.getLogger().error(null, ex);
                    return true;
                case "SCARD_E_UNKNOWN_READER":
                case "SCARD_E_NO_SERVICE":
                case "SCARD_E_SYSTEM_CANCELLED":
                case "SCARD_E_SERVICE_STOPPED":
                case "Unknown error 0x6c6":
                case "SCARD_E_INSUFFICIENT_BUFFER":
                    Main.getLogger().error(ex.getCause().getMessage());
                    return true;
            }
        } catch (InvocationTargetException ex) {
            // Raised by the reflective SCardEstablishContext call. The method waits five seconds
            // before reporting no readers, and restores the interrupt flag if the wait is cut
            // short.
            Main.getLogger().error("InvocationTargetException while invoking PCSC restart functionality. Wait 5 seconds.");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }
            return true;
        } catch (NoSuchAlgorithmException | NoSuchProviderException ex) {
            // The serial factory is dropped when its provider cannot be found.
            Main.getLogger().error(null, ex);                
            comfactory = null;
            return true;
        }
    }

    /**
     * Parses the text before the first dot of java.version. "1.8.0_292" gives 1 and false,
     * "11.0.2" gives 11 and true, and "17" has no dot, so it gives 17 and true.
     */
    private boolean isJava9OrLater() {
        String[] versionParts = System.getProperty("java.version").split("\\.");
        int majorVersion = Integer.parseInt(versionParts[0]);
        return majorVersion >= 9;
    }
    
    /**
     * A live watcher that is not the caller is reused by swapping in the new terminals and list.
     * Otherwise a new runnable and thread are started. Returns {thread, runnable}, and callers
     * must store both back into their fields. Resetting sizeerror lets a restarted standard
     * watcher loop again.
     */
    public Object[] UpdateCardChangeThread(Thread cardchangeThread, SmartCardReaderChange cardchange, CardTerminals terminals, List<CardTerminal> terminallist, boolean com) {
        sizeerror = false;                    
        Main.getLogger().info("UpdateCardChangeThread: " + cardchangeThread + (cardchangeThread != null ? " isAlive : " + cardchangeThread.isAlive() : ""));
        // A change thread that rebuilds after the card service dropped returns afterwards, so it
        // is not reused.
        if(cardchangeThread != null && cardchangeThread.isAlive() && cardchangeThread != Thread.currentThread()) {
                cardchange.setTerminals(terminals);
                cardchange.setTerminallist(terminallist);
        } else {
            // A finished thread or the calling watcher itself is interrupted before being
            // replaced.
            if(cardchangeThread != null)
                cardchangeThread.interrupt();
            cardchange = new SmartCardReaderChange(terminals,terminallist,com);
            cardchangeThread = new Thread(cardchange);
            // The creation time in the name tells successive watcher threads apart in the logs.
            cardchangeThread.setName("Card Change Thread " + new Date().toString());
            cardchangeThread.start();
        }      
        return new Object[]{cardchangeThread, cardchange};
    }
    
    /**
     * Watchers are stopped by nulling their terminals, and they leave the loop on their next
     * check. The standard terminal fields here are cleared only while the standard watcher is
     * alive. Every top-level node is then closed and the tree emptied, and the serial terminals
     * are closed last.
     */
    public void CloseAllCardReaders() {
        if (comcardchange != null && comcardchangeThread.isAlive()) {
            comcardchange.setTerminallist(null);
            comcardchange.setTerminals(null);
        }   
        if (cardchange != null && cardchangeThread.isAlive()) {
            cardchange.setTerminallist(null);
            cardchange.setTerminals(null);
            terminallist = null;
            terminals = null;
        }
        // Close is called only on direct children of root, which are standard readers and serial
        // master nodes.
        int count = root.getChildCount();
        if(count > 0) {
            for(int i=0;i < count;i++) {
                ((SmartCardReaderNode) root.getChildAt(i)).Close();
            }
            root.removeAllChildren();
            // The window is refreshed only when something was removed.
            if(Main.MainWindow != null)
                Main.MainWindow.UpdateSmartCardReaders(root);
        }
        if (comsmartcardio) {
            if (comterminals != null) {
                try {
                    comterminals.close();
                } catch (Smartcardio.comPCSCException ex) {
                    Main.getLogger().error(null, ex);
                }
                // The serial fields are cleared even if close failed, so later updates start from
                // null.
                comterminallist = null;
                comterminals = null;
            }
        }
    }
    
    public static SmartCardReaderNode getRoot() {
        return root;
    }
    
    /**
     * An inner class, so it can use the shared root and call the enclosing UpdateSmartCardReaders
     * when the service drops.
     */
    public class SmartCardReaderChange implements Runnable {
        private CardTerminals terminals;
        private List<CardTerminal> terminallist;
        private boolean comterminal;
        /**
         * Clearing the information text removes any earlier "cannot detect change" notice as soon
         * as a new watcher is made.
         */
        SmartCardReaderChange(CardTerminals term, List<CardTerminal> termlist,boolean com) {
            super();
            terminals = term;
            terminallist = termlist;
            comterminal = com;            
            if(Main.MainWindow != null)
                Main.MainWindow.SetInformationText("");
        }
        @Override
        public void run() {
            try {
                Main.getLogger().info("SmartCardReaderChange started: " + this.toString() + " : " + comterminal);
                boolean change = false;
                int count = -1;
                // A serial watcher ignores sizeerror. A standard watcher stops once it is set, and
                // a null terminals is the shutdown signal for both.
                while (!isSizeerror() || comterminal) {
                    try {
                        if (terminals == null) break;
                        // Blocks up to one second and is true when a reader or card state changed.
                        change = terminals.waitForChange(1000);
                    } catch (ConcurrentModificationException ex) {
                        // On this exception, change keeps its value from the previous pass.
                        Main.getLogger().error("SmartCardReaderChange: ", ex);
                    }
                    // count is -1 while disarmed. A change arms it at 0, and each quiet one-second
                    // poll adds 1. After ten quiet polls, about ten seconds, the splash is hidden
                    // if visible and the counter is disarmed, so hiding needs at least one change
                    // first.
                    if (change) {
                        count = 0;
                    } else {
                        if (count  >= 0) {
                            count++;
                            if (count  == 10) {
                                if (Main.splash.isVisible())
                                    Main.splash.hide();
                                count = -1;
                            }
                        }
                    }
                    if (terminals != null && change) {
                        Main.getLogger().info("Card Change Occured.");
                        // Set difference of old and new lists. For example, old [A,B] and new
                        // [B,C] give connected [C] and removed [A].
                        List<CardTerminal> removedterminals = new ArrayList();
                        if (terminallist != null)
                            removedterminals = new ArrayList(terminallist); //copy the old list if we already have one, if not put an empty one
                        terminallist = terminals.list();
                        List<CardTerminal> connectedterminals = new ArrayList(terminallist);
                        connectedterminals.removeAll(removedterminals);//remove the previous list from the new one to get the connected
                        removedterminals.removeAll(terminallist);//remove the new list from the old one to get the removed
                        // These report the terminals whose card was inserted or removed during the
                        // latest waitForChange.
                        List<CardTerminal> insertedcards = terminals.list(CardTerminals.State.CARD_INSERTION);
                        List<CardTerminal> removedcardslist = terminals.list(CardTerminals.State.CARD_REMOVAL);
                        List<CardTerminal> removedcards = new ArrayList(removedcardslist);
                        // A reader that disappeared is reported only as removed, not also as a
                        // card removal.
                        removedcards.removeAll(removedterminals); //remove the removed ones and have only the card removals
                        if (!removedterminals.isEmpty()) {
                            for (CardTerminal terminal : removedterminals) {
                                Main.getLogger().info("Smart card reader removed: " + terminal.getName());
                                SmartCardReaderNode smartcard = (SmartCardReaderNode) SmartCardReaderNode.map.get(terminal.getName());
                                // The company card loses its reader link before the node leaves
                                // the name map and the tree.
                                CompanyCard compcard = smartcard.getCompanycard();
                                if (compcard != null) {
                                    compcard.setReader(null);
                                }
                                SmartCardReaderNode.map.remove(terminal.getName());
                                removeNode(root, smartcard);
                            }
                            if (Main.MainWindow != null)
                                Main.MainWindow.UpdateSmartCardReaders(SmartCardReaders.getRoot());
                        }
                        if (!connectedterminals.isEmpty()) {
                            for (CardTerminal terminal : connectedterminals) {
                                Main.getLogger().info("Smart card reader connected: " + terminal.getName());
                                // Numbered after the current top-level nodes; serial master nodes
                                // count toward that number. The last argument is false here and
                                // true for a master node below.
                                SmartCardReaderNode cardreader = new SmartCardReaderNode(terminal,
                                        root.getChildCount() + 1,
                                        comterminal,false);
                                SmartCardReaders.map.put(cardreader.getCardnumberString(), cardreader);
                                // Serial readers are placed under their master reader node
                                if (cardreader.isComSmartcard()) {
                                    // search for the master reader node
                                    SmartCardReaderNode found = searchNode(root, ((Smartcardio.comCardTerminal) terminal).getMaster().getReaderName());
                                    if (found != null) {
                                        found.add(cardreader);
                                    } else {
                                        // create the master reader
                                        SmartCardReaderNode masterreader = new SmartCardReaderNode(
                                                ((Smartcardio.comCardTerminal) terminal).getMaster().getCardTerminal(),
                                                root.getChildCount() + 1, 
                                                comterminal, true);
                                        root.add(masterreader);
                                        masterreader.add(cardreader);
                                    }
                                } else 
                                    root.add(cardreader);
                            }
                            if (Main.MainWindow != null)
                                Main.MainWindow.UpdateSmartCardReaders(SmartCardReaders.getRoot());
                        }
                        // Each insertion or removal updates its node and queues the node with the
                        // main connection. Terminals missing from the name map are only logged.
                        for (CardTerminal terminal : insertedcards) {
                            Main.getLogger().info("Card Inserted :" + terminal.getName());
                            SmartCardReaderNode smartcard = (SmartCardReaderNode) SmartCardReaderNode.map.get(terminal.getName());
                            if (smartcard != null) {
                                smartcard.CardInserted();
                                Main.Mainconnection.AddCompanyCardChange(smartcard);
                            } else {
                                Main.getLogger().error("Card not in the terminal list map:" + terminal.getName());
                            }
                        }
                        for (CardTerminal terminal : removedcards) {
                            Main.getLogger().info("Card Removed :" + terminal.getName());
                            SmartCardReaderNode smartcard = (SmartCardReaderNode) SmartCardReaderNode.map.get(terminal.getName());
                            if (smartcard != null) {
                                smartcard.CardRemoved();
                                Main.Mainconnection.AddCompanyCardChange(smartcard);
                            } else {
                                Main.getLogger().error("Card not in the terminal list map:" + terminal.getName());
                            }
                        }
                    }
                }
            } catch (CardException ex) {
                // Service-related errors rebuild everything from inside this thread and then
                // return. That return skips the stop log and the list reset below, and
                // UpdateCardChangeThread starts a replacement watcher because the caller is the
                // current thread. Other errors set the shared sizeerror.
                switch (ex.getCause().getMessage()) {
                    case "SCARD_E_SERVICE_STOPPED":
                    case "SCARD_E_NO_READERS_AVAILABLE":
                    case "SCARD_E_NO_SERVICE":
                    case "SCARD_E_INSUFFICIENT_BUFFER":
                    case "SCARD_E_UNKNOWN_READER":
                    case "SCARD_E_SYSTEM_CANCELLED":
                        Main.getLogger().warn(ex.getCause().getMessage());
                        UpdateSmartCardReaders();             // Reinitializing everything when system card service is dropped.
                        return;
                    case "Unknown error 0x6c6":
                        Main.getLogger().error(ex.getCause().getMessage());
                        sizeerror = true;
                        break;
                    default:
                        Main.getLogger().error(null, ex);
                        sizeerror = true;
                }
            }catch(Exception ex) {
                // Any other exception ends the watcher after logging.
                Main.getLogger().error("SmartCardReaderChange",ex);
            }            
            // sizeerror is static, so the warning can also follow an error raised by the other
            // watcher.
            if (sizeerror) {
                Main.setMessage(Messages.MessageType.Warning, Main.messages.getString("CantDetectSmartcardChange"));
                if (Main.MainWindow != null)
                    Main.MainWindow.SetInformationText(Main.messages.getString("CantDetectSmartcardChange"));
            }
            Main.getLogger().info("SmartCardReaderChange stopped: " + this.toString() + " : " + comterminal);
            // Clears this watcher's list so a later reuse starts its comparison from empty.
            setTerminallist(null);
        }

        public void setTerminals(CardTerminals terminals) {
            this.terminals = terminals;
        }

        public void setTerminallist(List<CardTerminal> terminallist) {
            this.terminallist = terminallist;
        }

        /**
         * Depth-first search, starting with the node itself, that returns the first node whose
         * name equals name, or null.
         */
        private SmartCardReaderNode searchNode(SmartCardReaderNode node, String name) {
            if (node.getName().equals(name)) {
                return node;
            } else {
                Enumeration<?> children = node.children();
                while (children.hasMoreElements()) {
                    SmartCardReaderNode child = (SmartCardReaderNode) children.nextElement();
                    SmartCardReaderNode found = searchNode(child, name);
                    if (found != null) {
                        return found;
                    }
                }
                return null;
            }
        }
        
        /**
         * Removes cardreader wherever it sits. If its parent is then a leaf master reader, that
         * master is removed too; for example, removing the only reader under master M also removes
         * M from root.
         */
        private boolean removeNode(SmartCardReaderNode root, SmartCardReaderNode cardreader) {
            if (root == null)
                return false;
            if (root.isNodeChild(cardreader)) {
                root.remove(cardreader);
                return true;
            } else {
                @SuppressWarnings("unchecked")
                Enumeration<TreeNode> children = root.children(); 
                while (children.hasMoreElements()) {
                    SmartCardReaderNode child = (SmartCardReaderNode) children.nextElement();
                    boolean result = removeNode(child, cardreader);
                    if (result) {
                        // drop a master reader that has no readers left
                        if (child.isLeaf() && child.isMasterReader())
                            result = removeNode(root, child);
                        return result;
                    }
                }
                return false;
            }
        }
        
    }

    /**
     * Counts only direct children of root: all nodes, known, unknown and non-company cards. Serial
     * readers under a master count through the master node alone, and byte counters above 127 wrap
     * to negative values.
     */
    public static byte[] getSmartCardValues() {
        byte ret[] = {0, 0, 0, 0};
        SmartCardReaderNode reader;
        for (Enumeration en = root.children(); en.hasMoreElements(); ) {
            reader = (SmartCardReaderNode) en.nextElement();
            ret[0]++;
            if (reader.isKnownCompanyCard())
                ret[1]++;
            if (reader.isUnknownCompanyCard())
                ret[2]++;
            if (reader.isNotCompanyCard())
                ret[3]++;
        }
        return ret;
    }
    
    /**
     * Shared by both watchers and reset by UpdateCardChangeThread.
     */
    public static boolean isSizeerror() {
        return sizeerror;
    }

    /**
     * Reflects the setting from the last update.
     */
    public boolean isComsmartcardio() {
        return comsmartcardio;
    }
    
    /**
     * Result of the most recent update only.
     */
    public static boolean isNoreader() {
        return noreader;
    }
}
