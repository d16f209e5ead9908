/*
 * Shows a fixed-size frame whose controls start from the current Settings values, laid out with
 * GroupLayout as a right-aligned label column beside a field column, with the buttons in a row
 * below. OK copies each control back into Settings, saves the whole properties file and closes the
 * frame, while Cancel or closing the window discards the edits.
 */
package IxteNix;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Edits the client's Settings and saves them on OK. A new language applies at the next start.
 */
public class SettingsWindow extends javax.swing.JFrame {

    public SettingsWindow() {
        initComponents();
        setLocationRelativeTo(null);
    }

    private void initComponents() {
        ServerNamejTextField = new JTextField(Settings.getServerName(), 25);
        ServerPortjSpinner = new JSpinner(new SpinnerNumberModel(Settings.getServerPort(), 1, 65535, 1));
        SecurejCheckBox = new JCheckBox(Main.messages.getString("SettingsWindow.Secure"), Settings.isSecure());
        // Reading the temp and companies directories through their getters creates those
        // directories as soon as the window opens.
        TempDirectoryjTextField = new JTextField(Settings.getTempDirectory(), 25);
        CompaniesDirectoryjTextField = new JTextField(Settings.getCompaniesDirectory(), 25);
        UploadToAPIjCheckBox = new JCheckBox(Main.messages.getString("SettingsWindow.UploadToAPI"), Settings.isUploadeToTachosafe());
        APIURLjTextField = new JTextField(Settings.getUploadeToTachosafeURL(), 25);
        LanguagejComboBox = new JComboBox<>();
        UpdateServerjTextField = new JTextField(Settings.getUpdateServer(), 25);
        UpdateIntervaljSpinner = new JSpinner(new SpinnerNumberModel(Settings.getUpdateInterval(), 1, 365, 1));
        // The "#" pattern shows the port without grouping separators, for example 8080 rather than
        // 8,080.
        ServerPortjSpinner.setEditor(new JSpinner.NumberEditor(ServerPortjSpinner, "#"));
        CheckUpdatejButton = new JButton(Main.messages.getString("SettingsWindow.CheckUpdateButton"));
        OKjButton = new JButton(Main.messages.getString("SettingsWindow.ButtonOK"));
        CanceljButton = new JButton(Main.messages.getString("SettingsWindow.ButtonCancel"));

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Main.GetName() + Main.messages.getString("Settings"));
        setName("SettingsWindow"); // NOI18N
        setResizable(false);

        // Each Globals.Languages entry holds the language code at index 0 and the country at index
        // 1; if no code matches the stored language, the first item added stays selected.
        for (String[] language : Globals.Languages) {
            LanguagejComboBox.addItem(language[0]);
            if (language[0].equals(Settings.getLanguage()))
                LanguagejComboBox.setSelectedItem(language[0]);
        }
        CheckUpdatejButton.addActionListener(evt -> Main.CheckUpdate(this, true));
        OKjButton.addActionListener(evt -> OKjButtonActionPerformed());
        CanceljButton.addActionListener(evt -> dispose());
        // Pressing Enter anywhere in the frame triggers OK.
        getRootPane().setDefaultButton(OKjButton);

        // keys and fields are matched by index, so both arrays must keep the same order and
        // length; the null keys give empty labels to the two checkboxes, which carry their own
        // text.
        String[] keys = {"SettingsWindow.ServerName", "SettingsWindow.ServerPort", null, "SettingsWindow.TempDirectory", "SettingsWindow.CompaniesDirectory",
            null, "SettingsWindow.APIURL", "SettingsWindow.Language", "SettingsWindow.UpdateServer", "SettingsWindow.UpdateInterval"};
        JComponent[] fields = {ServerNamejTextField, ServerPortjSpinner, SecurejCheckBox, TempDirectoryjTextField, CompaniesDirectoryjTextField,
            UploadToAPIjCheckBox, APIURLjTextField, LanguagejComboBox, UpdateServerjTextField, UpdateIntervaljSpinner};

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        GroupLayout.ParallelGroup labelColumn = layout.createParallelGroup(GroupLayout.Alignment.TRAILING);
        GroupLayout.ParallelGroup fieldColumn = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup rows = layout.createSequentialGroup();
        for (int i = 0; i < fields.length; i++) {
            JLabel label = new JLabel(keys[i] == null ? "" : Main.messages.getString(keys[i]));
            labelColumn.addComponent(label);
            fieldColumn.addComponent(fields[i]);
            rows.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(label).addComponent(fields[i]));
        }
        rows.addGap(12).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(CheckUpdatejButton).addComponent(OKjButton).addComponent(CanceljButton));
        // The stretchable gap pushes Check update to the left and OK and Cancel to the right edge
        // of the field block.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup().addGroup(labelColumn).addGroup(fieldColumn))
            .addGroup(layout.createSequentialGroup().addComponent(CheckUpdatejButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(OKjButton).addComponent(CanceljButton)));
        layout.setVerticalGroup(rows);
        pack();
    }

    private void OKjButtonActionPerformed() {
        // Text fields are trimmed before storing; directory values are saved as typed, and
        // getDirectory adds the trailing separator when they are read.
        Settings.set("ServerName", ServerNamejTextField.getText().trim());
        // A SpinnerNumberModel built from int values returns an Integer, which is why the cast
        // holds.
        Settings.setServerPort((Integer) ServerPortjSpinner.getValue());
        Settings.setSecure(SecurejCheckBox.isSelected());
        Settings.set("TempDirectory", TempDirectoryjTextField.getText().trim());
        Settings.set("CompaniesDirectory", CompaniesDirectoryjTextField.getText().trim());
        Settings.set("UploadeToTachosafe", UploadToAPIjCheckBox.isSelected());
        Settings.set("UploadeToTachosafeURL", APIURLjTextField.getText().trim());
        // The language and its country are stored as a pair; if the selection matched no entry,
        // neither key is changed.
        for (String[] language : Globals.Languages) {
            if (language[0].equals(LanguagejComboBox.getSelectedItem())) {
                Settings.set("Language", language[0]);
                Settings.set("Country", language[1]);
            }
        }
        Settings.set("UpdateServer", UpdateServerjTextField.getText().trim());
        Settings.set("UpdateInterval", UpdateIntervaljSpinner.getValue());
        // Only Save writes the file, so every change made above is lost if it is skipped.
        Settings.Save();
        dispose();
    }

    private JTextField APIURLjTextField;
    private JButton CanceljButton;
    private JButton CheckUpdatejButton;
    private JTextField CompaniesDirectoryjTextField;
    private JComboBox<String> LanguagejComboBox;
    private JButton OKjButton;
    private JCheckBox SecurejCheckBox;
    private JSpinner ServerPortjSpinner;
    private JTextField ServerNamejTextField;
    private JTextField TempDirectoryjTextField;
    private JSpinner UpdateIntervaljSpinner;
    private JTextField UpdateServerjTextField;
    private JCheckBox UploadToAPIjCheckBox;
}
