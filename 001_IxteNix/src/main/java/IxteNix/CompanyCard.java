/*
 * Holds one company card's identification data and keeps every card in the static map, keyed by
 * the hex form of its serial number. A card is built either from a serial and a card number or
 * from a stored byte stream. UpdateCompanyCardData then overwrites fields from a raw
 * identification block read from the card, and GetUpdateCompanyCardData packs the fields back into
 * a byte array. Each setter changes a field only when the new value differs, logs the old and new
 * values to the logger of the company with companyid, and sets the change flag, which callers read
 * and reset.
 */
package IxteNix;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Class to store the company card data
 */
public class CompanyCard {
    
    /**
     * Raw map from hex serial string to CompanyCard. Both constructors add the new card, so a card
     * with the same serial replaces the earlier entry.
     */
    public static HashMap map = new HashMap();
    private byte[]  SerialNumber;  //Serial number of the company card.
    private int     companyid;
    /**
     * Null while no reader holds the card; the tree tooltip counts cards with a non-null reader as
     * connected.
     */
    private SmartCardReaderNode reader; //reader currently holding this card
    
    /* company identification */
    private byte    cardIssuingMemberState;
    private String  cardNumber;  //length = 16
    private String  cardIssuingAuthorityName; //length =36
    private long    cardIssueDate; // unix Date in ms
    private long    cardValidityBegin; // unix Date in ms
    private long    cardExpiryDate; // unix Date in ms
    private String  companyName; //length =36
    private String  companyAddress; //length =36;
    private String  cardHolderPreferredLanguage; //length=2 char 
    

    private boolean change; //set when one of the card fields has changed


    /**
     * Copies the serial into a fresh 8-byte array, so later changes to the caller's array do not
     * reach this card; a shorter serial leaves the remaining bytes zero. The card is then
     * registered in map under its hex serial.
     */
    CompanyCard(byte[] Serial, String number, int compid){
        SerialNumber=new byte[8];
        System.arraycopy(Serial, 0, SerialNumber, 0, Serial.length);
        cardNumber = number;
        companyid=compid;
        map.put(getCompanySerialNumberString(), this);
    }
    
    /**
     * Reads a stored card in fixed order: int companyid, 8-byte serial, 16-byte card number, three
     * int timestamps in seconds, one member-state byte, then four UTF-8 text lines. The card is
     * registered in map only after all reads succeed; on an IOException the error is logged and
     * the object is not registered.
     */
    CompanyCard(DataInputStream in) {
        try {
            companyid=in.readInt();
            SerialNumber=new byte[8];
            in.readFully(SerialNumber,0,8);
            byte[] cardnumber= new byte[16];
            in.readFully(cardnumber,0,16);
            cardNumber=new String(cardnumber);
            
            cardIssueDate = in.readInt()*1000L; // unix time stamp to java time stamp 
            cardValidityBegin = in.readInt()*1000L;  // unix time stamp to java time stamp
            cardExpiryDate = in.readInt()*1000L; // unix time stamp to java time stamp
            cardIssuingMemberState = in.readByte();
            // The line reader buffers ahead of what it returns, so bytes after the four lines may
            // already be taken from in.
            BufferedReader lineReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            cardIssuingAuthorityName = lineReader.readLine().trim();
            companyName = lineReader.readLine().trim();
            companyAddress = lineReader.readLine().trim();
            cardHolderPreferredLanguage = lineReader.readLine().trim();
            map.put(getCompanySerialNumberString(), this);
            change=false; //reset change flag.
        } catch (IOException ex) {
            Main.getLogger().error(null, ex);
        }
    }
    
    /**
     * Parses a raw identification block laid out as listed in GetUpdateCompanyCardData, advancing
     * i by each field's width. The fields sit at these offsets: member state 0, card number 1–16,
     * authority name 17–52, the issue, validity and expiry dates at 53, 57 and 61, company name
     * 65–100, address 101–136 and language 137–138. The block must therefore hold at least 139
     * bytes, and values go through the setters, so only real changes are logged and flagged.
     */
    public void UpdateCompanyCardData(byte[] CardIdentification) {
        int i=0;
        // The card number is decoded first so that a block whose number holds non-ASCII bytes is
        // rejected as a whole and no field changes.
        String cardnumber= new String(CardIdentification, 1, 16, StandardCharsets.US_ASCII);
        if(Globals.isASCII(cardnumber)){
            setCardIssuingMemberState(CardIdentification[i]); 
            i=i+1;
            setCardNumber(cardnumber);
            i=i+16;
            setCardIssuingAuthorityName(Globals.GetStringFromByteArray(CardIdentification,i, 36));
            i=i+36;
            setCardIssueDate(Globals.ReadLongFromArrayBE(CardIdentification,i)*1000); // convert unixutime to javadate
            i=i+4;
            setCardValidityBegin(Globals.ReadLongFromArrayBE(CardIdentification,i)*1000); // convert unixutime to javadate
            i=i+4;
            setCardExpiryDate(Globals.ReadLongFromArrayBE(CardIdentification,i)*1000); // convert unixutime to javadate
            i=i+4;
            setCompanyName(Globals.GetStringFromByteArray(CardIdentification,i, 36));
            i=i+36;
            setCompanyAddress(Globals.GetStringFromByteArray(CardIdentification,i, 36));
            i=i+36;
            // Decoded with the platform default charset, unlike the US-ASCII card number.
            setCardHolderPreferredLanguage(new String(CardIdentification,i,2));
        }else{
            Company.getCompanybyId(companyid).getLogger().info("None ASCII character in company card number, not updated");
        }

    }
    
    /**
     * Builds the byte form in the same field order the stream constructor reads: companyid,
     * serial, card number padded to 16 bytes, three dates in seconds and member state. These are
     * followed by authority name, company name and address in UTF-8, each ending in a zero byte,
     * and then two language bytes.
     */
    public byte[] GetUpdateCompanyCardData() {
       /*Company Identification contents:
       1 Card Issuing Member State – one byte
       2 Card Number - 16 bytes
       3 Card Issuing Authority Name – 36 bytes
       4 Card Issue Date - 4 bytes
       5 Card Validity Begin - 4 bytes
       6 Card Expiry Date - 4 bytes
       7 Company Name - 36 bytes
       8 Company Address - 36 bytes
       9 Card Holder Preferred Language – 2 bytes*/
        byte[] cardissuingauthorityname=cardIssuingAuthorityName.getBytes(StandardCharsets.UTF_8);
        byte[] companyname=companyName.getBytes(StandardCharsets.UTF_8);
        byte[] companyaddress=companyAddress.getBytes(StandardCharsets.UTF_8);
        // The size is 41 fixed bytes (4 id, 8 serial, 16 number, three 4-byte dates, 1 state),
        // plus each UTF-8 string and its terminator, plus 2 language bytes. For names of 10, 20
        // and 30 bytes that gives 41+11+21+31+2 = 106.
        int buffsize=4+8+16+4+4+4+1+
                cardissuingauthorityname.length+1+
                companyname.length+1+
                companyaddress.length+1+2;
        byte[] send= new byte[buffsize];
        int index=0;
        
        Globals.WriteLongToArray(companyid, send, index);
        index=index+4;
        System.arraycopy(SerialNumber, 0, send, index, SerialNumber.length);
        index=index+SerialNumber.length;
        byte[] cardnumber= cardNumber.getBytes();
        System.arraycopy(cardnumber, 0, send, index, cardnumber.length);
        index=index+cardnumber.length;
        //pad the card number to 16 bytes
        if(cardnumber.length<16){
            int padding = 16-cardnumber.length;
            while(padding>0){
                send[index++]=0x00;
                padding--;
            }
        }
        // Dividing by 1000 turns stored milliseconds back into whole seconds, dropping any
        // remainder.
        Globals.WriteLongToArray(cardIssueDate/1000, send, index);
        index=index+4;
        Globals.WriteLongToArray(cardValidityBegin/1000, send, index);
        index=index+4;
        Globals.WriteLongToArray(cardExpiryDate/1000, send, index);
        index=index+4;
        
        send[index++]=cardIssuingMemberState;
        System.arraycopy(cardissuingauthorityname, 0, send, index, cardissuingauthorityname.length);
        index=index+cardissuingauthorityname.length;
        send[index++]=0;
        System.arraycopy(companyname, 0, send, index, companyname.length);
        index=index+companyname.length;
        send[index++]=0;
        System.arraycopy(companyaddress, 0, send, index, companyaddress.length);
        index=index+companyaddress.length;
        send[index++]=0;
        
        byte[] cardholderpreferredlanguage= cardHolderPreferredLanguage.getBytes();
        // Copies exactly two bytes, so the language string must encode to at least two bytes.
        System.arraycopy(cardholderpreferredlanguage, 0, send, index, 2);
        index=index+2;

        return send;
        
    }
    

    
    public byte[] getCompanySerialNumber() {
        return SerialNumber;
    }
    
    /**
     * Hex text of the serial, used as the key in map.
     */
    public final String getCompanySerialNumberString() {
        return Globals.getHexString(SerialNumber);
    }
    
    public String getCompanyCard() {
        return getCardNumber();
    }
    
    public int getCompanyid() {
        return companyid;
    }
    
    public SmartCardReaderNode getReader() {
        return reader;
    }
    
    public void setReader(SmartCardReaderNode reader) {
        this.reader = reader;
    }
    
    public byte getCardIssuingMemberState() {
        return cardIssuingMemberState;
    }
    
    public String getCardNumber() {
        return cardNumber;
    }
    
    public String getCardIssuingAuthorityName() {
        return cardIssuingAuthorityName;
    }
    
    public long getCardIssueDate() {
        return cardIssueDate;
    }
    
    public long getCardValidityBegin() {
        return cardValidityBegin;
    }
    
    public long getCardExpiryDate() {
        return cardExpiryDate;
    }
    
    /**
     * Example: an expiry of 0, as left when no date was read, is not above 315532800000 and so
     * never counts as expired.
     */
    public boolean isCardExpired() {
        //workaround to avoid 1969 or 1970 date problems, if no date is transmitted in the company or driver card
        return cardExpiryDate > 315532800000L // expiredate is after year 1980
	   && cardExpiryDate<System.currentTimeMillis();
    }
    
    public String getCardExpiryDateString(){
        return Globals.getFormatedDay(cardExpiryDate,false);
    }

    
    public String getCompanyName() {
        return companyName;
    }
    
    public String getCompanyAddress() {
        return companyAddress;
    }

    public String getCardHolderPreferredLanguage() {
        return cardHolderPreferredLanguage;
    }
    
    public void setCardIssuingMemberState(byte cardIssuingMemberState) {
        // Comparing first means that unchanged data from repeated card reads neither logs nor sets
        // the change flag. Logging goes through Company.getCompanybyId, so a company with this
        // companyid must exist.
        if (this.cardIssuingMemberState != cardIssuingMemberState){
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard cardIssuingMemberState changed from " + this.cardIssuingMemberState + " to : " + cardIssuingMemberState);
            this.cardIssuingMemberState = cardIssuingMemberState;
            this.setChange(true);
        }
    }
    
    public void setCardNumber(String cardNumber) {
        // The null-aware comparison counts null to non-null as a change and null to null as none,
        // without calling equals on a null field.
        if (this.cardNumber == null ? cardNumber != null : !this.cardNumber.equals(cardNumber)){
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard cardNumber changed from " + this.cardNumber + " to : " + cardNumber);
            this.cardNumber = cardNumber;
            this.setChange(true);
        }
    }

    public void setCardIssuingAuthorityName(String cardIssuingAuthorityName) {
        if (this.cardIssuingAuthorityName == null ? cardIssuingAuthorityName != null : !this.cardIssuingAuthorityName.equals(cardIssuingAuthorityName)){
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard cardIssuingAuthorityName changed from " + this.cardIssuingAuthorityName + " to : " + cardIssuingAuthorityName);
            this.cardIssuingAuthorityName = cardIssuingAuthorityName;
            this.setChange(true);
        }
    }

    public void setCardIssueDate(long cardIssueDate) {
        if (this.cardIssueDate != cardIssueDate){
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard cardIssueDate changed from " + this.cardIssueDate + " to : " + cardIssueDate);
            this.cardIssueDate = cardIssueDate;
            this.setChange(true);
        }
    }

    public void setCardValidityBegin(long cardValidityBegin) {
        if (this.cardValidityBegin != cardValidityBegin){
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard cardValidityBegin changed from " + this.cardValidityBegin + " to : " + cardValidityBegin);
            this.cardValidityBegin = cardValidityBegin;
            this.setChange(true);
        }
    }

    public void setCardExpiryDate(long cardExpiryDate) {
        if (this.cardExpiryDate != cardExpiryDate){
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard cardExpiryDate changed from " + this.cardExpiryDate + " to : " + cardExpiryDate);
            this.cardExpiryDate = cardExpiryDate;
            this.setChange(true);
        }
    }

    public void setCompanyName(String companyName) {
        if (this.companyName == null ? companyName != null : !this.companyName.equals(companyName)){
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard companyName changed from " + this.companyName + " to : " + companyName);
            this.companyName = companyName;
            this.setChange(true);
        }
    }

    public void setCompanyAddress(String companyAddress) {
        if (this.companyAddress == null ? companyAddress != null : !this.companyAddress.equals(companyAddress)){
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard companyAddress changed from " + this.companyAddress + " to : " + companyAddress);
            this.companyAddress = companyAddress;
            this.setChange(true);
        }
    }

    public void setCardHolderPreferredLanguage(String cardHolderPreferredLanguage) {
        if (this.cardHolderPreferredLanguage == null ? cardHolderPreferredLanguage != null : !this.cardHolderPreferredLanguage.equals(cardHolderPreferredLanguage)){
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard cardHolderPreferredLanguage changed from " + this.cardHolderPreferredLanguage + " to : " + cardHolderPreferredLanguage);
            this.cardHolderPreferredLanguage = cardHolderPreferredLanguage;
            this.setChange(true);
        }
    }
    
    public boolean isChange() {
        return change;
    }

    /**
     * The setters only ever set the flag to true; resetting it is left to callers once they have
     * handled the change.
     */
    public void setChange(boolean change) {
        this.change = change;
    }

 
}
