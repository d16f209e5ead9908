/*
 * Holds one driver card's data (card number, names, last and next download times, last terminal,
 * expiry and language) and registers every fully built card in a static map keyed by up to the
 * first 14 characters of its card number. Either constructor fills the fields, one by parsing a
 * stream record and the other from given values, then derives the next download time from the
 * owning company and registers the card. A later card with the same 14-character prefix replaces
 * the earlier map entry. Messages are kept newest first, and setMessage logs each new one and
 * refreshes the main window.
 */
package IxteNix;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DriverCard {
    
    /**
     * Keys are the String prefixes made by subSequence of a String, so lookups with an equal
     * prefix string find the card; UpdateDownloadDates walks this map rather than any list.
     */
    private static HashMap map = new HashMap();
    private byte CardNumber[];
    private long LastDownloadDate;
    private long NextDownloadDate; /*Date of the next download of the card from a tacho*/
    private long LastDisplayMessageDate;
    private Terminal LastRDU;
    private String LastName;
    private String FirstName;
    private Boolean DisplayError;
    private long cardExpireDate;
    private String cardHolderPreferredLanguage;
    private int companyid;
    private ArrayList<Messages> messages = new ArrayList<>(); // also for a card whose record ended early
    
    /**
     * Record layout: a 4-byte company id, 16 card-number bytes, and a 4-byte download time scaled
     * by 1000 to milliseconds. Text lines follow for the terminal id, last name and first name,
     * then one char for the display flag. If more is ready, 4 expiry bytes and 2 language bytes
     * come last. An IOException is only logged, leaving the card partly filled and absent from the
     * map.
     */
    DriverCard(java.io.DataInputStream in)    {      
        try {
            companyid = in.readInt();
            
            CardNumber=new byte[16];
            in.read(CardNumber, 0, 16);
            // Multiplying by 1000L widens to long before the product forms, so a value such as
            // 1700000000 becomes 1700000000000 instead of overflowing int.
            LastDownloadDate= in.readInt()*1000L;
            
            // Needs companyid already read, because getCompany looks the company up by that id.
            NextDownloadDate = getCompany().getNextCardDownloadDate(LastDownloadDate);
            
            // The reader may buffer bytes beyond what it returns, so from here on every remaining
            // field must be read through d and not through in.
            BufferedReader d = new BufferedReader(new InputStreamReader(in,"ISO-8859-1"));
            LastRDU=Terminal.getTerminalbyId(d.readLine());

            // ISO-8859-1 maps each byte to one char and back, so getBytes recovers the raw bytes,
            // which are then decoded as UTF-8; a name sent as UTF-8 bytes therefore arrives with
            // its accents intact.
            LastName = new String(d.readLine().getBytes("ISO-8859-1"), "UTF-8").trim();
            FirstName = new String(d.readLine().getBytes("ISO-8859-1"), "UTF-8").trim();
            // Only a char code of exactly 1 sets the flag; any other value, including -1 at end of
            // stream, gives false.
            DisplayError = d.read()==1?true:false;
            if(d.ready()){
                // Casting chars from the ISO-8859-1 reader back to byte yields the original byte
                // values; temp[4] is zeroed before conversion, and the result is scaled by 1000
                // like the download time.
                byte[] temp = new byte[5];
                temp[0] = (byte)d.read();
                temp[1] = (byte)d.read();
                temp[2] = (byte)d.read();
                temp[3] = (byte)d.read();
                temp[4] = 0;
                cardExpireDate=Globals.ReadLongFromArrayBE(temp,0)*1000L;
                
                temp[0] = (byte)d.read();
                temp[1] = (byte)d.read();
                temp[2] = 0;
                // The two language bytes are decoded with the platform default charset.
                cardHolderPreferredLanguage = new String(temp, 0, 2);
            }
            messages = new ArrayList<>();
            
            InsertDriverCardMap(this);
        } catch (IOException ex) {
            Main.getLogger().error(null,ex);
        }
    }
    
    /**
     * Copies the card number so later changes to the caller's array do not reach this card;
     * DisplayError starts true, and the names must be non-null because they are trimmed.
     */
    DriverCard(byte CardNumber[],long LastDownloadDate,String LastRDURegistrationNumber,
            String LastName, String FirstName,int compid)    {        
        companyid = compid;
        this.CardNumber=new byte[CardNumber.length];
        System.arraycopy(CardNumber, 0,this.CardNumber, 0, CardNumber.length);
        this.LastDownloadDate=LastDownloadDate;
        
        NextDownloadDate = getCompany().getNextCardDownloadDate(LastDownloadDate);
        
        LastRDU=Terminal.getTerminalbyId(LastRDURegistrationNumber);
        this.LastName = LastName.trim();
        this.FirstName = FirstName.trim();
        DisplayError=true;
        messages = new ArrayList<>();
        
        // add our driver card to the global map
        InsertDriverCardMap(this);
    }
    
    /**
     * Adds a DriverCard to the Globalmap for all drivercards by card number (first 14 characters)
     * @param drivercard 
     */
    private static void InsertDriverCardMap(DriverCard drivercard){
        // A card number shorter than 14 characters is used whole; a 16-character number such as
        // "ABCDEFGHIJKLMN01" is stored under "ABCDEFGHIJKLMN".
        int len = drivercard.getCardNumberString().length()<14?drivercard.getCardNumberString().length():14;
        map.put(drivercard.getCardNumberString().subSequence(0, len), drivercard);
    }
    
    /**
     * Applies the same truncation as the insert, so both the full number and its 14-character
     * prefix find the card; an empty map gives null, and a null argument throws.
     */
    public static DriverCard getDriverCardbyCardNumber(String cardnumber)    {
        if ( map==null) return null;
        if ( map.isEmpty() ) return null;
        
        int len = cardnumber.length()<14?cardnumber.length():14;
        return (DriverCard) map.get(cardnumber.subSequence(0, len));
    }
    
    public long getLastDisplayMessageDate() {
        return LastDisplayMessageDate;
    }
    
    public void setLastDisplayMessageDate(long LastDisplayMessageDate) {
        this.LastDisplayMessageDate = LastDisplayMessageDate;
    }
    
    /**
     * Builds a new String on each call using the platform default charset, so any trailing bytes
     * in the 16-byte array stay in the result.
     */
    public final String getCardNumberString()    {
        return new String(CardNumber);
    }
    
    /**
     * Stores the array itself, without copying, and does not re-key the map, so the card stays
     * under its old prefix.
     */
    public void setCardNumber(byte CardNumber[])    {
        this.CardNumber=CardNumber;
    }
    
    public String getLastDownloadDateFormatString(){
        return Globals.getFormatedDayHour(LastDownloadDate,false);
    }
    
    public String getLastDownloadDateString(){
        return Globals.getDateReadable(LastDownloadDate,false);
    }
    
    public long getLastDownloadDate(){
        return LastDownloadDate;
    }
    
    public String getNextDownloadDateFormatString(){
        return Globals.getFormatedDayHour(NextDownloadDate,true);
    }
    
    public String getNextDownloadDateString(){
        return Globals.getDateReadable(NextDownloadDate,true);
    }
    
    public long getNextDownloadDate(){
        return NextDownloadDate;
    }
    
    /**
     * Keeps the next download time consistent by recomputing it from the company's rule whenever
     * the last download time changes.
     */
    public void setLastDownloadDate(long LastDownloadDate)        {
        this.LastDownloadDate=LastDownloadDate;
        NextDownloadDate = getCompany().getNextCardDownloadDate(LastDownloadDate);
    }
    
    /*Sets the Next Download date to a new value*/
    public void updateNextDownloadDate() {
        NextDownloadDate = getCompany().getNextCardDownloadDate(LastDownloadDate);
    }
    
    /**
     * Returns an empty string instead of null when no terminal is known, which the driver table
     * shows as a blank cell.
     */
    public String getLastRDURegistrationNumber()    {
        if ( LastRDU == null ) return "";
        return LastRDU.getRegistrationNumber();
    }
    
    public  Terminal getLastRDU()    {
        return LastRDU;
    }
    
    public void setLastRDU(Terminal LastRDU)    {
        this.LastRDU=LastRDU;
    }
    
    public String getLastName()    {
        return LastName;
    }
    
    public void setLastName(String LastName)    {
        this.LastName=LastName;
    }
    
    public String getFirstName()    {
        return FirstName;
    }
    
    public String getName()    {
        return FirstName+" "+LastName;
    }
    
    public void setFirstName(String FirstName)    {
        this.FirstName=FirstName;
    }
    
    public Boolean isDisplayError(){
        return DisplayError;
    }
    
    public void setDisplayError(boolean DisplayError){
        this.DisplayError = DisplayError;
    }
    
    public long getCardExpireDate() {
        return cardExpireDate;
    }
    public String getCardExpireDateString() {
        // Values below 2045001, including the 0 left when the stream record had no expiry bytes,
        // display as "Unknown".
        if ( cardExpireDate<2045001) return Main.messages.getString("Unknown");
        return Globals.getDateReadable(cardExpireDate,true);
    }
    
    public String getCardExpireDateFormatString() {
        if ( cardExpireDate<2045001) return Main.messages.getString("Unknown");
        return Globals.getFormatedDayHour(cardExpireDate,true);
    }
    
    public void setCardExpireDate(long cardExpireDate) {
        this.cardExpireDate = cardExpireDate;
    }
    
    public String getCardHolderPreferredLanguage() {
        return cardHolderPreferredLanguage;
    }

    public void setCardHolderPreferredLanguage(String cardHolderPreferredLanguage) {
        this.cardHolderPreferredLanguage = cardHolderPreferredLanguage;
    }
    
    public int getCompanyid() {
        return companyid;
    }
    
    public Company getCompany(){        
        return Company.getCompanybyId(companyid);
    }
    
    public ArrayList<Messages> getMessages(){
        return messages;
    }
    
    public String getLastMessage(){
        // Messages are inserted at index 0, so the first element is the newest.
        if ( messages==null || messages.isEmpty() ) return "";
        return messages.get(0).getMessage();
    }
    
    public void setMessage(Messages.MessageType type,String msg){
        
        // Drops a repeat: if the newest message has the same text and is less than a day old,
        // nothing is logged, stored or refreshed. For example, the same text two hours later is
        // skipped, but 25 hours later it is added.
        if ( !messages.isEmpty() ){
            if ( messages.get(0).getMessage().equals(msg) && (System.currentTimeMillis()-messages.get(0).getTimestamp())<Globals.ONEDAYmS )
                return;
        }
        // Logging needs a terminal logger; with no terminal the message is still stored and shown.
        if ( LastRDU != null ){
        switch ( type ){
            case Error:
            case Critical:
                LastRDU.getLogger().error(msg);
                break;
            case Success:
            case Info:
                LastRDU.getLogger().info(msg);
                break;
            case Warning:
                LastRDU.getLogger().warn(msg);
                break;
            default:
                break;
        }
        }
        
        Messages messg = new Messages(type,msg,Company.getCompanybyId(companyid),LastRDU);
        // Inserting at the head before the window updates lets the table's last-message column
        // read the new text.
        messages.add(0, messg);        
        
        Main.MainWindow.UpdateDriverTable(this,DriverCardListModel.LastMessageIndex);
        // update the messages window
        Main.MainWindow.MessageTableDataInserted(this);
    }
    
    public void clearMessages(){
        messages.clear();
    }
    
    /**
     * Recomputes every registered card's next download time, for example after company settings
     * change; cards displaced from the map by a same-prefix card are not reached.
     */
    public static void UpdateDownloadDates(){
        Iterator<Map.Entry<String,DriverCard>> itr1 = map.entrySet().iterator();
        while(itr1.hasNext()) {
            Map.Entry<String,DriverCard> entry = itr1.next();
            DriverCard d = entry.getValue();
            d.updateNextDownloadDate();
        }
    }
}
