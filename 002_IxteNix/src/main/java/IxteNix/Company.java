package IxteNix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import org.slf4j.Logger;

/**
 * A company of the server's list, a node of the company tree: its child companies are its tree
 * children. Holds its terminals, company cards and driver cards.
 */
public class Company extends DefaultMutableTreeNode {

    public static final Map<Integer, Company> idmap = new ConcurrentHashMap<>();

    private final int id;
    private final int adminid;
    private final String name;
    private final CompanySettings settings;
    private final ArrayList<Terminal> terminals = new ArrayList<>();
    private final CopyOnWriteArrayList<CompanyCard> companycards = new CopyOnWriteArrayList<>();
    private final ArrayList<DriverCard> drivercards = new ArrayList<>();
    private Logger logger;

    /**
     * Reads one company record (list reply 0x15, seq >= 1), big-endian:
     * int32 id | int32 parent (admin) id, ignored for the first record | UTF-8 name '\n'.
     */
    Company(DataInputStream in) throws IOException {
        id = in.readInt();
        adminid = in.readInt();
        name = readLine(in);
        settings = new CompanySettings(id);
        idmap.put(id, this);
    }

    /**
     * Reads UTF-8 bytes up to '\n' or the end of the record.
     */
    static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    public static Company getCompanybyId(int id) {
        return idmap.get(id);
    }

    public static Comparator<Company> CompanyComparator() {
        return (a, b) -> a.getName().compareToIgnoreCase(b.getName());
    }

    public int getId() {
        return id;
    }

    public int getAdminid() {
        return adminid;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public CompanySettings getSettings() {
        return settings;
    }

    /**
     * The company's log: <CompaniesDir><name>/Logfile.log, and the main log.
     */
    public Logger getLogger() {
        if (logger == null) {
            logger = Main.CreateLogger(Main.getLogger().getName() + "." + id,
                    Settings.getCompaniesDirectory() + Globals.ReplaceSpecialChars(name) + File.separator);
        }
        return logger;
    }

    public long getNextCardDownloadDate(long lastDownload) {
        return lastDownload + settings.getCardDownloadDaysInterval() * Globals.ONEDAYmS;
    }

    public void addChildCompany(Company company) {
        add(company);
    }

    /**
     * Drops the loaded tree, lists and lookups before the lists are loaded again.
     */
    public void clear() {
        removeAllChildren();
        idmap.clear();
        Terminal.map.clear();
        terminals.clear();
        companycards.clear();
        drivercards.clear();
    }

    public void sortAllChildCompanys() {
        if (children != null) {
            children.sort((a, b) -> CompanyComparator().compare((Company) a, (Company) b));
            for (Object child : children) {
                ((Company) child).sortAllChildCompanys();
            }
        }
    }

    public void sortAllChildTerminals() {
        for (Company c : getAllCompanies()) {
            c.terminals.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        }
    }

    /**
     * Deletes the files in the move folders of every company that has DeleteUploadedFiles set.
     */
    public void DeleteAllUploadedFiles() {
        for (Company c : getAllCompanies()) {
            if (c.settings.isDeleteUploadedFiles()) {
                for (String dir : new String[]{c.settings.getFTPMoveDirectory(), c.settings.getS3MoveFilesDirectory()}) {
                    File[] files = new File(dir).listFiles(File::isFile);
                    for (int i = 0; files != null && i < files.length; i++) {
                        if (!files[i].delete()) {
                            c.getLogger().warn("Couldn't delete {}", files[i]);
                        }
                    }
                }
            }
        }
    }

    /** This company and all below it. */
    private List<Company> getAllCompanies() {
        List<Company> list = new ArrayList<>();
        Enumeration<?> e = preorderEnumeration();
        while (e.hasMoreElements()) {
            list.add((Company) e.nextElement());
        }
        return list;
    }

    /** All companies below this one. */
    public Collection<Company> getAllChildCompanies() {
        List<Company> list = getAllCompanies();
        list.remove(0);
        return list;
    }

    public void addTerminal(Terminal terminal) {
        terminals.add(terminal);
    }

    public ArrayList<Terminal> getTerminals() {
        return terminals;
    }

    /** The terminals of this company and of all below it. */
    public ArrayList<Terminal> getAllChildTerminals() {
        ArrayList<Terminal> list = new ArrayList<>();
        for (Company c : getAllCompanies()) {
            list.addAll(c.terminals);
        }
        return list;
    }

    public void addDriverCard(DriverCard card) {
        drivercards.add(card);
    }

    public ArrayList<DriverCard> getDriverCards() {
        return drivercards;
    }

    /** The driver cards of this company and of all below it. */
    public ArrayList<DriverCard> getAllDriverCards() {
        ArrayList<DriverCard> list = new ArrayList<>();
        for (Company c : getAllCompanies()) {
            list.addAll(c.drivercards);
        }
        return list;
    }

    /** Called when loaded and after each read in a reader: a card is listed once. */
    public void addCompanyCard(CompanyCard card) {
        companycards.addIfAbsent(card);
    }

    public void removeCompanyCard(CompanyCard card) {
        companycards.remove(card);
    }

    public List<CompanyCard> getCompanyCards() {
        return companycards;
    }

    /**
     * True when a company card of this company (or of the mother company, for a department that
     * uses its card) is in a reader.
     */
    public boolean hasSmartCardReader() {
        return companycards.stream().anyMatch(cc -> cc.getReader() != null)
                || (settings.isUseMotherCompanyCompanyCard() && getParent() != null && ((Company) getParent()).hasSmartCardReader());
    }

    /**
     * A reader holding one of the company's cards (or the mother company's, for a department that
     * uses its card) that is free for the terminal, or null.
     */
    public SmartCardReaderNode getFreeSmartCardReader(Terminal t, boolean checkcard) {
        for (CompanyCard cc : companycards) {
            if (cc.getReader() != null && cc.getReader().isFree(t, checkcard)) {
                return cc.getReader();
            }
        }
        if (settings.isUseMotherCompanyCompanyCard() && getParent() != null) {
            return ((Company) getParent()).getFreeSmartCardReader(t, checkcard);
        }
        return null;
    }
}
