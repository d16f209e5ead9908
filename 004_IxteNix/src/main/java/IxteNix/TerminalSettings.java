package IxteNix;

import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import IxteNix.Terminal.Terminal_Type;

/**
 * Each instance serves one record: the constructor fills the controls once, and each later call to
 * getReturnData re-encodes whatever the controls hold at that moment.
 */
public class TerminalSettings extends javax.swing.JDialog {

	/**
	 * Text of the third entry in the input/output option list. The entry is removed when the
	 * terminal has no input/output option and re-added when it has one, so entries 0 (None) and 1
	 * (Download Button) keep their indices either way.
	 */
	private static final String IGNIGUARDTEXT = "DriverLock";
	/**
	 * Stored in returnStatus by doClose. The Cancel button, a non-GUI source and the window close
	 * box (which disposes without calling doClose) leave RET_CANCEL; only the OK button sets
	 * RET_OK.
	 */
	public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    
	private int returnStatus = RET_CANCEL;
	
	/**
	 * Bit layout of the UART settings word in the long record: bits 0-1 word length, bit 2 stop
	 * bits, bit 3 parity enable, bits 4-5 parity mode. The constructor decodes with these masks,
	 * and getReturnData builds the same bits from shifted literals.
	 */
	private final byte UART_LCR_WLEN_MASK = 0x03; /*Word length */
	private final byte UART_LCR_WLEN5     = 0x00; /*Word length 5 bits */
	private final byte UART_LCR_WLEN6     = 0x01; /* for 6 bits */
	private final byte UART_LCR_WLEN7     = 0x02; /* for 7 bits */
	private final byte UART_LCR_WLEN8     = 0x03; /*  for 8 bits */
	private final byte UART_LCR_SBS_MASK =  0x04; /*  stop bit select */
	private final byte UART_LCR_SBS_1BIT   = 0x00; /*one stop bit */
	private final byte UART_LCR_SBS_2BIT   = 0x04; /*two stop bits */
	private final byte UART_LCR_PARITY_EN   = 0x08; /* parity enable */
	private final byte UART_LCR_PARITY_DIS   = 0x00; /* no parity */
	/**
	 * Odd mode has the same zero value as 'no parity', so only the enable bit 0x08 tells them
	 * apart; the decoder tests that bit before it looks at the mode field.
	 */
	private final byte UART_LCR_PARITY_ODD   = 0x00; /* odd parity mode */
	private final byte UART_LCR_PARITY_EVEN   = 0x10; /*Even Parity mode */
	/**
	 * The constructor maps the stick-parity values to the list entries Mark (0x20, index 3) and
	 * Space (0x30, index 4).
	 */
	private final byte UART_LCR_PARITY_F_1    = 0x20;  /*For 1 stick parity */
	private final byte UART_LCR_PARITY_F_0    = 0x30;  /* For 0 stick parity */
	private final byte UART_LCR_BREAK_EN      = 0x40;  /* Break enable */
	private final byte UART_LCR_DLAB_EN       = (byte) 0x80;  /*Divisor latch enable*/
	private final byte UART_LCR_BITMASK     = (byte) 0xFF;
	private final byte UART_PARITY_BITMASK  = (byte) 0x30;

	/**
	 * Selects both the byte layout the constructor reads and the layout getReturnData writes, so
	 * the two stay paired for one instance.
	 */
	private final Terminal_Type type;
	/**
	 * In the short layouts the two rates are indices into the rate lists. In the long layout they
	 * are the numbers read from the words and are shown as combo text.
	 */
	private int UartBaudrate;
	private int CanBaudrate;
	private int Can2Baudrate;
	/**
	 * Each is* flag marks whether its setting applies to the current type. All start false, are
	 * set in the constructor's type switch, and then drive setEnabled on the matching controls.
	 */
	private boolean isCan2Baudrate = false;
	private boolean FrontDownload;
	private boolean DownloadButton;
	private int CANAddress;
	/**
	 * Index 0..2 into the option list. It is read from the option byte in GPRS_V1 and in the long
	 * layout, or derived from the button bit when the long record lacks that byte; WIFI and
	 * uRDD_v1 leave it at 0.
	 */
	private int InputOutputOption;
	private boolean FrontDownloadDetailedSpeed;
	private boolean isFrontDownloadDetailedSpeed = false;
	private int UartSettings;
	private boolean isUartSettings = false;
	private byte D8Type;
	private boolean isD8Type = false;
	private byte D8Send;
	private boolean isD8Send = false;
	private boolean DisplayStartup;
	private boolean isDisplayStartup = false;
	private byte FrontDownloadDaysOption;
	private boolean isFrontDownloadDaysOption = false;
	private int FrontDownloadDays;
	private boolean isFrontDownloadDays = false;
	private boolean Roaming;
	private boolean isRoaming = false;
	private boolean KeepAlive;
	private boolean isKeepAlive = false;
	private byte KeepAliveTime;
	private boolean isKeepAliveTime = false;
	private boolean RemoteDownloadOnFront;
	private boolean isRemoteDownloadOnFront = false;
	
	/**
	 * True only for the long-layout types, which store real rates rather than list indices, so a
	 * typed rate can be kept.
	 */
	private boolean isUartCANEditable = false; 
	
	/**
	 * Supplies the logger and HasInputOutputOption, which both the constructor and getReturnData
	 * consult.
	 */
	private Terminal term;
	private int bulk;
	
	/**
	 * Creates new form TerminalSettings
	 * @param parent
	 * @param type
	 * @param data
	 */
	public TerminalSettings(final Frame parent, final Terminal_Type type, byte[] data, int start, int source, Terminal term) {
		// Modal, so the setVisible(true) at the end of the constructor blocks until doClose hides
		// the dialog.
		super(parent, true);
		// Must run before the type switch, which writes into the controls created here.
		initComponents();
		// An absolute offset into data that advances as each field is read, so the fields of every
		// layout are read in strict order starting at start.
		int index = start;
		
		this.type = type;
		this.term = term;
		
		switch(this.type)
		{
		// Five bytes: UART rate index, CAN rate index, flags, CAN address, option byte. In the
		// flags, bit 0 is roaming, bit 1 front download, bits 2-3 equal to 01 mean download
		// button, and bit 4 is detailed speed.
		case GPRS_V1:
			isRoaming = true;
			isFrontDownloadDetailedSpeed = true;
			// Used directly as list indices, so the UART byte must be 0..4 and the CAN byte 0..2;
			// any larger value makes setSelectedIndex throw IllegalArgumentException.
			UartBaudrate = data[index++] & 0xFF;
			CanBaudrate  = data[index++] & 0xFF;
			int temp     = data[index++] & 0xFF;  
			Roaming = ((temp & 0x01) == 0x01);
			FrontDownload = ((temp & 0x02) == 0x02);
			// Both bits 2-3 are tested: flags 0x17 gives roaming, front download, download button
			// and detailed speed, while 0x1F (bits 2 and 3 both set) gives no download button.
			DownloadButton = ((temp & 0x0C) == 0x04);
			FrontDownloadDetailedSpeed = ((temp & 0x10) == 0x10);
			CANAddress = data[index++] & 0xFF;
			InputOutputOption = data[index++] & 0xFF;
			
			UARTBaudratejComboBox.setSelectedIndex(UartBaudrate);
			CANBaudratejComboBox.setSelectedIndex(CanBaudrate);
			RoamingjCheckBox.setSelected(Roaming);
			FrontDownloadjCheckBox.setSelected(FrontDownload);
			FrontDownloadDetailedSpeedjCheckBox.setSelected(FrontDownloadDetailedSpeed);
			CANAddressjSpinner.setValue(CANAddress);
			// Without input/output option support, the button bit picks None or Download Button
			// and the DriverLock entry is dropped. With it, the entry is added back if missing
			// (the guard keeps a single copy) and the stored option byte picks the entry.
			if(!term.HasInputOutputOption()){
				if(DownloadButton){
					InputOutputOptionjComboBox.setSelectedIndex(1);
				}else{
					InputOutputOptionjComboBox.setSelectedIndex(0);
				}
				// Runs after the selection, which at this point is only index 0 or 1, so removing
				// the third entry leaves that selection in place.
				InputOutputOptionjComboBox.removeItem(IGNIGUARDTEXT);
			}else{
				if(((DefaultComboBoxModel<String>) InputOutputOptionjComboBox.getModel()).getIndexOf(IGNIGUARDTEXT) == -1){
					((DefaultComboBoxModel<String>) InputOutputOptionjComboBox.getModel()).addElement(IGNIGUARDTEXT);
				}
				// Indexes the list that includes DriverLock, so the option byte must be 0..2.
				InputOutputOptionjComboBox.setSelectedIndex(InputOutputOption);
			}
			break; 
		// Four bytes: UART rate index, CAN rate index, flags, CAN address. In the flags, bit 0 is
		// front download, bit 1 download button and bit 2 detailed speed. There is no roaming bit
		// and no option byte.
		case WIFI:
			isFrontDownloadDetailedSpeed = true;
			UartBaudrate = data[index++] & 0xFF;
			CanBaudrate  = data[index++] & 0xFF;
			temp     = data[index++] & 0xFF;
			FrontDownload = ((temp & 0x01) == 0x01);
			DownloadButton = ((temp & 0x02) == 0x02);
			FrontDownloadDetailedSpeed = ((temp & 0x04) == 0x04);
			CANAddress = data[index++] & 0xFF;
			
			UARTBaudratejComboBox.setSelectedIndex(UartBaudrate);
			CANBaudratejComboBox.setSelectedIndex(CanBaudrate);
			FrontDownloadjCheckBox.setSelected(FrontDownload);
			FrontDownloadDetailedSpeedjCheckBox.setSelected(FrontDownloadDetailedSpeed);
			CANAddressjSpinner.setValue(CANAddress);
			if(!term.HasInputOutputOption()){
				if(DownloadButton){
					InputOutputOptionjComboBox.setSelectedIndex(1);
				}else{
					InputOutputOptionjComboBox.setSelectedIndex(0);
				}
				InputOutputOptionjComboBox.removeItem(IGNIGUARDTEXT);
			}else{
				if(((DefaultComboBoxModel<String>) InputOutputOptionjComboBox.getModel()).getIndexOf(IGNIGUARDTEXT) == -1){
					((DefaultComboBoxModel<String>) InputOutputOptionjComboBox.getModel()).addElement(IGNIGUARDTEXT);
				}
				// With no option byte in this layout, even a terminal with the option can only be
				// shown None or Download Button here.
				InputOutputOptionjComboBox.setSelectedIndex(DownloadButton ? 1 : 0);
			}
			break; 
		// Same four-byte layout as WIFI, but only front download and the button bit are taken from
		// the flags.
		case uRDD_v1:
			UartBaudrate = data[index++] & 0xFF;
			CanBaudrate  = data[index++] & 0xFF;
			temp     = data[index++] & 0xFF;
			FrontDownload = ((temp & 0x01) == 0x01);
			DownloadButton = ((temp & 0x02) == 0x02);
			//no FrontDownloadDetailedSpeed setting is read for this type
			CANAddress = data[index++] & 0xFF;
			
			UARTBaudratejComboBox.setSelectedIndex(UartBaudrate);
			CANBaudratejComboBox.setSelectedIndex(CanBaudrate);
			FrontDownloadjCheckBox.setSelected(FrontDownload);
			CANAddressjSpinner.setValue(CANAddress);
			if(DownloadButton){
				InputOutputOptionjComboBox.setSelectedIndex(1);
			}else{
				InputOutputOptionjComboBox.setSelectedIndex(0);
			}
			
			// Both controls are shown but cannot be changed, so getReturnData re-encodes their
			// loaded values for this type.
			FrontDownloadjCheckBox.setEnabled(false);
			InputOutputOptionjComboBox.setEnabled(false);
			
			break; 
		// Long layout: five 4-byte words (UART rate, UART settings, CAN1 rate, CAN2 rate, flags),
		// then the CAN address byte, then an option byte when present. That is 21 or 22 bytes from
		// start.
		case GPRS_V2:
		case MALUX_VALID_START:
		case GPRS_V3:
		case RDU_4G:
		case uRDD_v2:
		case LTE:
			isCan2Baudrate = true;
			isFrontDownloadDetailedSpeed = true;
			isD8Type = true;
			isD8Send = true;
			isFrontDownloadDaysOption = true;
			isFrontDownloadDays = true;
			isRoaming = true;
			isKeepAlive = true;
			isKeepAliveTime = true;
			isUartCANEditable = true;
			
			// Of the long-layout types, only MALUX_VALID_START enables the UART data, stop bit and
			// parity controls and the startup-text checkbox.
			if (type == Terminal_Type.MALUX_VALID_START) {
				isUartSettings = true;
				isDisplayStartup = true;
			}
			
			// Each word is read big-endian and narrowed to int, keeping its low 32 bits.
			UartBaudrate = (int)Globals.ReadLongFromArrayBE(data, index); index += 4; // BE
			UartSettings  = (int)Globals.ReadLongFromArrayBE(data, index); index += 4; // BE
			CanBaudrate  = (int)Globals.ReadLongFromArrayBE(data, index); index += 4; // BE
			Can2Baudrate  = (int)Globals.ReadLongFromArrayBE(data, index); index += 4; // BE
			// Flags word: bit 0 front download, bit 1 button, bits 2-4 D8 type, bits 5-7 D8 send,
			// bit 8 startup text, bit 9 detailed speed, bits 10-11 days option, bits 13-21 days,
			// bit 22 roaming, bit 23 keep-alive, bits 24-29 keep-alive time, bit 30 remote
			// download on front.
			temp  = (int)Globals.ReadLongFromArrayBE(data, index); index += 4; // BE
			FrontDownload = ((temp & 0x01) == 0x01);
			DownloadButton = ((temp & 0x02) == 0x02);
			// Example: temp 0x0A83C001 gives front download on, D8 type and send 0, days option 0,
			// days (0x3C000 >> 13) = 30, keep-alive on, and keep-alive time 0x0A = 10.
			D8Type  = (byte) ((temp >> 2) & 0x07);
			D8Send  = (byte) ((temp >> 5) & 0x07);
			DisplayStartup = ((temp & 0x0100) == 0x0100);
			FrontDownloadDetailedSpeed = ((temp & 0x0200) == 0x0200);
			FrontDownloadDaysOption = (byte) ((temp >> 10) & 0x03);
			// Nine bits, so 0..511, which matches the days spinner's maximum of 511.
			FrontDownloadDays = (temp >> 13) & 0x01FF;
			Roaming = ((temp & 0x00400000) == 0x00400000);
			KeepAlive = ((temp & 0x00800000) == 0x00800000);
			KeepAliveTime  = (byte) ((temp >> 24) & 0x3F);
			RemoteDownloadOnFront = ((temp & 0x40000000) == 0x40000000);
			// Single byte at start + 20, after the five words.
			CANAddress   = data[index++] & 0xFF;
			
			// Tests against the whole array length, not start + 21. The option byte is taken only
			// if data extends past the CAN address; otherwise the option follows the button bit (1
			// if set, else 0).
			if(data.length > index){
				InputOutputOption = data[index++] & 0xFF;
			}else{
				InputOutputOption = (DownloadButton ? 1 : 0);
			}
			
			// Example: UartSettings 0x1B has bits 0-1 = 3, giving 8 data bits. Bit 2 is clear,
			// giving 1 stop bit. Bit 3 is set with mode 0x10, giving Even (index 1).
			switch(UartSettings & UART_LCR_WLEN_MASK)
			{
			case UART_LCR_WLEN5:
				UARTDatajSpinner.setValue(5);
				break;
			case UART_LCR_WLEN6:
				UARTDatajSpinner.setValue(6);
				break;
			case UART_LCR_WLEN7:
				UARTDatajSpinner.setValue(7);
				break;
			case UART_LCR_WLEN8:
			default:
				UARTDatajSpinner.setValue(8);
			}
			
			switch(UartSettings & UART_LCR_SBS_MASK)
			{
			case UART_LCR_SBS_2BIT:
				UARTStopBitsjSpinner.setValue(2);
				break;
			case UART_LCR_SBS_1BIT:
			default:
				UARTStopBitsjSpinner.setValue(1);
			}
			
			// Mode bits are read only when the enable bit is set; a mode value without the enable
			// bit shows None.
			if((UartSettings & UART_LCR_PARITY_EN) == UART_LCR_PARITY_EN)
			{
				switch(UartSettings & UART_PARITY_BITMASK)
				{
				case UART_LCR_PARITY_ODD:
					UARTParityjComboBox.setSelectedIndex(2);
					break;
				case UART_LCR_PARITY_EVEN:
					UARTParityjComboBox.setSelectedIndex(1);
					break;
				case UART_LCR_PARITY_F_1:
					UARTParityjComboBox.setSelectedIndex(3);
					break;
				case UART_LCR_PARITY_F_0:
					UARTParityjComboBox.setSelectedIndex(4);
					break;
				default:
					UARTParityjComboBox.setSelectedIndex(0);
				}
			}
			else
			{
				UARTParityjComboBox.setSelectedIndex(0);
			}
			
			// The single CAN combo shows the first CAN baudrate; getReturnData writes the second
			// back as read. A rate that is not in a list can only be shown by an editable combo.
			CANBaudratejComboBox.setEditable(isUartCANEditable);
			UARTBaudratejComboBox.setEditable(isUartCANEditable);
			CANBaudratejComboBox.setSelectedItem(Integer.toString(CanBaudrate));
			CANAddressjSpinner.setValue(CANAddress);
			UARTBaudratejComboBox.setSelectedItem(Integer.toString(UartBaudrate));
			FrontDownloadjCheckBox.setSelected(FrontDownload);
			// The 2-bit field can hold 0..3 but the list has three entries, so a value of 3 makes
			// setSelectedIndex throw IllegalArgumentException.
			FrontDownloadDaysOptionjComboBox.setSelectedIndex(FrontDownloadDaysOption);
			FrontDownloadDaysjSpinner.setValue(FrontDownloadDays);
			FrontDownloadDetailedSpeedjCheckBox.setSelected(FrontDownloadDetailedSpeed);
			RoamingjCheckBox.setSelected(Roaming);
			DisplayStartupTextjCheckBox.setSelected(DisplayStartup);
			KeepAlivejCheckBox.setSelected(KeepAlive);
			// An Integer, as the spinner model's bounds are.
			KeepAliveTimejSpinner.setValue((int)KeepAliveTime);
			// These 3-bit fields can hold 0..7, but the D8 list has four entries and the send list
			// three; a larger value makes setSelectedIndex throw IllegalArgumentException.
			D8jComboBox.setSelectedIndex(D8Type);
			D8SendDatajComboBox.setSelectedIndex(D8Send);
			if(!term.HasInputOutputOption()){
				if(DownloadButton){
					InputOutputOptionjComboBox.setSelectedIndex(1);
				}else{
					InputOutputOptionjComboBox.setSelectedIndex(0);
				}
				
				// Removes by index with a bounds check, which has the same effect as removeItem on
				// the entry text.
				int ind = ((DefaultComboBoxModel<String>) InputOutputOptionjComboBox.getModel()).getIndexOf(IGNIGUARDTEXT);
				if (ind > -1 && ind < InputOutputOptionjComboBox.getItemCount()) {
				    ((DefaultComboBoxModel<String>) InputOutputOptionjComboBox.getModel()).removeElementAt(ind);
				}
			}else{
				if(((DefaultComboBoxModel<String>) InputOutputOptionjComboBox.getModel()).getIndexOf(IGNIGUARDTEXT) == -1){
					((DefaultComboBoxModel<String>) InputOutputOptionjComboBox.getModel()).addElement(IGNIGUARDTEXT);
				}
				// The option byte, or the value derived from the button bit, must be 0..2 to index
				// this three-entry list.
				InputOutputOptionjComboBox.setSelectedIndex(InputOutputOption);
			}
			break;
		}
		
		// For these two types the UART rate cannot be changed: the combo is disabled, and that
		// holds even though the lines below make it editable again.
		if(type == Terminal_Type.GPRS_V2 || type == Terminal_Type.GPRS_V3){
			UARTBaudratejComboBox.setEditable(false);
			UARTBaudratejComboBox.setEnabled(false);
		}
		
		UARTBaudratejComboBox.setEditable(isUartCANEditable); //the UART baudrate is typeable for these types
		CANBaudratejComboBox.setEditable(isUartCANEditable); //the CAN baudrate is typeable for these types
		
		// Sets each control's enabled state from its type flag. The handler calls below narrow
		// some of these states further.
		UARTDatajLabel.setEnabled(isUartSettings);
		UARTDatajSpinner.setEnabled(isUartSettings);
		UARTStopBitsjLabel.setEnabled(isUartSettings);
		UARTStopBitsjSpinner.setEnabled(isUartSettings);
		UARTParityjLabel.setEnabled(isUartSettings);
		UARTParityjComboBox.setEnabled(isUartSettings);
		FrontDownloadDaysOptionjComboBox.setEnabled(isFrontDownloadDaysOption);
		FrontDownloadDaysjSpinner.setEnabled(isFrontDownloadDaysOption); 
		DaysjLabel.setEnabled(isFrontDownloadDaysOption);
		FrontDownloadDetailedSpeedjCheckBox.setEnabled(isFrontDownloadDetailedSpeed);
		// Hidden for every type, and the constructor never loads its bit, so getReturnData encodes
		// bit 30 from the checkbox's own state, which starts unselected.
		RemoteDownloadOnFrontjCheckBox.setVisible(false);
		RoamingjCheckBox.setEnabled(isRoaming);
		DisplayStartupTextjCheckBox.setEnabled(isDisplayStartup);
		KeepAlivejCheckBox.setEnabled(isKeepAlive);
		KeepAliveTimejSpinner.setEnabled(isKeepAliveTime);
		D8jLabel.setEnabled(isD8Type);
		D8jComboBox.setEnabled(isD8Type);
		D8SendDatajLabel.setEnabled(isD8Send);
		D8SendDatajComboBox.setEnabled(isD8Send);
		
		// The handlers read only the controls and ignore the event, so null is accepted. They must
		// run after the enable settings above, because they replace the enabled state of the days
		// controls, the detailed-speed checkbox, the D8 send combo and the keep-alive time
		// spinner, taking the loaded selections into account.
		FrontDownloadjCheckBoxActionPerformed(null);
		D8jComboBoxActionPerformed(null);
		KeepAlivejCheckBoxActionPerformed(null);
		
		// Logs the decoded values before the dialog can change anything, so the log shows the
		// record as received.
		logData();
		
		// The GUI source shows the modal dialog, and the constructor returns only after it closes. Any
		// other source closes at once with RET_CANCEL, but the controls stay filled, so
		// getReturnData still encodes the loaded values.
		if(source == CommProt.CONFIGURATION_SOURCE_GUI) {
			this.setVisible(true);
		} else {
			doClose(RET_CANCEL);
		}
		
	}
	
	/**
	 * Hiding the modal dialog is what lets the constructor's blocking setVisible(true) return;
	 * dispose then frees its native resources.
	 */
	public void doClose(int retStatus) {
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}
	
	/**
	 * Meaningful once the constructor has returned, which for the GUI source is only after the
	 * dialog has closed.
	 */
	public int getReturnStatus() {
		return returnStatus;
	}

	/**
	 * Returns the field decoded in the constructor or set by setCANAddress, not the spinner, so
	 * changes made in the dialog are not reflected here; getReturnData reads the spinner instead.
	 */
	public int getCANAddress() {
		return CANAddress;
	}
	
	/**
	 * Values outside 0..255 are ignored and leave both the field and the spinner unchanged.
	 */
	public void setCANAddress(int address) {
		if(address >= 0x00 && address <= 0xFF) {
			CANAddress = address;
			CANAddressjSpinner.setValue(CANAddress);
		}
	}

	/**
	 * Builds one multi-line log entry of the fields that the type's layout carries. For the long
	 * layout it prints the option combo's selected text rather than the button field.
	 */
	public void logData(){
		try{
			String string = "Settings " + type.toString() + " :";
			switch(type)
			{
			case GPRS_V1:
				string += "\nUartBaudrate: " + UartBaudrate;
				string += "\tCanBaudrate: " + CanBaudrate;
				string += "\nRoaming : " + Roaming;
				string += "\tFrontDownload: " + FrontDownload;
				string += "\tDownloadButton: " + DownloadButton;
				string += "\tFrontDownloadDetailedSpeed : " + FrontDownloadDetailedSpeed;
				string += "\nCANAddress : " + CANAddress;
				break; 
			case WIFI:
			case uRDD_v1:
				string += "\nUartBaudrate: " + UartBaudrate;
				string += "\tCanBaudrate: " + CanBaudrate;
				string += "\nFrontDownload: " + FrontDownload;
				string += "\tDownloadButton: " + DownloadButton;
				string += "\tFrontDownloadDetailedSpeed : " + FrontDownloadDetailedSpeed;
				string += "\nCANAddress : " + CANAddress;
				break; 
			case GPRS_V2:
			case MALUX_VALID_START:
			case GPRS_V3:
			case RDU_4G:
			case uRDD_v2:
			case LTE:
				string += "\nUartBaudrate: " + UartBaudrate;
				string += "\tUartSettings: " + UartSettings;
				string += "\tCanBaudrate: " + CanBaudrate;
				string += "\tCan2Baudrate: " + Can2Baudrate;
				string += "\nFrontDownload: " + FrontDownload;
				string += "\tFDDS : " + FrontDownloadDetailedSpeed;
				string += "\tFDDO : " + FrontDownloadDaysOption;
				string += "\tFDD : " + FrontDownloadDays;
				string += "\tRemoteDownloadOnFront : " + RemoteDownloadOnFront;
				string += "\nDownloadButton: " + InputOutputOptionjComboBox.getSelectedItem();
				string += "\tD8Type : " + D8Type;
				string += "\tD8Send : " + D8Send;
				string += "\tDisplayStartup : " + DisplayStartup;
				string += "\tRoaming : " + Roaming;
				string += "\tKeepAlive : " + KeepAlive;
				string += "\tKeepAliveTime : " + KeepAliveTime;
				string += "\nCANAddress : " + CANAddress;
				break;
			}
			term.getLogger().info(string);
		}catch(NullPointerException ex){
			term.getLogger().error("logData", ex);
		}
	}
	
	/**
	 * Encodes the current controls in the layout that matches type. The result's length depends on
	 * type and, for the long layout, on HasInputOutputOption.
	 */
	public byte[] getReturnData() {
		int size = 0, index = 0;
		
		// With no type there is no layout, so null is returned instead of an array.
		if(null == type) {
			return null;
		}
		
		switch(type)
		{
		case GPRS_V1:
		case WIFI:
			case uRDD_v1:
			// GPRS_V1 has the extra option byte (5 bytes); WIFI and uRDD_v1 have 4.
			size = type == Terminal_Type.GPRS_V1 ? 5 : 4;
			break;
		case GPRS_V2:
		case MALUX_VALID_START:
		case GPRS_V3:
		case RDU_4G:
		case uRDD_v2:
		case LTE:
			// Five 4-byte words plus the CAN address byte; one more when the terminal has the
			// option byte, matching what the write switch appends.
			size = 21;
			if(term.HasInputOutputOption()){
				size++;
			}
			break;
		// Any other type leaves size 0, so an empty array is returned because the second switch
		// writes nothing for it.
		default:
			break;
		}
		
		
		byte[] ret = new byte[size];
		
		switch(type)
		{
		case GPRS_V1:
			// Writes the list indices, the inverse of the constructor's setSelectedIndex for this
			// layout.
			ret[index++] = (byte)UARTBaudratejComboBox.getSelectedIndex(); 
			ret[index++] = (byte)CANBaudratejComboBox.getSelectedIndex();
			ret[index] = 0;
			if(RoamingjCheckBox.isSelected()) {
				ret[index] |= 0x01;
			}
			if(FrontDownloadjCheckBox.isSelected()){   
				ret[index] |= 0x02;
			}
			// Only index 1 sets the button bit; DriverLock (index 2) is carried by the option byte
			// instead.
			if(InputOutputOptionjComboBox.getSelectedIndex() == 1){
				ret[index] |= 0x04;
			}
			if(FrontDownloadDetailedSpeedjCheckBox.isSelected()){   
				ret[index] |= 0x10;
			}
			index++;
			// Narrowed to a byte, so an address of 254 is written as 0xFE.
			ret[index++] = ((Integer) CANAddressjSpinner.getValue()).byteValue();   
			// With the option, the current selection is written. Without it, the byte read in the
			// constructor is passed back unchanged.
			ret[index++] = (byte) (term.HasInputOutputOption() ? InputOutputOptionjComboBox.getSelectedIndex() : InputOutputOption);
			break;
		case WIFI:
			case uRDD_v1:
			ret[index++] = (byte)UARTBaudratejComboBox.getSelectedIndex(); 
			ret[index++] = (byte)CANBaudratejComboBox.getSelectedIndex();
			ret[index] = 0;
			if(FrontDownloadjCheckBox.isSelected()){   
				ret[index] |= 0x01;
			}
			if(InputOutputOptionjComboBox.getSelectedIndex() == 1){
				ret[index] |= 0x02;
			}
			// The shared case also serves uRDD_v1, whose layout has no detailed-speed bit, so bit
			// 2 is set only for WIFI.
			if(type == Terminal_Type.WIFI){
				if(FrontDownloadDetailedSpeedjCheckBox.isSelected()){   
					ret[index] |= 0x04;
				}
			}
			index++;
			ret[index++] = ((Integer) CANAddressjSpinner.getValue()).byteValue();   
			break;
		case GPRS_V2:
		case MALUX_VALID_START:
		case GPRS_V3:
		case RDU_4G:
		case uRDD_v2:
		case LTE:
			// The rate is taken from the combo text, which may be typed in the editable combo.
			// Text that is not a decimal number makes parseLong throw NumberFormatException.
			Globals.WriteLongToArray(Long.parseLong(UARTBaudratejComboBox.getSelectedItem().toString()), ret, index); index+=4; //UART1
			
			// Builds the UART settings word with the constructor's bit layout. For example, 8 data
			// bits, 2 stop bits and Even parity give 0x03 | 0x04 | 0x18 = 0x1F.
			long t = 0; 
			switch((Integer)UARTDatajSpinner.getValue())
			{
			case 5:
				t |= (0 & 0x03) << 0;
				break;
			case 6:
				t |= (1 & 0x03) << 0; 
				break;
			case 7:
				t |= (2 & 0x03) << 0;
				break;
			case 8:
			default:
				t |= (3 & 0x03) << 0;
			}
			
			switch((Integer)UARTStopBitsjSpinner.getValue())
			{
			case 2:
				t |= (1 & 0x01) << 2;
				break;
			case 1:
			default:
				t |= (0 & 0x01) << 2;
			}
			
			// Odd gives 0x08, Even 0x18, Mark 0x28, Space 0x38 and None 0. The constructor decodes
			// each of these back to the same list entry.
			if(UARTParityjComboBox.getSelectedItem() == "Odd")
			{
				t |= (1 & 0x01) << 3;
			}
			else if(UARTParityjComboBox.getSelectedItem() == "Even")
			{
				t |= (3 & 0x03) << 3;
			}
			else if(UARTParityjComboBox.getSelectedItem() == "Mark")
			{
				t |= (5 & 0x05) << 3;
			}
			else if(UARTParityjComboBox.getSelectedItem() == "Space")
			{
				t |= (7 & 0x07) << 3;
			}
			else
			{
				t |= (0 & 0x00) << 3;
			}
			
			Globals.WriteLongToArray(t, ret, index); index+=4; // UART1
			
			// Same as the UART rate: a typed value must be decimal, or Long.valueOf throws
			// NumberFormatException.
			Globals.WriteLongToArray(Long.valueOf(CANBaudratejComboBox.getSelectedItem().toString()), ret, index); index+=4; //CAN1
			
			// The field read in the constructor, since no control edits it.
			Globals.WriteLongToArray(Can2Baudrate, ret, index); index+=4; //CAN2
			
			// Rebuilds the flags word with the same bit positions the constructor decodes, taking
			// each value from its control.
			t = 0;  
			t |= (FrontDownloadjCheckBox.isSelected() ? 0x01 : 0);
			t |= (InputOutputOptionjComboBox.getSelectedIndex() == 1 ? 0x02 : 0);
			t |= ((D8jComboBox.getSelectedIndex() & 0x07) << 2);
			t |= ((D8SendDatajComboBox.getSelectedIndex() & 0x07) << 5);
			t |= (DisplayStartupTextjCheckBox.isSelected() ? 0x100 : 0);
			t |= (FrontDownloadDetailedSpeedjCheckBox.isSelected() ? 0x200 : 0);
			// Masked to three bits, but list indices 0..2 only reach bits 10-11, which is what the
			// constructor reads back.
			t |= ((FrontDownloadDaysOptionjComboBox.getSelectedIndex() & 0x07) << 10);
			
			// Masked to nine bits at bit 13, so the spinner's maximum of 511 fills the days field
			// exactly.
			t |= ((((Integer)FrontDownloadDaysjSpinner.getValue()).intValue() & 0x01FF) << 13);
			t |= (RoamingjCheckBox.isSelected() ? 0x400000 : 0);
			t |= (KeepAlivejCheckBox.isSelected() ? 0x800000 : 0);
			// An Integer, as the constructor stores it. The 1..63 range fits the 6-bit field.
			t |= (((((Number)KeepAliveTimejSpinner.getValue()).byteValue()) & 0x3F) << 24);
			t |= (RemoteDownloadOnFrontjCheckBox.isSelected() ? 0x40000000 : 0);
			
			Globals.WriteLongToArray(t, ret, index); index+=4;
			
			// Written after the five words at offset 20, matching the constructor's read position.
			ret[index++] = ((Integer) CANAddressjSpinner.getValue()).byteValue();  //Can1
			// Appended only when the terminal has the option, which is the case where size was
			// increased by one.
			if(term.HasInputOutputOption()){
				ret[index++] = Integer.valueOf(InputOutputOptionjComboBox.getSelectedIndex()).byteValue();   
			}
			break;
		}
		
		return ret;
	}
	

	/**
	 * Creates the controls, list models and spinner ranges, then lays out three panels above the
	 * Cancel and OK buttons. List order matters, because the constructor and getReturnData use
	 * entry indices as encoded values.
	 */
	private void initComponents() {

        CanceljButton = new JButton();
        OKjButton = new JButton();
        jPanel = new JPanel();
        jLabel1 = new JLabel();
        CANBaudratejComboBox = new JComboBox<>();
        jLabel2 = new JLabel();
        CANAddressjSpinner = new JSpinner();
        jLabel3 = new JLabel();
        UARTBaudratejComboBox = new JComboBox<>();
        UARTDatajLabel = new JLabel();
        UARTDatajSpinner = new JSpinner();
        UARTStopBitsjLabel = new JLabel();
        UARTStopBitsjSpinner = new JSpinner();
        UARTParityjLabel = new JLabel();
        UARTParityjComboBox = new JComboBox<>();
        jPanel1 = new JPanel();
        FrontDownloadjCheckBox = new JCheckBox();
        FrontDownloadDaysOptionjComboBox = new JComboBox<>();
        FrontDownloadDaysjSpinner = new JSpinner();
        DaysjLabel = new JLabel();
        FrontDownloadDetailedSpeedjCheckBox = new JCheckBox();
        RemoteDownloadOnFrontjCheckBox = new JCheckBox();
        jPanel2 = new JPanel();
        RoamingjCheckBox = new JCheckBox();
        DisplayStartupTextjCheckBox = new JCheckBox();
        KeepAlivejCheckBox = new JCheckBox();
        KeepAliveTimejSpinner = new JSpinner();
        D8jLabel = new JLabel();
        D8jComboBox = new JComboBox<>();
        D8SendDatajLabel = new JLabel();
        D8SendDatajComboBox = new JComboBox<>();
        jLabel4 = new JLabel();
        InputOutputOptionjComboBox = new JComboBox<>();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Opens the dialog at the mouse pointer's current screen position.
        setLocation(MouseInfo.getPointerInfo().getLocation());
        setModal(true);
        setName("TerminalSettings"); // NOI18N
        setResizable(false);

        CanceljButton.setText(Main.messages.getString("Cancel")); // NOI18N
        CanceljButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                CanceljButtonActionPerformed(evt);
            }
        });

        OKjButton.setText(Main.messages.getString("Ok")); // NOI18N
        OKjButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                OKjButtonActionPerformed(evt);
            }
        });

        jPanel.setBorder(new SoftBevelBorder(BevelBorder.RAISED));

        jLabel1.setText(Main.messages.getString("CANCRemoteBaudrate")); // NOI18N

        // In the short layouts, indices 0..2 of this list are the encoded CAN rate. In the long
        // layout, the text is parsed as the rate.
        CANBaudratejComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "250000", "500000" , "1000000"}));

        jLabel2.setText(Main.messages.getString("CANaddress")); // NOI18N

        // Starts at 251 within 1..254, until the constructor sets the decoded address.
        CANAddressjSpinner.setModel(new SpinnerNumberModel(251, 1, 254, 1));

        jLabel3.setText(Main.messages.getString("UARTBaudrate")); // NOI18N

        // Index 0..4 of this list is the encoded UART rate in the short layouts.
        UARTBaudratejComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "115200", "57600", "38400", "19200", "9600" }));

        UARTDatajLabel.setText(Main.messages.getString("Data")); // NOI18N

        UARTDatajSpinner.setModel(new SpinnerNumberModel(8, 5, 8, 1));

        UARTStopBitsjLabel.setText(Main.messages.getString("StopBits")); // NOI18N

        UARTStopBitsjSpinner.setModel(new SpinnerNumberModel(1, 1, 2, 1));

        UARTParityjLabel.setText(Main.messages.getString("Parity")); // NOI18N

        // Order fixes the indices the constructor selects: None 0, Even 1, Odd 2, Mark 3, Space 4.
        UARTParityjComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "None", "Even", "Odd", "Mark", "Space" }));

        // The top panel has a CAN row (rate and address) over a UART row (rate, data bits, stop
        // bits, parity).
        GroupLayout jPanelLayout = new GroupLayout(jPanel);
        jPanel.setLayout(jPanelLayout);
        jPanelLayout.setHorizontalGroup(
            jPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelLayout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(CANBaudratejComboBox, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jLabel2)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(CANAddressjSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanelLayout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(UARTBaudratejComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(UARTDatajLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(UARTDatajSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(UARTStopBitsjLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(UARTStopBitsjSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(UARTParityjLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(UARTParityjComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelLayout.setVerticalGroup(
            jPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(CANBaudratejComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2)
                    .addComponent(CANAddressjSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(UARTBaudratejComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3)
                    .addComponent(UARTDatajLabel)
                    .addComponent(UARTDatajSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(UARTStopBitsjLabel)
                    .addComponent(UARTStopBitsjSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(UARTParityjLabel)
                    .addComponent(UARTParityjComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));

        FrontDownloadjCheckBox.setText(Main.messages.getString("FrontDownload")); // NOI18N
        FrontDownloadjCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                FrontDownloadjCheckBoxActionPerformed(evt);
            }
        });

        // Three entries fill indices 0..2 of the 2-bit days-option field.
        FrontDownloadDaysOptionjComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Always:", "From last download:", "From last download or at least:" }));

        // The range 1..511 keeps within the 9-bit days field.
        FrontDownloadDaysjSpinner.setModel(new SpinnerNumberModel(511, 1, 511, 1));

        DaysjLabel.setText(Main.messages.getString("SettingsWindow.Days")); // NOI18N

        FrontDownloadDetailedSpeedjCheckBox.setText(Main.messages.getString("DownloadDetailedSpeed")); // NOI18N

        RemoteDownloadOnFrontjCheckBox.setText(Main.messages.getString("RemoteDownloadOverFrontConnector")); // NOI18N

        // The front-download panel has the checkbox, days option and days on one row, and detailed
        // speed with the hidden remote-download checkbox on the next.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(FrontDownloadjCheckBox)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(FrontDownloadDaysOptionjComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(FrontDownloadDaysjSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(DaysjLabel))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(FrontDownloadDetailedSpeedjCheckBox)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(RemoteDownloadOnFrontjCheckBox)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap(11, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(FrontDownloadjCheckBox)
                    .addComponent(FrontDownloadDaysOptionjComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(FrontDownloadDaysjSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(DaysjLabel))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(FrontDownloadDetailedSpeedjCheckBox)
                    .addComponent(RemoteDownloadOnFrontjCheckBox)))
        );

        jPanel2.setBorder(new SoftBevelBorder(BevelBorder.RAISED));

        RoamingjCheckBox.setText(Main.messages.getString("EnableInRoaming")); // NOI18N

        DisplayStartupTextjCheckBox.setText(Main.messages.getString("DisplayStartupText")); // NOI18N

        KeepAlivejCheckBox.setText(Main.messages.getString("SendConnectionKeepAliverEvery")); // NOI18N
        KeepAlivejCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                KeepAlivejCheckBoxActionPerformed(evt);
            }
        });

        // The range 1..63 keeps within the 6-bit keep-alive time field.
        KeepAliveTimejSpinner.setModel(new SpinnerNumberModel(10, 1, 63, 1));

        D8jLabel.setText(Main.messages.getString("D8")); // NOI18N

        // Index 0 (None) disables the D8 send combo through D8jComboBoxActionPerformed.
        D8jComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "None", "Siemens VDO", "Stoneridge", "Intelic EFAS" }));
        D8jComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                D8jComboBoxActionPerformed(evt);
            }
        });

        D8SendDatajLabel.setText(Main.messages.getString("D8SendData")); // NOI18N

        D8SendDatajComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Don't send any data", "Send driver card changed", "Send all event change" }));

        jLabel4.setText("Input / Output Option:");

        // Entry 1 is tested for the button bit. Entry 2 is the DriverLock text that the
        // constructor removes or restores.
        InputOutputOptionjComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "None", "Download Button", "DriverLock" }));

        // The bottom panel has rows for the I/O option with roaming, keep-alive with startup text,
        // and the two D8 combos.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(D8jLabel)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(D8jComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(D8SendDatajLabel)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(D8SendDatajComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(jLabel4)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(InputOutputOptionjComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addGroup(GroupLayout.Alignment.LEADING, jPanel2Layout.createSequentialGroup()
                                .addComponent(KeepAlivejCheckBox)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(KeepAliveTimejSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(RoamingjCheckBox)
                            .addComponent(DisplayStartupTextjCheckBox))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(RoamingjCheckBox)
                    .addComponent(jLabel4)
                    .addComponent(InputOutputOptionjComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(KeepAlivejCheckBox)
                    .addComponent(KeepAliveTimejSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(DisplayStartupTextjCheckBox))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(D8jLabel)
                    .addComponent(D8jComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(D8SendDatajLabel)
                    .addComponent(D8SendDatajComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Stacks the three panels vertically, with Cancel at the left and OK at the right below
        // them.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(CanceljButton)
                        .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(OKjButton)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(OKjButton)
                    .addComponent(CanceljButton))
                .addGap(15, 15, 15))
        );

        // Sizes the non-resizable dialog to the preferred sizes of the layout built above, so it
        // must come after all the layout groups are set.
        pack();
    }

    /**
     * Closes with RET_CANCEL, which releases the constructor's blocking setVisible call.
     */
    private void CanceljButtonActionPerformed(java.awt.event.ActionEvent evt) {                                              
        doClose(RET_CANCEL);
    }                                             

    /**
     * Closes with RET_OK. The caller still has to call getReturnData to obtain the encoded record.
     */
    private void OKjButtonActionPerformed(java.awt.event.ActionEvent evt) {                                          
        doClose(RET_OK);
    }                                         

    /**
     * A dependent control is enabled only when the type supports it and front download is checked,
     * so unchecking greys the days and detailed-speed controls without changing their values.
     */
    private void FrontDownloadjCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {                                                       
        boolean checked = FrontDownloadjCheckBox.isSelected();
        
    	FrontDownloadDaysOptionjComboBox.setEnabled(isFrontDownloadDaysOption && checked);
    	DaysjLabel.setEnabled(isFrontDownloadDaysOption && checked);
        
    	FrontDownloadDaysjSpinner.setEnabled(isFrontDownloadDays && checked);
        
    	FrontDownloadDetailedSpeedjCheckBox.setEnabled(isFrontDownloadDetailedSpeed && checked);
    }                                                      

    /**
     * Follows only the checkbox, not isKeepAliveTime. For types without keep-alive, the checkbox
     * starts unselected and disabled, so the spinner stays disabled.
     */
    private void KeepAlivejCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {                                                   
        KeepAliveTimejSpinner.setEnabled(KeepAlivejCheckBox.isSelected());
    }                                                  

    /**
     * Send options apply only when a D8 type other than None (index 0) is chosen.
     */
    private void D8jComboBoxActionPerformed(java.awt.event.ActionEvent evt) {                                            
        D8SendDatajComboBox.setEnabled(D8jComboBox.getSelectedIndex() != 0);
    }                                           

 // Variables declaration - do not modify                     
    private JSpinner CANAddressjSpinner;
    private JComboBox<String> CANBaudratejComboBox;
    private JButton CanceljButton;
    private JComboBox<String> D8SendDatajComboBox;
    private JLabel D8SendDatajLabel;
    private JComboBox<String> D8jComboBox;
    private JLabel D8jLabel;
    private JLabel DaysjLabel;
    private JCheckBox DisplayStartupTextjCheckBox;
    private JComboBox<String> FrontDownloadDaysOptionjComboBox;
    private JSpinner FrontDownloadDaysjSpinner;
    private JCheckBox FrontDownloadDetailedSpeedjCheckBox;
    private JCheckBox FrontDownloadjCheckBox;
    /**
     * Entries are None, Download Button and, only when the terminal has the option, DriverLock.
     * getReturnData encodes the selected index.
     */
    private JComboBox<String> InputOutputOptionjComboBox;
    private JSpinner KeepAliveTimejSpinner;
    private JCheckBox KeepAlivejCheckBox;
    private JButton OKjButton;
    private JCheckBox RemoteDownloadOnFrontjCheckBox;
    private JCheckBox RoamingjCheckBox;
    /**
     * In the short layouts its index is encoded; in the long layout its text is parsed as the
     * rate.
     */
    private JComboBox<String> UARTBaudratejComboBox;
    private JLabel UARTDatajLabel;
    private JSpinner UARTDatajSpinner;
    private JComboBox<String> UARTParityjComboBox;
    private JLabel UARTParityjLabel;
    private JLabel UARTStopBitsjLabel;
    private JSpinner UARTStopBitsjSpinner;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel;
    private JPanel jPanel1;
    private JPanel jPanel2;
    // End of variables declaration                   
}
