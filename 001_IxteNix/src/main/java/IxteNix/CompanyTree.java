/*
 * Shows the company hierarchy from a Company model as a single-selection Swing tree and keeps the
 * application's selected company in step with it. The cell renderer builds a tooltip of card,
 * terminal and driver counts and picks an icon for each node. The selection listener writes the
 * chosen company into Main and passes it to the main window. A shared change flag lets the mouse
 * listener tell a click that changed the selection from a click on the row that was already
 * selected.
 */
package IxteNix;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class CompanyTree extends JTree {
    
    /**
     * Gives the inner listener classes a reference to the tree itself.
     */
    private final JTree tree = this;
    /**
     * Set by the selection listener and cleared by the next row click, so that click skips the
     * reselect handling.
     */
    private boolean change=false;

    
    private final Icon companyIcon= Globals.createImageIcon("images/company_16x16.png","");
    private final Icon companySmartcardIcon= Globals.createImageIcon("images/company_withreader_16x16.png","");
    private final Icon companyDepartmentIcon= Globals.createImageIcon("images/company_department_16x16.png","");
    /** Creates a new instance of CompanyTree */
    CompanyTree(Company graph) {
        super(graph);
        this.getSelectionModel().setSelectionMode
                (TreeSelectionModel.SINGLE_TREE_SELECTION);
        

        this.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasfocus) {
                Company comp = (Company)value;
                String tooltip = "<html>" + comp.getName() + "<br>";
                if (comp.getCompanyCards() != null) {
                    long conncardcnt = comp.getCompanyCards().stream().filter((cc) -> (cc.getReader() != null)).count();
                    long workingcardcnt = comp.getCompanyCards().stream().filter((cc) -> (cc.getReader() != null && cc.getReader().getWroking() != null)).count();
                    tooltip += Main.messages.getString("CompanyCard") + ": " + comp.getCompanyCards().size() + " / " + conncardcnt + " / " + workingcardcnt + "<br>";
                } else {
                    tooltip += Main.messages.getString("NoCompanyCards") + "<br>";
                }
                if (comp.getTerminals() != null) {
                    long concttcnt = comp.getTerminals().stream().filter((t) -> (t.getTerminalState() != 0)).count();
                    tooltip += Main.messages.getString("Terminals") + ": " + comp.getTerminals().size() + " / " + concttcnt + "<br>";
                } else {
                    tooltip += Main.messages.getString("NoTerminals") + "<br>";

                }
                if (comp.getDriverCards() != null) {
                    tooltip += Main.messages.getString("DriverCards") + ": " + comp.getDriverCards().size() + "<br>";
                } else {
                    tooltip += Main.messages.getString("NoDriverCards") + "<br>";
                }
                tooltip+="</html>";
                this.setToolTipText(tooltip);
                // The superclass call sets the default label, colours and icon, so the icons below
                // take effect only because they are set after it.
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasfocus);
                // A company with a reader gets the department icon when its settings use the
                // mother company's card and the reader icon otherwise; a company without a reader
                // gets the plain icon.
                if (comp.hasSmartCardReader()) {
                    if(comp.getSettings().isUseMotherCompanyCompanyCard()){
                        this.setIcon(companyDepartmentIcon);
                    }else{
                        this.setIcon(companySmartcardIcon);
                    }
                } else {
                    this.setIcon(companyIcon);
                }
                if (Main.getOperatingSystemType() == Main.OSType.Linux){
                    Toolkit.getDefaultToolkit().sync(); //flush pending drawing on Linux
                }
                return this;
            }
        });
        
        addTreeSelectionListener(new CompanySelectionListener());
        // A JTree shows renderer tooltips only after it is registered with the shared tooltip
        // manager.
        ToolTipManager.sharedInstance().registerComponent(this);
        

        MouseListener ml = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = tree.getRowForLocation(e.getX(), e.getY());
                // A click outside every row clears the selection, and the listener then falls back
                // to MainCompany. A click left of a row, on its expand handle, only expands or
                // collapses it.
                if (row == -1) {
                    Rectangle bounds = tree.getRowBounds(tree.getClosestRowForLocation(e.getX(), e.getY()));
                    if (bounds == null || e.getX() >= bounds.x || e.getY() < bounds.y || e.getY() >= bounds.y + bounds.height) {
                        tree.clearSelection();
                    }
                } else {
                    // When change is set, the selection listener has already cleared terminal and
                    // driver and selected the company, so this click only resets the flag. A click
                    // on the row that is already selected fires no selection event and instead
                    // drops a selected terminal or driver and reselects the company.
                    if (change) {
                        change = false;
                    }else{
                        if(Main.selectedTerminal!=null){
                            Main.MainWindow.clearSelectedTerminal();
                            Main.MainWindow.CompanySelected(Main.selectedCompany); //reselect the company after clearing the terminal
                        } else if (Main.selectedDriver != null) {
                            Main.MainWindow.clearSelectedDriver();
                            Main.MainWindow.CompanySelected(Main.selectedCompany); //reselect the company after clearing the driver
                            // After leaving a driver, the second tab is shown; the tab-count check
                            // keeps setSelectedIndex in range.
                            if(Main.MainWindow.InformationjTabbedPane!=null && Main.MainWindow.InformationjTabbedPane.getTabCount()>1){
                                Main.MainWindow.InformationjTabbedPane.setSelectedIndex(1);
                            }
                        }
                    }
                }
            }
        };
        this.addMouseListener(ml);
    }
    
    class CompanySelectionListener implements TreeSelectionListener {
        
        @Override
        public void valueChanged(TreeSelectionEvent e) {
            // A cleared selection gives a null last component, and MainCompany is used instead, so
            // selectedCompany is not null after this listener runs.
            Main.prevselectedCompany =  Main.selectedCompany; // store last selected company
            Main.selectedCompany = (Company)tree.getLastSelectedPathComponent();
            change = true;
            if(Main.selectedCompany==null)
                Main.selectedCompany=Main.MainCompany;
            
            // Without a main window only the Main fields are updated; otherwise terminal and
            // driver selections are dropped before the company is passed on.
            if(Main.MainWindow!=null){
                Main.MainWindow.clearSelectedTerminal();
                Main.MainWindow.clearSelectedDriver();
                Main.MainWindow.CompanySelected(Main.selectedCompany);
            }
  
        }
    }
}
