/*
 * Collects a user name and a password in a small dialog that the constructor lays out and shows
 * itself, so creating it is enough to display it. OK proceeds only when both fields have text.
 * Cancel and the window's close box only hide the dialog and leave the status as it is, so the
 * same instance can be shown again with its fields kept.
 */
package IxteNix;

/**
 * Login dialog. Main builds it non-modal and reads getReturnStatus() at once, so OK sets the
 * status and calls Main.login() again, which takes the user name and password.
 */
public class Login extends javax.swing.JDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    /**
     * Starts as RET_CANCEL, so a dialog hidden without a successful OK reports cancel. Nothing
     * here sets it back once OK has set RET_OK.
     */
    private int returnStatus = RET_CANCEL;

    public Login(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setLocationRelativeTo(null);
        // With modal true this call blocks until the dialog is hidden. With modal false the
        // constructor returns at once, so a status read straight afterwards is still RET_CANCEL.
        setVisible(true);
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    public String getUsername() {
        // Trimmed, so a name of only spaces counts as empty in the OK check.
        return UsernamejTextField.getText().trim();
    }

    public String getPassword() {
        // Not trimmed, unlike the user name: spaces are part of the password and a password of
        // spaces passes the empty check.
        return new String(PasswordjPasswordField.getPassword());
    }

    private void initComponents() {
        UsernamejLabel = new javax.swing.JLabel();
        UsernamejTextField = new javax.swing.JTextField();
        PasswordjLabel = new javax.swing.JLabel();
        PasswordjPasswordField = new javax.swing.JPasswordField();
        OKjButton = new javax.swing.JButton();
        CanceljButton = new javax.swing.JButton();

        // Closing only hides it: the tray's Login item shows the same dialog again.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        // The localized word is appended directly to the program name; any separator has to come
        // from one of the two strings.
        setTitle(Main.GetName() + Main.messages.getString("Login"));
        setName("Login"); // NOI18N
        setResizable(false);

        UsernamejLabel.setText(Main.messages.getString("Username")); // NOI18N
        UsernamejTextField.setColumns(20);
        // Pre-filled from Settings.getUsername(), so often only the password has to be typed.
        UsernamejTextField.setText(Settings.getUsername());
        PasswordjLabel.setText(Main.messages.getString("Password")); // NOI18N
        PasswordjPasswordField.setColumns(20);

        OKjButton.setText(Main.messages.getString("Ok")); // NOI18N
        OKjButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OKjButtonActionPerformed(evt);
            }
        });
        // Makes Enter in either field act as a click on OK, with the same empty-field check.
        getRootPane().setDefaultButton(OKjButton);

        CanceljButton.setText(Main.messages.getString("Cancel")); // NOI18N
        CanceljButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Hides without touching returnStatus.
                setVisible(false);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(UsernamejLabel)
                    .addComponent(PasswordjLabel))
                .addGroup(layout.createParallelGroup()
                    .addComponent(UsernamejTextField)
                    .addComponent(PasswordjPasswordField)))
            .addGroup(layout.createSequentialGroup()
                .addComponent(OKjButton)
                .addComponent(CanceljButton)));
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(UsernamejLabel)
                .addComponent(UsernamejTextField))
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(PasswordjLabel)
                .addComponent(PasswordjPasswordField))
            .addGap(12)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(OKjButton)
                .addComponent(CanceljButton)));
        pack();
    }

    private void OKjButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // With either field empty the click does nothing: no message, and the dialog stays open.
        if (getUsername().isEmpty() || getPassword().isEmpty())
            return;
        // Set before Main.login() runs, so that call already sees RET_OK. The dialog is not hidden
        // here.
        returnStatus = RET_OK;
        Main.login();
    }

    private javax.swing.JButton CanceljButton;
    private javax.swing.JButton OKjButton;
    private javax.swing.JLabel PasswordjLabel;
    private javax.swing.JPasswordField PasswordjPasswordField;
    private javax.swing.JLabel UsernamejLabel;
    private javax.swing.JTextField UsernamejTextField;
}
