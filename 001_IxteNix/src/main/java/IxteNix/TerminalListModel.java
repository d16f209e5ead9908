/*
 * Supplies a Swing table with one row per Terminal and fifteen fixed columns, mapping each column
 * index constant to a getter on the terminal. The constructor fills shared static arrays with each
 * column's header text from Main.messages, its value class, initial visibility and width.
 * getColumnName and getColumnClass read those arrays back. getValueAt wraps long timestamps in
 * Date objects so the table renders them by the declared Date class.
 */
package IxteNix;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

public class TerminalListModel extends AbstractTableModel {

    /**
     * Held by reference, not copied, so row count and values follow whatever the caller changes in
     * this list.
     */
    ArrayList<Terminal> terminals;
    /**
     * Column positions index the static arrays and serve as getValueAt cases; CollumCount must
     * stay one past the highest index or the array writes in the constructor go out of bounds.
     */
    public static final int IdIndex=0;
    public static final int StateIndex=1;
    public static final int LastOnlineIndex=2;
    public static final int CompanyIndex=3;
    public static final int VechicleNameIndex=4;
    public static final int RegistrationNumberIndex=5;
    public static final int IdentificationNumberIndex=6;
    public static final int CompanyCardIndex=7;
    public static final int DownloadedIndex=8;
    public static final int DownloadStartIndex=9;
    public static final int DownloadDaysIndex=10;
    public static final int NextDownloadIndex=11;
    public static final int LastCardDownloadIndex=12;
    public static final int NextCardDownloadIndex=13;
    public static final int LastMessageIndex=14;
    public static final int CollumCount=15;
    /**
     * Static and shared by every instance: each construction rewrites them, and they hold nulls,
     * false and 0 until the first model is built.
     */
    public static final String VehicleLabels[]=new String[CollumCount];
    public static final Class colTypes[]=new Class[CollumCount];
    public static final boolean Visible[]=new boolean[CollumCount];
    public static final int Width[]=new int[CollumCount];
    
    /**
     * Only the state, last online, vehicle name, registration number, next download, next card
     * download and last message columns start visible; the rest start hidden.
     */
    TerminalListModel(ArrayList<Terminal> term) {
        
        VehicleLabels[IdIndex]=Main.messages.getString("Id");
        colTypes[IdIndex]=String.class;
        Visible[IdIndex]=false;
        Width[IdIndex]=125;
        
        VehicleLabels[StateIndex]=Main.messages.getString("State");
        // Declaring Icon, Date and Integer classes lets JTable pick its built-in renderers for
        // those types.
        colTypes[StateIndex]=Icon.class;
        Visible[StateIndex]=true;
        Width[StateIndex]=16;
        
        VehicleLabels[LastOnlineIndex]=Main.messages.getString("LastOnline");
        colTypes[LastOnlineIndex]=Date.class;
        Visible[LastOnlineIndex]=true;
        Width[LastOnlineIndex]=100;
        
        VehicleLabels[CompanyIndex]=Main.messages.getString("CompanyName");
        colTypes[CompanyIndex]=String.class;
        Visible[CompanyIndex]=false;
        Width[CompanyIndex]=125;
        
        VehicleLabels[VechicleNameIndex]=Main.messages.getString("VechicleName");
        colTypes[VechicleNameIndex]=String.class;
        Visible[VechicleNameIndex]=true;
        Width[VechicleNameIndex]=150;
        
        VehicleLabels[RegistrationNumberIndex]=Main.messages.getString("RegistrationNumber");
        colTypes[RegistrationNumberIndex]=String.class;
        Visible[RegistrationNumberIndex]=true;
        Width[RegistrationNumberIndex]=70;
        
        VehicleLabels[IdentificationNumberIndex]=Main.messages.getString("VehicleIdentificationNumber");
        colTypes[IdentificationNumberIndex]=String.class;
        Visible[IdentificationNumberIndex]=false;
        Width[IdentificationNumberIndex]=100;
        
        VehicleLabels[CompanyCardIndex]=Main.messages.getString("CompanyCard");
        colTypes[CompanyCardIndex]=String.class;
        Visible[CompanyCardIndex]=false;
        Width[CompanyCardIndex]=150;
        
        VehicleLabels[DownloadedIndex]=Main.messages.getString("DownloadedOn");
        colTypes[DownloadedIndex]=Date.class;
        Visible[DownloadedIndex]=false;
        Width[DownloadedIndex]=100;
        
        VehicleLabels[DownloadStartIndex]=Main.messages.getString("DownloadStart");
        colTypes[DownloadStartIndex]=Date.class;
        Visible[DownloadStartIndex]=false;
        Width[DownloadStartIndex]=100;
        
        VehicleLabels[DownloadDaysIndex]=Main.messages.getString("Days");
        colTypes[DownloadDaysIndex]=Integer.class;
        Visible[DownloadDaysIndex]=false;
        Width[DownloadDaysIndex]=30;
        
        VehicleLabels[NextDownloadIndex]=Main.messages.getString("NextDownload");
        colTypes[NextDownloadIndex]=Date.class;
        Visible[NextDownloadIndex]=true;
        Width[NextDownloadIndex]=100;
        
        VehicleLabels[LastCardDownloadIndex]=Main.messages.getString("CardDownloadOn");
        colTypes[LastCardDownloadIndex]=Date.class;
        Visible[LastCardDownloadIndex]=false ;
        Width[LastCardDownloadIndex]=100;
        
        VehicleLabels[NextCardDownloadIndex]=Main.messages.getString("NextCardDownload");
        colTypes[NextCardDownloadIndex]=Date.class;
        Visible[NextCardDownloadIndex]=true;
        Width[NextCardDownloadIndex]=100;
        
        VehicleLabels[LastMessageIndex]=Main.messages.getString("LastMessage");
        colTypes[LastMessageIndex]=String.class;
        Visible[LastMessageIndex]=true;
        Width[LastMessageIndex]=400;
        
        terminals = term;
    }
    

    /**
     * Follows the current size of the shared list on every call.
     */
    @Override
    public int getRowCount() {
        return terminals.size();
    }

    /**
     * Always 15 from the label array, whatever the Visible flags say.
     */
    @Override
    public int getColumnCount() {
        return VehicleLabels.length;
    }
    
    
    /**
     * col must lie in 0..14; other values throw from the array access.
     */
    @Override
    public String getColumnName(int col) {
        return VehicleLabels[col];
    }

    @Override
    public Class getColumnClass(int col) {
        return colTypes[col];
    }

    /**
     * Replaces the list reference only; no table change event is fired here.
     */
    public void setTerminals(ArrayList<Terminal> term) {
        this.terminals = term;
    }


    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        Terminal term;
                
        // Rows at or beyond the list end return an empty string instead of a value, either through
        // this check or through the catch below.
        if (terminals.size() < rowIndex) {
            Main.getLogger().warn("Row : "+rowIndex+" smaller then size: "+terminals.size());
            return new String();
        }
        try {
            term = terminals.get(rowIndex);

            switch (columnIndex) {
                case TerminalListModel.IdIndex:
                    return term.getID();
                case TerminalListModel.StateIndex:
                    return term.getStateIcon();
                case TerminalListModel.LastOnlineIndex:
                    // Date columns interpret the terminal's long values as milliseconds since the
                    // epoch.
                    return new Date(term.getTerminalLastOnline());
                case TerminalListModel.CompanyIndex:
                    return term.getCompany().getName();
                case TerminalListModel.VechicleNameIndex:
                    return term.getName();
                case TerminalListModel.RegistrationNumberIndex:
                    return term.getRegistrationNumber();
                case TerminalListModel.IdentificationNumberIndex:
                    return term.getIdentificationnNumber();
                case TerminalListModel.CompanyCardIndex:
                    return term.getCompanyCardNumber();
                case TerminalListModel.DownloadedIndex:
                    return new Date(term.getTachographDownloaded());
                case TerminalListModel.DownloadStartIndex:
                    return new Date(term.getTachographDownloadStart());
                case TerminalListModel.DownloadDaysIndex:
                    return term.getTachographDownloadDays();
                case TerminalListModel.NextDownloadIndex:
                    return new Date(term.getTachographNextDownloadDate());
                case TerminalListModel.LastCardDownloadIndex:
                    return new Date(term.getCardLastDownloadDate());
                case TerminalListModel.NextCardDownloadIndex:
                    return new Date(term.getCardNextDownloadDate());
                case TerminalListModel.LastMessageIndex:
                    return term.getLastMessage();
                // Unknown column indexes also yield an empty string rather than null.
                default:
                    return new String();
            }

        }

        catch (IndexOutOfBoundsException ex) {
            Main.getLogger().error("getValueAt IndexOutOfBoundsException "+ex.getMessage());
            return new String();
        }
    }

}
