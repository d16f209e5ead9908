/*
 * A Swing tree of smart card reader nodes that colours each row by card state, builds an HTML
 * tooltip per row, and reacts to selection and mouse clicks. The constructor installs the renderer
 * and selection listener, expands all rows, registers the tree for tooltips and attaches a mouse
 * listener. Selecting a node toggles the main window's add button. A right click on a master
 * reader opens a popup of firmware, restart and refresh actions, while other readers are
 * reconnected before the inserted or removed handler runs. A left click hands the node's
 * `getWroking` terminal to the main window.
 */
package IxteNix;

import java.awt.Color;
import java.awt.Component;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class SmartCardReaderTree extends JTree {
	static final Icon smartCardIcon = Globals.createImageIcon ("images/smartcard_reader_16x16.png");
	static final Icon masterSmartCardIcon = Globals.createImageIcon ("images/smartcard_rack_16x16.png");
	/**
	 * Same object as `this`; the inner classes and the anonymous mouse listener reach the tree
	 * through this field.
	 */
	private JTree tree = this;

	class SmartCardReaderSelectionListener implements TreeSelectionListener {
		@Override
		public void valueChanged(TreeSelectionEvent e) {
			// The cast assumes every node in the tree is a SmartCardReaderNode; the result is null
			// when the selection is cleared.
			SmartCardReaderNode selectedSmartCardReader = 
				(SmartCardReaderNode)tree.getLastSelectedPathComponent();

			if (selectedSmartCardReader == null)
				return;
			// The button update is skipped while `Main.MainWindow` is still null, but the console
			// line below is still printed.
			if (Main.MainWindow != null) {
				// Only an unknown company card enables the add button; every other card state
				// disables it.
				if (selectedSmartCardReader.isUnknownCompanyCard())
					Main.MainWindow.EnableAddButton();
				else
					Main.MainWindow.DisableAddButton();
			}
			System.out.println(selectedSmartCardReader.getName() +
					" Card Type : " + selectedSmartCardReader.getCardtype() + " Card Number : "
					+ Globals.getHexString(selectedSmartCardReader.getCardnumber()) + " Error : "
					+ selectedSmartCardReader.getErrorString());
		}
	}

	/**
	 * One renderer instance paints every row, so each branch below sets both background colours;
	 * otherwise a row would keep the previous row's colour.
	 */
	class SmartCardReaderRenderer extends DefaultTreeCellRenderer {

		public SmartCardReaderRenderer(Icon smartCardIcon) {
			setLeafIcon(smartCardIcon);
			setClosedIcon(smartCardIcon);
			setOpenIcon(smartCardIcon);
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, 
														Object value, boolean sel, boolean expanded, boolean leaf, 
														int row, boolean hasFocus) {
			// Get the smartcard reader from the current Tree ITEM
			SmartCardReaderNode reader = (SmartCardReaderNode) value;
			// The order of tests sets the priority: an error beats everything, and for known cards
			// expired beats locked beats expiring beats valid. For example, an expired card that
			// is also locked in a terminal shows magenta, not yellow.
			if (reader.hasError()) {
				setBackgroundNonSelectionColor(Color.RED);
				setBackgroundSelectionColor(Color.RED.darker());
			}
			else if (reader.isKnownCompanyCard()) {
				if (reader.isExpiredCompanyCard()) {
					setBackgroundNonSelectionColor(Color.MAGENTA);
					setBackgroundSelectionColor(Color.MAGENTA.darker());
				}
				else if (reader.getWroking() != null) {
					setBackgroundNonSelectionColor(Color.YELLOW);
					setBackgroundSelectionColor(Color.YELLOW.darker());
				}
				else if (reader.isExpiringCompanyCard()) {
					setBackgroundNonSelectionColor(Color.CYAN);
					setBackgroundSelectionColor(Color.CYAN.darker());
				}
				else {
					setBackgroundNonSelectionColor(Color.GREEN);
					setBackgroundSelectionColor(Color.GREEN.darker());
				}
			}
			else if (reader.isUnknownCompanyCard()) {
				setBackgroundNonSelectionColor(Color.PINK);
				setBackgroundSelectionColor(Color.PINK.darker());
			}
			else if (reader.isNotCompanyCard()) {
				setBackgroundNonSelectionColor(Color.ORANGE);
				setBackgroundSelectionColor(Color.ORANGE.darker());
			}
			else {
				// This is the fallback when no card predicate holds, such as a reader with no
				// card.
				setBackgroundNonSelectionColor(Color.WHITE);
				setBackgroundSelectionColor(Color.LIGHT_GRAY);
			}
			// A plain name tooltip is used unless a company card with an expiry string is present,
			// in which case it is replaced by an HTML block.
			String tooltip = reader.getName();
			if (reader.getCompanycard() != null && reader.getCompanycard().getCardExpiryDateString() != null) {
				tooltip = "<html>";
				tooltip += Main.messages.getString("SmartCardReaders") + ":" + reader.getName();
				if (reader.getErrorString() != null) {
					tooltip += "<br><b>" + Main.messages.getString("ErrorTitle") + ":" + reader.getErrorString() + "</b>";
				}
				tooltip += "<br>" + Main.messages.getString("CompanyName") + ": " + reader.getCompanycard().getCompanyName();
				tooltip += "<br>" + Main.messages.getString("CardNumber") + ": " + reader.getCompanycard().getCardNumber();
				// The bold tag opens under the same expired-or-expiring condition as the two
				// branches below, which each append the closing tag, so the markup stays balanced.
				tooltip += "<br>" + ( reader.isExpiringCompanyCard() || reader.isExpiredCompanyCard() ? "<b>":"") + Main.messages.getString("CardExpirationDate") + ": "
						+ reader.getCompanycard().getCardExpiryDateString();
				if (reader.isExpiredCompanyCard()) {
					tooltip += "<br>" + Main.messages.getString("CompanyCardExpired") + "</b>";
				}
				else if (reader.isExpiringCompanyCard()) {
					// Whole days left, truncated by integer division: 36 hours gives 1.
					tooltip += "<br>" + Globals.Stringformat(Main.messages.getString("CompanyCardExpiring"),
							(reader.getCompanycard().getCardExpiryDate() - System.currentTimeMillis()) / Globals.ONEDAYmS
							) + "</b>";
				}
				if (reader.getWroking() != null) {
					tooltip += "<br>" + Main.messages.getString("LockedInTerminal") + ": " + reader.getWroking().getName();
				}

				tooltip += "</html>";
			}
			else if (reader.getErrorString() != null) {
				tooltip += " - " + reader.getErrorString();
			}
			setToolTipText(tooltip);
			// The super call sets the text and the default icon, so the master icon must be
			// applied after it or it would be overwritten.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			if (reader.isMasterReader()) {
				setIcon(masterSmartCardIcon);
			}
			return this;
		}
	}

	public SmartCardReaderTree(SmartCardReaderNode rootNode) {
		super(rootNode);
		// With single selection, `getLastSelectedPathComponent` is always the one chosen node.
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		SmartCardReaderRenderer renderer = new SmartCardReaderRenderer(smartCardIcon);
		setCellRenderer(renderer);
		addTreeSelectionListener(new SmartCardReaderSelectionListener());
		// The root is hidden only when there is more than one row. The loop bound is re-read on
		// each pass, so rows revealed by expanding row i are expanded in the same loop.
		if (getRowCount() > 1) {
			setRootVisible(false);
			for (int i = 0; i < getRowCount(); i++) {
				expandRow(i);
			}
		}
		// The tree must be registered with the tooltip manager, or the renderer's tooltip text is
		// never shown.
		ToolTipManager.sharedInstance().registerComponent(this);

		MouseListener ml = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
                // Right Click
				if (SwingUtilities.isRightMouseButton(e)) {
					// get the row
					int selRow = tree.getRowForLocation(e.getX(), e.getY());
					// `getRowForLocation` returns -1 when the click lands outside any row, and
					// such clicks are ignored.
					if (selRow != -1) {
						// Select the row
						tree.setSelectionRow(selRow);

						SmartCardReaderNode selectedSmartCardReader = (SmartCardReaderNode) tree
								.getLastSelectedPathComponent();
						// The popup and reconnect steps run only when `isComsmartcardio` is true;
						// otherwise control goes straight to the connection check below.
						if (Main.CardReaders.isComsmartcardio()) {
							if (selectedSmartCardReader.isMasterReader()) {
								PopupMenu popup = new PopupMenu();
								MenuItem mi = new MenuItem();
								mi.setLabel(selectedSmartCardReader.getName());
								// The first item is disabled so it acts as a title showing the
								// reader name.
								mi.setEnabled(false);
								popup.add(mi);
								popup.addSeparator();
								mi = new MenuItem();
								mi.setLabel(Main.messages.getString("ReadFWVersion"));
								popup.add(mi);
								mi.addActionListener(evt -> {
									String FW = "";
									// The firmware version is read from the first child reader; a
									// master with no children shows an empty message.
									if (selectedSmartCardReader.getChildCount() > 0) {
										SmartCardReaderNode child = (SmartCardReaderNode) selectedSmartCardReader.getFirstChild();
		                                FW = new String(child.readFWVersion());
									}
                            		Globals.showMessageDialog(SmartCardReaderTree.this.tree, FW,
                                        selectedSmartCardReader.toString() + " - " + Main.messages.getString("ReadFWVersion"), JOptionPane.INFORMATION_MESSAGE);
								});
								if (selectedSmartCardReader.isTachoSafeCardHotel()) {
									mi = new MenuItem();
									mi.setLabel(Main.messages.getString("RestartCardHotel"));
									popup.add(mi);
									mi.addActionListener( evt -> selectedSmartCardReader.restartSmartCardHotel());
								}
								mi = new MenuItem();
								mi.setLabel(Main.messages.getString("RefreshCardHotel"));
								popup.add(mi);
								mi.addActionListener( evt -> selectedSmartCardReader.refreshSmartCardHotel());
								// An AWT PopupMenu has to be added to a component before `show`
								// can display it.
								SmartCardReaderTree.this.add(popup);
								popup.show(e.getComponent(), e.getX(), e.getY());
							} else {
								// If `RecconnectCard` returns false, the handler stops before the
								// inserted or removed callback.
								if (!selectedSmartCardReader.RecconnectCard())
									return;
							}
						}
						// After the popup or reconnect step, `isCardConnected` decides whether
						// `CardInserted` or `CardRemoved` is called.
						if (selectedSmartCardReader.isCardConnected())
							selectedSmartCardReader.CardInserted();
						else
							selectedSmartCardReader.CardRemoved();
					}
				// left Click
				} else if (SwingUtilities.isLeftMouseButton(e)) {
					int selRow = tree.getRowForLocation(e.getX(), e.getY());
					if (selRow != -1) {
						tree.setSelectionRow(selRow);
						SmartCardReaderNode selectedSmartCardReader = (SmartCardReaderNode) tree
								.getLastSelectedPathComponent();
						// A left click notifies the main window only when the node returns a
						// terminal from `getWroking`.
						Terminal terminal = selectedSmartCardReader.getWroking();
						if (terminal != null) {
							Main.MainWindow.TerminalSelected(terminal);
						}
					}
				}
			}
		};
		tree.addMouseListener(ml);
	}

}
