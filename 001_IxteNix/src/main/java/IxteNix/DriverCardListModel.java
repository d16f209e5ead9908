/*
 * A Swing table model that shows one row per DriverCard from the list passed in, across nine
 * columns whose labels, types, visibility and widths live in static arrays indexed by the column
 * constants. Each construction refills those shared arrays from the message bundle. Only the
 * display-error checkbox column is editable. Both setValueAt and a change listener write the new
 * flag back to the card and report it through the main connection, but only when the row's card
 * number still matches.
 */
package IxteNix;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class DriverCardListModel extends AbstractTableModel {

    /**
     * This is the caller's list itself, so rows follow its order and contents; a null list gives
     * zero rows.
     */
    ArrayList<DriverCard> drivercards;
    
    public final static int DisplayErrorIndex=0;
    public final static int CardNumberIndex=1;
    public final static int FirstNameIndex=2;
    public final static int LastNameIndex=3;
    public final static int LastCarNameIndex=4;
    public final static int LastDownloadIndex=5;
    public final static int NextDownloadIndex=6;
    public final static int CardExpirationDate=7;
    public final static int LastMessageIndex=8;
    public final static int CollumCount=9;
    
    
    /**
     * The arrays are static and sized by CollumCount, so getColumnCount always reports 9, and
     * every model instance shares the last constructor's labels.
     */
    public final static String Labels[]=new String[CollumCount];
    public final static Class colTypes[]=new Class[CollumCount];
    public final static boolean Visible[]=new boolean[CollumCount];
    public final static int Width[]=new int[CollumCount];
    

    DriverCardListModel(ArrayList<DriverCard> driver) {
        Labels[DisplayErrorIndex]=Main.messages.getString("DisplayDriverCardsErrors");
        colTypes[DisplayErrorIndex]=Boolean.class;
        Visible[DisplayErrorIndex]=true;
        Width[DisplayErrorIndex]=20;
        Labels[CardNumberIndex]=Main.messages.getString("DriverCardNumber");
        colTypes[CardNumberIndex]=String.class;
        Visible[CardNumberIndex]=true;
        Width[CardNumberIndex]=100;
        Labels[FirstNameIndex]=Main.messages.getString("FirstName");
        colTypes[FirstNameIndex]=String.class;
        Visible[FirstNameIndex]=true;
        Width[FirstNameIndex]=100;
        Labels[LastNameIndex]=Main.messages.getString("LastName");
        colTypes[LastNameIndex]=String.class;
        Visible[LastNameIndex]=true;
        Width[LastNameIndex]=100;
        Labels[LastCarNameIndex]=Main.messages.getString("LastVechicle");
        colTypes[LastCarNameIndex]=String.class;
        Visible[LastCarNameIndex]=true;
        Width[LastCarNameIndex]=75;
        Labels[LastDownloadIndex]=Main.messages.getString("CardDownloadOn");
        colTypes[LastDownloadIndex]=java.util.Date.class;
        Visible[LastDownloadIndex]=true;
        Width[LastDownloadIndex]=95;
        Labels[NextDownloadIndex]=Main.messages.getString("NextCardDownload");
        colTypes[NextDownloadIndex]=java.util.Date.class;
        Visible[NextDownloadIndex]=true;
        Width[NextDownloadIndex]=95;
        Labels[CardExpirationDate]=Main.messages.getString("CardExpirationDate");
        colTypes[CardExpirationDate]=String.class; // getValueAt gives the readable text, or "Unknown"
        Visible[CardExpirationDate]=true;
        Width[CardExpirationDate]=95;
        Labels[LastMessageIndex]=Main.messages.getString("LastMessage");
        colTypes[LastMessageIndex]=String.class;
        Visible[LastMessageIndex]=true;
        Width[LastMessageIndex]=400;
        
        drivercards=driver;
        
        // Reacts only to events naming the checkbox column with a real row, such as
        // fireTableCellUpdated(row, 0). Whole-table or whole-row events carry column -1 or row -1
        // and are ignored.
        this.addTableModelListener(new TableModelListener() { 
          @Override
            public void tableChanged(TableModelEvent e) { 
                int row = e.getFirstRow(); 
                int column = e.getColumn(); 
                // check to see if event was in first column to signal checkbox had changed
                if ( column == DisplayErrorIndex && row >= 0 ) { 
                    // Reads the checkbox and card number back through the event's source model, so
                    // the values are those the table shows for that row.
                    TableModel model = (TableModel)e.getSource(); 
                    String Cardnumber = (String)model.getValueAt(row, CardNumberIndex); 
                    Boolean selected = (Boolean) model.getValueAt(row, column);
                    // The card-number check guards against the list having shifted since the event
                    // was raised, which would otherwise update the wrong card.
                    if ( drivercards.get(row).getCardNumberString().equals(Cardnumber) ){
                        drivercards.get(row).setDisplayError(selected);
                        Main.Mainconnection.UpdateDriverCardDisplayError(Cardnumber);
                    }
                } 
            }
        });
    }
        
    @Override
    public int getRowCount() {
        if ( drivercards == null)   return 0;
            else return drivercards.size();
    }

    @Override
    public int getColumnCount() {
        return Labels.length;
    }

    @Override
    public String getColumnName(int col) {
        return Labels[col];
    }
    
    @Override
    public Class getColumnClass(int col) {
        return colTypes[col];
    }
    

    /**
     * Dates are wrapped in Date to match their declared column class, and the expiry comes as
     * readable text or "Unknown". An unknown column yields an empty string, and a row outside the
     * list throws.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        DriverCard driver = drivercards.get(rowIndex);
        
        switch (columnIndex) {
            case DisplayErrorIndex:
                return driver.isDisplayError();
            case CardNumberIndex:
                return driver.getCardNumberString();
            case FirstNameIndex:
                return driver.getFirstName();
            case LastNameIndex:
                return driver.getLastName();
            case LastCarNameIndex:
                return driver.getLastRDURegistrationNumber();
            case LastDownloadIndex:
                return new Date(driver.getLastDownloadDate());
            case NextDownloadIndex:
                return new Date(driver.getNextDownloadDate());
            case  CardExpirationDate:
                return driver.getCardExpireDateString();
            case LastMessageIndex:
                return driver.getLastMessage();
            default:
                return new String();
        }
    }
    
      @Override
      public boolean isCellEditable(int row, int col)
        { 
        // Making only the checkbox editable means JTable routes edits for that column alone to
        // setValueAt.
        if ( col == DisplayErrorIndex )
            return true; 
        else
            return false;
      } 
      
      @Override
      public void setValueAt(Object value, int row, int col) {
          // Writes the edited Boolean to the card and notifies the main connection; since no table
          // event is fired here, the listener above does not run for this edit.
          if ( col == DisplayErrorIndex && row >= 0 ) { 
                    String Cardnumber = (String)getValueAt(row, CardNumberIndex); 
                    Boolean selected = (Boolean) value;
                    if ( drivercards.get(row).getCardNumberString().equals(Cardnumber) ){
                        drivercards.get(row).setDisplayError(selected);
                        Main.Mainconnection.UpdateDriverCardDisplayError(Cardnumber);
                    }
                } 
      }
}
