/*
 * Models one company smart card and keeps every instance in a shared static map keyed by the hex
 * form of its 8-byte serial number. A card is created either from a serial and card number or from
 * a stored record read off a DataInputStream. Its fields are then refreshed from a raw card
 * identification block by UpdateCompanyCardData and packed back into a byte array by
 * GetUpdateCompanyCardData. Each setter logs a real change to the owning company's logger and
 * raises the change flag, which callers read with isChange and clear with setChange.
 */
package IxteNix;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class CompanyCard
{
    /**
     * Registry of every constructed card, keyed by getCompanySerialNumberString; a second card
     * with the same serial replaces the first entry.
     */
    public static HashMap map=new HashMap();

    /**
     * Always 8 bytes long, since both constructors allocate it at that size; its hex form is the
     * map key.
     */
    private byte[] SerialNumber;
    private int companyid;
    private SmartCardReaderNode reader;

    private byte cardIssuingMemberState;
    private String cardNumber;
    private String cardIssuingAuthorityName;
    private long cardIssueDate;
    private long cardValidityBegin;
    private long cardExpiryDate;
    private String companyName;
    private String companyAddress;
    private String cardHolderPreferredLanguage;

    /**
     * Dirty flag raised by any setter that really changes a value.
     */
    private boolean change;
    
    /**
     * The serial is copied into a fresh 8-byte array, so a shorter serial leaves its trailing
     * bytes zero. The card registers itself in the map before any other field is set.
     */
    CompanyCard(byte[] serial,String number,int compid)
    {
        SerialNumber=new byte[8];
        System.arraycopy(serial, 0, SerialNumber, 0, serial.length);
        cardNumber=number;
        companyid=compid;
        map.put(getCompanySerialNumberString(),this);
    }

    /**
     * Reads a fixed header, then four UTF-8 text lines. The header is companyid (int), 8 serial
     * bytes, 16 card number bytes, and three dates stored as int seconds. If an IOException
     * occurs, it is only logged, and the card keeps whatever fields were read so far without being
     * added to the map.
     */
    CompanyCard(DataInputStream in)
    {
        try
        {
            companyid=in.readInt();
            SerialNumber=new byte[8];
            in.readFully(SerialNumber, 0, 8);
            byte cardnumber[]=new byte[16];
            in.readFully(cardnumber, 0, 16);
            cardNumber=new String(cardnumber);
            // The 1000L operand makes the multiplication happen in long, so a seconds value such
            // as 2000000000 becomes 2000000000000 ms instead of overflowing int.
            cardIssueDate=in.readInt()*1000L;
            cardValidityBegin=in.readInt()*1000L;
            cardExpiryDate=in.readInt()*1000L;
            cardIssuingMemberState = in.readByte();
            BufferedReader lineReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            cardIssuingAuthorityName=lineReader.readLine().trim();
            companyName=lineReader.readLine().trim();
            companyAddress=lineReader.readLine().trim();
            cardHolderPreferredLanguage=lineReader.readLine().trim();
            // Fields here are assigned directly rather than through the setters, so loading logs
            // nothing; change is then cleared so the card does not count as modified.
            map.put(getCompanySerialNumberString(),this);
            change=false;
        }
        catch (IOException ex)
        {
            Main.getLogger().error(null,ex);
        }
    }
    
    /**
     * Sends the message to the logger of the company with this card's companyid, or to the main
     * logger when no such company is found.
     */
    private void logToCompany(String str)
    {
        Company comp=Company.getCompanybyId(companyid);
        if(comp!=null)
            comp.getLogger().info(str);
        else
            Main.getLogger().info(str);
    }
    
    /**
     * Parses a raw identification block at fixed offsets: 0 member state, 1-16 card number, 17-52
     * authority name, 53-56 issue date, 57-60 validity begin, 61-64 expiry, 65-100 company name,
     * 101-136 address, 137-138 language, so at least 139 bytes are needed. Each value passes
     * through its setter, so only changed fields are logged and mark the card changed. Dates
     * arrive as big-endian seconds and are stored as milliseconds.
     */
    public void UpdateCompanyCardData(byte[] CardIdentification)
    {
        String cardnumber=new String(CardIdentification, 1, 16, StandardCharsets.US_ASCII);
        // The card number is checked first; if it holds a non-ASCII character, no field is touched
        // at all.
        if(Globals.isASCII(cardnumber))
        {
            int i=0;
            setCardIssuingMemberState(CardIdentification[i++]);
            setCardNumber(cardnumber);
            i+=16;
            setCardIssuingAuthorityName(Globals.GetStringFromByteArray(CardIdentification, i, 36));
            i+=36;
            setCardIssueDate(Globals.ReadLongFromArrayBE(CardIdentification,i)*1000L);
            i+=4;
            setCardValidityBegin(Globals.ReadLongFromArrayBE(CardIdentification,i)*1000L);
            i+=4;
            setCardExpiryDate(Globals.ReadLongFromArrayBE(CardIdentification,i)*1000L);
            i+=4;
            setCompanyName(Globals.GetStringFromByteArray(CardIdentification, i, 36));
            i+=36;
            setCompanyAddress(Globals.GetStringFromByteArray(CardIdentification, i, 36));
            i+=36;
            setCardHolderPreferredLanguage(new String(CardIdentification, i, 2));
        }
        else
            logToCompany("None ASCII character in company card number, not updated");
    }

    /**
     * Builds the outgoing record: companyid (4), serial (8), card number padded to 16, three dates
     * in seconds (4 each), member state (1), then three UTF-8 names each followed by a 0 byte,
     * then 2 language bytes.
     */
    public byte[] GetUpdateCompanyCardData()
    {
        byte[] cardissuingauthorityname=cardIssuingAuthorityName.getBytes(StandardCharsets.UTF_8);
        byte[] companyname=companyName.getBytes(StandardCharsets.UTF_8);
        byte[] companyaddress=companyAddress.getBytes(StandardCharsets.UTF_8);
        // 41 is the fixed part, 4+8+16+12+1. For example, names of 5, 4 and 6 bytes give
        // 41+5+1+4+1+6+1+2 = 61 bytes.
        int buffsize=41+cardissuingauthorityname.length+1+companyname.length+1+companyaddress.length+1+2;
        byte[] send=new byte[buffsize];
        int index=0;
        Globals.WriteLongToArray(companyid,send,index);
        index+=4;
        System.arraycopy(SerialNumber, 0, send, index, 8);
        index+=8;
        byte[] cardnumber=cardNumber.getBytes();
        System.arraycopy(cardnumber, 0, send, index, cardnumber.length);
        index+=cardnumber.length;
        // Pads a short card number with zeros so the date fields always start at offset 28.
        if(cardnumber.length<16)
            for(int remaining=16-cardnumber.length;remaining>0;remaining--)
                send[index++]=0;
        Globals.WriteLongToArray(cardIssueDate/1000L, send, index);
        index+=4;
        Globals.WriteLongToArray(cardValidityBegin/1000L, send, index);
        index+=4;
        Globals.WriteLongToArray(cardExpiryDate/1000L, send, index);
        index+=4;
        send[index++]=cardIssuingMemberState;
        System.arraycopy(cardissuingauthorityname, 0, send, index, cardissuingauthorityname.length);
        index+=cardissuingauthorityname.length;
        send[index++]=0;
        System.arraycopy(companyname, 0, send, index, companyname.length);
        index+=companyname.length;
        send[index++]=0;
        System.arraycopy(companyaddress, 0, send, index, companyaddress.length);
        index+=companyaddress.length;
        send[index++]=0;
        byte[] cardholderpreferredlanguage=cardHolderPreferredLanguage.getBytes();
        // Copies exactly two bytes, so the language string must encode to at least two bytes.
        System.arraycopy(cardholderpreferredlanguage, 0, send, index, 2);
        index+=2;
        return send;
    }

    public byte[] getCompanySerialNumber()
    {
        return SerialNumber;
    }
    
    public final String getCompanySerialNumberString()
    {
        return Globals.getHexString(SerialNumber);
    }

    public String getCompanyCard()
    {
        return getCardNumber();
    }

    public int getCompanyid()
    {
        return companyid;
    }

    public SmartCardReaderNode getReader()
    {
        return reader;
    }

    public void setReader(SmartCardReaderNode reader)
    {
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
     * An expiry at or below the fixed threshold, including an unset value of 0, never counts as
     * expired. Otherwise the card is expired once the expiry time has passed.
     */
    public boolean isCardExpired() {
        return cardExpiryDate>315532800000L && cardExpiryDate<System.currentTimeMillis();
    }

    public String getCardExpiryDateString() {
        return Globals.getFormatedDay(cardExpiryDate, false);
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

    /**
     * This setter and the ones below follow one pattern: when the new value differs, log the old
     * and new values, store it, and set change. Calls with an unchanged value do nothing.
     */
    public void setCardIssuingMemberState(byte cardIssuingMemberState) {
        if(this.cardIssuingMemberState!=cardIssuingMemberState)
        {
            logToCompany("CompanyCard cardIssuingMemberState changed from "+this.cardIssuingMemberState+" to : "+cardIssuingMemberState);
            this.cardIssuingMemberState = cardIssuingMemberState;
            setChange(true);
        }
    }

    public void setCardNumber(String cardNumber) {
        // Null-aware comparison: null to non-null counts as a change, and null to null does not.
        if(this.cardNumber==null?cardNumber!=null:!this.cardNumber.equals(cardNumber))
        {
            // Unlike the other setters, a change here is logged only when the company is found;
            // there is no fallback to the main logger.
            Company comp=Company.getCompanybyId(companyid);
            if(comp!=null)
                comp.getLogger().info("CompanyCard cardNumber changed from "+this.cardNumber+" to : "+cardNumber);
            this.cardNumber = cardNumber;
            setChange(true);
        }
    }

    public void setCardIssuingAuthorityName(String cardIssuingAuthorityName) {
        if(this.cardIssuingAuthorityName==null?cardIssuingAuthorityName!=null:!this.cardIssuingAuthorityName.equals(cardIssuingAuthorityName))
        {
            logToCompany("CompanyCard cardIssuingAuthorityName changed from "+this.cardIssuingAuthorityName+" to : "+cardIssuingAuthorityName);
            this.cardIssuingAuthorityName = cardIssuingAuthorityName;
            setChange(true);
        }
    }

    public void setCardIssueDate(long cardIssueDate) {
        if(this.cardIssueDate!=cardIssueDate)
        {
            logToCompany("CompanyCard cardIssueDate changed from "+this.cardIssueDate+" to : "+cardIssueDate);
            this.cardIssueDate = cardIssueDate;
            setChange(true);
        }
    }

    public void setCardValidityBegin(long cardValidityBegin) {
        if(this.cardValidityBegin!=cardValidityBegin)
        {
            logToCompany("CompanyCard cardValidityBegin changed from "+this.cardValidityBegin+" to : "+cardValidityBegin);
            this.cardValidityBegin = cardValidityBegin;
            setChange(true);
        }
    }

    public void setCardExpiryDate(long cardExpiryDate) {
        if(this.cardExpiryDate!=cardExpiryDate)
        {
            logToCompany("CompanyCard cardExpiryDate changed from "+this.cardExpiryDate+" to : "+cardExpiryDate);
            this.cardExpiryDate = cardExpiryDate;
            setChange(true);
        }
    }

    public void setCompanyName(String companyName) {
        if(this.companyName==null?companyName!=null:!this.companyName.equals(companyName))
        {
            logToCompany("CompanyCard companyName changed from "+this.companyName+" to : "+companyName);
            this.companyName=companyName;
            setChange(true);
        }
    }

    public void setCompanyAddress(String companyAddress) {
        if(this.companyAddress==null?companyAddress!=null:!this.companyAddress.equals(companyAddress))
        {
            logToCompany("CompanyCard companyAddress changed from "+this.companyAddress+" to : "+companyAddress);
            this.companyAddress = companyAddress;
            setChange(true);
        }
    }

    public void setCardHolderPreferredLanguage(String cardHolderPreferredLanguage) {
        if(this.cardHolderPreferredLanguage==null?cardHolderPreferredLanguage!=null:!this.cardHolderPreferredLanguage.equals(cardHolderPreferredLanguage))
        {
            logToCompany("CompanyCard cardHolderPreferredLanguage changed from "+this.cardHolderPreferredLanguage+" to : "+cardHolderPreferredLanguage);
            this.cardHolderPreferredLanguage = cardHolderPreferredLanguage;
            setChange(true);
        }
    }

    public boolean isChange()
    {
        return change;
    }

    public void setChange(boolean change)
    {
        this.change = change;
    }

}
