/*
 * Collects the options for a tachograph download from the given Terminal: either a number of days
 * or a from/to date interval, plus three checkboxes. The constructor seeds the from-date with the
 * terminal's last download end and the to-date with the current time, both in UTC. It sets the day
 * count to the larger of the company default and the days since the last download, centres the
 * dialog on the given point and shows it. The two radio buttons switch which inputs are enabled
 * through EnableDisableDownload. OK refuses missing or reversed dates, and once the dialog has
 * closed the caller reads getReturnStatus and then the getters.
 */
package IxteNix;

import java.awt.Dimension;
import java.util.Calendar;
import java.util.TimeZone;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXDatePicker;

@SuppressWarnings("serial")
public class Download extends javax.swing.JDialog {

    /**
     * Both calendars are fixed to UTC. The from-date is the terminal's last download end, and the
     * to-date is the moment the dialog was built.
     */
    private final Calendar downloadfromDate;
    private final Calendar downloadtoDate;
    /**
     * This field initializer runs before the constructor body, so utcZone is already set when the
     * calendars are created there.
     */
    private final TimeZone utcZone = TimeZone.getTimeZone("UTC");
    /**
     * These are the values getReturnStatus can report. The dialog is undecorated, so the OK and
     * Cancel handlers are the only visible way to close it.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    /**
     * Return status of the dialog - one of RET_OK or RET_CANCEL
     */
    private int returnStatus = RET_CANCEL;
    /**
     * t supplies the last download time and the company settings. initComponents reads t, so t
     * must be assigned before initComponents is called.
     */
    private final Terminal t;
    private JButton ButtonCancel;
    private JButton ButtonOK;
    private JCheckBox DontUpdateDownloadedTimejCheckBox;
    private JSpinner DownloadDay;
    private JRadioButton DownloadDaysjRadioButton;
    private JCheckBox DownloadDetailedSpeed;
    private JLabel DownloadFromjLabel;
    private JXDatePicker DownloadFromjXDatePicker;
    private JCheckBox DownloadInterfceVersion;
    private JRadioButton DownloadIntervaljRadioButton;
    private JLabel DownloadTojLabel;
    private JXDatePicker DownloadTojXDatePicker;
    private ButtonGroup buttonGroupDownload;
    private JLabel jLabelDownloadDay;

    /**
     * Creates new form Download, centered on the given point
     * 
     * @param parent
     * @param modal
     * @param x
     * @param y
     * @param t
     */
    public Download(java.awt.Frame parent, boolean modal, int x, int y,
	    Terminal t) {
	super(parent, modal);
	// This assignment must come before initComponents, which reads t.getCompany() to set the
	// default checkbox states.
	this.t = t;
	downloadfromDate = Calendar.getInstance(utcZone);
	// The download end is treated as epoch milliseconds, both here and in the day-count
	// calculation below.
	downloadfromDate.setTimeInMillis(t.getTachographDownloadEnd());
	// With no time set, this calendar holds the current time, which becomes the default end of the
	// interval.
	downloadtoDate = Calendar.getInstance(utcZone);
	initComponents();
	// initComponents already set both dates. Setting the time zone first and then the date again
	// makes each picker show its date as a UTC day.
	DownloadFromjXDatePicker.setTimeZone(utcZone);
	DownloadFromjXDatePicker.setDate(downloadfromDate.getTime());
	DownloadTojXDatePicker.setTimeZone(utcZone);
	DownloadTojXDatePicker.setDate(downloadtoDate.getTime());
	// The size is only meaningful because pack() ran inside initComponents. Subtracting half of
	// each dimension centres the dialog on (x, y); for example, a 300x200 dialog at (500, 400) is
	// placed at (350, 300).
	Dimension frameSize = this.getSize();
	int frameheight = frameSize.height;
	int framewidth = frameSize.width;
	setLocation(x - (framewidth / 2), y - (frameheight / 2));
	// The spinner starts at whichever is larger: the company's default day count or the whole days
	// since the last download. Example: the company uses 28 and the elapsed time divided by
	// Globals.ONEDAYmS truncates to 45, so the spinner shows 45. If the stored end lies in the
	// future, the elapsed count is negative and the company value wins. This value replaces the
	// model's initial 90.
	int companydownloaddays = t.getCompany().getSettings()
		.getTachographDownloadDays();
	int lastdownloaddays = (int) ((System.currentTimeMillis() - t
		.getTachographDownloadEnd()) / Globals.ONEDAYmS);
	DownloadDay
		.setValue(companydownloaddays > lastdownloaddays ? companydownloaddays
			: lastdownloaddays);
	// Days mode is selected by default, so this call enables the spinner and disables both date
	// pickers.
	EnableDisableDownload();
	// When modal is true, this call blocks until doClose hides the dialog, so the constructor
	// returns only after the user has chosen.
	setVisible(true);
    }

    public int getReturnStatus() {
	return returnStatus;
    }

    /**
     * True means the caller should use getDownloadFrom and getDownloadTo. False means it should
     * use getDownloadDays.
     */
    public boolean isIntervalDownload() {
	return DownloadIntervaljRadioButton.isSelected();
    }

    /**
     * Converts the picked date from milliseconds to whole seconds since the epoch by integer
     * division; for example, 1700000000123 ms becomes 1700000000.
     */
    public long getDownloadFrom() {
	return DownloadFromjXDatePicker.getDate().getTime() / 1000;
    }

    /**
     * Uses the same milliseconds-to-seconds conversion as getDownloadFrom. The result is at or
     * after the from value whenever OK was accepted.
     */
    public long getDownloadTo() {
	return DownloadTojXDatePicker.getDate().getTime() / 1000;
    }

    /**
     * Caps the result at 9000, whatever value the spinner holds, so 12000 is returned as 9000.
     * Smaller values come back as the same Integer object.
     */
    public Integer getDownloadDays() {
	Integer dd = (Integer) DownloadDay.getValue();
	return dd.intValue() > 9000 ? 9000 : dd;
    }

    public boolean isDownloadDetailedSpeed() {
	return DownloadDetailedSpeed.isSelected();
    }

    public boolean isDownloadInterfaceVersion() {
	return DownloadInterfceVersion.isSelected();
    }

    /**
     * True asks that the stored last-download time be left unchanged. The box starts unticked on
     * every opening.
     */
    public boolean isDontUpdateDownloadTime() {
	return DontUpdateDownloadedTimejCheckBox.isSelected();
    }

    /**
     * Closes the dialog
     */
    private void doClose(int retStatus) {
	// The status is stored before the dialog is hidden so that the caller blocked at setVisible
	// sees it as soon as control returns.
	returnStatus = retStatus;
	setVisible(false);
	dispose();
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    private void initComponents() {
	// Builds the widgets, reads two default checkbox states from the company settings of t, and
	// lays everything out. pack() at the end fixes the size that the constructor uses for
	// centring.
	buttonGroupDownload = new ButtonGroup();
	ButtonCancel = new JButton();
	ButtonOK = new JButton();
	jLabelDownloadDay = new JLabel();
	DownloadDetailedSpeed = new JCheckBox();
	DownloadDay = new JSpinner();
	DownloadFromjXDatePicker = new JXDatePicker();
	DownloadTojXDatePicker = new JXDatePicker();
	DownloadFromjLabel = new JLabel();
	DownloadTojLabel = new JLabel();
	DownloadDaysjRadioButton = new JRadioButton();
	DownloadIntervaljRadioButton = new JRadioButton();
	DontUpdateDownloadedTimejCheckBox = new JCheckBox();
	DownloadInterfceVersion = new JCheckBox();

	setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	setName("Download"); // NOI18N
	// With no title bar there is no frame close button, so the dialog is normally closed through
	// OK or Cancel.
	setUndecorated(true);
	setResizable(false);

	ButtonCancel.setText(Main.messages.getString("Cancel")); // NOI18N
	ButtonCancel.addActionListener(new java.awt.event.ActionListener() {

	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		ButtonCancelActionPerformed(evt);
	    }
	});

	ButtonOK.setText(Main.messages.getString("Ok")); // NOI18N
	ButtonOK.addActionListener(new java.awt.event.ActionListener() {

	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		ButtonOKActionPerformed(evt);
	    }
	});

	jLabelDownloadDay.setText(Main.messages.getString("DownlodDays")); // NOI18N

	// The detailed-speed option defaults to the company setting each time the dialog opens. Text
	// and tooltip come from Main.messages.
	DownloadDetailedSpeed.setSelected(t.getCompany().getSettings()
		.isDownloadDetailedSpeed());
	DownloadDetailedSpeed.setText(Main.messages
		.getString("SettingsWindow.DownloadDetailedSpeed")); // NOI18N
	DownloadDetailedSpeed
		.setToolTipText(Main.messages
			.getString("SettingsWindow.DownloadDetailedSpeed.toolTipText")); // NOI18N
	DownloadDetailedSpeed.setHorizontalAlignment(SwingConstants.TRAILING);
	DownloadDetailedSpeed.setHorizontalTextPosition(SwingConstants.LEADING);
	DownloadDetailedSpeed.setMargin(new java.awt.Insets(2, -1, 2, 2));

	// The arguments are initial value 90, minimum 1, maximum 9000 and step 1. The constructor then
	// overwrites the initial value with its computed day count.
	DownloadDay.setModel(new javax.swing.SpinnerNumberModel(90, 1, 9000,
		1));

	// The date is set here before the time zone is applied, and the constructor sets it again
	// afterwards.
	DownloadFromjXDatePicker.setDate(downloadfromDate.getTime());
	// Both pickers use the single display pattern stored under the DayDisplayFormat key, so the
	// date format follows the loaded messages.
	DownloadFromjXDatePicker.setFormats(new java.text.DateFormat[] { new java.text.SimpleDateFormat(
		Main.messages
			.getString("DayDisplayFormat")) });

	DownloadTojXDatePicker.setDate(downloadtoDate.getTime());
	DownloadTojXDatePicker.setFormats(new java.text.DateFormat[] { new java.text.SimpleDateFormat(
		Main.messages
			.getString("DayDisplayFormat")) });

	DownloadFromjLabel.setText(Main.messages.getString("DownloadFrom")); // NOI18N

	DownloadTojLabel.setText(Main.messages.getString("DownloadTo")); // NOI18N

	// Putting the two radio buttons in one group makes them mutually exclusive. Days mode starts
	// selected.
	buttonGroupDownload.add(DownloadDaysjRadioButton);
	DownloadDaysjRadioButton.setSelected(true);
	DownloadDaysjRadioButton.setText(Main.messages
		.getString("DownloadDay")); // NOI18N
	// Each radio button reruns EnableDisableDownload, so the enabled inputs always match the
	// chosen mode.
	DownloadDaysjRadioButton
		.addActionListener(new java.awt.event.ActionListener() {

		    @Override
		    public void actionPerformed(java.awt.event.ActionEvent evt) {
			DownloadDaysjRadioButtonActionPerformed(evt);
		    }
		});

	buttonGroupDownload.add(DownloadIntervaljRadioButton);
	DownloadIntervaljRadioButton.setText(Main.messages
		.getString("DownloadInterval")); // NOI18N
	DownloadIntervaljRadioButton
		.addActionListener(new java.awt.event.ActionListener() {

		    @Override
		    public void actionPerformed(java.awt.event.ActionEvent evt) {
			DownloadIntervaljRadioButtonActionPerformed(evt);
		    }
		});

	DontUpdateDownloadedTimejCheckBox.setText(Main.messages
		.getString("DontUpdateDownloadedTime")); // NOI18N
	DontUpdateDownloadedTimejCheckBox
		.setHorizontalTextPosition(SwingConstants.LEADING);

	// The interface-version option also defaults to the company setting and uses the same trailing
	// alignment and margin as the detailed-speed box.
	DownloadInterfceVersion.setSelected(t.getCompany().getSettings()
		.isDownloadInterfaceVersion());
	DownloadInterfceVersion.setText(Main.messages
		.getString("SettingsWindow.DownloadInterfaceVersion")); // NOI18N
	DownloadInterfceVersion
		.setToolTipText(Main.messages
			.getString("SettingsWindow.DownloadInterfaceVersion.toolTipText")); // NOI18N
	DownloadInterfceVersion.setHorizontalAlignment(SwingConstants.TRAILING);
	DownloadInterfceVersion
		.setHorizontalTextPosition(SwingConstants.LEADING);
	DownloadInterfceVersion
		.setMargin(new java.awt.Insets(2, -1, 2, 2));

	// Horizontally, the two radio buttons sit at the left margin, with the days row and the
	// from/to rows indented 27 pixels beneath them. The labels of the from/to rows are
	// right-aligned, and the three checkboxes and the OK/Cancel pair are right-aligned.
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
					.addGroup(
						layout
							.createParallelGroup(
								GroupLayout.Alignment.LEADING)
							.addGroup(
								layout
									.createSequentialGroup()
									.addGroup(
										layout
											.createParallelGroup(
												GroupLayout.Alignment.LEADING)
											.addGroup(
												layout
													.createSequentialGroup()
													.addContainerGap()
													.addComponent(
														DownloadDaysjRadioButton))
											.addGroup(
												layout
													.createSequentialGroup()
													.addGap(
														27,
														27,
														27)
													.addGroup(
														layout
															.createParallelGroup(
																GroupLayout.Alignment.TRAILING)
															.addGroup(
																layout
																	.createSequentialGroup()
																	.addComponent(
																		jLabelDownloadDay)
																	.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																	.addComponent(
																		DownloadDay,
																		GroupLayout.PREFERRED_SIZE,
																		56,
																		GroupLayout.PREFERRED_SIZE))
															.addGroup(
																layout
																	.createSequentialGroup()
																	.addGroup(
																		layout
																			.createParallelGroup(
																				GroupLayout.Alignment.TRAILING)
																			.addComponent(
																				DownloadFromjLabel)
																			.addComponent(
																				DownloadTojLabel))
																	.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																	.addGroup(
																		layout
																			.createParallelGroup(
																				GroupLayout.Alignment.LEADING)
																			.addComponent(
																				DownloadTojXDatePicker,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																			.addComponent(
																				DownloadFromjXDatePicker,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)))))
											.addGroup(
												layout
													.createSequentialGroup()
													.addContainerGap()
													.addComponent(
														DownloadIntervaljRadioButton)))
									.addGap(0, 1,
										Short.MAX_VALUE))
							.addGroup(
								GroupLayout.Alignment.TRAILING,
								layout
									.createSequentialGroup()
									.addGap(0, 0,
										Short.MAX_VALUE)
									.addGroup(
										layout
											.createParallelGroup(
												GroupLayout.Alignment.LEADING)
											.addGroup(
												GroupLayout.Alignment.TRAILING,
												layout
													.createSequentialGroup()
													.addComponent(
														ButtonOK)
													.addGap(18,
														18,
														18)
													.addComponent(
														ButtonCancel))
											.addComponent(
												DownloadDetailedSpeed,
												GroupLayout.Alignment.TRAILING)
											.addComponent(
												DontUpdateDownloadedTimejCheckBox,
												GroupLayout.Alignment.TRAILING)
											.addComponent(
												DownloadInterfceVersion,
												GroupLayout.Alignment.TRAILING))))
					.addContainerGap()));
	// Vertically, the order is: days radio, days row, interval radio, from row, to row, then the
	// three checkboxes. A stretchable gap then pushes the buttons to the bottom.
	layout
		.setVerticalGroup(layout
			.createParallelGroup(
				GroupLayout.Alignment.LEADING)
			.addGroup(
				layout
					.createSequentialGroup()
					.addGap(18, 18, 18)
					.addComponent(
						DownloadDaysjRadioButton)
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.UNRELATED)
					.addGroup(
						layout
							.createParallelGroup(
								GroupLayout.Alignment.BASELINE)
							.addComponent(
								jLabelDownloadDay)
							.addComponent(
								DownloadDay,
								GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(
						DownloadIntervaljRadioButton)
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.UNRELATED)
					.addGroup(
						layout
							.createParallelGroup(
								GroupLayout.Alignment.BASELINE)
							.addComponent(
								DownloadFromjXDatePicker,
								GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
							.addComponent(
								DownloadFromjLabel))
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(
						layout
							.createParallelGroup(
								GroupLayout.Alignment.BASELINE)
							.addComponent(
								DownloadTojXDatePicker,
								GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
							.addComponent(
								DownloadTojLabel))
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(
						DownloadDetailedSpeed)
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(
						DownloadInterfceVersion)
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(
						DontUpdateDownloadedTimejCheckBox)
					.addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED,
						GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE)
					.addGroup(
						layout
							.createParallelGroup(
								GroupLayout.Alignment.BASELINE)
							.addComponent(
								ButtonOK)
							.addComponent(
								ButtonCancel))
					.addContainerGap()));

	pack();
    }

    /**
     * Handles the CANCEL button click.
     */
    @SuppressWarnings("unused")
    private void ButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
	// Close the dialog
	doClose(RET_CANCEL);
    }

    /**
     * Handles the OK button click.
     */
    @SuppressWarnings("unused")
    private void ButtonOKActionPerformed(java.awt.event.ActionEvent evt) {
	// Reject an empty date or an interval whose start lies after its end, otherwise close the
	// dialog
	if (DownloadFromjXDatePicker.getDate() == null || DownloadTojXDatePicker.getDate() == null) {
	    // A missing date shows an error and keeps the dialog open. The check runs even in days
	    // mode, where the pickers are disabled.
	    Globals.showMessageDialog(this, Main.messages.getString("DownloadDatesMissing"),
		    Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
	} else if (DownloadFromjXDatePicker.getDate().getTime() > DownloadTojXDatePicker
		.getDate().getTime()) {
	    // Start and end are compared in milliseconds. Equal dates pass, and only a start strictly
	    // later than the end is refused.
	    Globals.showMessageDialog(this, Main.messages
		    .getString("DownloadStartGreaterThenEnd"), Main.GetName()
		    + Main.messages.getString("ErrorTitle"),
		    JOptionPane.ERROR_MESSAGE);
	} else {
	    // This is reached only with two non-null dates in order, which is what the interval
	    // getters rely on.
	    doClose(RET_OK);
	}
    }

    /**
     * Interval mode enables both date pickers and disables the spinner, and days mode does the
     * opposite. Only the selected state of the interval radio decides which.
     */
    private void EnableDisableDownload() {
	boolean interval = false;
	if (DownloadIntervaljRadioButton.isSelected()) {
	    interval = true;
	}
	DownloadDay.setEnabled(!interval);
	DownloadFromjXDatePicker.setEnabled(interval);
	DownloadTojXDatePicker.setEnabled(interval);
    }

    /**
     * Selecting the interval radio switches the enabled inputs to the date pickers.
     */
    private void DownloadIntervaljRadioButtonActionPerformed(
	    java.awt.event.ActionEvent evt) {
	EnableDisableDownload();
    }

    /**
     * Selecting the days radio switches the enabled input back to the day spinner.
     */
    private void DownloadDaysjRadioButtonActionPerformed(
	    java.awt.event.ActionEvent evt) {
	EnableDisableDownload();
    }
}
