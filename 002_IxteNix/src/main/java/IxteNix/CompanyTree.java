/*
 * Shows the company hierarchy as a single-selection JTree rooted at a Company. Each node gets a
 * tooltip with card, terminal and driver counts, and an icon that depends on its smart card reader
 * setup. Selecting a node updates Main.selectedCompany and refreshes the main window. A mouse
 * listener clears the selection on empty space, and on a click on the already-selected company it
 * drops any selected terminal or driver. The change flag links the two listeners: the selection
 * listener sets it, and the click that caused that selection consumes it.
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

public class CompanyTree extends JTree
{

    /**
     * Refers to this tree, so the inner listener classes can reach it by a plain name.
     */
    private final JTree tree;
    /**
     * Set by the selection listener and cleared by the next mouseClicked. Swing changes the
     * selection on mouse press, before the click event arrives.
     */
    private boolean change = false;
    private final Icon companyIcon = Globals.createImageIcon("images/company_16x16.png", "");
    private final Icon companySmartcardIcon = Globals.createImageIcon("images/company_withreader_16x16.png", "");
    private final Icon companyDepartmentIcon = Globals.createImageIcon("images/company_department_16x16.png", "");

    CompanyTree(Company graphNode)
    {
        super(graphNode);
        tree=this;
        getSelectionModel().setSelectionMode
                (TreeSelectionModel.SINGLE_TREE_SELECTION);
        setCellRenderer(new DefaultTreeCellRenderer()
        {

            @Override
            public Component getTreeCellRendererComponent(
                    JTree tree,
                    Object value,
                    boolean selected,
                    boolean expanded,
                    boolean isLeaf,
                    int row,
                    boolean focused)
            {
                long connected;
                // Every node is cast to Company, so the model must contain only Company nodes.
                Company comp = (Company)value;
                String tooltip="<html>" + comp.getName() + "<br>";
                if (comp.getCompanyCards() != null)
                {
                    // Card counts read "total / with a reader / with a reader whose getWroking is
                    // non-null". For example, 3 cards, 2 in readers and 1 working, gives "3 / 2 /
                    // 1".
                    connected = comp.getCompanyCards().stream().filter(cc -> (cc.getReader() != null)).count();
                    long working = comp.getCompanyCards().stream().filter(cc -> (cc.getReader() != null && cc.getReader().getWroking() != null)).count();
                    tooltip+=Main.messages.getString("CompanyCard") + ": " + comp.getCompanyCards().size() + " / " + connected + " / " + working + "<br>";
                }
                else
                {
                    tooltip+=Main.messages.getString("NoCompanyCards")+"<br>";
                }
                if (comp.getTerminals() != null)
                {
                    // A terminal counts as connected when its state is non-zero.
                    connected = comp.getTerminals().stream().filter(t -> (t.getTerminalState() != 0)).count();
                    tooltip+=Main.messages.getString("Terminals") + ": " + comp.getTerminals().size() + " / " + connected + "<br>";
                }
                else
                {
                    tooltip+=Main.messages.getString("NoTerminals")+"<br>";
                }
                if (comp.getDriverCards() != null)
                {
                    tooltip+=Main.messages.getString("DriverCards") + ": " + comp.getDriverCards().size() + "<br>";
                }
                else
                {
                    tooltip+=Main.messages.getString("NoDriverCards")+"<br>";
                }
                tooltip+="</html>";
                setToolTipText(tooltip);
                // The default renderer sets its own icon, so the custom icon must be set after
                // this call to take effect.
                super.getTreeCellRendererComponent(tree, value, selected, expanded, isLeaf, row, focused);
                if (comp.hasSmartCardReader())
                {
                    // Among companies with a reader, ones set to use the mother company's card get
                    // the department icon.
                    if(comp.getSettings().isUseMotherCompanyCompanyCard())
                        setIcon(companyDepartmentIcon);
                    else
                        setIcon(companySmartcardIcon);
                }
                else
                    setIcon(companyIcon);
                if (Main.getOperatingSystemType() == Main.OSType.Linux)
                    Toolkit.getDefaultToolkit().sync();
                return this;
            }
        });
        addTreeSelectionListener(new CompanySelectionListener());
        // A JTree shows the per-cell tooltips set by its renderer only after it is registered with
        // the tooltip manager.
        ToolTipManager.sharedInstance().registerComponent(this);
        MouseListener ml = new MouseAdapter()
        {

            @Override
            public void mouseClicked(MouseEvent e)
            {
                int row = tree.getRowForLocation(e.getX(), e.getY());
                if (row == -1)
                // If there is no item at this location
                {
                    // A click left of a row, on its expand handle, only expands or collapses it.
                    Rectangle bounds = tree.getRowBounds(tree.getClosestRowForLocation(e.getX(), e.getY()));
                    // Selection is kept only when the click lies left of the closest row and
                    // within its height. For a row at x=40, y=20, height 18, a click at (10,25)
                    // keeps the selection, while a click at (300,25) or below the last row clears
                    // it.
                    if (bounds == null || e.getX() >= bounds.x || e.getY() < bounds.y || e.getY() >= bounds.y + bounds.height)
                        tree.clearSelection(); // Clear the selection.
                }
                else if (change) // This click just changed the selection
                {

                    // This click is the one that produced the selection just handled by the
                    // listener, so it must not also reset terminal or driver selection.
                    change = false; // Change the boolean and do nothing.

                }
                else if (Main.selectedTerminal != null)
                {
                    // Drop the terminal selection and show the company again.
                    Main.MainWindow.clearSelectedTerminal();
                    Main.MainWindow.CompanySelected(Main.selectedCompany);
                }
                else if (Main.selectedDriver != null)
                {
                    Main.MainWindow.clearSelectedDriver();
                    Main.MainWindow.CompanySelected(Main.selectedCompany);
                    // Switches to the second information tab, but only when that tab exists.
                    if (Main.MainWindow.InformationjTabbedPane != null && Main.MainWindow.InformationjTabbedPane.getTabCount() > 1)
                        Main.MainWindow.InformationjTabbedPane.setSelectedIndex(1);
                }
            } // mouseClicked
        };

        addMouseListener(ml);

    }

    /**
     * Updates the selected company and shows it in the main window.
     */
    class CompanySelectionListener implements TreeSelectionListener
    {

        @Override
        public void valueChanged(TreeSelectionEvent e)
        {
            // Saves the previous company before overwriting, so the earlier selection stays
            // available.
            Main.prevselectedCompany = Main.selectedCompany;
            Main.selectedCompany = (Company)tree.getLastSelectedPathComponent();
            change = true;
            // A cleared selection yields null, so the main company becomes selected instead.
            if (Main.selectedCompany == null)
                Main.selectedCompany = Main.MainCompany;
            // MainWindow may not exist yet when the selection first changes, so the window is
            // updated only when it is present.
            if (Main.MainWindow != null)
            {
                Main.MainWindow.clearSelectedTerminal();
                Main.MainWindow.clearSelectedDriver();
                Main.MainWindow.CompanySelected(Main.selectedCompany);
            }
        }
    }

}
