/*
 * Shows eight debug flags, packed into one byte, as checkboxes in a modal dialog and hands back
 * the edited flags. The constructor reads the byte one past the given index of the caller's array
 * and ticks one checkbox per bit, from 0x1 up to 0x80. It then shows the dialog, and because the
 * dialog is modal, the constructor does not return until OK, Cancel or the window close control
 * hides it. The caller then checks getReturnStatus and, on RET_OK, calls getDebug. getDebug
 * rebuilds the flags into a new two-byte array at index 1, the same offset the constructor read
 * from.
 */
package IxteNix;

import java.awt.Frame;
import java.awt.MouseInfo;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.LayoutStyle;

@SuppressWarnings("serial")
public class DebugSettings extends JDialog {

    /**
     * Return status of the dialog - one of RET_OK or RET_CANCEL
     */
    private int returnStatus = RET_CANCEL;
    /**
     * These are the values getReturnStatus can report. Closing the window from its frame never
     * reaches doClose, so returnStatus keeps its RET_CANCEL initial value in that case.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    private JButton CanceljButton;
    private JCheckBox EnableCANDebugjCheckBox;
    private JCheckBox EnableD8DebugjCheckBox;
    private JCheckBox EnableDataDebugjCheckBox;
    private JCheckBox EnableDebugjCheckBox;
    private JCheckBox EnableDownloadDebugjCheckBox;
    private JCheckBox EnableFrontDownloadDebugjCheckBox;
    private JCheckBox EnableRS232DebugjCheckBox;
    private JCheckBox EnableSIMCOMDebugjCheckBox;
    private JButton OKjButton;
    private ButtonGroup buttonGroupDownload;

    /**
     * Creates new form DebugSettings
     * 
     * @param parent
     *            A reference to the parent component
     * @param b
     *            A reference to the byte array that stores the current debug settings
     * @param index
     *            The index where the debug settings are located in the byte array
     */
    public DebugSettings(Frame parent, byte[] b, int index) {
	// The second argument makes the dialog modal, which is what lets the constructor block at
	// setVisible until the user is done.
	super(parent, true);
	// This must run before the bit tests below. The checkbox fields stay null until initComponents
	// creates them, and calling setSelected on them first would throw a NullPointerException.
	initComponents();
	// The flags byte lies one past the given index, so the array needs at least index + 2
	// elements. For example, with index 4 and b[5] = 0x25, bits 0x1, 0x4 and 0x20 are set, so the
	// Debug, RemoteDownloadDebug and SIMCOMDebug boxes start ticked and the rest start clear.
	index++;
	// Debug
	EnableDebugjCheckBox.setSelected((b[index] & 0x1) == 0x1);
	// DataDebug
	EnableDataDebugjCheckBox.setSelected((b[index] & 0x2) == 0x2);
	// RemoteDownloadDebug
	EnableDownloadDebugjCheckBox.setSelected((b[index] & 0x4) == 0x4);
	// FrontDownloadDebug
	EnableFrontDownloadDebugjCheckBox.setSelected((b[index] & 0x8) == 0x8);
	// CANDebug
	EnableCANDebugjCheckBox.setSelected((b[index] & 0x10) == 0x10);
	// SIMCOMDebug
	EnableSIMCOMDebugjCheckBox.setSelected((b[index] & 0x20) == 0x20);
	// RS232Debug
	EnableRS232DebugjCheckBox.setSelected((b[index] & 0x40) == 0x40);
	// D8Debug
	EnableD8DebugjCheckBox.setSelected((b[index] & 0x80) == 0x80);

	// This blocks because the dialog is modal, and it returns only after doClose or the frame
	// close has hidden the dialog. The checkbox states stay readable afterwards, so getDebug still
	// works once the constructor has returned.
	setVisible(true);
    }

    /**
     * Gives RET_OK only when the dialog was closed with the OK button, and RET_CANCEL in every
     * other case.
     */
    public int getReturnStatus() {
	return returnStatus;
    }

    /**
     * Returns the debug settings selected in the dialog
     * 
     * @return the debug byte array
     */
    public byte[] getDebug() {
	// Byte 0 is always zero, and byte 1 collects one bit per ticked box in the same layout the
	// constructor decodes. For example, ticking Debug and CAN gives 0x01 | 0x10 = 0x11. Java bytes
	// are signed, so any result with 0x80 set reads as negative; all eight boxes ticked gives
	// 0xFF, which is -1.
	byte[] b = new byte[2];
	int index = 0;
	b[index] = 0x0;
	index++;
	b[index] = 0x0;
	if (EnableDebugjCheckBox.isSelected()) {
	    b[index] |= 0x1;
	}
	if (EnableDataDebugjCheckBox.isSelected()) {
	    b[index] |= 0x2;
	}
	if (EnableDownloadDebugjCheckBox.isSelected()) {
	    b[index] |= 0x4;
	}
	if (EnableFrontDownloadDebugjCheckBox.isSelected()) {
	    b[index] |= 0x8;
	}
	if (EnableCANDebugjCheckBox.isSelected()) {
	    b[index] |= 0x10;
	}
	if (EnableSIMCOMDebugjCheckBox.isSelected()) {
	    b[index] |= 0x20;
	}
	if (EnableRS232DebugjCheckBox.isSelected()) {
	    b[index] |= 0x40;
	}
	if (EnableD8DebugjCheckBox.isSelected()) {
	    b[index] |= 0x80;
	}
	return b;
    }

    /**
     * Closes the dialog
     */
    private void doClose(int retStatus) {
	// The status is stored before the dialog is hidden. Hiding a modal dialog releases the blocked
	// setVisible call in the constructor, so the caller must already be able to see the final
	// status at that point.
	returnStatus = retStatus;
	setVisible(false);
	dispose();
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    private void initComponents() {
	// Creates and lays out the eight checkboxes and the two buttons. No component is placed in
	// buttonGroupDownload, so the checkboxes stay independent of one another.
	buttonGroupDownload = new javax.swing.ButtonGroup();
	CanceljButton = new JButton();
	EnableDebugjCheckBox = new JCheckBox();
	EnableDataDebugjCheckBox = new JCheckBox();
	EnableDownloadDebugjCheckBox = new JCheckBox();
	EnableFrontDownloadDebugjCheckBox = new JCheckBox();
	EnableCANDebugjCheckBox = new JCheckBox();
	EnableSIMCOMDebugjCheckBox = new JCheckBox();
	EnableRS232DebugjCheckBox = new JCheckBox();
	EnableD8DebugjCheckBox = new JCheckBox();
	OKjButton = new JButton();

	// A frame close disposes the dialog without touching returnStatus, which is why it counts as a
	// cancel.
	setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	// The dialog's top-left corner goes to wherever the mouse pointer is while the dialog is being
	// built.
	setLocation(MouseInfo.getPointerInfo().getLocation());
	setModal(true);
	setName("DebugSettings"); // NOI18N
	setResizable(false);

	// All visible text is looked up in Main.messages by key, so a missing key fails here during
	// construction.
	CanceljButton.setText(Main.messages.getString("Cancel")); // NOI18N
	CanceljButton.addActionListener(new java.awt.event.ActionListener() {

	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		CanceljButtonActionPerformed(evt);
	    }
	});

	EnableDebugjCheckBox.setText(Main.messages.getString("EnableDebug")); // NOI18N
	// The -1 left inset moves each checkbox's box slightly toward the left edge of its cell. The
	// same margin is used for all eight boxes so that they line up.
	EnableDebugjCheckBox.setMargin(new java.awt.Insets(2, -1, 2, 2));

	EnableDataDebugjCheckBox.setText(Main.messages
		.getString("EnableDataDebug")); // NOI18N
	EnableDataDebugjCheckBox.setMargin(new java.awt.Insets(2, -1, 2, 2));

	EnableDownloadDebugjCheckBox.setText(Main.messages
		.getString("EnableRemoteDownloadDebug")); // NOI18N
	EnableDownloadDebugjCheckBox.setMargin(new java.awt.Insets(2, -1, 2, 2));

	EnableFrontDownloadDebugjCheckBox.setText(Main.messages
		.getString("EnableFrontDownloadDebug")); // NOI18N
	EnableFrontDownloadDebugjCheckBox.setMargin(new java.awt.Insets(2,
		-1, 2, 2));

	EnableCANDebugjCheckBox.setText(Main.messages
		.getString("EnableCANDebug")); // NOI18N
	EnableCANDebugjCheckBox.setMargin(new java.awt.Insets(2, -1, 2, 2));

	EnableSIMCOMDebugjCheckBox.setText(Main.messages
		.getString("EnableSIMCOMDebug")); // NOI18N
	EnableSIMCOMDebugjCheckBox.setMargin(new java.awt.Insets(2, -1,
		2, 2));

	EnableRS232DebugjCheckBox.setText(Main.messages
		.getString("EnableRS232Debug")); // NOI18N
	EnableRS232DebugjCheckBox.setMargin(new java.awt.Insets(2, -1,
		2, 2));

	EnableD8DebugjCheckBox.setText(Main.messages
		.getString("EnableD8Debug")); // NOI18N
	EnableD8DebugjCheckBox.setMargin(new java.awt.Insets(2, -1,
		2, 2));

	OKjButton.setText(Main.messages.getString("Ok")); // NOI18N
	OKjButton.addActionListener(new java.awt.event.ActionListener() {

	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		OKjButtonActionPerformed(evt);
	    }
	});

	// Horizontally, the checkboxes form one left-aligned column, and OK and Cancel sit
	// right-aligned with an 18-pixel gap between them. Vertically, the boxes are stacked with
	// related spacing, and the buttons follow after a wider unrelated gap on a shared baseline.
	GroupLayout layout = new GroupLayout(
		getContentPane());
	getContentPane().setLayout(
		layout);
	layout
		.setHorizontalGroup(layout
			.createParallelGroup(
				GroupLayout.Alignment.LEADING)
			.addGroup(
				layout
					.createSequentialGroup()
					.addContainerGap()
					.addGroup(
						layout
							.createParallelGroup(
								GroupLayout.Alignment.LEADING)
							.addComponent(
								EnableDebugjCheckBox)
							.addComponent(
								EnableDataDebugjCheckBox)
							.addComponent(
								EnableDownloadDebugjCheckBox)
							.addComponent(
								EnableFrontDownloadDebugjCheckBox)
							.addComponent(
								EnableCANDebugjCheckBox)
							.addComponent(
								EnableSIMCOMDebugjCheckBox)
							.addComponent(
								EnableRS232DebugjCheckBox)
							.addComponent(
								EnableD8DebugjCheckBox))
					.addContainerGap(-1,
						Short.MAX_VALUE))
			.addGroup(
				GroupLayout.Alignment.TRAILING,
				layout
					.createSequentialGroup()
					.addContainerGap(-1,
						Short.MAX_VALUE)
					.addComponent(OKjButton)
					.addGap(18, 18, 18)
					.addComponent(
						CanceljButton)
					.addContainerGap()));
	layout
		.setVerticalGroup(layout
			.createParallelGroup(
				GroupLayout.Alignment.LEADING)
			.addGroup(
				layout
					.createSequentialGroup()
					.addContainerGap()
					.addComponent(
						EnableDebugjCheckBox)
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(
						EnableDataDebugjCheckBox)
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(
						EnableDownloadDebugjCheckBox)
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(
						EnableFrontDownloadDebugjCheckBox)
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(
						EnableCANDebugjCheckBox)
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(
						EnableSIMCOMDebugjCheckBox)
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(
						EnableRS232DebugjCheckBox)
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(
						EnableD8DebugjCheckBox)
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.UNRELATED)
					.addGroup(
						layout
							.createParallelGroup(
								GroupLayout.Alignment.BASELINE)
							.addComponent(
								OKjButton)
							.addComponent(
								CanceljButton))
					.addContainerGap(-1,
						Short.MAX_VALUE)));

	// This sizes the dialog to its preferred layout. The location set above stays in place, so the
	// dialog grows right and down from the pointer.
	pack();
    }

    /**
     * Handles the CANCEL button click.
     */
    @SuppressWarnings("unused")
    private void CanceljButtonActionPerformed(
	    java.awt.event.ActionEvent evt) {
	// Close the dialog
	doClose(RET_CANCEL);
    }

    /**
     * Handles the OK button click.
     */
    @SuppressWarnings("unused")
    private void OKjButtonActionPerformed(java.awt.event.ActionEvent evt) {
	// Close the dialog
	doClose(RET_OK);
    }
}
