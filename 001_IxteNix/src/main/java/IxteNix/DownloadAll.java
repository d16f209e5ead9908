/*
 * A Swing dialog lets the user pick a company, a date range and the kinds of data to fetch, then
 * flags every terminal of that company for an immediate manual download. The constructor builds
 * the form through initComponents, sets both date pickers to UTC with a default window from 30
 * days ago until now, centers the dialog and preselects the given company. The company combo box
 * keeps the detailed-speed and interface-version checkboxes in step with the chosen company's
 * settings. OK checks the choices, copies them into fields and writes them onto each Terminal,
 * while Cancel only hides the dialog.
 */
package IxteNix;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXDatePicker;

public class DownloadAll extends javax.swing.JDialog
{

	/**
	 * Company whose terminals were scheduled; it is assigned only when OK passes its checks and
	 * stays null after Cancel.
	 */
	private Company			company;
	private boolean			downloadtachograph;
	/**
	 * Start of the range in Unix seconds, derived from the picker's millisecond date in
	 * okButtonActionPerformed.
	 */
	private long			downloadfrom;
	private long			downloadto;
	/**
	 * Final calendars that hold the default range; they must exist before initComponents runs,
	 * because that method reads them to seed the pickers.
	 */
	private final Calendar	downloadfromDate;
	private final Calendar	downloadtoDate;
	private boolean			downloaddrivercards;
	private boolean			downloaddetailedspeed;
	private boolean			downloadinterfaceversion;
	private boolean			dontupdatedownloaddate;

	/**
	 * One UTC zone is shared by both calendars and both pickers, so a picked day and the stored
	 * seconds refer to the same UTC day boundaries.
	 */
	private final TimeZone	utcZone	= TimeZone.getTimeZone("UTC");

	/**
	 * Creates new form for downloading from all terminals of a company
	 */
	public DownloadAll(java.awt.Frame parent, boolean modal, Company selectedcompany)
	{
		super(parent, modal);

		// Default start is the current UTC instant moved back 30 calendar days, for example 31
		// March becomes 1 March.
		downloadfromDate = Calendar.getInstance(utcZone);
		downloadfromDate.add(Calendar.DAY_OF_MONTH, -30);

		downloadtoDate = Calendar.getInstance(utcZone);

		// Must come after the calendars are set and before anything touches the pickers or reads
		// the dialog size, since this call creates the components and packs the dialog.
		initComponents();
		
		// The zone is set after initComponents has set the date, so the date is set again to be
		// shown and kept in UTC.
		DownloadFromjXDatePicker.setTimeZone(utcZone);
		DownloadFromjXDatePicker.setDate(downloadfromDate.getTime());

		DownloadTojXDatePicker.setTimeZone(utcZone);
		DownloadTojXDatePicker.setDate(downloadtoDate.getTime());

		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenSize = tk.getScreenSize();
		int screenHeight = screenSize.height;
		int screenWidth = screenSize.width;
		Dimension frameSize = this.getSize();
		int frameheight = frameSize.height;
		int framewidth = frameSize.width;
		// Centering relies on the size that pack() produced. With a 1920x1080 screen and a 400x300
		// dialog, the position is (760, 390).
		this.setLocation((screenWidth - framewidth) / 2, (screenHeight - frameheight) / 2);

		// A null company keeps the combo box's default, which is its first item. Selecting a
		// different company fires the combo box listener, which reloads the two settings
		// checkboxes for that company.
		if (selectedcompany != null)
		{
			CompanyjComboBox.setSelectedItem(selectedcompany);
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents()
	{

		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		// The combo box selects the first company from Main.getAllCompanies() by default, and the
		// checkbox setup below reads that company's settings.
		CompanyjComboBox = new javax.swing.JComboBox(Main.getAllCompanies());
		CompanyNamejLabel = new javax.swing.JLabel();
		DownloadFromjXDatePicker = new JXDatePicker();
		DownloadTojXDatePicker = new JXDatePicker();
		DownloadFromjLabel = new javax.swing.JLabel();
		DownloadTojLabel = new javax.swing.JLabel();
		DownloadAllTachograpsjCheckBox = new javax.swing.JCheckBox();
		DownloadAllDriverCardsjCheckBox = new javax.swing.JCheckBox();
		DownloadDetailedSpeedjCheckBox = new javax.swing.JCheckBox();
		DontUpdateDownloadedTimejCheckBox = new javax.swing.JCheckBox();
		DownloadInterfaceVersionjCheckBox = new javax.swing.JCheckBox();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// Visible texts come from the Main.messages bundle, so these keys must exist there.
		setTitle(Main.messages.getString("DownloadAllTerminals")); // NOI18N

		okButton.setText(Main.messages.getString("Ok")); // NOI18N
		okButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				okButtonActionPerformed(evt);
			};
		});

		cancelButton.setText(Main.messages.getString("Cancel")); // NOI18N
		cancelButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				cancelButtonActionPerformed(evt);
			};
		});

		CompanyjComboBox.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				CompanyjComboBoxActionPerformed(evt);
			};
		});

		CompanyNamejLabel.setText(Main.messages.getString("CompanyName")); // NOI18N

		DownloadFromjXDatePicker.setDate(downloadfromDate.getTime());
		// Each picker shows only the day, using the pattern stored under DayDisplayFormat.
		DownloadFromjXDatePicker.setFormats(new DateFormat[] { new SimpleDateFormat(Main.messages.getString("DayDisplayFormat")) });

		DownloadTojXDatePicker.setDate(downloadtoDate.getTime());
		DownloadTojXDatePicker.setFormats(new DateFormat[] { new SimpleDateFormat(Main.messages.getString("DayDisplayFormat")) });

		DownloadFromjLabel.setText(Main.messages.getString("DownloadFrom")); // NOI18N

		DownloadTojLabel.setText(Main.messages.getString("DownloadTo")); // NOI18N

		// Tachograph download starts checked and driver cards start unchecked, so OK works without
		// further changes.
		DownloadAllTachograpsjCheckBox.setSelected(true);
		DownloadAllTachograpsjCheckBox.setText(Main.messages.getString("DownloadAllTachographs")); // NOI18N

		DownloadAllDriverCardsjCheckBox.setText(Main.messages.getString("DownloadAllDriverCards")); // NOI18N

		// The initial state mirrors the selected company's stored setting. The combo box listener
		// keeps it updated afterwards.
		DownloadDetailedSpeedjCheckBox.setSelected(((Company) CompanyjComboBox.getSelectedItem()).getSettings().isDownloadDetailedSpeed());
		DownloadDetailedSpeedjCheckBox.setText(Main.messages.getString("SettingsWindow.DownloadDetailedSpeed")); // NOI18N
		// Tooltip texts are read from a separately loaded Language/Language bundle, not from
		// Main.messages.
		ResourceBundle bundle = ResourceBundle.getBundle("Language/Language");
		DownloadDetailedSpeedjCheckBox.setToolTipText(bundle.getString("SettingsWindow.DownloadDetailedSpeed.toolTipText"));
		DownloadDetailedSpeedjCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);

		// Starts checked; on OK the value is copied to every terminal of the company, whichever
		// data types are selected.
		DontUpdateDownloadedTimejCheckBox.setSelected(true);
		DontUpdateDownloadedTimejCheckBox.setText(Main.messages.getString("DontUpdateDownloadedTime"));
		DontUpdateDownloadedTimejCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);

		DownloadInterfaceVersionjCheckBox.setSelected(((Company) CompanyjComboBox.getSelectedItem()).getSettings().isDownloadInterfaceVersion());
		DownloadInterfaceVersionjCheckBox.setText(Main.messages.getString("SettingsWindow.DownloadInterfaceVersion")); // NOI18N
		DownloadInterfaceVersionjCheckBox.setToolTipText(bundle.getString("SettingsWindow.DownloadInterfaceVersion.toolTipText"));
		DownloadInterfaceVersionjCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);

		// GroupLayout needs the component in both a horizontal and a vertical group, or layout
		// fails at runtime.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally there is a full-width company row, a left-aligned column for the two
		// download-type checkboxes, and a right-aligned block whose leading gap (preferred 99,
		// unbounded maximum) pushes the labels, pickers, option checkboxes and buttons to the
		// right edge.
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addGroup(
												layout.createSequentialGroup()
														.addGap(6, 6, 6)
														.addComponent(CompanyNamejLabel)
														.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(CompanyjComboBox, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
										.addGroup(
												layout.createSequentialGroup()
														.addGroup(
																layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
																		.addComponent(DownloadAllTachograpsjCheckBox)
																		.addComponent(DownloadAllDriverCardsjCheckBox))
														.addGap(0, 0, Short.MAX_VALUE))
										.addGroup(
												javax.swing.GroupLayout.Alignment.TRAILING,
												layout.createSequentialGroup()
														.addGap(0, 99, Short.MAX_VALUE)
														.addGroup(
																layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
																		.addComponent(DontUpdateDownloadedTimejCheckBox,
																				javax.swing.GroupLayout.Alignment.TRAILING)
																		.addGroup(
																				javax.swing.GroupLayout.Alignment.TRAILING,
																				layout.createSequentialGroup()
																						.addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 67,
																								javax.swing.GroupLayout.PREFERRED_SIZE)
																						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																						.addComponent(cancelButton))
																		.addGroup(
																				javax.swing.GroupLayout.Alignment.TRAILING,
																				layout.createSequentialGroup()
																						.addGroup(
																								layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
																										.addComponent(DownloadFromjLabel)
																										.addComponent(DownloadTojLabel))
																						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																						.addGroup(
																								layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
																										.addComponent(DownloadTojXDatePicker,
																												javax.swing.GroupLayout.PREFERRED_SIZE,
																												javax.swing.GroupLayout.DEFAULT_SIZE,
																												javax.swing.GroupLayout.PREFERRED_SIZE)
																										.addComponent(DownloadFromjXDatePicker,
																												javax.swing.GroupLayout.PREFERRED_SIZE,
																												javax.swing.GroupLayout.DEFAULT_SIZE,
																												javax.swing.GroupLayout.PREFERRED_SIZE)))
																		.addComponent(DownloadDetailedSpeedjCheckBox,
																				javax.swing.GroupLayout.Alignment.TRAILING)
																		.addComponent(DownloadInterfaceVersionjCheckBox,
																				javax.swing.GroupLayout.Alignment.TRAILING))))
						.addContainerGap()));
		// Vertically the rows run company, tachograph checkbox, from and to dates, the three
		// option checkboxes, then a stretchable gap. The driver-card checkbox sits just above the
		// buttons, even though it shares a horizontal column with the tachograph checkbox.
		layout.setVerticalGroup(layout.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
																											layout.createSequentialGroup()
																											.addContainerGap()
																											.addGroup(
																														layout.createParallelGroup(
																																			javax.swing.GroupLayout.Alignment.BASELINE)
																																.addComponent(
																																				CompanyjComboBox,
																																				javax.swing.GroupLayout.PREFERRED_SIZE,
																																				javax.swing.GroupLayout.DEFAULT_SIZE,
																																				javax.swing.GroupLayout.PREFERRED_SIZE)
																																.addComponent(
																																				CompanyNamejLabel))
																																				.addGap(10, 10, 10)
																																				.addComponent(
																																				DownloadAllTachograpsjCheckBox)
																											.addPreferredGap(
																														javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																											.addGroup(
																														layout.createParallelGroup(
																																			javax.swing.GroupLayout.Alignment.BASELINE)
																																.addComponent(
																																				DownloadFromjXDatePicker,
																																				javax.swing.GroupLayout.PREFERRED_SIZE,
																																				javax.swing.GroupLayout.DEFAULT_SIZE,
																																				javax.swing.GroupLayout.PREFERRED_SIZE)
																																.addComponent(
																																				DownloadFromjLabel))
																											.addPreferredGap(
																														javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																											.addGroup(
																														layout.createParallelGroup(
																																			javax.swing.GroupLayout.Alignment.BASELINE)
																																.addComponent(
																																				DownloadTojXDatePicker,
																																				javax.swing.GroupLayout.PREFERRED_SIZE,
																																				javax.swing.GroupLayout.DEFAULT_SIZE,
																																				javax.swing.GroupLayout.PREFERRED_SIZE)
																																.addComponent(
																																				DownloadTojLabel))
																											.addPreferredGap(
																														javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																														.addComponent(DownloadDetailedSpeedjCheckBox)
																											.addPreferredGap(
																														javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																														.addComponent(DownloadInterfaceVersionjCheckBox)
																											.addPreferredGap(
																																	javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																																	.addComponent(DontUpdateDownloadedTimejCheckBox)
																											.addPreferredGap(
																														javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																														javax.swing.GroupLayout.DEFAULT_SIZE,
																														Short.MAX_VALUE)
																											.addComponent(DownloadAllDriverCardsjCheckBox)
																											.addGap(11, 11, 11)
																											.addGroup(
																														layout.createParallelGroup(
																																			javax.swing.GroupLayout.Alignment.LEADING)
																																.addComponent(
																																				cancelButton,
																																				javax.swing.GroupLayout.Alignment.TRAILING)
																																.addComponent(
																																				okButton,
																																				javax.swing.GroupLayout.Alignment.TRAILING))
																															.addContainerGap()));

		// Sizes the dialog to its preferred layout; the constructor's centering code reads this
		// size.
		pack();
	}

	/**
	 * Validates the form, stores its choices and schedules downloads on the selected company's
	 * terminals. On a validation error it returns early and the dialog stays open.
	 */
	private void okButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		downloaddrivercards = DownloadAllDriverCardsjCheckBox.isSelected();

		downloadtachograph = DownloadAllTachograpsjCheckBox.isSelected();

		// At least one of tachograph or driver-card download must be chosen; otherwise nothing
		// would be scheduled.
		if ((downloaddrivercards == false) && (downloadtachograph == false))
		{
			Globals.showMessageDialog(this, Main.messages.getString("SelectCardOrTachographDownload"), Main.GetName() + Main.messages.getString("ErrorTitle"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Both dates are read below, so an emptied date picker keeps the dialog open as well.
		if (DownloadFromjXDatePicker.getDate() == null || DownloadTojXDatePicker.getDate() == null)
		{
			Globals.showMessageDialog(this, Main.messages.getString("DownloadDatesMissing"), Main.GetName() + Main.messages.getString("ErrorTitle"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Hiding does not dispose the dialog, so its fields stay readable. For a modal dialog,
		// hiding lets the caller's setVisible(true) call return.
		this.setVisible(false);

		// Converts milliseconds to Unix seconds, and integer division drops the remainder:
		// 1,700,000,000,999 ms becomes 1,700,000,000.
		downloadfrom = DownloadFromjXDatePicker.getDate().getTime() / 1000;
		downloadto = DownloadTojXDatePicker.getDate().getTime() / 1000;

		// The company is read from the combo box at OK time, so a change made after construction
		// is honored.
		company = (Company) CompanyjComboBox.getSelectedItem();

		downloaddetailedspeed = DownloadDetailedSpeedjCheckBox.isSelected();
		downloadinterfaceversion = DownloadInterfaceVersionjCheckBox.isSelected();
		dontupdatedownloaddate = DontUpdateDownloadedTimejCheckBox.isSelected();

		// With an empty terminal list, the loop does nothing and the dialog is still hidden.
		ArrayList<Terminal> terminals = company.getTerminals();

		for (Terminal terminal : terminals)
		{
			// These three flags are set on every terminal, whichever data types were chosen.
			terminal.setCompanydownload(true);
			terminal.setManualdownload(true);
			terminal.setDontupdatedownloaddate(dontupdatedownloaddate);

			// The range and speed options are written only for a tachograph download. A card-only
			// run leaves each terminal's previous range values untouched.
			if (downloadtachograph)
			{
				terminal.setDownloadTachograph();
				terminal.setDownloaddetailedspeed(downloaddetailedspeed);
				terminal.setDownloadInterfaceVersion(downloadinterfaceversion);
				terminal.setDownloadfrom(downloadfrom);
				terminal.setDownloadto(downloadto);
				// The next download time is the current time in milliseconds, unlike the from and
				// to values above, which are in seconds.
				terminal.setTachographNextDownloadDate(System.currentTimeMillis());
			}

			if (downloaddrivercards)
			{
				// Both card slots are requested, since the dialog has no choice of slot.
				terminal.setDownloadCard1();
				terminal.setDownloadCard2();
				terminal.setCardNextDownloadDate(System.currentTimeMillis());
			}
		}

	}

	/**
	 * Hides the dialog without changing any terminal; the company field stays as it was.
	 */
	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		this.setVisible(false);
	}

	/**
	 * Overwrites both checkboxes with the new company's stored settings, so any manual change to
	 * them is lost when the company changes.
	 */
	private void CompanyjComboBoxActionPerformed(java.awt.event.ActionEvent evt)
	{
		DownloadDetailedSpeedjCheckBox.setSelected(((Company) CompanyjComboBox.getSelectedItem()).getSettings().isDownloadDetailedSpeed());
		DownloadInterfaceVersionjCheckBox.setSelected(((Company) CompanyjComboBox.getSelectedItem()).getSettings().isDownloadInterfaceVersion());
	}

	// Variables declaration
	private javax.swing.JLabel		CompanyNamejLabel;
	/**
	 * Raw JComboBox filled with Company objects; handlers cast the selected item back to Company.
	 */
	private javax.swing.JComboBox	CompanyjComboBox;
	private JCheckBox DontUpdateDownloadedTimejCheckBox;
	private JCheckBox DownloadAllDriverCardsjCheckBox;
	private JCheckBox DownloadAllTachograpsjCheckBox;
	private JCheckBox DownloadDetailedSpeedjCheckBox;
	private JLabel DownloadFromjLabel;
	/**
	 * Both pickers use UTC and a day-only format, both set in the constructor and initComponents.
	 */
	private JXDatePicker DownloadFromjXDatePicker;
	private JCheckBox DownloadInterfaceVersionjCheckBox;
	private JLabel DownloadTojLabel;
	private JXDatePicker DownloadTojXDatePicker;
	private javax.swing.JButton		cancelButton;
	private javax.swing.JButton		okButton;
}
