/*
 * A modal Swing dialog that edits two bytes of debug flags as sixteen checkboxes, one per bit. The
 * constructor copies bits from b[index] and b[index + 1] into the boxes and then shows the dialog,
 * which blocks until OK or Cancel routes through doClose. The caller then checks getReturnStatus
 * and, on RET_OK, calls getDebug to pack the boxes back into two new bytes with the same bit
 * positions. Each layout row pairs the same bit of both bytes: the left column holds the second
 * byte and the right column the first.
 */
package IxteNix;

import java.awt.MouseInfo;

/**
 * Owned by a parent Frame and modal, so constructing it holds the caller until the user closes it.
 */
public class DebugSettings extends javax.swing.JDialog {

    /**
     * Values stored in returnStatus and returned by getReturnStatus; only doClose assigns them.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    /**
     * Starts as RET_CANCEL so that closing through the title bar counts as a cancel. That path
     * uses DISPOSE_ON_CLOSE and never reaches doClose.
     */
    private int returnStatus = RET_CANCEL;


    /**
     * Needs b non-null with both index and index + 1 in range, or this throws
     * ArrayIndexOutOfBoundsException before anything is shown. The signed byte is widened to int
     * before masking, so bit 7 still tests correctly: byte 0x80 (-128) widens to 0xFFFFFF80, and
     * masking with 128 gives 128. Example: b[index] = 0x05 ticks GPS debug (bit 0) and Gateway
     * debug (bit 2).
     */
    public DebugSettings(java.awt.Frame parent, byte[] b, int index) {
        super(parent, true);
        initComponents();
        EnableGPSDebugjCheckBox.setSelected((b[index] & 1) == 1);
        EnableGPSDataDebugjCheckBox.setSelected((b[index] & 2) == 2);
        EnableGatewayDebugjCheckBox.setSelected((b[index] & 4) == 4);
        EnableDebugNotUsed1jCheckBox.setSelected((b[index] & 8) == 8);
        EnableDebugNotUsed2jCheckBox.setSelected((b[index] & 16) == 16);
        EnableDebugNotUsed3jCheckBox.setSelected((b[index] & 32) == 32);
        EnableDebugNotUsed4jCheckBox.setSelected((b[index] & 64) == 64);
        FSyncDebugjCheckBox.setSelected((b[index] & 128) == 128);
        // index is a local parameter, so stepping to the second byte leaves the caller's value
        // unchanged.
        index++;
        EnableDebugjCheckBox.setSelected((b[index] & 1) == 1);
        EnableDataDebugjCheckBox.setSelected((b[index] & 2) == 2);
        EnableDownloadDebugjCheckBox.setSelected((b[index] & 4) == 4);
        EnableFrontDownloadDebugjCheckBox.setSelected((b[index] & 8) == 8);
        EnableCANDebugjCheckBox.setSelected((b[index] & 16) == 16);
        EnableSIMCOMDebugjCheckBox.setSelected((b[index] & 32) == 32);
        EnableRS232DebugjCheckBox.setSelected((b[index] & 64) == 64);
        EnableD8DebugjCheckBox.setSelected((b[index] & 128) == 128);
        // With a modal dialog this call blocks, so the constructor only returns after doClose or
        // the close box has hidden the window.
        setVisible(true);
    }

    /**
     * Only meaningful after the constructor has returned, because until then the dialog is still
     * open.
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Builds a fresh two-byte array from the current checkbox states and leaves the input array
     * untouched. Bit values match the constructor masks, so unchanged boxes give back the same
     * bytes. That includes the four disabled Not Used boxes, whose incoming bits 3 to 6 of the
     * first byte pass through unchanged. Example: only GPS debug and FSync Debug ticked gives b[0]
     * = 1 | 128 = 0x81, which Java stores as -127.
     */
    public byte[] getDebug() {
        byte[] b = new byte[2];
        int index = 0;
        b[index] = 0;
        if (EnableGPSDebugjCheckBox.isSelected()) {
            // Compound |= narrows the int result back to byte without a cast, so OR-ing 128 sets
            // the sign bit rather than failing to compile.
            b[index] |= 1;
        }
        if (EnableGPSDataDebugjCheckBox.isSelected()) {
            b[index] |= 2;
        }
        if (EnableGatewayDebugjCheckBox.isSelected()) {
            b[index] |= 4;
        }
        if (EnableDebugNotUsed1jCheckBox.isSelected()) {
            b[index] |= 8;
        }
        if (EnableDebugNotUsed2jCheckBox.isSelected()) {
            b[index] |= 16;
        }
        if (EnableDebugNotUsed3jCheckBox.isSelected()) {
            b[index] |= 32;
        }
        if (EnableDebugNotUsed4jCheckBox.isSelected()) {
            b[index] |= 64;
        }
        if (FSyncDebugjCheckBox.isSelected()) {
            b[index] |= 128;
        }
        // Second byte: the left-column boxes, bit 0 (EnableDebug) through bit 7 (D8).
        index++;
        b[index] = 0;
        if (EnableDebugjCheckBox.isSelected()) {
            b[index] |= 1;
        }
        if (EnableDataDebugjCheckBox.isSelected()) {
            b[index] |= 2;
        }
        if (EnableDownloadDebugjCheckBox.isSelected()) {
            b[index] |= 4;
        }
        if (EnableFrontDownloadDebugjCheckBox.isSelected()) {
            b[index] |= 8;
        }
        if (EnableCANDebugjCheckBox.isSelected()) {
            b[index] |= 16;
        }
        if (EnableSIMCOMDebugjCheckBox.isSelected()) {
            b[index] |= 32;
        }
        if (EnableRS232DebugjCheckBox.isSelected()) {
            b[index] |= 64;
        }
        if (EnableD8DebugjCheckBox.isSelected()) {
            b[index] |= 128;
        }
        // Reads only checkbox state, so it can be called after doClose has disposed the window.
        return b;
    }

    /**
     * The status is stored before hiding, because setVisible(false) releases the blocked
     * setVisible(true) in the constructor. The caller may then read the status at once.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /**
     * Creates every component, sets labels and the dialog's placement, then lays out the content
     * pane. It must run before the constructor touches any checkbox field, since those fields stay
     * null until assigned here.
     */
    private void initComponents() {

        buttonGroupDownload = new javax.swing.ButtonGroup();
        CanceljButton = new javax.swing.JButton();
        EnableDebugjCheckBox = new javax.swing.JCheckBox();
        EnableDataDebugjCheckBox = new javax.swing.JCheckBox();
        EnableDownloadDebugjCheckBox = new javax.swing.JCheckBox();
        EnableFrontDownloadDebugjCheckBox = new javax.swing.JCheckBox();
        EnableCANDebugjCheckBox = new javax.swing.JCheckBox();
        EnableSIMCOMDebugjCheckBox = new javax.swing.JCheckBox();
        EnableRS232DebugjCheckBox = new javax.swing.JCheckBox();
        EnableD8DebugjCheckBox = new javax.swing.JCheckBox();
        OKjButton = new javax.swing.JButton();
        EnableGPSDebugjCheckBox = new javax.swing.JCheckBox();
        EnableGPSDataDebugjCheckBox = new javax.swing.JCheckBox();
        EnableDebugNotUsed1jCheckBox = new javax.swing.JCheckBox();
        EnableDebugNotUsed2jCheckBox = new javax.swing.JCheckBox();
        EnableDebugNotUsed3jCheckBox = new javax.swing.JCheckBox();
        EnableDebugNotUsed4jCheckBox = new javax.swing.JCheckBox();
        FSyncDebugjCheckBox = new javax.swing.JCheckBox();
        EnableGatewayDebugjCheckBox = new javax.swing.JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Opens the dialog where the mouse pointer is, in screen coordinates. pack() later resizes
        // the dialog but keeps this location.
        setLocation(MouseInfo.getPointerInfo().getLocation());
        setModal(true);
        setName("DebugSettings"); // NOI18N
        setResizable(false);

        // Labels with a resource key come from Main.messages; the GPS, Gateway, FSync and Not Used
        // labels are fixed English text.
        CanceljButton.setText(Main.messages.getString("Cancel")); // NOI18N
        CanceljButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CanceljButtonActionPerformed(evt);
            }
        });

        EnableDebugjCheckBox.setText(Main.messages.getString("EnableDebug")); // NOI18N
        // The left inset of -1 pulls the box one pixel toward the column edge.
        EnableDebugjCheckBox.setMargin(new java.awt.Insets(2, -1, 2, 2));

        EnableDataDebugjCheckBox.setText(Main.messages.getString("EnableDataDebug")); // NOI18N
        EnableDataDebugjCheckBox.setMargin(new java.awt.Insets(2, -1, 2, 2));

        EnableDownloadDebugjCheckBox.setText(Main.messages.getString("EnableRemoteDownloadDebug")); // NOI18N
        EnableDownloadDebugjCheckBox.setMargin(new java.awt.Insets(2, -1, 2, 2));

        EnableFrontDownloadDebugjCheckBox.setText(Main.messages.getString("EnableFrontDownloadDebug")); // NOI18N
        EnableFrontDownloadDebugjCheckBox.setMargin(new java.awt.Insets(2, -1, 2, 2));

        EnableCANDebugjCheckBox.setText(Main.messages.getString("EnableCANDebug")); // NOI18N
        EnableCANDebugjCheckBox.setMargin(new java.awt.Insets(2, -1, 2, 2));

        EnableSIMCOMDebugjCheckBox.setText(Main.messages.getString("EnableSIMCOMDebug")); // NOI18N
        EnableSIMCOMDebugjCheckBox.setMargin(new java.awt.Insets(2, -1, 2, 2));

        EnableRS232DebugjCheckBox.setText(Main.messages.getString("EnableRS232Debug")); // NOI18N
        EnableRS232DebugjCheckBox.setMargin(new java.awt.Insets(2, -1, 2, 2));

        EnableD8DebugjCheckBox.setText(Main.messages.getString("EnableD8Debug")); // NOI18N
        EnableD8DebugjCheckBox.setMargin(new java.awt.Insets(2, -1, 2, 2));

        OKjButton.setText(Main.messages.getString("Ok")); // NOI18N
        OKjButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OKjButtonActionPerformed(evt);
            }
        });

        EnableGPSDebugjCheckBox.setText("GPS debug");
        EnableGPSDebugjCheckBox.setMargin(new java.awt.Insets(2, -1, 2, 2));

        EnableGPSDataDebugjCheckBox.setText("GPS Data debug");
        EnableGPSDataDebugjCheckBox.setMargin(new java.awt.Insets(2, -1, 2, 2));

        // Disabled, so the user cannot change bits 3 to 6 of the first byte. getDebug still writes
        // these bits back as the constructor set them.
        EnableDebugNotUsed1jCheckBox.setText("Not Used");
        EnableDebugNotUsed1jCheckBox.setEnabled(false);

        EnableDebugNotUsed2jCheckBox.setText("Not Used");
        EnableDebugNotUsed2jCheckBox.setEnabled(false);

        EnableDebugNotUsed3jCheckBox.setText("Not Used");
        EnableDebugNotUsed3jCheckBox.setEnabled(false);

        EnableDebugNotUsed4jCheckBox.setText("Not Used");
        EnableDebugNotUsed4jCheckBox.setEnabled(false);

        FSyncDebugjCheckBox.setText("FSync Debug");

        EnableGatewayDebugjCheckBox.setText("Gateway debug");
        EnableGatewayDebugjCheckBox.setMargin(new java.awt.Insets(2, -1, 2, 2));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontal layout has two checkbox columns 18 pixels apart and an OK/Cancel row below
        // them. A stretchable gap in that row pushes Cancel to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(OKjButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                        .addComponent(CanceljButton)
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(EnableDebugjCheckBox)
                            .addComponent(EnableDataDebugjCheckBox)
                            .addComponent(EnableDownloadDebugjCheckBox)
                            .addComponent(EnableFrontDownloadDebugjCheckBox)
                            .addComponent(EnableCANDebugjCheckBox)
                            .addComponent(EnableSIMCOMDebugjCheckBox)
                            .addComponent(EnableRS232DebugjCheckBox)
                            .addComponent(EnableD8DebugjCheckBox))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(FSyncDebugjCheckBox)
                            .addComponent(EnableDebugNotUsed4jCheckBox)
                            .addComponent(EnableDebugNotUsed3jCheckBox)
                            .addComponent(EnableDebugNotUsed2jCheckBox)
                            .addComponent(EnableDebugNotUsed1jCheckBox)
                            .addComponent(EnableGPSDebugjCheckBox)
                            .addComponent(EnableGPSDataDebugjCheckBox)
                            .addComponent(EnableGatewayDebugjCheckBox))
                        .addGap(0, 0, Short.MAX_VALUE))))
        );
        // The first three rows stack as two separate sequential groups aligned on their trailing
        // edge. The next five rows are baseline-aligned pairs, so each row shows bit n of both
        // bytes: for example CAN (bit 4, second byte) sits beside Not Used (bit 4, first byte).
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(EnableDebugjCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(EnableDataDebugjCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(EnableDownloadDebugjCheckBox))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(EnableGPSDebugjCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(EnableGPSDataDebugjCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(EnableGatewayDebugjCheckBox)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(EnableFrontDownloadDebugjCheckBox)
                    .addComponent(EnableDebugNotUsed1jCheckBox))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(EnableCANDebugjCheckBox)
                    .addComponent(EnableDebugNotUsed2jCheckBox))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(EnableSIMCOMDebugjCheckBox)
                    .addComponent(EnableDebugNotUsed3jCheckBox))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(EnableRS232DebugjCheckBox)
                    .addComponent(EnableDebugNotUsed4jCheckBox))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(EnableD8DebugjCheckBox)
                    .addComponent(FSyncDebugjCheckBox))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(OKjButton)
                    .addComponent(CanceljButton))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Sizes the dialog to the preferred sizes from the layout; setResizable(false) then keeps
        // that size.
        pack();
    }

    /**
     * Cancel leaves returnStatus at RET_CANCEL, and callers that check it ignore getDebug.
     */
    private void CanceljButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * OK marks the edit as accepted; the checkbox bits are only packed into bytes later, when the
     * caller invokes getDebug.
     */
    private void OKjButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose(RET_OK);
    }

    private javax.swing.JButton CanceljButton;
    private javax.swing.JCheckBox EnableCANDebugjCheckBox;
    private javax.swing.JCheckBox EnableD8DebugjCheckBox;
    private javax.swing.JCheckBox EnableDataDebugjCheckBox;
    /**
     * The four Not Used fields hold bits 3 to 6 of the first byte; they are shown disabled and
     * only carry their incoming values through.
     */
    private javax.swing.JCheckBox EnableDebugNotUsed1jCheckBox;
    private javax.swing.JCheckBox EnableDebugNotUsed2jCheckBox;
    private javax.swing.JCheckBox EnableDebugNotUsed3jCheckBox;
    private javax.swing.JCheckBox EnableDebugNotUsed4jCheckBox;
    private javax.swing.JCheckBox EnableDebugjCheckBox;
    private javax.swing.JCheckBox EnableDownloadDebugjCheckBox;
    private javax.swing.JCheckBox EnableFrontDownloadDebugjCheckBox;
    private javax.swing.JCheckBox EnableGPSDataDebugjCheckBox;
    private javax.swing.JCheckBox EnableGPSDebugjCheckBox;
    private javax.swing.JCheckBox EnableGatewayDebugjCheckBox;
    private javax.swing.JCheckBox EnableRS232DebugjCheckBox;
    private javax.swing.JCheckBox EnableSIMCOMDebugjCheckBox;
    private javax.swing.JCheckBox FSyncDebugjCheckBox;
    private javax.swing.JButton OKjButton;
    private javax.swing.ButtonGroup buttonGroupDownload;
}
