/*
 * Shows smart card reader nodes in a Swing tree, colours each row by the state of the card it
 * holds, and reacts to mouse clicks. The constructor wires in single selection, the inner
 * renderer, the inner selection listener and a mouse listener. Each of them reads the clicked or
 * selected node through the shared tree field. Right clicks on a master reader open a popup of
 * firmware, restart and refresh actions, and right clicks on other readers re-check the card. Left
 * clicks pass the node's terminal to the main window.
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
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;

public class SmartCardReaderTree extends JTree {

	/**
	 * Both icons are loaded once for the class. The reader icon is used for every node, and the
	 * rack icon replaces it only for master readers.
	 */
	static final Icon smartCardIcon = Globals.createImageIcon("images/smartcard_reader_16x16.png");
	static final Icon masterSmartCardIcon = Globals.createImageIcon("images/smartcard_rack_16x16.png");

	/**
	 * Alias for this, used inside the anonymous listener and the inner classes, where this would
	 * mean those objects instead.
	 */
	private JTree tree = this;

	public SmartCardReaderTree(SmartCardReaderNode graphNode) {
		super(graphNode);

		this.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);

		var renderer = new SmartCardReaderRenderer(smartCardIcon);
		this.setCellRenderer(renderer);

		this.addTreeSelectionListener(new SmartCardReaderSelectionListener());

		// The root starts expanded, so more than one row means it has children. The root is then
		// hidden and each row expanded. The loop re-reads getRowCount, so rows revealed by
		// expanding are expanded too.
		if (this.getRowCount() > 1) {
			// more than 1 reader
			this.setRootVisible(false); // hide root node
			for (int i = 0; i < this.getRowCount(); i++)
				this.expandRow(i);
		}

		// Without this registration the tooltips set by the renderer would never be shown.
		ToolTipManager.sharedInstance().registerComponent(this);

		MouseListener ml = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					// This is -1 when the click misses every row. Selecting the row first makes it
					// the node getLastSelectedPathComponent returns, and also fires the selection
					// listener.
					int selRow = tree.getRowForLocation(e.getX(), e.getY());

					if (selRow != -1) {
						tree.setSelectionRow(selRow);
						var selectedSmartCardReader = (SmartCardReaderNode) tree.getLastSelectedPathComponent();
						// With this flag set, master readers get a popup and other readers
						// reconnect on a new thread. Without it, the card state is only
						// re-evaluated on the event thread.
						if (Main.CardReaders.isComsmartcardio()) {
							if (selectedSmartCardReader.isMasterReader()) {
								PopupMenu popup = new PopupMenu();
								MenuItem mi = new MenuItem();
								// The first item is a disabled title carrying the reader's name,
								// followed by a separator.
								mi.setLabel(selectedSmartCardReader.getName());
								mi.setEnabled(false);
								popup.add(mi);
								popup.addSeparator();
								mi = new MenuItem();
								mi.setLabel(Main.messages.getString("ReadFWVersion"));
								popup.add(mi);
								mi.addActionListener(evt -> {
									// Firmware is read through the first child, so a master with
									// no children does nothing. The bytes are turned into text
									// with the platform default charset.
									if (selectedSmartCardReader.getChildCount() > 0) {
										new Thread(() -> {
											var child = (SmartCardReaderNode) selectedSmartCardReader.getFirstChild();
											String FW = new String(child.readFWVersion());
											Globals.showMessageDialog(tree, FW,
													selectedSmartCardReader.toString() + " - "
															+ Main.messages.getString("ReadFWVersion"),
													javax.swing.JOptionPane.INFORMATION_MESSAGE);
										}).start();
									}
								});
								// The restart entry is added only when isTachoSafeCardHotel holds,
								// and its action runs directly on the event thread.
								if (selectedSmartCardReader.isTachoSafeCardHotel()) {
									mi = new MenuItem();
									mi.setLabel(Main.messages.getString("RestartCardHotel"));
									popup.add(mi);
									mi.addActionListener(evt -> selectedSmartCardReader.restartSmartCardHotel());
								}
								mi = new MenuItem();
								mi.setLabel(Main.messages.getString("RefreshCardHotel"));
								popup.add(mi);
								mi.addActionListener(evt -> {
									new Thread(() -> {
										selectedSmartCardReader.refreshSmartCardHotel();
										// Repainting after the refresh lets the renderer recolour
										// rows with the new card states.
										tree.repaint();
									}).start();
								});

								// The AWT popup has to be a child of the tree before show can
								// place it at the click point. Each right click adds a new popup.
								add(popup);
								popup.show(e.getComponent(), e.getX(), e.getY());
							} else {
								new Thread(() -> {
									// The inserted or removed handler is chosen by isCardConnected
									// and runs only when reconnection reports success.
									var success = selectedSmartCardReader.RecconnectCard();
									if (success) {
										if (selectedSmartCardReader.isCardConnected())
											selectedSmartCardReader.CardInserted();
										else
											selectedSmartCardReader.CardRemoved();
									}
								}).start();
							}
						} else {
							if (selectedSmartCardReader.isCardConnected())
								selectedSmartCardReader.CardInserted();
							else
								selectedSmartCardReader.CardRemoved();
						}
					}
				} else if (SwingUtilities.isLeftMouseButton(e)) {
					int selRow = tree.getRowForLocation(e.getX(), e.getY());

					if (selRow != -1) {
						tree.setSelectionRow(selRow);
						var selectedSmartCardReader = (SmartCardReaderNode) tree.getLastSelectedPathComponent();
						// The main window is told only when the node has a terminal.
						var terminal = selectedSmartCardReader.getWroking();
						if (terminal != null) {
							Main.MainWindow.TerminalSelected(terminal);
						}

					}
				}
			}
		};

		tree.addMouseListener(ml);
	}

	class SmartCardReaderSelectionListener implements TreeSelectionListener {

		public void valueChanged(TreeSelectionEvent e) {
			// This is null when the selection is cleared, which also fires this listener.
			var selectedSmartCardReader = (SmartCardReaderNode) tree.getLastSelectedPathComponent();

			if (selectedSmartCardReader == null) {
				return;
			}

			// The main window is checked because it may not be set yet.
			if (Main.MainWindow != null) {
				if (selectedSmartCardReader.isUnknownCompanyCard())
					Main.MainWindow.EnableAddButton();
				else
					Main.MainWindow.DisableAddButton();
			}

			System.out.println(selectedSmartCardReader.getName() + " Card Type : "
					+ selectedSmartCardReader.getCardtype() + " Card Number : "
					+ Globals.getHexString(selectedSmartCardReader.getCardnumber()) + " Error : "
					+ selectedSmartCardReader.getErrorString());

		}

	}

	class SmartCardReaderRenderer extends DefaultTreeCellRenderer {

		/**
		 * The same icon for leaf, closed and open means expanding a node never changes its
		 * picture.
		 */
		public SmartCardReaderRenderer(Icon smartCardIcon) {
			setLeafIcon(smartCardIcon);
			setClosedIcon(smartCardIcon);
			setOpenIcon(smartCardIcon);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			// One renderer instance paints every row, so every branch below sets both colours.
			// Otherwise the previous row's colours would carry over.
			var reader = (SmartCardReaderNode) value;

			// set row behaviour
			if (reader.hasError()) {
				// reader reports an error
				setBackgroundNonSelectionColor(Color.RED);
				setBackgroundSelectionColor(Color.RED.darker());
			} else if (reader.isKnownCompanyCard()) {
				// company card
				// priority check for expired
				// then check if company card is in use by a terminal
				// then check for expiring
				if (reader.isExpiredCompanyCard()) {
					setBackgroundNonSelectionColor(Color.MAGENTA);
					setBackgroundSelectionColor(Color.MAGENTA.darker());
				} else {

					if (reader.getWroking() != null) {
						setBackgroundNonSelectionColor(Color.YELLOW);
						setBackgroundSelectionColor(Color.YELLOW.darker());
					} else if (reader.isExpiringCompanyCard()) {
						setBackgroundNonSelectionColor(Color.CYAN);
						setBackgroundSelectionColor(Color.CYAN.darker());
					} else {
						setBackgroundNonSelectionColor(Color.GREEN);
						setBackgroundSelectionColor(Color.GREEN.darker());
					}
				}
			} else if (reader.isUnknownCompanyCard()) {
				setBackgroundNonSelectionColor(Color.PINK);
				setBackgroundSelectionColor(Color.PINK.darker());
			} else if (reader.isNotCompanyCard()) {
				setBackgroundNonSelectionColor(Color.ORANGE);
				setBackgroundSelectionColor(Color.ORANGE.darker());
			} else {
				setBackgroundNonSelectionColor(Color.WHITE);
				setBackgroundSelectionColor(Color.LIGHT_GRAY);
			}

			var tooltip = reader.getName();
			// An HTML tooltip is built only when a company card with an expiry date string is
			// present. Otherwise the tooltip is the name plus any error.
			if (reader.getCompanycard() != null && reader.getCompanycard().getCardExpiryDateString() != null) {
				tooltip = "<html>";
				tooltip = tooltip + Main.messages.getString("SmartCardReaders") + ":" + reader.getName();
				if (reader.getErrorString() != null)
					tooltip = tooltip + "<br><b>" + Main.messages.getString("ErrorTitle") + ":"
							+ reader.getErrorString() + "</b>";
				tooltip = tooltip + "<br>" + Main.messages.getString("CompanyName") + ": "
						+ reader.getCompanycard().getCompanyName();
				tooltip = tooltip + "<br>" + Main.messages.getString("CardNumber") + ": "
						+ reader.getCompanycard().getCardNumber();
				// The bold tag opened here for expiring or expired cards is closed by the expired
				// or expiring line that follows.
				tooltip = tooltip + "<br>"
						+ ((reader.isExpiringCompanyCard() || reader.isExpiredCompanyCard()) ? "<b>" : "")
						+ Main.messages.getString("CardExpirationDate") + ": "
						+ reader.getCompanycard().getCardExpiryDateString();
				if (reader.isExpiredCompanyCard())
					tooltip = tooltip + "<br>" + Main.messages.getString("CompanyCardExpired") + "</b>";
				else if (reader.isExpiringCompanyCard()) {
					// The milliseconds left until expiry, divided by ONEDAYmS, fill the
					// placeholder in the expiring message.
					tooltip = tooltip + "<br>"
							+ Globals.Stringformat(Main.messages.getString("CompanyCardExpiring"),
									(reader.getCompanycard().getCardExpiryDate()
											- System.currentTimeMillis()) / Globals.ONEDAYmS)
							+ "</b>";
				}
				if (reader.getWroking() != null)
					tooltip = tooltip + "<br>" + Main.messages.getString("LockedInTerminal") + ": "
							+ reader.getWroking().getName();
				tooltip = tooltip + "</html>";
			} else {
				if (reader.getErrorString() != null)
					tooltip = tooltip + " - " + reader.getErrorString();
			}
			setToolTipText(tooltip);

			// The super call applies the colours just chosen together with text and the default
			// icon. This is why the master icon must be set after it.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			
			if(reader.isMasterReader())
				setIcon(masterSmartCardIcon);
			
			return this;
		}
	}

}
