/*
 * Shows the loaded companies, terminals, driver cards and messages, and keeps them in step with a
 * selection shared through Main's static fields (selectedCompany, selectedTerminal, selectedDriver
 * and their prev values). Selecting a company refills both table models, and terminal and driver
 * selections are kept exclusive because the message table shows whichever one is set. Update
 * methods called from other threads pass their Swing work to invokeLater, and a one-second timer
 * redraws what changes without notice. Terminal menu items build a TachographRemote and hand it to
 * StartSession, which starts it only when the terminal has no running thread.
 */
package IxteNix;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Point;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The main window: the company tree and the smart card readers on the left, the terminals and
 * driver cards of the selected company in tabs, the messages below. The Terminal menu starts the
 * terminal commands of TachographRemote on the selected terminal.
 */
public class Mainwindow extends JFrame {

    /**
     * Tab 0 is the terminal list and tab 1 the driver card list, in the order initComponents adds
     * them; TerminalSelected and DriverCardSelected select tabs by these indexes.
     */
    public JTabbedPane InformationjTabbedPane;
    private final TerminalListModel terminalModel;
    private final DriverCardListModel driverModel;
    private final MessageTableModel messageModel = new MessageTableModel();
    private final javax.swing.Timer refreshTimer;

    /**
     * The models are created before initComponents because the tables are built on them.
     * CompanySelected comes after, because it needs the tree and the tables.
     */
    public Mainwindow() {
        terminalModel = new TerminalListModel(new ArrayList<>());
        driverModel = new DriverCardListModel(new ArrayList<>());
        initComponents();
        setLocationRelativeTo(null);
        // Fills the tables for the root company. A null root returns early in CompanySelected and
        // leaves the tables empty.
        CompanySelected(Main.MainCompany);
        // Terminal rows and messages are read live; not every change is reported, so the tables
        // are refreshed here.
        refreshTimer = new javax.swing.Timer(1000, evt -> {
            // Redraws the terminal rows with their current values; the row count itself is
            // unchanged.
            TerminalsjTable.repaint();
            // shown holds the message count at the last refresh. For example, 5 shown and 7 now in
            // the list gives a refresh, and shown becomes 7.
            if (messageModel.shown != messageModel.getRowCount())
                messageModel.fireTableDataChanged();
        });
        refreshTimer.start();
    }

    @Override
    public void dispose() {
        // Stops the timer so it does not keep firing into a disposed window.
        refreshTimer.stop();
        super.dispose();
    }

    public static void showHelp() {
        try {
            // Opens Settings.getWebsite() in the default browser. A failure, such as a bad URI or
            // no desktop support, is only logged.
            Desktop.getDesktop().browse(new URI(Settings.getWebsite()));
        } catch (Exception ex) {
            Main.getLogger().error("showHelp", ex);
        }
    }

    public JTree getCompanyTreeJtree() {
        return CompanyjTree;
    }

    public void ReloadCompanyList() {
        // Can be called from any thread; the tree change runs on the event thread.
        SwingUtilities.invokeLater(() -> {
            ((DefaultTreeModel) CompanyjTree.getModel()).setRoot(Main.MainCompany);
            // Reselects the root so the tables show the lists of the newly loaded tree and not
            // those of a company from before the reload.
            CompanySelected(Main.MainCompany);
        });
    }

    /**
     * With the root the reader tree is rebuilt; with one reader only that row is refreshed.
     */
    public void UpdateSmartCardReaders(SmartCardReaderNode node) {
        SwingUtilities.invokeLater(() -> {
            DefaultTreeModel model = (DefaultTreeModel) SmartCardReaderjTree.getModel();
            // Null, or a node without a parent: rebuild the tree. A different root node replaces
            // the root, while null or the current root just reloads. A node with a parent only has
            // its row redrawn.
            if (node == null || node.getParent() == null) {
                if (node != null && node != model.getRoot())
                    model.setRoot(node);
                else
                    model.reload();
                // The root row is shown only while the tree has at most one row, so an empty
                // reader list still shows one line.
                SmartCardReaderjTree.setRootVisible(SmartCardReaderjTree.getRowCount() <= 1);
                // getRowCount is read on every pass, so rows uncovered by an expansion are
                // expanded as well and every level ends up open.
                for (int i = 0; i < SmartCardReaderjTree.getRowCount(); i++)
                    SmartCardReaderjTree.expandRow(i);
            } else {
                model.nodeChanged(node);
            }
        });
    }

    public void updateSmartCardReaderJtree() {
        SmartCardReaderjTree.repaint();
    }

    public void EnableAddButton() {
        AddjButton.setEnabled(true);
    }

    public void DisableAddButton() {
        AddjButton.setEnabled(false);
    }

    public void SetInformationText(String text) {
        InformationjLabel.setText(text);
    }

    /**
     * Can be called from worker threads; the table refresh runs on the event thread.
     */
    public void MessageTableDataInserted() {
        SwingUtilities.invokeLater(messageModel::fireTableDataChanged);
    }

    public void MessageTableDataInserted(DriverCard d) {
        // Refreshes only when this card's messages are the ones on screen.
        if (d == Main.selectedDriver)
            MessageTableDataInserted();
    }

    public void UpdateDriverTable(DriverCard d, int column) {
        SwingUtilities.invokeLater(() -> {
            // Looked up on the event thread; a card that is not in the shown list changes nothing.
            int row = driverModel.drivercards.indexOf(d);
            if (row >= 0)
                driverModel.fireTableCellUpdated(row, column);
        });
    }

    public void DriverTableDataInserted(DriverCard d) {
        SwingUtilities.invokeLater(() -> {
            // The whole list is rebuilt from the selected company, so a new card appears only if
            // it belongs to what is shown.
            driverModel.drivercards = driverList(Main.selectedCompany);
            driverModel.fireTableDataChanged();
        });
    }

    public void CompanySelected(Company c) {
        if (c == null)
            return;
        Main.selectedCompany = c;
        // Moves the tree selection only when it differs, so a call triggered by the tree's own
        // selection does not set it again.
        if (CompanyjTree.getLastSelectedPathComponent() != c)
            CompanyjTree.setSelectionPath(new TreePath(((DefaultTreeModel) CompanyjTree.getModel()).getPathToRoot(c)));
        // With ShowSubTerminals set, the terminals of every company below are listed too.
        terminalModel.setTerminals(Main.ShowSubTerminals ? c.getAllChildTerminals() : c.getTerminals());
        terminalModel.fireTableDataChanged();
        driverModel.drivercards = driverList(c);
        driverModel.fireTableDataChanged();
        // The message table follows the selected terminal or driver, not the company, and is
        // redrawn here because the table rows changed.
        messageModel.fireTableDataChanged();
    }

    public void TerminalSelected(Terminal t) {
        if (t == null)
            return;
        // A terminal outside the shown list switches to its company first, which rebuilds the list
        // so indexOf can find it.
        if (!terminalModel.terminals.contains(t))
            CompanySelected(t.getCompany());
        int row = terminalModel.terminals.indexOf(t);
        // Switching to tab 0 and then setting the row fires the table's selection listener, which
        // updates Main.selectedTerminal through TerminalRowSelected.
        InformationjTabbedPane.setSelectedIndex(0);
        if (row >= 0)
            TerminalsjTable.setRowSelectionInterval(row, row);
    }

    public void DriverCardSelected(DriverCard d) {
        if (d == null)
            return;
        if (!driverModel.drivercards.contains(d))
            CompanySelected(d.getCompany());
        int row = driverModel.drivercards.indexOf(d);
        InformationjTabbedPane.setSelectedIndex(1);
        if (row >= 0)
            DriversjTable.setRowSelectionInterval(row, row);
    }

    public void clearSelectedTerminal() {
        // The previous terminal is kept only when there was one, so prevselectedTerminal is never
        // overwritten with null.
        if (Main.selectedTerminal != null)
            Main.prevselectedTerminal = Main.selectedTerminal;
        Main.selectedTerminal = null;
        TerminalsjTable.clearSelection();
        // Every item in the menu acts on the selected terminal, so the menu is disabled while none
        // is selected.
        TerminaljMenu.setEnabled(false);
        messageModel.fireTableDataChanged();
    }

    public void clearSelectedDriver() {
        if (Main.selectedDriver != null)
            Main.prevselectedDriver = Main.selectedDriver;
        Main.selectedDriver = null;
        DriversjTable.clearSelection();
        messageModel.fireTableDataChanged();
    }

    private static ArrayList<DriverCard> driverList(Company c) {
        if (c == null)
            return new ArrayList<>();
        // The company's own list is copied, so the model holds a separate list; getAllDriverCards
        // already builds a new one.
        return Main.ShowSubTerminals ? c.getAllDriverCards() : new ArrayList<>(c.getDriverCards());
    }

    private void TerminalRowSelected() {
        int row = TerminalsjTable.getSelectedRow();
        // Ignores a selection outside the current list, for example after the list was replaced by
        // a shorter one.
        if (row < 0 || row >= terminalModel.terminals.size())
            return;
        Terminal t = terminalModel.terminals.get(row);
        // Selecting the same terminal again, as TerminalSelected can do, changes nothing.
        if (t == Main.selectedTerminal)
            return;
        Main.prevselectedTerminal = Main.selectedTerminal;
        Main.selectedTerminal = t;
        // A terminal selection clears the driver selection so that the message table shows the
        // terminal's messages.
        if (Main.selectedDriver != null)
            clearSelectedDriver();
        TerminaljMenu.setEnabled(true);
        messageModel.fireTableDataChanged();
    }

    private void DriverRowSelected() {
        int row = DriversjTable.getSelectedRow();
        if (row < 0 || row >= driverModel.drivercards.size())
            return;
        DriverCard d = driverModel.drivercards.get(row);
        if (d == Main.selectedDriver)
            return;
        Main.prevselectedDriver = Main.selectedDriver;
        Main.selectedDriver = d;
        // Same rule the other way round: a driver selection clears the terminal selection.
        if (Main.selectedTerminal != null)
            clearSelectedTerminal();
        messageModel.fireTableDataChanged();
    }

    /**
     * Runs one session of the terminal, as Main's check task does, unless one is running.
     */
    static boolean StartSession(Terminal t, TachographRemote session, MainConnection.State tstate) {
        // The alive check and the hand-over to t.Socket happen while holding t's monitor, as one
        // step for any other code that locks t.
        synchronized (t) {
            if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
                t.setMessage(Messages.MessageType.Warning, Main.messages.getString("TerminalAlreadyDownloading"));
                return false;
            }
            // With null, session.tstate stays as the session already has it.
            if (tstate != null)
                session.tstate = tstate;
            // t.Socket is set before the thread is started, so the thread finds the session.
            t.Socket = session;
            Main.StartTerminalThread(t);
            return true;
        }
    }

    /**
     * The Download dialog's result becomes the terminal's manual download, which Main's check
     * task starts as a TachographRemote in InitializeDownload.
     */
    static void SetManualDownload(Terminal t, boolean interval, long from, long to, int days, boolean detailedspeed, boolean interfaceversion, boolean dontupdate) {
        t.setManualdownload(true);
        t.setDontupdatedownloaddate(dontupdate);
        t.setDownloadTachograph();
        t.setDownloaddetailedspeed(detailedspeed);
        t.setDownloadInterfaceVersion(interfaceversion);
        // An interval gives fixed from and to times. Otherwise the span is days times
        // Globals.ONEDAY; for example, 7 days gives 7 * ONEDAY.
        if (interval) {
            t.setDownloadfrom(from);
            t.setDownloadto(to);
        } else {
            t.setDownloadTimes(days * Globals.ONEDAY);
        }
        // A next download date of now makes the download due right away.
        t.setTachographNextDownloadDate(System.currentTimeMillis());
    }

    private void DownloadActionPerformed() {
        Terminal t = Main.selectedTerminal;
        Point p = getLocationOnScreen();
        // The dialog is centred on this window.
        Download d = new Download(this, true, p.x + getWidth() / 2, p.y + getHeight() / 2, t);
        if (d.getReturnStatus() == Download.RET_OK)
            SetManualDownload(t, d.isIntervalDownload(), d.getDownloadFrom(), d.getDownloadTo(), d.getDownloadDays(), d.isDownloadDetailedSpeed(), d.isDownloadInterfaceVersion(), d.isDontUpdateDownloadTime());
    }

    /**
     * The unknown company card in the selected reader is added to the selected company.
     */
    private void AddjButtonActionPerformed() {
        SmartCardReaderNode reader = (SmartCardReaderNode) SmartCardReaderjTree.getLastSelectedPathComponent();
        // Acts only on a reader that holds an unknown company card.
        if (reader == null || !reader.isUnknownCompanyCard())
            return;
        // With no company selected, the card goes to the root company.
        Company company = Main.selectedCompany != null ? Main.selectedCompany : Main.MainCompany;
        // Disabled before the read starts, so a second click cannot start a second read. It is not
        // enabled again here, also not after a failed read.
        DisableAddButton();
        // The card is read on its own thread, not the event thread.
        new Thread(() -> {
            byte[] data = reader.ReadEFIdentificationCompanyData();
            // A read that returns nothing or fewer than 139 bytes is reported as an error, and no
            // card is created.
            if (data == null || data.length < 139) {
                Main.setMessage(Messages.MessageType.Error, Main.messages.getString("CantReadCompanyCard") + " " + reader.getName());
                return;
            }
            // The name is bytes 1 to 16 of the data, decoded with the platform's default charset.
            CompanyCard card = new CompanyCard(reader.getCardnumber(), new String(data, 1, 16), company.getId());
            card.UpdateCompanyCardData(data);
            card.setReader(reader);
            // Sends the new card to the server with the insert command.
            Main.Mainconnection.CompanyCardCommand(card, CommProt.PROTOCOL_COMPANY_CARD_COMMAND_INSERT);
        }).start();
    }

    private File chooseFile() {
        JFileChooser chooser = new JFileChooser(Settings.getCompaniesDirectory());
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            return chooser.getSelectedFile();
        return null;
    }

    private boolean confirm(String text) {
        return Globals.showConfirmDialog(this, text, Main.GetName() + Main.messages.getString("WarningTitle"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    /**
     * The selected terminal is checked again at click time, because it can be cleared while the
     * menu is open.
     */
    private JMenuItem terminalItem(String key, Runnable action) {
        JMenuItem item = new JMenuItem(Main.messages.getString(key));
        item.addActionListener(evt -> {
            if (Main.selectedTerminal != null)
                action.run();
        });
        TerminaljMenu.add(item);
        return item;
    }

    private void initTerminalMenu() {
        terminalItem("DownloadTachograph", this::DownloadActionPerformed);
        TerminaljMenu.addSeparator();
        terminalItem("ReadConfiguration", () -> {
            TachographRemote r = new TachographRemote(Main.selectedTerminal);
            r.setReadConfig(CommProt.CONFIGURATION_SECTION_SETTINGS);
            StartSession(Main.selectedTerminal, r, null);
        });
        terminalItem("DebugSettings", () -> {
            TachographRemote r = new TachographRemote(Main.selectedTerminal);
            r.setReadConfig(CommProt.CONFIGURATION_SECTION_DEBUG);
            StartSession(Main.selectedTerminal, r, null);
        });
        terminalItem("ReadParameter", () -> StartSession(Main.selectedTerminal, new TachographRemote(Main.selectedTerminal), MainConnection.State.ReadParameter));
        terminalItem("ATCommand", () -> {
            String cmd = Globals.showInputDialog(this, Main.messages.getString("ATCommand"), Main.GetName() + Main.messages.getString("ATCommand"), JOptionPane.QUESTION_MESSAGE);
            if (cmd != null && !cmd.isEmpty())
                StartSession(Main.selectedTerminal, new TachographRemote(Main.selectedTerminal, Globals.getBytesFromString(cmd)), null);
        });
        terminalItem("GetAPList", () -> StartSession(Main.selectedTerminal, new TachographRemote(Main.selectedTerminal), MainConnection.State.GetAPList));
        terminalItem("SetAPList", () -> StartSession(Main.selectedTerminal, new TachographRemote(Main.selectedTerminal), MainConnection.State.SetAPList));
        terminalItem("DownloadTerminalLogFile", () -> StartSession(Main.selectedTerminal, new TachographRemote(Main.selectedTerminal), MainConnection.State.DownloadLogfile));
        TerminaljMenu.addSeparator();
        terminalItem("SendFileToTerminal", () -> {
            File f = chooseFile();
            if (f != null)
                StartSession(Main.selectedTerminal, new TachographRemote(Main.selectedTerminal, f), null);
        });
        terminalItem("CheckTachographFile", () -> {
            File f = chooseFile();
            if (f != null)
                StartSession(Main.selectedTerminal, new TachographRemote(Main.selectedTerminal, f.getPath(), true), null);
        });
        terminalItem("CheckDriverCardFile", () -> {
            File f = chooseFile();
            if (f != null)
                StartSession(Main.selectedTerminal, new TachographRemote(Main.selectedTerminal, f.getPath(), false), null);
        });
        TerminaljMenu.addSeparator();
        terminalItem("RestartTheTerminal", () -> {
            if (confirm(Main.messages.getString("AreYouSureToRestartTheTerminal")))
                StartSession(Main.selectedTerminal, new TachographRemote(Main.selectedTerminal), MainConnection.State.Restart);
        });
        terminalItem("DeleteData", () -> {
            if (confirm(Main.messages.getString("DeleteData") + "?")) {
                // The delete-all flag is set on the terminal before the session starts, so the
                // session finds it.
                Main.selectedTerminal.setDeleteAll();
                StartSession(Main.selectedTerminal, new TachographRemote(Main.selectedTerminal), MainConnection.State.DeleteTachographData);
            }
        });
        terminalItem("FormatFileSystem", () -> {
            if (confirm(Main.messages.getString("FormatFileSystem") + "?"))
                StartSession(Main.selectedTerminal, new TachographRemote(Main.selectedTerminal), MainConnection.State.FormatFileSystem);
        });
        // Stays disabled until a terminal row is selected.
        TerminaljMenu.setEnabled(false);
    }

    private void initComponents() {
        CompanyjTree = new CompanyTree(Main.MainCompany);
        SmartCardReaderjTree = new SmartCardReaderTree(SmartCardReaders.getRoot());
        AddjButton = new JButton(Main.messages.getString("AddCompanyCard"));
        TerminalsjTable = new JTable(terminalModel);
        DriversjTable = new JTable(driverModel);
        MessagesjTable = new JTable(messageModel);
        InformationjTabbedPane = new JTabbedPane();
        InformationjLabel = new JLabel(" ");
        TerminaljMenu = new JMenu(Main.messages.getString("Terminal"));

        // Closing only hides the window; the listener below relabels the first tray menu item so
        // it offers to show the window again.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle(Main.GetTitle());
        setName("Mainwindow"); // NOI18N
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                if (Main.systemTray != null)
                    ((dorkbox.systemTray.MenuItem) Main.systemTray.getMenu().getFirst()).setText(Main.messages.getString("ShowWindow"));
            }
        });

        AddjButton.setEnabled(false);
        AddjButton.addActionListener(evt -> AddjButtonActionPerformed());

        // The next download columns get renderers that count from now.
        setupTable(TerminalsjTable, TerminalListModel.Visible, TerminalListModel.Width, TerminalListModel.NextDownloadIndex, TerminalListModel.NextCardDownloadIndex);
        // -1 stands for no second next download column in the driver table.
        setupTable(DriversjTable, DriverCardListModel.Visible, DriverCardListModel.Width, DriverCardListModel.NextDownloadIndex, -1);
        // Handles only the final selection event, so one change runs TerminalRowSelected once.
        TerminalsjTable.getSelectionModel().addListSelectionListener(evt -> {
            if (!evt.getValueIsAdjusting())
                TerminalRowSelected();
        });
        DriversjTable.getSelectionModel().addListSelectionListener(evt -> {
            if (!evt.getValueIsAdjusting())
                DriverRowSelected();
        });
        MessagesjTable.setDefaultRenderer(Date.class, new DateRemderer());
        MessagesjTable.getColumnModel().getColumn(0).setPreferredWidth(100);
        MessagesjTable.getColumnModel().getColumn(1).setPreferredWidth(60);
        MessagesjTable.getColumnModel().getColumn(2).setPreferredWidth(700);

        InformationjTabbedPane.addTab(Main.messages.getString("TerminalList"), new JScrollPane(TerminalsjTable));
        InformationjTabbedPane.addTab(Main.messages.getString("DriverCardList"), new JScrollPane(DriversjTable));

        JPanel readerPanel = new JPanel(new BorderLayout());
        readerPanel.add(new JScrollPane(SmartCardReaderjTree), BorderLayout.CENTER);
        readerPanel.add(AddjButton, BorderLayout.SOUTH);
        JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(CompanyjTree), readerPanel);
        left.setResizeWeight(0.6);
        JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, InformationjTabbedPane, new JScrollPane(MessagesjTable));
        right.setResizeWeight(0.7);
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        // 260 px for the trees on the left.
        main.setDividerLocation(260);
        getContentPane().add(main, BorderLayout.CENTER);
        getContentPane().add(InformationjLabel, BorderLayout.SOUTH);

        JMenuBar menuBar = new JMenuBar();
        JMenu companyMenu = new JMenu(Main.messages.getString("Company"));
        JMenuItem downloadAll = new JMenuItem(Main.messages.getString("DownloadAll"));
        // Opens DownloadAll for the company selected at the time of the click.
        downloadAll.addActionListener(evt -> new DownloadAll(this, true, Main.selectedCompany).setVisible(true));
        companyMenu.add(downloadAll);
        menuBar.add(companyMenu);
        initTerminalMenu();
        menuBar.add(TerminaljMenu);
        JMenu helpMenu = new JMenu(Main.messages.getString("Help"));
        JMenuItem help = new JMenuItem(Main.messages.getString("Help"));
        help.addActionListener(evt -> showHelp());
        helpMenu.add(help);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        setSize(1100, 700);
    }

    /**
     * Hides the columns the model marks invisible and shows dates as DateRemderer text, the next
     * download dates counted from now.
     */
    private static void setupTable(JTable table, boolean[] visible, int[] width, int next1, int next2) {
        // Single selection, because the row handlers read only getSelectedRow().
        table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Hidden columns are removed after the loop, because removing them inside it would shift
        // the indexes used by getColumn(i).
        List<TableColumn> hidden = new ArrayList<>();
        for (int i = 0; i < visible.length; i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            column.setPreferredWidth(width[i]);
            if (table.getModel().getColumnClass(i) == Date.class) {
                DateRemderer renderer = new DateRemderer();
                // Only the next download columns get setNow(true); other date columns are shown
                // plain.
                renderer.setNow(i == next1 || i == next2);
                column.setCellRenderer(renderer);
            }
            if (!visible[i])
                hidden.add(column);
        }
        for (TableColumn column : hidden)
            table.removeColumn(column);
    }

    /**
     * The messages of the selected driver card or terminal, otherwise the program's messages.
     */
    private static class MessageTableModel extends AbstractTableModel {

        /**
         * The row count at the last refresh, compared by the window's timer.
         */
        private int shown;
        private final String[] labels = {Main.messages.getString("Date"), Main.messages.getString("Type"), Main.messages.getString("Message")};

        /**
         * A selected driver card takes precedence over a selected terminal, and with neither
         * selected the program's status messages are shown. A null list is shown as empty.
         */
        private List<Messages> rows() {
            List<Messages> list = null;
            if (Main.selectedDriver != null)
                list = Main.selectedDriver.getMessages();
            else if (Main.selectedTerminal != null)
                list = Main.selectedTerminal.getMessages();
            else
                list = Main.Statusmessages;
            return list != null ? list : new ArrayList<>();
        }

        @Override
        public int getRowCount() {
            return rows().size();
        }

        @Override
        public void fireTableDataChanged() {
            // Records the count before firing, so the timer sees the table as up to date.
            shown = getRowCount();
            super.fireTableDataChanged();
        }

        @Override
        public int getColumnCount() {
            return labels.length;
        }

        @Override
        public String getColumnName(int col) {
            return labels[col];
        }

        @Override
        public Class getColumnClass(int col) {
            return col == 0 ? Date.class : String.class;
        }

        @Override
        public Object getValueAt(int row, int col) {
            List<Messages> list = rows();
            // The list can shrink between getRowCount and drawing; a missing row is drawn as an
            // empty string and does not throw.
            if (row >= list.size())
                return "";
            Messages m = list.get(row);
            switch (col) {
                case 0:
                    return new Date(m.getTimestamp());
                case 1:
                    // The type's enum name is used as the key in the Language bundle.
                    return Main.messages.getString(m.getType().name());
                default:
                    return m.getMessage();
            }
        }
    }

    private CompanyTree CompanyjTree;
    private SmartCardReaderTree SmartCardReaderjTree;
    private JButton AddjButton;
    private JTable TerminalsjTable;
    private JTable DriversjTable;
    private JTable MessagesjTable;
    private JLabel InformationjLabel;
    private JMenu TerminaljMenu;
}
